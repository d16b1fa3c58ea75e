/**
 * Touch areas (used with Input.wasPressed/poll). Most are Keys areas; the
 * QTE FIRE area surrounds the corner button, and the debug menu's arrows run along the bottom.
 */
final class KeyCodes
{
    /**
     * These share the Keys arrays, so writing to an element changes both names.
     */
    static final int[] SKIP = Keys.skipArea;
    static final int[] SELECT = Keys.confirmArea;
    static final int[] MENU = Keys.pauseButton;
    // Centred on the corner button at (400 - Config.cornerInsetX, Config.cornerInsetY).
    static final int[] FIRE = { 400 - Config.cornerInsetX - 36, Config.cornerInsetY - 36, 72, 72 };
    /**
     * Four 50x38 arrows sit side by side from x 100 to 300, ending at the screen bottom (150 + 38
     * = 188).
     */
    static final int[] LEFT = { 100, 150, 50, 38 };
    static final int[] UP = { 150, 150, 50, 38 };
    static final int[] DOWN = { 200, 150, 50, 38 };
    static final int[] RIGHT = { 250, 150, 50, 38 };

    private KeyCodes()
    {
    }
}
