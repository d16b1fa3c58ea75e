/** Touch d-pad placement: the pad's centre y is padTopY + 58 (= Layout.padY + 59). */
final class Settings
{
    /**
     * 67 + 58 = 125 = 66 + 59, so both give the same pad centre.
     */
    static final int padTopY = Layout.padY + 1;

    private Settings()
    {
    }
}
