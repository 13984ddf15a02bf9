/*
 * Two tests run in name order on the one game that GameHarness starts only once, so the second
 * goes on from the screen the first checked. The first checks state 4 and the parts built at
 * start. The second answers the first prompt and the sound question. It then waits through states
 * 6, 7 and 8 for the splash, the title and the main menu, and ends by polling for the menu music.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** the MIDlet started as MicroEmulator starts it, then the road a player takes to the main menu */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {

    @Test
    public void a_theMidletStartsAtItsFirstPromptWithItsPartsCreated() throws InterruptedException {
        GameScene scene = GameHarness.start();
        // GameHarness.start waits at most 20 seconds for state 4, so this fails when the start
        // timed out.
        assertEquals(4, Game.state);
        assertTrue(GameScene.initialized);
        assertNotNull(scene.camera);
        assertNotNull(SceneRenderer.sceneRenderer);
        assertNotNull(SceneRenderer.soundPlayer);
        assertEquals("eight car records, each with its car", 8, ActorLayer.actorCount);
        assertEquals(2, SceneRenderer.memoryGame.carRecords[2].carIndex);
        assertEquals("the options a first start has", 2, SceneRenderer.options[5]);
    }

    @Test
    public void b_thePromptsLoadingSplashAndTitleLeadToTheMainMenuWithMusic() throws InterruptedException {
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("the sound question", GameHarness.waitFor(3, 2000));
        GameHarness.press(GameHarness.FIRE);
        // The AND is 1 only when both settings have their low bit set, which the fire on the sound
        // question should do.
        assertEquals("effects and music on", 1, SceneRenderer.options[0] & SceneRenderer.options[1]);
        assertTrue("the splash images after the loading", GameHarness.waitFor(6, 60000));
        assertEquals("PRESS ANY KEY", new String(SceneRenderer.texts[8].text).trim());
        assertTrue("the title", GameHarness.waitFor(7, 20000));
        assertEquals("the splash images are freed", null, Game.resources.getImage(144116461814988L));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the menu load, then the main menu", GameHarness.waitFor(8, 20000));
        // The music can begin a while after state 8 is reached, so the test polls every 20 ms for
        // up to five seconds rather than checking once.
        long end = System.currentTimeMillis() + 5000;
        while (!SceneRenderer.soundPlayer.isPlaying(0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("the menu music plays", SceneRenderer.soundPlayer.isPlaying(0));
    }
}
