import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements CommandHandler {
    private static Sprite cursor;
    private static int mapWidth;
    private static int hoverIndex;
    private static int rowCount;
    public static GameState connection;
    public static GameState levelB;
    public static int frameCounter3;
    public static int frameStep = 0;
    private static Sprite focusHud;
    private static Image newImage;
    private static int[] layoutB;
    private static boolean inputLocked;
    private static byte[] scriptData;
    private static int[] entryTargets;
    private static byte[] entryTypes;
    private static byte[] slotFlags;
    private static int[] entryPosX;
    private static int[] entryPosY;
    private static int[] entryWidths;
    private static int[] entryHeights;
    private static int[] entryExtra;
    private static Actor[] actors;
    private static Actor[] entryBackScripts;
    private static int baseX;
    private static int baseY;
    private static int cameraX;
    private static int cameraY;
    private static int dialogType;
    private static String dialogText;
    private static int boxW;
    private static Sprite iconFrame;
    private static int selectedMode;
    private static int iconOffsetX;
    private static int iconOffset;
    private static int dialogMode;
    private static int dialogTimer;
    private static int dialogStep;

    /**
     * Advances one script slot by a tick and returns true only when the slot has no pending entry
     * (entryPosY is -1); otherwise returns false, even on the tick that runs the last entry.
     */
    private static boolean stepScript(int slot) {
        if (entryPosY[slot] == -1) {
            return true;
        }
        // The tick counter is bumped before the compare, so an entry whose trigger tick is 0 never
        // fires; the first tick tested is 1.
        entryTargets[slot]++;
        // each entry starts with its 16-bit trigger tick, then a command count and the commands
        short waitTicks = (short) ((scriptData[entryPosY[slot] + 1] & 0xff) << 8 | scriptData[entryPosY[slot]] & 0xff);
        // Commands run only on the exact matching tick. If the counter already passed the trigger,
        // the entry never runs again and the slot keeps interpolating.
        if (entryTargets[slot] == waitTicks) {
            int pos = entryPosY[slot] + 2;
            // The command count is one unsigned byte, so an entry holds 0 to 255 commands. With 0
            // the entry only resets the step values and moves the cursor forward.
            int cmdCount = scriptData[pos++] & 0xff;
            for (int cmdIndex = 0; cmdIndex < cmdCount; cmdIndex++) {
                // Every case must advance pos by exactly its operand size, even when it ignores
                // the operands. A wrong size misreads every later command in the entry.
                int action = scriptData[pos++] & 0xff;
                switch (action) {
                    case 11: {
                        // Operands are little-endian 16-bit values read as signed shorts. For
                        // example, bytes 0x38 0xFF give -200.
                        short a = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short b = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // The sign is split off before scaling and then put back, so scaleValue
                        // only ever sees a magnitude. A negative offset then scales the same way
                        // as a positive one.
                        cameraX = (a < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(a));
                        cameraY = (b < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(b));
                        break;
                    }

                    case 12: {
                        short a = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short b = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Script coordinates here are relative to half of mapWidth and hoverIndex.
                        // For example, with mapWidth 240 and a = 200, dx is 80 before scaling.
                        int dx = a - mapWidth / 2;
                        int dy = b - hoverIndex / 2;
                        cameraX = (dx < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(dx));
                        cameraY = (dy < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(dy));
                        break;
                    }

                    case 13: {
                        // Opcode 13 carries a one-byte operand that is skipped.
                        ++pos;
                        break;
                    }

                    case 14: {
                        // Places the camera at the offset that computeFallbackOffset derives from
                        // the aim direction of connection, which is cast to Actor.
                        computeFallbackOffset(((Actor) connection).aimDir);
                        cameraX = baseX;
                        cameraY = baseY;
                        break;
                    }

                    case 21: {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Moves and anim changes skip a missing actor and any actor
                        // isWalkableActor accepts, but the operands are still consumed.
                        if (actors[slot] != null && !isWalkableActor(actors[slot])) {
                            actors[slot].moveBy((x < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(x)), (y < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(y)));
                        }
                        break;
                    }

                    case 22: {
                        // Unlike most operands, this one is read without the short cast, so it is
                        // unsigned, 0 to 65535.
                        int anim = (scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff;
                        pos += 2;
                        if (actors[slot] != null && !isWalkableActor(actors[slot])) {
                            actors[slot].setAnim(anim, -1);
                        }
                        break;
                    }

                    case 23: {
                        int flags
                                = (scriptData[pos + 3] & 0xff) << 24
                                | (scriptData[pos + 2] & 0xff) << 16
                                | (scriptData[pos + 1] & 0xff) << 8
                                | scriptData[pos] & 0xff;
                        pos += 4;
                        if (actors[slot] != null) {
                            // Bit 0x800000 also pauses the actor, and the full flag word is still
                            // applied with setFlags.
                            if ((flags & 0x800000) != 0) {
                                actors[slot].paused = true;
                            }
                            actors[slot].setFlags(flags);
                        }
                        break;
                    }

                    case 24: {
                        int flags
                                = (scriptData[pos + 3] & 0xff) << 24
                                | (scriptData[pos + 2] & 0xff) << 16
                                | (scriptData[pos + 1] & 0xff) << 8
                                | scriptData[pos] & 0xff;
                        pos += 4;
                        if (actors[slot] != null) {
                            // Mirror of opcode 23: bit 0x800000 unpauses the actor, then all bits
                            // are cleared.
                            if ((flags & 0x800000) != 0) {
                                actors[slot].paused = false;
                            }
                            actors[slot].clearFlags(flags);
                        }
                        break;
                    }

                    case 31: {
                        // Opcode 31 has two 16-bit operands and opcode 32 has one; both are
                        // skipped.
                        pos += 2;
                        pos += 2;
                        break;
                    }

                    case 32: {
                        pos += 2;
                        break;
                    }

                    case 34: {
                        short frame = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short time = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        // The three sprite opcodes differ only in how many operands they pass; the
                        // missing ones are -1.
                        sendToSprite(frame, time, -1, -1);
                        break;
                    }

                    case 35: {
                        short frame = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short time = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        sendToSprite(frame, time, x, -1);
                        break;
                    }

                    case 36: {
                        short id = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short side = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        sendToSprite(id, x, y, side);
                        break;
                    }

                    case 37: {
                        short id = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(id, -1, -1, -1, -1);
                        break;
                    }

                    case 38: {
                        short id = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short type = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(id, type, -1, -1, -1);
                        break;
                    }

                    case 39: {
                        short id = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short type = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short var = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(id, type, var, -1, -1);
                        break;
                    }

                    case 41: {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Opcodes 41 to 44 use entryBackScripts[slot] with no null check, so a
                        // slot that uses them must have an entry there.
                        entryBackScripts[slot].moveBy((x < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(x)), (y < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(y)));
                        break;
                    }

                    case 42: {
                        // Here the anim id is a single byte, not the 16 bits of opcode 22.
                        int anim = scriptData[pos++] & 0xff;
                        entryBackScripts[slot].setAnim(anim, -1);
                        break;
                    }

                    case 43: {
                        int flags
                                = (scriptData[pos + 3] & 0xff) << 24
                                | (scriptData[pos + 2] & 0xff) << 16
                                | (scriptData[pos + 1] & 0xff) << 8
                                | scriptData[pos] & 0xff;
                        pos += 4;
                        // Unlike opcode 23, the pause bit returns early, so none of the other bits
                        // in the same word are set.
                        if ((flags & 0x800000) != 0) {
                            entryBackScripts[slot].paused = true;
                            break;
                        }

                        entryBackScripts[slot].setFlags(flags);
                        break;
                    }

                    case 44: {
                        int flags
                                = (scriptData[pos + 3] & 0xff) << 24
                                | (scriptData[pos + 2] & 0xff) << 16
                                | (scriptData[pos + 1] & 0xff) << 8
                                | scriptData[pos] & 0xff;
                        pos += 4;
                        // Likewise, an unpause request skips clearFlags for the whole word.
                        if ((flags & 0x800000) != 0) {
                            entryBackScripts[slot].paused = false;
                            break;
                        }

                        entryBackScripts[slot].clearFlags(flags);
                        break;
                    }

                    case 50: {
                        short var = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Opcodes 50 to 80 forward their operands to fixed executeCommand ids;
                        // unused trailing arguments are -1.
                        executeCommand(100, var, arg, -1, -1);
                        break;
                    }

                    case 62: {
                        short type = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        executeCommand(113, type, -1, -1, -1);
                        break;
                    }

                    case 63: {
                        short id = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg0 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(id, arg0, arg1, arg2, -1);
                        break;
                    }

                    case 65: {
                        short value = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(117, value, -1, -1, -1);
                        break;
                    }

                    case 68: {
                        short b = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short v = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        executeCommand(122, b, v, -1, -1);
                        break;
                    }

                    case 73: {
                        short arg0 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(130, arg0, arg1, -1, -1);
                        break;
                    }

                    case 75: {
                        short arg0 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(132, arg0, arg1, -1, -1);
                        break;
                    }

                    case 76: {
                        short arg0 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(133, arg0, arg1, -1, -1);
                        break;
                    }

                    case 77: {
                        short arg0 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(134, arg0, arg1, -1, -1);
                        break;
                    }

                    case 78: {
                        short arg0 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(135, arg0, arg1, arg2, -1);
                        break;
                    }

                    case 79: {
                        short arg0 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(136, arg0, arg1, -1, -1);
                        break;
                    }

                    case 80: {
                        short arg0 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(138, arg0, arg1, -1, -1);
                        break;
                    }

                    case 87: {
                        // This is a signed byte; only 0 triggers the flash and shake, and other
                        // values just use up the byte.
                        byte type = scriptData[pos++];
                        if (type == 0) {
                            Transition.startFlash(0, 100, 1, 4);
                            forceShake(5, 10);
                        }
                        break;
                    }

                    case 88: {
                        short a = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short b = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        storeCursor((a < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(a)), (b < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(b)));
                        break;
                    }

                    case 89: {
                        // three unused 16-bit values
                        pos += 2;
                        pos += 2;
                        pos += 2;
                        // Layout: 3 skipped shorts, a tag, a pad byte, a sound byte, an icon type,
                        // a duration, a pad byte, a dialog-reset byte, an icon id and a side byte,
                        // 20 bytes in all.
                        short demo_tag = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        pos++;
                        byte play_sound = scriptData[pos++];
                        configureItem(-1, demo_tag, -1, 158, -1, play_sound, 33);
                        // configureItem and setDialogState run before the flash and dialog reset
                        // that come later in the same command. Keep this order when editing.
                        setDialogState(-1);
                        byte icon_type = scriptData[pos++];
                        short duration = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        pos++;
                        proceedFlashState(icon_type, duration, true);
                        if (scriptData[pos++] == 1) {
                            // The dialog timer restarts only when the byte is 1, dialogType is not
                            // 1 and a text is shown.
                            if (dialogType != 1 && dialogText != null) {
                                dialogTimer = 30;
                                dialogMode = 0;
                                dialogStep = 0;
                            }
                        }
                        short icon_id = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        byte npc_pos = scriptData[pos++];
                        // An id of 0 or below means no icon, and the current iconFrame is then
                        // left unchanged.
                        Actor coolActor = icon_id <= 0 ? null : Actor.findById(icon_id);
                        if (coolActor != null) {
                            Sprite sp = coolActor.sprite;
                            // These actor kinds use the shared focusHud frames instead of their
                            // own sprite. Frames 3 and 2 follow facing, and frame 6 is used for
                            // type 6.
                            if (coolActor.kind == 2 && coolActor.subKind == 0 || coolActor.kind == 0 && coolActor.subKind == 7) {
                                focusHud.setFrame(Actor.isFacingLeft(coolActor) ? 3 : 2, -1);
                                sp = focusHud;
                            } else if (coolActor.type == 6) {
                                focusHud.setFrame(6, -1);
                                sp = focusHud;
                            }
                            iconFrame = sp;
                            selectedMode = npc_pos;
                            if (iconFrame != null) {
                                if (selectedMode == 0) {
                                    // Bit 1 of the sprite flags is cleared for side 0 and set
                                    // otherwise.
                                    iconFrame.flags &= ~1;
                                } else {
                                    iconFrame.flags |= 1;
                                }

                                // Any non-zero side puts the icon 16 in from the right edge of the
                                // box. Side 0 uses x 16 and also sets iconOffset to 32, which
                                // other sides leave as is.
                                iconOffsetX = boxW - 16;
                                if (selectedMode == 0) {
                                    iconOffsetX = 16;
                                    iconOffset = 32;
                                }

                                refreshIcon();
                            }
                        }
                        break;
                    }

                    case 90: {
                        executeCommand(175, -1, -1, -1, -1);
                        break;
                    }

                    case 91: {
                        byte value = scriptData[pos++];
                        // A positive signed byte gives result 1; zero or negative gives 0.
                        if (value > 0) {
                            GameState.setResult(1);
                        } else {
                            GameState.setResult(0);
                        }

                        levelB.setAnim(GameState.loadSaveValue(2), -1);
                        break;
                    }

                    case 100: {
                        short action_var_id = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        byte actor_dir = scriptData[pos++];
                        // Opcodes 100 and 101 use actors[slot] with no null check.
                        actors[slot].setAction(action_var_id, actor_dir, true);
                        break;
                    }

                    case 101: {
                        byte frames = scriptData[pos++];
                        ((Actor) actors[slot]).delay = frames + 10;
                        break;
                    }

                    case 102: {
                        short flag = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Opcode 102 is ignored while input is locked.
                        if (!inputLocked) {
                            executeCommand(169, flag, -1, -1, -1);
                        }
                        break;
                    }

                    case 103: {
                        byte enable = scriptData[pos++];
                        setSoundOn(enable > 0);
                        break;
                    }

                    case 104: {
                        short id = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        executeCommand(172, id, -1, -1, -1);
                        break;
                    }

                    case 105: {
                        short id = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        executeCommand(173, id, -1, -1, -1);
                        break;
                    }

                    case 106: {
                        short id = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        executeCommand(174, id, -1, -1, -1);
                        break;
                    }

                    default:
                        break;
                }
            }

            // Per-tick steps are reset so that an entry with no following move stops motion, and
            // entryPosX keeps the start of the entry just run.
            entryHeights[slot] = 0;
            entryExtra[slot] = 0;
            entryPosX[slot] = entryPosY[slot];
            // Reaching entryWidths[slot] ends the script, and the next call returns true.
            if (pos >= entryWidths[slot]) {
                entryPosY[slot] = -1;
            } else {
                entryPosY[slot] = pos;
                // per-tick step toward the target of the next entry's first move command
                int elapsed = entryTargets[slot];
                // The step is computed from the next entry's trigger tick minus the current tick.
                // For example, with trigger 40 at tick 30, the move is spread over 10 ticks.
                short target
                        = (short) ((scriptData[pos + 1] & 0xff) << 8
                        | scriptData[pos] & 0xff);
                switch (entryTypes[slot]) {
                    case 1: {
                        // Only the first command of the next entry is looked at: pos+2 is its
                        // count and pos+3 is its opcode, with operands from pos+4.
                        if (scriptData[pos + 3] == 11) {
                            int destX = ((short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) < 0 ? -1 : 1)
                                    * GameCanvas.scaleValue(Math.abs((short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff)));
                            int destY = ((short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) < 0 ? -1 : 1)
                                    * GameCanvas.scaleValue(Math.abs((short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff)));
                            entryHeights[slot]
                                    = GameCanvas.stepToward(destX - cameraX, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            entryExtra[slot]
                                    = GameCanvas.stepToward(destY - cameraY, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            break;
                        }
                        if (scriptData[pos + 3] == 12) {
                            int offsetX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) - mapWidth / 2;
                            int offsetY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) - hoverIndex / 2;
                            int destX = (offsetX < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(offsetX));
                            int destY = (offsetY < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(offsetY));
                            entryHeights[slot]
                                    = GameCanvas.stepToward(destX - cameraX, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            entryExtra[slot]
                                    = GameCanvas.stepToward(destY - cameraY, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            break;
                        }
                        if (scriptData[pos + 3] == 14) {
                            computeFallbackOffset(((Actor) connection).aimDir);
                            int destX = baseX;
                            int destY = baseY;
                            entryHeights[slot]
                                    = GameCanvas.stepToward(destX - cameraX, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            entryExtra[slot]
                                    = GameCanvas.stepToward(destY - cameraY, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                        }
                        break;
                    }
                    case 2: {
                        // Movement slots interpolate only when the next entry starts with opcode
                        // 21 and the actor can be moved.
                        if (actors[slot] != null && !isWalkableActor(actors[slot]) && scriptData[pos + 3] == 21) {
                            int valX = ((short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) < 0 ? -1 : 1)
                                    * GameCanvas.scaleValue(Math.abs((short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff)));
                            int valY = ((short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) < 0 ? -1 : 1)
                                    * GameCanvas.scaleValue(Math.abs((short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff)));
                            entryHeights[slot]
                                    = GameCanvas.stepToward(GameCanvas.diffOf(valX, ((Actor) actors[slot]).x), (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            entryExtra[slot]
                                    = GameCanvas.stepToward(GameCanvas.diffOf(valY, ((Actor) actors[slot]).y), (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            if (actors[slot].isGameState()) {
                                GameState realActor = (GameState) actors[slot];
                                ((Actor) realActor).aimDir = directionBetween(valX, valY, ((Actor) realActor).x, ((Actor) realActor).y);

                                int actor_index = -1;
                                // Types 5 and 6 in states 5 to 10 switch to anim 5 while moving;
                                // the other actors keep their anim.
                                if ((((Actor) realActor).type == 5)
                                        && (((Actor) realActor).state >= 5)
                                        && (((Actor) realActor).state <= 10)) {
                                    actor_index = 5;
                                } else if ((((Actor) realActor).type == 6)
                                        && (((Actor) realActor).state >= 5)
                                        && (((Actor) realActor).state <= 10)) {
                                    actor_index = 5;
                                }
                                if (actor_index > -1) {
                                    realActor.playAnim(actor_index, -1);
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Back-script slots interpolate only toward an opcode 41 target.
                        if (scriptData[pos + 3] == 41) {
                            short rawX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff);
                            short rawY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff);
                            entryHeights[slot]
                                    = GameCanvas.stepToward(GameCanvas.diffOf((rawX < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(rawX)), ((Actor) entryBackScripts[slot]).x),
                                    (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            entryExtra[slot]
                                    = GameCanvas.stepToward(GameCanvas.diffOf((rawY < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(rawY)), ((Actor) entryBackScripts[slot]).y),
                                    (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

        } else if ((slotFlags[slot] & 1) != 0) {
            switch (entryTypes[slot]) {
                case 1: {
                    cameraX += entryHeights[slot];
                    cameraY += entryExtra[slot];
                    break;
                }
                case 2: {
                    // Same guard as the command opcodes, so an actor that isWalkableActor accepts
                    // is never nudged.
                    if (actors[slot] != null && !isWalkableActor(actors[slot])) {
                        actors[slot].setX(((Actor) actors[slot]).x + entryHeights[slot]);
                        actors[slot].setY(((Actor) actors[slot]).y + entryExtra[slot]);
                    }
                    break;
                }
                case 3: {
                    entryBackScripts[slot].setX(((Actor) entryBackScripts[slot]).x + entryHeights[slot]);
                    entryBackScripts[slot].setY(((Actor) entryBackScripts[slot]).y + entryExtra[slot]);
                    break;
                }
                default:
                    break;
            }
        }

        return false;
    }
}
