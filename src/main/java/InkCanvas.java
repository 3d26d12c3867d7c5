/*
 * Runs the game: run, the body of the game thread, loops every FRAME_TIME ms. Each pass stamps
 * currentTime, advances whichever screen the static state names and repaints, while keyPressed on
 * the event thread switches screens and steers. updatePlay, updateIntro, keyPressed and resumeGame
 * all hold the canvas lock, so a key never lands in the middle of an update. A level goes from the
 * menu through startLevel (intro, state 3), where the chaser walks the loaded path, to startPlay
 * (state 1), where a Transformer judges each new edge of the player's graph until endLevel shows
 * the result. Progress is one byte in the "progress" record store, read by the constructor and
 * written by saveAndExit, which also stops the loop.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's canvas and the thread that runs it. state is the screen shown: 0 title, 1 play,
 * 2 paused, 3 level intro, 5 menu, 6 result, 7 registration.
 */
public class InkCanvas extends Canvas implements Runnable
{
	/**
	 * Number of shipped levels; highestLevel never rises past it, and menu entry N loads
	 * /levelN.dat.
	 */
	public static final int LEVEL_COUNT = 5;
	/**
	 * Milliseconds slept between frames, about 25 frames a second, which sets the pace of the
	 * intro walk and the tile reveal.
	 */
	public static final int FRAME_TIME = 40;
	/**
	 * Indexed by the Transformer's result code 0 to 3 on the result screen; a lost level (-1)
	 * shows "Out of ink" instead.
	 */
	public static final String[] RESULTS = { "Clean", "Blots on the path", "Retraced", "Strayed off the path" };

	public static InkCanvas instance;
	public static int screenWidth, screenHeight;
	public static int centerX, centerY;
	/**
	 * Wall time at the start of the current frame; ChaserTest sets the chaser's
	 * lastMazeAdvanceTime relative to it.
	 */
	public static long currentTime;
	/**
	 * Asks the next frame to repaint a screen that isn't redrawn every frame; it is cleared just
	 * before that repaint.
	 */
	public static boolean repaintNeeded;
	public static int state;
	/**
	 * Time play was paused; resumeGame pushes the chaser's idle clock forward by the time since.
	 */
	public static long pauseTime;

	/**
	 * A single instance, added to every key box the canvas opens.
	 */
	public static Command sendCommand = new Command("Send", Command.OK, 1);

	public InkMIDlet midlet;
	public LevelRenderer renderer;
	public Chaser chaser;
	public Transformer transformer;
	public TextBox keyBox;
	public boolean running = true;

	// Highest level reached, the saved progress
	public int highestLevel = 1;
	/**
	 * Number of the level loaded by startLevel, compared with highestLevel when it is won.
	 */
	public int level;
	/**
	 * Selected menu row: 0 to highestLevel-1 are levels, and highestLevel is Register.
	 */
	public int menuIndex = 0;
	/**
	 * Shown under the menu when a level file fails to load; a successful load clears it.
	 */
	public String message;

	// Edges of the chaser's graph at the last check, and the key held down in play
	public int stepCount;
	/**
	 * 0 means no key is held; keyReleased clears it only for the same key code.
	 */
	public int heldKey = 0;

	// Result code 0 to 3 of a won level, -1 for a lost one; tiles shown so far
	public int result;
	/**
	 * Counts frames on the result screen from 0 and is passed to paintBoardWithTiles.
	 */
	public int tilesShown;

	// Steps of the path walked so far in the intro
	public int introStep;

	// Key waiting to be sent, and the registration service's answer
	public String pendingKey;
	/**
	 * null shows an empty line on the registration screen.
	 */
	public String answer;

	public InkCanvas(InkMIDlet midlet)
	{
		instance = this;
		this.midlet = midlet;
		state = 0;

		// Screen size is read once; paint and the draw helpers use these values, and the centre is
		// the origin the board and chaser are drawn around.
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;

		renderer = new LevelRenderer();
		chaser = new Chaser();
		chaser.loadImages();

		addCommand(new Command("Back", Command.BACK, 1));
		// highestLevel keeps its default of 1 when the store is empty or can't be opened.
		loadProgress();
	}

	/**
	 * Returns null instead of throwing when the resource is missing or unreadable, so callers must
	 * handle null.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	// ===========================
	// PROGRESS
	// ===========================

	private void loadProgress()
	{
		try
		{
			// Opening with create set makes an empty store on a first run; its record count of 0
			// leaves highestLevel at 1.
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() > 0)
				highestLevel = store.getRecord(1)[0];
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	public final void saveAndExit()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("progress", true);
			// One byte is enough, since highestLevel never exceeds LEVEL_COUNT (5).
			byte[] data = { (byte) highestLevel };
			// Once record 1 exists it is overwritten, so the store never holds more than one
			// record.
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, 1);
			else
				store.addRecord(data, 0, 1);
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		// The loop stops after its current frame even if saving failed.
		running = false;
	}

	// ===========================
	// GAME LOOP
	// ===========================

	public void run()
	{
		while (running)
		{
			// Stamped once per frame, so everything updated in this frame sees the same time.
			currentTime = System.currentTimeMillis();

			switch (state)
			{
				case 1:
					updatePlay();
					break;

				case 3:
					updateIntro();
					break;

				case 6:
					// The result screen reveals one more tile each frame.
					tilesShown++;
					break;

				case 7:
					// The blocking HTTP call runs on this thread rather than in the command
					// handler, so the event thread keeps answering while the loop waits for the
					// reply.
					if (pendingKey != null)
					{
						answer = register(pendingKey);
						// Cleared after the answer, so each typed key is sent once.
						pendingKey = null;
						repaintNeeded = true;
					}
					break;
			}

			// Animated screens repaint every frame; the others repaint only after something sets
			// repaintNeeded.
			if (state == 1 || state == 3 || state == 6 || repaintNeeded)
			{
				repaintNeeded = false;
				repaint();
			}

			try
			{
				Thread.sleep(FRAME_TIME);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Advances the chaser and judges its drawn graph whenever the edge history grows. stepCount
	 * holds the history length from the last frame. A shorter history (a retreat) rebuilds the
	 * transformer, and a longer one runs checkTransform. A code up to 3 ends the level won;
	 * TransformerTest shows 4 for a drawing that so far covers only part of the path. For example,
	 * lengths 2 then 3 run one check, and 3 then 2 start over.
	 */
	private synchronized void updatePlay()
	{
		// A held key steers again each time the chaser stands on a cell.
		if (heldKey != 0 && chaser.direction == -1 && chaser.directionTimer == 0 &&
			(chaser.state == 8 || chaser.state == 9))
			steer(heldKey);

		// The chaser updates before the history is measured, so a step finished in this frame is
		// counted in size below.
		chaser.update();

		int size = chaser.cells.edges.size();
		if (size < stepCount)
		{
			// A step back leaves counts that the transformer can't take back: it starts over.
			transformer = new Transformer(LevelRenderer.path);
		}
		else if (size > stepCount)
		{
			// levelType picks the image the drawing must match: 1 mirrors x, 2 mirrors y, and 3
			// maps (x, y) to (-y, -x), as LevelRendererTest checks.
			transformer.checkTransform(chaser.cells, LevelRenderer.levelType);
			if (transformer.resultCode <= 3)
				endLevel(transformer.resultCode);
		}
		stepCount = size;

		// This runs after judging, so a last step that completes the path wins even if the chaser
		// is dying; the state check keeps an ended level from ending again.
		if (state == 1 && chaser.state == Chaser.STATE_DYING && chaser.retriesLeft == 0)
			endLevel(-1);
	}

	/**
	 * Drives the intro chaser through a sequence keyed by introStep. For steps 0 to n-1 it aims at
	 * the next path point once the last move is done; at n it clears the target and spins; at n+1
	 * it waits for the chaser to stand and makes it vanish. After that, play starts once the
	 * vanish offset reaches the sprite's height. With 6 path points, n is 5 and introStep runs
	 * from 0 to 7.
	 */
	private synchronized void updateIntro()
	{
		// A key may have started play while this frame waited for the lock.
		if (state != 3)
			return;
		chaser.update();

		// Steps are the gaps between path points, one fewer than the points.
		int steps = LevelRenderer.pathX.length - 1;
		if (introStep < steps)
		{
			// The first step waits for the fade-in, each later one for the chaser to arrive.
			if (chaser.hasTarget ? chaser.targetReached : chaser.state == 8)
			{
				// aim uses only the sign of each difference, so one cell right with no change in y
				// aims right.
				aim(LevelRenderer.pathX[introStep + 1] - LevelRenderer.pathX[introStep],
					LevelRenderer.pathY[introStep + 1] - LevelRenderer.pathY[introStep]);
				introStep++;
			}
		}
		else if (introStep == steps)
		{
			// A chaser with no target also passes, so a path of a single point spins at once.
			if (chaser.targetReached || !chaser.hasTarget)
			{
				chaser.clearTarget();
				chaser.startSpin(1);
				introStep++;
			}
		}
		else if (introStep == steps + 1)
		{
			if (chaser.state == 8)
			{
				chaser.startVanish();
				introStep++;
			}
		}
		else if (chaser.spriteOffsetY >= Chaser.sprites[8].getHeight() - 1)
			startPlay();
	}

	/**
	 * Picks one of eight aim calls from the signs of dx and dy; a zero dx with a zero dy falls
	 * through to aimRight.
	 */
	private void aim(int dx, int dy)
	{
		if (dy < 0)
		{
			if (dx < 0)
				chaser.aimUpLeft(1);
			else if (dx > 0)
				chaser.aimUpRight(1);
			else
				chaser.aimUp(1);
		}
		else if (dy > 0)
		{
			if (dx < 0)
				chaser.aimDownLeft(1);
			else if (dx > 0)
				chaser.aimDownRight(1);
			else
				chaser.aimDown(1);
		}
		else if (dx < 0)
			chaser.aimLeft(1);
		else
			chaser.aimRight(1);
	}

	// ===========================
	// LEVELS
	// ===========================

	private void startLevel(int number)
	{
		// On a failed load the previous level stays loaded, the menu shows the message, and state
		// is unchanged.
		if (!renderer.loadLevel("/level" + number + ".dat"))
		{
			message = "Level " + number + " can't be loaded";
			return;
		}
		level = number;
		message = null;

		// The intro chaser walks the path from its start, recording it.
		placeChaser(LevelRenderer.pathX[0], LevelRenderer.pathY[0], false);
		chaser.startAppear();
		// updateIntro counts from 0, so introStep is reset for each level.
		introStep = 0;
		state = 3;
	}

	/**
	 * The origin differs from pathX[0] on mirrored levels, because the player draws the path's
	 * image.
	 */
	private void startPlay()
	{
		placeChaser(LevelRenderer.originX, LevelRenderer.originY, true);
		transformer = new Transformer(LevelRenderer.path);
		stepCount = 0;
		chaser.cells.configure(0, 150, LevelRenderer.levelType);
		state = 1;
	}

	/**
	 * Shared setup for the intro and play chasers; only userControlled differs between them.
	 */
	private void placeChaser(int x, int y, boolean userControlled)
	{
		chaser.reset(x, y);
		chaser.clearTarget();
		chaser.userControlled = userControlled;
		chaser.positionX = x;
		chaser.positionY = y;
		chaser.resetEnergy();
		// ChaserTest shows the first empty inkwell costs one retry and refills the ink, and the
		// second leaves 0 retries and the chaser dying.
		chaser.retriesLeft = 2;
		chaser.setPursuing(true);
	}

	/**
	 * Only a win on the highest unlocked level unlocks the next one, up to LEVEL_COUNT: winning
	 * level 2 with highestLevel 2 makes it 3, while replaying level 1 changes nothing.
	 */
	private void endLevel(int code)
	{
		result = code;
		if (code >= 0 && level == highestLevel && highestLevel < LEVEL_COUNT)
			highestLevel++;
		tilesShown = 0;
		state = 6;
	}

	/**
	 * Phone keypad layout: 1 up-left, 2 up, 3 up-right, 4 left, 6 right, 7 down-left, 8 down,
	 * 9 down-right.
	 */
	private void steer(int keyCode)
	{
		// Number keys match by code alone, with action 0, so their game action can't also turn the
		// chaser. Other keys fall back to the four arrow actions, and 5 and 0 do nothing.
		int action = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 0 : getGameAction(keyCode);

		if (keyCode == KEY_NUM1)
			chaser.toggleDirUpLeft();
		else if (keyCode == KEY_NUM2 || action == UP)
			chaser.toggleDirUp();
		else if (keyCode == KEY_NUM3)
			chaser.toggleDirUpRight();
		else if (keyCode == KEY_NUM4 || action == LEFT)
			chaser.toggleDirLeft();
		else if (keyCode == KEY_NUM6 || action == RIGHT)
			chaser.toggleDirRight();
		else if (keyCode == KEY_NUM7)
			chaser.toggleDirDownLeft();
		else if (keyCode == KEY_NUM8 || action == DOWN)
			chaser.toggleDirDown();
		else if (keyCode == KEY_NUM9)
			chaser.toggleDirDownRight();
	}

	// ===========================
	// KEYS AND COMMANDS
	// ===========================

	/**
	 * Keys come on the phone's event thread: they and each frame's update hold the canvas' lock.
	 */
	protected synchronized void keyPressed(int keyCode)
	{
		int action = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 0 : getGameAction(keyCode);

		switch (state)
		{
			// Any key leaves the title for the menu.
			case 0:
				state = 5;
				break;

			case 1:
				// Remembered so that updatePlay keeps steering while the key stays down.
				heldKey = keyCode;
				steer(keyCode);
				break;

			case 2:
				// The pause holds through every key except fire or 5, which leave for the menu.
				if (action == FIRE || keyCode == KEY_NUM5)
					state = 5;
				break;

			case 3:
				// Any key skips the intro; an intro update already holding the lock finishes
				// first, and the next one sees state 1 and returns.
				startPlay();
				break;

			case 5:
				// The levels reached, then Register
				if (action == UP || keyCode == KEY_NUM2)
					menuIndex = (menuIndex + highestLevel) % (highestLevel + 1);
				else if (action == DOWN || keyCode == KEY_NUM8)
					menuIndex = (menuIndex + 1) % (highestLevel + 1);
				else if (action == FIRE || keyCode == KEY_NUM5)
				{
					if (menuIndex < highestLevel)
						startLevel(menuIndex + 1);
					else
						openRegistration();
				}
				break;

			case 6:
				// Any key leaves the result screen for the menu, which now lists any newly
				// unlocked level.
				goBack();
				break;
		}
		// Every key asks for a repaint, even one that changed nothing.
		repaintNeeded = true;
	}

	protected void keyReleased(int keyCode)
	{
		// Releasing a key other than the held one leaves the held one steering.
		if (keyCode == heldKey)
			heldKey = 0;
	}

	public final void returnToTitle()
	{
		state = 0;
		repaintNeeded = true;
	}

	public final void goBack()
	{
		state = 5;
		repaintNeeded = true;
	}

	public final void returnToMenu()
	{
		goBack();
	}

	public final void checkLevelExit()
	{
		startTimer();
	}

	/**
	 * Puts a level in play on the pause screen and notes the time; on any other screen it does
	 * nothing.
	 */
	public static void startTimer()
	{
		if (state == 1)
		{
			pauseTime = System.currentTimeMillis();
			state = 2;
			repaintNeeded = true;
		}
	}

	/**
	 * pauseTime is only stamped when play is paused, so this should be called only from the pause
	 * screen.
	 */
	public final synchronized void resumeGame()
	{
		// The pause is not idle time: no dot, anger or death is charged for it.
		chaser.lastMazeAdvanceTime += System.currentTimeMillis() - pauseTime;
		state = 1;
	}

	// ===========================
	// REGISTRATION
	// ===========================

	private void openRegistration()
	{
		state = 7;
		answer = null;
		// Takes up to 32 characters of any kind.
		keyBox = new TextBox("Registration key", "", 32, TextField.ANY);
		keyBox.addCommand(sendCommand);
		keyBox.addCommand(new Command("Back", Command.BACK, 1));
		keyBox.setCommandListener(midlet);
		Display.getDisplay(midlet).setCurrent(keyBox);
	}

	/**
	 * Hands the typed key to the game thread, which sends it.
	 */
	public final void sendRegistrationKey()
	{
		// answer is set before pendingKey, so once the game thread sees the key, its result
		// replaces "Sending..." and never the other way round.
		answer = "Sending...";
		pendingKey = keyBox.getString();
	}

	/**
	 * Posts the key as a plain-text body to the Registration-URL application property and maps the
	 * reply: 200 means accepted, any other status means refused, and any exception reads as not
	 * reached. The connection is closed on every path.
	 */
	private String register(String key)
	{
		HttpConnection connection = null;
		try
		{
			connection = (HttpConnection) Connector.open(midlet.getAppProperty("Registration-URL"));
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "text/plain");
			OutputStream out = connection.openOutputStream();
			// getBytes uses the platform's default encoding.
			out.write(key.getBytes());
			out.close();
			if (connection.getResponseCode() == HttpConnection.HTTP_OK)
				return "Key accepted";
			return "Key refused";
		}
		catch (Exception e)
		{
			return "Service not reached";
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	// ===========================
	// PAINTING
	// ===========================

	protected void paint(Graphics g)
	{
		// Each paint starts from a white screen with black ink.
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0);

		switch (state)
		{
			case 0:
				drawLines(g, new String[] { "Ink", "", "Press any key" });
				break;

			case 5:
				// Rows are one per unlocked level, then Register, a blank and the message, so
				// menuIndex never passes the Register row.
				String[] lines = new String[highestLevel + 3];
				for (int i = 0; i < highestLevel; i++)
					lines[i] = "Level " + (i + 1);
				lines[highestLevel] = "Register";
				lines[highestLevel + 1] = "";
				lines[highestLevel + 2] = message == null ? "" : message;
				lines[menuIndex] = "> " + lines[menuIndex] + " <";
				drawLines(g, lines);
				break;

			case 1:
			case 2:
			case 3:
				// The board and chaser are drawn around the screen centre, and the translation is
				// undone afterwards.
				g.translate(centerX, centerY);
				renderer.paintBoard(g);
				chaser.render(g);
				// The trail is not drawn during the intro.
				if (state != 3)
					chaser.cells.drawTrail(g, chaser.palette);
				chaser.drawSprite(g);
				g.translate(-centerX, -centerY);
				if (state == 2)
					drawBanner(g, new String[] { "Paused", "Back goes on, fire leaves" });
				break;

			case 6:
				g.translate(centerX, centerY);
				renderer.paintBoardWithTiles(g, tilesShown);
				g.translate(-centerX, -centerY);
				drawBanner(g, new String[] { result < 0 ? "Out of ink" : RESULTS[result] });
				break;

			case 7:
				drawLines(g, new String[] { "Registration", "", answer == null ? "" : answer });
				break;
		}
	}

	private void drawLines(Graphics g, String[] lines)
	{
		int height = g.getFont().getHeight();
		// Centres the block vertically: 3 lines of height 12 on a 160-pixel screen start at 80 -
		// 18 = 62.
		int y = centerY - lines.length * height / 2;
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], centerX, y + i * height, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawBanner(Graphics g, String[] lines)
	{
		int height = g.getFont().getHeight();
		// Pins the lines to the bottom with one pixel above and below, over a white strip that
		// covers the board: 2 lines of 12 on 160 pixels give top 134.
		int top = screenHeight - lines.length * height - 2;
		g.setColor(0xffffff);
		g.fillRect(0, top, screenWidth, screenHeight - top);
		g.setColor(0);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], centerX, top + 1 + i * height, Graphics.TOP | Graphics.HCENTER);
	}
}
