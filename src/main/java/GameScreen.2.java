import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements CommandHandler {

	public static boolean enabled = true;

	public static boolean gameOver;

	private static boolean openedFromTitle;

	private static int frameCounter;

	private static boolean levelReady;

	public static boolean forceRefresh;

	private static boolean stateFlag;

	private static int lastSelection = -1;

	private static Image[] icons;

	public static Sprite2[] sprites;

	public static Sprite2[] fonts;

	private static Sprite2[] extraSprites;

	private static Sprite cursor;

	private static String confirmText;

	private static int frameCounter2 = 0;

	private static boolean hasLoaded = false;

	private static int hudTimer2;

	public static boolean exitRequested;

	private static int storedCount;

	private static int storedIndex;

	private static boolean skipFrame = false;

	public static int selectionResult = 0;

	public static int state;

	private static Sprite mainSprite = null;

	private static int storedX;

	private static int storedY;

	private static int storedMode;

	public static int saveSlot = -1;

	static boolean firstFrame;

	public static GameState primaryActor;

	public static GameState secondaryActor;

	public static int difficulty = 1;

	private static int unlockLevel = 0;

	private static int leaderId = 14;

	public static int screenParam;

	private static int auxCounter;

	private static Sprite bannerSprite = null;

	private static boolean needsLayout;

	private static boolean redrawPause;

	static boolean renderReady;

	private static int animB;

	public static int cursorMode;

	private static int cursorColumn;

	private static int cursorHeight;

	private static int[] tutorialMap;

	private static boolean menuDirty;

	private static int auxIndex;

	private static int spareCount;

	private static int spareIndex;

	static boolean dirty3;

	private static Sprite focusHud;

	private static boolean aimLocked;

	static int controlMode;

	private static String currentPack;

	private static int cameraMode;

	public static int buttonMode;

	private static int queuedScreen;

	private static boolean blockInput;

	private static boolean pendingRedraw;

	public static int animTick;

	public static int clock;

	private static int stepState;

	private static int pendingStep;

	private static int subStepMax;

	private static int menuMode;

	private static int lastAction;

	private static int introStage;

	private static boolean loadPending;

	private static boolean loadComplete;

	private static boolean showIntroPanel;

	private static boolean fullRedraw;

	private static String infoText;

	private static boolean gameStarted;

	private static int inputKey;

	private static int cursorRow;

	private static int[] counters;

	private static int[] menuItems;

	private static int itemIndex;

	private static int firstVisible;

	private static int itemCount;

	private static int visibleRows;

	private static int animTimer;

	private static int lastTick;

	private static int[][] valueTable;

	private static int[] layoutA;

	private static int[] layoutD;

	private static int maxItems;

	private static int[] layoutB;

	private static int[] layoutC;

	private static int[] layoutE;

	private static int[] optionsLayout;

	private static byte[] saveData;

	private static boolean quickStart;

	private static int animTimer2;

	public static boolean attackMode;

	private static boolean ignoreInput;

	private static byte[] saveBuffer;

	private static String pageTitle;

	private static int bossState;

	private static byte[] slotState;

	private static boolean optionAOn;

	private static boolean optionBOn;

	private static boolean blockPause;

	private static int lastStage;

	static int frameCounter3;

	private static long elapsedTime;

	static int baseBonus;

	private static int bonus;

	private static boolean showTimings;

	private static boolean showCursor;

	private static int[] extraValues;

	private static long pressStart;

	private static boolean isPressing;

	private static long holdTime;

	private static boolean fromSound;

	private static int[][] menuPages;

	private static int[] lockBase;

	private static int[] colBuffer;

	private static int[] rowBuffer;

	private static int[][] difficultyRanges;

	static String currentText;

	private static short[] infoMetrics;

	private static int progressSpeed;

	private static boolean endingCredits;

	private static int[][] groupSlots;

	private static int[] initParams;

	private static boolean canSelect;

	/**
	 * Runs one phase of the current screen: 0 enters it, 1 updates it, 2 paints it, 3 leaves it.
	 */
	private void handleScreen(int phase) {
		switch (buttonMode) {
			case 1:
				{
					if (phase == 0) {
						loadSettings();
						GameCanvas.reloadSoundOn("/1", 0, 1);
						slotState = new byte[37];
						Sprite2.init(2);
						for (int i = 0; i < 2; i++) {
							Sprite2.setSrcPos(i, initParams[i]);
						}
						GameCanvas.initHighScore3("UTF-8");
						icons = new Image[3];
						sprites = new Sprite2[16];
						fonts = new Sprite2[2];
						gameOver = false;
						// Blood is shown only when the application property HAS-BLOOD is exactly
						// "1"; if it is missing, it is off.
						enabled = "1".equals(GameCanvas.midlet.getAppProperty("HAS-BLOOD"));
					}
					if (phase == 1) {
						changeScreen(2);
					}
					return;
				}
			case 2:
				{
					if (phase == 0) {
						openPack("/4");
						sprites[1] = loadSprite(1, true);
						sprites[2] = loadSprite(2, true);
						currentPack = null;
						GameCanvas.closeResource();
						// Sound loading is allowed to fail here, so the intro still runs on
						// devices that cannot play it.
						try {
							String musicPath = "/2";
							GameCanvas.loadSound("/2", 1, 0);
						} catch (Exception ex) {
							// the intro continues without sound
						}
						openPack("/3");
						loadFonts();
						currentPack = null;
						GameCanvas.closeResource();
						mainSprite = new Sprite(sprites[1], 0, 0);
						mainSprite.setAnimation(0, -1);
						mainSprite.setPosition(200, 94);
						animTimer = 0;
						clock = 0;
					}
					// The intro ends once clock passes 9450; the second animation replaces the
					// first from 5050 on.
					if (phase == 1 && clock > 9450) {
						lastAction = 4;
						introStage = 0;
						menuMode = 0;
						changeScreen(5);
					}
					if (phase == 2) {
						if (clock < 5050) {
							GameCanvas.setColor(0);
							GameCanvas.fillRect(0, 0, 400, 188);
							mainSprite.update(GameCanvas.frameTime);
							mainSprite.paint();
						} else if (clock >= 5050) {
							GameCanvas.setColor(-16777216);
							GameCanvas.fillRect(0, 0, 400, 188);
							// animTimer 66 marks that the second intro sprite is already built, so
							// it is created only once.
							if (animTimer != 66) {
								animTimer = 66;
								mainSprite = new Sprite(sprites[2], 0, 0);
								mainSprite.setAnimation(0, -1);
								mainSprite.setPosition(200, 94);
							}
							mainSprite.update(GameCanvas.frameTime);
							mainSprite.paint();
						}
					}
					if (phase == 3) {
						mainSprite = null;
						sprites[1] = null;
						sprites[2] = null;
					}
					return;
				}
			case 4:
				{
					if (phase == 0) {
						setHints(-1, -1, false);
						if (cameraMode == 5 || cameraMode == 17) {
							showItemText(9, 0, false);
						}
						Input.check(6);
					}
					if (phase == 1) {
						if (gameStarted) {
							gameStarted = false;
							if (inputKey == 9) {
								setSoundEnabled(cursorRow == 1);
								if (optionAOn) {
									playSoundEvent(0, 5, true);
								}
							}
						} else if (isFlagSet(4) || Input.isClicked(Keys.screen)) {
							counters[0] = 0;
							changeScreen(7);
						}
						GameCanvas.requestRepaint();
						Input.endFrame();
					}
					if (phase == 2) {
						drawIntro(GameCanvas.graphics);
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
						if (cameraMode == 7 || cameraMode == 8 || cameraMode == 15) {
							sprites[0] = null;
						}
						if (lastSelection != -1) {
							setMode(lastSelection);
							lastSelection = -1;
						}
						setHints(-1, -1, false);
						int loadType = menuMode;
						loadComplete = false;
						loadPending = true;
						pendingStep = 0;
						stepState = loadType;
						boolean titleMenu;
						// Each load type sets its own step count: 27 for the title, 56 for a stage
						// and 5 for teardown. openedFromTitle controls whether the help screen
						// returns to the title menu or the pause menu.
						switch (loadType) {
							case 0:
								subStepMax = 27;
								titleMenu = true;
								openedFromTitle = titleMenu;
								break;
							case 1:
								GameState.loadedCount = 0;
								subStepMax = 56;
								titleMenu = false;
								openedFromTitle = titleMenu;
								break;
							case 2:
								// Teardown counts as title-bound only when it leads to screen 7 or
								// 8.
								subStepMax = 5;
								if (lastAction != 8 && lastAction != 7) {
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
						fullRedraw = true;
						resetSelection();
						stopSound(0);
						initLayouts();
						openPack("/4");
						sprites[4] = loadSprite(4, true);
						bannerSprite = new Sprite(sprites[4], 0, 0);
						bannerSprite.setAnimation(0, -1);
						currentPack = null;
						GameCanvas.closeResource();
						// introStage 1 and 3 show a random hint string from ids 115 to 120,
						// wrapped to 380 pixels.
						if (introStage == 0) {
							loadMenuData();
						} else if (introStage == 1) {
							int textId = GameCanvas.random(115, 120);
							infoText = fonts[1].wrapText(getString(textId), 380);
						} else if (introStage == 3) {
							int textId = GameCanvas.random(115, 120);
							infoText = fonts[1].wrapText(getString(textId), 380);
						}
						Input.clearButtons();
						Input.reset();
					}
					if (phase == 3) {
						introStage = 3;
						menuMode = 4;
						// Pending sound is kept only when going to screen 18, the in-game screen.
						if (queuedScreen != 18 && GameCanvas.hasPendingSound()) {
							GameCanvas.flushSound();
							GameCanvas.resetSound();
						}
						bannerSprite = null;
						sprites[4] = null;
					}
					if (phase == 1) {
						if (stepState == 0) {
							// the title screen is loaded one step per frame
							switch (pendingStep) {
								case 1:
									openPack("/3");
									break;
								case 2:
									loadFonts();
									break;
								case 3:
									currentPack = null;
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
											byte[] data = GameCanvas.readResource(Sprite2.getCapacity() > 78 ? 1 : 0);
											icons[0] = Image.createImage(data, 0, data.length);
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
									// Setting pendingStep to 23 here means the following increment
									// moves it to 24, skipping step 23 entirely.
									pendingStep = 23;
									break;
								// Only the first 20 of the 24 tutorialMap entries are filled; the
								// remaining four keep the array default of 0.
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
						} else if (stepState == 1) {
							loadStage(pendingStep);
						} else if (stepState == 2 || stepState == 3) {
							int step = pendingStep;
							// Leaving for screen 7 or 8, or with lastAction 28, reloads menu data
							// and core sprites after everything else has been released.
							int reloadMenu = lastAction != 7 && lastAction != 8 ? 0 : 1;
							if (lastAction == 28) {
								reloadMenu = 1;
							}
							switch (step) {
								case 0:
									lockBase = null;
									colBuffer = null;
									rowBuffer = null;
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
						// pendingStep advances once per frame until it reaches subStepMax; with
						// subStepMax 27 the title screen needs 27 updates before loadComplete
						// turns true.
						if (!loadComplete && ++pendingStep >= subStepMax) {
							loadComplete = true;
							if (stepState == 1 && ignoreInput) {
								restoreSnapshot();
								buildCollisionMap();
							}
							System.gc();
						}
						if (loadComplete) {
							// With introStage other than 0, the finished loading screen waits on a
							// key or screen release before moving on to lastAction.
							if (loadPending && loadComplete) {
								if (introStage != 0 && !GameCanvas.isKeyDown(11) && !GameCanvas.isKeyDown(5)
										&& !Input.isReleased(Keys.screen)) {
									if (lastAction == 18) {
										// When the next screen is 18, frameCounter2 is set to 10,
										// which holds back the pause check there for ten frames.
										frameCounter2 = 10;
									} else {
										frameCounter2 = 0;
									}
									GameCanvas.requestRepaint();
								} else {
									changeScreen(lastAction);
									loadPending = false;
									lastAction = -1;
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
						if (introStage == 0) {
							drawIntro(GameCanvas.graphics);
						} else {
							if (fullRedraw) {
								GameCanvas.setColor(3104555);
								GameCanvas.fillRect(0, 0, 400, 188);
							}
							sprites[4].drawFrameWithFlags(GameCanvas.graphics, 14, 200, 138, 0, 0, 0);
							bannerSprite.setPosition(200, 4);
							bannerSprite.update(GameCanvas.frameTime);
							bannerSprite.paint();
							drawPanel(GameCanvas.graphics, 0, 63, 400, 62, 0, -1811939328);
							drawTextAt(1, 0, infoText, 200, 94, 3);
							if (loadComplete) {
								drawBlinkingText(168);
							}
						}
						if (showIntroPanel && !loadComplete) {
							if (introStage != 0) {
								// the filled bar is drawn clipped to the loading progress
								sprites[4].drawFrameWithFlags(GameCanvas.graphics, 1, 200, 168, 0, 0, 0);
								// The clip right edge starts at the left edge of the centred bar
								// frame and grows with pendingStep/subStepMax; for a 200 pixel
								// frame at step 9 of 27 it is 100 + 66 = 166.
								GameCanvas.setClip(0, 0, (400 - sprites[4].getFrameWidth(1) >> 1)
										+ sprites[4].getFrameWidth(1) * pendingStep / subStepMax, 188);
								sprites[4].drawFrameWithFlags(GameCanvas.graphics, 2, 200, 168, 0, 0, 0);
								GameCanvas.setClip(0, 0, 400, 188);
								// This break leaves the outer switch, so the plain rectangle bar
								// below is drawn only when introStage is 0.
								break;
							}
							GameCanvas.setColor(16777215);
							GameCanvas.drawRect(100, 168, 200, 5);
							int barWidth;
							// barWidth is clamped at 200 because pendingStep can exceed subStepMax
							// by one on the final frame; at step 27 of 27 the bar is full.
							if ((barWidth = 200 * pendingStep / subStepMax) > 200) {
								barWidth = 200;
							}
							GameCanvas.setColor(16711680);
							GameCanvas.fillRect(101, 169, barWidth - 2, 4);
						}
					}
					return;
				}
			case 7:
				{
					if (phase == 0) {
						ignoreInput = false;
						setHints(-1, -1, false);
						setItemList(0, layoutA, 3);
						hudTimer2 = 0;
						// Only one of Continue (55) or New (167) remains, depending on whether a
						// save slot exists.
						removeItem(saveSlot < 0 ? 55 : 167, true);
						int variant;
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
						if (cameraMode == 20 || cameraMode == 14) {
							hasLoaded = false;
						}
						if (hasLoaded) {
							playSoundEvent(0, 5, true);
							hasLoaded = false;
						}
						GameCanvas.requestRepaint();
						Input.clearButtons();
						Input.addMenuButtons(Keys.mainMenu, 20, 50, 3);
						Input.check(6);
					}
					if (phase == 3) {
						counters[0] = itemIndex;
					}
					if (phase == 1) {
						if (gameStarted) {
							gameStarted = false;
							if (cursorRow == 1) {
								switch (inputKey) {
									case 20:
										GameCanvas.quit();
										break;
									case 23:
										resetSettings(false);
										counters[6] = 1;
										animTimer = 0;
										changeScreen(15);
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
								showCursor = !showCursor;
								pressStart = 0L;
								holdTime = 0L;
							} else if (showCursor) {
								saveFlags();
								saveData[8] = (byte) maxItems;
							}
							tickGameState();
							// The top bit of a menu item marks it as disabled, so a tap on it is
							// ignored; a key flag still selects it.
							if (isFlagSet(5) || isFlagSet(4) || Input.isReleased(itemIndex - firstVisible)
									&& (menuItems[itemIndex] & 0x80000000) != Integer.MIN_VALUE) {
								playClick(22);
								// The low 28 bits of an item are its string id, which is also the
								// action chosen.
								switch (menuItems[itemIndex] & 0xfffffff) {
									case 26:
										if (difficulty == -1) {
											counters[6] = 1;
											animTimer = 1;
											changeScreen(15);
											break;
										}
										counters[5] = 0;
										changeScreen(8);
										break;
									case 27:
										if (saveSlot == -1) {
											counters[6] = 1;
											animTimer = 0;
											changeScreen(15);
											break;
										}
										showItemText(23, 0, true);
										break;
									case 29:
									case 30:
									case 31:
									case 172:
										stopAllSounds();
										stopSound(0);
										changeScreen(28);
										break;
									case 33:
										counters[1] = 0;
										changeScreen(9);
										break;
									case 34:
										changeScreen(14);
										break;
									case 36:
										changeScreen(20);
										break;
									case 39:
										showItemText(20, 0, true);
										break;
									case 55:
										setMode(saveSlot);
										startRun();
										break;
									case 167:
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
						drawIntro(GameCanvas.graphics);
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
						lastTick = -999;
						if (difficulty == -1) {
							difficulty++;
						}
						animB = counters[5];
						itemCount = maxItems;
						setItemList(5, layoutD, 3);
						// levels that are not unlocked yet are taken out of the list
						for (int level = saveData[8]; level < maxItems; level++) {
							byte unlocked = saveData[8];
							byte removeAt = unlocked;
							int found = 0;
							for (int slot = 0; slot < itemCount; slot++) {
								if (slot == removeAt) {
									menuItems[slot] |= 0x80000000;
									found = 1;
								}
								if (found != 0) {
									// This copy reads slot + 1, so itemCount must be smaller than
									// the length of menuItems.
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
						// When only one level is left, itemIndex -1 means no row is highlighted.
						if (itemCount == 1) {
							itemIndex = -1;
						}
						Input.clearButtons();
						// Buttons are centred on y 91 with a 50 pixel pitch; with 3 rows the top
						// is 91 - 75 = 16.
						int top = 91 - 50 * GameCanvas.min(itemCount, 3) / 2;
						Input.addMenuButtons(Keys.levelMenu, top, 50, GameCanvas.min(itemCount, 3));
					}
					if (phase == 3) {
						counters[5] = animB;
					}
					if (phase == 1) {
						int previous = animB;
						tickGameState();
						if (!isFlagSet(5) && !isFlagSet(4) && !Input.isReleased(itemIndex - firstVisible)) {
							if (isFlagSet(6) || Input.isClicked(Keys.back)) {
								playClick(22);
								changeScreen(cameraMode);
							}
						} else {
							playClick(22);
							setMode(itemIndex);
							lastSelection = -1;
							resetSelection();
							ignoreInput = false;
							introStage = 1;
							lastAction = 18;
							menuMode = 1;
							changeScreen(5);
						}
						if (previous != animB) {
							setHints(0, 2, false);
						}
						Input.endFrame();
						GameCanvas.requestRepaint();
					}
					if (phase == 2) {
						drawIntro(GameCanvas.graphics);
						sprites[12].drawFrame(GameCanvas.graphics, 6, 200, 30, 0);
						sprites[12].drawFrame(GameCanvas.graphics, 0, 200, 40, 0);
						fonts[0].setPalette(0);
						fonts[0].drawString(GameCanvas.graphics, getString(26), 200, -14, 3);
						drawSelectionList(GameCanvas.graphics, 91);
						GameCanvas.setClip(0, 0, 400, 188);
						int pulse;
						// pulse follows the triangle 0,1,2,3,2,1 over 12 ticks: (tick%12)/2 is
						// folded at values above 2.
						if ((pulse = animTick % 12 >> 1) > 2) {
							pulse = 6 - pulse;
						}
						if (lastTick == -999) {
							lastTick = pulse;
						}
						lastTick = pulse;
					}
					return;
				}
			case 9:
				{
					if (phase == 0) {
						setItemList(1, optionsLayout, 3);
						setHints(-1, 2, false);
						if (saveSlot == -1) {
							removeItem(48, false);
						}
						Input.clearButtons();
						Input.addMenuButtons(Keys.optionsMenu, 20, 50, 3);
					}
					if (phase == 3) {
						counters[1] = itemIndex;
					}
					if (phase == 1) {
						if (gameStarted) {
							gameStarted = false;
							if (inputKey == 51 && cursorRow == 1) {
								resetSettings(true);
								removeItem(48, false);
								itemIndex = 0;
								firstVisible = 0;
								showText(getString(52));
							} else if (inputKey == 52) {
								changeScreen(4);
							}
						} else {
							tickGameState();
							if (!isFlagSet(5) && !isFlagSet(4) && (!Input.isReleased(itemIndex - firstVisible)
									|| (menuItems[itemIndex] & 0x80000000) == Integer.MIN_VALUE)) {
								if (isFlagSet(6) || Input.isClicked(Keys.back)) {
									playClick(22);
									changeScreen(7);
								}
							} else {
								playClick(22);
								switch (menuItems[itemIndex] & 0xfffffff) {
									case 10:
										counters[2] = optionAOn ? 0 : 1;
										animTimer = 1;
										changeScreen(10);
										break;
									case 41:
										counters[6] = difficulty - 1;
										animTimer = 2;
										changeScreen(15);
										break;
									case 48:
										showItemText(51, 0, true);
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
						drawIntro(GameCanvas.graphics);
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
						setItemList(2, layoutC, 3);
						setHints(-1, 2, false);
						Input.clearButtons();
						Input.addMenuButtons(Keys.toggleMenu, 43, 50, 2);
					}
					if (phase == 1) {
						tickGameState();
						if (!isFlagSet(5) && !isFlagSet(4) && !Input.isReleased(itemIndex - firstVisible)) {
							if (isFlagSet(6) || Input.isClicked(Keys.back)) {
								playClick(22);
								changeScreen(9);
							}
						} else {
							boolean turnOn = (menuItems[itemIndex] & 0xfffffff) == 15;
							switch (animTimer) {
								case 1:
									setSoundEnabled(turnOn);
									if (optionAOn) {
										playSound(5, true);
									}
									break;
								default:
									break;
							}
							playClick(22);
							changeScreen(9);
						}
						Input.endFrame();
						GameCanvas.requestRepaint();
					}
					if (phase == 2) {
						drawIntro(GameCanvas.graphics);
						sprites[12].drawFrame(GameCanvas.graphics, 6, 200, 30, 0);
						fonts[0].setPalette(0);
						switch (animTimer) {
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
						setItemList(3, layoutB, 3);
						setHints(-1, 2, false);
						int group = 0;
						int allEmpty;
						while (true) {
							// allEmpty is 1 only when every group has a zero in its second slot,
							// and then item 142 is removed.
							if (group >= groupSlots.length) {
								allEmpty = 1;
								break;
							}
							if (groupSlots[group][1] != 0) {
								allEmpty = 0;
								break;
							}
							group++;
						}
						if (allEmpty != 0) {
							removeItem(142, true);
						}
						resetLevelState();
						if (cameraMode != 12 && !fromSound) {
							Sprite.setGlobalState(0);
							System.out.println(" AAAAAAAAAAAAAAAA");
						}
						fromSound = false;
						Input.clearButtons();
						Input.addMenuButtons(Keys.pauseMenu, 20, 50, 3);
						Input.check(6);
					}
					if (phase == 3) {
						counters[3] = itemIndex;
					}
					if (phase == 1) {
						if (gameStarted) {
							gameStarted = false;
							if (cursorRow == 1) {
								switch (inputKey) {
									case 20:
										GameCanvas.quit();
										return;
									case 58:
										counters[0] = 0;
										introStage = 3;
										menuMode = 2;
										lastAction = 7;
										changeScreen(5);
										return;
									case 164:
										ignoreInput = false;
										saveProgress(false);
										resetProgress();
										changeScreen(18);
										Input.clearButtons();
										Input.reset();
										return;
									default:
										return;
								}
							}
						} else {
							tickGameState();
							if (!isFlagSet(5) && !isFlagSet(4) && !Input.isReleased(itemIndex - firstVisible)) {
								if (isFlagSet(6) || Input.isClicked(Keys.back)) {
									playClick(22);
									changeScreen(18);
								}
							} else {
								playClick(22);
								switch (menuItems[itemIndex] & 0xfffffff) {
									case 10:
										counters[1] = 0;
										counters[2] = optionAOn ? 0 : 1;
										animTimer = 1;
										fromSound = true;
										System.out.println(" to sound confirm");
										changeScreen(13);
										break;
									case 25:
										showItemText(58, 0, true);
										break;
									case 34:
										changeScreen(14);
										break;
									case 39:
										showItemText(20, 0, true);
										break;
									case 56:
										if (primaryActor != null && primaryActor.inputFlags != null) {
											primaryActor.inputFlags[5] = 0;
											primaryActor.inputFlags[6] = 0;
											primaryActor.inputTimers[5] = 0;
											primaryActor.inputTimers[6] = 0;
										}
										changeScreen(18);
										break;
									case 57:
										showItemText(164, 0, true);
										break;
									case 142:
										changeScreen(19);
										break;
									default:
										break;
								}
							}
							Input.endFrame();
						}
					}
					if (phase == 2) {
						paintScreen();
						if (!hasPendingText() && !blockInput) {
							drawCompactList(GameCanvas.graphics, 94);
						}
					}
					return;
				}
			case 12:
				{
					if (phase == 0) {
						setItemList(1, optionsLayout, 3);
						removeItem(48, true);
						removeItem(41, true);
						setHints(-1, 2, false);
						Input.clearButtons();
						Input.addMenuButtons(Keys.pauseOptionsMenu, 45, 50, 2);
					}
					if (phase == 3) {
						counters[1] = itemIndex;
					}
					if (phase == 1) {
						tickGameState();
						int key;
						// This menu reads raw keys rather than isFlagSet: 18, 5 and 11 select, and
						// 19 goes back.
						if ((key = GameCanvas.lastKey()) != 18 && key != 5 && key != 11
								&& !Input.isReleased(itemIndex - firstVisible)) {
							if (key == 19 || Input.isClicked(Keys.back)) {
								playClick(22);
								changeScreen(11);
							}
						} else {
							playClick(22);
							if ((menuItems[itemIndex] & 0xfffffff) == 10) {
								counters[2] = optionAOn ? 0 : 1;
								animTimer = 1;
								changeScreen(13);
							} else if ((menuItems[itemIndex] & 0xfffffff) == 49) {
								counters[2] = optionBOn ? 0 : 1;
								animTimer = 2;
								changeScreen(13);
							}
						}
						Input.endFrame();
					}
					// The pause options are repainted only when asked for, and redrawPause is
					// cleared after each paint.
					if (phase == 2 && (redrawPause || GameCanvas.pauseRequested)) {
						paintScreen();
						redrawPause = false;
						drawCompactList(GameCanvas.graphics, 94);
					}
					return;
				}
			case 13:
				{
					if (phase == 0) {
						setItemList(2, layoutC, 3);
						setHints(-1, 2, false);
						Input.clearButtons();
						Input.addMenuButtons(Keys.pauseToggleMenu, 45, 50, 2);
					}
					if (phase == 1) {
						tickGameState();
						if (!isFlagSet(5) && !isFlagSet(4) && !Input.isReleased(itemIndex - firstVisible)) {
							if (isFlagSet(6) || Input.isClicked(Keys.back)) {
								playClick(22);
								changeScreen(11);
							}
						} else {
							boolean turnOn = (menuItems[itemIndex] & 0xfffffff) == 15;
							switch (animTimer) {
								case 1:
									System.out.println(" KKKKKKKKKKKKKK");
									setSoundEnabled(turnOn);
									break;
								default:
									break;
							}
							playClick(22);
							changeScreen(11);
						}
						Input.endFrame();
						GameCanvas.requestRepaint();
					}
					if (phase == 2) {
						paintScreen();
						drawCompactList(GameCanvas.graphics, 94);
						fonts[0].setPalette(2);
						switch (animTimer) {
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
						showPage(menuPages[itemIndex]);
						Input.clearButtons();
					}
					if (phase == 1) {
						if (!isFlagSet(6) && !Input.isClicked(Keys.back)) {
							if (isFlagSet(2) || Input.isClicked(Keys.left)) {
								// Pages wrap around both ways, so left on the first page goes to
								// the last.
								if (--itemIndex < 0) {
									itemIndex = menuPages.length - 1;
								}
								showPage(menuPages[itemIndex]);
								playClick(21);
							}
							if (isFlagSet(3) || Input.isClicked(Keys.right)) {
								if (++itemIndex > menuPages.length - 1) {
									itemIndex = 0;
								}
								showPage(menuPages[itemIndex]);
								playClick(21);
							}
						} else {
							playClick(22);
							changeScreen(openedFromTitle ? 7 : 11);
						}
						Input.endFrame();
					}
					if (phase == 2) {
						if (!openedFromTitle) {
							paintScreen();
						}
						Graphics g = GameCanvas.graphics;
						if (openedFromTitle) {
							drawIntro(g);
						}
						drawPanel(g, 0, 34, 400, 120, 0, -1811939328);
						if (openedFromTitle) {
							fonts[0].drawString(g, getString(34), 200, 0, 17);
						}
						int lineHeight = fonts[0].getLineHeight();
						int titleY = 34 + (lineHeight - 8);
						titleY -= 20;
						fonts[0].drawString(g, pageTitle, 200, titleY, 3);
						int textY = titleY + (lineHeight - 8);
						fonts[1].setPalette(0);
						fonts[1].drawWrappedText(g, currentText, infoMetrics, 10, textY, 0, -1, 20, -1);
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
						fonts[1].drawString(g, new StringBuffer().append(itemIndex + 1).append("/").append(menuPages.length).toString(),
								200, Keys.arrowY + 26, 3);
						setHints(-1, 2, false);
						drawHints(g);
					}
					return;
				}
			case 15:
				{
					if (phase == 0) {
						setItemList(6, layoutE, 3);
						setHints(-1, 2, false);
						// With unlockLevel under 1, the hardest difficulty (item 44) is hidden and
						// only two buttons are made.
						if (unlockLevel < 1) {
							removeItem(44, false);
						}
						itemIndex = difficulty;
						Input.clearButtons();
						if (unlockLevel < 1) {
							Input.addMenuButtons(Keys.difficultyMenu, 20, 50, 2);
						} else {
							Input.addMenuButtons(Keys.difficultyMenu, 20, 50, 3);
						}
					}
					if (phase == 3) {
						counters[6] = itemIndex;
					}
					if (phase == 1) {
						if (gameStarted) {
							gameStarted = false;
						} else {
							tickGameState();
							if (!isFlagSet(5) && !isFlagSet(4) && !Input.isReleased(itemIndex - firstVisible)) {
								if (isFlagSet(6) || Input.isClicked(Keys.back)) {
									playClick(22);
									if (animTimer == 2) {
										changeScreen(9);
									} else {
										changeScreen(7);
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
								if (animTimer == 2) {
									resetSelection();
									// The difficulty name is string id 42 + difficulty, so
									// difficulty must stay between 0 and 2.
									showText(confirmText = getString2(getString(47), "%s0", getString(42 + difficulty)));
								} else if (animTimer == 0) {
									quickStart = false;
									resetGame();
								} else if (animTimer == 1) {
									counters[5] = 0;
									changeScreen(8);
								}
							}
							Input.endFrame();
						}
					}
					if (phase == 2) {
						drawIntro(GameCanvas.graphics);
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
						menuMode = 4;
						if (cameraMode != 11 && cameraMode != 23) {
							cursorMode = 5;
							cursorColumn = 12;
							cursorHeight = 12;
							frameCounter = 0;
							Scene.reset();
							frameCounter3 = 0;
							elapsedTime = 0L;
							bonus = 0;
							baseBonus = 0;
							resetLevelState2();
							getSolidTile(-1811939328);
							saveProgress(false);
						} else {
							pauseSound(0);
						}
						if (state != 13) {
							gameOver = false;
						}
						levelReady = false;
						if (controlMode == 1) {
							animTimer2 = 40;
						} else {
							animTimer2 = 0;
						}
						Input.clearButtons();
						Input.reset();
					}
					if (phase == 1) {
						// HUD selection is allowed only outside states 1, 2 and 14, with no cursor
						// sequence running, and while every existing actor has health left.
						if (state != 2 && state != 1 && state != 14 && (!hasSelection() || bossState != 5) && cursorMode == -1
								&& (primaryActor == null || ((Actor) primaryActor).health > 0)
								&& (secondaryActor == null || ((Actor) secondaryActor).health > 0)) {
							canSelect = true;
						} else {
							canSelect = false;
						}
						if (gameStarted) {
							gameStarted = false;
							if (cursorRow == 1) {
								switch (inputKey) {
									case 59:
										frameCounter = 1;
										return;
									default:
										return;
								}
							}
							counters[0] = 0;
							introStage = 3;
							menuMode = 2;
							lastAction = 7;
							forceRefresh = false;
							changeScreen(5);
							// This break leaves the whole screen switch, which skips the rest of
							// the update for this frame.
							break;
						}
						if (state == 2) {
							setHints(-1, 5, false);
						} else {
							setHints(-1, -1, false);
						}
						if (frameCounter2 > 0) {
							frameCounter2--;
						}
						// Play continues unless a pause was asked for and allowed; otherwise the
						// game drops into the pause menu, screen 11.
						if ((!isFlagSet(6) && (!Input.isReleased(Keys.pause) || !canSelect) || frameCounter2 > 0)
								&& (!GameCanvas.pauseRequested || gameOver) || state == 2 || state == 14
								|| hasSelection() && hasActive() || hasSelection() || levelReady || blockPause
								|| cursorMode != -1 || forceRefresh) {
							if (!hasSelection() || !hasActive()) {
								tickGameState2();
							}
							Scene.update();
							Scene.updateLate();
							Input.endFrame();
							// scripted sequence steps
							if (frameCounter > 0 || exitRequested) {
								if (frameCounter == 1) {
									cursorMode = 6;
									cursorColumn = 12;
									cursorHeight = 12;
									frameCounter = 2;
									GameState.inputEnabled = false;
									aimLocked = false;
								} else if (frameCounter == 2) {
									if (cursorMode == -1) {
										cursorMode = 1;
										frameCounter++;
									}
								} else if (frameCounter == 10) {
									resetProgress();
									cursorMode = 5;
									cursorColumn = 12;
									cursorHeight = 12;
									frameCounter++;
								} else if (frameCounter == 11) {
									if (cursorMode == -1) {
										frameCounter = 0;
										GameState.cutscene = false;
									}
								} else {
									frameCounter++;
								}
							}
						} else {
							gameOver = true;
							GameCanvas.requestRepaint();
							counters[3] = 0;
							changeScreen(11);
						}
					}
					if (phase == 2) {
						// A skipped frame paints nothing; it only resets the global sprite mode
						// when needed.
						if (skipFrame) {
							skipFrame = false;
							if (isModeOne()) {
								Sprite.setGlobalMode(1);
							}
							break;
						}
						paintScreen();
						// Moving on to the results screen waits until no cursor sequence is
						// running.
						if (levelReady && cursorMode == -1) {
							changeScreen(25);
						}
						if (showTimings) {
							drawTimings(GameCanvas.graphics);
						}
						if (showCursor) {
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
						if (isFlagSet(6) || Input.isClicked(Keys.back)) {
							changeScreen(11);
						}
						Input.endFrame();
					}
					if (phase == 2) {
						paintScreen();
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
						endingCredits = cameraMode == 25 || cameraMode == 26;
						String version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
						String template;
						int indexOf = (template = getString(88)).indexOf("{V}");
						StringBuffer buffer = new StringBuffer(5000);
						// The {V} marker is replaced with the MIDlet version; a marker at index 0
						// is not found by this test, and the template is used as is.
						if (indexOf > 0) {
							buffer.append(template.substring(0, indexOf)).append(version)
									.append(template.substring(indexOf + 3, template.length())).append('\n');
						} else {
							buffer.append(template);
						}
						setScrollText(buffer.toString(), 240);
						if (endingCredits) {
							setHints(1, -1, false);
						} else {
							setHints(-1, 2, false);
						}
						frameCounter2 = 0;
						Input.clearButtons();
					}
					if (phase == 3) {
						currentText = null;
						infoMetrics = null;
					}
					if (phase == 1) {
						if (endingCredits) {
							if (isFlagSet(5) || isFlagSet(4) || Input.isClicked(Keys.ok)) {
								openNextScreen();
							}
						} else if (isFlagSet(6) || Input.isClicked(Keys.back)) {
							openNextScreen();
						}
						if (!isFlagSet(1) && !Input.isClicked(Keys.scrollDown)) {
							// progressSpeed counts scroll position as zero or below; scrolling up
							// stops at 0, and scrolling down stops once fewer than 15 lines would
							// remain.
							if ((isFlagSet(0) || Input.isClicked(Keys.scrollUp)) && progressSpeed - -1 < 0) {
								progressSpeed -= -1;
							}
						} else if (GameCanvas.linesFrom(progressSpeed - 1) < 15) {
							progressSpeed--;
						}
						Input.endFrame();
					}
					if (phase == 2) {
						Graphics g = GameCanvas.graphics;
						fonts[0].drawString(g, getString(36), 200, 10, 17);
						drawIntro(g);
						drawPanel(g, 0, 0, 400, 188, 0, -1811939328);
						drawProgressBar(g);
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
								// This break leaves the whole screen switch after the pressed
								// arrow is drawn, so the normal frame is not drawn over it.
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
						levelReady = false;
						lastStage = saveSlot;
						computeScores();
						releaseLevel();
						releaseMenus();
						releaseSprites();
						loadMenuData();
						// the next level is unlocked when it was not reached before
						if ((lastSelection = Math.min(saveSlot + 1, maxItems - 1)) >= saveData[8]) {
							saveData[8]++;
						}
						saveSlot = lastSelection;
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
						drawSelectionList2(GameCanvas.graphics);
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

}
