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
        Thread.sleep(300);
    }

    public void testSentAgentArrivesAndJoinsTheRosterNamingTheSender() throws Exception {
        int row = screens.cursor;
        send("");
        assertEquals(10, screens.agentCount);
        send("+15550002");
        assertEquals(dice.getText(831), ((Alert) Emulator.current()).getString());
        String[] other = new File("target/sms/15550002/5432").list();
        assertEquals(1, other.length);                    // waits for that phone
        new File("target/sms/15550002/5432", other[0]).delete();
        game.showDisplayable(game);
        send("+15550000");
        for (int i = 0; i < 40 && screens.agentCount == 10; i++) {
            Thread.sleep(100);                            // this phone receives it as well
        }
        assertEquals(11, screens.agentCount);
        assertEquals(screens.agentNames[row][0], screens.agentNames[10][0]);
        for (int i = 0; i < 10; i++) {
            assertEquals(screens.agents[row][i == 8 ? 0 : i], screens.agents[10][i == 8 ? 0 : i]);
        }
        assertTrue(game.toast.indexOf("+15550000") >= 0);
    }

    public void testMalformedMessageIsRefusedWithTheDecodeMessage() throws Exception {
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
