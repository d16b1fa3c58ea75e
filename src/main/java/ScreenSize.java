/**
 * Mutable static screen dimensions, set to 400 by 188 when the class loads.
 */
final class ScreenSize
{
    public static int width;
    public static int height;

    static
    {
        width = 400;
        height = 188;
    }
}
