/*
 * These tests drive the game from outside through a Phone harness. Each one starts a game, presses
 * keys or walks the hero, waits for a screen number, and then reads GameCanvas and Hero fields by
 * name to check the result. The helpers chain the common moves: pauseItem picks a pause-menu
 * entry, fallAndRetry walks into the pit and answers yes, and finishLevel0 reaches the results
 * screen. Each test sets the field p, and the @After method stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** The flow around play: pause, leaving, restarting, lives, results, story and progress. */
public class FlowTest {
    Phone p;

    @After
    public void stop() throws Exception {
        // Runs after every test, including failed ones, so no running harness is carried into the
        // next test.
        p.stop();
    }

    void play(int mode) throws Exception {
        p = Phone.start();
        p.toMenu(Phone.RIGHT_SOFT);
        p.newGame(mode);
    }

    int get(String name) throws Exception {
        return p.getInt("GameCanvas", name);
    }

    long clock() throws Exception {
        // The field is boxed as a Long, and the tests compare two readings taken across a sleep.
        return (Long) p.get("GameCanvas", "pausedTime");
    }

    /** Selects a pause menu item by its place. */
    void pauseItem(int index, int screen) throws Exception {
        // Each DOWN press moves the cursor one item until it reaches index, and the wait that
        // follows confirms the chosen item opened that screen.
        while (get("menuCursor") != index) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
        p.awaitScreen(screen, 2000);
    }

    void finishLevel0() throws Exception {
        // DOWN is held from this spot until screen 19, the results, appears. Hero.act sets that
        // screen once exitTicks passes 30.
        p.walkTo(284, 130);
        p.down(Phone.DOWN);
        p.awaitScreen(19, 10000);
        p.up(Phone.DOWN);
        p.await("the total", 5000, () -> get("frameCounter") > 28);
    }

    /** Pages through the story, each page once its lines are shown, until the next level loads. */
    void readStory() throws Exception {
        p.awaitScreen(16, 5000);
        while (p.screen() == 16) {
            // The 1.5 second wait lets each page show its lines before FIRE moves on.
            Thread.sleep(1500);
            p.press(Phone.FIRE);
        }
    }

    @Test
    public void pauseMenuResumesTogglesHelpsAndAsksToQuit() throws Exception {
        play(0);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(11, 2000);
        long start = clock();
        Thread.sleep(1500);
        pauseItem(0, 10);
        // Resuming after a 1.5 second pause must have added at least 1400 ms to pausedTime, which
        // leaves 100 ms for timing slack.
        assertTrue(clock() - start >= 1400);
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(11, 2000);
        // Sound was answered no at the start.
        pauseItem(3, 11);
        assertTrue((Boolean) p.get("GameCanvas", "sfxOn"));
        pauseItem(4, 11);
        assertTrue((Boolean) p.get("GameCanvas", "musicOn"));
        // Item 5 opens screen 22 and item 6 opens screen 3, and RIGHT_SOFT returns from each to
        // the pause menu.
        pauseItem(5, 22);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(11, 2000);
        pauseItem(6, 3);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(11, 2000);
    }

    @Test
    public void leaveLevelAsksThenFreesTheLevel() throws Exception {
        play(0);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(11, 2000);
        pauseItem(1, 27);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(11, 2000);
        pauseItem(1, 27);
        // The first time the question was answered with RIGHT_SOFT, which went back to the pause
        // menu. LEFT_SOFT confirms the leave, which goes to screen 7 and leaves objectData null.
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(7, 2000);
        assertNull(p.get("GameCanvas", "objectData"));
    }

    @Test
    public void restartAsksThenStartsTheLevelOver() throws Exception {
        play(0);
        p.walkTo(172, 64);
        assertEquals(3, p.getInt("Hero", "coins"));
        // The route passes the checkpoint after three coins, so slot 23 of the saved state also
        // holds 3.
        assertEquals(3, ((short[]) p.get("GameCanvas", "checkpointState"))[23]);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(11, 2000);
        pauseItem(2, 12);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(11, 2000);
        long before = clock();
        pauseItem(2, 12);
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(10, 2000);
        // A confirmed restart clears the coins and the saved state and puts the hero back at the
        // start, (28, 24).
        assertEquals(0, p.getInt("Hero", "coins"));
        assertEquals(0, ((short[]) p.get("GameCanvas", "checkpointState"))[23]);
        assertEquals(28, p.hero()[0]);
        assertEquals(24, p.hero()[1]);
        assertTrue(clock() > before);
        // The coins are back.
        p.walkTo(145);
        assertEquals(3, p.getInt("Hero", "coins"));
    }

    /** From where the hero stands into the pit, then yes. */
    void fallAndRetry(int... path) throws Exception {
        p.walkTo(path);
        p.awaitScreen(24, 3000);
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(10, 3000);
    }

    @Test
    public void hardModeResumesAtTheCheckpointThreeTimesThenRestarts() throws Exception {
        play(1);
        p.walkTo(172, 64);
        for (int tries = 1; tries <= 3; tries++) {
            // In hard mode the first three falls resume at the checkpoint (172, 64) with the coins
            // kept. The fourth resets triesUsed to 0 and starts the level over.
            fallAndRetry(172, 92, 28, 140);
            assertEquals(tries, get("triesUsed"));
            assertEquals(172, p.hero()[0]);
            assertEquals(64, p.hero()[1]);
            assertEquals(3, p.getInt("Hero", "coins"));
        }
        fallAndRetry(172, 92, 28, 140);
        assertEquals(0, get("triesUsed"));
        assertEquals(28, p.hero()[0]);
        assertEquals(0, p.getInt("Hero", "coins"));
    }

    @Test
    public void normalModeHasNoLimitAndQuitReturnsToTheMenu() throws Exception {
        play(0);
        for (int tries = 1; tries <= 4; tries++) {
            // Normal mode keeps counting retries past three without a restart.
            fallAndRetry(28, 140);
            assertEquals(tries, get("triesUsed"));
        }
        p.walkTo(28, 140);
        p.awaitScreen(24, 3000);
        // RIGHT_SOFT on the fall screen declines the retry and lands on screen 7.
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(7, 3000);
    }

    @Test
    public void resultsScoreTheLevelAndKeepTheBest() throws Exception {
        play(0);
        finishLevel0();
        int[] stats = (int[]) p.get("GameCanvas", "resultStats");
        int[] weights = {-100, -5, 50, 100, 10};
        assertEquals(30, get("bestLevelSecondsLo"));
        assertEquals(90, get("bestLevelSecondsHi"));
        // The base score depends on stats[5]: 5000 below 30, 2000 above 90, otherwise 3000. For
        // example, stats[5] = 45 with one enemy beaten (stats[2] = 1) and the other stats at 0
        // gives 3000 + 50 = 3050.
        int total = stats[5] < 30 ? 5000 : stats[5] > 90 ? 2000 : 3000;
        for (int i = 0; i < 5; i++) {
            total += stats[i] * weights[i];
        }
        // stats[1] should equal the health lost from the full 60.
        assertEquals(60 - p.memberInt(p.get("GameCanvas", "hero"), "health"), stats[1]);
        assertEquals(total, stats[6]);
        assertEquals(total, ((int[]) p.get("GameCanvas", "bestScores"))[0]);
        assertEquals(total, get("totalScore"));
    }

    @Test
    public void storyPagesFollowLevel0ThenLevel1Loads() throws Exception {
        play(0);
        finishLevel0();
        p.press(Phone.FIRE);
        p.awaitScreen(16, 5000);
        assertEquals(0, get("dialogKind"));
        assertNotNull(p.get("GameCanvas", "dialogImage"));
        String[] story = (String[]) p.get("GameCanvas", "levelStrings");
        Thread.sleep(1200);
        p.press(Phone.FIRE);
        assertEquals(1, get("dialogKind"));
        assertEquals(story[1], p.get("GameCanvas", "dialogText"));
        Thread.sleep(1500);
        p.press(Phone.FIRE);
        assertEquals(2, get("dialogKind"));
        Thread.sleep(1500);
        // The long page does not fit: the next press continues it.
        int next = get("textNext");
        // A textNext above 0 means the page did not fit on screen.
        assertTrue(next > 0);
        p.press(Phone.FIRE);
        assertEquals(next, get("textStart"));
        readStory();
        p.awaitScreen(9, 2000);
        assertEquals(1, get("levelIndex"));
    }

    @Test
    public void progressIsKeptAcrossStarts() throws Exception {
        // Deleting the emulator's stored records makes this start fresh. The second Phone then
        // reads back what the first one saved in its file-backed record store.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        p = new Phone("--rms", "file");
        p.toMenu(Phone.RIGHT_SOFT);
        p.newGame(1);
        finishLevel0();
        int score = get("totalScore");
        p.press(Phone.FIRE);
        readStory();
        p.stop();
        p = new Phone("--rms", "file");
        p.toMenu(Phone.RIGHT_SOFT);
        assertEquals(1, get("mode"));
        assertEquals(2, get("maxLevelUnlocked"));
        assertEquals(score, get("totalScore"));
        // DOWN then FIRE opens screen 8 with the cursor on the second entry.
        p.press(Phone.DOWN, Phone.FIRE);
        p.awaitScreen(8, 2000);
        assertEquals(1, get("menuCursor"));
    }

    static void delete(File file) {
        File[] inside = file.listFiles();
        // listFiles gives null for a plain file, which ends the recursion. The contents are
        // deleted first because File.delete only removes an empty directory.
        if (inside != null) {
            for (File f : inside) {
                delete(f);
            }
        }
        file.delete();
    }

    @Test
    public void hidingDuringPlayLandsOnThePauseMenu() throws Exception {
        play(0);
        long start = clock();
        // These calls invoke the canvas's hideNotify and showNotify by reflection, in the order
        // the platform uses when the app is hidden and then shown again.
        Method hide = p.canvas.getClass().getDeclaredMethod("hideNotify");
        Method show = p.canvas.getClass().getDeclaredMethod("showNotify");
        hide.setAccessible(true);
        show.setAccessible(true);
        hide.invoke(p.canvas);
        Thread.sleep(1500);
        show.invoke(p.canvas);
        p.awaitScreen(11, 2000);
        assertTrue(clock() - start >= 1400);
    }
}
