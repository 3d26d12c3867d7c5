/*
 * Stores a grid node: its cell coordinates, a list of attached edges created on first use, and a
 * dot level that drawDots paints as stacked filled circles around the pixel point cellX and cellY
 * times LevelRenderer.cellSize. Cells are compared by coordinates through isSameCell, so findEdge
 * matches edges whose endpoints are different objects at the same place. drawDots reads palette
 * indices up to 4 when the level is 4 or more, and it sets drawn as a side effect.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A grid node in cell units; its pixel position is cellX * LevelRenderer.cellSize. Edges and dot levels
 * belong to it.
 */
public final class Cell  {
    
    /// <summary>
    /// Edges attached to this cell.
    /// </summary>
    public Vector edges;

    /// <summary>
    /// Grid coordinates.
    /// </summary>
    public int cellX;
    public int cellY;
    
    /// <summary>
    /// Number of dots drawn on this cell.
    /// </summary>
    public int dotLevel;
    
    /**
     * Starts at 1 both here and in the constructor; in this class only toString reads it.
     */
    public int refCount = 1;
    
    /// <summary>
    /// Set to 1 once the cell has been drawn with dots.
    /// </summary>
    public int drawn = 0;

    public Cell(int cellX, int cellY) {
        this.cellX = cellX;
        this.cellY = cellY;
        this.dotLevel = 0;
        this.refCount = 1;
    }

    /// <summary>
    /// Adds an edge, creating the list on first use.
    /// </summary>
    public final void addEdge(Edge edge) {
        // Until the first addEdge the list is null, which findEdge treats as having no edges.
        if (edges == null) {
            edges = new Vector();
        }
        edges.addElement(edge);
    }
    
    /// <summary>
    /// Finds the edge joining this cell and the other one, in either direction.
    /// </summary>
    public final Edge findEdge(Cell other) {
        if (edges == null) return null;
        // The identity check only skips this very object; a different Cell at the same coordinates
        // still goes through the search.
        if (other == this) return null;
        
        for (int i = 0; i < edges.size(); i++) {
            Edge edge = (Edge) edges.elementAt(i);
            // Either orientation matches: an edge stored from (1,2) to (3,4) is returned when a
            // cell at (3,4) looks for (1,2).
            if (
                ( edge.from.isSameCell(this) && edge.to.isSameCell(other) ) ||
                ( edge.to.isSameCell(this) && edge.from.isSameCell(other) )
            ) {
                return edge;
            }
        }
        return null;
    }
    
    /// <summary>
    /// True if both cells have the same coordinates.
    /// </summary>
    public final boolean isSameCell(Cell other) {
        if (this.cellX == other.cellX && this.cellY == other.cellY) {
            return true;
        } else {
            return false;
        }
    }
    
    /// <summary>
    /// Draw the dots for this cell's level.
    /// </summary>
    public final void drawDots(Graphics g, int palette[]) {
        if (dotLevel == 0) {
            // nothing to draw, early out.
        } else {
            // Set whenever the level is nonzero, so a negative level marks the cell drawn while
            // every threshold below fails and nothing is painted.
            drawn = 1;
            int dl = this.dotLevel;
            int cellSize = LevelRenderer.cellSize;
            
            // Layers run from the highest threshold down, and each ring goes dark to bright and
            // large to small, so lower levels and the centre dot land on top; a level of 4 or more
            // runs both of the first two blocks, giving two blobs.
            if (dl >= 4) {
                // Math.abs of the remainder is 0 to 7, so each offset is -4 to 3 and fixed per
                // cell; for cell (5,2) it is (-1, 3), scattering blobs without randomness.
                int ofsX = Math.abs( ( cellX - cellY ) % 8 ) - 4;
                int ofsY = Math.abs( ( cellX + cellY ) % 8 ) - 4;
                int color = 4;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 5 + ofsX, cellY * cellSize - 5 + ofsY, 8, 9, 0, 360);
                color = 3;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 4 + ofsX, cellY * cellSize - 4 + ofsY, 7, 7, 0, 360);
                color = 2;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 3 + ofsX, cellY * cellSize - 3 + ofsY, 5, 4, 0, 360);
                color = 1;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 2 + ofsX, cellY * cellSize - 2 + ofsY, 4, 4, 0, 360);
                color = 0;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 1 + ofsX, cellY * cellSize - 1 + ofsY, 2, 2, 0, 360);
            }

            if (dl >= 4) {
                // Remainders of 0 to 5 give offsets of -3 to 2.
                int ofsX = Math.abs((cellX + cellY) % 6) - 3;
                int ofsY = Math.abs((cellY - cellX) % 6) - 3;
                int color = 3;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 4 + ofsX, cellY * cellSize - 4 + ofsY, 8, 7, 0, 360);
                color = 2;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 3 + ofsX, cellY * cellSize - 3 + ofsY, 5, 6, 0, 360);
                color = 1;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 2 + ofsX, cellY * cellSize - 2 + ofsY, 4, 4, 0, 360);
                color = 0;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 1 + ofsX, cellY * cellSize - 1 + ofsY, 2, 2, 0, 360);
            }

            if (dl >= 3) {
                // The first expression is always even, so ofsX is only -2 or 0, while ofsY ranges
                // from -2 to 1.
                int ofsX = Math.abs((2 * cellX + 2 * cellY) % 4) - 2;
                int ofsY = Math.abs((2 * cellX - 3 * cellY) % 4) - 2;
                int color = 2;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 3 + ofsX, cellY * cellSize - 3 + ofsY, 6, 6, 0, 360);
                color = 1;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 2 + ofsX, cellY * cellSize - 2 + ofsY, 4, 4, 0, 360);
                color = 0;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 1 + ofsX, cellY * cellSize - 1 + ofsY, 2, 2, 0, 360);
            }

            if (dl >= 2) {
                // Both remainders are 0 or 1, and cellX - cellY and cellY - cellX have the same
                // parity, so the two offsets are always equal, both -1 or both 0.
                int ofsX = Math.abs((cellX - cellY) % 2) - 1;
                int ofsY = Math.abs((cellY - cellX) % 2) - 1;
                int color = 1;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 2 + ofsX, cellY * cellSize - 2 + ofsY, 4, 4, 0, 360);
                color = 0;
                g.setColor(palette[color]);
                g.fillArc(cellX * cellSize - 1 + ofsX, cellY * cellSize - 1 + ofsY, 2, 2, 0, 360);
            }

            if (dl >= 1) {
                // draw the centre dot.
                g.setColor(palette[0]);
                // The centre dot has no offset and uses the brightest colour, drawn last so it
                // stays visible over every ring.
                g.fillArc(cellX * LevelRenderer.cellSize - 2, (cellY) * LevelRenderer.cellSize - 2, 4, 4, 0, 360);
            }
        }
    }
    
    public final String toString() {
        return
            "(" + cellX + "," + cellY + ")" +
            " R=" + dotLevel +
            " refs=" + refCount +
            " drawn=" + drawn;
    }
}
