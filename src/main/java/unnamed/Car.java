/*
 * Simulates one car on a track given as a list of points read four at a time as two triangles,
 * keeping a row-major float matrix and a position vector in step with an M3G Transform. Each step
 * alternates two passes. simulate separates the car from other cars' boxes, finds the track quad
 * under it, sets height and orientation from that quad and holds the car between the quad's two
 * side planes. integrateForces turns drive, brake and drag into velocity, position and yaw, then
 * derives rpm, gear and the drive force for the next call. init must run first, and selectSetup
 * must fill the tuning numbers that reset and integrateForces read. The static scratch vectors
 * created by initScratch are shared by every car and by the static geometry tests, so each test
 * overwrites the intermediate values of the one before.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class Car
{
  // Static scratch data for utility functions (collision detection, etc.)
  
  public static Vec3[]         axes,     absAxes;
  /**
   * Together with axes and absAxes these are shared by every car and by overlaps, spheresOverlap
   * and pointInTriangle. They are null until initScratch runs and again after clearScratch.
   */
  public static Vec3           scratchOffset,  scratchDelta,  scratchCross,  scratchAxis,  scratchP0,  scratchP1;
  
  
  /**
   * Each row holds 21 tuning numbers, and selectSetup copies one row. In this class index 0 scales
   * engine torque, 2 to 9 are ratios picked by 3 + gear, 10 multiplies every ratio, 11 is
   * quadratic drag, 12 the steering numerator, 13 divides speed for rpm, 14 the mass, 15 and 16
   * linear forward and lateral drag, 17 the figure gears and the torque cutoff compare against, 18
   * the box z half-extent and probe radius, 19 the box x half-extent.
   */
  public static float[][] setups =
  {
    { 1.0F, 6.0F, 1.0F, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F,1.5F, 1.34F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 146.0F, 24.0F, 10.0F, 17.0F },    // setup 0
    { 1.0F, 6.0F, 1.0F, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F,1.5F, 1.3F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 150.0F, 21.5F, 9.5F, 16.0F },    // setup 1
    { 1.0F, 6.0F, 1.0F, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F,1.5F, 1.3F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 150.0F, 21.5F, 9.5F, 16.0F },    // setup 2
    
    { 1.0F, 6.0F, 1.0F, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F,1.5F, 1.05F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 185.0F, 28.0F, 11.5F, 16.0F },  // setup 3
    { 1.0F, 6.0F, 1.0F, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F,1.5F, 1.05F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 185.0F, 28.0F, 11.5F, 16.0F },  // setup 4
    { 1.0F, 6.0F, 1.0F, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F,1.5F, 1.05F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 185.0F, 28.0F, 11.5F, 16.0F },  // setup 5
    { 1.0F, 6.0F, 1.0F, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F,1.5F, 1.05F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 185.0F, 28.0F, 11.5F, 16.0F },  // setup 6
    { 1.0F, 6.0F, 1.0F, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F,1.5F, 1.05F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 185.0F, 28.0F, 11.5F, 16.0F },  // setup 7
    { 1.0F, 6.0F, 1.0F, 5.5F, 4.5F, 4.0F, 3.5F, 3.0F,2.5F, 1.6F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 120.0F, 27.5F, 12.0F, 25.0F },  // setup 8
    
    { 1.0F, 6.0F, 1.0F, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F,1.5F, 1.18F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 164.0F, 30.5F, 11.5F, 17.0F },  // setup 9
    { 1.0F, 6.0F, 1.0F, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F,1.5F, 1.18F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 164.0F, 27.5F, 11.5F, 15.0F },  // setup 10
    { 1.0F, 6.0F, 1.0F, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F,1.5F, 1.18F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 164.0F, 27.5F, 11.5F, 15.0F }   // setup 11
  };
  /**
   * Private copy of one setups row. init allocates it zero-filled and selectSetup fills it, so
   * code that reads it needs selectSetup first.
   */
  public float[] setup;
  
  /**
   * -1 after init until selectSetup stores the chosen row index.
   */
  public int             setupIndex;
  
  public Transform        transform;
  public Vec3[]           probes;
  /**
   * Working copy of transform in row-major order: columns 0, 1 and 2 hold the right, up and
   * forward axes, and entries 3, 7 and 11 hold the translation. readTransform reloads it and
   * applyTransform pushes it back, so edits made in between take effect only once they are pushed.
   */
  public float[]          matrix;
  public Vec3             forwardAxis;
  public Vec3             rightAxis;
  
  /**
   * Kept as identity apart from the four entries yaw writes, because yaw multiplies by twelve of
   * its entries.
   */
  private float[]         yawMatrix;
  /**
   * Holds yaw's result and is overwritten by the next yaw call, so callers copy it into matrix at
   * once.
   */
  private float[]         tmpMatrix;
  
  private Vec3            surfaceDirection;
  private Vec3            prevPos;
  private Vec3            tmpVec;
  private Vec3            tmpPos;
  private Bearing         bearing;
  private Vec3            negSurfaceUp;
  private Vec3            pushDir;
  /**
   * Receives the point where the vertical line through the car meets the track, not a normal; its
   * y becomes the car's height.
   */
  private Vec3            hitNormal;
  private Vec3            worldUp;
  
  private Vec3            contactPoint;
  private Vec3            scaledNormal;
  private Vec3            resolvedPos;
  
  private Vec3            upAxis;
  
  public Vec3             position;
  
  private Vec3            edgeVector;
  private Vec3            surfaceNormal;
  
  /**
   * Yaw angle in radians applied during the latest integrateForces call; its sign selects the
   * pivot offsets.
   */
  public float            wheelSpin;
  private CarRecord       record;
  /**
   * Computed at the end of integrateForces and read only by the next call, so a throttle change
   * acts one call later.
   */
  private float           driveForce;
  public float            torque;
  /**
   * Radians fed to sin in integrateForces; wall contacts shift it by 0.02.
   */
  public float            steerInput;
  private float           engineTorque;
  public float            brakeForce;
  public float            throttle;
  
  /**
   * Radians from +z towards +x of the forward axis, refreshed at the start of integrateForces.
   */
  private float           heading;
  public int              rpm;
  /**
   * Velocity length, negative when the car moves against its forward axis, floored at -5.
   */
  private float           speed;
  /**
   * Angle from 0 to 2π between the car's forward axis and the track edge, measured when the car
   * last entered a segment.
   */
  private float           trackHeading;
  private float           spinRate;
  public int              gear;
  
  private Vec3            netForce;
  private Vec3            acceleration;
  private Vec3            engineForce;
  private Vec3            dragForce;
  
  /**
   * Index of the first of four consecutive track points. It moves in steps of two and stays
   * between 0 and length - 4.
   */
  public int              trackIndex;
  private Vec3            trackPointD;
  private Vec3            trackPointC;
  private Vec3            trackPointA;
  private Vec3            trackPointB;
  /**
   * Segment whose orientation was last applied; -1 forces the next hit to re-align the car.
   */
  private int             lastTrackIndex;
  
  public Vec3             velocity;
  private Vec3            localVelocity;
  private Vec3            bounceVelocity;
  private Vec3            localForce;
  
  public OrientedBox      box;
  private Vec3            boxHigh;
  private Vec3            boxLow;
  
  /**
   * Lateral axis of the current segment (normal × edge). It becomes the matrix's right column and
   * the normal of the two side planes.
   */
  private Vec3            surfaceUp;
  /**
   * Horizontal vector (A - B) × worldUp; the sign of the car's offset along it decides whether the
   * segment search moves forward or back.
   */
  private Vec3            trackNormal;
  private Vec3            trackEdge;
  private Vec3            relOffset;
  public int              carType;
  
  /**
   * animationTime when the car first missed every segment test, or 0 when no miss is being timed.
   */
  public float            offTrackTime;
  
  // set once the car has been put back onto the track
  public boolean          offTrack;
  /**
   * Result of the latest resolveCollision; while it is true, simulate skips pushing this car out
   * of other cars' boxes.
   */
  private boolean         collided;
  /**
   * Unit direction from this car to the car it overlaps, later scaled to the exchanged velocity.
   */
  public Vec3             separation;
  public Vec3             accumForce;
  
  /**
   * For other cars, the player car (type 7) sets this in each simulate pass; recover reads it.
   */
  public boolean          active;
  /**
   * Probe circles centred at the car's x and z. reset gives the front circle the z half-extent as
   * radius, the rear four times that and the side 500.
   */
  public Bearing          frontSphere;
  public Bearing          sideSphere;
  public Bearing          rearSphere;
  
  
  /**
   * Right-multiplies mat by a rotation of a radians about the y axis, so the car turns about its
   * own up column. The new right is right·cos − forward·sin and the new forward is right·sin +
   * forward·cos; for a = π/2 the right column becomes −forward. Translation passes through
   * unchanged and the bottom row is forced to 0, 0, 0, 1.
   */
  private float[] yaw( float[] mat, float a )
  {
    float s = (float) Math.sin( a );
        
    yawMatrix[ 2 ] = s;
    yawMatrix[ 8 ] = -s;
    yawMatrix[ 10] = yawMatrix[ 0 ] = (float) Math.cos( a );
        
    tmpMatrix[ 0 ] = mat[ 0 ] * yawMatrix[ 0 ] + mat[ 1 ] * yawMatrix[ 4 ] + mat[ 2 ] * yawMatrix[ 8 ];
    tmpMatrix[ 1 ] = mat[ 0 ] * yawMatrix[ 1 ] + mat[ 1 ] * yawMatrix[ 5 ] + mat[ 2 ] * yawMatrix[ 9 ];
    tmpMatrix[ 2 ] = mat[ 0 ] * yawMatrix[ 2 ] + mat[ 1 ] * yawMatrix[ 6 ] + mat[ 2 ] * yawMatrix[ 10 ];
    tmpMatrix[ 3 ] = mat[ 0 ] * yawMatrix[ 3 ] + mat[ 1 ] * yawMatrix[ 7 ] + mat[ 2 ] * yawMatrix[ 11 ] + mat[ 3 ] * yawMatrix[ 15 ];
        
    tmpMatrix[ 4 ] = mat[ 4 ] * yawMatrix[ 0 ] + mat[ 5 ] * yawMatrix[ 4 ] + mat[ 6 ] * yawMatrix[ 8 ];
    tmpMatrix[ 5 ] = mat[ 4 ] * yawMatrix[ 1 ] + mat[ 5 ] * yawMatrix[ 5 ] + mat[ 6 ] * yawMatrix[ 9 ];
    tmpMatrix[ 6 ] = mat[ 4 ] * yawMatrix[ 2 ] + mat[ 5 ] * yawMatrix[ 6 ] + mat[ 6 ] * yawMatrix[ 10 ];
    tmpMatrix[ 7 ] = mat[ 4 ] * yawMatrix[ 3 ] + mat[ 5 ] * yawMatrix[ 7 ] + mat[ 6 ] * yawMatrix[ 11 ] + mat[ 7 ] * yawMatrix[ 15 ];
        
    tmpMatrix[ 8 ] = mat[ 8 ] * yawMatrix[ 0 ] + mat[ 9 ] * yawMatrix[ 4 ] + mat[ 10 ] * yawMatrix[ 8 ];
    tmpMatrix[ 9 ] = mat[ 8 ] * yawMatrix[ 1 ] + mat[ 9 ] * yawMatrix[ 5 ] + mat[ 10 ] * yawMatrix[ 9 ];
    tmpMatrix[ 10 ] = mat[ 8 ] * yawMatrix[ 2 ] + mat[ 9 ] * yawMatrix[ 6 ] + mat[ 10 ] * yawMatrix[ 10 ];
    tmpMatrix[ 11 ] = mat[ 8 ] * yawMatrix[ 3 ] + mat[ 9 ] * yawMatrix[ 7 ] + mat[ 10 ] * yawMatrix[ 11 ] + mat[ 11 ] * yawMatrix[ 15 ];
        
    tmpMatrix[ 12 ] = 0.0F;
    tmpMatrix[ 13 ] = 0.0F;
    tmpMatrix[ 14 ] = 0.0F;
    tmpMatrix[ 15 ] = 1.0F;
        
    return tmpMatrix;
  }
  
  
  /**
   * Pins value into [min, max]; clamp(5, 0, 3) gives 3. When min is above max the result is max.
   */
  public final static float clamp( float value, float min, float max )
  {
    return Math.min( Math.max( value, min ), max );
  }
  
  
  /**
   * Returns a at param 0 and b at param 1 and extrapolates outside that range; lerp(0.25, 2, 10) =
   * 2 + 8·0.25 = 4.
   */
  public final static float lerp( float param, float a, float b )
  {
    return a + ( ( b - a ) * param );
  }
  
  
  /**
   * After this, the static geometry tests throw on their first scratch access until initScratch
   * runs again.
   */
  public static final void clearScratch()
  {
    axes = absAxes = null;
    scratchP0 = scratchP1 = scratchAxis = scratchCross = scratchOffset = scratchDelta = null;
  }
  
  
  public final static void initScratch()
  {
    // create basic vector objects and arrays
    
    scratchDelta = new Vec3();
    scratchOffset = new Vec3();
    scratchCross = new Vec3();
    scratchAxis = new Vec3();
    scratchP1 = new Vec3();
    scratchP0 = new Vec3();
    
    absAxes = new Vec3[ 3 ];
    axes = new Vec3[ 3 ];
    
    // overlaps needs three entries in each array, one per box axis.
    for( int i = 0; i < absAxes.length; ++i )
    {
      absAxes[ i ] = new Vec3();
      axes[ i ] = new Vec3();
    }
  }
  
  
  /**
   * Copies dest.length values, so source must be at least that long.
   */
  private static void copyArray( float[] dest, float[] source )
  {
    for( int i = 0; i < dest.length; ++i )
    {
      dest[ i ] = source[ i ];
    }
  }

  
  /**
   * Runs the contact-and-track pass and the force pass twice, each with the full deltaTime, so one
   * call advances the car by 2 × deltaTime. simulate comes first each time because integrateForces
   * works from the matrix and position it leaves.
   */
  public final void step( float deltaTime )
  {
    simulate( deltaTime );
        
    integrateForces( deltaTime );
        
    simulate( deltaTime );
        
    integrateForces( deltaTime );
  }
    
    
  private void setTransform( Transform value )
  {
    transform.set( value );
  }
  
  
  /**
   * M3G copies the transform into mat row by row, so mat needs 16 entries.
   */
  public final void readTransform( float[] mat )
  {
    transform.get( mat );
  }
  
  
  /**
   * Separating-axis test for two oriented boxes over fifteen axes: the three face axes of each
   * box, then the nine cross products of one axis from each box. It returns false as soon as the
   * centre offset projected on an axis exceeds the summed projected half-extents, and true only if
   * no axis separates the boxes.
   */
  public static boolean overlaps( OrientedBox car1, OrientedBox car2 )
  {
    float max1;
    float max2;
        
    float r0 = 0.1F;
        
    for( int i = 0; i < 3; i++ )
    {
      // axes[i] holds car1's axis i expressed in car2's frame, which is the rotation between the
      // boxes.
      axes[ i ].x = Vec3.dot( car1.axes[ i ], car2.axes[ 0 ] );
      axes[ i ].y = Vec3.dot( car1.axes[ i ], car2.axes[ 1 ] );
      axes[ i ].z = Vec3.dot( car1.axes[ i ], car2.axes[ 2 ] );
    }
        
    scratchDelta.setDifference( car2.center, car1.center );
    // Centre offset re-expressed in car1's frame; every test projects this vector.
    scratchDelta.set( Vec3.dot( scratchDelta, car1.axes[ 0 ] ), Vec3.dot( scratchDelta, car1.axes[ 1 ] ), Vec3.dot( scratchDelta, car1.axes[ 2 ] ) );
        
    for( int i = 0; i < 3; i++ )
    {
      // The 0.1 added to each absolute term widens every projected radius, so boxes count as
      // overlapping slightly before they touch.
      absAxes[ i ].x = Math.abs( axes[ i ].x ) + r0;
      absAxes[ i ].y = Math.abs( axes[ i ].y ) + r0;
      absAxes[ i ].z = Math.abs( axes[ i ].z ) + r0;
    }
        
    // Example with identical axis-aligned boxes of half-extents (10, 0, 24): absAxes[0] is (1.1,
    // 0.1, 0.1), so r0 = 10 + 11 + 2.4 = 23.4. Centres 25 apart on x are separated, while centres
    // 20 apart pass this test.
    r0 = car1.halfExtents.x + ( car2.halfExtents.x * absAxes[ 0 ].x + car2.halfExtents.y * absAxes[ 0 ].y + car2.halfExtents.z * absAxes[ 0 ].z );
        
    if( Math.abs( scratchDelta.x ) > r0 )
    {
      return false;
    }
        
    r0 = car1.halfExtents.y + ( car2.halfExtents.x * absAxes[ 1 ].x + car2.halfExtents.y * absAxes[ 1 ].y + car2.halfExtents.z * absAxes[ 1 ].z );
        
    if( Math.abs( scratchDelta.y ) > r0 )
    {
      return false;
    }
        
    r0 = car1.halfExtents.z + ( car2.halfExtents.x * absAxes[ 2 ].x + car2.halfExtents.y * absAxes[ 2 ].y + car2.halfExtents.z * absAxes[ 2 ].z );
        
    if( Math.abs( scratchDelta.z ) > r0 )
    {
      return false;
    }
        
    // From here the axes are car2's faces: car1's half-extents are projected through the rotation
    // and car2's are added directly.
    max1 = car1.halfExtents.x * absAxes[ 0 ].x + car1.halfExtents.y * absAxes[ 1 ].x + car1.halfExtents.z * absAxes[ 2 ].x;
        
    max1 += car2.halfExtents.x;
        
    max2 = Math.abs( scratchDelta.x * axes[ 0 ].x + scratchDelta.y * axes[ 1 ].x + scratchDelta.z * axes[ 2 ].x );
        
    if( max2 > max1 )
    {
      return false;
    }
    
    max1 = car1.halfExtents.x * absAxes[ 0 ].y + car1.halfExtents.y * absAxes[ 1 ].y + car1.halfExtents.z * absAxes[ 2 ].y;
    
    max1 += car2.halfExtents.y;
    
    max2 = Math.abs( scratchDelta.x * axes[ 0 ].y + scratchDelta.y * axes[ 1 ].y + scratchDelta.z * axes[ 2 ].y );
    
    if( max2 > max1 )
    {
      return false;
    }
        
    max1 = car1.halfExtents.x * absAxes[ 0 ].z + car1.halfExtents.y * absAxes[ 1 ].z + car1.halfExtents.z * absAxes[ 2 ].z;
        
    max1 += car2.halfExtents.z;
        
    max2 = Math.abs( scratchDelta.x * axes[ 0 ].z + scratchDelta.y * axes[ 1 ].z + scratchDelta.z * axes[ 2 ].z );
        
    if( max2 > max1 )
    {
      return false;
    }
        
    // The remaining nine tests use car1 axis i crossed with car2 axis j, taking j = 0, 1, 2 for
    // each i = 0, 1, 2.
    max1 = car1.halfExtents.y * absAxes[ 2 ].x + car1.halfExtents.z * absAxes[ 1 ].x;
        
    max1 += car2.halfExtents.y * absAxes[ 0 ].z + car2.halfExtents.z * absAxes[ 0 ].y;
        
    max2 = Math.abs( scratchDelta.z * axes[ 1 ].x - scratchDelta.y * axes[ 2 ].x );
 
    if( max2 > max1 )
    {
      return false;
    }
        
    max1 = car1.halfExtents.y * absAxes[ 2 ].y + car1.halfExtents.z * absAxes[ 1 ].y;
        
    max1 += car2.halfExtents.x * absAxes[ 0 ].z + car2.halfExtents.z * absAxes[ 0 ].x;
        
    max2 = Math.abs( scratchDelta.z * axes[ 1 ].y - scratchDelta.y * axes[ 2 ].y );
 
    if( max2 > max1 )
    {
      return false;
    }
        
    max1 = car1.halfExtents.y * absAxes[ 2 ].z + car1.halfExtents.z * absAxes[ 1 ].z;
        
    max1 += car2.halfExtents.x * absAxes[ 0 ].y + car2.halfExtents.y * absAxes[ 0 ].x;
        
    max2 = Math.abs( scratchDelta.z * axes[ 1 ].z - scratchDelta.y * axes[ 2 ].z );
 
    if( max2 > max1 )
    {
      return false;
    }
    
    max1 = car1.halfExtents.x * absAxes[ 2 ].x + car1.halfExtents.z * absAxes[ 0 ].x;
    
    max1 += car2.halfExtents.y * absAxes[ 1 ].z + car2.halfExtents.z * absAxes[ 1 ].y;
    
    max2 = Math.abs( scratchDelta.x * axes[ 2 ].x - scratchDelta.z * axes[ 0 ].x );
    
    if( max2 > max1 )
    {
      return false;
    }
    
    max1 = car1.halfExtents.x * absAxes[ 2 ].y + car1.halfExtents.z * absAxes[ 0 ].y;
    
    max1 += car2.halfExtents.x * absAxes[ 1 ].z + car2.halfExtents.z * absAxes[ 1 ].x;
    
    max2 = Math.abs( scratchDelta.x * axes[ 2 ].y - scratchDelta.z * axes[ 0 ].y );
    
    if( max2 > max1 )
    {
      return false;
    }
        
    max1 = car1.halfExtents.x * absAxes[ 2 ].z + car1.halfExtents.z * absAxes[ 0 ].z;
        
    max1 += car2.halfExtents.x * absAxes[ 1 ].y + car2.halfExtents.y * absAxes[ 1 ].x;
        
    max2 = Math.abs( scratchDelta.x * axes[ 2 ].z - scratchDelta.z * axes[ 0 ].z );
 
    if( max2 > max1 )
    {
      return false;
    }
        
    max1 = car1.halfExtents.x * absAxes[ 1 ].x + car1.halfExtents.y * absAxes[ 0 ].x;
        
    max1 += car2.halfExtents.y * absAxes[ 2 ].z + car2.halfExtents.z * absAxes[ 2 ].y;
        
    max2 = Math.abs( scratchDelta.y * axes[ 0 ].x - scratchDelta.x * axes[ 1 ].x );
 
    if( max2 > max1 )
    {
      return false;
    }
        
    max1 = car1.halfExtents.x * absAxes[ 1 ].y + car1.halfExtents.y * absAxes[ 0 ].y;
        
    max1 += car2.halfExtents.x * absAxes[ 2 ].z + car2.halfExtents.z * absAxes[ 2 ].x;
        
    max2 = Math.abs( scratchDelta.y * axes[ 0 ].y - scratchDelta.x * axes[ 1 ].y );
 
    if( max2 > max1 )
    {
      return false;
    }
        
    max1 = car1.halfExtents.x * absAxes[ 1 ].z + car1.halfExtents.y * absAxes[ 0 ].z;
        
    max1 += car2.halfExtents.x * absAxes[ 2 ].y + car2.halfExtents.y * absAxes[ 2 ].x;
        
    max2 = Math.abs( scratchDelta.y * axes[ 0 ].z - scratchDelta.x * axes[ 1 ].z );
 
    if( max2 > max1 )
    {
      return false;
    }
        
    return true;
  }
  
  
  /**
   * Treats each Bearing's direction as a centre and its dot as a radius. It compares the squared
   * distance with the squared radius sum to avoid a square root, and touching counts as overlap.
   * Centres 30 apart with radii 24 and 10 give 900 ≤ 1156, so the result is true.
   */
  public static final boolean spheresOverlap( Bearing sp1, Bearing sp2 )
  {
    float distance = 0.0F;
    
    scratchDelta.setDifference( sp1.direction, sp2.direction );
    
    distance += Vec3.dot( scratchDelta, scratchDelta );
        
    float sumOfRadii = sp1.dot + sp2.dot;
        
    if( distance <= ( sumOfRadii * sumOfRadii ) )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  
  /**
   * Reports reverse motion as 0; forward speed passes through unchanged.
   */
  public final float getSpeed()
  {
    if( !( speed < 0.0F ) )
    {
      return speed;
    }
    
    return 0.0F;
  }
  
  
  /**
   * Drops this car's vectors and matrices, so stepping, placing or resetting needs init again.
   * record and the static scratch data are left alone.
   */
  public final void releaseRefs()
  {
    probes          = null;
    accumForce      = null;
    setup           = null;
    relOffset       = null;
    
    trackPointD     = null;
    trackEdge       = null;
    trackNormal     = null;
    
    worldUp         = null;
    hitNormal       = null;
    pushDir         = null;
    negSurfaceUp    = null;
    bearing         = null;
    surfaceDirection = null;
    
    localVelocity   = null;
    scaledNormal    = null;
    prevPos         = null;
    tmpPos          = null;
    tmpVec          = null;
    resolvedPos     = null;
    contactPoint    = null;
    
    trackPointC     = null;
    trackPointB     = null;
    trackPointA     = null;
    
    forwardAxis     = null;
    rightAxis       = null;
    upAxis          = null;
    
    surfaceUp       = null;
    edgeVector      = null;
    surfaceNormal   = null;
    
    separation      = null;
    rearSphere      = null;
    dragForce       = null;
    engineForce     = null;
    netForce        = null;
    acceleration    = null;
    
    localForce      = null;
    bounceVelocity  = null;
    velocity        = null;
    boxLow          = null;
    boxHigh         = null;
    box             = null;
    frontSphere     = null;
    sideSphere      = null;
    position        = null;
    yawMatrix       = null;
    tmpMatrix       = null;
    matrix          = null;
    transform       = null;
  }

  
  private static void setIdentity( float[] mat )
  {
    mat[ 0 ]  = 1.0F;
    mat[ 1 ]  = 0.0F;
    mat[ 2 ]  = 0.0F;
    mat[ 3 ]  = 0.0F;
        
    mat[ 4 ]  = 0.0F;
    mat[ 5 ]  = 1.0F;
    mat[ 6 ]  = 0.0F;
    mat[ 7 ]  = 0.0F;
        
    mat[ 8 ]  = 0.0F;
    mat[ 9 ]  = 0.0F;
    mat[ 10 ] = 1.0F;
    mat[ 11 ] = 0.0F;
        
    mat[ 12 ] = 0.0F;
    mat[ 13 ] = 0.0F;
    mat[ 14 ] = 0.0F;
    mat[ 15 ] = 1.0F;
  }
  
  
  /**
   * Fills only the three rotation columns; the translation and the bottom row stay as they were.
   */
  private static void writeBasis( Vec3 right, Vec3 up, Vec3 fwd, float[] mat )
  {
    // write the basis vectors into the rotation part of the matrix
    
    mat[0 ] = right.x;
    mat[4 ] = right.y;
    mat[8 ] = right.z;
    
    mat[1 ] = up.x;
    mat[5 ] = up.y;
    mat[9 ] = up.z;
    
    mat[2 ] = fwd.x;
    mat[6 ] = fwd.y;
    mat[10] = fwd.z;
  }
  
  
  /**
   * Copies the matrix columns into the box axes and its translation into the box centre, keeping
   * the box aligned with the car.
   */
  private void writeCarBox( float[] mat )
  {
    // extract rotation matrix and position for the car's box
    
    box.axes[ 0 ].x = mat[ 0 ];
    box.axes[ 0 ].y = mat[ 4 ];
    box.axes[ 0 ].z = mat[ 8 ];
    
    box.axes[ 1 ].x = mat[ 1 ];
    box.axes[ 1 ].y = mat[ 5 ];
    box.axes[ 1 ].z = mat[ 9 ];
    
    box.axes[ 2 ].x = mat[ 2 ];
    box.axes[ 2 ].y = mat[ 6 ];
    box.axes[ 2 ].z = mat[ 10 ];
  
    box.center.x = mat[ 3 ];
    box.center.y = mat[ 7 ];
    box.center.z = mat[ 11 ];
  }
  
  
  /**
   * Refreshes the three axis vectors from matrix; it must run after any rotation of matrix and
   * before those vectors are read.
   */
  private void splitColumns()
  {
    rightAxis.x = matrix[ 0 ];
    rightAxis.y = matrix[ 4 ];
    rightAxis.z = matrix[ 8 ];
        
    upAxis.x = matrix[ 1 ];
    upAxis.y = matrix[ 5 ];
    upAxis.z = matrix[ 9 ];
        
    forwardAxis.x = matrix[ 2 ];
    forwardAxis.y = matrix[ 6 ];
    forwardAxis.z = matrix[ 10 ];
  }
  
  
  private void readPosition()
  {
    position.x = matrix[ 3 ];
    position.y = matrix[ 7 ];
    position.z = matrix[ 11 ];
  }
  
  
  /**
   * Keeps the matrix translation and position equal; transform is not touched until
   * applyTransform.
   */
  private void setPosition( float x, float y, float z )
  {
    matrix[ 3  ] = x;
    matrix[ 7  ] = y;
    matrix[ 11 ] = z;
    
    position.x = x;
    position.y = y;
    position.z = z;
  }
    
    
  private void setBoxCenter( float x, float y, float z )
  {
    box.center.x = x;
    box.center.y = y;
    box.center.z = z;
  }
  

  /**
   * index must be 0 to 11. The box gets x half-extent setup[19], z half-extent setup[18] and zero
   * height; for setup 3 that is 11.5 by 28. Sphere radii are set by reset, not here.
   */
  public final void selectSetup( int index )
  {
    setupIndex = index;
		
    System.arraycopy( setups[ setupIndex ], 0, setup, 0, setup.length );
		
    float halfLength = setup[ 19 ];
    float halfWidth  = setup[ 18 ];
		
    box.halfExtents.x = halfLength;
    box.halfExtents.y = 0.0F;
    box.halfExtents.z = halfWidth;
  }
    
  
  /**
   * Allocates every working object and loads rec.template into transform, matrix and position.
   * trackIndex keeps its default 0, and the four track points hold placeholders until the first
   * simulate or reset points them into the track list.
   */
  public final void init( CarRecord rec )
  {
    record = rec;
        
    carType = record.type;
        
    setupIndex = -1;
    
    // initialize internal variables
        
    transform     = new Transform();
    matrix        = new float[ 16 ];
    yawMatrix     = new float[ 16 ];
    tmpMatrix     = new float[ 16 ];
    
    position      = new Vec3();
    frontSphere   = new Bearing( false );
    sideSphere    = new Bearing( false );
    rearSphere    = new Bearing( false );
    box           = new OrientedBox();
    boxHigh       = new Vec3();
    boxLow        = new Vec3();
    velocity      = new Vec3();
    localVelocity = new Vec3();
    bounceVelocity
                  = new Vec3();
    localForce    = new Vec3();
    acceleration  = new Vec3();
    netForce      = new Vec3();
    dragForce     = new Vec3();
    engineForce   = new Vec3();
    separation    = new Vec3();
    surfaceNormal = new Vec3();
    edgeVector    = new Vec3();
    surfaceUp     = new Vec3();
    
    rightAxis     = new Vec3();
    upAxis        = new Vec3();
    forwardAxis   = new Vec3();
    
    trackPointA   = new Vec3( -1.0F, 1.0F, 2.0F );
    trackPointB   = new Vec3( -1.0F, 1.0F, -1.0F );
    trackPointC   = new Vec3( 2.0F, 1.0F, -1.0F );
    trackPointD   = new Vec3( -1.0F, 1.0F, -1.0F );
        
    contactPoint  = new Vec3();
    resolvedPos   = new Vec3();
    scaledNormal  = new Vec3();
    prevPos       = new Vec3();
    tmpPos        = new Vec3();
    tmpVec        = new Vec3();
    surfaceDirection
                  = new Vec3();
    bearing       = new Bearing();
    negSurfaceUp  = new Vec3();
        
    pushDir       = new Vec3();
    hitNormal     = new Vec3();
    // Fixed +y, used to build the horizontal trackNormal.
    worldUp       = new Vec3( 0.0F, 1.0F, 0.0F );
    trackNormal   = new Vec3();
    trackEdge     = new Vec3();
    relOffset     = new Vec3();
        
    // -1, so the first segment hit re-aligns the car.
    lastTrackIndex = -1;
        
    wheelSpin   = 0.0F;
    steerInput     = 0.0F;
    throttle      = 0.0F;
    brakeForce    = 0.0F;
    speed       = 0.0F;
    gear        = 0;
    rpm         = 0;
    spinRate      = 0.0F;
    trackHeading    = 0.0F;
        
    setIdentity( yawMatrix );
        
    setTransform( rec.template );
    readTransform( matrix );
    readPosition();
    
    // Zero-filled until selectSetup copies a row into it.
    setup = new float[ setups[ 0 ].length ];

    accumForce = new Vec3();
    
    probes = new Vec3[ 4 ];
    probes[ 0 ] = new Vec3();
    probes[ 1 ] = new Vec3();
    probes[ 2 ] = new Vec3();
    probes[ 3 ] = new Vec3();
        
    collided = false;
    active = true;
  }
    
  
  /**
   * Puts the car at (tx, ty, tz) facing yaw degrees from an identity orientation; a yaw of 90
   * becomes π/2 radians. The identity load discards the template's rotation and translation. Only
   * the front sphere, the rear sphere and the box are moved; the side sphere keeps its old centre.
   */
  public final void place( float tx, float ty, float tz, float yaw )
  {
    setTransform( record.template );
    
    transform.setIdentity();
    transform.get( matrix );
    
    setPosition( tx, ty, tz );
        
    float angle = (float) Math.toRadians( yaw );
    
    // yaw returns its shared buffer, so the result is copied into matrix before anything else
    // calls yaw.
    copyArray( matrix, yaw( matrix, angle ) );
        
    applyTransform( matrix );
    readPosition();
    
    frontSphere.set( position.x, position.z );
    rearSphere.set( position.x, position.z );
    
    setBoxCenter( position.x, position.y, position.z );
    writeCarBox( matrix );
  }
  
  
  /**
   * Moves the box and all three probe circles to the translation in mat; the circles use only x
   * and z.
   */
  private void updateProbes( float[] mat )
  {
    writeCarBox( mat );
    
    // update collision probes
    
    frontSphere.set( mat[3 ], mat[ 11 ] );
    sideSphere.set( mat[ 3 ], mat[ 11 ] );
    rearSphere.set( mat[ 3 ], mat[ 11 ] );
  }

    
  /**
   * Shifts the translation in x and z by combining forwardZ and lateralX with the current axes.
   * With right = (1, 0, 0) and forward = (0, 0, 1), dx = forwardZ and dz = lateralX, so (10,
   * -22.5) moves x by 10 and z by -22.5.
   */
  private void applyPush( float[] mat, float forwardZ, float lateralX )
  {
    float dx = lateralX * forwardAxis.x + forwardZ * forwardAxis.z;
    float dz = lateralX * rightAxis.x   + forwardZ * rightAxis.z;
        
    mat[ 3 ]  += dx;
    mat[ 11 ] += dz;
  }
  
  
  private void applyTransform( float[] value )
  {
    transform.set( value );
  }
  
  
  /**
   * Intersects the line through startPt and endPt with the plane of triangle (triA, triB, triC),
   * writes the hit into intersectPt, then tests that point against the three edges. The plane
   * normal is (B − A) × (C − A). Each edge test rejects only points strictly outside, so a point
   * on an edge counts as inside. intersectPt is written even when false is returned.
   */
  public final static boolean pointInTriangle( Vec3 startPt, Vec3 endPt, Vec3 triA, Vec3 triB, Vec3 triC, Vec3 intersectPt )
  {
    boolean slopeNeg;
    float distStart;
    float distEnd;
    
    scratchP1.set( startPt );
    scratchP0.set( endPt );
    
    scratchDelta.setDifference( triB, triA );
    scratchOffset.setDifference( triC, triA );
    
    scratchAxis.setCross(  scratchDelta, scratchOffset  );
    scratchAxis.normalize();
    
    scratchDelta.set( 0.0F, 0.0F, 0.0F );
    scratchDelta.setDifference( startPt, triA );
    
    // Signed distances of both ends from the plane; their ratio places the hit.
    distStart = Vec3.dot( scratchDelta, scratchAxis );
    
    scratchDelta.set( 0.0F, 0.0F, 0.0F );
    scratchDelta.setDifference( endPt, triA );
    
    distEnd = Vec3.dot( scratchDelta, scratchAxis );
    
    scratchP0.multiply( distStart );
    scratchP1.multiply( distEnd );
    
    // intersectPt = (end·dStart − start·dEnd) / (dStart − dEnd), the point where the signed
    // distance is zero. With dStart = 1000 and dEnd = −1000 it is the midpoint. The line is
    // unbounded, so ends on the same side of the plane still produce a point.
    intersectPt.setDifference( scratchP0, scratchP1 );
    intersectPt.divide( distStart - distEnd );
    
    scratchDelta.set( 0.0F, 0.0F, 0.0F );
    scratchOffset.set( 0.0F, 0.0F, 0.0F );
    scratchCross.set( 0.0F, 0.0F, 0.0F );
    
    scratchDelta.setDifference( intersectPt, triA );
    scratchOffset.setDifference( triC, triA );
    scratchCross.setCross( scratchOffset, scratchAxis );
    
    // For edge A→C, (C − A) × n points into the triangle for this winding, so a negative dot means
    // the point is outside.
    slopeNeg = Vec3.dot( scratchDelta, scratchCross ) < 0.0F;
    
    if( slopeNeg )
    {
      return false;
    }
    
    scratchDelta.set( 0.0F, 0.0F, 0.0F );
    scratchOffset.set( 0.0F, 0.0F, 0.0F );
    scratchCross.set( 0.0F, 0.0F, 0.0F );
    
    scratchDelta.setDifference( intersectPt, triC );
    scratchOffset.setDifference( triB, triC );
    scratchCross.setCross( scratchOffset, scratchAxis );
    
    slopeNeg = Vec3.dot( scratchDelta, scratchCross ) < 0.0F;
    
    if( slopeNeg )
    {
      return false;  
    }
    
    scratchDelta.set( 0.0F, 0.0F, 0.0F );
    scratchOffset.set( 0.0F, 0.0F, 0.0F );
    scratchCross.set( 0.0F, 0.0F, 0.0F );
    
    scratchDelta.setDifference( intersectPt, triB );
    scratchOffset.setDifference( triA, triB );
    scratchCross.setCross( scratchOffset, scratchAxis );
    
    slopeNeg = Vec3.dot( scratchDelta, scratchCross ) < 0.0F;
    
    if( slopeNeg )
    {
      return false;
    }
    
    return true;
  }
  
  
  /**
   * Returns the angle whose tangent is x / y, measured from +y towards +x, in (−π, π]; x comes
   * first as the numerator. Both zero gives 0, and y = 0 gives ±π/2 by the sign of x. Example x =
   * 1, y = −1: π − atan(1) = 3π/4.
   */
  public static double atan2( double x, double y )
  {
    if( x == 0.0D && y == 0.0D )
    {
      return 0.0D;
    }
     
    if( y > 0.0D )
    {
      return atan( x / y );
    }
    else if( y < 0.0D )
    {
      if( x < 0.0D )
      {
        return -( Math.PI - atan( x / y ) );
      }
      else
      {
        return Math.PI - atan( -x / y );
      }
    }
    else
    {
      if( x < 0.0D )
      {
        return -1.5707963267948966D;
      }
      else
      {
        return 1.5707963267948966D;
      }
    }
  }
  
  
  /**
   * For |x| < 1 it forms asin(x) as atan(x / √(1 − x²)) and returns π/2 minus it, giving 0 to π; x
   * = 0.5 gives π/2 − π/6 = π/3. The ends map to π at −1 and to 0 at 1, and input outside [−1, 1]
   * yields NaN.
   */
  public static double acos( double x )
  {
    double n = Double.NaN;
    
    if( x < -1.0D || x > 1.0D )
    {
      n = Double.NaN;
    }
    else if( x == -1.0D )
    {
      n = -1.5707963267948966D;
    }
    else if( x == 1.0D )
    {
      n = 1.5707963267948966D;
    }
    else
    {
      n = atan( x / Math.sqrt( 1.0D - x * x ) );
    }
    
    if( n == Double.NaN )
    {
      return n;
    }
    
    return 1.5707963267948966D - n;
  }
  
  
  /**
   * Reduces the argument before a rational fit. The sign is split off, values above 1 use atan(y)
   * = π/2 − atan(1/y), and each loop pass replaces y with (y√3 − 1)/(y + √3), the tangent of the
   * angle less π/6, counting passes in norm. One π/6 is added back per pass. Example atan(1): two
   * passes give about −0.268, the fit returns about −0.2618, and adding 2·π/6 gives 0.7854.
   */
  public static double atan( double y )
  {
    boolean invert = false;
    boolean neg    = false;
    
    int norm = 0;
    
    if( y < 0.0D )
    {
      y = -y;
      neg = true;
    }
     
    if( y > 1.0D )
    {
      y = 1.0D / y;
      invert = true;
    }
    
    while( y > 0.2617993877991494D )
    {
      ++norm;
       
      y = ( y * 1.7320508075688772D - 1.0D ) * ( 1.0D / ( y + 1.7320508075688772D ) );
    }

    double z2 = y * y;
    
    // rational approximation on the reduced range
    
    y *= 0.55913709D / ( z2 + 1.4087812D ) + 0.60310579D - z2 * 0.05160454D;
    
    while( norm > 0 )
    {
      y += 0.5235987755982988D;
      
      --norm;
    }
    
    if( invert )
    {
      y = 1.5707963267948966D - y;
    }
    
    if( neg )
    {
      return -y;
    }
    
    return y;
  }
  

  /**
   * Keeps the car on one side of a boundary plane given as sphere.direction (the normal) and
   * sphere.dot (the offset). It starts from a point 2 × setup[18] from the car against the normal
   * and steps it along the normal until it is not behind pos. It then finds where this pass's
   * displacement (velocity × 10 × deltaTime, the scale integrateForces moves by) meets the plane.
   * A crossing at t in [−1, 1] moves the car, damps velocity by 10% and shifts steering by 0.02:
   * down for side ≤ 0, up otherwise.
   */
  private boolean resolveCollision( Vec3 pos, Bearing sphere, int side, float deltaTime )
  {
    boolean     contact;
    float     t, e;
    
    prevPos.set( velocity );
    prevPos.multiply( 10.0F * deltaTime );
    
    tmpPos.set( sphere.direction );
    
    tmpPos.multiply( -1.0F );
    tmpPos.multiply( setup[ 18 ] * 2.0F );
    
    tmpPos.add( position );
    
    tmpVec.setDifference( tmpPos, pos );
    
    // e is the signed distance of the test point from pos along the normal; the loop ends once e
    // is non-negative, adding the normal once per pass.
    e = Vec3.dot( tmpVec, sphere.direction );
    
    // bump car outside track if it intersects
    
    while( e < 0.0F )
    {
      tmpPos.add( sphere.direction );
      
      tmpVec.setDifference( tmpPos, pos );
            
      e = Vec3.dot( tmpVec, sphere.direction );
      
      // collision sound
          
      if( carType == 7 && SceneRenderer.phase == 1 )
      {
        // Each pass of the loop adds 2 damage to the player car (type 7) in phase 1 and, when
        // option 0 is 1, plays sound 2.
        SceneRenderer.memoryGame.damage += 2;
            
        if( SceneRenderer.options[ 0 ] == 1 )
        {
          SceneRenderer.soundPlayer.play( 2, 100, 1 );
        }
      }
    }
    
    prevPos.add( tmpPos );
    
    scratchDelta.setDifference( prevPos, tmpPos );
    
    // t solves direction · (tmpPos + t·delta) = dot. A displacement parallel to the plane, or zero
    // velocity, makes the divisor 0; the resulting infinite or NaN t fails the range test, so
    // there is no contact.
    t = ( sphere.dot - Vec3.dot( sphere.direction, tmpPos ) ) / Vec3.dot( sphere.direction, scratchDelta );
    
    if( ( t >= -1.0F ) && ( t <= 1.0F ) )
    {
      contact = true;
      
      scratchDelta.multiply( t );
      contactPoint.setSum( tmpPos, scratchDelta );
    }
    else
    {
      contact = false;
    }
    
    if( contact )
    {
      scaledNormal.set( sphere.direction );
      
      // With setup[18] = 24 the car ends 1.5 + 48 = 49.5 units from the crossing point along the
      // normal; its y is left alone.
      e = 1.5F + setup[ 18 ] * 2.0F;
      
      scaledNormal.multiply( e );
      
      resolvedPos.setSum( contactPoint, scaledNormal );
      
      position.x = resolvedPos.x;
      position.z = resolvedPos.z;
      
      matrix[3 ] = position.x;
      matrix[ 11 ] = position.z;
      
      velocity.multiply( 0.9F );
      
      if( side <= 0 )
      {
        steerInput = steerInput - 0.02F;
      }
      else
      {
        steerInput = steerInput + 0.02F;
      }
      
      collided = true;
      return true;
    }
    else
    {
      collided = false;
      return false;
    }
  }
  
  
  /**
   * Pushes this car out of any other car's box and exchanges their velocity along the line between
   * them. It then walks trackIndex until the vertical line through the car hits the current quad,
   * setting height and, on a new segment, orientation. Finally it checks both side planes of the
   * segment with resolveCollision.
   */
  private void simulate( float deltaTime )
  {
    boolean hit = false;
    int done;
    
    updateProbes( matrix );
    
    // Other cars are looked up by slot, and the slot equal to carType is treated as this car and
    // skipped.
    for( int other = ActorLayer.actorCount - 1; other >= 0; other-- )
    {
      if( other == carType )
      {
        continue;
      }
      
      Car c = SceneRenderer.actorLayer.getCar( other );
      
      // Only the player car (type 7) sets other cars' active flag: true when the other car is
      // ahead along forwardAxis and the two side spheres overlap.
      if( carType == 7 )
      {
        relOffset.setDifference( c.position, position );
            
        c.active =
          ( Vec3.dot( forwardAxis, relOffset ) > 0.0F ) &&
          spheresOverlap( sideSphere, c.sideSphere );
      }
      
      if( overlaps( box, c.box ) )
      {
        separation.setDifference( c.position, position );
        
        separation.normalize();
        
        // Backs this car off by one separation length per pass until the boxes part; the other car
        // stays put. The loop does not run while the latest wall check reported contact, and each
        // pass charges the player 1 damage in phase 1.
        while( overlaps( box, c.box ) && !collided )
        {
          if( carType == 7 && SceneRenderer.phase == 1 )
          {
            SceneRenderer.memoryGame.damage ++;
            
            if( SceneRenderer.options[ 0 ] == 1 )
            {
              SceneRenderer.soundPlayer.play( 2, 100, 1 );
            }
          }
          
          position.x -= separation.x;
          position.y -= separation.y;
          position.z -= separation.z;
          
          setBoxCenter( position.x, position.y, position.z );
        }
        
        matrix[ 3 ] = position.x;
        matrix[ 7 ] = position.y;
        matrix[ 11] = position.z;
        
        // d is the closing speed along separation. Moving that much velocity from this car to the
        // other exchanges their components along that line, as for equal masses. If this car moves
        // at 10 along separation and the other is still, this one stops and the other takes 10.
        // Vertical velocity is dropped on both cars.
        float d = Vec3.dot( velocity, separation ) - Vec3.dot( c.velocity, separation );
        
        separation.multiply( d );
        
        bounceVelocity.setDifference( velocity, separation );
        
        c.bounceVelocity.setSum( c.velocity, separation );
        
        bounceVelocity.y = 0.0F;
        
        c.bounceVelocity.y = 0.0F;
        
        c.velocity.set( c.bounceVelocity );
        
        velocity.set( bounceVelocity );
      }
    }
    do
    {
      // Reloads matrix from transform, so the translation written just above survives only through
      // position, which integrateForces copies back into entries 3 and 11.
      readTransform( matrix );
      
      splitColumns();
      
      // A vertical segment 2000 units long through the car, used as the line for the quad tests.
      boxHigh.set( position );
      boxLow.set( position );
      
      boxHigh.y += 1000.0F;
      boxLow.y -= 1000.0F;
      
      // The quad is points i to i + 3, tried as triangles (A, B, C) and (C, B, D); trackIndex + 3
      // must stay inside the list.
      trackPointA = SceneRenderer.trackBuilder.vec3List[ trackIndex ];
      trackPointB = SceneRenderer.trackBuilder.vec3List[ trackIndex + 1 ];
      trackPointC = SceneRenderer.trackBuilder.vec3List[ trackIndex + 2 ];
      trackPointD = SceneRenderer.trackBuilder.vec3List[ trackIndex + 3 ];
      
      trackEdge.setDifference( trackPointA, trackPointB );
      trackNormal.setCross( trackEdge, worldUp );
      
      relOffset.setDifference( position, trackPointA );
      
      hit = pointInTriangle( boxHigh, boxLow, trackPointA, trackPointB, trackPointC, hitNormal );
      
      if( !hit )
      {
        hit = pointInTriangle( boxHigh, boxLow, trackPointC, trackPointB, trackPointD, hitNormal );
      }
      
      if( hit )
      {
        // Car height follows the track surface under it.
        matrix[ 7 ] = hitNormal.y;
        
        // Orientation is rebuilt only on entering a new segment. The basis comes from the quad's
        // normal, the edge A→C and their cross product, then yaw restores the car's previous
        // heading relative to that edge.
        if( lastTrackIndex != trackIndex )
        {
          lastTrackIndex = trackIndex;
          
          Vec3 a = trackPointA;
          Vec3 b = trackPointB;
          Vec3 c = trackPointC;
          
          float ab_x, ab_y, ab_z;
          float ac_x, ac_y, ac_z;
          
          Vec3 ab = new Vec3();
          Vec3 ac = new Vec3();
          
          ab_x = b.x - a.x;
          ab_y = b.y - a.y;
          ab_z = b.z - a.z;
          
          ac_x = c.x - a.x;
		  ac_y = c.y - a.y;
		  ac_z = c.z - a.z;

          ab.x = ab_x;
          ab.y = ab_y;
          ab.z = ab_z;
          
          ac.x = ac_x;
          ac.y = ac_y;
          ac.z = ac_z;
          
          surfaceNormal.setCross( ab, ac );
          
          surfaceNormal.normalize();
          
          ab.set( 0.0F, 0.0F, 0.0F );
          ac.set( 0.0F, 0.0F, 0.0F );
          
          edgeVector.setDifference( c, a );
          edgeVector.normalize();
          
          surfaceUp.setCross( surfaceNormal, edgeVector );
          
          writeBasis( surfaceUp, surfaceNormal, edgeVector, matrix );
          
          // forwardAxis still holds the axis from before writeBasis. The dot is clamped because
          // rounding can push it past ±1, where acos gives NaN. The y of the cross product then
          // selects θ or 2π − θ; a forward axis parallel to the edge gives dot 1, cross y 0 and 2π
          // − 0, a full turn.
          surfaceDirection.setCross( forwardAxis, edgeVector );
          
          surfaceDirection.normalize();
          
          float value = Vec3.dot( forwardAxis, edgeVector );
          
          if( value > 1.0F )
          {
            value = 1.0F;
          }
          else if( value < -1.0F )
          {
            value = -1.0F;
          }
          
          if( surfaceDirection.y < 0.0F )
          {
            trackHeading = (float) acos( value );
          }
          else
          {
            trackHeading = 6.2831855F - (float) acos( value );
          }
          
          copyArray( matrix, yaw( matrix, trackHeading ) );
        }
      }
      else
      {
        // Both triangles missed: dist > 0 moves the search on by one segment and repeats.
        // Otherwise the car counts as off the track, and the search steps back once and stops for
        // this pass.
        float dist = Vec3.dot( relOffset, trackNormal );
        
        int length;
        int back;
        
        if( trackIndex != SceneRenderer.trackBuilder.vec3List.length - 4 )
        {
          if( dist > 0.0F )
          {
            done = 0;
            
            offTrackTime = 0.0F;
            
            trackIndex += 2;
            
            continue;
          }
          
          // 0 means no timing is running, so the first miss stamps the current animationTime.
          if( offTrackTime == 0.0F )
          {
            offTrackTime = SceneRenderer.animationTime;
          }
          
          // stuck?
    
          if( SceneRenderer.animationTime - offTrackTime > 5500.0F )
          {
            // After more than 5500 animationTime units of misses the car is moved back onto the
            // track, the camera's followPoint receives trackNormal and the timer restarts.
            recover();
            
            SceneRenderer.scene.camera.followPoint( trackNormal );
            
            offTrackTime = 0.0F;
          }
          
          // Stepping back from index 0 wraps to length − 4, the last segment; otherwise it moves
          // back two points. With 40 points, 0 goes to 36 and 10 goes to 8.
          if( trackIndex == 0 )
          {
            length = SceneRenderer.trackBuilder.vec3List.length;
            back = 4;
          }
          else
          {
            back = 2;
            length = trackIndex;
          }
        }
        else
        {
          // On the last segment, moving past it wraps trackIndex to 0 and records a lap for
          // record.type instead of advancing.
          if( dist > 0.0F )
          {
            offTrackTime = 0.0F;
            
            // completed the lap - update hud
            
            trackIndex = 0;
            
            SceneRenderer.memoryGame.recordLap( record.type );
            
            done = 0;
            
            continue;
          }
          
          if( offTrackTime == 0.0F )
          {
            offTrackTime = SceneRenderer.animationTime;
          }
          
          // stuck?
          
          if( SceneRenderer.animationTime - offTrackTime > 5500.0F )
          {
            recover();
            
            SceneRenderer.scene.camera.followPoint( trackNormal );
            
            offTrackTime = 0.0F;
          }
          
          if( trackIndex == 0 )
          {
            length = SceneRenderer.trackBuilder.vec3List.length;
            back = 4;
          }
          else
          {
            back = 2;
            length = trackIndex;
          }
        }
        
        // step back one segment, wrapping to the last one
        
        trackIndex = length - back;
      }
      
      // Reached after a hit or a backward step; only forward moves set done to 0 and repeat the
      // search.
      done = 1;
    }
    while( done == 0 );
    
    accumForce.set( 0.0F, 0.0F, 0.0F );
    
    // bearing is built from C with −surfaceUp and then from B with surfaceUp, one plane per side
    // of the segment; resolveCollision reads its direction as the normal and its dot as the
    // offset.
    negSurfaceUp.set( surfaceUp );
    negSurfaceUp.multiply( -1.0F );
    
    bearing.compute( trackPointC, negSurfaceUp );
    
    resolveCollision( trackPointA, bearing, -1, deltaTime );
    
    bearing.compute( trackPointB, surfaceUp );
    
    resolveCollision( trackPointB, bearing, 1, deltaTime );
  }

  
  /**
   * Clears motion, gear and steering state and sizes the probe spheres from setup[18], so
   * selectSetup must have run. It then finds the segment under the car by starting at the last one
   * and stepping back two points at a time. The search does not wrap, so the car's position must
   * lie over some quad of the track.
   */
  public final void reset()
  {
    throttle = 0.0F;
    steerInput = 0.0F;
    brakeForce = 0.0F;
    wheelSpin = 0.0F;
    steerInput = 0.0F;
    throttle = 0.0F;
    brakeForce = 0.0F;
    speed = 0.0F;
    gear = 0;
    rpm = 0;
    spinRate = 0.0F;
    trackHeading = 0.0F;
    lastTrackIndex = -1;
    velocity.set( 0.0F, 0.0F, 0.0F );
    localVelocity.set( 0.0F, 0.0F, 0.0F );
    acceleration.set( 0.0F, 0.0F, 0.0F );
    localForce.set( 0.0F, 0.0F, 0.0F );
    bounceVelocity.set( 0.0F, 0.0F, 0.0F );
    prevPos.set( 0.0F, 0.0F, 0.0F );
    engineForce.set( 0.0F, 0.0F, 0.0F );
    netForce.set( 0.0F, 0.0F, 0.0F );
    dragForce.set( 0.0F, 0.0F, 0.0F );
    trackIndex = SceneRenderer.trackBuilder.vec3List.length - 4;
    active = true;
    setIdentity( yawMatrix );
    driveForce = 0.0F;
    frontSphere.dot = setup[ 18 ];
    // With setup[18] = 24 the rear radius is 96. Two cars' side spheres overlap when their centres
    // are within 1000 units.
    rearSphere.dot = setup[ 18 ] * 4.0F;
    sideSphere.dot = 500.0F;
    updateProbes( matrix );
    
    boolean hit = false;
    
    while( !hit )
    {
      boxHigh.set( position );
      boxLow.set( position );
      
      boxHigh.y += 1000.0F;
      boxLow.y -= 1000.0F;
      
      trackPointA = SceneRenderer.trackBuilder.vec3List[ trackIndex ];
      trackPointB = SceneRenderer.trackBuilder.vec3List[ trackIndex + 1 ];
      trackPointC = SceneRenderer.trackBuilder.vec3List[ trackIndex + 2 ];
      trackPointD = SceneRenderer.trackBuilder.vec3List[ trackIndex + 3 ];
      
      hit = pointInTriangle( boxHigh, boxLow, trackPointA, trackPointB, trackPointC, hitNormal );
      
      if( !hit )
      {
        hit = pointInTriangle( boxHigh, boxLow, trackPointC, trackPointB, trackPointD, hitNormal );
      }
      
      if( !hit )
      {
        trackIndex -= 2;
      }
    }
  }
  
  
  /**
   * Works in the car's own frame. Velocity is split into a forward part (x) and a lateral part (z)
   * by the heading, and drive, brake and drag give an acceleration that is turned back into world
   * x and z before velocity and then position are advanced. It then yaws the car by an angle from
   * speed and steering, and updates rpm, gear, torque and driveForce for the next call.
   */
  private void integrateForces( float step )
  {
    splitColumns();
    
    float angle = (float) atan2( forwardAxis.x, forwardAxis.z );
    
    heading = angle;
    
    float si = (float) Math.sin( heading );
    
    float co = (float) Math.cos( heading );
    
    float c = co;
    
    // Forward is (sin h, cos h) in x and z, so localVelocity.x is the forward component and z is
    // the component along (cos h, −sin h).
    localVelocity.x = c * velocity.z + si * velocity.x;
    localVelocity.z = -si * velocity.z + c * velocity.x;
    
    engineForce.x = driveForce;
    
    // The brake acts only while the car is not moving backwards.
    if( localVelocity.x >= 0.0F )
    {
      engineForce.x -= brakeForce;
    }
    
    float r0 = setup[ 15 ];
    float r1 = setup[ 11 ];
    
    // Linear plus quadratic drag. With setup 0 and a forward speed of 10, drag = −(30·10 +
    // 0.387·100) = −338.7, which over mass 800 gives −0.42.
    dragForce.x = -( r0 * localVelocity.x + r1 * localVelocity.x * Math.abs( localVelocity.x ) );
    dragForce.z = -( setup[ 16 ] * localVelocity.z + setup[ 11 ] * localVelocity.z * Math.abs( localVelocity.z ) );
        
    netForce.x = engineForce.x + dragForce.x;
    netForce.z = engineForce.z + dragForce.z;
        
    float mass = setup[ 14 ];
        
    acceleration.x = netForce.x / mass;
    acceleration.z = netForce.z / mass;
        
    // This is the acceleration turned back into world axes, the inverse of the rotation above.
    localForce.x = c * acceleration.z + si * acceleration.x;
    localForce.z = -si * acceleration.z + c * acceleration.x;
    
    velocity.x += step * localForce.x;
    velocity.z += step * localForce.z;
    
    // Tiny components are zeroed so a stopped car stays exactly still.
    if( velocity.x > -0.0001F && velocity.x < 0.0001F )
    {
      velocity.x = 0.0F;
    }
        
    if( velocity.z > -0.0001F && velocity.z < 0.0001F )
    {
      velocity.z = 0.0F;
    }
        
    // Positions move 10 units per unit of velocity per time step.
    position.x += step * velocity.x * 10.0F;
    position.z += step * velocity.z * 10.0F;

    int s = 1;
    
    float cl = velocity.length();
    
    if( localVelocity.x < 0.0F )
    {
      s = -1;
    }
    
    // speed is the full velocity length, negative when the forward component is negative.
    speed = cl * s;
    
    matrix[ 3 ] = position.x;
    matrix[ 11 ] = position.z;
    
    // steerFactor = setup[12] / sin(steer); zero steering makes it infinite, so wheelSpin is 0 and
    // no turn is applied. Example: setup[12] = 3 and steer 0.1 with spinRate 0 give about 30.05,
    // and then speed 20 with step 0.05 gives wheelSpin ≈ 0.033 rad.
    float steerFactor = (float)( setup[ 12 ] / Math.sin( steerInput + spinRate ) );
    
    // spinRate decays by 10% per call and snaps to 0 below 0.01.
    spinRate *= 0.9F;
    
    if( spinRate > -0.01F && spinRate < 0.01F )
    {
      spinRate = 0.0F;
    }
    
    wheelSpin = ( step * speed ) / steerFactor;
    
    // Magnitudes below 1e-9 are raised to 1e-9 with their sign kept.
    if( wheelSpin > -0.000000001F && wheelSpin < 0.0F )
    {
      wheelSpin = -0.000000001F;
    }
    else if( wheelSpin < 0.000000001F && wheelSpin > 0.0F )
    {
      wheelSpin = 0.000000001F;
    }
    
    // The rotation is bracketed by opposite pushes. The axes are re-read after the yaw, so the
    // second push does not cancel the first, and the car pivots about an offset point rather than
    // its origin; the signs of the offsets follow the turn direction.
    if( Math.abs( wheelSpin ) > 0.0F )
    {
      if( wheelSpin <= 0.0F )
      {
        applyPush( matrix, -10.0F, -22.5F );
      }
      else
      {
        applyPush( matrix, 10.0F, -22.5F );
      }
            
      if( localVelocity.x <= 0.0F )
      {
        
      }
            
      copyArray( matrix, yaw( matrix, wheelSpin ) );
      
      splitColumns();
      
      if( wheelSpin <= 0.0F )
      {
        applyPush( matrix, 10.0F, 22.5F );
      }
      else
      {
        applyPush( matrix, -10.0F, 22.5F );          
      }
    }
    
    // Publishes the matrix, including any recover or wall changes made earlier in the pass.
    applyTransform( matrix );
    readPosition();
        
    Vec3 apex = trackPointA;
    
    Vec3 endPt = trackPointC;
    
    float secant, distSq;
    
    scratchDelta.setDifference( endPt, apex );
    
    scratchOffset.setDifference( position, apex );
    
    scratchCross.setDifference( position, endPt );
    
    secant = Vec3.dot( scratchOffset, scratchDelta );
    
    if( secant <= 0.0F )
    {
      distSq = Vec3.dot( scratchOffset, scratchOffset );
    }
    else if( secant >= Vec3.dot( scratchDelta, scratchDelta ) )
    {
      distSq = Vec3.dot( scratchCross, scratchCross );
    }
    else
    {
      distSq = Vec3.dot( scratchOffset, scratchOffset );
    }
        
    // Reverse speed is floored at −5 before rpm and gear use it.
    if( speed < -5.0F )
    {
      speed = -5.0F;
    }
    
    float s0 = speed / setup[ 13 ];
    
    // rpm = speed / setup[13] × ratio × 60 × setup[10] / 2π, using the gear from the previous
    // call. With speed 20, setup[13] = 0.5, gear 1 (ratio 3.5) and setup[10] = 3.6, it is 40 × 3.5
    // × 60 × 3.6 / 6.283 ≈ 4812.
    rpm = (int)( ( s0 * setup[ 3 + gear ] * 60.0F * setup[ 10 ] ) / 6.2831855F );
    
    if( rpm < -4000 )
    {
      rpm = -4000;
    }
    
    // Gears change at fixed fractions of setup[17], compared with speed × 2.2. For setup 0, k =
    // 1.46 and gear 2 covers 29.2 to 73, so speed 20 (44) is gear 2. Values on a boundary, values
    // above k × 100 and speed 0 leave the gear unchanged.
    float k = setup[ 17 ] / 100.0F;
    
    float torqueTable = speed * 2.2F;
    
    if( speed > 0.0F && torqueTable < k * 20.0F )
    {
      gear = 1;
    }
    else if( torqueTable > k * 20.0F && torqueTable < k * 50.0F )
    {
      gear = 2;
    }
    else if( torqueTable > k * 50.0F && torqueTable < k * 60.0F )
    {
      gear = 3;
    }
    else if( torqueTable > k * 60.0F && torqueTable < k * 80F )
    {
      gear = 4;
    }
    else if( torqueTable > k * 80.0F && torqueTable < k * 95.0F )
    {
      gear = 5;
    }
    else if( torqueTable > k * 95.0F && torqueTable < k * 100.0F )
    {
      gear = 6;
    }
    else if( speed < 0.0F )
    {
      // gear −1 reads setup[2] as its ratio.
      gear = -1;
    }
    
    int rpmNow = rpm;
    int zeroRpm = 20000;
    
    if( speed < -5.0F )
    {
      torque = 0.0F;
    }
    else
    {
      // Below the setup[17] figure, torque falls linearly with rpm as 0.1 × (21000 − rpm), about
      // 1619 at 4812 rpm; above it the engine gives nothing.
      if( speed * 2.2F < setup[ 17 ] )
      {
        torque = 100 * ( 1000 - ( rpmNow - zeroRpm ) ) * 0.001F;
      }
      else
      {
        torque = 0.0F;
      }
    }
    
    engineTorque = torque * throttle * setup[ 0 ];
    
    // Stored for the next call's engine force, scaled by throttle, setup[0] and the current ratio.
    driveForce = engineTorque * setup[ 3 + gear ] * setup[ 10 ];
  }
    
  
  /**
   * Stops the car, picks a spot halfway between A and B moved 10 units along edgeVector, and
   * centres the rear sphere there. Only an inactive car or the player car is moved, and only if
   * the rear sphere at that spot overlaps no other car's front sphere. The car is then aligned
   * with the segment, facing edgeVector, and offTrack is set. The new matrix reaches transform
   * when integrateForces next calls applyTransform.
   */
  private void recover()
  {
    throttle = 0.0F;
        
    velocity.set( 0.0F, 0.0F, 0.0F );
    
    // midpoint of the segment start, moved along the track edge
    
    pushDir.setDifference( trackPointB, trackPointA );
        
    pushDir.divide( 2.0F );
        
    pushDir.x += edgeVector.x * 10.0F;
    pushDir.y += edgeVector.y * 10.0F;
    pushDir.z += edgeVector.z * 10.0F;
    
    pushDir.add( trackPointA );
        
    rearSphere.set( pushDir.x, pushDir.z );
        
    if( !active || carType == 7 )
    {
      for( int i = ActorLayer.actorCount - 1; i >= 0; i-- )
      {
        if( i == carType )
        {
          continue;
        }
        
        Car c = SceneRenderer.actorLayer.getCar( i );
        
        // A blocked spot leaves the car stopped where it is until a later recovery.
        if( spheresOverlap( rearSphere, c.frontSphere ) )
        {
          return;
        }
      }
      
      // the spot is clear of every other car
      
      setPosition( pushDir.x, pushDir.y, pushDir.z );
      
      writeBasis( surfaceUp, surfaceNormal, edgeVector, matrix );
      
      offTrack = true;
    }
  }
}
