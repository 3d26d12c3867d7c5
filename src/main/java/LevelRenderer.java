/*
 * Reads a binary level resource into shared static fields and then draws the level's board, grid,
 * path and coloured tiles with an MIDP Graphics. loadLevel has to run before any painting, because
 * it fills the colours, palette, path and tiles. It then swaps the file's row and column counts
 * for the screen's cell counts, builds a Graph from the path in grid units and scales the path to
 * pixels. paintBoard and paintBoardWithTiles fill the background and draw the grid in a frame
 * shifted by the camera, then restore it before drawing the path or tiles. All state is static, so
 * every instance shares it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelRenderer
{
	/**
	 * levelType picks the guide lines drawGrid adds (types 1, 2 and 3). Type 4 scales the time
	 * limit by ten and hides the path.
	 */
	public static int levelType, timeLimit = 0;
	
	public static int originX, originY;
	public static int backgroundColor, gridColor, highlightColor, accentColor;
    public static int palette[];
	
	public static int speed;
	/**
	 * One seventeenth of the shorter screen side, using integer division; a 240x320 screen gives
	 * 14.
	 */
	public static int cellSize = 10;
	public static int bonus = 4;
	/**
	 * pathX and pathY hold grid steps while loading and pixel coordinates once loadLevel returns.
	 */
	public static int pathX[];
	public static int pathY[];
	public static Segment tiles[];
	
	public static int gridOffsetX = 0, gridOffsetY = 0;
	public static int cameraX = 0, cameraY = 0;

	public static int viewWidth = 0, viewHeight = 0;
	public static int halfViewWidth = 0, halfViewHeight = 0;
	/**
	 * These first hold the level grid size from the file, used to centre the path start, and are
	 * then overwritten with the number of whole cells that fit the view.
	 */
	public static int rowCount = 0, columnCount = 0;
	
	public static Graph path;
	
	/**
	 * Starting border inset for tiles in drawTiles.
	 */
	public static int animFrame = 0;
	
	public LevelRenderer()
	{
		// Eight colours read from the level; tile colour codes index it minus 5.
		palette = new int[8];
		
		cellSize = Math.min(InkCanvas.screenWidth, InkCanvas.screenHeight) / 17;
	}
	
	public final boolean loadLevel(String filename)
	{
		
		InputStream in;
		// A missing resource returns false and leaves the previous level's state in place.
		if( (in = getClass().getResourceAsStream(filename)) == null )
			return false;
		
		int col, row;
		
		try
		{
			cellSize = Math.min(InkCanvas.screenWidth, InkCanvas.screenHeight) / 17;
			
			in.read(); // unused byte
			
			levelType = in.read();

			// Get the time limit
			timeLimit = in.read();
			if (levelType == 4)
			{
				// Type 4 stores the time in tens, so a byte of 12 gives 120.
				timeLimit *= 10;
			}
			
			// Get the starting location
			originX = in.read();
			// The origin is stored as cells from 8 then scaled to pixels; a byte of 10 with
			// cellSize 14 gives 28.
			originX -= 8;
			originX *= cellSize;
			originY = in.read();
			originY -= 8;
			originY *= cellSize;
			
			// Get the absolute speed of the level
			speed = in.read();
			
			// Get the bonus limit of the level
			bonus = in.read();
			
			// Get the number of rows and columns in the level grid
			rowCount = in.read();
			columnCount = in.read();

			// Read the RGB values and create the integer
			gridColor = (in.read() << 16) | (in.read() << 8) | (in.read());
			backgroundColor = (in.read() << 16) | (in.read() << 8) | (in.read());
			accentColor = (in.read() << 16) | (in.read() << 8) | (in.read());
			in.read(); in.read(); in.read(); // skip 3 more color bytes
			highlightColor = (in.read() << 16) | (in.read() << 8) | (in.read());
			
			for (int i = 0; i < palette.length; i++)
			{
				palette[i] = (in.read() << 16) | (in.read() << 8) | (in.read());
			}
			
			// Get the start location of the path
			col = in.read() - columnCount / 2;
			row = in.read() - rowCount / 2;
			
			// Get the size of the path
			int size = in.read();
			// The path has size + 1 points, one direction byte per step.
			byte[] pathdir = new byte[size];
			
			// One more point than steps, because point i+1 is derived from point i.
			pathX = new int[size + 1];
			pathY = new int[size + 1];
			for (int i = 0; i < size; i++)
				pathdir[i] = (byte) in.read();
			
			pathX[0] = col;
			pathY[0] = row;
			
			// direction codes follow the numeric keypad layout
			for (int i = 0; i < size; i++)
			{
				// Keypad codes: 2 and 8 move down and up (y grows downward), 4 and 6 left and
				// right, corners move diagonally; code 9 from (2,0) gives (3,-1).
				switch (pathdir[i])
				{
					case 1:
						pathX[i + 1] = pathX[i] - 1;
						pathY[i + 1] = pathY[i] + 1;
						break;

					case 2:
						pathX[i + 1] = pathX[i];
						pathY[i + 1] = pathY[i] + 1;
						break;

					case 3:
						pathX[i + 1] = pathX[i] + 1;
						pathY[i + 1] = pathY[i] + 1;
						break;

					
					case 4:
						pathX[i + 1] = pathX[i] - 1;
						pathY[i + 1] = pathY[i];
						break;


					case 6:
						pathX[i + 1] = pathX[i] + 1;
						pathY[i + 1] = pathY[i];
						break;

					case 7:
						pathX[i + 1] = pathX[i] - 1;
						pathY[i + 1] = pathY[i] - 1;
						break;

					case 8:
						pathX[i + 1] = pathX[i];
						pathY[i + 1] = pathY[i] - 1;
						break;

					case 9:
						pathX[i + 1] = pathX[i] + 1;
						pathY[i + 1] = pathY[i] - 1;
						break;
				}
			}
			
			
			int tileCount = in.read();
			// A count byte of 0 means 256, so 1 to 256 tiles are read.
			if (tileCount == 0)
			{
				tileCount = 256;
			}
			
			tiles = new Segment[tileCount];
			for (int i = 0; i < tileCount; i++)
			{
				tiles[i] = new Segment();
				tiles[i].column = in.read();
				tiles[i].row = in.read();
				// The shape decides how many colour bytes follow, and drawTile must read that same
				// number of entries from data.
				tiles[i].shape = in.read();
				
				// Shape 5 reads four colour codes, shapes 6 and 7 read two, and every other shape reads one.
				switch (tiles[i].shape)
				{
					case 5:
						tiles[i].data = new int[4];
						tiles[i].data[0] = in.read();
						tiles[i].data[1] = in.read();
						tiles[i].data[2] = in.read();
						tiles[i].data[3] = in.read();
						break;
						
					case 6:
					case 7:
						tiles[i].data = new int[2];
						tiles[i].data[0] = in.read();
						tiles[i].data[1] = in.read();
						break;
						
					default:
						tiles[i].data = new int[1];
						tiles[i].data[0] = in.read();
				}
			}
			
			// Reached only when no IOException is thrown; the geometry below runs either way.
			in.close();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		viewWidth		= InkCanvas.screenWidth;
		viewHeight		= InkCanvas.screenHeight;
		halfViewWidth	= viewWidth / 2;
		halfViewHeight	= viewHeight / 2;
		
		// Offsets put a grid line through the view centre; half width 120 with cellSize 14 gives
		// 8, and 8 + 8*14 = 120.
		gridOffsetX	= halfViewWidth % cellSize;
		gridOffsetY	= halfViewHeight % cellSize;
		
		// The camera sits at the view centre; paintBoard shifts the origin by it so the background
		// and grid cover the view around the caller's origin.
		cameraX = halfViewWidth;
		cameraY = halfViewHeight;
		rowCount = viewHeight / cellSize;
		columnCount = viewWidth / cellSize;
		
		// The Graph is built from grid units before the same arrays are scaled in place below.
		path = new Graph(pathX, pathY);
		
		// scale pathing
		for (int i = 0; i < pathX.length; i++)
		{
			// From here path points are pixels, matching the cell-based coordinates used by
			// drawTile.
			pathX[i] *= cellSize;
			pathY[i] *= cellSize;
		}
		
		return true;
	}
	
	/**
	 * Places the tile at column and row times cellSize. When part is above 0 it fills the full
	 * shape in color, then redraws it inset by part in palette colours, which leaves a border that
	 * is part pixels wide.
	 */
	private static void drawTile(Graphics g, int color, Segment tile, int part)
	{
		int x = tile.column * cellSize;
		int y = tile.row * cellSize;
		
		// draw the tile, with a border in the given color when part > 0
		switch (tile.shape)
		{
			// Top-left
			case 0:
				if (part > 0)
				{
					g.setColor(color);
					g.fillTriangle(x, y, x + cellSize + 1, y, x, y + cellSize + 1);
				}
				// Colour codes 5 to 12 map to palette slots 0 to 7; a code of 7 selects
				// palette[2].
				g.setColor(palette[tile.data[0] - 5]);
				g.fillTriangle(x + part, y + part, x + cellSize + 1 - part * 2, y + part, x + part, y + cellSize + 1 - part * 2);
				break;

			// Top-right
			case 1:
				if (part > 0)
				{
					g.setColor(color);
					g.fillTriangle(x, y, x + cellSize + 1, y, x + cellSize + 1, y + cellSize + 1);
				}
				g.setColor(palette[tile.data[0] - 5]);
				g.fillTriangle(x + part * 2, y + part, x + cellSize + 1 - part, y + part, x + cellSize + 1 - part, y + cellSize + 1 - part * 2);
				break;
				
			// Bottom-left
			case 3:
				if (part > 0)
				{
					g.setColor(color);
					g.fillTriangle(x, y - 1, x, y + cellSize + 1, x + cellSize + 1, y + cellSize + 1);
				}
				g.setColor(palette[tile.data[0] - 5]);
				g.fillTriangle(x + part, y + part * 2 - 1, x + part, y + cellSize + 1 - part, x + 1 + cellSize + 1 - part * 2, y + cellSize + 1 - part);
				break;
				
			// Bottom-right			
			case 2:
				if (part > 0)
				{
					g.setColor(color);
					g.fillTriangle(x + cellSize, y, x, y + cellSize, x + cellSize + 1, y + cellSize + 1);
				}
				g.setColor(palette[tile.data[0] - 5]);
				g.fillTriangle(x + cellSize + 1 - part, y + part * 2 - 1, x + part * 2 - 1, y + cellSize + 1 - part, x + cellSize + 1 - part, y + cellSize + 1 - part);
				break;
				
			// Top-left and bottom-right triangles
			case 7:
				if (part > 0)
				{
					g.setColor(color);
					g.fillRect(x, y, cellSize + 1, cellSize + 1);
				}
				g.setColor(palette[tile.data[0] - 5]);
				g.fillTriangle(x + part, y + part, x + cellSize + 1 - part * 2, y + part, x + part, y + cellSize + 1 - part * 2);
				g.setColor(palette[tile.data[1] - 5]);
				g.fillTriangle(x + cellSize + 1 - part, y + part, x + part, y + cellSize + 1 - part, x + cellSize + 1 - part, y + cellSize + 1 - part);
				break;
				
			// Top-right and bottom-left triangles
			case 6:
				if (part > 0)
				{
					g.setColor(color);
					g.fillRect(x, y, cellSize + 1, cellSize + 1);
				}	
				g.setColor(palette[tile.data[0] - 5]);
				g.fillTriangle(x + part * 2, y + part, x + cellSize + 1 - part, y + part, x + cellSize + 1 - part, y + cellSize + 1 - part * 2);
				g.setColor(palette[tile.data[1] - 5]);
				g.fillTriangle(x + part, y + part * 2 - 1, x + part, y + cellSize + 1 - part, x + cellSize + 1 - part * 2 + 1, y + cellSize + 1 - part);	
				break;

			// Four triangles meeting in the center
			case 5:
				// Four triangles meet at the cell centre: data[0] left, data[1] bottom, data[2]
				// right, data[3] top.
				if (part > 0)
				{
					g.setColor(color);
					g.fillRect(x, y, cellSize + 1, cellSize + 1);
				}
				
				g.setColor(palette[tile.data[0] - 5]);
				g.fillTriangle(x + part, y + part, x + part, y + cellSize - part, x + cellSize / 2 + 2 - part * 2, y + cellSize / 2);
				g.setColor(palette[tile.data[1] - 5]);
				g.fillTriangle(x + part * 2 - 1, y + cellSize + 1 - part, x + cellSize + 1 - part, y + cellSize + 1 - part, x + cellSize / 2, y + cellSize / 2 + part);
				g.setColor(palette[tile.data[2] - 5]);
				g.fillTriangle(x + cellSize + 1 - part, y + part * 2 - 1, x + cellSize / 2 + part, y + cellSize / 2, x + cellSize + 1 - part, y + cellSize + 1 - part);
				g.setColor(palette[tile.data[3] - 5]);
				g.fillTriangle(x + part + 1, y + part, x + cellSize - part, y + part, x + cellSize / 2, y + cellSize / 2 - part + 1);
				break;
				
			// Square
			case 4:
				if (part > 0)
				{
					g.setColor(color);
					g.fillRect(x, y, cellSize + 1, cellSize + 1);
				}
				g.setColor(palette[tile.data[0] - 5]);
				g.fillRect(x + part, y + part, cellSize + 1 - part * 2, cellSize + 1 - part * 2);
				break;
		}
	}
	
	private static void drawGrid(Graphics g)
	{
		g.setColor(gridColor);
		
		// Horizontal lines run every cellSize pixels from gridOffsetY, and vertical lines from
		// gridOffsetX.
		for (int y = 0; y < rowCount; y++)
		{
			g.drawLine(0, gridOffsetY + y * cellSize, viewWidth - 1, gridOffsetY + y * cellSize);
			for (int x = 0; x < columnCount; x++)
			{
				g.drawLine(gridOffsetX + x * cellSize, 0, gridOffsetX + x * cellSize, viewHeight - 1);
			}
		}
		
		switch (levelType)
		{
			case 1:
				
				g.setStrokeStyle(Graphics.DOTTED);
				// Inverts the highlight's RGB bits; 0x00FF00 becomes 0xFFFF00FF, and setColor
				// ignores the top byte.
				g.setColor(~highlightColor | 0xFF000000);
				
				g.drawLine(gridOffsetX + columnCount / 2 * cellSize - 2, 0, gridOffsetX + columnCount / 2 * cellSize - 2, viewHeight);
				g.drawLine(gridOffsetX + columnCount / 2 * cellSize + 2, 0, gridOffsetX + columnCount / 2 * cellSize + 2, viewHeight);
				
				g.setStrokeStyle(Graphics.SOLID);
				
				break;
				
			case 2:
				g.setStrokeStyle(Graphics.DOTTED);
				g.setColor(~highlightColor | 0xFF000000);
				
				g.drawLine(0, gridOffsetY + rowCount / 2 * cellSize - 2, viewWidth, gridOffsetY + rowCount / 2 * cellSize - 2);
				g.drawLine(0, gridOffsetY + rowCount / 2 * cellSize + 2, viewWidth, gridOffsetY + rowCount / 2 * cellSize + 2);
				g.setStrokeStyle(Graphics.SOLID);
				break;

			case 3:
				
				g.setStrokeStyle(Graphics.DOTTED);
				g.setColor(~highlightColor | 0xFF000000);
				
				// A dotted diagonal pair runs from lower-left to upper-right, spanning eight cells
				// either side of the camera point.
				g.drawLine(cameraX - cellSize * 8, cameraY + cellSize * 8 - 2, cameraX + cellSize * 8 - 2, cameraY - cellSize * 8);
				g.drawLine(cameraX - cellSize * 8 + 2, cameraY + cellSize * 8, cameraX + cellSize * 8, cameraY - cellSize * 8 + 2);
				g.setStrokeStyle(Graphics.SOLID);
				break;
		}
	}
	
	private static void drawPath(Graphics g)
	{
		if (pathX.length > 0)
		{
			g.setColor(highlightColor);
			int lastx = pathX[0];
			int lasty = pathY[0];
			
			for (int i = 1; i < pathX.length; i++)
			{

				// Horizontal and vertical steps become a rectangle 2 px thicker; diagonal steps
				// become three lines offset vertically.
				if (pathX[i] == lastx || pathY[i] == lasty)
				{
					// A step from (0,0) to (14,0) fills a rectangle at (-1,-1) that is 16 wide and
					// 2 high.
					g.fillRect(Math.min(pathX[i], lastx) - 1, Math.min(pathY[i], lasty) - 1, Math.abs(pathX[i] - lastx) + 2, Math.abs(pathY[i] - lasty) + 2);
				}
				else
				{
					g.drawLine(pathX[i], pathY[i] - 1, lastx, lasty - 1);
					g.drawLine(pathX[i], pathY[i], lastx, lasty);
					g.drawLine(pathX[i], pathY[i] + 1, lastx, lasty + 1);
				}
				lastx = pathX[i];
				lasty = pathY[i];
			}
		}
	}
	
	private void drawTiles(Graphics g, int amount)
	{
		// The unclamped count sets which tiles grow thicker borders. With cellSize 14 and 20
		// requested, tiles 14 to 19 each add one, so tile 19 is inset by animFrame+6.
		int requested = amount;
		if (amount > tiles.length)
		{
			amount = tiles.length;
		}
		
		int part = animFrame;
		for (int i = 0; i < amount; i++)
		{
			if (requested - i < cellSize / 2)
			{
				part++;
			}
			// Borders are opaque black.
			drawTile(g, 0xFF000000, tiles[i], part);
		}
	}
	
	public final void paintBoard(Graphics g)
	{
		// Each translate is undone, so the caller's origin is restored.
		g.translate(-cameraX, -cameraY);
		
		g.setColor(backgroundColor);
		g.fillRect(0, 0, viewWidth, viewHeight);
		drawGrid(g);
		
		g.translate(cameraX, cameraY);
		
		// Type 4 levels draw no path.
		if (levelType != 4)
			drawPath(g);
	}
	
	public final void paintBoardWithTiles(Graphics g, int tileCount)
	{
		
		g.translate(-cameraX, -cameraY);
		
		g.setColor(backgroundColor);
		g.fillRect(0, 0, viewWidth, viewHeight);
		drawGrid(g);
		
		g.translate(cameraX, cameraY);
		// Tiles shift up and left by eight cells, matching the minus 8 applied to the level
		// origin.
		g.translate(-8 * cellSize, -8 * cellSize);
		drawTiles(g, tileCount);
		g.translate(8 * cellSize, 8 * cellSize);

	}
}
