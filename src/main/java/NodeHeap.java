/**
 * Stores search nodes as parallel arrays indexed by node id (cost, pathCost, xs, ys, parents),
 * with heap holding node ids as a 1-based binary min-heap ordered by cost, so heap[1] is the
 * cheapest open node. Ids start at 1 and grow until reset; id 0 means none, both as a parent and
 * as findNode's not-found answer.
 */
public class NodeHeap {


    public short[] heap = new short[100];
    short[] cost = new short[100];
    short[] pathCost = new short[100];

    public byte[] xs = new byte[100];
    public byte[] ys = new byte[100];
    public short[] parents = new short[100];

    short nodeCount = 0;
    short heapSize = 0;

    public NodeHeap() { 
    }

    public void reset() {
        nodeCount = 0;
        heapSize = 0;
    }

    // insert new value to end of heap, and sift up
    public void insert(short newCost, short newPathCost, byte newX, byte newY, short newParent) {
        // Popped nodes keep their id and data, so nodeCount counts every node inserted since reset
        // and must stay below 100.
        nodeCount++;
        heapSize++;
        heap[heapSize] = nodeCount;

        cost[nodeCount] = newCost;
        pathCost[nodeCount] = newPathCost;
        xs[nodeCount] = newX;
        ys[nodeCount] = newY;
        parents[nodeCount] = newParent;

        siftUp(heapSize);
    }

    public void siftUp(short i) {
        boolean doneSifting = false;
        short temp;
        while (i > 1 && doneSifting == false) {
            if (cost[heap[i]] <= cost[heap[i / 2]] && heap[i] > 0) {
                temp = heap[i / 2];
                heap[i / 2] = heap[i];
                heap[i] = temp;
                i = (short)(i / 2);
            } else {
                doneSifting = true;
            }
        }
    }

    // remove the tip, and push down
    public void pop() {
        // Needs heapSize of at least 1. The last slot fills the root and sinks; on ties it moves
        // down, and the right child wins when both children equal it.
        heap[1] = heap[heapSize];
        heapSize--;

        short i = 1;
        boolean doneSifting = false;

        while (doneSifting == false) {
            short old = i;
            if (2 * i + 1 <= heapSize) {
                if (cost[heap[i]] >= cost[heap[2 * i]]) {
                    i = (short)(2 * i);
                }
                if (cost[heap[i]] >= cost[heap[2 * old + 1]]) {
                    i = (short)(2 * old + 1);
                }
            } else if (2 * i <= heapSize) {
                if (cost[heap[i]] >= cost[heap[2 * old]]) {
                    i = (short)(2 * i);
                }
            } 
            if (old != i) {
                short temp = heap[old];
                heap[old] = heap[i];
                heap[i] = temp;
            } else {
                doneSifting = true;
            }
        }
    }

    public short findNode(byte x, byte y) {
        for (short n=nodeCount; n>=0; n--) {
            if (xs[n] == x && ys[n] == y) {
                return n;
            }
        }
        return 0;
    }

    public boolean isVisited(byte x, byte y) {
        // A cell counts as visited only when it has a node id that no heap entry from slot 0 to
        // nodeCount holds. An unknown cell gets id 0, which matches the never-written slot 0, so
        // it reads as unvisited.
        short nodeId = findNode(x, y);
        for (short n=nodeCount; n>=0; n--) {
            if (heap[n] == nodeId) {
                return false;
            }
        }
        return true;
    }

}
