import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Three roles under one name: an animation player on a Sprite2 sheet (instance), the static tile
// layers with their views (layer 1 visible 16-px tiles, layer 2 collision codes), and the static
// sound bank of pack /20 played through MMAPI.
public class Sprite {
   // ---- animation player ----

   Sprite2 sheet;
   int x;
   int y;
   // Bit 0 mirrors horizontally, bit 1 vertically.
   int flags;
   /**
    * -1 means no animation.
    */
   private int anim = -1;
   private int step;
   private int time;
   /**
    * A negative value loops forever. A positive value counts the passes left.
    */
   private int loopsLeft;
   private boolean finished;

   // A new player starts animation 0 of its sheet once, when the sheet has animations.
   Sprite(Sprite2 sheet, int x, int y) {
      this.sheet = sheet;
      this.x = x;
      this.y = y;
      // Each animSteps entry holds pairs {frame, duration in ms}.
      if (sheet != null && sheet.animSteps.length > 0) {
         start(0, 1);
      }
   }

   private void start(int animIndex, int loops) {
      anim = animIndex;
      step = 0;
      time = 0;
      // A loop count of 0 is treated as a single play.
      loopsLeft = loops == 0 ? 1 : loops;
      finished = false;
   }

   private int[] steps() {
      if (sheet == null || anim < 0 || anim >= sheet.animSteps.length) {
         return null;
      }
      return sheet.animSteps[anim];
   }

   // loops: -1 forever, n plays n times; anim -1 stops. The animation already playing is not
   // restarted (only its loop count is updated); a finished one starts again.
   void setAnimation(int animIndex, int loops) {
      if (animIndex < 0) {
         anim = -1;
         finished = true;
         return;
      }
      // Step and time are kept, so calling this every tick does not freeze the animation at its
      // start.
      if (animIndex == anim && !finished) {
         loopsLeft = loops == 0 ? 1 : loops;
         return;
      }
      start(animIndex, loops);
   }

   void play(int animIndex, int loops) {
      setAnimation(animIndex, loops);
   }

   void setFrame(int animIndex, int loops) {
      setAnimation(animIndex, loops);
   }

   // Shows animation a once from its start, even when it is the current one.
   void restartAnimation(int animIndex) {
      start(animIndex, 1);
   }

   // Current frame index of the sheet, -1 with no animation.
   int getFrame() {
      int[] s = steps();
      if (s == null || s.length == 0) {
         return -1;
      }
      // step is clamped to the last pair. A trailing odd element is ignored.
      return s[Math.min(step, s.length / 2 - 1) * 2];
   }

   // Time in ms since the start of the current pass of the animation.
   int getTime() {
      int[] s = steps();
      if (s == null) {
         return 0;
      }
      int t = time;
      // The result is the sum of the finished steps' durations plus the time spent in the current
      // step.
      for (int i = 0; i < step && i * 2 + 1 < s.length; i++) {
         t += s[i * 2 + 1];
      }
      return t;
   }

   void setTime(int ms) {
      if (steps() == null) {
         return;
      }
      step = 0;
      time = 0;
      finished = false;
      // The animation is replayed from its start, so a finite animation can finish here. A
      // negative ms counts as 0.
      update(Math.max(0, ms));
   }

   void setPosition(int px, int py) {
      x = px;
      y = py;
   }

   void move(int dx, int dy) {
      x += dx;
      y += dy;
   }

   void update(int ms) {
      int[] s = steps();
      if (s == null || finished || s.length == 0) {
         return;
      }
      int count = s.length / 2;
      time += ms;
      if (loopsLeft < 0) {
         // Looping forever: skip whole passes at once.
         int total = 0;
         for (int i = 0; i < count; i++) {
            total += s[i * 2 + 1];
         }
         // time already includes ms. Example with durations 100 and 100 (total 200): step 1, time
         // 150 gives elapsed 250, which resets to step 0 with time 50.
         int elapsed = getTime();
         if (total > 0 && elapsed >= total) {
            step = 0;
            time = elapsed % total;
         }
      }
      // Leftover time carries into the next step, so one large ms can pass several steps.
      while (time >= s[step * 2 + 1]) {
         time -= s[step * 2 + 1];
         step++;
         if (step >= count) {
            // Only finite counts go down at each wrap. The last pass stops on its final step.
            if (loopsLeft > 0 && --loopsLeft == 0) {
               step = count - 1;
               time = 0;
               finished = true;
               return;
            }
            step = 0;
         }
      }
   }

   void advance(int ms) {
      update(ms);
   }

   // Draws the current step at (x, y) with flags on GameCanvas.graphics; a finished animation
   // keeps showing its last frame.
   void paint() {
      Graphics g = GameCanvas.graphics;
      int frame = getFrame();
      // There is no Graphics before the canvas has set one.
      if (g == null || frame < 0) {
         return;
      }
      sheet.drawFrame(g, frame, x, y, flags);
   }

   void draw() {
      paint();
   }

   void render() {
      paint();
   }

   boolean isFinished() {
      // Having no animation counts as finished.
      return anim < 0 || finished;
   }

   boolean isStopped() {
      return anim < 0 || finished;
   }

   // ---- tile layers and views ----

   private static final int LAYERS = 4;
   /**
    * Layers are indexed 0..3. Any other index throws.
    */
   private static int[] layerW = new int[LAYERS];
   private static int[] layerH = new int[LAYERS];
   private static byte[][] layerTiles = new byte[LAYERS][];
   private static byte[][] layerFlags = new byte[LAYERS][];
   private static int[] viewXs = new int[LAYERS];
   private static int[] viewYs = new int[LAYERS];
   // The tileset that paintLayer draws layer tiles with.
   static Sprite2 tileset;

   // Installs a layer of w*h tiles (row-major, one unsigned byte each); flags (flip bits per tile)
   // may be null. tiles == null removes the layer.
   static void setLayer(int layer, int w, int h, byte[] tiles, byte[] tileFlags) {
      if (tiles == null) {
         // A removed layer has width 0: tileAt returns 0, scrollTo does not clamp and paintLayer
         // draws nothing.
         w = h = 0;
         tileFlags = null;
      }
      layerW[layer] = w;
      layerH[layer] = h;
      layerTiles[layer] = tiles;
      layerFlags[layer] = tileFlags;
      // Installing a layer resets its view to 0, 0.
      viewXs[layer] = 0;
      viewYs[layer] = 0;
   }

   static void setTileset(Sprite2 set) {
      tileset = set;
   }

   static int layerWidth(int layer) {
      return layerW[layer];
   }

   static int layerHeight(int layer) {
      return layerH[layer];
   }

   static int width(int layer) {
      return layerW[layer];
   }

   static int height(int layer) {
      return layerH[layer];
   }

   // Tile value 0-255; 0 outside the layer.
   static int tileAt(int layer, int tx, int ty) {
      if (tx < 0 || ty < 0 || tx >= layerW[layer] || ty >= layerH[layer]) {
         return 0;
      }
      // & 0xff reads the byte as unsigned 0..255.
      return layerTiles[layer][ty * layerW[layer] + tx] & 0xff;
   }

   static int getTile(int layer, int tx, int ty) {
      return tileAt(layer, tx, ty);
   }

   static int tileFlagsAt(int layer, int tx, int ty) {
      byte[] f = layerFlags[layer];
      if (f == null || tx < 0 || ty < 0 || tx >= layerW[layer] || ty >= layerH[layer]) {
         return 0;
      }
      return f[ty * layerW[layer] + tx] & 0xff;
   }

   // Sets the view origin in pixels, clamped so the 400x188 screen stays on the layer.
   static void scrollTo(int layer, int vx, int vy) {
      if (layerW[layer] > 0) {
         // << 4 converts tiles to pixels. A 30-tile layer is 480 px, so vx is limited to 0..80. On
         // a layer narrower than the screen the max makes the view 0.
         vx = Math.max(0, Math.min(vx, (layerW[layer] << 4) - 400));
         vy = Math.max(0, Math.min(vy, (layerH[layer] << 4) - 188));
      }
      viewXs[layer] = vx;
      viewYs[layer] = vy;
   }

   static void setView(int layer, int vx, int vy) {
      scrollTo(layer, vx, vy);
   }

   static int getX(int layer) {
      return viewXs[layer];
   }

   static int getY(int layer) {
      return viewYs[layer];
   }

   static int viewX(int layer) {
      return viewXs[layer];
   }

   static int viewY(int layer) {
      return viewYs[layer];
   }

   // Draws the visible part of a layer at its view with the tileset.
   static void paintLayer(Graphics g, int layer) {
      if (tileset == null || layerW[layer] <= 0) {
         return;
      }
      int vx = viewXs[layer];
      int vy = viewYs[layer];
      int tx1 = Math.max(0, vx >> 4);
      int ty1 = Math.max(0, vy >> 4);
      // The tile range covers the tiles that overlap the screen. With vx = 20 that is tiles 1..26,
      // and tile 1 is drawn at x -4.
      int tx2 = Math.min(layerW[layer] - 1, (vx + 399) >> 4);
      int ty2 = Math.min(layerH[layer] - 1, (vy + 187) >> 4);
      for (int ty = ty1; ty <= ty2; ty++) {
         for (int tx = tx1; tx <= tx2; tx++) {
            tileset.drawTile(g, tileAt(layer, tx, ty), (tx << 4) - vx, (ty << 4) - vy, tileFlagsAt(layer, tx, ty));
         }
      }
   }

   // ---- sound bank ----

   private static final int SLOTS = 37;
   private static final int CHANNELS = 4;
   private static byte[][] soundData = new byte[SLOTS][];
   private static String[] streamPath = new String[SLOTS];
   private static boolean[] loaded = new boolean[SLOTS];
   private static Player[] slotPlayer = new Player[SLOTS];
   private static Player[] channelPlayer = new Player[CHANNELS];
   private static int[] channelSlot = {-1, -1, -1, -1};
   private static int[] channelPriority = new int[CHANNELS];
   private static boolean[] channelPaused = new boolean[CHANNELS];
   private static int globalMode;

   private static String mimeOf(byte[] head) {
      // Formats are told apart by header bytes. Anything unrecognised is handed over as WAV.
      if (head.length >= 4 && head[0] == 'M' && head[1] == 'T' && head[2] == 'h' && head[3] == 'd') {
         return "audio/midi";
      }
      if (head.length >= 5 && head[0] == '#' && head[1] == '!' && head[2] == 'A' && head[3] == 'M' && head[4] == 'R') {
         return "audio/amr";
      }
      // The length check covers both MPEG alternatives: an ID3 tag, or an 11-bit frame sync (0xff
      // followed by a byte with its top 3 bits set).
      if (head.length >= 3 && (head[0] == 'I' && head[1] == 'D' && head[2] == '3'
            || (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0)) {
         return "audio/mpeg";
      }
      return "audio/x-wav";
   }

   private static byte[] readAll(String path) {
      InputStream in = null;
      try {
         in = Sprite.class.getResourceAsStream(path);
         if (in == null) {
            return null;
         }
         byte[] buf = new byte[4096];
         int n = 0;
         int r;
         // The buffer doubles whenever it fills, so read always has room. The loop ends when read
         // returns 0 or -1.
         while ((r = in.read(buf, n, buf.length - n)) > 0) {
            n += r;
            if (n == buf.length) {
               byte[] bigger = new byte[buf.length * 2];
               System.arraycopy(buf, 0, bigger, 0, n);
               buf = bigger;
            }
         }
         // Trims the buffer to the bytes actually read.
         byte[] out = new byte[n];
         System.arraycopy(buf, 0, out, 0, n);
         return out;
      } catch (Exception e) {
         // Any read error is treated like a missing resource.
         return null;
      } finally {
         try {
            if (in != null) {
               in.close();
            }
         } catch (Exception e) {
         }
      }
   }

   private static Player createPlayer(byte[] data) {
      try {
         // Any failure while creating, realizing or prefetching the player gives null, which
         // leaves the slot silent.
         Player p = Manager.createPlayer(new ByteArrayInputStream(data), mimeOf(data));
         p.realize();
         p.prefetch();
         return p;
      } catch (Throwable t) {
         return null;
      }
   }

   static boolean isSoundLoaded(int slot) {
      return slot >= 0 && slot < SLOTS && loaded[slot];
   }

   // Reads pack entry pack/slot into memory and prepares its player. A missing or unplayable
   // entry still counts as loaded (it stays silent), so the loader does not retry it forever.
   static void loadSound(String pack, int slot) {
      if (slot < 0 || slot >= SLOTS) {
         return;
      }
      // Unloading first stops every channel that plays this slot.
      unloadSound(slot);
      byte[] data = readAll(pack + "/" + slot);
      soundData[slot] = data;
      if (data != null && data.length > 0) {
         slotPlayer[slot] = createPlayer(data);
      }
      // The slot is marked loaded even when data or its player is null.
      loaded[slot] = true;
   }

   // Keeps only the path; each start reads the entry again and the player is closed afterwards.
   static void loadSoundStreamed(String pack, int slot, boolean stream) {
      if (!stream) {
         loadSound(pack, slot);
         return;
      }
      if (slot < 0 || slot >= SLOTS) {
         return;
      }
      unloadSound(slot);
      streamPath[slot] = pack + "/" + slot;
      loaded[slot] = true;
   }

   static void unloadSound(int slot) {
      if (slot < 0 || slot >= SLOTS) {
         return;
      }
      for (int ch = 0; ch < CHANNELS; ch++) {
         if (channelSlot[ch] == slot) {
            stopChannel(ch);
         }
      }
      // Channels are stopped first. stopChannel leaves a slot's own player open, so it is closed
      // here.
      close(slotPlayer[slot]);
      slotPlayer[slot] = null;
      soundData[slot] = null;
      streamPath[slot] = null;
      loaded[slot] = false;
   }

   private static void close(Player p) {
      if (p == null) {
         return;
      }
      try {
         p.close();
      } catch (Throwable t) {
      }
   }

   private static boolean isPlaying(int ch) {
      Player p = channelPlayer[ch];
      try {
         // A paused sound counts as playing, so its priority still holds while it is paused.
         return p != null && (channelPaused[ch] || p.getState() == Player.STARTED);
      } catch (Throwable t) {
         return false;
      }
   }

   // Plays sound `slot` on channel ch (loops -1 = forever). A sound still playing on the channel
   // with a lower priority number is kept and the new one is dropped.
   static void startSound(int ch, int slot, int loops, int volume, int priority) {
      if (ch < 0 || ch >= CHANNELS || slot < 0 || slot >= SLOTS || !loaded[slot]) {
         return;
      }
      // A lower priority number wins. An equal number replaces the playing sound. A free or ended
      // channel takes any priority.
      if (isPlaying(ch) && channelPriority[ch] < priority) {
         return;
      }
      stopChannel(ch);
      try {
         Player p = slotPlayer[slot];
         // A streamed player is not stored in slotPlayer, so stopChannel closes it.
         if (p == null && streamPath[slot] != null) {
            byte[] data = readAll(streamPath[slot]);
            if (data != null && data.length > 0) {
               p = createPlayer(data);
            }
         } else if (p == null && soundData[slot] != null && soundData[slot].length > 0) {
            p = slotPlayer[slot] = createPlayer(soundData[slot]);
         }
         if (p == null) {
            return;
         }
         // A count of 0 becomes 1. -1 makes MMAPI loop indefinitely.
         p.setLoopCount(loops == 0 ? 1 : loops);
         VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
         if (vc != null) {
            // The MMAPI volume level runs from 0 to 100.
            vc.setLevel(volume);
         }
         p.start();
         // The channel is recorded only after start has succeeded.
         channelPlayer[ch] = p;
         channelSlot[ch] = slot;
         channelPriority[ch] = priority;
         channelPaused[ch] = false;
      } catch (Throwable t) {
         channelPlayer[ch] = null;
         channelSlot[ch] = -1;
      }
   }

   static void stopChannel(int ch) {
      Player p = channelPlayer[ch];
      int slot = channelSlot[ch];
      // The channel is cleared before the player is stopped, so an exception still leaves it free.
      channelPlayer[ch] = null;
      channelSlot[ch] = -1;
      channelPaused[ch] = false;
      if (p == null) {
         return;
      }
      try {
         p.stop();
         // Rewinding makes a kept player start from the beginning next time.
         p.setMediaTime(0);
      } catch (Throwable t) {
      }
      // Streamed players are built per start and closed here; loaded ones are kept for reuse.
      if (slot < 0 || slotPlayer[slot] != p) {
         close(p);
      }
   }

   // Pauses the channel's sound; resumeChannel resumes it.
   static void pauseChannel(int ch) {
      Player p = channelPlayer[ch];
      if (p == null || channelPaused[ch]) {
         return;
      }
      try {
         // A player that has already ended is not marked paused, so updateAll frees its channel.
         if (p.getState() == Player.STARTED) {
            p.stop();
            channelPaused[ch] = true;
         }
      } catch (Throwable t) {
      }
   }

   static void resumeChannel(int ch) {
      Player p = channelPlayer[ch];
      if (p == null || !channelPaused[ch]) {
         return;
      }
      // The flag is cleared first. If start fails, the channel is freed.
      channelPaused[ch] = false;
      try {
         p.start();
      } catch (Throwable t) {
         stopChannel(ch);
      }
   }

   static void releaseAll() {
      for (int ch = 0; ch < CHANNELS; ch++) {
         stopChannel(ch);
      }
      for (int i = 0; i < SLOTS; i++) {
         unloadSound(i);
      }
   }

   // Once per tick: frees channels whose sound has ended.
   static void updateAll() {
      for (int ch = 0; ch < CHANNELS; ch++) {
         Player p = channelPlayer[ch];
         // A paused player is not STARTED, so paused channels must be skipped or they would look
         // ended.
         if (p != null && !channelPaused[ch]) {
            boolean ended;
            try {
               ended = p.getState() != Player.STARTED;
            } catch (Throwable t) {
               ended = true;
            }
            if (ended) {
               stopChannel(ch);
            }
         }
      }
   }

   // State 0 (the game is left for the pause menu) stops every channel.
   static void setGlobalState(int state) {
      // Every other state leaves the channels as they are.
      if (state == 0) {
         for (int ch = 0; ch < CHANNELS; ch++) {
            stopChannel(ch);
         }
      }
   }

   static void setGlobalMode(int mode) {
      globalMode = mode;
   }
}
