/*
 * Drives the roster, new-game, mission-list and sound screens with emulated key presses and checks
 * the agent screen's state fields after each step. setUp starts the emulator, copies its game,
 * agent screen and dice into static fields, and clears the roster, the game flags and the current
 * screen. Expected texts come from dice.getText and dice.getValue by numeric id rather than
 * literals. Saving is checked by building a second AgentScreen and calling loadResources(false),
 * which must read back the same roster as the live one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.runner.RunWith;
import org.junit.runner.RunWith;

// The roster and campaign screens, driven by keys as a player drives them
@RunWith(EmulatorRunner.class)
public class ScreensTest {
    /**
     * Replaced on every call of setUp from the emulator's current objects.
     */
    static Game game;
    static AgentScreen screens;
    static Dice dice;

    public void setUp() throws Exception {
        Emulator.start();
        game = Emulator.game;
        screens = game.agentScreen;
        dice = Emulator.dice;
        // Roster, flags and screen are reset so that agents added or removed by one test do not
        // change the counts another expects.
        screens.resetAll();
        game.resetFlags();
        game.switchScreen(0);
    }

    public void testStartShowsTheMainMenuAfterLoading() {
        assertTrue(Emulator.menuAfterLoading);
        assertEquals(dice.getText(900), game.mainScreen.getString(0));
    }

    public void testRosterListsTenAgentsAndOpensTheirDetails() throws Exception {
        Emulator.openRoster();
        // Screen state 5 is the roster, and it is shown with one extra row beyond the agents, so
        // itemCount is agentCount + 1.
        assertEquals(5, screens.screenState);
        assertEquals(10, screens.agentCount);
        assertEquals(11, screens.itemCount);            // and the new agent row
        assertEquals(dice.getText(670), screens.agentNames[0][0]);
        assertEquals(dice.getValue(5900), screens.agents[0][0]);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(12, screens.screenState);
        // The details screen shows the very array of agent 1, not a copy, so edits there change
        // the roster row.
        assertSame(screens.agents[1], screens.options[0]);
        Emulator.key(Emulator.LEFT);
        assertEquals(5, screens.screenState);
    }

    public void testCreatedAgentIsNamedAndKeptAcrossARestart() throws Exception {
        Emulator.openRoster();
        // Pressing UP cursor + 1 times passes row 0 and wraps to the last row; from cursor 0, one
        // press lands on row 10.
        Emulator.keys(Emulator.UP, screens.cursor + 1);  // wraps to the new agent row
        assertEquals(10, screens.cursor);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(15, screens.screenState);
        Emulator.keys(Emulator.RIGHT, 2);                // health 5 -> 11
        // Health is then 8 (5 + 3 + 3 - 3), the value checked as zed[0] after the restart.
        Emulator.key(Emulator.LEFT);                     // refunds one point
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT);                    // power 5 -> 8
        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.RIGHT);                    // element 1
        assertEquals("48/50", screens.statusText);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertSame(screens.inputBox, Emulator.current());
        screens.inputBox.setString("Zed");
        // The text box is confirmed by calling commandAction directly; the sleep gives the save
        // and the return to the game canvas 250 ms.
        screens.commandAction(screens.confirmCommand, screens.inputBox);
        Thread.sleep(250);
        assertSame(game, Emulator.current());
        assertEquals(5, screens.screenState);
        assertEquals(11, screens.agentCount);
        // The new agent is appended after the ten existing ones, at index 10.
        assertEquals("Zed", screens.agentNames[10][0]);

        AgentScreen restarted = new AgentScreen(game, dice);
        restarted.loadResources(false);
        assertEquals(11, restarted.agentCount);
        assertEquals("Zed", restarted.agentNames[10][0]);
        int[] zed = restarted.agents[10];
        assertEquals(8, zed[0]);
        assertEquals(8, zed[1]);
        assertEquals(1, zed[3]);
        assertEquals(2, zed[4]);
    }

    public void testRemoveDropsAnAgentButRefusesASelectedOne() throws Exception {
        Emulator.openRoster();
        // Stops on the first row below agentCount - 1 (at most row 8 of ten agents), so a
        // following agent exists to shift up.
        while (screens.cursor >= screens.agentCount - 1) {
            Emulator.key(Emulator.DOWN);                 // onto an agent with one after it
        }
        int row = screens.cursor;
        String next = screens.agentNames[row + 1][0];
        // Field 7 set to 1 makes removal refuse with toast text 355 and keep all ten agents.
        screens.agents[row][7] = 1;
        Emulator.rosterCommand(dice.getText(293));
        assertEquals(dice.getText(355), game.toast);
        assertEquals(10, screens.agentCount);

        screens.agents[row][7] = 0;
        Emulator.rosterCommand(dice.getText(293));
        assertEquals(9, screens.agentCount);
        // After removal the next agent moves up into the freed row.
        assertEquals(next, screens.agentNames[row][0]);
        assertEquals(dice.getText(826), ((Alert) Emulator.current()).getString());
        AgentScreen restarted = new AgentScreen(game, dice);
        restarted.loadResources(false);
        assertEquals(9, restarted.agentCount);
        for (int i = 9; i < 20; i++) {
            // Starting from nine agents, "Agent i" lands at index i, so "Agent 18" is at index 18.
            screens.addAgent(screens.agents[0], "Agent " + i);  // the roster filled up again
        }
        assertEquals("Agent 18", screens.agentNames[18][0]);
    }

    public void testNewGameRunsFromTheIntroToTheMission() throws Exception {
        Emulator.menu(0);
        assertEquals(21, screens.screenState);
        Emulator.keys(Emulator.RIGHT_SOFT, 3);           // three intro pages
        assertEquals(25, screens.screenState);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(26, screens.screenState);
        // Five picks are tried but only four are kept; the fifth brings up the alert with text
        // 327.
        for (int i = 0; i < 5; i++) {
            Emulator.key(Emulator.RIGHT_SOFT);           // pick
            Emulator.key(Emulator.DOWN);
        }
        assertEquals(4, screens.countSelected());
        assertEquals(dice.getText(327), ((Alert) Emulator.current()).getString());
        Emulator.key(Emulator.LEFT_SOFT);                // OK
        assertEquals(27, screens.screenState);
        Emulator.key(Emulator.LEFT_SOFT);                // straight to mission 1
        assertEquals(8, screens.screenState);
        assertEquals(dice.getText(401), screens.dialogText);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(28, screens.screenState);
        // Field 6 at 5 makes agent 0 refused as lead, so state stays 28 until the cursor moves
        // down to agent 1.
        screens.agents[0][6] = 5;                        // too hurt to lead
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(28, screens.screenState);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(1, game.screen);
        assertEquals(1, game.lastFocus);
        // The mission records agent 1, the row picked after one DOWN.
        assertEquals(1, game.detailRows[0][6]);          // the lead agent
        assertSame(game, Emulator.current());
    }

    public void testMissionListShowsInfoAndBriefing() throws Exception {
        Emulator.menu(1);
        assertTrue(game.readOnly);
        assertEquals(6, screens.screenState);
        assertEquals(21, screens.itemCount);
        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.LEFT_SOFT);                // info
        assertEquals(9, screens.screenState);
        assertEquals(dice.getText(411), screens.dialogText);
        // Back from info returns to the list (6), while back from the briefing below returns to
        // state 24.
        Emulator.key(Emulator.LEFT);
        assertEquals(6, screens.screenState);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(24, screens.screenState);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(8, screens.screenState);
        assertEquals(dice.getText(411), screens.dialogText);
        Emulator.key(Emulator.LEFT);
        assertEquals(24, screens.screenState);
    }

    public void testMusicAndEffectsSwitchFromTheMenu() throws Exception {
        // Items 3 and 4 toggle music and effects; choosing each twice restores both, and the item
        // label changes with the setting.
        Emulator.menu(3);
        assertFalse(dice.musicEnabled);
        assertEquals(dice.getText(904), game.mainScreen.getString(3));
        Emulator.menu(4);
        assertFalse(dice.sfxEnabled);
        Emulator.menu(3);
        Emulator.menu(4);
        assertTrue(dice.musicEnabled && dice.sfxEnabled);
        assertEquals(dice.getText(905), game.mainScreen.getString(4));
    }
}
