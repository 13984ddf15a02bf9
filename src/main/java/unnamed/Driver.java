/*
 * AI controller for one car that follows a two-lane track of waypoints and reacts to other cars
 * ahead. init must run once before update, since it allocates the scratch vectors and transforms
 * that every frame reuses, and then calls reset. Each update advances the waypoint index and sorts
 * nearby cars into the two lanes. It then chooses to cruise, follow or change lane, and turns a
 * sideways error in the car's local frame into a steering target. The results are written straight
 * into the car's throttle, brakeForce and steerInput, and throttle and steerInput are clamped to
 * [-1, 1] at the end.
 */
package unnamed;

import javax.microedition.m3g.Transform;

//This is the Driver object, which handles the actual agent.
//Track following behavior and averting collision with cars
public final class Driver extends Agent {
    /**
     * Grip factors chosen by setGrip. The one in force becomes speedScale, which scales maxSpeed
     * at the next reset and every waypoint speed limit; valid indices are 0 to 31.
     */
    private static final float[] gripTable = { 0.8f, 0.9f, 0.75f, 0.8f, 0.95f, 0.55f, 0.85f, 0.95f, 0.85f, 0.75f, 0.85f, 0.85f, 0.75f, 0.9f, 0.85f, 0.7f, 0.65f, 0.6f, 0.75f, 0.75f, 0.65f, 0.8f, 0.9f, 0.8f, 0.95f, 0.7f, 0.7f, 0.8f, 0.75f, 1.0f, 0.83f, 0.95f };
    public Car car;
    /**
     * Entry [0][0] divides the lateral error when steering, and [0][1] multiplies a waypoint speed
     * that lies under maxSpeed.
     */
    private float[][] steerGains = { { 8f, 1f }, { 6f, 1.25f } };
    public int lane;
    /**
     * Nearest car ahead judged to be in lane 1, while followCandidate holds the nearest one in
     * lane 0; both are rebuilt on every driving frame.
     */
    public Car blockingCar;
    public float desiredSpeed;
    private float speedLimit;
    public float maxSpeed;
    /**
     * Look-ahead distance along the velocity; a tenth of it is also the steering dead band, and it
     * scales the steering divisor.
     */
    public float steerAngle;
    public float searchRadius;
    public int trackIndex;
    private int nextIndex;
    /**
     * 0 builds speed from a standstill and 1 drives; update drops back to 0 below speed 2.
     */
    public int state;
    private float lateralError;
    private float prevLateralError;
    public Vec3 targetPoint;
    private Vec3 fallbackTarget;
    /**
     * Local z distance to followCandidate, meaningful only while followCandidate is non-null
     * because it is not cleared between frames.
     */
    public float frontDistance;
    public Car followTarget;
    public Car followCandidate;
    /**
     * Set by resetLimits and cleared by reset. While it is set, overspeed braking is harder and
     * steering always ramps instead of snapping.
     */
    private boolean resetPending;
    private static float speedScale = 0.75f;
    /**
     * Point ten velocity steps ahead of the car, rebuilt on each update.
     */
    public Vec3 velocity;
    private Vec3 offset;
    public float steerRate;
    private float[] worldPoint;
    
    private Vec3 lateralOffset;
    
    private Vec3 localOffset;
    public Vec3 scratch;
    private Vec3 steerVector;
    private float carSpeed;
    
    private Transform inverseTransform;
    private Transform inverseCarTransform;
    private float[] localPoint;

    public final void release() {
    }

    /**
     * Static, so it applies to every Driver: maxSpeed picks it up at the next reset, and speed
     * limits at the next updateTargetSpeed.
     */
    public static void setGrip(int i) {
        speedScale = gripTable[i];
    }

    public Driver() {
        searchRadius = 350.0f;
        steerAngle = 350.0f;
    }

    /**
     * Toggles between lanes 0 and 1, then recomputes the speed limit from the new lane's point at
     * the same trackIndex, so both lanes must have that index.
     */
    private void switchLane(Car c) {
        int n = lane;
        int lane;
        if (n != 0) {
            lane = 0;
        } else {
            lane = 1;
        }
        this.lane = lane;
        updateTargetSpeed();
    }

    /**
     * Copies the other car's pedal inputs instead of computing its own; update repeats this every
     * frame while followTarget is set.
     */
    private void follow(Car c) {
        car.brakeForce = c.brakeForce;
        car.throttle = c.throttle;
        followTarget = c;
    }

    /**
     * Allocates all scratch storage once, so update creates no objects, then resets state; car
     * must already have its setup filled in.
     */
    public final void init(Car car1) {
        car = car1;
        offset = new Vec3();
        worldPoint = new float[4];
        steerVector = new Vec3();
        scratch = new Vec3();
        targetPoint = new Vec3();
        fallbackTarget = new Vec3();
        inverseTransform = new Transform();
        lateralOffset = new Vec3();
        localPoint = new float[4];
        localOffset = new Vec3();
        inverseCarTransform = new Transform();
        velocity = new Vec3();
        reset();
    }

    public final void resetLimits() {
        desiredSpeed = 26.0f;
        speedLimit = 26.0f;
        maxSpeed = 26.0f;
        resetPending = true;
    }

    public final void reset() {
        trackIndex = 1;
        nextIndex = 2;
        // Example: setup[17] of 100 with speedScale 0.75 gives 100 * 0.447 * 0.75 = 33.525.
        maxSpeed = car.setup[17] * 0.447f * speedScale;
        desiredSpeed = maxSpeed;
        speedLimit = desiredSpeed;
        state = 0;
        offset.set(0.0f, 0.0f, 0.0f);
        worldPoint[3] = worldPoint[2] = worldPoint[1] = worldPoint[0] = 0.0f;
        steerVector.set(0.0f, 0.0f, 0.0f);
        scratch.set(0.0f, 0.0f, 0.0f);
        targetPoint.set(0.0f, 0.0f, 0.0f);
        fallbackTarget.set(0.0f, 0.0f, 0.0f);
        inverseTransform.setIdentity();
        prevLateralError = 0.0f;
        lane = 0;
        lateralOffset.set(0.0f, 0.0f, 0.0f);
        resetPending = false;
    }

    //Speed limit from the current track point of the current lane
    private void updateTargetSpeed() {
        // A waypoint speed above maxSpeed is capped, and zero or a negative speed keeps the
        // previous limit. Example: speed 40 at scale 0.75 gives 30, which is below a maxSpeed of
        // 33.5, so speedLimit becomes 30.
        float limit = SceneRenderer.trackBuilder.tempPaths[lane][trackIndex].speed * speedScale;
        if(limit > maxSpeed) {
            speedLimit = maxSpeed;
        } else if(limit > 0f) {
            speedLimit = limit * steerGains[0][1];
        }
        // Only lowers desiredSpeed; it is raised again when update cruises at speedLimit.
        if(desiredSpeed > speedLimit) {
            desiredSpeed = speedLimit;
        }
    }

    //Searches the track points around the current index for the closest one and targets the point after it
    public final void findNearestWaypoint() {
        int closestIndex = trackIndex;
        float closestDistance = Float.MAX_VALUE;
        // Twenty candidates, from ten behind to nine ahead.
        for(int i = -10; i < 10; i++) {
            //Wrap the index around the lane
            int target = trackIndex + i;
            if(target >= 0) {
                if(target > SceneRenderer.trackBuilder.tempPaths[lane].length - 1) {
                    target -= SceneRenderer.trackBuilder.tempPaths[lane].length;
                }
            } else {
                // Example: length 100, trackIndex 3 and i = -5 give -2, which becomes 98.
                target = SceneRenderer.trackBuilder.tempPaths[lane].length + target;
            }
            //Find the length between the car and target
            Vec3.differenceInto(scratch, SceneRenderer.trackBuilder.tempPaths[lane][target], car.position);
            if(scratch.length() < closestDistance) {
                closestDistance = scratch.length();
                closestIndex = target;
            }
        }
        // Aims one point past the closest and wraps to 0 past the end.
        trackIndex = closestIndex + 1;
        if(trackIndex > SceneRenderer.trackBuilder.tempPaths[lane].length - 1) {
            trackIndex = 0;
        }
    }

    public final void update()
    {
        // Cached once per frame; the later car.getSpeed() calls still query the car.
        carSpeed = car.getSpeed();
        
        velocity.set(car.velocity);
        velocity.multiply(10.0f);
        Vec3.sumInto(velocity, velocity, car.position);
        // While phase is 0 the driver sets no controls at all.
        if (SceneRenderer.phase != 0)
        {
            if (car.offTrack)
            {
                // Recovery after leaving the track: resync to the nearest waypoint and start again
                // from a standstill with straight wheels.
                findNearestWaypoint();
                car.offTrack = false;
                state = 0;
                steerRate = 0.0f;
                car.steerInput = 0.0f;
            }
            switch (state)
            {
                //Waiting for initial forward momentum
                case(0):
                    // Throttle grows by 0.2 per frame scaled by alphaLevel, and the clamp at the
                    // end of update bounds it to 1.
                    car.throttle += 0.2f*SceneRenderer.alphaLevel;
                    if (carSpeed >= 2.0f)
                        state = 1;
                    break;

                //Driving
                case(1):
                    // Look-ahead shrinks as speed rises and is cut further below speed 10.
                    // Example: maxSpeed 30 at speed 20 gives 225; at speed 5 it gives 900, halved
                    // to 450.
                    steerAngle = 150.0f * (maxSpeed / carSpeed);
                    if (car.getSpeed() < 10.0f)
                        steerAngle *= car.getSpeed() / 10.0f;

                    //Advance to the next track point once it is close enough
                    Vec3.differenceInto(scratch, SceneRenderer.trackBuilder.tempPaths[lane][trackIndex], car.position);
                    // Within searchRadius the next waypoint becomes the target, both indices wrap
                    // to 0 at the end of the lane, and the speed limit is refreshed.
                    if (scratch.length() < searchRadius)
                    {
                        trackIndex++;
                        if (trackIndex == SceneRenderer.trackBuilder.tempPaths[lane].length)
                            trackIndex = 0;
                        nextIndex = trackIndex + 1;
                        if (nextIndex == SceneRenderer.trackBuilder.tempPaths[lane].length)
                            nextIndex = 0;
                        updateTargetSpeed();
                    }

                    if(false)
                    {
                        Vec3.differenceInto(scratch, fallbackTarget, car.position);
                        if(scratch.length() < 50.0f) {
                        }
                    }

                    int agentCount = SceneRenderer.memoryGame.carRecords.length;
                    
                    followCandidate = null;
                    blockingCar = null;
                    float blockingDistance = 0.0f;
                    
                    // The inverted car transform maps world points into the car's frame, where the
                    // box test below treats +z as ahead and x as sideways.
                    inverseCarTransform.set(car.transform);
                    inverseCarTransform.invert();
                    
                    for (int i2 = 0; i2 < agentCount; i2++)
                    {
                        // Skips the record whose index equals this car's carType, which is taken
                        // to be this car itself.
                        if (i2 != car.carType)
                        {
                            CarRecord otherRecord = SceneRenderer.memoryGame.carRecords[i2];
                            Car otherCar = SceneRenderer.actorLayer.getCar(otherRecord.carIndex);
                            //Other car's position in this car's local space
                            localPoint[0] = otherCar.position.x;
                            localPoint[1] = otherCar.position.y;
                            localPoint[2] = otherCar.position.z;
                            localPoint[3] = 1.0f;
                            inverseCarTransform.transform(localPoint);
                            localOffset.set(localPoint[0], localPoint[1], localPoint[2]);
                            
                            //Only cars in a box ahead of this car are relevant
                            if(localOffset.x > -200 && localOffset.x < 200 && localOffset.z > 0 && localOffset.z < 500)
                            {
                                int otherLane;
                                // Record 7's lane is estimated from track geometry instead of
                                // being read from its Driver.
                                if(i2 == 7) {
                                    //Walk both lanes forward while the distance keeps shrinking to find the lane this car is on
                                    float closestFix = Float.MAX_VALUE;
                                    int checkLane = 0;
                                    int j = trackIndex;
                                    otherLane = 0;
                                    // Compares lane 0 and then lane 1 at index j before advancing
                                    // j. The walk stops at the first distance larger than the best
                                    // so far, and the last lane that improved wins; running off
                                    // the end of a lane gives lane 1.
                                    while (true) {
                                        if (j >= SceneRenderer.trackBuilder.tempPaths[checkLane].length) {
                                            otherLane = 1;
                                            break;
                                        }
                                        float currentFix = Vec3.distanceSquared(otherCar.position, SceneRenderer.trackBuilder.tempPaths[checkLane][j]);
                                        if(currentFix > closestFix) {
                                            break;
                                        }
                                        closestFix = currentFix;
                                        otherLane = checkLane;
                                        if(checkLane == 0) {
                                            checkLane = 1;
                                        } else {
                                            j++;
                                            checkLane = 0;
                                            // Wraps using lane 0's length.
                                            if(j == SceneRenderer.trackBuilder.tempPaths[0].length) {
                                                j = 0;
                                            }
                                        }
                                    }
                                } else {
                                    otherLane = ((Driver)SceneRenderer.memoryGame.agents[i2]).lane;
                                }
                                //The nearest car ahead in each lane counts
                                if (otherLane == 0)
                                {
                                    // Keeps the smallest forward distance, so the nearest car in
                                    // each lane wins.
                                    if (followCandidate == null || localOffset.z < frontDistance)
                                    {
                                        followCandidate = otherCar;
                                        frontDistance = localOffset.z;
                                    }
                                }
                                else
                                if (blockingCar == null || localOffset.z < blockingDistance)
                                {
                                    blockingCar = otherCar;
                                    blockingDistance = localOffset.z;
                                }
                            }
                        }
                    }

                    // In lane 0 with a car ahead, it follows that car when lane 1 is also
                    // occupied. Otherwise it overtakes if the speed limit is below maxSpeed or it
                    // is more than 1.2 times faster. Example: speed 25 behind a car at 20 gives 25
                    // > 24, so it switches lane.
                    if (lane == 0)
                    {
                        if (followCandidate != null)
                        {
                            if (blockingCar != null)
                            {
                                follow(followCandidate);
                            }
                            else
                            if (desiredSpeed < maxSpeed || carSpeed > followCandidate.getSpeed() * 1.2f)
                            {
                                switchLane(null);
                            }
                            else
                            {
                                follow(followCandidate);
                            }
                        }
                        else
                        {
                            followTarget = null;
                            desiredSpeed = speedLimit;
                        }
                    }
                    else
                    {
                        // In lane 1 it returns to lane 0 when lane 0 is clear ahead, or when it
                        // runs at full desired speed with the lane-0 car more than 100 ahead.
                        // Otherwise it follows a car ahead in lane 1 or cruises.
                        if (followCandidate == null || (desiredSpeed == maxSpeed && frontDistance > 100.0f))
                            switchLane(null);
                        else if (blockingCar != null)
                            follow(blockingCar);
                        else
                        {
                            followTarget = null;
                            desiredSpeed = speedLimit;
                        }
                    }

                    //Look-ahead point along the velocity
                    steerVector.set(car.velocity);
                    // The look-ahead point is the position plus steerAngle along the direction of
                    // motion; normalize leaves a near-zero velocity unscaled.
                    steerVector.normalize();
                    steerVector.multiply(steerAngle);
                    Vec3.sumInto(steerVector, car.position, steerVector);
                    
                    if(true)
                    {
                        targetPoint.set(SceneRenderer.trackBuilder.tempPaths[lane][trackIndex]);
                    }
                    else
                    {
                        targetPoint.set(fallbackTarget);
                    }

                    // The waypoint minus the look-ahead point is added back to the position and
                    // mapped into the car's frame, so its x is the waypoint's sideways offset from
                    // the look-ahead point.
                    Vec3.differenceInto(offset, targetPoint, steerVector);

                    //Target in the steering frame, X is the lateral error
                    worldPoint[0] = offset.x + car.position.x;
                    worldPoint[1] = offset.y + car.position.y;
                    worldPoint[2] = offset.z + car.position.z;
                    worldPoint[3] = 1.0f;
                    inverseTransform.set(car.transform);
                    inverseTransform.invert();

                    inverseTransform.transform(worldPoint);
                    lateralError = worldPoint[0];
                    // Outside a dead band of a tenth of steerAngle, steering is proportional to
                    // the error. Example: steerAngle 225 gives a band of 22.5, and an error of 90
                    // gives 90 / (225 * 8) = 0.05.
                    if ((lateralError > steerAngle / 10.0f) || (lateralError < -(steerAngle / 10.0f)))
                        steerRate = lateralError / (steerAngle * this.steerGains[0][0]);
                    else
                    if (steerRate == 0.0f)
                    {
                        // Inside the band, a nudge of 0.02 is applied only when the error keeps
                        // its sign over two frames and is not shrinking. A nonzero steerRate is
                        // reset to 0, so the nudge lasts a single frame.
                        if ((lateralError < 0.0f) && (prevLateralError < 0.0f) && (lateralError <= prevLateralError))
                            steerRate = -0.02f;
                        else
                        if ((lateralError > 0.0f) && (prevLateralError > 0.0f) && (lateralError >= prevLateralError))
                            steerRate = 0.02f;
                    }
                    else
                        steerRate = 0.0f;
                    prevLateralError = lateralError;
                    if (followTarget == null)
                    {
                        // A band of 1 around desiredSpeed leaves the car coasting instead of
                        // switching between brake and throttle on every frame.
                        float speedDiff = desiredSpeed - carSpeed;
                        if (speedDiff < -1.0F) {
                            car.brakeForce = resetPending ? 50000.0F : 10000.0F;
                        } else if (speedDiff > 1.0F) {
                            car.brakeForce = 0.0F;
                            if (lane == 0) {
                                car.throttle += 0.2F * SceneRenderer.alphaLevel;
                            } else {
                                car.throttle += 0.2F * SceneRenderer.alphaLevel;
                            }
                        } else {
                            car.brakeForce = 0.0F;
                        }
                    }
                    else
                    {
                        // While following, the pedals are copied from the leader every frame.
                        follow(followTarget);
                    }
                    if (carSpeed < 2.0F)
                        state = 0;
                    break;
            }
            float steerDiff = Math.abs(steerRate - car.steerInput);

            // Steering moves toward steerRate by liftRate times alphaLevel, divided by speed / 10
            // once speed is above 10, so at speed 30 the step is a third. With resetPending it
            // always ramps; otherwise a gap of 0.5 or less is closed at once.
            if (resetPending)
            {
                if (steerRate > car.steerInput)
                    car.steerInput += (VehicleController.liftRate * SceneRenderer.alphaLevel) / Math.max(car.getSpeed() / 10.0f, 1.0f);
                else
                if (steerRate < car.steerInput)
                    car.steerInput -= (VehicleController.liftRate * SceneRenderer.alphaLevel) / Math.max(car.getSpeed() / 10.0f, 1.0f);
            }
            else
            if (steerDiff > 0.5f)
            {
                if (steerRate > car.steerInput)
                    car.steerInput += (VehicleController.liftRate * SceneRenderer.alphaLevel) / Math.max(car.getSpeed() / 10.0f, 1.0f);
                else
                if (steerRate < car.steerInput)
                    car.steerInput -= (VehicleController.liftRate * SceneRenderer.alphaLevel) / Math.max(car.getSpeed() / 10.0f, 1.0f);
            }
            else
                car.steerInput = steerRate;

            // Both inputs stay in [-1, 1], which also bounds the throttle built up frame by frame.
            car.throttle = Car.clamp(-1.0f, car.throttle, 1.0f);
            car.steerInput = Car.clamp(-1.0f, car.steerInput, 1.0f);
        }
    }
}
