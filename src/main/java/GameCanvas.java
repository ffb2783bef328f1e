import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game: loads the packs, steps the current screen about 25 times a second and draws it.
 * Every screen is set up in changeState, its actors move themselves, and a tap goes to the first
 * enabled HitBox of the screen that holds the point.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static GloftBRC3 midlet;
    static SpriteSheet[] sprites = new SpriteSheet[55];
    static Graphics graphics;
    static Graphics screenGraphics;
    /**
     * One int per pixel of the 240 by 400 screen that draw clears each frame.
     */
    static int[] pixelBuffer = new int[240 * 400];
    // set while a sprite part repeats the previous one, so its pixels are still in pixelBuffer
    static boolean sameAsLast;
    static boolean drawToBuffer;
    static int[] bufferPixels;
    static int bufferTop, bufferLeft, bufferStride;
    static String[] strings;
    static int currentScreen;
    // milliseconds since the last frame
    static long frameDelta;
    // frames since the start, the tick count of the animations
    static int animationTime;
    static int level;
    static int result, phase, resultTimer;
    static ParticlePool spots, actors;
    static int playerIndex, selectedIndex, winner, targetItem;
    static int[][] collected;
    static int[] slotTaken;
    static int holdVariant;
    static int[][] chances, moveTimes, crossTimes;
    static int moveCount, fakeChance;
    static int choiceCount;
    static int rowSize, rowCount;
    /**
     * Eight entries, because the cards round spawns at most 4 cards in each of 2 rows.
     */
    static int[] fading = new int[8];
    static int[] fadeLevels = new int[8];
    static GridCell[][] grid;
    static int gridRows, gridColumns, cellSize;
    static int goalRow, goalColumn, lastRow, lastColumn, goalStep;
    // the world y in fixed point at the top of the screen
    static int cameraY;
    private static final String[] ROUND_NAMES = { "Houses", "Catchers", "Crossing", "Letters", "Maze", "Wanderers", "Drop", "Cards" };
    // each round's level, saved
    static int[] levels = new int[ROUND_NAMES.length];
    // the HitBoxes of the current screen
    private static Vector hitBoxes = new Vector();
    // the round last set up, 0 to 7 for screens 12 to 19
    static int round;
    // the result screen's fireworks
    static ParticlePool effects;
    // houses on a 2x2 grid: x,y pairs in pixels
    private static final int[] HOUSE_POINTS = { 70, 130, 170, 130, 70, 250, 170, 250 };
    // catcher j stands beside slot j: x,y pairs in pixels
    private static final int[] CATCHER_POINTS = { 40, 148, 200, 148, 120, 80, 120, 215 };
    // the count cards of the counting rounds, and the right count
    static ParticlePool choices;
    static int answer;
    // crossing: crossers spawned so far, and ms to the next
    private static int spawned;
    private static long nextSpawn;
    // letters: the letter asked for
    static int askedLetter;
    // maze: the exit cell, and the maze's top left corner in pixels as Actor computes it
    static int exitRow, exitColumn;
    private static int mazeLeft, mazeTop;
    // row and column steps for the directions up, left, down and right
    private static final int[] STEP_ROWS = { -1, 0, 1, 0 };
    private static final int[] STEP_COLUMNS = { 0, -1, 0, 1 };

    static {
        // Level tables for levels 0 to 99, harder as the level rises.
        moveTimes = new int[100][];
        chances = new int[100][];
        crossTimes = new int[100][];
        for(int l = 0; l < 100; ++l) {
            // movers and the longest move in ms; never more movers than houses
            moveTimes[l] = new int[] { Math.min(4, 2 + l / 25), 1500 - l * 10 };
            // items, unused, % heading for a slot and % fake grab
            chances[l] = new int[] { 2 + l / 34, 0, 30 + l / 2, l / 3 };
            // crossers, the slowest and the fastest crossing in ms
            crossTimes[l] = new int[] { 3 + l / 10, 4000 - l * 20, 2500 - l * 15 };
        }
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    /**
     * Loads the sine table and the sprites, reads the saved levels and shows the menu.
     */
    static void start() throws IOException {
        // The table file must be open before loadTables reads from it.
        FixedPointUtil.openResource("/tables.bin");
        FixedPointUtil.loadTables(0, 0, 0);
        FixedPointUtil.openResource("/sprites.bin");
        for(int i = 0; i < sprites.length; ++i) {
            sprites[i] = new SpriteSheet();
            // Sheet i is read from entry i of the sprite file.
            sprites[i].parse(FixedPointUtil.readEntry(i), 0, 0, 0);
        }
        // decoded up front so that fading cards can be drawn scaled
        sprites[47].decodeRange(0, -1);
        // Closed only after every entry has been read.
        FixedPointUtil.closeResource();
        loadLevels();
        changeState(1);
    }

    public void run() {
        try {
            // If loading fails, the thread ends before any frame is shown.
            start();
        } catch(IOException e) {
            return;
        }
        long last = System.currentTimeMillis();
        // Exit sets the screen to 0 and ends the loop.
        while(currentScreen != 0) {
            long now = System.currentTimeMillis();
            frameDelta = now - last;
            last = now;
            update();
            this.repaint();
            // serviceRepaints waits for paint, so the 40 ms budget below includes the drawing.
            this.serviceRepaints();
            // A 40 ms frame gives 25 frames a second. If update and paint took 12 ms, this sleeps
            // 28. An overrun still sleeps 5 ms.
            long wait = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch(InterruptedException e) {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        draw(g);
    }

    protected void pointerPressed(int x, int y) {
        press(x, y);
        // Exit ends the MIDlet outside the lock, so that the loop can see the end and stop
        if(currentScreen == 0) {
            midlet.destroyApp(true);
        }
    }

    /**
     * One frame of the current screen.
     */
    static synchronized void update() {
        // This counts on every screen, the menu included.
        ++animationTime;
        if(currentScreen == 11) {
            effects.update();
        } else if(currentScreen == 12 || currentScreen == 13) {
            spots.update();
            actors.update();
            // the question: where the shown mover stands once all stand still, or who caught the
            // shown item once all are caught
            if(phase == 0 && (currentScreen == 12 ? moversStill() : actors.activeList.size() == 0)) {
                // Phase 1 stops this check, so the answer HitBoxes are added only once.
                phase = 1;
                int[] points = CATCHER_POINTS;
                if(currentScreen == 12) {
                    selectedIndex = FixedPointUtil.randomInRange(0, actors.activeList.size() - 1);
                    points = HOUSE_POINTS;
                }
                for(int i = 0; i < spots.activeList.size(); ++i) {
                    // This adds a 50 pixel box centred on each house or catcher. Its index is the
                    // number tap compares against.
                    hitBoxes.addElement(new HitBox(points[i << 1] - 25, points[(i << 1) + 1] - 25, 50, 50, i, true));
                }
            }
        } else if(currentScreen == 14) {
            // changeState sets nextSpawn to 0, so the first crosser comes on the first frame. Once
            // all have spawned, the timer is no longer counted down.
            if(spawned < crossTimes[level][0] && (nextSpawn -= frameDelta) <= 0) {
                actors.spawn(FixedPointUtil.randomInRange(0, 3), FixedPointUtil.toFixed(FixedPointUtil.randomInRange(120, 250)), FixedPointUtil.randomInRange(0, 1), 0);
                ++spawned;
                nextSpawn = FixedPointUtil.randomInRange(500, 1500);
            }
            actors.update();
            // The null check keeps the choices from being rebuilt every frame. The right answer is
            // the number of crossers.
            if(choices == null && spawned == crossTimes[level][0] && actors.activeList.size() == 0) {
                showChoices(spawned);
            }
        } else if(currentScreen == 15 || currentScreen == 17) {
            actors.update();
        } else if(currentScreen == 16) {
            actors.update();
            // A maze step moves one quarter of a cell per frame, so it takes four frames.
            if(goalStep < 4) {
                ++goalStep;
            }
            // unless the chaser's catch has already ended the round
            if(currentScreen == 16 && goalStep == 4 && goalRow == exitRow && goalColumn == exitColumn) {
                result = 1;
                changeState(11);
            }
        } else if(currentScreen == 18) {
            actors.update();
            // Actor 0 is the dropper and actor 1 the mark, in the order changeState spawns them.
            Actor dropper = actors.getActive(0);
            int mark = actors.getActive(1).posY;
            // the camera keeps the dropper 100 pixels below the top of the screen
            cameraY = dropper.posY - FixedPointUtil.toFixed(100);
            if(dropper.number == 0 && dropper.velocity == 0) {
                // Stopping within max(6, 30 - level / 5) pixels of the mark wins. That is 30 px at
                // level 0 and 20 at level 50.
                result = Math.abs(dropper.posY - mark) <= FixedPointUtil.toFixed(Math.max(6, 30 - level / 5)) ? 1 : -1;
                changeState(11);
            } else if(dropper.posY > mark + FixedPointUtil.toFixed(200)) {
                result = -1;
                changeState(11);
            }
        } else if(currentScreen == 19) {
            // a taken card fades over five frames; the round is won once all have faded
            int faded = 0;
            for(int i = 0; i < actors.activeList.size(); ++i) {
                if(fading[i] != 0 && fadeLevels[i] < 5) {
                    ++fadeLevels[i];
                }
                if(fadeLevels[i] == 5) {
                    ++faded;
                }
            }
            if(faded == actors.activeList.size()) {
                result = 1;
                changeState(11);
            }
        }
        // the marks of the answer show for about two seconds
        if(phase == 4 && ++resultTimer >= 50) {
            changeState(11);
        }
    }

    /**
     * True once every mover has no moves left and stands on its target.
     */
    private static boolean moversStill() {
        for(int i = 0; i < actors.activeList.size(); ++i) {
            Actor mover = actors.getActive(i);
            if(mover.param != 0 || mover.posX != mover.targetX || mover.posY != mover.targetY) {
                return false;
            }
        }
        return true;
    }

    static synchronized void draw(Graphics g) {
        // drawSprite and drawString draw through these fields, so they must hold this frame's
        // Graphics.
        graphics = screenGraphics = g;
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 400);
        if(currentScreen == 1) {
            // The loop runs one row past the rounds for Exit. Its geometry must match the menu
            // HitBoxes in changeState.
            for(int i = 0; i <= ROUND_NAMES.length; ++i) {
                int y = 30 + i * 36;
                g.setColor(0x808080);
                g.drawRect(10, y, 220, 34);
                if(i < ROUND_NAMES.length) {
                    drawString(ROUND_NAMES[i], 20, y + 8, Graphics.TOP | Graphics.LEFT, 0);
                    // Levels are stored 0 to 99 and shown from 1.
                    drawString("Level " + (levels[i] + 1), 220, y + 8, Graphics.TOP | Graphics.RIGHT, 0);
                } else {
                    drawString("Exit", 120, y + 8, 8192 | Graphics.TOP, 0);
                }
            }
        } else if(currentScreen == 11) {
            effects.draw();
            // Animation 15 is shown on a win and 16 otherwise.
            drawSprite(53, result == 1 ? 15 : 16, animationTime, 120, 320);
            // After a win levels[round] has already been raised, so this shows the next level.
            drawString(ROUND_NAMES[round] + "  Level " + (levels[round] + 1), 120, 345, 8192 | Graphics.TOP, 0);
        } else if(currentScreen == 12 || currentScreen == 13) {
            spots.draw();
            actors.draw();
            if(currentScreen == 13) {
                // Each item kind has two animations; item k starts at 12 + 2k.
                drawSprite(54, 12 + (targetItem << 1), animationTime, 120, 30);
            } else if(phase == 1) {
                // the asked mover's character, facing down
                drawSprite(52, 10 + (actors.getActive(selectedIndex).index << 3), animationTime, 120, 50);
            }
        } else if(currentScreen == 16) {
            g.setColor(0x40c040);
            // The exit cell is filled one pixel inside its walls.
            g.fillRect(mazeLeft + exitColumn * cellSize + 1, mazeTop + exitRow * cellSize + 1, cellSize - 1, cellSize - 1);
            g.setColor(0);
            for(int r = 0; r < gridRows; ++r) {
                for(int c = 0; c < gridColumns; ++c) {
                    int x = mazeLeft + c * cellSize;
                    int y = mazeTop + r * cellSize;
                    // Edge order is up, left, down, right, as in STEP_ROWS. A 1 draws a wall, and
                    // a shared wall is drawn by both cells.
                    int[] edges = grid[r][c].edges;
                    if(edges[0] == 1) {
                        g.drawLine(x, y, x + cellSize, y);
                    }
                    if(edges[1] == 1) {
                        g.drawLine(x, y, x, y + cellSize);
                    }
                    if(edges[2] == 1) {
                        g.drawLine(x, y + cellSize, x + cellSize, y + cellSize);
                    }
                    if(edges[3] == 1) {
                        g.drawLine(x + cellSize, y, x + cellSize, y + cellSize);
                    }
                }
            }
            // the player, goalStep quarters of the way from the last cell to the goal cell
            drawSprite(52, 10, animationTime, mazeLeft + cellSize / 2 + lastColumn * cellSize + (goalColumn - lastColumn) * cellSize * goalStep / 4, mazeTop + cellSize / 2 + lastRow * cellSize + (goalRow - lastRow) * cellSize * goalStep / 4);
            actors.draw();
        } else if(currentScreen >= 14) {
            actors.draw();
        }
        if(currentScreen == 15) {
            drawString(String.valueOf((char)askedLetter), 120, 225, 8192 | Graphics.TOP, 0);
        }
        // The choice cards are drawn last, on top of the round.
        if(choices != null) {
            choices.draw();
        }
    }

    /**
     * Sets screen s up, with its HitBoxes.
     */
    static void changeState(int s) {
        currentScreen = s;
        // Dropping the old boxes keeps a tap from reaching the previous screen.
        hitBoxes.removeAllElements();
        phase = 0;
        resultTimer = 0;
        // Cleared on every change; the crossing round relies on this to show its choices only
        // once.
        choices = null;
        if(s == 1) {
            for(int i = 0; i <= ROUND_NAMES.length; ++i) {
                // Box i is round i, and box 8 is Exit.
                hitBoxes.addElement(new HitBox(10, 30 + i * 36, 220, 34, i, true));
            }
        } else if(s == 11) {
            effects = new ParticlePool(15, 5, 0);
            if(result == 1) {
                // Capped at 99 because the level tables have 100 rows. The level is saved only
                // when it rises.
                if(levels[round] < 99) {
                    ++levels[round];
                    saveLevels();
                }
                for(int i = 0; i < 5; ++i) {
                    effects.spawn(FixedPointUtil.randomInRange(60, 100), FixedPointUtil.randomInRange(20, 30), FixedPointUtil.randomInRange(0, 1), 0).setAnimation(12, 0);
                }
            }
            // One pixel past every edge, so any tap goes back to the menu.
            hitBoxes.addElement(new HitBox(-1, -1, 242, 402, 0, true));
        } else {
            // Screens 12 to 19 are rounds 0 to 7.
            round = s - 12;
            result = 0;
            // the choice cards read these too
            fading = new int[8];
            fadeLevels = new int[8];
        }
        if(s == 12) {
            // Four houses from level 50, the same level at which moveTimes first asks for 4
            // movers.
            int houses = level >= 50 ? 4 : 3;
            spots = new ParticlePool(5, 4, 0);
            int[] order = { 0, 1, 2, 3 };
            for(int i = 0; i < houses; ++i) {
                spots.spawn(i, FixedPointUtil.toFixed(HOUSE_POINTS[i << 1]), FixedPointUtil.toFixed(HOUSE_POINTS[(i << 1) + 1]), 0);
                // shuffles the houses the movers start in
                int j = FixedPointUtil.randomInRange(0, i);
                order[i] = order[j];
                order[j] = i;
            }
            // Example at level 40: 5 moves and a 40% fake chance.
            moveCount = 3 + level / 20;
            fakeChance = 20 + level / 2;
            // counts the movers heading to each house
            Actor.moversHeading = new int[4];
            actors = new ParticlePool(4, 4, 0);
            // Mover i starts in house order[i].
            for(int i = 0; i < moveTimes[level][0]; ++i) {
                ++Actor.moversHeading[order[i]];
                actors.spawn(i, order[i], 0, 0);
            }
        } else if(s == 13) {
            // the slots in use, as in Actor.pickNextTarget
            int catchers = level >= 66 ? 4 : level >= 33 ? 3 : 2;
            spots = new ParticlePool(8, 4, 0);
            for(int i = 0; i < catchers; ++i) {
                spots.spawn(i, FixedPointUtil.toFixed(CATCHER_POINTS[i << 1]), FixedPointUtil.toFixed(CATCHER_POINTS[(i << 1) + 1]), 0);
            }
            slotTaken = new int[4];
            // -1 marks an empty catch slot.
            collected = new int[4][4];
            for(int i = 0; i < 4; ++i) {
                for(int j = 0; j < 4; ++j) {
                    collected[i][j] = -1;
                }
            }
            // Stays -1 until the shown item is caught.
            winner = -1;
            // item i is mover kind i
            actors = new ParticlePool(9, 9, 0);
            for(int i = 0; i < chances[level][0]; ++i) {
                actors.spawn(i, 0, i, 0);
            }
            // Always one of the items just spawned.
            targetItem = FixedPointUtil.randomInRange(0, chances[level][0] - 1);
        } else if(s == 14) {
            actors = new ParticlePool(7, crossTimes[level][0], 0);
            spawned = 0;
            nextSpawn = 0;
        } else if(s == 15) {
            int rings = level >= 50 ? 3 : 2;
            actors = new ParticlePool(11, 12, 0);
            // The asked letter is A, B or C, and so is every shown letter.
            askedLetter = 'A' + FixedPointUtil.randomInRange(0, 2);
            int asked = 0;
            // Level 30 shows 7 letters; the count is capped at the pool size of 12.
            for(int i = Math.min(12, 4 + level / 10); i > 0; --i) {
                int letter = 'A' + FixedPointUtil.randomInRange(0, 2);
                if(letter == askedLetter) {
                    ++asked;
                }
                actors.spawn(letter, 100 + level, FixedPointUtil.randomInRange(0, rings - 1), rings);
            }
            // The right card is how often the asked letter appears.
            showChoices(asked);
        } else if(s == 16) {
            makeMaze();
            // The player starts standing on cell (0,0).
            goalRow = goalColumn = lastRow = lastColumn = 0;
            goalStep = 4;
            // the exit: the first cell from the far corner back that pickExit marks
            for(int i = gridRows * gridColumns - 1; i >= 0; --i) {
                GridCell cell = grid[i / gridColumns][i % gridColumns];
                cell.pickExit();
                if(cell.hasTarget) {
                    exitRow = cell.row;
                    exitColumn = cell.col;
                    break;
                }
            }
            // the chaser starts at the far cell's centre, in pixels
            actors = new ParticlePool(12, 1, 0);
            Actor chaser = actors.spawn(0, 0, 0, 0);
            chaser.setPosition(mazeLeft + (gridColumns - 1) * cellSize + cellSize / 2, mazeTop + (gridRows - 1) * cellSize + cellSize / 2);
            chaser.setAnimation(36, 0);
            // Any tap steps the player toward it.
            hitBoxes.addElement(new HitBox(-1, -1, 242, 402, 0, true));
        } else if(s == 17) {
            // Level 40 shows 7 actors, at most 12.
            int count = Math.min(12, 3 + level / 10);
            actors = new ParticlePool(13, 12, 0);
            for(int i = 0; i < count; ++i) {
                actors.spawn(FixedPointUtil.randomInRange(0, 3), 3 + FixedPointUtil.randomInRange(0, 2), 0, 0);
            }
            showChoices(count);
        } else if(s == 18) {
            // the dropper falls from the top of the world, toward a mark lower down
            actors = new ParticlePool(6, 2, 0);
            Actor dropper = actors.spawn(0, 0, 0, 0);
            // Example at level 10: 170 here, and the mark 700 pixels below.
            dropper.number = FixedPointUtil.toFixed(150 + 2 * level);
            dropper.index = FixedPointUtil.toFixed(200);
            Actor mark = actors.spawn(0, 0, 0, 0);
            mark.posX = 60;
            mark.posY = dropper.posY + FixedPointUtil.toFixed(600 + 10 * level);
            // Set here as well, so the first frame already draws from the right place.
            cameraY = dropper.posY - FixedPointUtil.toFixed(100);
            hitBoxes.addElement(new HitBox(-1, -1, 242, 402, 0, true));
        } else if(s == 19) {
            // Up to level 24 there are 3 cards, from 25 there are 4, and from 50 there are 8 in
            // two rows.
            rowSize = level >= 25 ? 4 : 3;
            rowCount = level >= 50 ? 2 : 1;
            actors = new ParticlePool(10, 8, 0);
            for(int i = 0; i < rowSize * rowCount; ++i) {
                // distinct numbers from 1 to 9 + level, at most 99
                int number;
                boolean taken;
                do {
                    // Even at level 0 the range 1 to 9 holds enough numbers for distinct cards, so
                    // the retry ends.
                    number = FixedPointUtil.randomInRange(1, Math.min(99, 9 + level));
                    taken = false;
                    for(int j = 0; j < i; ++j) {
                        taken |= actors.getActive(j).number == number;
                    }
                } while(taken);
                Actor card = actors.spawn(i, FixedPointUtil.randomInRange(0, 7), number, 0);
                // Box i is added at position i, so tap can disable box and card by the same index.
                hitBoxes.addElement(new HitBox(card.posX - 21, card.posY - 25, 42, 50, i, true));
            }
        }
    }

    /**
     * Sizes the grid by level and carves a perfect maze depth-first from cell (0,0): each step
     * opens the wall to a random unvisited neighbour on both sides, and a dead end steps back.
     */
    private static void makeMaze() {
        // Level 16 asks for 8 rows and 6 columns, capped by LayoutConfig.
        gridRows = Math.min(LayoutConfig.GRID_ROWS, 6 + level / 8);
        gridColumns = Math.min(LayoutConfig.GRID_COLS, 5 + level / 10);
        // With 6 columns and 8 rows: min(36, 42) = 36. The maze then starts at x 12 and y 68.
        cellSize = Math.min(220 / gridColumns, 340 / gridRows);
        mazeLeft = 240 - gridColumns * cellSize >> 1;
        mazeTop = (400 - gridRows * cellSize >> 1) + 12;
        grid = new GridCell[gridRows][gridColumns];
        for(int r = 0; r < gridRows; ++r) {
            for(int c = 0; c < gridColumns; ++c) {
                grid[r][c] = new GridCell();
                grid[r][c].row = r;
                grid[r][c].col = c;
            }
        }
        // This is a stack of cell ids r * columns + c. path[0] is 0, which is cell (0,0). Each
        // cell is pushed once, so all cells fit.
        int[] path = new int[gridRows * gridColumns];
        int length = 1;
        int[] open = new int[4];
        grid[0][0].visited = true;
        while(length > 0) {
            GridCell cell = grid[path[length - 1] / gridColumns][path[length - 1] % gridColumns];
            int count = 0;
            for(int d = 0; d < 4; ++d) {
                int r = cell.row + STEP_ROWS[d];
                int c = cell.col + STEP_COLUMNS[d];
                if(r >= 0 && r < gridRows && c >= 0 && c < gridColumns && !grid[r][c].visited) {
                    open[count++] = d;
                }
            }
            if(count == 0) {
                --length;
                continue;
            }
            int d = open[FixedPointUtil.randomInRange(0, count - 1)];
            GridCell next = grid[cell.row + STEP_ROWS[d]][cell.col + STEP_COLUMNS[d]];
            // (d + 2) % 4 is the opposite side, so the wall opens from both cells.
            cell.edges[d] = 0;
            next.edges[(d + 2) % 4] = 0;
            // Marked on push, so no cell enters the stack twice.
            next.visited = true;
            path[length++] = next.row * gridColumns + next.col;
        }
    }

    /**
     * Three count cards, one with the right count and two with other counts of 0 or more, in
     * random positions, each with a HitBox.
     */
    private static void showChoices(int count) {
        answer = count;
        choiceCount = 3;
        choices = new ParticlePool(3, 3, 0);
        int[] shown = { -1, -1, -1 };
        // The right count is placed first, so the fillers below avoid it.
        shown[FixedPointUtil.randomInRange(0, 2)] = count;
        for(int i = 0; i < 3; ++i) {
            while(shown[i] < 0) {
                // Fillers come from within 3 of the count, never below 0. Count 1 gives 0 to 4.
                // There are always at least four values, so the retry ends.
                int other = FixedPointUtil.randomInRange(Math.max(0, count - 3), count + 3);
                if(other != shown[0] && other != shown[1] && other != shown[2]) {
                    shown[i] = other;
                }
            }
            Actor card = choices.spawn(i, i, shown[i], i);
            // Box i is card i, as tap reads choices.getActive(index).
            hitBoxes.addElement(new HitBox(card.posX - 20, card.posY - 25, 40, 50, i, true));
        }
    }

    /**
     * Record store "save" holds one record: each round's level as a 4-byte big-endian int.
     */
    private static void saveLevels() {
        // 8 rounds at 4 bytes each is 32 bytes.
        byte[] data = new byte[levels.length << 2];
        for(int i = 0; i < levels.length; ++i) {
            FixedPointUtil.writeIntBE(data, i << 2, levels[i]);
        }
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first record gets id 1, so later saves overwrite record 1. A failed save keeps
            // the level only in memory.
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch(Exception e) {
        }
    }

    private static void loadLevels() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // On a first run the store is empty and every level stays 0.
            if(store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                for(int i = 0; i < levels.length; ++i) {
                    levels[i] = FixedPointUtil.readIntBE(data, i << 2);
                }
            }
            store.closeRecordStore();
        } catch(Exception e) {
        }
    }

    static synchronized void press(int x, int y) {
        // The first enabled box holding the point takes the tap, in the order the boxes were
        // added.
        for(int i = 0; i < hitBoxes.size(); ++i) {
            HitBox box = (HitBox)hitBoxes.elementAt(i);
            if(box.enabled && box.contains(x, y)) {
                tap(box.index, x, y);
                return;
            }
        }
    }

    private static void tap(int index, int x, int y) {
        if(currentScreen == 1) {
            // Index 8 is Exit. Screen 0 ends run's loop, and pointerPressed ends the MIDlet.
            if(index == ROUND_NAMES.length) {
                currentScreen = 0;
                return;
            }
            // level must be set before changeState reads it.
            level = levels[index];
            changeState(12 + index);
        } else if(currentScreen == 11) {
            changeState(1);
        } else if(currentScreen == 12 || currentScreen == 13) {
            // the house the asked mover stands in, or the catcher of the shown item
            playerIndex = index;
            // Screen 12 compares the asked mover's house, and screen 13 the catcher of the shown
            // item.
            result = (currentScreen == 12 ? actors.getActive(selectedIndex).value : winner) == index ? 1 : -1;
            // With the boxes removed only one answer counts. Phase 4 starts the two-second wait in
            // update.
            hitBoxes.removeAllElements();
            phase = 4;
            resultTimer = 0;
        } else if(currentScreen == 16) {
            // a step toward the tap along the longer axis, if the player stands and that side is open
            int dx = x - (mazeLeft + goalColumn * cellSize + cellSize / 2);
            int dy = y - (mazeTop + goalRow * cellSize + cellSize / 2);
            // The result indexes STEP_ROWS: 3 is right, 1 left, 2 down, 0 up. A tie goes vertical.
            int d = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 3 : 1) : (dy > 0 ? 2 : 0);
            if(goalStep == 4 && grid[goalRow][goalColumn].edges[d] == 0) {
                lastRow = goalRow;
                lastColumn = goalColumn;
                goalRow += STEP_ROWS[d];
                goalColumn += STEP_COLUMNS[d];
                goalStep = 0;
            }
        } else if(currentScreen == 18) {
            // brake to a stop
            actors.getActive(0).number = 0;
        } else if(currentScreen == 19) {
            // the smallest number not yet taken fades; any other card loses
            int smallest = 100;
            for(int i = 0; i < actors.activeList.size(); ++i) {
                if(fading[i] == 0) {
                    smallest = Math.min(smallest, actors.getActive(i).number);
                }
            }
            // A wrong card ends the round at once.
            if(actors.getActive(index).number != smallest) {
                result = -1;
                changeState(11);
                return;
            }
            fading[index] = 1;
            ((HitBox)hitBoxes.elementAt(index)).enabled = false;
        } else if(choices != null) {
            result = choices.getActive(index).number == answer ? 1 : -1;
            changeState(11);
        }
    }

    static void drawSprite(int sprite, int anim, int time, int x, int y) {
        SpriteSheet sheet = sprites[sprite];
        // Time wraps at the animation's total length, so it loops.
        sheet.drawCell(graphics, anim, sheet.findCellAt(anim, time % sheet.getTotalWidth(anim)), x, y, 0);
    }

    /**
     * A world y in fixed point as a screen pixel, against the drop round's camera.
     */
    static int toScreenY(int worldY) {
        // The dropper, kept at cameraY plus 100 pixels, maps to screen y 100.
        return FixedPointUtil.ceilPixels(worldY - cameraY);
    }

    static int currentTime() {
        return animationTime;
    }

    /**
     * The phone's font; 8192 in anchor stands for centred horizontally.
     */
    static void drawString(String text, int x, int y, int anchor, int font) {
        if((anchor & 8192) != 0) {
            // The 8192 flag is removed and Graphics.HCENTER is set in its place.
            anchor = anchor - 8192 | Graphics.HCENTER;
        }
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(0);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Replaces every occurrence of token, searching on after each replacement.
     */
    static String replace(String s, String token, String with) {
        int at = s.indexOf(token);
        while(at >= 0) {
            s = s.substring(0, at) + with + s.substring(at + token.length());
            // The search resumes after the inserted text, so a replacement that contains the token
            // is not replaced again.
            at = s.indexOf(token, at + with.length());
        }
        return s;
    }

    static boolean isOnScreen(Graphics g, int x, int y, int w, int h) {
        // Corners are inclusive: the screen is 0..239 by 0..399, and the rectangle x..x + w - 1.
        return FixedPointUtil.rectOverlaps(0, 0, 239, 399, x, y, x + w - 1, y + h - 1);
    }

    static void drawPlaceholder(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        SpriteSheet.fillClipped(g, x, y, w, h);
    }

    static void finishFrame() {
        // Cleared so that the next frame's first sprite part does not reuse these pixels.
        sameAsLast = false;
    }

    /**
     * The sound data is missing, so each id plays a short tone of its own.
     */
    static void playSound(int id) {
        try {
            // Note 60 is middle C, so ids span two octaves up from it, for 80 ms at volume 40.
            // Errors are ignored, so a phone without tones stays silent.
            Manager.playTone(60 + id % 24, 80, 40);
        } catch(Exception e) {
        }
    }
}
