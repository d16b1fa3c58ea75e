import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements CommandHandler {

	public static boolean enabled = true;

	public static boolean gameOver;

	private static boolean specialScreenQueued;

	private static int frameCounter;

	private static boolean fireReady;

	public static boolean interrupted;

	private static boolean redrawPending;

	private static int lastSelection = -1;

	private static Image[] icons;

	public static Sprite2[] sprites;

	public static Sprite2[] fonts;

	public static Sprite2[] altSprites;

	private static Sprite2[] fontSet;

	public static Sprite activeMenu;

	private static Sprite cursor;

	private static String currentText2;

	public static Sprite cursorAlt;

	private static int frameCounter2 = 0;

	private static boolean specialScreenPending = false;

	private static int hudTimer2;

	private static int hudScroll;

	public static boolean exitRequested;

	private static int shakeTicks;

	private static int animB;

	private static int lastTimer;

	public static boolean autoAim = false;

	private static boolean resourcesLoaded = false;

	public static int lastCommand2 = 0;

	public static int state;

	private static int animFrame;

	private static Sprite mainSprite = null;

	private static int mapWidth;

	private static int hoverIndex;

	static int[] anchorPos = new int[4];

	private static int centerX;

	private static int pausedFlag;

	public static int saveSlot = -1;

	static boolean renderReady;

	public static Actor cameraTarget;

	public static GameState connection;

	public static GameState levelB;

	public static GameState focusActor;

	public static int difficulty = 1;

	private static int gamePhase = 0;

	private static int leaderId = 14;

	public static int frameCounter3;

	private static int loopCount;

	public static int frameStep = 0;

	private static int resultState = 0;

	public static int nextAction = 0;

	private static Sprite bannerSprite = null;

	public static boolean hasInput = false;

	private static boolean levelEntered;

	private static boolean remoteControl;

	static boolean dirty3;

	private static int flagsDirty;

	public static int cursorMode;

	private static int cursorColumn;

	private static int cursorHeight;

	private static int[] tutorialMap;

	private static boolean dirty4;

	private static int pendingIndex;

	private static int colCount;

	private static int cellCount;

	private static int elapsedTicks;

	static boolean hasActiveUnit;

	private static Sprite focusHud;

	static Sprite tutorialCanvas;

	private static boolean dirty;

	static int controlMode;

	private static String currentMessage;

	private static int messageTimer;

	private static int messageId;

	private static int cameraMode;

	public static int buttonMode;

	private static int queuedScreen;

	private static boolean bonusShown;

	private static boolean firstFrame;

	public static int animTick;

	public static int clock;

	private static int stepState;

	private static int pendingStep;

	private static int subStepMax;

	private static int menuMode;

	private static int lastAction;

	private static int introStage;

	private static boolean dirty2;

	private static boolean active;

	private static boolean flagAF;

	private static boolean flagAG;

	private static String infoText;

	public static int helpWidth;

	private static int helpHeight;

	private static int leftHint;

	private static int rightHint;

	private static boolean hintVisible;

	private static boolean inMenu;

	private static boolean gameStarted;

	private static boolean canBack;

	private static String textKey;

	private static int menuMode2;

	private static int inputKey;

	private static int cursorRow;

	private static int textTick;

	private static int altRow;

	private static int[] menuItems;

	private static int[] menuValues;

	private static int[] buttonStates;

	private static int[] itemBuffer;

	private static int itemIndex;

	private static int firstVisible;

	private static int itemCount;

	private static int visibleRows;

	private static int animTimer;

	private static Image backgroundImage;

	private static int bestDistance;

	private static int[][] teamStats;

	private static int[] imageIds;

	private static int[] frameIds;

	private static int frameIdCount;

	private static int[] menuIconIds;

	private static int[] arrowIds;

	private static int[] digitIds;

	private static int[] panelIds;

	static final int[] clipRect;

	private static int[] touchPoint;

	private static byte[] levelData;

	private static boolean inputLocked;

	private static boolean musicOn;

	private static TileMap loadedMap;

	private static int entryCount;

	private static short[] entryOffsets;

	private static byte[] entryLengths;

	private static int slotCount;

	private static short[] entryStarts;

	private static byte[] scriptData;

	private static boolean[] slotActive;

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

	private static int pendingCount;

	private static int pendingStart;

	private static boolean found;

	private static short[] recentKeys;

	private static boolean changed;

	private static int scrollTarget;

	public static byte[] collisionBits;

	public static boolean attackMode;

	private static int[] stateLimits;

	private static int[] playerScores;

	static int moveMode;

	private static int moveStep;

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

	private static int halfWidthA;

	private static int halfWidthB;

	private static int halfHeightA;

	private static int halfHeightB;

	public static boolean fastForward;

	private static int overlayX;

	private static int overlayY;

	static final boolean[] drawLayers;

	private static String[] levelNames;

	private static int[] levelTileSets;

	private static int[] levelTimes;

	private static int[] levelLayers;

	private static int overlayAlpha;

	private static int barMax;

	private static int[] attackPattern;

	private static int stepsDone;

	private static boolean finished;

	private static boolean failed;

	private static int cursorX;

	private static int barMin;

	private static int lastCommand;

	private static int lastArg;

	private static GameState anchorActor;

	static int hudTimer;

	static int hudOffset;

	private static Sprite2 portrait;

	private static Sprite hudPanel;

	static Sprite dialogLayer;

	private static int edgeMargin;

	private static int alertRange;

	private static int homeX;

	private static int homeY;

	private static boolean pausedFlag2;

	private static Sprite backCanvas;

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

	private static Sprite cursorIcon;

	private static Sprite2 textFont;

	private static Sprite2 bodyFont;

	private static int dialogX;

	private static int dialogY;

	private static int bgColor;

	private static int dialogAlpha;

	private static int dialogFlags;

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

	private static short[] textWidths;

	private static short[] bodyMetrics;

	private static int lineHeight;

	private static Sprite iconFrame;

	private static int selectedMode;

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

	private static int[][] imageCache;

	private static Image[] imageCacheImages;

	private static int imageCacheIndex;

	private static byte[] slotState;

	private static boolean optionAOn;

	private static boolean optionBOn;

	private static boolean blockInput;

	private static String message;

	private static char[] charBuffer;

	private static int[] labelIds;

	private static int[][] scoreTable;

	private static int bonus;

	static int baseScore;

	private static long elapsedTime;

	static int baseBonus;

	private static int flagIndex;

	private static int[] savedOrigin;

	public static boolean flagL;

	public static boolean flagM;

	public static boolean cinematic;

	private static boolean flagAB;

	private static boolean flagAC;

	private static boolean flagAD;

	private static boolean flagAE;

	private static boolean flagAF2;

	private static boolean flagAG2;

	private static boolean flagAH;

	private static boolean flagAI;

	private static boolean showCursor;

	private static int[][] dataRows;

	// Debug menu option labels
	private static String[] optionNames;

	private static int[] flagBytes;

	private static int selectedOption;

	private static long pressStart;

	private static boolean isPressing;

	private static long holdTime;

	// Profiling section labels
	private static String[] statNames;

	private static long[] frameTimes;

	private static long[] frameDeltas;

	private static long lastFrameTime;

	private static long accumulatedTime;

	private static boolean sampleFrame;

	private static boolean fromSound;

	private static int[][] menuPages;

	private static int[] rowCounts;

	private static int[] colCounts;

	private static int[] lockBase;

	private static int[][] difficultyRanges;

	static String currentText;

	private static short[] infoMetrics;

	private static int progressStep;

	private static int progressValue;

	private static int progressSpeed;

	private static boolean adsEnabled;

	private static boolean started;

	private static int[][] groupSlots;

	private static int[][] backupTable;

	private static int defaultTint;

	private static int[] initParams;

	private boolean tooSmall = false;

	private static long startTime;

	private static long lastSoftTime;

	private static int keyState;

	private static int keyGroup;

	static int eventCode;

	private static int tickCount;

	private static boolean canSelect;

	private static boolean blinkOn;

	static {
		int[] zeroes = {0, 0, 0, 0, 0, 0, 0, 0, 0};
		levelEntered = false;
		remoteControl = false;
		cursorMode = -1;
		cursorColumn = 0;
		cursorHeight = 0;
		int[][] colorPairs = {{8713708, 5480088}, {16719904, 14684176}};
		tutorialMap = null;
		leftHint = -1;
		rightHint = -1;
		hintVisible = false;
		inMenu = false;
		gameStarted = false;
		buttonStates = new int[8];
		itemBuffer = new int[20];
		backgroundImage = null;
		bestDistance = 9999;
		teamStats = new int[2][4];
		imageIds = new int[]{55, 167, 27, 26, 29, 33, 34, 36, 39};
		frameIdCount = (frameIds = new int[]{154, 155, 156, 157, 158, 159, 160, 161, 162}).length;
		menuIconIds = new int[]{56, 142, 10, 34, 57, 25, 39};
		arrowIds = new int[]{15, 16};
		digitIds = new int[]{42, 43, 44};
		int[] extraIds = {6, 7};
		panelIds = new int[]{10, 41, 48};
		clipRect = new int[4];
		touchPoint = new int[2];
		int[] textColors = {16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
		recentKeys = new short[128];
		collisionBits = null;
		stateLimits = new int[]{4, 4, 16};
		playerScores = new int[3];
		moveMode = 0;
		moveStep = -1;
		offsetX = 0;
		offsetY = 0;
		moveSpeed = 0;
		baseX = 0;
		baseY = 0;
		cameraX = 0;
		cameraY = 0;
		scrollX = 0;
		scrollY = 0;
		halfWidthA = 1 * GameCanvas.scale(Math.abs(180));
		halfWidthB = 1 * GameCanvas.scale(Math.abs(220));
		halfHeightA = 1 * GameCanvas.scale(Math.abs(105));
		halfHeightB = 1 * GameCanvas.scale(Math.abs(135));
		fastForward = false;
		drawLayers = new boolean[]{false, false, false, false, true, false, false, false, false};
		boolean[] optionalLayers = {false, true, false, false, false, false, false, true, false};
		boolean[] firstLayerOnly = {true, false, false, false, false, false, false, false, false};
		levelNames = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
		levelTileSets = new int[]{0, 0, 0, 0, 2, 1, 2, 1, 0};
		levelTimes = new int[]{3, 4, 2, 4, 0, 2, 0, 4, 3};
		levelLayers = new int[]{1, 1, 2, 2, 1, 1, 1, 1, 1};
		barMax = 48;
		lastCommand = -1;
		lastArg = -1;
		edgeMargin = 1 * GameCanvas.scale(Math.abs(40));
		alertRange = 1 * GameCanvas.scale(Math.abs(50));
		homeX = -1;
		homeY = -1;
		backCanvas = null;
		ignoreInput = false;
		resumePosition = new int[2];
		resumeOffset = new int[2];
		resumeSlot = -1;
		savedEnabled = new boolean[2][12];
		lockTable = new int[2][12][8];
		saveBuffer = new byte[8000];
		bgColor = -16777216;
		dialogAlpha = 65544;
		dialogType = -1;
		textWidths = new short[250];
		bodyMetrics = new short[250];
		typing = true;
		imageCacheIndex = -1;
		optionBOn = true;
		charBuffer = new char[]{'.', '!', '?', ',', ':'};
		labelIds = new int[]{146, 147, 149, 148, 150, 151};
		savedOrigin = new int[2];
		showCursor = false;
		dataRows = new int[][]{{16, 7, 15, 13, 9}};
		flagBytes = new int[(optionNames = new String[]{"Invisible", "Invincible", "Ghost Mode", "Show Phy Map", "Show Coll Map",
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
		menuPages = new int[][]{{62, 63}, {64, 65}, {66, 67}, {68, 69}, {70, 71}, {72, 73}};
		started = false;
		defaultTint = 1;
		initParams = new int[]{100, 400};
		startTime = 0L;
		lastSoftTime = 0L;
		keyState = Settings.baseCode + 58;
		eventCode = -1;
		tickCount = 0;
		canSelect = false;
		blinkOn = true;
	}

	// Queues the next screen and requests a refresh
	private static void queueScreen(int screen) {
		queuedScreen = screen;
		bonusShown = true;
		if (screen == 7) {
			specialScreenPending = true;
			specialScreenQueued = true;
		}
		GameCanvas.refresh();
	}

}
