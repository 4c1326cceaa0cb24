/*
 * Draws list screens and text dialogs onto the game canvas according to screenState, and keeps the
 * roster of up to 20 agents together with the mission table. Key handlers only queue a command
 * (commandPending); tick runs that command through commandAction on the next tick, then does other
 * deferred work such as adding, removing or sharing an agent. setState first calls leaveState,
 * which saves the old list's cursor, and then onStateChanged, which builds the new screen through
 * showOptions or showDialog. Agents are stored in record 1 at 12 bytes each, with names under
 * per-slot string keys; mission flags go in record 3 and missionIndex in record 4. Agents can be
 * sent as a '/'-separated SMS, and received texts queued in resources are imported as new agents.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Draws its own list and dialog screens on the game canvas, with soft key labels,
// and keeps the roster of agents in the record store.
public class AgentScreen implements CommandListener {
    Game game;                                        // Ref to "owner"
    Dice resources;                                   // Texts, values and received SMS
    /**
     * Compared with 20 when the result dialog (state 14) is confirmed; 20 sends the player to
     * state 22 instead of state 8.
     */
    private int pendingAction = -1;
    private int stage = 0;                            // Step of the dismissal dialogs
    /**
     * Index of the current mission, or -1 for none; saved as a single signed byte, so -1 comes
     * back as -1.
     */
    public int missionIndex = -1;
    protected Image rowBackground;
    protected Image spriteSheet;
    protected Image badgeIcon;
    protected Image checkIcon;
    protected Image blankIcon;
    protected Image softKeyIcon;
    public Image backdrop;
    public Image[] portraits;
    /**
     * While true, rows in agent mode skip the check mark on selected agents; set on entering state
     * 24 and cleared on leaving it.
     */
    public boolean hideMarks = false;
    /**
     * Canvas size in pixels; title overflow for the scrolling title is measured against this
     * width.
     */
    final int screenWidth = 134;
    final int screenHeight = 176;
    /**
     * Item count of the mission list (state 6); loadMissions sets it to 21 so that row 0 is listed
     * too.
     */
    public int visibleRows = 20;
    /**
     * Filled slots sit at agents[0..agentCount-1]; while state 5 is shown, slot agentCount may
     * hold a temporary placeholder row that is not counted.
     */
    public int agentCount = 10;
    protected Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    protected Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Filled by wrapText; drawDialog draws one entry per line, and its size sets the dialog's
     * scroll range.
     */
    protected Vector lines = new Vector();            // Wrapped dialog text
    /**
     * Size of one sprite-sheet cell, read from resource values; drawCell treats the sheet as five
     * cells per row.
     */
    static int cellWidth;
    static int cellHeight;
    public static int edgeMargin = 6;
    public static int gap = 10;
    /**
     * 21 rows of 4 ints. Column 1 is a base text ID: +1 gives the title, +0 the briefing, and +2
     * or +3 the result text. Column 3 is the enabled flag that greys a row and hides the select
     * key.
     */
    protected int[][] missions;
    // Agent rows: [0] max health, [6] current health, [7] selected flag
    protected int[][] agents;
    /**
     * Runs in parallel with agents: slot i of each array is the same agent. Each name sits in its
     * own one-element array, so removeAgent can shift whole references. In an agent row, [3] is
     * the element (0-2), [5] a sprite cell or -1, [9] also chooses the portrait, and [8] and [9]
     * are set by applyAgentUpdates.
     */
    protected String[][] agentNames;
    public static final int[] ELEMENT_TEXT_IDS = { 330, 335, 334 }; // Text IDs for element types
    /**
     * Mission row that the dialogs read; set from focusIndex, from game.lastFocus or by
     * advanceMissionIndex.
     */
    int focusRow;
    /**
     * Set to agentCursor when an agent is chosen in state 24.
     */
    int returnIndex = 0;
    boolean pending;
    /**
     * Subtitle drawn under the title when showSubtitle is set. List screens use it for the
     * selected count ("@" replaced), and the stat editor uses it for the "remaining/50" budget.
     */
    String statusText;
    /**
     * Only the states listed in paint draw anything; tick and handleInput return at once for any
     * other value, including -1 while a text box is up.
     */
    protected int screenState = 0;
    private boolean newRowAdded = false;              // Flag to track pending agent entry
    public TextBox inputBox;
    public TextBox numberBox;
    public List agentList;
    public Command backCommand;
    public Command selectCommand;
    public Command infoCommand;
    public Command cancelCommand;
    public Command listBackCommand;
    public Command confirmCommand;
    public Command toggleCommand;
    public Command trainingCommand;
    public Command dismissCommand;
    public Command menuCommand;
    public Command addCommand;
    public Command sendCommand;
    public Command removeCommand;
    public Command shareCommand;
    int returnState = -1;                             // State to return to after a text box (-1 = none)
    String pendingText = null;
    String pendingPhone = null;                       // Phone number entered for sending an agent
    /**
     * pendingOption and hasPendingOption are set by openOptionValue and commitOption; tick then
     * runs the matching action once, and option 0 sends the agent by SMS.
     */
    int pendingOption = -1;
    boolean hasPendingOption = false;
    /**
     * Slot queued for removal by the remove command; tick removes it, resets this to -1 and saves.
     */
    protected int removeIndex = -1;
    /**
     * Highlighted row of the current list, kept within 0..itemCount-1 by showOptions, updateScroll
     * and drawOptions.
     */
    protected int cursor = 0;
    /**
     * Pixel offset of the row strip while it slides, between -rowSize and 0; scrollDirection is 0
     * when idle, 1 while moving to the previous row and 2 while moving to the next; scrollRequest
     * is a move queued by the keys.
     */
    protected int scrollOffset = 0;
    protected int scrollDirection = 0;
    protected int scrollRequest = 0;
    /**
     * Rows of the current list. In mode 4 each row holds one agent index. In modes 5 and 6 the
     * rows are read as options[0] (the agent being shown or edited) or as text IDs.
     */
    protected int[][] options;
    int frameTime = 0;                                // Animation timing tracker
    int frameInterval = 4;                            // Time between animation steps
    /**
     * Selects the drawRow layout: 1 missions, 3 agents, 4 selected agents by index, 5 the stat
     * panel of options[0], 6 text-ID rows, anything else a bare row number.
     */
    protected int drawMode = 0;
    /**
     * Number of list rows; showOptions takes it from selectionCount, or from the array length when
     * that is -1.
     */
    protected int itemCount = -1;
    protected String title = "";
    protected Command primaryCommand;
    protected Command secondaryCommand;
    /**
     * A hidden soft key is neither drawn nor sent by the keys; drawRow hides the primary key while
     * a disabled mission is highlighted.
     */
    protected boolean secondaryHidden = false;
    protected boolean primaryHidden = false;
    protected boolean showSubtitle = false;
    // Scrolling of the selected row's text
    protected static int textScroll = 0;
    protected static int textScrollDir = 0;
    /**
     * Mission-list cursor, saved when leaving state 6 and used as the anchor when the list is
     * shown again.
     */
    protected int focusIndex;
    /**
     * Agent slot whose details go to game.detailRows through currentAgentRow; set when leaving
     * states 24 and 28.
     */
    protected int agentCursor;
    protected int listIndex;                          // For storing list position
    /**
     * Set when leaving state 13 to column 0 of the highlighted option row, or to -1 when the
     * cursor is outside the options.
     */
    protected int currentValue;
    protected int resultIndex;
    protected int lastRowIndex;
    public static int leftMargin = 3;
    public static int titleY = 23;
    public static int textInset = 10;
    public static int titleSpacing = 6;
    public static int listGap = 4;
    public static int rowGap = 4;
    public static int bottomGap = 4;
    public static int rowSize = 35;
    public static int rowWidth = 114;
    static int barWidth;
    static int barSpacing;
    static int statBarHeightMax;
    static int healthBarWidth;
    static int healthBarHeight;
    static int statMax;
    /**
     * Clip rectangle saved by drawRow before it narrows the clip, so the row can restore it
     * afterwards.
     */
    int[] clipState = new int[4];
    /**
     * Entries of the pop-up agentList menu; handleCommandMenuKeys and commandAction look
     * selections up here.
     */
    protected Command[] commands;
    protected Command pendingCommand;
    protected int commandIndex;
    protected boolean commandMenuOpen = false;
    protected String statusMessage = "";
    int[] cachedList;
    protected String dialogText;
    protected Command dialogPrimary;
    protected Command dialogSecondary;
    /**
     * Dialog text scroll: listScroll is 0 or negative and kept down to -maxScroll; listHeight is
     * the height of the wrapped text; textViewHeight is the height that can be shown.
     */
    protected static int listScroll;
    protected static int listHeight;
    protected static int textViewHeight;
    protected static int maxScroll;
    /**
     * Title marquee shared by lists and dialogs: the offset bounces within about ±titleOverflow/2,
     * and titleOverflow is how far the title is wider than the screen.
     */
    protected static int titleScroll;
    protected static int titleWidth;
    protected static int titleOverflow;
    static boolean scrollable;
    static boolean titleScrollDir;
    static boolean titleNeedsScroll;
    private Displayable lastDisplayable;
    /**
     * Queued command and the displayable it is sent as; every key handler sets both before it
     * raises commandPending.
     */
    private Command pendingCommandAction;
    private boolean commandPending = false;
    /**
     * Set while states 21 and 25 are open, so that key bit 0x2000 sends dismissCommand instead of
     * backCommand.
     */
    private boolean allowDismiss = false;
    /**
     * Dialog scroll step queued by the keys (+1 or -1) and used once by tickDialog.
     */
    private int scrollVelocity = 0;
    public static int textMargin = 5;
    public static int textStartY = 0;
    public static int textWidth = 0;
    /**
     * Set by confirm in the stat editor; tick then stores the edited row as a new agent.
     */
    boolean pendingAdd = false;
    /**
     * Value 1 makes tick open the name text box after a new agent row has been filled.
     */
    int pendingAlertId = 0;
    // A new agent starts with all stats at 5 and 50 points to distribute.
    public static final int[] stepSizes = { 3, 3, 3 };
    /**
     * Upper limits per editor row: indexes 0-2 cap the stats, 3 is the highest element, 5 the
     * highest sprite cell; applyAgentUpdates also uses indexes 0-2 as caps.
     */
    public static final int[] maxValues = { 300, 95, 95, 2, 1, 4 };
    public static final int[] minValues = { 5, 3, 3 };
    private int remainingPoints = 50;                 // Remaining distributable points for adding stats
    /**
     * Step queued by handleStatKeys and used by adjustStat, which resets it to 0 on every tick in
     * state 15.
     */
    static int pendingDelta = -1;
    int pendingIndexArg = 0;

    /**
     * Only the two references are stored; images, commands, text boxes and records stay unset
     * until loadResources runs.
     */
    public AgentScreen(Game game, Dice resources) {
        this.game = game;
        this.resources = resources;
    }

    public void paint(Graphics graphics) {
        // List states and dialog states share one canvas; any other state draws nothing here.
        // Exceptions are printed and not passed on, so a drawing error does not escape paint.
        try {
            switch (screenState) {
                case 2:
                case 5:
                case 6:
                case 12:
                case 13:
                case 15:
                case 24:
                case 26:
                case 28:
                drawOptions(graphics);
                break;
                case 8:
                case 9:
                case 14:
                case 21:
                case 22:
                case 25:
                case 27:
                case 29:
                drawDialog(graphics);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void tick(long delta) {
        // Apply queued command updates from input polling
        if (commandPending) {
            commandPending = false;
            commandAction(pendingCommandAction, lastDisplayable);
            // Restores defaults for the queue; each key handler assigns both values again before
            // it sets commandPending.
            pendingCommandAction = dialogPrimary;
            lastDisplayable = game;
        }
        // Set by addAgentFromStats. The name box opens with state 5 as its return state, and the
        // return skips the rest of this tick.
        if (pendingAlertId > 0) {
            switch (pendingAlertId) {
                case 1:
                openInput(resources.getText(312), "", 5);
                break;
            }
            pendingAlertId = 0;
            return;
        }
        // Raised by commitOption once a phone number is entered; option 0 sends the agent at the
        // cursor.
        if (hasPendingOption && pendingOption != -1) {
            hasPendingOption = false;
            switch (pendingOption) {
                case 0:
                commitOptionValue();
                break;
            }
            pendingOption = -1;
        }
        // The edited stats sit in options[0] from the editor; the row goes into slot agentCount,
        // and the name prompt follows on the next tick.
        if (pendingAdd) {
            pendingAdd = false;
            addAgentFromStats(options[0][0], options[0][1], options[0][2], options[0][3], options[0][4], options[0][5]);
        }
        // Removal runs here instead of inside commandAction; removeAgent rebuilds the state 5
        // list, and saveAll then writes every record and flushes.
        if (removeIndex != -1) {
            removeAgent(removeIndex);
            removeIndex = -1;
            saveAll();
        }
        // Lists animate their scrolling, dialogs scroll their text, and the stat editor first
        // applies any queued stat step; state 1 and unknown states do nothing.
        switch (screenState) {
            case 1:
            return;
            case 2:
            case 5:
            case 6:
            case 12:
            case 13:
            case 24:
            case 26:
            case 28:
            break;
            case 8:
            case 9:
            case 14:
            case 21:
            case 22:
            case 25:
            case 27:
            case 29:
            tickDialog(delta);
            return;
            case 15:
            adjustStat();
            break;
            default:
            return;
        }
        updateScroll(delta);
    }

    public void handleInput(long key) {
        // key is a bit mask. Dialog states use every key themselves. In state 15 the two stat-step
        // bits are used and other keys go on to list navigation. While the pop-up menu is open,
        // keys move within it instead.
        switch (screenState) {
            case 2:
            case 5:
            case 6:
            case 12:
            case 13:
            case 24:
            case 26:
            case 28:
            break;
            case 8:
            case 9:
            case 14:
            case 21:
            case 22:
            case 25:
            case 27:
            case 29:
            handleDialogKeys(key);
            return;
            case 15:
            if (handleStatKeys(key)) {
                return;
            }
            break;
            default:
            return;
        }
        if (commandMenuOpen) {
            handleCommandMenuKeys(key);
        } else {
            handleMenuKeys(key);
        }
    }

    public void loadResources(boolean flag) {
        // Any failed image load ends this block, leaves the later images unset and is ignored;
        // loading the records below still runs.
        try {
            backdrop = game.loadImage(40);
            rowBackground = game.loadImage(47);
            badgeIcon = game.loadImage(61);
            game.markStep(15);
            spriteSheet = game.loadImage(31);
            checkIcon = game.loadImage(63);
            blankIcon = game.loadImage(55);
            portraits = new Image[8];
            softKeyIcon = game.loadImage(145);
            for (int index = 0; index < portraits.length; index++) {
                portraits[index] = game.loadImage(32 + index);
            }
            game.markStep(16);
        } catch (Exception exception) {
        }
        // Agents must be loaded before importSmsAgents, which appends to the same arrays; with
        // flag set, resetAll then replaces loaded data with defaults and saves it.
        loadMissions(false);
        loadAgents(false);
        loadMissionIndex(false);
        game.markStep(17);
        if (flag) {
            resetAll();
        }
        importSmsAgents(); // Handle any new Agents added via SMS
        // Layout values come from the resource table; until this point the static fields keep
        // their defaults.
        cellWidth = resources.getValue(5849); // Cell width
        cellHeight = resources.getValue(5850); // Cell height
        barWidth = resources.getValue(5854);
        barSpacing = resources.getValue(5855);
        statBarHeightMax = resources.getValue(5856);
        healthBarWidth = resources.getValue(5857);
        healthBarHeight = resources.getValue(5858);
        statMax = resources.getValue(5859);
        leftMargin = resources.getValue(5830);
        titleY = resources.getValue(5831);
        textInset = resources.getValue(5832);
        titleSpacing = resources.getValue(5833);
        listGap = resources.getValue(5834);
        rowGap = resources.getValue(5835);
        bottomGap = resources.getValue(5836);
        rowSize = resources.getValue(5837); // row height
        rowWidth = resources.getValue(5838); // row width
        game.markStep(18);
        // Commands are compared by reference in commandAction, so they are created once here,
        // after the texts are available.
        backCommand = new Command(resources.getText(282), Command.SCREEN, 0);
        selectCommand = new Command(resources.getText(283), Command.SCREEN, 0);
        infoCommand = new Command(resources.getText(284), Command.SCREEN, 0);
        cancelCommand = new Command(resources.getText(288), Command.BACK, 0);
        confirmCommand = new Command(resources.getText(289), Command.OK, 0);
        toggleCommand = new Command(resources.getText(779), Command.OK, 0);
        menuCommand = new Command(resources.getText(19), Command.SCREEN, 0);
        addCommand = new Command(resources.getText(291), Command.SCREEN, 0);
        sendCommand = new Command(resources.getText(292), Command.SCREEN, 0);
        removeCommand = new Command(resources.getText(293), Command.SCREEN, 0);
        shareCommand = new Command(resources.getText(820), Command.SCREEN, 0);
        trainingCommand = new Command(resources.getText(601), Command.OK, 0);
        dismissCommand = new Command("", Command.BACK, 0);
        listBackCommand = new Command("", Command.BACK, 0);
        game.markStep(19);
        // Name entry allows 15 characters; the phone box below allows 25 with the phone-number
        // constraint.
        inputBox = new TextBox("", "", 15, TextField.ANY);
        inputBox.addCommand(confirmCommand);
        inputBox.addCommand(cancelCommand);
        inputBox.setCommandListener(this);
        numberBox = new TextBox(resources.getText(803), "", 25, TextField.PHONENUMBER);
        numberBox.addCommand(confirmCommand);
        numberBox.addCommand(cancelCommand);
        numberBox.setCommandListener(this);
        game.markStep(20);
        // List type 3 is Choice.IMPLICIT, so choosing an entry sends List.SELECT_COMMAND to
        // commandAction.
        agentList = new List(resources.getText(19), 3);
        agentList.setCommandListener(this);
    }

    public void importSmsAgents() {
        // Holds the lock of the texts vector while both queues are read and cleared; senders are
        // matched to texts by index.
        synchronized (resources.smsTexts) {
            if (resources.smsTexts.size() > 0) {
                int count = resources.smsTexts.size();
                for (int index = 0; index < count; index++) {
                    // A full roster stops the import after one message, and the vectors are still
                    // cleared below, so the remaining texts are dropped.
                    if (agentCount >= agents.length) {
                        game.showMessage(new StringBuffer().append(resources.getText(359)).append('\n').append(resources.getText(356)).toString());
                        break;
                    }
                    String smsText = (String) resources.smsTexts.elementAt(index);
                    String smsSender = (String) resources.smsSenders.elementAt(index);
                    int[] statsData = parseAgentStats(smsText);
                    String agentName = parseAgentName(smsText);
                    if (statsData == null || !isValidAgentStats(statsData)) {
                        game.showMessage("Couldn't decode agent data from SMS");
                    } else if (agentName == null) {
                        game.showMessage("Couldn't decode agent name from SMS");
                    } else if (!addAgent(statsData, agentName)) {
                        game.showMessage("Error while adding Agent");
                    } else {
                        // Replaces the first "@" in the confirmation text with the sender's
                        // number.
                        game.showStatus(replaceFirst(resources.getText(832), smsSender, "@"));
                    }
                }
                resources.smsTexts.removeAllElements();
                resources.smsSenders.removeAllElements();
            }
        }
    }

    // Max health is a divisor and stored in two bytes; the element indexes ELEMENT_TEXT_IDS
    private boolean isValidAgentStats(int[] values) {
        // Example: a value of 0 would make drawRow divide by zero when it scales the health bar,
        // and 70000 would not fit in two bytes.
        if (values[0] <= 0 || values[0] > 0xFFFF) {
            return false;
        }
        return values[3] >= 0 && values[3] < ELEMENT_TEXT_IDS.length;
    }

    public void saveAll() {
        // Each save writes its own record, and flushRecords afterwards commits them together.
        saveAgents();
        saveMissions();
        saveMissionIndex();
        game.storage.flushRecords();
    }

    public void loadMissionIndex(boolean flag) {
        // flag set, a missing record or an empty record (rms[0] throws) all leave missionIndex at
        // -1.
        byte[] rms = game.storage.readRecord(4);
        if (rms != null && !flag) {
            try {
                missionIndex = rms[0];
            } catch (Exception exception) {
                resetMissionIndex();
            }
        } else {
            resetMissionIndex();
        }
    }

    private void resetMissionIndex() {
        missionIndex = -1;
    }

    public void advanceMissionIndex() {
        // Example: -1 becomes 0 and 4 becomes 5. The new index is copied to both focus fields, so
        // the mission dialog of state 8 shows that mission, and readOnly is cleared.
        if (missionIndex == -1) {
            missionIndex = 0;
        } else {
            missionIndex++;
        }
        focusIndex = missionIndex;
        focusRow = missionIndex;
        game.readOnly = false;
    }

    private void saveMissionIndex() {
        // Only byte 0 is set; the value is cast to a signed byte.
        byte[] rms = new byte[3];
        rms[0] = (byte) missionIndex;
        game.storage.writeRecord(4, rms, false);
    }

    public void loadAgents(boolean flag) {
        // Record 1 holds the roster; flag set forces the defaults without reading it.
        byte[] rms = game.storage.readRecord(1);
        if (rms != null && !flag) {
            int length = rms.length;
            // 12 bytes per agent; 7-byte records are the older format
            if (length % 12 != 0) {
                if (length % 7 == 0) {
                    parseLegacyAgents(rms);
                } else {
                    createDefaultAgents();
                }
            } else {
                try {
                    // Always 20 slots. More than 20 stored agents overrun the arrays, and the
                    // catch below then falls back to the defaults.
                    agents = new int[20][];
                    agentNames = new String[20][1];
                    agentCount = rms.length / 12;
                    int rmsIndex = 0;
                    for (int index = 0; index < agentCount; index++) {
                        agents[index] = new int[12];
                        // Bytes 0-1 hold max health big-endian; the low byte is masked to stop
                        // sign extension, so bytes 0x01, 0x2C give 300.
                        agents[index][0] = (rms[rmsIndex++] << 8 & 0xFF00) | (rms[rmsIndex++] & 0xFF);
                        // Fields 1-5 and 7-9 take one byte each and are read as signed values, so
                        // a stored byte above 127 comes back negative.
                        agents[index][1] = (rms[rmsIndex++]);
                        agents[index][2] = (rms[rmsIndex++]);
                        agents[index][3] = (rms[rmsIndex++]);
                        agents[index][4] = (rms[rmsIndex++]);
                        agents[index][5] = (rms[rmsIndex++]);
                        // Bytes 7-8 hold current health in the same two-byte form as max health.
                        agents[index][6] = (rms[rmsIndex++] << 8 & 0xFF00) | (rms[rmsIndex++] & 0xFF);
                        agents[index][7] = (rms[rmsIndex++]);
                        agents[index][8] = (rms[rmsIndex++]);
                        agents[index][9] = (rms[rmsIndex++]);
                    }
                    for (int index = 0; index < agentCount; index++) {
                        // Names are kept as separate strings under the key "nc1" followed by the
                        // slot number.
                        agentNames[index][0] = game.storage.readString(new StringBuffer().append("nc1").append(index).toString());
                    }
                } catch (Exception exception) {
                    createDefaultAgents();
                }
            }
        } else {
            createDefaultAgents();
        }
    }

    private void parseLegacyAgents(byte[] rms) {
        // Seven-byte rows hold max health and fields 1-5; current health starts at max, the
        // selection is cleared, field 8 comes from Dice.roll(5) and field 9 from 0.
        try {
            agents = new int[20][];
            agentNames = new String[20][1];
            agentCount = rms.length / 7;
            int rmsIndex = 0;
            for (int index = 0; index < agentCount; index++) {
                agents[index] = new int[12];
                agents[index][0] = (rms[rmsIndex++] << 8 & 0xFF00) | (rms[rmsIndex++] & 0xFF);
                agents[index][1] = (rms[rmsIndex++]);
                agents[index][2] = (rms[rmsIndex++]);
                agents[index][3] = (rms[rmsIndex++]);
                agents[index][4] = (rms[rmsIndex++]);
                agents[index][5] = (rms[rmsIndex++]);
                agents[index][6] = agents[index][0];
                agents[index][7] = 0; // Selected status
                agents[index][8] = Dice.roll(5);
                agents[index][9] = 0;
                // Maps the five old element codes onto three: 0 stays 0, 1 and 4 become 2, 2 and 3
                // become 1; any other value is kept.
                switch (agents[index][3]) {
                    case 0:
                    agents[index][3] = 0;
                    break;
                    case 1:
                    agents[index][3] = 2;
                    break;
                    case 2:
                    agents[index][3] = 1;
                    break;
                    case 3:
                    agents[index][3] = 1;
                    break;
                    case 4:
                    agents[index][3] = 2;
                    break;
                }
            }
            for (int index = 0; index < agentCount; index++) {
                agentNames[index][0] = game.storage.readString(new StringBuffer().append("nc1").append(index).toString());
            }
        } catch (Exception exception) {
            createDefaultAgents();
        }
        // Rewrites the record in the 12-byte form, so the next load takes the current path; this
        // also runs after the fallback to the defaults.
        saveAgents();
    }

    private void saveAgents() {
        // The buffer holds agentCount rows; a null slot writes nothing and leaves its 12 bytes
        // zero.
        byte[] rms = new byte[agentCount * 12];
        int rmsIndex = 0;
        for (int index = 0; index < agentCount; index++) {
            if (agents[index] != null) {
                rms[rmsIndex++] = (byte) (agents[index][0] >> 8 & 0xFF);
                rms[rmsIndex++] = (byte) (agents[index][0] & 0xFF);
                rms[rmsIndex++] = (byte) agents[index][1];
                rms[rmsIndex++] = (byte) agents[index][2];
                rms[rmsIndex++] = (byte) agents[index][3];
                rms[rmsIndex++] = (byte) agents[index][4];
                rms[rmsIndex++] = (byte) agents[index][5];
                rms[rmsIndex++] = (byte) (agents[index][6] >> 8 & 0xFF);
                rms[rmsIndex++] = (byte) (agents[index][6] & 0xFF);
                rms[rmsIndex++] = (byte) agents[index][7]; // Selected flag
                rms[rmsIndex++] = (byte) agents[index][8];
                rms[rmsIndex++] = (byte) agents[index][9];
            }
        }
        game.storage.writeRecord(1, rms, false);
        // Names are written for all 20 slots, not only for the filled ones.
        for (int index = 0; index < agentNames.length; index++) {
            game.storage.writeString(new StringBuffer().append("nc1").append(index).toString(), agentNames[index][0], false);
        }
    }

    private void createDefaultAgents() {
        agents = new int[20][];
        agentNames = new String[20][1];
        agentCount = 10;
        // Agent i reads its six values from resource keys 5900 + 10*i + field, so agent 3 reads
        // keys 5930-5935; current health starts equal to max health.
        for (int index = 0; index < 10; index++) {
            agents[index] = new int[12];
            agents[index][0] = resources.getValue(5900 + index * 10 + 0);
            agents[index][1] = resources.getValue(5900 + index * 10 + 1);
            agents[index][2] = resources.getValue(5900 + index * 10 + 2);
            agents[index][3] = resources.getValue(5900 + index * 10 + 3);
            agents[index][4] = resources.getValue(5900 + index * 10 + 4);
            agents[index][5] = resources.getValue(5900 + index * 10 + 5);
            agents[index][6] = resources.getValue(5900 + index * 10 + 0);
            agents[index][7] = 0; // Selected flag
            agents[index][8] = 0;
            agents[index][7] = 0;
            // Field 4 picks the name: 1 uses text 670+i, any other value 680+i.
            agentNames[index][0] = resources.getText(agents[index][4] == 1 ? 670 + index : 680 + index);
        }
        agentCount = 10;
    }

    private void toggleAgentSelected(int index) {
        // Out-of-range or empty slots are ignored, so the placeholder row and unused indexes
        // cannot be selected.
        if (index < 0) {
            return;
        }
        if (index >= agents.length) {
            return;
        }
        if (agents[index] == null) {
            return;
        }
        int selectedCount = countSelected();
        if (agents[index][7] == 0) {
            // At most four agents can be selected; the fifth shows text 327 and changes nothing.
            if (selectedCount >= 4) {
                game.showMessage(game.storage.getText(327));
                return;
            }
            agents[index][7] = 1;
            selectedCount++;
        } else {
            agents[index][7] = 0;
            selectedCount--;
        }
        // Example: with two agents selected, selecting a third puts "3" in place of the first "@"
        // of text 326.
        statusText = replaceFirst(game.storage.getText(326), Integer.toString(selectedCount), "@");
    }

    public int countSelected() {
        int selectedCount = 0;
        for (int index = 0; index < agents.length; index++) {
            if (agents[index] != null && agents[index][7] == 1) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    public boolean hasSelectedReadyAgent() {
        for (int index = 0; index < agents.length; index++) {
            // Returns true as soon as one selected agent has current health above zero.
            if (agents[index] != null && (agents[index][7] == 1) && agents[index][6] > 0) {
                return true;
            }
        }
        return false;
    }

    public void clearSelection() {
        for (int index = 0; index < agents.length; index++) {
            if (agents[index] != null) {
                agents[index][7] = 0;
                // Besides clearing each selection, current health is restored to max health for
                // every agent.
                agents[index][6] = agents[index][0];
            }
        }
    }

    public void loadMissions(boolean flag) {
        // Row 0 is fixed; rows 1-20 come from resource keys 5200 + 5*i, with text bases 400 +
        // 10*i, so row 5 (i = 4) has base 440, title text 441 and briefing 440.
        missions = new int[21][4];
        byte[] rms = game.storage.readRecord(3);
        missions[0][0] = 4;
        missions[0][1] = 600;
        missions[0][2] = 160;
        missions[0][3] = 1;
        // The bytes of record 3 are not copied into the rows; both branches fill rows 1-20 from
        // the same formulas.
        if (rms != null && !flag) {
            for (int index = 0; index < 20; index++) {
                missions[index + 1][0] = resources.getValue(5200 + index * 5);
                missions[index + 1][1] = 400 + 10 * index;
                missions[index + 1][2] = 160 + index;
                missions[index + 1][3] = 1;
            }
        } else {
            resetMissions();
        }
        visibleRows = 21;
    }

    private void resetMissions() {
        // Same formulas as loadMissions; the last three lines set the enabled flag of rows 0-2
        // once more.
        for (int index = 0; index < 20; index++) {
            missions[index + 1][0] = resources.getValue(5200 + index * 5);
            missions[index + 1][1] = 400 + 10 * index;
            missions[index + 1][2] = 160 + index;
            missions[index + 1][3] = 1;
        }
        missions[0][3] = 1;
        missions[1][3] = 1;
        missions[2][3] = 1;
    }

    private void saveMissions() {
        // Only the enabled flag (column 3) of each of the 21 missions is saved.
        byte[] rms = new byte[21];
        for (int index = 0; index < 21; index++) {
            rms[index] = (byte) missions[index][3];
        }
        game.storage.writeRecord(3, rms, false);
    }

    public void resetAll() {
        // Builds the default tables and writes all three records; unlike saveAll, flushRecords is
        // not called here.
        resetMissions();
        createDefaultAgents();
        resetMissionIndex();
        saveMissions();
        saveAgents();
        saveMissionIndex();
    }

    protected void drawShadowText(Graphics graphics, String text, int x, int y, int anchor, int shadowColor, int textColor) {
        // The shadow is drawn first, one pixel down and right, so the text colour ends up on top.
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    public final void drawCell(Graphics graphics, int x, int y, int index, int offset) {
        // The element (offset) picks a row of five cells; example: cell 2 of element 1 gives 7,
        // which is column 2, row 1, at (2*cellWidth, cellHeight) in the sheet.
        int adjustedIndex = index + offset * 5;
        // An unset cell (-1) draws the blank icon instead.
        if (index <= -1) {
            graphics.drawImage(blankIcon, x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int cellX = (adjustedIndex % 5) * cellWidth;
        int cellY = (adjustedIndex / 5) * cellHeight;
        // clipRect only narrows the clip to one cell; callers restore their own clip afterwards.
        graphics.clipRect(x, y, cellWidth, cellHeight);
        graphics.drawImage(spriteSheet, x - cellX, y - cellY, Graphics.LEFT | Graphics.TOP);
    }

    public void handleScreenChange(int targetScreen) {
        // Target 2 only navigates. Targets 10 and 11 first make a text box current and then
        // navigate to the same number, as does any other target.
        switch (targetScreen) {
            case 2:
            game.navigate(targetScreen);
            return;
            case 10:
            game.showDisplayable(inputBox);
            break;
            case 11:
            game.showDisplayable(numberBox);
            break;
        }
        game.navigate(targetScreen);
    }

    public void setState(int newState) {
        // screenState changes before leaveState runs, so the old list's cursor is saved before
        // onStateChanged calls showOptions, which overwrites the cursor.
        int oldState = screenState;
        screenState = newState;
        leaveState(oldState);
        onStateChanged(newState, oldState);
    }

    public void onStateChanged(int newState, int oldState) {
        switch (newState) {
            case 2:
            // Single-entry menu in text-row mode, reopened at the row saved by leaveState(2).
            showOptions(new int[][] { { 305 } }, 6, lastRowIndex, -1, resources.getText(280), selectCommand, null, false, null);
            break;
            case 5: {
            // pendingText comes from the name box opened after the stat editor: the name goes into
            // the slot that addAgentFromStats filled, and that slot becomes part of the roster.
            if (pendingText != null) {
                addAgentByName(pendingText);
                pendingText = null;
            }
            int rowCount = agentCount;
            // While there is room, an unsaved placeholder row named with text 287 is shown after
            // the last agent; choosing it opens the editor, and newRowAdded lets leaveState(5)
            // remove it.
            if (agentCount < 20 && pendingText == null) {
                agents[agentCount] = newAgentRow();
                agentNames[agentCount][0] = resources.getText(287);
                rowCount++;
                newRowAdded = true;
            }
            // One extra slot is reserved, and shareCommand is put into it; this reads the last
            // index, so extraSlots must stay at least 1.
            Command[] dynamicCommands = buildCommands(agentCount < 20, false, agentCount > 0, 1);
            dynamicCommands[dynamicCommands.length - 1] = shareCommand;
            setCommands(dynamicCommands);
            showOptions(agents, 3, listIndex, rowCount, resources.getText(305), selectCommand, menuCommand, true, replaceFirst(game.storage.getText(326), new StringBuffer().append("").append(countSelected()).toString(), "@"));
            break;
            }
            case 6:
            // Mission rows in mode 1; the primary key is hidden by drawRow while a disabled
            // mission is highlighted.
            showOptions(missions, 1, focusIndex, visibleRows, resources.getText(300), selectCommand, infoCommand, false, null);
            break;
            case 8:
            // An index past the last of the 21 missions leads to state 22 instead of a mission
            // briefing.
            if (focusIndex >= 21) {
                game.switchScreen(22);
                return;
            }
            game.setTimer(0, 75);
            showDialog(missions[focusIndex][1] + 0, missions[focusIndex][1] + 1, "", selectCommand, null);
            break;
            case 9:
            showDialog(missions[focusIndex][1] + 0, missions[focusIndex][1] + 1, "", confirmCommand, null);
            break;
            case 12:
            // Shows all six panel rows of agent listIndex, the portrait row included.
            if (listIndex < agents.length) {
                showOptions(new int[][] { agents[listIndex] }, 5, 0, 6, agentNames[listIndex][0], confirmCommand, null, false, null);
            }
            break;
            case 14: {
            // Result text is base+2 when Game.missionResult is 1 and base+3 otherwise, followed by
            // game.hintText.
            int won = Game.missionResult == 1 ? 1 : 0;
            focusRow = game.lastFocus;
            showDialog(missions[focusRow][1] + (won != 0 ? 2 : 3), missions[focusRow][1] + 1, game.hintText, selectCommand, null);
            break;
            }
            case 15:
            // The editor starts from a new five-point row with a budget of 50 points; only five
            // rows are listed, so the portrait row is not shown.
            remainingPoints = 50;
            showOptions(new int[][] { newAgentRow() }, 5, 0, 5, resources.getText(314), confirmCommand, cancelCommand, true, "50/50");
            break;
            case 21:
            allowDismiss = true;
            // stage (0-2) selects which of three dismissal dialogs is shown; commandAction moves
            // it and enters state 21 again.
            switch (stage) {
                case 0:
                showDialog(216, 386, "", confirmCommand, null);
                return;
                case 1:
                showDialog(217, 387, "", confirmCommand, null);
                return;
                case 2:
                showDialog(218, 388, "", confirmCommand, null);
                return;
                default:
                return;
            }
            case 22:
            showDialog(219, 280, "", confirmCommand, null);
            break;
            case 24:
            hideMarks = true;
            // The selected count is shown only when the game is not read-only.
            showOptions(agents, 3, listIndex, agentCount, resources.getText(306), selectCommand, null, !game.readOnly, game.readOnly ? null : replaceFirst(game.storage.getText(326), new StringBuffer().append("").append(countSelected()).toString(), "@"));
            break;
            case 25:
            allowDismiss = true;
            showDialog(296, 715, "", confirmCommand, null);
            break;
            case 26:
            // Selection is cleared first, and the confirm key stays hidden until toggling selects
            // at least one agent.
            clearSelection();
            showOptions(agents, 3, listIndex, agentCount, resources.getText(715), toggleCommand, confirmCommand, true, replaceFirst(game.storage.getText(326), new StringBuffer().append("").append(countSelected()).toString(), "@"));
            secondaryHidden = true;
            break;
            case 27:
            showDialog(297, 302, "", trainingCommand, confirmCommand);
            break;
            case 28:
            // Lists only the selected agents, in slot order, by index (mode 4).
            showOptions(selectedRows(), 4, resultIndex, -1, resources.getText(306), confirmCommand, null, true, replaceFirst(game.storage.getText(326), new StringBuffer().append("").append(countSelected()).toString(), "@"));
            break;
            case 29:
            showDialog(missions[focusIndex][1] + 0, missions[focusIndex][1] + 1, "", confirmCommand, null);
            break;
        }
    }

    private void leaveState(int leavingState) {
        // Saves the cursor of the list being left so that the same row is highlighted when that
        // list is shown again.
        switch (leavingState) {
            case 2:
            lastRowIndex = cursor;
            break;
            case 5:
            // The placeholder slot is emptied again, so saves and counts never see it.
            clearCache();
            listIndex = cursor;
            if (newRowAdded) {
                newRowAdded = false;
                // Clear the temporary new agent slot
                agents[agentCount] = null;
                agentNames[agentCount][0] = "";
            }
            break;
            case 6:
            focusIndex = cursor;
            break;
            case 8:
            // Passes the mission and the chosen agent's data to the game for the mission that
            // follows.
            game.lastFocus = focusIndex;
            game.detailRows = currentAgentRow();
            break;
            case 13:
            // A cursor outside the option rows gives -1 instead of throwing.
            if (cursor >= 0 && cursor < options.length) {
                currentValue = options[cursor][0];
                break;
            }
            currentValue = -1;
            break;
            case 21:
            case 25:
            allowDismiss = false;
            break;
            case 24:
            agentCursor = cursor;
            hideMarks = false;
            break;
            case 28:
            resultIndex = cursor;
            // The selected list holds agent indexes, so the highlighted row gives the agent slot.
            agentCursor = options[cursor][0];
            game.detailRows = currentAgentRow();
            break;
        }
    }

    public void openInput(String title, String initialValue, int nextState) {
        // Does nothing while another text box is open (returnState is not -1). The box returns to
        // nextState if given, else to the current state; the canvas state becomes -1 meanwhile.
        if (returnState == -1) {
            returnState = screenState;
            if (nextState != -1) {
                returnState = nextState;
            }
            inputBox.setTitle(title);
            inputBox.setString(initialValue);
            handleScreenChange(10);
            game.switchScreen(-1);
        }
    }

    public void commitInput(String value) {
        // Only runs when a box was opened by openInput; the cleaned text stays in pendingText for
        // onStateChanged(5).
        if (returnState != -1) {
            int breakIndex;
            int segmentStart;
            pendingText = value;
            value = "";
            segmentStart = 0;
            breakIndex = 0;
            // Drop line breaks from the entered name
            while ((breakIndex = pendingText.indexOf('\n', breakIndex)) != -1) {
                // Copies each segment before a newline and skips the newline, so "Ann\nBo" becomes
                // "AnnBo".
                value = new StringBuffer().append(value).append(pendingText.substring(segmentStart, breakIndex)).toString();
                breakIndex++;
                segmentStart = breakIndex;
            }
            pendingText = new StringBuffer().append(value).append(pendingText.substring(segmentStart)).toString();
            // Switching back to the saved state lets its entry code read pendingText; the canvas
            // is then shown again and the box is marked closed.
            game.switchScreen(returnState);
            handleScreenChange(2);
            returnState = -1;
        }
    }

    public void openOptionValue(int optionType) {
        // Stores which action to run, remembers the state, shows the phone box and enters state
        // -1; leaveState then saves the list cursor.
        if (returnState == -1) {
            pendingOption = optionType;
            returnState = screenState;
            handleScreenChange(11);
            setState(-1);
        }
    }

    public void commitOption(String value) {
        if (returnState != -1) {
            // setState(returnState) rebuilds the list with its saved cursor, so the SMS sent on
            // the next tick describes the agent that was highlighted.
            pendingPhone = value;
            hasPendingOption = true;
            setState(returnState);
            handleScreenChange(2);
            returnState = -1;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Menu entries are matched by label. A match turns the call into that command sent from
        // the canvas, so it is handled by the game branch below; the Cancel entry and the list's
        // back command only close the menu.
        if (displayable == agentList) {
            if (command == List.SELECT_COMMAND) {
                String selected = agentList.getString(agentList.getSelectedIndex());
                if (!cancelCommand.getLabel().equals(selected)) {
                    int index = 0;
                    while (index < commands.length) {
                        if (commands[index].getLabel().equals(selected)) {
                            displayable = game;
                            command = commands[index];
                            toggleMenu();
                            break;
                        }
                        index++;
                    }
                } else {
                    toggleMenu();
                }
            } else if (command == listBackCommand) {
                toggleMenu();
            }
        }
        if (displayable == inputBox) {
            // Compared by label, so any command with the confirm text commits the entry.
            if (command.getLabel().equals(confirmCommand.getLabel())) {
                commitInput(inputBox.getString());
            } else if (command == cancelCommand && returnState != -1) {
                handleScreenChange(2);
                game.switchScreen(returnState);
                returnState = -1;
            }
        } else if (displayable == numberBox) {
            if (command.getLabel().equals(confirmCommand.getLabel())) {
                commitOption(numberBox.getString());
            } else if (command == cancelCommand && returnState != -1) {
                // Cancelling the phone box restores the list state and sends nothing, since
                // pendingPhone and hasPendingOption stay unset.
                game.navigate(2);
                setState(returnState);
                returnState = -1;
            }
        } else if (displayable == game) {
            switch (screenState) {
                case 2:
                if (command == backCommand) {
                    game.switchScreen(0);
                    handleScreenChange(1);
                    return;
                }
                if (command == selectCommand) {
                    switch (cursor) {
                        case 0:
                        game.switchScreen(5);
                        return;
                        default:
                        return;
                    }
                }
                return;
                case 5:
                // The agent list (state 5) falls through to the shared agent-list commands at the
                // end.
                break;
                case 6:
                if (command == backCommand) {
                    game.switchScreen(0);
                    handleScreenChange(1);
                    return;
                }
                if (command == selectCommand) {
                    focusRow = focusIndex;
                    game.switchScreen(24);
                    return;
                }
                if (command == infoCommand) {
                    game.switchScreen(9);
                    focusRow = focusIndex;
                }
                return;
                case 8:
                if (command == backCommand) {
                    // In read-only play, back returns to the agent list of state 24 and select
                    // leaves through state 1; otherwise select goes on to choose one of the
                    // selected agents.
                    if (game.readOnly) {
                        game.switchScreen(24);
                        return;
                    }
                    game.navigate(1);
                    return;
                }
                if (command == selectCommand) {
                    if (game.readOnly) {
                        setState(0);
                        game.switchScreen(1);
                        return;
                    }
                    game.switchScreen(28);
                }
                return;
                case 9:
                if (command == backCommand) {
                    game.switchScreen(6);
                    return;
                }
                if (command == confirmCommand) {
                    game.switchScreen(6);
                }
                return;
                case 10:
                if (command == backCommand) {
                    game.switchScreen(7);
                }
                return;
                case 12:
                if (command != backCommand && command != confirmCommand) {
                    if (command == selectCommand) {
                        return;
                    }
                    return;
                }
                game.switchScreen(5);
                return;
                case 14:
                // Checked in order: read-only play, a pending save, no selected agent with health
                // left (selection cleared), pending action 20, and otherwise the next mission
                // briefing.
                if (command != selectCommand && command != backCommand) {
                    return;
                }
                if (game.readOnly) {
                    game.switchScreen(0);
                    game.resetFlags();
                    return;
                }
                if (game.pendingSave) {
                    game.pendingSave = false;
                    game.switchScreen(0);
                    game.resetFlags();
                    return;
                }
                if (!hasSelectedReadyAgent()) {
                    clearSelection();
                    game.navigate(1);
                    return;
                }
                if (pendingAction == 20) {
                    game.switchScreen(22);
                    return;
                }
                game.switchScreen(8);
                return;
                case 15:
                // Confirm only sets pendingAdd, and tick stores the row; back or cancel drops the
                // edit and returns to the agent list.
                if (command != cancelCommand && command != backCommand) {
                    if (command == confirmCommand) {
                        pendingAdd = true;
                    }
                    return;
                }
                pendingAdd = false;
                game.switchScreen(5);
                return;
                case 21:
                if (command == confirmCommand) {
                    // Confirm moves through stages 0, 1 and 2 and then on to state 25; back steps
                    // one stage down, and back at stage 0 leaves.
                    switch (stage) {
                        case 0:
                        stage = 1;
                        setState(21);
                        return;
                        case 1:
                        stage = 2;
                        setState(21);
                        return;
                        case 2:
                        game.switchScreen(25);
                        return;
                        default:
                        return;
                    }
                }
                if (command == backCommand) {
                    switch (stage) {
                        case 0:
                        stage = 0;
                        game.navigate(1);
                        return;
                        case 1:
                        stage = 0;
                        setState(21);
                        return;
                        case 2:
                        stage = 1;
                        setState(21);
                        return;
                        default:
                        return;
                    }
                }
                if (command == dismissCommand) {
                    game.navigate(1);
                    game.switchScreen(0);
                    game.showDisplayable(game.mainScreen);
                    return;
                }
                return;
                case 22:
                if (command == backCommand) {
                    game.switchScreen(14);
                    return;
                }
                if (command == confirmCommand) {
                    game.switchScreen(0);
                    game.resetFlags();
                }
                break;
                case 24:
                if (command == backCommand) {
                    game.switchScreen(6);
                    return;
                }
                if (command == selectCommand) {
                    game.switchScreen(8);
                    returnIndex = agentCursor;
                }
                return;
                case 25:
                if (command == confirmCommand) {
                    game.switchScreen(26);
                    return;
                }
                if (command == backCommand) {
                    game.switchScreen(21);
                    return;
                }
                if (command == dismissCommand) {
                    game.navigate(1);
                    game.switchScreen(0);
                    game.showDisplayable(game.mainScreen);
                    return;
                }
                return;
                case 26:
                if (command == confirmCommand) {
                    // Leaving state 26 sets missionIndex to 1; state 27 then sets it again to 0 or
                    // -1 before advancing.
                    missionIndex = 1;
                    // Continues to the mission-type dialog; at least one agent is selected,
                    // because the confirm key stays hidden otherwise.
                    game.switchScreen(27);
                    return;
                }
                if (command == toggleCommand) {
                    // Toggling shows the confirm key only while at least one agent is selected.
                    toggleAgentSelected(cursor);
                    if (countSelected() > 0) {
                        secondaryHidden = false;
                        return;
                    }
                    secondaryHidden = true;
                    return;
                }
                if (command == backCommand) {
                    game.switchScreen(25);
                }
                return;
                case 27:
                if (command == confirmCommand) {
                    // Example: confirm sets -1 paths aside, starts from 0 and advanceMissionIndex
                    // makes it 1; the training command starts from -1 and gives 0.
                    focusRow = 0;
                    focusIndex = 0;
                    missionIndex = 0;
                    advanceMissionIndex();
                    game.switchScreen(8);
                    return;
                }
                if (command == trainingCommand) {
                    focusRow = -1;
                    focusIndex = -1;
                    missionIndex = -1;
                    advanceMissionIndex();
                    game.switchScreen(8);
                    return;
                }
                if (command == backCommand) {
                    game.switchScreen(26);
                }
                return;
                case 28:
                if (command == backCommand) {
                    game.switchScreen(8);
                    return;
                }
                if (command == confirmCommand) {
                    // Only an agent with current health above 5 can be chosen; otherwise nothing
                    // happens.
                    int rowIndex = options[cursor][0];
                    if (agents[rowIndex][6] > 5) {
                        setState(0);
                        game.switchScreen(1);
                        return;
                    }
                }
                return;
                case 29:
                if (command != backCommand && command != confirmCommand) {
                    return;
                }
                game.switchScreen(0);
                game.navigate(1);
                return;
                default:
                return;
            }
            // Agent list commands
            if (command == backCommand) {
                // These run for state 5 only, since every other state above has already returned
                // or has no matching command.
                game.switchScreen(0);
                handleScreenChange(1);
            } else if (command == menuCommand) {
                toggleMenu();
            } else if (command == selectCommand) {
                // The row at agentCount is the placeholder, so choosing it opens the stat editor
                // instead of the agent's panel.
                if (cursor == agentCount) {
                    game.switchScreen(15);
                } else {
                    game.switchScreen(12);
                }
            } else if (command == addCommand) {
                game.switchScreen(15);
            } else if (command == removeCommand) {
                // A selected agent cannot be removed and shows text 355; the placeholder row is
                // excluded by the cursor < agentCount check.
                if (agents[cursor][7] == 0) {
                    if (cursor < agentCount) {
                        removeIndex = cursor;
                    }
                } else {
                    game.toast = resources.getText(355);
                }
            } else if (command == shareCommand) {
                shareAgent(cursor);
            }
        }
    }

    public void showOptions(int[][] optionRows, int orientation, int anchorIndex, int selectionCount, String title, Command primary, Command secondary, boolean showSubtitle, String subtitle) {
        // selectionCount -1 means the whole array is listed.
        if (selectionCount == -1) {
            itemCount = optionRows.length;
        } else {
            itemCount = selectionCount;
        }
        // Example: anchor 7 with 5 items gives 4 and anchor -1 gives 0; with no items this gives
        // -1, which drawOptions resets to 0.
        cursor = Math.min(Math.max(anchorIndex, 0), itemCount - 1);
        options = optionRows;
        this.drawMode = orientation;
        this.title = title;
        primaryCommand = primary;
        secondaryCommand = secondary;
        secondaryHidden = false;
        primaryHidden = false;
        // The title scroll starts at the centre and only runs when the title is wider than the
        // screen.
        titleScroll = 0;
        titleWidth = titleFont.stringWidth(this.title);
        titleOverflow = Math.max(0, titleWidth - screenWidth);
        titleScrollDir = true;
        titleNeedsScroll = titleOverflow > 0;
        statusText = subtitle;
        this.showSubtitle = showSubtitle;
    }

    private void updateScroll(long delta) {
        // Whole frame intervals elapsed become pixel steps; example: frameTime 10 with interval 4
        // gives 2 steps and keeps 2 for later.
        frameTime += delta;
        if (frameTime < frameInterval) {
            return;
        }
        int steps = frameTime / frameInterval;
        frameTime %= frameInterval;
        updateTitleScroll(delta);
        // Moving back changes the cursor at once (from 0 to the last row) and then slides the
        // strip from -rowSize up to 0.
        if (scrollRequest == 1) {
            if (cursor > 0) {
                scrollDirection = 1;
                scrollOffset = -rowSize;
                cursor--;
            } else {
                scrollDirection = 1;
                scrollOffset = -rowSize;
                cursor = itemCount - 1;
            }
        }
        // Moving forward keeps the cursor until the strip has slid from 0 down to -rowSize; the
        // cursor then advances, wrapping from the last row to 0.
        if (scrollRequest == 2) {
            if (cursor < itemCount - 1) {
                scrollDirection = 2;
                scrollOffset = 0;
            } else {
                scrollDirection = 2;
                scrollOffset = 0;
            }
        }
        scrollRequest = 0;
        if (scrollDirection == 1) {
            scrollOffset += steps;
            if (scrollOffset >= 0) {
                scrollOffset = 0;
                scrollDirection = 0;
            }
        }
        if (scrollDirection == 2) {
            scrollOffset -= steps;
            if (scrollOffset <= -rowSize) {
                scrollOffset = 0;
                scrollDirection = 0;
                if (cursor < itemCount - 1) {
                    cursor++;
                } else {
                    cursor = 0;
                }
            }
        }
    }

    // Menu and Dialog Controls
    private void handleMenuKeys(long key) {
        // Keys are ignored while a row is sliding. Each group of key bits either queues a move,
        // which resets the scrolled row text, or queues one soft-key command for the next tick.
        if (scrollDirection != 0) {
            return;
        }
        if ((key & 0x40000L) > 0 || (key & 4L) > 0) {
            scrollRequest = 1;
            textScroll = 0;
            textScrollDir = 0;
        } else if ((key & 0x80000L) > 0 || (key & 0x100L) > 0) {
            scrollRequest = 2;
            textScroll = 0;
            textScrollDir = 0;
        } else if ((key & 0x100000L) > 0 || (key & 0x20L) > 0 || (key & 0x20000L) > 0) {
            if (!primaryHidden) {
                pendingCommandAction = primaryCommand;
                lastDisplayable = game;
                commandPending = true;
            }
        } else if ((key & 0x4000L) > 0 || (key & 8L) > 0) {
            if (!primaryHidden) {
                pendingCommandAction = primaryCommand;
                lastDisplayable = game;
                commandPending = true;
            }
        } else if ((key & 0x8000L) > 0 || (key & 2L) > 0) {
            if (!secondaryHidden) {
                pendingCommandAction = secondaryCommand;
                lastDisplayable = game;
                commandPending = true;
            }
        } else if ((key & 0x2000L) > 0 || (key & 0x10000L) > 0) {
            pendingCommandAction = backCommand;
            lastDisplayable = game;
            commandPending = true;
        }
    }

    private void drawOptions(Graphics graphics) {
        // Three row slots are shown, plus a fourth while sliding; startIndex is the row above the
        // cursor.
        int visibleCount = scrollOffset == 0 ? 3 : 4;
        int startIndex = cursor - 1;
        int itemOffset = 0;
        int headerOffset = 0;
        switch (itemCount) {
            case 0:
            cursor = 0;
            startIndex = 0;
            visibleCount = 0;
            break;
            // A single row is drawn in the middle slot: the loop skips the empty slot at -1 and
            // maps it to row 0.
            case 1:
            cursor = 0;
            startIndex = -1;
            visibleCount = 2;
            break;
            case 2:
            if (cursor == 0) {
                startIndex = -1;
                visibleCount = 3;
            } else {
                startIndex = 0;
                visibleCount = 2;
            }
            headerOffset = 0;
            itemOffset = scrollOffset;
            break;
            default:
            // With the cursor on row 0, the last row is drawn above it, so the list wraps. At the
            // cursor and second-to-last positions the highlight frame moves with the slide; in the
            // middle the rows move instead.
            if (cursor == 0) {
                startIndex = itemCount - 1;
                headerOffset = -scrollOffset;
            } else if (cursor == itemCount - 2) {
                headerOffset = -scrollOffset;
            } else if (cursor == itemCount - 1) {
                if (itemCount == 2) {
                    startIndex = itemCount - visibleCount;
                }
            } else {
                itemOffset = scrollOffset;
            }
            break;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backdrop, 0, 0, Graphics.LEFT | Graphics.TOP);
        int currentY = titleY;
        graphics.setColor(0x181B21);
        graphics.fillRoundRect(0, currentY - 1, 132, 22, 9, 9);
        if (showSubtitle) {
            int statusWidth = smallFont.stringWidth(statusText) + 10;
            int statusX = (screenWidth - statusWidth) / 2;
            graphics.setColor(0x181B21);
            graphics.fillRoundRect(statusX, 23, statusWidth, 16, 9, 9);
        }
        graphics.setFont(titleFont);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(titleFont);
        drawShadowText(graphics, title, 67 + titleScroll, currentY - 1, Graphics.TOP | Graphics.HCENTER, 0x000000, 0xE4EFFF);
        currentY += 22 + 1;
        if (showSubtitle) {
            graphics.setFont(smallFont);
            drawShadowText(graphics, statusText, 67, currentY - 1, Graphics.TOP | Graphics.HCENTER, 0x000000, 0xE4EFFF);
        }
        // Row slots start below the title, the optional subtitle and two resource-set gaps.
        int listTop = currentY + (titleSpacing + 5);
        int rowStartY = listTop + listGap;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int scrollBarX = 125;
        int scrollBarY = rowStartY;
        int scrollBarWidth = 8;
        int scrollBarHeight = 109;
        graphics.setColor(0x181B21);
        graphics.fillRoundRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight, 7, 7);
        int rowY = rowStartY + itemOffset;
        graphics.setFont(bodyFont);
        int rowOffset = 0;
        for (int rowIndex = startIndex; rowIndex < startIndex + visibleCount; rowIndex++) {
            // A negative index means an empty slot above the list; it is skipped for two items and
            // otherwise wraps to the last row.
            if (rowIndex < 0) {
                rowY += rowSize + rowGap;
                if (itemCount == 2) {
                    continue;
                }
                rowIndex = itemCount - 1;
            }
            // Indexes past the end wrap to 0, and the loop stops after visibleCount drawn rows.
            if (rowIndex > itemCount - 1) {
                rowIndex = 0;
            }
            // Set Clip for filtering rows outside the visible area
            graphics.setClip(0, listTop + listGap, screenWidth, 3 * rowSize + 2 * rowGap);
            drawRow(graphics, rowIndex, leftMargin, rowY);
            rowY += rowSize + rowGap;
            rowOffset++;
            if (rowOffset == visibleCount) {
                break;
            }
        }
        // Example: 5 items, cursor 0, startIndex 4 gives -4 + 5 = 1, the middle slot.
        int selectionOffset = cursor - startIndex;
        if (selectionOffset < 0) {
            selectionOffset += itemCount;
        }
        int selectionY = rowStartY + selectionOffset * (rowSize + rowGap) + headerOffset - 2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xBCF6A2);
        graphics.drawRoundRect(leftMargin - 2, selectionY, 119, 36, 9, 9);
        graphics.drawRoundRect(leftMargin - 1, selectionY + 1, 117, 34, 9, 9);
        // Dot offset in pixels along the bar: cursor 2 of 5 items gives 2*100/4 = 50.
        int scrollDotOffset = itemCount > 1 ? Math.abs(cursor) * 100 / (Math.abs(itemCount) - 1) : 0;
        graphics.setColor(0xBCF6A2);
        graphics.drawArc(126, scrollBarY + scrollDotOffset + 3, 4, 4, 0, 360);
        int buttonY = listTop + (3 * (rowSize + rowGap) + listGap) + (bottomGap - rowGap);
        graphics.setColor(0x353940);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(smallFont);
        if (!primaryHidden && primaryCommand != null) {
            // Shift has lower precedence than minus, so this is (56 - width) / 2: a label 30
            // pixels wide gets 13 and ends at x = 119.
            int primaryX = 56 - smallFont.stringWidth(primaryCommand.getLabel()) >> 1;
            graphics.setColor(0x181B21);
            graphics.fillRoundRect(76, 161, 56, 13, 5, 5);
            drawShadowText(graphics, primaryCommand.getLabel(), 132 - primaryX, 174, Graphics.BOTTOM | Graphics.RIGHT, 0, 0xE4EFFF);
            graphics.setColor(0x181B21); // key cap
            graphics.fillRoundRect(61, 161, 13, 13, 5, 5);
            graphics.drawImage(softKeyIcon, 67, 174, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The secondary key is drawn on the left with the same centring in its own 56-pixel box.
        if (!secondaryHidden && secondaryCommand != null) {
            int secondaryX = 56 - smallFont.stringWidth(secondaryCommand.getLabel()) >> 1;
            graphics.setColor(0x181B21);
            graphics.fillRoundRect(2, 161, 56, 13, 5, 5);
            drawShadowText(graphics, secondaryCommand.getLabel(), 2 + secondaryX, 174, Graphics.BOTTOM | Graphics.LEFT, 0, 0xE4EFFF);
        }
    }

    private void drawRow(Graphics graphics, int rowIndex, int xPosition, int yPosition) {
        switch (drawMode) {
            case 1: {
            graphics.setColor(0x181B21);
            graphics.fillRoundRect(xPosition, yPosition, 116, 33, 7, 7);
            graphics.setFont(smallFont);
            // Missions are numbered by row index, and the title is text base+1.
            String itemText = new StringBuffer().append(rowIndex).append(". ").append(game.storage.getText(missions[rowIndex][1] + 1)).toString();
            int textColor = 0xFFFFFF;
            if (missions[rowIndex][3] == 1) {
                textColor = 0xFFFFFF;
            } else {
                textColor = 0x808080;
            }
            // Highlighting a disabled mission hides the primary key, which also blocks selecting
            // it through the keys.
            if (rowIndex == cursor) {
                if (missions[rowIndex][3] == 1) {
                    primaryHidden = false;
                } else {
                    primaryHidden = true;
                }
                int overflow = smallFont.stringWidth(itemText) - (rowWidth - 8);
                // Scroll text that does not fit back and forth
                if (overflow > 0) {
                    if (textScrollDir == 0) {
                        textScroll -= 2;
                        if (textScroll < -(overflow + 4)) {
                            textScrollDir = 1;
                        }
                    } else {
                        textScroll += 2;
                        if (textScroll >= 4) {
                            textScrollDir = 0;
                        }
                    }
                } else {
                    textScrollDir = 0;
                    textScroll = 0;
                }
            }
            clipState[0] = graphics.getClipX();
            clipState[1] = graphics.getClipY();
            clipState[2] = graphics.getClipWidth();
            clipState[3] = graphics.getClipHeight();
            graphics.clipRect(xPosition + 4, yPosition + 4, rowWidth - 8, graphics.getFont().getHeight());
            if (rowIndex == cursor) {
                drawShadowText(graphics, itemText, xPosition + 4 + textScroll, yPosition + 4, Graphics.TOP | Graphics.LEFT, 0x000000, textColor);
            } else {
                drawShadowText(graphics, itemText, xPosition + 4, yPosition + 4, Graphics.TOP | Graphics.LEFT, 0x000000, textColor);
            }
            graphics.setClip(clipState[0], clipState[1], clipState[2], clipState[3]);
            graphics.clipRect(xPosition + 14, yPosition + 6 + graphics.getFont().getHeight(), rowWidth - 18, graphics.getFont().getHeight());
            break;
            }
            case 3:
            case 4: {
            // Mode 4 rows hold agent indexes, so the index is mapped to an agent slot first.
            if (drawMode == 4) {
                rowIndex = options[rowIndex][0];
            }
            graphics.drawImage(rowBackground, xPosition, yPosition, Graphics.TOP | Graphics.LEFT);
            clipState[0] = graphics.getClipX();
            clipState[1] = graphics.getClipY();
            clipState[2] = graphics.getClipWidth();
            clipState[3] = graphics.getClipHeight();
            graphics.setFont(smallFont);
            String agentLabel = new StringBuffer().append(rowIndex + 1).append(". ").append(agentNames[rowIndex][0]).toString();
            int agentTextColor = 0xE4EFFF;
            // The placeholder row of state 5 shows only its label, in red, without a number.
            if (screenState == 5 && rowIndex == agentCount) {
                agentLabel = agentNames[rowIndex][0];
                agentTextColor = 0xFF3121;
            }
            graphics.setColor(0xC15635);
            int currentWidth;
            // Example: current 150 of max 300 gives 63*150/300 = 31 pixels; in read-only play
            // outside state 5 the bar is drawn full.
            if (game.readOnly && screenState != 5) {
                currentWidth = 63;
            } else {
                currentWidth = 63 * agents[rowIndex][6] / agents[rowIndex][0];
            }
            graphics.fillRect(xPosition + 5, yPosition + 28, currentWidth, 2); // health bar
            graphics.setColor(0xC15635);
            // Three vertical bars, each up to 20 pixels and bottom-aligned: max health out of 300,
            // then fields 1 and 2 out of 100 (a value of 50 gives 10 pixels).
            int barHeight = 20 * agents[rowIndex][0] / 300;
            graphics.fillRect(xPosition + 71, yPosition + 7 + (20 - barHeight), 4, barHeight);
            graphics.setColor(0xC7B74F);
            barHeight = 20 * agents[rowIndex][1] / 100;
            graphics.fillRect(xPosition + 71 + 4 + 3, yPosition + 7 + (20 - barHeight), 4, barHeight);
            graphics.setColor(0x679B25);
            barHeight = 20 * agents[rowIndex][2] / 100;
            graphics.fillRect(xPosition + 71 + 4 + 3 + 4 + 3, yPosition + 7 + (20 - barHeight), 4, barHeight);
            graphics.setColor(0xFFFFFF); // agent Label/Name
            // Names are clipped to 58 pixels and scroll in the same way as mission titles when
            // highlighted.
            graphics.clipRect(xPosition + 4, yPosition + 9, 58, 13);
            if (rowIndex == cursor) {
                int overflow = smallFont.stringWidth(agentLabel) - 58;
                if (overflow > 0) {
                    if (textScrollDir == 0) {
                        textScroll -= 2;
                        if (textScroll < -(overflow + 4)) {
                            textScrollDir = 1;
                        }
                    } else {
                        textScroll += 2;
                        if (textScroll >= 4) {
                            textScrollDir = 0;
                        }
                    }
                } else {
                    textScrollDir = 0;
                    textScroll = 0;
                }
                drawShadowText(graphics, agentLabel, xPosition + 4 + textScroll, yPosition + 10, Graphics.TOP | Graphics.LEFT, 0x000000, agentTextColor);
            } else {
                drawShadowText(graphics, agentLabel, xPosition + 4, yPosition + 10, Graphics.TOP | Graphics.LEFT, 0x000000, agentTextColor);
            }
            graphics.setClip(clipState[0], clipState[1], clipState[2], clipState[3]);
            // drawCell narrows the clip, so the row clip is restored both before and after it.
            drawCell(graphics, xPosition + rowWidth - cellWidth - 4, yPosition + 7, agents[rowIndex][5], agents[rowIndex][3]);
            graphics.setClip(clipState[0], clipState[1], clipState[2], clipState[3]);
            // The cell frame is coloured by element and only drawn when a cell is set.
            switch (agents[rowIndex][3]) {
                case 0:
                graphics.setColor(0x9F2BC0);
                break;
                case 1:
                graphics.setColor(0x2DB7C0);
                break;
                case 2:
                graphics.setColor(0x9BC02B);
                break;
            }
            if (agents[rowIndex][5] != -1) {
                graphics.drawRoundRect(xPosition + rowWidth - cellWidth - 4, yPosition + 7, cellWidth, cellHeight, 7, 7);
                graphics.drawRoundRect(xPosition + rowWidth - cellWidth - 4 - 1, yPosition + 7 - 1, cellWidth, cellHeight, 7, 7);
            }
            // The check mark is placed to the right of the row, 4 pixels higher, for selected
            // agents.
            if (!hideMarks && agents[rowIndex][7] == 1) {
                graphics.drawImage(checkIcon, xPosition + rowWidth + 4, yPosition - 4, Graphics.TOP | Graphics.RIGHT);
            }
            break;
            }
            case 5:
            graphics.setColor(0x181B21);
            graphics.fillRoundRect(xPosition, yPosition, 116, 33, 7, 7);
            graphics.setColor(0xFFFFFF);
            drawPanel(graphics, xPosition, yPosition, rowIndex);
            break;
            case 6:
            graphics.setColor(0x181B21);
            graphics.fillRoundRect(xPosition, yPosition, 116, 33, 7, 7);
            graphics.setColor(0xFFFFFF);
            // Text rows show options[i][0] as a text ID; the first row also gets the badge icon.
            drawShadowText(graphics, resources.getText(options[rowIndex][0]), xPosition + 4, yPosition + 4, Graphics.TOP | Graphics.LEFT, 0x000000, 0xE4EFFF);
            switch (rowIndex) {
                case 0:
                graphics.drawImage(badgeIcon, xPosition + rowWidth - 4, yPosition + 5, Graphics.TOP | Graphics.RIGHT);
                break;
            }
            break;
            default:
            graphics.setColor(0x181B21);
            graphics.fillRoundRect(xPosition, yPosition, 116, 33, 7, 7);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(new StringBuffer().append("").append(rowIndex).toString(), xPosition + 4, yPosition + rowSize - 2, Graphics.BOTTOM | Graphics.LEFT);
            break;
        }
    }

    /**
     * Draws one row of the agent panel from options[0]; currentRow picks which stat is shown.
     */
    private void drawPanel(Graphics graphics, int xPosition, int yPosition, int currentRow) {
        int health = 0;
        int maxHealth = 0;
        int[] clipState = new int[4];
        clipState[0] = graphics.getClipX();
        clipState[1] = graphics.getClipY();
        clipState[2] = graphics.getClipWidth();
        clipState[3] = graphics.getClipHeight();
        graphics.setFont(smallFont);
        switch (currentRow) {
            case 0: {
            drawShadowText(graphics, resources.getText(395), xPosition + 2, yPosition + 2, Graphics.TOP | Graphics.LEFT, 0x000000, 0xE4EFFF);
            String healthText = null;
            // In the editor and in the agent view the bar is scaled against 300; example: health
            // 150 with a 60-pixel bar gives 30 pixels.
            if (screenState == 15) {
                health = options[0][0];
                maxHealth = 300;
                healthText = new StringBuffer().append("").append(health).toString();
            } else {
                health = options[0][0];
                maxHealth = options[0][6];
                healthText = new StringBuffer().append("").append(health).toString();
            }
            int healthWidth = healthBarWidth * health / 300;
            graphics.setClip(clipState[0], clipState[1], clipState[2], clipState[3]);
            graphics.setColor(0xE4EFFF);
            graphics.drawString(healthText, xPosition + 2, yPosition + smallFont.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xAE0900);
            graphics.fillRect(xPosition + 45, yPosition + 16, healthBarWidth + 2, healthBarHeight);
            graphics.setColor(0xF03329);
            graphics.drawRect(xPosition + 45, yPosition + 16, healthBarWidth + 2, healthBarHeight);
            graphics.setColor(0xF03329);
            graphics.fillRect(xPosition + 45 + 1, yPosition + 16 + 1, healthWidth, healthBarHeight - 1);
            graphics.setClip(clipState[0], clipState[1], clipState[2], clipState[3]);
            break;
            }
            case 1:
            drawShadowText(graphics, resources.getText(710), xPosition + 2, yPosition + 2, Graphics.TOP | Graphics.LEFT, 0x000000, 0xE4EFFF);
            graphics.drawString(new StringBuffer().append("").append(options[0][1]).toString(), xPosition + 2, yPosition + smallFont.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
            // The slider marks value*statMax/100; example: statMax 10 and attack 47 give segment
            // 4.
            drawSlider(graphics, xPosition, yPosition, options[0][1] * statMax / 100, clipState);
            break;
            case 2:
            drawShadowText(graphics, resources.getText(709), xPosition + 2, yPosition + 2, Graphics.TOP | Graphics.LEFT, 0x000000, 0xE4EFFF);
            graphics.drawString(new StringBuffer().append("").append(options[0][2]).toString(), xPosition + 2, yPosition + smallFont.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
            drawSlider(graphics, xPosition, yPosition, options[0][2] * statMax / 100, clipState);
            break;
            case 3: {
            // The element must be 0-2 to index ELEMENT_TEXT_IDS; the editor and the SMS check both
            // keep it in that range.
            int elementTextId = ELEMENT_TEXT_IDS[options[0][3]]; // Element type
            drawShadowText(graphics, resources.getText(397), xPosition + 2, yPosition + 2, Graphics.TOP | Graphics.LEFT, 0x000000, 0xE4EFFF);
            drawShadowText(graphics, resources.getText(elementTextId), xPosition + 10, yPosition + smallFont.getHeight() + 4, Graphics.TOP | Graphics.LEFT, 0x000000, 0xE4EFFF);
            break;
            }
            case 4:
            drawShadowText(graphics, resources.getText(399), xPosition + 2, yPosition + 2, Graphics.TOP | Graphics.LEFT, 0x000000, 0xE4EFFF);
            graphics.setClip(clipState[0], clipState[1], clipState[2], clipState[3]);
            drawCell(graphics, xPosition + 120 - barWidth - edgeMargin - cellWidth, yPosition + 7, options[0][5], options[0][3]);
            break;
            case 5:
            drawShadowText(graphics, resources.getText(110), xPosition + 2, yPosition + 2, Graphics.TOP | Graphics.LEFT, 0x000000, 0xE4EFFF);
            graphics.setClip(clipState[0], clipState[1], clipState[2], clipState[3]);
            // Field 9 picks one of the eight portraits, clamped to 0-7.
            graphics.drawImage(portraits[clampPortrait(options[0][9])], xPosition + 120 - barWidth - edgeMargin, yPosition + 2, Graphics.TOP | Graphics.RIGHT);
            break;
        }
    }

    public int clampPortrait(int index) {
        // Keeps the index inside the eight-entry portraits array.
        return Math.max(0, Math.min(7, index));
    }

    private void drawSlider(Graphics graphics, int xPosition, int yPosition, int selectedIndex, int[] clipState) {
        graphics.setClip(clipState[0], clipState[1], clipState[2], clipState[3]);
        graphics.setColor(0);
        graphics.fillRect(xPosition + 45, yPosition + 16, healthBarWidth + 2, healthBarHeight + 4);
        // statMax segments are placed 5 pixels apart, each 3 wide. Example with 10 segments:
        // segment 0 is pure red, segment 5 is 127 red and 127 green.
        int segments = statMax;
        // Segments fade from red to green
        for (int segment = 0; segment < segments; segment++) {
            int gradientRed = 255 * (segments - segment) / segments;
            int gradientGreen = 255 * segment / segments;
            graphics.setColor(gradientRed << 16 | gradientGreen << 8);
            graphics.fillRect(xPosition + 46 + 5 * segment + 1, yPosition + 18, 3, healthBarHeight);
        }
        // A negative index draws no marker.
        if (selectedIndex >= 0) {
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(xPosition + 46 + 5 * selectedIndex, yPosition + 17, 4, healthBarHeight + 1);
        }
        graphics.setClip(clipState[0], clipState[1], clipState[2], clipState[3]);
    }

    public void toggleMenu() {
        // Opening makes the agentList current in place of the canvas; closing navigates back to
        // the canvas. The flag flips after either one.
        if (commandMenuOpen) {
            game.navigate(2);
        } else {
            game.showDisplayable(agentList);
        }
        commandMenuOpen = !commandMenuOpen;
    }

    public void closeMenu() {
        commandMenuOpen = false;
    }

    public void clearCache() {
        cachedList = null;
    }

    public void setCommands(Command[] commandArray) {
        // The list is rebuilt with the command labels in order and a Cancel entry last;
        // commandAction finds selections by these labels.
        agentList.deleteAll();
        commands = commandArray;
        for (int index = 0; index < commands.length; index++) {
            agentList.append(commands[index].getLabel(), null);
        }
        agentList.append(cancelCommand.getLabel(), null);
        agentList.addCommand(listBackCommand);
    }

    /**
     * commandIndex may equal commands.length, which points to the trailing Cancel entry; selecting
     * it only closes the menu.
     */
    private void handleCommandMenuKeys(long key) {
        // Moves the highlighted entry; the clamp below keeps it within 0..commands.length.
        if ((key & 0x40000L) > 0) {
            commandIndex--;
        } else if ((key & 0x80000L) > 0) {
            commandIndex++;
        } else if ((key & 0x100000L) > 0) {
            closeMenu();
            if (commandIndex < commands.length) {
                pendingCommand = commands[commandIndex];
                pendingCommandAction = pendingCommand;
                lastDisplayable = game;
                commandPending = true;
            }
        } else if ((key & 0x2000L) > 0) {
            closeMenu();
        }
        commandIndex = Math.min(Math.max(commandIndex, 0), commands.length);
    }

    public Command[] buildCommands(boolean includeAdd, boolean includeSend, boolean includeRemove, int extraSlots) {
        // Example: add and remove with one extra slot gives [add, remove, null]; the null slots at
        // the end are for the caller to fill.
        int commandCount = extraSlots + (includeAdd ? 1 : 0) + (includeSend ? 1 : 0) + (includeRemove ? 1 : 0);
        Command[] allCommands = new Command[commandCount];
        int currentIndex = 0;
        if (includeAdd) {
            allCommands[currentIndex++] = addCommand;
        }
        if (includeSend) {
            allCommands[currentIndex++] = sendCommand;
        }
        if (includeRemove) {
            allCommands[currentIndex++] = removeCommand;
        }
        return allCommands;
    }

    public void showDialog(int messageId, int titleId, String suffix, Command primary, Command secondary) {
        // The title comes from titleId, and the body from messageId plus suffix, with newlines
        // turned into spaces before wrapping into 116 pixels (126 minus both margins).
        dialogText = resources.getText(titleId);
        dialogPrimary = primary;
        dialogSecondary = secondary;
        lines.removeAllElements();
        textWidth = 126;
        textStartY = 146;
        wrapText(new StringBuffer().append(resources.getText(messageId)).append(suffix).toString().replace('\n', ' '));
        listScroll = 0;
        // Example: 12 lines of an 11-pixel font give 144 pixels; with a 120-pixel view maxScroll
        // is 22. A zero is turned into 1, because drawDialog divides by it.
        listHeight = lines.size() * (smallFont.getHeight() + 1);
        textViewHeight = 146 - bodyFont.getHeight() - 10;
        scrollable = listHeight > textViewHeight;
        maxScroll = listHeight - textViewHeight - 2;
        maxScroll = maxScroll == 0 ? 1 : maxScroll;
        titleScroll = 0;
        titleWidth = titleFont.stringWidth(dialogText);
        titleOverflow = Math.max(0, titleWidth - screenWidth);
        titleScrollDir = true;
        titleNeedsScroll = titleOverflow > 0;
    }

    private void handleDialogKeys(long key) {
        // Scrolling only responds when the text is taller than the view; the primary and secondary
        // keys each queue their dialog command.
        if (scrollable) {
            if ((key & 0x40000L) > 0) {
                scrollVelocity = 1;
            } else if ((key & 0x80000L) > 0) {
                scrollVelocity = -1;
            }
        }
        if (dialogPrimary != null && ((key & 0x4000L) > 0 || (key & 8L) > 0 || (key & 0x20000L) > 0 || (key & 0x100000L) > 0)) {
            pendingCommandAction = dialogPrimary;
            lastDisplayable = game;
            commandPending = true;
        }
        if (dialogSecondary != null && ((key & 0x8000L) > 0 || (key & 2L) > 0)) {
            pendingCommandAction = dialogSecondary;
            lastDisplayable = game;
            commandPending = true;
        }
        // In the dismissal dialogs key bit 0x2000 sends dismissCommand and returns, so backCommand
        // is not queued as well.
        if (allowDismiss && (key & 0x2000L) > 0) {
            pendingCommandAction = dismissCommand;
            lastDisplayable = game;
            commandPending = true;
            return;
        }
        if ((key & 0x2000L) > 0 || (key & 0x10000L) > 0) {
            pendingCommandAction = backCommand;
            lastDisplayable = game;
            commandPending = true;
        }
    }

    public void tickDialog(long delta) {
        if (scrollVelocity != 0) {
            // Each queued step moves the text 10 pixels, kept between -maxScroll and 0; example:
            // with maxScroll 22 three steps down stop at -22.
            listScroll += scrollVelocity * 10;
            listScroll = Math.max(-maxScroll, Math.min(0, listScroll));
            scrollVelocity = 0;
        }
        updateTitleScroll(delta);
    }

    public void updateTitleScroll(long delta) {
        // Moves 2 pixels per call and turns back past ±titleOverflow/2; example: a 160-pixel title
        // has overflow 26 and turns back past ±13.
        if (titleNeedsScroll) {
            if (titleScrollDir) {
                titleScroll -= 2;
                if (titleScroll < -(titleOverflow / 2)) {
                    titleScrollDir = !titleScrollDir;
                }
            } else {
                titleScroll += 2;
                if (titleScroll > titleOverflow / 2) {
                    titleScrollDir = !titleScrollDir;
                }
            }
        }
    }

    private void drawDialog(Graphics graphics) {
        graphics.setColor(0x515459);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backdrop, 0, 0, Graphics.LEFT | Graphics.TOP);
        int startY = titleY;
        graphics.setColor(0x181B21);
        graphics.fillRoundRect(0, startY - 1, 132, 22, 9, 9);
        graphics.setFont(titleFont);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(titleFont);
        drawShadowText(graphics, dialogText, 67 + titleScroll, 5, Graphics.TOP | Graphics.HCENTER, 0, 0xE4EFFF);
        startY += 22;
        int textStart = startY + titleSpacing + listGap;
        graphics.setFont(smallFont);
        if (dialogPrimary != null) {
            int primaryX = 56 - smallFont.stringWidth(dialogPrimary.getLabel()) >> 1;
            graphics.setColor(0x181B21);
            graphics.fillRoundRect(76, 161, 56, 13, 5, 5);
            drawShadowText(graphics, dialogPrimary.getLabel(), 132 - primaryX, 174, Graphics.BOTTOM | Graphics.RIGHT, 0, 0xE4EFFF);
            graphics.setColor(0x181B21); // key cap
            graphics.fillRoundRect(61, 161, 13, 13, 5, 5);
            graphics.drawImage(softKeyIcon, 67, 174, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (dialogSecondary != null) {
            int secondaryX = 56 - smallFont.stringWidth(dialogSecondary.getLabel()) >> 1;
            graphics.setColor(0x181B21);
            graphics.fillRoundRect(2, 161, 56, 13, 5, 5);
            drawShadowText(graphics, dialogSecondary.getLabel(), 2 + secondaryX, 174, Graphics.BOTTOM | Graphics.LEFT, 0, 0xE4EFFF);
        }
        graphics.setColor(0x181B21);
        graphics.fillRoundRect(125, textStart, 8, 109, 7, 7);
        if (maxScroll == 0) {
            maxScroll = 1;
        }
        // The dot moves up to 100 pixels as the text scrolls from 0 to -maxScroll.
        int scrollOffset = Math.abs(listScroll) * 100 / Math.abs(maxScroll);
        graphics.setColor(0xBCF6A2);
        graphics.drawArc(126, textStart + scrollOffset + 1, 4, 4, 0, 360);
        // Set Clip for active dialog text area
        graphics.setClip(0, 0, screenWidth, 146);
        // Dialog text is clipped to the area below the title.
        graphics.setClip(0, bodyFont.getHeight() + 15, screenWidth, 136 - bodyFont.getHeight());
        graphics.setFont(smallFont);
        int textX = textMargin;
        int textY = 30;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Only lines that are on screen after scrolling are drawn; each line advances by the
            // font height plus one.
            if (textY + listScroll > 0 && textY + listScroll < game.screenBottom) {
                drawShadowText(graphics, line, textX, textY + listScroll, Graphics.TOP | Graphics.LEFT, 0, 0xE4EFFF);
            }
            textY += smallFont.getHeight() + 1;
        }
    }

    // Splits text into lines that fit the dialog; '\\' marks a forced line break.
    protected void wrapText(String text) {
        // Each pass takes the rest of the text and cuts one line from it. A marker cuts there when
        // the text before it fits, and the marker is skipped. Otherwise the line grows word by
        // word while it fits; with no spaces it grows character by character.
        text = text.replace('\n', '\\');
        int textIndex = 0;
        lines.removeAllElements();
        while (textIndex < text.length()) {
            int availableWidth = textWidth - textMargin * 2;
            int cutoff;
            String chunk = text.substring(textIndex);
            int breakIndex = chunk.indexOf('\\');
            String line;
            if (breakIndex != -1 && smallFont.stringWidth(chunk.substring(0, breakIndex)) < availableWidth) {
                cutoff = breakIndex;
                line = chunk.substring(0, cutoff);
                cutoff++;
            } else {
                int spaceIndex = chunk.indexOf(' ');
                if (spaceIndex != -1) {
                    do {
                        cutoff = spaceIndex;
                        // A word that overshoots is trimmed character by character until the
                        // prefix fits.
                        if (smallFont.stringWidth(chunk.substring(0, spaceIndex)) > availableWidth) {
                            while (smallFont.stringWidth(chunk.substring(0, spaceIndex)) > availableWidth) {
                                spaceIndex--;
                            }
                            cutoff = spaceIndex;
                            break;
                        }
                        int nextSpace;
                        if (spaceIndex < chunk.length() && (nextSpace = chunk.substring(spaceIndex).indexOf(' ')) != -1) {
                            spaceIndex += nextSpace + 1;
                        } else {
                            spaceIndex = chunk.length();
                        }
                    } while (cutoff < chunk.length() && smallFont.stringWidth(chunk.substring(0, spaceIndex)) < availableWidth);
                } else {
                    cutoff = 0;
                    do {
                        cutoff++;
                    } while (cutoff < chunk.length() && chunk.charAt(cutoff - 1) == '\\'
                            || cutoff < chunk.length() && smallFont.stringWidth(chunk.substring(0, cutoff)) < availableWidth);
                    // Backs off one character when the last one added reached the width.
                    if (smallFont.stringWidth(chunk.substring(0, cutoff)) >= availableWidth) {
                        cutoff--;
                    }
                }
                line = chunk.substring(0, cutoff);
            }
            lines.addElement(line);
            textIndex += cutoff;
        }
    }

    public int[][] selectedRows() {
        // Each row is a one-element array holding a slot index; example: selected slots 1 and 4
        // give {{1}, {4}}.
        int selectedCount = countSelected();
        int[][] selectedRowsList = new int[selectedCount][];
        int rowIndex = 0;
        for (int index = 0; index < agents.length; index++) {
            if (agents[index] != null && agents[index][7] == 1) {
                selectedRowsList[rowIndex++] = new int[] { index };
            }
        }
        return selectedRowsList;
    }

    public boolean addAgent(int[] values, String name) {
        // Fields come in the order written by describeAgent: 0 max health, 1-4 fields 1-4, 5
        // ignored (field 8 starts at 0), 6 current health, 7 cell, 8 field 9. The agent is saved
        // at once.
        if (agentCount >= 20) {
            return false;
        }
        agents[agentCount] = new int[12];
        agents[agentCount][0] = values[0];
        agents[agentCount][1] = values[1];
        agents[agentCount][2] = values[2];
        agents[agentCount][3] = values[3];
        agents[agentCount][4] = values[4];
        agents[agentCount][8] = 0;
        agents[agentCount][6] = values[6];
        agents[agentCount][5] = values[7];
        agents[agentCount][7] = 0;
        agents[agentCount][9] = values[8];
        agentNames[agentCount][0] = name;
        agentCount++;
        saveAll();
        return true;
    }

    public void addAgentFromStats(int health, int attack, int defense, int element, int readyState, int portrait) {
        // Fills slot agentCount without counting it; addAgentByName counts it after the name is
        // entered, and pendingAlertId opens that prompt on the next tick.
        if (agentCount < 20) {
            // An unset cell becomes cell 0, so the new agent always has a sprite.
            if (portrait == -1) {
                portrait = 0;
            }
            agents[agentCount] = new int[12];
            agents[agentCount][0] = health;
            agents[agentCount][1] = attack;
            agents[agentCount][2] = defense;
            agents[agentCount][3] = element;
            agents[agentCount][4] = readyState;
            agents[agentCount][5] = portrait;
            agents[agentCount][6] = health;
            agents[agentCount][7] = 0;
            agents[agentCount][8] = 0;
            agents[agentCount][7] = 0;
            pendingAlertId = 1;
        }
    }

    public void addAgentByName(String name) {
        // Names the row that addAgentFromStats left at agentCount, counts it and saves everything.
        agentNames[agentCount][0] = name;
        agentCount++;
        itemCount = agentCount;
        saveAll();
    }

    public int[] newAgentRow() {
        int[] agentStats = new int[12];
        // Starts at 5 health, attack and defense, element 0, field 4 at 1, no cell (-1) and
        // current health 5.
        agentStats[0] = 5;
        agentStats[1] = 5;
        agentStats[2] = 5;
        agentStats[3] = 0;
        agentStats[4] = 1;
        agentStats[5] = -1;
        agentStats[6] = 5;
        agentStats[7] = 0;
        agentStats[8] = 0;
        agentStats[9] = 0;
        return agentStats;
    }

    private void adjustStat() {
        // pendingDelta is cleared here, so each key press applies once.
        int delta = pendingDelta;
        pendingDelta = 0;
        switch (cursor) {
            case 0:
            case 1:
            case 2: {
            // Refunds stop at the 50-point budget and spending stops at 0; a step is applied only
            // if the result stays within its limits. Example: attack 5 +1 gives 8 and "49/50";
            // defense 5 -1 gives 2, below 3, so nothing changes.
            if (delta < 0 && remainingPoints >= 50) {
                return;
            }
            if (delta > 0 && remainingPoints <= 0) {
                return;
            }
            int nextValue = options[0][cursor] + delta * stepSizes[cursor];
            if (nextValue <= maxValues[cursor] && nextValue >= minValues[cursor]) {
                options[0][cursor] += delta * stepSizes[cursor];
                options[0][cursor] = Math.max(minValues[cursor], Math.min(maxValues[cursor], options[0][cursor]));
                remainingPoints += -delta;
                statusText = new StringBuffer().append(remainingPoints).append("/").append(50).toString();
            }
            // Current health follows max health while editing.
            if (cursor == 0) {
                options[0][6] = options[0][0];
            }
            break;
            }
            case 3:
            // The element cycles 0-2 with wrap-around; field 4 becomes 2 for element 1 and 1
            // otherwise.
            options[0][cursor] += delta;
            if (options[0][cursor] > maxValues[cursor]) {
                options[0][cursor] = 0;
            } else if (options[0][cursor] < 0) {
                options[0][cursor] = maxValues[cursor];
            }
            options[0][4] = options[0][cursor] == 1 ? 2 : 1;
            break;
            case 4:
            // The cell cycles 0-4 with wrap-around; from the unset -1, +1 gives 0 and -1 gives -2,
            // which wraps to 4.
            options[0][5] += delta;
            if (options[0][5] > maxValues[5]) {
                options[0][5] = 0;
                break;
            }
            if (options[0][5] < 0) {
                options[0][5] = maxValues[5];
            }
            break;
        }
    }

    private boolean handleStatKeys(long key) {
        // These two key bits only change stats in the editor and return true, so handleInput does
        // not also treat them as soft keys.
        if (scrollDirection != 0) {
            return false;
        }
        if ((key & 0x10000L) > 0) {
            pendingDelta = -1;
            return true;
        }
        if ((key & 0x20000L) > 0) {
            pendingDelta = 1;
            return true;
        }
        return false;
    }

    /**
     * Shifts later slots down by one; the last slot keeps a reference to the same row as the slot
     * before it and gets a name array of its own, while agentCount drops by one. Rebuilding state
     * 5 refreshes the list along with its placeholder row.
     */
    public void removeAgent(int index) {
        for (int currentIndex = index; currentIndex < agents.length - 1; currentIndex++) {
            agents[currentIndex] = agents[currentIndex + 1];
            agentNames[currentIndex] = agentNames[currentIndex + 1];
        }
        // The freed last name slot gets a new empty array, so it does not share a name with the
        // slot before it.
        agentNames[agentNames.length - 1] = new String[1];
        agentCount--;
        listIndex = cursor;
        saveAgents();
        onStateChanged(5, -1);
        // Display.getDisplay takes the MIDlet, here game.storage; the alert replaces the current
        // screen.
        Display.getDisplay(game.storage).setCurrent(new Alert("INFO", game.storage.getText(826), null, AlertType.INFO));
    }

    public void shareAgent(int index) {
        // The phone box opens now; the SMS is sent on a later tick, once the number is confirmed.
        pendingIndexArg = index;
        openOptionValue(0);
    }

    public void commitOptionValue() {
        // cursor is the list position restored by commitOption; no message is sent when the number
        // is missing or the slot is negative or out of range.
        String agentDescription = describeAgent(cursor);
        if (pendingPhone != null && agentDescription != null) {
            sendSms(agentDescription, pendingPhone, resources.smsPort);
        }
        pendingPhone = null;
    }

    public void sendSms(String message, String phone, String port) {
        if (phone != null) {
            if (phone.equals("")) {
                return;
            }
            String fullAddress = new StringBuffer().append("sms://").append(phone).append(":").append(port).toString();
            try {
                game.smsBusy = true;
                MessageConnection messageConnection = (MessageConnection) Connector.open(fullAddress);
                TextMessage textMessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
                textMessage.setAddress(fullAddress);
                textMessage.setPayloadText(message);
                messageConnection.send(textMessage);
                messageConnection.close();
                game.smsBusy = false;
                // Only a successful send shows the alert; failures are ignored.
                showAlert(new Alert(game.storage.getText(25), game.storage.getText(831), null, AlertType.INFO));
            } catch (Exception exception) {
                game.smsBusy = false;
            }
        }
    }

    public void showAlert(Alert alert) {
        game.showDisplayable(alert);
    }

    // Serializes an agent as nine '/'-separated numbers followed by its name
    private String describeAgent(int index) {
        // Fields are written in the order 0,1,2,3,4,8,6,5,9; example:
        // "120/40/30/2/1/0/90/3/1/Kai". addAgent reads them back in that order, except that field
        // 8 comes back as 0.
        if (index < 0) {
            return null;
        }
        if (index >= agents.length) {
            return null;
        }
        String description = new StringBuffer().append("").append(agents[index][0]).append("/").toString();
        description = new StringBuffer().append(description).append(agents[index][1]).append("/").toString();
        description = new StringBuffer().append(description).append(agents[index][2]).append("/").toString();
        description = new StringBuffer().append(description).append(agents[index][3]).append("/").toString();
        description = new StringBuffer().append(description).append(agents[index][4]).append("/").toString();
        description = new StringBuffer().append(description).append(agents[index][8]).append("/").toString();
        description = new StringBuffer().append(description).append(agents[index][6]).append("/").toString();
        description = new StringBuffer().append(description).append(agents[index][5]).append("/").toString();
        description = new StringBuffer().append(description).append(agents[index][9]).append("/").toString();
        return new StringBuffer().append(description).append(agentNames[index][0]).toString();
    }

    private int[] parseAgentStats(String message) {
        // indexOf(47) looks for '/'. Each of the nine numbers must end with one, else substring or
        // parseInt throws and null is returned.
        int[] stats = new int[9];
        int startIndex = 0;
        try {
            for (int index = 0; index < 9; index++) {
                int pos = message.indexOf(47, startIndex);
                String part = message.substring(startIndex, pos);
                startIndex = pos + 1;
                stats[index] = Integer.parseInt(part);
            }
        } catch (Exception e) {
            stats = null;
        }
        return stats;
    }

    private String parseAgentName(String message) {
        // The name is everything after the ninth '/', so it may contain slashes itself. It is only
        // used after parseAgentStats has found nine; an empty name gives null.
        int pos = 0;
        for (int index = 0; index < 9; index++) {
            pos = message.indexOf(47, pos);
            pos++;
        }
        String agentName = null;
        if (pos > 0) {
            agentName = message.substring(pos);
        }
        if (agentName != null && agentName.length() == 0) {
            agentName = null;
        }
        return agentName;
    }

    public int[][] currentAgentRow() {
        // Packs agentCursor's data into one row for the game, in a different order; [7] is the
        // combined sheet cell, as drawCell computes it: cell 3 of element 2 gives 13.
        int[][] rowsOut = new int[1][10];
        rowsOut[0][0] = agents[agentCursor][3];
        rowsOut[0][1] = agents[agentCursor][0];
        rowsOut[0][2] = agents[agentCursor][1];
        rowsOut[0][3] = agents[agentCursor][2];
        rowsOut[0][4] = agents[agentCursor][4];
        rowsOut[0][5] = agents[agentCursor][8];
        rowsOut[0][6] = agentCursor;
        rowsOut[0][7] = agents[agentCursor][5] + agents[agentCursor][3] * 5;
        rowsOut[0][8] = agents[agentCursor][9];
        rowsOut[0][9] = agents[agentCursor][6];
        return rowsOut;
    }

    // Values come in triples: agent index, gain, new value for field 8
    public String applyAgentUpdates(int[] values) {
        // Example: element 0 with gain 2 adds 50, 6 and 8 to fields 0-2; a max health of 280 then
        // clamps to 300. Field 8 is replaced even when the gain is 0.
        if (values == null) {
            return "";
        }
        for (int index = 0; index < values.length; index += 3) {
            int agentIndex = values[index];
            agents[agentIndex][8] = values[index + 2];
            if (values[index + 1] > 0) {
                agents[agentIndex][9] += values[index + 1];
                int[] statMods = computeStatBonus(agents[agentIndex][3], values[index + 1]);
                agents[agentIndex][0] += statMods[0];
                agents[agentIndex][1] += statMods[1];
                agents[agentIndex][2] += statMods[2];
                agents[agentIndex][0] = Math.max(0, Math.min(maxValues[0], agents[agentIndex][0]));
                agents[agentIndex][1] = Math.max(0, Math.min(maxValues[1], agents[agentIndex][1]));
                agents[agentIndex][2] = Math.max(0, Math.min(maxValues[2], agents[agentIndex][2]));
            }
        }
        saveAll();
        return "";
    }

    public void allocateHealth(int index, int remaining, boolean partialHealing) {
        // Sets one agent's current health, capped at its max. Every other agent heals half its max
        // when partialHealing is set (max 101 heals 50), capped at max.
        if (index >= 0 && index < agents.length && agents[index] != null) {
            agents[index][6] = Math.min(remaining, agents[index][0]);
        }
        int healAmount = 0;
        for (int index2 = 0; index2 < agents.length; index2++) {
            if (index2 != index && agents[index2] != null) {
                healAmount = partialHealing ? agents[index2][0] / 2 : 0;
                agents[index2][6] += healAmount;
                agents[index2][6] = Math.min(agents[index2][0], agents[index2][6]);
            }
        }
    }

    public void setPendingAction(int newAction) {
        pendingAction = newAction;
    }

    public int[] computeStatBonus(int element, int level) {
        // 10*level/10 is just the level, so each level adds: element 0 25/3/4, element 1 20/5/4,
        // element 2 22/4/4; any other element adds nothing.
        int effectiveLevel = 10 * level;
        int[] statBonuses = new int[] { 0, 0, 0 };
        switch (element) {
            case 0:
            statBonuses[0] += (effectiveLevel / 10) * 25;
            statBonuses[1] += (effectiveLevel / 10) * 3;
            statBonuses[2] += (effectiveLevel / 10) * 4;
            break;
            case 1:
            statBonuses[0] += (effectiveLevel / 10) * 20;
            statBonuses[1] += (effectiveLevel / 10) * 5;
            statBonuses[2] += (effectiveLevel / 10) * 4;
            break;
            case 2:
            statBonuses[0] += (effectiveLevel / 10) * 22;
            statBonuses[1] += (effectiveLevel / 10) * 4;
            statBonuses[2] += (effectiveLevel / 10) * 4;
            break;
        }
        return statBonuses;
    }

    public String replaceFirst(String value, String replacement, String search) {
        // value must contain search, else substring(0, -1) throws. Only the first match is
        // replaced: ("x@y@", "3", "@") gives "x3y@".
        int position = value.indexOf(search);
        int searchLength = search.length();
        String before = value.substring(0, position);
        String after = value.substring(position + searchLength);
        return new StringBuffer().append(before).append(replacement).append(after).toString();
    }
}
