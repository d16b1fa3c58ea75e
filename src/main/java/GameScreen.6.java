import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements GameConstants {

    public static boolean gameOver;
    private static int tickCount;
    private static boolean gameEnded;
    public static boolean forceRefresh;
    private static boolean animating;
    private static int selectedIndex = -1;
    private static Camera cursor;
    private static int hudScroll;
    public static boolean exitRequested;
    public static boolean autoAim = false;
    private static boolean aimLocked = false;

    private static int mapWidth;
    private static int hoverIndex;
    public static int saveSlot = -1;

    static boolean renderReady;

    // Actor units
    public static Actor cameraTarget;
    public static GameState connection;
    public static GameState levelB;
    public static GameState focusActor;

    private static int leaderId = 14;
    public static int frameCounter3;
    public static int frameStep = 0;
    private static int resultState = 0;
    public static int nextAction = 0;
    static boolean dirty3;
    public static int cursorMode;
    private static int cursorColumn;
    private static int cursorHeight;
    private static int colCount;
    private static int cellCount;
    private static int elapsedTicks;

    static boolean hasActiveUnit;

    private static boolean suspended;
    private static Image bufferImage;
    private static int[][] tileGrid;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static boolean inputLocked;

    private static int entryCount;
    private static short[] entryOffsets;
    private static byte[] entryLengths;
    private static int slotCount;
    private static boolean[] slotActive;
    private static byte[] slotFlags;
    private static final int SCRIPT_SLOT_MASK_PERSISTENT = 2;

    private static int pendingCount;
    private static int pendingStart;

    private static boolean found;

    private static short[] recentKeys;

    private static boolean changed;
    public static boolean attackMode;
    private static int[] playerScores;
    static int moveMode;

    // Camera display offsets
    private static int offsetX;
    private static int offsetY;

    private static int baseX;
    private static int baseY;
    private static int cameraX;
    private static int cameraY;
    private static int offsetX2;
    private static int offsetY2;
    private static int[] levelTimes;

    // Command argument storage
    private static int lastCommand;
    private static int lastArg;

    private static int homeX;
    private static int homeY;

    private static boolean ignoreInput;

    private static int[] resumePosition;
    private static int[] resumeOffset;
    private static int resumeSlot;
    private static int resumeIndex;
    private static boolean[][] savedEnabled;
    private static int[][][] lockTable;
    private static int bonusValue;
    private static int exitSpriteId;
    private static int exitMode;
    private static boolean savedCanMove;
    private static boolean savedSound;
    private static boolean savedDragging;
    private static int cameraSavedX;
    private static int cameraSavedY;
    private static byte[] saveBuffer;

    private static int dialogY;
    private static int buttonGap;
    private static boolean blockInput;
    private static String message;

    static int baseScore;
    static int baseBonus;
    private static int[] savedOrigin;

    private static int[][] groupSlots;

    private static int[][] backupTable;

    private static final int STATE_7 = 7;
    private static final int STATE_TRANSITION_AFTER = 15;
    private static final int STATE_END = 9;

    private static final int BG_MUSIC = 0;


    private static boolean allItemsReady() {
        boolean all = true;
        // Every pending slot is stepped even after one reports unfinished, because &= does not
        // short-circuit; an empty range returns true.
        for (int i = 0; i < pendingCount; i++) {
            all &= stepScript(pendingStart + i);
        }
        return all;
    }


    private static void processPendingItems() {
        for (int i = 0; i < slotCount; i++) {
            // Slots inside the pending range are stepped by allItemsReady instead, so they are
            // excluded here to avoid stepping them twice in one pass.
            if (slotActive[i] && (i < pendingStart || i >= pendingStart + pendingCount) && stepScript(i)) {
                // A finished slot with the persistent bit set is restarted rather than freed, so
                // it runs again on the next pass; command 102 clears that bit for a whole entry.
                if ((slotFlags[i] & SCRIPT_SLOT_MASK_PERSISTENT) != 0) {
                    initSlot(i, true);
                } else {
                    releaseSlot(i);
                }
            }
        }
    }


    static void executeCommand(int command, int arg1, int arg2, int arg3, int arg4) {
        int i;
        GameState gs;
        switch (command) {

            case 10: {
                sendToSprite(arg1, 10, arg2, -1);
                return;
            }

            case 11: {
                sendToSprite(arg1, 11, -1, -1);
                return;
            }

            case 12: {
                sendToSprite(arg1, 12, -1, -1);
                return;
            }

            case 20: {
                sendToSprite(arg1, 20, -1, -1);
                return;
            }

            case 21: {
                sendToSprite(arg1, 21, -1, -1);
                return;
            }

            case 22: {
                sendToSprite(arg1, 22, -1, -1);
                return;
            }

            case 23: {
                sendToSprite(arg1, 23, -1, -1);
                return;
            }

            case 24: {
                sendToSprite(arg1, 24, -1, -1);
                return;
            }

            case 25: {
                sendToSprite(arg1, 25, -1, -1);
                return;
            }

            case 26: {
                sendToSprite(arg1, 26, -1, -1);
                return;
            }

            case 100: {
                if (arg1 == 0) {
                    activateSlot(arg2);
                    return;
                }


                if (arg1 == 1) {
                    setSlotState(arg2, false);
                    return;
                }


                if (arg1 == 2) {
                    setSlotState(arg2, true);
                    return;
                }

                break;
            }

            case 101: {
                int action = arg2;
                int entry = arg1;
                for (i = 0; i < entryCount; i++) {
                    if (entryOffsets[i] != entry) {
                        continue;
                    }


                    int entryIdx = i;
                    // Key of this entry within the current save slot, recorded once
                    int key = (saveSlot << 8) + entryIdx + 1;

                    // The search stops at the first zero, so recentKeys must stay packed from
                    // index 0 with no gaps. At most 128 keys are kept; once full, new keys are
                    // silently not recorded.
                    for (int j = 0; j < 128 && recentKeys[j] != 0; j++) {
                        if (key == recentKeys[j]) {
                            found = true;
                            break;
                        }
                    }

                    // found is a static field that is never cleared here, so once any key matches,
                    // later calls skip recording too.
                    if (!found) {
                        int j;
                        for (j = 0; j < 128 && recentKeys[j] != 0; j++) {
                        }
                        if (j < 128) {
                            recentKeys[j] = (short) key;
                        }
                    }

                    int offset = 0;

                    // Script slots for all entries sit back to back, so an entry's first slot is
                    // the sum of the lengths before it; lengths 3, 2, 4 put entry 2 at slot 5.
                    for (int k = 0; k < entryIdx; k++) {
                        offset += entryLengths[k];
                    }

                    // These bounds also mark the range that processPendingItems skips and
                    // allItemsReady steps, so they must be set before either runs for this entry.
                    pendingStart = offset;
                    pendingCount = entryLengths[entryIdx];

                    // Action 0 releases each slot, 1 pauses it and 2 resumes it; any other action
                    // leaves the slots untouched but still moves the pending range.
                    for (int k = 0; k < pendingCount; k++) {
                        switch (action) {
                            case 0:
                                releaseSlot(pendingStart + k);
                                break;
                            case 1:
                                slotActive[pendingStart + k] = false;
                                break;
                            case 2:
                                slotActive[pendingStart + k] = true;
                                break;
                        }
                    }

                    dirty3 = false;
                    return;
                }
                return;
            }

            case 102: {
                int entry = arg1;
                for (i = 0; i < entryCount; i++) {
                    if (entryOffsets[i] != entry) {
                        continue;
                    }


                    int entryIdx = i;
                    int offset = 0;


                    for (int j = 0; j < entryIdx; j++) {
                        offset += entryLengths[j];
                    }


                    // Clear the "persistent" bit on all script slots for this entry.
                    for (int j = 0; j < entryLengths[entryIdx]; j++) {
                        // After this, each slot of the entry is released when its script next
                        // finishes instead of restarting.
                        slotFlags[offset + j] &= ~SCRIPT_SLOT_MASK_PERSISTENT;
                    }
                    break;
                }
                return;
            }

            case 113: {
                Actor actor;
                if ((actor = Actor.findById(arg1)) != null) {
                    // Sign and magnitude are converted apart so that negative positions round the
                    // same way as positive ones; this pattern recurs for every fixed-point
                    // conversion below.
                    int viewX = (actor.posX < 0 ? -1 : 1) * BaseScreen.fromFixed(Math.abs(actor.posX));
                    int viewY = (actor.posY < 0 ? -1 : 1) * BaseScreen.fromFixed(Math.abs(actor.posY));
                    // Places the actor 70 pixels from the left edge in special mode, otherwise at
                    // the horizontal centre of the view; vertically it is centred on hoverIndex.
                    if (isSpecialMode()) {
                        viewX -= 70;
                    } else {
                        viewX -= mapWidth / 2;
                    }
                    viewY -= hoverIndex / 2;
                    if (autoAim) {
                        aimLocked = true;
                    }
                    Camera.scrollTo(1, viewX, viewY);
                    // The camera target is moved to wherever Camera ended up after scrollTo, so it
                    // follows any clamping done there rather than the requested point.
                    cameraTarget.setPosition((Camera.getX(1) < 0 ? -1 : 1) * BaseScreen.toFixed(Math.abs(Camera.getX(1)))
                            , (Camera.getY(1) < 0 ? -1 : 1) * BaseScreen.toFixed(Math.abs(Camera.getY(1))));
                    cameraX = ((Actor) cameraTarget).posX;
                    cameraY = ((Actor) cameraTarget).posY;
                    return;
                }
                break;
            }

            case 114: {
                // -1 resets progress and -2 does nothing; any other value is taken as a stage
                // number.
                if (arg1 == -1) {
                    resetProgress();
                    return;
                }


                if (arg1 == -2) {
                    return;
                }


                startStage(arg1);
                return;
            }

            case 115: {
                saveSettings();
                return;
            }

            case 117: {
                playSoundEvent(BG_MUSIC, arg1, false);
                return;
            }

            case 118: {
                return;
            }

            case 122: {
                if (arg1 == 0) {
                    gs = connection;
                } else {
                    gs = GameState.findUnit(arg1);
                }
                Actor dest = GameState.findUnit(arg2);

                if (gs == null || dest == null) {
                    return;
                }

                // Only a unit in state 5 accepts a move order; otherwise the command is ignored.
                if (((Actor) gs).state != 5) {
                    return;
                }

                gs.destination = new int[]{dest.posX, dest.posY};
                gs.moveAlong(gs.destination);
                gs.setAction(5, -1);
                gs.addFlags(536870912);

                // frameStep counts units that received a route, and command 123 only switches
                // state once it is above zero.
                if (gs.destination == null) {
                    break;
                }
                // Falls through the closing brace to the break, so command 122 never reaches
                // command 123.
                frameStep++;
            }

            break;

            case 123: {
                if (frameStep <= 0) {
                    break;
                }


                resultState = 0;
                setState(STATE_7);
                return;
            }

            case 125: {
                setState(STATE_END);
                return;
            }

            case 130: {
                // Both ids must exist; a missing actor makes this throw.
                Actor.findById(arg1).linkTo(Actor.findById(arg2));
                return;
            }

            case 132: {
                switch (arg1) {
                    case 0:
                        switch (arg2) {
                            case 0:
                                cursorMode = 0;
                                break;

                            // Both branches set the same values, so any arg2 other than 0 behaves
                            // like 2. For arg1 1, values other than 0 and 2 leave the cursor
                            // unchanged.
                            case 2:
                                cursorMode = 5;
                                cursorColumn = 12;
                                cursorHeight = 12;
                                break;
                            default:
                                cursorMode = 5;
                                cursorColumn = 12;
                                cursorHeight = 12;
                                break;
                        }
                        break;
                    case 1:
                        switch (arg2) {
                            case 0:
                                cursorMode = 1;
                                break;

                            case 2:
                                cursorMode = 6;
                                cursorHeight = 12;
                                cursorColumn = 12;
                                break;
                        }
                        break;
                    case 2:
                        cursorMode = 11;
                        cursorColumn = 10;
                        cursorHeight = 10;
                        break;
                }
                return;
            }

            case 133: {
                GameState.assign(arg2, arg1, arg3);
                return;
            }

            case 134: {
                if (arg1 == 0) {
                    gs = connection;
                } else {
                    gs = GameState.findUnit(arg1);
                }
                Actor dest = GameState.findUnit(arg2);

                if (gs == null || dest == null) {
                    return;
                }

                if (((Actor) gs).state != 5) {
                    return;
                }

                gs.destination = new int[]{dest.posX, dest.posY};
                gs.moveAlong(gs.destination);
                gs.setAction(5, -1);
                // Same as command 122 but marks the script state dirty and does not count towards
                // frameStep.
                dirty3 = true;
                gs.addFlags(536870912);
                return;
            }

            case 135: {
                // Arguments come in pixels and are turned into fixed point, keeping the sign.
                int dx = (arg2 < 0 ? -1 : 1) * BaseScreen.toFixed(Math.abs(arg2));
                int dy = (arg3 < 0 ? -1 : 1) * BaseScreen.toFixed(Math.abs(arg3));


                new GameState();

                switch (arg1) {
                    case 0:
                        GameState.createAt(dx, dy, 1, false);
                        break;
                    case 1:
                        GameState.createAt(dx, dy, 0, false);
                        break;
                    case 2:
                        int frames = 8;
                        int offset = 3;
                        int id;
                        // Picks a particle type from 3 up to frames+1; the ends depend on
                        // randomRange.
                        Actor.spawnParticle(id = BaseScreen.randomRange(3, frames + 1), dx, dy, Integer.MAX_VALUE);
                        break;
                }
                return;
            }

            case 136: {
                int bonus = arg2;
                int id = arg1;
                // Save level progress
                // Step 1: Wipe the previous save buffer clean
                for (i = 0; i < saveBuffer.length; i++) {
                    saveBuffer[i] = 0;
                }
                // Step 2: Keep the base values and a copy of the group slots
                savedOrigin[0] = baseScore;
                savedOrigin[1] = baseBonus;
                for (i = 0; i < groupSlots.length; i++) {
                    // Copies row by row, so backupTable must already have rows of at least the
                    // same length as groupSlots.
                    System.arraycopy(groupSlots[i], 0, backupTable[i], 0, groupSlots[i].length);
                }

                // While set, resetLevelState keeps the current group slots instead of clearing
                // them.
                ignoreInput = true;

                Actor actor = Actor.findById(id);
                resumePosition[0] = actor.posX;
                resumePosition[1] = actor.posY;
                resumeOffset[0] = homeX;
                resumeOffset[1] = homeY;
                bonusValue = bonus;


                for (int i2 = 0; i2 < 2; i2++) {
                    // Two teams of 12 entries each, with 8 lock values per entry; lockTable must
                    // be sized to match.
                    for (int i3 = 0; i3 < 12; i3++) {
                        savedEnabled[i2][i3] = GameState.enabledFlags[i2][i3];
                        System.arraycopy(GameState.locks[i2][i3], 0, lockTable[i2][i3], 0, 8);
                    }
                }

                if (connection == null) {
                    resumeSlot = -1;
                } else {
                    resumeSlot = ((Actor) connection).id;
                }


                if (connection == null || connection.path == null) {
                    resumeIndex = -1;
                } else {
                    // Only the first path element is kept, which is enough to resume the route.
                    resumeIndex = connection.path[0];
                }

                if (isSpecialMode()) {
                    savedCanMove = GameState.canMove(levelB.getKind());
                }

                if (GameState.leaderActive) {
                    exitSpriteId = ((Actor) GameState.leader).id;
                    exitMode = GameState.leaderMode;
                } else {
                    exitSpriteId = 0;
                }

                savedDragging = hasActiveUnit;
                savedSound = renderReady;
                cameraSavedX = Transition.fadeState;
                cameraSavedY = Transition.fadeLevel;

                // Serialises all active characters and their positions into the save buffer
                int offset = 0;
                Actor item;
                for (int id2 = 0; id2 < Actor.actors.length; id2++) {
                    if ((item = Actor.actors[id2]) != null && item.active) {
                        writeShort(saveBuffer, offset, (short) item.id);
                        // Positions are stored in pixels and truncated to 16 bits, so they must
                        // stay within the short range.
                        writeShort(saveBuffer, offset + 2, (short) ((item.posX < 0 ? -1 : 1) * BaseScreen.fromFixed(Math.abs(item.posX))));
                        writeShort(saveBuffer, offset + 4, (short) ((item.posY < 0 ? -1 : 1) * BaseScreen.fromFixed(Math.abs(item.posY))));
                        writeShort(saveBuffer, offset + 6, (short) item.energy);
                        int value = item.flags;
                        byte[] buf1 = saveBuffer;
                        buf1[offset + 8] = (byte) value;
                        buf1[offset + 9] = (byte) (value >> 8);
                        buf1[offset + 10] = (byte) (value >> 16);
                        // Unsigned shift so the top byte holds the raw bits whatever the sign of
                        // flags.
                        buf1[offset + 11] = (byte) (value >>> 24);
                        writeShort(saveBuffer, offset + 12, (short) item.timer);
                        writeShort(saveBuffer, offset + 14, item.animSet == null ? (short) 0 : (short) item.animSet.getId());
                        saveBuffer[offset + 16] = (byte) item.animFrame;
                        saveBuffer[offset + 17] = (byte) item.direction;
                        saveBuffer[offset + 18] = (byte) (item.enabled ? 1 : 0);
                        saveBuffer[offset + 19] = (byte) (item.scripted ? 1 : 0);
                        offset += 20;
                    }
                }

                // Show a message for a while
                GameState.messageTimer = 1500;
                GameState.messageText = getString(124);
                return;
            }

            case 138: {
                forceShake(arg1, arg2);
                return;
            }

            case 142: {
                if (inputLocked) {
                    break;
                }


                // While input is locked the request is dropped.
                nextAction = arg1;
                return;
            }

            case 144: {
                // Assumes a connection unit exists; with none this throws.
                connection.stop();
                ((Actor) connection).energy = 1;
                exitRequested = true;
                ((Actor) connection).speed = 0;
                return;
            }

            case 150:
                return;

            case 160:
                return;

            case 153: {
                return;
            }

            case 156: {
                dirty3 = true;
                connection.setAction(52, 1);
                return;
            }

            case 159: {
                if (arg1 == 1) {
                    attackMode = true;
                } else {
                    attackMode = false;
                }

                // In mode one the leader takes the target, otherwise the connection unit does.
                if (isModeOne()) {
                    GameState.leader.targetActor = Actor.findById(arg2);
                    return;
                }

                connection.targetActor = Actor.findById(arg2);
                return;
            }

            case 161: {
                startScene(GameState.leader);
                lastCommand = arg1;
                lastArg = arg2;
                return;
            }

            case 163: {
                gs = GameState.findUnit(arg1);
                Actor dest = GameState.findUnit(arg2);

                if (arg3 == 1) {

                    // A second chase request while one is already running sends the unit into
                    // state 6 instead of restarting the chase.
                    if (GameState.chasing) {
                        gs.changeState(6);
                        return;
                    }


                    GameState.chasing = true;
                    GameState.chaseTicks = 0;
                    gs.walkTo(dest.posX, dest.posY);
                    return;
                }


                // Without the chase flag only scripted units react.
                if (gs.scripted) {
                    gs.changeState(6);
                    return;
                }

                break;
            }

            case 164: {
                connection.jumpTo((arg1 < 0 ? -1 : 1) * BaseScreen.toFixed(Math.abs(arg1)), (arg2 < 0 ? -1 : 1) * BaseScreen.toFixed(Math.abs(arg2)), arg3);
                return;
            }

            case 165: {
                storeCursor((arg1 < 0 ? -1 : 1) * BaseScreen.toFixed(Math.abs(arg1)), (arg2 < 0 ? -1 : 1) * BaseScreen.toFixed(Math.abs(arg2)));
                return;
            }

            case 166: {

                // Amplitude, length and step are shifted left by 4 into the finer unit used by the
                // wave; total is step times count, so 3 waves of step 2 give 96.
                GameState.waveAmplitude = arg1 << 4;
                GameState.waveCount = arg2;
                GameState.waveLength = arg2 << 4;
                GameState.waveStep = arg3 << 4;
                GameState.waveActive = 1;
                GameState.waveTick = 0;
                GameState.waveTotal = GameState.waveStep * GameState.waveCount;
                GameState.waveType = arg4;
                if (saveSlot == 3 && GameState.waveType == 2) {
                    GameState.startWave();
                }
                levelB.changeState(9);
                return;
            }

            case 167: {

                // Puts the boss 128 pixels past a 400-pixel-wide view and 94 pixels down, so it
                // starts off screen to the right.
                int bossX = Camera.getX(1) + 400 + 128;
                int bossY = Camera.getY(1) + 94;

                GameState.boss.placeAt((bossX < 0 ? -1 : 1) * BaseScreen.toFixed(Math.abs(bossX)), (bossY < 0 ? -1 : 1) * BaseScreen.toFixed(Math.abs(bossY)));

                // Boss settings only apply while its animation is 30; otherwise the command does
                // nothing beyond moving it.
                if (((Actor) GameState.boss).currentAnim == 30) {

                    GameState.bossDelay = BaseScreen.toFixed(arg1);

                    if (GameState.bossDelay > 0) {
                        GameState.bossPhase = 1;
                        GameState.boss.setDelay(GameState.bossDelay);
                    }

                    // arg2 0 and 1 pick a plain mode; any other value picks mode 2 with the
                    // enraged flag.
                    if (arg2 == 0) {
                        GameState.bossMode = 2;
                        return;
                    }

                    if (arg2 == 1) {
                        GameState.bossMode = 1;
                        return;
                    }

                    GameState.bossMode = 2;
                    GameState.bossEnraged = true;
                    return;
                }

                break;
            }

            case 168: {

                if (isModeOne()) {
                    if (arg1 == 0) {
                        GameState.showEvent(18);
                        return;
                    }

                    GameState.showEvent(42);
                    return;
                }

                gs = GameState.findUnit(arg1);
                gs.enabled = false;
                gs.scripted = true;

                // The unit enters from the side away from the connection unit: from the left edge,
                // facing 2, if it is on the right half, otherwise from the right edge, facing 6.
                if (((Actor) connection).screenX > 200) {
                    ((Actor) gs).direction = 2;
                    ((Actor) gs).posX = BaseScreen.toFixed(Camera.getX(1) - ((Actor) gs).width);
                } else {
                    ((Actor) gs).direction = 6;
                    ((Actor) gs).posX = BaseScreen.toFixed(Camera.getX(1) + 400 + ((Actor) gs).width);
                }


                ((Actor) gs).posY = BaseScreen.toFixed(Camera.getY(1) + 94 + ((Actor) gs).height / 2);
                gs.behavior = GameState.escortBehavior;
                gs.setFrame(0);
                gs.playAnimation(26, -1);
                playSoundEvent(BG_MUSIC, 24, false);
                return;
            }

            case 169: {
                if (changed) {
                    break;
                }


                blockInput = true;
                message = getString(arg1);
                return;
            }

            case 170: {

                // Only positive ids name a target unit.
                if (arg2 <= 0) {
                    break;
                }

                Actor dest = (GameState) Actor.findById(arg2);
                colCount = ((Actor) dest).posX;
                cellCount = dest.posY;
                elapsedTicks = arg3;
                setState(STATE_TRANSITION_AFTER);
                return;
            }

            case 171: {
                if (arg1 == 1) {
                    GameState.setTeam(1);
                } else {
                    GameState.setTeam(0);
                }

                levelB.playAnimation(GameState.animationFor(2), -1);
                return;
            }

            case 172: {
                int id = arg1;
                for (i = 0; i < groupSlots.length; i++) {
                    // An id already held in an active or finished slot is not added twice.
                    if (groupSlots[i][0] == id && groupSlots[i][1] != 0) {
                        return;
                    }
                }

                // Find the first free group slot
                int[][] groups = groupSlots;
                int free = -1;
                for (i = 0; i < groups.length; i++) {
                    if (groups[i][1] == 0) {
                        free = i;
                        break;
                    }
                }

                // When all ten slots are in use the new id is dropped without notice.
                if (free == -1) {
                    return;
                }

                groupSlots[free][0] = id;
                groupSlots[free][1] = 1;
                spawnEffect(143, id, 200, -1, -1, 0, 3);
                dialogY = 5;
                buttonGap = 17;
                playSoundEvent(BG_MUSIC, 7, false);
                BaseScreen.markDirty();
                return;
            }

            case 173: {
                int id = arg1;
                for (i = 0; i < groupSlots.length; i++) {
                    // Moves every matching slot from 1 to 2; slots in state 2 no longer count as
                    // free but still block re-adding the id.
                    if (groupSlots[i][0] == id && groupSlots[i][1] == 1) {
                        groupSlots[i][1] = 2;
                        spawnEffect(144, id, 200, -1, -1, 0, 3);
                        dialogY = 4;
                        buttonGap = 17;
                        playSoundEvent(BG_MUSIC, 7, false);
                    }
                }
                break;
            }

            case 174: {
                if (arg1 > 0) {
                    // The cast assumes every actor with this id is a GameState.
                    gs = (GameState) Actor.findById(arg1);

                    if (gs != null) {
                        gs.destroy();
                    }
                }
                return;
            }

            case 175:
                gameEnded = true;
                gameOver = true;
                // Game end reuses command 132 to set cursor mode 6 with a 12 by 12 cursor.
                executeCommand(132, 1, 2, -1, -1);
        }
    }


    static void sendToSprite(int slot, int command, int arg, int extra) {
        Actor actor;
        if ((actor = Actor.findById(slot)) != null) {
            actor.handleCommand(command, arg, extra);
        }
    }

    /**
     * Rebuilds focus, camera and score state at level start; needs focusActor to be set
     * afterwards, since it is dereferenced below.
     */
    private static void resetLevelState() {
        if (connection != null) {
            if (isModeOne()) {
                GameState.leader = GameState.findUnit(leaderId);
                ((Actor) GameState.leader).direction = 4;
            } else {
                GameState.leader = null;
            }
        }

        if (isModeOne()) {
            connection.resetState();
        }

        if (connection != null) {
            if (!GameState.leaderActive) {
                focusActor = connection;
            } else if (GameState.leader != null) {
                focusActor = GameState.leader;
            }
        }

        // A save made by command 136 sets ignoreInput, which keeps its group slots through the
        // reset.
        if (!ignoreInput) {
            // Resets the group slots to empty
            groupSlots = new int[10][2];
            backupTable = new int[10][2];
        }

        offsetX2 = 0;
        offsetY2 = 0;

        for (int i = 0; i < 3; i++) {
            playerScores[i] = 0;
        }

        // The camera offset from the focus unit is taken after placing the camera at the base
        // point, so later follow code can keep that gap.
        computeFallbackOffset(((Actor) focusActor).direction);
        cameraX = baseX;
        cameraY = baseY;
        cameraTarget.setPosition(cameraX, cameraY);
        offsetX = ((Actor) cameraTarget).posX - ((Actor) focusActor).posX;
        offsetY = ((Actor) cameraTarget).posY - ((Actor) focusActor).posY;
        moveMode = 3;
        dirty3 = false;
        forceRefresh = false;
        frameStep = 0;
        // saveSlot must already be 0 or more here; its default of -1 would throw.
        hudScroll = levelTimes[saveSlot];
        playSoundEvent(BG_MUSIC, hudScroll, true);
    }
}
