/*
 * Runs missions inside the live game through Emulator's objects, mostly the first map. setUp
 * returns the game to screen 0 and resets the agent screen, since the MIDlet and its state persist
 * across tests. start() writes agent rows, mission index and cursor, then switches to screen 1 and
 * keeps the player sprite as lead. Tests press keys or call game methods directly, sleep so the
 * game loop can act, and assert on tiles, health, tile-map claims and lighting, and saved agent
 * rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.runner.RunWith;

// The mission of the first map, started as the lead agent pick starts it
@RunWith(EmulatorRunner.class)
public class MissionTest {
    /**
     * Static and reassigned in every setUp; joined() reads screens from here.
     */
    static Game game;
    static AgentScreen screens;
    static Dice dice;
    /**
     * Set by start(); a test that never calls start() leaves it null.
     */
    GameSprite lead;

    /**
     * Emulator.start() does its work only on the first call and returns at once afterwards.
     */
    public void setUp() throws Exception {
        Emulator.start();
        game = Emulator.game;
        screens = game.agentScreen;
        dice = Emulator.dice;
        game.switchScreen(0);
        screens.resetAll();
    }

    // Starts mission row with agent index leading and the others selected beside it
    void start(int row, int agent, int[] others, boolean replay) throws InterruptedException {
        // Column 7 is set to 1 for the lead and each index in others; nothing here clears it.
        screens.agents[agent][7] = 1;
        for (int i = 0; i < others.length; i++) {
            screens.agents[others[i]][7] = 1;
        }
        // When true, the replay test expects the agent row and mission index to be left unchanged
        // by a win.
        game.readOnly = replay;
        screens.missionIndex = row;                       // as the campaign pages leave it
        game.lastFocus = row;
        screens.agentCursor = agent;
        // Read after agentCursor is set, so the row matches the chosen agent.
        game.detailRows = screens.currentAgentRow();
        screens.setState(0);
        game.switchScreen(1);
        // Taken straight after switchScreen returns, before the sleep.
        lead = game.player;
        Thread.sleep(100);
    }

    GameSprite sprite(int id) {
        // Returns null once a unit is gone, which the stab test checks with assertNull.
        return game.entityList.findById(id);
    }

    // Presses a direction key and waits for the step, or the turn, to end
    boolean press(int key) throws InterruptedException {
        // Position is saved first; the result is true only if the tile changed, so a turn in place
        // or a blocked step gives false.
        int x = lead.tile[0];
        int y = lead.tile[1];
        game.keyPressed(key);
        Thread.sleep(120);
        // Polls up to 40 × 50 ms = 2 s while facing is not -1, so the wait is at most 120 + 2000
        // ms.
        for (int i = 0; i < 40 && lead.facing != -1; i++) {
            Thread.sleep(50);
        }
        return lead.tile[0] != x || lead.tile[1] != y;
    }

    // Puts a unit on a cell, and waits for the view to follow the lead agent there
    void place(GameSprite s, int x, int y, int facing) throws InterruptedException {
        // The 150 ms sleep lets the loop act on the new cell and facing before the caller asserts.
        s.moveTo(new int[] { x, y });
        s.controller.setDirection(facing);
        Thread.sleep(150);
    }

    public void testMissionLoadsTheMapAndItsSprites() throws Exception {
        start(1, 0, new int[] { 1 }, false);
        assertEquals(1, game.screen);
        assertEquals(12, game.mapWidth);
        // Agent 0 spawns at (2, 2), the cell the walking and pickup tests step from.
        assertEquals(2, lead.tile[0]);
        assertEquals(2, lead.tile[1]);
        assertEquals(screens.agents[0][3], lead.spawnId);
        assertEquals(screens.agents[0][6], lead.health);
        // The same column 1 later sets the expected pistol damage in the shot test.
        assertEquals(screens.agents[0][1], lead.controller.levelBonus);
        GameSprite beside = lead.controller.followers[0];
        assertEquals(101, beside.id);
        assertEquals(1, game.distance(lead.tile, beside.tile));
        assertTrue(sprite(201).controller.isEnemy);       // an enemy on its patrol
        assertNotNull(sprite(201).controller.path);
        // Paired with ids 303 to 307: i = 0 expects sprite 303 of kind 2, and i = 4 expects sprite
        // 307 of kind 7.
        int[] kinds = { 2, 3, 5, 6, 7 };
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], sprite(303 + i).kind);
        }
        assertTrue(lead.onScreen);
        assertTrue(game.tileMap.isBlocked(2, 2));         // claimed when it was built
        assertTrue(game.tileMap.isLit(2, 2));
        assertFalse(game.tileMap.isLit(8, 8));
    }

    public void testAgentWalksAndIsStoppedByWallsAndTheClosedDoorUntilItsSwitchIsUsed() throws Exception {
        start(1, 0, new int[0], false);
        // From (2, 2) the first LEFT sets direction 2, the second moves to (1, 2) and the third
        // hits the wall.
        assertFalse(press(Emulator.LEFT));                // turns
        assertEquals(2, lead.controller.direction);
        assertTrue(press(Emulator.LEFT));
        assertTrue(game.tileMap.isBlocked(1, 2));         // occupancy moves with the agent
        assertFalse(game.tileMap.isBlocked(2, 2));
        assertFalse(press(Emulator.LEFT));                // the wall
        assertEquals(1, lead.tile[0]);
        place(lead, 4, 3, 1);
        assertFalse(press(Emulator.RIGHT));               // the closed door
        assertEquals(4, lead.tile[0]);
        game.keyPressed(Emulator.RIGHT);                  // refused, it is not left mid-step
        game.keyPressed(Game.KEY_NUM0);
        Thread.sleep(250);
        assertTrue(lead.stackHeight > 0);                 // so it hops
        // Lets the hop finish before the lead is moved.
        Thread.sleep(800);
        place(lead, 1, 4, 3);
        game.keyPressed(35);                              // # uses the switch ahead
        Thread.sleep(200);
        // Door (5, 3) reads 1 after the switch, and the step from (4, 3) then succeeds.
        assertEquals(1, game.tileMap.getDoorState(5, 3));
        place(lead, 4, 3, 1);
        assertTrue(press(Emulator.RIGHT));
        assertEquals(5, lead.tile[0]);
        assertTrue(game.tileMap.isLit(8, 3));             // seen along its facing line
    }

    public void testAgentHopsAndClimbsOntoThePlatform() throws Exception {
        start(1, 0, new int[0], false);
        game.keyPressed(Game.KEY_NUM0);
        Thread.sleep(250);
        assertTrue(lead.stackHeight > 0);
        Thread.sleep(800);
        // The hop rises within 250 ms and is back to 0 after a further 800 ms.
        assertEquals(0, lead.stackHeight);
        place(lead, 6, 7, 1);
        assertTrue(press(Emulator.RIGHT));                // height 12, climbable
        assertEquals(12, lead.stackHeight);
        assertTrue(game.tileMap.isBlocked(7, 7));         // the claim moves along
        assertFalse(game.tileMap.isBlocked(6, 7));
    }

    public void testPickupsScoreRestTrapAndShield() throws Exception {
        // Agent 2 also starts at (2, 2): one turn and two steps reach (4, 2).
        start(1, 2, new int[0], false);                   // element 2 carries slots 4 and 5
        lead.health = 10;
        assertFalse(press(Emulator.RIGHT));
        assertTrue(press(Emulator.RIGHT));
        assertTrue(press(Emulator.RIGHT));                // onto the rest pickup at (4, 2)
        // Health goes from 10 to 60, so the rest pickup gave 50.
        assertEquals(60, lead.health);
        assertEquals(-1, game.tileMap.getPickup(4, 2));
        UnitAI unit = lead.controller;
        int score = charges(unit, 5);
        int shield = charges(unit, 4);
        place(lead, 3, 3, 0);
        // onTile is called by hand because place() sets the cell without a step.
        unit.onTile();
        assertEquals(score + 10, charges(unit, 5));
        place(lead, 4, 8, 0);
        unit.onTile();
        assertEquals(shield + 10, charges(unit, 4));
        place(lead, 2, 6, 0);
        unit.onTile();                                    // a trap adds to slot 3, not carried
        // -1 from charges() means no slot of type 3.
        assertEquals(-1, charges(unit, 3));
        assertEquals(-1, game.tileMap.getPickup(2, 6));
        // After these pickups the item array of the map is empty.
        assertEquals(0, game.tileMap.items.length);
    }

    /**
     * Returns charges (column 2) of the first slot whose type (column 0) matches, or -1 when none
     * does.
     */
    static int charges(UnitAI unit, int type) {
        for (int i = 0; i < unit.slots.length; i++) {
            if (unit.slots[i][0] == type) {
                return unit.slots[i][2];
            }
        }
        return -1;
    }

    public void testShotHitsTheEnemyAndAStabFromBehindKillsItForRank() throws Exception {
        start(1, 0, new int[0], false);
        GameSprite enemy = sprite(202);
        game.useObject(lead, 0, true);                    // opens the door to its room
        place(lead, 6, 3, 1);
        place(enemy, 8, 3, 0);
        game.keyPressed(42);                              // * selects the pistol
        Thread.sleep(600);                                // its longer cooldown
        assertEquals(1, lead.controller.slots[lead.controller.slotIndex][0]);
        game.keyPressed(Emulator.FIRE);
        Thread.sleep(100);
        assertNotNull(sprite(900));
        // Polls up to 2 s for the enemy's health to leave 100.
        for (int i = 0; i < 40 && enemy.health == 100; i++) {
            Thread.sleep(50);
        }
        // Damage equals agent 0's column 1, the value the first test reads as levelBonus.
        assertEquals(100 - screens.agents[0][1], enemy.health);
        assertEquals(2, enemy.controller.direction);      // turned to the shot

        enemy.controller.waiting = false;                 // holds still while it is stabbed
        place(enemy, 8, 3, 0);
        place(lead, 8, 4, 0);
        // Back to the first slot, with the lead at (8, 4) and both units facing 0 for the stab.
        lead.controller.slotIndex = 0;
        lead.controller.actionTimer = 1000;
        game.keyPressed(Emulator.FIRE);
        Thread.sleep(300);
        assertNull(sprite(202));
        assertEquals(1, lead.controller.killCount);
        assertEquals(1, game.rank);
        // After 2.3 s sprite 202 exists again at x 8.
        Thread.sleep(2300);
        assertEquals(8, sprite(202).tile[0]);             // back at its spawn
    }

    public void testMeleeDamageDependsOnTheVictimsFacing() throws Exception {
        start(1, 0, new int[0], false);
        GameSprite enemy = sprite(202);
        enemy.controller.waiting = false;                 // holds still while it is hit
        game.useObject(lead, 0, true);
        // The lead at (9, 3) faces 2; with health reset to 200 each time, the expected values are
        // 188, 176 and 99.
        int[] facing = { 1, 0, 2 };                       // facing the attacker, sideways, away
        int[] damage = { 12, 24, 101 };
        for (int i = 0; i < 3; i++) {
            enemy.health = 200;
            place(enemy, 8, 3, facing[i]);
            place(lead, 9, 3, 2);
            lead.controller.actionTimer = 1000;
            game.keyPressed(Emulator.FIRE);
            Thread.sleep(200);
            assertEquals(200 - damage[i], enemy.health);
        }
    }

    public void testEnemyPatrolsThenWalksToTheAgentAndHitsIt() throws Exception {
        start(1, 0, new int[0], false);
        GameSprite patrol = sprite(201);
        int x = patrol.tile[0];
        // Sprite 201 must have left its column within 1.5 s, still on row 7.
        Thread.sleep(1500);
        assertTrue(patrol.tile[0] != x);
        assertEquals(7, patrol.tile[1]);

        GameSprite enemy = sprite(202);
        game.useObject(lead, 0, true);
        place(lead, 8, 1, 3);
        place(enemy, 8, 3, 0);
        // Polls up to 2 s for the enemy to take the lead as its target.
        for (int i = 0; i < 40 && enemy.controller.currentTarget != lead; i++) {
            Thread.sleep(50);
        }
        assertSame(lead, enemy.controller.currentTarget);  // spotted in its line
        place(lead, 9, 1, 3);                              // steps out of the line
        // Polls up to 8 s for the lead's health to move off the value in agents[0][6].
        for (int i = 0; i < 160 && lead.health == screens.agents[0][6]; i++) {
            Thread.sleep(50);
        }
        assertEquals(8, enemy.tile[0]);                    // walked to the cell beside it
        assertEquals(1, enemy.tile[1]);
        assertEquals(screens.agents[0][6] - 24, lead.health);
    }

    public void testEnemyShootsAnAgentInItsLine() throws Exception {
        start(1, 0, new int[0], false);
        GameSprite enemy = sprite(201);
        // Stops 201's path so it stays where it is placed.
        enemy.controller.stopPathing();
        place(enemy, 3, 7, 1);
        place(lead, 7, 7, 3);
        boolean shot = false;
        // Polls up to 3 s for shot sprite 900 whose target field is the enemy.
        for (int i = 0; i < 60 && !shot; i++) {
            Thread.sleep(50);
            GameSprite p = sprite(900);
            shot = p != null && p.target == enemy;
        }
        assertTrue(shot);
    }

    public void testCampOpensTheExitAndTheExitWinsAndSaves() throws Exception {
        start(1, 0, new int[] { 1 }, false);
        // Agent 1's saved health becomes 10, the base for the follower check below.
        screens.agents[1][6] = 10;
        lead.controller.killCount = 2;
        GameSprite beside = lead.controller.followers[0];
        place(beside, 8, 10, 1);
        place(lead, 8, 8, 1);
        // The step from (8, 8) to (9, 8) opens the exit.
        assertTrue(press(Emulator.RIGHT));
        assertTrue(game.exitOpen);
        // The first # shows the message box with text 910; after the game shows again, exitDialog
        // is 0 and the second # ends the mission.
        game.keyPressed(35);
        Thread.sleep(200);
        assertSame(game.messageBox, Emulator.current());
        assertEquals(dice.getText(910), game.messageBox.getString());
        game.showDisplayable(game);
        Thread.sleep(200);
        assertEquals(0, game.exitDialog);
        int health = lead.health;
        game.keyPressed(35);
        Thread.sleep(200);
        assertEquals(14, game.screen);
        assertEquals(1, Game.missionResult);
        // Text 402, text 915 with " 2" (the kill count), then text 911 with " 0".
        assertEquals(dice.getText(402) + dice.getText(915) + " 2" + dice.getText(911) + " 0", joined());
        assertEquals(2, screens.missionIndex);            // the next mission
        int[] agent = screens.agents[0];
        assertEquals(health, agent[6]);
        assertEquals(2, agent[9]);
        // Two kills at 25 each give 50.
        assertEquals(dice.getValue(5900) + 50, agent[0]);  // element 0 gains 25 health a kill
        // A follower's saved health becomes 10 plus half of its column 0; a column 0 of 100 would
        // give 60.
        assertEquals(10 + screens.agents[1][0] / 2, screens.agents[1][6]);
        // A new AgentScreen reading saved data back shows the win was stored.
        AgentScreen restarted = new AgentScreen(game, dice);
        restarted.loadResources(false);
        assertEquals(2, restarted.agents[0][9]);
        assertEquals(2, restarted.missionIndex);
    }

    /**
     * Concatenates the result lines with no separator.
     */
    static String joined() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < screens.lines.size(); i++) {
            text.append(screens.lines.elementAt(i));
        }
        return text.toString();
    }

    public void testDeathOfTheLeadAgentLosesTheMission() throws Exception {
        start(1, 0, new int[0], false);
        lead.takeDamage(1000);
        Thread.sleep(200);
        assertEquals(14, game.screen);
        assertEquals(0, Game.missionResult);
        // The lead's saved health drops to 0 and the mission index stays at 1.
        assertEquals(0, screens.agents[0][6]);
        assertEquals(1, screens.missionIndex);
    }

    public void testReplayFromTheMissionListChangesNothing() throws Exception {
        start(3, 0, new int[0], true);
        // A copy taken before the win, so each column can be compared after it.
        int[] before = (int[]) screens.agents[0].clone();
        lead.controller.killCount = 3;
        game.endLevel(true);
        assertEquals(14, game.screen);
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i], screens.agents[0][i]);
        }
        assertEquals(3, screens.missionIndex);
    }

    public void testPathFinderGoesAroundTheCrate() throws Exception {
        start(1, 0, new int[0], false);
        PathFinder finder = UnitAI.pathFinder;
        // From (2, 8) to (2, 10) the path has four points and none is the crate cell (2, 9).
        finder.findPath((byte) 2, (byte) 8, (byte) 2, (byte) 10, game, false);
        assertTrue(finder.done);
        assertEquals(4, finder.pathX.length);
        for (int i = 0; i < finder.pathX.length; i++) {
            assertFalse(finder.pathX[i] == 2 && finder.pathY[i] == 9);
        }

        PathFinder heap = new PathFinder();                // a cheaper route to an open node
        // Inserted and popped once, so the three later nodes are inserted after that pop.
        heap.openSet.insert((short) 0, (short) 0, (byte) 1, (byte) 1, (short) 0);
        heap.openSet.pop();
        heap.openSet.insert((short) 50, (short) 50, (byte) 2, (byte) 1, (short) 1);
        heap.openSet.insert((short) 60, (short) 60, (byte) 3, (byte) 1, (short) 1);
        heap.openSet.insert((short) 70, (short) 70, (byte) 4, (byte) 1, (short) 1);
        heap.relaxNeighbor((short) 1, (byte) 4, (byte) 1, (short) 10);
        // heap[1] is the top; node 4, inserted last with 70, must rise there once relaxNeighbor
        // gives it 10.
        assertEquals(4, heap.openSet.heap[1]);            // comes to the top
    }

    public void testWinningTheLastMissionEndsTheCampaign() throws Exception {
        start(20, 0, new int[0], false);
        game.endLevel(true);
        // RIGHT_SOFT leads to state 22, LEFT returns to 14, and two more RIGHT_SOFT reach the main
        // menu.
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(22, screens.screenState);
        Emulator.key(Emulator.LEFT);                      // back to the results
        assertEquals(14, screens.screenState);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertSame(game.mainScreen, Emulator.current());
        screens.setPendingAction(-1);
    }

    public void testShotIsSpentAfterItsRange() throws Exception {
        start(1, 0, new int[0], false);
        // From (1, 6) facing 1 the pistol shot travels along row 6.
        place(lead, 1, 6, 1);
        game.keyPressed(42);
        Thread.sleep(600);
        game.keyPressed(Emulator.FIRE);
        int farthest = 0;
        // Samples every 20 ms for 2 s, keeping the largest x seen on row 6.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            GameSprite p = sprite(900);
            if (p != null && p.tile[1] == 6) {
                farthest = Math.max(farthest, p.tile[0]);
            }
        }
        assertNull(sprite(900));
        assertEquals(6, farthest);                        // range 50: five cells
        // Cell (1, 6) stays blocked by the lead while (6, 6), where the shot ended, stays free.
        assertTrue(game.tileMap.isBlocked(1, 6));         // the shot takes no claim
        assertFalse(game.tileMap.isBlocked(6, 6));
    }

    public void testSoundsObeyTheEffectsSetting() throws Exception {
        // Runs without start(), so the game stays on screen 0 from setUp.
        SoundPlayerThread sounds = dice.soundPlayer;
        dice.sfxEnabled = false;
        int slots = sounds.nextSlot;
        game.triggerEvent(0, 71);
        Thread.sleep(200);
        assertEquals(slots, sounds.nextSlot);             // a muted sound is not even loaded
        dice.sfxEnabled = true;
        game.triggerEvent(0, 71);
        Thread.sleep(200);
        // The sound enabled this time went into the slot just below nextSlot.
        assertEquals(71, sounds.soundIds[sounds.nextSlot - 1]);
    }
}
