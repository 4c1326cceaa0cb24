/*
 * Keeps the game's sprites in one Vector and runs the per-frame passes over it. updateEntities
 * locks the list while it calls each on-screen sprite's update. paintEntities sorts by depth and
 * draws, and updateOnScreen refreshes visibility. While the lock is held, adds and removals go
 * into two queues instead of the live Vector, so the iteration is not disturbed, and unlock
 * replays them. Lookups by id scan from the end, while point hit tests scan from the front, so
 * after a paint the hit tests favour lower depths.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class EntityList {
    /**
     * Live sprite list; paintEntities reorders it by depth in place, so after a paint the index
     * order is ascending depth, not insertion order.
     */
    private Vector entities = new Vector();
    /**
     * Holds GameSprite objects queued by removeEntity and Integer ids queued by removeById,
     * replayed in queue order.
     */
    private Vector pendingRemovals = new Vector();
    private Vector pendingAdds = new Vector();

    // while busy, adds and removals are queued and applied on unlock
    private boolean busy = false;

    static Game canvas;
    /**
     * Not a counter: a second lock while busy returns false, and the first unlock then clears busy
     * for both.
     */
    private boolean lock() {
        if (busy == true) {
            return false;
        }
        busy = true;
        return true;
    }

    private void unlock() {
        busy = false;
        // Adds are applied before removals, so a sprite added and removed in the same pass is gone.
        flushPendingAdds();
        flushPendingRemovals();
    }

    private void flushPendingAdds() {
        if (pendingAdds.size() > 0) {
            Enumeration en = pendingAdds.elements();
            while (en.hasMoreElements()) {
                addEntity((GameSprite)en.nextElement());
            }
            pendingAdds.removeAllElements();
        }
    }

    private void flushPendingRemovals() {
        if (busy == false) {
            if (pendingRemovals.size() > 0) {
                Enumeration en = pendingRemovals.elements();
                while (en.hasMoreElements()) {
                    Object removal = en.nextElement();
                    if (removal instanceof GameSprite) {
                        removeEntity((GameSprite)removal);
                    } else {
                        // A queued id removes only the last sprite with that id, as removeById
                        // does when called directly.
                        removeById(((Integer)removal).intValue());
                    }
                }
            }
            // Cleared after the loop; the removals run with busy false, so none are re-queued
            // during it.
            pendingRemovals.removeAllElements();
        }
    }

    public EntityList(Game c) {
        // canvas is static, so each new EntityList replaces it for every instance.
        canvas = c;
    }

    public void addEntity(GameSprite se) {
        if (busy != true) {
            entities.addElement(se);
        } else {
            pendingAdds.addElement(se);
        }
    }

    public final Vector getEntities() {
        // Returns the live Vector itself; changes made through it skip the busy queues.
        return entities;
    }

    /**
     * Only the last matching element is removed.
     */
    public void removeById(int id) {
        if (busy != true) {
            for (int i = entities.size()-1; i >= 0; i--) {
                if (((GameSprite)entities.elementAt(i)).id == id) {
                    entities.removeElementAt(i);
                    return;
                }
            }
        } else {
            pendingRemovals.addElement(new Integer(id));
        }
    }

    public void removeEntity(GameSprite se) {
        if (busy != true) {
            // The controller stops targeting the sprite before the sprite leaves the list.
            if (se.controller != null) {
                se.controller.target = null;
            }
            entities.removeElement(se);
        } else {
            // Queued as the sprite itself, so that sprite is removed and its target cleared later.
            pendingRemovals.addElement(se);
        }
    }

    public void clear() {
        // Leaves both queues untouched, so sprites queued during an update are still added on the
        // next unlock.
        entities.removeAllElements();
    }

    public void updateOnScreen(int bounds[]) {
        // Every sprite is refreshed, not just the visible ones, so an off-screen sprite can become
        // visible again.
        Enumeration en = entities.elements();
        while (en.hasMoreElements()) {
            ((GameSprite)en.nextElement()).updateOnScreen();
        }
    }

    public GameSprite findById(int id) {
        // Searches from the end, the same order removeById uses, and returns null when no id
        // matches.
        for (int i = entities.size()-1; i >= 0; i--) {
            if (((GameSprite)entities.elementAt(i)).id == id) {
                return ((GameSprite)entities.elementAt(i));
            }
        }
        return null;
    }

    public void paintEntities(Graphics g) {
        // Sorting ascending by depth means higher depth values are drawn later, on top.
        sortEntities(entities);
        Enumeration en = entities.elements();
        while (en.hasMoreElements()) {
            GameSprite se = (GameSprite)en.nextElement();
            if (se.onScreen) {
                se.draw(g);
            }
        }
    }

    public void updateEntities(long time) {
        // Locking makes add and remove calls made from inside sprite updates queue up, so the
        // Enumeration below is never changed under it.
        lock();

        Enumeration en = entities.elements();
        while (en.hasMoreElements()) {
            GameSprite se = (GameSprite)en.nextElement();
            // Exceptions from one sprite are swallowed so the rest still update and unlock still
            // runs.
            try {
                if (se.onScreen) {
                    se.update(time);
                }
            }
            catch (Exception e) {
            }
        }

        unlock();
    }

    public GameSprite findEntity(int[] point, GameSprite ignore) {
        return findEntity(point, ignore, false);
    }

    /**
     * Scans from index 0 and skips ignore by identity. When onscreenOnly is set, it also skips
     * off-screen sprites. A hitTest that throws counts as a miss.
     */
    public GameSprite findEntity(int[] point, GameSprite ignore, boolean onscreenOnly) {
        for (int i = -1; ++i < entities.size(); ) {
            GameSprite se = (GameSprite)entities.elementAt(i);
            if (se == ignore) {
                continue;
            }
            if ((onscreenOnly == true) && (se.onScreen == false)) {
                continue;
            }
            try {
                if (se.hitTest(point)) {
                    return se;
                }
            }
            catch (Exception e) {}
        }
        return null;
    }

    /**
     * Skips only off-screen sprites, and hitTest exceptions reach the caller.
     */
    public GameSprite findActiveEntity(int[] point) {
        for (int i = -1; ++i < entities.size(); ) {
            GameSprite se = (GameSprite)entities.elementAt(i);
            if (se.onScreen) {
                if (se.hitTest(point)) {
                    return se;
                }
            }
        }
        return null;
    }

    /**
     * Cocktail shaker sort in place, ascending by getDepth. Each pass narrows top and
     * limit by one, and it stops early when a pass makes no swap.
     */
    private void sortEntities(Vector arrayToSort) {
        int j, limit, top;
        boolean didSwap;
        boolean flag = false;
        limit = arrayToSort.size();

        top = -1;
        while(top < limit) {
            // bubble updater
            didSwap = false;
            top++;
            limit--;
            for(j=top; j<limit; j++) {
                if (flag == true) {
                    return;
                }
                // Swapping only on strictly greater depth keeps sprites of equal depth in their
                // current order. Example: depths {3,1,2} become {1,3,2}, then {1,2,3} in the first
                // forward pass. No later pass swaps, so the sort returns.
                if (((GameSprite)arrayToSort.elementAt(j)).getDepth() > ((GameSprite)arrayToSort.elementAt(j + 1)).getDepth()) {
                    Object t = arrayToSort.elementAt(j);
                    arrayToSort.setElementAt(arrayToSort.elementAt(j + 1), j);
                    arrayToSort.setElementAt(t, j + 1);
                    didSwap = true;
                }
            }
            if(didSwap == false) {
                return; // same effect as top=limit
            }

            for(j=limit; --j>=top;) {
                if (flag == true) {
                    return;
                }
                if (((GameSprite)arrayToSort.elementAt(j)).getDepth() > ((GameSprite)arrayToSort.elementAt(j + 1)).getDepth()) {
                    Object t = arrayToSort.elementAt(j);
                    arrayToSort.setElementAt(arrayToSort.elementAt(j + 1), j);
                    arrayToSort.setElementAt(t, j + 1);
                    didSwap = true;
                }
            }
            if(didSwap == false) {
                return; // same effect as top=limit
            }
        }
    }
}
