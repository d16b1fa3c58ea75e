/**
 * HUD draw positions (top-left of the sprites[14] frames) on the 400x188 screen. The d-pad
 * (frame 0, about 118x118) sits at (10, padY) bottom-left; the ~32x32 buttons sit along the right
 * edge with the pause button in the top-right corner.
 */
final class Layout
{
    // d-pad: frame 0 at (10, padY); its centre (69, padY + 59) is where Input.getDirection looks.
    static final int padY = 66;
    // Highlight frames drawn over the pad at x = 10: up and the diagonals from the pad's top,
    // left and right from its middle band, down from its bottom band.
    static final int padArrowY = padY;
    /**
     * Left and right share a band 39 px below the pad top, and down starts 79 px below it (y 145).
     */
    static final int padLeftArrowY = padY + 39;
    static final int padRightArrowY = padY + 39;
    static final int padDownArrowY = padY + 79;

    // Mode-one left/right buttons: A at (20, buttonAY), B at (buttonBX, buttonBY).
    static final int buttonAY = 146;
    static final int buttonBX = 70;
    static final int buttonBY = 146;

    // Right-hand buttons, bottom row then upwards.
    static final int actionX = 358;
    /**
     * Action and context use the same position (358, 146).
     */
    static final int actionY = 146;
    static final int contextX = 358;
    static final int contextY = 146;
    static final int secondaryX = 316;
    static final int secondaryY = 146;
    static final int specialX = 358;
    /**
     * The upper row is 42 px above the bottom row (146 - 42 = 104), and x 316 is 42 px left of
     * 358.
     */
    static final int specialY = 104;
    static final int extraX = 316;
    static final int extraY = 104;

    // Pause button at (pauseX, 5).
    static final int pauseX = 363;

    private Layout()
    {
    }
}
