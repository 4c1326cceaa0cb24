/*
 * Runs the game on a canvas with a fixed-period loop on its own thread. Each tick takes the key
 * bits that keyPressed gathered, then either drives the mission (screen 1) or passes keys and time
 * to AgentScreen, and repaints. switchScreen passes screen numbers to both this class and
 * AgentScreen; screen 0 shows the menu List and screen 1 builds a mission. A mission loads a map
 * into TileMap, places sprites in EntityList and keeps a view rectangle that follows the lead
 * agent. That view is drawn into an off-screen picture from a tile cache, which a TileRenderer
 * thread fills under tileLock, while dirty rectangles limit what each paint draws again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The game canvas: the main menu, screen switching, key input and the loop that drives the agent
 * screens and the mission.
 */
public class Game extends Canvas implements Runnable, CommandListener {
    /**
     * The MIDlet: texts, records, sound and exit all go through it.
     */
    public Dice storage;
    public AgentScreen agentScreen;
    public List mainScreen;
    public Alert messageBox;

    // Fields the agent screens read and write
    public boolean readOnly = false;
    public boolean pendingSave = false;
    public int lastFocus = 0;
    public int[][] detailRows;
    public String hintText = "";
    public boolean smsBusy = false;
    public int screenBottom = 176;
    public static int missionResult = 0;          // 1 when the last mission was won
    public String toast;
    private long toastTime;

    /**
     * 0 is the main menu and 1 the mission; AgentScreen handles every other number.
     */
    int screen = 0;
    /**
     * paint shows a progress bar until this reaches 20.
     */
    int loadStep = 0;
    boolean stopped = false;
    int[] timers = { 50 };                          // timer 0 is the main loop's period
    private long keys = 0;                          // key bits pressed since the last tick
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Main menu entries by text id: new game, missions, agents; then music, effects (on or off), exit
    static final int[] MENU_TEXT_IDS = { 900, 901, 902 };

    public Game(Dice storage) {
        this.storage = storage;
        // Full screen makes getWidth and getHeight the whole display, and the mission view is
        // sized from them.
        setFullScreenMode(true);
        agentScreen = new AgentScreen(this, storage);
        messageBox = new Alert("", "", null, AlertType.INFO);
        // FOREVER keeps the alert up until the user closes it; tickMission checks isShown to learn
        // when it has closed.
        messageBox.setTimeout(Alert.FOREVER);
        mainScreen = new List(storage.getText(2), Choice.IMPLICIT);
        mainScreen.setCommandListener(this);
    }

    /**
     * Shows the loading progress while the agent screens load, then the main menu, and runs the
     * loop.
     */
    public void start() {
        // The canvas is shown first so that markStep can paint the progress bar at once.
        showDisplayable(this);
        markStep(1);
        // Loading and the loop run on a separate thread so startApp returns quickly.
        new Thread(this).start();
    }

    public void run() {
        // Resources load before the menu is built; the loop starts only after both.
        agentScreen.loadResources(false);
        fillMainScreen();
        switchScreen(0);
        long last = System.currentTimeMillis();
        while (!stopped) {
            long now = System.currentTimeMillis();
            long delta = now - last;
            last = now;
            long pressed;
            // The bits are taken and cleared under the same lock as keyPressed, so a key pressed
            // during a tick counts in the next tick and is not lost.
            synchronized (this) {
                pressed = keys;
                keys = 0;
            }
            try {
                if (screen == 1) {
                    tickMission(pressed, delta);
                } else {
                    if (screen == 0) {
                        agentScreen.importSmsAgents();    // nothing holds slot agentCount here
                    }
                    if (pressed != 0) {
                        agentScreen.handleInput(pressed);
                    }
                    agentScreen.tick(delta);
                }
            } catch (Exception e) {
                // An exception in one tick is printed and the loop carries on.
                e.printStackTrace();
            }
            repaint();
            try {
                // The loop sleeps for whatever is left of the period. With timers[0] at 50 and a
                // 20 ms tick it sleeps 30 ms; a tick longer than the period still sleeps 1 ms.
                Thread.sleep(Math.max(1, timers[0] - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    void fillMainScreen() {
        // The selection survives the rebuild, so after a toggle the cursor stays on the same
        // entry. On the first fill the list is empty and index 0 is used.
        int selected = mainScreen.size() > 0 ? mainScreen.getSelectedIndex() : 0;
        mainScreen.deleteAll();
        for (int i = 0; i < MENU_TEXT_IDS.length; i++) {
            mainScreen.append(storage.getText(MENU_TEXT_IDS[i]), null);
        }
        mainScreen.append(storage.getText(storage.musicEnabled ? 903 : 904), null);
        mainScreen.append(storage.getText(storage.sfxEnabled ? 905 : 906), null);
        mainScreen.append(storage.getText(907), null);
        mainScreen.setSelectedIndex(selected, true);
    }

    public void commandAction(Command command, Displayable displayable) {
        // The command itself is not checked; the selected index picks the action, and indexes
        // follow the append order in fillMainScreen: 0 to 2 the fixed entries, 3 music, 4 effects,
        // 5 exit.
        switch (mainScreen.getSelectedIndex()) {
            case 0:
                switchScreen(21);
                showDisplayable(this);
                break;
            case 1:
                // readOnly is set before the switch so the screen built for it sees replay mode;
                // resetFlags clears it.
                readOnly = true;
                switchScreen(6);
                showDisplayable(this);
                break;
            case 2:
                switchScreen(2);
                showDisplayable(this);
                break;
            case 3:
                storage.musicEnabled = !storage.musicEnabled;
                fillMainScreen();
                break;
            case 4:
                storage.sfxEnabled = !storage.sfxEnabled;
                fillMainScreen();
                break;
            case 5:
                storage.exit();
                break;
        }
    }

    public void switchScreen(int n) {
        // Every number reaches AgentScreen, but only 0 and 1 change what is shown here. For any
        // other screen the caller shows the canvas itself, as commandAction does.
        screen = n;
        agentScreen.setState(n);
        if (n == 0) {
            showDisplayable(mainScreen);
        } else if (n == 1) {
            // The mission is built before the canvas is shown, so the first paint finds the map
            // loaded.
            startMission();
            showDisplayable(this);
        }
    }

    // 1 shows the main menu, 2 the canvas; 10 and 11 follow a text box already shown
    public void navigate(int n) {
        switch (n) {
            // Any other value, 10 and 11 among them, changes nothing here.
            case 1:
                showDisplayable(mainScreen);
                break;
            case 2:
                showDisplayable(this);
                break;
        }
    }

    public void showDisplayable(Displayable d) {
        Display.getDisplay(storage).setCurrent(d);
    }

    public void showMessage(String s) {
        Alert alert = new Alert("", s, null, AlertType.INFO);
        // Unlike showStatus, which draws on the canvas, this shows a separate alert for three
        // seconds.
        alert.setTimeout(3000);
        showDisplayable(alert);
    }

    public void showStatus(String s) {
        toast = s;
        // A toastTime of 0 tells paint to start the two-second clock at the first draw, so the
        // toast lasts two seconds from when it appears and not from this call.
        toastTime = 0;
    }

    public void markStep(int n) {
        loadStep = n;
        repaint();
        // serviceRepaints forces the paint now, while the calling thread is still busy loading. It
        // is only called while the canvas is shown.
        if (isShown()) {
            serviceRepaints();
        }
    }

    public void setTimer(int i, int ms) {
        timers[i] = ms;
    }

    public void resetFlags() {
        readOnly = false;
        pendingSave = false;
    }

    public Image loadImage(int id) {
        try {
            // For example, id 0x80 gives "/_80.png". A missing image gives null.
            return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (loadStep < 20) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xE4EFFF);
            g.drawRect(16, getHeight() / 2, getWidth() - 33, 8);
            // With a width of 176 the bar is 143 pixels wide, and loadStep 1 fills 143 * 1 / 20 =
            // 7 of them.
            g.fillRect(16, getHeight() / 2, (getWidth() - 33) * loadStep / 20, 8);
            return;
        }
        if (screen == 1) {
            paintMission(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            agentScreen.paint(g);
        }
        // The toast is drawn over every screen. The clip is reset because the screen's own
        // painting may have narrowed it.
        if (toast != null) {
            if (toastTime == 0) {
                toastTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - toastTime > 2000) {
                toast = null;
                toastTime = 0;
                // An expired toast is cleared without being drawn.
                return;
            }
            g.setClip(0, 0, getWidth(), getHeight());
            g.setFont(font);
            g.setColor(0x181B21);
            g.fillRect(0, 140, getWidth(), font.getHeight() + 4);
            g.setColor(0xE4EFFF);
            g.drawString(toast, getWidth() / 2, 142, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Key bits: digit d is 1 << d, * 0x400, # 0x800, clear 0x2000, right soft 0x4000, left soft
    // 0x8000, LEFT 0x10000, RIGHT 0x20000, UP 0x40000, DOWN 0x80000, FIRE 0x100000
    protected void keyPressed(int keyCode) {
        long bit = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // For example, KEY_NUM5 gives 1 << 5 = 0x20. Bits are ORed into keys, so several
            // presses in one tick all count.
            bit = 1L << (keyCode - KEY_NUM0);
        } else if (keyCode == KEY_STAR) {
            bit = 0x400;
        } else if (keyCode == KEY_POUND) {
            bit = 0x800;
        } else if (keyCode == -8 || keyCode == 8) {
            bit = 0x2000;
        } else if (keyCode == -7) {
            bit = 0x4000;
        } else if (keyCode == -6) {
            bit = 0x8000;
        } else {
            try {
                switch (getGameAction(keyCode)) {
                    case LEFT:
                        bit = 0x10000;
                        break;
                    case RIGHT:
                        bit = 0x20000;
                        break;
                    case UP:
                        bit = 0x40000;
                        break;
                    case DOWN:
                        bit = 0x80000;
                        break;
                    case FIRE:
                        bit = 0x100000;
                        break;
                }
            } catch (Exception e) {
            }
        }
        synchronized (this) {
            keys |= bit;
        }
    }

    // ---------------------------------------------------------------------------------------
    // The mission (screen 1)
    // ---------------------------------------------------------------------------------------
    // A cell is a diamond tileWidth wide and 2 * tileHeight high; a cache tile is tileWidth by
    // tileHeight map pixels
    public static int tileWidth = 32;
    public static int tileHeight = 8;
    public static int stackStep = 2;              // pixels per height unit
    public static int bufferHeight = 48;
    public static int transparentColor = 0xFF00FF;
    public static int[] rankTable = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    /**
     * startMission reads the mission map into this.
     */
    public TileMap tileMap = new TileMap(this);
    public int mapWidth;
    public int mapHeight;
    public int terrainSet;
    // Terrain class by set and tile id: 0 and 1 block sight and feet, 2 floor, 3 console, 4 camp,
    // 5 exit
    public int[][] terrainClasses = { { 2, 0, 1, 3, 4, 5, 2 } };
    public EntityList entityList = new EntityList(this);
    public GameSprite player;
    public String[] dialogs = { "", "" };
    /**
     * Comes from the map and is set to 0 once the dialog has closed.
     */
    public int exitDialog;
    public boolean exitOpen;
    public boolean dialogShown;
    public int spawnClock;
    // By item type: charges, unused, projectile size, range in tenths of a cell, unused, unused,
    // cooldown in tens of ms
    public short[][] itemStats = {
        { 0, 0, 0, 10, 0, 0, 100 },
        { 0, 0, 3, 50, 0, 0, 60 },
        { 10, 0, 4, 80, 0, 0, 80 },
        { 5, 0, 6, 40, 1, 0, 120 },
        { 5, 0, 5, 30, 0, 0, 100 },
        { 10, 0, 3, 60, 0, 0, 80 },
        { 0, 0, 0, 0, 0, 0, 0 } };
    public int[] hitsPerRank = { 1, 1, 1, 2, 2, 2, 2, 2, 2, 2 };
    public int rank;
    public boolean progressLocked;
    /**
     * tickMission reads each of these flags, clears it, and turns it into a notice, a sound or a
     * full redraw.
     */
    public boolean needsRedraw;
    public boolean pickupTaken;
    public boolean projectileFired;
    public boolean progressChanged;
    public long progressTime;
    public boolean rankChanged;
    public long rankTime;

    // Per spawnId tables of the sprite kinds: depth offsets, a door spanning the next cell, the
    // cells a structure (kind 2) or door model (kind 6) covers
    public int[] spriteTypes = new int[10];
    public int[] spriteFlags = new int[10];
    public int[] attackRange = new int[10];
    public byte[][][] structureCells = { { { 0, 0 } }, { { 0, 0 }, { 1, 0 } } };
    public byte[][][] doorCells = { { { 0, 0 } } };

    // The view: map pixels shown, its last picture and the map rectangle to redraw
    public int[] viewBounds = new int[4];
    public boolean redrawAll;
    public int clipWidth;
    public int clipHeight;
    private Image viewImage;
    private Graphics viewGraphics;
    private int[] dirtyBounds = new int[4];
    private boolean dirty;

    // The tile cache TileRenderer fills
    public int[] tileGrid = { 0, 0 };
    public int[] tileOrigin = { 0, 0 };
    public Image[][] tileImages;
    public Graphics[][] tileGraphics;
    public boolean[][] tileDirty;
    public boolean[][] tileReady;
    /**
     * Guards the tile arrays, tileOrigin and redrawPending, which the renderer thread shares with
     * this class.
     */
    public Object tileLock = new Object();
    public boolean redrawPending;
    private TileRenderer tileRenderer;

    /**
     * Base sprite models by id, each read once per run.
     */
    private java.util.Hashtable models = new java.util.Hashtable();
    private Image[] terrainImages = new Image[7];
    private Image doorImage;
    private Image[] pickupImages = new Image[4];
    /**
     * A pool of six projectiles with ids 900 to 905, reused from one shot to the next.
     */
    private GameSprite[] projectiles = new GameSprite[6];
    /**
     * Ids of enemies waiting to return.
     */
    private Vector respawns = new Vector();
    private String notice;
    private long noticeTime;
    /**
     * Scratch cells reused to avoid allocation. Their contents last only until the next method
     * that uses them.
     */
    private int[] cellA = new int[2];
    private int[] cellB = new int[2];

    /**
     * Loads the map of mission lastFocus, creates its sprites with the lead agent of detailRows,
     * and centres the view on that agent.
     */
    void startMission() {
        try {
            tileMap.clearAll();
            // The map file is named by the mission's third field in upper-case hex: for example
            // 0x1A opens "/_1A.map". If the map fails to load, the method returns before any
            // sprite or view is built.
            tileMap.readExtendedData(Dice.readAll(getClass().getResourceAsStream("/_"
                    + Integer.toHexString(agentScreen.missions[lastFocus][2]).toUpperCase() + ".map")));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mapWidth = tileMap.getColumns();
        mapHeight = tileMap.getRows();
        terrainSet = tileMap.variant;
        exitDialog = tileMap.auxValue;
        dialogs[1] = storage.getText(910);
        exitOpen = false;
        dialogShown = false;
        progressLocked = readOnly;
        // Field 5 of the lead agent's row is its rank.
        rank = detailRows[0][5];
        respawns.removeAllElements();
        spawnClock = 0;
        for (int i = 0; i < terrainImages.length; i++) {
            // Terrain images are 0x80 to 0x86, the door 0x88 and the pickups 0x90 to 0x93.
            terrainImages[i] = loadImage(0x80 + i);
        }
        doorImage = loadImage(0x88);
        for (int i = 0; i < pickupImages.length; i++) {
            pickupImages[i] = loadImage(0x90 + i);
        }

        entityList.clear();
        tileMap.trackOccupancy = true;
        for (int n = 0; n < tileMap.spawns.length; n++) {
            spawn(n);
        }
        tileMap.trackOccupancy = false;
        cellA[0] = 0;
        cellA[1] = 0;
        for (int i = 0; i < projectiles.length; i++) {
            // The pool is built once per mission and not added to entityList. obtainProjectile
            // counts one as free while its id is absent from the list.
            projectiles[i] = new GameSprite(this, 0, centre(cellA), 900 + i, 4, null);
        }

        clipWidth = getWidth();
        clipHeight = getHeight();
        viewImage = Image.createImage(clipWidth, clipHeight);
        viewGraphics = viewImage.getGraphics();
        synchronized (tileLock) {
            // The grid is the view plus three tiles each way. On a 176 by 208 screen that gives
            // 176 / 32 + 3 = 8 columns and 208 / 8 + 3 = 29 rows.
            tileGrid[0] = clipWidth / tileWidth + 3;
            tileGrid[1] = clipHeight / tileHeight + 3;
            // New arrays are installed under the lock because the renderer thread reads them.
            tileImages = new Image[tileGrid[1]][tileGrid[0]];
            tileGraphics = new Graphics[tileGrid[1]][tileGrid[0]];
            tileDirty = new boolean[tileGrid[1]][tileGrid[0]];
            tileReady = new boolean[tileGrid[1]][tileGrid[0]];
            for (int y = 0; y < tileGrid[1]; y++) {
                for (int x = 0; x < tileGrid[0]; x++) {
                    tileImages[y][x] = Image.createImage(tileWidth, tileHeight);
                    tileGraphics[y][x] = tileImages[y][x].getGraphics();
                }
            }
        }
        // Each mission gets its own renderer thread; endLevel stops it.
        tileRenderer = new TileRenderer(this);
        new Thread(tileRenderer).start();
        // player stays null when the map has no type 0 spawn or that spawn failed. In that case
        // the view is never centred, and paintMission draws nothing.
        if (player != null) {
            player.controller.claimTiles();
            followPlayer(true);
        }
    }

    // A base model is read once; each sprite gets its own copy of its animation state
    private SpriteModel model(int id) throws java.io.IOException {
        // Only the first request reads the file. Each sprite then gets a copy, so animation state
        // is not shared.
        SpriteModel base = (SpriteModel) models.get(new Integer(id));
        if (base == null) {
            base = SpriteModel.load(this, id);
            models.put(new Integer(id), base);
        }
        return new SpriteModel(base);
    }

    // Map pixels of the cell's centre
    private int[] centre(int[] cell) {
        // With mapWidth 10, cell (0, 0) has its corner at (0, 80) and its centre at (16, 72).
        int[] point = new int[2];
        tileToScreen(cell, point);
        point[0] += tileWidth / 2;
        point[1] -= tileHeight;
        return point;
    }

    /**
     * Spawn n of the map: type 0 is the lead agent with the other selected agents beside it, 1 to
     * 9 an enemy of that spawnId, 10 and up a sprite of kind type / 10 and spawnId type % 10.
     */
    private GameSprite spawn(int n) {
        int[] cell = { tileMap.spawns[n][0], tileMap.spawns[n][1] };
        int type = tileMap.spawns[n][2];
        try {
            if (type == 0) {
                // Fields of the lead's row as used here: 0 spawnId, 1 maxHealth, 2 level bonus, 3
                // speed level, 6 roster index, 8 kills, 9 health.
                int[] lead = detailRows[0];
                player = unit(lead[0], cell, 100, 0x50, lead[9], lead[1]);
                player.controller.setSpeedLevel(lead[3]);
                player.controller.levelBonus = lead[2];
                player.controller.totalKills = lead[8];
                int k = 0;
                int[][] agents = agentScreen.agents;
                // Up to three followers, ids 101 to 103, join. An agent qualifies when its field 7
                // is 1, it is not the lead, its field 6 (passed as health) is above 0, and a free
                // cell beside the spawn exists. Followers move at the lead's speed level.
                for (int i = 0; i < agents.length && k < 3; i++) {
                    if (agents[i] != null && agents[i][7] == 1 && i != lead[6] && agents[i][6] > 0
                            && freeNeighbour(cell, cellB)) {
                        GameSprite agent = unit(agents[i][3], cellB, 101 + k, 0x50, agents[i][6], agents[i][0]);
                        agent.controller.setSpeedLevel(lead[3]);
                        agent.controller.levelBonus = agents[i][1];
                        player.controller.followers[k++] = agent;
                    }
                }
                return player;
            }
            if (type < 10) {
                // The id 200 + n lets respawn's queued id lead back to spawn n.
                GameSprite enemy = unit(type, cell, 200 + n, 0x51, 100, 100);
                enemy.controller.isEnemy = true;
                enemy.controller.waiting = true;
                enemy.controller.levelBonus = 10;
                for (int p = 0; p < tileMap.paths.length; p++) {
                    // An enemy is given each path whose first cell is its spawn cell.
                    if (tileMap.paths[p][0][0] == cell[0] && tileMap.paths[p][0][1] == cell[1]) {
                        enemy.controller.setPath(tileMap.paths[p]);
                        enemy.controller.startPathing();
                    }
                }
                return enemy;
            }
            // For example, type 62 gives kind 6, a door, with spawnId 2.
            int kind = type / 10;
            int id = type % 10;
            SpriteModel spriteModel = kind == 3 ? model(0x53) : kind == 6 ? model(0x54) : null;
            GameSprite s = new GameSprite(this, id, centre(cell), 300 + n, kind, spriteModel);
            switch (kind) {
                case 2:
                    s.setImage(loadImage(0x52));
                    break;
                case 6:
                    // The door opens while a unit stands on the cell before or behind it
                    s.setPathPoints(new int[][] { { cell[0], cell[1] - 1 }, { cell[0], cell[1] + 1 } });
                    break;
                case 7:
                    s.setImage(loadImage(0x56));
                    s.facing = 3;
                    break;
            }
            tileToScreen(cell, cellA);
            // The sprite was built at the cell's centre; its position is now set to the diamond's
            // lower-left corner.
            s.setPosition(cellA);
            entityList.addEntity(s);
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed spawn gives null and leaves nothing in the list for it.
            return null;
        }
    }

    private GameSprite unit(int spawnId, int[] cell, int id, int modelId, int health, int maxHealth) throws java.io.IOException {
        // Units are kind 1, can take damage, and go straight into entityList.
        GameSprite s = new GameSprite(this, spawnId, centre(cell), id, 1, model(modelId));
        s.hurtable = true;
        s.health = health;
        s.maxHealth = maxHealth;
        entityList.addEntity(s);
        return s;
    }

    private boolean freeNeighbour(int[] cell, int[] out) {
        // Directions are tried down, left, right, then up, and the first free cell is written to
        // out. When none is free, out keeps the last cell tried.
        for (int dir = 3; dir >= 0; dir--) {
            getNeighbour(cell, dir, out);
            if (tileMap.isInside(out) && tileMap.isWalkable(out[0], out[1]) && !tileMap.isBlocked(out[0], out[1])
                    && entityList.findEntity(out, null) == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * One tick: the player's keys become unit commands, every unit on the view runs its onTick,
     * the view follows the lead agent, enemies return, and the HUD flags are read.
     */
    void tickMission(long pressed, long delta) {
        if (player == null) {
            return;
        }
        // The dialog counts as closed once the alert is gone and the canvas is back. Clearing
        // exitDialog keeps it from showing again.
        if (dialogShown && !messageBox.isShown() && isShown()) {
            dialogShown = false;
            exitDialog = 0;
        }
        UnitAI lead = player.controller;
        // Only one direction acts per tick, in the order up, right, left, down. Commands 0 to 3
        // use the same numbers as getNeighbour's directions.
        if ((pressed & 0x40000) != 0) {
            lead.handleCommand(0);
        } else if ((pressed & 0x20000) != 0) {
            lead.handleCommand(1);
        } else if ((pressed & 0x10000) != 0) {
            lead.handleCommand(2);
        } else if ((pressed & 0x80000) != 0) {
            lead.handleCommand(3);
        }
        // 0x100020 is FIRE or key 5, either of which gives command 5. Key 0 gives command 4 and #
        // gives command 9.
        if ((pressed & 0x100020) != 0) {
            lead.handleCommand(5);
        }
        if ((pressed & 1) != 0) {
            lead.handleCommand(4);
        }
        if ((pressed & 0x800) != 0) {
            lead.handleCommand(9);
        }
        if ((pressed & 0x400) != 0) {
            int row = lead.slotIndex;
            // * moves to the next slot whose type is not -1, wrapping round. With slot 2 empty,
            // index 1 moves to 3. At least one slot must be filled or the loop does not end.
            do {
                row = (row + 1) % lead.slots.length;
            } while (lead.slots[row][0] == -1);
            lead.slotIndex = (byte) row;
        }
        if ((pressed & 0x2000) != 0) {
            // Clear ends the mission as a loss; the updates after this are skipped.
            endLevel(false);
            return;
        }

        entityList.updateEntities(delta);
        // If the mission ended during the update, endLevel has set player to null and left screen
        // 1, so the rest is skipped.
        if (screen != 1) {
            return;
        }
        followPlayer(false);
        entityList.updateOnScreen(viewBounds);

        spawnClock += delta;
        // Enemies return together once 2000 ms have passed since the last respawn call. A queued
        // id of 203 respawns spawn 3.
        if (spawnClock > 2000 && respawns.size() > 0) {
            for (int i = 0; i < respawns.size(); i++) {
                spawn(((Integer) respawns.elementAt(i)).intValue() - 200);
            }
            respawns.removeAllElements();
            redrawAll = true;
        }

        // The lead agent calls out an enemy in its cone
        java.util.Enumeration en = entityList.getEntities().elements();
        while (en.hasMoreElements()) {
            GameSprite s = (GameSprite) en.nextElement();
            if (s.controller != null && s.controller.isEnemy && s.health > 0 && lead.isInsideCone(s.tile)
                    && lead.hasClearPath(s.tile)) {
                lead.onRangeWarning(s);
            }
        }

        if (pickupTaken) {
            pickupTaken = false;
            setNotice(storage.getText(912));
        }
        if (projectileFired) {
            projectileFired = false;
            triggerEvent(0, 65);
        }
        if (progressChanged) {
            progressChanged = false;
            setNotice(storage.getText(913));
            // The notice's two seconds are counted from progressTime instead of now.
            noticeTime = progressTime;
        }
        if (rankChanged) {
            rankChanged = false;
            setNotice(storage.getText(911) + " " + rank);
            noticeTime = rankTime;
        }
        if (needsRedraw) {
            needsRedraw = false;
            redrawAll = true;
        }
    }

    private void setNotice(String text) {
        notice = text;
        noticeTime = System.currentTimeMillis();
    }

    /**
     * The view moves when the lead agent leaves its middle half, and then centres on it; the tile
     * cache is drawn again for the new place.
     */
    private void followPlayer(boolean always) {
        tileToScreen(player.tile, cellA);
        // The lead agent's pixel point: its cell corner plus its offset, moved to the middle of
        // the diamond.
        int x = cellA[0] + player.offset[0] + tileWidth / 2;
        int y = cellA[1] + player.offset[1] - tileHeight;
        // With clipWidth 176, the view stays still while the lead is more than 44 pixels from its
        // left and right edges.
        if (!always && x > viewBounds[0] + clipWidth / 4 && x < viewBounds[2] - clipWidth / 4
                && y > viewBounds[1] + clipHeight / 4 && y < viewBounds[3] - clipHeight / 4) {
            return;
        }
        viewBounds[0] = x - clipWidth / 2;
        viewBounds[1] = y - clipHeight / 2;
        viewBounds[2] = viewBounds[0] + clipWidth;
        viewBounds[3] = viewBounds[1] + clipHeight;
        synchronized (tileLock) {
            // floorDiv rounds negative view positions down: -5 gives cache tile -1, not 0.
            tileOrigin[0] = floorDiv(viewBounds[0], tileWidth);
            tileOrigin[1] = floorDiv(viewBounds[1], tileHeight);
            // Once the view moves, every cache tile is out of date and waits for the renderer.
            // Until then, paintMission draws it straight from the map.
            for (int ty = 0; ty < tileGrid[1]; ty++) {
                for (int tx = 0; tx < tileGrid[0]; tx++) {
                    tileDirty[ty][tx] = true;
                    tileReady[ty][tx] = false;
                }
            }
            redrawPending = true;
        }
        entityList.updateOnScreen(viewBounds);
        redrawAll = true;
    }

    private static int floorDiv(int n, int d) {
        // d must be positive. For example, floorDiv(-33, 32) = -((33 + 31) / 32) = -2, where -33 /
        // 32 alone gives -1.
        return n >= 0 ? n / d : -((-n + d - 1) / d);
    }

    public UnitAI createController(GameSprite s) {
        UnitAI controller = new UnitAI(this, s);
        controller.initSlots();
        return controller;
    }

    // Directions: 0 up (y-1), 1 right (x+1), 2 left (x-1), 3 down (y+1)
    public void getNeighbour(int[] cell, int dir, int[] out) {
        offsetCell(cell, dir, 1, out);
    }

    /**
     * An unknown direction leaves the cell unchanged.
     */
    public void offsetCell(int[] cell, int dir, int n, int[] out) {
        int x = cell[0];
        int y = cell[1];
        switch (dir) {
            case 0:
                y -= n;
                break;
            case 1:
                x += n;
                break;
            case 2:
                x -= n;
                break;
            case 3:
                y += n;
                break;
        }
        out[0] = x;
        out[1] = y;
    }

    public void offsetTile(int[] cell, int dx, int dy, int[] out) {
        out[0] = cell[0] + dx;
        out[1] = cell[1] + dy;
    }

    public void delta(int[] a, int[] b, int[] out) {
        out[0] = b[0] - a[0];
        out[1] = b[1] - a[1];
    }

    public int distance(int[] a, int[] b) {
        // The sum of the x and y steps: (1, 2) to (4, 0) is 5.
        return Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
    }

    public int opposite(int dir) {
        // Swaps 0 with 3 and 1 with 2, which are the opposite directions in getNeighbour's
        // numbering.
        return 3 - dir;
    }

    public int sqrt(int n) {
        // Counts up to the floor of the square root, so sqrt(10) is 3, and any n below 1 gives 0.
        int root = 0;
        while ((root + 1) * (root + 1) <= n) {
            root++;
        }
        return root;
    }

    // Map pixels of the lower-left corner of the cell's diamond
    public void tileToScreen(int[] cell, int[] out) {
        // The mapWidth term keeps y positive for cells inside the map. With mapWidth 10, cell (2,
        // 3) has its corner at ((2 + 3) * 16, (3 - 2 + 10) * 8) = (80, 88).
        out[0] = (cell[0] + cell[1]) * tileWidth / 2;
        out[1] = (cell[1] - cell[0] + mapWidth) * tileHeight;
    }

    // The cell whose diamond holds the point
    public void positionToTile(int[] point, int[] out) {
        // The inverse of tileToScreen. The centre (96, 80) of cell (2, 3) gives sum 1280 and diff
        // 256 with unit 256, so x = floorDiv(1280, 512) = 2 and y = floorDiv(1792, 512) = 3.
        int unit = tileWidth * tileHeight;
        int sum = (point[0] - tileWidth / 2) * 2 * tileHeight;
        int diff = (point[1] + tileHeight - mapWidth * tileHeight) * tileWidth;
        out[0] = floorDiv(sum - diff + unit, 2 * unit);
        out[1] = floorDiv(sum + diff + unit, 2 * unit);
    }

    // A closed door (door state 0) keeps units out
    public boolean canEnter(GameSprite sprite, int[] cell) {
        // A cell without a door (state -1) passes too; this check looks at doors only.
        return tileMap.getDoorState(cell[0], cell[1]) != 0;
    }

    // Object index's cells switch their doors between closed and open
    public void useObject(GameSprite unit, int index, boolean allowed) {
        if (!allowed) {
            return;
        }
        // The cells are flat x, y pairs; an odd last value is ignored, and cells without a door
        // (-1) are skipped. The sound plays even when no door changed.
        short[] cells = tileMap.objects[index][1];
        for (int i = 0; i + 1 < cells.length; i += 2) {
            int state = tileMap.getDoorState(cells[i], cells[i + 1]);
            if (state != -1) {
                tileMap.setDoorState(cells[i], cells[i + 1], state == 0 ? 1 : 0);
                changeCell(cells[i], cells[i + 1]);
            }
        }
        triggerEvent(0, 69);
    }

    // The object whose cells hold this camp cell, or -1
    public int findCamp(int[] cell) {
        // The first object that lists the cell wins.
        for (int n = 0; n < tileMap.objects.length; n++) {
            short[] cells = tileMap.objects[n][1];
            for (int i = 0; i + 1 < cells.length; i += 2) {
                if (cells[i] == cell[0] && cells[i + 1] == cell[1]) {
                    return n;
                }
            }
        }
        return -1;
    }

    public void getCampCell(int index, int[] out) {
        // The first array of an object holds its camp cell.
        out[0] = tileMap.objects[index][0][0];
        out[1] = tileMap.objects[index][0][1];
    }

    public void onCampEntered(boolean entered) {
        // The exit opens only once, so the notice shows only the first time.
        if (entered && !exitOpen) {
            exitOpen = true;
            setNotice(storage.getText(914));
        }
    }

    public void showDialog(String text, int x, int y, int width, boolean wait, boolean modal) {
        // Position, width, wait and modal are not used; one alert is reused for every dialog.
        messageBox.setString(text);
        showDisplayable(messageBox);
    }

    public void removePickup(int x, int y) {
        int[][] items = tileMap.items;
        // Only the first pickup on the cell is removed. With four items, removing index 1 copies
        // item 0 and then items 2 and 3 into a new array of three.
        for (int n = 0; n < items.length; n++) {
            if (items[n][0] == x && items[n][1] == y) {
                int[][] left = new int[items.length - 1][];
                System.arraycopy(items, 0, left, 0, n);
                System.arraycopy(items, n + 1, left, n, items.length - n - 1);
                tileMap.items = left;
                changeCell(x, y);
                return;
            }
        }
    }

    public void onCellRevealed(int x, int y) {
        changeCell(x, y);
    }

    // The cell looks different: its cache tiles and its part of the view are drawn again
    private void changeCell(int x, int y) {
        cellA[0] = x;
        cellA[1] = y;
        tileToScreen(cellA, cellB);
        // The rectangle is the cell's diamond plus 32 pixels above it for tall images: from the
        // corner's y minus 48, 48 pixels high.
        int[] rect = { cellB[0], cellB[1] - 2 * tileHeight - 32, tileWidth, 2 * tileHeight + 32 };
        synchronized (tileLock) {
            // tileDirty is null until the first mission has built the cache.
            if (tileDirty != null) {
                for (int ty = 0; ty < tileGrid[1]; ty++) {
                    for (int tx = 0; tx < tileGrid[0]; tx++) {
                        int left = (tileOrigin[0] - 1 + tx) * tileWidth;
                        int top = (tileOrigin[1] - 1 + ty) * tileHeight;
                        if (left < rect[0] + rect[2] && left + tileWidth > rect[0] && top < rect[1] + rect[3]
                                && top + tileHeight > rect[1]) {
                            tileDirty[ty][tx] = true;
                            tileReady[ty][tx] = false;
                            redrawPending = true;
                        }
                    }
                }
            }
        }
        invalidateRect(rect);
    }

    // A free projectile of the pool, or null; a used one was reset on removal, size and all
    public GameSprite obtainProjectile() {
        for (int i = 0; i < projectiles.length; i++) {
            // A projectile is free while its id is not in entityList.
            if (entityList.findById(900 + i) == null) {
                projectiles[i].reset();
                projectiles[i].setSize(20, 32);
                return projectiles[i];
            }
        }
        return null;
    }

    /**
     * Moves a projectile; on reaching a cell it hits a unit of the other side standing there, or
     * spends ten tenths of its range and steps on. It is released when spent, stopped or hit.
     */
    public void updateProjectile(GameSprite p) {
        // Any result but 3 from move means the projectile has not yet reached a cell.
        if (p.move(4) != 3) {
            return;
        }
        GameSprite hit = entityList.findActiveEntity(p.tile);
        // A projectile passes over its own target. Damage is dealt only when the unit hit and the
        // target are on different sides, but any other unit on the cell stops the projectile.
        if (hit != null && hit != p.target) {
            if (hit.controller != null && p.target != null && p.target.controller != null
                    && hit.controller.isEnemy != p.target.controller.isEnemy) {
                hit.takeDamage(p.damage);
                hit.setTarget(p);
            }
            p.remove();
            return;
        }
        // With a range of 50 tenths, a projectile lasts five cell steps.
        p.range -= 10;
        if (p.range <= 0 || !p.tryStep()) {
            p.remove();
        }
    }

    // Releases projectile 900 + i, which left the view
    public void releaseProjectile(int i) {
        GameSprite p = entityList.findById(900 + i);
        if (p != null) {
            p.remove();
        }
    }

    // The enemy of this id returns at its spawn 2000 ms from now
    public void respawn(int id) {
        respawns.addElement(new Integer(id));
        // Resetting the clock delays every enemy already waiting as well.
        spawnClock = 0;
    }

    public void triggerEvent(int group, int id) {
        // soundPlayer is null when the sound thread could not be built.
        if (storage.soundPlayer != null) {
            storage.soundPlayer.queueSound(group, id);
        }
    }

    public void onRankUp(int kills) {
        triggerEvent(1, 66);
    }

    /**
     * Ends the mission: unless it is a replay, the lead agent's health, kills and rank go to the
     * roster, and a win moves the campaign on. Then the result page shows.
     */
    public void endLevel(boolean won) {
        // Ending only from screen 1 keeps a second call from ending the mission twice.
        if (screen != 1) {
            return;
        }
        missionResult = won ? 1 : 0;
        int kills = player.controller.killCount;
        if (!readOnly) {
            // Field 6 of the lead's row is its index in the roster.
            int agent = detailRows[0][6];
            agentScreen.allocateHealth(agent, Math.max(0, player.health), won);
            if (won) {
                agentScreen.advanceMissionIndex();
                // Winning past the last mission sets pending action 20 for the agent screens.
                if (agentScreen.missionIndex >= agentScreen.missions.length) {
                    agentScreen.setPendingAction(20);
                }
            }
            agentScreen.applyAgentUpdates(new int[] { agent, kills, rank });
        }
        // Backslashes start the result page's lines, giving for example "\<text 915> 4\<text 911>
        // 2".
        hintText = "\\" + storage.getText(915) + " " + kills + "\\" + storage.getText(911) + " " + rank;
        // The renderer stops before the sprites are cleared; player becomes null, which
        // paintMission and tickMission check.
        tileRenderer.stopped = true;
        entityList.clear();
        player = null;
        switchScreen(14);
    }

    // Adds the map rectangle [x, y, width, height] to what the next paint draws
    public void invalidateRect(int[] rect) {
        // The rectangle is padded by 24 pixels and kept as [left, top, right, bottom]. [100, 50,
        // 32, 64] alone gives [76, 26, 156, 138]; later rectangles widen this to their union. The
        // lock is shared with paintMission.
        int pad = 24;
        int x0 = rect[0] - pad;
        int y0 = rect[1] - pad;
        int x1 = rect[0] + rect[2] + pad;
        int y1 = rect[1] + rect[3] + pad;
        synchronized (dirtyBounds) {
            if (!dirty) {
                dirtyBounds[0] = x0;
                dirtyBounds[1] = y0;
                dirtyBounds[2] = x1;
                dirtyBounds[3] = y1;
                dirty = true;
            } else {
                dirtyBounds[0] = Math.min(dirtyBounds[0], x0);
                dirtyBounds[1] = Math.min(dirtyBounds[1], y0);
                dirtyBounds[2] = Math.max(dirtyBounds[2], x1);
                dirtyBounds[3] = Math.max(dirtyBounds[3], y1);
            }
        }
    }

    // Whether the map rectangle [x, y, width, height] meets the clip of g
    public boolean clipVisible(int[] rect, Graphics g) {
        return rect[0] < g.getClipX() + g.getClipWidth() && rect[0] + rect[2] > g.getClipX()
                && rect[1] < g.getClipY() + g.getClipHeight() && rect[1] + rect[3] > g.getClipY();
    }

    /**
     * Draws the part of the view that changed into its picture, the background from the tile cache
     * (or straight from the map where a cache tile is not ready), then the sprites; then the HUD.
     */
    void paintMission(Graphics g) {
        if (viewGraphics == null || player == null) {
            return;
        }
        int x0, y0, x1, y1;
        synchronized (dirtyBounds) {
            // redrawAll draws the whole view. Otherwise only the dirty area inside the view is
            // drawn again.
            if (redrawAll) {
                x0 = viewBounds[0];
                y0 = viewBounds[1];
                x1 = viewBounds[2];
                y1 = viewBounds[3];
            } else if (dirty) {
                x0 = Math.max(viewBounds[0], dirtyBounds[0]);
                y0 = Math.max(viewBounds[1], dirtyBounds[1]);
                x1 = Math.min(viewBounds[2], dirtyBounds[2]);
                y1 = Math.min(viewBounds[3], dirtyBounds[3]);
            } else {
                x0 = x1 = y0 = y1 = 0;                  // nothing changed: the picture stands
            }
            dirty = false;
        }
        Graphics vg = viewGraphics;
        if (x1 > x0 && y1 > y0) {
            // The translation is set absolutely to minus the view's top-left. With viewBounds[0]
            // at 300 and a translation of -280 already, the step is -20, which gives -300.
            vg.translate(-viewBounds[0] - vg.getTranslateX(), -viewBounds[1] - vg.getTranslateY());
            vg.setClip(x0, y0, x1 - x0, y1 - y0);
            int[] region = new int[4];
            synchronized (tileLock) {
                for (int ty = 0; ty < tileGrid[1]; ty++) {
                    for (int tx = 0; tx < tileGrid[0]; tx++) {
                        region[0] = (tileOrigin[0] - 1 + tx) * tileWidth;
                        region[1] = (tileOrigin[1] - 1 + ty) * tileHeight;
                        region[2] = region[0] + tileWidth;
                        region[3] = region[1] + tileHeight;
                        // Cache tiles outside the area being drawn are skipped.
                        if (region[0] >= x1 || region[2] <= x0 || region[1] >= y1 || region[3] <= y0) {
                            continue;
                        }
                        if (tileReady[ty][tx]) {
                            vg.drawImage(tileImages[ty][tx], region[0], region[1], Graphics.TOP | Graphics.LEFT);
                        } else {
                            // A tile the renderer has not finished is drawn straight from the map.
                            // The translations cancel inside drawTileRegion, which leaves map
                            // pixels in place.
                            vg.translate(region[0], region[1]);
                            drawTileRegion(vg, region);
                            vg.translate(-region[0], -region[1]);
                        }
                    }
                }
            }
            // Sprites are drawn after the background, over it, inside the same clip.
            entityList.paintEntities(vg);
        }
        redrawAll = false;
        // The whole picture is copied every paint, even when nothing in it changed.
        g.drawImage(viewImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawHud(g);
    }

    // Health, the selected slot and its charges, rank, and a notice for two seconds
    private void drawHud(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(font);
        int line = font.getHeight() + 2;
        g.setColor(0x181B21);
        g.fillRect(0, 0, getWidth(), line);
        g.setColor(0xAE0900);
        g.fillRect(2, 3, 50, line - 6);
        g.setColor(0xF03329);
        // The bar is 50 pixels wide: 30 health of 120 fills 12 of them. Math.max keeps a maxHealth
        // of 0 from dividing by zero.
        g.fillRect(2, 3, 50 * Math.max(0, player.health) / Math.max(1, player.maxHealth), line - 6);
        UnitAI lead = player.controller;
        byte[] slot = lead.slots[lead.slotIndex];
        g.setColor(0xE4EFFF);
        // Charges (slot[2]) show only for item types whose first itemStats field is not 0.
        g.drawString(storage.getText(920 + slot[0]) + (itemStats[slot[0]][0] != 0 ? " " + slot[2] : ""), 56, 1,
                Graphics.TOP | Graphics.LEFT);
        g.drawString(storage.getText(911) + " " + rank, getWidth() - 2, 1, Graphics.TOP | Graphics.RIGHT);
        if (notice != null && System.currentTimeMillis() - noticeTime < 2000) {
            g.setColor(0x181B21);
            g.fillRect(0, getHeight() - line, getWidth(), line);
            g.setColor(0xE4EFFF);
            g.drawString(notice, getWidth() / 2, getHeight() - line + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the map cells in the map pixels of bounds [x0, y0, x1, y1], with (x0, y0) at the origin
     * of g: terrain raised by its height, closed doors, pickups, and unrevealed cells dark.
     */
    public void drawTileRegion(Graphics g, int[] bounds) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Shifts g so that map pixel (bounds[0], bounds[1]) lands on g's origin. The clip given
        // here is intersected with the caller's.
        g.translate(-bounds[0], -bounds[1]);
        g.clipRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        g.setColor(0);
        g.fillRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        int[] cell = new int[2];
        int[] corner = new int[2];
        // Back to front: rows of equal screen height, from the top of the map down
        for (int d = 1 - mapWidth; d < mapHeight; d++) {
            for (int x = 0; x < mapWidth; x++) {
                cell[0] = x;
                cell[1] = x + d;
                if (cell[1] < 0 || cell[1] >= mapHeight) {
                    continue;
                }
                tileToScreen(cell, corner);
                // A cell is skipped when it lies beside the region, when its bottom is above the
                // region, or when even 64 pixels above its diamond is still below the region.
                if (corner[0] >= bounds[2] || corner[0] + tileWidth <= bounds[0] || corner[1] <= bounds[1]
                        || corner[1] - 2 * tileHeight - 64 >= bounds[3]) {
                    continue;
                }
                drawCell(g, cell, corner);
            }
        }
        // The translation and clip are put back so the caller's state is unchanged.
        g.translate(bounds[0], bounds[1]);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawCell(Graphics g, int[] cell, int[] corner) {
        int x = cell[0];
        int y = cell[1];
        if (!tileMap.isLit(x, y)) {
            g.setColor(0x101418);
            // An unlit cell is a dark diamond made of two triangles, the lower and the upper half.
            g.fillTriangle(corner[0], corner[1] - tileHeight, corner[0] + tileWidth, corner[1] - tileHeight,
                    corner[0] + tileWidth / 2, corner[1]);
            g.fillTriangle(corner[0], corner[1] - tileHeight, corner[0] + tileWidth, corner[1] - tileHeight,
                    corner[0] + tileWidth / 2, corner[1] - 2 * tileHeight);
            return;
        }
        // Height raises the image: attribute 3 lifts it 3 * 2 = 6 pixels.
        int lift = tileMap.getAttribute(x, y) * stackStep;
        int id = tileMap.getTileId(x, y);
        // A closed door replaces the terrain image. Tile ids wrap onto the seven terrain images.
        Image image = tileMap.getDoorState(x, y) == 0 ? doorImage : terrainImages[id % terrainImages.length];
        g.drawImage(image, corner[0], corner[1] - lift, Graphics.BOTTOM | Graphics.LEFT);
        int pickup = tileMap.getPickup(x, y);
        if (pickup >= 0) {
            g.drawImage(pickupImages[pickup % pickupImages.length], corner[0] + tileWidth / 2,
                    corner[1] - tileHeight - lift, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // Whether the cell holds something standing up: a wall, a crate or a closed door
    private boolean isRaised(int x, int y) {
        int id = tileMap.getTileId(x, y);
        int[] classes = terrainClasses[terrainSet];
        // Tile id 0 is never raised, and an unlit cell never is either.
        return tileMap.isLit(x, y) && (tileMap.getDoorState(x, y) == 0 || id > 0 && id < classes.length && classes[id] <= 1);
    }

    public void drawUnit(Graphics g, SpriteModel model, int[] tile, int[] offset, byte stackHeight, int health,
            int maxHealth, boolean flipped, int id) {
        if (!tileMap.isLit(tile[0], tile[1])) {
            return;
        }
        tileToScreen(tile, cellA);
        // The model is centred on the diamond and drawn upward from its middle, raised by its
        // stack height.
        int x = cellA[0] + offset[0] + (tileWidth - model.getWidth()) / 2;
        int y = cellA[1] + offset[1] - tileHeight / 2 - stackHeight * stackStep;
        model.paint(this, g, x, y - model.getHeight());
        if (health > 0 && maxHealth > 0) {
            g.setColor(0xAE0900);
            g.fillRect(x, y - model.getHeight() - 4, model.getWidth(), 2);
            g.setColor(0x67C23B);
            // A 2-pixel bar 4 pixels above the model: with a width of 16, 50 health of 100 fills 8
            // pixels.
            g.fillRect(x, y - model.getHeight() - 4, model.getWidth() * Math.min(health, maxHealth) / maxHealth, 2);
        }
    }

    /**
     * Draws again the raised objects of the cells in front of tile (and of tile itself when raised
     * is set), so they hide what stands behind them.
     */
    public void drawSprite(Graphics g, int[] tile, int[] offset, byte stackHeight, boolean raised) {
        int[] cell = new int[2];
        int[] corner = new int[2];
        // n selects the tile itself (0), then (x - 1, y), (x, y + 1) and (x - 1, y + 1). Each of
        // these has a larger y - x and is drawn in front of the tile.
        for (int n = raised ? 0 : 1; n < 4; n++) {
            cell[0] = tile[0] - (n & 1);
            cell[1] = tile[1] + (n >> 1);
            if (cell[0] >= 0 && cell[1] < mapHeight && isRaised(cell[0], cell[1])) {
                tileToScreen(cell, corner);
                drawCell(g, cell, corner);
            }
        }
    }

    public void drawStructure(Graphics g, Image image, int[] position, int[] bounds, int[] offset, byte stackHeight) {
        // The image's bottom-left sits at the position plus offset, raised by the stack height.
        g.drawImage(image, position[0] + offset[0], position[1] + offset[1] - stackHeight * stackStep,
                Graphics.BOTTOM | Graphics.LEFT);
    }

    // A base line under a structure, drawn at its depth
    public void drawHealthBar(Graphics g, int[] bounds, int depth) {
        g.setColor(0x353940);
        g.drawLine(bounds[0], depth, bounds[2], depth);
    }

    public void drawModel(Graphics g, SpriteModel model, int[] tile) {
        tileToScreen(tile, cellA);
        model.paint(this, g, cellA[0] + (tileWidth - model.getWidth()) / 2, cellA[1] - tileHeight / 2 - model.getHeight());
    }

    // A ring of the marker's colour around the point, size rings wide
    public void drawMarker(Graphics g, int x, int y, int spawnId, byte stackHeight, int size) {
        g.setColor(spawnId == 0 ? 0x2DB7C0 : 0xC7B74F);
        // Rings shrink by 2 pixels a step. A size of 2 draws 16 by 8 and 14 by 6 around a centre
        // raised by the stack height.
        int cx = x + tileWidth / 2;
        int cy = y - tileHeight - stackHeight * stackStep;
        for (int r = 0; r < size; r++) {
            g.drawArc(cx - 8 + r, cy - 4 + r, 16 - 2 * r, 8 - 2 * r, 0, 360);
        }
    }

    public void drawModelStructure(Graphics g, SpriteModel model, int[] position, int[] bounds, int[] offset,
            byte stackHeight) {
        model.paint(this, g, position[0] + offset[0] + (tileWidth - model.getWidth()) / 2,
                position[1] + offset[1] - tileHeight / 2 - model.getHeight() - stackHeight * stackStep);
    }

    // A projectile: a dot of its size, at its height above the cell
    public void drawEntity(Graphics g, GameSprite s) {
        tileToScreen(s.tile, cellA);
        // bodyHeight gives the dot's size, at least 2 pixels. Shots aimed at an enemy are red,
        // others yellow.
        int size = Math.max(2, s.bodyHeight);
        g.setColor(s.target != null && s.target.controller != null && s.target.controller.isEnemy ? 0xFF3121 : 0xFFE060);
        g.fillArc(cellA[0] + s.offset[0] + tileWidth / 2 - size / 2, cellA[1] + s.offset[1] - tileHeight
                - s.stackHeight * stackStep - size / 2, size, size, 0, 360);
    }

    public void drawSlidingImage(Graphics g, Image image, int[] position, int[] bounds, int[] offset, int[] shift) {
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        // A window the size of bounds is cut from the image at shift. It is drawn only while that
        // window still fits above the image's bottom: with an image 64 pixels high and a window 16
        // pixels high, shift[1] can go up to 48.
        if (shift[1] + height <= image.getHeight()) {
            g.drawRegion(image, shift[0], shift[1], width, height, 0, position[0] + offset[0] + (tileWidth - width) / 2,
                    position[1] + offset[1] - tileHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}
