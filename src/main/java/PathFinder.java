/**
 * Runs an A* search on the game's tile grid. findPath seeds the open set with the start,
 * repeatedly pops the cheapest node, and offers each of its four neighbours from game.getNeighbour
 * to relaxNeighbor, which creates or improves nodes. The search stops as soon as the goal is
 * inserted or the node store is nearly full, and buildPath then writes the route into pathX and
 * pathY. If the open set runs dry first, both stay empty.
 */
public class PathFinder {

    public NodeHeap openSet = new NodeHeap();
    boolean done = false;
    boolean avoidObstacles = false;

    short heuristicWeight;
    byte goalX, goalY, startX, startY;

    public byte[] pathX, pathY;

    Game game;

    int tempPos[] = new int[2];
    int neighbor[] = new int[2];

    public PathFinder() {
    }

    public synchronized void findPath(byte startX, byte startY, byte goalX, byte goalY, Game game, boolean avoidObstacles) {
        pathX = new byte[0];
        pathY = new byte[0];

        done = false;
        this.game = game;
        this.goalX = goalX;
        this.goalY = goalY;
        this.startX = startX;
        this.startY = startY;
        this.avoidObstacles = avoidObstacles;

        // Start-to-goal distance with diagonal steps at half cost, doubled: start (0,0) and goal
        // (4,2) give 4 + 2/2 = 5, then 10.
        heuristicWeight = (short) (Math.max(Math.abs(startX - goalX), Math.abs(startY - goalY)) + Math.min(Math.abs(startX - goalX), Math.abs(startY - goalY)) / 2);
        heuristicWeight *= 2;

        if (openSet == null) {
            openSet = new NodeHeap();
        } else {
            openSet.reset();
        }
        openSet.insert((short) 0, (short) 0, startX, startY, (short) 0);

        while (done == false && openSet.heapSize != 0) {
            short top = openSet.heap[1];
            openSet.pop();

            byte x = openSet.xs[top];
            byte y = openSet.ys[top];

            tempPos[0] = x;
            tempPos[1] = y;

            // Directions 0 to 3 are tried in order, each with edge weight 10, and the loop returns
            // at once when relaxNeighbor sets done.
            game.getNeighbour(tempPos, 0, neighbor);
            if (isWalkable(neighbor)) {
                relaxNeighbor(top, (byte) neighbor[0], (byte) neighbor[1], (short) 10);
            }
            if (done == true) {
                return;
            }

            game.getNeighbour(tempPos, 1, neighbor);
            if (isWalkable(neighbor)) {
                relaxNeighbor(top, (byte) neighbor[0], (byte) neighbor[1], (short) 10);
            }
            if (done == true) {
                return;
            }

            game.getNeighbour(tempPos, 2, neighbor);
            if (isWalkable(neighbor)) {
                relaxNeighbor(top, (byte) neighbor[0], (byte) neighbor[1], (short) 10);
            }
            if (done == true) {
                return;
            }

            game.getNeighbour(tempPos, 3, neighbor);
            if (isWalkable(neighbor)) {
                relaxNeighbor(top, (byte) neighbor[0], (byte) neighbor[1], (short) 10);
            }
            if (done == true) {
                return;
            }

        }
    }

    /**
     * A cell passes only inside the map, walkable on the tile map, unblocked when avoidObstacles
     * is set, and not judged visited; cells still open pass, so they can be relaxed.
     */
    public boolean isWalkable(byte x, byte y) {

        if (x < 0) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        if (x >= game.mapWidth) {
            return false;
        }
        if (y >= game.mapHeight) {
            return false;
        }

        // obstructed
        if (game.tileMap.isWalkable(x, y) == false) {
            return false;
        }

        // blocked
        if (avoidObstacles == true && game.tileMap.isBlocked(x, y) == true) {
            return false;
        }


        // already visited
        if (openSet.isVisited(x, y) == true) {
            return false;
        }

        return true;
    }

    public boolean isWalkable(int[] p) {
        return isWalkable((byte) p[0], (byte) p[1]);
    }

    public void relaxNeighbor(short topNode, byte newX, byte newY, short edgeWeight) {
        // Scaled Manhattan distance minus one step: with weight 10 and goal (4,2), cell (3,2)
        // scores 10*(1-1) = 0 and the goal itself scores -10.
        short heuristic = (short) (heuristicWeight * (Math.abs(newX - goalX) + Math.abs(newY - goalY) - 1));
        short pathCost = (short) (openSet.pathCost[topNode] + edgeWeight);

        short nodeId = openSet.findNode(newX, newY);
        if (nodeId == 0) {
            openSet.insert((short) (pathCost + heuristic), pathCost, newX, newY, topNode);

            // The goal test runs when the goal node is inserted, not when it is popped.
            if (newX == goalX && newY == goalY) {
                done = true;
                buildPath(openSet.nodeCount);
            } else if (openSet.nodeCount >= 98) {
                // The 100-entry heap arrays allow about 98 nodes; at that limit short of the goal
                // the partial path to topNode is returned.
                done = true;
                buildPath(topNode);
            }

        } else if (pathCost < openSet.pathCost[nodeId]) {
            // Only a strictly cheaper route rewires the parent; cost can only fall here, so
            // sifting up is enough.
            openSet.parents[nodeId] = topNode;
            openSet.cost[nodeId] = (short) (pathCost + heuristic);
            openSet.pathCost[nodeId] = pathCost;
            // siftUp takes the node's heap slot, not its id
            for (short slot = 1; slot <= openSet.heapSize; slot++) {
                if (openSet.heap[slot] == nodeId) {
                    openSet.siftUp(slot);
                }
            }

        }
    }

    /**
     * Follows parents until reaching the start node, whose parent is 0, so the start is left out
     * and the path runs from node back toward the start. Ids 1 (start), 2 and 3 (goal) chained
     * give pathX = {x3, x2}.
     */
    public void buildPath(short node) {
        short pathLength = 0;
        for (short n = node; openSet.parents[n] > 0; n = openSet.parents[n]) {
            pathLength++;
        }

        pathX = new byte[pathLength];
        pathY = new byte[pathLength];

        short pathPosition = 0;
        short n = node;
        while (openSet.parents[n] > 0) {
            pathX[pathPosition] = openSet.xs[n];
            pathY[pathPosition] = openSet.ys[n];
            n = openSet.parents[n];
            pathPosition++;
        }
    }
}
