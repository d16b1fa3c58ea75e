public final class GameScreen extends GameCanvas implements CommandHandler {
    private static Sprite cursor;
    public static int saveSlot = -1;
    public static Actor cameraTarget;
    public static GameState connection;
    static boolean dirty3;
    private static boolean active;
    private static int[][] buttonMap;
    private static int entryCount;
    private static short[] entryOffsets;
    private static byte[] entryLengths;
    private static int pendingCount;
    private static int pendingStart;
    private static boolean found;
    private static short[] recentKeys;
    private static boolean changed;

    /**
     * Looks up the entry whose offset equals slot; if none matches, returns false and nothing
     * after the lookup runs. On a match the entry's key is recorded in recentKeys, unless already
     * present or all 128 places are full.
     */
    static boolean activateSlot(int slot) {
        int index;
        int entry;
        int key;
        matched: {
            if (connection != null && !isModeOne()) {
                connection.stop();
            }

            for (index = 0; index < entryCount; ++index) {
                if (entryOffsets[index] == slot) {
                    entry = index;
                    setState(2);
                    changed = false;
                    found = false;
                    // Key combines the save slot with the entry index; remembered in the first free place of recentKeys.
                    key = (saveSlot << 8) + entry + 1;
                    int i = 0;

                    // The scan stops at the first zero, so keys are expected to fill recentKeys
                    // from index 0 with no gaps; a zero means the end of the used places.
                    while (i < 128 && recentKeys[i] != 0 && !found) {
                        if (key == recentKeys[i]) {
                            found = true;
                        }
                        ++i;
                    }

                    if (!found) {
                        index = 0;

                        while (true) {
                            if (index >= 128) {
                                // With all 128 places used the key is not stored, but activation
                                // still goes ahead.
                                break matched;
                            }

                            if (recentKeys[index] == 0) {
                                break;
                            }

                            ++index;
                        }

                        recentKeys[index] = (short) key;
                    }
                    break matched;
                }
            }

            return false;
        }

        dirty3 = true;
        GameState.iconFrame = false;
        GameState.ready = false;
        int start = 0;

        // Entries are laid out one after another, so an entry's first slot is the sum of the
        // earlier entries' lengths; with lengths {3, 2, 4}, entry 2 starts at 5.
        for (index = 0; index < entry; ++index) {
            start += entryLengths[index];
        }

        // Kept so that reset() releases exactly the slots initialised here.
        pendingStart = start;
        pendingCount = entryLengths[entry];

        for (index = 0; index < pendingCount; ++index) {
            initSlot(pendingStart + index, false);
        }

        return true;
    }

    /**
     * Does nothing when no entry matches slot.
     */
    static void setSlotState(int slot, boolean flag) {
        for (int index = 0; index < entryCount; index++) {
            if (entryOffsets[index] == slot) {
                boolean state = flag;
                int entry = index;
                int start = 0;

                for (int i = 0; i < entry; i++) {
                    start += entryLengths[i];
                }

                for (int i = 0; i < entryLengths[entry]; i++) {
                    initSlot(start + i, state);
                }

                return;
            }
        }
    }

    private static void reset() {
        dirty3 = false;

        // Relies on pendingStart and pendingCount from the last successful activateSlot.
        for (int i = 0; i < pendingCount; i++) {
            releaseSlot(pendingStart + i);
        }

        cameraTarget.setAction(23, -1, -1);
        setState(0);
        Transition.setDirection(1);
    }
}
