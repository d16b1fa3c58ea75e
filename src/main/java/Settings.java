/** Touch d-pad placement: the pad's centre y is baseCode + 58 (= Layout.padY + 59). */
final class Settings
{
    static final int baseCode = Layout.padY + 1;

    private Settings()
    {
    }
}
