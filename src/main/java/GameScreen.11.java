import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements Constants
{
    public static boolean gameOver;
    private static boolean levelReady;
    public static boolean forceRefresh;
    private static boolean isActive;
    public static Sprite2[] sprites;
    public static Sprite2[] fonts;
    private static Sprite2[] fontSet;
    private static Sprite cursor;
    private static String currentText2;
    public static int state;
    public static GameState connection;
    public static GameState levelB;
    public static int difficulty = 1;
    private static Sprite bannerSprite = null;
    private static boolean active2;
    private static int colCount;
    private static int cellCount;
    private static int cameraMode;
    public static int buttonMode;
    private static int queuedScreen;
    private static boolean bonusShown;
    private static boolean firstFrame;
    public static int animTick;
    public static int clock;
    private static String infoText;
    private static int leftHint;
    private static int rightHint;
    private static boolean hintVisible;
    private static boolean inMenu;
    private static boolean gameStarted;
    private static boolean canBack;
    private static int menuMode2;
    private static int inputKey;
    private static int cursorRow;
    private static int textTick;
    private static int altRow;
    private static int[] keysUp;
    private static int[] keysDown;
    private static int[] counters;
    private static int animTimer;
    private static int lastTick;
    private static int[][] buttonMap;
    private static int[] layoutC;
    static final int[] barBounds;
    private static boolean changed;
    private static Sprite hudPanel;
    private static Sprite cursorIcon;
    private static Sprite2 textFont;
    private static Sprite2 bodyFont;
    private static int dialogY;
    private static int bgColor;
    private static int dialogAlpha;
    private static int dialogFlags;
    private static int dialogType;
    private static String dialogText;
    private static String titleText;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int bodyWidth;
    private static int boxTargetW;
    private static int boxFlags;
    private static short[] textWidths;
    private static short[] bodyMetrics;
    private static int lineHeight;
    private static Sprite iconFrame;
    private static int iconOffsetX;
    private static int iconOffset;
    private static int iconY;
    private static int buttonGap;
    private static int activeIndex;
    private static int idleFrames;
    private static boolean transitionSet;
    private static boolean typing;
    private static int dialogMode;
    private static int dialogTimer;
    private static int dialogStep;
    private static int dialogState;
    private static int slideX;
    private static int slideStepX;
    private static int slideY;
    private static int slideStepY;
    private static boolean blockInput;
    private static char[] charBuffer;
    private static boolean showCursor;
    static String currentText;
    private static short[] infoMetrics;
    private static int progressStep;
    private static int progressValue;
    private static int progressSpeed;
    private static boolean started;
    private static int[][] groupSlots;
    private static int defaultTint;
    private static int[] initParams;
    private boolean tooSmall = false;
    private static long startTime;
    private static long lastSoftTime;
    private static int keyState;
    private static int keyGroup;
    static int eventCode;
    private static int tickCount;
    private static boolean blinkOn;
    
    /**
     * Wrap the message at the given width. The scroll step is one line height plus spacing,
     * starting from 128 and moving by -1.
     */
    private static void setMessage(String string, int width) {
	currentText = string;
	infoMetrics = wrapText(fonts[1], currentText, width);
	progressValue = 128;
	progressSpeed = -1;
	progressStep = fonts[1].getHeight() + fonts[1].getSpacing();
    }
    
    private static void handleStage(int stage) {
	if (stage == 0) {
	    stopAllSounds();
	    started = true;
	    stopSound(0);
	    Device.enter(getString(17), 0);
	    stopSound(0);
	}
	if (stage == 1) {
	    int action = 0;
	    switch (GameCanvas.getPressedKey()) {
	    case 1:
	    case 8:
		action = 21;
		break;
	    case 2:
	    case 14:
		action = 32;
		break;
	    case 3:
	    case 10:
		action = 23;
		break;
	    case 4:
	    case 12:
		action = 24;
		break;
	    case 5:
	    case 11:
	    case 18:
		action = 25;
		break;
	    case 19:
		action = 26;
		break;
	    }
	    if (Device.update(action) && Device.getState() == 1)
		changeState(7);
	    if (Device.getState() == 1
		&& (isFlagSet(6) || Input.isClicked(Keys.backArea)))
		changeState(7);
	}
	if (stage == 2) {
	    Device.paint(GameCanvas.graphics);
	    if (Device.getState() == 1 && started) {
		setHints(-1, 2, false);
		started = false;
	    }
	}
	if (stage == 3)
	    playSoundEvent(0, 5, true);
    }
    
    private static void paintItems(Graphics graphics) {
	int y = 31;
	drawPanel(graphics, 10, 31, 380, 125, 0, -1811939328);
	int gap = fonts[1].getParagraphGap();
	y += 20;
	Sprite2 icons = Actor.sprites[3];
	for (int n = 0;
	     n < groupSlots.length && groupSlots[n][1] != 0;
	     n++) {
	    currentText = getString(groupSlots[n][0]);
	    // Slot kind 2 uses frame 72 and every other kind uses frame 73.
	    icons.paintFrame(graphics, groupSlots[n][1] == 2 ? 72 : 73, 25,
			     y + 10, 0);
	    wrapText(fonts[1], currentText, 340);
	    fonts[1].drawWrapped(graphics, currentText, Sprite2.lineInfo, 40,
				 y, 0, -1, 20, -1);
	    // Advance by the wrapped line count times the line height, plus the paragraph gap.
	    y += Sprite2.lineInfo[0] * Sprite2.lineHeight + gap;
	}
    }
    
    static void requestRedraw() {
	defaultTint = 1;
    }
    
    private static void initLayouts() {
	for (int i = 0; i < 2; i++) {
	    for (int j = 0; j < Sprite2.cacheEntries[i].length; j++) {
		Sprite2 owner = Sprite2.cacheOwners[i][j];
		short entry = Sprite2.cacheEntries[i][j];
		// Each entry packs two values: the upper bits and the low 10 bits
		if (owner != null && entry != -1)
		    owner.loadModule(entry >> 10, entry & 1023);
	    }
	}
	// The caches are flushed only after every entry has been loaded; then each limit is set from
	// initParams.
	for (int i = 0; i < 2; i++) {
	    Sprite2.flushCache(i);
	    Sprite2.setCacheLimit(i, initParams[i]);
	}
    }
    
    GameScreen(Object first, Object second) {
	super(first, second);
	GameCanvas.mapKey(false, 50, 8);
	GameCanvas.mapKey(false, 52, 10);
	GameCanvas.mapKey(false, 54, 12);
	GameCanvas.mapKey(false, 56, 14);
	GameCanvas.mapKey(false, 53, 11);
	cameraMode = -1;
	queuedScreen = -1;
	bonusShown = false;
	firstFrame = true;
	animTick = 0;
	clock = 0;
	buttonMode = 1;
	// A portrait start is recorded at construction, and startTime begins the 6 s exit timer.
	if (((Displayable) this).getHeight() > 200) {
	    tooSmall = true;
	    startTime = System.currentTimeMillis();
	}
    }
    
    public final void onInit() {
	super.onInit();
	System.out.println(" SCREEN_HEIGHT=== 188");
	Device.init(GloftJUPK.instance, this, 400, 188);
    }
    
    protected final void onResume() {
	// The flag makes resume run once per pause, even when the host repeats the call.
	if (!isActive) {
	    isActive = true;
	    Sprite.resetTimers(0);
	    Device.setInterrupted(true);
	    GameCanvas.clearKeys();
	    super.onResume();
	}
    }
    
    protected final void onPause() {
	// The flag makes pause run once per resume.
	if (isActive) {
	    isActive = false;
	    // After game over, sound is left as it is rather than paused.
	    if (!gameOver)
		pauseSound(0);
	    Device.setInterrupted(false);
	    GameCanvas.clearKeys();
	    Input.reset();
	    super.onPause();
	}
    }
    
    final void tick() {
	// Heights over 200 count as portrait. Once tooSmall is latched, the notice stays even if the
	// height later shrinks.
	if (((Displayable) this).getHeight() > 200 || tooSmall) {
	    // Portrait orientation is not supported: show a notice instead
	    if (buttonMode < 2)
		tooSmall = true;
	    GameCanvas.graphics.setColor(0);
	    GameCanvas.graphics.fillRect(0, 0, ((Displayable) this).getWidth(),
					 ((Displayable) this).getHeight());
	    GameCanvas.graphics.setColor(-1);
	    GameCanvas.graphics.drawString("THIS GAME DOES", 0,
					   (((Displayable) this).getHeight()
					    >> 1) - 40, 0);
	    GameCanvas.graphics.drawString("NOT SUPPORTS", 0,
					   (((Displayable) this).getHeight()
					    >> 1) - 20, 0);
	    GameCanvas.graphics.drawString("PORTRAIT MODE", 0,
					   ((Displayable) this).getHeight() >> 1,
					   0);
	    GameCanvas.graphics.drawString("PLEASE CHANGE IT TO ", 0,
					   (((Displayable) this).getHeight()
					    >> 1) + 20, 0);
	    GameCanvas.graphics.drawString("LANDSCAPE MODE ", 0,
					   (((Displayable) this).getHeight()
					    >> 1) + 40, 0);
	    // After 6 s of showing the notice (timed from the constructor's startTime), the app exits.
	    if (tooSmall
		&& System.currentTimeMillis() - startTime > 6000L) {
		GameCanvas.exitApp();
		System.out
		    .println(" kkkkkkkkkkkkkkkkkkkkkkkk");
	    }
	    ((GameCanvas) this).hideNotify();
	    ((GameCanvas) this).showNotify();
	} else {
	    // A gap of more than 3 s since the previous tick is treated as a soft interrupt, and the
	    // notify cycle is replayed. lastSoftTime is refreshed every tick, so only real stalls
	    // trigger this.
	    if (System.currentTimeMillis() - lastSoftTime > 3000L) {
		((GameCanvas) this).hideNotify();
		((GameCanvas) this).showNotify();
		System.out.println(" soft Interrupt");
	    }
	    lastSoftTime = System.currentTimeMillis();
	    try {
		GameScreen screen = this;
		// Phase 0 runs once per screen. firstFrame is set again after a screen switch, so the next
		// screen gets its own phase 0.
		if (firstFrame) {
		    firstFrame = false;
		    screen.runPhase(0);
		    // 9999 is stored so the first comparison against lastTick after setup cannot match a
		    // real tick.
		    lastTick = 9999;
		}
		active2 = true;
		if (inMenu) {
		    boolean confirmed = false;
		    if (menuMode2 == 1) {
			if (isFlagSet(0) || isFlagSet(1)
			    || Input.isReleased(keysUp) && cursorRow == 0
			    || Input.isReleased(keysDown) && cursorRow == 1) {
			    playSoundEvent(0, 21, false);
			    // Two-row toggle: (cursorRow + 1) % 2 flips 0 to 1 and 1 to 0.
			    cursorRow = (cursorRow + 1) % 2;
			} else if (GameCanvas.touchMode)
			    cursorRow = altRow;
			// Holding an option on touch selects its row; releasing it confirms, so a tap both
			// selects and confirms.
			if (Input.isHeld(Keys.secondOption))
			    cursorRow = 1;
			else if (Input.isHeld(Keys.firstOption))
			    cursorRow = 0;
			if (Input.isReleased(Keys.secondOption)
			    || Input.isReleased(Keys.firstOption))
			    confirmed = true;
		    } else if (Input.isReleased(Keys.confirmArea))
			confirmed = true;
		    if (isFlagSet(5) || isFlagSet(4) || confirmed) {
			playSoundEvent(0, 22, false);
			gameStarted = true;
			inMenu = false;
			GameCanvas.clearKeys();
			// Only row 1 with inputKey 23 has an effect here. Every other choice just closes the
			// menu.
			if (cursorRow == 1) {
			    switch (inputKey) {
			    case 23:
				resetSettings(false);
				counters[6] = 1;
				animTimer = 0;
				changeState(15);
				break;
			    }
			}
			Input.reset();
		    }
		    if (menuMode2 == 1 && canBack
			&& (isFlagSet(6) || Input.isClicked(Keys.backArea))) {
			playSoundEvent(0, 22, false);
			gameStarted = true;
			inMenu = false;
			// Row 2 lies outside the two options and marks that the menu was left through back.
			cursorRow = 2;
		    }
		    Input.endFrame();
		    if (inMenu)
			screen.runPhase(2);
		    if (inMenu) {
			Graphics graphics = GameCanvas.graphics;
			int textY = 94;
			if (menuMode2 == 0)
			    fonts[0].drawText(graphics, currentText2, 200, 94, 3);
			else if (menuMode2 == 1) {
			    int boxHeight = 116;
			    if (textTick > 60) {
				textY += 30;
				boxHeight += 7;
			    } else if (textTick > 30) {
				textY += 25;
				boxHeight += 7;
			    }
			    sprites[12].paintFrame(GameCanvas.graphics, 0, 200, 40, 0);
			    textY -= boxHeight >> 1;
			    fonts[0].setPalette(0);
			    fonts[0].drawText(graphics, currentText2, 200,
					      textY - 3, 3);
			    // Worked numbers: with boxHeight 116, textY is 94 - 58 = 36 and optionY is 36 +
			    // 138 - 116 + 33 = 91. Past 60 ticks, boxHeight is 123, textY is 63 and optionY is
			    // 114.
			    int optionY = textY + ((boxHeight >> 1) + 80) - boxHeight + 23 + 2 + 8;
			    fonts[0].measure(getString(6));
			    int markerHeight = Sprite2.getMeasuredHeight() + 3;
			    // Frames 39 and 38 swap places by cursorRow, so the highlighted frame follows the
			    // selection. The second row sits 50 px lower.
			    sprites[14].paintFrame(GameCanvas.graphics, 39, 200,
						   optionY - 5 - (markerHeight >> 1)
						   + (cursorRow == 0 ? 0 : 50),
						   0);
			    sprites[14].paintFrame(GameCanvas.graphics, 38, 200,
						   optionY - 5 - (markerHeight >> 1)
						   + (cursorRow == 0 ? 50 : 0),
						   0);
			    Input.drawPointer(graphics, 39,
					      optionY - 5 - (markerHeight >> 1)
					      + (cursorRow == 0 ? 50 : 0),
					      0);
			    fonts[0].setPalette(cursorRow == 1 ? 0 : 2);
			    fonts[0].drawLine(graphics, getString(6), 200,
					      optionY, 3);
			    optionY += 50;
			    fonts[0].setPalette(cursorRow == 0 ? 0 : 2);
			    fonts[0].drawLine(graphics, getString(7), 200,
					      optionY, 3);
			}
			graphics = GameCanvas.graphics;
			// The game's hints are saved and restored, so the menu overlay leaves them unchanged
			// for the next frame.
			int savedLeft = leftHint;
			int savedRight = rightHint;
			boolean savedVisible = hintVisible;
			if (menuMode2 == 1)
			    if (canBack)
				setHints(-1, 2, false);
			    else
				setHints(-1, -1, false);
			else
			    setHints(1, -1, false);
			drawHints(graphics);
			setHints(savedLeft, savedRight, savedVisible);
		    }
		} else {
		    // In state 2, skip closes the dialog at once unless blockInput is set.
		    if (state == 2
			&& (isFlagSet(6) || Input.isClicked(Keys.skipArea))
			&& !blockInput) {
			dialogType = -1;
			changed = true;
			playSoundEvent(0, 22, false);
			GameCanvas.clearKeys();
		    }
		    if (dialogType != -1) {
			if (dialogState != -1) {
			    switch (dialogState) {
			    case 0:
				// Snap to boxTargetW when the next step would reach or pass it in the direction of
				// travel. This works for both positive and negative steps. For example, slideX 90,
				// step 20 and target 100 gives 100, and the slide then ends with dialogState -1.
				if (slideX + slideStepX >= boxTargetW
				    && slideStepX >= 0
				    || slideX + slideStepX < boxTargetW
				       && slideStepX < 0)
				    slideX = boxTargetW;
				else
				    slideX += slideStepX;
				if (slideX == boxTargetW)
				    dialogState = -1;
				break;
			    case 1:
				// Same overshoot clamp as the first slide, applied to the width toward boxW.
				if (slideY + slideStepY >= boxW
				    && slideStepY >= 0
				    || slideY + slideStepY < boxW
				       && slideStepY < 0)
				    slideY = boxW;
				else
				    slideY += slideStepY;
				if (slideY == boxW)
				    dialogState = -1;
				break;
			    }
			} else if (typing && dialogStep != -1) {
			    // Typewriter reveal: the visible character count is dialogMode * dialogTimer / 16.
			    // For example, a dialogTimer of 8 shows one more character every two ticks. Once
			    // the count passes the text length, or any key or screen tap arrives, it is set to
			    // -1 and the whole text shows.
			    dialogStep = ++dialogMode * dialogTimer / 16;
			    if (dialogStep > dialogText.length())
				dialogStep = -1;
			    if (GameCanvas.getPressedKey() != -1
				|| Input.isClicked(Keys.screenArea))
				dialogStep = -1;
			} else {
			    switch (dialogType) {
			    case 1:
				if (GameCanvas.touchMode)
				    dialogFlags = 0;
				else if (isFlagSet(2) || isFlagSet(3))
				    dialogFlags = ++dialogFlags % 2;
				break;
			    }
			    if (activeIndex > 0) {
				int index = activeIndex;
				boolean allowAlt = transitionSet;
				int pressed;
				if (index == 100)
				    pressed = GameCanvas.getPressedKey() != -1 ? 1 : 0;
				else if (index == -1)
				    pressed = 0;
				else {
				    int idx = index;
				    // Key ids are 6 + index. Index 100 accepts any key and index -1 accepts none.
				    int keyId = (index == -1 ? -1
						 : (idx == 100 ? 0
						    : 6 + idx));
				    if (GameCanvas.isKeyDown(keyId)
					|| (allowAlt
					    && GameCanvas
						   .isKeyDown
						   (mapIdToAltId(keyId))))
					pressed = 1;
				    else
					pressed = 0;
				}
				if (pressed != 0
				    || Input.isClicked(Keys.screenArea)) {
				    dialogType = -1;
				    playSoundEvent(0, 22, false);
				}
			    } else {
				// With no confirm key, the dialog is timed. idleFrames counts down and the dialog
				// closes at 0, so a start value of 0 closes it on the next tick.
				if (idleFrames > 0)
				    idleFrames--;
				if (idleFrames == 0)
				    dialogType = -1;
			    }
			}
			// Flag 0x10000 makes the dialog modal. Keys and pointer input are swallowed so the
			// game underneath does not react.
			if ((dialogAlpha & 0x10000) != 0)
			    GameCanvas.clearKeys();
			if ((dialogAlpha & 0x10000) != 0)
			    Input.endFrame();
		    }
		    screen.runPhase(1);
		    if (!inMenu) {
			if (GameCanvas.pendingState != -1) {
			    screen.runPhase(2);
			}
		    }
		    if (showCursor && fonts[0] != null)
			drawTextAt(0, 0, "*", 380, 20, 3);
		    Graphics graphics = GameCanvas.graphics;
		    if (dialogType != -1) {
			short firstWidth = textWidths[0];
			int x = boxX;
			int y = boxY;
			int height = boxTargetW;
			int width = boxW;
			switch (dialogState) {
			case 0:
			    height = slideX;
			    break;
			case 1:
			    width = slideY;
			    break;
			}
			adjustAnchor(x, y, width, height,
				     boxFlags, false);
			int top = barBounds[1];
			// Flag 32 lifts the box by 16 px.
			if ((boxFlags & 32) != 0)
			    top -= 16;
			// From here, x holds the current (possibly sliding) height of the panel.
			x = height;
			if ((dialogAlpha & 8) != 0)
			    drawPanel(graphics, 0, top, 400,
				      x, 0, bgColor);
			adjustAnchor(iconOffset + 10, top, iconY,
				     boxH, buttonGap, true);
			int textX = barBounds[0];
			int textY = barBounds[1];
			if ((buttonGap & 32) != 0)
			    textY -= 16;
			textY += 10;
			if (iconFrame != null) {
			    iconFrame.setPosition(iconOffsetX,
						  top + (boxTargetW >> 1));
			    iconFrame.render();
			    iconFrame.advance(GameCanvas.frameTime);
			}
			if (titleText != null) {
			    bodyFont.setPalette(dialogY);
			    bodyFont.drawWrapped(graphics, titleText,
						 bodyMetrics, 0 + (width >> 1),
						 textY, 0, -1, 17, -1);
			    textY += bodyWidth + 20;
			}
			if (dialogText != null) {
			    textFont.setPalette(0);
			    textFont.drawWrapped(graphics, dialogText, textWidths,
						 textX, textY, 0, firstWidth,
						 buttonGap, dialogStep);
			    textFont.setPalette(0);
			}
			int centerX;
			int buttonY;
			int n;
			int buttonX;
			switch (dialogType) {
			case 1:
			    // The two buttons sit at centre ± boxW / 5. For example, boxW 300 puts them 60 px
			    // left and right of centre.
			    centerX = 0 + (boxW >> 1);
			    buttonY = textY + (boxH + 20);
			    for (n = 0; n < 2; n++) {
				buttonX = (n == 0 ? centerX - boxW / 5
					   : centerX + boxW / 5);
				textFont.setPalette(n == dialogFlags ? 2 : 0);
				textFont.drawLineClipped(graphics,
							 getString(n == 0 ? 6 : 7),
							 buttonX, buttonY, 17, -1);
				textFont.setPalette(0);
				if (n == dialogFlags) {
				    ((Sprite) null).setPosition(
						buttonX
						- Sprite2.getMeasuredWidth() / 2
						- 2,
						buttonY + (
							   lineHeight
							   - (textFont.getHeight())
							   >> 1)
						);
				    ((Sprite) null).render();
				    ((Sprite) null).advance(GameCanvas.frameTime);
				}
			    }
			    break;
			}
			if (activeIndex == 5) {
			    cursorIcon.setPosition(400, top + height);
			    cursorIcon.render();
			    cursorIcon.advance(GameCanvas.frameTime);
			}
		    }
		    if ((!hasSelection() || !hasActive() || state == 2)
			&& !forceRefresh)
			drawHints(GameCanvas.graphics);
		}
		// Screen switch happens after drawing. The old buttonMode is kept in cameraMode, the
		// queued screen becomes current, and the queue is emptied back to -1.
		if (bonusShown) {
		    screen.runPhase(3);
		    bonusShown = false;
		    firstFrame = true;
		    cameraMode = buttonMode;
		    buttonMode = queuedScreen;
		    queuedScreen = -1;
		}
		animTick++;
		clock += GameCanvas.frameTime;
		Sprite.updateAll();
	    } catch (Exception exception) {
		exception.printStackTrace();
	    }
	}
    }
    
    public static byte getKeyMapping() {
	// Direction codes 1 to 8 map to 0 to 7. Any other code returns -1.
	int direction = -1;
	switch (Input.getDirection(69, keyState, 70)) {
	case 1:
	    direction = 7;
	    break;
	case 2:
	    direction = 0;
	    break;
	case 3:
	    direction = 1;
	    break;
	case 4:
	    direction = 6;
	    break;
	case 5:
	    direction = 2;
	    break;
	case 6:
	    direction = 5;
	    break;
	case 7:
	    direction = 4;
	    break;
	case 8:
	    direction = 3;
	    break;
	}
	return (byte) direction;
    }
    
    public static void advanceState() {
	// A negative eventCode clears the blink and key group instead of advancing them.
	if (eventCode < 0) {
	    resetState();
	    return;
	}
	switch (eventCode) {
	case 5:
	    keyGroup = 4;
	    break;
	case 6:
	    keyGroup = 0;
	    break;
	case 17:
	    keyGroup = 8;
	    break;
	}
	// blinkOn alternates on each call: on for even tickCount, off for odd.
	if (tickCount % 2 == 0)
	    blinkOn = true;
	else
	    blinkOn = false;
	tickCount++;
    }
    
    public static boolean isSelectedHeld() {
	int[] keys = null;
	switch (keyGroup) {
	case 4:
	    keys = Keys.contextButton;
	    break;
	case 0:
	    keys = Keys.actionButton;
	    break;
	case 7:
	case 8:
	    keys = Keys.specialButton;
	    break;
	}
	// An unset keyGroup (-1) or an unmapped group reports not held.
	if (keys != null && Input.isHeld(keys))
	    return true;
	return false;
    }
    
    public static void resetState() {
	tickCount = 0;
	blinkOn = false;
	keyGroup = -1;
    }
    
    private static void paintHud() {
	// The HUD is hidden while a player is out of hit points or a menu is open
	if ((connection == null || ((Actor) connection).hitPoints > 0)
	    && (levelB == null || ((Actor) levelB).hitPoints > 0) && !inMenu) {
	    GameCanvas.setClip(0, 0, 400, 188);
	    hud: {
		if (isModeOne()) {
		    if (Input.isHeld(Keys.buttonA))
			sprites[14].paintFrame(GameCanvas.graphics, 43, 20, Layout.buttonAY, 0);
		    else
			sprites[14].paintFrame(GameCanvas.graphics, 42, 20, Layout.buttonAY, 0);
		    if (Input.isHeld(Keys.buttonB))
			sprites[14].paintFrame(GameCanvas.graphics, 41, Layout.buttonBX, Layout.buttonBY, 0);
		    else
			sprites[14].paintFrame(GameCanvas.graphics, 40, Layout.buttonBX, Layout.buttonBY, 0);
		    // The scroll value is shifted down by 8 before comparing, and the action button is
		    // drawn only below 8432.
		    if (GameState.scrollX >> 8 < 8432) {
			if (Input.isHeld(Keys.actionButton))
			    sprites[14].paintFrame(GameCanvas.graphics, 18, Layout.actionX, Layout.actionY, 0);
			else
			    sprites[14].paintFrame(GameCanvas.graphics, 17, Layout.actionX, Layout.actionY, 0);
		    }
		} else {
		    sprites[14].paintFrame(GameCanvas.graphics, 0, 10, Layout.padY, 0);
		    switch (Input.getDirection(69, keyState, 70)) {
		    case 1:
			sprites[14].paintFrame(GameCanvas.graphics, 5, 10, Layout.padArrowY, 0);
			break;
		    case 2:
			sprites[14].paintFrame(GameCanvas.graphics, 1, 10, Layout.padArrowY, 0);
			break;
		    case 3:
			sprites[14].paintFrame(GameCanvas.graphics, 6, 10, Layout.padArrowY, 0);
			break;
		    case 4:
			sprites[14].paintFrame(GameCanvas.graphics, 3, 10, Layout.padArrowY2, 0);
			break;
		    case 5:
			sprites[14].paintFrame(GameCanvas.graphics, 4, 10, Layout.padArrowY3, 0);
			break;
		    case 6:
			sprites[14].paintFrame(GameCanvas.graphics, 7, 10, Layout.padArrowY, 0);
			break;
		    case 7:
			sprites[14].paintFrame(GameCanvas.graphics, 2, 10, Layout.padArrowY4, 0);
			break;
		    case 8:
			sprites[14].paintFrame(GameCanvas.graphics, 8, 10, Layout.padArrowY, 0);
			break;
		    }
		    if (isSpecialMode()) {
			if (Input.isHeld(Keys.actionButton) || keyGroup == 0 && blinkOn)
			    sprites[14].paintFrame(GameCanvas.graphics, 10, Layout.actionX,
						   Layout.actionY, 0);
			else
			    sprites[14].paintFrame(GameCanvas.graphics, 9, Layout.actionX,
						   Layout.actionY, 0);
			if (Input.isHeld(Keys.secondaryButton))
			    sprites[14].paintFrame(GameCanvas.graphics, 14, Layout.secondaryX,
						   Layout.secondaryY, 0);
			else
			    sprites[14].paintFrame(GameCanvas.graphics, 13, Layout.secondaryX,
						   Layout.secondaryY, 0);
			if (Input.isHeld(Keys.specialButton) || keyGroup == 8 && blinkOn)
			    sprites[14].paintFrame(GameCanvas.graphics, 12, Layout.specialX,
						   Layout.specialY, 0);
			else
			    sprites[14].paintFrame(GameCanvas.graphics, 11, Layout.specialX,
						   Layout.specialY, 0);
		    } else if (connection.contextActions != null) {
			switch (connection.contextActions[0]) {
			case 0:
			    sprites[14].paintFrame(GameCanvas.graphics, 21, Layout.contextX,
						   Layout.contextY, 0);
			    break;
			case 5:
			case 3:
			case 1:
			    sprites[14].paintFrame(GameCanvas.graphics, 17, Layout.contextX,
						   Layout.contextY, 0);
			    break;
			}
			if (Input.isHeld(Keys.contextButton)
			    || keyGroup == 4 && blinkOn) {
			    int action = connection.contextActions[0];
			    // While blinking as a hint, context codes 3 and 5 fold into 1. The pressed frame
			    // is drawn only if contextState matches; otherwise the hud block is left early and
			    // contextState is kept.
			    if (keyGroup == 4
				&& blinkOn) {
				if (action == 3 || action == 1 || action == 5)
				    action = 1;
				if (GameState.contextState != action)
				    break hud;
			    }
			    switch (action) {
			    case 0:
				sprites[14].paintFrame(GameCanvas.graphics, 22, Layout.contextX,
						       Layout.contextY, 0);
				break;
			    case 5:
			    case 3:
			    case 1:
				sprites[14].paintFrame(GameCanvas.graphics, 18, Layout.contextX,
						       Layout.contextY, 0);
				break;
			    }
			    // contextState is cleared once the pressed frame has been shown.
			    GameState.contextState = 0;
			}
		    }
		}
	    }
	    if (!hasSelection()) {
		if (Input.isHeld(Keys.pauseButton))
		    sprites[14].paintFrame(GameCanvas.graphics, 24, Layout.pauseX, 5, 0);
		else
		    sprites[14].paintFrame(GameCanvas.graphics, 23, Layout.pauseX, 5, 0);
	    }
	    if (GameState.extraEnabled) {
		if (Input.isHeld(Keys.extraButton))
		    sprites[14].paintFrame(GameCanvas.graphics, 16, Layout.extraX, Layout.extraY, 0);
		else
		    sprites[14].paintFrame(GameCanvas.graphics, 15, Layout.extraX, Layout.extraY, 0);
	    }
	}
    }
    
    protected final void pointerDragged(int x, int y) {
	Input.onDrag(x, y);
    }
    
    protected final void pointerPressed(int x, int y) {
	Input.onPress(x, y);
    }
    
    protected final void pointerReleased(int x, int y) {
	Input.onRelease(x, y);
    }
}
