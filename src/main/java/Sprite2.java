/*
 * Parses a line-based text description into modules, frames, animations, palettes and font
 * settings, then draws frames and text with MIDP Graphics. The constructor resolves everything up
 * front: it clips modules to the loaded image and gives each frame a bounding box, so drawing only
 * looks values up. Frame drawing runs from drawFrame to drawModule, which either copies an image
 * region or fills a rectangle with the palette colour. Text is laid out as tables of line offsets,
 * built by splitLines or wrapLines and consumed by drawWrapped. The static measure results and
 * cache pools are shared by every instance, and init must run before any pool is sized.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite sheet: modules (rectangles of the sheet image, or plain rectangles filled with the
// palette colour when there is no image), frames made of module parts, animations, palettes, and
// for font sheets the text metrics. Built from the text entry format described in the pack notes.
public class Sprite2 {
   // MIDP anchors, applied by the font itself.
   private static final int HCENTER = 1;
   private static final int VCENTER = 2;
   private static final int RIGHT = 8;
   private static final int BOTTOM = 32;

   // Module cache pools: [pool][slot], entry = (palette << 10) | module, -1 = empty.
   static short[][] cacheEntries;
   static Sprite2[][] cacheOwners;
   /**
    * Per pool, the slot the next new record overwrites; it advances round-robin, so the oldest
    * record goes first.
    */
   private static int[] cacheNext;

   // Results of the last measure, draw or wrap.
   static int measuredWidth;
   static int measuredHeight;
   /**
    * Holds the table from the last wrapLines; its 250 entries match the minimum size wrapLines
    * gives every table.
    */
   static short[] lineInfo = new short[250];
   static int lineHeight;

   private int id;
   private Image image;
   private int[] modX, modY, modW, modH;
   private int moduleCount;
   // frameParts[f] = {module, dx, dy, flip, ...}; frameBox[f] = {left, top, right, bottom}.
   private int[][] frameParts;
   private int[][] frameBox;
   // animSteps[a] = {frame, ms, frame, ms, ...}
   int[][] animSteps;
   /**
    * A palette line with values replaces this array whole; entry 0 is the colour getColor falls
    * back to for any out-of-range index.
    */
   private int[] palettes = {0x808080};
   private int palette;
   private int pool;

   private boolean isFont;
   private int fontHeight;
   private int charSpacing;
   private int leading;
   private int paragraphGap;
   private int spaceWidth;
   private short[] charMap;
   private Font sysFont;

   Sprite2(byte[] data, int id) {
      this.id = id;
      String text;
      try {
         // Falls back to the platform default encoding if UTF-8 is unsupported.
         text = new String(data, "UTF-8");
      } catch (Exception e) {
         text = new String(data);
      }
      Vector mods = new Vector();
      Vector frames = new Vector();
      Vector anims = new Vector();
      int imageEntry = -1;
      int len = text.length();
      int start = 0;
      while (start < len) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = len;
         }
         String line = text.substring(start, end);
         start = end + 1;
         // Everything from '#' on is a comment, so "module 0 0 8 8 # head" keeps "module 0 0 8 8".
         int hash = line.indexOf('#');
         if (hash >= 0) {
            line = line.substring(0, hash);
         }
         // A leading "*N " prefix repeats the line N times, so "*3 module 0 0 8 8" adds three
         // identical modules.
         int[] repeat = {1};
         line = stripRepeat(line.trim(), repeat);
         Vector tokens = tokenize(line);
         if (tokens.size() == 0) {
            continue;
         }
         String key = (String) tokens.elementAt(0);
         int[] v = new int[tokens.size() - 1];
         for (int i = 0; i < v.length; i++) {
            // Values that fail to parse become 0 rather than aborting the load.
            v[i] = parseInt((String) tokens.elementAt(i + 1));
         }
         // Unknown keys are ignored, and a repeat count of 0 parses the line but adds nothing.
         for (int r = 0; r < repeat[0]; r++) {
            if (key.equals("image")) {
               if (v.length > 0) {
                  imageEntry = v[0];
               }
            } else if (key.equals("module")) {
               int[] m = new int[4];
               // Missing values stay 0 and extras beyond four are dropped, so "module 5 6" gives
               // {5, 6, 0, 0}.
               System.arraycopy(v, 0, m, 0, Math.min(4, v.length));
               mods.addElement(m);
            } else if (key.equals("frame")) {
               // Parts come in groups of four (module, dx, dy, flip); a trailing incomplete group
               // is dropped, so 7 values keep 4.
               int[] parts = new int[v.length / 4 * 4];
               System.arraycopy(v, 0, parts, 0, parts.length);
               frames.addElement(parts);
            } else if (key.equals("anim")) {
               // Values pair as frame and duration; an odd last value is dropped.
               int[] steps = new int[v.length / 2 * 2];
               System.arraycopy(v, 0, steps, 0, steps.length);
               for (int i = 1; i < steps.length; i += 2) {
                  // A zero duration would make an animation player spin forever.
                  if (steps[i] < 1) {
                     steps[i] = 1;
                  }
               }
               anims.addElement(steps);
            } else if (key.equals("palette")) {
               if (v.length > 0) {
                  // A later palette line replaces an earlier one rather than appending to it.
                  palettes = v;
               }
            } else if (key.equals("font")) {
               // A font line makes this sheet a font; omitted values default to 0, and font()
               // later fills a fontHeight of 0 from the system font.
               isFont = true;
               fontHeight = v.length > 0 ? v[0] : 0;
               charSpacing = v.length > 1 ? v[1] : 0;
               leading = v.length > 2 ? v[2] : 0;
               paragraphGap = v.length > 3 ? v[3] : 0;
               spaceWidth = v.length > 4 ? v[4] : 0;
            }
         }
      }
      if (imageEntry >= 0) {
         // If the image is missing or fails to decode, image stays null and every module is drawn
         // as a filled rectangle.
         byte[] png = GameCanvas.readResource(imageEntry);
         if (png != null) {
            try {
               image = Image.createImage(png, 0, png.length);
            } catch (Exception e) {
               image = null;
            }
         }
      }
      moduleCount = mods.size();
      modX = new int[moduleCount];
      modY = new int[moduleCount];
      modW = new int[moduleCount];
      modH = new int[moduleCount];
      for (int i = 0; i < moduleCount; i++) {
         int[] m = (int[]) mods.elementAt(i);
         int x = m[0], y = m[1], w = m[2], h = m[3];
         if (image != null) {
            // Keep image modules inside the image, so drawRegion never throws.
            x = Math.max(0, Math.min(x, image.getWidth()));
            y = Math.max(0, Math.min(y, image.getHeight()));
            w = Math.min(w, image.getWidth() - x);
            h = Math.min(h, image.getHeight() - y);
         }
         modX[i] = x;
         modY[i] = y;
         // Negative sizes become 0 here, whether or not there is an image.
         modW[i] = Math.max(0, w);
         modH[i] = Math.max(0, h);
      }
      frameParts = new int[frames.size()][];
      frameBox = new int[frames.size()][];
      for (int f = 0; f < frameParts.length; f++) {
         int[] parts = (int[]) frames.elementAt(f);
         frameParts[f] = parts;
         int[] box = new int[4];
         boolean any = false;
         // Parts naming a module that doesn't exist add nothing to the box, and a frame with no
         // valid part keeps {0, 0, 0, 0}. An 8x8 module at (-4, -4) with a 4x4 one at (4, 0) gives
         // {-4, -4, 8, 4}.
         for (int p = 0; p < parts.length; p += 4) {
            int m = parts[p];
            if (m < 0 || m >= moduleCount) {
               continue;
            }
            int x0 = parts[p + 1], y0 = parts[p + 2];
            int x1 = x0 + modW[m], y1 = y0 + modH[m];
            if (!any) {
               box[0] = x0; box[1] = y0; box[2] = x1; box[3] = y1;
               any = true;
            } else {
               box[0] = Math.min(box[0], x0);
               box[1] = Math.min(box[1], y0);
               box[2] = Math.max(box[2], x1);
               box[3] = Math.max(box[3], y1);
            }
         }
         frameBox[f] = box;
      }
      animSteps = new int[anims.size()][];
      anims.copyInto(animSteps);
   }

   private static String stripRepeat(String line, int[] repeat) {
      // A lone "*" is left as it is, "*2" with nothing after it empties the line, and a negative
      // count becomes 0.
      if (line.length() > 1 && line.charAt(0) == '*') {
         int sp = line.indexOf(' ');
         if (sp < 0) {
            return "";
         }
         repeat[0] = Math.max(0, parseInt(line.substring(1, sp)));
         return line.substring(sp + 1).trim();
      }
      return line;
   }

   private static Vector tokenize(String line) {
      Vector out = new Vector();
      int n = line.length();
      int i = 0;
      while (i < n) {
         // Any character at or below space, including tabs and '\r', separates tokens.
         while (i < n && line.charAt(i) <= ' ') {
            i++;
         }
         int s = i;
         while (i < n && line.charAt(i) > ' ') {
            i++;
         }
         if (i > s) {
            out.addElement(line.substring(s, i));
         }
      }
      return out;
   }

   private static int parseInt(String s) {
      // Accepts decimal and 0x hex with an optional leading minus, so "-0x10" gives -16. Hex goes
      // through long, so "0xFFFFFFFF" casts to -1 instead of failing; any other bad text gives 0.
      boolean neg = s.startsWith("-");
      if (neg) {
         s = s.substring(1);
      }
      int v;
      try {
         if (s.startsWith("0x") || s.startsWith("0X")) {
            v = (int) Long.parseLong(s.substring(2), 16);
         } else {
            v = Integer.parseInt(s);
         }
      } catch (NumberFormatException e) {
         v = 0;
      }
      return neg ? -v : v;
   }

   int getId() {
      return id;
   }

   // ---- module cache pools ----

   static void init(int poolCount) {
      // Every pool starts with zero capacity, so loadModule records nothing until setCacheLimit
      // sizes it.
      cacheEntries = new short[poolCount][0];
      cacheOwners = new Sprite2[poolCount][0];
      cacheNext = new int[poolCount];
   }

   static void setSrcPos(int pool, int capacity) {
      setCacheLimit(pool, capacity);
   }

   static void setCacheLimit(int pool, int capacity) {
      // Resizing keeps the first records that still fit and fills the new slots with -1; a
      // negative capacity counts as 0.
      short[] entries = new short[Math.max(0, capacity)];
      Sprite2[] owners = new Sprite2[entries.length];
      for (int i = 0; i < entries.length; i++) {
         entries[i] = -1;
      }
      short[] old = cacheEntries[pool];
      int keep = Math.min(old.length, entries.length);
      System.arraycopy(old, 0, entries, 0, keep);
      System.arraycopy(cacheOwners[pool], 0, owners, 0, keep);
      cacheEntries[pool] = entries;
      cacheOwners[pool] = owners;
      // Growing a pool from 2 to 4 slots sets the next slot to 2, the first new one; shrinking it
      // from 4 to 2 wraps the next slot to 0.
      cacheNext[pool] = keep % Math.max(1, entries.length);
   }

   static void flushCache(int pool) {
      // Clears the pool's records and owners but keeps its capacity.
      short[] entries = cacheEntries[pool];
      for (int i = 0; i < entries.length; i++) {
         entries[i] = -1;
         cacheOwners[pool][i] = null;
      }
      cacheNext[pool] = 0;
   }

   // Chooses the cache pool this sheet's modules are recorded in.
   void setPool(int pool) {
      this.pool = pool;
   }

   // Records module m in palette p in this sheet's pool (modules are drawn straight from the
   // sheet, so the record is all the cache keeps). The oldest record is replaced when full.
   void loadModule(int p, int m) {
      // Returns without effect before init, for an out-of-range pool, or for a module index this
      // sheet doesn't have.
      if (cacheEntries == null || pool < 0 || pool >= cacheEntries.length || m < 0 || m >= moduleCount) {
         return;
      }
      short[] entries = cacheEntries[pool];
      Sprite2[] owners = cacheOwners[pool];
      if (entries.length == 0) {
         return;
      }
      // The key packs the low 5 bits of p and the low 10 bits of m, so p 2 with m 5 gives 2053.
      // The owners array keeps equal keys from different sheets apart.
      short key = (short) (((p & 31) << 10) | (m & 1023));
      // A pair that is already recorded returns without moving the round-robin slot.
      for (int i = 0; i < entries.length; i++) {
         if (owners[i] == this && entries[i] == key) {
            return;
         }
      }
      int slot = cacheNext[pool];
      entries[slot] = key;
      owners[slot] = this;
      cacheNext[pool] = (slot + 1) % entries.length;
   }

   // ---- frames, modules and tiles ----

   private static int transform(int flip) {
      // drawRegion transforms: 0 none, 2 mirror x, 1 mirror y, 3 rotate 180.
      switch (flip & 3) {
         case 1: return 2;
         case 2: return 1;
         case 3: return 3;
         default: return 0;
      }
   }

   private void drawModule(Graphics g, int m, int x, int y, int flip) {
      if (m < 0 || m >= moduleCount || modW[m] <= 0 || modH[m] <= 0) {
         return;
      }
      if (image != null) {
         // The call passes the module's top-left whatever the flip, because drawRegion with a
         // TOP|LEFT anchor places the transformed region's top-left at (x, y).
         g.drawRegion(image, modX[m], modY[m], modW[m], modH[m], transform(flip), x, y, Graphics.TOP | Graphics.LEFT);
      } else {
         // Without an image the sheet's current palette colour is used, and the caller's colour is
         // restored afterwards.
         int old = g.getColor();
         g.setColor(getColor(palette));
         g.fillRect(x, y, modW[m], modH[m]);
         g.setColor(old);
      }
   }

   void drawFrame(Graphics g, int frame, int x, int y, int flags) {
      if (frame < 0 || frame >= frameParts.length) {
         return;
      }
      int[] parts = frameParts[frame];
      for (int p = 0; p < parts.length; p += 4) {
         int m = parts[p];
         if (m < 0 || m >= moduleCount) {
            continue;
         }
         int dx = parts[p + 1];
         int dy = parts[p + 2];
         // Mirroring moves the part's far edge onto the mirrored offset: dx 2 with width 8 spans
         // 2..10, and flipped it becomes -10 and spans -10..-2.
         if ((flags & 1) != 0) {
            dx = -(dx + modW[m]);
         }
         if ((flags & 2) != 0) {
            dy = -(dy + modH[m]);
         }
         // The part's own flip is XORed with the frame flags, so a mirrored part drawn in a
         // mirrored frame ends up unmirrored.
         drawModule(g, m, x + dx, y + dy, parts[p + 3] ^ flags);
      }
   }

   void paintFrame(Graphics g, int frame, int x, int y, int flags) {
      drawFrame(g, frame, x, y, flags);
   }

   void paint(Graphics g, int frame, int x, int y, int flags) {
      drawFrame(g, frame, x, y, flags);
   }

   // The two extra values are a pixel offset added to the position.
   void drawFrameOffset(Graphics g, int frame, int x, int y, int flags, int offX, int offY) {
      drawFrame(g, frame, x + offX, y + offY, flags);
   }

   // Draws step `step` of animation `anim`.
   void drawAnimStep(Graphics g, int anim, int step, int x, int y, int flags) {
      // Steps are stored as frame, duration pairs, so step k's frame sits at index 2k; an
      // out-of-range animation or step draws nothing.
      if (anim < 0 || anim >= animSteps.length || step < 0 || step * 2 >= animSteps[anim].length) {
         return;
      }
      drawFrame(g, animSteps[anim][step * 2], x, y, flags);
   }

   void drawTile(Graphics g, int tile, int x, int y, int flags) {
      // A tile is a module index drawn directly, with the flags used as its flip.
      drawModule(g, tile, x, y, flags);
   }

   // Width and height of the frame's box; never 0, so loops stepping by it always advance.
   int getFrameWidth(int frame) {
      if (frame < 0 || frame >= frameBox.length) {
         return 1;
      }
      return Math.max(1, frameBox[frame][2] - frameBox[frame][0]);
   }

   int getFrameHeight(int frame) {
      if (frame < 0 || frame >= frameBox.length) {
         return 1;
      }
      return Math.max(1, frameBox[frame][3] - frameBox[frame][1]);
   }

   // out = {left, top, right, bottom} of the frame drawn at (x, y) with the flip flags.
   void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
      int l = 0, t = 0, r = 0, b = 0;
      if (frame >= 0 && frame < frameBox.length) {
         int[] box = frameBox[frame];
         l = box[0]; t = box[1]; r = box[2]; b = box[3];
      }
      // Mirroring swaps and negates the edges, so the box {-4, -4, 8, 4} mirrored in x gets left
      // -8 and right 4.
      if ((flags & 1) != 0) {
         int tmp = l;
         l = -r;
         r = -tmp;
      }
      if ((flags & 2) != 0) {
         int tmp = t;
         t = -b;
         b = -tmp;
      }
      out[0] = x + l;
      out[1] = y + t;
      out[2] = x + r;
      out[3] = y + b;
   }

   void measure(int[] out, int frame, int x, int y, int flags) {
      getFrameBounds(out, frame, x, y, flags);
   }

   // out = {x, y, w, h} of part `part` of the frame, relative to the frame origin.
   void getPartRect(int frame, int part, int[] out, int flags) {
      // Cleared first, so an invalid frame or part index leaves a zero rectangle; a part whose
      // module is unknown keeps its offset but has zero size.
      out[0] = out[1] = out[2] = out[3] = 0;
      if (frame < 0 || frame >= frameParts.length || part < 0 || part * 4 >= frameParts[frame].length) {
         return;
      }
      int[] parts = frameParts[frame];
      int m = parts[part * 4];
      int w = m >= 0 && m < moduleCount ? modW[m] : 0;
      int h = m >= 0 && m < moduleCount ? modH[m] : 0;
      int dx = parts[part * 4 + 1];
      int dy = parts[part * 4 + 2];
      // Flipped offsets follow drawFrame's rule, so the rectangle matches where the part is drawn.
      out[0] = (flags & 1) != 0 ? -(dx + w) : dx;
      out[1] = (flags & 2) != 0 ? -(dy + h) : dy;
      out[2] = w;
      out[3] = h;
   }

   // ---- palettes ----

   private int getColor(int p) {
      if (p < 0 || p >= palettes.length) {
         p = 0;
      }
      return palettes[p];
   }

   /**
    * setPalette, setTextColor and setStyle all set the same index, which is used for both module
    * fills and text colour.
    */
   void setPalette(int p) {
      palette = p;
   }

   void setTextColor(int p) {
      palette = p;
   }

   void setStyle(int p) {
      palette = p;
   }

   // ---- font metrics ----

   // The shared character table from pack /3 entry 3 (kept; glyphs come from the system font).
   void setMetrics(short[] table) {
      charMap = table;
   }

   private Font font() {
      if (sysFont == null) {
         // Picks the largest proportional system font no taller than fontHeight, and keeps small
         // if even that is taller. With fontHeight 0 it takes large and sets fontHeight to its
         // height, and the choice is cached after the first call.
         int[] sizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
         for (int i = 0; i < sizes.length; i++) {
            sysFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizes[i]);
            if (fontHeight <= 0 || sysFont.getHeight() <= fontHeight) {
               break;
            }
         }
         if (fontHeight <= 0) {
            fontHeight = sysFont.getHeight();
         }
      }
      return sysFont;
   }

   int getHeight() {
      // Calls font() first so that a zero fontHeight is filled in before it is returned.
      font();
      return fontHeight;
   }

   int getLeading() {
      return leading;
   }

   int getSpacing() {
      return leading;
   }

   int getLineHeight() {
      return getHeight() + leading;
   }

   int getCharSpacing() {
      return charSpacing;
   }

   void setTextSpacing(int px) {
      charSpacing = px;
   }

   int getParagraphGap() {
      return paragraphGap;
   }

   /**
    * These static getters all read the results of the most recent measure, draw or wrap on any
    * sheet.
    */
   static int getCapacity() {
      return measuredWidth;
   }

   static int getTextWidth() {
      return measuredWidth;
   }

   static int getTextHeight() {
      return measuredHeight;
   }

   static int getMeasuredWidth() {
      return measuredWidth;
   }

   static int getMeasuredHeight() {
      return measuredHeight;
   }

   // ---- text layout ----

   // Width of t[from, to); t has '%' already turned into spaces.
   private int width(String t, int from, int to) {
      int n = to - from;
      if (n <= 0) {
         return 0;
      }
      Font f = font();
      int w = 0;
      // With a fixed space width each space counts as spaceWidth instead of its font width: "ab c"
      // measures width("ab") + spaceWidth + width("c"), plus charSpacing for each of the 3 gaps
      // between its 4 characters.
      if (spaceWidth > 0) {
         int s = from;
         for (int i = from; i <= to; i++) {
            if (i == to || t.charAt(i) == ' ') {
               w += f.substringWidth(t, s, i - s);
               if (i < to) {
                  w += spaceWidth;
               }
               s = i + 1;
            }
         }
      } else {
         w = f.substringWidth(t, from, n);
      }
      return w + charSpacing * (n - 1);
   }

   private int blockHeight(int lines) {
      // Lines are fontHeight tall with leading only between them, so 3 lines of 12 with leading 2
      // give 40.
      return lines <= 0 ? 0 : lines * getHeight() + (lines - 1) * leading;
   }

   // Draws t[from, min(to, limit)) with its top-left at (x, y).
   private void drawRun(Graphics g, String t, int from, int to, int limit, int x, int y) {
      int end = Math.min(to, limit);
      if (end <= from) {
         return;
      }
      Font f = font();
      // The system font is centred in the nominal font height, so fontHeight 14 with a 10-pixel
      // font draws 2 pixels lower.
      int top = y + (fontHeight - f.getHeight()) / 2;
      // Without spacing adjustments the whole run goes out in one drawSubstring call; otherwise
      // each character is placed one by one.
      if (charSpacing == 0 && spaceWidth <= 0) {
         g.drawSubstring(t, from, end - from, x, top, Graphics.TOP | Graphics.LEFT);
         return;
      }
      for (int i = from; i < end; i++) {
         char c = t.charAt(i);
         if (c == ' ' && spaceWidth > 0) {
            x += spaceWidth + charSpacing;
         } else {
            g.drawChar(c, x, top, Graphics.TOP | Graphics.LEFT);
            x += f.charWidth(c) + charSpacing;
         }
      }
   }

   private void beginDraw(Graphics g) {
      g.setFont(font());
      g.setColor(getColor(palette));
      // lineHeight is static, so the value set here is shared by every sheet.
      lineHeight = getHeight() + leading;
   }

   private int alignX(int x, int w, int anchor) {
      // RIGHT wins over HCENTER when both are set, and any other anchor is left-aligned; alignY
      // ranks BOTTOM over VCENTER the same way.
      if ((anchor & RIGHT) != 0) {
         return x - w;
      }
      if ((anchor & HCENTER) != 0) {
         return x - w / 2;
      }
      return x;
   }

   private int alignY(int y, int h, int anchor) {
      if ((anchor & BOTTOM) != 0) {
         return y - h;
      }
      if ((anchor & VCENTER) != 0) {
         return y - h / 2;
      }
      return y;
   }

   // Splits at '\n' only: {count, start0, end0, ...}.
   private static short[] splitLines(String s) {
      // "a\nb" gives {2, 0, 1, 2, 3}, an empty string gives one empty line {1, 0, 0}, and a
      // trailing '\n' adds an empty last line.
      int count = 1;
      for (int i = 0; i < s.length(); i++) {
         if (s.charAt(i) == '\n') {
            count++;
         }
      }
      short[] lines = new short[1 + count * 2];
      lines[0] = (short) count;
      int start = 0;
      int k = 1;
      for (int i = 0; i <= s.length(); i++) {
         if (i == s.length() || s.charAt(i) == '\n') {
            lines[k++] = (short) start;
            lines[k++] = (short) i;
            start = i + 1;
         }
      }
      return lines;
   }

   void measure(String s) {
      // '%' is measured as a space; the replacement keeps every offset the same, so the line table
      // still applies.
      String t = s.replace('%', ' ');
      short[] lines = splitLines(t);
      int w = 0;
      for (int i = 0; i < lines[0]; i++) {
         w = Math.max(w, width(t, lines[1 + i * 2], lines[2 + i * 2]));
      }
      measuredWidth = w;
      measuredHeight = blockHeight(lines[0]);
      lineHeight = getHeight() + leading;
   }

   void setText(String s) {
      measure(s);
   }

   void cacheText(String s) {
      measure(s);
   }

   void drawString(Graphics g, String s, int x, int y, int anchor) {
      // The line offsets come from s itself, and they hold for the replaced text because replacing
      // '%' doesn't move characters.
      drawWrapped(g, s, splitLines(s), x, y, 0, -1, anchor, -1);
   }

   void drawText(Graphics g, String s, int x, int y, int anchor) {
      drawString(g, s, x, y, anchor);
   }

   void drawLine(Graphics g, String s, int x, int y, int anchor) {
      drawString(g, s, x, y, anchor);
   }

   void drawLineClipped(Graphics g, String s, int x, int y, int anchor, int maxChars) {
      // Here maxChars limits the length of this single line, and a negative value keeps the whole
      // string; a '\n' inside it is not split on.
      int n = maxChars < 0 ? s.length() : Math.min(maxChars, s.length());
      short[] lines = {1, 0, (short) n};
      drawWrapped(g, s, lines, x, y, 0, 1, anchor, -1);
   }

   // Draws lines firstLine .. firstLine+lineCount-1 of a wrap table (lineCount -1 = to the end),
   // at a pitch of height + leading; only characters before maxChars are drawn (-1 = all).
   void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxChars) {
      String t = s.replace('%', ' ');
      int total = lines[0];
      int first = Math.max(0, firstLine);
      int last = lineCount < 0 ? total : Math.min(total, first + lineCount);
      // maxChars is an offset into the whole string, not a per-line count, so raising it step by
      // step reveals the text across lines in order.
      int limit = maxChars < 0 ? t.length() : maxChars;
      beginDraw(g);
      int pitch = getHeight() + leading;
      // The vertical anchor applies to the whole block, while alignX is applied to each line with
      // that line's own width.
      int top = alignY(y, blockHeight(last - first), anchor);
      int maxW = 0;
      // The loop also stops if the table is shorter than its count claims, and offsets are clamped
      // to the string length.
      for (int i = first; i < last && 2 + i * 2 < lines.length; i++) {
         int from = Math.min(lines[1 + i * 2], t.length());
         int to = Math.min(lines[2 + i * 2], t.length());
         int w = width(t, from, to);
         maxW = Math.max(maxW, w);
         drawRun(g, t, from, to, limit, alignX(x, w, anchor), top + (i - first) * pitch);
      }
      measuredWidth = maxW;
      measuredHeight = blockHeight(last - first);
   }

   void drawLines(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxChars) {
      drawWrapped(g, s, lines, x, y, firstLine, lineCount, anchor, maxChars);
   }

   void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxChars) {
      drawWrapped(g, s, lines, x, y, firstLine, lineCount, anchor, maxChars);
   }

   // Greedy word wrap from offset `from`: breaks at ' ' and '\n', never at '%', and splits a
   // word wider than maxWidth (at least one character per line). Returns a new table
   // {count, start0, end0, start1, end1, ...} of at least 250 entries, also kept in lineInfo.
   short[] wrapLines(String s, int maxWidth, int from) {
      // '%' is measured as a space, but break decisions read s, so '%' joins words like a
      // non-breaking space.
      String t = s.replace('%', ' ');
      Vector bounds = new Vector();
      int n = s.length();
      int start = Math.max(0, Math.min(from, n));
      while (true) {
         int i = start;
         int lastBreak = -1;
         int end = -1;
         int next = -1;
         while (i < n) {
            char c = s.charAt(i);
            if (c == '\n') {
               end = i;
               next = i + 1;
               break;
            }
            // Each check remeasures from the line start up to and including i; the i > start test
            // keeps at least one character on every line.
            if (i > start && width(t, start, i + 1) > maxWidth) {
               // An overflowing space ends the line and is dropped. Otherwise the line ends at the
               // last space, which is dropped, or, if the word has no earlier space, splits before
               // i, which then starts the next line. If "hello w" is too wide, "hello world"
               // breaks at 5 into "hello" and "world".
               if (c == ' ') {
                  end = i;
                  next = i + 1;
               } else if (lastBreak > start) {
                  end = lastBreak;
                  next = lastBreak + 1;
               } else {
                  end = i;
                  next = i;
               }
               break;
            }
            if (c == ' ') {
               lastBreak = i;
            }
            i++;
         }
         // Reaching the end without a break closes the last line, so a text ending in '\n' gets an
         // empty last line.
         if (end < 0) {
            end = n;
            next = -1;
         }
         bounds.addElement(new int[] {start, end});
         if (next < 0) {
            break;
         }
         start = next;
      }
      int count = bounds.size();
      // Offsets are stored as shorts, and lines before from are not listed, so the first start is
      // from itself.
      short[] out = new short[Math.max(250, 1 + count * 2)];
      out[0] = (short) count;
      for (int k = 0; k < count; k++) {
         int[] b = (int[]) bounds.elementAt(k);
         out[1 + k * 2] = (short) b[0];
         out[2 + k * 2] = (short) b[1];
      }
      // Replacing the static table also changes what every other reader of lineInfo sees.
      lineInfo = out;
      lineHeight = getHeight() + leading;
      return out;
   }

   // Returns s with '\n' at the wrap points.
   String wrapText(String s, int maxWidth) {
      short[] lines = wrapLines(s, maxWidth, 0);
      StringBuffer buf = new StringBuffer();
      // Break spaces and original newlines are not copied; each pair of lines is joined by exactly
      // one '\n'.
      for (int k = 0; k < lines[0]; k++) {
         if (k > 0) {
            buf.append('\n');
         }
         buf.append(s.substring(lines[1 + k * 2], lines[2 + k * 2]));
      }
      return buf.toString();
   }

   String breakText(String s, int maxWidth) {
      return wrapText(s, maxWidth);
   }
}
