package unnamed;

import java.io.DataInputStream;

/**
 * A disciple's skill at one level, from Skill.bin: row disciple * 9 + level - 1.
 */
public final class Skill {
	public static Skill[] table;

	/** At least 2 characters: level-up messages show the first two. */
	public String name;
	public String description;
	public short capacity;
	public int percent;

	/** Skill.bin: u16 N, then N x {UTF name, description; s16 capacity, percent}. */
	public static void load(String path) {
		DataInputStream in = GameCanvas.openResource(path);
		try {
			table = new Skill[in.readUnsignedShort()];
			for (int i = 0; i < table.length; ++i) {
				Skill s = new Skill();
				s.name = in.readUTF();
				s.description = in.readUTF();
				s.capacity = in.readShort();
				s.percent = in.readShort();
				table[i] = s;
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
