package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** the rules the race rests on, apart from the running game */
public class RulesTest {

    @Test
    public void quickSortOrdersTheMarkerIndicesThatTheLoaderDeduplicates() {
        int[] indices = {5, 0, 3, 3, -1, 12, 0, 5, 2};
        SceneCache.quickSort(indices, 0, indices.length - 1);
        assertArrayEquals(new int[]{-1, 0, 0, 2, 3, 3, 5, 5, 12}, indices);
    }

    private static OrientedBox box(float x, float z, float degrees) {
        OrientedBox box = new OrientedBox();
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
        Vec3 start = TrackBuilder.catmullRom(p0, p1, p2, p3, 0.0F);
        Vec3 end = TrackBuilder.catmullRom(p0, p1, p2, p3, 1.0F);
        assertEquals(0.0F, Vec3.distance(start, p1), 0.001F);
        assertEquals(0.0F, Vec3.distance(end, p2), 0.001F);
    }
}
