public final class GameScreen extends GameCanvas implements CommandHandler {
    public static boolean gameOver;
    public static Picture[] images;
    private static Picture[] spareImages;
    private static Layer overlayLayer;
    private static int shakeTicks;
    private static int animB;
    private static int lastTimer;
    public static int state;
    private static int spareCount;
    private static int spareIndex;
    private static int spareTimer;
    static int[] anchorPos = new int[4];
    private static int centerX;
    private static int centerY;
    public static int saveSlot = -1;
    static boolean renderReady;
    public static Entity cameraTarget;
    public static Actor connection;
    public static Actor levelB;
    public static Actor focusActor;
    public static int currentValue;
    static boolean hasActiveUnit;
    private static int[][] layoutTable;
    private static boolean changed;
    public static boolean attackMode;
    private static int[] stateLimits;
    private static int[] playerScores;
    static int cameraMode;
    private static int forcedCameraMode;
    private static int offsetX;
    private static int offsetY;
    private static int moveSpeed;
    private static int speedX;
    private static int speedY;
    private static int baseX;
    private static int baseY;
    private static int cameraX;
    private static int cameraY;
    private static int scrollX;
    private static int scrollY;
    private static int leadRight;
    private static int leadLeft;
    private static int leadDown;
    private static int leadUp;
    public static boolean lowCamera;
    private static int shakeX;
    private static int shakeY;
    static final boolean[] flagTable;
    private static String[] texts;
    private static int[] attackPattern;
    private static int stepsDone;
    private static boolean finished;
    private static boolean failed;
    private static int sceneTicks;
    private static int sceneInput;
    private static Actor anchorActor;
    private static Picture portrait;
    private static Layer hudPanel;
    static Layer cornerIcon;
    private static int homeX;
    private static int homeY;
    private static Layer backCanvas;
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
    private static int dialogType;
    private static int activeIndex;
    static int baseScore;
    static int baseBonus;
    private static int[] savedOrigin;
    public static boolean cinematic;
    private static int[][] groupSlots;
    private static int[][] backupTable;

    /**
     * Maps a raw tile byte to a tile index in 0..31: 255 becomes 31, anything else keeps its low
     * five bits, so 37 becomes 5 and 32 becomes 0.
     */
    public static byte toTileIndex(int index) {
        if (index == 255) {
            return 31;
        }
        return (byte) (index & 0x1f);
    }

    /**
     * Reads layer 2 at tile coordinates; any cell outside the layer reads as tile 17, so callers
     * never index past the map edge.
     */
    public static byte tileAt(int x, int y) {
        if (x < 0 || x >= Layer.width(2) || y < 0 || y >= Layer.height(2)) {
            return 17;
        }
        return toTileIndex(Layer.getTile(2, x, y));
    }

    // Picks the camera behaviour for this frame, then moves the camera and the view towards it.
    private static void loadMapBuffer() {
        if (focusActor == null) {
            return;
        }
        // Starts at -1 on every frame. If no branch below picks a mode, the switch matches no case
        // and the target left over from the last frame is kept.
        cameraMode = -1;
        // States 2 and 3 force mode 6, which leaves the camera where it is. State 13 (a running
        // scene) always follows the focus actor.
        if (state != 2 && state != 3) {
            if (state == 13) {
                cameraMode = 3;
            } else if (forcedCameraMode != -1) {
                // A forced mode is used for one frame only and then cleared.
                cameraMode = forcedCameraMode;
                forcedCameraMode = -1;
            } else if (focusActor == connection) {
                if (((Entity) focusActor).action == 1) {
                    cameraMode = 3;
                } else if (Actor.focusOnTarget) {
                    cameraMode = 4;
                } else if (attackMode) {
                    cameraMode = 5;
                } else if (focusActor.partner != null && focusActor.partner.owner == focusActor) {
                    if (((Entity) focusActor.partner).screenX < 30 || ((Entity) focusActor.partner).screenX > 370
                            || ((Entity) focusActor.partner).screenY < 40 || ((Entity) focusActor.partner).screenY > 148) {
                        cameraMode = 10;
                    }
                } else {
                    computeFallbackOffset(((Entity) focusActor).direction);
                    // An input direction of -1 means no input. The idle counter playerScores[2]
                    // grows each frame, and once it passes stateLimits[2] the camera drifts to the
                    // resting point from computeFallbackOffset.
                    if (Actor.inputDirection == -1) {
                        playerScores[2]++;
                        if (playerScores[2] > stateLimits[2]) {
                            cameraMode = 2;
                        } else if (cameraMode != 0) {
                            cameraMode = 3;
                        }
                        playerScores[0] = 0;
                        playerScores[1] = 0;
                        scrollX = 0;
                        scrollY = 0;
                    } else {
                        playerScores[2] = 0;
                        if (((Entity) connection).action != 129) {
                            cameraMode = 3;
                        } else {
                            // Directions 0..7 go round the compass, with 0 as up and 2 as right.
                            // Direction 2 gives step (1, 0), direction 1 gives (1, -1), direction
                            // 4 gives (0, 1) and direction 7 gives (-1, -1).
                            int stepX = 0;
                            int stepY = 0;
                            if (Actor.inputDirection >= 1 && Actor.inputDirection <= 3) {
                                stepX = 1;
                            } else if (Actor.inputDirection >= 5 && Actor.inputDirection <= 7) {
                                stepX = -1;
                            }
                            if (Actor.inputDirection >= 3 && Actor.inputDirection <= 5) {
                                stepY = 1;
                            } else if (Actor.inputDirection <= 1 || Actor.inputDirection >= 7) {
                                stepY = -1;
                            }
                            // Look-ahead (mode 1) starts only when the step on an axis matches the
                            // last frame's. On the first frame of a new direction the counter
                            // resets and the old target stands.
                            if (scrollX == stepX) {
                                playerScores[0]++;
                                cameraMode = 1;
                            } else {
                                playerScores[0] = 0;
                                scrollX = stepX;
                            }
                            if (scrollY == stepY) {
                                playerScores[1]++;
                                cameraMode = 1;
                            } else {
                                playerScores[1] = 0;
                                scrollY = stepY;
                            }
                        }
                    }
                }
            } else if (focusActor == levelB) {
                cameraMode = 9;
            } else if (focusActor == Actor.vehicle) {
                if (attackMode) {
                    cameraMode = 8;
                } else {
                    cameraMode = 7;
                }
            }
        } else {
            cameraMode = 6;
        }
        switch (cameraMode) {
            case 0:
                cameraX = GameCanvas.subtract(((Entity) focusActor).posX, centerX);
                cameraY = GameCanvas.subtract(((Entity) focusActor).posY, centerY);
                cameraTarget.setPosition(cameraX, cameraY);
                moveSpeed = CommandHandler.baseSpeed;
                break;
            case 1:
                if (scrollX != 0) {
                    // Leads the view 80 pixels, converted to fixed point, in the scroll direction.
                    // An axis that is not scrolling keeps its offset from the last frame.
                    cameraX = GameCanvas.subtract(((Entity) focusActor).posX, centerX) + scrollX * (1 * GameCanvas.toFixed(Math.abs(80)));
                } else {
                    cameraX = ((Entity) focusActor).posX + offsetX;
                }
                if (scrollY != 0) {
                    // Half the actor's altitude is taken off its Y before centring, so the view
                    // tracks a point between its ground and its body.
                    cameraY = GameCanvas.subtract(((Entity) focusActor).posY - ((((Entity) focusActor).altitude < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(((Entity) focusActor).altitude)) >> 1), centerY)
                            + scrollY * (1 * GameCanvas.toFixed(Math.abs(37)));
                } else {
                    cameraY = ((Entity) focusActor).posY + offsetY;
                }
                // Keeps the actor at least 40960 fixed units to the right of the view's left edge,
                // however far the look-ahead pushed it.
                if (GameCanvas.subtract(((Entity) focusActor).posX, cameraX) < 40960) {
                    cameraX = ((Entity) focusActor).posX - 40960;
                }
                moveSpeed = CommandHandler.lookSpeed;
                break;
            case 2:
                cameraX = baseX;
                cameraY = baseY;
                moveSpeed = CommandHandler.recoverSpeed;
                break;
            case 3:
                cameraX = ((Entity) focusActor).posX + offsetX;
                cameraY = ((Entity) focusActor).posY + offsetY;
                moveSpeed = CommandHandler.followSpeed;
                break;
            case 4:
                cameraX = GameCanvas.subtract(((Entity) Actor.focusTarget).posX, centerX);
                cameraY = GameCanvas.subtract(((Entity) Actor.focusTarget).posY, centerY);
                moveSpeed = CommandHandler.targetSpeed;
                break;
            case 5:
                {
                    int extra = 0;
                    if (((Entity) focusActor.target).type == 23) {
                        extra = 1 * GameCanvas.toFixed(Math.abs(200)) + 5;
                    }
                    // Frames the midpoint of the player and its target. Target type 23 shifts the
                    // midpoint right by half of (200 pixels + 5) in fixed units.
                    cameraX = GameCanvas.subtract(((Entity) focusActor).posX + ((Entity) focusActor.target).posX + extra >> 1, centerX);
                    cameraY = (cameraY = GameCanvas.subtract(((Entity) focusActor).posY + ((Entity) focusActor.target).posY >> 1, centerY)) - 15360;
                    // The farther the player is from the camera, the farther ahead it is clamped and the faster it moves.
                    int distance;
                    // The catch-up speed rises with distance. With baseSpeed 16, beyond farRange
                    // it is 16+8+4 = 28, beyond midRange 24, beyond nearRange 20, and otherwise
                    // 16.
                    if ((distance = GameCanvas.subtract(((Entity) connection).posX, cameraX)) > CommandHandler.farRange) {
                        cameraX = GameCanvas.subtract(((Entity) focusActor).posX, CommandHandler.farRange);
                        moveSpeed = CommandHandler.baseSpeed + (CommandHandler.baseSpeed >> 1) + (CommandHandler.baseSpeed >> 2);
                        break;
                    }
                    if (distance > CommandHandler.midRange) {
                        cameraX = GameCanvas.subtract(((Entity) focusActor).posX, CommandHandler.midRange);
                        moveSpeed = CommandHandler.baseSpeed + (CommandHandler.baseSpeed >> 1);
                        break;
                    }
                    if (distance > CommandHandler.nearRange) {
                        cameraX = GameCanvas.subtract(((Entity) focusActor).posX, CommandHandler.nearRange);
                        moveSpeed = CommandHandler.baseSpeed + (CommandHandler.baseSpeed >> 2);
                        break;
                    }
                    moveSpeed = CommandHandler.baseSpeed;
                    break;
                }
            case 6:
                moveSpeed = CommandHandler.baseSpeed;
                // In save slot 7, once changed is set, the next frames switch from the frozen mode
                // 6 to the scroll-follow mode 9.
                if (saveSlot == 7 && changed) {
                    cameraMode = 9;
                }
                break;
            case 7:
                cameraX = GameCanvas.subtract(((Entity) focusActor).posX, centerX);
                cameraY = GameCanvas.subtract(((Entity) focusActor).posY, 1 * GameCanvas.toFixed(Math.abs(128)));
                // Speed is params[2] * 24, so params[2] = 2 gives 48.
                moveSpeed = (focusActor.params[2] << 4) * 3 / 2;
                break;
            case 8:
                cameraX = GameCanvas.subtract(((Entity) focusActor).posX + ((Entity) focusActor.target).posX >> 1, centerX);
                cameraY = GameCanvas.subtract(((Entity) focusActor.target).posY, 1 * GameCanvas.toFixed(Math.abs(128)));
                moveSpeed = (focusActor.params[2] << 4) * 3 / 2;
                break;
            case 9:
                // Once the right edge of a 400-pixel-wide view reaches the end of the scroll span,
                // the view jumps back by the span. Every actor is then shifted by the focus
                // actor's X change, so positions on screen stay the same.
                if (Actor.scrolling && Actor.scrollRemaining > 0) {
                    int viewLeft = Layer.viewX(1);
                    int start = Actor.scrollStart + 400;
                    int end = Actor.scrollRemaining + start;
                    if (viewLeft + 400 >= end) {
                        int shift = end - start;
                        ((Entity) cameraTarget).posX = (shift < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(shift));
                        Layer.setView(1, shift, Layer.viewY(1));
                        int oldX = ((Entity) focusActor).posX;
                        int newX = ((Entity) focusActor).posX;
                        if (Actor.scrollMode == 0) {
                            newX = ((Entity) cameraTarget).posX + (Actor.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Actor.scrollOffset));
                        } else if (Actor.scrollMode == 1) {
                            newX = ((Entity) cameraTarget).posX + (Actor.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Actor.scrollOffset));
                        } else if (Actor.scrollMode == 2) {
                            newX = ((Entity) cameraTarget).posX + (Actor.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Actor.scrollOffset));
                        }
                        focusActor.setX(newX + Actor.scrollShift);
                        int moved;
                        Actor.shiftAll(moved = ((Entity) focusActor).posX - oldX, 0);
                        // One scroll step is used up per wrap.
                        Actor.scrollSteps--;
                    }
                }
                if (Actor.scrollMode == 0) {
                    // The three scroll modes currently compute the same X. They are kept as
                    // separate branches.
                    cameraX = GameCanvas.subtract(((Entity) focusActor).posX, (Actor.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Actor.scrollOffset)));
                } else if (Actor.scrollMode == 1) {
                    cameraX = GameCanvas.subtract(((Entity) focusActor).posX, (Actor.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Actor.scrollOffset)));
                } else if (Actor.scrollMode == 2) {
                    cameraX = GameCanvas.subtract(((Entity) focusActor).posX, (Actor.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Actor.scrollOffset)));
                }
                cameraX -= Actor.scrollShift;
                if (Actor.companion != null && Actor.companion.active) {
                    cameraY = GameCanvas.subtract(((Entity) focusActor).posY + ((Entity) Actor.companion).posY >> 1, centerY);
                } else {
                    cameraY = GameCanvas.subtract(((Entity) focusActor).posY, centerY);
                }
                if (((Entity) focusActor).action != 4) {
                    moveSpeed = CommandHandler.followSpeed;
                } else {
                    moveSpeed = CommandHandler.baseSpeed;
                }
                cameraY -= 15360;
                // In slot 7 with lowCamera set, the view drops by 17024 fixed units when the actor
                // is at least 34048 units below the top edge.
                if (saveSlot == 7 && lowCamera && ((Entity) focusActor).posY - cameraY >= 34048) {
                    cameraY += 17024;
                }
                break;
            case 10:
                cameraX = GameCanvas.subtract(((Entity) focusActor).posX + ((Entity) focusActor.partner).posX >> 1, centerX);
                cameraY = GameCanvas.subtract(((Entity) focusActor).posY + ((Entity) focusActor.partner).posY >> 1, centerY);
                moveSpeed = CommandHandler.pairSpeed;
                break;
            default:
                break;
        }
        // Zone locks are skipped in mode 6, so a frozen camera is never moved by them.
        if (cameraMode != 6) {
            // Camera zones the player stands in can lock single edges of the view.
            for (int i = 0; i < Entity.orderCount; i++) {
                Entity zone;
                // A zone is a type-4 entity with params[1] == 8 whose bounds contain the focus
                // actor. params[8..11] lock the top, bottom, left and right edges of the 400x188
                // view to bounds[1], bounds[3], bounds[0] and bounds[2].
                if (Entity.isValid(Entity.all[Entity.order[i]]) && ((Entity) (zone = (Actor) Entity.all[Entity.order[i]])).type == 4 && zone.params[1] == 8
                        && pointInRect(((Entity) focusActor).posX, ((Entity) focusActor).posY, zone.bounds)) {
                    if (zone.params[8] == 1 && cameraY < zone.bounds[1]) {
                        cameraY = zone.bounds[1];
                    }
                    if (zone.params[9] == 1 && cameraY + 1 * GameCanvas.toFixed(Math.abs(188)) > zone.bounds[3]) {
                        cameraY = zone.bounds[3] - 1 * GameCanvas.toFixed(Math.abs(188));
                    }
                    if (zone.params[10] == 1 && cameraX < zone.bounds[0]) {
                        cameraX = zone.bounds[0];
                    }
                    if (zone.params[11] == 1 && cameraX + 1 * GameCanvas.toFixed(Math.abs(400)) > zone.bounds[2]) {
                        cameraX = zone.bounds[2] - 1 * GameCanvas.toFixed(Math.abs(400));
                    }
                }
            }
        }
        int targetX = cameraX;
        int targetY = cameraY;
        int goalX = targetX;
        // Modes 0 and 6 snap to the target at once. Every other mode, -1 included, eases towards
        // it through moveTo.
        if (cameraMode != 0 && cameraMode != 6) {
            if (cameraMode == 1) {
                // While looking ahead, the camera is never pulled back if it is already past the
                // target in the scroll direction.
                if (scrollX > 0 && ((Entity) cameraTarget).posX > goalX || scrollX < 0 && ((Entity) cameraTarget).posX < goalX) {
                    goalX = ((Entity) cameraTarget).posX;
                }
                if (scrollY > 0 && ((Entity) cameraTarget).posY > targetY || scrollY < 0 && ((Entity) cameraTarget).posY < targetY) {
                    targetY = ((Entity) cameraTarget).posY;
                }
            }
            if (cinematic) {
                // A cinematic camera moves at four times baseSpeed whatever the mode chose.
                moveSpeed = CommandHandler.baseSpeed << 2;
            }
            if (isModeOne()) {
                cameraTarget.moveTo(goalX, targetY, CommandHandler.baseSpeed * 3 / 4, moveSpeed);
            } else {
                int distanceX = GameCanvas.magnitude(((Entity) cameraTarget).posX - goalX);
                int distanceY = GameCanvas.magnitude(((Entity) cameraTarget).posY - targetY);
                // Split the speed so both axes arrive at the same time.
                if (distanceX != 0 && distanceY != 0) {
                    if (distanceX >= distanceY) {
                        speedX = moveSpeed;
                        speedY = moveSpeed * distanceY / distanceX;
                    } else {
                        speedY = moveSpeed;
                        speedX = moveSpeed * distanceX / distanceY;
                    }
                } else {
                    speedX = moveSpeed;
                    speedY = moveSpeed;
                }
                cameraTarget.moveTo(goalX, targetY, speedX, speedY);
            }
        } else {
            cameraTarget.setPosition(goalX, targetY);
        }
        // The offset from the actor is kept so that modes 1 and 3 can hold the same framing on the
        // next frame.
        offsetX = ((Entity) cameraTarget).posX - ((Entity) focusActor).posX;
        offsetY = ((Entity) cameraTarget).posY - ((Entity) focusActor).posY;
        shakeY = 0;
        shakeX = 0;
        if (shakeTicks > 0) {
            shakeTicks--;
            int direction;
            // A repeated shake direction is turned to its opposite ((d+2)%4), so two frames in a
            // row never shake the same way. Direction 0 is up, 1 right, 2 down and 3 left, each by
            // animB pixels.
            if ((direction = GameCanvas.randomRange(0, 4)) == lastTimer) {
                lastTimer = (direction + 2) % 4;
            } else {
                lastTimer = direction;
            }
            shakeX = lastTimer == 1 ? animB : lastTimer == 3 ? -animB : 0;
            shakeY = lastTimer == 0 ? -animB : lastTimer == 2 ? animB : 0;
        }
        // Positions are converted between pixels and fixed point on their magnitude, with the sign
        // put back afterwards, so negative coordinates scale the same way as positive ones.
        Layer.setView(1, (((Entity) cameraTarget).posX < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(((Entity) cameraTarget).posX)) + shakeX,
                (((Entity) cameraTarget).posY < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(((Entity) cameraTarget).posY)) + shakeY);
        // anchorPos holds the view rectangle in fixed point as left, top, right, bottom, for a
        // 400x188 view.
        anchorPos[0] = (Layer.viewX(1) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Layer.viewX(1)));
        anchorPos[1] = (Layer.viewY(1) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Layer.viewY(1)));
        anchorPos[2] = (Layer.viewX(1) + 400 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Layer.viewX(1) + 400));
        anchorPos[3] = (Layer.viewY(1) + 188 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Layer.viewY(1) + 188));
    }

    // Camera point used when the player stops moving, depending on the way the player faces.
    private static void computeFallbackOffset(int direction) {
        // Directions 0 and 4 centre horizontally (200 is half of 400 pixels), and 2 and 6 centre
        // vertically (94 is half of 188). Diagonals and the other axis use the lead distances.
        switch (direction) {
            case 0:
                baseX = ((Entity) focusActor).posX - 1 * GameCanvas.toFixed(Math.abs(200));
                baseY = ((Entity) focusActor).posY - leadUp;
                return;
            case 1:
                baseX = ((Entity) focusActor).posX - leadRight;
                baseY = ((Entity) focusActor).posY - leadUp;
                return;
            case 2:
                baseX = ((Entity) focusActor).posX - leadRight;
                baseY = ((Entity) focusActor).posY - 1 * GameCanvas.toFixed(Math.abs(94));
                return;
            case 3:
                baseX = ((Entity) focusActor).posX - leadRight;
                baseY = ((Entity) focusActor).posY - leadDown;
                return;
            case 4:
                baseX = ((Entity) focusActor).posX - 1 * GameCanvas.toFixed(Math.abs(200));
                baseY = ((Entity) focusActor).posY - leadDown;
                return;
            case 5:
                baseX = ((Entity) focusActor).posX - leadLeft;
                baseY = ((Entity) focusActor).posY - leadDown;
                return;
            case 6:
                baseX = ((Entity) focusActor).posX - leadLeft;
                baseY = ((Entity) focusActor).posY - 1 * GameCanvas.toFixed(Math.abs(94));
                return;
            case 7:
                baseX = ((Entity) focusActor).posX - leadLeft;
                baseY = ((Entity) focusActor).posY - leadUp;
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing while a scene is already running (state 13). Otherwise it builds a three-step
     * pattern, creates the HUD layers and enters state 13.
     */
    static void startScene(Actor actor) {
        if (state == 13) {
            return;
        }
        attackPattern = new int[3];
        if (((Entity) actor).type == 42) {
            // Type 42 draws each step from only 8, 10, 12 and 14, using two coin flips. Other
            // types draw from randomRange(7, 15).
            for (int i = 0; i < 3; i++) {
                int high = GameCanvas.randomRange(0, 100) > 50 ? 1 : 0;
                int left = GameCanvas.randomRange(0, 100) < 50 ? 1 : 0;
                if (high != 0) {
                    attackPattern[i] = left != 0 ? 8 : 14;
                } else {
                    attackPattern[i] = left != 0 ? 10 : 12;
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                attackPattern[i] = GameCanvas.randomRange(7, 15);
            }
        }
        anchorActor = actor;
        sceneTicks = 0;
        sceneInput = 0;
        stepsDone = 0;
        finished = false;
        failed = false;
        portrait = images[9];
        hudPanel = new Layer(portrait, 200, 47);
        (cornerIcon = new Layer(images[14], Config.frameWidth, Config.frameHeight)).setPosition(400 - Config.frameWidth, Config.frameHeight);
        nudgeLayers();
        cameraMode = 3;
        // gameOver is raised together with state 13 for the length of the scene.
        gameOver = true;
        setState(13);
    }

    private static void nudgeLayers() {
        // The HUD layers stop moving after all three pattern steps are done.
        if (stepsDone >= 3) {
            return;
        }
        hudPanel.move(0, -1);
        cornerIcon.move(0, -1);
    }

    /**
     * Drops every scene reference so the scene's images and layers can be collected.
     */
    private static void clearSceneRefs() {
        attackPattern = null;
        anchorActor = null;
        portrait = null;
        hudPanel = null;
        cornerIcon = null;
    }

    /**
     * A negative coordinate stores the position but skips the back canvas. The canvas is built the
     * first time a valid position arrives and reused after that.
     */
    private static void storeCursor(int x, int y) {
        homeX = x;
        homeY = y;
        if (homeX < 0 || homeY < 0) {
            return;
        }
        if (backCanvas == null) {
            backCanvas = new Layer(Entity.sharedImages[3], 0, 0);
        }
    }

    /**
     * Puts the world back to the saved snapshot: globals and tables first, then the player or
     * levelB, then the per-entity records, and last the vehicle and focus.
     */
    private static void restoreSnapshot() {
        lowCamera = false;
        baseScore = savedOrigin[0];
        baseBonus = savedOrigin[1];
        for (int i = 0; i < groupSlots.length; i++) {
            System.arraycopy(backupTable[i], 0, groupSlots[i], 0, groupSlots[i].length);
        }
        hasActiveUnit = savedDragging;
        renderReady = savedSound;
        Transition.fadeState = cameraSavedX;
        Transition.fadeLevel = cameraSavedY;
        homeX = resumeOffset[0];
        homeY = resumeOffset[1];
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 12; slot++) {
                Actor.slotEnabled[side][slot] = savedEnabled[side][slot];
                System.arraycopy(lockTable[side][slot], 0, Actor.slotData[side][slot], 0, 8);
            }
        }
        if (resumeSlot != -1) {
            ((Actor) Entity.byId(resumeSlot)).activate();
        }
        if (!isSpecialMode()) {
            if (!isModeOne()) {
                connection.equip(resumeIndex);
                // If the restored equipment's slot 2 is 0 or less, it falls back to equipment 1.
                if (connection.equipped != null && connection.equipped[2] <= 0) {
                    connection.equip(1);
                }
                int[] defaults = connection.getBaseStatus(6);
                connection.status[1] = defaults[7];
                connection.status[2] = defaults[7];
                // Values 3 and 4 are cleared only when the restored value 1 is positive.
                if (connection.status[1] > 0) {
                    connection.status[4] = 0;
                    connection.status[3] = 0;
                }
            }
            connection.setPosition(resumePosition[0], resumePosition[1]);
        } else {
            levelB.setPosition(resumePosition[0], resumePosition[1]);
            if (savedCanMove) {
                Actor.switchMode(1);
                levelB.applyMode(Actor.modeValue(2), -1);
            }
        }
        renderReady = savedSound;
        // Each saved entity record is 20 bytes long, keyed by the entity id.
        for (int i = 0; i < Entity.all.length; i++) {
            Entity entity;
            if ((entity = Entity.all[i]) != null && entity.persistent) {
                int found = 0;
                int record = 0;
                // Searches at most 400 records of 20 bytes, which is 8000 bytes. The layout is id
                // 0, x 2, y 4, action 6, flags 8..11 (little-endian), anim 12, anim time 14, frame
                // 16, direction 17, flipped 18, active 19.
                while (record < 400) {
                    int offset = record * 20;
                    if (readShort(saveBuffer, offset) != entity.id) {
                        record++;
                        continue;
                    }
                    entity.setPosition((readShort(saveBuffer, offset + 2) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(readShort(saveBuffer, offset + 2))),
                            (readShort(saveBuffer, offset + 4) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(readShort(saveBuffer, offset + 4))));
                    entity.action = readShort(saveBuffer, offset + 6);
                    byte[] buffer = saveBuffer;
                    int pos = offset + 8;
                    byte[] bytes = buffer;
                    entity.flags = buffer[pos++] & 0xff | (bytes[pos++] & 0xff) << 8 | (bytes[pos++] & 0xff) << 16
                            | (bytes[pos] & 0xff) << 24;
                    entity.animId = readShort(saveBuffer, offset + 12);
                    short animTime = readShort(saveBuffer, offset + 14);
                    entity.animFrame = readByte(saveBuffer, offset + 16);
                    entity.direction = readByte(saveBuffer, offset + 17);
                    entity.flipped = readByte(saveBuffer, offset + 18) > 0;
                    boolean wasActive = readByte(saveBuffer, offset + 19) > 0;
                    // An inactive character saved as active is revived instead of just having its
                    // animation reset. active is written only afterwards, so this check sees the
                    // state from before the restore.
                    if (!entity.active && wasActive && Actor.isCharacterType(entity.type)) {
                        ((Actor) entity).revive();
                    } else {
                        entity.setAnimation(entity.animId, entity.animFrame, true);
                    }
                    if (entity.sprite != null) {
                        entity.sprite.setTime(animTime);
                    }
                    entity.active = wasActive;
                    // Characters restored in action 7 start that action's timer again from 0.
                    if (Actor.isCharacterType(entity.type) && entity.action == 7) {
                        entity.timer = 0;
                    }
                    found = 1;
                    break;
                }
                // A persistent entity with no saved record gets type -1.
                if (found == 0) {
                    entity.type = -1;
                }
            }
        }
        if (bonusValue > 0) {
            executeCommand(100, 0, bonusValue, -1, -1);
        }
        if (!isSpecialMode()) {
            executeCommand(113, ((Entity) connection).id, -1, -1, -1);
            // A saved exit sprite id rebuilds the vehicle at the player's position, facing
            // direction 4, and detaches the player. In that case focusActor is not reset to the
            // player here.
            if (exitSpriteId != 0) {
                ((Entity) (Actor.vehicle = Actor.create(exitSpriteId))).direction = 4;
                Actor.vehicle.setPosition(((Entity) connection).posX, ((Entity) connection).posY);
                connection.detach();
                Actor.vehicleState = 0;
                Actor.vehicleMode = exitMode;
                return;
            }
            Actor.vehicle = null;
            focusActor = connection;
            return;
        }
        executeCommand(113, ((Entity) levelB).id, -1, -1, -1);
    }

    /**
     * Type 2 counts only when params[9] is 1, and type 23 only when params[2] is 0. The listed
     * types always count, and all others never do.
     */
    static boolean isInteractive(Entity entity) {
        switch (entity.type) {
            case 2:
                if (entity.params[9] == 1) {
                    return true;
                }
                return false;
            case 4:
            case 6:
            case 8:
            case 12:
            case 16:
            case 18:
            case 21:
            case 22:
            case 24:
            case 27:
            case 28:
            case 32:
            case 33:
            case 40:
            case 43:
                return true;
            case 23:
                if (entity.params[2] == 0) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public static boolean hasSelection() {
        // A dialogType of -1 means no selection; resetSelection sets it to that value.
        if (dialogType != -1) {
            return true;
        }
        return false;
    }

    public static boolean hasActive() {
        if (activeIndex >= 0) {
            return true;
        }
        return false;
    }

    private static void resetSelection() {
        dialogType = -1;
    }
}
