/**
 * Tests whether a region graph matches the maze graph after mirroring in x (op 1), mirroring in y
 * (op 2), or mapping each point (x, y) to (-y, -x) (op 3). Each region edge has its Cells changed
 * in place, is looked up with maze.findEdge, is sorted into merged, diff, overlap and intersect
 * counts, and is changed back before the next edge. Counts accumulate across calls for the same
 * region, and startIndex makes later calls scan only edges appended since; passing a different
 * region resets everything. resultCode is settled from the counts once mergedCount equals the
 * maze's edge count.
 */
public final class Transformer {
    
    public Graph maze;
    public Graph region;
    public int mergedCount;
    public int overlapCount;
    public int diffCount;
    public int intersectCount;
    // 5 until the whole maze has been matched, then 0 to 3
    public int resultCode;
    
    public Transformer(Graph maze) {
        this.maze = maze;
    }
    
    public int startIndex = 0;
    
     /// <summary>
     /// Mirrors (op 1: x, op 2: y) or rotates (op 3) each new edge of the region,
     /// compares it with the maze and then undoes the change.
     /// Edges already checked for the same region are skipped.
     /// </summary>
    public final void checkTransform(Graph region, int op) {
        Edge e;
        Edge t;
        boolean newRegion = false;
        if (region != this.region) {
            mergedCount = 0;
            overlapCount = 0;
            diffCount = 0;
            intersectCount = 0;
            resultCode = 5;
            startIndex = 0;
            this.region = region;
            newRegion = true;
        }
        int count = region.edges.size();
        for (int i = startIndex; i < count; i++) {
            e = (Edge) region.edges.elementAt(i);
            switch (op) {
            case 1:
                e.from.cellX = -e.from.cellX;
                // An edge whose ends are the same Cell object is changed only once, since changing
                // it twice would undo the change.
                if (e.from != e.to) e.to.cellX = -e.to.cellX;
                break;
            case 2:
                e.from.cellY = -e.from.cellY;
                if (e.from != e.to) e.to.cellY = -e.to.cellY;
                break;
            case 3: {
                // (2,5) becomes (-5,-2), and applying the mapping again gives back (2,5), so the
                // same code restores it below.
                int negatedX = -e.from.cellX;
                e.from.cellX = -e.from.cellY;
                e.from.cellY = negatedX;
                if (e.from != e.to) {
                    negatedX = -e.to.cellX;
                    e.to.cellX = -e.to.cellY;
                    e.to.cellY = negatedX;
                }
                break;
            }
            }
            t = maze.findEdge(e);
            if (t != null) {
                if (e.count > t.count) {
                    // e.counted flags the edge during this call. It is reset to 0 afterwards only
                    // when the region was new.
                    if (newRegion && e.counted == 0) {
                        // counted once per fresh region
                    mergedCount ++;
                    e.counted = 1;
                    } else {
                        diffCount ++;
                    }
                } else {
                    mergedCount ++;
                    // A matched edge sets resultCode to 4 here, so values other than 5 can appear
                    // before the final branch.
                    resultCode = 4;
                    if (e.from.dotLevel >= 3) intersectCount ++;
                }
            } else {
                // An edge from a cell to itself counts as diff when the maze holds that node, and
                // as overlap otherwise.
                if (e.from.isSameCell(e.to)) {
                    if (maze.getNode(e.from) != null) {
                        diffCount ++;
                    } else {
                        overlapCount ++;
                    }
                } else {
                    overlapCount ++;
                }
            }
            
            // Restoring right after the lookup matters because Cells can be shared between edges,
            // and a Cell left changed would be changed again by the next edge.
            switch (op) {
            case 1:
                e.from.cellX = -e.from.cellX;
                if (e.from != e.to) e.to.cellX = -e.to.cellX;
                break;
            case 2:
                e.from.cellY = -e.from.cellY;
                if (e.from != e.to) e.to.cellY = -e.to.cellY;
                break;
            case 3: {
                int negatedX = -e.from.cellX;
                e.from.cellX = -e.from.cellY;
                e.from.cellY = negatedX;
                if (e.from != e.to) {
                    negatedX = -e.to.cellX;
                    e.to.cellX = -e.to.cellY;
                    e.to.cellY = negatedX;
                }
                break;
            }
            }
        }
        if (newRegion) {
            for (int i = 0; i < region.edges.size(); i++) {
                e = (Edge) region.edges.elementAt(i);
            e.counted = 0;
            }
        }
        if (count > 0) {
            // An empty region leaves startIndex unchanged.
            startIndex = count;
        }
        // Equality must be exact: with 3 maze edges, 3 merged, no overlap and 1 diff, resultCode
        // becomes 2.
        if (mergedCount == maze.edges.size()) {
            if (overlapCount > 0) {
                resultCode = 3;
            } else if (diffCount > 0) {
                resultCode = 2;
            } else if (intersectCount > 0) {
                resultCode = 1;
            } else {
                resultCode = 0;
            }
        }
    }
}
