package unnamed;

import javax.microedition.m3g.World;

/** the race's 3D world: track, cars, camera and background. */
public final class HudState extends World {
}
