/*
 * Holds the shared static state of a MIDP game canvas: map tile lookup, parsing of packed binary
 * resources, animation and image caches, a pool of MapTile actors, and keyboard input. Packed
 * files start with a table of 6-byte entries that openSceneStream reads into indexData before
 * seeking to one entry; sceneSize depends on that same table, so it must run after the open and
 * before the close. loadScene fills byteTable, which readObjects and readGroups then parse in
 * order, each returning the byte offset where it stopped. Animation records load one at a time
 * through getAnim or all at once through loadAnimTable, and their frame images are attached to
 * pooled actors. Key events from the platform push key-mask snapshots into a ring queue, and
 * updateInput takes one snapshot per tick to compute press and release edges.
 */
package unnamed;

import game.Main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Each key constant is a separate bit, so several keys can be OR-ed into one mask such as
	 * keysDown.
	 */
	public static final int KEY_NORMAL = 0;
	public static final int KEY_LEFT = 1;
	public static final int KEY_RIGHT = 2;
	public static final int KEY_UP = 4;
	public static final int KEY_DOWN = 8;
	public static final int KEY_FIRE = 16;
	public static final int KEY_TALK = 32;
	public static final int KEY_INVENTORY = 64;

	public static final int KEY_W = 65536;
	public static final int KEY_D = 524288;
	public static final int KEY_P = 1048576;

	public static final int KEY_1 = 4096;
	public static final int KEY_3 = 8192;
	public static final int KEY_7 = 16384;
	public static final int KEY_9 = 32768;

	/**
	 * The ring queue keeps one slot empty to tell full from empty, so it holds at most 31 pending
	 * snapshots.
	 */
	private static final int KEY_QUEUE_SIZE = 32;
	public static final int REPEAT_DELAY = 4;
	public static final int REPEAT_COOLDOWN = 2;

	public static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static Font font = smallFont;
	public static final int chineseCharWidth = font.charWidth('中');
	public static final int fontHeight;
	public static Main game;
	public static boolean paused2;
	public static boolean initialized2;
	public static int frameCounter2;

	public static MapTile[] sprites;
	public static int actorCount2;
	public static final short[] lookup;

	public static int mapOffsetX;
	public static int mapOffsetY;
	public static short[][][] layers;
	public static short[] drawOrder;

	public static boolean hasInventoryChange;
	public static boolean initialized;
	public static int followTarget;
	public int pointer;
	public boolean dirty;
	public static boolean inLoading;
	public boolean hasFocus;

	public int loadProgress = 0;
	public int step = 1;
	public static boolean eventPending;
	public static boolean hpMax;
	public static int keysHeld;
	public static short[][][] mapLayers;
	public static int mapHeight;
	public static int mapCols;
	public static int limitX;
	public static int limitY;
	public static int altHeight;
	public static int altWidth;
	public static String[] stringTable;
	public static byte[] byteTable;
	public static int byteIndex;
	public static byte[] byteTableB2;
	public static int objectCount;
	public static int offsetY;
	public static short[] animIndices;
	public static int[] objectOffsets;
	public static short[] boundsMin;
	public static short[] boundsMax;
	public static int groupCount;
	public static short[] groupIds;
	public static short[] groupSizes;
	public static short[][] groupItems;
	public static byte[][][] groupData;
	public static Image[] images;
	public static Animation[] anims;
	public static int animCount;
	public static int[] animFlags;
	public static short[] frameIndices;
	public static final Object[] imageCache;
	public static MapTile[] actorPool;
	public static MapTile[] drawList;
	public static int drawCount;
	public static int actorCount;
	public static int maxActors;
	public static int freeStart;
	public static int freeCount;
	public static byte[] indexData;
	public static int indexCount;
	/**
	 * keysDown is the mask taken by the latest updateInput; keysPressed and keysReleased are the
	 * bits that turned on or off in that update.
	 */
	public static int keysDown;
	public static int keysPressed;
	public static int keysReleased;
	public static int repeatKeys;
	public static int lastPressed;
	public static int pressTicks;
	public static int keyMask;
	public static int[] keyQueue;
	public static int queueTail;
	public static int queueHead;
	public static int repeatTimer;

	/**
	 * Returns the stored tile value minus one, so a stored 0 comes back as -1, the same value
	 * returned for any out-of-range cell. In absolute mode x and y index the layer directly;
	 * otherwise they are converted to a packed cell first.
	 */
	public static int getTile(int x, int y, int layerIndex, boolean airborne, boolean absolute) {
		
		if (absolute) {
			if (x < 0 || y < 0 || x >= mapCols || y >= mapHeight) {
				return -1;
			}
			return mapLayers[layerIndex][y][x] - 1;
		}

		if (x < 0 || y < 0 || x > limitX || y > limitY) {
			return -1;
		}

		// Cell coordinates come packed as (column << 16) | row
		if (layerIndex == 1) {
			int data = minIndex(x, y);
			if (airborne) {
				data = clampIndex(x, y);
			}
			// The shift is signed, so a negative packed column stays negative and is caught by the
			// bounds test. Example: 0x00030005 gives column 3, row 5.
			int i = (data & 0xFFFF0000) >> 16, j = (data & 0xFFFF);
			
			// Layer 1 has its own size, altWidth by altHeight; the other layers use mapCols by
			// mapHeight.
			if (i < 0 || j < 0 || i >= altWidth || j >= altHeight) {
				return -1;
			}

			return mapLayers[layerIndex][j][i] - 1;
		}
		
		int data = minIndex(x, y);
		int i = (data & 0xFFFF0000) >> 16, j = (data & 0xFFFF);
		
		if (i < 0 || j < 0 || i >= mapCols || j >= mapHeight) {
			return -1;
		}

		return mapLayers[layerIndex][j][i] - 1;
	}

	/**
	 * Uses the cached stringTable when there is one. Otherwise it scans s.bin from the start,
	 * reading index + 1 UTF strings to reach the wanted one. Any read error logs and returns an
	 * empty string.
	 */
	public static String readString(int index) {
		if (stringTable != null) {
			return stringTable[index];
		}

		String out = "";
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));

		try {
			/* Skip the header */
			dis.readUnsignedShort();

			for (int i = 0; i < index; i++) {
				dis.readUTF();
			}

			out = dis.readUTF();
		} catch (Exception ex) {
			log("s");
		} finally {
			try {
				dis.close();
				indexData = null;
			} catch (IOException e) {
			}
		}

		return out;
	}

	private static void loadScene(int sceneIndex) {
		DataInputStream stream = null;

		try {

			// sceneSize must come after this open, because it reads the index table that the open
			// loads into indexData.
			stream = openSceneStream("/c.bin", sceneIndex);
			byteTable = new byte[sceneSize(sceneIndex)];
			stream.readFully(byteTable, 0, byteTable.length);

		} catch (Exception e) {
			GameCanvas.log("scene");
		} finally {
			try {
				if (stream != null) {
					stream.close();
					stream = null;
					GameCanvas.indexData = null;
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Parses byteTable from offset 0 as follows: a 1-byte count and that many bytes; a 2-byte
	 * count and that many 2-byte animation indices; then a 2-byte object count and the object
	 * records. It returns the offset just past the last record.
	 */
	private static int readObjects() {
		int r = 0;
		// The count is a signed byte, so only counts from 0 to 127 give a usable array size.
		byteIndex = readByte(byteTable, r++);
		byteTableB2 = new byte[byteIndex];
		for (int i = 0; i < byteIndex; i++) {
			byteTableB2[i] = readByte(byteTable, r++);
		}

		offsetY = readInt(byteTable, r, 2);
		r += 2;
		animIndices = new short[offsetY];

		for (int i = 0; i < offsetY; i++, r += 2) {
			animIndices[i] = (short) readInt(byteTable, r, 2);

		}

		objectCount = readInt(byteTable, r, 2);
		r += 2;

		objectOffsets = new int[objectCount];

		boundsMin = new short[4 * objectCount];
		boundsMax = new short[4 * objectCount];

		for (int i = 0; i < objectCount; i++) {
			// Each record starts with a 2-byte length. The eight bounds shorts sit at record
			// offsets 16 through 30, since 12 + 3 + 1 = 16.
			objectOffsets[i] = r;
			boundsMin[i * 4] = (short) readInt(byteTable, r + 12 + 3 + 1, 2);
			boundsMin[i * 4 + 1] = (short) readInt(byteTable, r + 14 + 3 + 1, 2);
			boundsMin[i * 4 + 2] = (short) readInt(byteTable, r + 16 + 3 + 1, 2);
			boundsMin[i * 4 + 3] = (short) readInt(byteTable, r + 18 + 3 + 1, 2);

			boundsMax[i * 4] = (short) readInt(byteTable, r + 20 + 3 + 1, 2);
			boundsMax[i * 4 + 1] = (short) readInt(byteTable, r + 22 + 3 + 1, 2);
			boundsMax[i * 4 + 2] = (short) readInt(byteTable, r + 24 + 3 + 1, 2);
			boundsMax[i * 4 + 3] = (short) readInt(byteTable, r + 26 + 3 + 1, 2);

			// The next record starts 16 bytes plus the stored length further on. Example: a stored
			// length of 40 moves r forward by 56.
			r += 16 + readInt(byteTable, r, 2);
		}

		actorCount = objectCount;
		return r;
	}

	private static void clearObjects() {
		byteIndex = 0;
		byteTableB2 = null;
		objectCount = 0;
		offsetY = 0;
		animIndices = null;
		objectOffsets = null;
		boundsMin = null;
	}

	private static void clearGroups() {
		groupCount = 0;
		groupIds = null;
		groupSizes = null;
		groupItems = null;
		groupData = null;
	}

	/**
	 * Each group is a 2-byte id and a 1-byte item count. Each item is a 2-byte id, a 1-byte
	 * length, and length × 10 data bytes, so a length of 3 copies 30 bytes. A zero group count
	 * consumes one byte and leaves the group arrays as they were.
	 */
	private static int readGroups(int pos) {
		groupCount = readByte(byteTable, pos);
		if (groupCount == 0) {
			return pos + 1;
		} else {
			pos++;
		}

		groupIds = new short[groupCount];
		groupSizes = new short[groupCount];
		groupItems = new short[groupCount][];
		groupData = new byte[groupCount][][];

		for (int i = 0; i < groupCount; i++) {
			groupIds[i] = readShort2(byteTable, pos);
			pos += 2;

			byte size = readByte(byteTable, pos);
			pos++;
			groupSizes[i] = (short) size;
			groupItems[i] = new short[size];
			groupData[i] = new byte[size][];

			for (int j = 0; j < size; j++) {
				groupItems[i][j] = readShort2(byteTable, pos);
				pos += 2;

				byte len = readByte(byteTable, pos);
				pos++;

				groupData[i][j] = new byte[(len) * 10];
				copyBytes(byteTable, pos, groupData[i][j]);
				pos += groupData[i][j].length;
			}
		}

		return pos;
	}

	private static void clearAnims() {
		images = null;
		anims = null;
		animCount = 0;
		animFlags = null;
	}

	/**
	 * If the table is not allocated yet, the entry count is read from the file header; a failure
	 * there is silently ignored. It then opens entry 0 and reads every record in sequence, so the
	 * records must be stored one after another from entry 0.
	 */
	private static void loadAnimTable() {
		DataInputStream stream = null;

		if (anims == null) {
			try {
				stream = openResource("/a.bin");
				animCount = stream.readShort();
				anims = new Animation[animCount];
				animFlags = new int[animCount];
			} catch (Exception e2) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
						stream = null;
						indexData = null;
					} catch (IOException e) {
					}
				}
			}
		}

		try {

			stream = openSceneStream("/a.bin", 0);

			for (int i = 0; i < animCount; i++) {
				// Every record is preceded by a 2-byte value that is read and discarded.
				stream.readUnsignedShort();
				Animation a = new Animation();
				a.read(stream);
				anims[i] = a;
				animFlags[i] = a.flags;
			}

		} catch (Exception ex) {
			log("all anim");
		} finally {
			try {
				if (stream != null) {
					stream.close();
					indexData = null;
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Loads and caches a single animation record on its first request. If the load fails, the slot
	 * stays null and null is returned.
	 */
	private static Animation getAnim(int index) {
		DataInputStream stream = null;

		if (anims == null) {
			try {
				stream = openResource("/a.bin");
				animCount = stream.readShort();
				anims = new Animation[animCount];
				animFlags = new int[animCount];
			} catch (Exception e2) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
						stream = null;
						indexData = null;
					} catch (IOException e) {
					}
				}
			}
		}

		try {

			if (anims[index] == null) {

				// Only prints a warning for a load outside the loading phase; the load still
				// happens.
				if (GameFlags.musicEnabled && !inLoading) {
					System.err.println("anim should be load in loading: " + index);

				}

				stream = openSceneStream("/a.bin", index);

				stream.readUnsignedShort();
				Animation a = new Animation();

				a.read(stream);
				anims[index] = a;
				animFlags[index] = a.flags;

			}

		} catch (Exception ex) {
			log("anim");
		} finally {
			try {
				if (stream != null) {
					stream.close();
					indexData = null;
				}
			} catch (IOException e) {
			}
		}

		return anims[index];
	}

	/**
	 * Replaces animIndices with 0..n-1 and loads the frame images of every animation in the list.
	 */
	private static void buildAnimFrames(Animation[] animList) {
		animIndices = new short[animList.length];
		for (int i = 0; i < animList.length; i++) {
			animIndices[i] = (short) i;
		}

		buildFrameIndex(animIndices);
		loadAnimImages(frameIndices);
	}

	/**
	 * Makes two passes: the first sizes the array and the second fills it. Animations with flag
	 * bit 1 set contribute no frames.
	 */
	private static void buildFrameIndex(short[] indices) {

		int frameCount = 0;

		for (int i = 0; i < indices.length; i++) {
			Animation anim = anims[indices[i]];
			if ((anim.flags & 1) == 0) {
				frameCount += anim.frameIds.length;
			}
		}

		frameIndices = new short[frameCount];

		int idx = -1;
		for (int i = 0; i < indices.length; i++) {
			Animation anim = anims[indices[i]];
			if ((anim.flags & 1) == 0) {
				for (int j = 0; j < anim.frameIds.length; j++) {
					idx++;
					frameIndices[idx] = (short) anim.frameIds[j];
				}
			}
		}

	}

	/**
	 * Sorts the wanted image indices in place, which also reorders the array the caller passed in.
	 * It then reads the needed images from ai.bin in a single forward pass. The array must not be
	 * empty, because deltas[0] is set before the try.
	 */
	private static void loadAnimImages(short[] indices) {
		if (images == null) {
			images = new Image[ImageNames.names.length];
		}
		
		int last = indices.length - 1;

		// Sort indices
		for (int i = 0; i < indices.length - 1; i++) {
			for (int j = 0; j < last - i; j++) {
				if (indices[j] > indices[j + 1]) {
					short temp = indices[j];
					indices[j] = indices[j + 1];
					indices[j + 1] = (short) temp;
				}
			}
		}

		// Number of entries to skip before each wanted image in the file
		int[] deltas = new int[indices.length];
		// Example: indices [2, 5, 6] give deltas [2, 2, 0], meaning skip 2 entries and read one,
		// skip 2 and read one, then read the next. A repeated index gives -1 and is passed over,
		// because that image was just read.
		deltas[0] = indices[0];
		for (int i = 0; i < deltas.length - 1; i++) {
			deltas[i + 1] = indices[i + 1] - indices[i] - 1;
		}

		try {

			// After the index table, the stream sits at entry 0. Each entry is a 2-byte length
			// followed by that many bytes of image data.
			DataInputStream stream = openResource("/ai.bin");
			indexCount = stream.readUnsignedShort();
			indexData = new byte[indexCount * 6];
			stream.readFully(indexData, 0, indexCount * 6);

			for (int i = 0; i < deltas.length; i++) {

				if (deltas[i] == 0) {
					if (images[indices[i]] == null) {
						byte[] data = new byte[stream.readUnsignedShort()];
						stream.read(data);
						Image image = Image.createImage(data, 0, data.length);
						images[indices[i]] = image;
					}
				} else if (deltas[i] > 0) {
					for (int j = 0; j < deltas[i]; j++) {
						// Reads each skipped entry's length so that the skip jumps over its data.
						stream.skip(stream.readUnsignedShort());
					}
					byte[] data = new byte[stream.readUnsignedShort()];
					stream.read(data);
					Image image = Image.createImage(data, 0, data.length);
					images[indices[i]] = image;
				}

			}

		} catch (Exception ex) {
			log("   error animation image");
		}

	}

	/**
	 * When isScene is true, images come from entries of the packed ai.bin file. Otherwise they
	 * load from separate files named by ImageNames. Animations with flag bit 1 set are skipped
	 * entirely.
	 */
	private static void loadFrameImages(int animIndex, boolean isScene) {
		if (images == null) {
			images = new Image[ImageNames.names.length];
		}

		Animation anim = anims[animIndex];

		if ((anim.flags & 1) == 0) {

			for (int i = 0; i < anim.frameIds.length; i++) {
				int imgIdx = anim.frameIds[i];
				if (images[imgIdx] == null) {
					if (isScene) {
						DataInputStream stream = null;
						try {

							stream = openSceneStream("/ai.bin", imgIdx);
							byte[] data = new byte[stream.readUnsignedShort()];
							stream.read(data);
							Image image = Image.createImage(data, 0, data.length);
							images[imgIdx] = image;

						} catch (Exception ex) {
						} finally {
							try {
								if (stream != null) {
									stream.close();
									indexData = null;
								}
							} catch (IOException e) {
							}
						}
					} else {
						try {
							images[imgIdx] = Image.createImage("/" + ImageNames.names[imgIdx]);
						} catch (Exception ex) {
							log("   error animation image");
						}
					}
				}
			}

			// Gives every pooled actor that uses this animation and has an anim its own fresh
			// array of the loaded frame images.
			for (int i = 0; i < actorCount; i++) {
				if (actorPool[i] != null && actorPool[i].anim != null && actorPool[i].animId == animIndex) {

					actorPool[i].frames = new Image[anim.frameIds.length];

					for (int j = 0; j < anim.frameIds.length; j++) {
						actorPool[i].frames[j] = images[anim.frameIds[j]];
					}
				}
			}
		}
	}

	/**
	 * Lazy cache keyed by ResourcePaths index. On failure the path is logged, null is returned,
	 * and the load is tried again on the next call.
	 */
	public static Image getImage(int i) {
		if (imageCache[i] == null) {

			if (GameFlags.musicEnabled && !inLoading) {
				System.err.println("Image should be load in loading: " + ResourcePaths.paths[i]);
			}

			try {
				imageCache[i] = Image.createImage(ResourcePaths.paths[i]);
			} catch (IOException e) {
				GameCanvas.log("!!! " + ResourcePaths.paths[i]);
			}
		}

		return (Image) imageCache[i];
	}

	public static void clearImage(int i) {
		imageCache[i] = null;
	}

	private static void resetActorPool() {
		drawCount = 0;
		actorCount = 0;

		for (int i = 0; i < maxActors; i++) {
			actorPool[i].reset();
			actorPool[i].frames = null;
			actorPool[i].slot = -1;
		}
	}

	/**
	 * Pooled actors are handed out downward from the top of the pool, so freeStart begins one past
	 * the last slot.
	 */
	private static void initActors() {
		GameCanvas.drawCount = 0;
		GameCanvas.actorCount = 0;
		actorPool = new MapTile[maxActors];
		drawList = new MapTile[maxActors];
		for (int i = 0; i < maxActors; i++) {
			actorPool[i] = new MapTile();
			actorPool[i].slot = -1;
		}

		freeStart = maxActors;
		freeCount = 0;
	}

	/**
	 * Both branches load the animation and its frames first. A pooled request returns null once
	 * the pool is nearly full. A non-pooled request builds a MapTile that is not stored in the
	 * pool.
	 */
	private static MapTile createActor(int animId, int pos, boolean isIndex) {
		getAnim(animId);
		loadFrameImages(animId, true);

		MapTile result;

		if (isIndex) {
			// Pooled actors are taken from the end of the pool
			if (actorCount + freeCount >= maxActors - 2) {
				result = null;
			} else {
				freeStart--;
				MapTile a = actorPool[freeStart].init(freeStart, animId, pos);
				a.activate();
				freeCount++;
				result = a;
			}
		} else {
			MapTile a = new MapTile();
			a.init(freeStart, animId, pos);
			result = a;
		}

		return result;
	}

	public static MapTile obtainActor(int animId, int pos) {
		return createActor(animId, pos, true);
	}

	private static void swapActors(MapTile[] list, int idx1, int idx2) {
		MapTile temp = list[idx2];
		list[idx2] = list[idx1];
		list[idx1] = temp;
	}

	public static MapTile getActor(int id) {
		return findActor(id);
	}

	/**
	 * Linear search of the whole pool that returns the first actor with a matching id, or null.
	 * actorPool must already be built.
	 */
	public static MapTile findActor(int id) {
		for (int i = 0; i < actorPool.length; i++) {
			if (id == actorPool[i].id) {
				return actorPool[i];
			}
		}

		return null;
	}

	/**
	 * An index below objectCount belongs to a scene object: its slot is kept, reset, re-tagged
	 * with its index and given state 28. Any higher index is cleared and shuffled toward the end,
	 * and actorCount shrinks by one.
	 */
	private static void removeActor(int idx) {
		if (idx < objectCount) {
			int tag = idx;
			actorPool[idx].reset();
			actorPool[idx].slot = tag;
			actorPool[idx].setState(28, true);
		} else {
			for (int i = idx; i < actorCount; i++) {
				if (idx >= actorCount) {
					break;
				}

				// Acts only on an entry that has a slot. It lowers the next entry's slot by one,
				// clears this entry, and swaps the two, so the next entry moves down into this
				// position.
				if (actorPool[i].slot > -1) {
					actorPool[i + 1].slot--;
					actorPool[i].slot = -1;
					actorPool[i].reset();
					swapActors(actorPool, i, i + 1);
				}

			}

			actorCount--;
		}
	}

	/**
	 * Appends the actor to drawList only if it has a slot, lacks state 80, has an anim, and that
	 * anim's flag bit 1 is clear.
	 */
	private static void collectVisible(int idx) {
		MapTile actor = actorPool[idx];
		if (actor.slot > -1 && !actor.hasState(80)) {
			if (actor.anim != null && (actor.anim.flags & 1) == 0) {
				drawList[drawCount] = actor;
				drawCount++;
			}
		}
	}

	private static void log(String msg) {
		System.out.println(msg);
	}

	/**
	 * path.getClass() is String.class, so the path resolves from the JAR root. A missing resource
	 * gives a stream that fails on its first read.
	 */
	public static final DataInputStream openResource(String path) {
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

	// Each index entry has 6 bytes: a 4-byte end offset and a 2-byte index of the entry whose data
	// is shared (-1 if none). The returned stream is positioned at the start of the entry's data.
	private static DataInputStream openSceneStream(String path, int idx) throws Exception {
		DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
		indexCount = dis.readUnsignedShort();
		indexData = new byte[indexCount * 6];
		dis.readFully(indexData, 0, indexCount * 6);

		int offset = 0;

		// A 2-byte share value of 0xFFFF becomes -1 through the short cast.
		short i = (short) readInt(indexData, idx * 6 + 4, 2);

		int tempIndex = idx;
		// Data starts where the previous entry ends. An end offset of -1 marks an entry with no
		// data of its own, so the search walks further back. Example: entry 0 ends at 100 and
		// entry 1 ends at -1, so entry 2 starts at 100. Index 0 starts at offset 0.
		if (i == -1) {
			if (idx > 0) {
				offset = readInt(indexData, (tempIndex - 1) * 6, 4);
			}

			tempIndex--;
			while (offset == -1) {
				tempIndex--;
				offset = readInt(indexData, tempIndex * 6, 4);
			}

		} else {

			// A shared entry reads from the start of entry i, which is the end of entry i - 1.
			if (i > 0) {
				offset = readInt(indexData, (i - 1) * 6, 4);
			}
			tempIndex = i;

			tempIndex--;
			while (offset == -1) {
				tempIndex--;
				offset = readInt(indexData, tempIndex * 6, 4);
			}
		}

		// The offset is measured from the end of the index table, where the stream now sits.
		dis.skip(offset);

		return dis;
	}

	/**
	 * Length of an entry, computed as its end offset minus the previous entry's end offset. It is
	 * valid only while indexData holds the table of the file just opened.
	 */
	private static int sceneSize(int index) {
		int prevOffset = 0;
		if (index > 0) {
			prevOffset = readInt(indexData, (index - 1) * 6, 4);
		}

		int result = readInt(indexData, index * 6, 4) - prevOffset;

		return result;

	}

	/**
	 * Big-endian and unsigned for sizes below 4. Example: bytes 0x01 0x2C with size 2 give 300.
	 * Size 4 yields the full signed int.
	 */
	public static final int readInt(byte[] data, int offset, int size) {
		int result = 0;

		for (int i = 0; i < size; i++) {
			result <<= 8;
			result |= (data[offset + i] & 0xFF);
		}

		return result;
	}

	/**
	 * Signed big-endian 16-bit value. Example: bytes 0xFF 0xFE give -2.
	 */
	public static short readShort2(byte[] data, int offset) {
		return (short) ((data[offset] << 8) + (data[offset + 1] & 0xFF));
	}

	public static byte readByte(byte[] data, int offset) {
		return data[offset];
	}

	private static byte[] copyBytes(byte[] src, int srcPos, byte[] dest) {
		System.arraycopy(src, srcPos, dest, 0, dest.length);
		return dest;
	}

	public static void resetInput() {
		// Keys pressed in the last update are reported as released, then the key state and queue
		// are emptied.
		keysReleased |= keysPressed;
		lastPressed = 0;
		repeatKeys = 0;
		keysPressed = 0;
		keysDown = 0;
		pressTicks = 0;
		keyMask = 0;

		for (int i = 0; i < KEY_QUEUE_SIZE; i++) {
			keyQueue[i] = 0;
		}

		queueHead = 0;
		queueTail = 0;
	}

	/**
	 * When the queue is full, the snapshot is dropped and false is returned.
	 */
	private static boolean pushKey(int key) {
		if ((queueTail + 1) % KEY_QUEUE_SIZE == queueHead) {
			return false;
		}

		keyQueue[queueTail] = key;
		queueTail = ((queueTail + 1) % KEY_QUEUE_SIZE);

		return true;
	}

	private static int popKey() {
		// An empty queue returns the live keyMask, so held keys stay down across ticks with no new
		// events.
		if (queueTail == queueHead) {
			return keyMask;
		}

		int key = keyQueue[queueHead];

		queueHead = ((queueHead + 1) % KEY_QUEUE_SIZE);

		return key;
	}

	private static void updateInput() {
		// A key press sets the timer to 10. Each update lowers it by one, and at 0 the next update
		// resets it to REPEAT_COOLDOWN. After the first wait, isRepeating is therefore true on one
		// update in three.
		if (repeatTimer <= 0) {
			repeatTimer = REPEAT_COOLDOWN;
		} else if (repeatTimer > 0) {
			repeatTimer--;
		}

		int current = popKey();
		// Example: with keysDown LEFT (1) and current LEFT|FIRE (17), pressed is 16 and released
		// is 0.
		keysPressed = ~keysDown & current;
		keysReleased = keysDown & ~current;
		keysDown = current;
		pressTicks++;

		// The same keys pressed again within REPEAT_DELAY ticks are reported in repeatKeys
		if (keysPressed != 0) {
			if (lastPressed == 0 || pressTicks >= REPEAT_DELAY || lastPressed != keysPressed) {
				pressTicks = 0;
				repeatKeys = 0;
				lastPressed = keysPressed;
			} else {
				// Clearing lastPressed makes a third quick press start a new sequence rather than
				// report another repeat.
				repeatKeys = keysPressed;
				lastPressed = 0;
			}
		} else if (repeatKeys != 0) {
			repeatKeys = 0;
		}
	}

	private static boolean isRepeating(int key) {
		return ((keysDown & key) != 0 && repeatTimer <= 0);
	}

	public static boolean isHeld(int key) {
		return ((keysDown & key) != 0);
	}

	public static boolean anyPressed() {
		return (keysPressed != 0);
	}

	public static boolean isPressed(int key) {
		return ((keysPressed & key) != 0);
	}

	/**
	 * Platform callback. Each press or release pushes the whole resulting mask, not just the
	 * changed key, so updateInput can compute edges by comparing masks.
	 */
	public final void keyPressed(int keyCode) {
		repeatTimer = 10;
		pressKey(mapKeyCode(keyCode));
	}

	public final void keyReleased(int keyCode) {
		releaseKey(mapKeyCode(keyCode));
	}

	private static void pressKey(int key) {
		keyMask |= key;
		pushKey(keyMask);
	}

	private static void releaseKey(int key) {
		keyMask &= ~key;
		pushKey(keyMask);
	}

	private int mapKeyCode(int keyCode) {
		switch (keyCode) {
		// The MIDP codes for *, 0, 1, 3, 7, 9 and # are checked before getGameAction so that no
		// game action claims them.
		case 42: {
			return KEY_D;
		}

		case 48: {
			return KEY_W;
		}

		case 49: {
			return KEY_1;
		}

		case 51: {
			return KEY_3;
		}

		case 55: {
			return KEY_7;
		}

		case 57: {
			return KEY_9;
		}

		case 35: {
			return KEY_P;
		}

		default:
			break;
		}

		try {
			// getGameAction may throw for a code the device does not know; the throw falls through
			// to the raw-code checks.
			switch (this.getGameAction(keyCode)) {
			case Canvas.RIGHT: {
				return KEY_RIGHT;
			}

			case Canvas.LEFT: {
				return KEY_LEFT;
			}

			case Canvas.UP: {
				return KEY_UP;
			}

			case Canvas.DOWN: {
				return KEY_DOWN;
			}

			case Canvas.FIRE: {
				return KEY_FIRE;
			}
			}
		} catch (Exception ex) {
		}

		// Device-specific soft and select key codes
		switch (Math.abs(keyCode)) {
		case 6:
		case 22: {
			return KEY_TALK;
		}

		case 7:
		case 21: {
			return KEY_INVENTORY;
		}

		case 5:
		case 20: {
			return KEY_FIRE;
		}

		default:
			// An unknown key maps to 0, which leaves keyMask unchanged, though a snapshot is still
			// queued.
			return KEY_NORMAL;
		}
	}


}
