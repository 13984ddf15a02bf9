package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/** asset cache: loads images, M3G objects, sprite sheets and data chunks from the .spg bundle,
 *  loads UI text files and offers small RMS helpers. */
public final class SceneCache extends BaseController
{
	/** next user id given to duplicated groups */
	private static int nextUserId				= 0xffff;
	/** number of action slots */
	private static int slotCount				= 2;
	/** name of the .spg bundle this cache streams from */
	private static String sceneName				= "M_3D";
	/** high 32 bits used when packing cache id + index */
	public static long highMask					= 0xffffffff00000000L;
	/** shared scratch buffer for text files and decoded images */
	public static byte[] scratch;
	/** high-word marker of steps that run an action instead of loading an object */
	public static int noEntry					= -1;

	/** registered actions, indexed by the low word of an action step */
	private Action[] actions;
	/** current load plan (list of ids to fetch + actions) */
	public long[] steps;
	/** cursor into 'steps' */
	private int currentIndex;
	/** resident objects keyed by id */
	private Hashtable cache;
	/** .spg input stream */
	private InputStream inputStream;
	/** streamed cursor reader */
	private DataInputStream dataStream;
	/** reusable probe key */
	private CacheKey probe;
	/** whether the whole .spg is kept in memory (cacheBytes) instead of being read per object */
	private boolean streamed;
	/** retries left for the object currently being loaded */
	private int retryCount;
	/** in-memory copy of the .spg bundle */
	private byte[] cacheBytes;
	/** whether cacheBytes already contains the full resource file */
	private boolean cached;

	/** reset cache: alloc hashtable, scratch, resets streaming flags. */
	public final int start()
	{
		actions		= new Action[slotCount];

		cache		= new Hashtable(128);
		// Type 1 images and the UI text file must fit in these 32000 bytes.
		scratch		= new byte[32000];

		streamed	= false;

		probe		= new CacheKey(0);

		// State 2 means ready. begin only accepts a new plan in this state, and 6 means a plan is
		// running.
		state		= 2;
		retryCount	= 3;

		return 0;
	}

	/** choose whether the .spg bundle is held in memory (byteSize bytes) or read per object. */
	public final void setStreaming(boolean enabled,int byteSize)
	{
		streamed		= enabled;

		if (streamed)
		{
			cacheBytes	= new byte[byteSize];
		}
		else
		{
			cacheBytes	= null;
		}

		cached			= false;
	}

	/** give a group with user id 1 the next unique user id. */
	private static void tagGroup(Object3D pObject)
	{
		// User id 1 marks groups that need a distinct id. Ids count up from 0xffff, so two tagged
		// groups get 65535 and 65536.
		if (pObject instanceof Group && ((Group)pObject).getUserID() == 1)
		{
			pObject.setUserID(nextUserId);
			nextUserId++;
		}
	}

	/** the appearance of the first mesh of the first loaded world that holds an object, or null. */
	private static Appearance firstAppearance(Object3D[] pLoaded)
	{
		for(int i=0 ; i<pLoaded.length ; i++)
		{
			// The first root holding an object with user id 0 must be a World whose child 0 is a
			// Mesh, or the casts throw.
			if (null != pLoaded[i].find(0))
			{
				World lWorld			= (World)pLoaded[i];
				Mesh lFirstMesh			= (Mesh)lWorld.getChild(0);
				return lFirstMesh.getAppearance(0);
			}
		}

		return null;
	}

	/** wrap a cached image into an Image2D of the given format, or null when it is not cached. */
	public static final Image2D getImage2D(long pIndex,int pFormat)
	{
		Image lImage	= Game.resources.getImage(pIndex);

		if (lImage != null)
		{
			return new Image2D(pFormat,lImage);
		}

		return null;
	}

	/** read big-endian int from byte array. */
	public static final int readInt(byte[] pData,int pOffset)
	{
		// This is big-endian: bytes 00 00 01 02 give 258.
		return (((int)(pData[pOffset+3])) & 0xFF)		+
		       ((((int)(pData[pOffset+2])) & 0xFF)<<8)	+
		       ((((int)(pData[pOffset+1])) & 0xFF)<<16)	+
		       ((((int)(pData[pOffset+0])) & 0xFF)<<24);
	}

	/** read big-endian short from byte array. */
	public static final short readShort(byte[] pData,int pOffset)
	{
		// The result is signed: bytes FF FE give -2.
		return (short)((((int)(pData[pOffset+1])) & 0xFF)		+
		               ((((int)(pData[pOffset+0])) & 0xFF)<<8));
	}

	/** load the UI text file for the given language index and split it into pCount
	 *  entries, each prefixed by a little-endian 16-bit length. */
	public final void loadTexts(Renderer[] pTexts,int pLanguage,int pCount)
	{
		String[] lNames								= new String[] { "en", "fr", "it", "de", "es", "nl", "pt" };
		byte[] lTemp								= scratch;
		String f									= "/res/cUItext_" + lNames[pLanguage] + ".bin";

		try
		{
			InputStream lInput						= getClass().getResourceAsStream(f);

			if (null != lInput)
			{
				DataInputStream lData				= new DataInputStream(lInput);

				if (null != lData)
				{
					// Reading stops at end of file or when the buffer is full, so a longer file is
					// cut at 32000 bytes.
					for(int lRead=0, n ; (n = lData.read(lTemp,lRead,lTemp.length-lRead)) > 0 ; lRead += n)
					{
					}
					lData.close();
				}
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			int lOffset						= 0;
			Renderer lText					= null;

			for(int i=0 ; i<pCount ; i++)
			{
				// Entry lengths are little-endian, unlike readShort: bytes 05 00 give 5.
				final short lLength			= (short)((lTemp[lOffset] & 0xFF) + ((lTemp[lOffset+1] & 0xFF)<<8));
				lOffset						+= 2;

				lText						= new Renderer(lTemp, lOffset, lLength);
				lTemp						= scratch;
				lOffset						+= lLength;

				pTexts[i]					= lText;
			}
		}
		catch (Exception e)
		{
		}
	}

	/** main pump: advance the current load plan one object and, when finished,
	 *  fire any queued actions. */
	public final int stepLoad()
	{
		if (state==6)
		{
			// An unload request steps back over action steps to the last object step and removes
			// that object; the walk stops at index 0.
			if (Game.unloadRequested && currentIndex>0)
			{
				currentIndex--;

				while ((int)(steps[currentIndex]>>32)==noEntry)
				{
					currentIndex--;
					if (currentIndex==0) break;
				}

				removeEntry(steps[currentIndex]);
				Game.unloadRequested = false;
			}

			// A step packs the byte offset of its record in the .spg in the high word and the
			// cache id in the low word; offset 0x120 and id 7 give (0x120L<<32)|7. Action steps
			// have noEntry in the high word, so they are negative and are never loaded here.
			final long lID	= steps[currentIndex];

			if (lID > 0)
			{
				probe.id	= (int)lID;

				if (!cache.containsKey(probe))
				{
					boolean lLoaded	= false;

					// The whole bundle is copied into cacheBytes once, before the first object is
					// needed. The byteSize given to setStreaming must cover the file; otherwise
					// the copy throws, cached stays false, and the copy is tried again for the
					// next object.
					if (streamed && !cached)
					{
						try
						{
							final String lFilename	= "/res/" + sceneName + ".spg";
							inputStream				= getClass().getResourceAsStream(lFilename);
							int lByte				= 0;
							int lIndex				= 0;

							while((lByte=inputStream.read())!=-1)
							{
								cacheBytes[lIndex]	= (byte)lByte;
								lIndex++;
							}

							inputStream.close();

							cached					= true;
						}
						catch (Exception e)
						{
						}
					}

					System.gc();
					// With 3 retries an object gets four attempts before stepLoad returns -1.
					retryCount	= 3;

					while(lLoaded==false)
					{
						try
						{
							if (!streamed)
							{
								String	lFilename		= "/res/" + sceneName + ".spg";
								// Without the in-memory copy, the bundle is reopened and skipped
								// to the record's offset for every object.
								inputStream				= getClass().getResourceAsStream(lFilename);

								if (inputStream!=null)
								{
									dataStream			= new DataInputStream(inputStream);
									final long lStart	= lID>>32;

									dataStream.skip((int)lStart);

									// Each record starts with a 9-byte header: an int payload
									// length, an int key and a type byte.
									final int lNumBytes			= dataStream.readInt();
									final long lKey				= dataStream.readInt();
									final int lType				= dataStream.readByte();

									// The record's own key picks the cache slot, and the load only
									// counts when something is then found under the step's low
									// word.
									loadFromStream((byte)lType,dataStream,lNumBytes,lKey);

									inputStream.close();
								}
								else
								{
									gcAndPause();
								}
							}
							else
							{
								final int lStart	= (int)(lID>>32);
								final int lNumBytes	= readInt(cacheBytes,lStart);

								final long lKey		= readInt(cacheBytes,lStart+4);
								final int lType		= cacheBytes[lStart+8];

								loadFromBuffer((byte)lType,lStart+9,lNumBytes,lKey);
							}
						}
						catch (Exception e)
						{
						}

						probe.id	= (int)lID;

						if (cache.get(probe)==null)
						{
							retryCount--;

							if (retryCount<0)
							{
								return -1;
							}

							gcAndPause();
							continue;
						}

						lLoaded		= true;
					}
				}
			}

			// For an object step, stepping back here and forward below leaves the cursor on the
			// same step, so the removed object is loaded again on the next call.
			if (Game.unloadRequested)
			{
				removeEntry(steps[currentIndex]);
				gcAndPause();
				currentIndex--;
				Game.unloadRequested = false;
			}

			// an action step is only stepped over once it has run
			if ((int)(lID>>32)!=noEntry)
			{
				currentIndex++;
			}

			if (currentIndex==steps.length)
			{
				return enterLoaded();
			}

			long action;

			// Consecutive action steps run in one call, and the low word indexes actions. Each
			// action receives lID, the step handled just before, which is how an action reads the
			// chunk loaded ahead of it. A missing or failing action is skipped. Actions may call
			// appendSteps, so steps.length is read again on each round.
			while ((int)((action = steps[currentIndex])>>32)==noEntry)
			{
				Action lAction	= actions[(int)action];

				try
				{
					lAction.run(lID);
				}
				catch(Exception e)
				{
				}

				System.gc();
				currentIndex++;

				if (currentIndex==steps.length)
				{
					return enterLoaded();
				}
			}
		}

		return 0;
	}

	/** transition helper: all steps processed, then flip state back to ready. */
	private int enterLoaded()
	{
		state	= 2;

		gcAndPause();

		return 0;
	}

	/** return 0..100 progress of current plan. */
	public final int getProgress()
	{
		if (state==2)
		{
			return 100;
		}
		else if (state==6)
		{
			if (steps.length>0)
			{
				// With 5 steps at index 2 this gives 50. A one-step plan divides by zero here; the
				// float result is NaN and casts to 0.
				return (int)((100.0f/(float)(steps.length-1))*currentIndex);
			}
		}

		return 0;
	}

    /** add extra steps (actions or object loads) to the in-flight plan. */
    public final void appendSteps(long[] pNewSteps)
    {
		// This needs a plan from begin. The joined array replaces steps, so the caller's arrays
		// are left unchanged.
		long[] lJoined		= new long[steps.length+pNewSteps.length];

		System.arraycopy(steps	,0,lJoined,0				,steps.length);
		System.arraycopy(pNewSteps	,0,lJoined,steps.length	,pNewSteps.length);

		steps				= lJoined;
	}

	/** clear registered action at index. */
	public final void clearAction(int pIndex)
	{
		actions[pIndex] = null;
	}

	/** register action to fire when index processed. */
	public final void setAction(int index,Action a)
	{
		actions[index] = a;
	}

	/** direct image lookup in cache. */
	public final Image getImage(long pIndex)
	{
		probe.id	= (int)pIndex;

		return (Image)cache.get(probe);
	}

	/** get appearance. */
	public final Appearance getAppearance(long pIndex)
	{
		probe.id	= (int)pIndex;

		return (Appearance)cache.get(probe);
	}

	/** lookup cached sprite sheet. */
	public final SpriteSheet getSpriteSheet(long pIndex)
	{
		probe.id	= (int)pIndex;

		return (SpriteSheet)cache.get(probe);
	}

	/** get byte chunk. */
	public final ByteChunk getByteChunk(long pIndex)
	{
		probe.id	= (int)pIndex;

		return (ByteChunk)cache.get(probe);
	}

	/** duplicate group from cache by id. */
	public final Group duplicateGroup(long pIndex,int pUserID)
	{
		probe.id	= (int)pIndex;

		Group lResult	= (Group)cache.get(probe);

		if (null != lResult)
		{
			Group lCopy	= (Group)lResult.duplicate();
			tagGroup(lCopy);
			return lCopy;
		}

		return null;
	}

	/** remove entry from cache (frees heap). */
	public final int removeEntry(long pIndex)
	{
		probe.id	= (int)pIndex;

		if (cache.remove(probe)==null)
		{
			return -1;
		}

		return 0;
	}

	/** remove many entries (skips action steps marked with noEntry). */
	public final int removeObjects(long[] pList)
	{
		for(int i=0 ; i<pList.length ; i++)
		{
			if ((int)(pList[i]>>32)!=noEntry)
			{
				removeEntry(pList[i]);
			}
		}

		return 0;
	}

	/** free cache and all actions. */
	public final int release()
	{
		for(int i=0 ; i< actions.length ; i++)
		{
			actions[i]	= null;
		}

		actions			= null;
		cache			= null;

		return 0;
	}

	/** start pump for steps list. */
	public final int begin(long[] pSteps)
	{
		// A plan is refused in state 0 or while another plan runs (state 6).
		if (state==0)
		{
			return -1;
		}
		else if (state==2)
		{
			gcAndPause();

			steps			= pSteps;
			currentIndex	= 0;
			state			= 6;

			return 0;
		}

		return -1;
	}

	/** run the garbage collector twice, then sleep half a second. */
	public static final void gcAndPause()
	{
		try
		{
			System.gc();
			System.gc();
			int lWait	= 500;
			Thread.sleep(lWait);
		}
		catch (Exception e)
		{
		}
	}

	/** test whether bit 'pBit' is set in 'pBits'. */
	public final static boolean testBit(int pBits,int pBit)
	{
		if ((pBits&(1<<pBit))!=0) return true;
		return false;
	}

	/** lowest set bit index in 32-bit word. */
	public final static int lowestSetBit(int x)
	{
		// An x of 0 returns 0, the same as when only bit 0 is set; 12 gives 2.
		for(int i=0 ; i<32 ; i++)
		{
			if (((x>>i) & 1)!=0)
			{
				return i;
			}
		}
		return 0;
	}

	/** scan 32-bit word for highest set bit index. */
	public final static int highestSetBit(int bits)
	{
		// This scans from bit 31 down; 12 gives 3, and 0 returns 0 like a value of 1.
		for(int i=0 ; i<32 ; i++)
		{
			if ((bits<<i & 0x80000000)!=0)
			{
				return 31 - i;
			}
		}
		return 0;
	}

	/** replace RMS record store 'name' with one holding a single record of pData. */
	public final boolean writeRecord(String name, byte[] pData)
	{
		try
		{
			// The old store is deleted so the new one holds exactly one record, with id 1, which
			// is the record readRecord reads.
			if (recordExists(name))
			{
				RecordStore.deleteRecordStore(name);
			}

			RecordStore lStore	= RecordStore.openRecordStore(name, true);
			lStore.addRecord(pData, 0, pData.length);
			lStore.closeRecordStore();
			return true;
		}
		catch (RecordStoreException e)
		{
			return false;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	/** delete RMS rec-store by name. */
	public static boolean deleteRecord(String pName)
	{
		try
		{
			RecordStore.deleteRecordStore(pName);
			return true;
		}
		catch (RecordStoreNotFoundException e)
		{
			return true;
		}
		catch (RecordStoreException e)
		{
			return false;
		}
	}

	/** RMS: open record-store name and test whether it exists (no record access). */
	public static boolean recordExists(String pName)
	{
		try
		{
			RecordStore lStore	= RecordStore.openRecordStore(pName, false);
			lStore.closeRecordStore();
			return true;
		}
		catch (RecordStoreNotFoundException e)
		{
			return false;
		}
		catch (RecordStoreException e)
		{
			return false;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	/** read the first record of an RMS record store, or null on failure. */
	public static byte[] readRecord(String name)
	{
		RecordStore lStore	= null;

		try
		{
			lStore	= RecordStore.openRecordStore(name, false);
			lStore.getNumRecords();
			lStore.getRecordSize(1);
			byte[] data	= lStore.getRecord(1);
			lStore.closeRecordStore();
			return data;
		}
		catch (RecordStoreNotFoundException lEx)
		{
			return null;
		}
		catch (RecordStoreFullException lEx)
		{
			return null;
		}
		catch (RecordStoreException lEx)
		{
			return null;
		}
		catch (IllegalArgumentException lEx)
		{
			return null;
		}
		finally
		{
			try
			{
				if (null != lStore) lStore.closeRecordStore();
			}
			catch (RecordStoreException f)
			{
			}
		}
	}

	/** in-place quicksort of 32-bit ints. */
	public final static void quickSort(int[] pData,int pStartIdx,int pEndIdx)
	{
		int s		= pStartIdx;
		int e		= pEndIdx+1;
		// pEndIdx is inclusive, and the range must hold at least one element, because the pivot is
		// read before any bound check.
		int pivot	= pData[(s+pEndIdx)/2];
		int i		= pEndIdx;
		int j		= s-1;
		int k		= s;

		while (j+1<e)
		{
			int lLeft;
			int lRight;

			// scan from the left for an element not below the pivot
			while (true)
			{
				lLeft	= pData[k];
				if (k>=e || lLeft>=pivot) break;
				j		= k;
				k++;
			}

			// scan from the right for an element not above the pivot
			while (true)
			{
				lRight	= pData[i];
				if (j>i || lRight<=pivot) break;
				e		= i;
				i--;
			}

			if (k !=i)
			{
				if (k<i && lLeft>=lRight)
				{
					pData[k]	= lRight;
					pData[i]	= lLeft;
					j			= k;
					e			= i;
					i--;
					k++;
				}
				continue;
			}

			j = k;
		}

		if (s<j) quickSort(pData,s,j);
		if (e<pEndIdx) quickSort(pData,e,pEndIdx);
	}

	/** loader for the streamed .spg: dispatch on record type. */
	@SuppressWarnings("unused")
	private final void loadFromStream(byte type,DataInputStream stream,int length,long index) throws IOException
	{
		byte[] lData		= null;
		Group lGroup		= null;
		Object3D lSearch	= null;

		switch(type)
		{
			case 5:		// M3G object
				lSearch		= null;
				lGroup		= null;
				lData		= new byte[length];
				stream.readFully(lData);
				Object3D[] lGroups	= (Object3D[])Loader.load(lData,0);

				for(int i=0 ; i<lGroups.length; i++)
				{
					lSearch			= lGroups[i].find(1);

					if (null != lSearch)
					{
						// The first root holding user id 1 supplies the object to cache. It is
						// detached from that group because an M3G node can have only one parent.
						// Without such an object the first root is cached.
						lGroup		= (Group)lGroups[i];
						break;
					}
				}

				if (lSearch==null)
				{
					lSearch	= lGroups[0];
				}
				else
				{
					lGroup.removeChild((Node)lSearch);
				}

				tagGroup(lSearch);

				cache.put(new CacheKey((int)index),lSearch);
				break;

			case 1:		// image
				stream.readFully(scratch,0,length);
				Image lImage	= Image.createImage(scratch,0,length);
				cache.put(new CacheKey((int)index),lImage);
				break;

			case 8:		// Image2D
				lData		= new byte[length];
				stream.readFully(lData);
				Image2D lImage2D	= (Image2D)Loader.load(lData,0)[0];
				cache.put(new CacheKey((int)index),lImage2D);
				break;

			case 4:
			case 6:
			case 7:		// raw data
				lData		= new byte[length];
				stream.readFully(lData);
				ByteChunk lBlob	= new ByteChunk();
				lBlob.setData(lData,0,length);
				cache.put(new CacheKey((int)index),lBlob);
				break;

			case 12:	// appearance of the first mesh of a world
				lData		= new byte[length];
				stream.readFully(lData);
				cache.put(new CacheKey((int)index),firstAppearance(Loader.load(lData,0)));
				break;

			case 11:	// sprite sheet: index table + image
				final int lTableSize	= stream.readInt();
				// The layout is an int table size in bytes, then a table of big-endian shorts,
				// then image bytes. A length of 1004 with a 200-byte table gives 100 indices and
				// 800 image bytes.
				final int lIndexSize	= length - 4 - lTableSize;

				byte[] lIndexData		= new byte[lTableSize];
				stream.readFully(lIndexData);

				byte[] lVertexData		= new byte[lIndexSize];
				stream.readFully(lVertexData);

				Image lSprite	    	= Image.createImage(lVertexData, 0, lIndexSize);

				short[] lSpriteIndices	= new short[lTableSize/2];

				for(int i=0 ; i<lTableSize/2 ; i++)
				{
					lSpriteIndices[i]	= readShort(lIndexData,i*2);
				}

				SpriteSheet lResult2D	= new SpriteSheet();
				lResult2D.init(lSprite,lSpriteIndices);

				cache.put(new CacheKey((int)index),lResult2D);
				break;

			case 9:		// container of nested records
				int lDataSize			= 0;
				int lDataOffset			= 4;

				// The container's first 4 bytes are skipped. lDataOffset counts them along with
				// each sub-record's 9-byte header and payload, so a length of 23 holds one 10-byte
				// sub-record.
				stream.readFully(new byte[4]);

				while(lDataOffset<length)
				{
					lDataSize			= stream.readInt();
					lDataOffset			+= lDataSize + 9;
					final long lId		= stream.readInt();
					final byte lSubType	= stream.readByte();
					loadFromStream(lSubType,stream,lDataSize,lId);
				}
				break;
		}
	}

	/** loader for the in-memory .spg copy: dispatch on record type, offsets point into cacheBytes. */
	@SuppressWarnings("unused")
	private final void loadFromBuffer(byte type,int offset,int length,long index) throws IOException
	{
		Group lGroup		= null;
		Object3D lSearch	= null;
		int i;

		switch(type)
		{
			case 1:		// image
				Image lImage	= Image.createImage(cacheBytes,offset,length);
				cache.put(new CacheKey((int)index),lImage);
				break;

			case 5:		// M3G object
				lSearch			= null;
				lGroup			= null;
				Object3D[] lLoaded	= Loader.load(cacheBytes,offset);

				for(i=0 ; i<lLoaded.length; i++)
				{
					lSearch		= lLoaded[i].find(1);

					if (null != lSearch)
					{
						lGroup	= (Group)lLoaded[i];
						break;
					}
				}

				if (lSearch==null)
				{
					lSearch		= lLoaded[0];
				}
				else
				{
					lGroup.removeChild((Node)lSearch);
				}

				tagGroup(lSearch);

				cache.put(new CacheKey((int)index),lSearch);
				break;

			case 8:		// Image2D
				try
				{
					// Unlike the stream path, this payload is decoded as a platform image and
					// wrapped as RGB. A failure leaves the slot empty, so stepLoad retries.
					Image lImage2DTex	= Image.createImage(cacheBytes,offset,length);
					Image2D lImage2D	= new Image2D(Image2D.RGB,lImage2DTex);
					cache.put(new CacheKey((int)index),lImage2D);
				}
				catch (Exception lEx)
				{
				}
				break;

			case 4:
			case 6:
			case 7:		// raw data
				ByteChunk lBlob	= new ByteChunk();
				lBlob.setData(cacheBytes,offset,length);
				cache.put(new CacheKey((int)index),lBlob);
				break;

			case 12:	// appearance of the first mesh of a world
				cache.put(new CacheKey((int)index),firstAppearance(Loader.load(cacheBytes,offset)));
				break;

			case 11:	// sprite sheet: index table + image
				final int lIndexSize	= length - 4;
				final int lTableSize	= readInt(cacheBytes,offset);

				short[] lSpriteIndices	= new short[lTableSize/2];
				int lOffset				= offset + 4;

				for(i=0 ; i<lTableSize/2 ; i++)
				{
					lSpriteIndices[i]	= readShort(cacheBytes,lOffset);
					lOffset			+= 2;
				}

				final int lRemainderSize= lIndexSize - lTableSize;
				Image lSprite			= Image.createImage(cacheBytes, lOffset, lRemainderSize);

				SpriteSheet lResult2D	= new SpriteSheet();
				lResult2D.init(lSprite,lSpriteIndices);

				cache.put(new CacheKey((int)index),lResult2D);
				break;

			case 9:		// container of nested records
				int lDataSize		= 0;
				int lDataOffset		= 4;
				int lAddress		= offset + 4;

				while(lDataOffset<length)
				{
					lDataSize		= readInt(cacheBytes,lAddress);
					lDataOffset		+= lDataSize + 9;
					final long lId	= (long)readInt(cacheBytes,lAddress+4);
					final byte lSubType	= cacheBytes[lAddress+8];

					loadFromBuffer(lSubType,lAddress+9,lDataSize,lId);

					lAddress		+= 9+lDataSize;
				}
				break;
		}
	}
}
