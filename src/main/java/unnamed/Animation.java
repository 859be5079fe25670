/*
 * One record of /a.bin, big-endian (the caller has already read the u16 before it):
 *   s8  flags      bit 0: no frames, never drawn; bit 1: frames are rotated by direction (art points
 *                  up, drawn centred on the actor), otherwise mirrored when facing left
 *   u8  F          frame images
 *   F x s16        frameIds: global ai.bin image ids
 *   u8  A          actions
 *   A x { u8 n (>= 1); s8 loop (1 loops, 0 one-shot); n x { u8 frame (index into frameIds); u8 ticks } }
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Animation {

	public int flags;
	/** Image ids into GameCanvas.images; an actor's frames[j] is images[frameIds[j]]. */
	public short[] frameIds;
	/** Per action: [0] the loop flag, then one (frame, ticks) byte pair per step. */
	public byte[][] actions;

	/** Reads exactly one record body, since records are read back to back. */
	public void read(DataInputStream in) throws IOException {
		flags = in.readByte();
		frameIds = new short[in.readUnsignedByte()];
		for (int i = 0; i < frameIds.length; i++) {
			frameIds[i] = in.readShort();
		}
		actions = new byte[in.readUnsignedByte()][];
		for (int i = 0; i < actions.length; i++) {
			in.readFully(actions[i] = new byte[1 + 2 * in.readUnsignedByte()]);
		}
	}
}
