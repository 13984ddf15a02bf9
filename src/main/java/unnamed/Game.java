package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** the canvas and the thread that runs the game: each frame the load pump, update() and render(). */
public abstract class Game extends Canvas implements Runnable {

    /** the game's state; 1 quits */
    public static int state;
    /** held keys: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 one-shot (any press), 256 left soft key, 512 right soft key */
    public static int keyState;
    /**
     * Set while input is held off; keyReleased clears it once no key but the one-shot bit is left.
     */
    private static boolean busy;
    /** the one asset cache */
    public static SceneCache resources;
    public static boolean unloadRequested;
    public static Random random = new Random();
    /** the race clocks: milliseconds left to the start signal and when it ends, when the race began, the player's best lap */
    public static long countdown;
    public static long countdownEnd;
    public static long raceStart;
    public static long bestLapTime;
    /** the RMS stores: best stage scores, championship, unlock flags, options */
    public static final String[] storeNames = new String[]{"TC3scores", "TC3champ", "TC3flags", "TC3options"};

    /** 0 running, 1 pause asked, 2 paused, 3 resume asked */
    public int pauseState;
    public int screenWidth;
    public int screenHeight;
    /** set once the game has quit */
    public boolean pendingRedraw;
    /** set when a new screen starts: the next paint clears the whole screen first */
    public boolean redrawRequested;
    private Thread thread;
    private volatile boolean running;
    private long lastFrame;

    protected Game() {
        setFullScreenMode(true);
    }

    public abstract void update();

    public abstract void render(Graphics graphics);

    public abstract void exit();

    /** sets the game up for the MIDlet: its screen size, its state and the asset cache */
    public final void attach(MIDlet midlet) {
        // The size is read once here, and every layout uses these two fields.
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        state = 0;
        keyState = 0;
        resources = new SceneCache();
        resources.start();
    }

    public final void start() {
        this.running = true;
        this.lastFrame = System.currentTimeMillis();
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void destroy() {
        this.running = false;
        // cleanup() sets resources to null, so a second destroy() releases nothing again.
        if (resources != null) {
            this.cleanup();
        }
    }

    /** the seconds the last frame took, at most a tenth of a second */
    public final float getAlpha() {
        long now = System.currentTimeMillis();
        // This measures from the previous call, so a second call in the same frame gets almost
        // zero. A 250 ms stall counts as 0.1 s.
        float alpha = (float) (now - this.lastFrame) / 1000.0F;
        this.lastFrame = now;
        return Math.min(alpha, 0.1F);
    }

    public static final void setBusy(boolean value) {
        busy = value;
    }

    /** busy: input waits until every key has been let go */
    public static final boolean isBusy() {
        return busy;
    }

    public static final void clearKey() {
        keyState = 0;
    }

    public void cleanup() {
        if (SceneRenderer.soundPlayer != null) {
            SceneRenderer.soundPlayer.release();
            SceneRenderer.soundPlayer = null;
        }
        resources.release();
        resources = null;
    }

    /** open menu screen n */
    public final void showScreen(int screen) {
        SceneRenderer.sceneRenderer.dispatchCommand(screen);
    }

    /** go to the menus with the screen opened last */
    public final void applyScreen() {
        state = 8;
        this.redrawRequested = true;
    }

    /** the race starts: the menu music stops and the frame clock starts again */
    public final void beginRace() {
        SceneRenderer.soundPlayer.stopPlayer(0);
        // Restarting the clock keeps the menu's time out of the race's first frame.
        this.lastFrame = System.currentTimeMillis();
    }

    /** the race ends: its sounds stop */
    public final void endRace() {
        SceneRenderer.soundPlayer.stopPlayer(1);
        SceneRenderer.soundPlayer.stopPlayer(2);
    }

    public final void run() {
        while (this.running) {
            long frameStart = System.currentTimeMillis();
            // The load pump runs before update(), so update() sees this frame's load progress.
            resources.stepLoad();
            this.update();
            // This is checked before repaint(), so nothing is painted once the game has quit;
            // exit() runs on this thread.
            if (this.pendingRedraw) {
                this.running = false;
                this.exit();
                return;
            }
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - frameStart;
            try {
                // Frames aim at 40 ms: 12 ms of work sleeps 28 ms, and 50 ms still sleeps 5 ms so
                // other threads get time.
                Thread.sleep(Math.max(5L, 40L - spent));
            } catch (InterruptedException e) {
                // An interrupt ends the loop without calling exit().
                return;
            }
        }
    }

    protected final void paint(Graphics graphics) {
        // After cleanup() resources is null, and nothing is drawn.
        if (!this.running || resources == null) {
            return;
        }
        if (this.redrawRequested) {
            this.redrawRequested = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        this.render(graphics);
    }

    protected final void keyPressed(int keyCode) {
        // Each press also sets bit 32, which stays set until a screen consumes it.
        keyState |= keyBits(keyCode) | 32;
    }

    protected final void keyReleased(int keyCode) {
        keyState &= ~keyBits(keyCode);
        // Releasing a key never clears bit 32; busy ends once no other bit is held.
        if ((keyState & ~32) == 0) {
            setBusy(false);
        }
    }

    /** the bits of a key: the soft keys by their codes, the rest by their game action */
    private int keyBits(int keyCode) {
        // The soft keys are matched by raw code; codes that getGameAction rejects give no bits.
        if (keyCode == -6) {
            return 256;
        }
        if (keyCode == -7) {
            return 512;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 16;
        default:
            return 0;
        }
    }
}
