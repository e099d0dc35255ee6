import javax.microedition.lcdui.Graphics;

/**
 * The base of the player and every other object in GameScreen's pool. Positions and speeds are
 * fixed point with 8 fraction bits; boxes are whole pixels.
 */
public abstract class GameObject {
    /**
     * Scratch rectangles {left, top, right, bottom} that callers fill and read straight away.
     */
    public static short[] rectA = new short[4];
    public static short[] rectB = new short[4];
    public static short[] boundsBuffer = new short[4];
    private static short[] rectC = new short[4];
    private static short[] rectD = new short[4];

    /**
     * The terrain around the object whose logic runs next. advanceFrame sets them, so they hold
     * from an object's frame step until the next object's.
     */
    public static boolean onGround;
    public static boolean groundLeft;
    public static boolean groundRight;
    public static boolean ceilingHit;
    public static boolean wallContact;
    public static boolean wallContactBlocked;
    public static boolean ladderAbove;
    public static boolean ladderBelow;
    public static int anchorX;
    public static int anchorY;

    // Ledges, hangs, swings, poles, climbing walls, push locks and linked partners have no tile
    // code or object that sets them, and the states they would lead into have no handler in
    // PlayerSprite.updateFrame, so they stay unset.
    public static boolean ledgeBelow;
    public static int ledgeX;
    public static int ledgeY;
    public static int ledgeDir;
    public static boolean hangAvailable;
    public static boolean swingAvailable;
    public static boolean specialAvailable;
    public static boolean poleAvailable;
    public static int poleX;
    public static boolean climbWallAvailable;
    public static int climbWallX;
    public static boolean pushLocked;
    public static GameObject linkedObject;
    public static int grabX;
    public static int grabY;

    // Collision code of a ladder tile; 10 and above are solid, 1 and 2 are platforms.
    private static final int LADDER = 7;
    // Property 2 bit that marks a scene entry whose object died or was taken.
    private static final int REMOVED = 0x80;
    private static final int GRAVITY = 192;
    private static final int MAX_FALL = 2048;
    private static final int KNOCKBACK = 6 << 8;
    private static final int STRIKE_DAMAGE = 10;
    private static int alertTick;

    public int type;
    public int mode;
    public int animSet = -1;
    public int anim;
    public int frame;
    public int frameStep = 1;
    private int frameTime;
    public int state = -1;
    public int prevState = -1;
    public int stateTime;
    public int timer;
    public int targetX;
    public int lifetime;
    public int invulnTimer;
    public int lastHitFrame = -1;
    public int posX;
    public int posY;
    public int velX;
    public int speedY;
    public int accelX;
    public int accelY;
    public int pushX;
    /**
     * The low byte is property 2 of the scene entry: 1 facing left, 4 always spawned, 8 visible and
     * alive, 16 can be grabbed.
     */
    public int flags;
    /**
     * 0x04000000 animation finished, 0x00100000 hit taken, 0x00080000 first update pending; the
     * state code keeps its own bits here too.
     */
    public int status;
    public int listIndex = -1;
    public int sceneIndex = -1;
    public boolean persistent;
    public int drawLayer;
    /**
     * The body box of the current step relative to the position, mirrored when facing left, then
     * in 8 and 9 its reach to the front and to the back.
     */
    public short[] box = new short[10];
    public short[] colors;
    public GameObject heldTarget;
    public int[] markers = new int[1];
    public int[] stats = new int[18];

    public abstract void render(Graphics graphics);

    /**
     * Only the player takes target events; other objects ignore them.
     */
    public void onTargetEvent(int eventType, GameObject target) {
    }

    /**
     * Takes pool slot {@code slot}. A scene entry gives type, action, flags and position, and an
     * entry marked removed is refused; for -1 the caller places the object.
     */
    public boolean spawn(short slot, int sceneIndex, boolean persistent) {
        if (sceneIndex >= 0) {
            short[] data = GameScreen.objectData;
            int base = GameScreen.objectOffsets[sceneIndex];
            if ((data[base + 2] & REMOVED) != 0) {
                return false;
            }
            place(data[base], data[base + 3] << 8, data[base + 4] << 8, persistent);
            flags |= data[base + 2] & 0xFF;
            targetX = posX;
            setAnim(data[base + 1]);
        }
        this.listIndex = slot;
        this.sceneIndex = sceneIndex;
        this.persistent = persistent;
        return true;
    }

    private void place(int type, int x, int y, boolean keepStats) {
        this.type = type;
        mode = GameScreen.configKind[type];
        animSet = GameScreen.configParam[type];
        posX = x;
        posY = y;
        flags = 8;
        status = 0x80000;
        drawLayer = 1;
        lifetime = 0;
        heldTarget = null;
        colors = GameScreen.animations[animSet].getDefaultSelection();
        if (!keepStats) {
            for (int index = 0; index < stats.length; index++) {
                stats[index] = 0;
            }
        }
    }

    /**
     * The pool calls this to free the slot; a persistent object refuses.
     */
    public boolean despawn() {
        if (persistent) {
            return false;
        }
        flags = 0;
        status = 0;
        listIndex = -1;
        return true;
    }

    /**
     * Ends a living object: it stops being drawn, its slot is freed and, unless keepEntry, its
     * scene entry is marked so that it does not come back into view.
     */
    public final void setDead(boolean keepEntry) {
        if (!checkFlag(0x80000008)) {
            return;
        }
        setFlags(0x80000008);
        if (!keepEntry && sceneIndex >= 0) {
            setSceneProperty(sceneIndex, (short) 2, GameScreen.objectData[GameScreen.objectOffsets[sceneIndex] + 2] | REMOVED);
        }
        GameScreen.freeObject(listIndex);
    }

    public void initialize() {
        state = -1;
        prevState = -1;
        stateTime = 0;
        timer = 0;
        invulnTimer = 0;
        lastHitFrame = -1;
        resetPhysics();
    }

    public void update() {
        advanceFrame();
        if (lifetime > 0 && --lifetime == 0) {
            setDead(false);
        }
        // While the first update is pending, the subclass runs the state logic itself.
        if (!checkFlag(0x40080000)) {
            updateState();
        }
    }

    public void updateState() {
        tickTimers();
    }

    /**
     * Moves by velX plus pushX and by speedY under gravity, and stops at the map's collision
     * layer. The current action's flags can lift gravity (2) or collision (4).
     */
    public void postUpdate() {
        if (!checkFlag(0x80000008)) {
            return;
        }
        int actionFlags = animSet < 0 ? 0 : GameScreen.animations[animSet].actionFlags[anim];
        boolean floating = (actionFlags & 2) != 0;
        boolean passing = (actionFlags & 4) != 0;
        int moveX = velX + pushX;
        pushX = 0;
        posX += moveX;
        fillBounds(1, rectC);
        if (!passing && moveX != 0) {
            int column = cell(moveX > 0 ? rectC[2] - 1 : rectC[0], GameScreen.tileWidth);
            if (solidBetween(column, column, rectC[1], rectC[3])) {
                int edge = moveX > 0 ? column * GameScreen.tileWidth - rectC[2] : (column + 1) * GameScreen.tileWidth - rectC[0];
                posX += edge << 8;
                velX = 0;
                fillBounds(1, rectC);
            }
        }
        if (!floating) {
            if (speedY >= 0 && borne(rectC[3], false)) {
                speedY = 0;
            } else if ((speedY += accelY) > MAX_FALL) {
                speedY = MAX_FALL;
            }
        }
        int top = rectC[1];
        int bottom = rectC[3];
        posY += speedY;
        if (passing || speedY == 0) {
            return;
        }
        fillBounds(1, rectC);
        if (speedY > 0) {
            // The first row top that the feet crossed and that bears them stops the fall.
            for (int y = bottom; y < rectC[3]; y++) {
                if (borne(y, floating)) {
                    posY = (posY >> 8) - (rectC[3] - y) << 8;
                    speedY = 0;
                    return;
                }
            }
        } else {
            for (int y = top; y > rectC[1]; y--) {
                if (y % GameScreen.tileHeight == 0 && solidBetween(cell(rectC[0], GameScreen.tileWidth), cell(rectC[2] - 1, GameScreen.tileWidth), y - 1, y - 1)) {
                    posY = (posY >> 8) + (y - rectC[1]) << 8;
                    speedY = 0;
                    return;
                }
            }
        }
    }

    // Tile column or row of a pixel; pixels left of or above the map fall outside it.
    private static int cell(int pixel, int size) {
        return pixel < 0 ? -1 : pixel / size;
    }

    private static boolean solidBetween(int firstColumn, int lastColumn, int topY, int bottomY) {
        for (int row = cell(topY, GameScreen.tileHeight); row <= cell(bottomY, GameScreen.tileHeight); row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                if (GameScreen.getTileAttribute(column, row) >= 10) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether feet at (x, y) stand on the tile below: y is the last pixel line of a row, and the
     * tile under it is solid, a platform or, unless floating, the top of a ladder.
     */
    private static boolean supports(int x, int y, boolean floating) {
        if ((y + 1) % GameScreen.tileHeight != 0) {
            return false;
        }
        int column = cell(x, GameScreen.tileWidth);
        int row = cell(y + 1, GameScreen.tileHeight);
        int tile = GameScreen.getTileAttribute(column, row);
        return tile >= 10 || tile == 1 || tile == 2
                || !floating && tile == LADDER && GameScreen.getTileAttribute(column, row - 1) != LADDER;
    }

    // Whether either foot of the body in rectC, with its feet on line y, stands on a tile.
    private static boolean borne(int y, boolean floating) {
        return supports(rectC[0], y, floating) || supports(rectC[2] - 1, y, floating);
    }

    private void probeTerrain() {
        fillBounds(1, rectC);
        int left = rectC[0];
        int top = rectC[1];
        int right = rectC[2] - 1;
        int bottom = rectC[3];
        boolean floating = animSet >= 0 && (GameScreen.animations[animSet].actionFlags[anim] & 2) != 0;
        groundLeft = supports(left, bottom, floating);
        groundRight = supports(right, bottom, floating);
        onGround = groundLeft || groundRight;
        int tileWidth = GameScreen.tileWidth;
        ceilingHit = solidBetween(cell(left, tileWidth), cell(right, tileWidth), top - 1, top - 1);
        int front = cell(dir() > 0 ? right + 1 : left - 1, tileWidth);
        wallContact = solidBetween(front, front, top, bottom);
        wallContactBlocked = wallContact;
        int column = cell(posX >> 8, tileWidth);
        ladderAbove = GameScreen.getTileAttribute(column, cell(top, GameScreen.tileHeight)) == LADDER;
        ladderBelow = GameScreen.getTileAttribute(column, cell(bottom + 1, GameScreen.tileHeight)) == LADDER;
        anchorX = column * tileWidth + (tileWidth >> 1) << 8;
        // From the top of a ladder the anchor lies one body height down, inside the ladder.
        anchorY = ladderBelow ? posY + (bottom - top + 1 << 8) : posY;
    }

    /**
     * The entry's properties: 0 type, 1 action, 2 flags, 3 and 4 position, 5 to 8 its rectangle,
     * 14 hit points, 15 to 19 an enemy's figures. The 0x4000 bit some callers add is no part of
     * the index.
     */
    public final int getStat(int id) {
        return GameScreen.objectData[GameScreen.objectOffsets[sceneIndex] + (id & 0x3FFF)];
    }

    public final void setProperty(short id, int value) {
        if (sceneIndex >= 0) {
            setSceneProperty(sceneIndex, id, value);
        }
    }

    public static final void setSceneProperty(int index, short id, int value) {
        GameScreen.objectData[GameScreen.objectOffsets[index] + id] = (short) value;
    }

    /**
     * The scene entry's rectangle in map pixels: where it comes into view, and an enemy's patrol.
     */
    public static final short[] getBoundsFor(int index, short[] rect) {
        System.arraycopy(GameScreen.objectData, GameScreen.objectOffsets[index] + 5, rect, 0, 4);
        return rect;
    }

    /**
     * Bit 31 picks the flags word and bit 30 the status word; a plain value is in flags.
     */
    public final boolean checkFlag(int flag) {
        if ((flag & 0xC0000000) == 0x40000000) {
            return (status & flag & 0x3FFFFFFF) != 0;
        }
        return (flags & flag & 0x7FFFFFFF) != 0;
    }

    public final void orFlags(int flag) {
        if ((flag & 0xC0000000) == 0x40000000) {
            status |= flag & 0x3FFFFFFF;
        } else {
            flags |= flag & 0x7FFFFFFF;
        }
    }

    public final void setFlags(int flag) {
        if ((flag & 0xC0000000) == 0x40000000) {
            status &= ~(flag & 0x3FFFFFFF);
        } else {
            flags &= ~(flag & 0x7FFFFFFF);
        }
    }

    /**
     * Refuses the state the object is already in.
     */
    public boolean setState(int newState) {
        if (newState == state) {
            return false;
        }
        prevState = state;
        state = newState;
        stateTime = 0;
        return true;
    }

    /**
     * Starts action {@code action} of the animation set from its first step; false when the set
     * has no such action.
     */
    public final boolean setAnim(int action) {
        if (animSet < 0 || action < 0 || action >= GameScreen.animations[animSet].actionCount) {
            return false;
        }
        anim = action;
        frame = 0;
        frameTime = 0;
        frameStep = 1;
        lastHitFrame = -1;
        setFlags(0x44000000);
        startStep(GameScreen.animations[animSet]);
        return true;
    }

    /**
     * Starts an action, raises flag bits (-1 for none) and advances by {@code step} steps at a time
     * (-1 holds the step).
     */
    public final void playAnim(int action, int flagBits, int step) {
        if (setAnim(action)) {
            if (flagBits >= 0) {
                flags |= flagBits;
            }
            frameStep = step;
        }
    }

    public final void setAnimWithFlags(int action, int step, int flag) {
        if (setAnim(action)) {
            frameStep = step;
            orFlags(flag);
        }
    }

    /**
     * The frame step: the current step shows for 1 + its info's high nibble frames, then the
     * action moves on by frameStep. At the end it raises "finished" and loops (mode 0) or holds
     * its last step. Then the terrain statics are set for this object.
     */
    public final void advanceFrame() {
        if (animSet >= 0 && frameStep >= 0) {
            Animation animation = GameScreen.animations[animSet];
            if (++frameTime > animation.getFrameInfoHigh(anim, frame)) {
                frameTime = 0;
                int count = animation.actionStarts[anim + 1] - animation.actionStarts[anim] >> 1;
                int next = frame + frameStep;
                if (next >= count) {
                    orFlags(0x44000000);
                    next = animation.actionModes[anim] == 0 ? 0 : count - 1;
                }
                if (next != frame) {
                    frame = next;
                    startStep(animation);
                }
            }
        }
        probeTerrain();
    }

    /**
     * A step's info carries the movement: with action flag 1 the low nibble is the forward speed
     * in pixels a frame, action flag 8 stops vertical motion, and a mid nibble launches upward at
     * that many pixels a frame. Events
     * (action, step, type, dx, dy) throw off objects facing the same way, aimed at the player
     * unless the player threw them.
     */
    private void startStep(Animation animation) {
        int info = animation.steps[animation.actionStarts[anim] + (frame << 1) + 1];
        if ((animation.actionFlags[anim] & 1) != 0) {
            velX = dir() * (info & 15) << 8;
        }
        if ((animation.actionFlags[anim] & 8) != 0) {
            speedY = 0;
        }
        if ((info & 240) != 0) {
            speedY = -((info & 240) << 4);
        }
        byte[] events = animation.events;
        for (int index = 0; index + 4 < events.length; index += 5) {
            if (events[index] == anim && events[index + 1] == frame) {
                GameObject thrown = spawnEffect(events[index + 2], 0, posX + (dir() * events[index + 3] << 8), posY + (events[index + 4] << 8), false);
                thrown.setDir(dir());
                thrown.velX *= dir();
                thrown.stats[9] = this == GameScreen.player ? 0 : 1;
            }
        }
        refreshBox();
    }

    private void refreshBox() {
        getBounds(1, box);
        box[8] = (short) (dir() > 0 ? box[2] : -box[0]);
        box[9] = (short) (dir() > 0 ? -box[0] : box[2]);
    }

    /**
     * The body (1) or attack (2) box of the current step relative to the position, mirrored when
     * facing left.
     */
    public final void getBounds(int type, short[] rect) {
        if (animSet < 0) {
            rect[0] = rect[1] = rect[2] = rect[3] = 0;
            return;
        }
        short[] source = GameScreen.animations[animSet].getBox((byte) type, anim, frame);
        rect[0] = dir() > 0 ? source[0] : (short) -source[2];
        rect[2] = dir() > 0 ? source[2] : (short) -source[0];
        rect[1] = source[1];
        rect[3] = source[3];
    }

    /**
     * The same box in map pixels.
     */
    public final void fillBounds(int type, short[] rect) {
        getBounds(type, rect);
        GameScreen.moveRect(rect, posX >> 8, posY >> 8);
    }

    public final boolean facesTarget(GameObject target) {
        return dir() > 0 ? target.posX >= posX : target.posX <= posX;
    }

    /**
     * Whether a box relative to (x, y), widened by range on both sides, meets this body.
     */
    public final boolean hitTest(int x, int y, short[] relative, int range) {
        rectD[0] = (short) ((x >> 8) + relative[0] - range);
        rectD[1] = (short) ((y >> 8) + relative[1]);
        rectD[2] = (short) ((x >> 8) + relative[2] + range);
        rectD[3] = (short) ((y >> 8) + relative[3]);
        fillBounds(1, rectC);
        return GameScreen.rectsOverlap(rectC, rectD);
    }

    /**
     * Deals damage when this attack box meets the target's body, and says whether it was taken.
     */
    public final boolean canHit(GameObject target, int damage) {
        fillBounds(2, rectC);
        target.fillBounds(1, rectD);
        return GameScreen.rectsOverlap(rectC, rectD) && target.takeDamage(this, damage);
    }

    /**
     * Whether this attack box, widened by range on both sides, meets the other's body.
     */
    public final boolean canSee(GameObject other, int range) {
        fillBounds(2, rectC);
        if (rectC[0] == rectC[2]) {
            return false;
        }
        rectC[0] -= range;
        rectC[2] += range;
        other.fillBounds(1, rectD);
        return GameScreen.rectsOverlap(rectC, rectD);
    }

    public final boolean isTouching(GameObject other) {
        fillBounds(1, rectC);
        other.fillBounds(1, rectD);
        return GameScreen.rectsOverlap(rectC, rectD);
    }

    /**
     * Both are alive and their bodies touch.
     */
    public final boolean canAttack(GameObject other) {
        return checkFlag(0x80000008) && other.stats[0] > 0 && isTouching(other);
    }

    /**
     * One blow a step: engage calls this on every frame of a marked step.
     */
    public final void attack(GameObject target) {
        if (lastHitFrame == frame) {
            return;
        }
        lastHitFrame = frame;
        if (target.takeDamage(this, STRIKE_DAMAGE)) {
            onHit(target);
        }
    }

    public boolean takeDamage(GameObject source, int amount) {
        if (invulnTimer > 0 || stats[0] <= 0) {
            return false;
        }
        stats[0] -= amount;
        orFlags(0x40100000);
        return true;
    }

    /**
     * A struck target is knocked back along this object's facing and, still alive, flinches.
     */
    public final void onHit(GameObject target) {
        target.pushX += dir() * KNOCKBACK;
        if (target.stats[0] > 0) {
            target.setAnim(0);
        }
    }

    /**
     * The first living fighter (trait 1) of the given type (-1 any) whose body meets this one on
     * the side {@code direction}.
     */
    public final GameObject findNearby(int direction, int type) {
        fillBounds(1, rectC);
        for (int index = GameScreen.activeHead; index >= 0; index = GameScreen.nextLink[index]) {
            GameObject other = GameScreen.objects[index];
            if (other != this && other.hasTrait(1) && other.checkFlag(0x80000008) && (type < 0 || other.type == type)
                    && (direction > 0 ? other.posX >= posX : other.posX <= posX)) {
                other.fillBounds(1, rectD);
                if (GameScreen.rectsOverlap(rectC, rectD)) {
                    return other;
                }
            }
        }
        return null;
    }

    public int computeHitOffset(GameObject other) {
        return getHitBox(facesTarget(other) ? (short) 8 : (short) 9, other, other.facesTarget(this) ? (short) 8 : (short) 9);
    }

    /**
     * The posX at which this body's {@code side} edge (8 front, 9 back) meets the other's
     * {@code otherSide} edge, on this object's side of it.
     */
    public final int getHitBox(short side, GameObject other, short otherSide) {
        int towards = other.posX >= posX ? 1 : -1;
        return other.posX - towards * (other.box[otherSide] + box[side] << 8);
    }

    public final void moveAway() {
        posX -= dir() << 8;
    }

    public final boolean isOutOfView(int marginX, int marginY) {
        fillBounds(1, rectC);
        short[] view = GameScreen.cameraRect;
        return rectC[2] < view[0] - marginX || rectC[0] > view[2] + marginX || rectC[3] < view[1] - marginY
                || rectC[1] > view[3] + marginY;
    }

    /**
     * Whether no solid tile lies on the line, tested every 8 pixels.
     */
    public static final boolean lineClear(int x1, int y1, int x2, int y2) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 8 + 1;
        for (int index = 0; index <= steps; index++) {
            int x = x1 + (x2 - x1) * index / steps;
            int y = y1 + (y2 - y1) * index / steps;
            if (GameScreen.getTileAttribute(cell(x, GameScreen.tileWidth), cell(y, GameScreen.tileHeight)) >= 10) {
                return false;
            }
        }
        return true;
    }

    public final void faceActor(GameObject other) {
        setDir(other.posX < posX ? -1 : 1);
    }

    public final void turnAround() {
        setDir(-dir());
    }

    public final int dir() {
        return checkFlag(0x80000001) ? -1 : 1;
    }

    public final void setDir(int direction) {
        if (direction < 0) {
            orFlags(0x80000001);
        } else {
            setFlags(0x80000001);
        }
        refreshBox();
    }

    /**
     * Puts an object with no scene entry into the pool, running action {@code anim}, drawn over
     * the others when {@code front}.
     */
    public static final GameObject spawnEffect(int type, int anim, int x, int y, boolean front) {
        GameObject effect = GameScreen.allocObject(-1, false);
        if (effect != null) {
            effect.place(type, x, y, false);
            effect.initialize();
            effect.drawLayer = front ? 2 : 1;
            effect.setAnim(anim);
        }
        return effect;
    }

    /**
     * Arms the alert time, GameScreen.effectTimer, through status flag 0.
     */
    public final void alert() {
        GameScreen.setStatusFlag(1, 0);
    }

    public final boolean hasTrait(int trait) {
        return (GameScreen.spriteData[type] & trait) != 0;
    }

    public final void tickTimers() {
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        // The shared alert time runs down once a game frame, however many objects tick.
        if (alertTick != GameScreen.gameTicks) {
            alertTick = GameScreen.gameTicks;
            if (GameScreen.effectTimer > 0) {
                GameScreen.effectTimer--;
            }
        }
    }

    /**
     * What the AI timer gains each frame; a higher difficulty runs it faster.
     */
    public final int getSpeed() {
        return 1 + GameScreen.difficulty;
    }

    /**
     * True once every {@code frames} frames of the current state.
     */
    public final boolean hasElapsed(int frames) {
        return stateTime > 0 && stateTime % frames == 0;
    }

    public final boolean rollChance(int chance, int outOf) {
        return GameScreen.randomRange(1, outOf) <= chance;
    }

    public final void resetPhysics() {
        velX = 0;
        speedY = 0;
        pushX = 0;
        accelX = 0;
        accelY = GRAVITY;
    }

    /**
     * Status flag 5 tells whether a target is held.
     */
    public final void updateMenuSelection() {
        GameScreen.setStatusFlag(heldTarget != null ? 1 : 0, 5);
    }
}
