/**
 * The QTE corner button: built at (cornerInsetX, cornerInsetY) and placed at
 * (400 - cornerInsetX, cornerInsetY), i.e. its insets from the top-right corner. It sits below the
 * pause button (y 5..37) so their touch areas do not overlap.
 */
final class Config
{
    /**
     * In the 400 px view the button lands at x 360, y 80.
     */
    static final int cornerInsetX = 40;
    static final int cornerInsetY = 80;

    private Config()
    {
    }
}
