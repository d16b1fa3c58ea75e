/** Direction vectors and the vibration switch. */
final class Motion
{
    // Eight 8.8 unit vectors clockwise from up (screen y grows downwards); 181 = 256 / sqrt 2.
    static final int[][] dirVectors = {
        { 0, -256 }, { 181, -181 }, { 256, 0 }, { 181, 181 },
        { 0, 256 }, { -181, 181 }, { -256, 0 }, { -181, -181 }
    };
    // Reference point of directionFromVector: the origin.
    static final int[] originVector = { 0, 0 };
    // True turns vibration off.
    static boolean vibrationOff;

    private Motion()
    {
    }
}
