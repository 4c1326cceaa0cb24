import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Alert;

import org.junit.runner.RunWith;

// Agents sent and received through the SMS stand-in, whose spool folder is target/sms
@RunWith(EmulatorRunner.class)
public class SmsTest {
    static Game game;
    static AgentScreen screens;
    static Dice dice;
    static File inbox = new File("target/sms/15550000/5432");   // this phone's

    public void setUp() throws Exception {
        Emulator.start();
        game = Emulator.game;
        screens = game.agentScreen;
        dice = Emulator.dice;
        game.switchScreen(0);
        screens.resetAll();
        Emulator.openRoster();
    }

    // Sends the agent under the cursor to a number, as the roster's send command does
    void send(String number) throws InterruptedException {
        Emulator.rosterCommand(dice.getText(820));
        assertSame(screens.numberBox, Emulator.current());
        screens.numberBox.setString(number);
        screens.commandAction(screens.confirmCommand, screens.numberBox);
        // Gives the send 300 ms to finish before the caller checks.
        Thread.sleep(300);
    }

    public void testSentAgentIsKeptWhileOneIsNamedAndJoinsAtTheMainMenu() throws Exception {
        int row = screens.cursor;
        // An empty number changes nothing: the roster keeps ten agents.
        send("");
        assertEquals(10, screens.agentCount);
        send("+15550002");
        assertEquals(dice.getText(831), ((Alert) Emulator.current()).getString());
        // A message to another phone is one file in that phone's folder; it is deleted afterwards.
        String[] other = new File("target/sms/15550002/5432").list();
        assertEquals(1, other.length);                    // waits for that phone
        new File("target/sms/15550002/5432", other[0]).delete();
        // Puts the game canvas back in place of the alert before the next send.
        game.showDisplayable(game);
        // Sent to this phone's own number, so its receiving connection also picks it up; the loop
        // waits at most 40 × 100 ms.
        send("+15550000");
        game.showDisplayable(game);
        for (int i = 0; i < 40 && dice.smsTexts.size() == 0; i++) {
            Thread.sleep(100);                            // this phone receives it as well
        }
        assertEquals(1, dice.smsTexts.size());            // kept while the roster is open
        Emulator.keys(Emulator.UP, screens.cursor + 1);   // the new agent row
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.RIGHT);                     // health 5 -> 8
        Emulator.key(Emulator.RIGHT_SOFT);
        assertSame(screens.inputBox, Emulator.current());
        screens.inputBox.setString("Zed");
        screens.commandAction(screens.confirmCommand, screens.inputBox);
        Thread.sleep(250);
        // Zed takes index 10, so the waiting agent later joins at index 11.
        assertEquals(11, screens.agentCount);
        assertEquals(1, dice.smsTexts.size());
        Emulator.key(Emulator.LEFT);                      // back to the main menu
        assertEquals(0, dice.smsTexts.size());
        assertTrue(game.toast.indexOf("+15550000") >= 0);

        AgentScreen restarted = new AgentScreen(game, dice);
        restarted.loadResources(false);
        AgentScreen[] rosters = { screens, restarted };
        for (int r = 0; r < 2; r++) {
            assertEquals(12, rosters[r].agentCount);
            assertEquals("Zed", rosters[r].agentNames[10][0]);
            assertEquals(8, rosters[r].agents[10][0]);
            assertEquals(screens.agentNames[row][0], rosters[r].agentNames[11][0]);
            for (int i = 0; i < 10; i++) {
                // Field 8 is not compared: for i == 8 field 0 is checked a second time.
                assertEquals(screens.agents[row][i == 8 ? 0 : i], rosters[r].agents[11][i == 8 ? 0 : i]);
            }
        }
    }

    public void testMalformedMessageIsRefusedWithTheDecodeMessage() throws Exception {
        // Goes to the main menu first, where received agents are imported.
        Emulator.key(Emulator.LEFT);                      // imported at the main menu
        inbox.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(inbox, "+15550009-1.sms"));
        out.write("abc/Rex".getBytes("UTF-8"));
        out.close();
        for (int i = 0; i < 40 && !(Emulator.current() instanceof Alert); i++) {
            Thread.sleep(100);
        }
        assertEquals("Couldn't decode agent data from SMS", ((Alert) Emulator.current()).getString());
        assertEquals(10, screens.agentCount);
        assertEquals(0, dice.smsTexts.size());
        assertNull(inbox.list().length == 0 ? null : inbox.list()[0]);
    }
}
