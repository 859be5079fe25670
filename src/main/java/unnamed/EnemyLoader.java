/*
 * /Enemy.bin, big-endian:
 *   u16 N; N x { UTF name; s16 level; s16 hp; s16 attack; s16 defense; s16 speed; s16 exp;
 *                s16 gold; s16 range (chase distance, px); s16 cooldown (ticks between strikes) }
 */
package unnamed;

import java.io.DataInputStream;

public final class EnemyLoader {

	/** Row per enemy: level, hp, attack, defense, speed, exp, gold, range, cooldown (name dropped). */
	public static short[][] table = new short[0][];

	/** A missing or short file leaves the previous table. */
	public static void load(String path) {
		DataInputStream in = GameCanvas.openResource(path);
		try {
			short[][] t = new short[in.readUnsignedShort()][9];
			for (int i = 0; i < t.length; i++) {
				in.readUTF();
				for (int k = 0; k < 9; k++) {
					t[i][k] = in.readShort();
				}
			}
			table = t;
			in.close();
		} catch (Exception e) {
		}
	}
}
