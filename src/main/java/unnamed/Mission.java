package unnamed;

/**
 * A quest from task.bin; id is its record index.
 */
public final class Mission {
	public short id;
	public String title;
	public String description;
	/** Started and not yet finished. */
	public boolean active;
	public boolean finished;

	public Mission copy() {
		Mission m = new Mission();
		m.id = id;
		m.title = title;
		m.description = description;
		m.active = active;
		m.finished = finished;
		return m;
	}
}
