import javax.microedition.lcdui.Graphics;

/**
 * A world object of the level: zones, markers, the camera target, particles, and (through
 * GameState) every unit. Positions are 24.8 fixed point; screenX/screenY are pixels.
 */
public class Actor {
    /**
     * Registry capacity. Once all 1200 slots hold an actor, register returns -1 and the actor is
     * not stored.
     */
    static final int MAX_ACTORS = 1200;

    /** Registry, indexed by slot; entries may be null. */
    static Actor[] all = new Actor[MAX_ACTORS];
    /** Indices into all, live actors only, sorted by posY (painter's order). */
    static int[] order = new int[MAX_ACTORS];
    static int orderCount;

    /** Dialog portrait sheets (resolveSprite) and shared HUD sheets ([3] = HUD). */
    static Sprite2[] spriteTable;
    static Sprite2[] altSpriteTable;
    static Sprite2[] sharedSheets;

    /** The current level's actor sheets, in the order of the level pack's sheet entries. */
    static Sprite2[] levelSheets;
    /** Spawn records of the current level (see GameScreen.loadStage), kept for resetAll(). */
    static short[] spawnData;

    // 8 directions, 0 = up, clockwise; unit vectors * 256
    static final int[] DIR_X = {0, 181, 256, 181, 0, -181, -256, -181};
    static final int[] DIR_Y = {-256, -181, 0, 181, 256, 181, 0, -181};

    int id;
    int type = -1;
    int kind, subKind;
    int posX, posY;
    int screenX, screenY;
    int width = 16, height = 16;
    int altitude;
    int direction = 4;
    int aimDir = 4;
    int action;
    int state;
    int speed;
    int delay;
    int timer;
    int flags;
    int mode;
    boolean paused;
    boolean active;
    boolean persistent;
    boolean flipped;
    boolean solid;
    int animId = -1;
    int animFrame;
    Sprite sprite;
    int health = 1;
    int maxHealth = 1;
    int[] params = new int[34];
    int[] bounds;
    /** Slot of this actor in all. */
    int slot = -1;
    /** Remaining life in ms of a particle (Integer.MAX_VALUE = until the level ends). */
    int life = -1;

    // ---------------------------------------------------------------- registry

    static int register(Actor a) {
        // Takes the lowest free slot. When no slot is free, the actor's slot stays -1.
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (all[i] == null) {
                all[i] = a;
                a.slot = i;
                return i;
            }
        }
        return -1;
    }

    static Actor findById(int id) {
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor a = all[i];
            // A destroyed actor can still sit in its slot with type -1, so it is skipped here.
            // When ids repeat, the lowest slot wins.
            if (a != null && a.id == id && a.type != -1) {
                return a;
            }
        }
        return null;
    }

    static boolean isValid(Actor a) {
        return a != null && a.type != -1;
    }

    static boolean isFacingLeft(Actor a) {
        // With 0 = up and clockwise order, directions 5..7 point down-left, left and up-left.
        return a.flipped || a.direction >= 5;
    }

    /** Drops every actor of the level (the spawn records stay for resetAll). */
    static void clearAll() {
        for (int i = 0; i < MAX_ACTORS; i++) {
            all[i] = null;
        }
        orderCount = 0;
    }

    /** Rebuilds every actor from the level's spawn records and re-links GameScreen's units. */
    static void resetAll() {
        clearAll();
        GameState.resetStatics();
        if (spawnData == null) {
            return;
        }
        // spawnData[0] is the record count, and record i starts at 1 + i * GameState.RECORD.
        int count = spawnData[0];
        for (int i = 0; i < count; i++) {
            GameState.spawn(spawnData, 1 + i * GameState.RECORD);
        }
        // Linking runs only after every record has spawned. updateList then gives the first frame
        // a valid order and valid screen positions.
        GameState.linkUnits();
        GameState.applySettings();
        updateList();
    }

    /** A short-lived effect object at a fixed-point position. */
    static void spawnParticle(int kind, int x, int y, int life) {
        Actor a = new Actor();
        // Particles get ids below -99; for example, kind 3 gives -103.
        a.id = -100 - kind;
        a.type = 3;
        a.kind = kind;
        a.posX = x;
        a.posY = y;
        a.life = life;
        a.active = true;
        // Without a third level sheet the particle has no sprite, and draw() skips it.
        if (levelSheets != null && levelSheets.length > 2 && levelSheets[2] != null) {
            a.sprite = new Sprite(levelSheets[2], 0, 0);
            a.sprite.setAnimation(kind, -1);
        }
        // If the registry is full, the particle is dropped and is never updated or drawn.
        register(a);
    }

    /**
     * The game step, called once per logic tick (GameScreen.update). Runs every live, active,
     * unpaused actor, then rebuilds the draw order.
     */
    static void updateAll() {
        GameState.updateGlobals();
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor a = all[i];
            // Flag 0x800000 also stops updates. setFlags and clearFlags keep it and paused in
            // step.
            if (a != null && a.type != -1 && a.active && !a.paused && (a.flags & 0x800000) == 0) {
                a.update();
            }
        }
        updateList();
    }

    /** Render-side refresh: order and screen positions only; advances nothing. */
    static void updateList() {
        int n = 0;
        int vx = Sprite.viewX(1);
        int vy = Sprite.viewY(1);
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor a = all[i];
            if (a != null && a.type != -1) {
                a.screenX = toPx(a.posX) - vx;
                a.screenY = toPx(a.posY) - vy;
                // Insertion sort by posY. Equal posY keeps slot order, because an entry only moves
                // past strictly greater posY.
                int j = n++;
                while (j > 0 && all[order[j - 1]].posY > a.posY) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = i;
            }
        }
        orderCount = n;
    }

    /** Draws every visible actor in order (type 16 is drawn by renderFrame over the backdrop). */
    static void drawAll() {
        for (int i = 0; i < orderCount; i++) {
            Actor a = all[order[i]];
            // Inactive actors keep their place in the order but are not drawn.
            if (a.type != 16 && a.active) {
                a.draw();
            }
        }
    }

    /**
     * Rounds toward zero for both signs. A plain shift of -384 (-1.5 px) would give -2; this gives
     * -1.
     */
    static int toPx(int fixed) {
        return fixed < 0 ? -GameCanvas.fromFixed(-fixed) : GameCanvas.fromFixed(fixed);
    }

    static int toFx(int px) {
        return px < 0 ? -GameCanvas.toFixed(-px) : GameCanvas.toFixed(px);
    }

    // ---------------------------------------------------------------- instance

    boolean isGameState() {
        return false;
    }

    void update() {
        // Only a positive, finite life counts down, in the ms of frameDelta. The default -1 never
        // expires.
        if (life > 0 && life != Integer.MAX_VALUE) {
            life -= GameCanvas.frameDelta;
            if (life <= 0) {
                destroy();
                // Frees the slot for reuse. updateAll reads all[i] afresh on each step, so
                // clearing the slot inside its loop does not disturb it.
                all[slot] = null;
                return;
            }
        }
        // delay counts logic ticks, not milliseconds.
        if (delay > 0) {
            delay--;
        }
        if (sprite != null) {
            sprite.update(GameCanvas.frameDelta);
        }
    }

    void draw() {
        // Type 4 actors are never drawn here.
        if (sprite == null || type == 4) {
            return;
        }
        // Altitude lifts the sprite on screen only. posY, and so the draw order, stay the same.
        sprite.setPosition(screenX, screenY - altitude);
        sprite.flags = flipped ? 1 : 0;
        sprite.draw();
    }

    /** Script/engine event: 22 = taken under script control, 23 = released; 10..26 script commands. */
    void handleCommand(int cmd, int a, int b) {
        switch (cmd) {
            case 22:
                // 0x20000000 marks script control. Release also returns mode 3 to 0.
                flags |= 0x20000000;
                break;
            case 23:
                flags &= ~0x20000000;
                if (mode == 3) {
                    mode = 0;
                }
                break;
            case 10:
                action = a;
                break;
            case 11:
                active = true;
                break;
            case 12:
                active = false;
                break;
            case 20:
                paused = true;
                break;
            case 21:
                paused = false;
                break;
            case 24:
                flipped = !flipped;
                break;
            case 25:
                health = 0;
                break;
            case 26:
                health = maxHealth;
                break;
            default:
                break;
        }
    }

    void setMode(int m) {
        mode = m;
    }

    void setAction(int newAction, int dir, boolean force) {
        // Repeating the current action does nothing unless forced, so its timer is not restarted.
        if (!force && action == newAction) {
            return;
        }
        action = newAction;
        timer = 0;
        if (dir >= 0) {
            // dir wraps to 0..7, so 9 becomes 1. A negative dir keeps the current direction and
            // flip.
            direction = dir & 7;
            flipped = direction >= 5;
        }
    }

    void setAction(int newAction, int dir) {
        setAction(newAction, dir, false);
    }

    void playAnimation(int anim, int loops) {
        animId = anim;
        animFrame = 0;
        if (sprite != null) {
            sprite.setAnimation(anim, loops);
        }
    }

    void setAnimation(int anim, int frame, boolean loop) {
        // A non-looping animation plays once.
        playAnimation(anim, loop ? -1 : 1);
        setFrame(frame);
    }

    void setFrame(int frame) {
        animFrame = frame;
        if (sprite != null) {
            sprite.setFrame(frame, -1);
        }
    }

    void setFlags(int f) {
        flags |= f;
        if ((f & 0x800000) != 0) {
            paused = true;
        }
    }

    void clearFlags(int f) {
        flags &= ~f;
        if ((f & 0x800000) != 0) {
            paused = false;
        }
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    void setX(int x) {
        posX = x;
    }

    void setY(int y) {
        posY = y;
    }

    void moveBy(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /** Linear easing toward (x,y): at most vx/vy per call on each axis, stopping exactly on it. */
    void moveTo(int x, int y, int vx, int vy) {
        posX = stepToward(posX, x, vx);
        posY = stepToward(posY, y, vy);
    }

    /**
     * The sign of step is ignored, and the result never passes to. From 0 toward 500 with step 256
     * gives 256, then 500.
     */
    static int stepToward(int from, int to, int step) {
        if (step < 0) {
            step = -step;
        }
        if (from < to) {
            return from + step >= to ? to : from + step;
        }
        return from - step <= to ? to : from - step;
    }

    void linkTo(Actor other) {
        // Only a pair of GameState units is linked; any other pair is left alone.
        if (this instanceof GameState && other instanceof GameState) {
            ((GameState) this).partner = (GameState) other;
            ((GameState) other).owner = (GameState) this;
        }
    }

    void destroy() {
        // The actor stays in its slot. From now on it fails isValid and is skipped by update,
        // ordering and findById.
        type = -1;
        active = false;
    }

    boolean contains(int x, int y) {
        // bounds is {left, top, right, bottom}, with every edge inclusive.
        return bounds != null && x >= bounds[0] && x <= bounds[2] && y >= bounds[1] && y <= bounds[3];
    }
}
