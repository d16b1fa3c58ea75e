/**
 * Touch areas {x, y, w, h} on the 400x188 screen, and the y positions of the arrows drawn with
 * them. Where several names stand for the same area, those fields share one array.
 */
final class Keys
{
    // Half a finger around a ~32x32 HUD frame drawn with its top-left at (x, y).
    private static int[] around(int x, int y)
    {
        // 44 = 32 + 2 * 6. For example, around(70, 118) is {64, 112, 44, 44}.
        return new int[] { x - 6, y - 6, 44, 44 };
    }

    static final int[] screen = { 0, 0, 400, 188 };
    static final int[] screenArea = screen;

    // Soft-key corners (the hints drawn bottom-left and bottom-right).
    static final int[] ok = { 0, 158, 70, 30 };
    static final int[] CONFIRM = ok;
    static final int[] confirmArea = ok;
    /**
     * Bottom-right corner, 330 + 70 = 400.
     */
    static final int[] back = { 330, 158, 70, 30 };
    static final int[] BACK = back;
    static final int[] backArea = back;
    // A dialog is skipped with the back key, so its touch area is the back corner.
    static final int[] skipArea = back;

    // Yes/no overlay rows (frame 38, 300 wide centred on x 200, 50 px apart). The upper row is
    // cursorRow 1 (text 6), the lower row cursorRow 0 (text 7); GameScreen selects row 1 for
    // secondOption and row 0 for firstOption.
    static final int[] secondOption = { 50, 70, 300, 50 };
    /**
     * Since the rectangles are half-open, the two rows (y 70..119 and 120..169) touch but never
     * overlap.
     */
    static final int[] firstOption = { 50, 120, 300, 50 };

    // Help page arrows drawn at (70, arrowY) and (300, arrowY); the page counter is at arrowY + 26.
    static final int arrowY = 118;
    static final int[] left = around(70, arrowY);
    static final int[] right = around(300, arrowY);

    // Credits scroll arrows drawn at (40, 60) and (40, scrollDownY).
    static final int scrollDownY = 104;
    static final int[] scrollUp = around(40, 60);
    static final int[] scrollDown = around(40, scrollDownY);

    // Hidden main-menu area (held 3 s) in the top-left corner.
    static final int[] secret = { 0, 0, 48, 48 };
    static final int[] secretButton = secret;

    // HUD buttons at the Layout positions.
    static final int[] pause = { 352, 0, 48, 42 };
    static final int[] pauseButton = pause;
    /**
     * Button A's x is the literal 20, not a Layout constant.
     */
    static final int[] buttonA = around(20, Layout.buttonAY);
    static final int[] buttonB = around(Layout.buttonBX, Layout.buttonBY);
    /**
     * actionButton and contextButton come from the same Layout position, so their areas are equal.
     */
    static final int[] actionButton = around(Layout.actionX, Layout.actionY);
    static final int[] contextButton = around(Layout.contextX, Layout.contextY);
    static final int[] secondaryButton = around(Layout.secondaryX, Layout.secondaryY);
    static final int[] specialButton = around(Layout.specialX, Layout.specialY);
    static final int[] extraButton = around(Layout.extraX, Layout.extraY);

    // Menu lists: rows span the width of the row frame (300, centred on x 200); the row
    // heights come from addMenuButtons. The paging arrows lie outside (x < 50, x >= 350).
    private static final int[] rowArea = { 50, 0, 300, 188 };
    static final int[] mainMenu = rowArea;
    static final int[] levelMenu = rowArea;
    static final int[] optionsMenu = rowArea;
    static final int[] toggleMenu = rowArea;
    static final int[] pauseMenu = rowArea;
    static final int[] pauseOptionsMenu = rowArea;
    static final int[] pauseToggleMenu = rowArea;
    static final int[] difficultyMenu = rowArea;

    private Keys()
    {
    }
}
