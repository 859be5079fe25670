package unnamed;

/**
 * Texts of the Help and About pages; '^' breaks a line.
 */
public final class HelpTexts {
	/** [0] the help page (controls as GameCanvas maps the keys), [1] the about page. */
	public static String[] getHelpTexts() {
		return new String[] {
				"Điều khiển^"
						+ "Phím hướng (2, 4, 6, 8): di chuyển.^"
						+ "Phím giữa (5): tấn công, nói chuyện.^"
						+ "Phím 1, 3, 7, 9: kỹ năng đệ tử.^"
						+ "Phím mềm trái: menu nhân vật.^"
						+ "Phím mềm phải: menu hệ thống.^"
						+ "^Trong menu^"
						+ "Phím hướng: chọn.^"
						+ "Phím giữa hoặc phím mềm trái: xác nhận.^"
						+ "Phím mềm phải: quay lại.",
				"Trò chơi nhập vai hành động.^Phiên bản 1.0" };
	}
}
