/*
 * Checks the maze round (state 16): the generated grid is a single tree, taps beside the player
 * move it along open sides to the exit, a player who stands still is caught, and GridCell.pickExit
 * chooses an exit wall. waysTo runs a breadth-first search from a target cell and records at each
 * cell the first step toward that target. The walking test follows that map tap by tap. Edge index
 * d follows STEP_ROWS and STEP_COLUMNS: 0 up, 1 left, 2 down, 3 right, so d and (d + 2) % 4 are
 * opposite sides.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MazeTest {
    private static final int[] STEP_ROWS = { -1, 0, 1, 0 };
    private static final int[] STEP_COLUMNS = { 0, -1, 0, 1 };

    @BeforeClass
    public static void setUp() throws Exception {
        Phone.start();
    }

    /**
     * The direction of the first step on the way from each cell to the given cell, found
     * breadth-first through the open sides; -1 where the cell cannot be reached.
     */
    private static int[][] waysTo(int row, int column) {
        int[][] way = new int[GameCanvas.gridRows][GameCanvas.gridColumns];
        for(int r = 0; r < GameCanvas.gridRows; ++r) {
            java.util.Arrays.fill(way[r], -1);
        }
        // 4 is no direction; it marks the target as already reached so it is never queued again.
        way[row][column] = 4;
        // Every cell is marked before it is queued, so the queue never holds more than the number
        // of cells.
        int[] queue = new int[GameCanvas.gridRows * GameCanvas.gridColumns];
        int head = 0;
        int tail = 1;
        queue[0] = row * GameCanvas.gridColumns + column;
        while(head < tail) {
            int r = queue[head] / GameCanvas.gridColumns;
            int c = queue[head++] % GameCanvas.gridColumns;
            for(int d = 0; d < 4; ++d) {
                // The neighbour is indexed without a bounds check, so this holds only while every
                // outer side of the grid is closed.
                if(GameCanvas.grid[r][c].edges[d] == 0 && way[r + STEP_ROWS[d]][c + STEP_COLUMNS[d]] < 0) {
                    // the way back from the neighbour is the opposite side
                    way[r + STEP_ROWS[d]][c + STEP_COLUMNS[d]] = (d + 2) % 4;
                    queue[tail++] = (r + STEP_ROWS[d]) * GameCanvas.gridColumns + c + STEP_COLUMNS[d];
                }
            }
        }
        return way;
    }

    @Test
    public void aMazeIsOneWholeWithOnePathBetweenAnyTwoCells() {
        GameCanvas.level = 40;
        GameCanvas.changeState(16);
        // Level 40 gives an 11 by 9 grid.
        assertEquals(11, GameCanvas.gridRows);
        assertEquals(9, GameCanvas.gridColumns);
        int[][] way = waysTo(0, 0);
        int openSides = 0;
        for(int r = 0; r < GameCanvas.gridRows; ++r) {
            for(int c = 0; c < GameCanvas.gridColumns; ++c) {
                // Every cell must reach cell 0,0, so the maze is one whole.
                assertTrue(way[r][c] >= 0);
                for(int d = 0; d < 4; ++d) {
                    // Each edge is 0 when open and 1 when walled, so 1 - edge counts the open
                    // sides.
                    openSides += 1 - GameCanvas.grid[r][c].edges[d];
                }
            }
        }
        // a tree: one opening fewer than cells, each counted from both sides
        assertEquals(2 * (GameCanvas.gridRows * GameCanvas.gridColumns - 1), openSides);
    }

    /**
     * Taps beside the standing player in direction d.
     */
    private static void tapToward(int d) {
        // The maze is centred on the 240 by 400 screen, with 12 px more at the top. For example, 9
        // columns of 20 px give left = (240 - 180) >> 1 = 30.
        int left = 240 - GameCanvas.gridColumns * GameCanvas.cellSize >> 1;
        int top = (400 - GameCanvas.gridRows * GameCanvas.cellSize >> 1) + 12;
        // Taps the middle of the cell one step from the player's cell in direction d.
        Phone.tap(left + GameCanvas.goalColumn * GameCanvas.cellSize + GameCanvas.cellSize / 2 + STEP_COLUMNS[d] * GameCanvas.cellSize,
                top + GameCanvas.goalRow * GameCanvas.cellSize + GameCanvas.cellSize / 2 + STEP_ROWS[d] * GameCanvas.cellSize);
    }

    @Test
    public void tapsAlongTheOpenSidesReachTheExitAndAWallStopsTheWalk() {
        GameCanvas.level = 0;
        GameCanvas.changeState(16);
        // the chaser waits far off the maze
        Actor chaser = GameCanvas.actors.getActive(0);
        chaser.setPosition(-2000, -2000);
        // The first tap goes up, which the test expects a wall to refuse, leaving goalStep at 4;
        // each tap along an open side in the loop leaves it at 0.
        tapToward(0);
        assertEquals(0, GameCanvas.goalRow);
        assertEquals(4, GameCanvas.goalStep);
        // The map from the exit gives, at each cell, the side to leave by.
        int[][] way = waysTo(GameCanvas.exitRow, GameCanvas.exitColumn);
        while(GameCanvas.currentScreen == 16) {
            int d = way[GameCanvas.goalRow][GameCanvas.goalColumn];
            tapToward(d);
            assertEquals(0, GameCanvas.goalStep);
            // Four frames let the step play out, and the chaser is then put back off the maze.
            Phone.step(4);
            chaser.setPosition(-2000, -2000);
        }
        assertEquals(1, GameCanvas.result);
    }

    @Test
    public void aPlayerWhoStandsStillIsCaughtByTheChaser() {
        GameCanvas.level = 0;
        GameCanvas.changeState(16);
        // Capped at 100000 frames; the chaser has to arrive on its own.
        for(int i = 0; i < 100000 && GameCanvas.currentScreen == 16; ++i) {
            Phone.step(1);
        }
        assertEquals(11, GameCanvas.currentScreen);
        assertEquals(-1, GameCanvas.result);
    }

    @Test
    public void theExitIsAWallBesideAnOpenSideThatTheNeighbourAlsoOpens() {
        // A hand-built 2 by 2 grid: i >> 1 is the row and i & 1 the column.
        GameCanvas.gridRows = 2;
        GameCanvas.gridColumns = 2;
        GameCanvas.grid = new GridCell[2][2];
        for(int i = 0; i < 4; ++i) {
            GameCanvas.grid[i >> 1][i & 1] = new GridCell();
            GameCanvas.grid[i >> 1][i & 1].row = i >> 1;
            GameCanvas.grid[i >> 1][i & 1].col = i & 1;
        }
        GridCell cell = GameCanvas.grid[1][1];
        // The side between cells 1,1 and 0,1 is opened from both cells.
        cell.edges[0] = 0;
        GameCanvas.grid[0][1].edges[2] = 0;
        cell.pickExit();
        assertTrue(cell.hasTarget);
        // the left wall, with the open side up after it counterclockwise
        assertEquals(1, cell.dirFrom);
        assertEquals(0, cell.dirTo);
        // a closed cell, and one whose open side the neighbour still walls, have none
        assertFalse(GameCanvas.grid[1][0].hasTarget);
        // Cell 1,0 has no open side.
        GameCanvas.grid[1][0].pickExit();
        assertFalse(GameCanvas.grid[1][0].hasTarget);
        // The neighbour walls its side again, and hasTarget is cleared by hand so that the check
        // covers only this call.
        GameCanvas.grid[0][1].edges[2] = 1;
        cell.hasTarget = false;
        cell.pickExit();
        assertFalse(cell.hasTarget);
    }
}
