import javax.microedition.lcdui.Graphics;

/**
 * 游戏屏幕类
 */
public final class GameScreen extends BaseCanvas implements GameConstants {

    public static boolean touchEnabled = true;

    public static boolean paused; // 为真时标记动画不推进

    private static int loadProgress;

    private static int pendingScreen = -1;

    public static Sprite2[] uiSprites; // 界面精灵数组

    public static Sprite2[] images; // 图片数组

    private static Animation cursor;

    private static int loadStep = 0;

    private static boolean loaded = false;

    private static int scrollX;

    private static int scrollY;

    private static int shakeTicks;

    private static int animTicks;

    private static int lastTimer;

    public static int screenMode; // 当前屏幕状态

    private static int pauseCount;

    static int[] camera = new int[4]; // 镜头坐标

    private static int frameTimer;

    public static int currentLevel = -1;

    static boolean sceneReady;

    public static GameState game;

    public static GameState levelB;

    public static int selectedNation = 1;

    private static int menuIndex = 0;

    private static Animation bannerSprite = null;

    private static boolean busy;

    public static int transition; // 转场状态，-1 表示无

    private static int fadeTicks;

    private static int fadeDuration;

    private static int hudTimer;

    static boolean inputLocked;

    private static Animation effectAnim;

    private static boolean waiting;

    private static int cursorX;

    private static int cursorY;

    private static int cursorFrame;

    public static int uiStep;

    public static int uiSubStep;

    private static boolean keyLocked;

    private static boolean keyRepeat;

    private static int[] tempRect;

    private static int[] tempBox;

    private static int[][] frameTable;

    private static int[] keyStates;

    static final int[] barBounds;

    private static int[] scoreDigits;

    static final boolean[] levelScrolls;

    private static int backdropColor;

    private static int introDuration;

    private static int introElapsed;

    static int anchorX;

    static int anchorY;

    private static Sprite2 introSprite;

    private static Animation introAnim;

    static Animation introButton;

    private static int markerX;

    private static int markerY;

    private static boolean markerHidden;

    private static Animation markerAnim;

    private static boolean showLoading;

    private static boolean showDebugInfo;

    private static boolean optionsVisible;

    private static String[] optionNames;

    private static int[] optionValues;

    private static int optionCursor;

    private static long frameStartTime;

    /**
     * Draws one frame of the current screen into the 400x188 area. Screen mode 14 returns right
     * after the options list, so nothing after the switch runs there. Every temporary clip is
     * reset to the full 400x188 area before the next draw.
     */
    private void renderFrame() {
        BaseCanvas.setClip(0, 0, 400, 188);
        // The frame start time is taken again after Actor.updateAll(), so any timing counted from
        // it covers drawing only, not actor updates.
        frameStartTime = System.currentTimeMillis();
        Actor.updateAll();
        frameStartTime = System.currentTimeMillis();
        switch (screenMode) {
            case 13: {
                Graphics graphics = BaseCanvas.graphics;

                // introAnim, introButton and introSprite are only drawn when all three exist;
                // otherwise mode 13 falls through to the scene drawing below.
                if (screenMode == 13 && introAnim != null && introButton != null && introSprite != null) {
                    introAnim.draw();
                    introAnim.advance(BaseCanvas.frameTime);

                    if (UiPanel.isShown(UiIds.INTRO_SKIP)) {
                        Sprite2 sprite2 = uiSprites[14];
                        Graphics graphics2 = graphics;
                        sprite2.drawFrame(graphics2, 37, introButton.x, introButton.y, 0);
                    } else if (uiStep == 11) {
                        break;
                    } else {
                        introButton.advance(BaseCanvas.frameTime);
                        introButton.draw();
                    }

                    introSprite.drawFrame(graphics, 3, 200, 47, 0);
                    introSprite.drawFrame(graphics, 1, 200, 47, 0);

                    // 按剩余时间裁剪左右两半后再绘制
                    int[] bounds = new int[4];
                    for (int side = 0; side < 2; side++) {
                        introSprite.getFrameBounds(bounds, side == 0 ? 4 : 2, 200, 47, 0);
                        // Each half's visible width shrinks as introElapsed grows. For example, a
                        // frame 100 wide with introDuration 40 and introElapsed 10 keeps 100*30/40
                        // = 75 pixels. introDuration must not be zero.
                        int width = ((bounds[2] - bounds[0]) * (introDuration - introElapsed)) / introDuration;
                        int halfHeight = bounds[3] - bounds[1];
                        if (side == 0) {
                            // The left half (frame 4) stays anchored at its right edge and the
                            // right half (frame 2) at its left edge, so the two halves close
                            // toward the centre. The clip height is twice the frame height above y
                            // 47.
                            BaseCanvas.clipTo(graphics, bounds[2] - width, 47 - halfHeight, width, halfHeight << 1);
                        } else {
                            BaseCanvas.clipTo(graphics, bounds[0], 47 - halfHeight, width, halfHeight << 1);
                        }
                        introSprite.drawFrame(graphics, side == 0 ? 4 : 2, 200, 47, 0);
                    }
                }
                break;
            }
            case 14: {
                Graphics optionsGraphics = BaseCanvas.graphics;
                if (optionsVisible) {
                    optionsGraphics.setColor(0);
                    BaseCanvas.fillRect(optionsGraphics, 0, 0, 400, 188);
                    UiPanel.draw(optionsGraphics, UiIds.OPTIONS_LAYER_1);
                    UiPanel.draw(optionsGraphics, UiIds.OPTIONS_LAYER_2);
                    UiPanel.draw(optionsGraphics, UiIds.OPTIONS_LAYER_3);
                    UiPanel.draw(optionsGraphics, UiIds.OPTIONS_LAYER_4);
                    UiPanel.draw(optionsGraphics, UiIds.OPTIONS_LAYER_5);
                    int optionY = 30;
                    for (int i = 0; i < optionNames.length; i++) {
                        drawTextAt(0, 0, optionNames[i], 30, optionY, 20);
                        drawTextAt(0, 0, optionValues[i] == 0 ? "NO" : "YES", 360, optionY, 20);
                        if (i == optionCursor) {
                            // The option marker sits half an image height below the row's top,
                            // using the height of images[0].
                            uiSprites[13].drawFrame(optionsGraphics, 68, 10, optionY + (images[0].getHeight() >> 1), 0);
                        }
                        optionY += 30;
                    }
                }
                // Options mode never draws the scene, HUD or transitions below.
                return;
            }
            default:
                break;
        }

        // currentLevel must be a valid index into levelScrolls here. Its initial value of -1 would
        // throw.
        if (levelScrolls[currentLevel] && game != null && sceneReady) {
            if (GameState.followCamera) {
                int signX = (GameState.posX - camera[0] < 0) ? -1 : 1;
                // Backdrop offset is the distance from GameState's position to camera[0..1],
                // turned into pixels with its sign kept, because toPixels is given the absolute
                // value.
                Scene.drawBackdrop(BaseCanvas.graphics, signX * BaseCanvas.toPixels(Math.abs(GameState.posX - camera[0])),
                        (GameState.posY - camera[1] >= 0 ? 1 : -1) * BaseCanvas.toPixels(Math.abs(GameState.posY - camera[1])), backdropColor);
            } else {
                this.drawPanel(BaseCanvas.graphics, 0, 0, 400, 188, -1, backdropColor);
            }
            for (int index = 0; index < Actor.count; index++) {
                Actor actor = Actor.actors[Actor.order[index]];
                // Only actors of type 16 are drawn here, in Actor.order sequence, on top of the
                // backdrop.
                if (actor.type == 16) {
                    actor.draw();
                }
            }
        }

        addTiming(3);
        Scene.render(BaseCanvas.graphics);
        addTiming(2);
        Scene.drawPulse(BaseCanvas.graphics);

        if (game != null) {
            if (screenMode != 2 && transition == -1 && !GameState.hudHidden) {
                int value;
                int[] bounds = new int[4];
                int amount;
                int[] stats;

                uiSprites[13].drawFrame(BaseCanvas.graphics, 0, 0, 0, 0);
                uiSprites[13].drawFrame(BaseCanvas.graphics, 3, 0, 0, 0);
                uiSprites[13].getPartRect(4, 0, bounds, 0);

                // 生命条按比例裁剪
                value = (((Actor) game).hp * bounds[2]) / game.maxHp;
                // Health bar width is hp scaled to the part width. For example, hp 30 of maxHp 120
                // on an 80-pixel part gives 20. maxHp must be nonzero, and hp above maxHp widens
                // the clip past the part.
                BaseCanvas.setClip(bounds[0], bounds[1], value, bounds[3]);
                uiSprites[13].drawFrame(BaseCanvas.graphics, 4, 0, 0, 0);
                BaseCanvas.setClip(0, 0, 400, 188);

                uiSprites[13].drawFrame(BaseCanvas.graphics, 5, 0, 0, 0);
                uiSprites[13].drawFrame(BaseCanvas.graphics, GameState.portraitFrame, 0, 0, 0);

                if (game.skill != null) {
                    // skill[1] is clamped to skill[2] in place. This changes the game state, not
                    // just the drawn value.
                    if (game.skill[1] > game.skill[2]) {
                        game.skill[1] = game.skill[2];
                    }
                    value = game.skill[1];
                    // A locked skill draws as an empty bar.
                    if (GameState.isSkillLocked(game.skill)) {
                        value = 0;
                    }

                    if (GameState.skillUnlocked[game.skill[0]]) {
                        int cost = GameState.getSkillCost(game.skill[0], 3);
                        switch (game.skill[0]) {
                            case 0:
                                uiSprites[13].drawFrame(BaseCanvas.graphics, 43, 0, 0, 0);
                                uiSprites[13].getFrameBounds(barBounds, 42, 0, 0, 0);
                                // cost divides the bar fill, so getSkillCost must not return zero
                                // for an unlocked skill.
                                BaseCanvas.setClip(barBounds[0], 0, value * (barBounds[2] - barBounds[0]) / cost, 188);
                                uiSprites[13].drawFrame(BaseCanvas.graphics, 42, 0, 0, 0);
                                BaseCanvas.setClip(0, 0, 400, 188);
                                uiSprites[13].drawFrame(BaseCanvas.graphics, 6, 215, 20, 0);
                                if (UiPanel.isShown(UiIds.SKILL_TIP) && uiStep == 18) {
                                    uiSprites[13].drawFrame(BaseCanvas.graphics, 86, 215, 20, 0);
                                    break;
                                }
                                break;
                            case 1:
                                if (GameState.skillUnlocked[game.skill[0]]) {
                                    uiSprites[13].drawFrame(BaseCanvas.graphics, 13, 0, 0, 0);
                                    if (UiPanel.isShown(UiIds.SKILL_TIP) && uiStep == 18) {
                                        uiSprites[13].drawFrame(BaseCanvas.graphics, 83, 0, 0, 0);
                                    }
                                    uiSprites[13].getPartRect(19, 0, bounds, 0);

                                    // The gauge fills from the right edge. amount pixels are
                                    // revealed ending at bounds[0]+bounds[2], and the cursor sits
                                    // at bounds[2]-amount.
                                    amount = (value * bounds[2]) / cost;
                                    if (((Actor) game).action == 130) {
                                        cursor.play(1, 1);
                                        cursor.setPosition(bounds[2] - amount, 0);
                                        cursor.draw();
                                        if (uiStep == 18) {
                                            cursor.advance(BaseCanvas.frameTime);
                                        }
                                    } else if (!cursor.isStopped()) {
                                        // Outside action 130, a running cursor is stopped with
                                        // play(-1,-1) and is not drawn.
                                        cursor.play(-1, -1);
                                    }

                                    BaseCanvas.setClip((bounds[0] + bounds[2]) - amount, bounds[1], amount, bounds[3]);
                                    uiSprites[13].drawFrame(BaseCanvas.graphics, 19, 0, 0, 0);
                                    BaseCanvas.setClip(0, 0, 400, 188);
                                    break;
                                }
                                break;
                            case 3:
                                uiSprites[13].drawFrame(BaseCanvas.graphics, 15, 0, 0, 0);
                                if (UiPanel.isShown(UiIds.SKILL_TIP) && uiStep == 18) {
                                    uiSprites[13].drawFrame(BaseCanvas.graphics, 82, 0, 0, 0);
                                }
                                uiSprites[13].getPartRect(18, 0, bounds, 0);

                                amount = (value * bounds[2]) / cost;
                                // Unlike case 1, the cursor is restarted only during action 130
                                // but keeps drawing until it stops.
                                if (((Actor) game).action == 130) {
                                    cursor.play(0, 1);
                                    cursor.setPosition((bounds[2] - amount), 0);
                                }

                                if (!cursor.isStopped()) {
                                    cursor.draw();
                                    if (uiStep == 18) {
                                        cursor.advance(BaseCanvas.frameTime);
                                    }
                                }

                                BaseCanvas.setClip((bounds[0] + bounds[2]) - amount, bounds[1], amount, bounds[3]);
                                uiSprites[13].drawFrame(BaseCanvas.graphics, 18, 0, 0, 0);
                                BaseCanvas.setClip(0, 0, 400, 188);
                                break;
                            case 5:
                                uiSprites[13].drawFrame(BaseCanvas.graphics, 43, 0, 0, 0);
                                uiSprites[13].getFrameBounds(barBounds, 42, 0, 0, 0);
                                BaseCanvas.setClip(barBounds[0], 0, value * (barBounds[2] - barBounds[0]) / cost, 188);
                                uiSprites[13].drawFrame(BaseCanvas.graphics, 42, 0, 0, 0);
                                BaseCanvas.setClip(0, 0, 400, 188);
                                uiSprites[13].drawFrame(BaseCanvas.graphics, 16, 0, 0, 0);
                                if (UiPanel.isShown(UiIds.SKILL_TIP) && uiStep == 18) {
                                    uiSprites[13].drawFrame(BaseCanvas.graphics, 81, 0, 0, 0);
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    stats = game.getStats(6);
                    amount = 0;
                    // One icon is drawn per unit of stats[7], stepping 20 pixels left from x 210.
                    while (amount < stats[7]) {
                        uiSprites[13].drawFrame(BaseCanvas.graphics, 17, 210 - (amount * 20), 30, 0);
                        amount++;
                    }
                }
            }

            if (screenMode != 2 && isModeOne()) {
                // The portrait frame index steps once per 15 hp from frame 48. For example, hp 45
                // gives frame 51.
                int frame = ((Actor) game).hp / 15;
                uiSprites[13].drawFrame(BaseCanvas.graphics, frame + 48, 0, 188, 0);
                this.drawPanel(BaseCanvas.graphics, 0, 14, 15, 160, -1, 2130706432);

                Graphics hudGraphics = BaseCanvas.graphics;
                BaseCanvas.setDrawColor(16711680);
                BaseCanvas.fill(6, 19, 3, 150);
                // Energy is stored shifted by 8 bits. The >>8 keeps 150*energy from overflowing,
                // and maxEnergy must be at least 256 or the divisor becomes zero.
                int level = (150 * (GameState.energy >> 8)) / (GameState.maxEnergy >> 8);
                uiSprites[13].drawFrame(hudGraphics, 45, 7, 169 - level, 0);
                // The second marker trails the first by 15 pixels, never going below 0. When there
                // is no drain, or energy is frozen, both markers sit at the same level.
                if ((level - 15) > 0) {
                    level -= 15;
                } else {
                    level = 0;
                }
                if (GameState.energyDrain == 0 || GameState.energyFrozen) {
                    level = (150 * (GameState.energy >> 8)) / (GameState.maxEnergy >> 8);
                }
                uiSprites[13].drawFrame(hudGraphics, 44, 7, 169 - level, 0);
            }
        }

        if (screenMode != 2 && transition == -1 && isSpecialMode()) {
            uiSprites[13].drawFrame(BaseCanvas.graphics, 47, 10, 10, 0);
            BaseCanvas.setDrawColor(0);
            BaseCanvas.fill(20, 9, 61, 4);
            BaseCanvas.setDrawColor(16777215);
            BaseCanvas.fill(20, 9, 60, 3);
            BaseCanvas.setDrawColor(16711680);
            // The enemy bar is 60 pixels wide. For example, levelB hp 50 of maxHp 100 fills 30.
            // levelB must be non-null whenever isSpecialMode() is true.
            BaseCanvas.fill(20, 9, (((Actor) levelB).hp * 60) / levelB.maxHp, 3);
            Actor.portraits[3].drawFrameAt(BaseCanvas.graphics, 37, 0, 200, 168, 0);
            if (GameState.questActive) {
                // In level 7 at quest stage 4 the quest bar is hidden, but the quest is still
                // updated below.
                if (currentLevel != 7 || GameState.questStage != 4) {
                    this.drawPanel(BaseCanvas.graphics, 103, 168, 194, 20, -1, 2130706432);
                    BaseCanvas.setDrawColor(16711680);
                    BaseCanvas.fill(105, 177, 190, 6);

                    Graphics questGraphics = BaseCanvas.graphics;
                    // Each quest stage takes one segment of the bar: 63 pixels in level 3, 38
                    // elsewhere. Stage 2 at 63 starts at 126.
                    int segment = currentLevel == 3 ? 63 : 38;
                    int start = GameState.questStage * segment;
                    // Progress within a segment is the timer share of that segment. For example,
                    // with segment 38 and a timer at half the limit, progress is 19.
                    // questTimeLimit must be nonzero.
                    int progress = (BaseCanvas.toPixels(GameState.questTimer) * segment) / GameState.questTimeLimit;
                    uiSprites[13].drawFrame(questGraphics, 45, start + 105 + progress, 177, 0);
                    int marker = progress + 15;
                    // The marker leads progress by 15 pixels but never passes the segment end.
                    if (marker >= segment) {
                        marker = segment;
                    }
                    if (currentLevel == 3 && GameState.questStage == 2) {
                        marker = segment;
                    }
                    // 警告状态下闪烁
                    if (!GameState.questWarning || (BaseCanvas.frameCount % 10) > 3) {
                        uiSprites[13].drawFrame(questGraphics, 44, start + 105 + marker, 177, 0);
                    }
                    // The quest is updated on every frame of the special mode, whether or not the
                    // bar is drawn. Updating it here ties its progress to rendering.
                    GameState.updateQuest();
                    GameState.updateQuestHint();
                }
            } else {
                GameState.updateQuest();
                GameState.updateQuestHint();
            }
        }

        Scene.drawOverlay(BaseCanvas.graphics);

        Graphics graphics2 = BaseCanvas.graphics;
        switch (transition) {
            case 0:
                // Transition 0 lasts exactly one frame and then clears itself.
                transition = -1;
                break;
            case 1:
                graphics2.setColor(0);
                BaseCanvas.fillRect(graphics2, 0, 0, 400, 188);
                break;
            case 5:
            case 6:
                // 淡入淡出遮罩
                int alpha = 255 * (transition == 6 ? fadeDuration - fadeTicks : fadeTicks) / fadeDuration;
                this.drawPanel(graphics2, 0, 0, 400, 188, -1, alpha << 24);
                fadeTicks--;
                if (fadeTicks == 0) {
                    transition = -1;
                    break;
                }
                break;
            default:
                break;
        }

        GameState.drawEffects();

        if (markerX >= 0 && markerY >= 0 && markerAnim != null && !markerHidden) {
            markerAnim.draw();
            // While paused the marker is still drawn but its animation is frozen.
            if (!paused) {
                markerAnim.advance(BaseCanvas.frameTime);
            }
        }

        // 调试信息：帧率与内存
        if (showDebugInfo) {
            BaseCanvas.setDrawColor(0);
            BaseCanvas.fill(0, 0, 45, 15);
            BaseCanvas.fill(300, 0, 100, 15);
            // The +1 avoids dividing by zero when frameTime is 0.
            int fps = 1000 / (BaseCanvas.frameTime + 1);
            String str = new StringBuffer().append("FPS: ").append(fps).toString();
            drawTextAt(1, 0, str, 0, 0, 20);
            int totalKb = (int)(Runtime.getRuntime().totalMemory() >> 10);
            int freeKb = (int)(Runtime.getRuntime().freeMemory() >> 10);
            StringBuffer memLabel = new StringBuffer().append("Mem:");
            String memValues = new StringBuffer().append(freeKb).append("/").append(totalKb).toString();
            String memText = new StringBuffer().append(memLabel.append(memValues).toString()).toString();
            drawTextAt(1, 0, memText, 400, 0, 24);
        }

        addTiming(3);

        // The loading screen is drawn last and covers everything drawn before it.
        if (showLoading) {
            Graphics loadingGraphics = BaseCanvas.graphics;
            loadingGraphics.setColor(0);
            BaseCanvas.fillRect(loadingGraphics, 0, 0, 400, 188);
            setHints(-1, -1, false);
            drawProgressBar(loadingGraphics);
            drawBlinkingText(168);
        }
    }
}
