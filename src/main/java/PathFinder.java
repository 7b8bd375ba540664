// A* search over an 11x13 window of the map, with an open list kept sorted by cost.
final class PathFinder {

    /**
     * Pairs of (dx, dy) for direction d at index 2d: 0 up, 1 down, 2 left, 3 right, then up-left,
     * up-right, down-left, down-right; with directionCount 4 only the first four are tried.
     */
    private static int[] offsets = {0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};

    /**
     * Per window cell, indexed y * 11 + x: the cell it was reached from, or -1 for the start and
     * unreached cells; findPath walks these back from the goal.
     */
    private short[] cameFrom;
    /**
     * prev and next link open cells into a doubly linked list sorted by g + h, with -1 at both
     * ends and for cells not on the list.
     */
    private short[] prev;
    private short[] next;
    /**
     * Cost from the start; set to -1 when a cell is taken off the open list, which marks it closed
     * so later neighbours skip it.
     */
    private short[] gCost;
    private short[] hCost;

    private int straightCost;
    private int diagonalCost;
    private int turnCost;
    private int directionCount;

    private int width;
    private byte[] map;

    /**
     * Set to -1 in init, so a map byte with any bit set blocks its cell.
     */
    private int mask;

    /**
     * Map indices (y * width + x) from the goal back to the start, which is why getStep reads it
     * backwards.
     */
    private short[] path;
    private int pathLength;

    private int openHead;

    private boolean initialized = false;

    public PathFinder() {}

    public final void init(int width, int height, byte[] pathMap, int straight, int diagonal, int turn, int directions) {
        this.width = width;
        this.map = pathMap;
        this.mask = -1;
        this.straightCost = straight;
        this.diagonalCost = diagonal;
        this.turnCost = turn;
        this.directionCount = directions;
        this.cameFrom = new short[11 * 13];
        this.prev = new short[11 * 13];
        this.next = new short[11 * 13];
        this.gCost = new short[11 * 13];
        this.hCost = new short[11 * 13];
        this.openHead = -1;
        this.path = new short[11 * 13];
        this.pathLength = -1;
        this.initialized = true;
    }

    public final void findPath(int startX, int startY, int startDir, int endX, int endY, int originX, int originY, int widthParam, int heightParam) {
        for (int i = 0; i < 11 * 13; i++) {
            this.cameFrom[i] = -1;
            this.prev[i] = -1;
            this.next[i] = -1;
            this.gCost[i] = 0;
            this.hCost[i] = 0;
            this.path[i] = 0;
        }
        this.openHead = -1;
        // Positions are relative to the window origin, and the window row stride is always 11, not
        // the map width.
        int startIndex = (startY - originY) * 11 + (startX - originX);
        int goalX = endX - originX;
        int goalY = endY - originY;
        int current = startIndex;
        int dir = startDir;

        while (current != -1) {
            // Unlinking the start changes nothing because it is not on the list yet; later passes
            // pop the head, the cheapest open cell.
            removeOpen(current);
            short g = this.gCost[current];
            this.gCost[current] = -1;
            this.hCost[current] = -1;
            int cx = current % 11;
            int cy = current / 11;
            // On reaching the goal the loop leaves current at the goal cell, where the path walk
            // below starts.
            if (cx == goalX && cy == goalY) {
                break;
            }
            for (int d = 0; d < directionCount; d++) {
                int nx = cx + offsets[d << 1];
                int ny = cy + offsets[(d << 1) + 1];
                if (nx < 0 || nx >= 11 || ny < 0 || ny >= 13) continue;
                int ni = ny * 11 + nx;
                if (this.gCost[ni] == -1) continue;

                int step = this.straightCost;
                if (d >= 4) {
                    step = this.diagonalCost;
                    // A diagonal is refused when either orthogonal cell beside it is blocked, so
                    // paths never cut a corner; up-left (d 4) checks the cells to the left and
                    // above.
                    if (d == 4) {
                        if ((((map[(cy + originY) * this.width + (cx - 1 + originX)]) & (this.mask)) != 0)
                            || (((map[(cy - 1 + originY) * this.width + (cx + originX)]) & (this.mask)) != 0)) {
                            continue;
                        }
                    } else if (d == 5) {
                        if ((((map[(cy + originY) * this.width + (cx + 1 + originX)]) & (this.mask)) != 0)
                            || (((map[(cy - 1 + originY) * this.width + (cx + originX)]) & (this.mask)) != 0)) {
                            continue;
                        }
                    } else if (d == 6) {
                        if ((((map[(cy + originY) * this.width + (cx - 1 + originX)]) & (this.mask)) != 0)
                            || (((map[(cy + 1 + originY) * this.width + (cx + originX)]) & (this.mask)) != 0)) {
                            continue;
                        }
                    } else if (d == 7) {
                        if ((((map[(cy + originY) * this.width + (cx + 1 + originX)]) & (this.mask)) != 0)
                            || (((map[(cy + 1 + originY) * this.width + (cx + originX)]) & (this.mask)) != 0)) {
                            continue;
                        }
                    }
                }

                if ((((map[(ny + originY) * this.width + (nx + originX)]) & (this.mask)) != 0)) continue;

                // Example: straight 10, turn 5, last move right (3) and now up (0) gives g + 15,
                // while keeping the direction adds only 10.
                int newG = g + step + (dir == d ? 0 : this.turnCost);
                int dx = Math.abs(nx - goalX);
                int dy = Math.abs(ny - goalY);
                int h;
                // Manhattan distance with four directions, otherwise octile: with diagonal 14,
                // straight 10, dx 3 and dy 1 this gives 14 + 20 = 34.
                if (directionCount == 4) {
                    h = this.straightCost * (dx + dy);
                } else if (dx > dy) {
                    h = this.diagonalCost * dy + this.straightCost * (dx - dy);
                } else {
                    h = this.diagonalCost * dx + this.straightCost * (dy - dx);
                }

                // A cell on no list has both links -1 and is not the head, so it gets its first
                // parent and costs here.
                if (this.prev[ni] == -1 && this.next[ni] == -1 && this.openHead != ni) {
                    this.cameFrom[ni] = (short)current;
                    this.gCost[ni] = (short)newG;
                    this.hCost[ni] = (short)h;
                    addOpen(ni);
                } else if (this.gCost[ni] > newG) {
                    this.cameFrom[ni] = (short)current;
                    this.gCost[ni] = (short)newG;
                    removeOpen(ni);
                    addOpen(ni);
                }
            }
            current = this.openHead;
            if (current != -1) {
                short from = this.cameFrom[current];
                // The direction is rebuilt from the parent. Moving right gives 3, moving left
                // gives 2, moving down 1, moving up 0 and the diagonals 4 to 7.
                if (current % 11 != from % 11) {
                    if (current / 11 != from / 11) {
                        dir = (current / 11 > from / 11 ? 6 : 4) + (current % 11 > from % 11 ? 1 : 0);
                    } else if (current % 11 > from % 11) {
                        dir = 3;
                    } else {
                        dir = 2;
                    }
                } else if (current / 11 != from / 11) {
                    dir = current / 11 > from / 11 ? 1 : 0;
                } else {
                    dir = 0;
                }
            }
        }

        // The open list ran empty before the goal was popped, so no path exists and getStep
        // returns -1 for every n.
        if (current == -1) {
            this.pathLength = -1;
            return;
        }
        this.pathLength = 0;
        while (current != -1) {
            int x = current % 11 + originX;
            int y = current / 11 + originY;
            this.path[this.pathLength++] = (short)(y * this.width + x);
            current = this.cameFrom[current];
        }
        // The start is stored last and left out of the count: start, A, goal gives path [goal, A,
        // start] and pathLength 2, so getStep(0) is A; a start equal to the goal gives 0.
        this.pathLength--;
    }

    /** The map index of step n of the path (its start left out), or -1 past its end. */
    final int getStep(int n) {
        return n >= 0 && n < pathLength ? path[pathLength - 1 - n] : -1;
    }

    /**
     * Inserts before the first cell with a strictly higher g + h, so cells of equal cost keep
     * arrival order; an empty list just takes the node as head, its links already -1.
     */
    private void addOpen(int node) {
        if (this.openHead == -1) {
            this.openHead = node;
            return;
        }
        int f = this.gCost[node] + this.hCost[node];
        for (int cur = this.openHead; cur != -1; cur = this.next[cur]) {
            if (f < this.gCost[cur] + this.hCost[cur]) {
                if (this.prev[cur] == -1) {
                    this.openHead = node;
                } else {
                    short p = this.prev[cur];
                    this.next[p] = (short)node;
                }
                this.prev[node] = this.prev[cur];
                this.next[node] = (short)cur;
                this.prev[cur] = (short)node;
                return;
            }
            if (this.next[cur] == -1) {
                this.next[cur] = (short)node;
                this.prev[node] = (short)cur;
                return;
            }
        }
    }

    /**
     * Unlinks a node and resets its links; a node not on the list, with both links -1 and not the
     * head, is left as it was.
     */
    private void removeOpen(int node) {
        if (this.next[node] != -1) {
            short n = this.next[node];
            this.prev[n] = this.prev[node];
        }
        if (this.openHead == node) {
            this.openHead = this.next[node];
        } else if (this.prev[node] != -1) {
            short p = this.prev[node];
            this.next[p] = this.next[node];
        }
        this.prev[node] = -1;
        this.next[node] = -1;
    }

}
