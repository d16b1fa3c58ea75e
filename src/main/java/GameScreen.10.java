import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements CommandHandler {
   public static boolean gameOver;
   private static boolean confirmPending;
   private static boolean resetPending;
   public static boolean forceRefresh;
   private static boolean mapLoaded;
   private static int lastSelection = -1;
   public static Sprite2[] sprites;
   public static Sprite2[] fonts;
   public static Sprite2[] altSprites;
   private static Sprite cursor;
   private static String currentText2;
   public static Sprite bannerSprite;
   private static boolean aimLocked = false;
   private static int menuSelection;
   public static boolean exitRequested;
   private static boolean introDone = false;
   private static int cursorPos;
   public static GameState connection;
   public static GameState levelB;
   public static GameState focusActor;
   public static int difficulty = 1;
   private static int gamePhase = 0;
   private static int leaderId = 14;
   private static int spriteIndex;
   public static int bannerIndex = 0;
   private static int loopCount = 0;
   private static Sprite backCanvas = null;
   private static boolean wasPressed;
   private static boolean isLandscape;
   private static int pendingIndex;
   private static int cursorHeight;
   private static int cursorColumn;
   private static int boxMode;
   private static boolean sceneActive;
   private static int menuMode;
   private static int lastAction;
   private static int introStage;
   private static int[] counters;
   private static int maxItems;
   private static int[] bins;
   private static Options background;
   private static Sprite2 portrait;
   private static Sprite overlaySprite;
   private static boolean ignoreInput;
   private static boolean[][] cellFlags;
   private static int[][][] intCache;
   private static int exitSpriteId;
   private static Sprite cursorIcon;
   private static Sprite2 textFont;
   private static Sprite2 bodyFont;
   private static int dialogX;
   private static int dialogY;
   private static int bgColor;
   private static int dialogAlpha;
   private static int scrollOffset;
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
   private static int iconOffset;
   private static int iconY;
   private static int buttonGap;
   private static int transitionId;
   private static int idleFrames;
   private static boolean transitionSet;
   private static int activeIndex;
   private static int dialogState;
   private static int dialogStep;
   private static int dialogDelay;
   private static int messageStep;
   private static int messageDelay;
   private static int[][] imageCache;
   private static Image[] imageCacheImages;
   private static int imageCacheIndex;
   private static byte[] slotState;
   private static boolean optionAOn;
   private static char[] charBuffer;
   private static int[] labelIds;
   private static int[][] scoreTable;
   private static int lastStage;
   static int baseScore;
   private static long elapsedTime;
   static int baseBonus;
   private static int bonus;
   public static boolean flagL;
   public static boolean flagM;
   public static boolean cinematic;
   private static boolean flagAB;
   private static boolean flagAC;
   private static boolean flagAD;
   private static boolean flagAE;
   private static boolean flagAF;
   private static boolean flagAG;
   private static boolean flagAH;
   private static boolean flagAI;
   private static int[] flagBytes;
   private static int flagIndex;
   private static String[] statNames;
   private static long[] frameTimes;
   private static long[] frameDeltas;
   private static long lastFrameTime;
   private static long frameStep;
   private static boolean sampleFrame;
   private static int[] rowBuffer;
   private static int[] colBuffer;
   private static int[] lockBase;
   private static int[][] difficultyRanges;
   static String currentText;
   private static short[] infoMetrics;
   private static int progressStep;
   private static int progressValue;
   private static int progressSpeed;
   private static boolean hasLoaded;

   private static void openTextBox(int titleId, int textId, int boxXIn, int boxYIn, int boxWIn, int typeIn, int flagsIn) {
      String title = getString(titleId);
      String text = getString(textId);
      // -1 places the box at the screen centre, -2 at the far edge
      boxX = boxXIn == -1 ? 200 : boxXIn == -2 ? 400 : boxXIn;
      // 200 and 94 are the centre of the 400x188 screen; 400 and 188 are its far edges.
      boxY = boxYIn == -1 ? 94 : boxYIn == -2 ? 188 : boxYIn;
      boxW = boxWIn;
      boxFlags = flagsIn;
      dialogText = text;
      dialogType = typeIn;
      titleText = title;
      scrollOffset = 0;
      bgColor = -1811939328;
      iconFrame = null;
      iconOffset = 0;
      Sprite2 body = fonts[0];
      Sprite2 font = fonts[1];
      // Line height is recomputed only when the fonts change.
      if (bodyFont != body || textFont != font) {
         bodyFont = body;
         textFont = font;
         lineHeight = font.getLeading() + textFont.getHeight();
      }

      measureBox();
      dialogY = 0;
      dialogX = 0;
      buttonGap = 20;
      dialogAlpha = 65544;
      setTransition(5, -1, true);
      activeIndex = -1;
      // Type 1 dialogs start the state 0 sequence; every other type starts the message sequence of
      // state 1.
      if (dialogType == 1) {
         setDialogState(0);
      } else {
         setDialogState(1);
      }
   }

   private static void measureBox() {
      // With neither text nor title there is nothing to show; dialogType -1 marks the box as
      // empty.
      if (dialogText == null && titleText == null) {
         dialogType = -1;
      } else {
         Input.clear();
         if (lineHeight < 10) {
            lineHeight = textFont.getLeading() + textFont.getHeight();
         }

         // A negative width asks for the full 360; 0 sizes the box to the measured text plus 20
         // padding, capped at 360.
         if (boxW < 0) {
            boxW = 360;
         } else if (boxW == 0) {
            if (dialogText != null) {
               textFont.measure(dialogText);
            } else {
               bodyFont.measure(titleText);
            }
            boxW = Math.min(Sprite2.measuredWidth + 20, 360);
         } else if (dialogType == 1) {
            boxW = Math.max(boxW, 250);
         }

         // Width left for wrapped text is the box width less 20 padding, and 32 less again when an
         // icon frame is shown.
         iconY = boxW - 20;
         if (iconFrame != null) {
            iconY -= 32;
         }

         if (dialogText == null) {
            boxH = 0;
         } else {
            // The first entry of a wrapped result is the line count, so boxH is lines times line
            // height, e.g. 3 lines of 14 give 42.
            System.arraycopy(wrapText(textFont, dialogText, iconY), 0, textWidths, 0, bodyMetrics.length);
            boxH = lineHeight * textWidths[0];
         }

         // Total height: body text plus 20, plus title block and another 20 when there is a title.
         boxTargetW = boxH + 20;
         if (titleText != null) {
            System.arraycopy(wrapText(bodyFont, titleText, iconY), 0, bodyMetrics, 0, bodyMetrics.length);
            bodyWidth = (bodyFont.getLeading() + bodyFont.getHeight()) * bodyMetrics[0];
            boxTargetW += bodyWidth + 20;
         }

         switch(dialogType) {
            case 1:
               // Type 1 gets room for one more row, with 20 spacing, below the text.
               boxTargetW += 20 + lineHeight - textFont.getLeading();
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
      // State 0 returns early and state 1 falls through to break; both reset their own step
      // counter and a 50 delay.
      switch(state) {
         case 0:
            dialogStep = 0;
            dialogDelay = 50;
            return;
         case 1:
            messageStep = 0;
            messageDelay = 50;
            break;
         default:
            break;
      }

   }

   private static void setTransition(int id, int stepCount, boolean flag) {
      transitionId = id;
      idleFrames = stepCount;
      transitionSet = true;
      // Id -1 also resets dialogAlpha to 8.
      if (id == -1) {
         dialogAlpha = 8;
      }

   }

   // Keeps a small cache of 32x32 tiles filled with one colour each
   private static void ensureCachedImage(int colorArg) {
      // Slot 0 of a fresh cache is 0, so the first lookup stops on slot 0; -1 in imageCacheIndex
      // means the cache is not yet allocated.
      if (imageCacheIndex == -1) {
         imageCacheImages = new Image[4];
         imageCache = new int[4][2];
         imageCacheIndex = 0;
      }

      boolean found = false;
      // Search from slot 0 each call; the loop stops on a matching colour, on the first slot whose
      // counter has dropped to 0, or on the last slot, which is then overwritten.
      imageCacheIndex = 0;
      while (imageCacheIndex < imageCache.length) {
         if (imageCache[imageCacheIndex][1] == colorArg) {
            found = true;
            break;
         }

         if (imageCacheIndex == imageCache.length - 1 || imageCache[imageCacheIndex][0] == 0) {
            break;
         }

         ++imageCacheIndex;
      }

      // A slot with no image yet can still match its stored colour (0 in a fresh cache), so a null
      // image forces creation even when found.
      if (!found || imageCacheImages[imageCacheIndex] == null) {
         // 1024 pixels fill exactly one 32x32 tile; true keeps the alpha byte of colorArg, so
         // 0x94000000 gives a translucent black tile.
         int[] vals = new int[1024];
         for (int i = 0; i < vals.length; ++i) {
            vals[i] = colorArg;
         }

         imageCacheImages[imageCacheIndex] = Image.createRGBImage(vals, 32, 32, true);
         imageCache[imageCacheIndex][1] = colorArg;
      }

      // Marks the slot as in use for four more panel draws; drawPanel counts every slot down once
      // per call, so an unused colour frees its slot after four panels.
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
         // One extra tile per row and column covers the remainder, e.g. a width of 400 gives 13
         // tiles (416 pixels) and the clip trims the overhang.
         int cols = width / 32 + 1;
         int rows = height / 32 + 1;
         int row = 0;
         int drawY = y;
         while (row < rows) {
            int col = 0;
            int drawX = x;
            while (col < cols) {
               // Always draws the tile chosen by the ensureCachedImage call just above; nothing
               // between the two may change imageCacheIndex.
               GameCanvas.drawImage(imageCacheImages[imageCacheIndex], drawX, drawY, 20);
               ++col;
               drawX += 32;
            }

            ++row;
            drawY += 32;
         }

         // Restores the full 400x188 screen clip before the frame edges, which are drawn at and
         // beyond the panel bounds.
         GameCanvas.setClip(graphics, 0, 0, 400, 188);
         switch(style) {
            case 0: {
               Sprite2 frame = sprites[13];
               int frameWidth = frame.getFrameWidth(36);
               int frameHeight;
               // A frame height of 0 or less would stall the vertical edge loop below, so it falls
               // back to 32.
               if ((frameHeight = frame.getFrameHeight(34)) <= 0) {
                  frameHeight = 32;
               }

               // Top and bottom edges get clipped to the panel width so the last repeated piece
               // does not run past the right edge.
               GameCanvas.setClip(graphics, x, 0, width, 188);

               for (int pos = x; pos < x + width; pos += frameWidth) {
                  frame.drawFrame(graphics, 36, pos, y, 0);
                  frame.drawFrame(graphics, 37, pos, y + height, 0);
               }

               // Left and right edges get clipped to the panel height for the same reason.
               GameCanvas.setClip(graphics, 0, y, 400, height);

               for (int pos = y; pos < y + height; pos += frameHeight) {
                  frame.drawFrame(graphics, 34, x, pos, 0);
                  frame.drawFrame(graphics, 35, x + width, pos, 0);
               }

               GameCanvas.setClip(graphics, 0, 0, 400, 188);
               // Corners go last with no clip so they overlap the ends of the edge strips.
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
      // A zero state means nothing is pending for this slot, which counts as done.
      if (slotState[slot] == 0) {
         return true;
      } else {
         // Bits 1 and 4 ask for a load. Only bit 1 is cleared once a load succeeds. Slots above 6
         // stream their sound, lower ones load it whole.
         if ((slotState[slot] & 5) != 0) {
            if (Sprite.isSoundLoaded(slot)) {
               return true;
            }

            try {
               if (slot > 6) {
                  Sprite.loadSoundStreamed("/20", slot, true);
               } else {
                  Sprite.loadSound("/20", slot);
               }

               // On a failed load bit 1 stays set, so a later call tries again.
               slotState[slot] = (byte)(slotState[slot] & -2);
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else if ((slotState[slot] & 10) != 0) {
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
      // 37 is the number of sound slots scanned; -1 means none has pending work.
      for (int i = start; i < 37; ++i) {
         if (slotState[i] != 0) {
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
      // Nothing plays while sound is off. Ids with no case of their own fall into category 15.
      if (optionAOn) {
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

         // Channel and flag are ignored; every sound goes to channel 0.
         Sprite.startSound(0, soundId, 1, 100, category);
      }

   }

   public static void stopSound(int channel) {
      if (optionAOn) {
         // The channel argument is ignored, so every call stops channel 0, and stopAllSounds' four
         // calls all act on that one channel.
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
      if (optionAOn) {
         Sprite.pauseChannel(0);
      }

   }

   private static void setSoundEnabled(boolean enabled) {
      optionAOn = enabled;
      // The sound setting is kept in save byte 0 as 1 or 0.
      writeSaveByte(0, (byte)(optionAOn ? 1 : 0));
      if (optionAOn) {
         playSoundEvent(0, 21, false);
      } else {
         stopAllSounds();
         // When sound is turned off all loaded sounds are released as well as stopped, so they
         // must be reloaded when it is turned back on.
         Sprite.releaseAll();
      }

   }

   static String getString(int id) {
      // ids from 1000 upwards continue the table after entry 174
      if (id >= 1000) {
         id = 174 + id % 1000;
      }

      // Negative ids give null, which measureBox treats as a missing title or body text.
      return id < 0 ? null : GameCanvas.lookupText(id);
   }

   private static String replaceText(String str, String remove, String replace) {
      if (str == null) {
         return null;
      } else if (remove != null && replace != null) {
         StringBuffer buf = new StringBuffer(256);
         int start = 0;
         int end = 0;

         // Each match is replaced and the search resumes after it, so replacement text is never
         // scanned again. An empty remove string would match at the same index forever.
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
      // Digits are grouped from the magnitude and the sign is added afterwards, e.g. -1234567
      // gives "-1,234,567". Integer.MIN_VALUE stays negative under Math.abs, so its digits keep
      // their own '-'.
      String str = String.valueOf(Math.abs(value));
      int len = str.length();
      if (len > 3) {
         // (len - 1) / 3 commas are needed, e.g. 7 digits need 2.
         int commas = (len - 1) / 3;
         char[] res = new char[len + commas];
         int inserted = 0;

         // The loop fills from the right; every third digit from the end is preceded by a comma,
         // which shifts the later characters one place to the left.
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
      for(int i = 0; i < charBuffer.length; ++i) {
         if (c == charBuffer[i]) {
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
         // The last character has no successor, so it is never changed.
         if (i + 1 >= len) {
            break;
         }

         char chr2 = buf.charAt(i + 1);
         // A space followed by a separator character becomes '%', a marker for the font's line
         // wrapper.
         if (chr == ' ' && isSeparator(chr2)) {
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
      GameState actor = isWalkableActor() ? levelB : connection;
      scoreTable[2][0] = ((Actor) actor).health;
      // Health becomes a share of 500, e.g. 30 of 60 gives 250; maxHealth must not be 0.
      scoreTable[2][1] = 500 * ((Actor) actor).health / actor.maxHealth;
      // This divides elapsedTime in place, so a second call would divide it again.
      elapsedTime /= 1000L;
      scoreTable[3][0] = (int)elapsedTime;
      // Time bonus: under 140 s earns 1500, under 180 s earns 1000, and anything longer earns 500.
      if (elapsedTime >= 180L) {
         scoreTable[3][1] = 500;
      } else if (elapsedTime >= 140L) {
         scoreTable[3][1] = 1000;
      } else {
         scoreTable[3][1] = 1500;
      }

      scoreTable[4][0] = bonus;
      // Each bonus counted here costs 100 points.
      scoreTable[4][1] = -100 * bonus;

      // Row 5 is the total of rows 0 to 4 and is filled only in column 1; the table is rebuilt
      // first, so the sum starts at 0.
      for(int i = 0; i < scoreTable.length - 1; ++i) {
         scoreTable[5][1] += scoreTable[i][1];
      }

   }

   private static void handleNext() {
      if (isFlagSetAt(5) || isFlagSetAt(4) || Input.isReleased(Keys.CONFIRM)) {
         playSoundEvent(0, 22, false);
         // On the last stage, at the lowest difficulty and with a lower recorded phase, phase 26
         // runs before the next stage starts.
         if (isLastStage() && gamePhase < difficulty && difficulty == 1) {
            enterPhase(26);
            return;
         }

         if (GameState.pendingState != null) {
            GameState.pendingState = null;
         }

         startStage(lastSelection);
         return;
      }

      // Going back is offered only before the last stage.
      if (!isLastStage() && (isFlagSetAt(6) || Input.isReleased(Keys.BACK))) {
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
      drawIntro(graphics);
      GameCanvas.setViewport(0, 0, 400, 188);
      if (isLastStage()) {
         setHints(0, -1, false);
      } else {
         setHints(0, 2, false);
      }

      fonts[0].setStyle(2);
      fonts[0].drawString(graphics, getString(122), 200, 10, 17);
      // Each row is four thirds of the font height; the total row gets an extra half row of space
      // above it.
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
         // The total row shows only its points column; row 3 shows its value as minutes and
         // seconds, e.g. 125 gives 02:05.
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
      if (lastStage == maxItems - 1) {
         return true;
      } else {
         return false;
      }
   }

   private static void resetProgress() {
      counters[0] = 0;
      menuMode = 2;
      lastAction = 7;
      enterPhase(5);
   }

   private static void startStage(int stage) {
      // The stage is capped at the last valid index, maxItems - 1.
      lastSelection = Math.min(stage, maxItems - 1);
      lastAction = 18;
      menuMode = 1;
      ignoreInput = false;
      exitSpriteId = 0;
      enterPhase(isLastStage() ? 20 : 5);
   }

   private static void updateInfo(int mode) {
      if (mode == 0) {
         stopSound(0);
         // The highest difficulty reached is recorded and saved only when it goes up.
         if (gamePhase < difficulty) {
            gamePhase = difficulty;
            saveSettings();
         }

         currentText = getString(171);
         infoMetrics = wrapText(fonts[0], currentText, 380);
         setHints(4, -1, false);
         GameCanvas.resetFrame();
         Input.clear();
      }

      if (mode == 1) {
         if (isFlagSetAt(5) || isFlagSetAt(4) || Input.isPressed(Keys.CONFIRM)) {
            playSoundEvent(0, 22, false);
            startStage(lastSelection);
         }

         Input.endFrame();
      }

      if (mode == 2) {
         Graphics g = GameCanvas.screenGraphics;
         clearViewport();
         fonts[0].setStyle(2);
         fonts[0].drawLines(g, currentText, infoMetrics, 200, 94, 0, -1, 3, -1);
      }

   }

   private static void saveFlags() {
      flagBytes[0] = (byte)(flagM ? 1 : 0);
      flagBytes[1] = (byte)(flagL ? 1 : 0);
      flagBytes[2] = (byte)(cinematic ? 1 : 0);
      flagBytes[3] = (byte)(flagAB ? 1 : 0);
      flagBytes[4] = (byte)(flagAC ? 1 : 0);
      flagBytes[5] = (byte)(flagAD ? 1 : 0);
      flagBytes[6] = (byte)(flagAE ? 1 : 0);
      flagBytes[7] = (byte)(flagAF ? 1 : 0);
      flagBytes[8] = (byte)(flagAG ? 1 : 0);
      flagBytes[9] = (byte)(flagAH ? 1 : 0);
      flagBytes[10] = (byte)(flagAI ? 1 : 0);
      flagBytes[11] = 0;
      flagIndex = 0;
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
      sampleFrame = (frameStep += 1L) % 10L == 0L;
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
         currentText2 = fonts[0].breakText(getString(137), 380);
      }

      if (mode == 1 && (isFlagSetAt(5) || isFlagSetAt(4) || Input.isHeld(Keys.CONFIRM))) {
         counters[0] = 0;
         confirmPending = true;
         enterPhase(28);
      }

      if (mode == 2) {
         clearViewport();
         drawTextAt(0, 0, currentText2, 200, 94, 3);
      }

   }

   private static void drawBlinkingText(int y) {
      // Shown for 7 of every 15 frames, which makes the text blink.
      if (GameCanvas.frameCount % 15 > 7) {
         drawTextAt(0, 1, getString(19), 200, y, 17);
      }

   }

   private static void resetGame() {
      setMode(0);
      lastSelection = -1;
      startRun();
   }

   private static void startRun() {
      ignoreInput = false;
      introStage = 1;
      lastAction = 18;
      menuMode = 1;
      enterPhase(5);
   }

   private static void setMessage(int[] ids) {
      String first = getString(ids[0]);
      String second = getString(ids[1]);
      titleText = first;
      currentText = second;
      infoMetrics = wrapText(fonts[1], currentText, 380);
   }

   static int scaleByDifficulty(int value, boolean flag) {
      // The per-difficulty value is a percentage, e.g. 100 scaled by 80 gives 80; difficulty must
      // be a valid index into these tables.
      return value * (flag ? rowBuffer : colBuffer)[difficulty] / 100;
   }

   static int getDifficultyValue() {
      return lockBase[difficulty];
   }

   static int rollResult() {
      int roll = GameCanvas.randomInt(0, 100);
      int result = -1;
      int[] ranges = difficultyRanges[difficulty];
      // Bands are cumulative: a roll below ranges[0] gives 99, below ranges[1] gives 98, and
      // anything above both gives -1.
      if (roll < ranges[0]) {
         result = 99;
      } else if (roll < ranges[1]) {
         result = 98;
      }

      return result;
   }

   private static void openNextScreen() {
      playSoundEvent(0, 22, false);
      // Phase 27 is used only once loading has finished and the device is available; otherwise
      // phase 7.
      enterPhase(!hasLoaded || !Device.isAvailable() ? 7 : 27);
   }

   // Scrolls the current text upwards inside the clipped area
   private static void drawProgressBar(Graphics graphics) {
      if (currentText != null) {
         // The text is drawn from y 31 at the highest; firstLine and lastLine are the lines that
         // fit between 31 and 128.
         int top = GameCanvas.maxOf(31, progressValue);
         int firstLine = (top - progressValue) / progressStep;
         int lastLine = (128 - progressValue) / progressStep;
         int textY = top > 31 ? progressValue + progressStep : top + (progressStep - (31 - progressValue) % progressStep);
         GameCanvas.setClip(graphics, 0, 41, 400, 92);
         progressValue += progressSpeed;
         // Once the scroll has passed the last line, the text restarts from y 128.
         if (firstLine > infoMetrics[0]) {
            progressValue = 128;
         }

         fonts[1].setStyle(0);
         fonts[1].drawLines(graphics, currentText, infoMetrics, 200, textY, firstLine, lastLine - firstLine, 17, -1);
         GameCanvas.setClip(graphics, 0, 0, 400, 188);
      }
   }

}
