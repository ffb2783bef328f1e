/**
 * Holds one cell of GameCanvas.grid with four edge flags, all 1 at creation. Index 0 faces row-1,
 * 2 faces row+1, 1 faces col-1 and 3 faces col+1, as pickExit compares each edge with the
 * neighbour's opposite one. pickExit takes the first set edge, in index order, whose next or
 * previous edge is 0 both here and in the facing neighbour, storing the pair in dirFrom and dirTo;
 * if none fits, hasTarget and both directions keep their old values.
 */
public final class GridCell {
    int row;
    int col;
    boolean visited;
    boolean hasTarget;
    int dirFrom;
    int dirTo;
    int[] edges;

    public GridCell() {
        edges = new int[] { 1, 1, 1, 1 };
        row = 0;
        col = 0;
        visited = false;
    }

    public final void pickExit() {
        int[] adjBlocked = new int[] { 0, 0, 0, 0 };
        if (row > 0) {
            if (GameCanvas.grid[row - 1][col].edges[2] == 1) {
                adjBlocked[0] = 1;
            }
        }

        if (row < GameCanvas.gridRows - 1) {
            if (GameCanvas.grid[row + 1][col].edges[0] == 1) {
                adjBlocked[2] = 1;
            }
        }

        if (col > 0) {
            if (GameCanvas.grid[row][col - 1].edges[3] == 1) {
                adjBlocked[1] = 1;
            }
        }

        if (col < GameCanvas.gridColumns - 1) {
            if (GameCanvas.grid[row][col + 1].edges[1] == 1) {
                adjBlocked[3] = 1;
            }
        }

        for (int dir = 0; dir <= 3; ++dir) {
            if (edges[dir] == 1) {
                if (edges[(dir + 1) % 4] == 0 && adjBlocked[(dir + 1) % 4] == 0) {
                    dirFrom = dir;
                    dirTo = (dir + 1) % 4;
                    hasTarget = true;
                    return;
                }

                if (edges[(dir + 3) % 4] == 0 && adjBlocked[(dir + 3) % 4] == 0) {
                    dirFrom = dir;
                    dirTo = (dir + 3) % 4;
                    hasTarget = true;
                    return;
                }
            }
        }

    }
}
