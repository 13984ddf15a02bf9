/*
 * Builds the 3D track for the M3G scene from packed float resources. build reads the centre-line
 * control points, two lane curves, marker placements and speed tables, samples the centre line
 * with Catmull-Rom splines, and derives edge and outer points into tPath before recentring it into
 * short coordinates; it must run first and returns the segment count or -1. buildSegments then
 * turns tPath into textured triangle strips a few segments at a time, adding one group per segment
 * to pathGroup, and applyAppearances swaps each marker placeholder for its loaded model.
 * deleteTrack detaches pathGroup from the world and drops the built data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TrackBuilder {
	/**
	 * Resource ids of marker models, indexed by the zero-based user ID each placeholder receives
	 * in build; applyAppearances duplicates the group stored under the id.
	 */
	public static long barrierIds[] = {
		573140664686255L,	//	0
		575876559777328L,	//	1
		577203705595313L,	//	2
		578530851413298L,	//	3
		0L,	//	4
		579961077369908L,	//	5
		582194461287349L,	//	6
		583916744096566L,	//	7
		585450048344759L,	//	8
		0L,	//	9
		587090747092814L,	//	10
		589190987024079L,	//	11
		590595442253392L,	//	12
		592927610418641L,	//	13
		594624123424082L,	//	14
		596462370350291L,	//	15
		599090891258964L,	//	16
		600834648904661L,	//	17
		0L,	//	18
		602183289876588L,	//	19
		0L,	//	20
		604180451516270L,	//	21
		607985793464047L,	//	22
		609411723529840L,	//	23
		610846243530225L,	//	24
		612280763530610L,	//	25
		614024521176307L,	//	26
		616141940976756L,	//	27
		0L,	//	28
		0L,	//	29
		618298036723852L,	//	30
		0L,	//	31
		0L,	//	32
		0L,	//	33
		622219345559184L,	//	34
		0L,	//	35
		0L,	//	36
		625573717787923L,	//	37
		0L,	//	38
		0L,	//	39
		0L,	//	40
		627712634589356L,	//	41
		0L,	//	42
		629263119630254L,	//	43
		0L,	//	44
		0L,	//	45
		0L,	//	46
		0L,	//	47
		630590269142323L,	//	48
		0L,	//	49
		634043444089290L,	//	50
		0L,	//	51
	};

	// the first character holds the entry count, the rest one entry each ('c' or 'd')
	public static int barrierKinds[] = new int[ (int) "4cccdccccdcdcccccccccccdddcccccdcdccccccccdcccccccccc".charAt(0) ];
	static {
		// j runs one ahead of i, so entry i holds the character code at string position i + 1; the
		// array length is the code of the first character, because the cast yields the code, not
		// the digit.
		for ( int i = 0, j = 1; i < barrierKinds.length; ++i, ++j )
			barrierKinds[ i ] = (int) "4cccdccccdcdcccccccccccdddcccccdcdccccccccdcccccccccc".charAt( j );
	}

	// number of segments still to be built
	public final int trackCount() {
		// For example, with 20 segments and segIndex 7, 13 remain; it reaches 0 once buildSegments
		// has built them all, and is also 0 before any build.
		return this.trackCount - this.segIndex;
	}

	public TrackBuilder() {
	}

	/**
	 * The null check lets this run twice or before any build. loadTrackId is kept, but getGroup
	 * still returns null because pathGroup is cleared.
	 */
	public final void deleteTrack() {
		if ( this.pathGroup != null ) {
			SceneRenderer.world.removeChild( this.pathGroup );
			this.pathGroup = null;
		}
		this.segGroups = null;
		this.segPathMeshes0 = null;
		this.segPathMeshes1 = null;
		this.segPathMeshes2 = null;
		this.vec3List = null;
		this.previewMesh = null;
		this.markerRoot = null;
		for ( int i = 0; i < 2; i++ )
			this.tempPaths[ i ] = null;
	}

	// Builds up to count further segments of the track mesh and adds them to the path group.
	public final void buildSegments( int count ) {
		// Clamping lets callers pass any count: with segIndex 18, count 5 and 20 segments, to is
		// 20 and only two segments are built.
		int to = ( this.segIndex + count ) < this.trackCount ?
			 ( this.segIndex + count ) : this.trackCount;
		while ( this.segIndex < to ) {
			// Taken before the tail swap below, so the last segment starts at (trackCount - 1) *
			// segSize; with segSize 180 and 20 segments it starts at 3420 and its 240 floats end
			// exactly at pathPlanarLo, 3660.
			int ix = this.segIndex * this.segSize;
			// the last segment also takes the remaining points
			if ( this.segIndex == this.trackCount - 1 ) {
				this.vertexCount = this.tailVertexCount;
				this.segSize = this.tailSegSize;
			}
			int size = this.segSize;
			int planar = this.pathPlanarLo;
			float scale = this.trackScale;

			// Each array holds size / 3 + 2 points: this segment's left/right pairs plus one extra
			// pair (six shorts) from the next segment so strips join. path is left/right edge, loB
			// outer-left/left, hiT right/outer-right, back and loT the walls at the outer points.
			short[] path = this.pathSegs[ this.segIndex ] = new short[ size + 6 ];
			short[] loB = this.segPthLoB[ this.segIndex ] = new short[ size + 6 ];
			short[] hiT = this.segPthHiT[ this.segIndex ] = new short[ size + 6 ];
			short[] back = this.segPthBack[ this.segIndex ] = new short[ size + 6 ];
			short[] loT = this.segPthLoT[ this.segIndex ] = new short[ size + 6 ];

			if ( this.segIndex >= ( this.trackCount - 1 ) ) {
				// close the loop with the first points of segment 0
				for ( int k = 0; k < 6; k++ ) {
					path[ size + k ] = this.pathSegs[ 0 ][ k ];
					loB[ size + k ] = this.segPthLoB[ 0 ][ k ];
					hiT[ size + k ] = this.segPthHiT[ 0 ][ k ];
					back[ size + k ] = this.segPthBack[ 0 ][ k ];
					loT[ size + k ] = this.segPthLoT[ 0 ][ k ];
				}
			}
			else {
				// Outside the last segment the extra pair comes from the first pair of the next
				// segment, built the same way as the main loop below.
				for ( int k = 0; k < 6; k++ )
					path[ size + k ] = (short) ( this.tPath[ ix + size + k ] * scale );

				loB[ size ] = (short) ( this.tPath[ planar + ix + size ] * scale );
				loB[ size + 1 ] = (short) ( this.tPath[ planar + ix + size + 1 ] * scale );
				loB[ size + 2 ] = (short) ( this.tPath[ planar + ix + size + 2 ] * scale );
				loB[ size + 3 ] = path[ size ];
				loB[ size + 4 ] = path[ size + 1 ];
				loB[ size + 5 ] = path[ size + 2 ];

				hiT[ size ] = path[ size + 3 ];
				hiT[ size + 1 ] = path[ size + 4 ];
				hiT[ size + 2 ] = path[ size + 5 ];
				hiT[ size + 3 ] = (short) ( this.tPath[ planar + ix + size + 3 ] * scale );
				hiT[ size + 4 ] = (short) ( this.tPath[ planar + ix + size + 4 ] * scale );
				hiT[ size + 5 ] = (short) ( this.tPath[ planar + ix + size + 5 ] * scale );

				back[ size ] = loB[ size ];
				// trackLaneIslands is 20 world units in short scale, so back and loT pair each
				// outer point with a copy raised by that height, forming walls.
				back[ size + 1 ] = (short) ( loB[ size + 1 ] + this.trackLaneIslands );
				back[ size + 2 ] = loB[ size + 2 ];
				back[ size + 3 ] = loB[ size ];
				back[ size + 4 ] = loB[ size + 1 ];
				back[ size + 5 ] = loB[ size + 2 ];

				loT[ size ] = hiT[ size + 3 ];
				loT[ size + 1 ] = hiT[ size + 4 ];
				loT[ size + 2 ] = hiT[ size + 5 ];
				loT[ size + 3 ] = hiT[ size + 3 ];
				loT[ size + 4 ] = (short) ( hiT[ size + 4 ] + this.trackLaneIslands );
				loT[ size + 5 ] = hiT[ size + 5 ];
			}

			// tPath holds per sample a left and a right edge point (six floats), so iy % 6 is 0 at
			// a left point and 3 at a right one; adding planar selects the matching outer point.
			// size is a multiple of 6, so every pair is visited.
			for ( int iy = 0; iy < size; iy++ ) {
				path[ iy ] = (short) ( this.tPath[ ix + iy ] * scale );

				if ( ( iy % 6 ) == 0 ) {
					loB[ iy ] = (short) ( this.tPath[ planar + ix + iy ] * scale );
					loB[ iy + 1 ] = (short) ( this.tPath[ planar + ix + iy + 1 ] * scale );
					loB[ iy + 2 ] = (short) ( this.tPath[ planar + ix + iy + 2 ] * scale );
					loB[ iy + 3 ] = path[ iy ];
					loB[ iy + 4 ] = (short) ( this.tPath[ ix + iy + 1 ] * scale );
					loB[ iy + 5 ] = (short) ( this.tPath[ ix + iy + 2 ] * scale );
				}
				else if ( ( iy % 6 ) == 3 ) {
					hiT[ iy - 3 ] = path[ iy ];
					hiT[ iy - 2 ] = (short) ( this.tPath[ ix + iy + 1 ] * scale );
					hiT[ iy - 1 ] = (short) ( this.tPath[ ix + iy + 2 ] * scale );
					hiT[ iy ] = (short) ( this.tPath[ planar + ix + iy ] * scale );
					hiT[ iy + 1 ] = (short) ( this.tPath[ planar + ix + iy + 1 ] * scale );
					hiT[ iy + 2 ] = (short) ( this.tPath[ planar + ix + iy + 2 ] * scale );
				}
			}

			// where two consecutive strip edges cross in the x/z plane, collapse the next point
			for ( int iy = 0; iy < size; iy += 6 ) {
				// Only pairs whose left points share the same height are tested. The two
				// outer-to-edge lines are intersected by Cramer's rule (a zero denominator means
				// parallel, skipped); if the crossing lies strictly inside both segments' x and z
				// ranges, the next outer point is set to this one so the strip does not fold.
				// Reads reach iy + 11, which the six extra shorts make room for.
				if ( loB[ iy + 4 ] == loB[ iy + 10 ] ) {
					float x0 = loB[ iy ];
					float z0 = loB[ iy + 2 ];
					float x1 = loB[ iy + 3 ];
					float z1 = loB[ iy + 5 ];
					float x2 = loB[ iy + 6 ];
					float z2 = loB[ iy + 8 ];
					float x3 = loB[ iy + 9 ];
					float z3 = loB[ iy + 11 ];
					float dzB = z3 - z2;
					float dxB = x2 - x3;
					float cB = dzB * x2 + dxB * z2;
					float dxA = x0 - x1;
					float dzA = z1 - z0;
					float cA = dzA * x0 + dxA * z0;
					float denom = dzA * dxB - dzB * dxA;
					if ( denom != 0.0f ) {
						float px = ( dxB * cA - dxA * cB ) / denom;
						float pz = ( dzA * cB - dzB * cA ) / denom;
						if ( px > Math.min( x0, x1 ) && px < Math.max( x0, x1 ) && px > Math.min( x2, x3 )
								&& px < Math.max( x2, x3 ) && pz > Math.min( z0, z1 ) && pz < Math.max( z0, z1 )
								&& pz > Math.min( z2, z3 ) && pz < Math.max( z2, z3 ) ) {
							loB[ iy + 6 ] = loB[ iy ];
							loB[ iy + 7 ] = loB[ iy + 1 ];
							loB[ iy + 8 ] = loB[ iy + 2 ];
						}
					}
				}
				// Same test for the right side, using the right edge point's height and the
				// right-to-outer-right lines.
				if ( hiT[ iy + 1 ] == hiT[ iy + 7 ] ) {
					float x0 = hiT[ iy ];
					float z0 = hiT[ iy + 2 ];
					float x1 = hiT[ iy + 3 ];
					float z1 = hiT[ iy + 5 ];
					float x2 = hiT[ iy + 6 ];
					float z2 = hiT[ iy + 8 ];
					float x3 = hiT[ iy + 9 ];
					float dxB = x2 - x3;
					float z3 = hiT[ iy + 11 ];
					float dzB = z3 - z2;
					float cB = dzB * x2 + dxB * z2;
					float dzA = z1 - z0;
					float dxA = x0 - x1;
					float cA = dzA * x0 + dxA * z0;
					float denom = dzA * dxB - dzB * dxA;
					if ( denom != 0.0f ) {
						float pz = ( dzA * cB - dzB * cA ) / denom;
						float px = ( dxB * cA - dxA * cB ) / denom;
						if ( px > Math.min( x0, x1 ) && px < Math.max( x0, x1 ) && px > Math.min( x2, x3 )
								&& px < Math.max( x2, x3 ) && pz > Math.min( z0, z1 ) && pz < Math.max( z0, z1 )
								&& pz > Math.min( z2, z3 ) && pz < Math.max( z2, z3 ) ) {
							hiT[ iy + 6 ] = hiT[ iy ];
							hiT[ iy + 7 ] = hiT[ iy + 1 ];
							hiT[ iy + 8 ] = hiT[ iy + 2 ];
						}
					}
				}
			}

			int iy;
			// Rebuilt after the collapse so the walls follow the adjusted outer points, and path
			// is refilled from loB and hiT.
			for ( iy = 0; iy < size; iy += 6 ) {
				back[ iy ] = loB[ iy ];
				back[ iy + 1 ] = (short) ( loB[ iy + 1 ] + this.trackLaneIslands );
				back[ iy + 2 ] = loB[ iy + 2 ];
				back[ iy + 3 ] = loB[ iy ];
				back[ iy + 4 ] = loB[ iy + 1 ];
				back[ iy + 5 ] = loB[ iy + 2 ];

				loT[ iy ] = hiT[ iy + 3 ];
				loT[ iy + 1 ] = hiT[ iy + 4 ];
				loT[ iy + 2 ] = hiT[ iy + 5 ];
				loT[ iy + 3 ] = hiT[ iy + 3 ];
				loT[ iy + 4 ] = (short) ( hiT[ iy + 4 ] + this.trackLaneIslands );
				loT[ iy + 5 ] = hiT[ iy + 5 ];

				path[ iy ] = loB[ iy ];
				path[ iy + 1 ] = loB[ iy + 1 ];
				path[ iy + 2 ] = loB[ iy + 2 ];
				path[ iy + 3 ] = hiT[ iy + 3 ];
				path[ iy + 4 ] = hiT[ iy + 4 ];
				path[ iy + 5 ] = hiT[ iy + 5 ];
			}

			// After the loop iy equals size, so these lines fill the trailing extra pair.
			path[ iy ] = loB[ iy ];
			path[ iy + 1 ] = loB[ iy + 1 ];
			path[ iy + 2 ] = loB[ iy + 2 ];
			path[ iy + 3 ] = hiT[ iy + 3 ];
			path[ iy + 4 ] = hiT[ iy + 4 ];
			path[ iy + 5 ] = hiT[ iy + 5 ];

			// For example vertexCount 60 gives 62 vertices, 186 shorts, which is size + 6.
			int vc = this.vertexCount + 2;

			VertexBuffer vertexBuffer = new VertexBuffer();
			VertexArray vertexArray = new VertexArray( vc, 3, 2 );
			vertexArray.set( 0, vc, path );
			// M3G applies scale and bias as short * trackUnitSize + trackOriginX, undoing recenter
			// so vertices land back in world units.
			vertexBuffer.setPositions( vertexArray, this.trackUnitSize, this.trackOriginX );

			short[] segC = new short[ vc * 2 ];
			short[] segB = new short[ vc * 2 ];
			short[] segA = new short[ vc * 2 ];
			// trackLaneSegSize carries on across segments so the texture continues; the wrap keeps
			// it small, for example 40 becomes 9.
			if ( this.trackLaneSegSize > 31 )
				this.trackLaneSegSize %= 31;
			int it = 0;
			// Each pass writes (u, v) for two vertices, one left and one right, with u bands 0–16,
			// 16–80 and 80–96. it grows by 2 and the loop breaks after writing the pair at it ==
			// vertexCount, the last pair since vc is vertexCount + 2; with vertexCount 60 pairs
			// are written at 0, 2, …, 60.
			while ( it < vc ) {
				segB[ it * 2 ] = 0;
				segB[ ( it * 2 ) + 1 ] = this.trackLaneSegSize;
				segB[ ( it * 2 ) + 2 ] = 16;
				segB[ ( it * 2 ) + 3 ] = this.trackLaneSegSize;
				segC[ ( it * 2 ) ] = 16;
				segC[ ( it * 2 ) + 1 ] = this.trackLaneSegSize;
				segC[ ( it * 2 ) + 2 ] = 80;
				segC[ ( it * 2 ) + 3 ] = this.trackLaneSegSize;
				segA[ ( it * 2 ) ] = 80;
				segA[ ( it * 2 ) + 1 ] = this.trackLaneSegSize;
				segA[ ( it * 2 ) + 2 ] = 96;
				segA[ ( it * 2 ) + 3 ] = this.trackLaneSegSize;

				if ( it > ( this.vertexCount - 1 ) )
					break;

				// The left and right points at it and the left and right points of the next pair;
				// v grows by the summed lengths of both side steps divided by 10, e.g. lengths 30
				// and 40 add 7.
				Vec3 far = new Vec3( path[ it * 3 ], path[ ( it * 3 ) + 1 ], path[ ( it * 3 ) + 2 ] );
				Vec3 lof = new Vec3( path[ ( it * 3 ) + 3 ], path[ ( it * 3 ) + 4 ], path[ ( it * 3 ) + 5 ] );
				Vec3 hif = new Vec3( path[ ( it * 3 ) + 6 ], path[ ( it * 3 ) + 7 ], path[ ( it * 3 ) + 8 ] );
				Vec3 hib = new Vec3( path[ ( it * 3 ) + 9 ], path[ ( it * 3 ) + 10 ], path[ ( it * 3 ) + 11 ] );
				it += 2;
				Vec3 sumDist = new Vec3();
				Vec3 engDist = new Vec3();
				Vec3.differenceInto( sumDist, hif, far );
				Vec3.differenceInto( engDist, hib, lof );
				// advance the texture v coordinate by the covered length
				this.trackLaneSegSize = (short) ( (short) ( ( sumDist.length() + engDist.length() ) / 10.0F )
						+ this.trackLaneSegSize );
			}

			vertexArray = new VertexArray( vc, 2, 2 );
			vertexArray.set( 0, vc, segC );
			// texture coordinates are given in 1/127 units
			vertexBuffer.setTexCoords( 0, vertexArray, 0.007874016F, null );

			// Sequential indices form one strip over all vc vertices; since vertices alternate
			// left and right, each step adds one quad across the strip.
			int segIdx[] = new int[ vc ];
			for ( int ixfoo = 0; ixfoo < segIdx.length; ++ixfoo )
				segIdx[ ixfoo ] = ixfoo;

			TriangleStripArray triangles = new TriangleStripArray( segIdx, new int[] { vc } );
			// The road strip takes the 16–80 band, the back wall 0–16 and the loT wall 80–96, all
			// with the shared trackAppearance.
			this.segPathMeshes0[ this.segIndex ] = new Mesh( vertexBuffer, triangles, this.trackAppearance );

			vertexBuffer = new VertexBuffer();
			vertexArray = new VertexArray( vc, 3, 2 );
			vertexArray.set( 0, vc, back );
			vertexBuffer.setPositions( vertexArray, this.trackUnitSize, this.trackOriginX );
			vertexArray = new VertexArray( vc, 2, 2 );
			vertexArray.set( 0, vc, segB );
			vertexBuffer.setTexCoords( 0, vertexArray, 0.007874016F, null );
			triangles = new TriangleStripArray( segIdx, new int[] { vc } );
			this.segPathMeshes1[ this.segIndex ] = new Mesh( vertexBuffer, triangles, this.trackAppearance );

			vertexBuffer = new VertexBuffer();
			vertexArray = new VertexArray( vc, 3, 2 );
			vertexArray.set( 0, vc, loT );
			vertexBuffer.setPositions( vertexArray, this.trackUnitSize, this.trackOriginX );
			vertexArray = new VertexArray( vc, 2, 2 );
			vertexArray.set( 0, vc, segA );
			vertexBuffer.setTexCoords( 0, vertexArray, 0.007874016F, null );
			triangles = new TriangleStripArray( segIdx, new int[] { vc } );
			this.segPathMeshes2[ this.segIndex ] = new Mesh( vertexBuffer, triangles, this.trackAppearance );

			// One group per segment holds its road and two wall meshes.
			this.segGroups[ this.segIndex ] = new Group();
			this.segGroups[ this.segIndex ].addChild( this.segPathMeshes0[ this.segIndex ] );
			this.segGroups[ this.segIndex ].addChild( this.segPathMeshes1[ this.segIndex ] );
			this.segGroups[ this.segIndex ].addChild( this.segPathMeshes2[ this.segIndex ] );
			this.pathGroup.addChild( this.segGroups[ this.segIndex ] );

			if ( this.segIndex == 0 ) {
				// start line quad
				Vec3 trackPathB_3 = new Vec3( this.tPath[ 6 ], this.tPath[ 7 ], this.tPath[ 8 ] );
				// The direction runs from the first left edge point to the next sample's left
				// point, scaled to length 5, so the quad spans the first pair and that pair moved
				// 5 units along the track, raised 1 unit; the depth offset of -10 draws it over
				// the road.
				Vec3 trackPathA = new Vec3( this.tPath[ 0 ], this.tPath[ 1 ], this.tPath[ 2 ] );
				Vec3 pathAVec = new Vec3();
				Vec3.differenceInto( pathAVec, trackPathB_3, trackPathA );
				pathAVec.normalize();
				pathAVec.multiply( 5.0f );

				short[] vertices = new short[] {
					(short) ( this.tPath[ 0 ] * scale ),
					(short) ( ( this.tPath[ 1 ] + 1.0f ) * scale ),
					(short) ( this.tPath[ 2 ] * scale ),
					(short) ( this.tPath[ 3 ] * scale ),
					(short) ( ( this.tPath[ 4 ] + 1.0f ) * scale ),
					(short) ( this.tPath[ 5 ] * scale ),
					(short) ( ( this.tPath[ 0 ] + pathAVec.x ) * scale ),
					(short) ( ( this.tPath[ 1 ] + pathAVec.y + 1.0f ) * scale ),
					(short) ( ( this.tPath[ 2 ] + pathAVec.z ) * scale ),
					(short) ( ( this.tPath[ 3 ] + pathAVec.x ) * scale ),
					(short) ( ( this.tPath[ 4 ] + pathAVec.y + 1.0f ) * scale ),
					(short) ( ( this.tPath[ 5 ] + pathAVec.z ) * scale ) };
				VertexArray vertexPath = new VertexArray( 4, 3, 2 );
				vertexPath.set( 0, 4, vertices );

				VertexBuffer vertexBufferPath = new VertexBuffer();
				vertexBufferPath.setTexCoords( 0, null, this.trackUnitSize, this.trackOriginX );
				vertexBufferPath.setPositions( vertexPath, this.trackUnitSize, this.trackOriginX );
				// Implicit indices 0 to 3 make the four vertices one quad.
				triangles = new TriangleStripArray( 0, new int[] { 4 } );
				Appearance p = new Appearance();
				CompositingMode mode = new CompositingMode();
				mode.setDepthOffset( -10.0f, -10.0f );
				p.setCompositingMode( mode );

				Mesh pm = new Mesh( vertexBufferPath, triangles, p );
				this.pathGroup.addChild( pm );
			}

			this.segIndex++;
		}
	}

	// Replaces each marker placeholder with its loaded model and assigns the appearances.
	public final void applyAppearances() {
		// Needs a successful build first, since markerRoot and pathGroup must be set.
		Appearance cutoutAppearance, markerAppearance0, plainAppearance, barrierAppearance,
			markerAppearance1, markerAppearance2;
		Group placeholder;

		Transform transform = new Transform();
		SceneCache cache = Game.resources;

		cutoutAppearance = cache.getAppearance( 667290436931002L );
		plainAppearance = cache.getAppearance( 635478604534187L );

		CompositingMode compositingMode = new CompositingMode();
		// Pixels with alpha below 0.5 are discarded, and replace blending shows the texture colour
		// unchanged.
		compositingMode.setAlphaThreshold( 0.5f );
		cutoutAppearance.setCompositingMode( compositingMode );
		cutoutAppearance.getTexture( 0 ).setBlending( Texture2D.FUNC_REPLACE );

		// Each track supplies three marker appearances from columns 9, 10 and 11 of its frame
		// table row.
		int index = SceneRenderer.memoryGame.currentTrack;
		markerAppearance0 = cache.getAppearance( GameScene.frameTables[ index ][ 9 ] );
		markerAppearance1 = cache.getAppearance( GameScene.frameTables[ index ][ 10 ] );
		markerAppearance2 = cache.getAppearance( GameScene.frameTables[ index ][ 11 ] );

		for ( int ia = 0; ia < this.markerRoot.getChildCount(); ++ia ) {
			placeholder = (Group) this.markerRoot.getChild( ia );
			// The composite transform carries the translation and three rotations set in build,
			// and is copied onto the duplicated model.
			placeholder.getCompositeTransform( transform );

			int userID = placeholder.getUserID();
			Group marker = Game.resources.duplicateGroup( barrierIds[ userID ], 1 );
			marker.setTransform( transform );

			// A node with user ID 2 is treated as a barrier mesh; otherwise the first of 4000,
			// 4001 or 4002 found gets marker appearance 0, 1 or 2. If none is found the model
			// keeps its appearances and is still added.
			Object3D barrierMesh = marker.find( 2 );
			if ( barrierMesh == null ) {
				Object3D markerMesh = marker.find( 4000 );
				if ( markerMesh == null ) {
					markerMesh = marker.find( 4001 );
					if ( markerMesh == null ) {
						markerMesh = marker.find( 4002 );
						if ( markerMesh != null ) {
							( (Mesh) markerMesh ).setAppearance( 0, markerAppearance2 );
						}
					}
					else {
						( (Mesh) markerMesh ).setAppearance( 0, markerAppearance1 );
					}
				}
				else {
					( (Mesh) markerMesh ).setAppearance( 0, markerAppearance0 );
				}
			}
			else {
				// Any kind code other than 99 gets the cutout appearance.
				if ( TrackBuilder.barrierKinds[ userID ] != 99 ) {
					barrierAppearance = cutoutAppearance;
				}
				else {
					barrierAppearance = plainAppearance;
				}
				( (Mesh) barrierMesh ).setAppearance( 0, barrierAppearance );
			}
			// Placeholders stay in markerRoot, which is not itself attached to the scene here.
			this.pathGroup.addChild( marker );
		}
	}

	// Loads control points and samples them into tempPaths[ia], ten points per span.
	private boolean loadLane( int ia, long ik ) {
		try {
			ByteChunk chunk = Game.resources.getByteChunk( ik );
			// The chunk holds big-endian float triples, 12 bytes per point; trailing bytes that do
			// not make a whole point are ignored.
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( chunk.data, chunk.offset, chunk.length ) );
			Vec3[] vPath = new Vec3[ chunk.length / 12 ];

			for ( int x = 0; x < vPath.length; ++x )
				vPath[ x ] = new Vec3( dis.readFloat(), dis.readFloat(), dis.readFloat() );

			int endSample;
			// A closing point equal to the first is not counted as a span start: 31 points with
			// the last equal to the first give 30 spans and 300 samples.
			if ( vPath[ 0 ].x == vPath[ vPath.length - 1 ].x
					&& vPath[ 0 ].y == vPath[ vPath.length - 1 ].y
					&& vPath[ 0 ].z == vPath[ vPath.length - 1 ].z )
				endSample = vPath.length - 1;
			else
				endSample = vPath.length;

			this.tempPaths[ ia ] = new Vec3[ endSample * 10 ];
			int v2 = 1;
			int v1 = 0;
			// The window starts with the last point as predecessor, so the first span runs from
			// point 0 to point 1; each later span shifts all four indices by one, wrapping to 0,
			// so the curve closes on itself.
			int v0 = vPath.length - 1;
			int v3 = 2;
			float tempPathsIndex = 0.0f;

			for ( int x = 0; x < this.tempPaths[ ia ].length; ++x ) {
				this.tempPaths[ ia ][ x ] = new Vec3( catmullRom( vPath[ v0 ], vPath[ v1 ], vPath[ v2 ], vPath[ v3 ],
						tempPathsIndex ), false );

				// After ten steps of 0.1 the accumulated float reaches 1.0 and the next span
				// begins.
				tempPathsIndex += 0.1f;
				if ( tempPathsIndex >= 1.0f ) {
					tempPathsIndex = 0.0f;
					if ( v0 != vPath.length - 1 )
						v0++;
					else
						v0 = 0;

					v1 = v0 + 1;
					if ( v1 == vPath.length )
						v1 = 0;

					v2 = v1 + 1;
					if ( v2 == vPath.length )
						v2 = 0;

					v3 = v2 + 1;
					if ( v3 == vPath.length )
						v3 = 0;
				}
			}
			dis.close();
			return true;
		}
		catch ( Exception e ) {
			// Any failure, such as a missing chunk or too little data, returns false, and build
			// then returns -1.
			return false;
		}
	}

	// Reads (sample, speed) pairs into tempPaths[ia] until the end of the data.
	private boolean loadSpeeds( int ia, long ik ) {
		try {
			ByteChunk chunk = Game.resources.getByteChunk( ik );
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( chunk.data, chunk.offset, chunk.length ) );
			try {
				while ( true ) {
					// The cast truncates before the multiply, so a stored 3.7 addresses sample 30.
					int i = (int) dis.readFloat() * 10;
					float speed = dis.readFloat() * 0.447F;
					// Needs tempPaths[ia] from loadLane; an index outside it throws, which the
					// outer catch turns into false.
					this.tempPaths[ ia ][ i ].speed = speed;
				}
			}
			catch ( EOFException x ) {
				// End of data is the normal way out of the read loop.
				dis.close();
			}
			return true;
		}
		catch ( Exception x ) {
			return false;
		}
	}

	/**
	 * Hermite form of the Catmull-Rom spline: the tangents at p1 and p2 are half of p2 - p0 and p3
	 * - p1, so the curve passes p1 at t 0 and p2 at t 1. At t 0.5 the weights are 0.5, 0.5, 0.125
	 * and -0.125. The inputs are copied so multiply does not alter the arguments.
	 */
	public static final Vec3 catmullRom( Vec3 mPt0, Vec3 mPt1, Vec3 mPt2, Vec3 mPt3, float t ) {
		Vec3 o = new Vec3();
		Vec3 p0 = new Vec3( mPt0.x, mPt0.y, mPt0.z );
		Vec3 p1 = new Vec3( mPt1.x, mPt1.y, mPt1.z );
		Vec3 p2 = new Vec3( mPt2.x, mPt2.y, mPt2.z );
		double t1 = t * t;
		Vec3 p3 = new Vec3( mPt3.x, mPt3.y, mPt3.z );
		Vec3 e = new Vec3( 0.5f * ( p2.x - p0.x ), 0.5f * ( p2.y - p0.y ), 0.5f * ( p2.z - p0.z ) );
		Vec3 f = new Vec3( 0.5f * ( p3.x - p1.x ), 0.5f * ( p3.y - p1.y ), 0.5f * ( p3.z - p1.z ) );
		double t2 = t1 * t;
		p1.multiply( (float) ( ( t2 * 2.0 ) - ( 3.0 * t1 ) + 1.0 ) );
		p2.multiply( (float) ( ( t2 * -2.0 ) + ( 3.0 * t1 ) ) );
		e.multiply( (float) ( t2 - ( 2.0 * t1 ) + t ) );
		f.multiply( (float) ( t2 - t1 ) );
		Vec3.sumInto( o, p1, p2 );
		Vec3.sumInto( o, o, e );
		Vec3.sumInto( o, o, f );
		return o;
	}

	public final Group getGroup() {
		// Non-null only after a build that reached its last step and before deleteTrack, since
		// loadTrackId is set last and pathGroup is cleared on delete.
		return ( this.loadTrackId != -1L && ( this.pathGroup != null ) ) ? this.pathGroup : null;
	}

	// Loads the track described by the given resource ids; returns the number of segments or -1.
	public final int build( long[] trackIds ) {
		// A new group each call; an earlier one is not detached here.
		this.pathGroup = new Group();

		// With option value 2 the track texture samples its base level with linear filtering.
		if ( SceneRenderer.options[ 2 ] == 2 ) {
			this.trackAppearance = Game.resources.getAppearance( trackIds[ 6 ] );
			this.trackAppearance.getTexture( 0 ).setFiltering( Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR );
		}
		else {
			this.trackAppearance = Game.resources.getAppearance( trackIds[ 6 ] );
		}

		// The lanes fill tempPaths[0] and [1], which loadSpeeds needs, so this must come first.
		if ( !loadLane( 0, trackIds[ 3 ] ) || !loadLane( 1, trackIds[ 4 ] ) )
			return -1;

		boolean isOK;
		try {
			ByteChunk chunk = Game.resources.getByteChunk( trackIds[ 1 ] );
			int ib = 0;
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( chunk.data, chunk.offset,
					chunk.length ) );
			// seven floats per marker
			int nbb = chunk.length / 4 / 7;
			this.markerRoot = new Group();

			while ( ib < nbb ) {
				ib++;
				// Kinds are one-based in the data and become zero-based ids into barrierIds and
				// barrierKinds.
				int index = (int) dis.readFloat() - 1;

				Group group = new Group();
				group.setUserID( index );
				// Translation first, then rotations about x, y and z, each composed after the
				// previous one.
				group.translate( dis.readFloat(), dis.readFloat(), dis.readFloat() );
				group.postRotate( dis.readFloat(), 1.0f, 0.0f, 0.0f );
				group.postRotate( dis.readFloat(), 0.0f, 1.0f, 0.0f );
				group.postRotate( dis.readFloat(), 0.0f, 0.0f, 1.0f );

				this.markerRoot.addChild( group );
			}
			dis.close();
			isOK = true;
		}
		catch ( Exception x ) {
			isOK = false;
		}

		if ( !isOK || !loadSpeeds( 0, trackIds[ 7 ] ) || !loadSpeeds( 1, trackIds[ 8 ] ) )
			return -1;

		// Stays -1 if the centre line cannot be loaded.
		this.trackCount = -1;
		long trackId = trackIds[ 0 ];

		float[] edgePoints;
		try {
			ByteChunk chunk = Game.resources.getByteChunk( trackId );
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( chunk.data, chunk.offset,
					chunk.length ) );
			int index = chunk.length / 12;
			Vec3[] vec = new Vec3[ index ];

			for ( int p = 0; p < index; p++ )
				vec[ p ] = new Vec3( dis.readFloat(), dis.readFloat(), dis.readFloat() );

			int ab = 2;
			// One span per control point, including the wrap back to the start, at ten samples
			// each: 61 points give 610 samples.
			int sampleCount = index * 10;
			int ih = 0;
			Vec3[] curve = new Vec3[ sampleCount ];
			int p = vec.length - 1;
			float sIndex = 0.0f;
			int segment = 1;

			for ( int ix = 0; ix < sampleCount; ix++ ) {
				curve[ ix ] = catmullRom( vec[ p ], vec[ ih ], vec[ segment ], vec[ ab ], sIndex );
				sIndex += 0.1f;
				if ( sIndex >= 1.0f ) {
					sIndex = 0.0f;
					if ( p == vec.length - 1 )
						p = 0;
					else
						p++;

					ih = p + 1;
					if ( ih == vec.length )
						ih = 0;

					segment = ih + 1;
					if ( segment == vec.length )
						segment = 0;

					ab = segment + 1;
					if ( ab == vec.length )
						ab = 0;
				}
			}

			// left and right edge points, 75 units to each side of the previous sample
			Vec3[] edges = new Vec3[ sampleCount * 2 ];
			for ( int ie = 0; ie < sampleCount; ie++ ) {
				// Sample 0 takes the last sample as predecessor, closing the loop.
				Vec3 prev = ie > 0 ? curve[ ie - 1 ] : curve[ sampleCount - 1 ];
				Vec3 distPolarVec = new Vec3();
				Vec3.differenceInto( distPolarVec, curve[ ie ], prev );

				// theta is taken from the negative reciprocal of the step's z/x ratio, a
				// perpendicular in the x/z plane; the sign follows dz, and both points sit around
				// the previous sample at its height.
				double theta = Car.atan( -1.0 / ( distPolarVec.z / distPolarVec.x ) );
				float sign = 75.0f;
				if ( distPolarVec.z < 0.0f )
					sign = -75.0f;

				edges[ ie * 2 ] = new Vec3( sign * (float) Math.cos( theta ) + prev.x, prev.y,
						sign * (float) Math.sin( theta ) + prev.z );
				edges[ ie * 2 + 1 ] = new Vec3( -sign * (float) Math.cos( theta ) + prev.x, prev.y,
						-sign * (float) Math.sin( theta ) + prev.z );
			}

			// the second half is filled below with the outer points
			edgePoints = new float[ edges.length * 6 ];
			// Only the first half is written here; the outer loop below fills the rest.
			for ( int ie = 0; ie < edges.length; ie++ ) {
				edgePoints[ ie * 3 ] = edges[ ie ].x;
				edgePoints[ ie * 3 + 1 ] = edges[ ie ].y;
				edgePoints[ ie * 3 + 2 ] = edges[ ie ].z;
			}

			dis.close();
			this.beginDirection = new Vec3();
			// The direction from the last sample into the first gives the start heading.
			Vec3.differenceInto( this.beginDirection, curve[ 0 ], curve[ curve.length - 1 ] );
			this.beginDirection.normalize();

			Vec3 startDirScaled = new Vec3( this.beginDirection );
			startDirScaled.multiply( 50.0f );

			this.startDirectionYDegrees = -( (float) Math.toDegrees( Car.atan2( this.beginDirection.z,
					this.beginDirection.x ) ) - 90.0f );
			// A point 50 units behind the last sample along the start direction.
			this.lastTrackSection = new Vec3( curve[ curve.length - 1 ] );
			Vec3.differenceInto( this.lastTrackSection, this.lastTrackSection, startDirScaled );

			this.playerCrossZ = new Vec3();
			// Crossing with the up vector gives a sideways vector at the start.
			Vec3.crossInto( this.playerCrossZ, this.beginDirection, new Vec3( 0.0f, 1.0f, 0.0f ) );
		}
		catch ( Exception e ) {
			new StringBuffer().append( "error loading track " ).append( trackId ).toString();
			return -1;
		}

		this.tPath = edgePoints;
		// tPath.length / 3 is the point count, split into runs of 122: 610 samples give 2440
		// points, 20 segments, pathPlanarLo 3660 and vertexCount 61.
		this.trackCount = this.tPath.length / 3 / 122;
		this.pathPlanarLo = this.tPath.length / 2;
		this.vertexCount = this.pathPlanarLo / 3 / this.trackCount;

		// outer points: each edge point pushed half the track width further out
		for ( int ix = this.pathPlanarLo; ix < this.tPath.length; ix += 6 ) {
			int src = ix - this.pathPlanarLo;
			Vec3 left = new Vec3( this.tPath[ src ], this.tPath[ src + 1 ], this.tPath[ src + 2 ] );
			Vec3 right = new Vec3( this.tPath[ src + 3 ], this.tPath[ src + 4 ], this.tPath[ src + 5 ] );
			Vec3 half = new Vec3();
			Vec3 outLeft = new Vec3();
			Vec3 outRight = new Vec3();
			Vec3.differenceInto( half, left, right );
			half.multiply( 0.5f );
			Vec3.sumInto( outLeft, left, half );
			this.tPath[ ix ] = outLeft.x;
			this.tPath[ ix + 1 ] = outLeft.y;
			this.tPath[ ix + 2 ] = outLeft.z;
			Vec3.differenceInto( half, right, left );
			half.multiply( 0.5f );
			Vec3.sumInto( outRight, right, half );
			this.tPath[ ix + 3 ] = outRight.x;
			this.tPath[ ix + 4 ] = outRight.y;
			this.tPath[ ix + 5 ] = outRight.z;
		}

		boolean f = false;
		float[] planarPointLo = this.tPath;
		Vector vPath = new Vector();
		int planarPointLoIndex = planarPointLo.length / 2;
		// Outer points raised by 5 are gathered four at a time, that is two samples' left/right
		// outer pairs.
		Vec3 vec0 = new Vec3( planarPointLo[ planarPointLoIndex ], planarPointLo[ planarPointLoIndex + 1 ] + 5.0f,
				planarPointLo[ planarPointLoIndex + 2 ] );
		Vec3 vec1 = new Vec3( planarPointLo[ planarPointLoIndex + 3 ], planarPointLo[ planarPointLoIndex + 4 ] + 5.0f,
				planarPointLo[ planarPointLoIndex + 5 ] );
		Vec3 vec2 = new Vec3( planarPointLo[ planarPointLoIndex + 6 ], planarPointLo[ planarPointLoIndex + 7 ] + 5.0f,
				planarPointLo[ planarPointLoIndex + 8 ] );
		Vec3 vec3 = new Vec3( planarPointLo[ planarPointLoIndex + 9 ], planarPointLo[ planarPointLoIndex + 10 ] + 5.0f,
				planarPointLo[ planarPointLoIndex + 11 ] );

		for ( planarPointLoIndex += 12; planarPointLoIndex < planarPointLo.length; planarPointLoIndex += 12 ) {
			vPath.addElement( vec0 );
			vPath.addElement( vec1 );
			vPath.addElement( vec2 );
			vPath.addElement( vec3 );

			vec0 = new Vec3( planarPointLo[ planarPointLoIndex ], planarPointLo[ planarPointLoIndex + 1 ] + 5.0f,
					planarPointLo[ planarPointLoIndex + 2 ] );
			vec1 = new Vec3( planarPointLo[ planarPointLoIndex + 3 ], planarPointLo[ planarPointLoIndex + 4 ] + 5.0f,
					planarPointLo[ planarPointLoIndex + 5 ] );

			if ( planarPointLoIndex + 6 < planarPointLo.length ) {
				vec2 = new Vec3( planarPointLo[ planarPointLoIndex + 6 ], planarPointLo[ planarPointLoIndex + 7 ] + 5.0f,
						planarPointLo[ planarPointLoIndex + 8 ] );
				vec3 = new Vec3( planarPointLo[ planarPointLoIndex + 9 ], planarPointLo[ planarPointLoIndex + 10 ] + 5.0f,
						planarPointLo[ planarPointLoIndex + 11 ] );
			}
			else {
				vPath.addElement( vec0 );
				vPath.addElement( vec1 );
				f = true;
				vPath.addElement( vPath.elementAt( 0 ) );
				vPath.addElement( vPath.elementAt( 1 ) );
			}
		}

		// Appending the first two points again closes the list into a loop.
		if ( !f ) {
			// the last whole block, then the start again
			vPath.addElement( vec0 );
			vPath.addElement( vec1 );
			vPath.addElement( vec2 );
			vPath.addElement( vec3 );
			Vec3 first = (Vec3) vPath.elementAt( 0 );
			Vec3 second = (Vec3) vPath.elementAt( 1 );
			vPath.addElement( first );
			vPath.addElement( second );
		}

		this.vec3List = new Vec3[ vPath.size() ];
		vPath.copyInto( this.vec3List );

		// Built before tPath is recentred in place, so it uses world coordinates. Points are
		// flattened to a map: (2000, 3, 500) becomes (2, -0.5, 0).
		if ( SceneRenderer.options[ 2 ] > 0 ) {
			float[] src = this.tPath;
			int dlen = src.length / 3;
			float[] ft = new float[ dlen * 3 ];

			for ( int ix = 0; ix < dlen * 3; ix += 3 ) {
				ft[ ix ] = src[ ix ] / 1000.0f;
				ft[ ix + 2 ] = 0.0f;
				ft[ ix + 1 ] = -( src[ ix + 2 ] / 1000.0f );
			}

			float[] offset = new float[ 3 ];
			float trackBuilderUnitScale = recenter( ft, offset );
			float originRecentTrackUnits = 1.0f / trackBuilderUnitScale;

			short[] tb = new short[ dlen * 3 ];
			for ( int ix = 0; ix < dlen * 3; ix++ )
				tb[ ix ] = (short) ( ft[ ix ] * trackBuilderUnitScale );

			VertexBuffer svpCurveLane = new VertexBuffer();
			VertexArray vertsCurveLane = new VertexArray( dlen, 3, 2 );
			vertsCurveLane.set( 0, dlen, tb );
			svpCurveLane.setPositions( vertsCurveLane, originRecentTrackUnits, offset );

			int[] segGroupIndex = new int[ dlen ];
			for ( int ix = 0; ix < dlen; ix++ )
				segGroupIndex[ ix ] = ix;

			// One strip runs over all points in tPath order, through the edge half and then the
			// outer half.
			TriangleStripArray trisCurveLane = new TriangleStripArray( segGroupIndex, new int[] { dlen } );
			Appearance al = new Appearance();
			this.previewMesh = new Mesh( svpCurveLane, trisCurveLane, al );
		}

		this.trackOriginX = new float[ 3 ];
		// recenter changes tPath in place, so every read of world coordinates from tPath has to
		// happen above this line.
		this.trackScale = recenter( this.tPath, this.trackOriginX );
		this.trackUnitSize = 1.0f / this.trackScale;

		// An even count makes segSize a multiple of 6 so each segment holds whole left/right
		// pairs: 61 becomes 60.
		if ( this.vertexCount % 2 > 0 )
			this.vertexCount--;

		this.segSize = this.vertexCount * 3;
		// The last segment takes the remainder: 180 + (3660 - 3600) gives 240 floats, 80 points.
		this.tailSegSize = this.segSize + ( this.pathPlanarLo - this.segSize * this.trackCount );
		this.tailVertexCount = this.tailSegSize / 3;

		this.pathSegs = new short[ this.trackCount ][];
		this.segPthLoB = new short[ this.trackCount ][];
		this.segPthHiT = new short[ this.trackCount ][];
		this.segPthBack = new short[ this.trackCount ][];
		this.segPthLoT = new short[ this.trackCount ][];
		this.segGroups = new Group[ this.trackCount ];
		this.segPathMeshes0 = new Mesh[ this.trackCount ];
		this.segPathMeshes1 = new Mesh[ this.trackCount ];
		this.segPathMeshes2 = new Mesh[ this.trackCount ];

		// Wall height of 20 world units in short coordinates.
		this.trackLaneIslands = (short) ( 20.0f * this.trackScale );

		// Resetting restarts the texture v coordinate and segment building for the new track.
		this.trackLaneSegSize = 0;
		this.segIndex = 0;

		// Set only here, so a failed build leaves getGroup returning null.
		this.loadTrackId = trackIds[ 0 ];
		return this.trackCount;
	}

	// Shifts the points by half their extent per axis, stores that shift in offset
	// and returns the factor that maps the largest extent to 16383.
	private static float recenter( float[] data, float[] offset ) {
		float minZ = 1000.0f;
		float maxX = -1000.0f;
		float minY = 1000.0f;
		float maxZ = -1000.0f;
		float maxY = -1000.0f;
		float minX = 1000.0f;

		for ( int i = 0; i < data.length; i += 3 ) {
			if ( data[ i ] < minX ) {
				minX = data[ i ];
			}
			else if ( data[ i ] > maxX ) {
				maxX = data[ i ];
			}

			if ( data[ i + 1 ] < minY ) {
				minY = data[ i + 1 ];
			}
			else if ( data[ i + 1 ] > maxY ) {
				maxY = data[ i + 1 ];
			}

			if ( data[ i + 2 ] < minZ ) {
				minZ = data[ i + 2 ];
			}
			else if ( data[ i + 2 ] > maxZ ) {
				maxZ = data[ i + 2 ];
			}
		}

		// Each axis is shifted by half its extent: x from -200 to 600 gives offsetX 400.
		float offsetY = ( maxY - minY ) / 2.0f;
		float offsetX = ( maxX - minX ) / 2.0f;
		float offsetZ = ( maxZ - minZ ) / 2.0f;

		for ( int i = 0; i < data.length; i += 3 ) {
			data[ i ] -= offsetX;
			data[ i + 1 ] -= offsetY;
			data[ i + 2 ] -= offsetZ;
		}

		offset[ 0 ] = offsetX;
		offset[ 1 ] = offsetY;
		offset[ 2 ] = offsetZ;

		// Each axis keeps its larger absolute bound from before the shift; in the example above
		// maxX stays 600, and if that is the largest of the three, the result is 16383 / 600,
		// about 27.3.
		if ( -minX > maxX )
			maxX = -minX;
		if ( -minY > maxY )
			maxY = -minY;
		if ( -minZ > maxZ )
			maxZ = -minZ;

		float range;
		if ( maxY > maxX )
			range = maxY;
		else
			range = maxX;

		if ( maxZ > range )
			range = maxZ;

		return 16383.0f / range;
	}

	private Group markerRoot;
	/**
	 * Factor from world units to short coordinates; trackUnitSize is its inverse.
	 */
	private float trackScale;
	/**
	 * Bias added back by the vertex buffers, as stored by recenter.
	 */
	private float trackOriginX[];
	private int segIndex;
	private short segPthLoB[][];
	private Mesh segPathMeshes1[];
	/**
	 * Start of the outer points in tPath, half its length.
	 */
	private int pathPlanarLo;
	private float trackUnitSize;
	private int segSize;
	private short segPthHiT[][];
	private Mesh segPathMeshes2[];
	private float trackLaneIslands;
	private int vertexCount;
	private short segPthBack[][];
	private int tailSegSize;
	private short segPthLoT[][];
	private int tailVertexCount;
	/**
	 * Running texture v coordinate shared by consecutive segments.
	 */
	private short trackLaneSegSize;
	private int trackCount;
	private Group pathGroup;
	/**
	 * First half has left/right edge points per sample, second half the matching outer points;
	 * recentred by build.
	 */
	private float tPath[];
	private long loadTrackId = -1L;
	private short pathSegs[][];
	private Mesh segPathMeshes0[];
	private Group segGroups[];
	private Appearance trackAppearance;

	public Vec3 playerCrossZ;
	public Vec3 beginDirection;
	/**
	 * Sampled lane curves from loadLane, with speeds set by loadSpeeds.
	 */
	public Vec3[][] tempPaths = new Vec3[ 2 ][];
	public float startDirectionYDegrees;
	public Vec3 lastTrackSection;
	public Mesh previewMesh;
	/**
	 * Outer points raised by 5, in order, followed by the first two again.
	 */
	public Vec3 vec3List[];
}
