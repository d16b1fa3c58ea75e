import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements CommandHandler {

   public static boolean enabled = true;
   private static Image[] icons;
   public static Sprite2[] sprites;
   public static Sprite2[] fonts;
   public static Sprite2[] altSprites;
   public static Sprite activeMenu;
   private static Sprite cursor;
   private static int hudTimer2;
   private static int shakeTicks;
   private static int animB;
   private static int lastTimer;
   public static int state;
   static int[] anchorPos = new int[4];
   public static int saveSlot = -1;
   static boolean renderReady;
   public static int difficulty = 1;
   private static int gamePhase = 0;
   private static boolean dirty;
   private static String currentMessage;
   private static int messageTimer;
   private static int messageId;
   private static boolean bonusShown;
   private static boolean firstFrame;
   public static int animTick;
   private static boolean dirty2;
   private static boolean active;
   private static int[] menuItems;
   private static int itemIndex;
   private static int firstVisible;
   private static int itemCount;
   private static int visibleRows;
   private static Image newImage;
   private static int[][] buttonMap;
   private static int[] layoutD;
   static final int[] barBounds;
   private static int[] scratchVec;
   private static byte[] saveData;
   private static boolean inputLocked;
   private static boolean musicOn;
   private static Options loadedMap;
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
   static final boolean[] drawLayers;
   private static char[] charBuffer;

   private static void drawSelectionList(Graphics g, int mode) {
      // Shift binds looser than minus: this is (400 - width) / 4, a quarter of the spare width.
      // The left arrow is drawn there and the right one mirrored at 400 - xOff.
      int xOff = 400 - sprites[14].getFrameWidth(38) >> 2;
      int frameH = sprites[14].getFrameHeight(38);
      int frameW = sprites[14].getFrameWidth(33);
      // Paging arrows and their tap areas only exist when the list holds more items than fit in
      // the visible rows.
      if (visibleRows < itemCount) {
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

      int newX = -1;
      int newY = -1;
      // Centres the visible rows on y = 91 with a 50-pixel pitch; three rows start at 91 - 50 =
      // 41.
      int y = 91 - ((Math.min(itemCount, visibleRows) - 1) * 50 >> 1);

      for(int row = 0; row < Math.min(itemCount, visibleRows); ++row) {
         int slot;
         // The modulo makes the list wrap around, so scrolling past the last item starts again at
         // the first.
         if ((slot = (firstVisible + row) % itemCount) >= 0) {
            // The low 28 bits hold the string id; the sign bit marks a disabled entry, which is
            // drawn with the dimmed frame and never highlighted.
            String label = getString(menuItems[slot] & 268435455);
            fonts[0].setText(label.toUpperCase());
            int textW = Sprite2.getTextWidth();
            int textH = Sprite2.getTextHeight() + 3;
            // A disabled entry wins over the selection, so a disabled item at itemIndex still gets
            // the plain frame.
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
            int spacing = fonts[0].getLineSpacing();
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
                  fonts[0].setTextSpacing(spacing - 2);
               }
            }

            // Highlighted labels too wide for the row scroll inside a clip
            if (customCol && textW > 378) {
               setClip(11, 0, 378, 188);
               // hudTimer2 scales the overflow width (358 - textW), and the result is never
               // allowed below zero.
               int x = maxOf(0, scaleFrac(358 - textW, hudTimer2));
               fonts[0].drawText(g, label.toUpperCase(), x + 21, y, 6);
               // Restores the full-width clip before the following rows are drawn.
               setClip(0, 0, 400, 188);
               // The scroll offset shrinks at a rate tied to frameScale, so the speed does not
               // depend on the frame rate.
               hudTimer2 -= 40 * frameScale >> 10;
               // When the scrolled text has run far enough past the clip's right edge, the offset
               // resets to 30 and the scroll starts over.
               if (10 + hudTimer2 + textW + 30 < 378) {
                  hudTimer2 = 30;
               }
            } else {
               fonts[0].drawText(g, label.toUpperCase(), 200, y, 3);
            }

            // The spacing is put back because item 31 draws with tighter spacing and fonts[0] is
            // shared with every later label.
            fonts[0].setTextSpacing(spacing);
            if (Device.isHighlighted() && customCol) {
               if (textW <= 78) {
                  newX = (textW + 400 >> 1) + 7;
                  newY = y - 2;
               } else {
                  newX = maxOf(190, (textW + 400 >> 1) - 30);
                  newY = y;
               }
            }
         }

         y += 50;
      }

      // The badge is placed at the last highlighted custom item found, and the image is loaded
      // only once, the first time it is needed.
      if (newX != -1 || newY != -1) {
         if (newImage == null) {
            try {
               // If loading fails, newImage stays null and a load is tried again on the next
               // frame.
               newImage = Image.createImage("/new.png");
            } catch (Exception e) {
            }
         }

         Device.drawImage(g, newImage, newX - -83, newY, 6);
      }

   }

   private static void drawCompactList(Graphics g, int mode) {
      drawPanel(g, 0, 47, 400, 94, 0, -1811939328);
      if (visibleRows < itemCount) {
         int xOff = 400 - sprites[14].getFrameWidth(38) >> 2;
         // Reuses the arrow rectangles from the full list for width and height, so buttonMap must
         // have been filled by drawSelectionList first.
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

      // Same 50-pixel pitch as the full list, centred on 94: (n - 1) * 25 is half the span.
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

   public static boolean isReadyAfter(int type, long suspendTime) {
      // Both checks need the same amount of time since the last input; only the item test differs.
      if (type == getKeyMapping() && System.currentTimeMillis() - lastInputTime >= suspendTime) {
         return true;
      }
      if (isItemUnlocked(type) && System.currentTimeMillis() - lastInputTime >= suspendTime) {
         return true;
      }

      return false;
   }

   public static boolean isItemUnlocked(int key) {
      boolean res = false;
      switch(key) {
      case 0:
         if (isDirectionOpen(0)) {
            res = true;
         }
         break;
      case 1:
         // Diagonal items unlock through their own flag or through both neighbouring directions
         // being open.
         if (isFlagOn(9) || isDirectionOpen(0) && isDirectionOpen(3)) {
            res = true;
         }
         break;
      case 2:
         if (isDirectionOpen(3)) {
            res = true;
         }
         break;
      case 3:
         if (isFlagOn(15) || isDirectionOpen(1) && isDirectionOpen(3)) {
            res = true;
         }
         break;
      case 4:
         if (isDirectionOpen(1)) {
            res = true;
         }
         break;
      case 5:
         if (isFlagOn(13) || isDirectionOpen(1) && isDirectionOpen(2)) {
            res = true;
         }
         break;
      case 6:
         if (isDirectionOpen(2)) {
            res = true;
         }
         break;
      case 7:
         if (isFlagOn(7) || isDirectionOpen(0) && isDirectionOpen(2)) {
            res = true;
         }
      }

      return res;
   }

   private static int mapIndexToId(int dir) {
      switch(dir) {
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

   static int mapIdToAltId(int dir) {
      switch(dir) {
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
         // Ids with no alternate map to themselves, so the second flag test repeats the first.
         return dir;
      }
   }

   static boolean isDirectionOpen(int index) {
      int id = mapIndexToId(index);
      switch(index) {
      case 0:
         // A direction is open if the current key mapping matches it or if either its id flag or
         // its alternate id flag is set.
         return getKeyMapping() == 0 || isFlagOn(id) || isFlagOn(mapIdToAltId(id));
      case 1:
         return getKeyMapping() == 4 || isFlagOn(id) || isFlagOn(mapIdToAltId(id));
      case 2:
         return getKeyMapping() == 6 || isFlagOn(id) || isFlagOn(mapIdToAltId(id));
      case 3:
         return getKeyMapping() == 2 || isFlagOn(id) || isFlagOn(mapIdToAltId(id));
      default:
         return isFlagOn(id) || isFlagOn(mapIdToAltId(id));
      }
   }

   static boolean isFlagSet(int index) {
      // The parameter is reused to hold the mapped id, so the alternate lookup gets the id, not
      // the index.
      return isKeyDownFlag(index = mapIndexToId(index)) || isKeyDownFlag(mapIdToAltId(index));
   }

   // Octagonal approximation of the vector length
   public static int approxDistance(int dx, int dy) {
      dx = Math.abs(dx);
      dy = Math.abs(dy);
      int max = maxOf(dx, dy);
      // Combines the sum of both axes with shifted fractions of the larger one; for (3, 4) it
      // gives 7 - 2 - 1 + 0 = 4, close to the true length 5, with no square root or division.
      return dx + dy - (max >> 1) - (max >> 2) + (max >> 4);
   }

   public static boolean isWithinDistance(int x1, int y1, int x2, int y2, int r) {
      if (approxDistance(x1 - x2, y1 - y2) < r) {
         return true;
      } else {
         return false;
      }
   }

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
      // Vectors shorter than 4 are left unscaled, which also keeps the division away from a zero
      // length.
      if ((len = approxDistance(v[0], v[1])) < 4) {
         return;
      }

      // Each component becomes its share of the length in fixed point, so a unit vector ends up
      // near the fixed-point one that the dot product's shift by 8 expects.
      v[0] = toFixed(v[0]) / len;
      v[1] = toFixed(v[1]) / len;
   }

   private static int dotProduct(int[] a, int[] b) {
      // Each product is shifted right by 8, which assumes both vectors are in 8.8 fixed point;
      // larger inputs can overflow int before the shift.
      return (a[0] * b[0] >> 8) + (a[1] * b[1] >> 8);
   }

   public static boolean isAdjacentDirection(int direction, int baseDir) {
      // Adding 8 before the modulo keeps baseDir - 1 from going negative when baseDir is 0, so 0
      // counts as next to 7 and 1.
      if (direction != (baseDir + 8 + 1) % 8
              && direction != (baseDir + 8) % 8
              && direction != (baseDir + 8 - 1) % 8) {
         return false;
      } else {
         return true;
      }
   }

   public static int directionBetween(int x1, int y1, int x2, int y2) {
      return directionOfVector(new int[]{x1, y1}, new int[]{x2, y2});
   }

   public static int directionOfVector(int[] a, int[] b) {
      int[] delta;
      normalizePoint(delta = differencePoint(a, b));
      // Only four axes are tested; the other four directions come from a positive, negative or
      // opposite score along them.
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
      // When no axis is close enough, the signs of the scores on axes 2 and 4 pick the diagonal in
      // between.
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
      // Reached when a score is exactly zero, as for a zero-length delta; direction 2 is the
      // default then.
      return 2;
   }

   public static final int lengthOf(int[] v) {
      return approxDistance(v[0], v[1]);
   }

   public static final void scalePoint(int s, int[] v) {
      v[0] = s * v[0] >> 8;
      v[1] = s * v[1] >> 8;
   }

   public static final int directionFromVector(int[] v) {
      return directionOfVector(v, Motion.fallbackVector);
   }

   public static boolean canFitWithin(int n, int size) {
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
      return randomRange(minimum, maximum + 1);
   }

   // Swept box test; returns the entry time in 8.8 fixed point, or -1 when there is no hit
   public static int sweepIntersectTime(int[] moving, int[] target, int[] velocity) {
      // Entry and exit times are fractions of one step in 16.16 fixed point, so the window starts
      // as [0, 1] of the move and each axis can only narrow it.
      long entry = 0 << 16;
      long exit = 1 << 16;
      if (velocity[0] == 0) {
         if (moving[0] >= target[2] || moving[2] <= target[0]) {
            return -1;
         }
      } else {
         // The moving box is pulled back by 256 along the direction of travel before the times are
         // taken, so a box already touching the target still reports an entry at or after zero.
         long xEntry = ((long) (moving[0] - (velocity[0] > 0 ? 256 : -256) - target[2]) << 16) / velocity[0];
         long xExit = ((long) (moving[2] - (velocity[0] > 0 ? 256 : -256) - target[0]) << 16) / velocity[0];
         // A negative velocity makes the far face reach first, so the pair is swapped to keep
         // entry at or below exit.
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

         // Once the latest entry passes the earliest exit, the per-axis overlap windows never
         // coincide and there is no hit within this step.
         if (entry > exit) {
            return -1;
         }
      }

      // With no motion on an axis the boxes must already overlap on it, otherwise they can never
      // meet.
      if (velocity[1] == 0) {
         if (moving[1] >= target[3] || moving[3] <= target[1]) {
            return -1;
         }
      } else {
         long yEntry = ((long) (moving[1] - (velocity[1] > 0 ? 256 : -256) - target[3]) << 16) / velocity[1];
         long yExit = ((long) (moving[3] - (velocity[1] > 0 ? 256 : -256) - target[1]) << 16) / velocity[1];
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

      // Drops 8 of the 16 fraction bits, so a hit halfway through the step returns 128.
      return (int) (entry >> 8);
   }

   public static boolean segmentHitsRect(int[] rect, int x1, int y1, int x2, int y2) {
      // Works on a copy because the corners are shifted in place to be relative to (x1, y1), which
      // must not change the caller's rect.
      int[] rect1 = new int[]{rect[0], rect[1], rect[2], rect[3]};
      // A quick reject for when both endpoints lie beyond the same edge, done before the sign
      // tests.
      if (x1 < rect1[0] && x2 < rect1[0] || x1 > rect1[2] && x2 > rect1[2]
              || y1 < rect1[1] && y2 < rect1[1] || y1 > rect1[3] && y2 > rect1[3]) {
         return false;
      }
      rect1[0] -= x1;
      rect1[1] -= y1;
      rect1[2] -= x1;
      rect1[3] -= y1;
      int dx = x2 - x1;
      int dy = y2 - y1;
      // The segment misses when all four corners lie on the same side of its line
      int d1 = dx * -rect1[1] + dy * rect1[0];
      int d2 = dx * -rect1[3] + dy * rect1[0];
      int d3 = dx * -rect1[1] + dy * rect1[2];
      int d4 = dx * -rect1[3] + dy * rect1[2];
      if (d1 < 0 && d2 < 0 && d3 < 0 && d4 < 0 || d1 > 0 && d2 > 0 && d3 > 0 && d4 > 0) {
         return false;
      }
      return true;
   }

   static boolean pointInRect(int x, int y, int[] rect) {
      // Both edges count as inside, so rect[2] and rect[3] are inclusive maximum coordinates, not
      // widths.
      if (x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3]) {
         return true;
      } else {
         return false;
      }
   }

   static Sprite2 resolveSprite(int id, int type) {
      Sprite2 sprite = null;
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
      // Writes little-endian: low byte first, then the high byte at offset + 1.
      buffer[offset++] = (byte)value;
      buffer[offset] = (byte)(value >> 8);
   }

   private static byte readByte(byte[] buffer, int offset) {
      return buffer[offset];
   }

   private static short readShort(byte[] buffer, int offset) {
      // Each byte is masked to 0 to 255 before combining so that sign extension does not corrupt
      // the high byte.
      return (short)(buffer[offset++] & 255 | (buffer[offset] & 255) << 8);
   }

   static int[] vectorBetween(int x1, int y1, int x2, int y2, boolean flag) {
      // Always returns the shared scratchVec, so a second call overwrites the first result; copy
      // it to keep it.
      scratchVec[0] = x2 - x1;
      scratchVec[1] = y2 - y1;
      return scratchVec;
   }

   static boolean isKeyHeld(int key) {
      if (key == 0 && GameCanvas.getHeldKey() != -1 || key > 0 && isKeyDownFlag(key)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the shared barBounds array, which the next call overwrites.
    */
   private static int[] adjustAnchor(int x, int y, int w, int h, int anchor, boolean flip) {
      if (flip) {
         w = -w;
         h = -h;
      }

      barBounds[0] = x;
      barBounds[1] = y;
      // Right (8) and bottom (32) anchors shift by the full size, centre flags (1, 2) by half.
      // Flip negates the sizes, so the shift goes the other way.
      if ((anchor & 8) != 0) {
         barBounds[0] -= w;
      } else if ((anchor & 1) != 0) {
         barBounds[0] -= w >> 1;
      }

      if ((anchor & 32) != 0) {
         barBounds[1] -= h;
      } else if ((anchor & 2) != 0) {
         barBounds[1] -= h >> 1;
      }

      return barBounds;
   }

   private static void setMessage(String message) {
      currentMessage = message;
      storeText(message);
   }

   private static void clearMessage() {
      currentMessage = null;
      clearStore();
   }

   static void showStatus(int id) {
      messageTimer = 30;
      messageId = id;
   }

   private static void setSoundOn(boolean on) {
      // drawLayers is indexed by saveSlot, which is -1 after a reset, so this needs a valid slot
      // first.
      if (!drawLayers[saveSlot]) {
         return;
      }

      renderReady = on;
   }

   private static byte readSaveByte(int offset) {
      loadedMap.position = offset;
      return loadedMap.data[loadedMap.position++];
   }

   private static void writeSaveByte(int offset, byte value) {
      loadedMap.position = offset;
      loadedMap.data[loadedMap.position++] = value;
   }

   private static void saveSettings() {
      if (saveData == null) {
         // The settings record is 15 bytes; a stored record of any other length is thrown away on
         // load and the defaults are used instead.
         saveData = new byte[15];
      }

      loadedMap = new Options(saveData);
      writeSaveByte(1, (byte)(musicOn ? 1 : 0));
      writeSaveByte(6, (byte)difficulty);
      writeSaveByte(7, (byte)gamePhase);
      writeSaveByte(13, (byte)saveSlot);
      writeSaveByte(14, (byte)(inputLocked ? 1 : 0));

      try {
         // Failed saves are ignored, so settings only last for this session.
         saveRecord("JurassicPark", saveData);
      } catch (Exception e) {
      }

   }

   private static void loadSettings() {
      try {
         saveData = loadRecord("JurassicPark");
      } catch (Exception e) {
         saveData = null;
      }

      // Loaded bytes are signed, so a stored slot of -1 comes back as -1.
      if (saveData != null && saveData.length == 15) {
         loadedMap = new Options(saveData);
         musicOn = readSaveByte(1) > 0;
         difficulty = readSaveByte(6);
         gamePhase = readSaveByte(7);
         saveSlot = readSaveByte(13);
         inputLocked = readSaveByte(14) > 0;
      } else {
         saveData = new byte[15];
         resetSettings(true);
      }
   }

   private static void resetSettings(boolean flag) {
      boolean param = flag;
      saveData[2] = 1;
      saveData[3] = 1;

      if (param) {
         saveData[6] = 1;
         difficulty = 1;
         saveData[7] = 0;
         gamePhase = 0;
      }

      // Writes -1 straight into the buffer to match the saveSlot reset; saveSettings then writes
      // the same bytes again and stores the record.
      saveData[13] = -1;
      saveSlot = -1;
      saveData[8] = 1;
      inputLocked = false;
      saveSettings();
   }

   public static void drawLabel(int font, int color, String text, int x, int y, int anchor) {
      fonts[font].setTextColor(color);
      fonts[font].drawText(screenGraphics, text, x, y, anchor);
   }

   public static void startShake(int strength, int duration) {
      // A new shake is ignored while one is still running; forceShake replaces it.
      if (shakeTicks <= 0) {
         shakeTicks = duration;
         animB = strength;
         lastTimer = randomRange(0, 4);
      }
   }

   public static void forceShake(int strength, int duration) {
      shakeTicks = duration;
      animB = strength;
      lastTimer = randomRange(0, 4);
      if (animB > 1 && !Motion.quiet) {
         Vibration.vibrate(Vibration.patterns.length - 1);
      }
   }

   private static void activateSlot(int slot, boolean flag) {
      // Resetting first releases any actor left over from an earlier use of this slot.
      resetSlot(slot);
      slotActive[slot] = true;
      entryTargets[slot] = -1;
      entryPosX[slot] = -1;
      // Width is filled from the start of the next entry, so entryStarts needs one more element
      // than there are slots.
      entryWidths[slot] = entryStarts[slot + 1];
      entryHeights[slot] = 0;
      entryExtra[slot] = 0;
      // The first two bytes of each entry are skipped; type-specific data follows.
      int pos = entryStarts[slot] + 2;
      switch (entryTypes[slot]) {
         case 2:
            {
               // Little-endian id of the actor bound to this slot
               short actorId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
               pos += 2;
               Actor actor;
               if ((actor = Actor.byId(actorId)) != null) {
                  actors[slot] = actor;
                  actor.setMode(3);
                  // Events 22 and 23 go in pairs: 22 is sent here on bind, and resetSlot sends 23
                  // before dropping the actor.
                  actor.handleEvent(22, -1, -1);
               }
               break;
            }
         case 3:
            pos += 2;
            break;
         default:
            break;
      }
      // Skips two more header bytes; entryPosY then holds the offset where the entry body starts,
      // not a screen position.
      pos += 2;
      entryPosY[slot] = pos;
      if (flag) {
         slotFlags[slot] |= 2;
         return;
      }
      slotFlags[slot] &= ~2;
   }

   private static void resetSlot(int slot) {
      slotActive[slot] = false;
      Actor actor;
      if ((actor = actors[slot]) != null) {
         actor.handleEvent(23, -1, -1);
      }
      actors[slot] = null;
      entryBackScripts[slot] = null;
   }

   private static void resetAllSlots() {
      // The level is closed before the slots are cleared whenever state is 2.
      if (state == 2) {
         closeLevel();
      }
      for (int i = 0; i < slotCount; i++) {
         resetSlot(i);
      }
   }
}
