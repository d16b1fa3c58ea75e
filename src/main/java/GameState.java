/*
 * Gives each game unit its per-frame behaviour on top of Actor, and keeps the level-wide unit
 * state in statics. spawn builds units from the level's spawn records, and linkUnits then binds
 * GameScreen's player, special-player, camera and focus fields to them by role. Each tick,
 * updateGlobals and updateQuest handle energy, chasing, the moving-unit count and quest timing,
 * and then each unit's update picks one behaviour: death, a jump, a scripted route, keyboard
 * control, enemy chase, riding or following. Positions are fixed point, converted with toFx/toPx,
 * and every move goes through tryMove/free against GameScreen's collision bit grid. GameScreen's
 * commands reach units through the instance methods in the last section.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A unit: the player (GameScreen.player), the special levels' player (GameScreen.specialPlayer), the leader
 * unit 14 of level 1, enemies, the boss, escorts. Statics hold the level-wide unit state that
 * GameScreen reads (input direction, focus units, scroll loop, quest, energy, boss, waves).
 */
public class GameState extends Actor {
    /** shorts per actor record in the level pack's actor table (entry 4). */
    static final int RECORD = 12;

    // roles of the actor table
    static final int ROLE_OBJECT = 0, ROLE_PLAYER = 1, ROLE_SECOND = 2, ROLE_ENEMY = 3,
            ROLE_LEADER = 4, ROLE_COMPANION = 5, ROLE_BOSS = 6, ROLE_CAMERA = 7;

    // ------------------------------------------------------------ statics read by GameScreen
    static int inputDirection = -1;
    static boolean inputEnabled = true;
    static boolean cutscene;
    static boolean iconFrame, ready, waiting;
    static boolean attackLanded, triggered;
    /**
     * Extra collision grid for enemy moves; free checks it on top of GameScreen.collisionBits
     * whenever it is set and differs from that grid.
     */
    static byte[] enemyCollisionBits;
    static int loadedCount;
    static Object pendingState;

    static GameState leader;
    static boolean leaderActive;
    static int leaderMode;
    static int vehicleState;
    static GameState secondPlayer;
    static GameState companion;
    static boolean focusOnTarget;
    static GameState focusTarget;
    static GameState boss;
    static int bossDelay, bossPhase, bossMode;
    static boolean bossEnraged;
    static boolean chasing;
    static int chaseTicks;
    static int waveAmplitude, waveCount, waveLength, waveStep, waveActive, waveTick, waveTotal, waveType;

    static boolean scrolling;
    static int scrollRemaining, scrollStart, scrollOffset, scrollShift, scrollMode, scrollSteps;
    static int scrollX;

    static int messageTimer;
    static String messageText;
    static boolean[][] slotEnabled = new boolean[2][12];
    static int[][][] slotData = new int[2][12][8];
    static boolean followCamera;
    static int backdropX, backdropY;
    static boolean hudHidden;
    static int portraitFrame;
    static boolean extraEnabled;
    static boolean[] skillUnlocked = new boolean[8];
    /**
     * With maxEnergy 25600 and a drain of 40 per tick, a full bar lasts 640 ticks of riding, and
     * refilling at half the drain takes 1280 ticks from empty.
     */
    static int energy, maxEnergy = 256 * 100, energyDrain = 40;
    static boolean energyFrozen;
    static boolean questActive;
    static int questStage, questTimer, questTimeLimit = 1;
    static boolean questWarning;
    static int questStages;
    static int questEntry = -1;
    static int contextState;
    static final int escortBehavior = 2;

    /** Current form of GameScreen.specialPlayer (cmd 171 / opcode 91). */
    static int form;
    /**
     * One row per form, indexed by form (0 or 1); animationFor picks column i of the current row.
     */
    static final int[][] FORM_ANIMS = {{0, 1, 2}, {40, 41, 42}};

    static boolean lossReported;
    static boolean questTicked;

    // ------------------------------------------------------------ instance
    int[] inputFlags = new int[8];
    int[] inputTimers = new int[8];
    int[] destination;
    int[] equipped;
    int[] status = new int[5];
    int[] skill;
    int[] stats = new int[8];
    Actor target;
    GameState partner, owner;
    int behavior;
    boolean needsUpdate;
    int[] velocity = new int[2];
    int[] contextActions;
    int role;
    int phase;
    int attackTimer;
    int hurtTimer;
    /**
     * -1 means the death sequence has not started; updateDeath sets it to 1200 on the first tick
     * at zero health.
     */
    int deathTimer = -1;
    boolean open = true;
    /**
     * Linear jump from (jumpFromX,jumpFromY) to (jumpToX,jumpToY) over jumpTotal ticks; jumpTotal
     * 0 means no jump is running.
     */
    int jumpTicks, jumpTotal, jumpFromX, jumpFromY, jumpToX, jumpToY, jumpHeight;
    /**
     * Rest height that the wave motion oscillates around; it is captured when the unit is spawned,
     * created or switched to state 9.
     */
    int baseY;

    public GameState() {
        type = 5;
        state = 5;
        active = true;
        persistent = true;
        health = maxHealth = 100;
        stats[7] = 3;
    }

    boolean isGameState() {
        return true;
    }

    // ------------------------------------------------------------ creation

    /** Shared placeholder sheets for portraits and the HUD (title-load step 13). */
    static void prepare() {
        // Every slot of the three tables shares this one sheet, built from a short text
        // description, so portraits and HUD lookups never find a null entry.
        StringBuffer sb = new StringBuffer("palette 0xC0C0C0\nmodule 0 0 24 24\n*64 frame 0 0 0 0\n*64 anim 0 200\n");
        Sprite2 sheet = new Sprite2(sb.toString().getBytes(), 0);
        spriteTable = new Sprite2[]{sheet, sheet, sheet, sheet};
        altSpriteTable = new Sprite2[]{sheet, sheet, sheet, sheet, sheet, sheet, sheet, sheet};
        sharedSheets = new Sprite2[]{sheet, sheet, sheet, sheet};
    }

    /** Builds the actor whose record starts at off (see GameScreen.loadStage for the record). */
    static Actor spawn(short[] spawnRecords, int off) {
        // Record layout by offset: 0 id, 1 type, 2/3 pixel position, 4 sheet index, 5 health, 6
        // role, 7/8 params[1]/params[2], 9/10 size, 11 script entry in params[3].
        int role = spawnRecords[off + 6];
        Actor a;
        // Objects and cameras become plain Actors, and every other role gets a GameState; objects
        // are persistent, cameras are not.
        if (role == ROLE_OBJECT || role == ROLE_CAMERA) {
            a = new Actor();
            a.active = true;
            a.persistent = role == ROLE_OBJECT;
        } else {
            GameState g = new GameState();
            g.role = role;
            a = g;
        }
        a.id = spawnRecords[off];
        a.type = spawnRecords[off + 1];
        a.posX = toFx(spawnRecords[off + 2]);
        a.posY = toFx(spawnRecords[off + 3]);
        int sheet = spawnRecords[off + 4];
        // A zero or negative health field keeps the defaults, which is 100 for a GameState.
        if (spawnRecords[off + 5] > 0) {
            a.health = a.maxHealth = spawnRecords[off + 5];
        }
        a.params[1] = spawnRecords[off + 7];
        a.params[2] = spawnRecords[off + 8];
        a.params[3] = spawnRecords[off + 11];
        // Defaults for every spawned actor; params[3] is read elsewhere as the script entry run on
        // death or zone entry.
        a.params[9] = 1;
        a.params[33] = 200;
        if (spawnRecords[off + 9] > 0) {
            a.width = spawnRecords[off + 9];
            a.height = spawnRecords[off + 10];
        }
        // Zones (4) and type 8 get a fixed-point bounding box covering width×height pixels; a
        // 16×16 actor spans posX..posX+toFx(15). Only params[1] values 0 and 12 make it solid.
        if (a.type == 4 || a.type == 8) {
            a.bounds = new int[]{a.posX, a.posY, a.posX + toFx(a.width - 1), a.posY + toFx(a.height - 1)};
            a.solid = a.params[1] == 0 || a.params[1] == 12;
        }
        // The sheet index must point at a loaded sheet; otherwise the actor stays without a
        // sprite.
        if (sheet >= 0 && levelSheets != null && sheet < levelSheets.length && levelSheets[sheet] != null) {
            a.sprite = new Sprite(levelSheets[sheet], 0, 0);
            a.playAnimation(0, -1);
        }
        // Units start holding item 1 in the idle action; baseY is the anchor later used by the
        // wave motion.
        if (a instanceof GameState) {
            GameState g = (GameState) a;
            g.baseY = a.posY;
            g.equip(1);
            g.action = 1;
        }
        // register puts the actor into the shared all[] table, which every scan in this class
        // walks.
        register(a);
        loadedCount++;
        return a;
    }

    /** Points GameScreen's unit fields and the unit statics at the roles of the level. */
    static void linkUnits() {
        // Cleared first so that a level without a given role leaves the field null rather than
        // pointing at a unit from the previous level.
        GameScreen.player = null;
        GameScreen.specialPlayer = null;
        GameScreen.cameraTarget = null;
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor a = all[i];
            if (a == null) {
                continue;
            }
            if (!(a instanceof GameState)) {
                // The camera target is the first plain type-0 actor with params[1] 0 and no
                // bounds; zones and boxed objects never qualify.
                if (a.type == 0 && GameScreen.cameraTarget == null && a.params[1] == 0 && a.bounds == null) {
                    GameScreen.cameraTarget = a;
                }
                continue;
            }
            GameState g = (GameState) a;
            switch (g.role) {
                case ROLE_PLAYER:
                    GameScreen.player = g;
                    break;
                case ROLE_SECOND:
                    GameScreen.specialPlayer = g;
                    break;
                case ROLE_COMPANION:
                    companion = g;
                    break;
                case ROLE_BOSS:
                    boss = g;
                    break;
                default:
                    break;
            }
        }
        // Creates an invisible camera with id -1 when the level has none, so
        // GameScreen.cameraTarget is never null after this method.
        if (GameScreen.cameraTarget == null) {
            Actor cam = new Actor();
            cam.id = -1;
            cam.type = 0;
            cam.active = true;
            register(cam);
            GameScreen.cameraTarget = cam;
        }
        // In mode one, unit 14 is both the leader and the second player, and the energy bar starts
        // full.
        if (GameScreen.isModeOne()) {
            leader = findUnit(14);
            secondPlayer = leader;
            energy = maxEnergy;
        }
        // In special mode the keys drive specialPlayer and player is dropped, so controlled() and
        // the focus agree.
        if (GameScreen.isSpecialMode()) {
            GameScreen.focusActor = GameScreen.specialPlayer;
            GameScreen.player = null;
        } else {
            GameScreen.focusActor = GameScreen.player;
        }
        Actor f = GameScreen.focusActor;
        if (f != null) {
            GameScreen.cameraTarget.setPosition(f.posX, f.posY);
        }
    }

    /**
     * Returns null when the id is missing or belongs to a plain Actor.
     */
    static GameState findUnit(int id) {
        Actor a = findById(id);
        return a instanceof GameState ? (GameState) a : null;
    }

    /** The unit id from the level's spawn records, created (or re-activated) now. */
    static GameState create(int id) {
        // Spawns only when no unit with that id exists yet; an existing one is just revived.
        GameState g = findUnit(id);
        if (g == null && spawnData != null) {
            // spawnData[0] holds the record count and the records follow from index 1, RECORD
            // shorts each. Every record with a matching id is spawned, and g ends up as the last
            // matching GameState.
            for (int i = 0; i < spawnData[0]; i++) {
                if (spawnData[1 + i * RECORD] == id) {
                    Actor a = spawn(spawnData, 1 + i * RECORD);
                    if (a instanceof GameState) {
                        g = (GameState) a;
                    }
                }
            }
        }
        if (g != null) {
            g.revive();
        }
        return g;
    }

    /** Run-time spawn at a fixed-point position: kind 1 = enemy, 0 = ally. */
    static GameState createAt(int x, int y, int kind, boolean scriptedUnit) {
        // createAt takes x,y already in fixed point, unlike spawn, which converts pixel
        // coordinates.
        GameState g = new GameState();
        g.role = kind == 1 ? ROLE_ENEMY : ROLE_COMPANION;
        g.type = kind == 1 ? 6 : 5;
        // Ids start at 1000 plus the index that register returns, which keeps run-time units apart
        // from the ids used in spawn records.
        g.id = 1000 + register(g);
        g.persistent = false;
        g.posX = x;
        g.posY = y;
        g.baseY = y;
        g.health = g.maxHealth = 30;
        // Bit 0x20000000 marks a unit as held by script: input, enemy AI and isReady all ignore it
        // until updateRoute clears it on arrival.
        if (scriptedUnit) {
            g.flags |= 0x20000000;
        }
        int sheet = kind == 1 ? 1 : 0;
        if (levelSheets != null && sheet < levelSheets.length && levelSheets[sheet] != null) {
            g.sprite = new Sprite(levelSheets[sheet], 0, 0);
            g.playAnimation(0, -1);
        }
        return g;
    }

    /** Cmd 133: unit unitId takes place rawPlace (mod 12) of team teamBits & 1. */
    static void assign(int rawPlace, int unitId, int teamBits) {
        int team = teamBits & 1;
        // The place is folded into 0..11, so -14 and 14 both become place 2.
        int place = (rawPlace < 0 ? -rawPlace : rawPlace) % 12;
        // A unit id of 0 or below disables the place but still stores the id.
        slotEnabled[team][place] = unitId > 0;
        slotData[team][place][0] = unitId;
        GameState g = findUnit(unitId);
        if (g != null) {
            // Records the unit's current health and turns it into a companion (team 0) or an enemy
            // (team 1); an unknown id leaves the role and health entry unchanged.
            slotData[team][place][1] = g.health;
            g.role = team == 0 ? ROLE_COMPANION : ROLE_ENEMY;
        }
    }

    static void setForm(int v) {
        // Any value other than 1 selects form 0, which keeps the FORM_ANIMS row index in range.
        form = v == 1 ? 1 : 0;
    }

    static int animationFor(int i) {
        // Valid i is 0..2, the column count of FORM_ANIMS.
        return FORM_ANIMS[form][i];
    }

    static boolean isAltForm(int kind) {
        return kind == 1;
    }

    static boolean isCharacterType(int t) {
        return t == 5 || t == 6 || t == 18 || t == 22;
    }

    static String padNumber(int v, int width) {
        // Pads with leading zeros up to width: padNumber(7, 3) gives "007", and values already at
        // least width digits long are returned as they are.
        StringBuffer sb = new StringBuffer(String.valueOf(v));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    static void showEvent(int id) {
        GameScreen.showStatus(id);
    }

    static boolean isSkillLocked(int[] s) {
        // Locked when there is no skill, when its id in s[0] falls outside 0..7, or when that id
        // has not been unlocked.
        return s == null || s[0] < 0 || s[0] >= skillUnlocked.length || !skillUnlocked[s[0]];
    }

    static int getSkillCost(int id, int k) {
        // Cost grows with both indices: getSkillCost(2, 1) = 3 × 2 × 10 = 60.
        return (id + 1) * (k + 1) * 10;
    }

    /** Moves every actor but the focus by (dx,dy) after a scroll wrap. */
    static void shiftAll(int dx, int dy) {
        // Both position and bounds move, so zone and door boxes stay lined up with their actors.
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor a = all[i];
            // The focus, the camera and type-4 zones keep their coordinates; everything else is
            // carried back by the wrap offset.
            if (a != null && a != GameScreen.focusActor && a != GameScreen.cameraTarget && a.type != 4) {
                a.posX += dx;
                a.posY += dy;
                if (a.bounds != null) {
                    a.bounds[0] += dx;
                    a.bounds[2] += dx;
                    a.bounds[1] += dy;
                    a.bounds[3] += dy;
                }
            }
        }
        // GameScreen counts this wrap down right after the shift
        if (scrollSteps <= 1) {
            // When this is the last lap, the countdown that follows reaches zero, so the loop is
            // switched off here.
            scrolling = false;
        }
    }

    static void startWave() {
        // Resets the tick so updateWave starts a fresh oscillation; state 9 is what routes
        // specialPlayer's update into updateWave.
        waveActive = 1;
        waveTick = 0;
        if (GameScreen.specialPlayer != null) {
            GameScreen.specialPlayer.baseY = GameScreen.specialPlayer.posY;
            GameScreen.specialPlayer.changeState(9);
        }
    }

    static void releaseResources() {
        // Dropping the sprite references lets the sheets be collected; the actors themselves stay
        // registered.
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (all[i] != null) {
                all[i].sprite = null;
            }
        }
    }

    static void clearCache() {
        // Only the enemy grid and the checkpoint message go; the rest of the statics are handled
        // by resetStatics.
        enemyCollisionBits = null;
        messageText = null;
        messageTimer = 0;
    }

    static void resetStatics() {
        // Returns the level-wide unit state to the values of a fresh level; settings and slot
        // tables are left alone and set by applySettings and assign.
        inputDirection = -1;
        inputEnabled = true;
        cutscene = false;
        iconFrame = ready = waiting = attackLanded = triggered = false;
        leader = null;
        leaderActive = false;
        leaderMode = 0;
        vehicleState = 0;
        secondPlayer = companion = focusTarget = boss = null;
        focusOnTarget = false;
        bossDelay = bossPhase = bossMode = 0;
        bossEnraged = false;
        chasing = false;
        chaseTicks = 0;
        waveActive = waveTick = waveTotal = 0;
        scrolling = false;
        scrollSteps = scrollRemaining = scrollShift = 0;
        scrollX = 0;
        questActive = false;
        questStage = 0;
        questTimer = 0;
        questWarning = false;
        // The energy bar starts full rather than empty.
        energy = maxEnergy;
        energyFrozen = false;
        form = 0;
        contextState = 0;
        lossReported = false;
        GameScreen.exitRequested = false;
        GameScreen.movingUnitCount = 0;
    }

    /** The level pack's settings (entry 9), applied again on every level (re)start. */
    static int[] settings;

    static void applySettings() {
        // Indices used: 1..6 feed setupSpecial in special mode, and 7 turns the follow camera on
        // or off.
        int[] s = settings;
        if (s == null) {
            return;
        }
        if (GameScreen.isSpecialMode()) {
            setupSpecial(s[1], s[2], s[3], s[4], s[5], s[6]);
        }
        followCamera = s[7] != 0;
        backdropX = 0;
        backdropY = 0;
    }

    /** Sets the scroll loop and quest of a special level. */
    static void setupSpecial(int start, int span, int laps, int stages, int stageMs, int entry) {
        // A lap count of 0 or less leaves the scroll loop off, and a stage count of 0 or less
        // leaves the quest off.
        scrolling = laps > 0;
        scrollStart = start;
        scrollRemaining = span;
        scrollOffset = 120;
        scrollMode = 0;
        scrollShift = 0;
        scrollSteps = laps;
        questActive = stages > 0;
        questStages = stages;
        questStage = 0;
        questTimer = 0;
        // A limit of at least 1 ms keeps each stage finite and the three-quarter warning in
        // updateQuestHint meaningful.
        questTimeLimit = stageMs > 0 ? stageMs : 1;
        questEntry = entry;
    }

    /** Level-wide work of one logic tick, before the actors run. */
    static void updateGlobals() {
        // Lets updateQuest advance once per logic tick even if it is called more often.
        questTicked = true;
        int moving = 0;
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor a = all[i];
            // Counts units on a scripted walk: action 5 with a destination, skipping type -1.
            if (a instanceof GameState && a.type != -1 && ((GameState) a).destination != null && a.action == 5) {
                moving++;
            }
        }
        GameScreen.movingUnitCount = moving;
        // When nothing is walking any more, the routed count resets as well.
        if (moving == 0) {
            GameScreen.routedUnitCount = 0;
        }
        // A chase ends on its own after 300 ticks.
        if (chasing && ++chaseTicks > 300) {
            chasing = false;
        }
        if (GameScreen.isModeOne()) {
            // Riding drains energy each tick unless it is frozen, and running dry forces a
            // dismount; on foot, energy refills at half that rate up to maxEnergy.
            if (leaderActive && !energyFrozen) {
                energy -= energyDrain;
                if (energy <= 0) {
                    energy = 0;
                    dismount();
                }
            } else if (!leaderActive && energy < maxEnergy) {
                energy += energyDrain / 2;
                if (energy > maxEnergy) {
                    energy = maxEnergy;
                }
            }
            GameState l = leader;
            if (l != null) {
                // Portrait frame follows leader health in steps of 15: 100 health gives frame 54,
                // and anything below 15 gives frame 48.
                portraitFrame = l.health / 15 + 48;
                scrollX = l.posX;
            }
        }
        if (messageTimer > 0) {
            // The message fades by elapsed milliseconds, and drawEffects stops at zero or below.
            messageTimer -= GameCanvas.frameDelta;
        }
    }

    /** Quest bar of the special levels: each stage lasts questTimeLimit ms of play. */
    static void updateQuest() {
        // Runs only during normal play (state 0) and only once after each updateGlobals.
        if (!questActive || !questTicked || GameScreen.state != 0) {
            return;
        }
        questTicked = false;
        // Elapsed milliseconds are accumulated in fixed point and compared in whole milliseconds
        // below.
        questTimer += toFx(GameCanvas.frameDelta);
        if (toPx(questTimer) >= questTimeLimit) {
            questTimer = 0;
            questStage++;
            // Once the last stage ends the quest switches off and, if set, its script entry runs
            // through command 100.
            if (questStage >= questStages) {
                questActive = false;
                if (questEntry > 0) {
                    GameScreen.executeCommand(100, 0, questEntry, -1, -1);
                }
            }
        }
    }

    static void updateQuestHint() {
        // The warning shows from three quarters of a stage on: with a 4000 ms limit, from 3000 ms.
        questWarning = questActive && toPx(questTimer) * 4 >= questTimeLimit * 3;
    }

    /** The checkpoint message over the play area. */
    static void drawEffects() {
        // Draws nothing once the timer runs out or when there is no text.
        if (messageTimer <= 0 || messageText == null) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        // Centred horizontally on x 200, top edge at y 40.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        g.drawString(messageText, 200, 40, Graphics.HCENTER | Graphics.TOP);
    }

    /** The unit the keys drive now. */
    static GameState controlled() {
        // Priority: specialPlayer in special mode, then the leader while ridden, then the normal
        // player, which may be null.
        if (GameScreen.isSpecialMode()) {
            return GameScreen.specialPlayer;
        }
        if (leaderActive && leader != null) {
            return leader;
        }
        return GameScreen.player;
    }

    static void mount() {
        GameState p = GameScreen.player;
        // Needs a leader, a player and some energy; the player is switched inactive and the camera
        // follows the leader instead.
        if (leader == null || p == null || energy <= 0) {
            return;
        }
        leaderActive = true;
        leaderMode = 1;
        p.detach();
        GameScreen.focusActor = leader;
    }

    static void dismount() {
        GameState p = GameScreen.player;
        leaderActive = false;
        leaderMode = 0;
        if (p != null && leader != null) {
            // The player reappears 20 px right of the leader at the same height.
            p.setPosition(leader.posX + toFx(20), leader.posY);
            p.active = true;
            GameScreen.focusActor = p;
        }
    }

    /** The keypad/touch direction of this frame, -1 for none. */
    static int readDirection() {
        // Directions 1, 3, 5 and 7 are checked before 0, 2, 4 and 6, so when both kinds are held
        // an odd direction wins.
        for (int d = 1; d < 8; d += 2) {
            if (GameScreen.isDirectionHeld(d)) {
                return d;
            }
        }
        for (int d = 0; d < 8; d += 2) {
            if (GameScreen.isDirectionHeld(d)) {
                return d;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------ per-frame unit logic

    void update() {
        // Actor's own update runs first; hurt and attack cooldowns then count down in
        // milliseconds.
        super.update();
        if (hurtTimer > 0) {
            hurtTimer -= GameCanvas.frameDelta;
        }
        if (attackTimer > 0) {
            attackTimer -= GameCanvas.frameDelta;
        }
        if (needsUpdate) {
            needsUpdate = false;
        }
        // Order matters here: dying beats jumping, jumping beats the wave and route, and the route
        // beats control and AI, so each branch that returns skips everything after it.
        if (health <= 0) {
            updateDeath();
            return;
        }
        if (jumpTotal > 0) {
            updateJump();
            return;
        }
        if (state == 9 && this == GameScreen.specialPlayer) {
            updateWave();
        }
        if (destination != null && action == 5) {
            updateRoute();
            return;
        }
        // Only one behaviour runs per unit each frame, chosen by who the unit is.
        if (this == controlled()) {
            updatePlayer();
        } else if (role == ROLE_ENEMY || role == ROLE_BOSS) {
            updateEnemy();
        } else if (this == GameScreen.player && leaderActive) {
            setPosition(leader.posX, leader.posY);
        } else if (role == ROLE_COMPANION || this == leader) {
            follow(controlled(), 40);
        }
    }

    private void updateDeath() {
        // The first tick at zero health starts the death animation and cancels any route; from
        // then on the timer counts down 1200 ms.
        if (deathTimer < 0) {
            deathTimer = 1200;
            action = 9;
            destination = null;
            playAnimation(3, 1);
            return;
        }
        deathTimer -= GameCanvas.frameDelta;
        if (deathTimer > 0) {
            return;
        }
        // Controlled units never deactivate; their death reports the loss once, guarded by
        // lossReported, through resetPathState.
        if (this == controlled() || this == GameScreen.player || this == GameScreen.specialPlayer) {
            if (!lossReported) {
                lossReported = true;
                GameScreen.resetPathState();
            }
        } else {
            // Other units vanish, score a point if hostile, leave a particle, and run their
            // params[3] script entry if they have one.
            active = false;
            if (role == ROLE_ENEMY || role == ROLE_BOSS) {
                GameScreen.baseScore++;
            }
            spawnParticle(3, posX, posY, 600);
            if (params[3] > 0) {
                GameScreen.executeCommand(100, 0, params[3], -1, -1);
            }
        }
    }

    private void updatePlayer() {
        // Input counts only in normal play, with input enabled, with no script hold flag, and
        // outside Actor mode 3.
        boolean control = GameScreen.state == 0 && inputEnabled && (flags & 0x20000000) == 0 && mode != 3;
        for (int i = 0; i < 7; i++) {
            boolean on = control && GameScreen.isActionPressed(i);
            inputFlags[i] = on ? 1 : 0;
            // With control lost, every flag drops and every timer resets, so the hold times never
            // carry across a cutscene.
            inputTimers[i] = on ? inputTimers[i] + GameCanvas.frameDelta : 0;
        }
        // A one-off nudge from GameScreen is applied through the collision checks and then
        // cleared.
        if (GameScreen.nudgeX != 0 || GameScreen.nudgeY != 0) {
            tryMove(GameScreen.nudgeX, GameScreen.nudgeY, GameScreen.collisionBits);
            GameScreen.nudgeX = 0;
            GameScreen.nudgeY = 0;
        }
        int d = control ? readDirection() : -1;
        inputDirection = d;
        // Speed in pixels per second scaled by frame time: at 40 ms, step = toFx(90)·40/1000, 3.6
        // px in fixed point for the player, 2.8 px for the special player.
        int step = toFx(this == GameScreen.specialPlayer ? 70 : 90) * GameCanvas.frameDelta / 1000;
        if (this == GameScreen.specialPlayer && control) {
            // the special levels run to the right on their own; keys steer and brake
            int vx = step;
            int vy = 0;
            if (d >= 0) {
                // The constant forward step is added to the direction's x part divided by 512,
                // half the scale of the vertical part, so horizontal keys only change the running
                // pace.
                vx += Actor.DIR_X[d] * step / 512;
                vy = Actor.DIR_Y[d] * step / 256;
            }
            tryMove(vx, vy, GameScreen.collisionBits);
            velocity[0] = vx;
            velocity[1] = vy;
            direction = 2;
            setWalking(true);
        } else if (d >= 0) {
            // The direction table entries are scaled by /256 to turn them into components of the
            // step.
            int vx = Actor.DIR_X[d] * step / 256;
            int vy = Actor.DIR_Y[d] * step / 256;
            tryMove(vx, vy, GameScreen.collisionBits);
            velocity[0] = vx;
            velocity[1] = vy;
            direction = d;
            aimDir = d;
            // Directions 5 to 7 mirror the sprite.
            flipped = d >= 5;
            setWalking(true);
        } else {
            velocity[0] = velocity[1] = 0;
            setWalking(false);
        }
        // Button 4 is throttled to once every 350 ms; in mode one, standing within 32 px of an
        // unridden leader makes it mount instead of attack.
        if (control && inputFlags[4] != 0 && attackTimer <= 0) {
            // Distances are in pixels, from distanceTo.
            if (GameScreen.isModeOne() && !leaderActive && leader != null && distanceTo(leader) < 32) {
                mount();
            } else {
                attack();
            }
            attackTimer = 350;
        }
        // Holding button 1 for more than 1500 ms while riding the leader dismounts.
        if (control && leaderActive && this == leader && inputFlags[1] != 0 && inputTimers[1] > 1500) {
            dismount();
        }
        // Zones are checked after movement, so they test the new position.
        checkZones();
    }

    private void setWalking(boolean walking) {
        // The animation restarts only on a change between idle (1) and walking (129), so calling
        // this every frame keeps the loop running.
        if (walking) {
            if (action != 129) {
                action = 129;
                playAnimation(1, -1);
            }
        } else if (action != 1) {
            action = 1;
            playAnimation(0, -1);
        }
    }

    private void attack() {
        // Every living enemy or boss within 30 px is hit, not only the nearest.
        playAnimation(2, 1);
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor a = all[i];
            if (a instanceof GameState && a != this && a.active && a.type != -1 && a.health > 0) {
                GameState g = (GameState) a;
                // Damage is 25 scaled by difficulty, and each hit sets attackLanded.
                if ((g.role == ROLE_ENEMY || g.role == ROLE_BOSS) && distanceTo(g) < 30) {
                    g.applyDamage(GameScreen.scaleByDifficulty(25, false), 0);
                    attackLanded = true;
                }
            }
        }
    }

    /** Trigger zones: type 4 with a script entry in params[3], first entry of the player runs it. */
    private void checkZones() {
        // params[1] values 0, 8 and 12 are skipped; the first matching zone is deactivated so its
        // script runs only once, and at most one zone fires per frame.
        for (int i = 0; i < MAX_ACTORS; i++) {
            Actor z = all[i];
            if (z != null && z.type == 4 && z.active && z.params[3] > 0 && z.params[1] != 0 && z.params[1] != 8
                    && z.params[1] != 12 && z.contains(posX, posY)) {
                z.active = false;
                triggered = true;
                GameScreen.executeCommand(100, 0, z.params[3], -1, -1);
                return;
            }
        }
    }

    private void updateEnemy() {
        GameState p = controlled();
        // The direction arguments are the unit then the player, the reverse of the chase below, so
        // the move leads away from the player; it lasts 1500 ms and then falls back to phase 0.
        if (phase == 1 && GameScreen.state == 0) {
            // backing off after the timed-button scene
            if (timer <= 0) {
                timer = 1500;
            }
            timer -= GameCanvas.frameDelta;
            if (p != null) {
                int d = GameScreen.directionBetween(toPx(posX), toPx(posY), toPx(p.posX), toPx(p.posY));
                int step = toFx(40) * GameCanvas.frameDelta / 1000;
                tryMove(Actor.DIR_X[d] * step / 256, Actor.DIR_Y[d] * step / 256, GameState.enemyCollisionBits);
            }
            if (timer <= 0) {
                phase = 0;
            }
            return;
        }
        // A boss delay counts down toFx(1) per tick before the boss acts at all.
        if (this == boss && bossDelay > 0) {
            bossDelay -= toFx(1);
            return;
        }
        // Without a living target, with the player invisible, outside normal play, or while held
        // by script, the unit stands idle.
        if (p == null || p.health <= 0 || GameScreen.invisible || GameScreen.state != 0 || (flags & 0x20000000) != 0) {
            if (action != 1) {
                action = 1;
                playAnimation(0, -1);
            }
            return;
        }
        // A unit stays still until the player comes within 160 px, or 400 px for a boss; after
        // that state 6 keeps it chasing at any distance.
        int dist = distanceTo(p);
        int range = this == boss ? 400 : 160;
        if (dist > range && state != 6) {
            return;
        }
        state = 6;
        // Direction from the enemy toward the player, which also sets the sprite's facing.
        int d = GameScreen.directionBetween(toPx(p.posX), toPx(p.posY), toPx(posX), toPx(posY));
        direction = d;
        flipped = d >= 5;
        // Beyond 14 px it closes in at 50 px/s; a boss moves at 45, or 75 when enraged.
        if (dist > 14) {
            int pixelSpeed = this == boss ? (bossEnraged ? 75 : 45) : 50;
            int step = toFx(pixelSpeed) * GameCanvas.frameDelta / 1000;
            int vx = Actor.DIR_X[d] * step / 256;
            int vy = Actor.DIR_Y[d] * step / 256;
            tryMove(vx, vy, GameState.enemyCollisionBits);
            velocity[0] = vx;
            velocity[1] = vy;
            if (action != 129) {
                action = 129;
                playAnimation(1, -1);
            }
            return;
        }
        // In contact, attacks wait for the cooldown, which is refilled from the difficulty
        // setting.
        if (attackTimer > 0) {
            return;
        }
        attackTimer = GameScreen.getDifficultyValue();
        // These types start a GameScreen scene instead of hitting when they reach the normal
        // player, then back off through phase 1.
        if ((type == 18 || type == 22 || type == 42) && p == GameScreen.player) {
            GameScreen.startScene(this);
            phase = 1;
            return;
        }
        playAnimation(2, 1);
        // Damage is params[4] when set, otherwise 20 for the boss and 10 for others, then scaled
        // by difficulty.
        p.applyDamage(GameScreen.scaleByDifficulty(params[4] > 0 ? params[4] : (this == boss ? 20 : 10), true), 0);
    }

    private void follow(GameState p, int gap) {
        // Nothing to follow when there is no target or the unit would follow itself.
        if (p == null || p == this) {
            return;
        }
        int dist = distanceTo(p);
        // Within gap pixels the follower idles; beyond it the follower walks at 80 px/s using the
        // level grid.
        if (dist <= gap) {
            setWalking(false);
            return;
        }
        int d = GameScreen.directionBetween(toPx(p.posX), toPx(p.posY), toPx(posX), toPx(posY));
        int step = toFx(80) * GameCanvas.frameDelta / 1000;
        tryMove(Actor.DIR_X[d] * step / 256, Actor.DIR_Y[d] * step / 256, GameScreen.collisionBits);
        direction = d;
        setWalking(true);
    }

    private void updateRoute() {
        // The remaining distance in pixels; within 2 px (squared 4 or less) the unit snaps onto
        // the point and ends the route.
        int dx = toPx(destination[0] - posX);
        int dy = toPx(destination[1] - posY);
        int step = toFx(80) * GameCanvas.frameDelta / 1000;
        if (dx * dx + dy * dy <= 4) {
            setPosition(destination[0], destination[1]);
            destination = null;
            // Arrival releases the script hold, so isReady turns true again.
            flags &= ~0x20000000;
            action = 1;
            playAnimation(0, -1);
            return;
        }
        int d = GameScreen.directionBetween(toPx(destination[0]), toPx(destination[1]), toPx(posX), toPx(posY));
        direction = d;
        // Each axis speed gets +1 so that neither becomes zero and the move always reaches the
        // point.
        moveTo(destination[0], destination[1], Math.abs(Actor.DIR_X[d] * step / 256) + 1, Math.abs(Actor.DIR_Y[d] * step / 256) + 1);
    }

    private void updateWave() {
        // The wave ends once waveTick reaches waveTotal, returning the unit to state 5 with
        // waveActive cleared.
        if (waveTotal <= 0 || waveTick >= waveTotal) {
            state = 5;
            waveActive = 0;
            return;
        }
        waveTick += 16;
        int len = waveLength > 0 ? waveLength : 16;
        // Triangle wave: t runs over twice the length, and tri rises 0..len and falls back.
        int t = waveTick % (len * 2);
        int tri = t < len ? t : len * 2 - t;
        // The offset runs from -amplitude to +amplitude around baseY. With len 16 and a tick of
        // 16, waveTick 16 gives tri 16 (+1 × amplitude) and 32 gives tri 0 (-1 × amplitude).
        posY = baseY + toFx(waveAmplitude >> 4) * (tri * 2 - len) / len;
    }

    private void updateJump() {
        // Position moves linearly with t/n.
        jumpTicks++;
        int t = jumpTicks;
        int n = jumpTotal;
        posX = jumpFromX + (jumpToX - jumpFromX) * t / n;
        posY = jumpFromY + (jumpToY - jumpFromY) * t / n;
        // Parabola peaking at jumpHeight: with n = 12 and t = 6, 24·4·6·6/144 = 24, and it returns
        // to 0 at t = n.
        altitude = jumpHeight * 4 * t * (n - t) / (n * n);
        // Landing clears the jump and the altitude and returns to idle.
        if (t >= n) {
            jumpTotal = 0;
            altitude = 0;
            action = 1;
        }
    }

    /** Steps by (dx,dy) fixed unless the grid blocks; slides along one axis. */
    private void tryMove(int dx, int dy, byte[] bits) {
        // Ghost mode lets only the controlled unit pass through walls.
        if (GameScreen.ghostMode && this == controlled()) {
            posX += dx;
            posY += dy;
            return;
        }
        // Tries the full step, then x alone, then y alone, so a unit slides along a wall instead
        // of sticking.
        if (free(posX + dx, posY + dy, bits)) {
            posX += dx;
            posY += dy;
        } else if (dx != 0 && free(posX + dx, posY, bits)) {
            posX += dx;
        } else if (dy != 0 && free(posX, posY + dy, bits)) {
            posY += dy;
        }
    }

    private boolean free(int nx, int ny, byte[] bits) {
        int x1 = toPx(posX), y1 = toPx(posY), x2 = toPx(nx), y2 = toPx(ny);
        // The level grid always applies when loaded, whichever grid the caller passes.
        if (GameScreen.collisionBits != null && !GameScreen.isPathClear(GameScreen.collisionBits, x1, y1, x2, y2)) {
            return false;
        }
        // A grid that is null or the same as the level grid adds no extra check.
        return bits == null || bits == GameScreen.collisionBits || GameScreen.isPathClear(bits, x1, y1, x2, y2);
    }

    int distanceTo(Actor a) {
        int dx = toPx(a.posX - posX);
        int dy = toPx(a.posY - posY);
        // Approximate distance: the larger axis plus half the smaller, so dx 30, dy 10 gives 35
        // px.
        return Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) + Math.abs(dy) / 2 : Math.abs(dy) + Math.abs(dx) / 2;
    }

    // ------------------------------------------------------------ commands from GameScreen

    void applyDamage(int amount, int kind) {
        // Dead units and units inside the 300 ms hurt window ignore further hits.
        if (health <= 0 || hurtTimer > 0) {
            return;
        }
        if (GameScreen.invincible && (this == controlled() || this == GameScreen.player)) {
            return;
        }
        health -= amount;
        hurtTimer = 300;
        // Health is clamped at 0 so updateDeath starts on the next update; a survivor plays the
        // hurt animation.
        if (health <= 0) {
            health = 0;
        } else {
            playAnimation(4, 1);
        }
    }

    void stop() {
        destination = null;
        speed = 0;
        velocity[0] = velocity[1] = 0;
        action = 1;
        playAnimation(0, -1);
    }

    boolean isReady() {
        // Ready means alive, active, not held by script, not routed and not jumping.
        return health > 0 && active && (flags & 0x20000000) == 0 && destination == null && jumpTotal == 0;
    }

    void moveAlong(int[] dest) {
        destination = dest;
        // A destination whose straight path is blocked on the level grid is dropped at once.
        if (dest != null && GameScreen.collisionBits != null
                && !GameScreen.isPathClear(GameScreen.collisionBits, toPx(posX), toPx(posY), toPx(dest[0]), toPx(dest[1]))) {
            destination = null;
        }
    }

    void walkTo(int x, int y) {
        moveAlong(new int[]{x, y});
        // Action 5 is what update and updateGlobals treat as a scripted walk; it is set only when
        // the path was accepted.
        if (destination != null) {
            action = 5;
            playAnimation(1, -1);
        }
    }

    void jumpTo(int x, int y, int totalTicks) {
        jumpFromX = posX;
        jumpFromY = posY;
        jumpToX = x;
        jumpToY = y;
        jumpTicks = 0;
        // A tick count of 0 or less becomes 12; the arc is always 24 high.
        jumpTotal = totalTicks > 0 ? totalTicks : 12;
        jumpHeight = 24;
        action = 7;
        playAnimation(2, 1);
    }

    void moveTo(int x, int y) {
        // Teleports, then clears any route and motion.
        setPosition(x, y);
        stop();
    }

    void setDelay(int d) {
        bossDelay = d;
        // The boss delay static and the actor's delay are both set from one value, the latter
        // converted to pixels.
        delay = toPx(d);
    }

    void changeState(int s) {
        state = s;
        // Entering state 9 re-anchors baseY and restarts the wave tick.
        if (s == 9) {
            baseY = posY;
            waveTick = 0;
        }
    }

    void setPhase(int p) {
        phase = p;
        timer = 0;
    }

    int getForm() {
        return form;
    }

    void resetState() {
        // Unlike revive, this also faces direction 4 and cancels any route.
        health = maxHealth;
        active = true;
        action = 1;
        direction = 4;
        deathTimer = -1;
        destination = null;
        playAnimation(0, -1);
    }

    void revive() {
        health = maxHealth;
        active = true;
        deathTimer = -1;
        action = 1;
        playAnimation(0, -1);
    }

    void activate() {
        // Reviving the normal player also gives it the camera focus.
        revive();
        if (this == GameScreen.player) {
            GameScreen.focusActor = this;
        }
    }

    void detach() {
        active = false;
    }

    void equip(int id) {
        // Holds the id, ten times the id, and 1 for any id above 0.
        equipped = new int[]{id, id * 10, id > 0 ? 1 : 0};
    }

    int[] getBaseStatus(int k) {
        // Lowers stats[7] to k if it is larger and returns the unit's own stats array, not a copy.
        if (stats[7] > k) {
            stats[7] = k;
        }
        return stats;
    }

    /** Doors: closed doors block their bounds in the collision grid. */
    void setOpen(boolean isOpen) {
        open = isOpen;
        byte[] bits = GameScreen.collisionBits;
        // The grid marks 16-pixel tiles, one bit each, in rows of mapColumns.
        if (bits == null || bounds == null || GameScreen.mapColumns <= 0) {
            return;
        }
        // Tile rows and columns are covered from the box's top-left to its bottom-right inclusive.
        for (int ty = toPx(bounds[1]) >> 4; ty <= toPx(bounds[3]) >> 4; ty++) {
            for (int tx = toPx(bounds[0]) >> 4; tx <= toPx(bounds[2]) >> 4; tx++) {
                // Bit index i lives in byte i>>3, bit i&7: tile (3,2) with 20 columns is i = 43,
                // byte 5, bit 3.
                int i = ty * GameScreen.mapColumns + tx;
                // Tiles outside the grid are skipped.
                if (i >= 0 && (i >> 3) < bits.length) {
                    if (isOpen) {
                        bits[i >> 3] &= ~(1 << (i & 7));
                    } else {
                        bits[i >> 3] |= 1 << (i & 7);
                    }
                }
            }
        }
    }

    void handleCommand(int cmd, int a, int b) {
        // Actor handles the command first; these cases only add the unit-specific part.
        super.handleCommand(cmd, a, b);
        switch (cmd) {
            // Command 22 cancels any route and motion, 23 returns the controlled living unit to
            // idle, and 11 revives.
            case 22:
                destination = null;
                velocity[0] = velocity[1] = 0;
                break;
            case 23:
                if (this == controlled() && health > 0) {
                    action = 1;
                }
                break;
            case 11:
                revive();
                break;
            default:
                break;
        }
    }
}
