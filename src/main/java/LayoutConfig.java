/**
 * Holds the fixed screen layout: pixel positions, row and column lists, and a few fixed-point
 * points built with FixedPointUtil.toFixed. Field initialisers and the two static blocks run once,
 * in text order, when the class is first used, so the second block can read SCREEN_Y and
 * ROW_HEIGHT set by the first. Arrays marked final still have writable elements, and the non-final
 * ints can be reassigned by any code.
 */
public final class LayoutConfig {
    public static final int[][] ROW_OFFSETS;
    public static final int RING_CENTER_X;
    public static final int RING_CENTER_Y;
    /**
     * Seven rows 20 pixels apart, 150 to 270.
     */
    public static final int LEVEL_Y [] = new int [] {150,170,190,210,230,250,270 };

    public static int       START_X     = 65;
    public static int       START_Y     = 40;

    public static int       PLAYER_X    = 102;
    public static int       PLAYER_Y    = 122;
    public static int       GOAL_X      = 212;
    public static int       GOAL_Y      = 232;
    public static int       CURSOR_STEP = 10;
    public static int       CURSOR_SIZE = 35;
    public static int       BORDER      = 30;
    public static int       MARGIN      = 5;
    public static int       SPEED       = 50;

    public static int       PADDING     = 10;

    public static int       LIMIT       = 210;
    public static int       BLINK_RATE  = 5;

    /**
     * Eight sizes rising by 24, from 42 to 210.
     */
    public static final int[] STEP_SIZES = { 42, 66,  90, 114, 138, 162, 186, 210 };
    public static final int[][] BUTTON_RECTS;
    public static final int[] BUTTON_SIZES;
    public static final int[][] SCORE_BOXES;
    public static final int[][] HINT_LINES;
    public static final int[] COLUMN_X;
    public static int SCREEN_Y;
    public static int ROW_HEIGHT;
    public static int BAR_HEIGHT;
    public static int GRID_ROWS;
    public static int GRID_COLS;
    public static int TILE_SIZE;
    public static int DELAY;
    public static int TIMEOUT;
    public static int LIVES;
    public static int HEIGHT_OFFSET;
    public static int HIGH_SCORE;
    public static int LEVEL_STEP;
    public static int RING_RADIUS;
    public static int TIMER_LIMIT;
    public static int BORDER_GAP;
    public static final int[][] MENU_POS;
    public static final int[][] WANDER_AREAS;
    public static final int[] ANGLE_FIXED;
    public static final int[][] WANDER_RANGE;
    public static final int[] CHAR_WIDTHS;
    // Sprite 52's right-facing and left-facing walks, a pair per character.
    public static final int[] FACING_ANIMS = { 8, 12, 16, 20, 24, 28, 32, 36 };
    // x,y pairs in fixed point: the slot where catcher j takes a mover, at the edge of WANDER_RANGE.
    public static final int[] SLOT_POINTS;

    static {
        // Five columns 30 pixels apart: 60, 90, 120, 150 and 180.
        COLUMN_X = new int[] { 60, 60 + 30, 60 + 60, 60 + 90, 60 + 120 };
        SCREEN_Y = 130;
        ROW_HEIGHT = 60;
        BAR_HEIGHT = 35;
        GRID_ROWS = 22;
        GRID_COLS = 18;
        TILE_SIZE = 14;
        DELAY = 45;
        TIMEOUT = 340;
        LIVES = 3;
        HEIGHT_OFFSET = 39;
        HIGH_SCORE = 215;
        LEVEL_STEP = 7;
        RING_RADIUS = 100;
        TIMER_LIMIT = 275;
        BORDER_GAP = 30;
        // Row k holds k + 2 positions: 90 and 150; 70, 120 and 170; 45 to 195 by 50; 40 to 200 by
        // 40; 30 to 210 by 36.
        MENU_POS = new int[][] {
            { 60 + 30, 60 + 90 },
            { 40 + 30, 40 + 80, 40 + 130 },
            { 45, 95, 145, 195 },
            { 40, 80, 120, 160, 200 },
            { 30 + 0, 30 + 36, 30 + 72, 30 + 108, 30 + 144, 30 + 180 }
        };
        WANDER_AREAS = new int[][] {
            { 40 + 30, 40 + 40, 40 + 110 },
            { 60, 80, 160 },
            { 45, 80, 180 }
        };
        // Eight values scaled by 4096, so the first, toFixed(90), is 368640; before scaling they
        // are 90, 185, 150, 185, 120, 200, 120 and 170.
        ANGLE_FIXED = new int[] {
            FixedPointUtil.toFixed(20 + 70),
            FixedPointUtil.toFixed(30 + 155),
            FixedPointUtil.toFixed(60 + 90),
            FixedPointUtil.toFixed(135 + 50),
            FixedPointUtil.toFixed(90 + 30),
            FixedPointUtil.toFixed(160 + 40),
            FixedPointUtil.toFixed(105 + 15),
            FixedPointUtil.toFixed(115 + 55)
        };
        // Two pairs: 70 to 170 and 110 to 185.
        WANDER_RANGE = new int[][] {
            { 40 + 30, 110 + 60 },
            { 25 + 85, 110 + 75 }
        };
        // Twelve values; the first eight equal FACING_ANIMS.
        CHAR_WIDTHS = new int[] { 8, 12, 16, 20, 24, 28, 32, 36, 39, 38, 41, 40 };
        // Before scaling the pairs are (70, 148), (170, 148), (120, 110) and (120, 185), for
        // catchers 0 to 3.
        SLOT_POINTS = new int[] {
            FixedPointUtil.toFixed(70), FixedPointUtil.toFixed(148),
            FixedPointUtil.toFixed(170), FixedPointUtil.toFixed(148),
            FixedPointUtil.toFixed(120), FixedPointUtil.toFixed(110),
            FixedPointUtil.toFixed(120), FixedPointUtil.toFixed(185)
        };
    }

    static {
        // First row 56 to 184 by 32; second row 160 to 256 by 32.
        ROW_OFFSETS = new int[][] {
            { 40 + 16, 40 + 48, 40 + 80, 40 + 112, 40 + 144 },
            { 40 + 120, 40 + 152, 40 + 184, 40 + 216 }
        };
        // The centre of the letters' rings, in fixed point.
        RING_CENTER_X = FixedPointUtil.toFixed(40 + 80);
        RING_CENTER_Y = FixedPointUtil.toFixed(100);
        // Rows hold 4, 6 and 8 values; read as x,y pairs, all sit at y 255 except the last row's
        // final two pairs at 278.
        BUTTON_RECTS = new int[][] {
            { 60, 255, 180, 255 },
            { 40, 255, 120, 255, 200, 255 },
            { 60, 255, 180, 255, 60, 278, 180, 278 }
        };
        // Sums to 127, 127, 140, 127 and 112.
        BUTTON_SIZES = new int[] { 90 + 37, 90 + 37, 120 + 20, 50 + 77, 4 + 108 };
        // Rows of 4, 8, 12 and 16 values, that is 2, 4, 6 and 8 x,y pairs.
        SCORE_BOXES = new int[][] {
            { 60, 120, 128, 120 },
            { 5, 120, 60, 120, 130, 120, 185, 120 },
            { 5, 45, 60, 45, 5, 125, 130, 45, 185, 45, 130, 125 },
            { 5, 45, 60, 45, 5, 125, 60, 125, 130, 45, 185, 45, 130, 125, 185, 125 }
        };
        // Each y is SCREEN_Y + ROW_HEIGHT + 55 = 245, so this block must run after both are set;
        // the x values are 70 and 134; 46, 101 and 158; 33, 79, 125 and 171.
        HINT_LINES = new int[][] {
            { 40 + 30, SCREEN_Y + ROW_HEIGHT + 55, 134, SCREEN_Y + ROW_HEIGHT + 55 },
            { 46, SCREEN_Y + ROW_HEIGHT + 55, 101, SCREEN_Y + ROW_HEIGHT + 55, 158, SCREEN_Y + ROW_HEIGHT + 55 },
            { 33, SCREEN_Y + ROW_HEIGHT + 55, 79, SCREEN_Y + ROW_HEIGHT + 55, 125, SCREEN_Y + ROW_HEIGHT + 55, 100 + 71, SCREEN_Y + ROW_HEIGHT + 55 }
        };
    }

}
