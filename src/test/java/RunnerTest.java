/*
 * Drives the runner levels from fresh starts. playLevel1 unlocks the story levels with the cheat
 * keys and picks level 1 from the level select, while the endless test enters through the short
 * menu. Helpers read the lane from the hero's y, time a jump over the next gap and line the hero
 * up with an enemy to stomp it, all by polling GameCanvas statics and actor fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Level 1, the runner, and level 2, the endless runner. */
public class RunnerTest {
    Phone p;
    /**
     * Set only by playLevel1; the endless test leaves it null.
     */
    Object hero;

    @After
    public void stop() throws Exception {
        p.stop();
    }

    /** Level 1 from the level select, opened with the cheat keys. */
    void playLevel1() throws Exception {
        p = Phone.start();
        p.toMenu(Phone.RIGHT_SOFT);
        // After the cheat keys, DOWN and FIRE pick Continue, item 1 of the full menu, which opens
        // the level select; DOWN and FIRE there pick level 1.
        p.press(55, 57, 55, 57, Phone.DOWN, Phone.FIRE);
        p.awaitScreen(8, 2000);
        p.press(Phone.DOWN, Phone.FIRE);
        p.awaitScreen(21, 2000);
        p.press(Phone.FIRE);
        p.awaitScreen(10, 20000);
        assertEquals(1, p.getInt("GameCanvas", "levelIndex"));
        hero = p.get("GameCanvas", "hero");
    }

    int get(String name) throws Exception {
        return p.getInt("GameCanvas", name);
    }

    int lane() throws Exception {
        // Lanes are 17 pixels apart from y 114: the hero starts at y 131, so its lane is (131 -
        // 114) / 17 = 1, and lane 0 is y 114.
        return (p.hero()[1] - 114) / 17;
    }

    /** Jumps once the gap is near, and waits until it has passed under the hero. */
    void jumpTheGap() throws Exception {
        // FIRE is timed by these two readings; fallIntoTheGapThenResumeAtTheCheckpoint shows that
        // without a jump this gap ends in a fall.
        p.await("a gap", 30000, () -> ((short[]) p.member(hero, "attrs"))[2] == -1 && get("gapStart") < 90);
        p.press(Phone.FIRE);
        p.await("past the gap", 15000, () -> ((short[]) p.member(hero, "attrs"))[2] == 0);
    }

    /** Moves to the lane of the next enemy and jumps onto it as it arrives. */
    void stompNextEnemy() throws Exception {
        Object enemy = null;
        while (enemy == null) {
            for (Object actor : (Object[]) p.get("GameCanvas", "actors")) {
                // Type 14 is the runner enemy; with no break the last match in the array wins, and
                // the scan repeats until one is found.
                if (p.memberInt(actor, "slot") >= 0 && p.memberInt(actor, "type") == 14 && p.memberInt(actor, "state") == 1) {
                    enemy = actor;
                }
            }
        }
        // The enemy's offset from y 114 is compared with lane * 17; for example, an enemy at y 148
        // gives 34, which is lane 2, so two DOWNs from lane 0.
        int target = (p.memberInt(enemy, "y") >> 8) - 114;
        while (lane() * 17 != target) {
            p.press(lane() * 17 < target ? Phone.DOWN : Phone.UP);
        }
        // A copy that the lambda can capture, since enemy is assigned in the loop.
        Object arriving = enemy;
        // FIRE goes in once fewer than 8 travel ticks remain, so that the jump meets the arriving
        // enemy.
        p.await("the enemy close", 15000, () -> p.memberInt(arriving, "travelTicks") < 8);
        p.press(Phone.FIRE);
    }

    @Test
    public void heroRunsChangesLaneCollectsJumpsAndMeetsEnemies() throws Exception {
        playLevel1();
        p.await("the hero in place", 10000, () -> p.hero()[0] == 64);
        assertEquals(1, lane());
        p.await("a coin", 10000, () -> p.getInt("Hero", "coins") > 0);
        // The first enemy is not avoided, so hitCount reaches 1 and health reads 50.
        p.await("the first enemy's hit", 15000, () -> get("hitCount") == 1);
        assertEquals(50, p.memberInt(hero, "health"));
        p.press(Phone.UP);
        assertEquals(0, lane());
        int coins = p.getInt("Hero", "coins");
        p.await("the top lane's coins", 10000, () -> p.getInt("Hero", "coins") > coins);
        jumpTheGap();
        assertEquals(0, get("fallCount"));
        stompNextEnemy();
        p.await("an enemy beaten", 5000, () -> get("killCount") == 1);
    }

    @Test
    public void fallIntoTheGapThenResumeAtTheCheckpoint() throws Exception {
        playLevel1();
        // Without a jump the hero runs into the gap, and screen 24 shows the fall.
        p.await("the gap", 60000, () -> p.screen() == 24);
        assertEquals(1, get("fallCount"));
        // Segment 3 saved the checkpoint as it became the leftmost.
        assertEquals(3, ((short[]) p.get("GameCanvas", "checkpointState"))[3]);
        // Play resumes from segment 3, the saved checkpoint, with the hero short of its running
        // position of 64.
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(10, 3000);
        assertEquals(3, get("leftSegment"));
        assertTrue(p.hero()[0] < 64);
    }

    @Test
    public void endOfLevel1ShowsResultsCreditsAndUnlocksEndless() throws Exception {
        playLevel1();
        jumpTheGap();
        stompNextEnemy();
        p.await("an enemy beaten", 5000, () -> get("killCount") == 1);
        // Once the enemy is beaten the level runs to its end: the bars close with scrolling
        // already stopped.
        p.await("the bars closing", 60000, () -> get("panelDir") == -1);
        assertEquals(0, get("scrollSpeed"));
        p.awaitScreen(19, 5000);
        p.await("the total", 5000, () -> get("frameCounter") > 28);
        // The story results count the enemy beaten in the runner.
        assertEquals(1, ((int[]) p.get("GameCanvas", "resultStats"))[2]);
        // FIRE on the results shows the credits, screen 6; level 2 is unlocked and currentLevel
        // returns to 0.
        p.press(Phone.FIRE);
        p.awaitScreen(6, 3000);
        assertEquals(2, get("maxLevelUnlocked"));
        assertEquals(0, get("currentLevel"));
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(7, 2000);
        // The full menu: Continue at 1, Endless at 2.
        p.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.awaitScreen(10, 20000);
        assertTrue((Boolean) p.get("GameCanvas", "endlessMode"));
        assertEquals(2, get("levelIndex"));
    }

    /** Runs the endless level until its results show, and returns the score. */
    int endlessRun() throws Exception {
        // The ints use the double overload, so 2 is a delta around the starting 300.
        assertEquals(300, get("timeLeft"), 2);
        p.await("the clock running", 5000, () -> get("timeLeft") < 290);
        // Passes once Actor.spawnLevel rises, or if the run has already left play.
        p.await("more enemies", 40000, () -> p.getInt("Actor", "spawnLevel") > 0 || get("screen") != 10);
        p.await("the results", 60000, () -> p.screen() == 19);
        p.await("the total", 5000, () -> get("frameCounter") > 20);
        return ((int[]) p.get("GameCanvas", "endStats"))[4];
    }

    @Test
    public void endlessRunsOutShowsResultsKeepsTheBestAndPlaysAgain() throws Exception {
        p = Phone.start();
        p.toMenu(Phone.RIGHT_SOFT);
        // DOWN then FIRE picks item 1, Endless in the short menu.
        p.press(Phone.DOWN, Phone.FIRE);
        p.awaitScreen(10, 20000);
        int first = endlessRun();
        assertTrue(first > 0);
        assertEquals(first, get("bestEndless"));
        p.press(Phone.FIRE);
        // FIRE on the results asks whether to play again; the left soft key accepts.
        p.await("play again?", 2000, () -> (Boolean) p.get("GameCanvas", "confirmPending"));
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(10, 20000);
        int second = endlessRun();
        assertEquals(Math.max(first, second), get("bestEndless"));
        // This time the right soft key declines and returns to the main menu.
        p.press(Phone.FIRE, Phone.RIGHT_SOFT);
        p.awaitScreen(7, 2000);
    }
}
