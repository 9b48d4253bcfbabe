/*
 * Starts the game fresh in MicroEmulator through Phone for each test and reaches the main menu
 * with Phone.toMenu. It then picks items by key presses and checks GameCanvas statics by
 * reflection. The key that answers the sound question sets both sound flags: LEFT_SOFT switches
 * them on and RIGHT_SOFT leaves them off. @After sets the exit flag so that the game loop ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** The start and every screen outside play, from the start by keys. */
public class MenuTest {
    Phone p;

    @After
    public void stop() throws Exception {
        // Phone.stop sets GameCanvas.exiting and sleeps 200 ms, so the loop ends before the next
        // test builds a new emulator.
        p.stop();
    }

    int cursor() throws Exception {
        return p.getInt("GameCanvas", "menuCursor");
    }

    /** Presses DOWN until the main menu cursor is on the item, then fire. */
    void choose(int index, int screen) throws Exception {
        // The loop has no time limit and relies on the cursor wrapping; each press spends 200 ms
        // (100 down, 100 up), so item 5 from item 0 takes about a second.
        while (cursor() != index) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
        p.awaitScreen(screen, 3000);
    }

    @Test
    public void startShowsLogosTextsAndAsksForSound() throws Exception {
        p = Phone.start();
        // The texts after the logos are reached when frameCounter hits 40, and by then
        // loadProgress reads 100.
        p.awaitScreen(0, 5000);
        p.await("the texts after the logos", 20000, () -> p.getInt("GameCanvas", "frameCounter") >= 40);
        assertEquals(100, p.getInt("GameCanvas", "loadProgress"));
        p.toMenu(Phone.LEFT_SOFT);
        assertTrue((Boolean) p.get("GameCanvas", "sfxOn"));
        assertTrue((Boolean) p.get("GameCanvas", "musicOn"));
    }

    @Test
    public void mainMenuCursorWrapsOverTheShortMenu() throws Exception {
        p = Phone.start();
        p.toMenu(Phone.RIGHT_SOFT);
        // UP from item 0 wraps to the last item, 6; two DOWNs then go 6, 0, 1, so the short menu
        // holds seven items.
        p.press(Phone.UP);
        assertEquals(6, cursor());
        p.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, cursor());
        // Item 1 of the short menu is Endless, not Continue.
        p.press(Phone.FIRE);
        p.awaitScreen(9, 3000);
        assertTrue((Boolean) p.get("GameCanvas", "endlessMode"));
    }

    @Test
    public void creditsScrollWithTheVersionAndBackReturns() throws Exception {
        p = Phone.start();
        p.toMenu(Phone.RIGHT_SOFT);
        // The credits are string 39 of the loaded table, and the version must appear there between
        // bars.
        String credits = ((String[]) p.get("GameCanvas", "strings"))[39];
        assertTrue(credits, credits.contains("|VERSION 1.0.0|"));
        // Item 4 opens the credits on screen 6; frameCounter climbs past 30 while the text
        // scrolls, then falls below 10 when the scroll starts over.
        choose(4, 6);
        p.await("scrolling", 3000, () -> p.getInt("GameCanvas", "frameCounter") > 30);
        p.await("starting over", 20000, () -> p.getInt("GameCanvas", "frameCounter") < 10);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(7, 2000);
    }

    @Test
    public void helpHasThreeWrappingPages() throws Exception {
        p = Phone.start();
        p.toMenu(Phone.RIGHT_SOFT);
        choose(5, 22);
        // Each RIGHT from page 0 advances to 1, 2, then wraps to 0; LEFT from 0 wraps to 2.
        int[] expected = {1, 2, 0};
        for (int page : expected) {
            p.press(Phone.RIGHT);
            assertEquals(page, p.getInt("GameCanvas", "helpPage"));
        }
        p.press(Phone.LEFT);
        assertEquals(2, p.getInt("GameCanvas", "helpPage"));
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(7, 2000);
    }

    @Test
    public void soundOptionsToggleSoundAndMusic() throws Exception {
        p = Phone.start();
        p.toMenu(Phone.LEFT_SOFT);
        choose(2, 18);
        // The cursor starts on item 0, sound effects; FIRE flips only that flag, and DOWN then
        // FIRE flips music, which the next FIRE flips back.
        p.press(Phone.FIRE);
        assertFalse((Boolean) p.get("GameCanvas", "sfxOn"));
        assertTrue((Boolean) p.get("GameCanvas", "musicOn"));
        p.press(Phone.DOWN, Phone.FIRE);
        assertFalse((Boolean) p.get("GameCanvas", "musicOn"));
        p.press(Phone.FIRE);
        assertTrue((Boolean) p.get("GameCanvas", "musicOn"));
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(7, 2000);
    }

    @Test
    public void moreGamesPagesBadgeAndExitMenu() throws Exception {
        p = Phone.start();
        p.toMenu(Phone.RIGHT_SOFT);
        assertNotNull(p.member(p.canvas, "newBadge"));
        choose(3, 40);
        // adSel may not read 1 as soon as screen 40 shows, so the test polls for it; leaving the
        // badge takes a moment more.
        p.await("page 1", 3000, () -> p.memberInt(p.canvas, "adSel") == 1);
        p.await("the badge dropped", 2000, () -> p.member(p.canvas, "newBadge") == null);
        // The four pages wrap: RIGHT from 1 gives 2, 3, 4, 1, and LEFT from 1 gives 4.
        int[] pages = {2, 3, 4, 1};
        for (int page : pages) {
            p.press(Phone.RIGHT);
            assertEquals(page, p.memberInt(p.canvas, "adSel"));
        }
        p.press(Phone.LEFT);
        assertEquals(4, p.memberInt(p.canvas, "adSel"));
        // The left soft key opens the exit menu; its second item returns to the main menu.
        p.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        p.awaitScreen(7, 2000);
        assertFalse((Boolean) p.get("GameCanvas", "exiting"));
        choose(3, 40);
        p.await("page 1", 3000, () -> p.memberInt(p.canvas, "adSel") == 1);
        p.press(Phone.FIRE);
        assertTrue((Boolean) p.get("GameCanvas", "exiting"));
    }

    @Test
    public void moreGamesOpensNoLinkThatIsNoOrMissing() throws Exception {
        // A descriptor beside the JAR whose first link is NO and whose second is missing.
        File jad = new File(System.getProperty("jad", "target/program.jad"));
        File copy = new File(jad.getParentFile(), "nolinks.jad");
        String text = new String(Files.readAllBytes(jad.toPath()), "UTF-8");
        // Page 1's link becomes NO, and the KIKO line is matched with its newline, so the whole
        // entry goes.
        Files.write(copy.toPath(), text.replace("URL-ASP2: http://localhost/asp2", "URL-ASP2: no")
                .replace("URL-KIKO: http://localhost/kiko\n", "").getBytes("UTF-8"));
        // Phone reads the jad property when it is built, so the property is swapped only around
        // start, and finally restores it for later tests.
        System.setProperty("jad", copy.getPath());
        try {
            p = Phone.start();
        } finally {
            System.setProperty("jad", jad.getPath());
        }
        p.toMenu(Phone.RIGHT_SOFT);
        choose(3, 40);
        p.await("page 1", 3000, () -> p.memberInt(p.canvas, "adSel") == 1);
        // FIRE on page 1 (NO) and on page 2 (missing) opens nothing and leaves adSel where it is;
        // only page 3's FIRE sets exiting.
        p.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(2, p.memberInt(p.canvas, "adSel"));
        assertFalse((Boolean) p.get("GameCanvas", "exiting"));
        p.press(Phone.RIGHT, Phone.FIRE);
        assertTrue((Boolean) p.get("GameCanvas", "exiting"));
    }

    @Test
    public void quitAsksNoReturnsYesEnds() throws Exception {
        p = Phone.start();
        p.toMenu(Phone.RIGHT_SOFT);
        // UP wraps to item 6, which asks before quitting on screen 3; the right soft key declines
        // and keeps the cursor on 6, and the left soft key accepts.
        p.press(Phone.UP, Phone.FIRE);
        p.awaitScreen(3, 2000);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(7, 2000);
        assertEquals(6, cursor());
        p.press(Phone.FIRE);
        p.awaitScreen(3, 2000);
        p.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) p.get("GameCanvas", "exiting"));
    }

    @Test
    public void cheatKeysUnlockEveryStoryLevel() throws Exception {
        p = Phone.start();
        p.toMenu(Phone.RIGHT_SOFT);
        p.press(55, 57, 55, 57);
        assertTrue((Boolean) p.get("GameCanvas", "allLevelsUnlocked"));
        // The full menu has Continue at 1; the level select lists the two story levels.
        p.press(Phone.DOWN, Phone.FIRE);
        p.awaitScreen(8, 2000);
        // The level select wraps after two entries: DOWN from 0 gives 1, and DOWN again gives 0.
        p.press(Phone.DOWN);
        assertEquals(1, cursor());
        p.press(Phone.DOWN);
        assertEquals(0, cursor());
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(7, 2000);
        p.press(55, 57, 55, 57);
        assertFalse((Boolean) p.get("GameCanvas", "allLevelsUnlocked"));
    }

    int state(int track) throws Exception {
        // Player belongs to the emulator's class loader, so getState is reached through p.loader;
        // MIDP defines 200 as REALIZED and 400 as STARTED.
        Object player = ((Object[]) p.get("GameCanvas", "players"))[track];
        return (Integer) Class.forName("javax.microedition.media.Player", true, p.loader).getMethod("getState")
                .invoke(player);
    }

    @Test
    public void soundTracksPlayOnlyWhenSwitchedOn() throws Exception {
        p = Phone.start();
        p.toMenu(Phone.RIGHT_SOFT);
        assertFalse((Boolean) p.get("GameCanvas", "sfxOn"));
        assertFalse((Boolean) p.get("GameCanvas", "musicOn"));
        Object[] players = (Object[]) p.get("GameCanvas", "players");
        // With sound off, all seven tracks are at least REALIZED, but neither the menu music (5)
        // nor the select effect (6) has started.
        assertEquals(7, players.length);
        for (int i = 0; i < 7; i++) {
            assertTrue("track " + i, state(i) >= 200);
        }
        assertTrue(state(5) != 400);
        choose(2, 18);
        assertTrue(state(6) != 400);
        // The test switches both flags on and returns to the menu; the menu music then starts, and
        // the next FIRE plays the select effect.
        p.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
        p.awaitScreen(7, 2000);
        p.await("the menu music", 2000, () -> state(5) == 400);
        p.press(Phone.FIRE);
        assertEquals(400, state(6));
    }
}
