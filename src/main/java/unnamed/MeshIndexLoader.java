package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class MeshIndexLoader extends Action
{
	/** collect the distinct indices stored in the first float of each 7-float record
	 *  and queue their step keys on the scene cache. */
	public final void run(long pRemap) throws IOException
	{
		final ByteChunk lBlob	= Game.resources.getByteChunk(pRemap);
		final DataInputStream lInput	= new DataInputStream(new ByteArrayInputStream(lBlob.data,lBlob.offset,lBlob.length));
		final int lIndexCount			= lBlob.length;

		if (lIndexCount!=0)
		{
			int j						= 0;

			int i						= 0;
			int[] lUniqueIndices		= null;
			final int lVertexCount		= lIndexCount / 4 / 7;
			lUniqueIndices				= new int[lVertexCount];
			int duplicated				= -1;

			for(i=0 ; i<lVertexCount ; i++)
			{
				lUniqueIndices[i]		= (int)lInput.readFloat()-1;
				lInput.readFloat();
				lInput.readFloat();
				lInput.readFloat();
				lInput.readFloat();
				lInput.readFloat();
				lInput.readFloat();
			}

			lInput.close();

			SceneCache.quickSort(lUniqueIndices,0,lUniqueIndices.length-1);

			Vector lTouchedBones			= new Vector();

			for(i=0 ; i<lVertexCount ; i++)
			{
				if (lUniqueIndices[i]!=duplicated)
				{
					lTouchedBones.addElement(new Integer(lUniqueIndices[i]));
					duplicated				= lUniqueIndices[i];
				}
			}

			final long[] lResult			= new long[lTouchedBones.size()];

			for(j=0 ; j<lTouchedBones.size() ; j++)
			{
				lResult[j]		= TrackBuilder.barrierIds[((Integer)lTouchedBones.elementAt(j)).intValue()];
			}

			Game.resources.appendSteps(lResult);
		}
	}
}
