/*
 * Checks rules the race rests on without the emulator: the loader's index sort, car box overlap,
 * the track curve, and the scene cache's step-wise load plans in streaming and per-object modes.
 * It also covers placeholder replacement in text and how the key controller turns key bits into
 * throttle and steering. Each test sets the static fields it uses, such as Game.resources and the
 * SceneRenderer fields.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Mesh;

import org.junit.Test;

/** the rules the race rests on, apart from the running game */
public class RulesTest {

    @Test
    public void quickSortOrdersTheMarkerIndicesThatTheLoaderDeduplicates() {
        // The input has duplicates and a negative value, and bounds 0 and length-1 are both
        // inclusive.
        int[] indices = {5, 0, 3, 3, -1, 12, 0, 5, 2};
        SceneCache.quickSort(indices, 0, indices.length - 1);
        assertArrayEquals(new int[]{-1, 0, 0, 2, 3, 3, 5, 5, 12}, indices);
    }

    private static OrientedBox box(float x, float z, float degrees) {
        OrientedBox box = new OrientedBox();
        // The axes turn about y by the angle. At 90 degrees axis 0 is (0,0,-1) and axis 2 is
        // (1,0,0), so a box spans 10 either side across and 24 along, with no height.
        double angle = Math.toRadians(degrees);
        box.axes[0].set((float) Math.cos(angle), 0.0F, (float) -Math.sin(angle));
        box.axes[1].set(0.0F, 1.0F, 0.0F);
        box.axes[2].set((float) Math.sin(angle), 0.0F, (float) Math.cos(angle));
        box.center.set(x, 0.0F, z);
        box.halfExtents.set(10.0F, 0.0F, 24.0F);
        return box;
    }

    @Test
    public void carBoxesOverlapOnlyWhenTheyTouchOnEveryAxis() {
        Car.initScratch();
        // Side by side, centres 20 apart equal the half-widths 10+10 and touch, while 30 apart
        // leaves a gap of 10. Nose to tail, 48 = 24+24 touches and 60 leaves 12. Crossing at 90
        // degrees, the second box at z 30 spans z 20 to 40, which meets the first box's 24.
        assertTrue("side by side, touching", Car.overlaps(box(0, 0, 0), box(20, 0, 0)));
        assertFalse("side by side, apart", Car.overlaps(box(0, 0, 0), box(30, 0, 0)));
        assertTrue("nose to tail, touching", Car.overlaps(box(0, 0, 0), box(0, 48, 0)));
        assertFalse("nose to tail, apart", Car.overlaps(box(0, 0, 0), box(0, 60, 0)));
        assertTrue("crossing at right angles", Car.overlaps(box(0, 0, 0), box(0, 30, 90)));
        assertFalse("turned and apart", Car.overlaps(box(0, 0, 0), box(50, 50, 45)));
    }

    @Test
    public void theTrackCurvePassesThroughItsControlPoints() {
        Vec3 p0 = new Vec3(0, 0, 0), p1 = new Vec3(10, 0, 0), p2 = new Vec3(20, 5, 10), p3 = new Vec3(30, 5, 10);
        // A Catmull-Rom segment runs from p1 at t 0 to p2 at t 1; p0 and p3 only shape its
        // tangents.
        Vec3 start = TrackBuilder.catmullRom(p0, p1, p2, p3, 0.0F);
        Vec3 end = TrackBuilder.catmullRom(p0, p1, p2, p3, 1.0F);
        assertEquals(0.0F, Vec3.distance(start, p1), 0.001F);
        assertEquals(0.0F, Vec3.distance(end, p2), 0.001F);
    }

    /** steps the load plan until it ends, with what the last step gave */
    private static int load(SceneCache cache, long[] plan) {
        // stepLoad runs while the cache stays in state 6 and returns 0. A nonzero value stops the
        // loop, and -1 is the failure the tests expect.
        cache.begin(plan);
        int result = 0;
        while (cache.state == 6 && result == 0) {
            result = cache.stepLoad();
        }
        return result;
    }

    /** an action that counts its runs and keeps the id it was given */
    private static final class CountingAction extends Action {
        int runs;
        long lastId;

        public void run(long id) {
            runs++;
            lastId = id;
        }
    }

    @Test
    public void aLoadPlanRunsItsActionsAndFailsOnARecordTheBundleLacks() {
        SceneCache cache = new SceneCache();
        cache.start();
        cache.setStreaming(true, 595104);
        cache.setAction(0, new MeshIndexLoader());
        Game.resources = cache;
        long[] track = GameScene.frameTables[0];
        assertEquals(0, load(cache, new long[]{track[1], CommonIds.frameBase, track[5]}));
        // Loading the markers queues their barrier models, so the step list grows past the plan's
        // three entries.
        assertTrue("the markers' barrier models queued", cache.steps.length > 3);
        assertTrue(cache.duplicateGroup(cache.steps[3], 1).find(2) instanceof Mesh);
        assertEquals(100, cache.getProgress());
        assertTrue("an appearance with its texture", cache.getAppearance(track[5]).getTexture(0) != null);
        CountingAction first = new CountingAction(), second = new CountingAction();
        cache.setAction(0, first);
        cache.setAction(1, second);
        // Counts of 1 and 2 fit frameBase running the action in slot 0 and each frameEnd the one
        // in slot 1. Actions after a record receive that record's id, here track[1].
        assertEquals(0, load(cache, new long[]{CommonIds.frameEnd, track[1], CommonIds.frameBase, CommonIds.frameEnd}));
        assertEquals("an action as the first step runs, and each of two in a row", 2, second.runs);
        assertEquals(1, first.runs);
        assertEquals("both after the record before them", track[1], first.lastId);
        assertEquals(track[1], second.lastId);
        // An id with 4 in its high word and 12345 in its low is absent from the bundle, so the
        // load gives -1.
        assertEquals(-1, load(cache, new long[]{(4L << 32) | 12345L}));
    }

    @Test
    public void theBundleReadPerObjectGivesTheSameRecordsAndATrackWithoutItsCentreLineFails() {
        SceneCache cache = new SceneCache();
        cache.start();
        // Here the bundle is read per object instead of streamed, and the same records must come
        // out.
        cache.setStreaming(false, 0);
        Game.resources = cache;
        long[] track = GameScene.frameTables[0];
        assertEquals(0, load(cache, new long[]{track[1], track[3], track[4], track[5], track[7], track[8]}));
        assertTrue("a raw record", cache.getByteChunk(track[3]).length > 0);
        assertTrue("an appearance", cache.getAppearance(track[5]) != null);
        SceneRenderer.options = new int[6];
        // The records loaded above leave out the track's centre line, so build returns -1.
        assertEquals(-1, new TrackBuilder().build(track));
    }

    @Test
    public void aTextWithoutThePlaceholderStaysAsItIs() {
        Renderer text = new Renderer("LAP %".getBytes(), 0, 5);
        // replaceText puts the first string where the second appears: with "#" absent the text
        // stays, and "%" becomes "2".
        text.replaceText("X", "#");
        assertEquals("LAP %", new String(text.text, 0, 5));
        text.replaceText("2", "%");
        assertEquals("LAP 2", new String(text.text, 0, 5));
    }

    @Test
    public void thePlayersKeysDriveTheCar() {
        // The controller reads these static fields: phase 1, a zeroed options array that keeps
        // auto-accelerate off, a fresh game for damage and a two-point path of waypoints.
        SceneRenderer.phase = 1;
        SceneRenderer.alphaLevel = 0.1F;
        SceneRenderer.options = new int[6];
        SceneRenderer.memoryGame = new MemoryGame();
        SceneRenderer.trackBuilder = new TrackBuilder();
        SceneRenderer.trackBuilder.tempPaths[0] = new Vec3[]{new Vec3(0, 0, 1000), new Vec3(0, 0, 2000)};
        Car car = new Car();
        car.init(new CarRecord());
        car.selectSetup(0);
        VehicleController keys = new VehicleController();
        keys.attach(car);

        // Bit 32 is a one-shot key that update clears, leaving up (1) alone.
        Game.keyState = 1 | 32;
        keys.update();
        assertTrue("up accelerates", car.throttle > 0.0F);
        assertEquals("the one-shot bit is taken", 1, Game.keyState);
        Game.keyState = 1 | 4;
        keys.update();
        assertTrue("left steers left", car.steerInput > 0.0F);
        Game.keyState = 1 | 8;
        keys.update();
        assertTrue("right steers right", car.steerInput < 0.0F);
        // With down held, the first update only takes the throttle to 0, and a second, with the
        // car standing, reverses.
        Game.keyState = 2;
        keys.update();
        assertEquals("down first takes the throttle off", 0.0F, car.throttle, 0.0F);
        keys.update();
        assertTrue("then, standing, reverses", car.throttle < 0.0F);
        Game.keyState = 0;
        // Option 3 at 1 accelerates with no key held, as the two updates show.
        SceneRenderer.options[3] = 1;
        keys.update();
        keys.update();
        assertTrue("auto-accelerate needs no key", car.throttle > 0.0F);
        // A damage of 1600 counts as wrecked, so the left key gives a steer input of 0.
        SceneRenderer.memoryGame.damage = 1600;
        Game.keyState = 4;
        keys.update();
        assertEquals("a wrecked car takes no steering", 0.0F, car.steerInput, 0.0F);
    }
}
