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
    public static int keyLayout = 0;              // 1 when the last mission was won
    public String toast;
    private long toastTime;

    int screen = 0;
    int loadStep = 0;
    boolean stopped = false;
    int[] timers = { 50 };                          // timer 0 is the main loop's period
    private long keys = 0;                          // key bits pressed since the last tick
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Main menu entries by text id: new game, missions, agents; then music, effects (on or off), exit
    static final int[] MENU_TEXT_IDS = { 900, 901, 902 };

    public Game(Dice storage) {
        this.storage = storage;
        setFullScreenMode(true);
        agentScreen = new AgentScreen(this, storage);
        messageBox = new Alert("", "", null, AlertType.INFO);
        messageBox.setTimeout(Alert.FOREVER);
        mainScreen = new List(storage.getText(2), Choice.IMPLICIT);
        mainScreen.setCommandListener(this);
    }

    /**
     * Shows the loading progress while the agent screens load, then the main menu, and runs the
     * loop.
     */
    public void start() {
        showDisplayable(this);
        markStep(1);
        new Thread(this).start();
    }

    public void run() {
        agentScreen.loadResources(false);
        fillMainScreen();
        switchScreen(0);
        long last = System.currentTimeMillis();
        while (!stopped) {
            long now = System.currentTimeMillis();
            long delta = now - last;
            last = now;
            long pressed;
            synchronized (this) {
                pressed = keys;
                keys = 0;
            }
            try {
                if (screen == 1) {
                    tickMission(pressed, delta);
                } else {
                    if (pressed != 0) {
                        agentScreen.handleInput(pressed);
                    }
                    agentScreen.tick(delta);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            try {
                Thread.sleep(Math.max(1, timers[0] - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    void fillMainScreen() {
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
        switch (mainScreen.getSelectedIndex()) {
            case 0:
                switchScreen(21);
                showDisplayable(this);
                break;
            case 1:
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
        screen = n;
        agentScreen.setState(n);
        if (n == 0) {
            showDisplayable(mainScreen);
        } else if (n == 1) {
            startMission();
            showDisplayable(this);
        }
    }

    // 1 shows the main menu, 2 the canvas; 10 and 11 follow a text box already shown
    public void navigate(int n) {
        switch (n) {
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
        alert.setTimeout(3000);
        showDisplayable(alert);
    }

    public void showStatus(String s) {
        toast = s;
    }

    public void markStep(int n) {
        loadStep = n;
        repaint();
        serviceRepaints();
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
        if (toast != null) {
            if (toastTime == 0) {
                toastTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - toastTime > 2000) {
                toast = null;
                toastTime = 0;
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
    public static int tileWidth = 32;
    public static int tileHeight = 8;
    public static int stackStep = 2;
    public static int bufferHeight = 48;
    public static int transparentColor = 0xFF00FF;
    public static int[] rankTable = { 0, 1, 2, 3, 4, 5 };

    public TileMap tileMap = new TileMap(this);
    public int mapWidth;
    public int mapHeight;
    public int terrainSet;
    public int[][] terrainClasses = { { 2 } };
    public EntityList entityList = new EntityList(this);
    public GameSprite player;
    public String[] dialogs = { "" };
    public int exitDialog;
    public boolean exitOpen;
    public boolean dialogShown;
    public int spawnClock;
    public short[][] itemStats = new short[7][7];
    public int[] hitsPerRank = new int[10];
    public int rank;
    public boolean progressLocked;
    public boolean needsRedraw;
    public boolean pickupTaken;
    public boolean projectileFired;
    public boolean progressChanged;
    public long progressTime;
    public boolean rankChanged;
    public long rankTime;

    // Drawing state: what the view shows, in map pixels, and the tile cache TileRenderer fills
    public int[] viewBounds = new int[4];
    public boolean redrawAll;
    public int clipWidth = 132;
    public int clipHeight = 176;
    public int[] spriteTypes = new int[10];
    public int[] spriteFlags = new int[10];
    public int[] attackRange = new int[10];
    public byte[][][] slotCells = new byte[10][0][];
    public byte[][][] attackCells = new byte[10][0][];
    public int[] tileGrid = { 0, 0 };
    public int[] tileOrigin = { 0, 0 };
    public Image[][] tileImages;
    public Graphics[][] tileGraphics;
    public boolean[][] tileDirty;
    public boolean[][] tileReady;
    public Object tileLock = new Object();
    public boolean redrawPending;

    void startMission() {
    }

    void tickMission(long pressed, long delta) {
    }

    void paintMission(Graphics g) {
    }

    public UnitAI createController(GameSprite s) {
        return new UnitAI(this, s);
    }

    // Directions: 0 up (y-1), 1 right (x+1), 2 left (x-1), 3 down (y+1)
    public void getNeighbour(int[] cell, int dir, int[] out) {
        offsetCell(cell, dir, 1, out);
    }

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
        return Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
    }

    public int opposite(int dir) {
        return 3 - dir;
    }

    public int sqrt(int n) {
        int root = 0;
        while ((root + 1) * (root + 1) <= n) {
            root++;
        }
        return root;
    }

    // Map pixels of the cell's lower-left corner
    public void tileToScreen(int[] cell, int[] out) {
        out[0] = (cell[0] + cell[1]) * tileWidth / 2;
        out[1] = (cell[1] - cell[0] + mapWidth) * tileHeight;
    }

    public void positionToTile(int[] point, int[] out) {
        int sum = point[0] * 2 / tileWidth;
        int diff = point[1] / tileHeight - mapWidth;
        out[0] = (sum - diff) / 2;
        out[1] = (sum + diff) / 2;
    }

    public boolean canEnter(GameSprite sprite, int[] cell) {
        return tileMap.getDoorState(cell[0], cell[1]) != 0;
    }

    public void useObject(GameSprite unit, int index, boolean allowed) {
    }

    public int findCamp(int[] cell) {
        return -1;
    }

    public void getCampCell(int index, int[] out) {
    }

    public void onCampEntered(boolean entered) {
        exitOpen = true;
    }

    public void showDialog(String text, int x, int y, int width, boolean wait, boolean modal) {
        messageBox.setString(text);
        showDisplayable(messageBox);
    }

    public void removePickup(int x, int y) {
    }

    public void onCellRevealed(int x, int y) {
    }

    public GameSprite obtainProjectile() {
        return null;
    }

    public void updateTower(GameSprite p) {
    }

    public void scrollTo(int i) {
    }

    public void respawn(int id) {
    }

    public void triggerEvent(int group, int id) {
        storage.soundPlayer.queueSound(group, id);
    }

    public void onRankUp(int kills) {
    }

    public void endLevel(boolean won) {
        keyLayout = won ? 1 : 0;
        switchScreen(14);
    }

    public void invalidateRect(int[] rect) {
    }

    public boolean clipVisible(int[] rect, Graphics g) {
        return false;
    }

    public void drawTileRegion(Graphics g, int[] bounds) {
    }

    public void drawUnit(Graphics g, SpriteModel model, int[] tile, int[] offset, byte stackHeight, int health,
            int maxHealth, boolean flipped, int id) {
    }

    public void drawSprite(Graphics g, int[] tile, int[] offset, byte stackHeight, boolean raised) {
    }

    public void drawStructure(Graphics g, Image image, int[] position, int[] bounds, int[] offset, byte stackHeight) {
    }

    public void drawHealthBar(Graphics g, int[] bounds, int depth) {
    }

    public void drawModel(Graphics g, SpriteModel model, int[] tile) {
    }

    public void drawMarker(Graphics g, int x, int y, int spawnId, byte stackHeight, int size) {
    }

    public void drawModelStructure(Graphics g, SpriteModel model, int[] position, int[] bounds, int[] offset,
            byte stackHeight) {
    }

    public void drawEntity(Graphics g, GameSprite s) {
    }

    public void drawSlidingImage(Graphics g, Image image, int[] position, int[] bounds, int[] offset, int[] shift) {
    }
}
