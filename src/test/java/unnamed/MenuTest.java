/*
 * Tests run in name order on the single game that GameHarness keeps, and each starts on the screen
 * the previous one left. The last one ends the MIDlet. A screen's text is read by painting the
 * scene into Screen, which records only drawRegion calls and maps each glyph's source cell back to
 * a char through a table built from two font sheets. The helpers combine key presses with these
 * readings. Some tests first set MemoryGame fields, such as scores, round and flags, so that a
 * menu opens with the entries they need.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** the menus played on the keys: each screen's texts, the keys it ignores, and what it sets up */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /** keeps the texts drawn in the bundle's fonts: a line a y, '|' where it jumps right, '>' at the highlighted row */
    private static final class Screen extends Graphics {
        /** the fonts' glyph cells (x, y, width, height) to their chars */
        static final Map<Long, Character> GLYPHS = new HashMap<Long, Character>();
        /**
         * Each glyph is appended here, and a new y starts a new line, which is why every reading
         * begins with a newline.
         */
        final StringBuilder text = new StringBuilder();
        /**
         * lineY starts at -1, so the first glyph drawn at any real y opens a line.
         */
        int color, nextX = -1, lineY = -1;
        /**
         * The flag is set by a fill in the highlight colour and cleared when the next line starts,
         * so '>' marks the first line drawn after such a fill.
         */
        boolean highlight;

        /**
         * The four values are packed into one key: x above bit 48, y from bit 32, width from bit
         * 16 and height in the low bits. For example, cell(3, 5, 8, 10) is 3<<48 | 5<<32 | 8<<16 |
         * 10. The key is unique only while each part fits its 16 bits.
         */
        static long cell(int x, int y, int width, int height) {
            return (long) x << 48 | (long) y << 32 | width << 16 | height;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        /**
         * Only the colour of a fill matters; its area is ignored.
         */
        public void fillRect(int x, int y, int width, int height) {
            highlight |= color == 0x204080;
        }

        /**
         * The clip is reported as a fixed one-pixel area at the origin, whatever was set before.
         */
        public int getClipX() {
            return 0;
        }

        public int getClipY() {
            return 0;
        }

        public int getClipWidth() {
            return 1;
        }

        public int getClipHeight() {
            return 1;
        }

        /**
         * Glyphs that touch on a line join. For example, a glyph at x 10 and width 6 followed by
         * one at x 16 gives no mark, but a next glyph at x 40 adds '|', as in "SELECT|BACK".
         */
        public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
            if (y != lineY) {
                text.append(highlight ? "\n>" : "\n");
                highlight = false;
            } else if (x != nextX) {
                text.append('|');
            }
            // A cell missing from the table is looked up as null, and append(Object) writes "null"
            // into the text.
            text.append(GLYPHS.get(cell(srcX, srcY, width, height)));
            lineY = y;
            nextX = x + width;
        }
    }

    /** the texts the current screen shows: frames drawn until two agree (the emulator's thread draws too) */
    private static String shown() {
        // The table is built once, on the first reading, and kept for all tests.
        if (Screen.GLYPHS.isEmpty()) {
            for (long font : new long[]{26319119742619L, 39736601269407L}) {
                SpriteSheet sheet = Game.resources.getSpriteSheet(font);
                // The first sheet value less 2 is the highest frame index, and each frame's x, y,
                // width and height sit at 1+6f to 4+6f. Frames below 64 map to ASCII 32+f, so
                // frame 33 is 'A'. Later frames map to TextRenderer.specialChars[f-64]. A cell
                // that repeats keeps the char written last.
                for (int f = sheet.get(0) - 2; f >= 0; f--) {
                    char c = (char) (f < 64 ? 32 + f : TextRenderer.specialChars[f - 64]);
                    Screen.GLYPHS.put(Screen.cell(sheet.get(1 + 6 * f), sheet.get(2 + 6 * f), sheet.get(3 + 6 * f), sheet.get(4 + 6 * f)), c);
                }
            }
        }
        // The loop paints until two paints in a row agree, with at most ten paints. If the first
        // paint yields "", it already equals last and the loop stops after one paint.
        String text = "", last;
        int frames = 0;
        do {
            last = text;
            Screen screen = new Screen();
            scene.paint(screen);
            text = screen.text.toString();
        } while (!text.equals(last) && ++frames < 10);
        return text;
    }

    /** a key the screen does not use: the state and what the screen shows stay as they were */
    private static void ignored(int key) throws InterruptedException {
        int state = Game.state;
        String before = shown();
        press(key);
        assertEquals(state, Game.state);
        assertEquals(before, shown());
    }

    /** the row starting with the text highlighted with the down key, then chosen with fire */
    private static void choose(String row) throws InterruptedException {
        // The down key is pressed at most eight times while the row is not highlighted. Fire is
        // pressed even if the row never came up.
        for (int i = 0; i < 8 && !shown().contains("\n>" + row); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** the race the menu started, left at once through its pause menu's quit race */
    private static void quitRace() throws InterruptedException {
        // The race gets up to a minute to start. From the highlighted RESUME, the up key reaches
        // QUIT RACE, the last of the pause menu's three rows.
        assertTrue("the race runs", waitFor(9, 60000));
        press(SOFT_RIGHT);
        assertEquals("paused", 10, Game.state);
        press(UP);
        press(FIRE);
        assertTrue("back in the menus", waitFor(8, 5000));
    }

    /** the show room once its car is loaded */
    private static String showRoom() throws InterruptedException {
        // The wait is for resources state 2 with no LOADING shown, for up to 20 seconds. The text
        // is returned even if the wait timed out.
        long end = System.currentTimeMillis() + 20000;
        while ((Game.resources.state != 2 || shown().contains("LOADING")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return shown();
    }

    @Test
    public void a_theMainMenuShowsItsRowsAndIgnoresTheKeysItDoesNotUse() throws InterruptedException {
        // toMainMenu answers the sound question with sound off, which the options test later sees
        // as OFF.
        toMainMenu();
        assertEquals("\nMAIN MENU\n>STAGE CHALLENGES\nCHAMPIONSHIP\nSINGLE RACE\nCAR\nOPTIONS\nQUIT\nSELECT", shown());
        ignored(LEFT);
        ignored(RIGHT);
        ignored(SOFT_RIGHT);
    }

    @Test
    public void b_stageChallengesOfferTheStagesHasUnlockedOpensAndStartTheRaceChosen() throws InterruptedException {
        MemoryGame game = SceneRenderer.memoryGame;
        // Two scores of 60 sum to the 120 that stage 1 then shows.
        game.bestScores[0] = new int[]{60, 60, -1, -1};
        choose("STAGE CHALLENGES");
        assertEquals("stage 1 won", "\nSTAGE CHALLENGES\n>CONTINUE\nNEW GAME\nSELECT|BACK", shown());
        press(FIRE);
        String stages = shown();
        assertTrue(stages, stages.startsWith("\nSTAGE CHALLENGES\nSTAGE 1|120/120\n>STAGE 2|0/180\nSTAGE 3|0/180\nSTAGE 4|LOCKED\n"));
        for (int stage = 0; stage < 7; stage++) {
            assertEquals(stages, game.isLocked(stage), stages.contains("STAGE " + (stage + 1) + "|LOCKED"));
        }
        ignored(LEFT);
        // Two downs from STAGE 2 reach the locked STAGE 4, where fire does nothing, and two ups
        // return.
        press(DOWN);
        press(DOWN);
        ignored(FIRE);
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals("\nSTAGE 2\n>RACE 1|-\nRACE 2|LOCKED\nRACE 3|LOCKED\nSELECT|BACK", shown());
        ignored(RIGHT);
        // The down key reaches the locked RACE 2, and up returns to RACE 1.
        press(DOWN);
        ignored(FIRE);
        press(UP);
        press(FIRE);
        assertTrue("the race loads", waitFor(13, 5000));
        assertEquals("stage 2's first race (loadTableState)", 14, game.currentTrack);
        quitRace();
    }

    @Test
    public void c_aNewChampionshipStartsAtTheLevelChosen() throws InterruptedException {
        MemoryGame game = SceneRenderer.memoryGame;
        // With roundIndex 1, CONTINUE is offered and the standings read ROUND 2/4.
        game.roundIndex = 1;
        choose("CHAMPIONSHIP");
        assertEquals("a championship under way", "\nCHAMPIONSHIP\n>CONTINUE\nNEW GAME\nSELECT|BACK", shown());
        ignored(LEFT);
        press(FIRE);
        String standings = shown();
        assertTrue(standings, standings.startsWith("\nSTANDINGS\n") && standings.endsWith("\nROUND 2/4\nNEXT|MENU"));
        assertEquals("the saved round's track", 9, game.currentTrack);
        ignored(UP);
        // After MENU, these presses take NEW GAME, which resets roundIndex to 0.
        press(SOFT_RIGHT);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("a new game starts over", 0, game.roundIndex);
        String levels = shown();
        assertTrue(levels, levels.startsWith("\nCHAMPIONSHIP\n>LEVEL 1|ROUND 1/4\nLEVEL 2|LOCKED\n") && levels.endsWith("\nLEVEL 8|LOCKED\nSELECT|BACK"));
        // The down key reaches the locked LEVEL 2.
        press(DOWN);
        ignored(FIRE);
        press(UP);
        press(FIRE);
        assertTrue("the race loads", waitFor(13, 5000));
        assertEquals("level 1's first track (setLevel)", 7, game.currentTrack);
        assertEquals("level 1's drivers", 22, game.savedNameIds[0]);
        quitRace();
    }

    @Test
    public void d_aSingleRaceOffersOnlyUnlockedTracksAndStartsTheOneChosen() throws InterruptedException {
        MemoryGame game = SceneRenderer.memoryGame;
        choose("SINGLE RACE");
        assertEquals("\nSINGLE RACE\n>LEVEL|< 1 >\nTRACK|< 8 >\nSTART\nSELECT|BACK", shown());
        // Two rights go from track 8 to track 15. A third would land on the locked track 4, so the
        // shown track goes back to 8.
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        assertTrue(shown().contains("\n>TRACK|< 15 >\n"));
        press(RIGHT);
        assertTrue("track 4 is locked: back to track 8", shown().contains("\n>TRACK|< 8 >\n"));
        // Setting bit 5 of flagBits is what lets LEVEL 2 with track 6 come up after the left key
        // below.
        game.flagBits |= 1 << 5;
        press(UP);
        press(LEFT);
        assertTrue("levels 8 to 3 have no open track", shown().contains("\n>LEVEL|< 2 >\nTRACK|< 6 >\n"));
        // Up from LEVEL wraps to START, where right does nothing.
        press(UP);
        ignored(RIGHT);
        press(FIRE);
        assertTrue("the race loads", waitFor(13, 5000));
        // The shown numbers are one above the stored ones, so level 2 and track 6 are stored as 1
        // and 5.
        assertEquals(1, game.currentLevel);
        assertEquals(5, game.currentTrack);
        quitRace();
    }

    @Test
    public void e_theShowRoomSetsTheCarOnlyWhenItIsSelected() throws InterruptedException {
        MemoryGame game = SceneRenderer.memoryGame;
        choose("CAR");
        assertEquals("\nSHOW ROOM\n< CAR 1 >\nCOLOUR 1\nSELECT|BACK", showRoom());
        press(RIGHT);
        showRoom();
        press(DOWN);
        assertEquals("\nSHOW ROOM\n< CAR 2 >\nCOLOUR 2\nSELECT|BACK", showRoom());
        ignored('0');
        press(FIRE);
        // The model index is in the low bits and the appearance from bit 16, so CAR 2 and COLOUR 2
        // give 65537.
        assertEquals("model 2, appearance 2", 1 | 1 << 16, game.playerCar);
        assertTrue(shown().contains("\n>CAR\n"));
        press(FIRE);
        assertTrue(showRoom().contains("\n< CAR 2 >\nCOLOUR 2\n"));
        // Moving to car 1 and leaving with back must not store it.
        press(LEFT);
        assertTrue(showRoom().contains("\n< CAR 1 >\n"));
        press(SOFT_RIGHT);
        assertEquals("back keeps the car", 1 | 1 << 16, game.playerCar);
    }

    @Test
    public void f_theOptionsChangeTheirSettings() throws InterruptedException {
        choose("OPTIONS");
        assertEquals("\nOPTIONS\n>EFFECTS|OFF\nMUSIC|OFF\nDETAIL|MEDIUM\nAUTO ACCELERATE|ON\nLAPS|2\nSELECT|BACK", shown());
        // With sound off, right and left each toggle EFFECTS and MUSIC on. Left lowers DETAIL,
        // fire turns AUTO ACCELERATE off, and right raises LAPS from 2 to 3.
        ignored('0');
        press(RIGHT);
        press(DOWN);
        press(LEFT);
        press(DOWN);
        press(LEFT);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(RIGHT);
        int[] options = SceneRenderer.options;
        assertArrayEquals(new int[]{1, 1, 0, 0, 3}, new int[]{options[0], options[1], options[2], options[3], options[5]});
        assertEquals("\nOPTIONS\nEFFECTS|ON\nMUSIC|ON\nDETAIL|LOW\nAUTO ACCELERATE|OFF\n>LAPS|3\nSELECT|BACK", shown());
        press(SOFT_RIGHT);
        assertTrue(shown().contains("\n>OPTIONS\n"));
    }

    @Test
    public void g_aPauseInTheMenusGoesBackToTheScreenItCameFrom() throws InterruptedException {
        String menu = shown();
        // A pause asked for in the menus leads to state 11, whose last row is QUIT rather than
        // QUIT RACE.
        scene.requestPause();
        assertTrue(waitFor(11, 2000));
        assertEquals("\nPAUSE\n>RESUME\nOPTIONS\nQUIT\nSELECT|RESUME", shown());
        ignored(LEFT);
        press(DOWN);
        press(FIRE);
        assertTrue(shown().startsWith("\nOPTIONS\n"));
        // Back from the options returns to the pause menu with OPTIONS highlighted, and a second
        // back resumes the menu screen unchanged.
        press(SOFT_RIGHT);
        assertEquals("\nPAUSE\nRESUME\n>OPTIONS\nQUIT\nSELECT|RESUME", shown());
        press(SOFT_RIGHT);
        assertEquals(8, Game.state);
        assertEquals(menu, shown());
    }

    @Test
    public void h_aPauseInARaceResumesItOrQuitsItForTheMainMenu() throws InterruptedException {
        choose("SINGLE RACE");
        // Up from LEVEL wraps to START.
        press(UP);
        press(FIRE);
        assertTrue(waitFor(9, 60000));
        press(SOFT_RIGHT);
        assertEquals(10, Game.state);
        assertEquals("\nPAUSE\n>RESUME\nOPTIONS\nQUIT RACE\nSELECT|RESUME", shown());
        ignored(LEFT);
        press(FIRE);
        assertEquals("the race goes on", 9, Game.state);
        // The race's first path is set while racing and null once the race is quit.
        assertNotNull(SceneRenderer.trackBuilder.tempPaths[0]);
        quitRace();
        assertNull("the race's track is let go", SceneRenderer.trackBuilder.tempPaths[0]);
        assertTrue(shown().startsWith("\nMAIN MENU\n>STAGE CHALLENGES\n"));
    }

    @Test
    public void i_quitShowsTheRankingWhoseLeftSoftKeyEndsTheMidlet() throws InterruptedException {
        choose("QUIT");
        assertEquals(12, Game.state);
        String ranking = shown();
        // Stage 1 still shows the 120 set by the stage challenges test.
        assertTrue(ranking, ranking.startsWith("\nRANKING\nSTAGE CHALLENGES\nSTAGE 1|120\nSTAGE 2|0\n") && ranking.endsWith("\nSTAGE 7|0\nEXIT"));
        ignored(FIRE);
        press(SOFT_LEFT);
        // Ending the MIDlet runs on the game's thread, so the test polls for up to ten seconds
        // until memoryGame is gone.
        long end = System.currentTimeMillis() + 10000;
        while (SceneRenderer.memoryGame != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, Game.state);
        assertNull("the game cleaned up", SceneRenderer.memoryGame);
    }
}
