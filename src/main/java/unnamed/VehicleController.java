/*
 * Turns the keyboard state into throttle, brake and steering values on one Car each frame and
 * tracks its progress along the first path of SceneRenderer.trackBuilder. attach must run before
 * update, since it binds the car and allocates offset. update does nothing while
 * SceneRenderer.phase is 0. When memoryGame.damage equals 1600 it only raises the brake, holds
 * throttle at 0.1 and straightens the steering. Otherwise it advances the waypoint, reads
 * Game.keyState and adjusts the three car values by steps scaled with SceneRenderer.alphaLevel.
 */
package unnamed;

public final class VehicleController extends Agent {

    public final void release() {
    }
    public Car car;
    public boolean accelerating;
    public boolean jumping;
    public static float liftRate = 0.4F;
    /**
     * Used both as the brake force while the bit-1 key is held and as the amount the brake grows
     * per frame in the damage case.
     */
    public static float brakeRamp = 10000.0F;
    public Vec3 offset;
    public int waypointIndex;
    public boolean midLap;

    public final void attach(Car car) {
        this.car = car;
        this.resetState();
        this.offset = new Vec3();
    }

    public final void resetState() {
        this.accelerating = false;
        this.jumping = false;
        this.car.throttle = 0.0F;
        this.car.brakeForce = 0.0F;
        this.car.steerInput = 0.0F;
        this.waypointIndex = 0;
        this.midLap = false;
    }

    public final void update() {
        if (SceneRenderer.phase != 0) {
            if (SceneRenderer.memoryGame.damage == 1600) {
                float brake;
                if (this.car.getSpeed() > 0.0F) {
                    brake = this.car.brakeForce + brakeRamp;
                } else {
                    brake = 0.0F;
                }

                this.car.brakeForce = brake;
                this.car.throttle = 0.1F;
                this.car.steerInput = 0.0F;
                return;
            }

            Vec3.differenceInto(this.offset, SceneRenderer.trackBuilder.tempPaths[0][this.waypointIndex], this.car.position);
            // Within 350 units of the current waypoint, the next one becomes the target. With 20
            // waypoints, midLap turns true when the index reaches 10, and the index wraps from 20
            // back to 0; only resetState clears midLap.
            if (this.offset.length() < 350.0F) {
                ++this.waypointIndex;
                if (this.waypointIndex == SceneRenderer.trackBuilder.tempPaths[0].length) {
                    this.waypointIndex = 0;
                } else if (this.waypointIndex == SceneRenderer.trackBuilder.tempPaths[0].length / 2) {
                    this.midLap = true;
                }
            }

            int input = Game.keyState;
            // bit 5 is a one-shot flag and is consumed here
            if ((input & 32) == 32) {
                // 65503 is 0xFFDF, so this clears bit 5 along with any bit above 15.
                Game.keyState &= 65503;
            }

            // With options[3] equal to 1, the car keeps accelerating even when bit 0 is not held.
            if (SceneRenderer.options[3] != 1 && (input & 1) != 1) {
                this.accelerating = false;
            } else {
                this.accelerating = true;
                this.jumping = false;
            }

            boolean braking = false;
            if ((input & 2) == 2) {
                braking = true;
                this.accelerating = false;
            }

            // jumping ends up equal to the bit-1 state, whatever the branch above set; holding
            // that key also cancels acceleration.
            this.jumping = braking;
            // Pressing a direction first drops any steering the other way; with neither bit 2 nor
            // bit 3 held, steering halves each frame.
            if ((input & 4) == 4) {
                if (this.car.steerInput < 0.0F) {
                    this.car.steerInput = 0.0F;
                }

                if (this.car.steerInput < 0.5F) {
                    // The step shrinks once speed is above 10: at speed 40 and alphaLevel 1.0 it
                    // is 0.4 / 4 = 0.1, and it can carry steerInput one step past 0.5.
                    this.car.steerInput = this.car.steerInput + liftRate * SceneRenderer.alphaLevel / Math.max(this.car.getSpeed() / 10.0F, 1.0F);
                }
            } else if ((input & 8) == 8) {
                if (this.car.steerInput > 0.0F) {
                    this.car.steerInput = 0.0F;
                }

                if (this.car.steerInput > -0.5F) {
                    this.car.steerInput = this.car.steerInput - liftRate * SceneRenderer.alphaLevel / Math.max(this.car.getSpeed() / 10.0F, 1.0F);
                }
            } else {
                this.car.steerInput = this.car.steerInput * 0.5F;
            }

            // While braking, the brake first cancels forward throttle; once the car has stopped,
            // the brake is released and throttle falls toward about -0.5.
            if (this.jumping) {
                this.car.brakeForce = brakeRamp;
                if (this.car.throttle > 0.0F) {
                    this.car.throttle = 0.0F;
                } else if (this.car.getSpeed() == 0.0F) {
                    this.car.brakeForce = 0.0F;
                    if (this.car.throttle > -0.5F) {
                        this.car.throttle -= 0.2F * SceneRenderer.alphaLevel;
                    }
                }
            } else if (this.car.brakeForce > 0.0F) {
                this.car.brakeForce = 0.0F;
            }

            // Acceleration adds 0.2 * alphaLevel up to 1.0 and clears the brake. Otherwise
            // positive throttle falls by the same step to 0, and negative throttle is left alone.
            if (this.accelerating) {
                this.car.throttle += 0.2F * SceneRenderer.alphaLevel;
                if (this.car.throttle > 1.0F) {
                    this.car.throttle = 1.0F;
                }

                this.car.brakeForce = 0.0F;
            } else if (this.car.throttle > 0.0F) {
                this.car.throttle -= 0.2F * SceneRenderer.alphaLevel;
                if (this.car.throttle < 0.0F) {
                    this.car.throttle = 0.0F;
                }
            }
        }
    }
}
