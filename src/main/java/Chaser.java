import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Moves one cell at a time across a grid of LevelRenderer.cellSize pixels, and can record each visited
 * cell into a Graph. State values 0 to 7 are directions, 8 is normal and 9 is angry. setState
 * copies the state into frame, so these numbers also index sprites, and reordering one means
 * reordering the other.
 */
public final class Chaser {
    // ===========================
    // CHARACTER STATE CONSTANTS
    // ===========================
    static final int STATE_SPIN                 = 11;
    static final int STATE_DYING                = 12;
    static final int STATE_VANISH               = 13;
    static final int STATE_APPEAR               = 14;
    
    // Dot colours, brightest first; replaced by initPalette
    public int[] palette = {
        0xffc0c0ff,
        0xff8080ff,
        0xff4040ff,
        0xff000080,
        0xff000000,
    };
    
    // Speed settings
    public int speed = 2;                  // Pixels per frame
    /**
     * At 1000 ms, idling on one cell gives it one dot per second, five dots in about five seconds.
     */
    public int moveDelay = 1000;           // ms of idling before the current cell gets another dot

    // Spent on every maze step; 0 to 100
    public int energy = 100;
    
    // While pursuing, every step through the maze is recorded
    public boolean pursuing = false;
    public boolean userControlled = true;  // User controlled

    // Graph-based navigation
    public Graph cells;
    public Cell currentCell;
    
    // Time of the last maze step
    public long lastMazeAdvanceTime = 0;
    
    /**
     * Pixel position. The cell is position / LevelRenderer.cellSize, which Java truncates toward zero,
     * so with cellSize 8 a position of -5 lies in cell 0.
     */
    public int positionX, positionY;
    
    /// <summary>
    /// Cells visited before the current one, used for backtracking.
    /// </summary>
    public Stack recentCells = new Stack();

    public boolean backtracking = false;
    
    /**
     * When the state is normal, drawSprite shows sprites[previousState], so the last heading stays
     * visible while standing.
     */
    public int previousState;  // State before the current one
    
    /// <summary>
    /// Rows cut off the bottom of the sprite during the crop animations
    /// </summary>
    public int spriteOffsetY = 0;
    

    // ===========================
    // SPRITE DATA
    // ===========================
    public int state;                          // Current state
    public int frame;                          // Index into sprites
    /**
     * A pending value is applied only while the chaser sits on the grid (directionTimer 0).
     * setState then resets it to -1, so each value drives one cell step.
     */
    public int direction = -1;                 // Pending direction (-1 = none)
    // Horizontal drawing offset per sprite index
    public int[] spriteOffsetX = {
         -3, 3,
          2, 2,
         -3, 3,
          0, 0,
          2, 2,
          2, 2,
    };
    
    public static Image[] cursorSprites;       // Cursor
    /**
     * Static and advanced by every instance's update, so all chasers share one cursor counter. It
     * wraps at cursorSprites.length.
     */
    public static int spriteFrame = 0;    

    // Directional sprites:
    // [0] left, [1] up-left, [2] up, [3] up-right,
    // [4] right, [5] down-right, [6] down, [7] down-left,
    // [8] normal, [9] angry, [10] surprise
    public static Image[] sprites;
    public int retriesLeft = 2;
    public int spinLoops = 0;
    public int spinsDone = 0;
    
    /// <summary>
    /// Target cell.
    /// </summary>
    public int targetX, targetY;
    public boolean hasTarget = false;

    /// <summary>
    /// Set once the target cell has been reached.
    /// </summary>
    public boolean targetReached = false;

    // Palette defaults to blue.
    public Chaser() {
        // These arrays are static, so constructing another Chaser discards the loaded images, and
        // loadImages must run again afterwards.
        cursorSprites = new Image[4];
        sprites = new Image[11];
        // Worked numbers for (0, 0, 255): 0xffc0c0ff, 0xff8080ff, 0xff4040ff, 0xff0000bf,
        // 0xff00007f.
        initPalette(0, 0, 255);
    }

    /**
     * Each channel must be 0 or 128 to 255. A nonzero channel keeps its full value in the first
     * three shades, where only the zero channels step down from 0xc0 to 0x40. Below 128, (c - 128)
     * is negative, and its sign bits spread into the other channels when shifted.
     */
    private void initPalette(int r, int g, int b) {
        // Three shades of the colour for the dots, then two darker ones.
        // A zero channel falls back to a fixed grey level.
        palette[0] = 0xff000000 | (r > 0 ? r << 16 : 0xc00000) | (g > 0 ? g << 8 : 0xc000) | (b > 0 ? b : 0xc0);
        palette[1] = 0xff000000 | (r > 0 ? r << 16 : 0x800000) | (g > 0 ? g << 8 : 0x8000) | (b > 0 ? b : 0x80);
        palette[2] = 0xff000000 | (r > 0 ? r << 16 : 0x400000) | (g > 0 ? g << 8 : 0x4000) | (b > 0 ? b : 0x40);
        palette[3] = 0xff000000 | (r > 0 ? (r - 64) << 16 : 0) | (g > 0 ? (g - 64) << 8 : 0) | (b > 0 ? b - 64 : 0);
        palette[4] = 0xff000000 | (r > 0 ? (r - 128) << 16 : 0) | (g > 0 ? (g - 128) << 8 : 0) | (b > 0 ? b - 128 : 0);
    }
    
    /// <summary>
    /// Load the sprite to be used by this class.
    /// </summary>
    public final void loadImages() {
        cursorSprites[0] = InkCanvas.loadImage("/inky_cursor_1.png");
        cursorSprites[1] = InkCanvas.loadImage("/inky_cursor_2.png");
        cursorSprites[2] = InkCanvas.loadImage("/inky_cursor_3.png");
        cursorSprites[3] = InkCanvas.loadImage("/inky_cursor_4.png");

        // Indices must match the direction numbers used by state and direction: 0 is left, going
        // clockwise to 7 down-left.
        sprites[0] = InkCanvas.loadImage("/inky_left.png");
        sprites[7] = InkCanvas.loadImage("/inky_downleft.png");
        sprites[4] = InkCanvas.loadImage("/inky_right.png");
        sprites[5] = InkCanvas.loadImage("/inky_downright.png");
        sprites[2] = InkCanvas.loadImage("/inky_up.png");
        sprites[1] = InkCanvas.loadImage("/inky_upleft.png");
        sprites[6] = InkCanvas.loadImage("/inky_down.png");
        sprites[3] = InkCanvas.loadImage("/inky_upright.png");
        sprites[8] = InkCanvas.loadImage("/inky_normal.png");
        sprites[9] = InkCanvas.loadImage("/inky_angry.png");
        sprites[10] = InkCanvas.loadImage("/inky_surprise.png");
        
        // reset creates the Graph, which must exist before setPursuing reads cells.current.
        reset(1, 1);

        setPursuing(false);
    }
    
    // ===========================
    // PURSUIT CONTROL
    // ===========================
    
    /// <summary>
    /// Starts or stops recording the path, clearing the backtracking stack
    /// </summary>
    public final void setPursuing(boolean val) {
        // Clearing the stack first keeps a new recording from backtracking into cells of an
        // earlier one.
        recentCells.removeAllElements();
        pursuing = val;
        if (val) {
            // Records the starting cell at once, so currentCell is set before the idle dot logic
            // in update reads it.
            addCell();
        } else {
            if (userControlled) {
                // Only a user-controlled chaser detaches from the graph on stop. A current node
                // that has no edges yet gets one more cell added first.
                if (cells.current != null) {
                    if (cells.current.edges == null) {
                        addCell();
                    }
                }
                // With currentCell null, the next addCell pushes nothing onto recentCells.
                cells.current = null;
                currentCell = null;
            }
        }
    }
    
    // ===========================
    // INITIALIZATION
    // ===========================

    /// <summary>
    /// Resets state and starts a new graph.
    /// </summary>
    public final void reset(int startX, int startY) {
        // Zero makes update restart the idle timer on its next frame instead of measuring from an
        // old time.
        lastMazeAdvanceTime = 0;
        spriteOffsetY = 0;
        // A previousState of 8 stops drawSprite from showing a heading left over from before the
        // reset.
        previousState = 8;
        state = 8;

        cells = new Graph();
    }
    
    /// <summary>
    /// Set energy to the maximum value.
    /// </summary>
    public final void resetEnergy() {
        energy = 100;
    }

    /// <summary>
    /// Start death animation with sprite cropping.
    /// </summary>
    private void die() {
        lastMazeAdvanceTime = InkCanvas.currentTime;
        setState(STATE_DYING);
    }

    /**
     * Cycles frames 0 to 7 through loops + 1 full passes, then returns to state 8; with loops 0 it
     * plays once. Clearing hasTarget keeps the arrival check in update from returning early and
     * freezing the cycle.
     */
    public final void startSpin(int loops) {
        spinsDone = 0;
        spinLoops = loops; // negative loops forever
        hasTarget = false;
        setState(STATE_SPIN);
    }

    /// <summary>
    /// Aims up and to the left,
    /// from the viewer position.
    /// </summary>
    public final void aimUpLeft(int blockerCount) {
        // Every aim method targets the cell blockerCount cells away from the current cell, with up
        // as negative Y to match the movement in update. With cellSize 8 at (40, 40) and
        // blockerCount 2, aimUpLeft targets cell (3, 3).
        setTarget((positionX / LevelRenderer.cellSize) - blockerCount, (positionY / LevelRenderer.cellSize) - blockerCount);
    }

    /// <summary>
    /// Aims up, from the viewer position.
    /// </summary>
    public final void aimUp(int blockerCount) {
        setTarget((positionX / LevelRenderer.cellSize), (positionY / LevelRenderer.cellSize) - blockerCount);
    }

    /// <summary>
    /// Aims up and to the right,
    /// from the viewer position.
    /// </summary>
    public final void aimUpRight(int blockerCount) {
        setTarget((positionX / LevelRenderer.cellSize) + blockerCount, (positionY / LevelRenderer.cellSize) - blockerCount);
    }

    /// <summary>
    /// Aims to the left, from the viewer position.
    /// </summary>
    public final void aimLeft(int blockerCount) {
        setTarget((positionX / LevelRenderer.cellSize) - blockerCount, (positionY / LevelRenderer.cellSize));
    }

    /// <summary>
    /// Aims to the right, from the viewer position.
    /// </summary>
    public final void aimRight(int blockerCount) {
        setTarget((positionX / LevelRenderer.cellSize) + blockerCount, (positionY / LevelRenderer.cellSize));
    }

    /// <summary>
    /// Aims down and to the left,
    /// from the viewer position.
    /// </summary>
    public final void aimDownLeft(int blockerCount) {
        setTarget((positionX / LevelRenderer.cellSize) - blockerCount, (positionY / LevelRenderer.cellSize) + blockerCount);
    }

    /// <summary>
    /// Aims down, from the viewer position.
    /// </summary>
    public final void aimDown(int blockerCount) {
        setTarget((positionX / LevelRenderer.cellSize), (positionY / LevelRenderer.cellSize) + blockerCount);
    }

    /// <summary>
    /// Aims down and to the right,
    /// from the viewer position.
    /// </summary>
    public final void aimDownRight(int blockerCount) {
        setTarget((positionX / LevelRenderer.cellSize) + blockerCount, (positionY / LevelRenderer.cellSize) + blockerCount);
    }

    /// <summary>
    /// Sets the target cell and snaps the position to the cell grid.
    /// </summary>
    public final void setTarget(int x, int y) {
        // state is written directly rather than through setState, so previousState and frame keep
        // their old values.
        targetY = y;
        targetX = x;
        hasTarget = true;
        targetReached = false;
        directionTimer = 0;
        direction = -1;
        state = 8;
        // Snapping truncates toward zero: with cellSize 8, 13 becomes 8 and -13 becomes -8.
        // directionTimer was cleared above, so a partly walked step is abandoned.
        if (positionX % LevelRenderer.cellSize != 0) {
            positionX = (positionX / LevelRenderer.cellSize) * LevelRenderer.cellSize;
        }
        if (positionY % LevelRenderer.cellSize != 0) {
            positionY = (positionY / LevelRenderer.cellSize) * LevelRenderer.cellSize;
        }

        // must be at a multiple of LevelRenderer.cellSize before we can accept a target.
        updateTarget();
    }

    /// <summary>
    /// Crops the sprite away.
    /// </summary>
    public final void startVanish() {
        setState(STATE_VANISH);
    }

    /// <summary>
    /// Uncrops the sprite, then returns to the normal state.
    /// </summary>
    public final void startAppear() {
        setState(STATE_APPEAR);
    }

    /**
     * With retriesLeft 2, the first death revives the chaser in state 8 with energy set to
     * LevelRenderer.speed. The second leaves it at 0 in STATE_DYING, where update calls this every
     * frame and the clamp holds it at 0.
     */
    private void decrementRetries() {
        retriesLeft--;
        if (retriesLeft > 0) {
            lastMazeAdvanceTime = InkCanvas.currentTime;
            energy = LevelRenderer.speed;
            setState(8);
        } else {
            retriesLeft = 0;
        }
    }

    /// <summary>
    /// Drops the target.
    /// </summary>
    public final void clearTarget() {
        direction = -1;
        directionTimer = 0;
        hasTarget = false;
    }

    /**
     * Each toggle method sets its named direction, and clears it instead when the opposite one
     * is pending.
     */
    public final void toggleDirLeft() {
        if (direction == 4) { direction = -1; } else
            direction = 0;
    }

    public final void toggleDirRight() {
        if (direction == 0) { direction = -1; } else
            direction = 4;
    }

    public final void toggleDirUp() {
        if (direction == 6) { direction = -1; } else
            direction = 2;
    }

    public final void toggleDirDown() {
        if (direction == 2) { direction = -1; } else
            direction = 6;
    }

    public final void toggleDirUpLeft() {
        if (direction == 5) { direction = -1; } else
            direction = 1;
    }

    public final void toggleDirUpRight() {
        if (direction == 7) { direction = -1; } else
            direction = 3;
    }

    public final void toggleDirDownLeft() {
        if (direction == 3) { direction = -1; } else
            direction = 7;
    }

    public final void toggleDirDownRight() {
        if (direction == 1) { direction = -1; } else
            direction = 5;
    }

    // ===========================
    // MAZE ADVANCEMENT & CAPTURE
    // ===========================
    
    private void addCell() {
        // Log current position
        Cell newCell = new Cell(positionX / LevelRenderer.cellSize, positionY / LevelRenderer.cellSize);
        
        // Stepping back onto the previous cell backtracks
        if (recentCells.size() > 0 && newCell.isSameCell((Cell) recentCells.peek())) {
            // Only the cell just before the current one counts as a step back. Moving onto any
            // other recorded cell goes through addNode as a forward step.
            backtrack();
        } else {
            if (currentCell != null) {
                recentCells.push(currentCell);
            }
            
            currentCell = cells.addNode(positionX / LevelRenderer.cellSize, positionY / LevelRenderer.cellSize);
        }
        
        // Every step costs energy
        drainEnergy();
    }
    
    private void backtrack() {
        if (recentCells.size() > 0) {
            currentCell = cells.retreat(currentCell);
            
            recentCells.pop(); // Remove last cell
            
            // Together with the drain in addCell, a step back costs two energy.
            drainEnergy();
            backtracking = true;
        }
    }
    
    private void addDot() {
        // update stops bumping at palette.length, so with the 5-entry palette levels stay between
        // 0 and 5.
        currentCell.dotLevel++;
        
        drainEnergy();
    }
    
    private void drainEnergy() {
        // Energy may reach 0 without dying; only a drain below 0 kills. From 100, the 101st step
        // or dot is fatal.
        energy--;
        if (energy < 0) {
            energy = 0;
            die();
        }
    }
    
    // ===========================
    // MOVEMENT
    // ===========================
    
    /// <summary>
    /// Picks the direction towards the target
    /// </summary>
    private void updateTarget() {
        // Once the target is reached, nothing changes here until setTarget clears targetReached.
        if (targetReached) { return; }

        // get a zeroed location in both axis.
        if (!(positionX % LevelRenderer.cellSize == 0) || !(positionY % LevelRenderer.cellSize == 0)) {
            return;
        }
        
        int targetPosX = targetX * LevelRenderer.cellSize;
        int targetPosY = targetY * LevelRenderer.cellSize;
        
        // Nudge toward target position
        int dir = 0;
        // One bit per axis: 0x01 means the target is to the right, 0x10 to the left, 0x100 below,
        // and 0x1000 above. At most one bit per axis is set, so only the eight listed values
        // occur, and 0 (on target) leaves direction unchanged.
        if (positionX < targetPosX) {
            dir |= 0x01;
        } else {
            if (positionX > targetPosX) {
                dir |= 0x10;
            }
        }
        
        if (positionY < targetPosY) {
            dir |= 0x100;
        } else {
            if (positionY > targetPosY) {
                dir |= 0x1000;
            }
        }
        
        switch(dir) {
            case 0x001:
                toggleDirRight();
                break;
            case 0x010:
                toggleDirLeft();
                break;
            case 0x100:
                toggleDirDown();
                break;
            case 0x101:
                toggleDirDownRight();
                break;
            case 0x110:
                toggleDirDownLeft();
                break;
            case 0x1000:
                toggleDirUp();
                break;
            case 0x1001:
                toggleDirUpRight();
                break;
            case 0x1010:
                toggleDirUpLeft();
                break;
        }
    }
    
    // ===========================
    // UPDATE (called each frame)
    // ===========================
    
    // Pixels moved within the current cell step
    public int directionTimer = 0;

    /// <summary>
    /// Advances movement and animation by one frame.
    /// </summary>
    public final boolean update() {
        // The first frame after construction or reset starts the idle timer here.
        if (lastMazeAdvanceTime == 0) {
            lastMazeAdvanceTime = InkCanvas.currentTime;
        }

        // Arrival returns before movement and animation, so crop animations, frame cycles and the
        // cursor counter all pause while parked on the target.
        if (hasTarget &&
            positionX % LevelRenderer.cellSize == 0 &&
            positionY % LevelRenderer.cellSize == 0 &&
            positionX / LevelRenderer.cellSize == targetX && positionY / LevelRenderer.cellSize == targetY) {
            // Target reached: stop moving.
            targetReached = true;
            return true;
        }

        if (!hasTarget || !targetReached) {
            switch(state) {
                // Directional movement
                case 0: // Left
                    // Every directional case moves speed pixels per frame and pulls back the
                    // overshoot when a cell step completes, so the position lands exactly on the
                    // grid. With cellSize 8 and speed 3, the timer runs 3, 6, 9, and pulling back
                    // 1 pixel leaves a move of 8. Diagonals do this on both axes.
                    positionX -= speed;
                    directionTimer += speed;
                    if (directionTimer >= LevelRenderer.cellSize) {
                        positionX += (directionTimer - LevelRenderer.cellSize);
                        directionTimer = 0;
                        // Restarts the idle timer, so the first dot on a new cell waits a full
                        // moveDelay.
                        lastMazeAdvanceTime = InkCanvas.currentTime;
                        if (pursuing) {
                            addCell();
                        }
                    }
                    break;
                case 1: // Up-Left
                    positionX -= speed;
                    positionY -= speed;
                    directionTimer += speed;
                    if (directionTimer >= LevelRenderer.cellSize) {
                        positionX += (directionTimer - LevelRenderer.cellSize);
                        positionY += (directionTimer - LevelRenderer.cellSize);
                        directionTimer = 0;
                        lastMazeAdvanceTime = InkCanvas.currentTime;
                        if (pursuing) {
                            addCell();
                        }
                    }
                    break;
                case 2: // Up
                    positionY -= speed;
                    directionTimer += speed;
                    if (directionTimer >= LevelRenderer.cellSize) {
                        positionY += (directionTimer - LevelRenderer.cellSize);
                        directionTimer = 0;
                        lastMazeAdvanceTime = InkCanvas.currentTime;
                        if (pursuing) {
                            addCell();
                        }
                    }
                    break;
                case 3: // Up-Right
                    positionX += speed;
                    positionY -= speed;
                    directionTimer += speed;
                    if (directionTimer >= LevelRenderer.cellSize) {
                        positionX -= (directionTimer - LevelRenderer.cellSize);
                        positionY += (directionTimer - LevelRenderer.cellSize);
                        directionTimer = 0;
                        lastMazeAdvanceTime = InkCanvas.currentTime;
                        if (pursuing) {
                            addCell();
                        }
                    }
                    break;
                case 4: // Right
                    positionX += speed;
                    directionTimer += speed;
                    if (directionTimer >= LevelRenderer.cellSize) {
                        positionX -= (directionTimer - LevelRenderer.cellSize);
                        directionTimer = 0;
                        lastMazeAdvanceTime = InkCanvas.currentTime;
                        if (pursuing) {
                            addCell();
                        }
                    }
                    break;
                case 5: // Down-Right
                    positionX += speed;
                    positionY += speed;
                    directionTimer += speed;
                    if (directionTimer >= LevelRenderer.cellSize) {
                        positionX -= (directionTimer - LevelRenderer.cellSize);
                        positionY -= (directionTimer - LevelRenderer.cellSize);
                        directionTimer = 0;
                        lastMazeAdvanceTime = InkCanvas.currentTime;
                        if (pursuing) {
                            addCell();
                        }
                    }
                    break;
                case 6: // Down
                    positionY += speed;
                    directionTimer += speed;
                    if (directionTimer >= LevelRenderer.cellSize) {
                        positionY -= (directionTimer - LevelRenderer.cellSize);
                        directionTimer = 0;
                        lastMazeAdvanceTime = InkCanvas.currentTime;
                        if (pursuing) {
                            addCell();
                        }
                    }
                    break;
                case 7: // Down-Left
                    positionX -= speed;
                    positionY += speed;
                    directionTimer += speed;
                    if (directionTimer >= LevelRenderer.cellSize) {
                        positionX += (directionTimer - LevelRenderer.cellSize);
                        positionY -= (directionTimer - LevelRenderer.cellSize);
                        directionTimer = 0;
                        lastMazeAdvanceTime = InkCanvas.currentTime;
                        if (pursuing) {
                            addCell();
                        }
                    }
                    break;
                    
                case 8: // Normal - idling adds dots to the current cell
                case 9: // Angry
                    {
                        long currentTime = InkCanvas.currentTime;
                        // currentCell is non-null whenever pursuing, because setPursuing(true)
                        // records a cell. With moveDelay 1000 the cell is full after about 5 s. A
                        // user-controlled chaser then turns angry after more than 1 s and dies
                        // after more than 3 s; turning angry does not reset the timer.
                        if (pursuing && currentTime - lastMazeAdvanceTime > moveDelay) {
                            if (currentCell.dotLevel < palette.length) {
                                addDot();
                                lastMazeAdvanceTime = currentTime;
                            } else if (userControlled) {
                                if ((currentTime - lastMazeAdvanceTime) > 3000) {
                                    die();
                                } else if ((currentTime - lastMazeAdvanceTime) > 1000) {
                                    if (state != 9) {
                                        setState(9);
                                    }
                                }
                            }
                        }
                        break;
                    }
                
                // Cycle through the directional frames
                case STATE_SPIN:
                    frame++;
                    // The count goes up each time frame passes 7, so the count of full passes is
                    // compared with spinLoops.
                    if (frame > 7) {
                        if (spinLoops >= 0) {
                            spinsDone++;
                            if (spinsDone > spinLoops) {
                                setState(8);
                            } else {
                                frame = 0;
                            }
                        } else {
                            frame = 0;
                        }
                    }
                    break;
                
                case STATE_DYING:
                    // Crop the sprite away row by row, then lose a retry.
                    if (spriteOffsetY < sprites[frame].getHeight() - 1) {
                        spriteOffsetY++;
                    } else {
                        decrementRetries();
                    }
                    break;
                    
                case STATE_VANISH:
                    // Crop the sprite away row by row.
                    if (spriteOffsetY < sprites[frame].getHeight() - 1) {
                        spriteOffsetY++;
                    }
                    break;
                
                case STATE_APPEAR:
                    // Uncrop the sprite row by row, then return to normal.
                    if (spriteOffsetY > 0) {
                        spriteOffsetY--;
                    } else {
                        setState(8);
                    }
                    break;
            }
        }
        
        if (hasTarget) {
            updateTarget();
        }

        spriteFrame ++;
        
        // animate the cursor

        if (spriteFrame >= cursorSprites.length) {
            spriteFrame = 0;
        }

        // Only between cells: apply the pending direction, stopping at the edge of the area. A
        // dying chaser keeps its state, even with a target left to reach.
        if ((state <= 9 || (hasTarget && !targetReached && state != STATE_DYING)) &&
            directionTimer == 0) {
            switch (direction) {
                case 0: // Left
                    if ((positionX / LevelRenderer.cellSize) <= -8) {
                        direction = -1;
                    }
                    break;
                    
                case 1: // Up-Left
                    if ((positionX / LevelRenderer.cellSize) <= -8 || (positionY / LevelRenderer.cellSize) <= -8) {
                        direction = -1;
                    }
                    break;
                    
                case 2: // Up
                    if ((positionY / LevelRenderer.cellSize) <= -8) {
                        direction = -1;
                    }
                    break;
                    
                case 3: // Up-Right
                    if ((positionX / LevelRenderer.cellSize) >= 8 || (positionY / LevelRenderer.cellSize) <= -8) {
                        direction = -1;
                    }
                    break;
                    
                case 4: // Right
                    if ((positionX / LevelRenderer.cellSize) >= 8) {
                        direction = -1;
                    }
                    break;
                    
                case 5: // Down-Right
                    if ((positionX / LevelRenderer.cellSize) >= 8 || (positionY / LevelRenderer.cellSize) >= 8) {
                        direction = -1;
                    }
                    break;
                    
                case 6: // Down
                    if ((positionY / LevelRenderer.cellSize) >= 8) {
                        direction = -1;
                    }
                    break;
                    
                case 7: // Down-Left
                    if ((positionX / LevelRenderer.cellSize) <= -8 || (positionY / LevelRenderer.cellSize) >= 8) {
                        direction = -1;
                    }
                    break;
            }

            if (direction != -1) {
                // setState clears direction, so the pending value is consumed here.
                setState(direction);
            } else {
                // After finishing a step with nothing pending, the chaser returns to 8 when it has
                // no target. Angry stays angry until a direction arrives, and with a target the
                // last heading continues.
                if (state != 9 && !hasTarget && state != 8) {
                    setState(8);
                }
            }
        }

        return true;
    }
    
    public final void setState(int newState) {
        previousState = state;
        state = newState;
        // For states 0 to 10 the frame equals the state.
        frame = state;
        direction = -1;

        switch(state) {
            case STATE_SPIN:
                frame = 0;
                break;

            case STATE_DYING: // surprise face
                // sprites.length - 1 is 10, the surprise face. Cropping starts at one row.
                frame = sprites.length - 1; // last frame
                spriteOffsetY = 1;
                lastMazeAdvanceTime = InkCanvas.currentTime;
                break;

            case STATE_VANISH: // normal face
                frame = 8;
                spriteOffsetY = 1;
                lastMazeAdvanceTime = InkCanvas.currentTime;
                break;

            case STATE_APPEAR: // normal face, fully cropped
                frame = 8;
                // Starts with all but one row cropped; update uncrops one row per frame.
                spriteOffsetY = sprites[frame].getHeight() - 1;
                lastMazeAdvanceTime = InkCanvas.currentTime;
                break;
        }
    }

    // ===========================
    // RENDERING
    // ===========================
    
    /// <summary>
    /// Render cells
    /// </summary>
    public final void render(Graphics g) {
        // Cells are painted first, so the trail draws over the dots.
        cells.paint(g, palette);
        
        // Draw connection to current cell
        drawTrail(g);
    }
    
    /// <summary>
    /// Draw the line from the current cell to the position
    /// </summary>
    private void drawTrail(Graphics g) {
        if (!pursuing || currentCell == null) {
            return;
        }
        
        // Compares by pixel, so the trail appears as soon as the position leaves the recorded
        // cell, whichever way it moves.
        if (positionX == currentCell.cellX * LevelRenderer.cellSize && positionY == currentCell.cellY * LevelRenderer.cellSize) {
            // still on the current cell
            return;
        }
        
        g.setColor(palette[2]);
        
        int x = positionX;
        int y = positionY;
        
        int fromX = currentCell.cellX * LevelRenderer.cellSize;
        int fromY = currentCell.cellY * LevelRenderer.cellSize;

        // From (8, 16) to (13, 16), the rectangle covers x 7 to 13 on rows 15 and 16. A diagonal
        // trail uses three lines instead, on rows y - 1 to y + 1.
        if (x == fromX || y == fromY) {
            int ofsX = Math.min(x, fromX) - 1;
            int ofsY = Math.min(y, fromY) - 1;
            int w = Math.abs(x - fromX) + 2;
            int h = Math.abs(y - fromY) + 2;
            g.fillRect(ofsX, ofsY, w, h);
        } else {
            g.drawLine(x, y-1, fromX, fromY-1);
            g.drawLine(x, y, fromX, fromY);
            g.drawLine(x, y+1, fromX, fromY+1);
        }
    }
    
    // draws the sprite and the energy bar.
    public final void drawSprite(Graphics g) {
        // The dying face is drawn at the corner anchor used for the user-controlled face, cropped
        // from the bottom by spriteOffsetY.
        if(state == STATE_DYING) {
            g.drawRegion(sprites[frame], 0, 0, sprites[frame].getWidth(), sprites[frame].getHeight() - spriteOffsetY, Sprite.TRANS_NONE, InkCanvas.centerX - 1, InkCanvas.centerY - 1, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            if (!userControlled) {
                // During STATE_SPIN the frame cycles through 0 to 7, and no spriteOffsetX is
                // added.
                if(state == STATE_SPIN) {
                    g.drawRegion(sprites[frame], 0, 0, sprites[frame].getWidth(), sprites[frame].getHeight() - spriteOffsetY, Sprite.TRANS_NONE, positionX, positionY, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    g.drawRegion(sprites[frame], 0, 0, sprites[frame].getWidth(), sprites[frame].getHeight() - spriteOffsetY, Sprite.TRANS_NONE, positionX + spriteOffsetX[frame], positionY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else {
                if (userControlled) {
                    // cursor at the position, face in the corner
                    g.drawImage(cursorSprites[spriteFrame], positionX, positionY, Graphics.HCENTER | Graphics.VCENTER);

                    g.drawImage(sprites[frame], InkCanvas.centerX - 1, InkCanvas.centerY - 1, Graphics.BOTTOM | Graphics.RIGHT);

                } else {
                    if(state == 8 &&
                            (previousState >= 0) && (previousState <= 7)) {
                        // keep showing the last direction while standing
                        g.drawImage(sprites[previousState], positionX + spriteOffsetX[previousState], positionY, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        g.drawImage(sprites[frame], positionX + spriteOffsetX[frame], positionY, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
        }
        
        if (userControlled) {
            g.setColor(0xff000000);
            int h = InkCanvas.centerX - 3;
            int y1 = -InkCanvas.centerY;

            // frame border.
            g.drawRect(0, y1, -1, 8);

            // ev maps energy to a palette index: 100 gives 0 (brightest), 50 gives 2 and 0 gives
            // 4. ew is the bar width, so energy 50 with h 117 gives 58.
            int ev = (100 - energy) * (palette.length - 1) / 100;
            int ew = energy * h / 100;
            if (energy >= 0) {
                g.setColor(palette[ev]);
                g.fillRect(1, y1 + 1, ew, 6);
            }
            
            g.setColor(0xffffffff);
            g.drawLine(3, y1+5, InkCanvas.centerX - 6, y1+5);
        }
    }
}
