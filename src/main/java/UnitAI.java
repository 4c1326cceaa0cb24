import java.util.Enumeration;
import java.util.Vector;

// ============================================================================
// UnitAI — controller for one sprite: command handling, movement and hops,
// path following, slot-based actions, and for AI units a small message-driven
// state machine that picks and engages targets.
// ============================================================================
public class UnitAI {

    // --- Back-references set during initialization ---
    protected Game world;           // owning game instance
    protected GameSprite unit;      // the entity being driven
    protected GameSprite[] followers = new GameSprite[4]; // sprites that are handed every command as well

    // --- Transient gameplay state (reset between sessions via resetState) ---
    protected int pendingDirection = -1; // queued direction, taken once the unit has risen to the target height
    protected byte hopTicks = 0;      // hop timer: height rises for maxHop ticks, then falls
    protected byte attackReady = -1;  // set to 1 to use the selected slot on the next tick
    protected byte facing = -1;
    protected byte mode = 0;          // path loop mode (0=once,1=pingpong,2=loop,3=finish)
    protected byte phase = -1;        // interaction request: 1 = cell ahead, 2 = current cell
    protected byte flag = 0;
    protected short pathIndex = -1;   // current leg index into path[]
    protected short pathStep = -1;    // current step within the active leg
    protected boolean forward = true; // traversing path forward vs backward (ping-pong)
    protected boolean climbing = false;
    protected boolean pathing = false;
    protected short moveTicks = 0;    // accumulated time toward next tile step
    protected int kills = 0;
    protected int ticksAlive = 0;

    // --- Persistent configuration / identity ---
    public boolean isEnemy = false;
    public boolean waiting = false;
    public boolean canSee = false;    // skips the walkability and entry checks when moving
    public int direction = 0;         // current facing direction (0..3)
    public int moveDelay = 70;        // ms threshold between tile steps
    public int moveDuration = 1000;   // scales the animation time while moving
    public int maxHop = 6;            // ticks the hop keeps rising

    protected boolean initialized = false;
    public short[][] path;            // row 0: start col, start row, mode; other rows: steps, direction
    GameSprite target;
    int[] tmpCell = new int[2];       // scratch [col,row] buffers reused to avoid allocation
    int[] stepCell = new int[2];
    int[] pathCell = new int[2];
    int[] moveCell = new int[2];
    int[] lookCell = new int[2];
    int[] prevCell = new int[2];
    int[] startCell = new int[2];
    Game game;

    // --- Slot/attack system state ---
    public byte[][] slots = new byte[8][4];   // rows: [type, value, charges, enabled]
    public byte slotIndex = 0;                // currently-selected slot row
    public int lastDamage;
    public int gold;
    public int hitCount = 0;
    public int killCount = 0;
    public int totalKills = 0;
    public int actionTimer = 0;               // accumulates time between slot actions
    private int cooldown = 0;                 // countdown to a delayed event
    private long lastMoveTime = 0;
    private long lastAlertTime = 0;
    private boolean firstEngage = true;       // the first engage also queues a short wait

    public static boolean busyLock = false;   // re-entrancy guard for pathfinding
    public static PathFinder pathFinder = new PathFinder();

    // message queue (int[] packets) processed by the state machine
    Vector messages = new Vector();
    private int state = 0;          // current AI state (see setState)
    GameSprite currentTarget = null;  // unit the AI wants to engage
    int[] attackCell = new int[2];    // tile chosen for an attack
    int[] lockedCell = new int[2];    // destination of last move command
    int levelBonus = 0;               // base damage given to spawned projectiles
    GameSprite[] visibleUnits = new GameSprite[10];

    // slot types in ascending priority (the last owned one wins)
    private static final byte[] slotPriority = {0, 5, 4, 3, 1, 2};

    // --- Reusable scratch buffers ---
    int[] cellTmp = new int[2];
    int[] cellScratch = new int[2];
    int[] cellA = new int[2];
    int[] cellB = new int[2];
    int[] dirDelta = new int[2];
    int[] rangeBuf = new int[2];
    int[] probeCell = new int[2];
    int[] probeOrder = {0, 1, 2, 3};
    int[] pathPoint = new int[2];
    int[] routeCell = new int[2];
    int[] stepDelta = new int[2];
    int[] lineFrom = new int[2];
    int[] lineTo = new int[2];
    int[] traceCell = new int[2];
    int[] lastTraced = new int[2];
    int[] tracePoint = new int[2];
    int[] lineDelta = new int[2];
    int[] lineSlope = new int[2];
    int[] pathEnd = new int[2];
    int[] validDelta = new int[2];

    int[][] tracedCells = new int[12][2];
    int[] pairDelta = new int[2];
    int[] boundsTmp = new int[2];
    int[] searchBounds = new int[4];
    int[] tileTmp = new int[2];
    int[] originTile = new int[2];
    int[] tileBounds = new int[4];

    // ========================================================================
    // === resetState
    // Wipe all transient gameplay state (but keep identity refs).
    // ========================================================================
    public void resetState() {
        if (!this.initialized) {
            return;
        }
        int i = 0;
        while (i < this.followers.length) {
            this.followers[i] = null;
            i++;
        }
        this.target = null;
        this.pendingDirection = -1;
        this.hopTicks = 0;
        this.attackReady = -1;
        this.facing = -1;
        this.mode = 0;
        this.phase = -1;
        this.pathIndex = -1;
        this.pathStep = -1;
        this.climbing = false;
        this.pathing = false;
        this.moveTicks = 0;
        this.kills = 0;
        this.ticksAlive = 0;
        this.isEnemy = false;
        this.waiting = false;
        this.canSee = false;
        this.direction = 0;
        this.flag = 0;
        this.forward = true;
        this.path = null;
        this.moveDelay = 70;
        this.moveDuration = 1000;
        this.maxHop = 6;
    }

    // ========================================================================
    // === boostIfReady
    // If the model has more than 4 animations, switch to the 4+direction one.
    // ========================================================================
    public void boostIfReady() {
        if (this.unit.model.getSequenceCount() > 4) {
            this.unit.setModelSequence(this.direction + 4);
        }
    }

    // ========================================================================
    // === stopMoving
    // Release tile occupancy at current position and mark the entity active.
    // ========================================================================
    public void stopMoving() {
        this.world.tileMap.setBlocked(this.unit.tile[0], this.unit.tile[1], false);
        this.unit.active = true;
    }

    // ========================================================================
    // === bind
    // Reset all state then attach world + entity references (called by owner).
    // ========================================================================
    public void bind(Game game, GameSprite entity) {
        reset();
        this.world = game;
        this.unit = entity;
    }

    // ========================================================================
    // === setSpeedLevel
    // Map a speed level into movement delay and animation duration.
    //   delay    = 60 + (1000 - lvl*10) * 60 / 1000
    //   duration = lvl*10 + 500
    // ========================================================================
    public void setSpeedLevel(int speedLevel) {
        int scaled = speedLevel * 10;
        // Integer arithmetic on a 0..100 level: level 0 gives 60 + 60 = 120, level 50 gives 30 +
        // 60 = 90, level 100 gives 0 + 60 = 60. The division must come after the multiply, or the
        // ratio truncates to 0.
        int delay = 60 * (1000 - scaled) / 1000;
        delay += 60;
        // Level 0 gives 500 and level 100 gives 1500; update divides elapsed by 1200 after
        // multiplying by this, so the model runs faster than real time above level 70.
        int duration = scaled + 500;
        this.moveDelay = delay;
        this.moveDuration = duration;
    }

    // ========================================================================
    // === setDirection
    // Set the facing direction and update the model graphic to match.
    // ========================================================================
    public void setDirection(int direction) {
        this.direction = direction;
        this.unit.setModelSequence(this.direction);
    }

    // ========================================================================
    // === advance
    // Increments the kill count, redraws with the current direction frame,
    // marks the occupied tile and clears the active flag.
    // ========================================================================
    public void advance() {
        this.kills++;
        this.unit.setModelSequence(this.direction);
        this.world.tileMap.setBlocked(this.unit.tile[0], this.unit.tile[1], true);
        this.unit.active = false;
    }

    // ========================================================================
    // === onContact
    // Hook for subclasses; does nothing here.
    // ========================================================================
    public void onContact(GameSprite other) {
    }

    // ========================================================================
    // === onDamage / onHeal / onDeath
    // Hooks called by the sprite; the damage taken is kept in lastDamage.
    // ========================================================================
    public void onDamage(int amount) {
        this.lastDamage = amount;
    }

    public void onHeal(int amount) {
    }

    public void onDeath() {
    }

    // ========================================================================
    // === handleCommand
    // Hands the command to every registered follower, then processes it:
    // 0..3 turn/move, 4 hop, 5 use slot, 9 interact.
    // Returns 0 blocked, 1 busy, 2 done, 4 unknown command.
    // ========================================================================
    public byte handleCommand(int command) {
        // A non -1 facing means a step is in progress. New commands are refused until update
        // clears it on arrival.
        if (this.unit.facing != -1) {
            return 1;
        }

        int i = 0;
        while (i < 4) {
            if (this.followers[i] != null) {
                // Neighbours see every command, including ones this unit then rejects or ignores.
                this.followers[i].handleCommand(command);
            }
            i++;
        }

        switch (command) {
            case 0:   // move up
            case 1:   // move right
            case 2:   // move left
            case 3: { // move down
                // When not waiting, the first press in a new direction only turns the unit. A
                // second press in the same direction actually moves it.
                if (command != this.direction && !this.waiting) {
                    this.direction = command;
                    if (this.unit.model.getSequence() != this.direction) {
                        this.unit.setModelSequence(this.direction);
                    }
                    return 2;
                }

                this.world.getNeighbour(this.unit.tile, command, this.tmpCell);
                // Facing is set before the blocking checks. Each rejection path below resets it to
                // -1 so the unit does not stay stuck mid-step.
                this.unit.facing = command;
                this.direction = command;
                if (this.unit.facing > -1) {
                    this.unit.setModelSequence(this.unit.facing);
                }

                // off the grid?
                if (this.tmpCell[0] < 0 || this.tmpCell[0] >= this.world.mapWidth
                        || this.tmpCell[1] < 0 || this.tmpCell[1] >= this.world.mapHeight) {
                    this.unit.facing = -1;
                    return 0;
                }

                if (!this.world.tileMap.isWalkable(this.tmpCell[0], this.tmpCell[1]) && !this.canSee) {
                    this.unit.facing = -1;
                    return 0;
                }
                if (!this.canSee && !this.world.canEnter(this.unit, this.tmpCell)) {
                    this.unit.facing = -1;
                    return 0;
                }

                GameSprite other = GameSprite.spriteRegistry.findActiveEntity(this.tmpCell);
                if (other != null) {
                    // The occupant is always told who bumped it, even when the move goes ahead or
                    // is refused.
                    other.setTarget(this.unit);
                    // The occupant handles the command if it is fixed, or if the player walks
                    // into a living sprite whose controller is not an enemy's
                    if (other.fixed
                            || (this.unit == this.world.player && other.controller != null
                                    && !other.controller.isEnemy && other.health > 0)) {
                        this.target = other;
                        this.target.facing = -1;
                        // The occupant's own result is passed back. The move only goes ahead when
                        // the occupant reports 2 (done).
                        byte result = other.handleCommand(command);
                        if (result != 2) {
                            this.unit.facing = -1;
                            return result;
                        }
                    } else if (!other.active) {
                        this.unit.facing = -1;
                        return 0;
                    }
                }

                // block height check
                int heightDiff = this.world.tileMap.getAttribute(this.tmpCell[0], this.tmpCell[1]) - this.unit.stackHeight;
                // A rise of more than 4 is only allowed onto climbable tiles. Such a step skips
                // the occupancy updates that the normal step below performs.
                if (heightDiff > 4) {
                    if (!this.world.tileMap.isClimbable(this.tmpCell[0], this.tmpCell[1])) {
                        this.climbing = false;
                        this.unit.facing = -1;
                        return 0;
                    }
                    // stepping onto a raised tile
                    this.climbing = true;
                    this.unit.moveTo(this.tmpCell);
                    this.unit.setOffsetFromFacing();
                    this.onTile();
                    return 2;
                }

                if (!this.world.tileMap.isClimbable(this.tmpCell[0], this.tmpCell[1])) {
                    this.climbing = false;
                }
                // Occupancy is cleared on the old tile before moving and set on the new tile
                // after, so exactly one tile is marked at a time.
                this.world.tileMap.setBlocked(this.unit.tile[0], this.unit.tile[1], false);
                this.unit.moveTo(this.tmpCell);
                this.world.tileMap.setBlocked(this.unit.tile[0], this.unit.tile[1], true);
                this.unit.setOffsetFromFacing();
                this.onTile();   // entered a new tile
                return 2;
            }

            case 4: { // hop — start the rise/fall timer
                // A second hop while the timer runs is reported as busy rather than restarting it.
                if (this.hopTicks != 0) {
                    return 1;
                }
                this.hopTicks = 1;
                return 2;
            }

            case 5: { // use the selected slot
                this.attackReady = 1;
                return 2;
            }

            case 9: { // interact with the cell ahead
                this.phase = 1;
                return 2;
            }

            default:
                return 4;
        }
    }

    // ========================================================================
    // === checkTrigger
    // Units with isEnemy set are ignored. Otherwise, if the current tile has
    // a trigger, request an interaction with the current cell.
    // ========================================================================
    protected void checkTrigger() {
        if (this.isEnemy) {
            return;
        }
        if (this.world.tileMap.getTrigger(this.unit.tile[0], this.unit.tile[1]) > 0) {
            this.phase = 2;
        }
    }

    // ========================================================================
    // === isBusy
    // Always false here.
    // ========================================================================
    public boolean isBusy() {
        return false;
    }

    // ========================================================================
    // === update
    // Per-tick controller logic:
    //   1. Run the death animation and tear down when health is depleted
    //   2. Advance the special animations (index 8 and up)
    //   3. Advance the hop timer (height rise / fall)
    //   4. Process pending directional moves (move-by-delay gate)
    //   5. Advance along an active scripted path (with loop modes)
    //   6. Decide the next path step via decideAction
    // ========================================================================
    public void update(long elapsed) {
        // dead? run death anim, then tear down on completion
        if (this.unit.health <= 0) {
            this.unit.health = 0;
            this.unit.updateModel(elapsed);
            if (this.unit.model.isEnded()) {
                tearDown();
            } else if (this.unit.model.loops[this.unit.model.getSequence()]) {
                tearDown();
            }
            return;
        }

        if (this.unit.model.getSequence() >= 8) {
            this.unit.updateModel(elapsed);
            if (this.unit.model.isEnded()) {
                this.unit.setModelSequence(this.direction);
            }
        }

        // The accumulator is a short, so a single huge elapsed value wraps it; update relies on
        // elapsed staying small per tick.
        this.moveTicks = (short) (this.moveTicks + elapsed);

        // hop timer: rise to maxHop, fall back down, reset to 0 when done
        if (this.hopTicks > 0) {
            // Ticks 1..maxHop raise the height by one each. With maxHop 6 the unit rises 6,
            // then falls on ticks 7..12, then the timer goes back to 0.
            if (this.hopTicks <= this.maxHop) {
                this.unit.stackHeight++;
            } else if (this.hopTicks > this.maxHop
                    && this.hopTicks <= this.maxHop * 2
                    && this.unit.facing == -1) {
                this.unit.stackHeight--;
            }
            if (this.hopTicks < this.maxHop * 2) {
                this.hopTicks++;
            } else {
                this.hopTicks = 0;
            }
        }

        // time to advance one (or more) tile steps?
        if (this.moveTicks >= this.moveDelay) {
            // More than one step can be owed after a long tick. For example moveTicks 250 with
            // moveDelay 70 gives 3 steps and leaves a remainder of 40 for the next tick.
            int steps = this.moveTicks / this.moveDelay;
            this.moveTicks %= this.moveDelay;

            if (this.pendingDirection != -1) {
                // wait for height to rise before performing move
                this.world.getNeighbour(this.unit.tile, this.pendingDirection, this.stepCell);
                // The unit climbs by the owed step count each tick until it reaches the
                // neighbour's height; only then is the queued direction committed and the unit
                // moved.
                if (this.unit.stackHeight < this.world.tileMap.getAttribute(this.stepCell[0], this.stepCell[1])) {
                    this.unit.stackHeight += steps;
                } else {
                    this.unit.facing = this.pendingDirection;
                    this.pendingDirection = -1;
                    this.world.getNeighbour(this.unit.tile, this.unit.facing, this.pathCell);
                    this.unit.moveTo(this.pathCell);
                    this.unit.setOffsetFromFacing();
                    this.onTile();
                }
            } else if (this.unit.facing != -1) {
                // scale animation time by moveDuration
                long scaledDt = (elapsed * this.moveDuration) / 1200L;
                this.unit.updateModel(scaledDt);

                // A return of 3 from move means the tile is fully traversed. Any other value
                // leaves facing set, so path logic below stays paused until arrival.
                if (this.unit.move(steps) == 3) {
                    // tile fully traversed
                    claimTiles();
                    this.unit.setModelFrame(0);
                    this.unit.facing = -1;
                    this.hopTicks = 0;
                    // After a raised step the unit lands on the tile's top height; otherwise it
                    // lands on the base height. The hop timer is cancelled either way.
                    if (!this.climbing) {
                        this.unit.stackHeight = (byte) this.world.tileMap.getAttribute(this.unit.tile[0], this.unit.tile[1]);
                    } else {
                        this.unit.stackHeight = (byte) this.world.tileMap.getExtra(this.unit.tile[0], this.unit.tile[1]);
                    }
                }
            }
        }

        // --- Path traversal ---
        if (this.unit.facing == -1 && this.path != null && this.pathing) {
            if (nextPathStep() == -1) {
                if (this.forward) {
                    switch (this.mode) {
                        case 0: // once and stop
                            stopPathing();
                            break;
                        case 1: // ping-pong: switch direction
                            this.forward = false;
                            break;
                        case 2: // loop: jump back to start
                            resetPath();
                            break;
                        case 3: // clear and finish
                            clearTarget();
                            finish();
                            return;
                    }
                } else {
                    switch (this.mode) {
                        case 0:
                            stopPathing();
                            break;
                        case 1:
                            this.forward = true;
                            break;
                        case 2:
                            // In loop mode, running backward wraps to the last leg instead of
                            // snapping to the start cell.
                            this.pathIndex = (short) (this.path.length - 1);
                            break;
                        case 3:
                            clearTarget();
                            finish();
                            return;
                    }
                }
            }

            // A path can be cleared by stopPathing or by the mode handling above, so this check is
            // repeated before the path is indexed.
            if (this.path != null && this.pathIndex < this.path.length) {
                // A leg whose step count is -1 acts as a terminator and ends the path the same way
                // mode 3 does.
                if (this.path[this.pathIndex][0] == -1) {
                    clearTarget();
                    finish();
                    return;
                }

                int direction;   // resolved move direction for this step (0..3)
                if (this.forward) {
                    direction = this.path[this.pathIndex][1];
                } else {
                    // Running backward replays each leg's direction reversed.
                    direction = this.world.opposite(this.path[this.pathIndex][1]);
                }

                switch (decideAction(direction)) {
                    case 0:
                        handleCommand(direction);
                        // pathStep counts issued commands, not completed moves. A blocked
                        // handleCommand still uses up one step of the leg.
                        this.pathStep++;
                        break;
                    case 2:
                        followPath();
                        break;
                    case 3:
                        stopPathing();
                        break;
                }
            }
        }
    }

    // ========================================================================
    // === evaluateCell
    // Inspects the tile one step in `direction` and returns an action code:
    //   0 = step ahead, 1 = wait for the occupant, 2 = plan a new route,
    //   3 = invalid direction.
    // ========================================================================
    protected int evaluateCell(int direction) {
        // Direction 4 passes this check; only values above 4 are rejected.
        if (direction > 4) {
            return 3;
        }

        this.world.getNeighbour(this.unit.tile, direction, this.moveCell);
        GameSprite occupant = GameSprite.spriteRegistry.findActiveEntity(this.moveCell);

        if (occupant == null) {
            return 0;
        }
        if (occupant.fixed) {
            return 0;
        }
        if (occupant.active) {
            return 0;
        }
        if (occupant.controller == null) {
            // kind 2 sprites of spawn ids 15/16 do not force a new route here
            if (occupant.kind == 2 && (occupant.spawnId == 15 || occupant.spawnId == 16) && this.isEnemy) {
                return 0;
            }
            return 2;
        }
        if (occupant == this.world.player) {
            return 2;
        }
        if (occupant.controller.path == null) {
            return 2;
        }
        // is the occupant heading into our tile?
        occupant.controller.getCurrentTarget(this.lookCell);
        // If the occupant's next cell is our tile, waiting would deadlock, so a new route is
        // planned instead.
        if (this.lookCell[0] == this.unit.tile[0]
                && this.lookCell[1] == this.unit.tile[1]) {
            return 2;
        }
        // The occupant follows its own path and is going elsewhere, so the caller does nothing
        // this tick and tries again next time.
        return 1;
    }

    // ========================================================================
    // === setPath
    // Store the path and reset path cursors. Path row 0 carries the loop mode
    // in column 2; the other rows are [steps, direction].
    // ========================================================================
    public void setPath(short[][] pathData) {
        this.path = pathData;
        this.forward = true;
        // The caller must pass a non-null path with at least row 0; a null path throws here.
        this.mode = (byte) this.path[0][2];
        resetPath();
    }

    // ========================================================================
    // === projectPath
    // Walks the whole path from its start cell and writes the final resolved
    // [col,row] into cell without moving the unit.
    // ========================================================================
    public void projectPath(short[][] pathData, int[] cell) {
        cell[0] = pathData[0][0];
        cell[1] = pathData[0][1];

        // Null legs are skipped; the cell keeps its previous value, so they act as no-ops.
        for (int leg = 1; leg < pathData.length; leg++) {
            this.prevCell[0] = cell[0];
            this.prevCell[1] = cell[1];
            if (pathData[leg] != null) {
                // Each leg moves the cell pathData[leg][0] steps in direction pathData[leg][1].
                this.world.offsetCell(this.prevCell, pathData[leg][1], pathData[leg][0], cell);
            }
        }
    }

    // ========================================================================
    // === resetPath
    // Snap the unit back to the first waypoint and rewind path cursors.
    // ========================================================================
    public void resetPath() {
        if (this.path != null) {
            this.startCell[0] = this.path[0][0];
            this.startCell[1] = this.path[0][1];
            this.unit.moveTo(this.startCell);
            // Leg index 0 holds the header, so traversal starts at leg 1, step 0.
            this.pathIndex = 1;
            this.pathStep = 0;
        }
    }

    // ========================================================================
    // === startPathing
    // Enable path traversal if a path is loaded.
    // ========================================================================
    public void startPathing() {
        if (this.path != null) {
            this.pathing = true;
        }
    }

    // ========================================================================
    // === stopPathing
    // Halt path traversal.
    // ========================================================================
    public void stopPathing() {
        this.pathing = false;
    }

    // ========================================================================
    // === getPathType
    // Return the path's mode (row 0, column 2), or -1 if no path.
    // ========================================================================
    public int getPathType() {
        if (this.path != null) {
            return this.path[0][2];
        }
        return -1;
    }

    // ========================================================================
    // === nextPathStep
    // Moves to the next leg once the current one's steps are used up and
    // returns its direction, or -1 at either end of the path.
    // ========================================================================
    public int nextPathStep() {
        // A leg with step count 0 is left at once; the next leg's direction is returned in the
        // same call.
        if (this.pathStep >= this.path[this.pathIndex][0]) {
            this.pathStep = 0;
            if (this.forward) {
                this.pathIndex++;
                if (this.pathIndex >= this.path.length) {
                    // The index is pulled back so it stays valid for the mode handling and later
                    // reads.
                    this.pathIndex--;
                    return -1;
                }
                return this.path[this.pathIndex][1];
            }
            // backward (ping-pong)
            this.pathIndex--;
            // Backward traversal stops at leg 1 because row 0 is the header.
            if (this.pathIndex < 1) {
                this.pathIndex++;
                return -1;
            }
            return this.path[this.pathIndex][1];
        }
        return this.path[this.pathIndex][1];
    }

    // ========================================================================
    // === clearPath
    // Drop the loaded path and reset all path-cursor state.
    // ========================================================================
    public void clearPath() {
        this.pathIndex = 0;
        this.pathStep = 0;
        this.pathing = false;
        this.path = null;
    }

    // ========================================================================
    // === getCurrentTarget
    // Resolve the [col,row] the current leg is heading toward. If the leg
    // index runs off the path, the unit's own tile is returned instead.
    // ========================================================================
    public boolean getCurrentTarget(int[] cell) {
        if (this.path == null) {
            return false;
        }

        int legIndex = this.pathIndex;
        int hops = 0;
        // This looks at most one leg ahead; with pathing stopped, the leg index may still point
        // past the current leg.
        while (hops < 1) {
            if (this.pathStep >= this.path[legIndex][0]) {
                if (this.forward) {
                    legIndex++;
                    if (legIndex >= this.path.length) {
                        break;
                    }
                } else {
                    legIndex--;
                    if (legIndex < 1) {
                        break;
                    }
                }
            }
            hops++;
        }

        // An out-of-range index or an invalid direction falls back to the unit's own tile instead
        // of throwing.
        try {
            this.world.getNeighbour(this.unit.tile, this.path[legIndex][1], cell);
        } catch (Exception e) {
            cell[0] = this.unit.tile[0];
            cell[1] = this.unit.tile[1];
        }
        return true;
    }

    // ========================================================================
    // === onIdle
    // Hook called by finish — no-op stub.
    // ========================================================================
    public void onIdle() {
    }

    // ========================================================================
    // === reset
    // Wipe all per-run state for re-initialisation.
    // ========================================================================
    public void reset() {
        // Skipped until the constructor finishes. bind calls reset before initialized is set, so
        // the first bind never touches the unset world or game references.
        if (!this.initialized) {
            return;
        }

        clearTarget();
        clearSlots();
        resetState();

        int i = 0;
        while (i < this.visibleUnits.length) {
            this.visibleUnits[i] = null;
            i++;
        }

        this.messages.removeAllElements();

        this.lockedCell[0] = 0;
        this.lockedCell[1] = 0;
        this.attackCell[0] = 0;
        this.attackCell[1] = 0;
        this.currentTarget = null;
        this.state = 0;
        this.slotIndex = 0;
        this.hitCount = 0;
        this.killCount = 0;
        this.totalKills = 0;
        this.actionTimer = 0;
        this.lastMoveTime = 0;
        // The pathfinding lock is static and shared. Resetting any one unit releases it for all of
        // them.
        busyLock = false;
        this.firstEngage = true;
    }

    // ========================================================================
    // === clearTarget
    // Cancel any active path and clear the locked destination cell.
    // ========================================================================
    public void clearTarget() {
        clearPath();
        this.lockedCell[0] = -1;
        this.lockedCell[1] = -1;
        // game is only set after bind, so this is reached only once the constructor has finished.
        if (this.unit == this.game.player) {
            this.waiting = false;
        }
    }

    // ========================================================================
    // === refreshView
    // Units with isEnemy set trigger event 70; then boost the model sprite
    // if ready.
    // ========================================================================
    public void refreshView() {
        if (this.isEnemy) {
            this.game.triggerEvent(1, 70);
        }
        boostIfReady();
    }

    // ========================================================================
    // === tearDown
    // Death teardown. With isEnemy set: the player's controller gets
    // onEnemyKilled, nearby units retarget the player, the sprite is removed,
    // this controller is reset and the game respawns by the sprite's id.
    // Otherwise the game ends the level.
    // ========================================================================
    public void tearDown() {
        // Occupancy is released first, so the dying sprite's tile is free before removal or level
        // end.
        stopMoving();

        if (this.isEnemy) {
            this.game.player.controller.onEnemyKilled();
            alertNearby(this.game.player);
            this.unit.remove();
            // reset clears the slots and state but not unit, so id is still readable for
            // the respawn call.
            reset();
            this.game.respawn(this.unit.id);
        } else {
            this.game.endLevel(false);
        }
    }

    // ========================================================================
    // === alertNearby
    // Scan all entities and make every unit whose controller has isEnemy set
    // and that has a clear line from this unit target the given sprite.
    // ========================================================================
    public void alertNearby(GameSprite newTarget) {
        Enumeration en = GameSprite.spriteRegistry.getEntities().elements();
        while (en.hasMoreElements()) {
            GameSprite entity = (GameSprite) en.nextElement();
            if (entity.controller != null && entity.controller.isEnemy
                    && hasClearPath(entity.tile)) {
                entity.controller.currentTarget = newTarget;
            }
        }
    }

    // ========================================================================
    // === UnitAI (constructor)
    // ========================================================================
    public UnitAI(Game game, GameSprite entity) {
        bind(game, entity);
        this.game = game;
        int i = 0;
        while (i < this.slots.length) {
            // Only the type column is marked unused here; the other columns stay 0 until
            // clearSlots writes -1.
            this.slots[i][0] = -1; // mark all slots unused
            i++;
        }
        this.slotIndex = 0;
        this.initialized = true;
    }

    // ========================================================================
    // === addSlot
    // Place a new entry in the first free slot row. Ignored if all are filled.
    // row layout: [type, value, charges, enabled]; flag is not stored.
    // ========================================================================
    public void addSlot(int type, int defaultValue, int cost, int flag) {
        int freeIndex = -1;
        int s = 0;
        // New slots fill from the lowest free row. With all 8 rows taken, the slot is silently
        // dropped.
        while (s < this.slots.length) {
            if (this.slots[s][0] == -1) {
                freeIndex = s;
                break;
            }
            s++;
        }

        if (freeIndex != -1) {
            this.slots[freeIndex][0] = (byte) type;
            this.slots[freeIndex][1] = (byte) defaultValue;
            this.slots[freeIndex][2] = (byte) cost;
            this.slots[freeIndex][3] = 1;
        }
    }

    // ========================================================================
    // === boostSlot
    // Add to the charges of an already-owned slot type. Returns true if a
    // matching slot was found.
    // ========================================================================
    public boolean boostSlot(int type, int amount) {
        int i = 0;
        while (i < this.slots.length) {
            if (this.slots[i][0] == type) {
                // The byte sum wraps past 127; no cap is applied.
                this.slots[i][2] += amount;
                return true;
            }
            i++;
        }
        return false;
    }

    // ========================================================================
    // === enableSlot
    // Add a slot of the given type, taking value and charges from the game's
    // item table.
    // ========================================================================
    public void enableSlot(int type, int amount) {
        // Value and charges both come from column 0 of the item table; the amount argument is
        // passed as addSlot's flag and is not stored.
        addSlot(type, this.game.itemStats[type][0], this.game.itemStats[type][0], amount);
    }

    // ========================================================================
    // === initSlots
    // Seed starter slots based on the unit's spawnId.
    // ========================================================================
    public void initSlots() {
        // Every unit gets a melee slot (type 0) in row 0, the default slotIndex.
        addSlot(0, 0, 0, 0);
        switch (this.unit.spawnId) {
            case 0:
                enableSlot(1, 10);
                enableSlot(2, 10);
                break;
            case 1:
                enableSlot(1, 10);
                enableSlot(3, 10);
                break;
            case 2:
                enableSlot(1, 10);
                enableSlot(4, 10);
                enableSlot(5, 10);
                break;
            case 5:
                enableSlot(1, 10);
                break;
            case 6:
                enableSlot(1, 10);
                enableSlot(2, 10);
                break;
        }
    }

    // ========================================================================
    // === clearSlots
    // Wipe all slot rows.
    // ========================================================================
    public void clearSlots() {
        if (this.slots != null) {
            int i = 0;
            while (i < this.slots.length) {
                this.slots[i][0] = -1;
                this.slots[i][1] = -1;
                this.slots[i][2] = -1;
                this.slots[i][3] = -1;
                i++;
            }
        }
    }

    // ========================================================================
    // === notifyChanged
    // Set the game's redraw flag unless isEnemy is set.
    // ========================================================================
    public void notifyChanged(int phase) {
        if (!this.isEnemy) {
            this.game.needsRedraw = true;
        }
    }

    // ========================================================================
    // === onTimer
    // A non-negative phase advances the unit; then the redraw flag is set
    // unless isEnemy is set.
    // ========================================================================
    public void onTimer(int phase) {
        if (phase >= 0) {
            advance();
        }
        if (!this.isEnemy) {
            this.game.needsRedraw = true;
        }
    }

    // ========================================================================
    // === gainProgress
    // Returns at once with isEnemy set or while progress is locked. Counts a
    // hit; after enough hits for this spawnId the rank goes up and the game
    // is notified.
    // ========================================================================
    public void gainProgress(int amount) {
        if (this.isEnemy) {
            return;
        }
        if (this.game.progressLocked) {
            return;
        }

        this.hitCount++;
        this.game.progressChanged = true;
        this.game.progressTime = System.currentTimeMillis();

        // hitsPerRank is indexed by spawnId, so every spawnId in use needs an entry.
        if (this.hitCount >= this.game.hitsPerRank[this.unit.spawnId]) {
            this.killCount++;
            this.totalKills++;
            this.hitCount = 0;

            // The rank follows the total kills across all ranks, not killCount, which also starts
            // from zero after reset.
            this.game.rank = Game.rankTable[Math.min(this.totalKills, Game.rankTable.length - 1)];
            this.game.rankChanged = true;
            this.game.rankTime = System.currentTimeMillis();
            this.game.onRankUp(this.totalKills);
        }
        this.game.needsRedraw = true;
    }

    // ========================================================================
    // === triggerAction
    // Runs while an interaction is requested (phase 1 = cell ahead, phase 2 =
    // current cell):
    //   1. With phase 1 and the exit open, end the level or show its dialog
    //   2. Check the overlay terrain class (3 allows the extra animation)
    //   3. End the level on ground class 5 (phase 1 only)
    //   4. Use the overlay object on the cell, if any applies
    // ========================================================================
    private void triggerAction(long dt) {
        if (this.phase <= 0) {
            return; // no interaction pending this tick
        }

        // The exit check uses the field phase, not a cell check; the code continues after ending
        // the level or showing the dialog.
        if (phase == 1 && this.game.exitOpen) {
            if (this.game.exitDialog == 0) {
                this.game.endLevel(true);
            } else {
                this.game.showDialog(
                        this.game.dialogs[this.game.exitDialog],
                        0, 0, 40, false, true);
                this.game.dialogShown = true;
            }
        }

        // --- Determine target tile: ahead for phase 1, current for phase 2 ---
        if (phase == 1) {
            this.world.getNeighbour(this.unit.tile, this.direction, this.cellTmp);
        } else {
            this.cellTmp[0] = this.unit.tile[0];
            this.cellTmp[1] = this.unit.tile[1];
        }

        // --- Step 1: overlay terrain class check ---
        boolean raised = false;
        int terrainId = this.game.tileMap.getTileId(this.cellTmp[0], this.cellTmp[1]);
        // A switch without a break. Only class 3 sets the flag; the raised frame is applied later
        // only if an object is used.
        switch (this.game.terrainClasses[this.game.terrainSet][terrainId]) {
            case 3:
                raised = true;
        }

        // --- Step 2: ground class 5 ends the level ---
        int groundId = 0;
        if (phase == 1) {
            groundId = this.world.tileMap.getTileId(this.cellTmp[0], this.cellTmp[1]);
            if (this.game.terrainClasses[this.game.terrainSet][groundId] == 5) {
                this.game.endLevel(true);
            }
        }

        // --- Step 3: find the overlay object on this tile ---
        int objectIndex = -1;
        int i = 0;
        // Only the first object whose anchor sits on the cell is considered. In phase 2, if that
        // object is not type 2, the search still stops.
        while (i < this.game.tileMap.objects.length) {
            if (this.game.tileMap.objects[i][0][0] != this.cellTmp[0]
                    || this.game.tileMap.objects[i][0][1] != this.cellTmp[1]) {
                i++;
                continue;
            }
            // phase 2 only accepts objects of type 2
            if (phase != 2 || this.game.tileMap.objects[i][0][2] == 2) {
                objectIndex = i;
            }
            break;
        }

        // --- Step 4: use the object if its side fits ---
        if (objectIndex != -1) {
            // Side 4 means usable from any direction. Otherwise the object must face the unit,
            // i.e. its side must be the opposite of the unit's facing.
            if (this.game.tileMap.objects[objectIndex][0][5] == 4) {
                this.game.useObject(this.unit, objectIndex, true);
            } else if (this.game.tileMap.objects[objectIndex][0][5] == this.world.opposite(this.direction)) {
                GameSprite avatar = GameSprite.spriteRegistry.findActiveEntity(this.cellTmp);
                // An occupant whose id is in the 300..399 range makes the object be used
                // with false, and the raised animation is skipped.
                if (avatar != null && avatar.id >= 300 && avatar.id < 400) {
                    this.game.useObject(this.unit, objectIndex, false);
                    return;
                }
                this.game.useObject(this.unit, objectIndex, true);
            } else {
                objectIndex = -1; // object faces another way
            }

            // extra animation on terrain class 3 when facing up or right
            if (objectIndex != -1 && raised && this.direction < 2) {
                if (this.unit.model.getSequenceCount() > 12) {
                    this.unit.setModelSequence(this.direction + 12);
                }
            }
        }
    }

    // ========================================================================
    // === useSlotAction
    // Accumulates the action timer (capped at the slot's cooldown). When the
    // slot is requested and the cooldown has passed, fires it: melee (0),
    // exit (6), or a projectile (any other type).
    // ========================================================================
    private void useSlotAction(long dt) {
        if (this.slots[this.slotIndex][0] == -1) {
            return;
        }

        // The timer is capped at the cooldown, so idle time never banks more than one ready shot.
        // An item cooldown of 5 gives a cap of 50 ms.
        this.actionTimer = (int) (this.actionTimer + dt);
        this.actionTimer = Math.min(
                this.actionTimer,
                this.game.itemStats[this.slots[this.slotIndex][0]][6] * 10);

        if (this.attackReady <= 0) {
            return;
        }
        // The request is used up even when the cooldown has not passed, so a shot pressed too
        // early is lost rather than queued.
        this.attackReady = 0;
        if (this.actionTimer < this.game.itemStats[this.slots[this.slotIndex][0]][6] * 10) {
            return;
        }
        this.actionTimer = 0;

        switch (this.slots[this.slotIndex][0]) {
            case 0:
                attackNeighbour(dt);
                return;
            case 6:
                if (this.game.exitOpen) {
                    if (this.game.exitDialog == 0) {
                        this.game.endLevel(true);
                    } else {
                        this.game.showDialog(
                                this.game.dialogs[this.game.exitDialog],
                                0, 0, 40, false, true);
                        this.game.dialogShown = true;
                    }
                }
                return;
            default:
                // projectile: deduct a charge if the type uses them, then animate and spawn
                if (this.game.itemStats[this.slots[this.slotIndex][0]][0] != 0) {
                    if (this.slots[this.slotIndex][2] == 0) {
                        return;
                    }
                    this.slots[this.slotIndex][2]--;
                }

                if (this.slots[this.slotIndex][0] != 5
                        && this.unit.model.getSequenceCount() > 8) {
                    this.unit.setModelSequence(this.direction + 8);
                }

                // The cooldown and charge are spent before the projectile pool is checked, so an
                // empty pool still uses up the shot.
                GameSprite spawned = this.game.obtainProjectile();
                if (spawned == null) {
                    return;
                }

                // wire up the projectile entity
                spawned.target = this.unit;
                this.world.tileMap.refresh(this.unit.tile);
                spawned.moveTo(this.unit.tile);
                this.world.tileToScreen(this.unit.tile, spawned.targetPosition);

                // copy stats from the item table
                spawned.facing = this.direction;
                spawned.stackHeight = (byte) (this.unit.stackHeight + 8);
                spawned.score = spawned.stackHeight;
                spawned.state = this.slots[this.slotIndex][0];
                spawned.phase = this.slots[this.slotIndex][1];
                spawned.onScreen = true;
                spawned.dead = this.game.itemStats[spawned.state][4] == 1;
                spawned.bodyHeight = this.game.itemStats[spawned.state][2];
                spawned.range = this.game.itemStats[spawned.state][3];
                spawned.delay = 0;
                if (spawned.target.controller.isEnemy) {
                    spawned.maxHealth = Dice.roll(3) - 1;
                }
                // A range of -1 in the item table means the default of 20.
                if (spawned.range == -1) {
                    spawned.range = 20;
                }
                spawned.lane = 12;
                spawned.damage = this.levelBonus;
                if (spawned.state == 3) {
                    spawned.damage += 30;
                }

                // register the projectile and cap the game's spawn clock
                GameSprite.spriteRegistry.addEntity(spawned);
                // The shared spawn clock is pulled back from above 1900 to 900 on each shot.
                if (this.world.spawnClock > 1900) {
                    this.world.spawnClock = 900;
                }

                spawned.tryStep();
                this.game.projectileFired = true;
        }
    }

    // ========================================================================
    // === attackNeighbour
    // Melee hit on the sprite one step ahead, if it is on the other side.
    // Damage depends on how the victim faces:
    //   - same direction as the attacker (hit from behind) → 101
    //   - facing the attacker → 12
    //   - sideways → 24
    // ========================================================================
    private void attackNeighbour(long dt) {
        this.world.getNeighbour(this.unit.tile, this.direction, this.cellScratch);
        GameSprite victim = GameSprite.spriteRegistry.findActiveEntity(this.cellScratch);
        if (victim == null) { return; }
        if (victim.controller == null) { return; }

        // same side or inactive target: skip
        if (victim.controller.isEnemy == this.isEnemy) {
            return;
        }
        if (victim.active) {
            return;
        }

        // The damage depends on the victim's facing: facing away (same direction as the attacker)
        // takes 101, facing the attacker takes 12, sideways takes 24.
        if (victim.controller.direction == this.direction) {
            victim.takeDamage(101);
        } else if (victim.controller.direction == this.world.opposite(this.direction)) {
            victim.takeDamage(12);
        } else {
            victim.takeDamage(24);
        }
    }

    // ========================================================================
    // === onTick
    // Main per-tick entry: runs update, then interactions, slot actions,
    // the delayed event and (for waiting AI units) the state machine.
    // ========================================================================
    public void onTick(long dt) {
        // run movement/path logic first
        update(dt);

        // update can end in reset or removal, so this is checked again before further use.
        if (this.unit == null) {
            return;
        }
        if (this.unit.health <= 0) {
            return; // dead — skip interaction and slot processing
        }

        triggerAction(dt);
        // The interaction request lasts one tick only and is cleared whether or not it was
        // handled.
        this.phase = -1;
        useSlotAction(dt);

        // delayed event 67, counted down only while no message box is showing
        if (this.cooldown > 0 && !this.game.messageBox.isShown()) {
            // Counted in ticks, not milliseconds. The value 2 set by onEnemyKilled fires the event
            // two unpaused ticks later.
            this.cooldown--;
            if (this.cooldown == 0) {
                this.game.triggerEvent(1, 67);
            }
        }

        // The state machine only runs when both waiting and isEnemy are set.
        if (this.waiting && this.isEnemy) {
            think();
        }
    }

    // ========================================================================
    // === think
    // State machine step. In the idle state (0) it picks a target and queues
    // messages to turn, switch slot, move or attack; then it handles the
    // next message and polls the current state.
    // ========================================================================
    public void think() {
        if (this.state == 0) {
            // first choice: a suitable sprite in the vision cone
            if (this.currentTarget == null) {
                findVisibleUnits(this.visibleUnits);
                this.currentTarget = pickTarget(this.visibleUnits);
            }

            // fall back to the player when within 2 cells
            if (this.currentTarget == null
                    && this.game.distance(this.unit.tile, this.game.player.tile) <= 2) {
                this.currentTarget = this.game.player;
            }

            if (this.currentTarget != null) {
                if (this.currentTarget.health > 0) {
                    if (canReach(this.unit.tile, this.currentTarget)) {
                        // Turning is checked before the slot change, and only one of the two is
                        // queued per tick; engaging waits until both match.
                        if (retargetIfNeeded(this.currentTarget) || shouldRegroup()) {
                            // a turn or a slot change was queued first
                        } else {
                            engage(this.currentTarget);
                        }
                    } else if (this.game.distance(this.unit.tile, this.currentTarget.tile) < 15) {
                        // not reachable but nearby: walk to an attack cell
                        if (findAttackCell(this.currentTarget, this.attackCell)
                                && (this.attackCell[0] != this.unit.tile[0]
                                    || this.attackCell[1] != this.unit.tile[1])) {
                            // A move is queued each idle tick until handled; the queue limit of 13
                            // keeps repeats bounded.
                            pushMessage(1, this.attackCell);
                        }
                    } else {
                        this.currentTarget = null; // too far, forget
                    }
                } else {
                    this.currentTarget = null; // dead, forget
                }
            }
        }

        handleMessage();
        handleWait();
    }

    // ========================================================================
    // === pickTarget
    // Return the first candidate of kind 1 whose controller's isEnemy differs
    // from this one's and that isBeatable. Stops path following for path
    // modes 0..2; path modes 3 and 4 pick no target.
    // ========================================================================
    private GameSprite pickTarget(GameSprite[] cands) {
        if (cands == null || cands.length <= 0) {
            return null;
        }
        int i = 0;
        while (i < cands.length) {
            // Candidates are tested in buffer order and the first match wins, not the nearest.
            if (cands[i] == null) {
                i++;
            } else if (cands[i].kind != 1) {
                i++;
            } else if (cands[i].controller.isEnemy == this.isEnemy) {
                i++; // same side
            } else if (!isBeatable(cands[i])) {
                i++;
            } else {
                // Paths of mode 3 or 4 suppress target picking, even when there is a valid
                // candidate.
                switch (getPathType()) {
                    case 0:
                    case 1:
                    case 2:
                        stopPathing();
                        break;
                    case 3:
                    case 4:
                        return null;
                }
                return cands[i];
            }
        }
        return null;
    }

    // ========================================================================
    // === handleMessage
    // In the idle state, pop the next queued message and act on it:
    // 1 move, 2 attack, 3 wait, 4 turn, 5 select slot.
    // ========================================================================
    private void handleMessage() {
        if (this.state == 0) {
            int[] msg = popMessage();
            if (msg != null) {
                switch (msg[0]) {
                    case 1: { // move to the given cell
                        if (this.unit.tile[0] == msg[1] && this.unit.tile[1] == msg[2]) {
                            setState(0);
                        } else {
                            this.firstEngage = true;
                            int[] dest = new int[]{msg[1], msg[2]};
                            // A move that cannot be planned returns to idle. A successful one sets
                            // state 4, so further messages wait until the path ends.
                            if (!canMoveTo(dest, 3, false)) {
                                setState(0);
                            }
                        }
                        break;
                    }
                    case 2: { // attack
                        if (this.currentTarget == null) {
                            setState(0);
                        } else {
                            GameSprite t = GameSprite.spriteRegistry.findById(msg[1]);
                            if (t == null) {
                                setState(0);
                            } else if (!canReach(this.unit.tile, this.currentTarget)) {
                                setState(0);
                            } else if (directionTo(t) != this.direction) {
                                setState(0);
                            } else {
                                this.currentTarget = t;
                                setState(5);
                                // The shot is requested here and fired by useSlotAction on the
                                // next tick; state 5 then sees attackReady at 0.
                                this.attackReady = 1;
                            }
                        }
                        break;
                    }
                    case 3: // wait for the given number of ms
                        this.lastMoveTime = System.currentTimeMillis() + msg[1];
                        setState(6);
                        break;
                    case 4: { // face toward target
                        GameSprite t2 = GameSprite.spriteRegistry.findById(msg[1]);
                        if (t2 == null) {
                            setState(0);
                        } else if (!canReach(this.unit.tile, t2)) {
                            setState(0);
                        } else {
                            setDirection(directionTo(t2));
                            setState(0);
                        }
                        break;
                    }
                    case 5: // select a specific slot
                        this.slotIndex = (byte) msg[1];
                        setState(0);
                        break;
                }
            }
        }
    }

    // ========================================================================
    // === handleWait
    // Polls the states that last more than one tick: 5 (after an attack)
    // and 6 (waiting).
    // ========================================================================
    private void handleWait() {
        switch (this.state) {
            case 5: { // attack issued
                // attackReady 0 means the shot was consumed. The target is then re-engaged from
                // the current cell or approached again.
                if (this.attackReady == 0) {
                    if (this.currentTarget == null || this.currentTarget.health <= 0) {
                        setState(0);
                    } else if (!findAttackCell(this.currentTarget, this.cellB)) {
                        setState(0);
                    } else if (this.unit.hitTest(this.cellB)) {
                        engage(this.currentTarget); // lined up
                    } else {
                        pushMessage(1, this.cellB);
                        setState(0);
                    }
                } else {
                    setState(0);
                }
                break;
            }
            case 6: // waiting until lastMoveTime
                // The subtraction form keeps the comparison correct even for large clock values.
                if (this.lastMoveTime - System.currentTimeMillis() <= 0) {
                    setState(0);
                }
                break;
        }
    }

    // ========================================================================
    // === directionTo
    // Return which horizontal/vertical axis dominates the delta from this
    // unit's tile to target, then resolve the delta sign to a facing index.
    // ========================================================================
    private int directionTo(GameSprite target) {
        this.world.delta(this.unit.tile, target.tile, this.dirDelta);

        int axis = 1;
        // Ties go to the vertical axis. An all-zero delta returns 0 (up).
        if (Math.abs(this.dirDelta[0]) > Math.abs(this.dirDelta[1])) {
            axis = 0;
        }

        if (this.dirDelta[axis] != 0) {
            if (this.dirDelta[axis] > 0) {
                // Facing indices used here: 0 up, 1 right, 2 left, 3 down.
                return axis == 0 ? 1 : 3;
            }
            return axis == 0 ? 2 : 0;
        }
        return 0;
    }

    // ========================================================================
    // === findAttackCell
    // Orders the four directions around the target as: closest, second
    // closest, opposite of closest, opposite of second. For each, scans from
    // minRange inward to `extra`, then from minRange outward below maxRange,
    // and returns the first cell that is on the map, walkable and has a clear
    // line to the target.
    // ========================================================================
    private boolean findAttackCell(GameSprite target, int[] result) {
        int farStep = -1;
        int offset = 0;
        // Column 3 of the item table holds range in tenths. A value of 40 gives minRange 4 and
        // maxRange 8.
        int minRange = this.game.itemStats[this.slots[this.slotIndex][0]][3] / 10;
        int maxRange = this.game.itemStats[this.slots[this.slotIndex][0]][3] / 5;
        int extra = 1;                        // nearest step tried when scanning inward

        // Melee (type 0) only attacks from the adjacent cell.
        if (this.slots[this.slotIndex][0] == 0) {
            minRange = 1;
            maxRange = 1;
        }
        if (this.slots[this.slotIndex][0] == 4) {
            extra = 2;
        }

        int primaryDist = Integer.MAX_VALUE;
        int secondaryDist = Integer.MAX_VALUE;
        int primaryDir = 0;
        int secondaryDir = 0;

        int i = 0;
        while (i < 4) {
            this.world.offsetCell(target.tile, i, minRange, this.probeCell);
            int dist = this.world.distance(this.unit.tile, this.probeCell);
            // Strict less-than keeps the lowest index on ties. If only one direction exists, the
            // secondary stays at 0 and may equal the primary.
            if (dist < primaryDist) {
                primaryDist = dist;
                primaryDir = i;
            }
            i++;
        }
        i = 0;
        while (i < 4) {
            if (i != primaryDir) {
                this.world.offsetCell(target.tile, i, minRange, this.probeCell);
                int dist = this.world.distance(this.unit.tile, this.probeCell);
                if (dist < secondaryDist) {
                    secondaryDist = dist;
                    secondaryDir = i;
                }
            }
            i++;
        }

        this.probeOrder[0] = primaryDir;
        this.probeOrder[1] = secondaryDir;
        this.probeOrder[2] = this.world.opposite(primaryDir);
        this.probeOrder[3] = this.world.opposite(secondaryDir);

        i = 0;
        while (i < this.probeOrder.length) {
            int step = minRange;
            // Nearer cells are tried first, down to extra. Type 4 never stands adjacent (extra 2).
            while (step >= extra) {
                this.world.offsetCell(target.tile, this.probeOrder[i], step, this.probeCell);
                if (this.world.tileMap.isInside(this.probeCell)
                        && this.world.tileMap.isWalkable(this.probeCell[0], this.probeCell[1])
                        && target.controller.hasClearPath(this.probeCell)) {
                    result[0] = this.probeCell[0];
                    result[1] = this.probeCell[1];
                    return true;
                }
                step--;
            }

            step = minRange;
            // maxRange is exclusive. With melee, minRange and maxRange are both 1, so this loop is
            // empty.
            while (step < maxRange) {
                this.world.offsetCell(target.tile, this.probeOrder[i], step, this.probeCell);
                if (this.world.tileMap.isInside(this.probeCell)
                        && this.world.tileMap.isWalkable(this.probeCell[0], this.probeCell[1])
                        && target.controller.hasClearPath(this.probeCell)) {
                    result[0] = this.probeCell[0];
                    result[1] = this.probeCell[1];
                    return true;
                }
                step++;
            }
            i++;
        }
        return false;
    }

    // ========================================================================
    // === findSlotFor
    // Returns the row of the owned slot whose type comes last in
    // slotPriority (the last such row), or -1 if none is owned.
    // ========================================================================
    private int findSlotFor(GameSprite target) {
        int idx = -1;
        int p = 0;
        // Later entries of slotPriority override earlier ones. Priority order is 0 < 5 < 4 < 3 < 1
        // < 2, and among rows of the same type the highest row wins.
        while (p < slotPriority.length) {
            int r = 0;
            while (r < this.slots.length) {
                if (this.slots[r][0] == slotPriority[p]) {
                    idx = r;
                }
                r++;
            }
            p++;
        }
        return idx;
    }

    // ========================================================================
    // === isBeatable
    // True if the target is alive and has less than ten times this unit's
    // health.
    // ========================================================================
    private boolean isBeatable(GameSprite target) {
        if (target.health <= 0) {
            return false;
        }
        // A target with ten times this unit's health or more is skipped. At health 10, a
        // 100-health target is ignored.
        if (target.health >= 10 * this.unit.health) {
            return false;
        }
        return true;
    }

    // ========================================================================
    // === onPassby
    // With isEnemy set, turn to face a passing sprite of kind 4, or the
    // player. The event is always passed on to onContact.
    // ========================================================================
    public void onPassby(GameSprite other) {
        if (this.isEnemy) {
            if (other.kind == 4) {
                setDirection(this.world.opposite(other.facing));
            }
            if (other.kind == 1 && other == this.world.player) {
                setDirection(this.world.opposite(other.facing));
            }
        }
        onContact(other);
    }

    // ========================================================================
    // === onEnemyKilled
    // Returns at once with isEnemy set. Otherwise counts a hit via
    // gainProgress, starts the delayed event for spawnId 0 and resets the
    // alert timer.
    // ========================================================================
    public void onEnemyKilled() {
        if (this.isEnemy) {
            return;
        }
        gainProgress(0);
        if (this.unit.spawnId == 0) {
            this.cooldown = 2;
        }
        this.lastAlertTime = 0;
    }

    // ========================================================================
    // === onRangeWarning
    // Returns at once with isEnemy set. Otherwise, if the other sprite has
    // more than half its max health, trigger an event for this spawnId at
    // most once every 8 seconds.
    // ========================================================================
    public void onRangeWarning(GameSprite other) {
        if (this.isEnemy) {
            return;
        }
        // Alerts are throttled to one every 8000 ms per unit; onEnemyKilled resets lastAlertTime so
        // the next warning can fire at once.
        if (other.health > other.maxHealth / 2
                && System.currentTimeMillis() - this.lastAlertTime > 8000L) {
            this.lastAlertTime = System.currentTimeMillis();
            switch (this.unit.spawnId) {
                case 1:
                    this.game.triggerEvent(1, 64);
                    break;
                case 2:
                    this.game.triggerEvent(1, 68);
                    break;
            }
        }
    }

    // ========================================================================
    // === moveTo
    // High-level move command: compute a route, commit the path, lock the
    // destination, switch to state 4 and start pathing. Returns false if the
    // destination is not walkable or no route was found.
    // ========================================================================
    public boolean moveTo(int[] dest, int available, boolean avoidObstacles) {
        // Arriving at the current tile counts as success without changing path or state.
        if (dest[0] == this.unit.tile[0]
                && dest[1] == this.unit.tile[1]) {
            return true;
        }
        if (!this.world.tileMap.isWalkable(dest[0], dest[1])) {
            return false;
        }
        short[][] route = planRoute(this.unit.tile, dest, avoidObstacles);
        if (route == null) {
            return false;
        }
        setPath(route);
        this.lockedCell[0] = dest[0];
        this.lockedCell[1] = dest[1];
        setState(4);
        startPathing();
        return true;
    }

    // ========================================================================
    // === planRoute
    // Runs the shared path finder (one search at a time) and turns its cell
    // list into a path: row 0 is the start cell with mode 3, every further
    // row is one step in one direction.
    // ========================================================================
    public short[][] planRoute(int[] start, int[] end, boolean avoidObstacles) {
        // Concurrent callers get null (no route) rather than waiting.
        if (busyLock) {
            return null;
        }

        busyLock = true;
        // Coordinates are narrowed to byte, so maps wider than 127 cells would wrap here.
        pathFinder.findPath(
                (byte) start[0], (byte) start[1],
                (byte) end[0], (byte) end[1],
                this.game, avoidObstacles);
        // busyLock stays set if findPath throws; reset is the only other place that clears it.
        busyLock = false;

        if (pathFinder.done) {
            short[][] steps = new short[pathFinder.pathX.length + 1][2];
            int lastDir = 0;
            // Mode 3 makes the path finish and clear itself when its end is reached.
            steps[0] = new short[]{(short) start[0], (short) start[1], 3};
            this.routeCell[0] = start[0];
            this.routeCell[1] = start[1];

            int i = steps.length - 1;
            while (i > 0) {
                this.pathPoint[0] = pathFinder.pathX[i - 1];
                this.pathPoint[1] = pathFinder.pathY[i - 1];
                this.game.delta(this.routeCell, this.pathPoint, this.stepDelta);
                this.routeCell[0] = this.pathPoint[0];
                this.routeCell[1] = this.pathPoint[1];

                if (this.stepDelta[0] < 0) {
                    lastDir = 2;
                } else if (this.stepDelta[0] > 0) {
                    lastDir = 1;
                } else if (this.stepDelta[1] < 0) {
                    lastDir = 0;
                } else if (this.stepDelta[1] > 0) {
                    lastDir = 3;
                }

                // the finder's list runs from the end back to the start
                steps[steps.length - i][0] = 1;
                steps[steps.length - i][1] = (short) lastDir;
                i--;
            }
            return steps;
        }
        return null;
    }

    // ========================================================================
    // === traceLine
    // March from `start` toward `end` in screen space, writing up to
    // cells.length distinct map cells. Returns the count of cells written,
    // or -1 if start and end are the same cell.
    // ========================================================================
    public int traceLine(int[] start, int[] end, int[][] cells) {
        this.world.delta(start, end, this.lineDelta);
        if (this.lineDelta[0] == 0 && this.lineDelta[1] == 0) {
            return -1; // same cell, no line
        }

        // The summed and differenced deltas put the grid delta on the screen's diagonal axes,
        // where the test below chooses the dominant one.
        this.lineSlope[0] = this.lineDelta[1] + this.lineDelta[0];
        this.lineSlope[1] = this.lineDelta[1] - this.lineDelta[0];

        this.world.tileToScreen(start, this.lineFrom);
        this.world.tileToScreen(end, this.lineTo);

        // pick drawing axis based on slope magnitude
        int axis = Math.abs(this.lineSlope[0]) >= Math.abs(this.lineSlope[1]) ? 0 : 1;
        int step = this.lineFrom[axis] > this.lineTo[axis] ? -1 : 1;

        this.lineFrom[0] += Game.tileWidth >> 1;
        this.lineFrom[1] -= Game.tileHeight;
        this.lineTo[0] += Game.tileWidth >> 1;
        this.lineTo[1] -= Game.tileHeight;

        int index = 0;
        int iter = this.lineFrom[axis];
        // No cell is written yet, so none of an earlier line is skipped as a repeat.
        this.lastTraced[0] = -1;
        this.lastTraced[1] = -1;
        while (true) {
            if (iter == this.lineTo[axis]) {
                return index;
            }
            // The march advances two screen units per iteration; the exit test is exact equality,
            // and the check after each written cell catches overshoots.
            iter += step * 2;

            int fx, fy;   // offsets from the start point along each axis
            if (axis == 0) {
                fx = iter - this.lineFrom[axis];
                // Along axis 0 the slope term is halved, matching the 2:1 tile shape. The
                // lineSlope[0] divisor cannot be zero here because axis 0 is only chosen when its
                // magnitude is at least lineSlope[1]'s and the delta is non-zero.
                fy = fx * this.lineSlope[1] / this.lineSlope[0] / 2;
            } else {
                fy = iter - this.lineFrom[axis];
                fx = fy * this.lineSlope[0] / this.lineSlope[1];
            }

            this.tracePoint[0] = this.lineFrom[0] + fx;
            this.tracePoint[1] = this.lineFrom[1] + fy;
            this.world.positionToTile(this.tracePoint, this.traceCell);

            if (this.traceCell[0] < 0 || this.traceCell[1] < 0
                    || this.traceCell[0] >= this.world.mapWidth
                    || this.traceCell[1] >= this.world.mapHeight) {
                // off-grid: skip this step
            } else if (this.traceCell[0] == this.lastTraced[0]
                    && this.traceCell[1] == this.lastTraced[1]) {
                // same cell as the last one written: skip
            } else {
                cells[index][0] = this.traceCell[0];
                cells[index][1] = this.traceCell[1];
                this.lastTraced[0] = this.traceCell[0];
                this.lastTraced[1] = this.traceCell[1];
                index++;
                if (index >= cells.length) {
                    return index;
                }
                if (step < 0 ? iter <= this.lineTo[axis] : iter >= this.lineTo[axis]) {
                    return index;
                }
            }
        }
    }

    // ========================================================================
    // === canMoveTo
    // Try moving; returns true on success.
    // ========================================================================
    public boolean canMoveTo(int[] dest, int available, boolean avoidObstacles) {
        if (moveTo(dest, available, avoidObstacles)) {
            return true;
        }
        return false;
    }

    // ========================================================================
    // === finish
    // Notify completion (onIdle + return to idle state).
    // ========================================================================
    public void finish() {
        onIdle();
        setState(0);
    }

    // ========================================================================
    // === pushMessage
    // Enqueue a message packet: [type, payload…]. Dropped if queue is > 12 deep.
    // ========================================================================
    protected void pushMessage(int type, int[] payload) {
        // Above 12 queued packets new ones are dropped, so at most 13 remain.
        if (this.messages.size() > 12) {
            return;
        }
        int[] packet = new int[payload.length + 1];
        packet[0] = type;
        int i = 1;
        while (i <= payload.length) {
            packet[i] = payload[i - 1];
            i++;
        }
        this.messages.addElement(packet);
    }

    // ========================================================================
    // === clearMessages
    // Empty the message queue.
    // ========================================================================
    protected void clearMessages() {
        this.messages.removeAllElements();
    }

    // ========================================================================
    // === popMessage
    // Remove and return the front message, or null if the queue is empty.
    // ========================================================================
    protected int[] popMessage() {
        if (this.messages.isEmpty()) {
            return null;
        }
        int[] front = (int[]) this.messages.firstElement();
        this.messages.removeElementAt(0);
        return front;
    }

    // ========================================================================
    // === followPath
    // Plans a fresh route to the end of the loaded path; if that fails, the
    // path is dropped and the unit goes idle. Exceptions are ignored.
    // ========================================================================
    protected void followPath() {
        try {
            if (this.path != null) {
                // Replanning targets the path's final cell, not the current leg, and needs a
                // non-null path.
                projectPath(this.path, this.pathEnd);
                if (!canMoveTo(this.pathEnd, 0, true)) {
                    clearTarget();
                    setState(0);
                }
            }
        } catch (Exception e) {
        }
    }

    // ========================================================================
    // === decideAction
    // If the current target is in reach, drop queued messages, go idle, turn
    // toward or engage it and return 3 (stop). Otherwise evaluate the cell
    // ahead.
    // ========================================================================
    protected int decideAction(int direction) {
        // Being in reach wins over pathing: pending messages are discarded so stale moves do not
        // follow.
        if (this.currentTarget != null && canReach(this.unit.tile, this.currentTarget)) {
            clearMessages();
            setState(0);
            if (!retargetIfNeeded(this.currentTarget)) {
                engage(this.currentTarget);
            }
            return 3;
        }
        return evaluateCell(direction);
    }

    // ========================================================================
    // === setState
    // Change the AI state.
    // ========================================================================
    public void setState(int newState) {
        if (this.state != newState) {
            this.state = newState;
        }
    }

    // ========================================================================
    // === isInsideCone
    // Check whether a cell is inside this unit's vision cone for its current
    // direction: up to 6 cells ahead, sideways offset at most the forward
    // distance + 1.
    //   0: -6 <= dy <= 0, |dx| <= |dy|+1
    //   1:  0 <= dx <= 6, |dy| <= |dx|+1
    //   2: -6 <= dx <= 0, |dy| <= |dx|+1
    //   3:  0 <= dy <= 6, |dx| <= |dy|+1
    // ========================================================================
    public boolean isInsideCone(int[] cell) {
        this.world.delta(this.unit.tile, cell, this.validDelta);

        switch (this.direction) {
            case 0: // up
                if (this.validDelta[1] > 0) return false;
                if (this.validDelta[1] < -6) return false;
                // The cone widens by one per row. At distance 0 it covers |dx| <= 1; at distance 6
                // it covers |dx| <= 7.
                if (Math.abs(this.validDelta[0]) > Math.abs(this.validDelta[1]) + 1) return false;
                break;
            case 1: // right
                if (this.validDelta[0] < 0) return false;
                if (this.validDelta[0] > 6) return false;
                if (Math.abs(this.validDelta[1]) > Math.abs(this.validDelta[0]) + 1) return false;
                break;
            case 2: // left
                if (this.validDelta[0] > 0) return false;
                if (this.validDelta[0] < -6) return false;
                if (Math.abs(this.validDelta[1]) > Math.abs(this.validDelta[0]) + 1) return false;
                break;
            case 3: // down
                if (this.validDelta[1] < 0) return false;
                if (this.validDelta[1] > 6) return false;
                if (Math.abs(this.validDelta[0]) > Math.abs(this.validDelta[1]) + 1) return false;
                break;
        }
        return true;
    }

    // ========================================================================
    // === hasClearPath
    // Trace a line to `target` and check none of the traced cells is a
    // blocker (terrain class 0/1). Checking stops at the first cell that is
    // not on the map.
    // ========================================================================
    public boolean hasClearPath(int[] target) {
        if (target == null) {
            return false;
        }

        int traceCount;
        // Up to 12 traced cells are checked; farther ones are not examined. Tracing to one's own
        // tile gives -1 and counts as blocked.
        if ((traceCount = traceLine(this.unit.tile, target, this.tracedCells)) <= 0) {
            return false;
        }

        int i = 0;
        while (i < traceCount && this.tracedCells[i] != null
                && this.world.tileMap.isInside(this.tracedCells[i])) {
            int cellType = this.world.tileMap.getTileId(
                    this.tracedCells[i][0], this.tracedCells[i][1]);
            // Terrain 0 and ids outside the class table are never blockers.
            if (cellType > 0 && cellType < this.game.terrainClasses[this.game.terrainSet].length) {
                switch (this.game.terrainClasses[this.game.terrainSet][cellType]) {
                    case 0:
                    case 1:
                        return false; // blocked
                }
            }
            i++;
        }
        return true;
    }

    // ========================================================================
    // === canReach
    // Axis-aligned target (one component zero) and exactly adjacent — direct.
    // Otherwise fall back to the trace-line path test.
    // ========================================================================
    public boolean canReach(int[] sub, GameSprite target) {
        this.world.delta(sub, target.tile, this.pairDelta);
        if (this.pairDelta[0] != 0 && this.pairDelta[1] != 0) {
            return false; // not axis-aligned
        }
        // Only +1 offsets short-circuit; -1 neighbours and the same tile fall through to the line
        // test.
        if ((this.pairDelta[0] == 0 && this.pairDelta[1] == 1)
                || (this.pairDelta[0] == 1 && this.pairDelta[1] == 0)) {
            return true;
        }
        return hasClearPath(target.tile);
    }

    // ========================================================================
    // === computeBounds
    // Write the rectangle spanned by `corner` and this unit's tile as
    // [lo0,lo1,hi0,hi1].
    // ========================================================================
    public void computeBounds(int[] corner, int[] bounds) {
        bounds[0] = Math.min(corner[0], this.unit.tile[0]);
        bounds[1] = Math.min(corner[1], this.unit.tile[1]);
        bounds[2] = Math.max(corner[0], this.unit.tile[0]);
        bounds[3] = Math.max(corner[1], this.unit.tile[1]);
    }

    // ========================================================================
    // === getSearchBounds
    // Rectangle between this unit's tile and the cell 6 steps in `direction`.
    // ========================================================================
    public void getSearchBounds(int direction, int[] bounds) {
        this.world.offsetCell(this.unit.tile, direction, 6, this.boundsTmp);
        computeBounds(this.boundsTmp, bounds);
    }

    // ========================================================================
    // === findVisibleUnits
    // Collect the other sprites of kind 1 inside the search rectangle and
    // vision cone that have a clear line from this unit. Unused entries of
    // `out` are set to null.
    // ========================================================================
    public GameSprite[] findVisibleUnits(GameSprite[] out) {
        getSearchBounds(this.direction, this.searchBounds);

        int idx = 0;
        Enumeration en = GameSprite.spriteRegistry.getEntities().elements();
        while (en.hasMoreElements()) {
            GameSprite e = (GameSprite) en.nextElement();

            if (e.kind != 1) {
                continue;
            }
            if (e == this.unit) {
                continue;
            }
            // The search rectangle comes from a 6-step offset in the facing direction and the cone
            // refines it, so sprites behind the unit are never collected.
            if (e.tile[0] < this.searchBounds[0] || e.tile[1] < this.searchBounds[1]) {
                continue;
            }
            if (e.tile[0] > this.searchBounds[2] || e.tile[1] > this.searchBounds[3]) {
                continue;
            }
            if (!isInsideCone(e.tile)) {
                continue;
            }
            if (!hasClearPath(e.tile)) {
                continue;
            }
            // out is written without a bound check; visibleUnits holds 10.
            out[idx++] = e;
        }

        int k = idx;
        while (k < out.length) {
            out[k] = null;
            k++;
        }
        return out;
    }

    // ========================================================================
    // === claimTiles
    // On terrain class 4, move the unit onto the camp's cell or the first
    // free neighbour of it and notify the game; if the first five
    // neighbours are taken too, stop here. Then, unless isEnemy is set,
    // reveal every unrevealed cell in the vision cone.
    // ========================================================================
    public void claimTiles() {
        int cellType = this.game.tileMap.getTileId(this.unit.tile[0], this.unit.tile[1]);

        if (this.game.terrainClasses[this.game.terrainSet][cellType] == 4) {
            int obj = this.game.findCamp(this.unit.tile);
            if (obj != -1) {
                this.game.getCampCell(obj, this.tileTmp);
                this.originTile[0] = this.tileTmp[0];
                this.originTile[1] = this.tileTmp[1];
                int radius = 0;
                GameSprite occupant;
                do {
                    occupant = GameSprite.spriteRegistry.findActiveEntity(this.tileTmp);
                    if (occupant == null) {
                        this.unit.moveTo(this.tileTmp);
                    } else {
                        // Cells around the camp are tried for radius 0..3; when radius reaches 5
                        // claiming stops and the reveal below is skipped too.
                        this.game.getNeighbour(this.originTile, radius++, this.tileTmp);
                        if (radius == 5) {
                            return;
                        }
                    }
                } while (occupant != null);
                this.game.onCampEntered(true);
            }
        }

        if (!this.isEnemy) {
            getSearchBounds(this.direction, this.tileBounds);

            int ty = this.tileBounds[1];
            // Bounds are inclusive: the rectangle is one cell wide along the facing line.
            while (ty <= this.tileBounds[3]) {
                int tx = this.tileBounds[0];
                while (tx <= this.tileBounds[2]) {
                    if (tx >= 0 && ty >= 0
                            && tx < this.world.mapWidth && ty < this.world.mapHeight) {
                        this.tileTmp[0] = tx;
                        this.tileTmp[1] = ty;
                        if (!this.world.tileMap.isLit(tx, ty)
                                && isInsideCone(this.tileTmp)) {
                            this.world.tileMap.setLit(tx, ty, true);
                            this.game.onCellRevealed(tx, ty);
                        }
                    }
                    tx++;
                }
                ty++;
            }
        }
    }

    // ========================================================================
    // === retargetIfNeeded
    // If the unit does not face the target, queue a turn message for the
    // current target. Returns true if a message was queued.
    // ========================================================================
    private final boolean retargetIfNeeded(GameSprite target) {
        if (directionTo(target) != this.direction) {
            // The message carries the current target's id, which findById looks up.
            pushMessage(4, new int[]{this.currentTarget.id});
            return true;
        }
        return false;
    }

    // ========================================================================
    // === shouldRegroup
    // If the highest-priority slot differs from the active slot, queue a
    // slot change.
    // ========================================================================
    private final boolean shouldRegroup() {
        int slot = findSlotFor(this.currentTarget);
        if (this.slotIndex != slot) {
            pushMessage(5, new int[]{slot});
            return true;
        }
        return false;
    }

    // ========================================================================
    // === engage
    // On first engage queue a 400 ms wait, then queue an attack on the
    // target's id.
    // ========================================================================
    private final boolean engage(GameSprite target) {
        if (this.firstEngage) {
            // The wait is queued before the attack, so the first attack after a move is delayed by
            // 400 ms.
            pushMessage(3, new int[]{400});
            this.firstEngage = false;
        }
        pushMessage(2, new int[]{target.id});
        return true;
    }

    // ========================================================================
    // === onTile
    // Called after entering a tile. Does nothing with isEnemy set; otherwise
    // checks for a trigger and picks up the tile's pickup, if any.
    // ========================================================================
    protected void onTile() {
        if (this.isEnemy) {
            return;
        }

        checkTrigger();

        int tileType = this.game.tileMap.getPickup(this.unit.tile[0], this.unit.tile[1]);
        if (tileType != -1) {
            switch (tileType) {
                case 0: scoreTile(); break;
                case 1: rest();      break;
                case 2: trap();      break;
                case 3: shield();    break;
            }
            // The pickup is removed even for an unknown type that no case handles.
            this.game.removePickup(this.unit.tile[0], this.unit.tile[1]);
        }
    }

    // ========================================================================
    // === scoreTile
    // Add 10 charges to slot type 5, or add that slot if missing. Sets the
    // game's pickup flag.
    // ========================================================================
    private void scoreTile() {
        // An existing type-5 slot gets 10 more charges; otherwise a slot is added with item-table
        // charges (the 10 is ignored).
        if (!boostSlot(5, 10)) {
            enableSlot(5, 10);
        }
        this.game.pickupTaken = true;
    }

    // ========================================================================
    // === rest
    // Restore 50 health and set the game's pickup flag.
    // ========================================================================
    private void rest() {
        this.unit.heal(50);
        this.game.pickupTaken = true;
    }

    // ========================================================================
    // === trap
    // Add 10 charges to slot type 3 and set the game's pickup flag.
    // ========================================================================
    private void trap() {
        // Without a type-3 slot this pickup gives nothing but is still removed.
        boostSlot(3, 10);
        this.game.pickupTaken = true;
    }

    // ========================================================================
    // === shield
    // Add 10 charges to slot type 4 and set the game's pickup flag.
    // ========================================================================
    private void shield() {
        boostSlot(4, 10);
        this.game.pickupTaken = true;
    }
}
