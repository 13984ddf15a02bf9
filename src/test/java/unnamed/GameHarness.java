package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/** starts the MIDlet once in MicroEmulator without a window, as its Headless start does, and plays it:
 *  the game's own thread runs and draws the frames; the harness presses the keys. */
final class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScene scene;
    /** the frames the emulator's display has drawn */
    static volatile int frames;

    /** the game, started through ToCARD3_2.startApp(), at its first screen, its record stores in memory */
    static GameScene start() throws InterruptedException {
        return start("memory");
    }

    /** the game at its first screen, its record stores kept as rms says: in "memory" or in "file"s */
    static synchronized GameScene start(String rms) throws InterruptedException {
        // The emulator is started once per JVM, and later calls return the same scene. Setting
        // scene to null makes the next call start the MIDlet again.
        if (scene == null) {
            Headless.main(new String[]{"--appclassloader", "system", "--rms", rms, "ToCARD3.ToCARD3_2"});
            // Counting repaints lets press() tell that a frame has been drawn since a key went
            // down.
            DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
                public void repaintInvoked(MutableImage image) {
                    frames++;
                }
            });
            long end = System.currentTimeMillis() + 20000;
            // This waits up to 20 seconds. On a timeout, scene can be null or the game can be in
            // another state.
            while ((SceneRenderer.scene == null || Game.state != 4) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            scene = SceneRenderer.scene;
        }
        return scene;
    }

    /** a key held until the game has seen it, then let go: until the screen has taken the one-shot bit,
     *  the state has changed or a whole frame has been drawn since the press, at most ten seconds */
    static void press(int keyCode) throws InterruptedException {
        int state = Game.state, drawn = frames;
        scene.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 10000;
        // A key is held until the first of four things: bit 32 of keyState clears, the state
        // changes, two repaints are counted (so at least one whole frame began after the press),
        // or ten seconds pass.
        while ((Game.keyState & 32) != 0 && Game.state == state && frames < drawn + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        scene.keyReleased(keyCode);
        // The pause after the release gives the game's thread time to take the release before the
        // next press.
        Thread.sleep(60);
    }

    /** waits until the game is in the state, false if it does not get there in time */
    static boolean waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (Game.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return Game.state == state;
    }

    /** from the first screen to the main menu: go on, sound off, through the loading, splash and title */
    static GameScene toMainMenu() throws InterruptedException {
        start();
        // The steps run only from the first prompt. A game already past it is returned as it is.
        if (Game.state == 4) {
            press(SOFT_LEFT);
            assertTrue("the sound question", waitFor(3, 2000));
            // The right soft key answers the sound question with sound off.
            press(SOFT_RIGHT);
            assertTrue("the title after the loading and splash", waitFor(7, 120000));
            press(FIRE);
            assertTrue("the main menu after the menu load", waitFor(8, 60000));
        }
        return scene;
    }
}
