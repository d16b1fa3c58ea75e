/*
 * Drives a landscape game from one canvas. tick() runs each frame and calls handleScreen with
 * phase 0 to enter, 1 to update, 2 to paint and 3 to leave the screen whose number is in
 * buttonMode; queueScreen asks for a new screen, and tick switches to it only after the frame is
 * drawn. Screen 5 loads or releases assets one step per frame, and screen 18 plays a level through
 * updateGame and renderFrame. Level scripts parsed by loadScript are advanced by stepScript, which
 * calls executeCommand. Menus, overlays, the dialog box, the checkpoint snapshot and the settings
 * record all live in shared static fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏屏幕类
 */
public final class GameScreen extends GameCanvas implements CommandHandler {

	/**
	 * True only when the application property HAS-BLOOD is exactly "1"; screen 1 sets it on entry,
	 * and any other value or a missing property gives false.
	 */
	public static boolean enabled = true;

	/**
	 * Set when the pause menu opens from play, when a timed scene starts and by command 175;
	 * cleared on level entry unless state is 13. While it is true, onPause leaves sound running
	 * and a system pause request no longer opens the pause menu.
	 */
	public static boolean gameOver;

	/**
	 * Set together with specialScreenPending whenever screen 7, the main menu, is queued.
	 */
	private static boolean specialScreenQueued;

	/**
	 * Restart sequence counter for screen 18: 1 starts a darkening fade, 2 waits for it, then the
	 * count climbs by one per update until 10 reloads the level and 11 waits for the fade-in
	 * before going back to 0.
	 */
	private static int restartStep;

	private static boolean fireReady;

	public static boolean interrupted;

	private static boolean redrawPending;

	/**
	 * Level to enter on the next loading screen, or -1 for none; screen 5 applies it through
	 * setMode and clears it, while startStage and the score screen fill it.
	 */
	private static int nextStage = -1;

	/**
	 * Images read at boot; only icons[0], the badge drawn into the menu backdrop, is filled in
	 * this class.
	 */
	private static Image[] icons;

	/**
	 * Sprite sheets indexed by their entry id in the /4 pack; coreSheets lists the ones kept
	 * between levels, and releaseSprites clears the others except index 4.
	 */
	public static Sprite2[] sprites;

	/**
	 * fonts[0] is the menu and title font, fonts[1] the body font; loadFonts fills both and gives
	 * them the same metrics table.
	 */
	public static Sprite2[] fonts;

	/**
	 * Extra sheets looked up by resolveSprite for type 3 and cleared by releaseSprites.
	 */
	public static Sprite2[] altSprites;

	/**
	 * Level sheets; fontSet[1] is the tileset that loadStage reads and drawTiles uses to repaint
	 * overlay tiles.
	 */
	private static Sprite2[] fontSet;

	public static Sprite activeMenu;

	/**
	 * Animated marker on sheet 13, animation 1, that the HUD draws along a skill bar while the
	 * player's action is 130.
	 */
	private static Sprite cursor;

	/**
	 * Text shown by the overlay; setOverlayText stores it already wrapped, and updateHelp reuses
	 * it for its page.
	 */
	private static String overlayText;

	public static Sprite cursorAlt;

	/**
	 * Frames during which screen 18 ignores a pause request; the loading screen sets 10 before
	 * play starts and screen 18 counts it down once per update.
	 */
	private static int pauseBlockTicks = 0;

	private static boolean specialScreenPending = false;

	/**
	 * Marquee offset in pixels of a highlighted label that is too wide for its row; it is reset to
	 * 30 on each list change, and clampMarquee turns positive values into 0 so the label first
	 * rests at its start.
	 */
	private static int labelScroll;

	/**
	 * Sound id of the current level's music, taken from levelMusicIds by resetLevelState.
	 */
	private static int levelMusic;

	/**
	 * Set by command 144; while it is true screen 18 keeps stepping restartStep, which starts the
	 * sequence by moving from 0 to 1, and step 11 clears it again.
	 */
	public static boolean exitRequested;

	/**
	 * Updates left in the current shake; updateCamera decrements it and picks a new offset on each
	 * update.
	 */
	private static int shakeTicks;

	/**
	 * Shake offset in pixels applied along the chosen axis.
	 */
	private static int shakeStrength;

	/**
	 * Last shake direction, 0 to 3, compared with the next random pick so two updates in a row
	 * never shake the same way.
	 */
	private static int shakeDirection;

	/**
	 * When set, command 113 also sets aimLocked as it recentres the camera on an actor.
	 */
	public static boolean autoAim = false;

	private static boolean resourcesLoaded = false;

	public static int lastCommand2 = 0;

	/**
	 * Level sub-state read by updateGame and renderFrame: 0 normal play, 2 scripted sequence, 7
	 * and 8 waiting for routed units, 9 set by command 125, 13 the timed button scene, 14 the
	 * debug option screen and 15 a teleport fade; setState is the writer.
	 */
	public static int state;

	/**
	 * State to come back to; setState saves the old state here on every change except a change
	 * into state 3, and states 7, 8, 13, 14 and 15 return to it.
	 */
	private static int returnState;

	private static Sprite splashSprite = null;

	/**
	 * Visible width and height in pixels, 400 and 188 once loadStage step 9 has run; script opcode
	 * 12 subtracts half of each from its coordinates.
	 */
	private static int viewWidth;

	private static int viewHeight;

	/**
	 * Visible area in fixed units as left, top, right, bottom, rewritten by updateCamera at the
	 * end of each update and read by drawTiles and the backdrop.
	 */
	static int[] viewRect = new int[4];

	/**
	 * Half the view width in fixed units; camera modes subtract it from a focus position to centre
	 * the view on it.
	 */
	private static int centerX;

	private static int pausedFlag;

	/**
	 * Level being played (0 to 8), or -1 when no run is saved; stored in byte 13 of the settings
	 * record and used to index levelNames, levelMusicIds and levelHasBackdrop.
	 */
	public static int saveSlot = -1;

	/**
	 * Whether the backdrop layer is painted in levels whose levelHasBackdrop entry is true; script
	 * opcode 103 switches it through setBackdropOn.
	 */
	static boolean backdropOn;

	/**
	 * Actor whose position is the top-left corner of the view in fixed units; updateCamera moves
	 * it toward the computed goal and Sprite layer 1 follows it.
	 */
	public static Actor cameraTarget;

	/**
	 * The unit the player controls in ordinary levels; many level paths read it without a null
	 * check.
	 */
	public static GameState player;

	/**
	 * The unit played in levels 3 and 7 (isSpecialMode); the HUD, checkpoint and score code use it
	 * instead of player there.
	 */
	public static GameState specialPlayer;

	/**
	 * Actor the camera follows: player, or the leader while GameState.leaderActive is set;
	 * updateCamera returns at once while it is null.
	 */
	public static GameState focusActor;

	/**
	 * 0, 1 or 2, which is both the row of the difficulty list and the index into the
	 * per-difficulty tables; screens 7 and 8 also test for -1.
	 */
	public static int difficulty = 1;

	/**
	 * Highest difficulty finished; below 1 the hard row is disabled, and updateInfo raises it
	 * after the last level is cleared.
	 */
	private static int highestDifficulty = 0;

	/**
	 * Unit id that resetLevelState makes GameState.leader in level 1.
	 */
	private static int leaderId = 14;

	public static int frameCounter3;

	private static int loopCount;

	/**
	 * Units given a route by command 122; command 123 enters the waiting state 7 only when this is
	 * above zero.
	 */
	public static int routedUnitCount = 0;

	/**
	 * Cleared by command 123 just before it enters state 7.
	 */
	static int resultState = 0;

	/**
	 * Value of the last command 142, ignored while inputLocked is set.
	 */
	public static int nextAction = 0;

	/**
	 * Animated banner on sheet 4 shown at the top of the styled loading screen.
	 */
	public static Sprite bannerSprite = null;

	public static boolean hasInput = false;

	private static boolean levelEntered;

	private static boolean remoteControl;

	/**
	 * Set while a foreground sequence runs and by commands 134 and 156; endSequence and command
	 * 101 clear it.
	 */
	static boolean sequenceRunning;

	private static int flagsDirty;

	/**
	 * Full-screen fade drawn by renderFrame: -1 none, 0 cleared on the next draw, 1 solid black
	 * until changed, 5 fades from black to clear, 6 fades to black; 5 and 6 last fadeLength draws
	 * and then return to -1, and command 132 can also set 11.
	 */
	public static int fadeMode;

	/**
	 * Draws left in a mode 5 or 6 fade; renderFrame decrements it once per draw.
	 */
	private static int fadeTicks;

	/**
	 * Total draws of the fade; the alpha is fadeTicks as a share of it.
	 */
	private static int fadeLength;

	/**
	 * Filled at title load step 26 with twenty values in an array of 24.
	 */
	private static int[] tutorialMap;

	/**
	 * Set when state 15 has moved the player and started the fade back in; the next update with
	 * the fade finished returns to the previous state.
	 */
	private static boolean teleportDone;

	private static int pendingIndex;

	/**
	 * Teleport destination in fixed units, copied from the target actor by command 170;
	 * teleportDirection is the facing set on arrival.
	 */
	private static int teleportX;

	private static int teleportY;

	private static int teleportDirection;

	/**
	 * Saved with the backdrop and fade state by command 136 and restored by restoreSnapshot.
	 */
	static boolean hasActiveUnit;

	/**
	 * Sprite on sheet 13 used as a dialog portrait: frames 2 and 3 by facing for player-like
	 * actors, frame 6 for type-6 actors.
	 */
	private static Sprite focusHud;

	static Sprite tutorialCanvas;

	private static boolean dirty;

	/**
	 * Set by setMode: 2 for levels 5 and 7, 1 for levels 2 and 3, 0 otherwise; screen 18 starts
	 * animTimer2 at 40 when it is 1.
	 */
	static int controlMode;

	/**
	 * Name of the pack that openPack opened, null once it is closed; loaders compare it with "/4"
	 * to avoid opening that pack twice.
	 */
	private static String openedPack;

	/**
	 * Status message set by showStatus: frames left to show it (30) and the text id in messageId.
	 */
	private static int messageTimer;

	private static int messageId;

	/**
	 * Screen that was current before the last switch; tick sets it just before entering the new
	 * screen, so enter phases can test where they came from.
	 */
	private static int previousScreen;

	/**
	 * Number of the screen now running; handleScreen dispatches on it and tick replaces it from
	 * queuedScreen.
	 */
	public static int buttonMode;

	/**
	 * Next screen asked for through queueScreen, -1 when none is pending.
	 */
	private static int queuedScreen;

	private static boolean screenSwitchPending;

	/**
	 * Makes the next tick run phase 0 of the current screen before its update.
	 */
	static boolean firstFrame;

	/**
	 * Counts ticks; used for the level-select pulse and by canFitWithin and remainingSpace.
	 */
	public static int animTick;

	/**
	 * Milliseconds accumulated from GameCanvas.frameTime once per tick; the intro screen resets it
	 * and times its two stages with it.
	 */
	public static int clock;

	/**
	 * Kind of work the loading screen does: 0 title assets, 1 a level, 2 and 3 releasing a level;
	 * copied from requestedLoadType on entry.
	 */
	private static int loadingType;

	/**
	 * Current step of the loading screen; with loadingStepCount it gives the share of the bar that
	 * is filled.
	 */
	private static int loadingStep;

	private static int loadingStepCount;

	/**
	 * Load kind asked for on the next visit of screen 5; it is set to 4 when screen 5 ends and
	 * when play starts.
	 */
	private static int requestedLoadType;

	/**
	 * Screen queued once loading is done, -1 after it has been used.
	 */
	private static int screenAfterLoad;

	/**
	 * Look of the loading screen: 0 the menu backdrop with a plain bar, 1 and 3 the banner with a
	 * random hint text and a bar clipped to the progress.
	 */
	private static int loadingStyle;

	private static boolean dirty2;

	private static boolean active;

	private static boolean gameOverRequested;

	private static boolean gameWinRequested;

	/**
	 * Wrapped hint text shown on the styled loading screen.
	 */
	private static String infoText;

	/**
	 * Map size in 16-pixel tiles from level pack entry 1; the collision bitmaps hold one bit per
	 * tile of this size.
	 */
	public static int mapColumns;

	private static int mapRows;

	/**
	 * Text ids of the soft-key labels at the bottom left and right, -1 for none; hintVisible puts
	 * a black box behind them.
	 */
	private static int leftHint;

	private static int rightHint;

	private static boolean hintVisible;

	/**
	 * True while the yes/no or message overlay is up; tick then feeds input to it instead of
	 * running the screen's update.
	 */
	static boolean overlayOpen;

	/**
	 * Set when the overlay is answered; the screen's next update reads questionId and cursorRow
	 * and clears it.
	 */
	private static boolean dialogAnswered;

	/**
	 * Whether the back key answers the question overlay, with cursorRow 2.
	 */
	private static boolean canBack;

	private static String textKey;

	/**
	 * 0 for a plain message, 1 for a yes/no question.
	 */
	private static int overlayMode;

	/**
	 * Text id of the open question, -1 for a plain message.
	 */
	private static int questionId;

	/**
	 * Selected overlay row: 1 yes (top), 0 no (bottom), 2 after back.
	 */
	private static int cursorRow;

	/**
	 * Measured height of the wrapped overlay text; above 30 and above 60 the question layout moves
	 * its rows down.
	 */
	private static int overlayTextHeight;

	/**
	 * Text ids of the current list; the top bit marks a disabled row and the low 28 bits hold the
	 * id, so readers mask with 0xfffffff (written 268435455 in the list drawers).
	 */
	static int[] menuItems;

	private static int[] menuValues;

	private static int[] buttonStates;

	/**
	 * Its length, 20, sizes menuItems when loadMenuData first allocates it.
	 */
	private static int[] itemBuffer;

	/**
	 * Selected row, or -1 for none; firstVisible is the top row shown, itemCount the rows in the
	 * list and visibleRows how many fit on screen.
	 */
	static int itemIndex;

	private static int firstVisible;

	static int itemCount;

	private static int visibleRows;

	/**
	 * Purpose of the shared toggle and difficulty screens: for 10 and 13, 1 means sound; for 15, 0
	 * new game, 1 level select, 2 options; the intro also uses it as a marker.
	 */
	private static int menuContext;

	/**
	 * Full-screen menu backdrop built by reloadBanner and drawn by drawMenuBackdrop.
	 */
	private static Image backgroundImage;

	private static int bestDistance;

	private static int[][] teamStats;

	/**
	 * Text ids of the main menu rows; the ids double as the action codes screen 7 switches on.
	 */
	private static int[] mainMenuIds;

	/**
	 * One text id per level; its length, 9, is levelCount.
	 */
	private static int[] levelMenuIds;

	private static int levelCount;

	/**
	 * Pause menu text ids; 142, the objective list, is removed while every objective slot is free.
	 */
	private static int[] pauseMenuIds;

	/**
	 * On and off rows; id 15 means on.
	 */
	private static int[] toggleMenuIds;

	/**
	 * Easy, normal and hard, in the order of difficulty 0 to 2, so a row index equals the
	 * difficulty.
	 */
	private static int[] difficultyMenuIds;

	/**
	 * Options rows: sound (10), difficulty (41) and reset (48).
	 */
	private static int[] optionsMenuIds;

	/**
	 * Scratch rectangle written by adjustAnchor and by getFrameBounds calls; callers read it right
	 * after the call.
	 */
	static final int[] clipRect;

	private static int[] touchPoint;

	private static byte[] levelData;

	/**
	 * Stored in byte 14 of the settings; while set, command 142 and script hints (opcode 102) are
	 * ignored.
	 */
	static boolean inputLocked;

	/**
	 * Stored in byte 1 of the settings record.
	 */
	private static boolean musicOn;

	/**
	 * Reader over saveData with a moving position, used by readSaveByte and writeSaveByte;
	 * saveSettings and loadSettings create it.
	 */
	private static TileMap settingsReader;

	/**
	 * Script tables built by loadScript: one id and slot count per entry; the slots of all entries
	 * are numbered consecutively in entry order.
	 */
	private static int entryCount;

	private static short[] entryIds;

	private static byte[] entrySlotCounts;

	/**
	 * Total slots of all entries; slotStarts has one more element, holding the end offset of the
	 * last slot.
	 */
	private static int slotCount;

	private static short[] slotStarts;

	/**
	 * All slot blocks copied back to back without their length prefixes; slotStarts[s] is where
	 * slot s begins.
	 */
	private static byte[] scriptData;

	/**
	 * Whether a background slot is stepped by stepBackgroundSlots.
	 */
	private static boolean[] slotActive;

	/**
	 * Ticks run by each slot since initSlot; it starts at -1 so the first step makes it 0.
	 */
	private static int[] slotTicks;

	/**
	 * Slot kind from the block's first byte: 1 moves the camera between keyframes, 2 drives an
	 * actor bound by id, 3 drives the second actor table.
	 */
	private static byte[] slotTypes;

	/**
	 * Block flags: bit 1 applies the per-tick steps between keyframes, bit 2 makes a background
	 * slot start over when it ends.
	 */
	private static byte[] slotFlags;

	/**
	 * Offset of the keyframe run last.
	 */
	private static int[] slotLastKeyframe;

	/**
	 * Offset of the next keyframe to run, or -1 when the slot is done.
	 */
	private static int[] slotScriptPos;

	/**
	 * End offset of the slot's block, which is the start of the next slot.
	 */
	private static int[] slotScriptEnd;

	/**
	 * Per-tick move toward the target of the next keyframe's first command, applied between
	 * keyframes.
	 */
	private static int[] slotStepX;

	private static int[] slotStepY;

	/**
	 * Actor bound by a type 2 slot; initSlot claims it with command 22 and resetSlot releases it
	 * with command 23.
	 */
	private static Actor[] slotActors;

	/**
	 * Actor bound by a type 3 slot, used by opcodes 41 to 44 and the type 3 steps.
	 */
	private static Actor[] slotBackActors;

	/**
	 * Slot range of the running foreground sequence, set by startSequence and command 101;
	 * stepBackgroundSlots skips it.
	 */
	private static int sequenceSlotCount;

	private static int sequenceSlotStart;

	/**
	 * Result of the last seenEntryKeys search.
	 */
	private static boolean found;

	/**
	 * Keys of script entries started in this run, packed from index 0; a zero ends the used part.
	 */
	private static short[] seenEntryKeys;

	/**
	 * Set when the player skips a sequence; command 169 then shows no message and level 7 uses
	 * camera mode 9 in states 2 and 3.
	 */
	private static boolean sequenceSkipped;

	private static int scrollTarget;

	/**
	 * One bit per map tile, set where the tile blocks, plus solid zones and actors marked by
	 * buildCollisionMap.
	 */
	public static byte[] collisionBits;

	/**
	 * Set by command 159; selects camera modes 5 and 8, which frame the unit together with its
	 * target.
	 */
	public static boolean attackMode;

	/**
	 * Only the third value is read: the idle updates before the camera drifts to its resting
	 * point.
	 */
	private static int[] cameraLimits;

	/**
	 * Counters of consecutive look updates in x and y and of idle updates.
	 */
	private static int[] cameraCounters;

	static int moveMode;

	public static int moveStep;

	/**
	 * Camera corner minus focus position in fixed units, updated on every camera update so mode 3
	 * keeps the same framing.
	 */
	private static int offsetX;

	private static int offsetY;

	/**
	 * Camera speed chosen by the current mode; speedX and speedY are its split between the axes.
	 */
	private static int cameraSpeed;

	private static int speedX;

	private static int speedY;

	/**
	 * Resting camera corner from computeFallbackOffset.
	 */
	private static int restX;

	private static int restY;

	/**
	 * Camera goal in fixed units; scripts and camera modes write it and updateCamera moves
	 * cameraTarget toward it.
	 */
	private static int cameraX;

	private static int cameraY;

	/**
	 * Look direction in x and y (-1, 0 or 1) while the player's action is 129.
	 */
	private static int lookDirX;

	private static int lookDirY;

	/**
	 * Set when a sequence is skipped; the next tick-driven update in state 2 runs the whole
	 * sequence at once.
	 */
	public static boolean fastForward;

	private static int overlayX;

	private static int overlayY;

	/**
	 * Per level: whether it has a backdrop layer; only level 4 does.
	 */
	static final boolean[] levelHasBackdrop;

	/**
	 * Pack name of each level, indexed by saveSlot and opened by loadStage and restartLevel.
	 */
	private static String[] levelNames;

	private static int[] levelTileSets;

	/**
	 * Sound id of each level's music; loadStage marks that sound slot for loading and
	 * resetLevelState plays it.
	 */
	private static int[] levelMusicIds;

	private static int[] levelLayers;

	private static int overlayAlpha;

	private static int barMax;

	/**
	 * Three expected inputs of the timed scene; for type 42 actors each is 8, 10, 12 or 14, which
	 * later also pick the player's reaction, otherwise a value from 7 to 14.
	 */
	private static int[] attackPattern;

	/**
	 * Hits scored in the timed scene; three win it.
	 */
	private static int sceneHits;

	private static boolean sceneWon;

	/**
	 * Set by a missed input, which ends the scene as lost.
	 */
	private static boolean failed;

	private static int cursorX;

	private static int barMin;

	/**
	 * Actor that started the timed scene; its type decides what the outcome does.
	 */
	private static GameState sceneActor;

	static int hudTimer;

	static int hudOffset;

	/**
	 * Sheet 9, the scene panel's sheet; hudPanel and cornerIcon are the sprites drawn from it and
	 * from sheet 14.
	 */
	private static Sprite2 portrait;

	private static Sprite hudPanel;

	static Sprite cornerIcon;

	/**
	 * Scaled margin that keeps the marker arrow inside the view.
	 */
	private static int edgeMargin;

	/**
	 * Scaled distance under which markerInRange is set.
	 */
	private static int alertRange;

	/**
	 * Objective marker in fixed units; a negative value hides it.
	 */
	private static int markerX;

	private static int markerY;

	private static boolean pausedFlag2;

	private static Sprite markerArrow;

	/**
	 * Set by command 136; level restart and the level loader then restore the snapshot instead of
	 * scheduling the opening script.
	 */
	private static boolean checkpointSaved;

	/**
	 * Snapshot taken by command 136: position of the checkpoint actor and the marker, then the
	 * controlled unit, its equipment, the team slot tables, leader and flags, all put back by
	 * restoreSnapshot.
	 */
	private static int[] resumePosition;

	private static int[] resumeMarker;

	private static int resumePlayerId;

	private static int resumeEquipment;

	/**
	 * Copies of GameState.slotEnabled and slotData for 2 teams of 12 slots, with 8 values per
	 * slot.
	 */
	private static boolean[][] savedEnabled;

	private static int[][][] savedSlotData;

	/**
	 * Script entry that restoreSnapshot starts again, if above 0.
	 */
	private static int resumeEntryId;

	private static int savedLeaderId;

	private static int savedLeaderMode;

	private static boolean savedAltForm;

	private static boolean savedBackdropOn;

	private static boolean savedActiveUnit;

	private static int savedFadeState;

	private static int savedFadeLevel;

	/**
	 * Actor records of the snapshot, 20 bytes each, so 8000 bytes hold 400 records; cleared before
	 * each save.
	 */
	private static byte[] saveBuffer;

	/**
	 * Blinking cursor on sheet 14 for dialog buttons and the close prompt, created once by
	 * measureBox.
	 */
	private static Sprite cursorIcon;

	private static Sprite2 textFont;

	private static Sprite2 titleFont;

	private static int dialogX;

	/**
	 * Palette of the dialog title: 0 by default, 5 for a new objective and 4 for a finished one.
	 */
	private static int titlePalette;

	/**
	 * Colour of the dialog panel, passed to drawPanel.
	 */
	private static int bgColor;

	/**
	 * Dialog style bits: 8 paints the panel behind the box, 0x10000 clears keys and ends the input
	 * frame while the box is up; 65544 sets both.
	 */
	private static int boxStyle;

	/**
	 * Highlighted button of a yes/no dialog, 0 or 1.
	 */
	private static int selectedButton;

	/**
	 * Kind of dialog, -1 for none; 1 adds two buttons under the text and slides open in height.
	 */
	private static int dialogType;

	private static String dialogTitle;

	private static String dialogText;

	private static int dialogWidth;

	private static int dialogHeight;

	private static int textX;

	private static int textY;

	private static int textLines;

	private static int textLine;

	private static int textScroll;

	/**
	 * Wrapped line info for the dialog text and title; entry 0 is the line count, and 250 entries
	 * are kept.
	 */
	private static short[] textLineInfo;

	private static short[] titleLineInfo;

	/**
	 * Height of one dialog text line in pixels, leading included.
	 */
	private static int lineHeight;

	/**
	 * Portrait drawn beside the dialog text, or null.
	 */
	private static Sprite iconFrame;

	/**
	 * 0 puts the portrait on the left, any other value on the right, mirrored.
	 */
	private static int iconSide;

	private static int iconOffsetX;

	private static int iconOffset;

	/**
	 * Width left for text: box width minus 20, and minus 32 more with a portrait.
	 */
	private static int textAreaWidth;

	/**
	 * Anchor of the dialog text: 20 by default, 17 for objective notices.
	 */
	private static int textAnchor;

	/**
	 * Key that closes the dialog: a positive value means key 6 plus the value, or any key for 100;
	 * zero or less makes the dialog timed by closeTimer; 5, the default, also shows the cursor
	 * icon at the box corner.
	 */
	private static int closeKey;

	/**
	 * Updates left before a timed dialog closes; -1 keeps it open.
	 */
	private static int closeTimer;

	private static boolean allowAltKey;

	private static boolean typing;

	/**
	 * Typewriter state: ticks since the reveal began, the speed (16 shows one character per tick)
	 * and the characters shown, -1 for all.
	 */
	private static int typeTicks;

	private static int typeSpeed;

	private static int visibleChars;

	/**
	 * Dialog slide: 0 grows the height, 1 the width, -1 settled.
	 */
	private static int dialogState;

	/**
	 * Current slid height and its step per update; slideWidth and its step work the same way for
	 * width.
	 */
	private static int slideHeight;

	private static int slideHeightStep;

	private static int slideWidth;

	private static int slideWidthStep;

	/**
	 * Up to four 32x32 tiles of one colour each: [i][1] is the colour, [i][0] a use countdown.
	 */
	private static int[][] imageCache;

	private static Image[] imageCacheImages;

	private static int imageCacheIndex;

	/**
	 * Per-slot sound request bits: 1 or 4 asks for loading, 2 or 8 for unloading; 0 means nothing
	 * pending.
	 */
	private static byte[] soundSlotState;

	/**
	 * Sound switch; every play, stop and pause call is skipped while it is false.
	 */
	static boolean soundOn;

	private static boolean vibrationOn;

	/**
	 * Set while the level reloads and by command 169; it blocks the sequence skip and hides the
	 * pause list.
	 */
	private static boolean blockInput;

	/**
	 * Message text set by command 169.
	 */
	private static String message;

	/**
	 * Punctuation marks before which encodeSpaces replaces a space.
	 */
	private static char[] separatorChars;

	/**
	 * Text ids of the six score rows.
	 */
	private static int[] labelIds;

	/**
	 * Six rows of [shown value, points] built by computeScores; row 5 holds only the total.
	 */
	private static int[][] scoreTable;

	/**
	 * Restarts in this level; each costs 100 points on the score screen.
	 */
	private static int retryCount;

	/**
	 * Score counter for result row 1, saved with the checkpoint; baseBonus is the counter for row
	 * 0.
	 */
	static int baseScore;

	/**
	 * Milliseconds played in the level, turned into seconds by computeScores.
	 */
	private static long elapsedTime;

	static int baseBonus;

	private static int flagIndex;

	/**
	 * baseScore and baseBonus at the checkpoint.
	 */
	private static int[] savedOrigin;

	/**
	 * Switches set from the debug option screen (state 14).
	 */
	public static boolean invincible;

	public static boolean invisible;

	public static boolean ghostMode;

	private static boolean showPhysicsMap;

	private static boolean showCollisionMap;

	private static boolean showDinoCollisionMap;

	private static boolean showActorInfo;

	private static boolean flagAF2;

	private static boolean flagAG2;

	private static boolean drawFps;

	private static boolean showTimeExpense;

	private static boolean debugMenuEnabled;

	private static int[][] dataRows;

	// Debug menu option labels
	private static String[] optionNames;

	/**
	 * One 0/1 value per debug option, copied from the switches by saveFlags.
	 */
	private static int[] debugOptionValues;

	/**
	 * Debug option row selected.
	 */
	private static int selectedOption;

	/**
	 * Start time of the held secret button on the main menu.
	 */
	private static long pressStart;

	private static boolean isPressing;

	private static long holdTime;

	// Profiling section labels
	private static String[] statNames;

	/**
	 * Milliseconds spent per profiling section, and the highest values seen in frameDeltas.
	 */
	private static long[] frameTimes;

	private static long[] frameDeltas;

	/**
	 * Time of the last addTiming mark.
	 */
	private static long lastFrameTime;

	private static long accumulatedTime;

	/**
	 * Whether this frame's timings are collected; drawTimings sets it on every tenth frame.
	 */
	private static boolean sampleFrame;

	/**
	 * Set when the pause menu opens the sound toggle, so the next pause entry leaves the global
	 * sprite state alone.
	 */
	private static boolean fromSound;

	/**
	 * Help pages as pairs of text ids, title then body.
	 */
	private static int[][] helpPages;

	private static int[] rowCounts;

	private static int[] colCounts;

	private static int[] attackDelays;

	private static int[][] difficultyRanges;

	/**
	 * Text of the help page or the scrolling credits, with its wrapped line info.
	 */
	static String currentText;

	private static short[] currentTextLines;

	/**
	 * Pixels per credits line, the current y of the first line, and progressSpeed is the scroll
	 * step per frame (negative moves up).
	 */
	private static int scrollLineHeight;

	private static int scrollTextY;

	static int progressSpeed;

	private static boolean adsEnabled;

	/**
	 * Set when screen 28 starts and cleared once its soft keys are set.
	 */
	private static boolean started;

	/**
	 * Ten objective slots of [text id, status]: 0 free, 1 open, 2 done; saved and restored with
	 * the checkpoint.
	 */
	private static int[][] objectiveSlots;

	private static int[][] savedObjectiveSlots;

	private static int defaultTint;

	/**
	 * Capacities of the two sprite cache pools.
	 */
	private static int[] poolCapacities;

	/**
	 * Latched once the screen is taller than 200 pixels; tick then shows the portrait notice
	 * instead of the game.
	 */
	private boolean portraitMode = false;

	private static long startTime;

	/**
	 * Time of the last normal tick; a gap over 3 s sends hideNotify and showNotify.
	 */
	private static long lastSoftTime;

	/**
	 * Y of the virtual pad centre, read by getInputDirection and paintHud.
	 */
	private static int padCenterY;

	/**
	 * HUD button made to blink: 0 action, 4 context, 8 special, -1 none.
	 */
	private static int hintButton;

	/**
	 * Event that selects hintButton; a negative value resets the blink.
	 */
	static int eventCode;

	private static int blinkTicks;

	private static boolean canSelect;

	private static boolean blinkOn;

	static {
		int[] zeroes = {0, 0, 0, 0, 0, 0, 0, 0, 0};
		levelEntered = false;
		remoteControl = false;
		fadeMode = -1;
		fadeTicks = 0;
		fadeLength = 0;
		int[][] colorPairs = {{8713708, 5480088}, {16719904, 14684176}};
		tutorialMap = null;
		leftHint = -1;
		rightHint = -1;
		hintVisible = false;
		overlayOpen = false;
		dialogAnswered = false;
		buttonStates = new int[8];
		itemBuffer = new int[20];
		backgroundImage = null;
		bestDistance = 9999;
		teamStats = new int[2][4];
		mainMenuIds = new int[]{55, 167, 27, 26, 29, 33, 34, 36, 39};
		// levelCount is the number of level rows, 9, and bounds nextStage and the unlocked count.
		levelCount = (levelMenuIds = new int[]{154, 155, 156, 157, 158, 159, 160, 161, 162}).length;
		pauseMenuIds = new int[]{56, 142, 10, 34, 57, 25, 39};
		toggleMenuIds = new int[]{15, 16};
		difficultyMenuIds = new int[]{42, 43, 44};
		int[] extraIds = {6, 7};
		optionsMenuIds = new int[]{10, 41, 48};
		clipRect = new int[4];
		touchPoint = new int[2];
		int[] textColors = {16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
		seenEntryKeys = new short[128];
		collisionBits = null;
		cameraLimits = new int[]{4, 4, 16};
		cameraCounters = new int[3];
		moveMode = 0;
		moveStep = -1;
		offsetX = 0;
		offsetY = 0;
		cameraSpeed = 0;
		restX = 0;
		restY = 0;
		cameraX = 0;
		cameraY = 0;
		lookDirX = 0;
		lookDirY = 0;
		// Scaled distances that computeFallbackOffset subtracts from the focus position to place
		// the resting view corner for each facing.
		leadRight = 1 * GameCanvas.scale(Math.abs(180));
		leadLeft = 1 * GameCanvas.scale(Math.abs(220));
		leadDown = 1 * GameCanvas.scale(Math.abs(105));
		leadUp = 1 * GameCanvas.scale(Math.abs(135));
		fastForward = false;
		levelHasBackdrop = new boolean[]{false, false, false, false, true, false, false, false, false};
		boolean[] optionalLayers = {false, true, false, false, false, false, false, true, false};
		boolean[] firstLayerOnly = {true, false, false, false, false, false, false, false, false};
		levelNames = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
		levelTileSets = new int[]{0, 0, 0, 0, 2, 1, 2, 1, 0};
		levelMusicIds = new int[]{3, 4, 2, 4, 0, 2, 0, 4, 3};
		levelLayers = new int[]{1, 1, 2, 2, 1, 1, 1, 1, 1};
		barMax = 48;
		successTarget = -1;
		failureTarget = -1;
		edgeMargin = 1 * GameCanvas.scale(Math.abs(40));
		alertRange = 1 * GameCanvas.scale(Math.abs(50));
		markerX = -1;
		markerY = -1;
		markerArrow = null;
		checkpointSaved = false;
		resumePosition = new int[2];
		resumeMarker = new int[2];
		resumePlayerId = -1;
		savedEnabled = new boolean[2][12];
		savedSlotData = new int[2][12][8];
		saveBuffer = new byte[8000];
		bgColor = -16777216;
		boxStyle = 65544;
		dialogType = -1;
		textLineInfo = new short[250];
		titleLineInfo = new short[250];
		typing = true;
		imageCacheIndex = -1;
		vibrationOn = true;
		separatorChars = new char[]{'.', '!', '?', ',', ':'};
		labelIds = new int[]{146, 147, 149, 148, 150, 151};
		savedOrigin = new int[2];
		debugMenuEnabled = false;
		dataRows = new int[][]{{16, 7, 15, 13, 9}};
		debugOptionValues = new int[(optionNames = new String[]{"Invisible", "Invincible", "Ghost Mode", "Show Phy Map", "Show Coll Map",
				"Show Dino Coll Map", "Show Actor Info", "Game Over", "Game Win", "DrawFPS", "Time Expense",
				"Time Reset"}).length];
		selectedOption = 0;
		pressStart = 0L;
		isPressing = false;
		holdTime = 0L;
		statNames = new String[]{"P_BG: ", "P_OBJECTS: ", "P_SFX: ", "P_OTHER: ", "U_CAMERA: ", "U_AI: ", "U_LIST: ",
				"U_SOUND: "};
		frameTimes = new long[8];
		frameDeltas = new long[8];
		fromSound = false;
		helpPages = new int[][]{{62, 63}, {64, 65}, {66, 67}, {68, 69}, {70, 71}, {72, 73}};
		started = false;
		defaultTint = 1;
		poolCapacities = new int[]{100, 400};
		startTime = 0L;
		lastSoftTime = 0L;
		// Pad centre 58 pixels under the pad's top edge.
		padCenterY = Settings.padTopY + 58;
		eventCode = -1;
		blinkTicks = 0;
		canSelect = false;
		blinkOn = true;
	}

	// Queues the next screen and requests a refresh
	private static void queueScreen(int screen) {
		// Only stored here; tick runs the old screen's phase 3 and switches after the current
		// frame is drawn, so a later call in the same frame replaces an earlier one.
		queuedScreen = screen;
		screenSwitchPending = true;
		if (screen == 7) {
			specialScreenPending = true;
			specialScreenQueued = true;
		}
		GameCanvas.refresh();
	}

	// ---- from GameScreen.2.java ----
	private static boolean openedFromTitle;


	private static boolean levelFinished;

	public static boolean forceRefresh;

	private static boolean stateFlag;





	private static Sprite2[] extraSprites;


	private static String confirmText;


	private static boolean hasLoaded = false;



	private static int storedCount;

	private static int storedIndex;

	private static boolean skipFrame = false;

	public static int selectionResult = 0;



	private static int storedX;

	private static int storedY;

	private static int storedMode;








	public static int screenParam;

	private static int auxCounter;


	private static boolean needsLayout;

	private static boolean redrawPause;


	private static int levelRow;





	private static boolean menuDirty;

	private static int auxIndex;

	private static int spareCount;

	private static int spareIndex;



	private static boolean aimLocked;







	private static boolean pendingRedraw;









	private static boolean loadPending;

	private static boolean loadComplete;

	private static boolean showIntroPanel;

	private static boolean fullRedraw;





	private static int[] savedSelections;







	private static int lastPulse;

	private static int[][] valueTable;








	static byte[] saveData;

	private static boolean quickStart;

	private static int animTimer2;




	private static String titleText;

	private static int bossState;




	private static boolean blockPause;

	private static int completedStage;







	private static int[] extraValues;







	private static int[] damageDealtPct;

	private static int[] damageTakenPct;





	private static boolean endingCredits;




	/**
	 * Runs one phase of the current screen: 0 enters it, 1 updates it, 2 paints it, 3 leaves it.
	 */
	private void handleScreen(int phase) {
		// buttonMode holds the current screen number; each case handles only the phases it needs
		// and returns.
		switch (buttonMode) {
			case 1:
				{
					if (phase == 0) {
						// The settings record is read first so difficulty, saveSlot and the
						// unlocked count are set before any menu uses them.
						loadSettings();
						GameCanvas.openTextPack("/1", 0, 1);
						// 37 sound slots, the range findNextSlot scans and loadStage steps 11 to
						// 47 cover.
						soundSlotState = new byte[37];
						Sprite2.init(2);
						// Two sprite cache pools, given the capacities 100 and 400 from
						// poolCapacities.
						for (int i = 0; i < 2; i++) {
							Sprite2.setSrcPos(i, poolCapacities[i]);
						}
						GameCanvas.loadTextTable("UTF-8");
						icons = new Image[3];
						sprites = new Sprite2[16];
						fonts = new Sprite2[2];
						gameOver = false;
						enabled = "1".equals(GameCanvas.midlet.getAppProperty("HAS-BLOOD"));
					}
					if (phase == 1) {
						// The boot screen passes to the intro on its first update.
						queueScreen(2);
					}
					return;
				}
			case 2:
				{
					if (phase == 0) {
						openPack("/4");
						// Both intro sheets are loaded with now set, so all their modules are
						// recorded in pool 0 for the first draw.
						sprites[1] = loadSprite(1, true);
						sprites[2] = loadSprite(2, true);
						openedPack = null;
						GameCanvas.closeResource();
						try {
							String musicPath = "/2";
							GameCanvas.playTrack("/2", 1, 0);
						} catch (Exception ex) {
							// the intro continues without sound
						}
						openPack("/3");
						loadFonts();
						openedPack = null;
						GameCanvas.closeResource();
						splashSprite = new Sprite(sprites[1], 0, 0);
						splashSprite.setAnimation(0, -1);
						splashSprite.setPosition(200, 94);
						menuContext = 0;
						// clock is reset here and grows by frameTime each tick, so the times below
						// are milliseconds since the intro started.
						clock = 0;
					}
					// After 9450 ms the loading screen is queued in plain style with load type 0
					// (title assets), leading on to screen 4.
					if (phase == 1 && clock > 9450) {
						screenAfterLoad = 4;
						loadingStyle = 0;
						requestedLoadType = 0;
						queueScreen(5);
					}
					if (phase == 2) {
						// The first 5050 ms show the first intro sprite on black; after that the
						// second one.
						if (clock < 5050) {
							GameCanvas.setColor(0);
							GameCanvas.fillRect(0, 0, 400, 188);
							splashSprite.update(GameCanvas.frameTime);
							splashSprite.paint();
						} else if (clock >= 5050) {
							GameCanvas.setColor(-16777216);
							GameCanvas.fillRect(0, 0, 400, 188);
							// menuContext 66 marks that the second intro sprite is already built, so
							// it is created only once.
							if (menuContext != 66) {
								menuContext = 66;
								splashSprite = new Sprite(sprites[2], 0, 0);
								splashSprite.setAnimation(0, -1);
								splashSprite.setPosition(200, 94);
							}
							splashSprite.update(GameCanvas.frameTime);
							splashSprite.paint();
						}
					}
					if (phase == 3) {
						splashSprite = null;
						sprites[1] = null;
						sprites[2] = null;
					}
					return;
				}
			case 4:
				{
					if (phase == 0) {
						setHints(-1, -1, false);
						// Arriving from the loading screen (5) or screen 17, the sound question 9
						// opens with row 0, no, selected and no back answer.
						if (previousScreen == 5 || previousScreen == 17) {
							showQuestion(9, 0, false);
						}
						Input.check(6);
					}
					if (phase == 1) {
						if (dialogAnswered) {
							dialogAnswered = false;
							if (questionId == 9) {
								// Row 1 is yes: sound is switched on and the menu music starts;
								// any other answer switches sound off.
								setSoundEnabled(cursorRow == 1);
								if (soundOn) {
									playSoundEvent(0, 5, true);
								}
							}
						} else if (isActionPressed(4) || Input.isClicked(Keys.screen)) {
							savedSelections[0] = 0;
							queueScreen(7);
						}
						GameCanvas.requestRepaint();
						Input.endFrame();
					}
					if (phase == 2) {
						drawMenuBackdrop(GameCanvas.graphics);
						sprites[12].drawFrame(GameCanvas.graphics, 6, 200, 30, 0);
						if (!hasPendingText()) {
							drawBlinkingText(153);
						}
					}
					return;
				}
			case 5:
				{
					if (phase == 0) {
						// Leaving a menu (7, 8 or 15) for the loader drops sheet 0.
						if (previousScreen == 7 || previousScreen == 8 || previousScreen == 15) {
							sprites[0] = null;
						}
						if (nextStage != -1) {
							// A pending level is applied here so loadStage opens the right pack.
							setMode(nextStage);
							nextStage = -1;
						}
						setHints(-1, -1, false);
						int loadType = requestedLoadType;
						loadComplete = false;
						loadPending = true;
						loadingStep = 0;
						loadingType = loadType;
						boolean titleMenu;
						// Steps per load type: 27 for the title, 56 for a level, 5 for a release;
						// openedFromTitle later decides whether help returns to the main menu or
						// the pause menu.
						switch (loadType) {
							case 0:
								loadingStepCount = 27;
								titleMenu = true;
								openedFromTitle = titleMenu;
								break;
							case 1:
								GameState.loadedCount = 0;
								loadingStepCount = 56;
								titleMenu = false;
								openedFromTitle = titleMenu;
								break;
							case 2:
								loadingStepCount = 5;
								// A release counts as title-bound only when the next screen is 7
								// or 8.
								if (screenAfterLoad != 8 && screenAfterLoad != 7) {
									titleMenu = false;
									openedFromTitle = titleMenu;
									break;
								}
								titleMenu = true;
								openedFromTitle = titleMenu;
								break;
							default:
								break;
						}
						showIntroPanel = true;
						// showIntroPanel and fullRedraw let the paint phase draw the loading panel
						// and its background.
						fullRedraw = true;
						resetSelection();
						// Music stops and initLayouts rebuilds the recorded cache modules before
						// the new sheets arrive.
						stopSound(0);
						initLayouts();
						openPack("/4");
						// Sheet 4 holds the loading bar frames and the banner animation.
						sprites[4] = loadSprite(4, true);
						bannerSprite = new Sprite(sprites[4], 0, 0);
						bannerSprite.setAnimation(0, -1);
						openedPack = null;
						GameCanvas.closeResource();
						// loadingStyle 1 and 3 show a random hint string from ids 115 to 120,
						// wrapped to 380 pixels.
						if (loadingStyle == 0) {
							loadMenuData();
						} else if (loadingStyle == 1) {
							int textId = GameCanvas.random(115, 120);
							infoText = fonts[1].wrapText(getString(textId), 380);
						} else if (loadingStyle == 3) {
							int textId = GameCanvas.random(115, 120);
							infoText = fonts[1].wrapText(getString(textId), 380);
						}
						Input.clearButtons();
						Input.reset();
					}
					if (phase == 3) {
						// On leaving, the next load defaults to style 3 and type 4; music stops
						// unless play (18) follows.
						loadingStyle = 3;
						requestedLoadType = 4;
						if (queuedScreen != 18 && GameCanvas.hasTrack()) {
							GameCanvas.stopTrack();
							GameCanvas.resetSound();
						}
						bannerSprite = null;
						sprites[4] = null;
					}
					if (phase == 1) {
						// Title load: each case runs on its own frame, and steps with no case (0,
						// 14, 15, 18, 19, 24 and 25) pass without work.
						if (loadingType == 0) {
							// the title screen is loaded one step per frame
							switch (loadingStep) {
								case 1:
									openPack("/3");
									break;
								case 2:
									loadFonts();
									break;
								case 3:
									openedPack = null;
									GameCanvas.closeResource();
									break;
								case 4:
									initTiles();
									break;
								case 5:
									loadMenuData();
									break;
								case 6:
									{
										// The device variant picks text 29, 30 or 31 for the badge
										// label; other variants skip the badge.
										int variant = Device.getVariant();
										int textId = -1;
										if (variant == 0) {
											textId = 29;
										} else if (variant == 1) {
											textId = 30;
										} else if (variant == 2) {
											textId = 31;
										}
										if (textId > 0) {
											openPack("/5");
											fonts[0].cacheText(getString(textId).toUpperCase());
											// The badge image is entry 1 or 0 of /5, chosen by
											// whether Sprite2.getCapacity() is above 78.
											byte[] data = GameCanvas.readResource(Sprite2.getCapacity() > 78 ? 1 : 0);
											icons[0] = Image.createImage(data, 0, data.length);
											// The backdrop is rebuilt so it contains the new
											// badge.
											reloadBanner();
										}
										break;
									}
								case 7:
									openPack("/4");
									break;
								case 8:
									sprites[14] = loadSprite(14, true);
									Input.setCurrentButtonSprite(sprites[14]);
									sprites[3] = loadSprite(3, false);
									break;
								case 9:
									sprites[9] = loadSprite(9, false);
									// Sheets 9 and 13 go to pool 1 and sheet 12 to pool 0, one
									// palette each, so their modules are rebuilt after the next
									// loading screen.
									applySpriteOp(sprites[9], 1, 1, -1, -1);
									break;
								case 10:
									sprites[5] = loadSprite(5, false);
									break;
								case 11:
									sprites[12] = loadSprite(12, false);
									applySpriteOp(sprites[12], 0, 1, -1, -1);
									break;
								case 12:
									sprites[6] = loadSprite(6, false);
									break;
								case 13:
									sprites[13] = loadSprite(13, false);
									applySpriteOp(sprites[13], 1, 1, -1, -1);
									focusHud = new Sprite(sprites[13], 0, 0);
									GameState.prepare();
									break;
								case 16:
									sprites[7] = loadSprite(7, false);
									break;
								case 17:
									sprites[8] = loadSprite(8, false);
									break;
								case 20:
									reloadBanner();
									break;
								case 21:
									ensureCoreSprites();
									break;
								case 22:
									cursor = new Sprite(sprites[13], 0, 0);
									cursor.setAnimation(1, 1);
									// Setting loadingStep to 23 here means the following increment
									// moves it to 24, skipping step 23 entirely.
									loadingStep = 23;
									break;
								case 26:
									tutorialMap = new int[24];
									tutorialMap[0] = 0;
									tutorialMap[1] = 21;
									tutorialMap[2] = 32;
									tutorialMap[3] = 23;
									tutorialMap[4] = 24;
									tutorialMap[5] = 25;
									tutorialMap[6] = 0;
									tutorialMap[7] = 0;
									tutorialMap[8] = 21;
									tutorialMap[9] = 0;
									tutorialMap[10] = 23;
									tutorialMap[11] = 25;
									tutorialMap[12] = 24;
									tutorialMap[13] = 0;
									tutorialMap[14] = 32;
									tutorialMap[15] = 0;
									tutorialMap[16] = 0;
									tutorialMap[17] = 0;
									tutorialMap[18] = 25;
									tutorialMap[19] = 26;
									break;
								default:
									break;
							}
						} else if (loadingType == 1) {
							// Level load: loadStage runs the step number as is, 0 to 55.
							loadStage(loadingStep);
						} else if (loadingType == 2 || loadingType == 3) {
							int step = loadingStep;
							// Leaving for screen 7 or 8, or with screenAfterLoad 28, reloads menu data
							// and core sprites after everything else has been released.
							int reloadMenu = screenAfterLoad != 7 && screenAfterLoad != 8 ? 0 : 1;
							if (screenAfterLoad == 28) {
								reloadMenu = 1;
							}
							switch (step) {
								case 0:
									// Step 0 drops the difficulty tables and tears the level down;
									// the following frames drop menus and sheets, then rebuild the
									// menu side when a menu comes next.
									attackDelays = null;
									damageDealtPct = null;
									damageTakenPct = null;
									difficultyRanges = null;
									releaseLevel();
									break;
								case 1:
									releaseMenus();
									break;
								case 2:
									releaseSprites();
									if (reloadMenu != 0) {
										loadMenuData();
									}
									break;
								case 3:
									if (reloadMenu != 0) {
										hasLoaded = true;
										gameOver = false;
									}
									break;
								case 4:
									if (reloadMenu != 0) {
										ensureCoreSprites();
									}
									break;
								default:
									break;
							}
						}
						// loadingStep advances once per frame until it reaches loadingStepCount; with
						// loadingStepCount 27 the title screen needs 27 updates before loadComplete
						// turns true.
						if (!loadComplete && ++loadingStep >= loadingStepCount) {
							loadComplete = true;
							// A level loaded while a checkpoint is kept is put back to the
							// snapshot, and its collision bits are rebuilt to match the restored
							// actors.
							if (loadingType == 1 && checkpointSaved) {
								restoreSnapshot();
								buildCollisionMap();
							}
							System.gc();
						}
						if (loadComplete) {
							// With loadingStyle other than 0, the finished loading screen waits on a
							// key or screen release before moving on to screenAfterLoad.
							if (loadPending && loadComplete) {
								if (loadingStyle != 0 && !GameCanvas.isKeyDown(11) && !GameCanvas.isKeyDown(5)
										&& !Input.isReleased(Keys.screen)) {
									if (screenAfterLoad == 18) {
										// When the next screen is 18, pauseBlockTicks is set to 10,
										// which holds back the pause check there for ten frames.
										pauseBlockTicks = 10;
									} else {
										pauseBlockTicks = 0;
									}
									GameCanvas.requestRepaint();
								} else {
									// Moving on clears loadPending, so the next screen is queued
									// only once.
									queueScreen(screenAfterLoad);
									loadPending = false;
									screenAfterLoad = -1;
									GameCanvas.requestRepaint();
								}
							} else {
								GameCanvas.requestRepaint();
							}
						}
						Input.endFrame();
					}
					if (phase == 2 && showIntroPanel) {
						GameCanvas.setClip(0, 0, 400, 188);
						// Plain style draws the menu backdrop; the other styles draw a solid fill,
						// a floor frame, the banner and the hint text panel.
						if (loadingStyle == 0) {
							drawMenuBackdrop(GameCanvas.graphics);
						} else {
							if (fullRedraw) {
								GameCanvas.setColor(3104555);
								GameCanvas.fillRect(0, 0, 400, 188);
							}
							sprites[4].drawFrameOffset(GameCanvas.graphics, 14, 200, 138, 0, 0, 0);
							bannerSprite.setPosition(200, 4);
							bannerSprite.update(GameCanvas.frameTime);
							bannerSprite.paint();
							drawPanel(GameCanvas.graphics, 0, 63, 400, 62, 0, -1811939328);
							drawLabel(1, 0, infoText, 200, 94, 3);
							if (loadComplete) {
								// When loading is done a blinking prompt asks for the key that
								// moves on.
								drawBlinkingText(168);
							}
						}
						if (showIntroPanel && !loadComplete) {
							if (loadingStyle != 0) {
								// the filled bar is drawn clipped to the loading progress
								sprites[4].drawFrameOffset(GameCanvas.graphics, 1, 200, 168, 0, 0, 0);
								// The clip right edge starts at the left edge of the centred bar
								// frame and grows with loadingStep/loadingStepCount; for a 200 pixel
								// frame at step 9 of 27 it is 100 + 66 = 166.
								GameCanvas.setClip(0, 0, (400 - sprites[4].getFrameWidth(1) >> 1)
										+ sprites[4].getFrameWidth(1) * loadingStep / loadingStepCount, 188);
								sprites[4].drawFrameOffset(GameCanvas.graphics, 2, 200, 168, 0, 0, 0);
								GameCanvas.setClip(0, 0, 400, 188);
								// This break leaves the outer switch, so the plain rectangle bar
								// below is drawn only when loadingStyle is 0.
								break;
							}
							GameCanvas.setColor(16777215);
							GameCanvas.drawRect(100, 168, 200, 5);
							int barWidth;
							// barWidth is clamped at 200 because loadingStep can exceed loadingStepCount
							// by one on the final frame; at step 27 of 27 the bar is full.
							if ((barWidth = 200 * loadingStep / loadingStepCount) > 200) {
								barWidth = 200;
							}
							// The fill starts one pixel inside the frame: at step 9 of 27 barWidth
							// is 66 and 64 pixels are filled.
							GameCanvas.setColor(16711680);
							GameCanvas.fillRect(101, 169, barWidth - 2, 4);
						}
					}
					return;
				}
			case 7:
				{
					if (phase == 0) {
						// A run started from the main menu never resumes an old checkpoint.
						checkpointSaved = false;
						setHints(-1, -1, false);
						setItemList(0, mainMenuIds, 3);
						labelScroll = 0;
						// Without a saved level (saveSlot -1) the continue row 55 is removed,
						// otherwise the quick-start row 167.
						removeItem(saveSlot < 0 ? 55 : 167, true);
						int variant;
						// Variant -1 has no row 29; variants 1 and 2 show text 30 or 31 in its
						// place.
						if ((variant = Device.getVariant()) != 0) {
							if (variant == -1) {
								removeItem(29, true);
							} else if (variant == 1) {
								replaceMarkedItem(29, 30);
							} else if (variant == 2) {
								replaceMarkedItem(29, 31);
							}
						}
						hasLoaded = true;
						// The menu music starts on entry except when coming back from the credits
						// (20) or help (14).
						if (previousScreen == 20 || previousScreen == 14) {
							hasLoaded = false;
						}
						if (hasLoaded) {
							playSoundEvent(0, 5, true);
							hasLoaded = false;
						}
						GameCanvas.requestRepaint();
						Input.clearButtons();
						// Touch areas for three rows starting at y 20, 50 pixels apart.
						Input.addMenuButtons(Keys.mainMenu, 20, 50, 3);
						Input.check(6);
					}
					if (phase == 3) {
						savedSelections[0] = itemIndex;
					}
					if (phase == 1) {
						if (dialogAnswered) {
							dialogAnswered = false;
							if (cursorRow == 1) {
								switch (questionId) {
									case 20:
										GameCanvas.quit();
										break;
									// Question 23 answered yes: settings are reset but the
									// difficulty kept, and the difficulty screen opens for a new
									// game (menuContext 0) on row 1.
									case 23:
										resetSettings(false);
										savedSelections[6] = 1;
										menuContext = 0;
										queueScreen(15);
										break;
									default:
										break;
								}
							}
						} else {
							// holding the secret button for three seconds toggles the cheat
							if (Input.check(Keys.secret) && !isPressing) {
								isPressing = true;
								pressStart = System.currentTimeMillis();
							}
							if (Input.isReleased(Keys.secret) && isPressing) {
								holdTime = System.currentTimeMillis() - pressStart;
								isPressing = false;
							}
							if (holdTime > 3000L) {
								debugMenuEnabled = !debugMenuEnabled;
								pressStart = 0L;
								holdTime = 0L;
							} else if (debugMenuEnabled) {
								// While the debug menu is on, each frame copies the switches into
								// the option values and sets the unlocked count, saveData[8], to
								// every level.
								saveFlags();
								saveData[8] = (byte) levelCount;
							}
							updateItemList();
							// A row is chosen by a confirm action, or by releasing a touch on the
							// selected row when that row is not disabled.
							if (isActionPressed(5) || isActionPressed(4) || Input.isReleased(itemIndex - firstVisible)
									&& (menuItems[itemIndex] & 0x80000000) != Integer.MIN_VALUE) {
								playClick(22);
								// The low 28 bits are the text id, which is also the action taken.
								switch (menuItems[itemIndex] & 0xfffffff) {
									case 26:
										// Play with difficulty -1 asks for a difficulty first
										// (context 1), then opens the level list.
										if (difficulty == -1) {
											savedSelections[6] = 1;
											menuContext = 1;
											queueScreen(15);
											break;
										}
										savedSelections[5] = 0;
										queueScreen(8);
										break;
									case 27:
										// New game: with no save the difficulty screen opens
										// directly; otherwise question 23 asks before the save is
										// replaced.
										if (saveSlot == -1) {
											savedSelections[6] = 1;
											menuContext = 0;
											queueScreen(15);
											break;
										}
										showQuestion(23, 0, true);
										break;
									case 29:
									case 30:
									case 31:
									case 172:
										// Rows 29 to 31 and 172 open the device screen 28 after
										// stopping sound.
										stopAllSounds();
										stopSound(0);
										queueScreen(28);
										break;
									case 33:
										savedSelections[1] = 0;
										queueScreen(9);
										break;
									case 34:
										queueScreen(14);
										break;
									case 36:
										queueScreen(20);
										break;
									case 39:
										showQuestion(20, 0, true);
										break;
									case 55:
										// Continue: enter the saved level through the loader.
										setMode(saveSlot);
										startRun();
										break;
									case 167:
										// Quick start plays level 0 on normal difficulty.
										difficulty = 1;
										quickStart = true;
										resetGame();
										break;
									default:
										break;
								}
							}
						}
						Input.endFrame();
						GameCanvas.requestRepaint();
					}
					if (phase == 2) {
						drawMenuBackdrop(GameCanvas.graphics);
						sprites[12].drawFrame(GameCanvas.graphics, 6, 200, 30, 0);
						if (!hasPendingText()) {
							fonts[0].setPalette(0);
							fonts[0].drawString(GameCanvas.graphics, getString(24), 200, -14, 3);
							sprites[12].drawFrame(GameCanvas.graphics, 0, 200, 40, 0);
							drawSelectionList(GameCanvas.graphics, 91);
						}
					}
					return;
				}
			case 8:
				{
					if (phase == 0) {
						setHints(-1, 2, false);
						lastPulse = -999;
						if (difficulty == -1) {
							difficulty++;
						}
						// The level row remembered in savedSelections[5].
						levelRow = savedSelections[5];
						itemCount = levelCount;
						setItemList(5, levelMenuIds, 3);
						// levels that are not unlocked yet are taken out of the list
						for (int level = saveData[8]; level < levelCount; level++) {
							byte unlocked = saveData[8];
							byte removeAt = unlocked;
							int found = 0;
							for (int slot = 0; slot < itemCount; slot++) {
								if (slot == removeAt) {
									menuItems[slot] |= 0x80000000;
									found = 1;
								}
								if (found != 0) {
									menuItems[slot] = menuItems[slot + 1];
								}
							}
							if (found != 0) {
								itemCount--;
								if (itemIndex > itemCount) {
									itemIndex = 0;
								}
								if (itemIndex > visibleRows - 1) {
									firstVisible = itemIndex - (visibleRows - 1);
								}
							}
						}
						// With a single row none is highlighted; updateItemList selects it on
						// confirm.
						if (itemCount == 1) {
							itemIndex = -1;
						}
						Input.clearButtons();
						// Touch rows are centred on y 91: for three rows the first starts at 16.
						int top = 91 - 50 * GameCanvas.min(itemCount, 3) / 2;
						Input.addMenuButtons(Keys.levelMenu, top, 50, GameCanvas.min(itemCount, 3));
					}
					if (phase == 3) {
						savedSelections[5] = levelRow;
					}
					if (phase == 1) {
						int previous = levelRow;
						updateItemList();
						levelRow = itemIndex;
						if (!isActionPressed(5) && !isActionPressed(4) && !Input.isReleased(itemIndex - firstVisible)) {
							if (isActionPressed(6) || Input.isClicked(Keys.back)) {
								playClick(22);
								queueScreen(previousScreen);
							}
						} else {
							playClick(22);
							// The row number is the level number, since only the first levels are
							// listed.
							setMode(itemIndex);
							nextStage = -1;
							resetSelection();
							checkpointSaved = false;
							// Level load in banner style, then play (18).
							loadingStyle = 1;
							screenAfterLoad = 18;
							requestedLoadType = 1;
							queueScreen(5);
						}
						// A moved selection shows the label of text 0 on the left soft key.
						if (previous != levelRow) {
							setHints(0, 2, false);
						}
						Input.endFrame();
						GameCanvas.requestRepaint();
					}
					if (phase == 2) {
						drawMenuBackdrop(GameCanvas.graphics);
						sprites[12].drawFrame(GameCanvas.graphics, 6, 200, 30, 0);
						sprites[12].drawFrame(GameCanvas.graphics, 0, 200, 40, 0);
						fonts[0].setPalette(0);
						fonts[0].drawString(GameCanvas.graphics, getString(26), 200, -14, 3);
						drawSelectionList(GameCanvas.graphics, 91);
						GameCanvas.setClip(0, 0, 400, 188);
						int pulse;
						// pulse runs 0, 1, 2, 3, 2, 1 over twelve ticks, two ticks per value.
						if ((pulse = animTick % 12 >> 1) > 2) {
							pulse = 6 - pulse;
						}
						if (lastPulse == -999) {
							lastPulse = pulse;
						}
						lastPulse = pulse;
					}
					return;
				}
			case 9:
				{
					if (phase == 0) {
						setItemList(1, optionsMenuIds, 3);
						setHints(-1, 2, false);
						// Without a save the reset row stays in the list but is disabled.
						if (saveSlot == -1) {
							removeItem(48, false);
						}
						Input.clearButtons();
						Input.addMenuButtons(Keys.optionsMenu, 20, 50, 3);
					}
					if (phase == 3) {
						savedSelections[1] = itemIndex;
					}
					if (phase == 1) {
						if (dialogAnswered) {
							dialogAnswered = false;
							// Question 51 yes: everything is reset, the reset row disabled and
							// message 52 shown; questionId is set after showText, which clears it,
							// so the answer to that message goes to screen 4.
							if (questionId == 51 && cursorRow == 1) {
								resetSettings(true);
								removeItem(48, false);
								itemIndex = 0;
								firstVisible = 0;
								showText(getString(52));
								questionId = 52;
							} else if (questionId == 52) {
								queueScreen(4);
							}
						} else {
							updateItemList();
							if (!isActionPressed(5) && !isActionPressed(4) && (!Input.isReleased(itemIndex - firstVisible)
									|| (menuItems[itemIndex] & 0x80000000) == Integer.MIN_VALUE)) {
								if (isActionPressed(6) || Input.isClicked(Keys.back)) {
									playClick(22);
									queueScreen(7);
								}
							} else {
								playClick(22);
								switch (menuItems[itemIndex] & 0xfffffff) {
									case 10:
										// The on/off list opens on its current value: row 0 (on)
										// when sound is on.
										savedSelections[2] = soundOn ? 0 : 1;
										menuContext = 1;
										queueScreen(10);
										break;
									case 41:
										// The difficulty list opens on the current difficulty, in
										// the options context (2).
										savedSelections[6] = difficulty - 1;
										menuContext = 2;
										queueScreen(15);
										break;
									case 48:
										showQuestion(51, 0, true);
										break;
									default:
										break;
								}
							}
						}
						Input.endFrame();
						GameCanvas.requestRepaint();
					}
					if (phase == 2) {
						drawMenuBackdrop(GameCanvas.graphics);
						sprites[12].drawFrame(GameCanvas.graphics, 6, 200, 30, 0);
						if (!hasPendingText()) {
							fonts[0].setPalette(0);
							fonts[0].drawString(GameCanvas.graphics, getString(33), 200, -14, 3);
							sprites[12].drawFrame(GameCanvas.graphics, 0, 200, 40, 0);
							drawSelectionList(GameCanvas.graphics, 91);
						}
					}
					return;
				}
			case 10:
				{
					if (phase == 0) {
						setItemList(2, toggleMenuIds, 3);
						setHints(-1, 2, false);
						Input.clearButtons();
						Input.addMenuButtons(Keys.toggleMenu, 43, 50, 2);
					}
					if (phase == 1) {
						updateItemList();
						if (!isActionPressed(5) && !isActionPressed(4) && !Input.isReleased(itemIndex - firstVisible)) {
							if (isActionPressed(6) || Input.isClicked(Keys.back)) {
								playClick(22);
								queueScreen(9);
							}
						} else {
							// Only row id 15 means on.
							boolean turnOn = (menuItems[itemIndex] & 0xfffffff) == 15;
							switch (menuContext) {
								case 1:
									setSoundEnabled(turnOn);
									if (soundOn) {
										playSound(5, true);
									}
									break;
								default:
									break;
							}
							playClick(22);
							queueScreen(9);
						}
						Input.endFrame();
						GameCanvas.requestRepaint();
					}
					if (phase == 2) {
						drawMenuBackdrop(GameCanvas.graphics);
						sprites[12].drawFrame(GameCanvas.graphics, 6, 200, 30, 0);
						fonts[0].setPalette(0);
						switch (menuContext) {
							case 1:
								fonts[0].drawString(GameCanvas.graphics, getString(10), 200, -14, 3);
								break;
							default:
								break;
						}
						sprites[12].drawFrame(GameCanvas.graphics, 0, 200, 40, 0);
						drawSelectionList(GameCanvas.graphics, 91);
					}
					return;
				}
			case 11:
				{
					if (phase == 0) {
						itemIndex = 0;
						setItemList(3, pauseMenuIds, 3);
						setHints(-1, 2, false);
						// allEmpty becomes 1 only if no objective slot is in use, and then the
						// objectives row is removed.
						int group = 0;
						int allEmpty;
						while (true) {
							if (group >= objectiveSlots.length) {
								allEmpty = 1;
								break;
							}
							if (objectiveSlots[group][1] != 0) {
								allEmpty = 0;
								break;
							}
							group++;
						}
						if (allEmpty != 0) {
							removeItem(142, true);
						}
						// The controlled unit's motion and inputs are frozen while the menu is up.
						pauseLevelState();
						// The global sprite state is reset unless coming back from the pause
						// options (12) or the sound toggle.
						if (previousScreen != 12 && !fromSound) {
							Sprite.setGlobalState(0);
							System.out.println(" AAAAAAAAAAAAAAAA");
						}
						fromSound = false;
						Input.clearButtons();
						Input.addMenuButtons(Keys.pauseMenu, 20, 50, 3);
						Input.check(6);
					}
					if (phase == 3) {
						savedSelections[3] = itemIndex;
					}
					if (phase == 1) {
						if (dialogAnswered) {
							dialogAnswered = false;
							if (cursorRow == 1) {
								switch (questionId) {
									case 20:
										GameCanvas.quit();
										return;
									// Question 58 yes: release the level and return to the main
									// menu.
									case 58:
										savedSelections[0] = 0;
										loadingStyle = 3;
										requestedLoadType = 2;
										screenAfterLoad = 7;
										queueScreen(5);
										return;
									// Question 164 yes: restart the level from its start, dropping
									// the checkpoint.
									case 164:
										checkpointSaved = false;
										saveProgress(false);
										restartLevel();
										queueScreen(18);
										Input.clearButtons();
										Input.reset();
										return;
									default:
										return;
								}
							}
						} else {
							updateItemList();
							if (!isActionPressed(5) && !isActionPressed(4) && !Input.isReleased(itemIndex - firstVisible)) {
								if (isActionPressed(6) || Input.isClicked(Keys.back)) {
									playClick(22);
									queueScreen(18);
								}
							} else {
								playClick(22);
								switch (menuItems[itemIndex] & 0xfffffff) {
									case 10:
										savedSelections[1] = 0;
										savedSelections[2] = soundOn ? 0 : 1;
										menuContext = 1;
										fromSound = true;
										System.out.println(" to sound confirm");
										queueScreen(13);
										break;
									case 25:
										showQuestion(58, 0, true);
										break;
									case 34:
										queueScreen(14);
										break;
									case 39:
										showQuestion(20, 0, true);
										break;
									case 56:
										// Resuming clears two of the player's held-input flags and
										// timers so no pressed state carries over.
										if (player != null && player.inputFlags != null) {
											player.inputFlags[5] = 0;
											player.inputFlags[6] = 0;
											player.inputTimers[5] = 0;
											player.inputTimers[6] = 0;
										}
										queueScreen(18);
										break;
									case 57:
										showQuestion(164, 0, true);
										break;
									case 142:
										// Opens the objectives list.
										queueScreen(19);
										break;
									default:
										break;
								}
							}
							Input.endFrame();
						}
					}
					if (phase == 2) {
						renderFrame();
						if (!hasPendingText() && !blockInput) {
							drawCompactList(GameCanvas.graphics, 94);
						}
					}
					return;
				}
			case 12:
				{
					if (phase == 0) {
						setItemList(1, optionsMenuIds, 3);
						removeItem(48, true);
						removeItem(41, true);
						setHints(-1, 2, false);
						Input.clearButtons();
						Input.addMenuButtons(Keys.pauseOptionsMenu, 45, 50, 2);
					}
					if (phase == 3) {
						savedSelections[1] = itemIndex;
					}
					if (phase == 1) {
						updateItemList();
						int key;
						// This menu reads raw keys rather than isActionPressed: 18, 5 and 11 select, and
						// 19 goes back.
						if ((key = GameCanvas.lastKey()) != 18 && key != 5 && key != 11
								&& !Input.isReleased(itemIndex - firstVisible)) {
							if (key == 19 || Input.isClicked(Keys.back)) {
								playClick(22);
								queueScreen(11);
							}
						} else {
							playClick(22);
							// Row 10 opens the sound toggle, row 49 the vibration toggle
							// (menuContext 2).
							if ((menuItems[itemIndex] & 0xfffffff) == 10) {
								savedSelections[2] = soundOn ? 0 : 1;
								menuContext = 1;
								queueScreen(13);
							} else if ((menuItems[itemIndex] & 0xfffffff) == 49) {
								savedSelections[2] = vibrationOn ? 0 : 1;
								menuContext = 2;
								queueScreen(13);
							}
						}
						Input.endFrame();
					}
					// Redrawn only when asked for, or when the system requests a pause.
					if (phase == 2 && (redrawPause || GameCanvas.pauseRequested)) {
						renderFrame();
						redrawPause = false;
						drawCompactList(GameCanvas.graphics, 94);
					}
					return;
				}
			case 13:
				{
					if (phase == 0) {
						setItemList(2, toggleMenuIds, 3);
						setHints(-1, 2, false);
						Input.clearButtons();
						Input.addMenuButtons(Keys.pauseToggleMenu, 45, 50, 2);
					}
					if (phase == 1) {
						updateItemList();
						if (!isActionPressed(5) && !isActionPressed(4) && !Input.isReleased(itemIndex - firstVisible)) {
							if (isActionPressed(6) || Input.isClicked(Keys.back)) {
								playClick(22);
								queueScreen(11);
							}
						} else {
							boolean turnOn = (menuItems[itemIndex] & 0xfffffff) == 15;
							switch (menuContext) {
								case 1:
									System.out.println(" KKKKKKKKKKKKKK");
									setSoundEnabled(turnOn);
									break;
								default:
									break;
							}
							playClick(22);
							queueScreen(11);
						}
						Input.endFrame();
						GameCanvas.requestRepaint();
					}
					if (phase == 2) {
						renderFrame();
						drawCompactList(GameCanvas.graphics, 94);
						fonts[0].setPalette(2);
						switch (menuContext) {
							case 1:
								fonts[0].drawString(GameCanvas.graphics, getString(10), 200, 24, 17);
								break;
							default:
								break;
						}
					}
					return;
				}
			case 14:
				{
					if (phase == 0) {
						setHints(-1, 2, false);
						itemIndex = 0;
						// Help always opens on page 0.
						showPage(helpPages[itemIndex]);
						Input.clearButtons();
					}
					if (phase == 1) {
						if (!isActionPressed(6) && !Input.isClicked(Keys.back)) {
							if (isActionPressed(2) || Input.isClicked(Keys.left)) {
								// Left and right wrap around the pages.
								if (--itemIndex < 0) {
									itemIndex = helpPages.length - 1;
								}
								showPage(helpPages[itemIndex]);
								playClick(21);
							}
							if (isActionPressed(3) || Input.isClicked(Keys.right)) {
								if (++itemIndex > helpPages.length - 1) {
									itemIndex = 0;
								}
								showPage(helpPages[itemIndex]);
								playClick(21);
							}
						} else {
							playClick(22);
							// Back returns to the main menu or the pause menu, depending on where
							// help was opened from.
							queueScreen(openedFromTitle ? 7 : 11);
						}
						Input.endFrame();
					}
					if (phase == 2) {
						if (!openedFromTitle) {
							renderFrame();
						}
						Graphics g = GameCanvas.graphics;
						if (openedFromTitle) {
							drawMenuBackdrop(g);
						}
						drawPanel(g, 0, 34, 400, 120, 0, -1811939328);
						if (openedFromTitle) {
							fonts[0].drawString(g, getString(34), 200, 0, 17);
						}
						int lineHeight = fonts[0].getLineHeight();
						// The title sits lineHeight - 28 pixels below the panel top at 34, and the
						// body lineHeight - 8 pixels under the title: with lineHeight 16 they are
						// at 22 and 30.
						int titleY = 34 + (lineHeight - 8);
						titleY -= 20;
						fonts[0].drawString(g, titleText, 200, titleY, 3);
						int textY = titleY + (lineHeight - 8);
						fonts[1].setPalette(0);
						fonts[1].drawWrappedText(g, currentText, currentTextLines, 10, textY, 0, -1, 20, -1);
						if (Input.check(Keys.left)) {
							sprites[14].drawFrame(GameCanvas.graphics, 43, 70, Keys.arrowY, 0);
						} else {
							sprites[14].drawFrame(GameCanvas.graphics, 42, 70, Keys.arrowY, 0);
						}
						if (Input.check(Keys.right)) {
							sprites[14].drawFrame(GameCanvas.graphics, 41, 300, Keys.arrowY, 0);
						} else {
							sprites[14].drawFrame(GameCanvas.graphics, 40, 300, Keys.arrowY, 0);
						}
						// Page counter such as 2/6, under the arrows.
						fonts[1].drawString(g, new StringBuffer().append(itemIndex + 1).append("/").append(helpPages.length).toString(),
								200, Keys.arrowY + 26, 3);
						setHints(-1, 2, false);
						drawHints(g);
					}
					return;
				}
			case 15:
				{
					if (phase == 0) {
						setItemList(6, difficultyMenuIds, 3);
						setHints(-1, 2, false);
						// Hard (44) is disabled until a difficulty of 1 or more has been finished,
						// and then only two touch rows exist.
						if (highestDifficulty < 1) {
							removeItem(44, false);
						}
						// Rows follow difficulty order, so the row index is the difficulty.
						itemIndex = difficulty;
						Input.clearButtons();
						if (highestDifficulty < 1) {
							Input.addMenuButtons(Keys.difficultyMenu, 20, 50, 2);
						} else {
							Input.addMenuButtons(Keys.difficultyMenu, 20, 50, 3);
						}
					}
					if (phase == 3) {
						savedSelections[6] = itemIndex;
					}
					if (phase == 1) {
						if (dialogAnswered) {
							dialogAnswered = false;
						} else {
							updateItemList();
							if (!isActionPressed(5) && !isActionPressed(4) && !Input.isReleased(itemIndex - firstVisible)) {
								if (isActionPressed(6) || Input.isClicked(Keys.back)) {
									playClick(22);
									if (menuContext == 2) {
										queueScreen(9);
									} else {
										queueScreen(7);
									}
								}
							} else {
								playClick(22);
								switch (menuItems[itemIndex] & 0xfffffff) {
									case 42:
										difficulty = 0;
										break;
									case 43:
										difficulty = 1;
										break;
									case 44:
										difficulty = 2;
										break;
									default:
										break;
								}
								// The choice is saved at once.
								saveSettings();
								if (menuContext == 2) {
									resetSelection();
									// Options context: confirm with text 47, its %s0 replaced by
									// the chosen difficulty's name, text 42 + difficulty.
									showText(confirmText = replaceText(getString(47), "%s0", getString(42 + difficulty)));
								} else if (menuContext == 0) {
									// New-game context: start level 0 as a fresh run.
									quickStart = false;
									resetGame();
								} else if (menuContext == 1) {
									// Level-select context: open the level list at row 0.
									savedSelections[5] = 0;
									queueScreen(8);
								}
							}
							Input.endFrame();
						}
					}
					if (phase == 2) {
						drawMenuBackdrop(GameCanvas.graphics);
						sprites[12].drawFrame(GameCanvas.graphics, 6, 200, 30, 0);
						if (!hasPendingText()) {
							sprites[12].drawFrame(GameCanvas.graphics, 0, 200, 40, 0);
							fonts[0].setPalette(0);
							fonts[0].drawString(GameCanvas.graphics, getString(46), 200, 6, 3);
							drawSelectionList(GameCanvas.graphics, 91);
						}
					}
					return;
				}
			case 18:
				{
					if (phase == 0) {
						requestedLoadType = 4;
						// Entering from pause (11) or screen 23 resumes; any other entry starts
						// the level: fade in, zero the time, score and retry counters, place the
						// camera and save progress.
						if (previousScreen != 11 && previousScreen != 23) {
							fadeMode = 5;
							fadeTicks = 12;
							fadeLength = 12;
							restartStep = 0;
							Transition.reset();
							frameCounter3 = 0;
							elapsedTime = 0L;
							retryCount = 0;
							baseBonus = 0;
							baseScore = 0;
							resetLevelState();
							// Prepares the cached tile of this colour used by the panels.
							ensureCachedImage(-1811939328);
							saveProgress(false);
						} else {
							pauseSound(0);
						}
						// gameOver stays set only while the timed scene (state 13) runs.
						if (state != 13) {
							gameOver = false;
						}
						levelFinished = false;
						// animTimer2 starts at 40 in control mode 1.
						if (controlMode == 1) {
							animTimer2 = 40;
						} else {
							animTimer2 = 0;
						}
						Input.clearButtons();
						Input.reset();
					}
					if (phase == 1) {
						// HUD and pause are allowed only outside sequences, scenes and the debug
						// screen, with no fade, not while a dialog is up in boss state 5, and
						// while every present unit has health left.
						if (state != 2 && state != 1 && state != 14 && (!hasSelection() || bossState != 5) && fadeMode == -1
								&& (player == null || player.health > 0)
								&& (specialPlayer == null || specialPlayer.health > 0)) {
							canSelect = true;
						} else {
							canSelect = false;
						}
						if (dialogAnswered) {
							dialogAnswered = false;
							// A yes to question 59 starts the restart sequence, and other yes
							// answers do nothing; any other answer (no or back) releases the level
							// and goes to the main menu.
							if (cursorRow == 1) {
								switch (questionId) {
									case 59:
										restartStep = 1;
										return;
									default:
										return;
								}
							}
							savedSelections[0] = 0;
							loadingStyle = 3;
							requestedLoadType = 2;
							screenAfterLoad = 7;
							forceRefresh = false;
							queueScreen(5);
							break;
						}
						if (state == 2) {
							setHints(-1, 5, false);
						} else {
							setHints(-1, -1, false);
						}
						if (pauseBlockTicks > 0) {
							pauseBlockTicks--;
						}
						// The else branch opens the pause menu. It needs key 6, or a released
						// pause area while canSelect, with no block ticks left, or a system pause
						// request while not gameOver, and none of the later conditions: sequence,
						// debug state, dialog, finished level, blockPause, fade or forceRefresh.
						if ((!isActionPressed(6) && (!Input.isReleased(Keys.pause) || !canSelect) || pauseBlockTicks > 0)
								&& (!GameCanvas.pauseRequested || gameOver) || state == 2 || state == 14
								|| hasSelection() && hasActive() || hasSelection() || levelFinished || blockPause
								|| fadeMode != -1 || forceRefresh) {
							// The game is frozen while a dialog waits for its close key.
							if (!hasSelection() || !hasActive()) {
								updateGame();
							}
							Transition.updateOffset();
							Transition.tickPulse();
							Input.endFrame();
							// scripted sequence steps
							if (restartStep > 0 || exitRequested) {
								// Step 1 darkens over 12 draws and blocks unit input; step 2 waits
								// for the fade, then holds black with mode 1; steps 3 to 9 pass
								// one per update; step 10 reloads the level and fades in; step 11
								// waits for that fade and ends the sequence.
								if (restartStep == 1) {
									fadeMode = 6;
									fadeTicks = 12;
									fadeLength = 12;
									restartStep = 2;
									GameState.inputEnabled = false;
									aimLocked = false;
								} else if (restartStep == 2) {
									if (fadeMode == -1) {
										fadeMode = 1;
										restartStep++;
									}
								} else if (restartStep == 10) {
									restartLevel();
									fadeMode = 5;
									fadeTicks = 12;
									fadeLength = 12;
									restartStep++;
								} else if (restartStep == 11) {
									if (fadeMode == -1) {
										restartStep = 0;
										exitRequested = false;
										GameState.cutscene = false;
									}
								} else {
									restartStep++;
								}
							}
						} else {
							gameOver = true;
							GameCanvas.requestRepaint();
							savedSelections[3] = 0;
							queueScreen(11);
						}
					}
					if (phase == 2) {
						// A skipped frame draws nothing and only resets the global sprite mode in
						// level 1.
						if (skipFrame) {
							skipFrame = false;
							if (isModeOne()) {
								Sprite.setGlobalMode(1);
							}
							break;
						}
						renderFrame();
						// A finished level moves to the score screen once the closing fade is
						// over.
						if (levelFinished && fadeMode == -1) {
							queueScreen(25);
						}
						if (showTimeExpense) {
							drawTimings(GameCanvas.graphics);
						}
						if (debugMenuEnabled) {
							Input.drawButton(GameCanvas.graphics, Keys.secretButton);
						}
						if (canSelect) {
							paintHud();
						}
					}
					return;
				}
			case 19:
				{
					if (phase == 0) {
						setHints(-1, 2, false);
					}
					if (phase == 1) {
						if (isActionPressed(6) || Input.isClicked(Keys.back)) {
							queueScreen(11);
						}
						Input.endFrame();
					}
					if (phase == 2) {
						renderFrame();
						paintItems(GameCanvas.graphics);
					}
					if (phase == 3) {
						playClick(22);
					}
					return;
				}
			case 20:
				{
					if (phase == 0) {
						// Credits reached from the score (25) or info (26) screen are the ending:
						// only confirm leaves them.
						endingCredits = previousScreen == 25 || previousScreen == 26;
						String version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
						String template;
						// The version replaces the {V} marker of text 88 when the marker lies past
						// index 0; otherwise the text is used as it is.
						int markerIndex = (template = getString(88)).indexOf("{V}");
						StringBuffer buffer = new StringBuffer(5000);
						if (markerIndex > 0) {
							buffer.append(template.substring(0, markerIndex)).append(version)
									.append(template.substring(markerIndex + 3, template.length())).append('\n');
						} else {
							buffer.append(template);
						}
						// Wrapped to 240 pixels and started below the visible area.
						setScrollText(buffer.toString(), 240);
						if (endingCredits) {
							setHints(1, -1, false);
						} else {
							setHints(-1, 2, false);
						}
						pauseBlockTicks = 0;
						Input.clearButtons();
					}
					if (phase == 3) {
						currentText = null;
						currentTextLines = null;
					}
					if (phase == 1) {
						if (endingCredits) {
							if (isActionPressed(5) || isActionPressed(4) || Input.isClicked(Keys.ok)) {
								openNextScreen();
							}
						} else if (isActionPressed(6) || Input.isClicked(Keys.back)) {
							openNextScreen();
						}
						if (!isActionPressed(1) && !Input.isClicked(Keys.scrollDown)) {
							// Up raises the step toward -1 (slower), down lowers it (faster) while
							// linesFrom for the next step is below 15.
							if ((isActionPressed(0) || Input.isClicked(Keys.scrollUp)) && progressSpeed - -1 < 0) {
								progressSpeed -= -1;
							}
						} else if (GameCanvas.linesFrom(progressSpeed - 1) < 15) {
							progressSpeed--;
						}
						Input.endFrame();
					}
					if (phase == 2) {
						Graphics g = GameCanvas.graphics;
						drawMenuBackdrop(g);
						drawPanel(g, 0, 0, 400, 188, 0, -1811939328);
						fonts[0].drawString(g, getString(36), 200, 10, 17);
						drawScrollingText(g);
						// The up arrow shows only while the text moves faster than the default
						// step.
						if (progressSpeed != -1) {
							if (Input.check(Keys.scrollUp)) {
								sprites[14].drawFrame(GameCanvas.graphics, 34, 40, 60, 0);
							} else {
								sprites[14].drawFrame(GameCanvas.graphics, 33, 40, 60, 0);
							}
						}
						if (GameCanvas.linesFrom(progressSpeed) != 14) {
							if (Input.check(Keys.scrollDown)) {
								sprites[14].drawFrame(GameCanvas.graphics, 32, 40, Keys.scrollDownY, 0);
								break;
							}
							sprites[14].drawFrame(GameCanvas.graphics, 31, 40, Keys.scrollDownY, 0);
						}
					}
					return;
				}
			case 25:
				{
					if (phase == 0) {
						levelFinished = false;
						// The cleared level is kept for isLastStage before saveSlot moves on.
						completedStage = saveSlot;
						// Scores read the level's counters and units, so they are computed before
						// the level is released.
						computeScores();
						releaseLevel();
						releaseMenus();
						releaseSprites();
						loadMenuData();
						// the next level is unlocked when it was not reached before
						if ((nextStage = Math.min(saveSlot + 1, levelCount - 1)) >= saveData[8]) {
							saveData[8]++;
						}
						// The saved continue point moves on to the next level.
						saveSlot = nextStage;
						saveSettings();
						resetSelection();
						stopSound(0);
						playSound(6, false);
						Input.clearButtons();
						Input.check(6);
						GameCanvas.requestRepaint();
					}
					if (phase == 1) {
						handleNext();
						Input.endFrame();
					}
					if (phase == 2) {
						drawScoreTable(GameCanvas.graphics);
					}
					return;
				}
			case 26:
				updateInfo(phase);
				return;
			case 27:
				updateHelp(phase);
				return;
			case 28:
				handleStage(phase);
				break;
			default:
				break;
		}
	}

	// ---- from GameScreen.3.java ----
   private static Image newImage;
   private static int[][] buttonMap;
   private static int[] scratchVec;

   private static void drawSelectionList(Graphics g, int mode) {
      // xOff is a quarter of the space beside the row frame (frame 38); the paging arrows are
      // drawn there, and their touch rectangles are kept in buttonMap for updateItemList.
      int xOff = 400 - sprites[14].getFrameWidth(38) >> 2;
      int frameH = sprites[14].getFrameHeight(38);
      int frameW = sprites[14].getFrameWidth(33);
      if (visibleRows < itemCount) {
         // buttonMap rows are x, y, width, height: the left arrow centred on xOff, the right one
         // mirrored across the screen.
         buttonMap[0][0] = xOff - (frameW >> 1);
         buttonMap[1][0] = 400 - buttonMap[0][0] - frameW;
         buttonMap[1][1] = buttonMap[0][1] = 91 - (frameH >> 1);
         buttonMap[1][2] = buttonMap[0][2] = frameW;
         buttonMap[1][3] = buttonMap[0][3] = frameH;
         if (Input.isTapped(buttonMap[0])) {
            sprites[14].drawFrame(screenGraphics, 34, xOff, 91 - (frameH >> 1), 0);
         } else {
            sprites[14].drawFrame(screenGraphics, 33, xOff, 91 - (frameH >> 1), 0);
         }

         if (Input.isTapped(buttonMap[1])) {
            sprites[14].drawFrame(screenGraphics, 32, 400 - xOff, 91 - (frameH >> 1), 0);
         } else {
            sprites[14].drawFrame(screenGraphics, 31, 400 - xOff, 91 - (frameH >> 1), 0);
         }
      }

      int badgeX = -1;
      int badgeY = -1;
      // Rows are 50 pixels apart and centred on y 91: three rows start at 41, one row sits at 91.
      int y = 91 - ((Math.min(itemCount, visibleRows) - 1) * 50 >> 1);

      for(int row = 0; row < Math.min(itemCount, visibleRows); ++row) {
         int slot;
         // The modulo wraps a window that runs past the end of the list.
         if ((slot = (firstVisible + row) % itemCount) >= 0) {
            String label = getString(menuItems[slot] & 268435455);
            fonts[0].setText(label.toUpperCase());
            int textW = Sprite2.getTextWidth();
            int textH = Sprite2.getTextHeight() + 3;
            // Disabled rows use text colour 3 and the plain frame; the selected row the highlight
            // frame and the pointer; the others colour 2.
            if ((menuItems[slot] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
               fonts[0].setTextColor(3);
               sprites[14].drawFrame(screenGraphics, 39, 200, y - 5 - (textH >> 1), 0);
            } else if (row + firstVisible == itemIndex) {
               fonts[0].setTextColor(0);
               sprites[14].drawFrame(screenGraphics, 38, 200, y - 5 - (textH >> 1), 0);
               Input.drawCursor(g, 39, y - 5 - (textH >> 1), 0);
            } else {
               fonts[0].setTextColor(2);
               sprites[14].drawFrame(screenGraphics, 39, 200, y - 5 - (textH >> 1), 0);
            }

            boolean customCol = false;
            int spacing = fonts[0].getCharSpacing();
            // Rows 29 to 31 are compared unmasked, so a disabled one never gets the special
            // colour.
            if (menuItems[slot] == 29) {
               customCol = true;
            } else if (menuItems[slot] == 30) {
               customCol = true;
            } else if (menuItems[slot] == 31) {
               customCol = true;
            }

            if (customCol) {
               fonts[0].setTextColor(5);
               if (menuItems[slot] == 31) {
                  // Text 31 is drawn with 2 pixels less character spacing.
                  fonts[0].setTextSpacing(spacing - 2);
               }
            }

            // Highlighted labels too wide for the row scroll inside a clip
            if (customCol && textW > 378) {
               setClip(11, 0, 378, 188);
               // labelScroll is clamped into [358 - textW, 0], the label's offset from its start.
               int x = clampMarquee(358 - textW, labelScroll);
               fonts[0].drawText(g, label.toUpperCase(), x + 21, y, 6);
               setClip(0, 0, 400, 188);
               // The marquee moves left by 40 * frameScale / 1024 pixels per frame; once the
               // label's end plus a 30-pixel gap has passed the clip it restarts at 30.
               labelScroll -= 40 * frameScale >> 10;
               if (10 + labelScroll + textW + 30 < 378) {
                  labelScroll = 30;
               }
            } else {
               fonts[0].drawText(g, label.toUpperCase(), 200, y, 3);
            }

            fonts[0].setTextSpacing(spacing);
            // On highlighted devices a badge goes after the special label: just right of it for a
            // label of at most 78 pixels, otherwise near the centre but at least at 190.
            if (Device.isHighlighted() && customCol) {
               if (textW <= 78) {
                  badgeX = (textW + 400 >> 1) + 7;
                  badgeY = y - 2;
               } else {
                  badgeX = maxOf(190, (textW + 400 >> 1) - 30);
                  badgeY = y;
               }
            }
         }

         y += 50;
      }

      if (badgeX != -1 || badgeY != -1) {
         // The badge image is loaded once; a failed load leaves it null.
         if (newImage == null) {
            try {
               newImage = Image.createImage("/new.png");
            } catch (Exception e) {
            }
         }

         Device.drawImage(g, newImage, badgeX - -83, badgeY, 6);
      }

   }

   /**
    * The same list inside a framed panel centred on y 94, used by the pause screens; it reuses the
    * arrow rectangles drawSelectionList filled.
    */
   private static void drawCompactList(Graphics g, int mode) {
      drawPanel(g, 0, 47, 400, 94, 0, -1811939328);
      if (visibleRows < itemCount) {
         int xOff = 400 - sprites[14].getFrameWidth(38) >> 2;
         buttonMap[1][1] = buttonMap[0][1] = 94 - (buttonMap[0][3] >> 1);
         if (Input.isTapped(buttonMap[0])) {
            sprites[14].drawFrame(screenGraphics, 34, xOff, 94 - (buttonMap[0][3] >> 1), 0);
         } else {
            sprites[14].drawFrame(screenGraphics, 33, xOff, 94 - (buttonMap[0][3] >> 1), 0);
         }

         if (Input.isTapped(buttonMap[1])) {
            sprites[14].drawFrame(screenGraphics, 32, 400 - xOff, 94 - (buttonMap[0][3] >> 1), 0);
         } else {
            sprites[14].drawFrame(screenGraphics, 31, 400 - xOff, 94 - (buttonMap[0][3] >> 1), 0);
         }
      }

      // Rows 50 pixels apart centred on 94: three rows start at 44.
      int y = 94 - (Math.min(itemCount, visibleRows) - 1) * 25;

      for(int row = 0; row < Math.min(itemCount, visibleRows); ++row) {
         int slot;
         if ((slot = (firstVisible + row) % itemCount) >= 0) {
            String label = getString(menuItems[slot] & 268435455);
            fonts[0].setText(label.toUpperCase());
            if (row + firstVisible == itemIndex) {
               fonts[0].setTextColor(1);
               sprites[14].drawFrame(screenGraphics, 38, 200, y - 16, 0);
               Input.drawCursor(g, 39, y - 16, 0);
            } else {
               fonts[0].setTextColor(2);
               sprites[14].drawFrame(screenGraphics, 39, 200, y - 16, 0);
            }

            fonts[0].drawText(g, label.toUpperCase(), 200, y, 3);
         }

         y += 50;
      }

   }

   /**
    * True when the direction is the pad direction or is held by keys, and at least suspendTime ms
    * have passed since lastInputTime.
    */
   public static boolean isReadyAfter(int type, long suspendTime) {
      if (type == getInputDirection() && System.currentTimeMillis() - lastInputTime >= suspendTime) {
         return true;
      }
      if (isDirectionHeld(type) && System.currentTimeMillis() - lastInputTime >= suspendTime) {
         return true;
      }

      return false;
   }

   /**
    * Directions 0 to 7 follow getInputDirection: the even ones are actions 0, 3, 1 and 2, the odd
    * ones diagonals.
    */
   public static boolean isDirectionHeld(int dirIndex) {
      boolean res = false;
      switch(dirIndex) {
      case 0:
         if (isActionHeld(0)) {
            res = true;
         }
         break;
      case 1:
         // A diagonal is held through its own key or through both neighbouring directions being
         // held.
         if (isKeyActive(9) || isActionHeld(0) && isActionHeld(3)) {
            res = true;
         }
         break;
      case 2:
         if (isActionHeld(3)) {
            res = true;
         }
         break;
      case 3:
         if (isKeyActive(15) || isActionHeld(1) && isActionHeld(3)) {
            res = true;
         }
         break;
      case 4:
         if (isActionHeld(1)) {
            res = true;
         }
         break;
      case 5:
         if (isKeyActive(13) || isActionHeld(1) && isActionHeld(2)) {
            res = true;
         }
         break;
      case 6:
         if (isActionHeld(2)) {
            res = true;
         }
         break;
      case 7:
         if (isKeyActive(7) || isActionHeld(0) && isActionHeld(2)) {
            res = true;
         }
      }

      return res;
   }

   /**
    * Action index to key id: 0 to 3 the four directions, 4 and 5 confirm, 6 back; other indexes
    * give -1.
    */
   private static int mapIndexToId(int actionIndex) {
      switch(actionIndex) {
      case 0:
         return 8;
      case 1:
         return 14;
      case 2:
         return 10;
      case 3:
         return 12;
      case 4:
         return 11;
      case 5:
         return 18;
      case 6:
         return 19;
      default:
         return -1;
      }
   }

   /**
    * Second key of the same action: keys 8, 10, 11, 12 and 14 map to 1, 3, 5, 4 and 2, all others
    * to themselves.
    */
   static int mapIdToAltId(int mappedKey) {
      switch(mappedKey) {
      case 8:
         return 1;
      case 10:
         return 3;
      case 11:
         return 5;
      case 12:
         return 4;
      case 14:
         return 2;
      default:
         return mappedKey;
      }
   }

   static boolean isActionHeld(int index) {
      // Direction actions 0 to 3 are also held by the touch pad pointing in direction 0, 4, 6 or
      // 2.
      int id = mapIndexToId(index);
      switch(index) {
      case 0:
         // A direction is held if the input direction matches it or if either its key or its
         // alternate key is held.
         return getInputDirection() == 0 || isKeyActive(id) || isKeyActive(mapIdToAltId(id));
      case 1:
         return getInputDirection() == 4 || isKeyActive(id) || isKeyActive(mapIdToAltId(id));
      case 2:
         return getInputDirection() == 6 || isKeyActive(id) || isKeyActive(mapIdToAltId(id));
      case 3:
         return getInputDirection() == 2 || isKeyActive(id) || isKeyActive(mapIdToAltId(id));
      default:
         return isKeyActive(id) || isKeyActive(mapIdToAltId(id));
      }
   }

   static boolean isActionPressed(int index) {
      // True on the frame either key of the action is pressed; the parameter is reused for the key
      // id, so action 6 tests key 19 twice.
      return GameCanvas.isKeyPressed(index = mapIndexToId(index)) || GameCanvas.isKeyPressed(mapIdToAltId(index));
   }

   // Octagonal approximation of the vector length
   public static int approxDistance(int dx, int dy) {
      // Works on absolute values, so the estimate is the same in every quadrant.
      dx = Math.abs(dx);
      dy = Math.abs(dy);
      int min = GameCanvas.min(dx, dy);
      // Combines the sum of both axes with shifted fractions of the smaller one; for (30, 40) it
      // gives 70 - 15 - 7 + 1 = 49, close to the true length 50, with no square root or division.
      return dx + dy - (min >> 1) - (min >> 2) + (min >> 4);
   }

   /**
    * Strictly inside the radius, by the octagonal estimate.
    */
   public static boolean isWithinDistance(int x1, int y1, int x2, int y2, int r) {
      if (approxDistance(x1 - x2, y1 - y2) < r) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Helpers for 2-element int vectors [x, y]: the make and difference forms allocate, the Into
    * forms write an existing array.
    */
   public static final int[] newPoint() {
      return new int[2];
   }

   public static final int[] makePoint(int x, int y) {
      int[] v;
      v = new int[2];
      v[0] = x;
      v[1] = y;
      return v;
   }

   public static final int[] differencePoint(int[] a, int[] b) {
      int[] v;
      v = new int[2];
      v[0] = a[0] - b[0];
      v[1] = a[1] - b[1];
      return v;
   }

   public static final void subtractInto(int[] a, int[] b, int[] dst) {
      dst[0] = a[0] - b[0];
      dst[1] = a[1] - b[1];
   }

   public static final void addInto(int[] a, int[] b, int[] dst) {
      dst[0] = a[0] + b[0];
      dst[1] = a[1] + b[1];
   }

   public static final void copyPoint(int[] dst, int[] src) {
      dst[0] = src[0];
      dst[1] = src[1];
   }

   public static final void normalizePoint(int[] v) {
      int len;
      // Scales the vector so that its length becomes toFixed of 1, dividing by the approximate
      // length; vectors shorter than 4 are left as they are, so a zero vector never divides by
      // zero.
      if ((len = approxDistance(v[0], v[1])) < 4) {
         return;
      }

      v[0] = toFixed(v[0]) / len;
      v[1] = toFixed(v[1]) / len;
   }

   private static int dotProduct(int[] a, int[] b) {
      // Sum of component products, each shifted down 8 bits, for 8.8 vectors.
      return (a[0] * b[0] >> 8) + (a[1] * b[1] >> 8);
   }

   public static boolean isAdjacentDirection(int direction, int baseDir) {
      // True for the same direction or one step either side; adding 8 keeps the remainder
      // positive, so base 0 accepts 1, 0 and 7.
      if (direction != (baseDir + 8 + 1) % 8
              && direction != (baseDir + 8) % 8
              && direction != (baseDir + 8 - 1) % 8) {
         return false;
      } else {
         return true;
      }
   }

   public static int directionBetween(int x1, int y1, int x2, int y2) {
      // Direction from (x2, y2) toward (x1, y1), because directionOfVector subtracts the second
      // point.
      return directionOfVector(new int[]{x1, y1}, new int[]{x2, y2});
   }

   public static int directionOfVector(int[] a, int[] b) {
      int[] delta;
      // a - b is normalised and compared with four axis vectors: within about 22.5 degrees of an
      // axis that axis wins, otherwise the diagonal given by the signs of two dot products; when
      // both are exactly zero the result is 2.
      normalizePoint(delta = differencePoint(a, b));
      int d2 = dotProduct(Motion.dirVectors[2], delta);
      int d4 = dotProduct(Motion.dirVectors[4], delta);
      int d6 = dotProduct(Motion.dirVectors[6], delta);
      int d0 = dotProduct(Motion.dirVectors[0], delta);
      // 237 is about cos(22.5 degrees) in 8.8 fixed point
      if (d2 > 237) {
         return 2;
      }
      if (d4 > 237) {
         return 4;
      }
      if (d6 > 237) {
         return 6;
      }
      if (d0 > 237) {
         return 0;
      }
      if (d2 > 0 && d4 > 0) {
         return 3;
      }
      if (d2 > 0 && d4 < 0) {
         return 1;
      }
      if (d2 < 0 && d4 > 0) {
         return 5;
      }
      if (d2 < 0 && d4 < 0) {
         return 7;
      }
      return 2;
   }

   public static final int lengthOf(int[] v) {
      return approxDistance(v[0], v[1]);
   }

   public static final void scalePoint(int s, int[] v) {
      // Multiplies by s in 8.8: 128 halves the vector and 512 doubles it.
      v[0] = s * v[0] >> 8;
      v[1] = s * v[1] >> 8;
   }

   public static final int directionFromVector(int[] v) {
      // Direction of v itself, measured against Motion.originVector.
      return directionOfVector(v, Motion.originVector);
   }

   public static boolean canFitWithin(int n, int size) {
      // True once animTick is at least size past n.
      if (animTick - n >= size) {
         return true;
      } else {
         return false;
      }
   }

   public static int remainingSpace(int currentSize) {
      return animTick - currentSize;
   }

   public static final int randomUpTo(int minimum, int maximum) {
      // The maximum is included, since randomRange takes an exclusive maximum.
      return randomRange(minimum, maximum + 1);
   }

   // Swept box test; returns the entry time in 8.8 fixed point, or -1 when there is no hit
   public static int sweepIntersectTime(int[] moving, int[] target, int[] velocity) {
      // entry and exit are fractions of the move in 16.16, starting at 0 and 1; each axis narrows
      // the window, and an empty window means no hit during this move.
      long entry = 0 << 16;
      long exit = 1 << 16;
      // With no motion on an axis the boxes must already overlap on it.
      if (velocity[0] == 0) {
         if (moving[0] >= target[2] || moving[2] <= target[0]) {
            return -1;
         }
      } else {
         // On a moving axis the entry and exit times come from the gaps between facing edges, each
         // moved 256 against the direction of travel, divided by the velocity; a negative velocity
         // yields them swapped, hence the swap.
         long xEntry = ((long) (target[0] - (moving[2] - (velocity[0] > 0 ? 256 : -256))) << 16) / velocity[0];
         long xExit = ((long) (target[2] - (moving[0] - (velocity[0] > 0 ? 256 : -256))) << 16) / velocity[0];
         if (xEntry > xExit) {
            long swap = xEntry;
            xEntry = xExit;
            xExit = swap;
         }

         if (xEntry > entry) {
            entry = xEntry;
         }

         if (xExit < exit) {
            exit = xExit;
         }

         if (entry > exit) {
            return -1;
         }
      }

      if (velocity[1] == 0) {
         if (moving[1] >= target[3] || moving[3] <= target[1]) {
            return -1;
         }
      } else {
         long yEntry = ((long) (target[1] - (moving[3] - (velocity[1] > 0 ? 256 : -256))) << 16) / velocity[1];
         long yExit = ((long) (target[3] - (moving[1] - (velocity[1] > 0 ? 256 : -256))) << 16) / velocity[1];
         if (yEntry > yExit) {
            long swap = yEntry;
            yEntry = yExit;
            yExit = swap;
         }

         if (yEntry > entry) {
            entry = yEntry;
         }

         if (yExit < exit) {
            exit = yExit;
         }

         if (entry > exit) {
            return -1;
         }
      }

      // The 16.16 time shifted to 8.8: a box [0,0,1000,1000] moving 2000 right toward
      // [2000,0,3000,1000] enters at 1256/2000 of the move and returns 160.
      return (int) (entry >> 8);
   }

   public static boolean segmentHitsRect(int[] rect, int x1, int y1, int x2, int y2) {
      // rect is left, top, right, bottom; segments wholly on one side are rejected first, then the
      // corners are tested against the segment's line.
      int[] relRect = new int[]{rect[0], rect[1], rect[2], rect[3]};
      if (x1 < relRect[0] && x2 < relRect[0] || x1 > relRect[2] && x2 > relRect[2]
              || y1 < relRect[1] && y2 < relRect[1] || y1 > relRect[3] && y2 > relRect[3]) {
         return false;
      }
      // Corners are made relative to the segment start, so each d is the cross product of the
      // segment direction with one corner.
      relRect[0] -= x1;
      relRect[1] -= y1;
      relRect[2] -= x1;
      relRect[3] -= y1;
      int dx = x2 - x1;
      int dy = y2 - y1;
      // The segment misses when all four corners lie on the same side of its line
      int d1 = dx * -relRect[1] + dy * relRect[0];
      int d2 = dx * -relRect[3] + dy * relRect[0];
      int d3 = dx * -relRect[1] + dy * relRect[2];
      int d4 = dx * -relRect[3] + dy * relRect[2];
      if (d1 < 0 && d2 < 0 && d3 < 0 && d4 < 0 || d1 > 0 && d2 > 0 && d3 > 0 && d4 > 0) {
         return false;
      }
      return true;
   }

   static boolean pointInRect(int x, int y, int[] rect) {
      // Edges count as inside.
      if (x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3]) {
         return true;
      } else {
         return false;
      }
   }

   static Sprite2 resolveSprite(int id, int type) {
      Sprite2 sprite = null;
      // type picks the table: 0 actor alternative sheets (id 7 means Actor.spriteTable[0]), 1
      // sprites, 2 Actor.spriteTable, 3 altSprites; -1 in either argument gives null.
      if (id != -1 && type != -1) {
         switch(type) {
         case 0:
            if (id == 7) {
               sprite = Actor.spriteTable[0];
            } else {
               sprite = Actor.altSpriteTable[id];
            }
            break;
         case 1:
            sprite = sprites[id];
            break;
         case 2:
            sprite = Actor.spriteTable[id];
            break;
         case 3:
            sprite = altSprites[id];
            break;
         default:
            break;
         }

         return sprite;
      } else {
         return null;
      }
   }

   static int offsetScaled(int o, int k, int x) {
      // o plus x scaled by the level's zoom; with every level zoom at 256 the value passes
      // unchanged.
      return o + scaleByZoom(x, toLevelIndex(k));
   }

   static int offsetScaledBy(int o, int k, int x) {
      return o + scaleBy(x, toLevelIndex(k));
   }

   static int scaleByZoom(int x, int k) {
      return x * zoomX(k) / zoomBase;
   }

   static int scaleBy(int x, int k) {
      return x * zoomY(k) / zoomBase;
   }

   private static void writeShort(byte[] buffer, int offset, short value) {
      // Little-endian, low byte first; readShort reads it back with its sign, so -32768 to 32767
      // survive the trip.
      buffer[offset++] = (byte)value;
      buffer[offset] = (byte)(value >> 8);
   }

   private static byte readByte(byte[] buffer, int offset) {
      return buffer[offset];
   }

   private static short readShort(byte[] buffer, int offset) {
      return (short)(buffer[offset++] & 255 | (buffer[offset] & 255) << 8);
   }

   static int[] vectorBetween(int x1, int y1, int x2, int y2, boolean flag) {
      // Returns the shared scratchVec, so each result has to be used before the next call.
      scratchVec[0] = x2 - x1;
      scratchVec[1] = y2 - y1;
      return scratchVec;
   }

   static boolean isKeyHeld(int key) {
      // Key 0 means any key held; a positive key is tested with isKeyPressed.
      if (key == 0 && GameCanvas.getHeldKey() != -1 || key > 0 && GameCanvas.isKeyPressed(key)) {
         return true;
      } else {
         return false;
      }
   }

   private static int[] adjustAnchor(int x, int y, int w, int h, int anchor, boolean flip) {
      // Turns an anchored point into a top-left corner using the Graphics anchor bits (8 right, 1
      // horizontal centre, 32 bottom, 2 vertical centre); flip negates the size so the shift goes
      // the other way. The result is the shared clipRect.
      if (flip) {
         w = -w;
         h = -h;
      }

      clipRect[0] = x;
      clipRect[1] = y;
      if ((anchor & 8) != 0) {
         clipRect[0] -= w;
      } else if ((anchor & 1) != 0) {
         clipRect[0] -= w >> 1;
      }

      if ((anchor & 32) != 0) {
         clipRect[1] -= h;
      } else if ((anchor & 2) != 0) {
         clipRect[1] -= h >> 1;
      }

      return clipRect;
   }

   private static void openPack(String packName) {
      // Records the name so loaders can tell which pack is open, then selects it.
      openedPack = packName;
      selectPack(packName);
   }

   private static void closePack() {
      openedPack = null;
      GameCanvas.closeResource();
   }

   static void showStatus(int id) {
      // Shows message id for 30 frames.
      messageTimer = 30;
      messageId = id;
   }

   private static void setBackdropOn(boolean on) {
      // levelHasBackdrop is indexed by saveSlot, which is -1 after a reset, so this needs a valid slot
      // first.
      if (!levelHasBackdrop[saveSlot]) {
         return;
      }

      backdropOn = on;
   }

   private static byte readSaveByte(int offset) {
      // Position-based access to saveData through settingsReader, which must exist before either
      // call.
      settingsReader.position = offset;
      return settingsReader.data[settingsReader.position++];
   }

   private static void writeSaveByte(int offset, byte value) {
      settingsReader.position = offset;
      settingsReader.data[settingsReader.position++] = value;
   }

   private static void saveSettings() {
      // Record bytes: 0 sound, 1 music, 2 and 3 set to 1 by resetSettings, 6 difficulty, 7 highest
      // difficulty, 8 unlocked levels, 13 saveSlot, 14 inputLocked. Bytes 0, 2, 3 and 8 are
      // written elsewhere and stored as they are.
      if (saveData == null) {
         saveData = new byte[15];
      }

      settingsReader = new TileMap(saveData);
      writeSaveByte(1, (byte)(musicOn ? 1 : 0));
      writeSaveByte(6, (byte)difficulty);
      writeSaveByte(7, (byte)highestDifficulty);
      writeSaveByte(13, (byte)saveSlot);
      writeSaveByte(14, (byte)(inputLocked ? 1 : 0));

      // A failed write is ignored; the values stay in memory.
      try {
         saveRecord("JurassicPark", saveData);
      } catch (Exception e) {
      }

   }

   private static void loadSettings() {
      // A missing or unreadable record, or one of any length but 15, gives a fresh 15-byte record
      // with defaults.
      try {
         saveData = loadRecord("JurassicPark");
      } catch (Exception e) {
         saveData = null;
      }

      if (saveData != null && saveData.length == 15) {
         settingsReader = new TileMap(saveData);
         musicOn = readSaveByte(1) > 0;
         difficulty = readSaveByte(6);
         highestDifficulty = readSaveByte(7);
         saveSlot = readSaveByte(13);
         inputLocked = readSaveByte(14) > 0;
      } else {
         saveData = new byte[15];
         resetSettings(true);
      }
   }

   private static void resetSettings(boolean resetDifficulty) {
      boolean param = resetDifficulty;
      // Resets the unlocked count to 1, the continue point to none and the input lock; with
      // resetDifficulty also difficulty to normal and the highest difficulty to 0. The record is
      // saved at once.
      saveData[2] = 1;
      saveData[3] = 1;

      if (param) {
         saveData[6] = 1;
         difficulty = 1;
         saveData[7] = 0;
         highestDifficulty = 0;
      }

      saveData[13] = -1;
      saveSlot = -1;
      saveData[8] = 1;
      inputLocked = false;
      saveSettings();
   }

   public static void drawLabel(int font, int color, String text, int x, int y, int anchor) {
      // Draws with font index font and colour index color into screenGraphics.
      fonts[font].setTextColor(color);
      fonts[font].drawText(screenGraphics, text, x, y, anchor);
   }

   public static void startShake(int strength, int duration) {
      // Ignored while a shake is running; forceShake replaces the running one and also vibrates
      // for a strength above 1 unless Motion.vibrationOff is set.
      if (shakeTicks <= 0) {
         shakeTicks = duration;
         shakeStrength = strength;
         shakeDirection = randomRange(0, 4);
      }
   }

   public static void forceShake(int strength, int duration) {
      shakeTicks = duration;
      shakeStrength = strength;
      shakeDirection = randomRange(0, 4);
      if (shakeStrength > 1 && !Motion.vibrationOff) {
         Vibration.vibrate(Vibration.patterns.length - 1);
      }
   }

   private static void initSlot(int slot, boolean repeating) {
      // Releases whatever the slot held before binding it again.
      resetSlot(slot);
      slotActive[slot] = true;
      slotTicks[slot] = -1;
      slotLastKeyframe[slot] = -1;
      // Width is filled from the start of the next entry, so slotStarts needs one more element
      // than there are slots.
      slotScriptEnd[slot] = slotStarts[slot + 1];
      slotStepX[slot] = 0;
      slotStepY[slot] = 0;
      int pos = slotStarts[slot] + 2;
      // Bytes 0 and 1 are type and flags (see loadScript); types 2 and 3 carry an actor id at byte
      // 2.
      switch (slotTypes[slot]) {
         case 2:
            {
               // Little-endian id of the actor bound to this slot
               short actorId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
               pos += 2;
               Actor actor;
               if ((actor = Actor.findById(actorId)) != null) {
                  slotActors[slot] = actor;
                  // The actor is taken over with mode 3 and command 22; resetSlot sends 23 to hand
                  // it back.
                  actor.setMode(3);
                  actor.handleCommand(22, -1, -1);
               }
               break;
            }
         case 3:
            slotBackActors[slot] = Actor.findById((short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff));
            pos += 2;
            break;
         default:
            break;
      }
      // Skips two more header bytes; slotScriptPos then holds the offset where the entry body starts,
      // not a screen position.
      pos += 2;
      slotScriptPos[slot] = pos;
      // Bit 2 marks a repeating background slot, restarted by stepBackgroundSlots when it ends.
      if (repeating) {
         slotFlags[slot] |= 2;
         return;
      }
      slotFlags[slot] &= ~2;
   }

   private static void resetSlot(int slot) {
      // Stops the slot and hands its actor back with command 23.
      slotActive[slot] = false;
      Actor actor;
      if ((actor = slotActors[slot]) != null) {
         actor.handleCommand(23, -1, -1);
      }
      slotActors[slot] = null;
      slotBackActors[slot] = null;
   }

   private static void resetAllSlots() {
      // A running sequence is ended first, which also releases the camera target.
      if (state == 2) {
         endSequence();
      }
      for (int i = 0; i < slotCount; i++) {
         resetSlot(i);
      }
   }

	// ---- from GameScreen.4.java ----
    /**
     * Looks up the entry whose offset equals slot; if none matches, returns false and nothing
     * after the lookup runs. On a match the entry's key is recorded in seenEntryKeys, unless already
     * present or all 128 places are full.
     */
    static boolean startSequence(int scriptEntryId) {
        int index;
        int entry;
        int key;
        matched: {
            // The player stops unless the level is 1.
            if (player != null && !isModeOne()) {
                player.stop();
            }

            for (index = 0; index < entryCount; ++index) {
                if (entryIds[index] == scriptEntryId) {
                    entry = index;
                    // State 2 is entered before the key is checked, so the sequence runs whether
                    // or not it was seen before.
                    setState(2);
                    sequenceSkipped = false;
                    found = false;
                    // Key combines the save slot with the entry index; remembered in the first free place of seenEntryKeys.
                    key = (saveSlot << 8) + entry + 1;
                    // For save slot 2 and entry index 4 the key is 2 * 256 + 5 = 517.
                    int i = 0;

                    // The scan stops at the first zero, so keys are expected to fill seenEntryKeys
                    // from index 0 with no gaps; a zero means the end of the used places.
                    while (i < 128 && seenEntryKeys[i] != 0 && !found) {
                        if (key == seenEntryKeys[i]) {
                            found = true;
                        }
                        ++i;
                    }

                    // An unseen key goes into the first zero place; with all 128 used it is not
                    // stored, and the sequence still starts.
                    if (!found) {
                        index = 0;

                        while (true) {
                            if (index >= 128) {
                                break matched;
                            }

                            if (seenEntryKeys[index] == 0) {
                                break;
                            }

                            ++index;
                        }

                        seenEntryKeys[index] = (short) key;
                    }
                    break matched;
                }
            }

            return false;
        }

        sequenceRunning = true;
        GameState.iconFrame = false;
        GameState.ready = false;
        int start = 0;

        // Slots of earlier entries come first: with counts 2, 3 and 1, entry 2 starts at slot 5
        // and has 1 slot.
        for (index = 0; index < entry; ++index) {
            start += entrySlotCounts[index];
        }

        sequenceSlotStart = start;
        sequenceSlotCount = entrySlotCounts[entry];

        // Every slot of the entry restarts as non-repeating.
        for (index = 0; index < sequenceSlotCount; ++index) {
            initSlot(sequenceSlotStart + index, false);
        }

        return true;
    }

    static void startBackgroundEntry(int scriptEntryId, boolean repeating) {
        // Starts every slot of the entry without entering state 2 or recording a key; repeating
        // sets bit 2 on each slot. An unknown id does nothing.
        for (int index = 0; index < entryCount; index++) {
            if (entryIds[index] == scriptEntryId) {
                boolean state = repeating;
                int entry = index;
                int start = 0;

                for (int i = 0; i < entry; i++) {
                    start += entrySlotCounts[i];
                }

                for (int i = 0; i < entrySlotCounts[entry]; i++) {
                    initSlot(start + i, state);
                }

                return;
            }
        }
    }

    private static void endSequence() {
        // Ends the foreground sequence: its slots are released, the camera target gets command 23
        // to match the 22 from setState(2), and state returns to 0.
        sequenceRunning = false;

        // Relies on sequenceSlotStart and sequenceSlotCount from the last successful startSequence.
        for (int i = 0; i < sequenceSlotCount; i++) {
            resetSlot(sequenceSlotStart + i);
        }

        cameraTarget.handleCommand(23, -1, -1);
        setState(0);
        Transition.setDirection(1);
    }

	// ---- from GameScreen.5.java ----
    private static int rowCount;
    private static int boxW;

    /**
     * Advances one script slot by a tick and returns true only when the slot has no pending entry
     * (slotScriptPos is -1); otherwise returns false, even on the tick that runs the last entry.
     */
    private static boolean stepScript(int slot) {
        if (slotScriptPos[slot] == -1) {
            return true;
        }
        // The tick counts up on every call; a keyframe runs only on the call where the count
        // equals its stored tick.
        slotTicks[slot]++;
        // each entry starts with its 16-bit trigger tick, then a command count and the commands
        short triggerTick = (short) ((scriptData[slotScriptPos[slot] + 1] & 0xff) << 8 | scriptData[slotScriptPos[slot]] & 0xff);
        if (slotTicks[slot] == triggerTick) {
            int pos = slotScriptPos[slot] + 2;
            int cmdCount = scriptData[pos++] & 0xff;
            for (int cmdIndex = 0; cmdIndex < cmdCount; cmdIndex++) {
                int action = scriptData[pos++] & 0xff;
                switch (action) {
                    // Opcode 11: camera goal at absolute scaled coordinates, sign kept.
                    case 11: {
                        short a = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short b = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        cameraX = (a < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(a));
                        cameraY = (b < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(b));
                        break;
                    }

                    case 12: {
                        short a = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short b = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Script coordinates here are relative to half of viewWidth and viewHeight.
                        // For example, with viewWidth 240 and a = 200, dx is 80 before scaling.
                        int dx = a - viewWidth / 2;
                        int dy = b - viewHeight / 2;
                        cameraX = (dx < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(dx));
                        cameraY = (dy < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(dy));
                        break;
                    }

                    case 13: {
                        // Opcode 13 has one operand byte and no effect here.
                        ++pos;
                        break;
                    }

                    case 14: {
                        // Places the camera at the offset that computeFallbackOffset derives from
                        // the player's aim direction.
                        computeFallbackOffset(player.aimDir);
                        cameraX = restX;
                        cameraY = restY;
                        break;
                    }

                    // Opcode 21 moves the slot actor by a scaled offset unless isWalkableActor
                    // holds for it.
                    case 21: {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        if (slotActors[slot] != null && !isWalkableActor(slotActors[slot])) {
                            slotActors[slot].moveBy((x < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(x)), (y < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(y)));
                        }
                        break;
                    }

                    // Opcode 22 plays an animation on the slot actor, under the same condition.
                    case 22: {
                        int anim = (scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff;
                        pos += 2;
                        if (slotActors[slot] != null && !isWalkableActor(slotActors[slot])) {
                            slotActors[slot].playAnimation(anim, -1);
                        }
                        break;
                    }

                    // Opcodes 23 and 24 set and clear actor flags; bit 0x800000 also pauses or
                    // resumes the actor.
                    case 23: {
                        int flags
                                = (scriptData[pos + 3] & 0xff) << 24
                                | (scriptData[pos + 2] & 0xff) << 16
                                | (scriptData[pos + 1] & 0xff) << 8
                                | scriptData[pos] & 0xff;
                        pos += 4;
                        if (slotActors[slot] != null) {
                            if ((flags & 0x800000) != 0) {
                                slotActors[slot].paused = true;
                            }
                            slotActors[slot].setFlags(flags);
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
                        if (slotActors[slot] != null) {
                            if ((flags & 0x800000) != 0) {
                                slotActors[slot].paused = false;
                            }
                            slotActors[slot].clearFlags(flags);
                        }
                        break;
                    }

                    // Opcodes 31 and 32 carry operands that are stepped over.
                    case 31: {
                        pos += 2;
                        pos += 2;
                        break;
                    }

                    case 32: {
                        pos += 2;
                        break;
                    }

                    // Opcodes 34 to 36 send a command to the actor with the given id, with one or
                    // two optional arguments, -1 when absent.
                    case 34: {
                        short receiverId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short actorCommand = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        sendToActor(receiverId, actorCommand, -1, -1);
                        break;
                    }

                    case 35: {
                        short receiverId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short actorCommand = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short commandArg = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        sendToActor(receiverId, actorCommand, commandArg, -1);
                        break;
                    }

                    case 36: {
                        short receiverId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short actorCommand = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short commandArg = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short commandExtra = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        sendToActor(receiverId, actorCommand, commandArg, commandExtra);
                        break;
                    }

                    // Opcodes 37 to 39 run executeCommand with up to two arguments.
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
                        // Opcodes 41 to 44 use slotBackActors[slot] with no null check, so a
                        // slot that uses them must have an entry there.
                        slotBackActors[slot].moveBy((x < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(x)), (y < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(y)));
                        break;
                    }

                    // Opcode 42's animation id is a single byte.
                    case 42: {
                        int anim = scriptData[pos++] & 0xff;
                        slotBackActors[slot].playAnimation(anim, -1);
                        break;
                    }

                    case 43: {
                        int flags
                                = (scriptData[pos + 3] & 0xff) << 24
                                | (scriptData[pos + 2] & 0xff) << 16
                                | (scriptData[pos + 1] & 0xff) << 8
                                | scriptData[pos] & 0xff;
                        pos += 4;
                        // For the back actor the pause bit replaces the flag change instead of
                        // adding to it.
                        if ((flags & 0x800000) != 0) {
                            slotBackActors[slot].paused = true;
                            break;
                        }

                        slotBackActors[slot].setFlags(flags);
                        break;
                    }

                    case 44: {
                        int flags
                                = (scriptData[pos + 3] & 0xff) << 24
                                | (scriptData[pos + 2] & 0xff) << 16
                                | (scriptData[pos + 1] & 0xff) << 8
                                | scriptData[pos] & 0xff;
                        pos += 4;
                        if ((flags & 0x800000) != 0) {
                            slotBackActors[slot].paused = false;
                            break;
                        }

                        slotBackActors[slot].clearFlags(flags);
                        break;
                    }

                    // Opcode 50 starts another entry through command 100: startMode 0 foreground,
                    // 1 and 2 background.
                    case 50: {
                        short startMode = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short scriptEntryId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(100, startMode, scriptEntryId, -1, -1);
                        break;
                    }

                    // Opcode 62 centres the camera on an actor through command 113.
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

                    // Opcode 65 plays a sound through command 117.
                    case 65: {
                        short value = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        executeCommand(117, value, -1, -1, -1);
                        break;
                    }

                    // Opcodes 68 to 80 forward their operands to commands 122, 130, 132 to 136 and
                    // 138.
                    case 68: {
                        short unitId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short destId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        executeCommand(122, unitId, destId, -1, -1);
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

                    // Opcode 87 with type 0 flashes the screen and forces a strong shake.
                    case 87: {
                        byte type = scriptData[pos++];
                        if (type == 0) {
                            Transition.startFlash(0, 100, 1, 4);
                            forceShake(5, 10);
                        }
                        break;
                    }

                    // Opcode 88 sets the objective marker in scaled coordinates.
                    case 88: {
                        short a = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short b = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;

                        setMarker((a < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(a)), (b < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(b)));
                        break;
                    }

                    case 89: {
                        // three unused 16-bit values
                        pos += 2;
                        pos += 2;
                        pos += 2;
                        // Text id of the line, one stepped-over byte, then the box type; the box
                        // sits at y 158 with anchor 33 and appears without a slide (state -1).
                        short lineTextId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        pos++;
                        byte boxType = scriptData[pos++];
                        openTextBox(-1, lineTextId, -1, 158, -1, boxType, 33);
                        setDialogState(-1);
                        // Close key and duration, another byte stepped over, then a flag that
                        // restarts the typewriter at speed 30 for a box without buttons.
                        byte closeKeyId = scriptData[pos++];
                        short duration = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        pos++;
                        setDialogClose(closeKeyId, duration, true);
                        if (scriptData[pos++] == 1) {
                            if (dialogType != 1 && dialogText != null) {
                                typeSpeed = 30;
                                typeTicks = 0;
                                visibleChars = 0;
                            }
                        }
                        // Portrait: actor id (0 or less for none) and side; player-like actors
                        // show a facing frame of focusHud, type 6 actors frame 6, others their own
                        // sprite.
                        short portraitActorId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        byte portraitSide = scriptData[pos++];
                        Actor portraitActor = portraitActorId <= 0 ? null : Actor.findById(portraitActorId);
                        if (portraitActor != null) {
                            Sprite portraitSprite = portraitActor.sprite;
                            if (portraitActor.kind == 2 && portraitActor.subKind == 0 || portraitActor.kind == 0 && portraitActor.subKind == 7) {
                                focusHud.setFrame(Actor.isFacingLeft(portraitActor) ? 3 : 2, -1);
                                portraitSprite = focusHud;
                            } else if (portraitActor.type == 6) {
                                focusHud.setFrame(6, -1);
                                portraitSprite = focusHud;
                            }
                            iconFrame = portraitSprite;
                            iconSide = portraitSide;
                            if (iconFrame != null) {
                                if (iconSide == 0) {
                                    iconFrame.flags &= ~1;
                                } else {
                                    iconFrame.flags |= 1;
                                }

                                // The portrait sits 16 pixels inside the right edge, or on the
                                // left with the text pushed 32 pixels over.
                                iconOffsetX = boxW - 16;
                                if (iconSide == 0) {
                                    iconOffsetX = 16;
                                    iconOffset = 32;
                                }

                                // The box is measured again to fit the narrower text area.
                                measureBox();
                            }
                        }
                        break;
                    }

                    // Opcode 90 ends the level through command 175.
                    case 90: {
                        executeCommand(175, -1, -1, -1, -1);
                        break;
                    }

                    // Opcode 91 switches the special unit's form and replays its animation.
                    case 91: {
                        byte value = scriptData[pos++];
                        if (value > 0) {
                            GameState.setForm(1);
                        } else {
                            GameState.setForm(0);
                        }

                        specialPlayer.playAnimation(GameState.animationFor(2), -1);
                        break;
                    }

                    case 100: {
                        short scriptAction = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        byte scriptDir = scriptData[pos++];
                        // Opcodes 100 and 101 use slotActors[slot] with no null check.
                        slotActors[slot].setAction(scriptAction, scriptDir, true);
                        break;
                    }

                    // Opcode 101 sets the slot actor's delay to the byte plus 10.
                    case 101: {
                        byte frames = scriptData[pos++];
                        slotActors[slot].delay = frames + 10;
                        break;
                    }

                    // Opcode 102 shows a hint message unless input is locked.
                    case 102: {
                        short hintTextId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        if (!inputLocked) {
                            executeCommand(169, hintTextId, -1, -1, -1);
                        }
                        break;
                    }

                    case 103: {
                        byte enable = scriptData[pos++];
                        setBackdropOn(enable > 0);
                        break;
                    }

                    // Opcodes 104 to 106 add an objective, finish one and destroy an actor.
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
            // slotLastKeyframe keeps the start of the entry just run.
            slotStepX[slot] = 0;
            slotStepY[slot] = 0;
            slotLastKeyframe[slot] = slotScriptPos[slot];
            // Reaching slotScriptEnd[slot] ends the script, and the next call returns true.
            if (pos >= slotScriptEnd[slot]) {
                slotScriptPos[slot] = -1;
            } else {
                slotScriptPos[slot] = pos;
                // per-tick step toward the target of the next entry's first move command
                int elapsed = slotTicks[slot];
                short target
                        = (short) ((scriptData[pos + 1] & 0xff) << 8
                        | scriptData[pos] & 0xff);
                // Only the first command of the next keyframe is looked at: its opcode is at
                // offset 3, after the tick and the count, and its operands start at offset 4.
                switch (slotTypes[slot]) {
                    case 1: {
                        // Type 1: for camera opcode 11, 12 or 14 the camera steps toward that goal
                        // over the ticks left before the next keyframe.
                        if (scriptData[pos + 3] == 11) {
                            int destX = ((short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) < 0 ? -1 : 1)
                                    * GameCanvas.scaleValue(Math.abs((short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff)));
                            int destY = ((short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) < 0 ? -1 : 1)
                                    * GameCanvas.scaleValue(Math.abs((short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff)));
                            slotStepX[slot]
                                    = GameCanvas.stepPerTick(destX - cameraX, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            slotStepY[slot]
                                    = GameCanvas.stepPerTick(destY - cameraY, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            break;
                        }
                        if (scriptData[pos + 3] == 12) {
                            int offsetX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) - viewWidth / 2;
                            int offsetY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) - viewHeight / 2;
                            int destX = (offsetX < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(offsetX));
                            int destY = (offsetY < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(offsetY));
                            slotStepX[slot]
                                    = GameCanvas.stepPerTick(destX - cameraX, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            slotStepY[slot]
                                    = GameCanvas.stepPerTick(destY - cameraY, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            break;
                        }
                        if (scriptData[pos + 3] == 14) {
                            computeFallbackOffset(player.aimDir);
                            int destX = restX;
                            int destY = restY;
                            slotStepX[slot]
                                    = GameCanvas.stepPerTick(destX - cameraX, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            slotStepY[slot]
                                    = GameCanvas.stepPerTick(destY - cameraY, (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                        }
                        break;
                    }
                    case 2: {
                        // Type 2: for move opcode 21 the actor steps toward the target and a unit
                        // turns to face it; types 5 and 6 in states 5 to 10 play animation 5.
                        if (slotActors[slot] != null && !isWalkableActor(slotActors[slot]) && scriptData[pos + 3] == 21) {
                            int moveDestX = ((short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) < 0 ? -1 : 1)
                                    * GameCanvas.scaleValue(Math.abs((short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff)));
                            int moveDestY = ((short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) < 0 ? -1 : 1)
                                    * GameCanvas.scaleValue(Math.abs((short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff)));
                            slotStepX[slot]
                                    = GameCanvas.stepPerTick(GameCanvas.diffOf(moveDestX, slotActors[slot].posX), (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            slotStepY[slot]
                                    = GameCanvas.stepPerTick(GameCanvas.diffOf(moveDestY, slotActors[slot].posY), (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            if (slotActors[slot].isGameState()) {
                                GameState movingUnit = (GameState) slotActors[slot];
                                movingUnit.aimDir = directionBetween(moveDestX, moveDestY, movingUnit.posX, movingUnit.posY);

                                int moveAnim = -1;
                                if ((movingUnit.type == 5)
                                        && (movingUnit.state >= 5)
                                        && (movingUnit.state <= 10)) {
                                    moveAnim = 5;
                                } else if ((movingUnit.type == 6)
                                        && (movingUnit.state >= 5)
                                        && (movingUnit.state <= 10)) {
                                    moveAnim = 5;
                                }
                                if (moveAnim > -1) {
                                    movingUnit.playAnimation(moveAnim, -1);
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Type 3: the same for the back actor with opcode 41.
                        if (scriptData[pos + 3] == 41) {
                            short rawX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff);
                            short rawY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff);
                            slotStepX[slot]
                                    = GameCanvas.stepPerTick(GameCanvas.diffOf((rawX < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(rawX)), slotBackActors[slot].posX),
                                    (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                            slotStepY[slot]
                                    = GameCanvas.stepPerTick(GameCanvas.diffOf((rawY < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(rawY)), slotBackActors[slot].posY),
                                    (target - elapsed < 0 ? -1 : 1) * GameCanvas.scaleValue(Math.abs(target - elapsed)));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

        } else if ((slotFlags[slot] & 1) != 0) {
            // Between keyframes the steps are applied once per call when flag bit 1 is set.
            switch (slotTypes[slot]) {
                case 1: {
                    cameraX += slotStepX[slot];
                    cameraY += slotStepY[slot];
                    break;
                }
                case 2: {
                    if (slotActors[slot] != null && !isWalkableActor(slotActors[slot])) {
                        slotActors[slot].setX(slotActors[slot].posX + slotStepX[slot]);
                        slotActors[slot].setY(slotActors[slot].posY + slotStepY[slot]);
                    }
                    break;
                }
                case 3: {
                    slotBackActors[slot].setX(slotBackActors[slot].posX + slotStepX[slot]);
                    slotBackActors[slot].setY(slotBackActors[slot].posY + slotStepY[slot]);
                    break;
                }
                default:
                    break;
            }
        }

        return false;
    }

	// ---- from GameScreen.6.java ----
    private static boolean animating;
    private static int selectedIndex = -1;



    // Actor units



    private static boolean suspended;
    private static Image bufferImage;
    private static int[][] tileGrid;
    private static int[] rowOffsets;
    private static int[] columnOffsets;

    private static final int SCRIPT_SLOT_MASK_PERSISTENT = 2;





    // Camera display offsets

    private static int offsetX2;
    private static int offsetY2;

    // Command argument storage








    private static final int STATE_7 = 7;
    private static final int STATE_TRANSITION_AFTER = 15;
    private static final int STATE_END = 9;

    private static final int BG_MUSIC = 0;


    private static boolean stepSequence() {
        // Steps every slot of the foreground range, since &= does not short-circuit, and is true
        // only when all of them are done.
        boolean all = true;
        for (int i = 0; i < sequenceSlotCount; i++) {
            all &= stepScript(sequenceSlotStart + i);
        }
        return all;
    }


    private static void stepBackgroundSlots() {
        for (int i = 0; i < slotCount; i++) {
            // Slots inside the pending range are stepped by stepSequence instead, so they are
            // excluded here to avoid stepping them twice in one pass.
            if (slotActive[i] && (i < sequenceSlotStart || i >= sequenceSlotStart + sequenceSlotCount) && stepScript(i)) {
                // A finished repeating slot starts over; any other finished slot is released.
                if ((slotFlags[i] & SCRIPT_SLOT_MASK_PERSISTENT) != 0) {
                    initSlot(i, true);
                } else {
                    resetSlot(i);
                }
            }
        }
    }


    static void executeCommand(int command, int arg1, int arg2, int arg3, int arg4) {
        // Dispatches commands from scripts and other callers; arguments a command does not use are
        // passed as -1. Commands 10 to 26 forward to the actor whose id is arg1.
        int i;
        GameState targetUnit;
        switch (command) {

            case 10: {
                sendToActor(arg1, 10, arg2, -1);
                return;
            }

            case 11: {
                sendToActor(arg1, 11, -1, -1);
                return;
            }

            case 12: {
                sendToActor(arg1, 12, -1, -1);
                return;
            }

            case 20: {
                sendToActor(arg1, 20, -1, -1);
                return;
            }

            case 21: {
                sendToActor(arg1, 21, -1, -1);
                return;
            }

            case 22: {
                sendToActor(arg1, 22, -1, -1);
                return;
            }

            case 23: {
                sendToActor(arg1, 23, -1, -1);
                return;
            }

            case 24: {
                sendToActor(arg1, 24, -1, -1);
                return;
            }

            case 25: {
                sendToActor(arg1, 25, -1, -1);
                return;
            }

            case 26: {
                sendToActor(arg1, 26, -1, -1);
                return;
            }

            case 100: {
                // arg1 selects: 0 foreground sequence, 1 background once, 2 background repeating.
                if (arg1 == 0) {
                    startSequence(arg2);
                    return;
                }


                if (arg1 == 1) {
                    startBackgroundEntry(arg2, false);
                    return;
                }


                if (arg1 == 2) {
                    startBackgroundEntry(arg2, true);
                    return;
                }

                break;
            }

            case 101: {
                // Changes the slots of entry arg1: arg2 0 releases them, 1 pauses, 2 resumes; the
                // key is recorded as in startSequence.
                int action = arg2;
                int entry = arg1;
                for (i = 0; i < entryCount; i++) {
                    if (entryIds[i] != entry) {
                        continue;
                    }


                    int entryIdx = i;
                    // Key of this entry within the current save slot, recorded once
                    int key = (saveSlot << 8) + entryIdx + 1;

                    // The search stops at the first zero, so seenEntryKeys must stay packed from
                    // index 0 with no gaps. At most 128 keys are kept; once full, new keys are
                    // silently not recorded.
                    found = false;
                    for (int j = 0; j < 128 && seenEntryKeys[j] != 0; j++) {
                        if (key == seenEntryKeys[j]) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        int j;
                        for (j = 0; j < 128 && seenEntryKeys[j] != 0; j++) {
                        }
                        if (j < 128) {
                            seenEntryKeys[j] = (short) key;
                        }
                    }

                    int offset = 0;

                    for (int k = 0; k < entryIdx; k++) {
                        offset += entrySlotCounts[k];
                    }

                    // These bounds also mark the range that stepBackgroundSlots skips and
                    // stepSequence steps, so they must be set before either runs for this entry.
                    sequenceSlotStart = offset;
                    sequenceSlotCount = entrySlotCounts[entryIdx];

                    for (int k = 0; k < sequenceSlotCount; k++) {
                        switch (action) {
                            case 0:
                                resetSlot(sequenceSlotStart + k);
                                break;
                            case 1:
                                slotActive[sequenceSlotStart + k] = false;
                                break;
                            case 2:
                                slotActive[sequenceSlotStart + k] = true;
                                break;
                        }
                    }

                    sequenceRunning = false;
                    return;
                }
                return;
            }

            case 102: {
                // Stops entry arg1 from repeating: its slots finish their current run and are then
                // released.
                int entry = arg1;
                for (i = 0; i < entryCount; i++) {
                    if (entryIds[i] != entry) {
                        continue;
                    }


                    int entryIdx = i;
                    int offset = 0;


                    for (int j = 0; j < entryIdx; j++) {
                        offset += entrySlotCounts[j];
                    }


                    // Clear the "persistent" bit on all script slots for this entry.
                    for (int j = 0; j < entrySlotCounts[entryIdx]; j++) {
                        slotFlags[offset + j] &= ~SCRIPT_SLOT_MASK_PERSISTENT;
                    }
                    break;
                }
                return;
            }

            case 113: {
                // Centres the view on actor arg1 at once, scrolling layer 1 and moving
                // cameraTarget to match.
                Actor actor;
                if ((actor = Actor.findById(arg1)) != null) {
                    int viewX = (actor.posX < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(actor.posX));
                    int viewY = (actor.posY < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(actor.posY));
                    // Places the actor 70 pixels from the left edge in special mode, otherwise at
                    // the horizontal centre of the view; vertically it is centred on viewHeight.
                    if (isSpecialMode()) {
                        viewX -= 70;
                    } else {
                        viewX -= viewWidth / 2;
                    }
                    viewY -= viewHeight / 2;
                    if (autoAim) {
                        aimLocked = true;
                    }
                    Sprite.scrollTo(1, viewX, viewY);
                    // The scrolled view, in pixels, becomes the camera position in fixed units and
                    // also the camera goal.
                    cameraTarget.setPosition((Sprite.getX(1) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Sprite.getX(1)))
                            , (Sprite.getY(1) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Sprite.getY(1))));
                    cameraX = cameraTarget.posX;
                    cameraY = cameraTarget.posY;
                    return;
                }
                break;
            }

            case 114: {
                // -1 goes back to the main menu, -2 does nothing, other values start that level.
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
                // Plays sound arg1 once.
                playSoundEvent(BG_MUSIC, arg1, false);
                return;
            }

            case 118: {
                return;
            }

            case 122: {
                if (arg1 == 0) {
                    targetUnit = player;
                } else {
                    targetUnit = GameState.findUnit(arg1);
                }
                Actor dest = GameState.findUnit(arg2);

                if (targetUnit == null || dest == null) {
                    return;
                }

                // Only a unit in state 5 takes a route.
                if (targetUnit.state != 5) {
                    return;
                }

                targetUnit.destination = new int[]{dest.posX, dest.posY};
                targetUnit.moveAlong(targetUnit.destination);
                targetUnit.setAction(5, -1);
                targetUnit.setFlags(536870912);

                // routedUnitCount counts units that received a route, and command 123 only switches
                // state once it is above zero.
                if (targetUnit.destination == null) {
                    break;
                }
                routedUnitCount++;
            }

            break;

            case 123: {
                // Enters the wait state 7 until the moving units stop or 450 updates pass.
                if (routedUnitCount <= 0) {
                    break;
                }


                resultState = 0;
                waitTicks = 0;
                setState(STATE_7);
                return;
            }

            case 125: {
                setState(STATE_END);
                return;
            }

            case 130: {
                Actor.findById(arg1).linkTo(Actor.findById(arg2));
                return;
            }

            case 132: {
                // Fades: arg1 0 clears (arg2 0 at once, else over 12 draws), 1 darkens (arg2 0 to
                // solid black, 2 over 12 draws), 2 sets mode 11 for 10 draws.
                switch (arg1) {
                    case 0:
                        switch (arg2) {
                            case 0:
                                fadeMode = 0;
                                break;

                            case 2:
                                fadeMode = 5;
                                fadeTicks = 12;
                                fadeLength = 12;
                                break;
                            default:
                                fadeMode = 5;
                                fadeTicks = 12;
                                fadeLength = 12;
                                break;
                        }
                        break;
                    case 1:
                        switch (arg2) {
                            case 0:
                                fadeMode = 1;
                                break;

                            case 2:
                                fadeMode = 6;
                                fadeLength = 12;
                                fadeTicks = 12;
                                break;
                        }
                        break;
                    case 2:
                        fadeMode = 11;
                        fadeTicks = 10;
                        fadeLength = 10;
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
                    targetUnit = player;
                } else {
                    targetUnit = GameState.findUnit(arg1);
                }
                Actor dest = GameState.findUnit(arg2);

                if (targetUnit == null || dest == null) {
                    return;
                }

                if (targetUnit.state != 5) {
                    return;
                }

                targetUnit.destination = new int[]{dest.posX, dest.posY};
                targetUnit.moveAlong(targetUnit.destination);
                targetUnit.setAction(5, -1);
                // Same as command 122 but marks the script state dirty and does not count towards
                // routedUnitCount.
                sequenceRunning = true;
                targetUnit.setFlags(536870912);
                return;
            }

            case 135: {
                // Spawns at the pixel point (arg2, arg3): arg1 0 and 1 create a unit of kind 1 or
                // 0, arg1 2 a particle with a random id from 3 to 8.
                int dx = (arg2 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg2));
                int dy = (arg3 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg3));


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
                        Actor.spawnParticle(id = GameCanvas.randomRange(3, frames + 1), dx, dy, Integer.MAX_VALUE);
                        break;
                }
                return;
            }

            case 136: {
                int resumeEntry = arg2;
                int checkpointActorId = arg1;
                // Save level progress
                // Step 1: Wipe the previous save buffer clean
                for (i = 0; i < saveBuffer.length; i++) {
                    saveBuffer[i] = 0;
                }
                // Step 2: Keep the base values and a copy of the group slots
                savedOrigin[0] = baseScore;
                savedOrigin[1] = baseBonus;
                for (i = 0; i < objectiveSlots.length; i++) {
                    // Copies row by row, so savedObjectiveSlots must already have rows of at least the
                    // same length as objectiveSlots.
                    System.arraycopy(objectiveSlots[i], 0, savedObjectiveSlots[i], 0, objectiveSlots[i].length);
                }

                checkpointSaved = true;

                // The checkpoint position is taken from actor arg1, which has to exist.
                Actor actor = Actor.findById(checkpointActorId);
                resumePosition[0] = actor.posX;
                resumePosition[1] = actor.posY;
                resumeMarker[0] = markerX;
                resumeMarker[1] = markerY;
                resumeEntryId = resumeEntry;


                for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
                    // Two teams of 12 entries each, with 8 lock values per entry; savedSlotData must
                    // be sized to match.
                    for (int teamSlot = 0; teamSlot < 12; teamSlot++) {
                        savedEnabled[teamIdx][teamSlot] = GameState.slotEnabled[teamIdx][teamSlot];
                        System.arraycopy(GameState.slotData[teamIdx][teamSlot], 0, savedSlotData[teamIdx][teamSlot], 0, 8);
                    }
                }

                if (player == null) {
                    resumePlayerId = -1;
                } else {
                    resumePlayerId = player.id;
                }


                if (player == null || player.equipped == null) {
                    resumeEquipment = -1;
                } else {
                    resumeEquipment = player.equipped[0];
                }

                // In levels 3 and 7 the special unit's form is kept too.
                if (isSpecialMode()) {
                    savedAltForm = GameState.isAltForm(specialPlayer.getForm());
                }

                if (GameState.leaderActive) {
                    savedLeaderId = GameState.leader.id;
                    savedLeaderMode = GameState.leaderMode;
                } else {
                    savedLeaderId = 0;
                }

                savedActiveUnit = hasActiveUnit;
                savedBackdropOn = backdropOn;
                savedFadeState = Transition.fadeState;
                savedFadeLevel = Transition.fadeLevel;

                // Serialises all active characters and their positions into the save buffer
                int offset = 0;
                Actor item;
                for (int actorIndex = 0; actorIndex < Actor.all.length; actorIndex++) {
                    // Each persistent actor writes a 20-byte record: id, x and y in pixels,
                    // action, flags in 4 bytes, animation id and time, frame, direction, flipped
                    // and active; restoreSnapshot reads the same layout.
                    if ((item = Actor.all[actorIndex]) != null && item.persistent) {
                        writeShort(saveBuffer, offset, (short) item.id);
                        writeShort(saveBuffer, offset + 2, (short) ((item.posX < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(item.posX))));
                        writeShort(saveBuffer, offset + 4, (short) ((item.posY < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(item.posY))));
                        writeShort(saveBuffer, offset + 6, (short) item.action);
                        int value = item.flags;
                        byte[] buf1 = saveBuffer;
                        buf1[offset + 8] = (byte) value;
                        buf1[offset + 9] = (byte) (value >> 8);
                        buf1[offset + 10] = (byte) (value >> 16);
                        buf1[offset + 11] = (byte) (value >>> 24);
                        writeShort(saveBuffer, offset + 12, (short) item.animId);
                        writeShort(saveBuffer, offset + 14, item.sprite == null ? (short) 0 : (short) item.sprite.getTime());
                        saveBuffer[offset + 16] = (byte) item.animFrame;
                        saveBuffer[offset + 17] = (byte) item.direction;
                        saveBuffer[offset + 18] = (byte) (item.flipped ? 1 : 0);
                        saveBuffer[offset + 19] = (byte) (item.active ? 1 : 0);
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
                // Stores arg1 unless input is locked.
                if (inputLocked) {
                    break;
                }


                nextAction = arg1;
                return;
            }

            case 144: {
                // Assumes a player unit exists; with none this throws.
                player.stop();
                // The player stops with action 1, and exitRequested starts the restart sequence in
                // screen 18.
                player.action = 1;
                exitRequested = true;
                player.speed = 0;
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
                // Puts the player into action 52 and marks the script state busy.
                sequenceRunning = true;
                player.setAction(52, 1);
                return;
            }

            case 159: {
                // arg1 1 turns on attack framing; arg2 is the target actor.
                if (arg1 == 1) {
                    attackMode = true;
                } else {
                    attackMode = false;
                }

                // In mode one the leader takes the target, otherwise the player unit does.
                if (isModeOne()) {
                    GameState.leader.target = Actor.findById(arg2);
                    return;
                }

                player.target = Actor.findById(arg2);
                return;
            }

            case 161: {
                // Starts the timed scene with the leader; when the scene actor is type 30 the
                // result starts sequence arg1 on success or arg2 on failure.
                startScene(GameState.leader);
                successTarget = arg1;
                failureTarget = arg2;
                return;
            }

            case 163: {
                // With arg3 1 the first call starts a chase toward unit arg2 and later calls
                // switch unit arg1 to state 6; other arg3 values switch it only when it is active.
                targetUnit = GameState.findUnit(arg1);
                Actor dest = GameState.findUnit(arg2);

                if (arg3 == 1) {

                    if (GameState.chasing) {
                        targetUnit.changeState(6);
                        return;
                    }


                    GameState.chasing = true;
                    GameState.chaseTicks = 0;
                    targetUnit.walkTo(dest.posX, dest.posY);
                    return;
                }


                if (targetUnit.active) {
                    targetUnit.changeState(6);
                    return;
                }

                break;
            }

            case 164: {
                // Jumps the player to the pixel point (arg1, arg2) with arg3.
                player.jumpTo((arg1 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg1)), (arg2 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg2)), arg3);
                return;
            }

            case 165: {
                // Marker at the pixel point (arg1, arg2), stored in fixed units.
                setMarker((arg1 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg1)), (arg2 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg2)));
                return;
            }

            case 166: {

                // Starts a wave on the special unit: amplitude, length and step are multiplied by
                // 16 and the total is step times count; wave type 2 in level 3 also calls
                // startWave.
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
                specialPlayer.changeState(9);
                return;
            }

            case 167: {

                // Places the boss 128 pixels past the right edge of the view, vertically centred;
                // if its animation is 30, arg1 sets a delay and arg2 the mode: 0 gives 2, 1 gives
                // 1, others 2 and enraged.
                int bossX = Sprite.getX(1) + 400 + 128;
                int bossY = Sprite.getY(1) + 94;

                GameState.boss.setPosition((bossX < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(bossX)), (bossY < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(bossY)));

                if (GameState.boss.animId == 30) {

                    GameState.bossDelay = GameCanvas.toFixed(arg1);

                    if (GameState.bossDelay > 0) {
                        GameState.bossPhase = 1;
                        GameState.boss.setDelay(GameState.bossDelay);
                    }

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

                // Level 1 shows event 18 or 42. Elsewhere unit arg1 enters from the side away from
                // the player, half its height below the view centre, with escort behaviour and
                // animation 26.
                if (isModeOne()) {
                    if (arg1 == 0) {
                        GameState.showEvent(18);
                        return;
                    }

                    GameState.showEvent(42);
                    return;
                }

                targetUnit = GameState.findUnit(arg1);
                targetUnit.flipped = false;
                targetUnit.active = true;

                // The unit enters from the side away from the player unit: from the left edge,
                // facing 2, if it is on the right half, otherwise from the right edge, facing 6.
                if (player.screenX > 200) {
                    targetUnit.direction = 2;
                    targetUnit.posX = GameCanvas.toFixed(Sprite.getX(1) - targetUnit.width);
                } else {
                    targetUnit.direction = 6;
                    targetUnit.posX = GameCanvas.toFixed(Sprite.getX(1) + 400 + targetUnit.width);
                }


                targetUnit.posY = GameCanvas.toFixed(Sprite.getY(1) + 94 + targetUnit.height / 2);
                targetUnit.behavior = GameState.escortBehavior;
                targetUnit.setFrame(0);
                targetUnit.playAnimation(26, -1);
                playSoundEvent(BG_MUSIC, 24, false);
                return;
            }

            case 169: {
                // Shows text arg1 as a blocking message unless the sequence was skipped.
                if (sequenceSkipped) {
                    break;
                }


                blockInput = true;
                message = getString(arg1);
                return;
            }

            case 170: {

                // Teleports the player to actor arg2, facing arg3, through state 15; arg2 of 0 or
                // less does nothing.
                if (arg2 <= 0) {
                    break;
                }

                Actor dest = (GameState) Actor.findById(arg2);
                teleportX = dest.posX;
                teleportY = dest.posY;
                teleportDirection = arg3;
                setState(STATE_TRANSITION_AFTER);
                return;
            }

            case 171: {
                // Switches the special unit's form as opcode 91 does.
                if (arg1 == 1) {
                    GameState.setForm(1);
                } else {
                    GameState.setForm(0);
                }

                specialPlayer.playAnimation(GameState.animationFor(2), -1);
                return;
            }

            case 172: {
                int objectiveId = arg1;
                for (i = 0; i < objectiveSlots.length; i++) {
                    // An objective id already held in an active or finished slot is not added twice.
                    if (objectiveSlots[i][0] == objectiveId && objectiveSlots[i][1] != 0) {
                        return;
                    }
                }

                // Find the first free group slot
                int[][] groups = objectiveSlots;
                int free = -1;
                for (i = 0; i < groups.length; i++) {
                    if (groups[i][1] == 0) {
                        free = i;
                        break;
                    }
                }

                // When all ten slots are in use the new objective id is dropped without notice.
                if (free == -1) {
                    return;
                }

                // Status 1 marks the slot open; the notice uses title text 143 at x 200.
                objectiveSlots[free][0] = objectiveId;
                objectiveSlots[free][1] = 1;
                openTextBox(143, objectiveId, 200, -1, -1, 0, 3);
                titlePalette = 5;
                textAnchor = 17;
                playSoundEvent(BG_MUSIC, 7, false);
                GameCanvas.markDirty();
                return;
            }

            case 173: {
                int objectiveId = arg1;
                for (i = 0; i < objectiveSlots.length; i++) {
                    // Moves every matching slot from 1 to 2; slots in state 2 no longer count as
                    // free but still block re-adding the objective id.
                    if (objectiveSlots[i][0] == objectiveId && objectiveSlots[i][1] == 1) {
                        objectiveSlots[i][1] = 2;
                        openTextBox(144, objectiveId, 200, -1, -1, 0, 3);
                        titlePalette = 4;
                        textAnchor = 17;
                        playSoundEvent(BG_MUSIC, 7, false);
                    }
                }
                break;
            }

            case 174: {
                // Destroys actor arg1 if it exists.
                if (arg1 > 0) {
                    targetUnit = (GameState) Actor.findById(arg1);

                    if (targetUnit != null) {
                        targetUnit.destroy();
                    }
                }
                return;
            }

            case 175:
                // Ends the level: levelFinished makes screen 18 show the score once the 12-draw
                // darkening started here is over.
                levelFinished = true;
                gameOver = true;
                executeCommand(132, 1, 2, -1, -1);
        }
    }


    static void sendToActor(int receiverId, int command, int arg, int extra) {
        Actor actor;
        // Unknown ids are ignored.
        if ((actor = Actor.findById(receiverId)) != null) {
            actor.handleCommand(command, arg, extra);
        }
    }

    private static void resetLevelState() {
        // Prepares a started or restarted level: leader in level 1, focus actor, objective slots
        // unless a checkpoint is kept, camera at the focus actor's resting point, routed count and
        // music. focusActor has to be set, since its direction is read.
        if (player != null) {
            if (isModeOne()) {
                GameState.leader = GameState.findUnit(leaderId);
                GameState.leader.direction = 4;
            } else {
                GameState.leader = null;
            }
        }

        if (isModeOne()) {
            player.resetState();
        }

        if (player != null) {
            if (!GameState.leaderActive) {
                focusActor = player;
            } else if (GameState.leader != null) {
                focusActor = GameState.leader;
            }
        }

        // A save made by command 136 sets checkpointSaved, which keeps its group slots through the
        // reset.
        if (!checkpointSaved) {
            // Resets the group slots to empty
            objectiveSlots = new int[10][2];
            savedObjectiveSlots = new int[10][2];
        }

        offsetX2 = 0;
        offsetY2 = 0;

        for (int i = 0; i < 3; i++) {
            cameraCounters[i] = 0;
        }

        // The camera starts at the resting point for the focus actor's facing, and offsetX/Y
        // record that framing for mode 3.
        computeFallbackOffset(focusActor.direction);
        cameraX = restX;
        cameraY = restY;
        cameraTarget.setPosition(cameraX, cameraY);
        offsetX = cameraTarget.posX - focusActor.posX;
        offsetY = cameraTarget.posY - focusActor.posY;
        moveMode = 3;
        sequenceRunning = false;
        forceRefresh = false;
        routedUnitCount = 0;
        levelMusic = levelMusicIds[saveSlot];
        playSoundEvent(BG_MUSIC, levelMusic, true);
    }

	// ---- from GameScreen.7.java ----
    public static boolean touchEnabled = true;

    public static boolean paused; // 为真时标记动画不推进

    private static int loadProgress;

    private static int pendingScreen = -1;




    private static int loadStep = 0;

    private static boolean loaded = false;




    private static int animTicks;



    private static int pauseCount;


    private static int frameTimer;





    public static int selectedNation = 1;

    private static int menuIndex = 0;


    private static boolean busy;






    private static Sprite effectAnim;

    private static boolean waiting;


    private static int cursorY;

    private static int cursorFrame;


    public static int uiSubStep;

    private static boolean keyLocked;

    private static boolean keyRepeat;

    private static int[] tempRect;

    private static int[] tempBox;

    private static int[][] frameTable;

    private static int[] keyStates;


    private static int[] scoreDigits;


    private static int backdropColor;

    private static int sceneDuration;

    private static int sceneElapsed;

    static int anchorX;

    static int anchorY;






    private static boolean markerHidden;


    private static boolean showLoading;






    private static long frameStartTime;

    private void renderFrame() {
        // Draws one level frame: scene or debug overlays by state, backdrop, tile layer and
        // actors, overlay tiles, transitions, HUD, fade, effects, marker, FPS and loading text.
        // Some sprites and fades advance inside it, so each call moves them on by one frame.
        GameCanvas.setClip(0, 0, 400, 188);
        frameStartTime = System.currentTimeMillis();
        Actor.updateList();
        frameStartTime = System.currentTimeMillis();
        switch (state) {
            // State 13 draws the scene panel and prompt, then a bar in two halves that shrink with
            // the time left.
            case 13: {
                Graphics graphics = GameCanvas.graphics;

                if (state == 13 && hudPanel != null && cornerIcon != null && portrait != null) {
                    hudPanel.draw();
                    hudPanel.advance(GameCanvas.frameTime);

                    if (Input.isHeld(KeyCodes.FIRE)) {
                        Sprite2 sprite2 = sprites[14];
                        Graphics graphics2 = graphics;
                        sprite2.drawFrame(graphics2, 37, cornerIcon.x, cornerIcon.y, 0);
                    } else if (buttonMode == 11) {
                        // In the pause menu (screen 11) the scene drawing stops here, before the
                        // countdown bar, and the rest of the frame is still drawn.
                        break;
                    } else {
                        cornerIcon.advance(GameCanvas.frameTime);
                        cornerIcon.draw();
                    }

                    portrait.drawFrame(graphics, 3, 200, 47, 0);
                    portrait.drawFrame(graphics, 1, 200, 47, 0);

                    // 按剩余时间裁剪左右两半后再绘制
                    int[] bounds = new int[4];
                    for (int side = 0; side < 2; side++) {
                        portrait.getFrameBounds(bounds, side == 0 ? 4 : 2, 200, 47, 0);
                        // Each half keeps its width share equal to the time left: with 90 updates
                        // and 45 gone, half the width.
                        int width = ((bounds[2] - bounds[0]) * (sceneDuration - sceneElapsed)) / sceneDuration;
                        int halfHeight = bounds[3] - bounds[1];
                        if (side == 0) {
                            GameCanvas.clipTo(graphics, bounds[2] - width, 47 - halfHeight, width, halfHeight << 1);
                        } else {
                            GameCanvas.clipTo(graphics, bounds[0], 47 - halfHeight, width, halfHeight << 1);
                        }
                        portrait.drawFrame(graphics, side == 0 ? 4 : 2, 200, 47, 0);
                    }
                }
                break;
            }
            case 14: {
                // The debug screen replaces the whole frame: option names, NO/YES values and a
                // pointer at the selected row.
                Graphics optionsGraphics = GameCanvas.graphics;
                if (debugMenuEnabled) {
                    optionsGraphics.setColor(0);
                    GameCanvas.fillRect(optionsGraphics, 0, 0, 400, 188);
                    Input.drawButton(optionsGraphics, KeyCodes.UP);
                    Input.drawButton(optionsGraphics, KeyCodes.DOWN);
                    Input.drawButton(optionsGraphics, KeyCodes.LEFT);
                    Input.drawButton(optionsGraphics, KeyCodes.RIGHT);
                    Input.drawButton(optionsGraphics, KeyCodes.SELECT);
                    int optionY = 30;
                    for (int i = 0; i < optionNames.length; i++) {
                        drawLabel(0, 0, optionNames[i], 30, optionY, 20);
                        drawLabel(0, 0, debugOptionValues[i] == 0 ? "NO" : "YES", 360, optionY, 20);
                        if (i == selectedOption) {
                            sprites[13].drawFrame(optionsGraphics, 68, 10, optionY + (fonts[0].getHeight() >> 1), 0);
                        }
                        optionY += 30;
                    }
                }
                return;
            }
            default:
                break;
        }

        // saveSlot must be a valid index into levelHasBackdrop here. Its initial value of -1 would
        // throw.
        if (levelHasBackdrop[saveSlot] && player != null && backdropOn) {
            if (GameState.followCamera) {
                int signX = (GameState.backdropX - viewRect[0] < 0) ? -1 : 1;
                Transition.drawClippedFrame(GameCanvas.graphics, signX * GameCanvas.toPixels(Math.abs(GameState.backdropX - viewRect[0])),
                        (GameState.backdropY - viewRect[1] >= 0 ? 1 : -1) * GameCanvas.toPixels(Math.abs(GameState.backdropY - viewRect[1])), backdropColor);
            } else {
                this.drawPanel(GameCanvas.graphics, 0, 0, 400, 188, -1, backdropColor);
            }
            for (int index = 0; index < Actor.orderCount; index++) {
                Actor actor = Actor.all[Actor.order[index]];
                if (actor.type == 16) {
                    actor.draw();
                }
            }
        }
        // Tile layer and actors are drawn once a unit exists; drawTiles then paints the overlay
        // tiles over them.
        if (player != null || specialPlayer != null) {
            Sprite.paintLayer(GameCanvas.graphics, 1);
            Actor.drawAll();
            drawTiles(GameCanvas.graphics);
        }

        // addTiming charges the time since the last mark to a profiling section.
        addTiming(3);
        Transition.render(GameCanvas.graphics);
        addTiming(2);
        Transition.drawPulse(GameCanvas.graphics);

        if (player != null) {
            // HUD bars are skipped during sequences and fades, and when GameState hides them.
            if (state != 2 && fadeMode == -1 && !GameState.hudHidden) {
                int value;
                int[] bounds = new int[4];
                int amount;
                int[] stats;

                sprites[13].drawFrame(GameCanvas.graphics, 0, 0, 0, 0);
                sprites[13].drawFrame(GameCanvas.graphics, 3, 0, 0, 0);
                sprites[13].getPartRect(4, 0, bounds, 0);

                // 生命条按比例裁剪
                value = (player.health * bounds[2]) / player.maxHealth;
                // The clip keeps that share: health 50 of 100 on an 80-pixel bar shows 40 pixels.
                GameCanvas.setClip(bounds[0], bounds[1], value, bounds[3]);
                sprites[13].drawFrame(GameCanvas.graphics, 4, 0, 0, 0);
                GameCanvas.setClip(0, 0, 400, 188);

                sprites[13].drawFrame(GameCanvas.graphics, 5, 0, 0, 0);
                sprites[13].drawFrame(GameCanvas.graphics, GameState.portraitFrame, 0, 0, 0);

                // Skill gauge: the charge is capped at its maximum and shown as 0 while the skill
                // is locked.
                if (player.skill != null) {
                    if (player.skill[1] > player.skill[2]) {
                        player.skill[1] = player.skill[2];
                    }
                    value = player.skill[1];
                    if (GameState.isSkillLocked(player.skill)) {
                        value = 0;
                    }

                    if (GameState.skillUnlocked[player.skill[0]]) {
                        int cost = GameState.getSkillCost(player.skill[0], 3);
                        // Each unlocked skill has its own frames; skills 0 and 5 fill a bar from
                        // the left, 1 and 3 fill from the right with the cursor at its edge while
                        // the action is 130.
                        switch (player.skill[0]) {
                            case 0:
                                sprites[13].drawFrame(GameCanvas.graphics, 43, 0, 0, 0);
                                sprites[13].getFrameBounds(clipRect, 42, 0, 0, 0);
                                GameCanvas.setClip(clipRect[0], 0, value * (clipRect[2] - clipRect[0]) / cost, 188);
                                sprites[13].drawFrame(GameCanvas.graphics, 42, 0, 0, 0);
                                GameCanvas.setClip(0, 0, 400, 188);
                                sprites[13].drawFrame(GameCanvas.graphics, 6, 215, 20, 0);
                                if (Input.isHeld(Keys.specialButton) && buttonMode == 18) {
                                    sprites[13].drawFrame(GameCanvas.graphics, 86, 215, 20, 0);
                                    break;
                                }
                                break;
                            case 1:
                                if (GameState.skillUnlocked[player.skill[0]]) {
                                    sprites[13].drawFrame(GameCanvas.graphics, 13, 0, 0, 0);
                                    if (Input.isHeld(Keys.specialButton) && buttonMode == 18) {
                                        sprites[13].drawFrame(GameCanvas.graphics, 83, 0, 0, 0);
                                    }
                                    sprites[13].getPartRect(19, 0, bounds, 0);

                                    amount = (value * bounds[2]) / cost;
                                    if (player.action == 130) {
                                        cursor.play(1, 1);
                                        cursor.setPosition(bounds[2] - amount, 0);
                                        cursor.draw();
                                        if (buttonMode == 18) {
                                            cursor.advance(GameCanvas.frameTime);
                                        }
                                    } else if (!cursor.isStopped()) {
                                        cursor.play(-1, -1);
                                    }

                                    GameCanvas.setClip((bounds[0] + bounds[2]) - amount, bounds[1], amount, bounds[3]);
                                    sprites[13].drawFrame(GameCanvas.graphics, 19, 0, 0, 0);
                                    GameCanvas.setClip(0, 0, 400, 188);
                                    break;
                                }
                                break;
                            case 3:
                                sprites[13].drawFrame(GameCanvas.graphics, 15, 0, 0, 0);
                                if (Input.isHeld(Keys.specialButton) && buttonMode == 18) {
                                    sprites[13].drawFrame(GameCanvas.graphics, 82, 0, 0, 0);
                                }
                                sprites[13].getPartRect(18, 0, bounds, 0);

                                amount = (value * bounds[2]) / cost;
                                if (player.action == 130) {
                                    cursor.play(0, 1);
                                    cursor.setPosition((bounds[2] - amount), 0);
                                }

                                if (!cursor.isStopped()) {
                                    cursor.draw();
                                    if (buttonMode == 18) {
                                        cursor.advance(GameCanvas.frameTime);
                                    }
                                }

                                GameCanvas.setClip((bounds[0] + bounds[2]) - amount, bounds[1], amount, bounds[3]);
                                sprites[13].drawFrame(GameCanvas.graphics, 18, 0, 0, 0);
                                GameCanvas.setClip(0, 0, 400, 188);
                                break;
                            case 5:
                                sprites[13].drawFrame(GameCanvas.graphics, 43, 0, 0, 0);
                                sprites[13].getFrameBounds(clipRect, 42, 0, 0, 0);
                                GameCanvas.setClip(clipRect[0], 0, value * (clipRect[2] - clipRect[0]) / cost, 188);
                                sprites[13].drawFrame(GameCanvas.graphics, 42, 0, 0, 0);
                                GameCanvas.setClip(0, 0, 400, 188);
                                sprites[13].drawFrame(GameCanvas.graphics, 16, 0, 0, 0);
                                if (Input.isHeld(Keys.specialButton) && buttonMode == 18) {
                                    sprites[13].drawFrame(GameCanvas.graphics, 81, 0, 0, 0);
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    stats = player.getBaseStatus(6);
                    amount = 0;
                    // One icon per point of stats[7], 20 pixels apart leftward from x 210.
                    while (amount < stats[7]) {
                        sprites[13].drawFrame(GameCanvas.graphics, 17, 210 - (amount * 20), 30, 0);
                        amount++;
                    }
                }
            }

            // Level 1 HUD: a health frame that changes every 15 points and a 150-pixel energy
            // gauge; while energy drains, the second marker sits 15 pixels below the first.
            if (state != 2 && isModeOne()) {
                int frame = player.health / 15;
                sprites[13].drawFrame(GameCanvas.graphics, frame + 48, 0, 188, 0);
                this.drawPanel(GameCanvas.graphics, 0, 14, 15, 160, -1, 2130706432);

                Graphics hudGraphics = GameCanvas.graphics;
                GameCanvas.setDrawColor(16711680);
                GameCanvas.fill(6, 19, 3, 150);
                int level = (150 * (GameState.energy >> 8)) / (GameState.maxEnergy >> 8);
                sprites[13].drawFrame(hudGraphics, 45, 7, 169 - level, 0);
                if ((level - 15) > 0) {
                    level -= 15;
                } else {
                    level = 0;
                }
                if (GameState.energyDrain == 0 || GameState.energyFrozen) {
                    level = (150 * (GameState.energy >> 8)) / (GameState.maxEnergy >> 8);
                }
                sprites[13].drawFrame(hudGraphics, 44, 7, 169 - level, 0);
            }
        }

        if (state != 2 && fadeMode == -1 && isSpecialMode()) {
            sprites[13].drawFrame(GameCanvas.graphics, 47, 10, 10, 0);
            GameCanvas.setDrawColor(0);
            GameCanvas.fill(20, 9, 61, 4);
            GameCanvas.setDrawColor(16777215);
            GameCanvas.fill(20, 9, 60, 3);
            GameCanvas.setDrawColor(16711680);
            // The enemy bar is 60 pixels wide. For example, specialPlayer hp 50 of maxHp 100 fills 30.
            // specialPlayer must be non-null whenever isSpecialMode() is true.
            GameCanvas.fill(20, 9, (specialPlayer.health * 60) / specialPlayer.maxHealth, 3);
            Actor.sharedSheets[3].drawAnimStep(GameCanvas.graphics, 37, 0, 200, 168, 0);
            // Quest progress: each stage owns 38 pixels of the bar (63 in level 3), and the lead
            // marker runs 15 pixels ahead, capped at the segment end.
            if (GameState.questActive) {
                if (saveSlot != 7 || GameState.questStage != 4) {
                    this.drawPanel(GameCanvas.graphics, 103, 168, 194, 20, -1, 2130706432);
                    GameCanvas.setDrawColor(16711680);
                    GameCanvas.fill(105, 177, 190, 6);

                    Graphics questGraphics = GameCanvas.graphics;
                    int segment = saveSlot == 3 ? 63 : 38;
                    int start = GameState.questStage * segment;
                    int progress = (GameCanvas.toPixels(GameState.questTimer) * segment) / GameState.questTimeLimit;
                    sprites[13].drawFrame(questGraphics, 45, start + 105 + progress, 177, 0);
                    int marker = progress + 15;
                    if (marker >= segment) {
                        marker = segment;
                    }
                    if (saveSlot == 3 && GameState.questStage == 2) {
                        marker = segment;
                    }
                    // 警告状态下闪烁
                    if (!GameState.questWarning || (GameCanvas.frameCount % 10) > 3) {
                        sprites[13].drawFrame(questGraphics, 44, start + 105 + marker, 177, 0);
                    }
                    GameState.updateQuest();
                    GameState.updateQuestHint();
                }
            } else {
                GameState.updateQuest();
                GameState.updateQuestHint();
            }
        }

        Transition.drawShutter(GameCanvas.graphics);

        Graphics graphics2 = GameCanvas.graphics;
        switch (fadeMode) {
            // Mode 0 clears at once; mode 1 keeps the screen black.
            case 0:
                fadeMode = -1;
                break;
            case 1:
                graphics2.setColor(0);
                GameCanvas.fillRect(graphics2, 0, 0, 400, 188);
                break;
            case 5:
            case 6:
                // 淡入淡出遮罩
                int alpha = 255 * (fadeMode == 6 ? fadeLength - fadeTicks : fadeTicks) / fadeLength;
                this.drawPanel(graphics2, 0, 0, 400, 188, -1, alpha << 24);
                fadeTicks--;
                if (fadeTicks == 0) {
                    fadeMode = -1;
                    break;
                }
                break;
            default:
                break;
        }

        GameState.drawEffects();

        // The marker arrow shows only for a non-negative marker, and stops animating while paused.
        if (markerX >= 0 && markerY >= 0 && markerArrow != null && !markerHidden) {
            markerArrow.draw();
            if (!paused) {
                markerArrow.advance(GameCanvas.frameTime);
            }
        }

        // 调试信息：帧率与内存
        if (drawFps) {
            GameCanvas.setDrawColor(0);
            GameCanvas.fill(0, 0, 45, 15);
            GameCanvas.fill(300, 0, 100, 15);
            // A frameTime of 49 ms gives 20 FPS; memory is shown as free over total in KB.
            int fps = 1000 / (GameCanvas.frameTime + 1);
            String str = new StringBuffer().append("FPS: ").append(fps).toString();
            drawLabel(1, 0, str, 0, 0, 20);
            int totalKb = (int)(Runtime.getRuntime().totalMemory() >> 10);
            int freeKb = (int)(Runtime.getRuntime().freeMemory() >> 10);
            StringBuffer memLabel = new StringBuffer().append("Mem:");
            String memValues = new StringBuffer().append(freeKb).append("/").append(totalKb).toString();
            String memText = new StringBuffer().append(memLabel.append(memValues).toString()).toString();
            drawLabel(1, 0, memText, 400, 0, 24);
        }

        addTiming(3);

        // showLoading covers the frame with the scrolling text and the blinking prompt.
        if (showLoading) {
            Graphics loadingGraphics = GameCanvas.graphics;
            loadingGraphics.setColor(0);
            GameCanvas.fillRect(loadingGraphics, 0, 0, 400, 188);
            setHints(-1, -1, false);
            drawScrollingText(loadingGraphics);
            drawBlinkingText(168);
        }
    }

	// ---- from GameScreen.8.java ----
  private static int tickAccumulator;
  public static int movingUnitCount = 0;
  private static int waitTicks = 0;
  private static int transitionTicks;
  private static int commandDelay;
  private static int delayedCommandArg;
  private static boolean needsRefresh;
  private static int[] layoutValues;
  private static int[][] cellTable;
  private static Actor[] actorSlots;
  private static int ambientTimer;
  private static int animationTicks;
  private static int minigamePhase;
  private static int successTarget;
  private static int failureTarget;
  static int nudgeX;
  static int nudgeY;
  private static boolean markerInRange;
  private static boolean showingMessage;
  private static String pendingMessage;
  private static boolean clearFrameTimes;

  private static void updateGame() {
    // One level update: timers, the state machine, camera, actors, marker arrow, ambient sound,
    // the delayed opening script and transitions. Scripts step only on 66 ms ticks, while camera
    // and actors move on every call; clearFrameTimes restarts the profiling sums first.
    if (clearFrameTimes) {
      frameTimes = new long[8];
    }
    boolean tick = false;
    elapsedTime += (long) GameCanvas.frameDelta;
    // animation ticks advance every 66 ms of accumulated frame time
    if ((tickAccumulator += GameCanvas.frameDelta) >= 66) {
      // The remainder is kept: 50 + 50 ms gives a tick and leaves 34.
      tickAccumulator %= 66;
      tick = true;
    }
    // A pending message stops the whole update until action 4 or the skip key.
    if (showingMessage) {
      if (isActionPressed(4) || Input.wasPressed(KeyCodes.SKIP)) {
        pendingMessage = null;
        showingMessage = false;
      }
      return;
    }
    switch (state) {
      case 0:
        if (tick) {
          stepBackgroundSlots();
        }
        Input.reset();
        break;
      case 2:
        if (tick) {
          GameState.waiting = false;
          stepBackgroundSlots();
          if (fastForward) {
            // Fast forward runs the sequence to its end within this one update, closing dialogs
            // and moving the camera after each step.
            while (!stepSequence()) {
              dialogType = -1;
              updateCamera();
            }
            endSequence();
            fastForward = false;
            break;
          }
          if (stepSequence()) {
            endSequence();
          }
          // A message raised during the step is shown as an overlay.
          if (showingMessage) {
            if (pendingMessage != null) {
              showText(pendingMessage, 380);
              break;
            }
            showingMessage = false;
          }
        }
        break;
      case 7:
      case 8:
        // Waits for routed units; after 450 updates it gives up and returns.
        waitTicks++;
        if (movingUnitCount == 0 || waitTicks > 450) {
          movingUnitCount = 0;
          setState(returnState);
        }
        if (tick) {
          stepBackgroundSlots();
        }
        break;
      case 13: {
        cornerIcon.setPosition(400 - Config.cornerInsetX, Config.cornerInsetY);
        boolean roundOver = false;
        // sceneElapsed goes up on every update of this state. The round ends as a failure once
        // sceneDuration is passed or after a miss.
        if (!failed && sceneElapsed++ < sceneDuration) {
          if (sceneHits >= 3) {
            sceneWon = true;
            roundOver = true;
          } else {
            switch (minigamePhase) {
              case 0:
                // A FIRE press starts the check; a second positive poll counts a hit (panel
                // animation 1), otherwise a miss (animation 2) fails the scene.
                if (Input.poll(KeyCodes.FIRE)) {
                  if (Input.poll(KeyCodes.FIRE)) {
                    hudPanel.restartAnimation(1);
                    sceneHits++;
                    failed = false;
                  } else {
                    hudPanel.restartAnimation(2);
                    failed = true;
                  }
                  if (sceneHits >= 3) {
                    minigamePhase = 1;
                  }
                }
                break;
              case 1:
                if (cornerIcon.isFinished()) {
                  startNextRound();
                  minigamePhase = 0;
                }
                break;
              default:
                break;
            }
          }
        } else {
          sceneWon = false;
          roundOver = true;
        }
        GameCanvas.clearKeys();
        if (roundOver) {
          // Types 18 and 22: the player recoils against the actor's motion; a loss costs a
          // twentieth of params[33] in health.
          if (sceneActor != null && (sceneActor.type == 18 || sceneActor.type == 22)) {
            player.playAnimation(89, 1);
            player.action = 153;
            if (sceneActor.velocity != null) {
              nudgeX = -sceneActor.velocity[0] >> 1;
              nudgeY = -sceneActor.velocity[1] >> 1;
            }
            if (!sceneWon) {
              player.health -= player.params[33] / 20;
            }
          }
          // Type 42: a win plays the dodge matching the last expected input and nudges the player
          // 6 units that way; a loss costs a third of maximum health.
          if (sceneActor != null && sceneActor.type == 42) {
            if (sceneWon) {
              nudgeX = 0;
              nudgeY = 0;
              // sceneHits is at least 1 whenever sceneWon is true, so the index here is never
              // negative.
              switch (attackPattern[sceneHits - 1]) {
                case 8:
                  player.direction = 0;
                  player.playAnimation(84, 1);
                  nudgeY = -GameCanvas.toUnits(6);
                  break;
                case 10:
                  player.direction = 6;
                  player.playAnimation(85, 1);
                  nudgeX = -GameCanvas.toUnits(6);
                  break;
                case 12:
                  player.direction = 2;
                  player.playAnimation(85, 1);
                  nudgeX = GameCanvas.toUnits(6);
                  break;
                case 14:
                  player.direction = 4;
                  player.playAnimation(86, 1);
                  nudgeY = GameCanvas.toUnits(6);
                  break;
                default:
                  break;
              }
              player.action = 153;
              sceneActor.setPhase(1);
            } else {
              sceneActor.setPhase(1);
              player.applyDamage(player.maxHealth / 3, 12);
            }
          }
          // Type 30 chains to the success or failure sequence; other actors return to the previous
          // state.
          if (sceneActor != null && sceneActor.type == 30) {
            if (sceneWon) {
              endSequence();
              startSequence(successTarget);
            } else {
              endSequence();
              startSequence(failureTarget);
            }
          } else {
            setState(returnState);
          }
          paused = false;
          clearSceneRefs();
        }
        break;
      }
      case 14:
        // Debug screen input: back or key 16 leaves, confirm applies the values, up and down move
        // the row with wrap-around, left and right flip the value.
        if (debugMenuEnabled) {
          boolean optionChanged = false;
          if (!isActionPressed(6) && !GameCanvas.isKeyPressed(16) && !Input.wasPressed(KeyCodes.MENU)) {
            if (!isActionPressed(5) && !isActionPressed(4) && !Input.wasPressed(KeyCodes.SELECT)) {
              if (!isActionPressed(0) && !Input.wasPressed(KeyCodes.UP)) {
                if (!isActionPressed(1) && !Input.wasPressed(KeyCodes.DOWN)) {
                  if (!isActionPressed(2) && !Input.wasPressed(KeyCodes.LEFT)) {
                    if (isActionPressed(3) || Input.wasPressed(KeyCodes.RIGHT)) {
                      debugOptionValues[selectedOption]++;
                      optionChanged = true;
                    }
                  } else {
                    debugOptionValues[selectedOption]--;
                    optionChanged = true;
                  }
                } else {
                  selectedOption = (selectedOption + 1 + optionNames.length) % optionNames.length;
                }
              } else {
                selectedOption = (selectedOption - 1 + optionNames.length) % optionNames.length;
              }
            } else {
              invisible = debugOptionValues[0] > 0;
              invincible = debugOptionValues[1] > 0;
              ghostMode = debugOptionValues[2] > 0;
              showPhysicsMap = debugOptionValues[3] > 0;
              showCollisionMap = debugOptionValues[4] > 0;
              showDinoCollisionMap = debugOptionValues[5] > 0;
              showActorInfo = debugOptionValues[6] > 0;
              gameOverRequested = debugOptionValues[7] > 0;
              gameWinRequested = debugOptionValues[8] > 0;
              drawFps = debugOptionValues[9] > 0;
              showTimeExpense = debugOptionValues[10] > 0;
              if (gameOverRequested) {
                if (isSpecialMode()) {
                  specialPlayer.health = 0;
                  specialPlayer.needsUpdate = true;
                } else if (isModeOne()) {
                  GameState.secondPlayer.health = 0;
                  GameState.secondPlayer.needsUpdate = true;
                } else {
                  player.health = 0;
                  player.needsUpdate = true;
                }
                gameOverRequested = false;
              }
              if (gameWinRequested) {
                executeCommand(175, -1, -1, -1, -1);
                gameWinRequested = false;
              }
              // option 11 resets the frame timing statistics
              if (debugOptionValues[11] > 0) {
                frameTimes = new long[8];
                frameDeltas = new long[8];
                accumulatedTime = 0L;
                debugOptionValues[11] = 0;
              }
              GameCanvas.clearKeys();
            }
          } else {
            paused = false;
            setState(returnState);
            GameCanvas.clearKeys();
            Input.flush();
          }
          if (optionChanged) {
            // Values stay 0 or 1: 1 + 1 gives (2 + 2) % 2 = 0, and 0 - 1 gives 1.
            debugOptionValues[selectedOption] = (debugOptionValues[selectedOption] + 2) % 2;
          }
        }
        break;
      case 15:
        // Teleport: after the darkening from setState the screen turns black and the player moves;
        // nine updates later the fade in starts, and when it ends the old state returns.
        if (fadeMode == -1) {
          if (teleportDone) {
            setState(returnState);
            teleportDone = false;
            break;
          }
          fadeMode = 1;
          transitionTicks = 0;
          player.moveTo(teleportX, teleportY);
          player.direction = teleportDirection;
          player.setFrame(0);
          animationTicks = 0;
          break;
        }
        if (fadeMode == 1 && transitionTicks++ >= 8) {
          fadeMode = 5;
          fadeTicks = 12;
          fadeLength = 12;
          teleportDone = true;
        }
        break;
      default:
        break;
    }
    // Key 16 or the menu key opens the debug screen while debugging is enabled.
    if (state != 14 && (GameCanvas.isKeyPressed(16) || Input.wasPressed(KeyCodes.MENU)) && debugMenuEnabled) {
      paused = true;
      saveFlags();
      setState(14);
    }
    // Sequences run with a capped frame delta.
    if (state == 2 && GameCanvas.frameDelta > CommandHandler.MAX_FRAME_DELTA) {
      GameCanvas.frameDelta = CommandHandler.MAX_FRAME_DELTA;
    }
    GameState.attackLanded = false;
    GameState.triggered = false;
    lastFrameTime = System.currentTimeMillis();
    updateCamera();
    addTiming(4);
    // Actors stand still while paused.
    if (!paused) {
      Actor.updateAll();
    }
    // keep the marker inside the visible area and point it towards the target
    if (markerX >= 0 && markerY >= 0 && markerArrow != null) {
      int sideX = 0;
      int sideY = 0;
      int clampedY;
      if (markerY < cameraTarget.posY) {
        clampedY = cameraTarget.posY + edgeMargin;
        sideY = -1;
      } else if (markerY > cameraTarget.posY + 1 * GameCanvas.toUnits(Math.abs(188))) {
        clampedY = cameraTarget.posY + 1 * GameCanvas.toUnits(Math.abs(188)) - edgeMargin;
        sideY = 1;
      } else {
        clampedY = markerY;
      }
      int clampedX;
      if (markerX < cameraTarget.posX) {
        clampedX = cameraTarget.posX + edgeMargin;
        sideX = -1;
      } else if (markerX > cameraTarget.posX + 1 * GameCanvas.toUnits(Math.abs(400))) {
        clampedX = cameraTarget.posX + 1 * GameCanvas.toUnits(Math.abs(400)) - edgeMargin;
        sideX = 1;
      } else {
        clampedX = markerX;
      }
      // sideX and sideY (-1, 0 or 1) tell which edge the target lies beyond; the nine pairs pick
      // arrow frames, 12 when it is in view.
      int arrowFrame = 0;
      if (sideX == -1) {
        if (sideY == -1) {
          arrowFrame = 8;
        } else if (sideY == 0) {
          arrowFrame = 5;
        } else if (sideY == 1) {
          arrowFrame = 9;
        }
      } else if (sideX == 0) {
        if (sideY == -1) {
          arrowFrame = 2;
        } else if (sideY == 0) {
          arrowFrame = 12;
        } else if (sideY == 1) {
          arrowFrame = 4;
        }
      } else if (sideX == 1) {
        if (sideY == -1) {
          arrowFrame = 6;
        } else if (sideY == 0) {
          arrowFrame = 3;
        } else if (sideY == 1) {
          arrowFrame = 7;
        }
      }
      markerArrow.setAnimation(arrowFrame, -1);
      markerArrow.setPosition((clampedX - cameraTarget.posX < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(clampedX - cameraTarget.posX)),
              (clampedY - cameraTarget.posY < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(clampedY - cameraTarget.posY)));
      // markerInRange tells whether the player is near the target.
      markerInRange = approxDistance(player.posX - markerX, player.posY - markerY) < alertRange;
    }
    if (ambientTimer > 0 && --ambientTimer == 0) {
      if (GameCanvas.random(0, 100) < 20) {
        playSoundEvent(0, 12, false);
      }
      ambientTimer = 40;
    }
    // The delayed command counts down only while the player is ready.
    if (player != null && player.isReady() && commandDelay > 0 && --commandDelay == 0) {
      executeCommand(100, 0, delayedCommandArg, -1, -1);
    }
    Transition.update();
  }

  private static void setState(int nextState) {
    if (nextState != 3)
      returnState = state;

    switch (nextState) {
      case 2:
        cameraTarget.handleCommand(22, -1, -1);
        Transition.startPattern(0);
        break;
      case 15:
        fadeMode = 6;
        fadeTicks = 12;
        fadeLength = 12;
        teleportDone = false;
        player.stop();
        break;
    }

    if (nextState == 2)
      Input.poll(6);
    else
      Input.reset();

    state = nextState;
  }

  private static void clearViewport() {
    GameCanvas.graphics.setColor(0x000000);
    GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 400, 188);
  }

  public static boolean isModeOne() {
    return saveSlot == 1;
  }

  public static boolean isSpecialMode() {
    return saveSlot == 3 || saveSlot == 7;
  }

  private static boolean isWalkableActor(Actor candidate) {
    return (candidate.type == 22 || candidate.type == 18 || candidate.type == 6) && (candidate.action == 7 || candidate.action == 17);
  }

  public static void resetPathState() {
    if (restartStep == 0) {
      showQuestion(59, 1, false);
    }
    dialogType = -1;
  }

  private static void restartLevel() {
    blockInput = true;
    resetAllSlots();
    executeCommand(132, 0, 0, -1, -1);
    Transition.reset();
    try {
      GameState.releaseResources();
      Actor.clearAll();
      markerArrow = null;
      GameState.clearCache();
      GameState.resetStatics();
      stopSound(0);
    } catch (Exception ex) {
    }
    openPack(levelNames[saveSlot]);
    loadScript(GameCanvas.loadResource(6));
    openedPack = null;
    GameCanvas.reset();
    Actor.resetAll();

    if (checkpointSaved)
      restoreSnapshot();
    else
      commandDelay = (delayedCommandArg = GameState.settings[0]) > 0 ? 2 : 0;

    buildCollisionMap();
    resetLevelState();
    blockInput = false;
    System.gc();
    retryCount++;
  }

  private static void setMode(int mode) {
    switch (saveSlot = mode) {
      case 5:
      case 7:
        controlMode = 2;
        break;
      case 2:
      case 3:
        controlMode = 1;
        break;
      default:
        controlMode = 0;
        break;
    }
  }

  public static boolean isLineClear(int x1, int y1, int x2, int y2, int flg) {

    return traceLine(x1, y1, x2, y2, 1 + 16, null);
  }

  public static boolean traceLine(int x1, int y1, int x2, int y2, int flg, int[] pt) {
    if (pt != null) {
      pt[0] = x1;
      pt[1] = y1;
    }

    int dx = x2 - x1,
            dy = y2 - y1,
            steps = Math.max(Math.abs(dx) / 16, Math.abs(dy) / 16);

    steps++;

    dx = (dx << 12) / steps;
    dy = (dy << 12) / steps;
    x1 <<= 12;
    y1 <<= 12;

    for (int i = 0; i < steps; i++) {
      x1 += dx;
      y1 += dy;
      if (isBlockedAt((x1 >> 12) >> 4, (y1 >> 12) >> 4, flg)) {
        if (pt != null) {
          pt[0] = x1 >> 12;
          pt[1] = y1 >> 12;
        }
        return false;
      }
    }
    return true;

  }

  public static boolean traceLineDefault(int x1, int y1, int x2, int y2, int[] pt) {
    return traceWallLine(x1, y1, x2, y2, pt, false);
  }

  public static boolean traceWallLine(int x1, int y1, int x2, int y2, int[] pt, boolean backOff) {
    int prevX = 0, prevY = 0;
    if (pt != null) {
      pt[0] = x2;
      pt[1] = y2;
    }

    int dx = x2 - x1,
            dy = y2 - y1,
            steps = Math.max(Math.abs(dx) / 16, Math.abs(dy) / 16);
    steps++;

    int stepX = (dx << 12) / steps;
    int stepY = (dy << 12) / steps;
    x1 <<= 12;
    y1 <<= 12;
    prevX = x1;
    prevY = y1;

    for (int i = 0; i < steps; i++) {
      x1 += stepX;
      y1 += stepY;
      int type = getTileType(x1 >> 12 >> 4, y1 >> 12 >> 4);
      if (matchesTypeMask(type, 17) && isTileClassOf(type, 31)) {
        if (pt != null) {
          if (backOff) {
            x1 = prevX;
            y1 = prevY;
          }
          pt[0] = x1 >> 12;
          pt[1] = y1 >> 12;
          // snap the blocked coordinate to the tile grid
          if (Math.abs(dy) > Math.abs(dx))
            pt[1] = (pt[1] >> 4) << 4;
          else
            pt[0] = (pt[0] >> 4) << 4;
        }
        return false;
      }
      prevX = x1;
      prevY = y1;
    }
    return true;
  }

  public static void drawTiles(Graphics g) {
    int tx1 = ((((viewRect[0] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(viewRect[0]))) >> 4)),
            ty1 = ((((viewRect[1] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(viewRect[1]))) >> 4)),
            tx2 = ((((viewRect[2] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(viewRect[2]))) >> 4)),
            ty2 = ((((viewRect[3] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(viewRect[3]))) >> 4));

    tx1 = tx1 > (Sprite.layerWidth(1) - 1) ? Sprite.layerWidth(1) - 1 : tx1 < 0 ? 0 : tx1;
    ty1 = ty1 > (Sprite.layerHeight(1) - 1) ? Sprite.layerHeight(1) - 1 : ty1 < 0 ? 0 : ty1;
    tx2 = tx2 > (Sprite.layerWidth(1) - 1) ? Sprite.layerWidth(1) - 1 : tx2 < 0 ? 0 : tx2;
    ty2 = ty2 > (Sprite.layerHeight(1) - 1) ? Sprite.layerHeight(1) - 1 : ty2 < 0 ? 0 : ty2;
    for (int y = ty1; y <= ty2; y++) {
      for (int x = tx1; x <= tx2; x++) {
        if (isTileOfType(x, y, 96)) {
          int dx = (x << 4) - ((viewRect[0] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(viewRect[0]))),
                  dy = (y << 4) - ((viewRect[1] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(viewRect[1])));
          fontSet[1].drawTile(g, Sprite.tileAt(1, x, y), dx, dy, Sprite.tileFlagsAt(1, x, y));
        }
      }
    }
  }

  private static void buildCollisionMap() {
    collisionBits = new byte[(mapColumns * mapRows + 8 - 1) / 8];
    GameState.enemyCollisionBits = new byte[(mapColumns * mapRows + 8 - 1) / 8];
    for (int i = 0; i < mapColumns * mapRows; i++) {
      int byteIndex = i / 8;
      int bitIndex = i % 8;

      // The tile index is split back into column (i % mapColumns) and row (i / mapColumns).
      if (isFlagSetAt(i % mapColumns, i / mapColumns, -821624832))
        collisionBits[byteIndex] |= (1 << bitIndex);
      else
        collisionBits[byteIndex] &= (~(1 << bitIndex));
    }

    for (int i = 0; i < 1200; i++) {
      if (Actor.all[i] != null) {
        if (Actor.all[i].type == 4 && Actor.all[i].solid) {
          if (Actor.all[i].params[1] == 0)
            markRect(collisionBits, Actor.all[i].bounds, 0);
          else if (Actor.all[i].params[1] == 12)
            markRect(GameState.enemyCollisionBits, Actor.all[i].bounds, 0);
        } else if (Actor.all[i].type == 27 && Actor.all[i].action == 0) {
          // The actor position is converted from units to pixels with its sign kept, then to tile
          // coordinates. The row is scaled by the width of layer 2, not by mapColumns.
          setTileBit(collisionBits, ((((Actor.all[i].posY < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(Actor.all[i].posY))) >> 4)) * Sprite.layerWidth(2) + (((Actor.all[i].posX < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(Actor.all[i].posX))) >> 4), 0);
        } else if (Actor.all[i].type == 8 && Actor.all[i].bounds != null && !isSpecialMode()) {
          ((GameState) Actor.all[i]).setOpen(false);
        }
      }
    }
  }

  static void markRect(byte[] bits, int[] rect, int bitOp) {
    if (rect[0] != rect[2] && rect[1] != rect[3]) {
      int y1 = (((rect[1] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(rect[1]))) >> 4);
      int y2 = (((rect[3] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(rect[3]))) >> 4);

      int x1 = (((rect[0] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(rect[0]))) >> 4);
      int x2 = (((rect[2] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(rect[2]))) >> 4);

      for (int y = y1; y <= y2; y++) {
        for (int x = x1; x <= x2; x++) {
          setTileBit(bits, y * mapColumns + x, bitOp);
        }
      }

    }
  }

  //** bitOp when 0 ->set..bitOp when 1 -> clear */
  static void setTileBit(byte[] bits, int index, int bitOp) {
    if (bits == null || index >= (bits.length << 3))
      return;
    int byteIndex = index / 8;
    int bitIndex = index % 8;
    if (bitOp == 0) {
      bits[byteIndex] |= (1 << bitIndex);
    } else if (bitOp == 1) {
      if (!isFlagSetAt(index % mapColumns, index / mapColumns, -821624832))
        bits[byteIndex] &= (~(1 << bitIndex));

    }
  }

  static boolean isBitClear(byte[] bits, int x, int y) {
    int index = y * mapColumns + x;
    final int byteIndex = index / 8;
    final int bitIndex = index % 8;

    return (byteIndex < 0 || byteIndex > bits.length - 1) ? false : ((((bits[byteIndex] >> bitIndex) & 1) == 0) ? true : false);
  }

  static boolean isPathClear(byte[] bits, int x1, int y1, int x2, int y2) {
    {
      int dx = x2 - x1,
              dy = y2 - y1,
              steps = Math.max(Math.abs(dx) / 16, Math.abs(dy) / 16);
      steps++;
      dx = (dx << 12) / steps;
      dy = (dy << 12) / steps;
      x1 <<= 12;
      y1 <<= 12;

      for (int i = 0; i < steps; i++) {
        x1 += dx;
        y1 += dy;
        if (!isBitClear(bits, ((x1 >> 12) >> 4), ((y1 >> 12) >> 4)))
          return false;
      }
    }
    return true;

  }

  static int getTileType(int x, int y) {
    if (x < 0 || x >= Sprite.layerWidth(2) || y < 0 || y >= Sprite.layerHeight(2))
      return 17;

    final int type = Sprite.tileAt(2, x, y);
    return (type == 255) ? 31 : type;
  }

  static boolean isTileOfType(int x, int y, int type) {
    return isTileClassOf(getTileType(x, y), type);
  }

  static boolean isTileClassOf(int tileType, int type) {
    if (tileType < 32)
      return (type == 31);
    if (tileType < 64)
      return (type == 32);
    else if (tileType < 96)
      return (type == 64);
    else if (tileType < 128)
      return (type == 96);
    else
      return (type == 128);
  }

  static boolean isBlockedAt(int x, int y, int type) {
    return matchesTypeMask(getTileType(x, y), type);
  }

  private static boolean matchesTypeMask(int tileCode, int wantedType) {
    return ((tileCode & 31) == wantedType);

  }

  // true when the bit for the tile's low five type bits is set in flg
  static boolean isFlagSetAt(int x, int y, int typeMask) {
    return ((typeMask & (1 << (getTileType(x, y) & 31))) != 0);
  }

	// ---- from GameScreen.9.java ----
    private static Sprite2[] spareImages;
    private static Sprite overlayLayer;
    private static int spareTimer;
    private static int centerY;
    public static int currentValue;
    private static int[][] layoutTable;
    static int camMode;
    private static int forcedCameraMode;
    private static int leadRight;
    private static int leadLeft;
    private static int leadDown;
    private static int leadUp;
    public static boolean lowCamera;
    private static int shakeX;
    private static int shakeY;
    private static String[] texts;
    private static int sceneTicks;
    private static int sceneInput;

    public static byte toTileIndex(int index) {
        if (index == 255) {
            return 31;
        }
        return (byte) (index & 0x1f);
    }

    public static byte tileAt(int x, int y) {
        if (x < 0 || x >= Sprite.width(2) || y < 0 || y >= Sprite.height(2)) {
            return 17;
        }
        return toTileIndex(Sprite.getTile(2, x, y));
    }

    // Picks the camera behaviour for this frame, then moves the camera and the view towards it.
    private static void updateCamera() {
        if (focusActor == null) {
            return;
        }
        camMode = -1;
        // States 2 and 3 force mode 6, which leaves the camera where it is; in save slot 7, once
        // sequenceSkipped is set, they use the scroll-follow mode 9. State 13 (a running scene) always
        // follows the focus actor.
        if (state != 2 && state != 3) {
            if (state == 13) {
                camMode = 3;
            } else if (forcedCameraMode != -1) {
                camMode = forcedCameraMode;
                forcedCameraMode = -1;
            } else if (focusActor == player) {
                if (focusActor.action == 1) {
                    camMode = 3;
                } else if (GameState.focusOnTarget) {
                    camMode = 4;
                } else if (attackMode) {
                    camMode = 5;
                } else if (focusActor.partner != null && focusActor.partner.owner == focusActor) {
                    if (focusActor.partner.screenX < 30 || focusActor.partner.screenX > 370
                            || focusActor.partner.screenY < 40 || focusActor.partner.screenY > 148) {
                        camMode = 10;
                    }
                } else {
                    computeFallbackOffset(focusActor.direction);
                    // An input direction of -1 means no input. The idle counter cameraCounters[2]
                    // grows each frame, and once it passes cameraLimits[2] the camera drifts to the
                    // resting point from computeFallbackOffset.
                    if (GameState.inputDirection == -1) {
                        cameraCounters[2]++;
                        if (cameraCounters[2] > cameraLimits[2]) {
                            camMode = 2;
                        } else if (camMode != 0) {
                            camMode = 3;
                        }
                        cameraCounters[0] = 0;
                        cameraCounters[1] = 0;
                        lookDirX = 0;
                        lookDirY = 0;
                    } else {
                        cameraCounters[2] = 0;
                        if (player.action != 129) {
                            camMode = 3;
                        } else {
                            int stepX = 0;
                            int stepY = 0;
                            if (GameState.inputDirection >= 1 && GameState.inputDirection <= 3) {
                                stepX = 1;
                            } else if (GameState.inputDirection >= 5 && GameState.inputDirection <= 7) {
                                stepX = -1;
                            }
                            if (GameState.inputDirection >= 3 && GameState.inputDirection <= 5) {
                                stepY = 1;
                            } else if (GameState.inputDirection <= 1 || GameState.inputDirection >= 7) {
                                stepY = -1;
                            }
                            if (lookDirX == stepX) {
                                cameraCounters[0]++;
                                camMode = 1;
                            } else {
                                cameraCounters[0] = 0;
                                lookDirX = stepX;
                            }
                            if (lookDirY == stepY) {
                                cameraCounters[1]++;
                                camMode = 1;
                            } else {
                                cameraCounters[1] = 0;
                                lookDirY = stepY;
                            }
                        }
                    }
                }
            } else if (focusActor == specialPlayer) {
                camMode = 9;
            } else if (focusActor == GameState.leader) {
                if (attackMode) {
                    camMode = 8;
                } else {
                    camMode = 7;
                }
            }
        } else {
            camMode = saveSlot == 7 && sequenceSkipped ? 9 : 6;
        }
        switch (camMode) {
            case 0:
                cameraX = GameCanvas.subtract(focusActor.posX, centerX);
                cameraY = GameCanvas.subtract(focusActor.posY, centerY);
                cameraTarget.setPosition(cameraX, cameraY);
                cameraSpeed = CommandHandler.baseSpeed;
                break;
            case 1:
                if (lookDirX != 0) {
                    cameraX = GameCanvas.subtract(focusActor.posX, centerX) + lookDirX * (1 * GameCanvas.toFixed(Math.abs(80)));
                } else {
                    cameraX = focusActor.posX + offsetX;
                }
                if (lookDirY != 0) {
                    cameraY = GameCanvas.subtract(focusActor.posY - ((focusActor.altitude < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(focusActor.altitude)) >> 1), centerY)
                            + lookDirY * (1 * GameCanvas.toFixed(Math.abs(37)));
                } else {
                    cameraY = focusActor.posY + offsetY;
                }
                if (GameCanvas.subtract(focusActor.posX, cameraX) < 40960) {
                    cameraX = focusActor.posX - 40960;
                }
                cameraSpeed = CommandHandler.lookSpeed;
                break;
            case 2:
                cameraX = restX;
                cameraY = restY;
                cameraSpeed = CommandHandler.recoverSpeed;
                break;
            case 3:
                cameraX = focusActor.posX + offsetX;
                cameraY = focusActor.posY + offsetY;
                cameraSpeed = CommandHandler.followSpeed;
                break;
            case 4:
                cameraX = GameCanvas.subtract(GameState.focusTarget.posX, centerX);
                cameraY = GameCanvas.subtract(GameState.focusTarget.posY, centerY);
                cameraSpeed = CommandHandler.targetSpeed;
                break;
            case 5:
                {
                    int extra = 0;
                    if (focusActor.target.type == 23) {
                        extra = 1 * GameCanvas.toFixed(Math.abs(200)) + 5;
                    }
                    cameraX = GameCanvas.subtract(focusActor.posX + focusActor.target.posX + extra >> 1, centerX);
                    cameraY = (cameraY = GameCanvas.subtract(focusActor.posY + focusActor.target.posY >> 1, centerY)) - 15360;
                    // The farther the player is from the camera, the farther ahead it is clamped and the faster it moves.
                    int distance;
                    if ((distance = GameCanvas.subtract(player.posX, cameraX)) > CommandHandler.farRange) {
                        cameraX = GameCanvas.subtract(focusActor.posX, CommandHandler.farRange);
                        cameraSpeed = CommandHandler.baseSpeed + (CommandHandler.baseSpeed >> 1) + (CommandHandler.baseSpeed >> 2);
                        break;
                    }
                    if (distance > CommandHandler.midRange) {
                        cameraX = GameCanvas.subtract(focusActor.posX, CommandHandler.midRange);
                        cameraSpeed = CommandHandler.baseSpeed + (CommandHandler.baseSpeed >> 1);
                        break;
                    }
                    if (distance > CommandHandler.nearRange) {
                        cameraX = GameCanvas.subtract(focusActor.posX, CommandHandler.nearRange);
                        cameraSpeed = CommandHandler.baseSpeed + (CommandHandler.baseSpeed >> 2);
                        break;
                    }
                    cameraSpeed = CommandHandler.baseSpeed;
                    break;
                }
            case 6:
                cameraSpeed = CommandHandler.baseSpeed;
                break;
            case 7:
                cameraX = GameCanvas.subtract(focusActor.posX, centerX);
                cameraY = GameCanvas.subtract(focusActor.posY, 1 * GameCanvas.toFixed(Math.abs(128)));
                cameraSpeed = (focusActor.params[2] << 4) * 3 / 2;
                break;
            case 8:
                cameraX = GameCanvas.subtract(focusActor.posX + focusActor.target.posX >> 1, centerX);
                cameraY = GameCanvas.subtract(focusActor.target.posY, 1 * GameCanvas.toFixed(Math.abs(128)));
                cameraSpeed = (focusActor.params[2] << 4) * 3 / 2;
                break;
            case 9:
                if (GameState.scrolling && GameState.scrollRemaining > 0) {
                    int viewLeft = Sprite.viewX(1);
                    int start = GameState.scrollStart + 400;
                    int end = GameState.scrollRemaining + start;
                    if (viewLeft + 400 >= end) {
                        int shift = end - start;
                        cameraTarget.posX = (shift < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(shift));
                        Sprite.setView(1, shift, Sprite.viewY(1));
                        int oldX = focusActor.posX;
                        int newX = focusActor.posX;
                        if (GameState.scrollMode == 0) {
                            newX = cameraTarget.posX + (GameState.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameState.scrollOffset));
                        } else if (GameState.scrollMode == 1) {
                            newX = cameraTarget.posX + (GameState.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameState.scrollOffset));
                        } else if (GameState.scrollMode == 2) {
                            newX = cameraTarget.posX + (GameState.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameState.scrollOffset));
                        }
                        focusActor.setX(newX + GameState.scrollShift);
                        int moved;
                        GameState.shiftAll(moved = focusActor.posX - oldX, 0);
                        GameState.scrollSteps--;
                    }
                }
                if (GameState.scrollMode == 0) {
                    cameraX = GameCanvas.subtract(focusActor.posX, (GameState.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameState.scrollOffset)));
                } else if (GameState.scrollMode == 1) {
                    cameraX = GameCanvas.subtract(focusActor.posX, (GameState.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameState.scrollOffset)));
                } else if (GameState.scrollMode == 2) {
                    cameraX = GameCanvas.subtract(focusActor.posX, (GameState.scrollOffset < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameState.scrollOffset)));
                }
                cameraX -= GameState.scrollShift;
                if (GameState.companion != null && GameState.companion.active) {
                    cameraY = GameCanvas.subtract(focusActor.posY + GameState.companion.posY >> 1, centerY);
                } else {
                    cameraY = GameCanvas.subtract(focusActor.posY, centerY);
                }
                if (focusActor.action != 4) {
                    cameraSpeed = CommandHandler.followSpeed;
                } else {
                    cameraSpeed = CommandHandler.baseSpeed;
                }
                cameraY -= 15360;
                if (saveSlot == 7 && lowCamera && focusActor.posY - cameraY >= 34048) {
                    cameraY += 17024;
                }
                break;
            case 10:
                cameraX = GameCanvas.subtract(focusActor.posX + focusActor.partner.posX >> 1, centerX);
                cameraY = GameCanvas.subtract(focusActor.posY + focusActor.partner.posY >> 1, centerY);
                cameraSpeed = CommandHandler.pairSpeed;
                break;
            default:
                break;
        }
        if (camMode != 6) {
            // Camera zones the player stands in can lock single edges of the view.
            for (int i = 0; i < Actor.orderCount; i++) {
                Actor zone;
                if (Actor.isValid(Actor.all[Actor.order[i]]) && (zone = Actor.all[Actor.order[i]]).type == 4 && zone.params[1] == 8
                        && pointInRect(focusActor.posX, focusActor.posY, zone.bounds)) {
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
        if (camMode != 0 && camMode != 6) {
            if (camMode == 1) {
                if (lookDirX > 0 && cameraTarget.posX > goalX || lookDirX < 0 && cameraTarget.posX < goalX) {
                    goalX = cameraTarget.posX;
                }
                if (lookDirY > 0 && cameraTarget.posY > targetY || lookDirY < 0 && cameraTarget.posY < targetY) {
                    targetY = cameraTarget.posY;
                }
            }
            if (ghostMode) {
                // In ghost mode the camera moves at four times baseSpeed whatever the mode chose.
                cameraSpeed = CommandHandler.baseSpeed << 2;
            }
            if (isModeOne()) {
                cameraTarget.moveTo(goalX, targetY, CommandHandler.baseSpeed * 3 / 4, cameraSpeed);
            } else {
                int distanceX = GameCanvas.magnitude(cameraTarget.posX - goalX);
                int distanceY = GameCanvas.magnitude(cameraTarget.posY - targetY);
                // Split the speed so both axes arrive at the same time.
                if (distanceX != 0 && distanceY != 0) {
                    if (distanceX >= distanceY) {
                        speedX = cameraSpeed;
                        speedY = cameraSpeed * distanceY / distanceX;
                    } else {
                        speedY = cameraSpeed;
                        speedX = cameraSpeed * distanceX / distanceY;
                    }
                } else {
                    speedX = cameraSpeed;
                    speedY = cameraSpeed;
                }
                cameraTarget.moveTo(goalX, targetY, speedX, speedY);
            }
        } else {
            cameraTarget.setPosition(goalX, targetY);
        }
        offsetX = cameraTarget.posX - focusActor.posX;
        offsetY = cameraTarget.posY - focusActor.posY;
        shakeY = 0;
        shakeX = 0;
        if (shakeTicks > 0) {
            shakeTicks--;
            int direction;
            // A repeated shake direction is turned to its opposite ((d+2)%4), so two frames in a
            // row never shake the same way. Direction 0 is up, 1 right, 2 down and 3 left, each by
            // shakeStrength pixels.
            if ((direction = GameCanvas.randomRange(0, 4)) == shakeDirection) {
                shakeDirection = (direction + 2) % 4;
            } else {
                shakeDirection = direction;
            }
            shakeX = shakeDirection == 1 ? shakeStrength : shakeDirection == 3 ? -shakeStrength : 0;
            shakeY = shakeDirection == 0 ? -shakeStrength : shakeDirection == 2 ? shakeStrength : 0;
        }
        Sprite.setView(1, (cameraTarget.posX < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(cameraTarget.posX)) + shakeX,
                (cameraTarget.posY < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(cameraTarget.posY)) + shakeY);
        // viewRect holds the view rectangle in fixed point as left, top, right, bottom, for a
        // 400x188 view.
        viewRect[0] = (Sprite.viewX(1) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Sprite.viewX(1)));
        viewRect[1] = (Sprite.viewY(1) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Sprite.viewY(1)));
        viewRect[2] = (Sprite.viewX(1) + 400 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Sprite.viewX(1) + 400));
        viewRect[3] = (Sprite.viewY(1) + 188 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Sprite.viewY(1) + 188));
    }

    // Camera point used when the player stops moving, depending on the way the player faces.
    private static void computeFallbackOffset(int direction) {
        switch (direction) {
            case 0:
                restX = focusActor.posX - 1 * GameCanvas.toFixed(Math.abs(200));
                restY = focusActor.posY - leadUp;
                return;
            case 1:
                restX = focusActor.posX - leadRight;
                restY = focusActor.posY - leadUp;
                return;
            case 2:
                restX = focusActor.posX - leadRight;
                restY = focusActor.posY - 1 * GameCanvas.toFixed(Math.abs(94));
                return;
            case 3:
                restX = focusActor.posX - leadRight;
                restY = focusActor.posY - leadDown;
                return;
            case 4:
                restX = focusActor.posX - 1 * GameCanvas.toFixed(Math.abs(200));
                restY = focusActor.posY - leadDown;
                return;
            case 5:
                restX = focusActor.posX - leadLeft;
                restY = focusActor.posY - leadDown;
                return;
            case 6:
                restX = focusActor.posX - leadLeft;
                restY = focusActor.posY - 1 * GameCanvas.toFixed(Math.abs(94));
                return;
            case 7:
                restX = focusActor.posX - leadLeft;
                restY = focusActor.posY - leadUp;
                break;
            default:
                break;
        }
    }

    static void startScene(GameState actor) {
        if (state == 13) {
            return;
        }
        attackPattern = new int[3];
        if (actor.type == 42) {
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
        sceneActor = actor;
        sceneDuration = 90;
        sceneElapsed = 0;
        sceneTicks = 0;
        sceneInput = 0;
        sceneHits = 0;
        sceneWon = false;
        failed = false;
        portrait = sprites[9];
        hudPanel = new Sprite(portrait, 200, 47);
        (cornerIcon = new Sprite(sprites[14], Config.cornerInsetX, Config.cornerInsetY)).setPosition(400 - Config.cornerInsetX, Config.cornerInsetY);
        nudgeLayers();
        camMode = 3;
        gameOver = true;
        setState(13);
    }

    /** The success frame has played out: the panel shows its plain frame and the prompt replays. */
    private static void startNextRound() {
        hudPanel.restartAnimation(0);
        cornerIcon.setAnimation(0, 1);
        nudgeLayers();
    }

    private static void nudgeLayers() {
        if (sceneHits >= 3) {
            return;
        }
        hudPanel.move(0, -1);
        cornerIcon.move(0, -1);
    }

    private static void clearSceneRefs() {
        attackPattern = null;
        sceneActor = null;
        portrait = null;
        hudPanel = null;
        cornerIcon = null;
    }

    private static void setMarker(int x, int y) {
        markerX = x;
        markerY = y;
        if (markerX < 0 || markerY < 0) {
            return;
        }
        if (markerArrow == null) {
            markerArrow = new Sprite(Actor.sharedSheets[3], 0, 0);
        }
    }

    /**
     * Puts the world back to the saved snapshot: globals and tables first, then the player or
     * specialPlayer, then the per-entity records, and last the vehicle and focus.
     */
    private static void restoreSnapshot() {
        lowCamera = false;
        baseScore = savedOrigin[0];
        baseBonus = savedOrigin[1];
        for (int i = 0; i < objectiveSlots.length; i++) {
            System.arraycopy(savedObjectiveSlots[i], 0, objectiveSlots[i], 0, objectiveSlots[i].length);
        }
        hasActiveUnit = savedActiveUnit;
        backdropOn = savedBackdropOn;
        Transition.fadeState = savedFadeState;
        Transition.fadeLevel = savedFadeLevel;
        markerX = resumeMarker[0];
        markerY = resumeMarker[1];
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 12; slot++) {
                GameState.slotEnabled[side][slot] = savedEnabled[side][slot];
                System.arraycopy(savedSlotData[side][slot], 0, GameState.slotData[side][slot], 0, 8);
            }
        }
        if (resumePlayerId != -1) {
            ((GameState) Actor.findById(resumePlayerId)).activate();
        }
        if (!isSpecialMode()) {
            if (!isModeOne()) {
                player.equip(resumeEquipment);
                if (player.equipped != null && player.equipped[2] <= 0) {
                    player.equip(1);
                }
                int[] defaults = player.getBaseStatus(6);
                player.status[1] = defaults[7];
                player.status[2] = defaults[7];
                if (player.status[1] > 0) {
                    player.status[4] = 0;
                    player.status[3] = 0;
                }
            }
            player.setPosition(resumePosition[0], resumePosition[1]);
        } else {
            specialPlayer.setPosition(resumePosition[0], resumePosition[1]);
            if (savedAltForm) {
                GameState.setForm(1);
                specialPlayer.playAnimation(GameState.animationFor(2), -1);
            }
        }
        backdropOn = savedBackdropOn;
        // Each saved entity record is 20 bytes long, keyed by the entity id.
        for (int i = 0; i < Actor.all.length; i++) {
            Actor entity;
            if ((entity = Actor.all[i]) != null && entity.persistent) {
                int recordFound = 0;
                int record = 0;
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
                    if (!entity.active && wasActive && GameState.isCharacterType(entity.type)) {
                        ((GameState) entity).revive();
                    } else {
                        entity.setAnimation(entity.animId, entity.animFrame, true);
                    }
                    if (entity.sprite != null) {
                        entity.sprite.setTime(animTime);
                    }
                    entity.active = wasActive;
                    if (GameState.isCharacterType(entity.type) && entity.action == 7) {
                        entity.timer = 0;
                    }
                    recordFound = 1;
                    break;
                }
                if (recordFound == 0) {
                    entity.type = -1;
                }
            }
        }
        if (resumeEntryId > 0) {
            executeCommand(100, 0, resumeEntryId, -1, -1);
        }
        if (!isSpecialMode()) {
            executeCommand(113, player.id, -1, -1, -1);
            if (savedLeaderId != 0) {
                (GameState.leader = GameState.create(savedLeaderId)).direction = 4;
                GameState.leader.setPosition(player.posX, player.posY);
                player.detach();
                GameState.vehicleState = 0;
                GameState.leaderMode = savedLeaderMode;
                return;
            }
            GameState.leader = null;
            focusActor = player;
            return;
        }
        executeCommand(113, specialPlayer.id, -1, -1, -1);
    }

    static boolean isInteractive(Actor entity) {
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
        if (dialogType != -1) {
            return true;
        }
        return false;
    }

    public static boolean hasActive() {
        if (closeKey >= 0) {
            return true;
        }
        return false;
    }

    private static void resetSelection() {
        dialogType = -1;
    }

	// ---- from GameScreen.10.java ----
   private static boolean confirmPending;
   private static boolean resetPending;
   private static boolean mapLoaded;
   private static int menuSelection;
   private static boolean introDone = false;
   private static int cursorPos;
   private static int spriteIndex;
   public static int bannerIndex = 0;
   private static boolean wasPressed;
   private static boolean isLandscape;
   private static int boxMode;
   private static boolean sceneActive;
   private static int[] bins;
   private static TileMap background;
   private static Sprite overlaySprite;
   private static boolean[][] cellFlags;
   private static int[][][] intCache;
   private static int scrollOffset;
   private static int boxX;
   private static int boxY;
   private static int textAreaHeight;
   private static int titleHeight;
   private static int boxFullHeight;
   private static int boxAnchor;
   private static long profileStep;

   private static void openTextBox(int titleId, int textId, int boxXIn, int boxYIn, int boxWIn, int typeIn, int anchorIn) {
      String title = getString(titleId);
      String text = getString(textId);
      // -1 places the box at the screen centre, -2 at the far edge
      boxX = boxXIn == -1 ? 200 : boxXIn == -2 ? 400 : boxXIn;
      boxY = boxYIn == -1 ? 94 : boxYIn == -2 ? 188 : boxYIn;
      boxW = boxWIn;
      boxAnchor = anchorIn;
      dialogText = text;
      dialogType = typeIn;
      titleText = title;
      scrollOffset = 0;
      bgColor = -1811939328;
      iconFrame = null;
      iconOffset = 0;
      Sprite2 body = fonts[0];
      Sprite2 font = fonts[1];
      if (titleFont != body || textFont != font) {
         titleFont = body;
         textFont = font;
         lineHeight = font.getLeading() + textFont.getHeight();
      }

      measureBox();
      titlePalette = 0;
      dialogX = 0;
      textAnchor = 20;
      boxStyle = 65544;
      setDialogClose(5, -1, true);
      if (dialogType == 1) {
         setDialogState(0);
      } else {
         setDialogState(1);
      }
   }

   private static void measureBox() {
      if (dialogText == null && titleText == null) {
         dialogType = -1;
      } else {
         Input.clear();
         if (lineHeight < 10) {
            lineHeight = textFont.getLeading() + textFont.getHeight();
         }

         if (boxW < 0) {
            boxW = 360;
         } else if (boxW == 0) {
            if (dialogText != null) {
               textFont.measure(dialogText);
            } else {
               titleFont.measure(titleText);
            }
            boxW = Math.min(Sprite2.measuredWidth + 20, 360);
         } else if (dialogType == 1) {
            boxW = Math.max(boxW, 250);
         }

         textAreaWidth = boxW - 20;
         if (iconFrame != null) {
            textAreaWidth -= 32;
         }

         if (dialogText == null) {
            textAreaHeight = 0;
         } else {
            // The first entry of a wrapped result is the line count, so textAreaHeight is lines times line
            // height, e.g. 3 lines of 14 give 42.
            System.arraycopy(wrapText(textFont, dialogText, textAreaWidth), 0, textLineInfo, 0, titleLineInfo.length);
            textAreaHeight = lineHeight * textLineInfo[0];
         }

         boxFullHeight = textAreaHeight + 20;
         if (titleText != null) {
            System.arraycopy(wrapText(titleFont, titleText, textAreaWidth), 0, titleLineInfo, 0, titleLineInfo.length);
            titleHeight = (titleFont.getLeading() + titleFont.getHeight()) * titleLineInfo[0];
            boxFullHeight += titleHeight + 20;
         }

         switch(dialogType) {
            case 1:
               boxFullHeight += 20 + lineHeight - textFont.getLeading();
               break;
            default:
               break;
         }

         if (cursorIcon == null) {
            cursorIcon = new Sprite(sprites[14], 0, 0);
            cursorIcon.setAnimation(1, -1);
         }
      }
   }

   private static void setDialogState(int state) {
      dialogState = state;
      // State 0 returns early and state 1 falls through to break; both start their own slide
      // from 0 with a step of 50.
      switch(state) {
         case 0:
            slideHeight = 0;
            slideHeightStep = 50;
            return;
         case 1:
            slideWidth = 0;
            slideWidthStep = 50;
            break;
         default:
            break;
      }

   }

   private static void setDialogClose(int id, int timeoutFrames, boolean altAllowed) {
      closeKey = id;
      closeTimer = timeoutFrames;
      allowAltKey = true;
      // Id -1 also resets boxStyle to 8.
      if (id == -1) {
         boxStyle = 8;
      }

   }

   // Keeps a small cache of 32x32 tiles filled with one colour each
   private static void ensureCachedImage(int colorArg) {
      if (imageCacheIndex == -1) {
         imageCacheImages = new Image[4];
         imageCache = new int[4][2];
         imageCacheIndex = 0;
      }

      boolean cached = false;
      imageCacheIndex = 0;
      while (imageCacheIndex < imageCache.length) {
         if (imageCache[imageCacheIndex][1] == colorArg) {
            cached = true;
            break;
         }

         if (imageCacheIndex == imageCache.length - 1 || imageCache[imageCacheIndex][0] == 0) {
            break;
         }

         ++imageCacheIndex;
      }

      // A slot with no image yet can still match its stored colour (0 in a fresh cache), so a null
      // image forces creation even when cached.
      if (!cached || imageCacheImages[imageCacheIndex] == null) {
         int[] vals = new int[1024];
         for (int i = 0; i < vals.length; ++i) {
            vals[i] = colorArg;
         }

         imageCacheImages[imageCacheIndex] = Image.createRGBImage(vals, 32, 32, true);
         imageCache[imageCacheIndex][1] = colorArg;
      }

      imageCache[imageCacheIndex][0] = 4;
   }

   static void drawPanel(Graphics graphics, int x, int y, int width, int height, int style, int colorArg) {
      if (x >= 0 && y >= 0 && width >= 0 && height >= 0 || width >= 0 && height >= 0) {
         ensureCachedImage(colorArg);

         for (int i = 0; i < imageCache.length; ++i) {
            if (imageCache[i][0] > 0) {
               --imageCache[i][0];
            }
         }

         GameCanvas.setClip(graphics, x, y, width, height);
         int cols = width / 32 + 1;
         int rows = height / 32 + 1;
         int row = 0;
         int drawY = y;
         while (row < rows) {
            int col = 0;
            int drawX = x;
            while (col < cols) {
               GameCanvas.drawImage(imageCacheImages[imageCacheIndex], drawX, drawY, 20);
               ++col;
               drawX += 32;
            }

            ++row;
            drawY += 32;
         }

         GameCanvas.setClip(graphics, 0, 0, 400, 188);
         switch(style) {
            case 0: {
               Sprite2 frame = sprites[13];
               int frameWidth = frame.getFrameWidth(36);
               int frameHeight;
               if ((frameHeight = frame.getFrameHeight(34)) <= 0) {
                  frameHeight = 32;
               }

               GameCanvas.setClip(graphics, x, 0, width, 188);

               for (int pos = x; pos < x + width; pos += frameWidth) {
                  frame.drawFrame(graphics, 36, pos, y, 0);
                  frame.drawFrame(graphics, 37, pos, y + height, 0);
               }

               GameCanvas.setClip(graphics, 0, y, 400, height);

               for (int pos = y; pos < y + height; pos += frameHeight) {
                  frame.drawFrame(graphics, 34, x, pos, 0);
                  frame.drawFrame(graphics, 35, x + width, pos, 0);
               }

               GameCanvas.setClip(graphics, 0, 0, 400, 188);
               frame.drawFrame(graphics, 38, x, y, 0);
               frame.drawFrame(graphics, 39, x + width, y, 0);
               frame.drawFrame(graphics, 40, x, y + height, 0);
               frame.drawFrame(graphics, 41, x + width, y + height, 0);
               break;
            }
            default:
               break;
         }
      }
   }

   private static boolean processSlot(int slot) {
      boolean handled = false;
      if (soundSlotState[slot] == 0) {
         return true;
      } else {
         if ((soundSlotState[slot] & 5) != 0) {
            if (Sprite.isSoundLoaded(slot)) {
               return true;
            }

            try {
               if (slot > 6) {
                  Sprite.loadSoundStreamed("/20", slot, true);
               } else {
                  Sprite.loadSound("/20", slot);
               }

               soundSlotState[slot] = (byte)(soundSlotState[slot] & -2);
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else if ((soundSlotState[slot] & 10) != 0) {
            if (!Sprite.isSoundLoaded(slot)) {
               return true;
            }

            try {
               Sprite.unloadSound(slot);
            } catch (Exception e) {
               e.printStackTrace();
            }

            handled = true;
         }

         return handled;
      }
   }

   private static int findNextSlot(int start) {
      for (int i = start; i < 37; ++i) {
         if (soundSlotState[i] != 0) {
            return i;
         }
      }

      return -1;
   }

   public static void playClick(int soundId) {
      playSoundEvent(0, soundId, false);
   }

   public static void playSelect(int soundId) {
      playSoundEvent(0, soundId, false);
   }

   public static void playBack(int soundId) {
      playSoundEvent(0, soundId, false);
   }

   public static void playSound(int soundId, boolean flag) {
      playSoundEvent(0, soundId, flag);
   }

   private static void playSoundEvent(int channel, int soundId, boolean flag) {
      if (soundOn) {
         int category = 15;
         switch(soundId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
               category = 0;
               break;
            case 7:
               category = 1;
               break;
            case 8:
               category = 2;
               break;
            case 9:
               category = 5;
               break;
            case 10:
               category = 4;
               break;
            case 11:
               category = 5;
               break;
            case 12:
               category = 6;
               break;
            case 13:
               category = 15;
               break;
            case 14:
               category = 8;
               break;
            case 15:
               category = 9;
               break;
            case 16:
            case 33:
               category = 10;
               break;
            case 17:
               category = 11;
               break;
            case 18:
               category = 13;
               break;
            case 19:
               category = 14;
               break;
            case 20:
               category = 12;
               break;
            case 26:
            case 27:
               category = 3;
               break;
            default:
               break;
         }

         Sprite.startSound(0, soundId, 1, 100, category);
      }

   }

   public static void stopSound(int channel) {
      if (soundOn) {
         Sprite.stopChannel(0);
      }

   }

   public static void stopAllSounds() {
      stopSound(0);
      stopSound(0);
      stopSound(0);
      stopSound(0);
   }

   private static void pauseSound(int channel) {
      if (soundOn) {
         Sprite.pauseChannel(0);
      }

   }

   private static void setSoundEnabled(boolean enabled) {
      soundOn = enabled;
      writeSaveByte(0, (byte)(soundOn ? 1 : 0));
      if (soundOn) {
         loadSounds();
         playSoundEvent(0, 21, false);
      } else {
         stopAllSounds();
         Sprite.releaseAll();
      }

   }

   static String getString(int id) {
      // ids from 1000 upwards continue the table after entry 174
      if (id >= 1000) {
         id = 174 + id % 1000;
      }

      return id < 0 ? null : GameCanvas.lookupText(id);
   }

   private static String replaceText(String str, String remove, String replace) {
      if (str == null) {
         return null;
      } else if (remove != null && replace != null) {
         StringBuffer buf = new StringBuffer(256);
         int start = 0;
         int end = 0;

         while((end = str.indexOf(remove, start)) > -1) {
            buf.append(str.substring(start, end));
            buf.append(replace);
            start = end + remove.length();
         }

         buf.append(str.substring(start));
         return buf.toString();
      } else {
         return str;
      }
   }

   private static void loadFonts() {
      if (fonts[1] == null) {
         fonts[1] = loadSprite(1, false);
      }

      if (fonts[0] == null) {
         fonts[0] = loadSprite(0, false);
      }

      fonts[1].setStyle(0);
      short[] dims = (short[]) GameCanvas.loadResource(3);
      fonts[1].setMetrics(dims);
      fonts[0].setMetrics(dims);
   }

   // Inserts a comma between every group of three digits
   private static String formatNumber(int value) {
      String str = String.valueOf(Math.abs(value));
      int len = str.length();
      if (len > 3) {
         int commas = (len - 1) / 3;
         char[] res = new char[len + commas];
         int inserted = 0;

         for (int i = len - 1; i > -1; --i) {
            int fromEnd = len - 1 - i;
            if (fromEnd > 0 && fromEnd % 3 == 0) {
               res[i + commas - inserted] = ',';
               ++inserted;
            }

            res[i + commas - inserted] = str.charAt(i);
         }

         str = new String(res);
      }

      if (value < 0) {
         return new StringBuffer().append("-").append(str).toString();
      }

      return str;
   }

   private static boolean isSeparator(char c) {
      for(int i = 0; i < separatorChars.length; ++i) {
         if (c == separatorChars[i]) {
            return true;
         }
      }

      return false;
   }

   private static String encodeSpaces(String str) {
      StringBuffer buf = new StringBuffer(str);
      int len = buf.length();

      for(int i = 0; i < len; ++i) {
         char chr = buf.charAt(i);
         if (i + 1 >= len) {
            break;
         }

         char nextChar = buf.charAt(i + 1);
         if (chr == ' ' && isSeparator(nextChar)) {
            buf.setCharAt(i, '%');
         }
      }

      return buf.toString();
   }

   private static short[] wrapText(Sprite2 font, String str, int maxWidth) {
      return font.wrapLines(encodeSpaces(str), maxWidth, 0);
   }

   private static void computeScores() {
      scoreTable = new int[6][2];
      scoreTable[0][0] = baseBonus;
      scoreTable[0][1] = 150 * baseBonus;
      scoreTable[1][0] = baseScore;
      scoreTable[1][1] = 50 * baseScore;
      GameState actor = isSpecialMode() ? specialPlayer : player;
      scoreTable[2][0] = actor.health;
      scoreTable[2][1] = 500 * actor.health / actor.maxHealth;
      elapsedTime /= 1000L;
      scoreTable[3][0] = (int)elapsedTime;
      if (elapsedTime >= 180L) {
         scoreTable[3][1] = 500;
      } else if (elapsedTime >= 140L) {
         scoreTable[3][1] = 1000;
      } else {
         scoreTable[3][1] = 1500;
      }

      scoreTable[4][0] = retryCount;
      // Each retry counted here costs 100 points.
      scoreTable[4][1] = -100 * retryCount;

      for(int i = 0; i < scoreTable.length - 1; ++i) {
         scoreTable[5][1] += scoreTable[i][1];
      }

   }

   private static void handleNext() {
      if (isActionPressed(5) || isActionPressed(4) || Input.isReleased(Keys.CONFIRM)) {
         playSoundEvent(0, 22, false);
         if (isLastStage() && highestDifficulty < difficulty && difficulty == 1) {
            queueScreen(26);
            return;
         }

         if (GameState.pendingState != null) {
            GameState.pendingState = null;
         }

         startStage(nextStage);
         return;
      }

      if (!isLastStage() && (isActionPressed(6) || Input.isReleased(Keys.BACK))) {
         if (GameState.pendingState != null) {
            GameState.pendingState = null;
         }

         resetProgress();
         playSoundEvent(0, 22, false);
      }

   }

   private static void drawScoreTable(Graphics graphics) {
      clearViewport();
      GameCanvas.setViewport(0, 33, 400, 122);
      drawMenuBackdrop(graphics);
      GameCanvas.setViewport(0, 0, 400, 188);
      if (isLastStage()) {
         setHints(0, -1, false);
      } else {
         setHints(0, 2, false);
      }

      fonts[0].setStyle(2);
      fonts[0].drawString(graphics, getString(122), 200, 10, 17);
      int rowHeight = (fonts[1].getHeight() << 2) / 3;
      drawPanel(graphics, 0, 47, 400, 94, 0, -1811939328);
      int y = 47 - (rowHeight - 5);
      fonts[0].drawString(graphics, getString(163), 240, y, 9);
      fonts[0].drawString(graphics, getString(145), 380, y, 9);

      for(int row = 0; row < scoreTable.length; ++row) {
         y += rowHeight;
         if (row == 5) {
            y += rowHeight / 2;
         }

         fonts[1].setStyle(0);
         fonts[1].drawString(graphics, getString(labelIds[row]), 10, y, 20);
         fonts[0].setStyle(0);
         if (row < 5) {
            if (row == 3) {
               int minutes = scoreTable[row][0] / 60;
               int seconds = scoreTable[row][0] % 60;
               String time = new StringBuffer().append(GameState.padNumber(minutes, 2)).append(":").append(GameState.padNumber(seconds, 2)).toString();
               fonts[0].drawString(graphics, time, 240, y, 24);
            } else {
               fonts[0].drawString(graphics, formatNumber(scoreTable[row][0]), 240, y, 24);
            }
         }

         fonts[0].drawString(graphics, formatNumber(scoreTable[row][1]), 380, y, 24);
      }

      drawHints(graphics);
   }

   private static boolean isLastStage() {
      if (completedStage == levelCount - 1) {
         return true;
      } else {
         return false;
      }
   }

   private static void resetProgress() {
      savedSelections[0] = 0;
      requestedLoadType = 2;
      screenAfterLoad = 7;
      queueScreen(5);
   }

   private static void startStage(int stage) {
      nextStage = Math.min(stage, levelCount - 1);
      screenAfterLoad = 18;
      requestedLoadType = 1;
      checkpointSaved = false;
      savedLeaderId = 0;
      queueScreen(isLastStage() ? 20 : 5);
   }

   private static void updateInfo(int mode) {
      if (mode == 0) {
         stopSound(0);
         if (highestDifficulty < difficulty) {
            highestDifficulty = difficulty;
            saveSettings();
         }

         currentText = getString(171);
         currentTextLines = wrapText(fonts[0], currentText, 380);
         setHints(4, -1, false);
         GameCanvas.resetFrame();
         Input.clear();
      }

      if (mode == 1) {
         if (isActionPressed(5) || isActionPressed(4) || Input.isPressed(Keys.CONFIRM)) {
            playSoundEvent(0, 22, false);
            startStage(nextStage);
         }

         Input.endFrame();
      }

      if (mode == 2) {
         Graphics g = GameCanvas.screenGraphics;
         clearViewport();
         fonts[0].setStyle(2);
         fonts[0].drawLines(g, currentText, currentTextLines, 200, 94, 0, -1, 3, -1);
      }

   }

   private static void saveFlags() {
      debugOptionValues[0] = (byte)(invisible ? 1 : 0);
      debugOptionValues[1] = (byte)(invincible ? 1 : 0);
      debugOptionValues[2] = (byte)(ghostMode ? 1 : 0);
      debugOptionValues[3] = (byte)(showPhysicsMap ? 1 : 0);
      debugOptionValues[4] = (byte)(showCollisionMap ? 1 : 0);
      debugOptionValues[5] = (byte)(showDinoCollisionMap ? 1 : 0);
      debugOptionValues[6] = (byte)(showActorInfo ? 1 : 0);
      debugOptionValues[7] = (byte)(gameOverRequested ? 1 : 0);
      debugOptionValues[8] = (byte)(gameWinRequested ? 1 : 0);
      debugOptionValues[9] = (byte)(drawFps ? 1 : 0);
      debugOptionValues[10] = (byte)(showTimeExpense ? 1 : 0);
      debugOptionValues[11] = 0;
      selectedOption = 0;
   }

   static void markTime() {
      lastFrameTime = System.currentTimeMillis();
   }

   static void addTiming(int index) {
      if (sampleFrame) {
         long curTime = System.currentTimeMillis();
         frameTimes[index] += curTime - lastFrameTime;
         lastFrameTime = curTime;
      }

   }

   private static void drawTimings(Graphics g) {
      for(int i = 0; i < 8; ++i) {
         frameDeltas[i] = Math.max(frameDeltas[i], frameTimes[i]);
      }

      // timings are only sampled on every tenth frame
      sampleFrame = (profileStep += 1L) % 10L == 0L;
      Sprite2 font = fonts[1];
      int y = 10;
      g.setColor(0);
      g.fillRect(0, 10, 400, 270);

      for(int i = 0; i < 8; ++i) {
         font.drawString(g, new StringBuffer().append("MAX: ").append(frameDeltas[i]).toString(), 0, y, 0);
         font.drawString(g, new StringBuffer().append(statNames[i]).append(frameTimes[i]).toString(), 200, y, 0);
         y += 30;
      }

      font.drawString(g, new StringBuffer().append("DESC: ").append((String)null).toString(), 0, y, 0);
   }

   private static void updateHelp(int mode) {
      if (mode == 0) {
         ensureTitleSprite();
         setHints(4, -1, false);
         playSoundEvent(0, 22, false);
         overlayText = fonts[0].breakText(getString(137), 380);
      }

      if (mode == 1 && (isActionPressed(5) || isActionPressed(4) || Input.isHeld(Keys.CONFIRM))) {
         savedSelections[0] = 0;
         confirmPending = true;
         queueScreen(28);
      }

      if (mode == 2) {
         clearViewport();
         drawLabel(0, 0, overlayText, 200, 94, 3);
      }

   }

   private static void drawBlinkingText(int y) {
      if (GameCanvas.frameCount % 15 > 7) {
         drawLabel(0, 1, getString(19), 200, y, 17);
      }

   }

   private static void resetGame() {
      setMode(0);
      nextStage = -1;
      startRun();
   }

   private static void startRun() {
      checkpointSaved = false;
      loadingStyle = 1;
      screenAfterLoad = 18;
      requestedLoadType = 1;
      queueScreen(5);
   }

   private static void showPage(int[] ids) {
      String first = getString(ids[0]);
      String second = getString(ids[1]);
      titleText = first;
      currentText = second;
      currentTextLines = wrapText(fonts[1], currentText, 380);
   }

   static int scaleByDifficulty(int value, boolean damageToPlayer) {
      return value * (damageToPlayer ? damageTakenPct : damageDealtPct)[difficulty] / 100;
   }

   static int getDifficultyValue() {
      return attackDelays[difficulty];
   }

   static int rollResult() {
      int roll = GameCanvas.randomInt(0, 100);
      int result = -1;
      int[] ranges = difficultyRanges[difficulty];
      if (roll < ranges[0]) {
         result = 99;
      } else if (roll < ranges[1]) {
         result = 98;
      }

      return result;
   }

   private static void openNextScreen() {
      playSoundEvent(0, 22, false);
      queueScreen(!hasLoaded || !Device.isAvailable() ? 7 : 27);
   }

   // Scrolls the current text upwards inside the clipped area
   private static void drawScrollingText(Graphics graphics) {
      if (currentText != null) {
         int top = GameCanvas.maxOf(31, scrollTextY);
         int firstLine = (top - scrollTextY) / scrollLineHeight;
         int lastLine = (128 - scrollTextY) / scrollLineHeight;
         int textY = top > 31 ? scrollTextY + scrollLineHeight : top + (scrollLineHeight - (31 - scrollTextY) % scrollLineHeight);
         GameCanvas.setClip(graphics, 0, 41, 400, 92);
         scrollTextY += progressSpeed;
         if (firstLine > currentTextLines[0]) {
            scrollTextY = 128;
         }

         fonts[1].setStyle(0);
         fonts[1].drawLines(graphics, currentText, currentTextLines, 200, textY, firstLine, lastLine - firstLine, 17, -1);
         GameCanvas.setClip(graphics, 0, 0, 400, 188);
      }
   }

	// ---- from GameScreen.11.java ----
    private static boolean isActive;
    private static boolean active2;
    private static int[] yesRowArea;
    private static int[] noRowArea;
    
    private static void setScrollText(String string, int width) {
	currentText = string;
	currentTextLines = wrapText(fonts[1], currentText, width);
	scrollTextY = 128;
	progressSpeed = -1;
	scrollLineHeight = fonts[1].getHeight() + fonts[1].getSpacing();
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
		queueScreen(7);
	    if (Device.getState() == 1
		&& (isActionPressed(6) || Input.isClicked(Keys.backArea)))
		queueScreen(7);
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
	Sprite2 iconSheet = Actor.sharedSheets[3];
	for (int n = 0;
	     n < objectiveSlots.length && objectiveSlots[n][1] != 0;
	     n++) {
	    currentText = getString(objectiveSlots[n][0]);
	    iconSheet.paintFrame(graphics, objectiveSlots[n][1] == 2 ? 72 : 73, 25,
			     y + 10, 0);
	    wrapText(fonts[1], currentText, 340);
	    fonts[1].drawWrapped(graphics, currentText, Sprite2.lineInfo, 40,
				 y, 0, -1, 20, -1);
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
	// poolCapacities.
	for (int i = 0; i < 2; i++) {
	    Sprite2.flushCache(i);
	    Sprite2.setCacheLimit(i, poolCapacities[i]);
	}
    }
    
    GameScreen(Object first, Object second) {
	super(first, second);
	GameCanvas.mapKey(false, 50, 8);
	GameCanvas.mapKey(false, 52, 10);
	GameCanvas.mapKey(false, 54, 12);
	GameCanvas.mapKey(false, 56, 14);
	GameCanvas.mapKey(false, 53, 11);
	previousScreen = -1;
	queuedScreen = -1;
	screenSwitchPending = false;
	firstFrame = true;
	animTick = 0;
	clock = 0;
	buttonMode = 1;
	if (getHeight() > 200) {
	    portraitMode = true;
	    startTime = System.currentTimeMillis();
	}
    }
    
    public final void onInit() {
	super.onInit();
	System.out.println(" SCREEN_HEIGHT=== 188");
	Device.init(GloftJUPK.instance, this, 400, 188);
    }
    
    protected final void onResume() {
	if (!isActive) {
	    isActive = true;
	    Sprite.resumeChannel(0);
	    Device.setAppActive(true);
	    GameCanvas.clearKeys();
	    super.onResume();
	}
    }
    
    protected final void onPause() {
	if (isActive) {
	    isActive = false;
	    if (!gameOver)
		pauseSound(0);
	    Device.setAppActive(false);
	    GameCanvas.clearKeys();
	    Input.reset();
	    super.onPause();
	}
    }
    
    final void tick() {
	// Heights over 200 count as portrait. Once portraitMode is latched, the notice stays even if the
	// height later shrinks.
	if (getHeight() > 200 || portraitMode) {
	    // Portrait orientation is not supported: show a notice instead
	    if (buttonMode < 2 && !portraitMode) {
		portraitMode = true;
		startTime = System.currentTimeMillis();
	    }
	    GameCanvas.graphics.setColor(0);
	    GameCanvas.graphics.fillRect(0, 0, getWidth(),
					 getHeight());
	    GameCanvas.graphics.setColor(-1);
	    GameCanvas.graphics.drawString("THIS GAME DOES", 0,
					   (getHeight()
					    >> 1) - 40, 0);
	    GameCanvas.graphics.drawString("NOT SUPPORTS", 0,
					   (getHeight()
					    >> 1) - 20, 0);
	    GameCanvas.graphics.drawString("PORTRAIT MODE", 0,
					   getHeight() >> 1,
					   0);
	    GameCanvas.graphics.drawString("PLEASE CHANGE IT TO ", 0,
					   (getHeight()
					    >> 1) + 20, 0);
	    GameCanvas.graphics.drawString("LANDSCAPE MODE ", 0,
					   (getHeight()
					    >> 1) + 40, 0);
	    // After 6 s of showing the notice (timed from startTime, set when portraitMode is latched), the
	    // app exits.
	    if (portraitMode
		&& System.currentTimeMillis() - startTime > 6000L) {
		GameCanvas.exitApp();
		System.out
		    .println(" kkkkkkkkkkkkkkkkkkkkkkkk");
	    }
	    hideNotify();
	    showNotify();
	} else {
	    if (System.currentTimeMillis() - lastSoftTime > 3000L) {
		hideNotify();
		showNotify();
		System.out.println(" soft Interrupt");
	    }
	    lastSoftTime = System.currentTimeMillis();
	    try {
		GameScreen screen = this;
		if (firstFrame) {
		    firstFrame = false;
		    screen.handleScreen(0);
		    // 9999 is stored so the first comparison against lastPulse after setup cannot match a
		    // real tick.
		    lastPulse = 9999;
		}
		active2 = true;
		if (overlayOpen) {
		    boolean confirmed = false;
		    if (overlayMode == 1) {
			if (isActionPressed(0) || isActionPressed(1)
			    || Input.isReleased(yesRowArea) && cursorRow == 0
			    || Input.isReleased(noRowArea) && cursorRow == 1) {
			    playSoundEvent(0, 21, false);
			    cursorRow = (cursorRow + 1) % 2;
			}
			if (Input.isHeld(Keys.secondOption))
			    cursorRow = 1;
			else if (Input.isHeld(Keys.firstOption))
			    cursorRow = 0;
			if (Input.isReleased(Keys.secondOption)
			    || Input.isReleased(Keys.firstOption))
			    confirmed = true;
		    } else if (Input.isReleased(Keys.confirmArea))
			confirmed = true;
		    if (isActionPressed(5) || isActionPressed(4) || confirmed) {
			playSoundEvent(0, 22, false);
			dialogAnswered = true;
			overlayOpen = false;
			GameCanvas.clearKeys();
			Input.reset();
		    }
		    if (overlayMode == 1 && canBack
			&& (isActionPressed(6) || Input.isClicked(Keys.backArea))) {
			playSoundEvent(0, 22, false);
			dialogAnswered = true;
			overlayOpen = false;
			cursorRow = 2;
		    }
		    Input.endFrame();
		    if (overlayOpen)
			screen.handleScreen(2);
		    if (overlayOpen) {
			Graphics graphics = GameCanvas.graphics;
			int textY = 94;
			if (overlayMode == 0)
			    fonts[0].drawText(graphics, overlayText, 200, 94, 3);
			else if (overlayMode == 1) {
			    int boxHeight = 116;
			    if (overlayTextHeight > 60) {
				textY += 30;
				boxHeight += 7;
			    } else if (overlayTextHeight > 30) {
				textY += 25;
				boxHeight += 7;
			    }
			    sprites[12].paintFrame(GameCanvas.graphics, 0, 200, 40, 0);
			    textY -= boxHeight >> 1;
			    fonts[0].setPalette(0);
			    fonts[0].drawText(graphics, overlayText, 200,
					      textY - 3, 3);
			    int optionY = textY + ((boxHeight >> 1) + 80) - boxHeight + 23 + 2 + 8;
			    fonts[0].measure(getString(6));
			    int markerHeight = Sprite2.getMeasuredHeight() + 3;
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
			int savedLeft = leftHint;
			int savedRight = rightHint;
			boolean savedVisible = hintVisible;
			if (overlayMode == 1)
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
		    if (state == 2
			&& (isActionPressed(6) || Input.isClicked(Keys.skipArea))
			&& !blockInput) {
			dialogType = -1;
			sequenceSkipped = true;
			fastForward = true;
			playSoundEvent(0, 22, false);
			GameCanvas.clearKeys();
		    }
		    if (dialogType != -1) {
			if (dialogState != -1) {
			    switch (dialogState) {
			    case 0:
				// Snap to boxFullHeight when the next step would reach or pass it in the direction of
				// travel. This works for both positive and negative steps. For example, slideHeight 90,
				// step 20 and target 100 gives 100, and the slide then ends with dialogState -1.
				if (slideHeight + slideHeightStep >= boxFullHeight
				    && slideHeightStep >= 0
				    || slideHeight + slideHeightStep < boxFullHeight
				       && slideHeightStep < 0)
				    slideHeight = boxFullHeight;
				else
				    slideHeight += slideHeightStep;
				if (slideHeight == boxFullHeight)
				    dialogState = -1;
				break;
			    case 1:
				if (slideWidth + slideWidthStep >= boxW
				    && slideWidthStep >= 0
				    || slideWidth + slideWidthStep < boxW
				       && slideWidthStep < 0)
				    slideWidth = boxW;
				else
				    slideWidth += slideWidthStep;
				if (slideWidth == boxW)
				    dialogState = -1;
				break;
			    }
			} else if (typing && visibleChars != -1) {
			    // Typewriter reveal: the visible character count is typeTicks * typeSpeed / 16.
			    // For example, a typeSpeed of 8 shows one more character every two ticks. Once
			    // the count passes the text length, or any key or screen tap arrives, it is set to
			    // -1 and the whole text shows.
			    visibleChars = ++typeTicks * typeSpeed / 16;
			    if (visibleChars > dialogText.length())
				visibleChars = -1;
			    if (GameCanvas.getPressedKey() != -1
				|| Input.isClicked(Keys.screenArea))
				visibleChars = -1;
			} else {
			    switch (dialogType) {
			    case 1:
				if (GameCanvas.touchMode)
				    selectedButton = 0;
				else if (isActionPressed(2) || isActionPressed(3))
				    selectedButton = ++selectedButton % 2;
				break;
			    }
			    if (closeKey > 0) {
				int index = closeKey;
				boolean allowAlt = allowAltKey;
				int pressed;
				if (index == 100)
				    pressed = GameCanvas.getPressedKey() != -1 ? 1 : 0;
				else if (index == -1)
				    pressed = 0;
				else {
				    int idx = index;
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
				// With no confirm key, the dialog is timed. closeTimer counts down and the dialog
				// closes at 0, so a start value of 0 closes it on the next tick.
				if (closeTimer > 0)
				    closeTimer--;
				if (closeTimer == 0)
				    dialogType = -1;
			    }
			}
			if ((boxStyle & 0x10000) != 0)
			    GameCanvas.clearKeys();
			if ((boxStyle & 0x10000) != 0)
			    Input.endFrame();
		    }
		    screen.handleScreen(1);
		    if (!overlayOpen) {
			if (GameCanvas.paintState != -1) {
			    screen.handleScreen(2);
			}
		    }
		    if (debugMenuEnabled && fonts[0] != null)
			drawLabel(0, 0, "*", 380, 20, 3);
		    Graphics graphics = GameCanvas.graphics;
		    if (dialogType != -1) {
			short textLineCount = textLineInfo[0];
			int x = boxX;
			int y = boxY;
			int height = boxFullHeight;
			int width = boxW;
			switch (dialogState) {
			case 0:
			    height = slideHeight;
			    break;
			case 1:
			    width = slideWidth;
			    break;
			}
			adjustAnchor(x, y, width, height,
				     boxAnchor, false);
			int top = clipRect[1];
			if ((boxAnchor & 32) != 0)
			    top -= 16;
			x = height;
			if ((boxStyle & 8) != 0)
			    drawPanel(graphics, 0, top, 400,
				      x, 0, bgColor);
			adjustAnchor(iconOffset + 10, top, textAreaWidth,
				     textAreaHeight, textAnchor, true);
			int textX = clipRect[0];
			int textY = clipRect[1];
			if ((textAnchor & 32) != 0)
			    textY -= 16;
			textY += 10;
			if (iconFrame != null) {
			    iconFrame.setPosition(iconOffsetX,
						  top + (boxFullHeight >> 1));
			    iconFrame.render();
			    iconFrame.advance(GameCanvas.frameTime);
			}
			if (titleText != null) {
			    titleFont.setPalette(titlePalette);
			    titleFont.drawWrapped(graphics, titleText,
						 titleLineInfo, 0 + (width >> 1),
						 textY, 0, -1, 17, -1);
			    textY += titleHeight + 20;
			}
			if (dialogText != null) {
			    textFont.setPalette(0);
			    textFont.drawWrapped(graphics, dialogText, textLineInfo,
						 textX, textY, 0, textLineCount,
						 textAnchor, visibleChars);
			    textFont.setPalette(0);
			}
			int boxCenterX;
			int buttonY;
			int n;
			int buttonX;
			switch (dialogType) {
			case 1:
			    boxCenterX = 0 + (boxW >> 1);
			    buttonY = textY + (textAreaHeight + 20);
			    for (n = 0; n < 2; n++) {
				buttonX = (n == 0 ? boxCenterX - boxW / 5
					   : boxCenterX + boxW / 5);
				textFont.setPalette(n == selectedButton ? 2 : 0);
				textFont.drawLineClipped(graphics,
							 getString(n == 0 ? 6 : 7),
							 buttonX, buttonY, 17, -1);
				textFont.setPalette(0);
				if (n == selectedButton) {
				    cursorIcon.setPosition(
						buttonX
						- Sprite2.getMeasuredWidth() / 2
						- 2,
						buttonY + (
							   lineHeight
							   - (textFont.getHeight())
							   >> 1)
						);
				    cursorIcon.render();
				    cursorIcon.advance(GameCanvas.frameTime);
				}
			    }
			    break;
			}
			if (closeKey == 5) {
			    cursorIcon.setPosition(400, top + height);
			    cursorIcon.render();
			    cursorIcon.advance(GameCanvas.frameTime);
			}
		    }
		    if ((!hasSelection() || !hasActive() || state == 2)
			&& !forceRefresh)
			drawHints(GameCanvas.graphics);
		}
		// Screen switch happens after drawing. The old buttonMode is kept in previousScreen, the
		// queued screen becomes current, and the queue is emptied back to -1.
		if (screenSwitchPending) {
		    screen.handleScreen(3);
		    screenSwitchPending = false;
		    firstFrame = true;
		    previousScreen = buttonMode;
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
    
    public static byte getInputDirection() {
	int direction = -1;
	switch (Input.getDirection(69, padCenterY, 70)) {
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
    
    public static void advanceHintBlink() {
	if (eventCode < 0) {
	    resetHintBlink();
	    return;
	}
	switch (eventCode) {
	case 5:
	    hintButton = 4;
	    break;
	case 6:
	    hintButton = 0;
	    break;
	case 17:
	    hintButton = 8;
	    break;
	}
	// blinkOn alternates on each call: on for even blinkTicks, off for odd.
	if (blinkTicks % 2 == 0)
	    blinkOn = true;
	else
	    blinkOn = false;
	blinkTicks++;
    }
    
    public static boolean isHintButtonHeld() {
	int[] keys = null;
	switch (hintButton) {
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
	// An unset hintButton (-1) or an unmapped group reports not held.
	if (keys != null && Input.isHeld(keys))
	    return true;
	return false;
    }
    
    public static void resetHintBlink() {
	blinkTicks = 0;
	blinkOn = false;
	hintButton = -1;
    }
    
    private static void paintHud() {
	// The HUD is hidden while a player is out of hit points or a menu is open
	if ((player == null || player.health > 0)
	    && (specialPlayer == null || specialPlayer.health > 0) && !overlayOpen) {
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
		    if (GameState.scrollX >> 8 < 8432) {
			if (Input.isHeld(Keys.actionButton))
			    sprites[14].paintFrame(GameCanvas.graphics, 18, Layout.actionX, Layout.actionY, 0);
			else
			    sprites[14].paintFrame(GameCanvas.graphics, 17, Layout.actionX, Layout.actionY, 0);
		    }
		} else {
		    sprites[14].paintFrame(GameCanvas.graphics, 0, 10, Layout.padY, 0);
		    switch (Input.getDirection(69, padCenterY, 70)) {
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
			sprites[14].paintFrame(GameCanvas.graphics, 3, 10, Layout.padLeftArrowY, 0);
			break;
		    case 5:
			sprites[14].paintFrame(GameCanvas.graphics, 4, 10, Layout.padRightArrowY, 0);
			break;
		    case 6:
			sprites[14].paintFrame(GameCanvas.graphics, 7, 10, Layout.padArrowY, 0);
			break;
		    case 7:
			sprites[14].paintFrame(GameCanvas.graphics, 2, 10, Layout.padDownArrowY, 0);
			break;
		    case 8:
			sprites[14].paintFrame(GameCanvas.graphics, 8, 10, Layout.padArrowY, 0);
			break;
		    }
		    if (isSpecialMode()) {
			if (Input.isHeld(Keys.actionButton) || hintButton == 0 && blinkOn)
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
			if (Input.isHeld(Keys.specialButton) || hintButton == 8 && blinkOn)
			    sprites[14].paintFrame(GameCanvas.graphics, 12, Layout.specialX,
						   Layout.specialY, 0);
			else
			    sprites[14].paintFrame(GameCanvas.graphics, 11, Layout.specialX,
						   Layout.specialY, 0);
		    } else if (player.contextActions != null) {
			switch (player.contextActions[0]) {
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
			    || hintButton == 4 && blinkOn) {
			    int action = player.contextActions[0];
			    if (hintButton == 4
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

   // Menus, dialogs and saved settings.

   static {
      // The two paging-arrow rectangles that drawSelectionList fills.
      buttonMap = new int[2][4];
      // The yes and no rows of the question overlay, placed by showQuestion.
      yesRowArea = new int[4];
      noRowArea = new int[4];
   }

   // Soft-key labels: a hint id is the text id of its label (0 next, 1 continue, 2 back, 4 OK,
   // 5 skip); -1 shows nothing on that side.
   static void setHints(int left, int right, boolean visible) {
      leftHint = left;
      rightHint = right;
      hintVisible = visible;
   }

   static void drawHints(Graphics g) {
      if (fonts == null || fonts[0] == null) {
         return;
      }
      if (leftHint >= 0) {
         drawHint(g, getString(leftHint), 4, 36, Keys.ok);
      }
      if (rightHint >= 0) {
         drawHint(g, getString(rightHint), 396, 40, Keys.back);
      }
   }

   // Draws one label at a bottom corner (anchor 36 = LEFT|BOTTOM, 40 = RIGHT|BOTTOM); the label
   // takes the pressed colour while its touch area is held.
   private static void drawHint(Graphics g, String label, int x, int anchor, int[] area) {
      if (label == null || label.length() == 0) {
         return;
      }
      label = label.toUpperCase();
      if (hintVisible) {
         fonts[0].measure(label);
         int w = Sprite2.getMeasuredWidth() + 8;
         int h = Sprite2.getMeasuredHeight() + 4;
         g.setColor(0);
         g.fillRect((anchor & 8) != 0 ? x + 4 - w : x - 4, 188 - h, w, h);
      }
      fonts[0].setPalette(area != null && Input.isTapped(area) ? 1 : 0);
      fonts[0].drawText(g, label, x, 186, anchor);
      fonts[0].setPalette(0);
   }

   // The backdrop behind every menu screen: the image reloadBanner builds, or, while the title is
   // still loading, the same gradient painted directly (it needs no sprite).
   static void drawMenuBackdrop(Graphics g) {
      if (backgroundImage != null) {
         g.drawImage(backgroundImage, 0, 0, 20);
         return;
      }
      paintBackdrop(g);
   }

   // A vertical gradient from dark green to black with faint scan lines.
   private static void paintBackdrop(Graphics g) {
      for (int y = 0; y < 188; y += 4) {
         int k = 188 - y;
         g.setColor((k * 24 / 188) << 16 | (16 + k * 64 / 188) << 8 | (k * 20 / 188));
         g.fillRect(0, y, 400, 4);
      }
      g.setColor(0x001000);
      for (int y = 2; y < 188; y += 8) {
         g.drawLine(0, y, 399, y);
      }
   }

   // Opens the yes/no overlay that tick draws and answers. cursorRow 1 is the top row (yes,
   // text 6), 0 the bottom row (no, text 7); row is the row selected first. The answer arrives
   // as dialogAnswered with questionId = textId, and cursorRow 1 yes, 0 no, 2 back.
   static void showQuestion(int textId, int row, boolean back) {
      questionId = textId;
      cursorRow = row;
      canBack = back;
      overlayMode = 1;
      setOverlayText(getString(textId), 300);
      // Same layout as tick's drawing: the option rows move down for a text taller than 30 or 60.
      int textY = 94;
      int boxHeight = 116;
      if (overlayTextHeight > 60) {
         textY += 30;
         boxHeight += 7;
      } else if (overlayTextHeight > 30) {
         textY += 25;
         boxHeight += 7;
      }
      textY -= boxHeight >> 1;
      int optionY = textY + ((boxHeight >> 1) + 80) - boxHeight + 23 + 2 + 8;
      // Rows as wide as the row frame (38), centred on x 200.
      int w = sprites != null && sprites[14] != null ? sprites[14].getFrameWidth(38) : 300;
      if (w <= 0) {
         w = 300;
      }
      // Each row is 50 px high, centred on its label: yes at optionY, no 50 px lower.
      setRect(yesRowArea, 200 - (w >> 1), optionY - 25, w, 50);
      setRect(noRowArea, 200 - (w >> 1), optionY + 25, w, 50);
   }

   // A plain message with a continue label (overlayMode 0). Its answer is dialogAnswered with
   // cursorRow 1 and questionId -1, which no reader takes as a yes to its own question.
   static void showText(String text) {
      showText(text, 380);
   }

   static void showText(String text, int width) {
      questionId = -1;
      cursorRow = 1;
      canBack = false;
      overlayMode = 0;
      setOverlayText(text, width);
   }

   private static void setOverlayText(String text, int width) {
      if (text == null) {
         text = "";
      }
      if (fonts != null && fonts[0] != null) {
         overlayText = fonts[0].wrapText(text, width);
         fonts[0].measure(overlayText);
         overlayTextHeight = Sprite2.getMeasuredHeight();
      } else {
         overlayText = text;
         overlayTextHeight = 0;
      }
      dialogAnswered = false;
      overlayOpen = true;
      // The key that opened the overlay must not answer it on the next frame.
      GameCanvas.clearKeys();
   }

   static boolean hasPendingText() {
      return overlayOpen;
   }

   private static void setRect(int[] r, int x, int y, int w, int h) {
      r[0] = x;
      r[1] = y;
      r[2] = w;
      r[3] = h;
   }

   // Loads a menu list. The selection starts at the one remembered for this list in savedSelections
   // (each screen stores itemIndex back there in its phase 3).
   static void setItemList(int listId, int[] items, int rows) {
      if (menuItems.length <= items.length) {
         menuItems = new int[items.length + 1];
      }
      System.arraycopy(items, 0, menuItems, 0, items.length);
      itemCount = items.length;
      visibleRows = rows;
      itemIndex = listId >= 0 && listId < savedSelections.length ? savedSelections[listId] : 0;
      if (itemIndex < 0 || itemIndex >= itemCount) {
         itemIndex = 0;
      }
      firstVisible = 0;
      showSelection();
      labelScroll = 30;
   }

   // Takes an item out of the list (remove true), or leaves it in and marks it disabled (sign
   // bit: drawn dimmed, skipped by the keys, ignored by taps). The selection keeps its number,
   // because the remembered indexes refer to the shortened list.
   static void removeItem(int id, boolean remove) {
      for (int i = 0; i < itemCount; i++) {
         if ((menuItems[i] & 0xfffffff) != id) {
            continue;
         }
         if (remove) {
            System.arraycopy(menuItems, i + 1, menuItems, i, itemCount - i - 1);
            itemCount--;
            if (itemIndex >= itemCount) {
               itemIndex = itemCount - 1;
            }
         } else {
            menuItems[i] |= 0x80000000;
            if (itemIndex == i) {
               stepItem(1);
            }
         }
         showSelection();
         return;
      }
   }

   // Swaps an item's id and keeps its mark bits.
   static void replaceMarkedItem(int oldId, int newId) {
      for (int i = 0; i < itemCount; i++) {
         if ((menuItems[i] & 0xfffffff) == oldId) {
            menuItems[i] = menuItems[i] & 0xf0000000 | newId;
         }
      }
   }

   // One frame of list input: up/down move with wrap-around (skipping disabled items), the paging
   // arrows turn a page, a released touch row becomes the selection (the caller then sees it
   // released and selects it). Confirming with no row highlighted picks the first one.
   static void updateItemList() {
      if (itemCount <= 0) {
         return;
      }
      int old = itemIndex;
      boolean moved = false;
      if (isActionPressed(0)) {
         stepItem(-1);
         moved = true;
      } else if (isActionPressed(1)) {
         stepItem(1);
         moved = true;
      } else if (visibleRows < itemCount && Input.isClicked(buttonMap[0])) {
         turnPage(-1);
         moved = true;
      } else if (visibleRows < itemCount && Input.isClicked(buttonMap[1])) {
         turnPage(1);
         moved = true;
      } else {
         int rows = Math.min(itemCount, visibleRows);
         for (int row = 0; row < rows; row++) {
            int i = firstVisible + row;
            if (i < itemCount && Input.isReleased(row) && (menuItems[i] & 0x80000000) == 0) {
               itemIndex = i;
            }
         }
         if (itemIndex < 0 && (isActionPressed(4) || isActionPressed(5))) {
            stepItem(1);
         }
      }
      showSelection();
      if (itemIndex != old) {
         labelScroll = 30;
         if (moved) {
            playClick(21);
         }
      }
   }

   private static void stepItem(int dir) {
      int i = itemIndex;
      for (int n = 0; n < itemCount; n++) {
         i += dir;
         if (i >= itemCount) {
            i = 0;
         } else if (i < 0) {
            i = itemCount - 1;
         }
         if ((menuItems[i] & 0x80000000) == 0) {
            itemIndex = i;
            return;
         }
      }
   }

   // Moves the visible window a page; past either end it wraps to the other end. The selection
   // goes to the first enabled item of the new page.
   private static void turnPage(int dir) {
      int last = itemCount - visibleRows;
      int first = firstVisible + dir * visibleRows;
      if (first > last) {
         first = firstVisible >= last ? 0 : last;
      } else if (first < 0) {
         first = firstVisible <= 0 ? last : 0;
      }
      firstVisible = first;
      itemIndex = first - 1;
      stepItem(1);
   }

   // Keeps the selected row inside the visible window and the window inside the list.
   private static void showSelection() {
      if (itemIndex >= 0) {
         if (itemIndex < firstVisible) {
            firstVisible = itemIndex;
         } else if (itemIndex >= firstVisible + visibleRows) {
            firstVisible = itemIndex - visibleRows + 1;
         }
      }
      if (firstVisible > itemCount - visibleRows) {
         firstVisible = itemCount - visibleRows;
      }
      if (firstVisible < 0) {
         firstVisible = 0;
      }
   }

   // Marquee offset of a label wider than its row: value clamped into [low, 0], so the label
   // rests at its start, slides left, and rests again with its end in view (low = 358 - width).
   static int clampMarquee(int low, int value) {
      if (value > 0) {
         return 0;
      }
      return value < low ? low : value;
   }

   // Keeps the continue point (byte 13 = saveSlot, the level being played) and writes the
   // record. The level being played is always counted as unlocked (byte 8). With clear set the
   // continue point is dropped instead (the stored byte only; saveSlot stays).
   static void saveProgress(boolean clear) {
      if (saveData != null && saveSlot >= 0 && saveData[8] <= saveSlot) {
         saveData[8] = (byte) (saveSlot + 1);
      }
      if (clear) {
         int level = saveSlot;
         saveSlot = -1;
         saveSettings();
         saveSlot = level;
      } else {
         saveSettings();
      }
   }

	// Loaders: sprite sheets, menu data, teardown, sound slots.

	// Sheets of pack /4 that the menus and the HUD keep between levels.
	private static final int[] coreSheets = {3, 5, 6, 7, 8, 9, 12, 13, 14};

	// Reads entry id of the open pack as a sprite sheet (Sprite2 keeps id for getId()). When now is
	// set the sheet is drawn on the very next frame (intro, loading screen, buttons), so all its
	// modules are recorded in pool 0 at once, the pool initLayouts() rebuilds first; the other
	// sheets are attached to a pool by applySpriteOp or drawn straight from the sheet.
	private static Sprite2 loadSprite(int id, boolean now) {
		byte[] data = GameCanvas.readResource(id);
		if (data == null) {
			throw new IllegalArgumentException("no sprite " + openedPack + "/" + id);
		}
		Sprite2 sheet = new Sprite2(data, id);
		if (now) {
			applySpriteOp(sheet, 0, 1, -1, -1);
		}
		return sheet;
	}

	// Attaches a sheet to cache pool `pool` and records its modules first..last in palettes
	// 0..palettes-1 there (-1 = from module 0 / up to the highest module a cache key can hold;
	// Sprite2.loadModule skips modules the sheet does not have), so that initLayouts() rebuilds
	// them after the next loading screen.
	private static void applySpriteOp(Sprite2 sheet, int pool, int palettes, int first, int last) {
		if (sheet == null || Sprite2.cacheEntries == null || pool < 0 || pool >= Sprite2.cacheEntries.length) {
			return;
		}
		sheet.setPool(pool);
		if (first < 0) {
			first = 0;
		}
		if (last < 0 || last > 1023) {
			last = 1023;
		}
		for (int p = 0; p < palettes; p++) {
			for (int m = first; m <= last; m++) {
				sheet.loadModule(p, m);
			}
		}
	}

	// Forgets the cache records of every sheet that is no longer one of the kept menu sheets.
	private static void dropCacheRecords() {
		for (int pool = 0; pool < Sprite2.cacheEntries.length; pool++) {
			for (int i = 0; i < Sprite2.cacheEntries[pool].length; i++) {
				Sprite2 owner = Sprite2.cacheOwners[pool][i];
				if (owner != null && !isCoreSheet(owner)) {
					Sprite2.cacheOwners[pool][i] = null;
					Sprite2.cacheEntries[pool][i] = -1;
				}
			}
		}
	}

	private static boolean isCoreSheet(Sprite2 sheet) {
		for (int i = 0; i < coreSheets.length; i++) {
			if (sprites[coreSheets[i]] == sheet) {
				return true;
			}
		}
		return sheet == sprites[4] || sheet == fonts[0] || sheet == fonts[1];
	}

	// Menu-side state: what the menu screens index and nothing else allocates, and the backdrop.
	private static void loadMenuData() {
		if (savedSelections == null) {
			// 0 main menu row, 1 options/pause-options row, 2 on/off row, 3 pause row,
			// 5 level row, 6 difficulty row
			savedSelections = new int[7];
		}
		if (menuItems == null) {
			// room for the longest layout plus one (the list code reads itemCount + 1)
			menuItems = new int[itemBuffer.length + 1];
		}
		for (int i = 0; i < savedSelections.length; i++) {
			if (savedSelections[i] < 0) {
				savedSelections[i] = 0;
			}
		}
		if (backgroundImage == null) {
			reloadBanner();
		}
		hasLoaded = true;
	}

	// Loads every kept /4 sheet that is missing, then the objects built on them, and asks for the
	// sound slots. The pack is opened only when a sheet has to be read, and closed again only if
	// this call opened it.
	private static void ensureCoreSprites() {
		boolean opened = false;
		for (int i = 0; i < coreSheets.length; i++) {
			int id = coreSheets[i];
			if (sprites[id] != null) {
				continue;
			}
			if (!opened && !"/4".equals(openedPack)) {
				openPack("/4");
				opened = true;
			}
			sprites[id] = loadSprite(id, id == 14);
			if (id == 9 || id == 13) {
				applySpriteOp(sprites[id], 1, 1, -1, -1);
			} else if (id == 12) {
				applySpriteOp(sprites[id], 0, 1, -1, -1);
			}
		}
		if (opened) {
			openedPack = null;
			GameCanvas.closeResource();
		}
		Input.setCurrentButtonSprite(sprites[14]);
		if (focusHud == null) {
			focusHud = new Sprite(sprites[13], 0, 0);
		}
		if (cursor == null) {
			cursor = new Sprite(sprites[13], 0, 0);
			cursor.setAnimation(1, 1);
		}
		if (backgroundImage == null) {
			reloadBanner();
		}
		loadSounds();
	}

	// The title sheet (/4 #12: logo and menu panel) for screens reached after a level, e.g. 27.
	private static void ensureTitleSprite() {
		if (sprites[12] == null) {
			boolean opened = !"/4".equals(openedPack);
			if (opened) {
				openPack("/4");
			}
			sprites[12] = loadSprite(12, false);
			applySpriteOp(sprites[12], 0, 1, -1, -1);
			if (opened) {
				openedPack = null;
				GameCanvas.closeResource();
			}
		}
		if (backgroundImage == null) {
			reloadBanner();
		}
	}

	// Rebuilds the full-screen menu backdrop that drawMenuBackdrop draws under every menu, with the
	// catalogue badge (icons[0], read from /5) in its top strip once it is loaded.
	private static void reloadBanner() {
		Image image = backgroundImage != null ? backgroundImage : Image.createImage(400, 188);
		Graphics g = image.getGraphics();
		paintBackdrop(g);
		if (icons != null && icons[0] != null) {
			g.drawImage(icons[0], 396, 4, 24);
		}
		backgroundImage = image;
	}

	// Once at boot: the transition tables and the sheet tables the level loader fills
	// (fontSet[1] is the level tileset, altSprites[0] the transition sheet).
	private static void initTiles() {
		Transition.init();
		if (fontSet == null) {
			fontSet = new Sprite2[3];
		}
		if (altSprites == null) {
			altSprites = new Sprite2[16];
		}
	}

	// Level teardown: the same release as a level restart (restartLevel) plus the grids.
	private static void releaseLevel() {
		resetAllSlots();
		try {
			GameState.releaseResources();
			Actor.clearAll();
			GameState.clearCache();
			GameState.resetStatics();
		} catch (Exception ex) {
			// a half-built level is released as far as it goes
		}
		markerArrow = null;
		collisionBits = null;
		stopSound(0);
	}

	// Drops what only the menus hold; loadMenuData() and the draws rebuild it when needed.
	private static void releaseMenus() {
		backgroundImage = null;
		newImage = null;
		splashSprite = null;
		overlayText = null;
	}

	// Drops the level-side sheets (tilesets, actor and transition sheets, free /4 slots) and their
	// cache records; the menu sheets in coreSheets and the fonts stay.
	private static void releaseSprites() {
		clearSheets(fontSet);
		clearSheets(altSprites);
		clearSheets(Actor.spriteTable);
		clearSheets(Actor.altSpriteTable);
		for (int i = 0; i < sprites.length; i++) {
			boolean core = false;
			for (int k = 0; k < coreSheets.length; k++) {
				if (coreSheets[k] == i) {
					core = true;
				}
			}
			// 4 is the loading screen's own sheet, dropped when that screen ends
			if (!core && i != 4) {
				sprites[i] = null;
			}
		}
		dropCacheRecords();
		System.gc();
	}

	private static void clearSheets(Sprite2[] sheets) {
		if (sheets != null) {
			for (int i = 0; i < sheets.length; i++) {
				sheets[i] = null;
			}
		}
	}

	// Asks processSlot for every sound slot of pack /20 that is not loaded yet (bit 1), and runs
	// each pending slot once; a failed load keeps its bit and is tried again on the next call.
	static void loadSounds() {
		for (int slot = 0; slot < soundSlotState.length; slot++) {
			if (!Sprite.isSoundLoaded(slot)) {
				soundSlotState[slot] = 1;
			}
		}
		for (int slot = findNextSlot(0); slot >= 0; slot = findNextSlot(slot + 1)) {
			if (processSlot(slot) || (soundSlotState[slot] & 5) == 0) {
				soundSlotState[slot] = 0;
			}
		}
	}

    // The level side: loading a level from its pack.
    // Level pack /11../19 (entry: content):
    //   0 tileset sheet (Sprite2 text; module k = tile k, image = entry 10, a PNG)   1 `shorts` W H (map size in 16-px tiles)
    //   2 `bytes` layer 1, W*H tile indices              3 `bytes` layer 2, W*H tile types (0 floor, 17 wall)
    //   4 `shorts` actor table: count, then count records of 12 shorts:
    //     id type x y sheet hp role zoneKind param2 w h entry
    //     (x,y,w,h px; sheet = index into {entry 5, entry 7, entry 8} or -1; role 0 object/zone,
    //      1 player, 2 specialPlayer, 3 enemy, 4 leader, 5 companion, 6 boss, 7 camera target;
    //      zoneKind = params[1]; entry = params[3]: trigger script of a zone (zoneKind 2),
    //      script run on an enemy's death)
    //   5 player/unit sheet, 7 enemy sheet, 8 effect sheet (Sprite2 text)
    //   6 `bytes` script (see loadScript)
    //   9 `ints` settings: startEntry scrollStart scrollRemaining laps questStages questMs questEntry backdrop

    static int zoomBase = 256;
    /** Per-level scale of script coordinates, 256 = 1:1 (all levels use 16-px tiles). */
    static final int[] levelZooms = {256, 256, 256, 256, 256, 256, 256, 256, 256};

    static int toLevelIndex(int k) {
        if (k < 0 || k >= levelZooms.length) {
            return saveSlot < 0 ? 0 : saveSlot;
        }
        return k;
    }

    static int zoomX(int k) {
        return levelZooms[toLevelIndex(k)];
    }

    static int zoomY(int k) {
        return levelZooms[toLevelIndex(k)];
    }

    /** One of the 56 steps of the level load (loading screen 5, load type 1). */
    private static void loadStage(int step) {
        switch (step) {
            case 0:
                openPack(levelNames[saveSlot]);
                Actor.clearAll();
                GameState.resetStatics();
                break;
            case 1: {
                if (fontSet == null || fontSet.length < 2) {
                    fontSet = new Sprite2[2];
                }
                fontSet[1] = new Sprite2(GameCanvas.readResource(0), 0);
                Sprite.setTileset(fontSet[1]);
                break;
            }
            case 2: {
                short[] size = (short[]) GameCanvas.loadResource(1);
                mapColumns = size[0];
                mapRows = size[1];
                Sprite.setLayer(1, mapColumns, mapRows, (byte[]) GameCanvas.loadResource(2), null);
                Sprite.setLayer(2, mapColumns, mapRows, (byte[]) GameCanvas.loadResource(3), null);
                break;
            }
            case 3:
                Actor.levelSheets = new Sprite2[3];
                Actor.levelSheets[0] = loadSheet(5);
                break;
            case 4:
                Actor.levelSheets[1] = loadSheet(7);
                break;
            case 5:
                Actor.levelSheets[2] = loadSheet(8);
                break;
            case 6:
                GameState.settings = (int[]) GameCanvas.loadResource(9);
                // per difficulty (EASY, NORMAL, HARD): damage taken and dealt in %, ms between enemy strikes
                damageTakenPct = new int[] {50, 100, 150};
                damageDealtPct = new int[] {150, 100, 50};
                attackDelays = new int[] {1200, 800, 500};
                Actor.spawnData = (short[]) GameCanvas.loadResource(4);
                Actor.resetAll();
                break;
            case 7:
                loadScript(GameCanvas.loadResource(6));
                break;
            case 8: {
                // the level's opening script runs once the player is ready
                int[] levelSettings = GameState.settings;
                GameState.followCamera = levelHasBackdrop[saveSlot] && levelSettings[7] != 0;
                delayedCommandArg = levelSettings[0];
                commandDelay = levelSettings[0] > 0 ? 2 : 0;
                break;
            }
            case 9:
                buildCollisionMap();
                viewWidth = 400;
                viewHeight = 188;
                centerX = GameCanvas.toFixed(200);
                centerY = GameCanvas.toFixed(94);
                break;
            case 10:
                // level music and the effects the actors and scripts play
                if (soundSlotState != null) {
                    soundSlotState[levelMusicIds[saveSlot]] |= 1;
                    soundSlotState[7] |= 1;
                    soundSlotState[22] |= 1;
                    soundSlotState[24] |= 1;
                }
                break;
            default:
                if (step >= 11 && step < 48 && soundSlotState != null && soundSlotState[step - 11] != 0) {
                    processSlot(step - 11);
                }
                if (step == 55) {
                    Actor.updateList();
                }
                break;
        }
    }

    private static Sprite2 loadSheet(int entry) {
        byte[] data = GameCanvas.readResource(entry);
        return data == null ? null : new Sprite2(data, entry);
    }

    /**
     * Fills the script tables from the level pack's entry 6 (a `bytes` entry):
     * u8 entryCount; entryCount x { s16 entryId, u8 slots }; then every slot in entry order as
     * { u16 length, block }. A block is: u8 type, u8 flags, [type 2/3: s16 actor id], u16 0,
     * then keyframes { s16 tick, u8 count, count x (u8 opcode, operands) }.
     */
    private static void loadScript(Object data) {
        byte[] b = (byte[]) data;
        int pos = 0;
        entryCount = b[pos++] & 0xff;
        entryIds = new short[entryCount];
        entrySlotCounts = new byte[entryCount];
        slotCount = 0;
        for (int i = 0; i < entryCount; i++) {
            entryIds[i] = (short) ((b[pos + 1] & 0xff) << 8 | b[pos] & 0xff);
            entrySlotCounts[i] = b[pos + 2];
            slotCount += b[pos + 2] & 0xff;
            pos += 3;
        }
        slotStarts = new short[slotCount + 1];
        slotTypes = new byte[slotCount];
        slotFlags = new byte[slotCount];
        scriptData = new byte[b.length - pos];
        int out = 0;
        for (int s = 0; s < slotCount; s++) {
            int len = (b[pos + 1] & 0xff) << 8 | b[pos] & 0xff;
            pos += 2;
            System.arraycopy(b, pos, scriptData, out, len);
            slotStarts[s] = (short) out;
            slotTypes[s] = b[pos];
            slotFlags[s] = b[pos + 1];
            pos += len;
            out += len;
        }
        slotStarts[slotCount] = (short) out;
        slotActive = new boolean[slotCount];
        slotTicks = new int[slotCount];
        slotLastKeyframe = new int[slotCount];
        slotScriptPos = new int[slotCount];
        slotScriptEnd = new int[slotCount];
        slotStepX = new int[slotCount];
        slotStepY = new int[slotCount];
        slotActors = new Actor[slotCount];
        slotBackActors = new Actor[slotCount];
        for (int s = 0; s < slotCount; s++) {
            slotTicks[s] = -1;
            slotLastKeyframe[s] = -1;
            slotScriptPos[s] = -1;
        }
    }

    /** Pause-menu entry (screen 11): freeze the level where it stands. */
    private static void pauseLevelState() {
        GameState.inputDirection = -1;
        nudgeX = 0;
        nudgeY = 0;
        GameState unit = GameState.controlled();
        if (unit != null) {
            unit.velocity[0] = 0;
            unit.velocity[1] = 0;
            for (int i = 0; i < unit.inputFlags.length; i++) {
                unit.inputFlags[i] = 0;
                unit.inputTimers[i] = 0;
            }
            if (unit.action == 129 && unit.health > 0) {
                unit.action = 1;
                unit.playAnimation(0, -1);
            }
        }
        Actor.updateList();
    }

}
