package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** the progress kept in the record stores across a quit and a new start, and the unlock rules */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    /** no record stores before the first start */
    @BeforeClass
    public static void noStores() {
        // Deleting this folder under the user's home removes stores left by earlier runs, so a_
        // meets a first start.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because File.delete fails on a non-empty folder.
        File[] files = file.listFiles();
        for (int index = 0; files != null && index < files.length; ++index) {
            delete(files[index]);
        }
        file.delete();
    }

    /** quit from the main menu through the ranking, as a player does, then start the game again */
    private static MemoryGame quitAndStartAgain() throws Exception {
        GameHarness.toMainMenu();
        // Up then fire on the main menu must reach the ranking within 2000 ms, and the left soft
        // key there quits.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the ranking", GameHarness.waitFor(12, 2000));
        GameHarness.press(GameHarness.SOFT_LEFT);
        // the quit ends in the game's own thread, which then hands the emulator to its launcher: the new start waits for it
        Field thread = Game.class.getDeclaredField("thread");
        thread.setAccessible(true);
        ((Thread) thread.get(GameHarness.scene)).join(10000);
        // memoryGame back at null shows the old game finished before the harness scene is cleared
        // and a second start runs.
        assertEquals("the game has quit", null, SceneRenderer.memoryGame);
        GameHarness.scene = null;
        GameHarness.start("file");
        return SceneRenderer.memoryGame;
    }

    @Test
    public void a_aFirstStartHasNoProgressAndItsFirstTracksOpen() throws InterruptedException {
        // On a first start, a best score of -1 marks a stage without a result, neither save slot
        // holds data and option 5 reads 2.
        GameHarness.start("file");
        MemoryGame game = SceneRenderer.memoryGame;
        assertEquals(-1, game.bestScores[6][3]);
        assertFalse(game.hasSavedData(0));
        assertFalse(game.hasSavedData(1));
        assertFalse("tracks 7, 9 and 14 open", game.isTrackLocked(7) || game.isTrackLocked(9) || game.isTrackLocked(14));
        assertTrue("the others locked", game.isTrackLocked(0) && game.isTrackLocked(31));
        assertEquals(2, SceneRenderer.options[5]);
    }

    @Test
    public void b_stagesOpenAsTheStagesBeforeThemAreComplete() {
        MemoryGame game = SceneRenderer.memoryGame;
        game.mode = 0;
        assertFalse(game.isLocked(0));
        assertTrue(game.isLocked(1) && game.isLocked(2) && game.isLocked(3) && game.isLocked(6));
        // With stage and attempt at 0, recordScore returns false while a race of the stage remains
        // and true once every race is run. The 100 points stay short of the 120 the stage needs.
        game.currentStage = 0;
        game.attemptCount = 0;
        assertFalse("a race of the stage still to run", game.recordScore(0));
        assertFalse("100 points of 120", game.isStageComplete(0));
        assertTrue("every race run", game.recordScore(1));
        assertEquals("the last race stays the current one", 1, game.attemptCount);
        assertTrue(game.isStageComplete(0));
        assertFalse(game.isLocked(1) || game.isLocked(2));
        assertTrue("stage 4 waits for stage 2 or 3", game.isLocked(3));
        game.mode = 1;
        assertFalse(game.isLocked(0));
        assertTrue("the next championship level waits", game.isLocked(1));
        // Setting roundIndex to the last entry of level 0's round table makes advance roll over to
        // level 1, round 0.
        game.roundIndex = MemoryGame.roundTable[0].length - 1;
        game.advance();
        assertEquals("the last round of a level leads to the next level's first", 1, game.levelIndex);
        assertEquals(0, game.roundIndex);
        // This discards b_'s in-memory progress before c_ sets its own.
        game.resetProgress();
    }

    @Test
    public void c_aStageResultARoundAndAnOptionStayAfterTheGameIsStartedAgain() throws Exception {
        MemoryGame game = SceneRenderer.memoryGame;
        // Championship level 0, ranked and advanced, should give stage 0 the scores 100 and 75 and
        // round 1. Option 5 becomes 3, and all of these are read back after the restart.
        game.mode = 1;
        game.setLevel(0);
        game.computeRanks();
        game.advance();
        SceneRenderer.options[5] = 3;

        game = quitAndStartAgain();
        assertEquals(100, game.bestScores[0][0]);
        assertEquals(75, game.bestScores[0][1]);
        assertTrue(game.isStageComplete(0));
        assertEquals(1, game.roundIndex);
        assertTrue(game.hasSavedData(1));
        assertEquals(3, SceneRenderer.options[5]);
    }

    @Test
    public void d_aNewGameClearsTheProgress() throws Exception {
        MemoryGame game = SceneRenderer.memoryGame;
        // resetAll with resetProgress acts as a new game; hasSavedData(0) turns false at once, and
        // the restart shows the cleared values were stored too.
        game.resetAll();
        game.resetProgress();
        assertFalse(game.hasSavedData(0));

        game = quitAndStartAgain();
        assertEquals(-1, game.bestScores[0][0]);
        assertFalse(game.isStageComplete(0));
        assertEquals(0, game.roundIndex);
    }
}
