/*
 * Plays level 0 from a fresh new game in each test: @Before reaches the main menu with sound off,
 * starts mode 0 and keeps the hero. Tests move the hero with Phone.walkTo or with held keys. They
 * read positions through Phone.hero, which shifts the fixed-point x and y right by 8. They read
 * GameCanvas and Hero statics and actor fields, polling with time limits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Level 0, the overhead level, played from a new game by keys. */
public class OverheadTest {
    Phone p;
    /**
     * The hero's fields are read live through this reference, so one reference serves the whole
     * test.
     */
    Object hero;

    @Before
    public void play() throws Exception {
        p = Phone.start();
        p.toMenu(Phone.RIGHT_SOFT);
        p.newGame(0);
        hero = p.get("GameCanvas", "hero");
    }

    @After
    public void stop() throws Exception {
        p.stop();
    }

    int stat(int slot) throws Exception {
        return ((int[]) p.get("GameCanvas", "resultStats"))[slot];
    }

    int health() throws Exception {
        return p.memberInt(hero, "health");
    }

    boolean powerTiles() throws Exception {
        Object[] tiles = (Object[]) p.get("GameCanvas", "tileImages");
        // Identity check: true only while tileImages[0] is the very image at tileImageSets[0][1],
        // which power mode swaps in and takes out again.
        return tiles[0] == ((Object[][]) p.get("GameCanvas", "tileImageSets"))[0][1];
    }

    /** Active actors of a type. */
    int count(int type) throws Exception {
        int n = 0;
        for (Object actor : (Object[]) p.get("GameCanvas", "actors")) {
            // A negative slot marks an unused entry, so only slotted actors of the type count.
            if (p.memberInt(actor, "slot") >= 0 && p.memberInt(actor, "type") == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void heroWalksAndStopsAtAWall() throws Exception {
        assertEquals(0, p.getInt("GameCanvas", "levelIndex"));
        assertEquals(28, p.hero()[0]);
        p.down(Phone.LEFT);
        Thread.sleep(1500);
        // The wall's tile ends at 8 and the hero's feet are 3 pixels either side of it.
        assertEquals(11, p.hero()[0]);
        p.up(Phone.LEFT);
        p.walkTo(60, 40);
        // These are ints passed to the double overload, so 1 is a delta, matching walkTo, which
        // stops within a pixel.
        assertEquals(60, p.hero()[0], 1);
        assertEquals(40, p.hero()[1], 1);
        // The crate is solid: its tiles start at 64.
        p.walkTo(28, 112);
        p.down(Phone.RIGHT);
        Thread.sleep(1500);
        // The crate's edge 64 minus the hero's half width 3 gives 61.
        assertEquals(61, p.hero()[0]);
        p.up(Phone.RIGHT);
    }

    @Test
    public void coinsCheckpointAndEnemies() throws Exception {
        p.walkTo(145);
        assertEquals(3, p.getInt("Hero", "coins"));
        p.walkTo(172, 64);
        assertEquals(76, p.getInt("GameCanvas", "messageId"));
        assertEquals(3, ((short[]) p.get("GameCanvas", "checkpointState"))[23]);
        // The guard seen on the way chases the hero; standing still it is hit, striking beats it.
        p.await("a hit", 20000, () -> health() < 60);
        // Either the shake or hitCount confirms the hit, so the check holds whether or not the
        // shake has ended.
        assertTrue((Boolean) p.get("GameCanvas", "shaking") || p.getInt("GameCanvas", "hitCount") > 0);
        // FIRE is held rather than pressed, so the hero keeps striking until slot 2 shows the
        // guard beaten.
        p.down(Phone.FIRE);
        p.await("the guard beaten", 20000, () -> stat(2) == 1);
        p.up(Phone.FIRE);
        assertEquals(1, p.getInt("GameCanvas", "killCount"));
    }

    @Test
    public void powerUpRunsScreen15ThenPowerMode() throws Exception {
        // Axes alternate: x 28, y 92, x 68, y 72.
        p.walkTo(28, 92, 68, 72);
        assertEquals(1, p.getInt("Hero", "powerUp"));
        // A key during screen 15 cancels it and the power-up waits.
        p.press(Phone.FIRE, Phone.FIRE);
        p.awaitScreen(15, 1000);
        // Waiting 800 ms shows that a key cancels screen 15 while it runs, not only at its start.
        Thread.sleep(800);
        p.press(Phone.LEFT);
        p.awaitScreen(10, 1000);
        assertFalse((Boolean) p.get("GameCanvas", "powerMode"));
        assertEquals(1, p.getInt("Hero", "powerUp"));
        p.press(Phone.FIRE, Phone.FIRE);
        p.awaitScreen(15, 1000);
        p.await("power mode", 4000, () -> (Boolean) p.get("GameCanvas", "powerMode"));
        // Power mode is measured in game ticks from here: 60 ticks, with a tolerance of 3 for the
        // polling.
        int start = p.getInt("GameCanvas", "tickCount");
        assertEquals(10, p.screen());
        // Type 11 actors are sparks.
        assertTrue(count(11) > 0);
        assertTrue(powerTiles());
        assertEquals(0, p.getInt("Hero", "powerUp"));
        p.await("power mode over", 8000, () -> !(Boolean) p.get("GameCanvas", "powerMode"));
        assertFalse(powerTiles());
        assertEquals(60, p.getInt("GameCanvas", "tickCount") - start, 3);
    }

    @Test
    public void guideCutsceneRunsItsScriptAndSkips() throws Exception {
        p.walkTo(28, 92);
        p.down(Phone.RIGHT);
        p.await("the cutscene", 15000, () -> p.getInt("GameCanvas", "cutsceneIndex") == 0);
        p.up(Phone.RIGHT);
        Object guide = p.get("GameCanvas", "cutsceneActor");
        int x = p.memberInt(guide, "x");
        assertTrue((Boolean) p.get("GameCanvas", "letterbox"));
        // The guide's first line is string 0 of the level's strings.
        p.await("the guide's first line", 4000, () -> p.get("GameCanvas", "dialogText") != null);
        String[] lines = (String[]) p.get("GameCanvas", "levelStrings");
        assertEquals(lines[0], p.get("GameCanvas", "dialogText"));
        p.await("the guide walking", 6000, () -> p.memberInt(guide, "x") > x);
        p.press(Phone.LEFT_SOFT);
        assertEquals(-1, p.getInt("GameCanvas", "cutsceneIndex"));
        assertFalse((Boolean) p.get("GameCanvas", "letterbox"));
        // The guide is gone for good, so walking past again starts nothing.
        p.walkTo(150, 92, 250);
        assertEquals(-1, p.getInt("GameCanvas", "cutsceneIndex"));
    }

    @Test
    public void pitAndLostHealthEachCostALife() throws Exception {
        p.walkTo(28, 140);
        p.awaitScreen(24, 2000);
        assertEquals(1, p.getInt("GameCanvas", "fallCount"));
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(10, 3000);
        assertEquals(60, health());
        p.walkTo(132);
        // At x 132 the hero keeps taking hits until health reaches 0 or below, which leads to
        // screen 24, as the fall did.
        p.await("all health lost", 60000, () -> p.screen() == 24);
        assertTrue(health() <= 0);
    }

    @Test
    public void exitClosesTheBarsThenResults() throws Exception {
        p.walkTo(284, 130);
        p.down(Phone.DOWN);
        // Holding DOWN at x 284, y 130 sets panelDir to -1 and the letterbox; the results, screen
        // 19, follow.
        p.await("the bars closing", 5000, () -> p.getInt("GameCanvas", "panelDir") == -1);
        p.up(Phone.DOWN);
        assertTrue((Boolean) p.get("GameCanvas", "letterbox"));
        assertTrue((Boolean) p.get("GameCanvas", "panelFlag"));
        p.awaitScreen(19, 5000);
    }
}
