package unnamed;

/**
 * Build setting for resource loading.
 */
public final class Config {
	/**
	 * true: boot (screen 49) loads every animation and its frame images once and scenes never
	 * load or clear them. false: each loadGame loads the animations its scene lists and
	 * resetGame clears them again; the game data is made for this path.
	 */
	public static boolean preloadAll = false;
}
