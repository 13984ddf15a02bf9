/*
 * Drives one race in the emulator from the menu's choices to the results. It sets a single race on
 * track 7, asks for the load and waits for the race state. While paused, it moves the other cars
 * to measure a computer driver's distance to the car ahead, then puts the player against a
 * neighbour to check collision damage and separation. Positions are restored afterwards. After
 * resuming, steer feeds keys toward the player controller's current waypoint until the phase
 * leaves 1, then the finish, laps and results are checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** a single race started as the menu starts it, driven on the keys from the grid to the results */
public class RaceTest {

    /** the player's keys toward the lane point its controller aims at: up held, left or right as the point lies */
    private static void steer(Car car, Vec3 target) {
        Vec3 toTarget = new Vec3();
        Vec3.differenceInto(toTarget, target, car.position);
        // side is the y part of the cross product of the forward axis and the offset to the
        // target, so its sign tells the target's side. For example, forward (0,0,1) and offset
        // (30,0,100) give side 30, above the dead band of 20, so keyState becomes 1|4 = 5.
        float side = car.forwardAxis.z * toTarget.x - car.forwardAxis.x * toTarget.z;
        Game.keyState = 1 | (side > 20.0F ? 4 : side < -20.0F ? 8 : 0);
    }

    @Test
    public void aRaceRunsFromTheGridToTheResults() throws InterruptedException {
        GameHarness.toMainMenu();
        MemoryGame game = SceneRenderer.memoryGame;
        // Option 3 at 0 leaves auto-accelerate off, so the car moves only on the keys steer
        // presses.
        SceneRenderer.options[3] = 0;
        SceneRenderer.options[5] = 1;
        game.mode = 2;
        game.currentLevel = 0;
        game.currentTrack = 7;
        game.playerCar = 0x10000;
        game.loadRace();
        // State 13 starts the load, and the race is ready once state 9 is seen within 60 s.
        Game.state = 13;
        assertTrue("the race loads", GameHarness.waitFor(9, 60000));

        Car player = SceneRenderer.actorLayer.getCar(7);
        assertEquals(8, ActorLayer.actorCount);
        assertEquals("the fly-by and countdown first", 0, SceneRenderer.phase);
        // The pause is pressed only after the fly-by and countdown end.
        while (SceneRenderer.phase == 0) {
            Thread.sleep(50);
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("paused", GameHarness.waitFor(10, 2000));
        Driver driver = (Driver) game.agents[0];
        Car own = SceneRenderer.actorLayer.getCar(game.carRecords[0].carIndex);
        Vec3[] kept = new Vec3[8];
        for (int i = 1; i < 8; i++) {
            Car other = SceneRenderer.actorLayer.getCar(game.carRecords[i].carIndex);
            kept[i] = new Vec3(other.position);
            // Cars 1 and 2 go 100 and 300 units ahead of record 0's car along its forward axis and
            // the rest 2000 behind. With all three in lane 0, the driver should measure the nearer
            // one, 100 within 1.
            float ahead = i == 1 ? 100.0F : i == 2 ? 300.0F : -2000.0F;
            other.position.set(own.position.x + own.forwardAxis.x * ahead, own.position.y + own.forwardAxis.y * ahead, own.position.z + own.forwardAxis.z * ahead);
        }
        ((Driver) game.agents[1]).lane = ((Driver) game.agents[2]).lane = driver.lane = 0;
        // State 1 and a single update run the driver's look-ahead directly while the race is
        // paused.
        driver.state = 1;
        driver.update();
        assertEquals("a computer driver keeps to the nearer of two cars ahead in its lane", 100.0F, driver.frontDistance, 1.0F);
        for (int i = 1; i < 8; i++) {
            SceneRenderer.actorLayer.getCar(game.carRecords[i].carIndex).position.set(kept[i]);
        }
        Car neighbour = SceneRenderer.actorLayer.getCar(6);
        // The player goes 5 units along x from car 6, so one 0.01 s step makes the boxes overlap.
        player.place(neighbour.position.x + 5.0F, neighbour.position.y, neighbour.position.z, SceneRenderer.trackBuilder.startDirectionYDegrees);
        player.step(0.01F);
        assertTrue("running into a car damages the player's", game.damage > 0);
        assertTrue("and pushes them apart", Vec3.distance(player.position, neighbour.position) > 15.0F);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("resumed", GameHarness.waitFor(9, 2000));
        Vec3 grid = new Vec3(player.position);
        VehicleController keys = (VehicleController) game.agents[7];
        // The loop stops when the phase leaves 1 or after 90 s, and the key state is then cleared
        // so no key stays held.
        long end = System.currentTimeMillis() + 90000;
        while (SceneRenderer.phase == 1 && System.currentTimeMillis() < end) {
            steer(player, SceneRenderer.trackBuilder.tempPaths[0][keys.waypointIndex]);
            Thread.sleep(30);
        }
        Game.keyState = 0;
        assertTrue("the player's car left the grid", Vec3.distance(grid, player.position) > 100.0F);
        assertEquals("the player finished its lap", 2, SceneRenderer.phase);
        assertTrue("the computer drivers lapped too", game.lapCounts[0] >= 2);
        assertTrue("the results follow", GameHarness.waitFor(8, 15000));
        assertTrue(game.rankTable[game.rankOfPlayer][0] == 21);
    }
}
