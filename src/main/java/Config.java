/**
 * The QTE corner button: built at (frameWidth, frameHeight) and placed at
 * (400 - frameWidth, frameHeight), i.e. its insets from the top-right corner. It sits below the
 * pause button (y 5..37) so their touch areas do not overlap.
 */
final class Config
{
    static final int frameWidth = 40;
    static final int frameHeight = 80;

    private Config()
    {
    }
}
