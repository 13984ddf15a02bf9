package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;

/** the game's shared parts, and the user interface: boot prompts, loading bars, splash, menus and the race HUD. */
public final class SceneRenderer {

    /** frame-time factor of this frame */
    public static float alphaLevel;
    /** race phase: 0 fly-by and countdown, 1 racing, 2 finished */
    public static int phase;
    public static long animationTime;
    /** options: 0 effects, 1 music, 2 detail, 3 auto-accelerate, 5 laps */
    public static int[] options;
    public static SoundPlayer soundPlayer;
    public static MemoryGame memoryGame;
    public static EnemyState enemyState;
    public static TrackBuilder trackBuilder;
    public static ActorLayer actorLayer;
    public static GameState gameState;
    public static HudState world;
    public static Renderer renderer;
    public static GameScene scene;
    /** the texts shown before the bundle is loaded */
    public static String[] initData = new String[]{"START THE GAME?", "YES", "NO", "SOUND?"};
    /** the bundle's fonts: [0] small, [1] large; [2] stays empty, the bundle holds two fonts */
    public static TextRenderer[] renderers;
    /** the renderer of the title screen's line */
    public static int activeRenderer;
    /** the UI texts */
    public static Renderer[] texts;
    public static SceneRenderer sceneRenderer;

    /** the fonts: sprite-sheet id, character width, line height */
    private static final long[][] FONTS = {{26319119742619L, 6, 8}, {39736601269407L, 8, 12}};
    /**
     * These index both FONTS and renderers.
     */
    private static final int SMALL = 0;
    private static final int LARGE = 1;
    /** the title screen's footer image */
    private static final long FOOTER_IMAGE = 58827341319780L;

    /** the key bits of Game.keyState */
    private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, PRESSED = 32, SOFT_LEFT = 256, SOFT_RIGHT = 512;
    /** the keys as a screen takes them: a fresh press of fire or the left soft key, of the right soft key */
    private static final int SELECT = 1024, BACK = 2048;

    /** the ids of the UI texts the screens show (indices into texts); the runs that rows list in order stay in order */
    private static final int T_PLAYER = 21, T_MAIN_MENU = 100, T_STAGE_CHALLENGES = 101, T_CHAMPIONSHIP = 102, T_SINGLE_RACE = 103,
            T_CAR = 104, T_OPTIONS = 105, T_QUIT = 106, T_CONTINUE = 107, T_NEW_GAME = 108, T_STAGE = 109, T_RACE = 110,
            T_LEVEL = 111, T_TRACK = 112, T_START = 113, T_LOCKED = 114, T_DONE = 115, T_EFFECTS = 116, T_OFF = 121, T_LOW = 123,
            T_PAUSE = 126, T_RESUME = 127, T_QUIT_RACE = 128, T_RESULTS = 129, T_STANDINGS = 130, T_SCORE = 131, T_ROUND = 132,
            T_STAGE_COMPLETE = 133, T_STAGE_FAILED = 134, T_ALL_STAGES = 135, T_LEVEL_COMPLETE = 136, T_LEVEL_FAILED = 137,
            T_CHAMPION = 138, T_WRECKED = 139, T_RANKING = 140, T_SELECT = 141, T_BACK = 142, T_NEXT = 143, T_MENU = 144,
            T_EXIT = 145, T_POSITION = 146, T_LAP = 147, T_KMH = 148, T_GEAR = 149, T_DAMAGE = 150, T_GO = 151, T_FINISH = 152,
            T_LOADING = 153, T_SHOW_ROOM = 154, T_COLOUR = 155;

    /** the screens; 10, 11 (pause) and 55, 79, 91, 100 (after a race) are the callers' numbers */
    private static final int MAIN = 0, CHOICE = 1, STAGES = 2, ATTEMPTS = 3, LEVELS = 4, STANDINGS = 5, SINGLE = 6, SHOW_ROOM = 7,
            OPTIONS = 8, PAUSE_RACE = 10, PAUSE_MENU = 11, RANKING = 12, STAGE_RESULT = 55, CHAMP_RESULT = 79, SINGLE_RESULT = 91,
            WRECKED = 100;
    /** per screen: its number, title text, left and right soft-key texts (0: none), 1 when up and down move a highlighted row */
    private static final int[][] SCREENS = {
            {MAIN, T_MAIN_MENU, T_SELECT, 0, 1},
            {CHOICE, T_CHAMPIONSHIP, T_SELECT, T_BACK, 1},
            {STAGES, T_STAGE_CHALLENGES, T_SELECT, T_BACK, 1},
            {ATTEMPTS, T_STAGE, T_SELECT, T_BACK, 1},
            {LEVELS, T_CHAMPIONSHIP, T_SELECT, T_BACK, 1},
            {STANDINGS, T_STANDINGS, T_NEXT, T_MENU, 0},
            {SINGLE, T_SINGLE_RACE, T_SELECT, T_BACK, 1},
            {SHOW_ROOM, T_SHOW_ROOM, T_SELECT, T_BACK, 0},
            {OPTIONS, T_OPTIONS, T_SELECT, T_BACK, 1},
            {PAUSE_RACE, T_PAUSE, T_SELECT, T_RESUME, 1},
            {PAUSE_MENU, T_PAUSE, T_SELECT, T_RESUME, 1},
            {RANKING, T_RANKING, T_EXIT, 0, 0},
            {STAGE_RESULT, T_RESULTS, T_NEXT, T_MENU, 0},
            {CHAMP_RESULT, T_RESULTS, T_NEXT, 0, 0},
            {SINGLE_RESULT, T_RESULTS, T_NEXT, T_MENU, 0},
            {WRECKED, T_RESULTS, T_NEXT, T_MENU, 0}};

    /** the options rows: their slot in options, lowest and highest value */
    private static final int[] OPTION_SLOTS = {0, 1, 2, 3, 5};
    /**
     * Laps, the last row, start at 1, so the HUD's lap total is never 0.
     */
    private static final int[] OPTION_MIN = {0, 0, 0, 0, 1};
    private static final int[] OPTION_MAX = {1, 1, 2, 1, 5};

    /** row flags: a row that cannot be chosen, a line of text centred */
    private static final int LOCKED = 1, CENTRED = 2;
    /**
     * row() checks no bound; the longest screen, the ranking with a saved championship, has 1 + 7
     * + 1 + 8 = 17 rows.
     */
    private static final int MAX_ROWS = 20;
    /** colours: the highlighted row, the damage bar */
    private static final int HIGHLIGHT = 0x204080, DAMAGE = 0xC02020;

    private GameScene owner;
    private String[] bootTexts;
    /** the top of the boot prompts */
    private int promptTop;
    /** frames the current splash has been shown */
    private int splashFrames;

    /** the screen shown, its row of SCREENS, its title, rows and highlighted row (-1: none) */
    private int screen;
    private int[] spec;
    private byte[] title;
    private final byte[][] labels = new byte[MAX_ROWS][];
    private final byte[][] values = new byte[MAX_ROWS][];
    private final int[] flags = new int[MAX_ROWS];
    private int rowCount;
    private int selected;

    /** the screen that options go back to, the screen and row a pause in the menus goes back to */
    private int optionsReturn;
    private int pausedScreen;
    private int pausedRow;
    /** when the race was paused */
    private long pauseStart;
    /** the stage result: all of the stage's races have a score */
    private boolean stageDone;
    /** the championship standings: T_ROUND (a race to run) or the outcome of the level */
    private int outcome;
    /** the single race's level and its track (an index in MemoryGame.roundTable[level], -1: none open) */
    private int singleLevel;
    private int singleRound;

    /** the show room: its world, the car shown (model | appearance << 16), its model and the ids loaded for it */
    private HudState showRoom;
    private int playerCar;
    private Group carModel;
    private long[] carIds;
    private boolean carLoading;

    /** keeps the scene and the boot texts; the fonts come with loadImages() */
    public final void init(GameScene scene, int rendererCount, String[] prompts) {
        this.owner = scene;
        this.bootTexts = prompts;
        // loadImages() fills FONTS.length entries, so rendererCount must be at least 2.
        renderers = new TextRenderer[rendererCount];
    }

    /** drops the fonts, the texts and the show room */
    public final void release() {
        renderers = null;
        texts = null;
        this.showRoom = null;
        this.carModel = null;
    }

    /** configures the bundle's fonts once the boot load has ended; the menus start at the main menu */
    public final void loadImages() {
        for (int i = 0; i < FONTS.length; i++) {
            renderers[i] = new TextRenderer();
            renderers[i].configure(Game.resources.getSpriteSheet(FONTS[i][0]), (int) FONTS[i][1], (int) FONTS[i][2], 0);
        }
        activeRenderer = LARGE;
        // Opening a screen reads texts, so loadTexts() must have run before this.
        this.open(MAIN, -1);
    }

    /** reads the UI texts */
    public final void loadTexts(int count) {
        texts = new Renderer[count];
        Game.resources.loadTexts(texts, 0, count);
    }

    /** the first prompt, in the system font: 1 go on (left soft key or fire), 0 quit (right soft key), -1 no answer yet */
    public final int drawStartPrompt(Graphics graphics, int top, int keys) {
        this.promptTop = top;
        return this.ask(graphics, this.bootTexts[0], keys);
    }

    /** the sound question: 1 yes, 0 no, -1 no answer yet */
    public final int drawSoundPrompt(Graphics graphics, int keys) {
        return this.ask(graphics, this.bootTexts[3], keys);
    }

    /** the loading screen: the image (when loaded) centred above a progress bar of 0..100 */
    public final void drawLoading(Graphics graphics, Image image, int progress) {
        int width = this.owner.screenWidth;
        // The bar sits 16 px above the bottom, and the image is centred in the space above it.
        int barTop = this.owner.screenHeight - 16;
        this.fill(graphics, 0);
        if (image != null) {
            graphics.drawImage(image, width >> 1, barTop >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.setColor(0xFFFFFF);
        // On a 176-wide screen the frame spans x 16..159 and a full bar 18..157, one pixel clear
        // of the frame on each side.
        graphics.drawRect(16, barTop, width - 33, 6);
        graphics.fillRect(18, barTop + 2, (width - 36) * progress / 100, 3);
    }

    /** a splash: the colour, the image centred; true once it has been shown for the frames given */
    public final boolean drawSplash(Graphics graphics, Image image, int color, int frames) {
        this.fill(graphics, color);
        if (image != null) {
            graphics.drawImage(image, this.owner.screenWidth >> 1, this.owner.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        // One counter serves every splash and is reset only when a splash completes; with frames 3
        // the third call returns true.
        if (++this.splashFrames < frames) {
            return false;
        }
        this.splashFrames = 0;
        return true;
    }

    /** the race HUD over the 3D view: position, lap, time, speed and gear, damage, countdown and finish */
    public final void drawHud(Graphics graphics) {
        MemoryGame game = memoryGame;
        TextRenderer small = renderers[SMALL];
        TextRenderer large = renderers[LARGE];
        int width = this.owner.screenWidth;
        int height = this.owner.screenHeight;
        int laps = options[5];
        Car car = actorLayer.getCar(7);
        int gear = car.gear;
        this.drawRight(graphics, small, text(T_LAP), 3);
        // The lap shown stays within 1..laps, whatever car 7's lap count is.
        this.drawRight(graphics, large, Math.max(1, Math.min(game.lapCounts[7], laps)) + "/" + laps, 12);
        small.drawString(graphics, 4, 3, bytes(text(T_POSITION)));
        large.drawString(graphics, 4, 12, bytes(game.playerPosition + 1 + "/8"));
        small.drawStringCentered(graphics, width, 3, bytes(time(animationTime)));
        // Multiplying by 3.6 turns metres per second into km/h, so 25 shows as 90.
        large.drawString(graphics, 4, height - 24, bytes((int) (car.getSpeed() * 3.6F) + " " + text(T_KMH)));
        small.drawString(graphics, 4, height - 11, bytes(text(T_GEAR) + " " + (gear < 0 ? "R" : gear == 0 ? "N" : String.valueOf(gear))));
        this.drawRight(graphics, small, text(T_DAMAGE), height - 22);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(width - 55, height - 11, 51, 6);
        graphics.setColor(DAMAGE);
        // 1600 damage fills the 50 px bar and 800 fills 25 px; the same 1600 marks a wreck below.
        graphics.fillRect(width - 54, height - 10, game.damage * 50 / 1600, 5);
        String message = null;
        // This shows 3, 2, 1: 2999 ms gives "3" and 999 ms gives "1".
        if (phase == 0 && Game.countdown > 0L && Game.countdown <= 3000L) {
            message = String.valueOf(Game.countdown / 1000L + 1L);
        } else if (phase == 1 && Game.countdown > 0L) {
            message = text(T_GO);
        } else if (phase == 2) {
            message = text(game.damage >= 1600 ? T_WRECKED : T_FINISH);
        }
        if (message != null) {
            large.drawStringCentered(graphics, width, (height - large.lineHeight) >> 1, bytes(message));
        }
    }

    /** the menus (states 8, 10, 11): the current screen, over the show room's 3D view there */
    public final void drawMenuScreen(Graphics graphics) {
        if (this.screen == SHOW_ROOM) {
            renderer.draw(graphics, this.showRoom);
            if (this.carModel == null) {
                renderers[SMALL].drawStringCentered(graphics, this.owner.screenWidth, this.owner.screenHeight >> 1, bytes(text(T_LOADING)));
            }
        } else {
            this.fill(graphics, 0);
        }
        this.drawList(graphics);
    }

    /** the ranking rows of state 12: best stage scores and championship standings */
    public final void drawRows(Graphics graphics) {
        this.fill(graphics, 0);
        this.drawList(graphics);
    }

    /** opens screen n: the pause menus (10, 11) and the screens after a race (55, 79, 91, 100) do their work here */
    public final void dispatchCommand(int screen) {
        switch (screen) {
        case PAUSE_RACE:
            // resume() shifts the race clocks by the time since this moment.
            this.pauseStart = System.currentTimeMillis();
            break;
        case PAUSE_MENU:
            // These are kept so resume() can reopen the menu screen and row that were up.
            this.pausedScreen = this.screen;
            this.pausedRow = this.selected;
            break;
        case STAGE_RESULT:
            // release() runs before recordScore, and recordScore's answer decides whether the
            // result screen offers another race.
            memoryGame.release();
            this.stageDone = memoryGame.recordScore(memoryGame.rankOfPlayer);
            break;
        case SINGLE_RESULT:
        case WRECKED:
            memoryGame.release();
            break;
        default:
            break;
        }
        this.open(screen, -1);
    }

    /** moves through the current screen on a fresh key press, which it consumes */
    public final void updateState(int keys) {
        // While the car loads no key is taken and bit 32 stays set, so a press made meanwhile acts
        // once the car shows.
        if (this.screen == SHOW_ROOM && !this.pumpShowRoom()) {
            return;
        }
        if ((keys & PRESSED) == 0) {
            return;
        }
        // The press is consumed here so it acts only once; keys still holds the snapshot.
        Game.keyState &= ~PRESSED;
        int key;
        // When several keys are down, select wins, then back, then up, then down.
        if ((keys & (FIRE | SOFT_LEFT)) != 0) {
            key = SELECT;
        } else if ((keys & SOFT_RIGHT) != 0) {
            key = BACK;
        } else if ((keys & UP) != 0) {
            key = UP;
        } else if ((keys & DOWN) != 0) {
            key = DOWN;
        } else {
            // Left and right together give 12, which act() treats as no step.
            key = keys & (LEFT | RIGHT);
        }
        if ((key == UP || key == DOWN) && this.spec[4] == 1) {
            // Adding rowCount - 1 is one step up with wrap-round, so row 0 of 6 goes to 5. On
            // screens without a highlight, up and down go on to act().
            this.selected = (this.selected + (key == UP ? this.rowCount - 1 : 1)) % this.rowCount;
        } else if (key != 0) {
            this.act(key);
        }
    }

    /** the width that the title screen's line is centred in */
    public final int getTitleWidth() {
        return this.owner.screenWidth;
    }

    /** the y of the title screen's line: above the footer image */
    public final int getTitleLineY() {
        Image footer = Game.resources.getImage(FOOTER_IMAGE);
        // With no footer image the line sits just above the screen's bottom.
        int bottom = this.owner.screenHeight - (footer == null ? 0 : footer.getHeight());
        return bottom - renderers[activeRenderer].lineHeight - 4;
    }

    /** a boot prompt in the system font, its answers on the soft keys */
    private int ask(Graphics graphics, String question, int keys) {
        int width = this.owner.screenWidth;
        int bottom = this.owner.screenHeight - 2;
        this.fill(graphics, 0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.setColor(0xFFFFFF);
        graphics.drawString(question, width >> 1, this.promptTop, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(this.bootTexts[1], 2, bottom, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(this.bootTexts[2], width - 2, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        // The prompts run before the bundle's fonts exist, so they use the system font. Any press
        // is consumed, and a key other than the three answer keys gives -1.
        if ((keys & PRESSED) == 0) {
            return -1;
        }
        Game.keyState &= ~PRESSED;
        if ((keys & (FIRE | SOFT_LEFT)) != 0) {
            return 1;
        }
        return (keys & SOFT_RIGHT) != 0 ? 0 : -1;
    }

    /** fills the screen with a colour */
    private void fill(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, this.owner.screenWidth, this.owner.screenHeight);
    }

    /** draws a line right-aligned at the screen's right edge */
    private void drawRight(Graphics graphics, TextRenderer font, String line, int y) {
        byte[] data = bytes(line);
        font.drawString(graphics, this.owner.screenWidth - 4 - font.measureWidth(data), y, data);
    }

    /** the one list drawing: the title in the large font, the rows in the small one, the soft-key texts at the bottom */
    private void drawList(Graphics graphics) {
        TextRenderer small = renderers[SMALL];
        int width = this.owner.screenWidth;
        int bottom = this.owner.screenHeight - small.lineHeight - 3;
        int top = renderers[LARGE].drawStringCentered(graphics, width, 4, this.title) + 6;
        // Rows are at most lineHeight + 4 apart and squeeze to fit between the title and the soft
        // keys; Math.max keeps an empty screen from dividing by zero.
        int pitch = Math.min(small.lineHeight + 4, (bottom - top) / Math.max(1, this.rowCount));
        for (int i = 0; i < this.rowCount; i++) {
            int y = top + i * pitch;
            if (i == this.selected) {
                graphics.setColor(HIGHLIGHT);
                graphics.fillRect(2, y - 2, width - 4, small.lineHeight + 3);
            }
            if ((this.flags[i] & CENTRED) != 0) {
                small.drawStringCentered(graphics, width, y, this.labels[i]);
            } else {
                small.drawString(graphics, 6, y, this.labels[i]);
            }
            if (this.values[i] != null) {
                small.drawString(graphics, width - 6 - small.measureWidth(this.values[i]), y, this.values[i]);
            }
        }
        if (this.spec[2] != 0) {
            small.drawString(graphics, 2, bottom + 1, texts[this.spec[2]].text);
        }
        if (this.spec[3] != 0) {
            byte[] data = texts[this.spec[3]].text;
            small.drawString(graphics, width - 2 - small.measureWidth(data), bottom + 1, data);
        }
    }

    /** shows a screen with the row given highlighted (-1: the screen's own choice) */
    private void open(int screen, int row) {
        this.screen = screen;
        int i = 0;
        // Every screen number opened must have a row in SCREENS; any other number runs past the
        // table's end.
        while (SCREENS[i][0] != screen) {
            i++;
        }
        this.spec = SCREENS[i];
        this.title = texts[this.spec[1]].text;
        // The order matters: the screen's default comes first, then whatever build() picks, and a
        // row given here wins over both.
        this.selected = this.spec[4] == 1 ? 0 : -1;
        this.build();
        if (row >= 0) {
            this.selected = row;
        }
        // The press that opened this screen must not also act on it.
        Game.keyState &= ~PRESSED;
        this.owner.redrawRequested = true;
    }

    /** fills the rows of the current screen from the game's state; it changes nothing */
    private void build() {
        MemoryGame game = memoryGame;
        this.rowCount = 0;
        switch (this.screen) {
        case MAIN:
            this.textRows(T_STAGE_CHALLENGES, 6);
            break;
        case CHOICE:
            if (game.isMode(0)) {
                this.title = texts[T_STAGE_CHALLENGES].text;
            }
            this.textRows(T_CONTINUE, 2);
            break;
        case STAGES:
            // the highlight starts on the first open stage that is not cleared yet
            int next = -1;
            for (int stage = 0; stage < 7; stage++) {
                boolean locked = game.isLocked(stage);
                this.row(text(T_STAGE) + " " + (stage + 1), locked ? text(T_LOCKED) : stageTotal(stage) + "/" + MemoryGame.stageLimits[stage][0], locked ? LOCKED : 0);
                if (next < 0 && !locked && !game.isCleared(stage)) {
                    next = stage;
                }
            }
            // With every stage locked or cleared, the highlight falls back to row 0.
            this.selected = Math.max(0, next);
            break;
        case ATTEMPTS:
            int[] best = game.bestScores[game.currentStage];
            this.title = bytes(text(T_STAGE) + " " + (game.currentStage + 1));
            // a race opens once the one before has a score; the highlight starts on the first without one
            for (int race = 0; race < MemoryGame.stageLimits[game.currentStage][1]; race++) {
                // Race 0 is always open; a negative best score means the race has no score yet.
                boolean locked = race > 0 && best[race - 1] < 0;
                this.row(text(T_RACE) + " " + (race + 1), locked ? text(T_LOCKED) : best[race] < 0 ? "-" : String.valueOf(best[race]), locked ? LOCKED : 0);
                if (!locked && best[race] < 0) {
                    this.selected = race;
                }
            }
            break;
        case LEVELS:
            for (int level = 0; level < MemoryGame.roundTable.length; level++) {
                boolean locked = game.isLocked(level);
                String state = level < game.levelIndex ? text(T_DONE) : text(T_ROUND) + " " + (game.roundIndex + 1) + "/" + MemoryGame.roundTable[level].length;
                this.row(text(T_LEVEL) + " " + (level + 1), locked ? text(T_LOCKED) : state, locked ? LOCKED : 0);
            }
            // Once levelIndex passes the last level, the highlight stays on the last row.
            this.selected = Math.min(game.levelIndex, this.rowCount - 1);
            break;
        case STANDINGS:
            this.rankRows(false);
            int rounds = MemoryGame.roundTable[game.levelIndex].length;
            this.row(this.outcome == T_ROUND ? text(T_ROUND) + " " + (game.roundIndex + 1) + "/" + rounds : text(this.outcome), null, CENTRED);
            break;
        case SINGLE:
            boolean open = this.singleRound >= 0;
            this.row(text(T_LEVEL), "< " + (this.singleLevel + 1) + " >", 0);
            this.row(text(T_TRACK), open ? "< " + (MemoryGame.roundTable[this.singleLevel][this.singleRound] + 1) + " >" : text(T_LOCKED), 0);
            this.row(text(T_START), null, open ? 0 : LOCKED);
            break;
        case SHOW_ROOM:
            // playerCar packs the model in the low byte and the appearance from bit 16 up.
            this.row("< " + text(T_CAR) + " " + ((this.playerCar & 0xFF) + 1) + " >", null, CENTRED);
            this.row(text(T_COLOUR) + " " + ((this.playerCar >> 16) + 1), null, CENTRED);
            break;
        case OPTIONS:
            for (int i = 0; i < OPTION_SLOTS.length; i++) {
                int value = options[OPTION_SLOTS[i]];
                // Labels are T_EFFECTS + row (116..120). On/off values show text 121 + value,
                // detail shows 123 + value (0..2 gives 123..125), and laps show their number.
                this.row(text(T_EFFECTS + i), i == 4 ? String.valueOf(value) : text((i == 2 ? T_LOW : T_OFF) + value), 0);
            }
            break;
        case PAUSE_RACE:
        case PAUSE_MENU:
            this.row(text(T_RESUME), null, 0);
            this.row(text(T_OPTIONS), null, 0);
            this.row(text(this.screen == PAUSE_RACE ? T_QUIT_RACE : T_QUIT), null, 0);
            break;
        case RANKING:
            this.row(text(T_STAGE_CHALLENGES), null, CENTRED);
            for (int stage = 0; stage < 7; stage++) {
                this.row(text(T_STAGE) + " " + (stage + 1), String.valueOf(stageTotal(stage)), 0);
            }
            if (game.hasSavedData(1)) {
                this.row(text(T_CHAMPIONSHIP) + " " + text(T_LEVEL) + " " + (game.levelIndex + 1), null, CENTRED);
                this.rankRows(false);
            }
            break;
        case STAGE_RESULT:
            this.rankRows(true);
            this.row(text(T_SCORE) + " " + MemoryGame.stagePoints[game.rankOfPlayer], null, CENTRED);
            if (this.stageDone) {
                int done = !game.isStageComplete(game.currentStage) ? T_STAGE_FAILED : game.isFinalStage() ? T_ALL_STAGES : T_STAGE_COMPLETE;
                this.row(text(done), null, CENTRED);
            }
            break;
        case CHAMP_RESULT:
            this.rankRows(false);
            break;
        case SINGLE_RESULT:
            this.rankRows(true);
            break;
        default:
            this.row(text(T_WRECKED), null, CENTRED);
            break;
        }
    }

    /** the eight rows of MemoryGame.rankTable: place and driver, and a time or points; the player's row highlighted */
    private void rankRows(boolean times) {
        long[][] table = memoryGame.rankTable;
        for (int i = 0; i < 8; i++) {
            long value = table[i][1];
            // The championship result shows points gained, with a leading "+".
            String shown = times ? time(value) : this.screen == CHAMP_RESULT ? "+" + value : String.valueOf(value);
            // Column 0 holds a driver's text id. The player's row is the one about to be added, so
            // it gets the highlight even on screens that have none.
            if (table[i][0] == T_PLAYER) {
                this.selected = this.rowCount;
            }
            this.row(i + 1 + " " + text((int) table[i][0]), shown, 0);
        }
    }

    /** rows of the texts first, first + 1, ... */
    private void textRows(int first, int count) {
        for (int i = 0; i < count; i++) {
            this.row(text(first + i), null, 0);
        }
    }

    /** adds a row: its text, the value at its right (null: none) and its flags */
    private void row(String label, String value, int flags) {
        this.labels[this.rowCount] = bytes(label);
        this.values[this.rowCount] = value == null ? null : bytes(value);
        this.flags[this.rowCount] = flags;
        this.rowCount++;
    }

    /** the row chosen, or a value changed, on the current screen */
    private void act(int key) {
        MemoryGame game = memoryGame;
        int row = this.selected;
        // A locked row cannot be chosen, but on a screen with no highlight (row -1) select always
        // counts.
        boolean chosen = key == SELECT && (row < 0 || (this.flags[row] & LOCKED) == 0);
        // Select also steps forward, so fire moves option and single-race values on just as right
        // does.
        int step = key == LEFT ? -1 : key == RIGHT || key == SELECT ? 1 : 0;
        switch (this.screen) {
        case MAIN:
            if (key != SELECT) {
                return;
            }
            // Rows 0..2 are the three modes; the other rows leave mode as it was.
            if (row < 3) {
                game.mode = row;
            }
            if (row == 0) {
                this.open(game.hasSavedData(0) ? CHOICE : STAGES, -1);
            } else if (row == 1) {
                this.open(game.hasSavedData(1) ? CHOICE : LEVELS, -1);
            } else if (row == 2) {
                // Step 0 keeps the last track if it is still open, or else finds the first open
                // one.
                this.stepSingle(1, 0);
                this.open(SINGLE, -1);
            } else if (row == 3) {
                this.enterShowRoom();
            } else if (row == 4) {
                this.openOptions(MAIN);
            } else {
                this.openRanking();
            }
            return;
        case CHOICE:
            if (key == BACK) {
                // Back returns to the main menu with the mode's row highlighted.
                this.open(MAIN, game.mode);
            } else if (key == SELECT && game.isMode(0)) {
                if (row == 1) {
                    game.resetAll();
                }
                this.open(STAGES, -1);
            } else if (key == SELECT && row == 1) {
                game.resetProgress();
                this.open(LEVELS, -1);
            } else if (key == SELECT) {
                game.restoreState();
                this.outcome = T_ROUND;
                this.open(STANDINGS, -1);
            }
            return;
        case STAGES:
            if (key == BACK) {
                this.open(MAIN, 0);
            } else if (chosen) {
                game.currentStage = row;
                this.open(ATTEMPTS, -1);
            }
            return;
        case ATTEMPTS:
            if (key == BACK) {
                this.open(STAGES, game.currentStage);
            } else if (chosen) {
                game.attemptCount = row;
                game.loadTableState();
                this.startRace();
            }
            return;
        case LEVELS:
            if (key == BACK) {
                this.open(MAIN, 1);
            } else if (chosen) {
                game.setLevel(row);
                this.startRace();
            }
            return;
        case STANDINGS:
            if (key == BACK) {
                this.open(MAIN, 1);
            } else if (key == SELECT && this.outcome == T_ROUND) {
                this.startRace();
            } else if (key == SELECT) {
                this.open(this.outcome == T_CHAMPION ? MAIN : LEVELS, -1);
            }
            return;
        case SINGLE:
            if (key == BACK) {
                this.open(MAIN, 2);
            } else if (row == 2 && chosen) {
                game.currentLevel = this.singleLevel;
                game.currentTrack = MemoryGame.roundTable[this.singleLevel][this.singleRound];
                this.startRace();
            } else if (row < 2 && step != 0) {
                this.stepSingle(row, step);
                this.refresh();
            }
            return;
        case SHOW_ROOM:
            if (key == SELECT || key == BACK) {
                if (key == SELECT) {
                    game.playerCar = this.playerCar;
                }
                this.dropCar();
                this.open(MAIN, 3);
            } else {
                // Left and right change the model, up and down the appearance; both wrap round.
                int model = this.cycle(this.playerCar & 0xFF, step, 0, GameScene.levelTables[2].length - 1);
                int colour = this.cycle(this.playerCar >> 16, key == UP ? -1 : key == DOWN ? 1 : 0, 0, GameScene.levelTables[3].length - 1);
                // The old car goes before playerCar changes, so the ids freed are the ones it
                // loaded; the new car loads from the next frame.
                this.dropCar();
                this.playerCar = model | colour << 16;
                this.refresh();
            }
            return;
        case OPTIONS:
            if (key == BACK) {
                // Back highlights the Options row of the screen it came from: row 4 of the main
                // menu or row 1 of a pause menu.
                this.open(this.optionsReturn, this.optionsReturn == MAIN ? 4 : 1);
            } else if (step != 0) {
                int slot = OPTION_SLOTS[row];
                options[slot] = this.cycle(options[slot], step, OPTION_MIN[row], OPTION_MAX[row]);
                // Turning music off stops player 0 at once.
                if (slot == 1 && options[1] == 0) {
                    soundPlayer.stopPlayer(0);
                }
                this.refresh();
            }
            return;
        case PAUSE_RACE:
        case PAUSE_MENU:
            // Because && binds before ||, back resumes, and so does select on row 0.
            if (key == BACK || key == SELECT && row == 0) {
                this.resume();
            } else if (key == SELECT && row == 1) {
                this.openOptions(this.screen);
            } else if (key == SELECT && this.screen == PAUSE_RACE) {
                memoryGame.release();
                this.leavePause(8);
                this.open(MAIN, -1);
            } else if (key == SELECT) {
                this.openRanking();
            }
            return;
        case STAGE_RESULT:
        case SINGLE_RESULT:
        case WRECKED:
            if (key == BACK) {
                this.open(MAIN, -1);
            } else if (key == SELECT && this.screen == STAGE_RESULT && !this.stageDone) {
                game.loadTableState();
                this.startRace();
            } else if (key == SELECT) {
                this.open(game.isMode(0) ? (this.screen == STAGE_RESULT ? STAGES : ATTEMPTS) : game.isMode(1) ? LEVELS : SINGLE, -1);
            }
            return;
        case CHAMP_RESULT:
            if (key == SELECT) {
                this.endRound();
                this.open(STANDINGS, -1);
            }
            return;
        default:
            return;
        }
    }

    /** rebuilds the rows after a change, keeping the highlighted row */
    private void refresh() {
        int row = this.selected;
        this.build();
        this.selected = row;
    }

    /** a value moved by step, wrapping round within min..max */
    private int cycle(int value, int step, int min, int max) {
        int count = max - min + 1;
        // Java's % keeps the sign, so it is applied twice: 0 stepped by -1 in 0..4 gives (-1 % 5 +
        // 5) % 5 = 4.
        return min + ((value - min + step) % count + count) % count;
    }

    /** the championship after a race: standings, then the next round, the next level, the level to run again or the title */
    private void endRound() {
        MemoryGame game = memoryGame;
        game.computeRanks();
        // Rounds left in the level come first; the player's lead is checked only after the last
        // round.
        if (game.roundIndex < MemoryGame.roundTable[game.levelIndex].length - 1) {
            game.advance();
            this.outcome = T_ROUND;
        } else if (!game.isLeading()) {
            this.outcome = T_LEVEL_FAILED;
        } else if (game.nextLevel()) {
            this.outcome = T_LEVEL_COMPLETE;
        } else {
            game.unlockAllTracks();
            this.outcome = T_CHAMPION;
        }
    }

    /** moves the single race's level (row 0) or track (row 1) by step to the next one with an unlocked track;
     *  step 0 keeps the choice if it is still open */
    private void stepSingle(int row, int step) {
        int levels = MemoryGame.roundTable.length;
        if (row == 1) {
            // With step 0 the search starts one before the current track, so the current track is
            // the first one tried.
            this.singleRound = this.openTrack(this.singleLevel, this.singleRound - (step == 0 ? 1 : 0), step == 0 ? 1 : step);
            if (this.singleRound >= 0 || step != 0) {
                return;
            }
            // If step 0 finds no open track on this level, the search goes on to the following
            // levels.
            step = 1;
        }
        // The next level is tried first and the current one last (i == levels); if no level has an
        // open track, the choice stays as it was.
        for (int i = 1; i <= levels; i++) {
            int level = this.cycle(this.singleLevel, step * i, 0, levels - 1);
            // Starting from -1 with step 1, the first index tried is 0.
            int round = this.openTrack(level, -1, 1);
            if (round >= 0) {
                this.singleLevel = level;
                this.singleRound = round;
                return;
            }
        }
    }

    /** the index in roundTable[level] of the next track after index from, going step, that is not locked; -1: none */
    private int openTrack(int level, int from, int step) {
        int[] tracks = MemoryGame.roundTable[level];
        for (int i = 1; i <= tracks.length; i++) {
            int round = this.cycle(from, step * i, 0, tracks.length - 1);
            if (!memoryGame.isTrackLocked(tracks[round])) {
                return round;
            }
        }
        return -1;
    }

    /** starts the race set up: the layout and its load, then state 13 */
    private void startRace() {
        memoryGame.loadRace();
        Game.state = 13;
        this.owner.redrawRequested = true;
    }

    /** options, going back to the screen given */
    private void openOptions(int from) {
        this.optionsReturn = from;
        this.open(OPTIONS, -1);
    }

    /** the ranking of state 12; its left soft key quits the game (a key still held from the menu is let go) */
    private void openRanking() {
        if (memoryGame.hasSavedData(1)) {
            memoryGame.restoreState();
        }
        this.open(RANKING, -1);
        Game.clearKey();
        Game.state = 12;
    }

    /** ends a pause: back to the race, its clocks moved on by the pause, or to the menu screen it came from */
    private void resume() {
        if (this.screen == PAUSE_RACE) {
            // Both clocks move by the pause, so a 4 s pause adds 4000 ms to each and neither race
            // time nor countdown counts it.
            long paused = System.currentTimeMillis() - this.pauseStart;
            Game.raceStart += paused;
            Game.countdownEnd += paused;
            this.leavePause(9);
        } else {
            this.leavePause(8);
            this.open(this.pausedScreen, this.pausedRow);
        }
    }

    /** the pause ends into the state given; a key still held waits to be let go */
    private void leavePause(int state) {
        this.owner.pauseState = 3;
        Game.state = state;
        // A key still held from the menu, such as the select that closed it, does nothing until it
        // is let go.
        Game.setBusy((Game.keyState & ~PRESSED) != 0);
        this.owner.redrawRequested = true;
    }

    /** the show room with the player's car */
    private void enterShowRoom() {
        if (this.showRoom == null) {
            this.showRoom = new HudState();
            Background background = new Background();
            background.setColor(0x303848);
            this.showRoom.setBackground(background);
            Camera camera = new Camera();
            camera.setPerspective(60.0F, (float) this.owner.screenWidth / (float) this.owner.screenHeight, 1.0F, 1000.0F);
            camera.translate(0.0F, 30.0F, 90.0F);
            camera.postRotate(-12.0F, 1.0F, 0.0F, 0.0F);
            this.showRoom.addChild(camera);
            this.showRoom.setActiveCamera(camera);
        }
        this.playerCar = memoryGame.playerCar;
        this.open(SHOW_ROOM, -1);
    }

    /** loads the car's model and appearance once the cache is free, then shows the model turning; true once it is shown */
    private boolean pumpShowRoom() {
        // The load takes two calls, each made while the cache's state is 2: the first begins it
        // and returns, and a later one builds the car once state is 2 again.
        if (this.carModel == null && Game.resources.state == 2) {
            if (!this.carLoading) {
                // levelTables[2] holds model ids and levelTables[3] appearance ids, indexed by the
                // two halves of playerCar.
                this.carIds = new long[]{GameScene.levelTables[2][this.playerCar & 0xFF], GameScene.levelTables[3][this.playerCar >> 16]};
                Game.resources.begin(this.carIds);
                this.carLoading = true;
                return false;
            }
            this.carLoading = false;
            this.carModel = MemoryGame.buildCar(this.playerCar, 2);
            this.showRoom.addChild(this.carModel);
        }
        if (this.carModel != null) {
            // At 3 degrees a frame the car makes one turn every 120 frames, about 4.8 s at 40 ms
            // frames.
            this.carModel.postRotate(3.0F, 0.0F, 1.0F, 0.0F);
        }
        return this.carModel != null;
    }

    /** takes the car shown out of the show room and frees what was loaded for it */
    private void dropCar() {
        if (this.carModel != null) {
            this.showRoom.removeChild(this.carModel);
            this.carModel = null;
            // This frees the same ids that begin() was given.
            Game.resources.removeObjects(this.carIds);
        }
    }

    /** the sum of a stage's best scores */
    private static int stageTotal(int stage) {
        int total = 0;
        for (int race = 0; race < MemoryGame.stageLimits[stage][1]; race++) {
            // A race without a score (negative) adds 0.
            total += Math.max(0, memoryGame.bestScores[stage][race]);
        }
        return total;
    }

    /** a UI text, one char a byte */
    private static String text(int id) {
        byte[] data = texts[id].text;
        StringBuffer line = new StringBuffer();
        // Reading stops at the first 0 byte, and & 0xFF keeps bytes above 127 as chars 128..255.
        for (int i = 0; i < data.length && data[i] != 0; i++) {
            line.append((char) (data[i] & 0xFF));
        }
        return line.toString();
    }

    /** a line as TextRenderer reads it: a byte a char, 0-terminated */
    private static byte[] bytes(String line) {
        // The last byte stays 0 as the terminator, and only the low 8 bits of each char are kept.
        byte[] data = new byte[line.length() + 1];
        for (int i = 0; i < line.length(); i++) {
            data[i] = (byte) line.charAt(i);
        }
        return data;
    }

    /** milliseconds as M:SS.CC */
    private static String time(long millis) {
        // 83456 ms gives 8345 hundredths and "1:23.45"; minutes are not wrapped.
        int hundredths = (int) (millis / 10L);
        int seconds = hundredths / 100 % 60;
        int rest = hundredths % 100;
        return hundredths / 6000 + (seconds < 10 ? ":0" : ":") + seconds + (rest < 10 ? ".0" : ".") + rest;
    }
}
