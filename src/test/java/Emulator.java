import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;


/**
 * The MIDlet EmulatorRunner started, once it shows the main menu, and keys sent to it as the canvas
 * gets them.
 */
public class Emulator {
    public static Dice dice;                // set by EmulatorRunner
    static Game game;

    /**
     * Runs once per test run: later calls return at once. It waits at most 100 x 50 ms = 5 s for
     * the main menu.
     */
    static synchronized void start() throws Exception {
        if (game != null) {
            return;
        }
        game = dice.game;
        for (int i = 0; i < 100 && current() != game.mainScreen; i++) {
            Thread.sleep(50);
        }
        // True only if the menu came up within that wait and loadStep was 20 by then.
        menuAfterLoading = current() == game.mainScreen && game.loadStep == 20;
        // Key codes come from the game's own mapping, so tests press the codes the canvas turns
        // into these actions.
        UP = game.getKeyCode(Game.UP);
        DOWN = game.getKeyCode(Game.DOWN);
        LEFT = game.getKeyCode(Game.LEFT);
        RIGHT = game.getKeyCode(Game.RIGHT);
        FIRE = game.getKeyCode(Game.FIRE);
    }

    static Displayable current() {
        return Display.getDisplay(dice).getCurrent();
    }

    // Presses a key and waits for the loop to handle it and for a list slide to end
    static void key(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(250);
    }

    static void keys(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(keyCode);
        }
    }

    // Picks an entry of the main menu as the list's select command does
    static void menu(int index) throws InterruptedException {
        // The selection is set first so that the select command acts on this entry.
        game.mainScreen.setSelectedIndex(index, true);
        game.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, game.mainScreen);
        Thread.sleep(250);
    }

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static int UP, DOWN, LEFT, RIGHT, FIRE;
    static boolean menuAfterLoading;

    static void openRoster() throws InterruptedException {
        menu(2);
        key(RIGHT_SOFT);
    }

    // Chooses a command of the roster's menu list, as the list's select command does
    static void rosterCommand(String label) throws InterruptedException {
        // This opens the menu list. If no entry matches the label, the selection stays where it
        // was. If several match, the last one wins.
        key(LEFT_SOFT);
        for (int i = 0; i < game.agentScreen.agentList.size(); i++) {
            if (game.agentScreen.agentList.getString(i).equals(label)) {
                game.agentScreen.agentList.setSelectedIndex(i, true);
            }
        }
        game.agentScreen.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, game.agentScreen.agentList);
        Thread.sleep(250);
    }
}
