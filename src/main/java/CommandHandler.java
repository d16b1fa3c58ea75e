/**
 * Engine constants GameScreen implements. Camera speeds are 8.8 fixed-point units per frame
 * (the most the camera moves toward its goal on each axis); ranges are 8.8 distances of the
 * player from the view's left edge.
 */
interface CommandHandler
{
    // Longest frame (ms) the script state lets the world advance in one step: a little over one
    // 66 ms logic tick, so a stall cannot skip several ticks at once.
    int MAX_FRAME_DELTA = 100;

    // Default easing: 6 px per frame.
    int baseSpeed = 6 << 8;
    // Look-ahead pans gently, 4 px per frame.
    int lookSpeed = 4 << 8;
    // Returning to the base view, 8 px per frame.
    int recoverSpeed = 8 << 8;
    // Following an actor with an offset must keep up with it, 10 px per frame.
    int followSpeed = 10 << 8;
    // Panning over to another actor, 5 px per frame.
    int targetSpeed = 5 << 8;
    // Framing the midpoint of two actors, 3 px per frame.
    int pairSpeed = 3 << 8;

    // Two-actor framing: past nearRange (screen centre) the camera catches up faster, faster
    // again past midRange and fastest past farRange; all inside the 400 px view.
    int farRange = 280 << 8;
    /**
     * All three ranges are 8.8, so 240 << 8 is 61440. Keep nearRange < midRange < farRange so that
     * each faster catch-up step starts farther out.
     */
    int midRange = 240 << 8;
    int nearRange = 200 << 8;
}
