/*
 * Turns a cached chunk of 7-float records into step ids and appends them to the running load plan.
 * Each record's first float, minus one, indexes TrackBuilder.barrierIds, and each distinct index
 * is queued once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class MeshIndexLoader extends Action
{
	/** collect the distinct indices stored in the first float of each 7-float record
	 *  and queue their step keys on the scene cache. */
	public final void run(long pId) throws IOException
	{
		final ByteChunk lBlob	= Game.resources.getByteChunk(pId);
		final DataInputStream lInput	= new DataInputStream(new ByteArrayInputStream(lBlob.data,lBlob.offset,lBlob.length));
		final int lByteCount			= lBlob.length;

		if (lByteCount!=0)
		{
			int j						= 0;

			int i						= 0;
			int[] lIndices		= null;
			// Each record is 28 bytes, so 60 bytes gives 60/4/7 = 2 records and the last 4 bytes
			// are never read.
			final int lMarkerCount		= lByteCount / 4 / 7;
			lIndices				= new int[lMarkerCount];
			// Starting at -1 means a record whose first float is 0 is dropped as if duplicated.
			int duplicated				= -1;

			for(i=0 ; i<lMarkerCount ; i++)
			{
				lIndices[i]		= (int)lInput.readFloat()-1;
				lInput.readFloat();
				lInput.readFloat();
				lInput.readFloat();
				lInput.readFloat();
				lInput.readFloat();
				lInput.readFloat();
			}

			lInput.close();

			// Sorting puts equal indices side by side, which the single-pass duplicate check
			// relies on.
			SceneCache.quickSort(lIndices,0,lIndices.length-1);

			Vector lBarrierIndices			= new Vector();

			for(i=0 ; i<lMarkerCount ; i++)
			{
				if (lIndices[i]!=duplicated)
				{
					lBarrierIndices.addElement(new Integer(lIndices[i]));
					duplicated				= lIndices[i];
				}
			}

			final long[] lResult			= new long[lBarrierIndices.size()];

			for(j=0 ; j<lBarrierIndices.size() ; j++)
			{
				lResult[j]		= TrackBuilder.barrierIds[((Integer)lBarrierIndices.elementAt(j)).intValue()];
			}

			Game.resources.appendSteps(lResult);
		}
	}
}
