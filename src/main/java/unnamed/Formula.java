package unnamed;

/**
 * Evaluates the integer formulas the game builds, such as the experience curve
 * "5*Lv*(Lv+3)/2" with the level put in for Lv.
 */
public final class Formula {
	private static String expr;
	private static int pos;

	/** Made while GameCanvas initialises, so it does nothing. */
	public Formula() {
	}

	/** Integer + - * / with the usual precedence, left to right, and parentheses. */
	public static synchronized int evaluate(String s) {
		expr = s;
		pos = 0;
		return sum();
	}

	private static int sum() {
		int v = product();
		while (pos < expr.length() && (expr.charAt(pos) == '+' || expr.charAt(pos) == '-')) {
			v = expr.charAt(pos++) == '+' ? v + product() : v - product();
		}
		return v;
	}

	private static int product() {
		int v = atom();
		while (pos < expr.length() && (expr.charAt(pos) == '*' || expr.charAt(pos) == '/')) {
			v = expr.charAt(pos++) == '*' ? v * atom() : v / atom();
		}
		return v;
	}

	private static int atom() {
		if (expr.charAt(pos) == '(') {
			pos++;
			int v = sum();
			pos++; // ')'
			return v;
		}
		int start = pos;
		while (pos < expr.length() && expr.charAt(pos) >= '0' && expr.charAt(pos) <= '9') {
			pos++;
		}
		return Integer.parseInt(expr.substring(start, pos));
	}
}
