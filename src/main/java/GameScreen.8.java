import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements CommandHandler {
  public static boolean paused;
  private static int frameCounter;
  private static int pendingIndex = -1;
  private static Sprite2[] fontSet;
  private static Sprite cursor;
  private static int cursorX;
  private static int cursorY;
  private static int homeX;
  private static int homeY;
  private static int flagIndex;
  private static boolean blockInput = false;
  public static int state;
  private static int animFrame;
  private static int scrollTarget;
  private static int messageTimer;
  static int[] anchorPos = new int[4];
  public static int saveSlot = -1;
  public static Actor cameraTarget;
  public static GameState connection;
  public static GameState levelB;
  public static int moveStep = 1;
  private static int tickAccumulator;
  public static int holdState = 0;
  private static int waitTicks = 0;
  private static int stepsDone;
  public static int cursorMode;
  private static int cursorColumn;
  private static int cursorHeight;
  private static boolean dirty4;
  private static int transitionTicks;
  private static int restoreX;
  private static int restoreY;
  private static int restoreDirection;
  static int controlMode;
  private static String currentMessage;
  private static int commandDelay;
  private static int delayedCommandArg;
  private static boolean dirty2;
  private static boolean needsRefresh;
  public static int helpWidth;
  private static int helpHeight;
  private static int[] layoutValues;
  private static int[][] cellTable;
  private static int[] flagBytes;
  private static Options loadedMap;
  private static short[] valueTable;
  private static Actor[] actorSlots;
  private static boolean fastForward;
  private static int ambientTimer;
  public static byte[] collisionBits;
  private static int animationTicks;
  private static String[] levelNames;
  private static int attemptLimit;
  private static int[] attackPattern;
  private static int successCount;
  private static boolean finished;
  private static boolean failed;
  private static int minigamePhase;
  private static int attemptCount;
  private static int successTarget;
  private static int failureTarget;
  private static GameState anchorActor;
  static int nudgeX;
  static int nudgeY;
  private static Sprite hudPanel;
  static Sprite dialogLayer;
  private static int edgeMargin;
  private static int alertRange;
  private static int markerX;
  private static int markerY;
  private static boolean markerInRange;
  private static Sprite backCanvas;
  private static boolean ignoreInput;
  private static int dialogType;
  private static boolean showingMessage;
  private static String pendingMessage;
  private static long totalTime;
  static int resultState;
  private static int bonus;
  public static boolean flagL;
  public static boolean flagM;
  public static boolean cinematic;
  private static boolean flagAB;
  private static boolean flagAC;
  private static boolean flagAD;
  private static boolean flagAE;
  private static boolean resetMeterRequested;
  private static boolean debugCommandRequested;
  private static boolean flagAH;
  private static boolean flagAI;
  private static boolean debugMenuEnabled;
  private static String[] optionNames;
  private static int[] optionValues;
  private static int selectedOption;
  private static long[] frameTimes;
  private static long[] frameDeltas;
  private static long lastFrameTime;
  private static long accumulatedTime;
  private static boolean clearFrameTimes;

  private static void update() {
    if (clearFrameTimes) {
      frameTimes = new long[8];
    }
    boolean tick = false;
    // frameDelta is summed as a long so the running total does not overflow int.
    totalTime += (long) GameCanvas.frameDelta;
    // animation ticks advance every 66 ms of accumulated frame time
    if ((tickAccumulator += GameCanvas.frameDelta) >= 66) {
      // The remainder is kept so leftover time carries over. Example: 70+10 → 80, tick, then 14.
      tickAccumulator %= 66;
      tick = true;
    }
    // While a message is shown, the state machine is frozen until button 4 or SKIP dismisses it.
    if (showingMessage) {
      if (isButtonPressed(4) || Input.wasPressed(KeyCodes.SKIP)) {
        pendingMessage = null;
        showingMessage = false;
      }
      return;
    }
    switch (state) {
      case 0:
        if (tick) {
          tickAnimation();
        }
        Input.reset();
        break;
      case 2:
        if (tick) {
          GameState.waiting = false;
          tickAnimation();
          if (fastForward) {
            // Fast-forward runs the world without rendering until the scene reports ready.
            // Clearing dialogType each pass keeps dialogs from stopping it.
            while (!isSceneReady()) {
              dialogType = -1;
              updateWorld();
            }
            endSequence();
            fastForward = false;
            break;
          }
          if (isSceneReady()) {
            endSequence();
          }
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
        waitTicks++;
        // The hold ends when released or after 450 updates, and the previous state is restored.
        if (holdState == 0 || waitTicks > 450) {
          holdState = 0;
          setState(animFrame);
        }
        if (tick) {
          tickAnimation();
        }
        break;
      case 13: {
        dialogLayer.setPosition(view.u, view.v);
        boolean roundOver = false;
        // attemptCount goes up on every update of this state. The round ends as a failure once
        // attemptLimit is passed or after a miss.
        if (!failed && attemptCount++ < attemptLimit) {
          if (successCount >= 3) {
            finished = true;
            roundOver = true;
          } else {
            switch (minigamePhase) {
              case 0:
                if (Input.poll(KeyCodes.FIRE)) {
                  // A success needs FIRE to be polled twice in a row on the same update. Otherwise
                  // it counts as a miss.
                  if (Input.poll(KeyCodes.FIRE)) {
                    hudPanel.showFrame(1);
                    successCount++;
                    failed = false;
                  } else {
                    hudPanel.showFrame(2);
                    failed = true;
                  }
                  if (successCount >= 3) {
                    minigamePhase = 1;
                  }
                }
                break;
              case 1:
                if (dialogLayer.isFinished()) {
                  startNextRound();
                  minigamePhase = 0;
                }
                break;
              default:
                break;
            }
          }
        } else {
          finished = false;
          roundOver = true;
        }
        GameCanvas.clearKeys();
        if (roundOver) {
          if (anchorActor != null && (((Actor) anchorActor).type == 18 || ((Actor) anchorActor).type == 22)) {
            connection.playAnimation(89, 1);
            ((Actor) connection).action = 153;
            if (anchorActor.velocity != null) {
              // The pushback is half the anchor's velocity in the opposite direction.
              nudgeX = -anchorActor.velocity[0] >> 1;
              nudgeY = -anchorActor.velocity[1] >> 1;
            }
            if (!finished) {
              ((Actor) connection).meter -= connection.params[33] / 20;
            }
          }
          if (anchorActor != null && ((Actor) anchorActor).type == 42) {
            if (finished) {
              nudgeX = 0;
              nudgeY = 0;
              // successCount is at least 1 whenever finished is true, so the index here is never
              // negative.
              switch (attackPattern[successCount - 1]) {
                case 8:
                  ((Actor) connection).direction = 0;
                  connection.playAnimation(84, 1);
                  nudgeY = -GameCanvas.toUnits(6);
                  break;
                case 10:
                  ((Actor) connection).direction = 6;
                  connection.playAnimation(85, 1);
                  nudgeX = -GameCanvas.toUnits(6);
                  break;
                case 12:
                  ((Actor) connection).direction = 2;
                  connection.playAnimation(85, 1);
                  nudgeX = GameCanvas.toUnits(6);
                  break;
                case 14:
                  ((Actor) connection).direction = 4;
                  connection.playAnimation(86, 1);
                  nudgeY = GameCanvas.toUnits(6);
                  break;
                default:
                  break;
              }
              ((Actor) connection).action = 153;
              anchorActor.setPhase(1);
            } else {
              anchorActor.setPhase(1);
              connection.applyDamage(connection.maxHealth / 3, 12);
            }
          }
          if (anchorActor != null && ((Actor) anchorActor).type == 30) {
            if (finished) {
              endSequence();
              runScript(successTarget);
            } else {
              endSequence();
              runScript(failureTarget);
            }
          } else {
            setState(animFrame);
          }
          paused = false;
          endMinigame();
        }
        break;
      }
      case 14:
        if (debugMenuEnabled) {
          boolean changed = false;
          if (!isButtonPressed(6) && !GameCanvas.isKeyPressed(16) && !Input.wasPressed(KeyCodes.MENU)) {
            if (!isButtonPressed(5) && !isButtonPressed(4) && !Input.wasPressed(KeyCodes.SELECT)) {
              if (!isButtonPressed(0) && !Input.wasPressed(KeyCodes.UP)) {
                if (!isButtonPressed(1) && !Input.wasPressed(KeyCodes.DOWN)) {
                  if (!isButtonPressed(2) && !Input.wasPressed(KeyCodes.LEFT)) {
                    if (isButtonPressed(3) || Input.wasPressed(KeyCodes.RIGHT)) {
                      optionValues[selectedOption]++;
                      changed = true;
                    }
                  } else {
                    optionValues[selectedOption]--;
                    changed = true;
                  }
                } else {
                  // Adding the length before the modulo keeps the index in range when it wraps in
                  // either direction.
                  selectedOption = (selectedOption + 1 + optionNames.length) % optionNames.length;
                }
              } else {
                selectedOption = (selectedOption - 1 + optionNames.length) % optionNames.length;
              }
            } else {
              flagM = optionValues[0] > 0;
              flagL = optionValues[1] > 0;
              cinematic = optionValues[2] > 0;
              flagAB = optionValues[3] > 0;
              flagAC = optionValues[4] > 0;
              flagAD = optionValues[5] > 0;
              flagAE = optionValues[6] > 0;
              resetMeterRequested = optionValues[7] > 0;
              debugCommandRequested = optionValues[8] > 0;
              flagAH = optionValues[9] > 0;
              flagAI = optionValues[10] > 0;
              if (resetMeterRequested) {
                if (isSpecialMode()) {
                  ((Actor) levelB).meter = 0;
                  levelB.needsUpdate = true;
                } else if (isModeOne()) {
                  ((Actor) GameState.secondPlayer).meter = 0;
                  GameState.secondPlayer.needsUpdate = true;
                } else {
                  ((Actor) connection).meter = 0;
                  connection.needsUpdate = true;
                }
                resetMeterRequested = false;
              }
              if (debugCommandRequested) {
                executeCommand(175, -1, -1, -1, -1);
                debugCommandRequested = false;
              }
              // option 11 resets the frame timing statistics
              if (optionValues[11] > 0) {
                frameTimes = new long[8];
                frameDeltas = new long[8];
                accumulatedTime = 0L;
                optionValues[11] = 0;
              }
              GameCanvas.clearKeys();
            }
          } else {
            paused = false;
            setState(animFrame);
            GameCanvas.clearKeys();
            Input.flush();
          }
          if (changed) {
            // Option values are toggles. (v+2)%2 folds -1 to 1 and 2 to 0.
            optionValues[selectedOption] = (optionValues[selectedOption] + 2) % 2;
          }
        }
        break;
      case 15:
        if (cursorMode == -1) {
          if (dirty4) {
            setState(animFrame);
            dirty4 = false;
            break;
          }
          cursorMode = 1;
          transitionTicks = 0;
          connection.moveTo(restoreX, restoreY);
          ((Actor) connection).direction = restoreDirection;
          connection.setFrame(0, -1);
          animationTicks = 0;
          break;
        }
        // The post-increment makes the switch to mode 5 happen after 9 updates in mode 1.
        if (cursorMode == 1 && transitionTicks++ >= 8) {
          cursorMode = 5;
          cursorColumn = 12;
          cursorHeight = 12;
          dirty4 = true;
        }
        break;
      default:
        break;
    }
    // The debug menu is entered from any other state and remembers the current state so it can
    // return there.
    if (state != 14 && (GameCanvas.isKeyPressed(16) || Input.wasPressed(KeyCodes.MENU)) && debugMenuEnabled) {
      paused = true;
      initDebugMenu();
      setState(14);
    }
    // The frame delta is capped only in state 2, to limit how far the world advances in one step.
    if (state == 2 && GameCanvas.frameDelta > CommandHandler.MAX_FRAME_DELTA) {
      GameCanvas.frameDelta = CommandHandler.MAX_FRAME_DELTA;
    }
    GameState.collided = false;
    GameState.triggered = false;
    lastFrameTime = System.currentTimeMillis();
    updateWorld();
    updateLayer(4);
    if (!paused) {
      Actor.updateAll();
    }
    // keep the marker inside the visible area and point it towards the target
    if (markerX >= 0 && markerY >= 0 && backCanvas != null) {
      int sideX = 0;
      int sideY = 0;
      int clampedY;
      // The marker is clamped to the visible 400x188 area around cameraTarget, inset by
      // edgeMargin. sideX and sideY record which edge it was clamped to.
      if (markerY < cameraTarget.y) {
        clampedY = cameraTarget.y + edgeMargin;
        sideY = -1;
      } else if (markerY > cameraTarget.y + 1 * GameCanvas.toUnits(Math.abs(188))) {
        clampedY = cameraTarget.y + 1 * GameCanvas.toUnits(Math.abs(188)) - edgeMargin;
        sideY = 1;
      } else {
        clampedY = markerY;
      }
      int clampedX;
      if (markerX < cameraTarget.x) {
        clampedX = cameraTarget.x + edgeMargin;
        sideX = -1;
      } else if (markerX > cameraTarget.x + 1 * GameCanvas.toUnits(Math.abs(400))) {
        clampedX = cameraTarget.x + 1 * GameCanvas.toUnits(Math.abs(400)) - edgeMargin;
        sideX = 1;
      } else {
        clampedX = markerX;
      }
      // The arrow frame is chosen from the 3x3 edge combination. Frame 12 means the marker is on
      // screen.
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
      backCanvas.setAnimation(arrowFrame, -1);
      // The position is relative to cameraTarget, in pixels, with its sign kept.
      backCanvas.setPosition((clampedX - cameraTarget.x < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(clampedX - cameraTarget.x)),
              (clampedY - cameraTarget.y < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(clampedY - cameraTarget.y)));
      markerInRange = distance(((Actor) connection).x - markerX, ((Actor) connection).y - markerY) < alertRange;
    }
    // This fires every 40 updates once started, with a 20% chance each time.
    if (ambientTimer > 0 && --ambientTimer == 0) {
      if (GameCanvas.random(0, 100) < 20) {
        triggerAmbient(0, 12, false);
      }
      ambientTimer = 40;
    }
    // The delayed command counts down only while the connection is ready.
    if (connection != null && connection.isReady() && commandDelay > 0 && --commandDelay == 0) {
      executeCommand(100, 0, delayedCommandArg, -1, -1);
    }
    Transition.update();
  }

  private static void setState(int nextState) {
    // State 3 does not overwrite the remembered return state.
    if (nextState != 3)
      animFrame = state;

    switch (nextState) {
      case 2:
        cameraTarget.playAction(22, -1, -1);
        Transition.start(0);
        break;
      case 15:
        cursorMode = 6;
        cursorColumn = 12;
        cursorHeight = 12;
        dirty4 = false;
        connection.halt();
        break;
    }

    // Entering state 2 polls input instead of clearing it.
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

  private static boolean isWalkableActor(Actor objj) {
    return (objj.type == 22 || objj.type == 18 || objj.type == 6) && (objj.action == 7 || objj.action == 17);
  }

  public static void resetPathState() {
    if (frameCounter == 0) {
      showItemText(59, 1, false);
    }
    dialogType = -1;
  }

  private static void exitGame() {
    blockInput = true;
    releaseAllSlots();
    executeCommand(132, 0, 0, -1, -1);
    Transition.clear();
    // Exceptions during teardown are swallowed so the level reload below still runs.
    try {
      GameState.releaseResources();
      Actor.clearAll();
      backCanvas = null;
      GameState.clearCache();
      GameState.resetStatics();
      stopSound(0);
    } catch (Exception ex) {
    }
    setMessage(levelNames[saveSlot]);
    loadScript(GameCanvas.loadResource(6));
    currentMessage = null;
    GameCanvas.reset();
    Actor.resetAll();

    if (ignoreInput)
      paintScreen();

    buildCollisionMap();
    resetLevelState();
    System.gc();
    bonus++;
  }

  private static void setMode(int mode) {
    // The slot is stored first, then the control mode is derived from it: 5 and 7 give 2, 2 and 3
    // give 1, anything else gives 0.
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

    // The flg argument is ignored. The trace always uses mask 17.
    return traceLine(x1, y1, x2, y2, 1 + 16, null);
  }

  public static boolean traceLine(int x1, int y1, int x2, int y2, int flg, int[] pt) {
    if (pt != null) {
      pt[0] = x1;
      pt[1] = y1;
    }

    // Steps are one per 16 units along the longer axis, plus one so a zero-length line still tests
    // one point. Example: dx=40, dy=10 gives max(2,0)+1 = 3 steps.
    int dx = x2 - x1,
            dy = y2 - y1,
            steps = Math.max(Math.abs(dx) / 16, Math.abs(dy) / 16);

    steps++;

    // Step sizes are kept in 12-bit fixed point so fractional increments accumulate without drift.
    // The first tested point is one step past the start, so the start tile itself is never
    // checked.
    dx = (dx << 12) / steps;
    dy = (dy << 12) / steps;
    x1 <<= 12;
    y1 <<= 12;

    for (int i = 0; i < steps; i++) {
      x1 += dx;
      y1 += dy;
      // Coordinates drop the 12 fraction bits, then shift by 4 to get a 16-unit tile index.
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

  public static boolean traceWallLine(int x1, int y1, int x2, int y2, int[] pt, boolean senzaAttaccamento) {
    int oldx = 0, oldy = 0;
    if (pt != null) {
      pt[0] = x2;
      pt[1] = y2;
    }

    // Same stepping as traceLine, but pt defaults to the end point, so an unblocked trace reports
    // the target.
    int dx = x2 - x1,
            dy = y2 - y1,
            steps = Math.max(Math.abs(dx) / 16, Math.abs(dy) / 16);
    steps++;

    int stepX = (dx << 12) / steps;
    int stepY = (dy << 12) / steps;
    x1 <<= 12;
    y1 <<= 12;
    oldx = x1;
    oldy = y1;

    for (int i = 0; i < steps; i++) {
      x1 += stepX;
      y1 += stepY;
      int type = getTileType(x1 >> 12 >> 4, y1 >> 12 >> 4);
      // A tile blocks here only when its low five bits equal 17 and its type is below 32.
      // Out-of-map tiles read as 17, so they always block.
      if (matchesTypeMask(type, 17) && isTileClassOf(type, 31)) {
        if (pt != null) {
          // With this flag set the reported point is the last free position instead of the first
          // blocked one.
          if (senzaAttaccamento) {
            x1 = oldx;
            y1 = oldy;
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
      // Tracks the previous free position for the backed-off report above.
      oldx = x1;
      oldy = y1;
    }
    return true;
  }

  public static void drawTiles(Graphics g) {
    // The anchor rectangle is converted from units to tile coordinates. The sign is applied after
    // the conversion, so negative positions convert the same way as positive ones.
    int tx1 = ((((anchorPos[0] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(anchorPos[0]))) >> 4)),
            ty1 = ((((anchorPos[1] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(anchorPos[1]))) >> 4)),
            tx2 = ((((anchorPos[2] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(anchorPos[2]))) >> 4)),
            ty2 = ((((anchorPos[3] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(anchorPos[3]))) >> 4));

    // The tile range is clamped to the size of layer 1 so the loops never index outside it.
    tx1 = tx1 > (Sprite.layerWidth(1) - 1) ? Sprite.layerWidth(1) - 1 : tx1 < 0 ? 0 : tx1;
    ty1 = ty1 > (Sprite.layerHeight(1) - 1) ? Sprite.layerHeight(1) - 1 : ty1 < 0 ? 0 : ty1;
    tx2 = tx2 > (Sprite.layerWidth(1) - 1) ? Sprite.layerWidth(1) - 1 : tx2 < 0 ? 0 : tx2;
    ty2 = ty2 > (Sprite.layerHeight(1) - 1) ? Sprite.layerHeight(1) - 1 : ty2 < 0 ? 0 : ty2;
    for (int y = ty1; y <= ty2; y++) {
      for (int x = tx1; x <= tx2; x++) {
        // Only tiles in the 96–127 band are drawn in this pass.
        if (isTileOfType(x, y, 96)) {
          int dx = (x << 4) - ((anchorPos[0] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(anchorPos[0]))),
                  dy = (y << 4) - ((anchorPos[1] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(anchorPos[1])));
          fontSet[1].drawTile(g, Sprite.tileAt(1, x, y), dx, dy, Sprite.tileFlagsAt(1, x, y));
        }
      }
    }
  }

  private static void buildCollisionMap() {
    // One bit per tile, rounded up to whole bytes. Example: 10x5 = 50 tiles gives (50+7)/8 = 7
    // bytes.
    collisionBits = new byte[(helpWidth * helpHeight + 8 - 1) / 8];
    GameState.overlayBits = new byte[(helpWidth * helpHeight + 8 - 1) / 8];
    for (int i = 0; i < helpWidth * helpHeight; i++) {
      int byteIndex = i / 8;
      int bitIndex = i % 8;

      // The tile index is split back into column (i % helpWidth) and row (i / helpWidth).
      if (isFlagSetAt(i % helpWidth, i / helpWidth, -821624832))
        collisionBits[byteIndex] |= (1 << bitIndex);
      else
        collisionBits[byteIndex] &= (~(1 << bitIndex));
    }

    // The loop scans a fixed 1200 actor slots and skips empty ones.
    for (int i = 0; i < 1200; i++) {
      if (Actor.all[i] != null) {
        if (((Actor) Actor.all[i]).type == 4 && Actor.all[i].solid) {
          // params[1] chooses the grid: 0 marks the collision grid, 12 marks the overlay grid.
          if (Actor.all[i].params[1] == 0)
            markRect(collisionBits, Actor.all[i].bounds, 0);
          else if (Actor.all[i].params[1] == 12)
            markRect(GameState.overlayBits, Actor.all[i].bounds, 0);
        } else if (((Actor) Actor.all[i]).type == 27 && ((Actor) Actor.all[i]).action == 0) {
          // The actor position is converted from units to pixels with its sign kept, then to tile
          // coordinates. The row is scaled by the width of layer 2, not by helpWidth.
          setTileBit(collisionBits, ((((((Actor) Actor.all[i]).y < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(((Actor) Actor.all[i]).y))) >> 4)) * Sprite.layerWidth(2) + (((((Actor) Actor.all[i]).x < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(((Actor) Actor.all[i]).x))) >> 4), 0);
        } else if (((Actor) Actor.all[i]).type == 8 && Actor.all[i].bounds != null && !isSpecialMode()) {
          ((GameState) Actor.all[i]).setOpen(false);
        }
      }
    }
  }

  static void markRect(byte[] bits, int[] rect, int type) {
    // A rectangle with zero width or zero height marks nothing. Both corners are inclusive, in
    // tile units.
    if (rect[0] != rect[2] && rect[1] != rect[3]) {
      int y1 = (((rect[1] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(rect[1]))) >> 4);
      int y2 = (((rect[3] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(rect[3]))) >> 4);

      int x1 = (((rect[0] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(rect[0]))) >> 4);
      int x2 = (((rect[2] < 0 ? -1 : 1) * GameCanvas.toPixels(Math.abs(rect[2]))) >> 4);

      for (int y = y1; y <= y2; y++) {
        for (int x = x1; x <= x2; x++) {
          setTileBit(bits, y * helpWidth + x, type);
        }
      }

    }
  }

  //** type when 0 ->set..type when 1 -> clear */
  static void setTileBit(byte[] bits, int index, int type) {
    // A null array or an index past the last bit is ignored, but a negative index is not guarded.
    if (bits == null || index >= (bits.length << 3))
      return;
    int byteIndex = index / 8;
    int bitIndex = index % 8;
    if (type == 0) {
      bits[byteIndex] |= (1 << bitIndex);
    } else if (type == 1) {
      // Clearing keeps a bit set when the tile itself is a collision tile from the map mask, so
      // only actor-added marks get removed.
      if (!isFlagSetAt(index % helpWidth, index / helpWidth, -821624832))
        bits[byteIndex] &= (~(1 << bitIndex));

    }
  }

  static boolean isBitClear(byte[] bits, int x, int y) {
    int index = y * helpWidth + x;
    final int byteIndex = index / 8;
    final int bitIndex = index % 8;

    // A set bit means occupied, and an index outside the array is treated as not clear. The index
    // has no per-axis bounds check, so a negative or too-large x wraps into a neighbouring row.
    return (byteIndex < 0 || byteIndex > bits.length - 1) ? false : ((((bits[byteIndex] >> bitIndex) & 1) == 0) ? true : false);
  }

  static boolean isPathClear(byte[] bits, int x1, int y1, int x2, int y2) {
    {
      // Same fixed-point stepping as traceLine, tested against a bit grid instead of tile types.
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
        // isBitClear returns false for indices outside the array, so leaving the grid counts as
        // blocked.
        if (!isBitClear(bits, ((x1 >> 12) >> 4), ((y1 >> 12) >> 4)))
          return false;
      }
    }
    return true;

  }

  static int getTileType(int x, int y) {
    // Anything off the map reads as tile type 17.
    if (x < 0 || x >= Sprite.layerWidth(2) || y < 0 || y >= Sprite.layerHeight(2))
      return 17;

    final int type = Sprite.tileAt(2, x, y);
    // Type 255 is treated as 31.
    return (type == 255) ? 31 : type;
  }

  static boolean isTileOfType(int x, int y, int type) {
    return isTileClassOf(getTileType(x, y), type);
  }

  /**
   * Types fall in 32-wide bands (below 32, below 64, below 96, below 128, then the rest). The
   * second argument must be the band's tag value: 31, 32, 64, 96 or 128.
   */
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

  private static boolean matchesTypeMask(int typet, int masky) {
    return ((typet & 31) == masky);

  }

  // true when the bit for the tile's low five type bits is set in flg
  static boolean isFlagSetAt(int x, int y, int flg) {
    return ((flg & (1 << (getTileType(x, y) & 31))) != 0);
  }
}
