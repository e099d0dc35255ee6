/*
 * Runs a player-controlled object as a state machine. update works only in scene 5: it calls
 * updateFrame, clears both targets, then recomputes the camera target from pendingFlags.
 * updateFrame counts down the combo window and reacts to the damage flag 0x40100000 that
 * takeDamage raises. It then starts strikes through tryInteract and calls the handler for the
 * current state; each handler reads keys from GameScreen and environment statics from GameObject
 * to choose the next state and an animation from AnimTable.TRANS_START[state][n]. Positions and
 * velocities keep 8 fractional bits, and queued action or climb requests last one frame.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends GameObject {

    /**
     * While true, takeDamage returns false and leaves health unchanged.
     */
    public boolean blocking = false;

    /**
     * Climb request read by tryQueuedAction and cleared at the end of each updateFrame. climbX is
     * added to posX as a fixed-point value, while climbTop and climbBottom are whole-unit y values
     * compared with posY >> 8 and with the box bottom.
     */
    public boolean climbQueued = false;
    public int climbDirection;
    public int climbX = 0;
    public int climbTop, climbBottom;


    /**
     * Action request for tryQueuedAction, cleared with climbQueued at the end of updateFrame.
     * actionKind 0, 1, 2 and 3 lead to states 19, 18, 20 and 30. actionX and actionY are
     * fixed-point positions. actionMinX and actionMaxX clamp posX for kinds 0 and 3, and
     * actionMinY is a lower bound on posY for kind 1.
     */
    public boolean actionQueued = false;
    public int actionKind;
    public int actionDir;
    public int actionX, actionY;
    public int actionMinX, actionMaxX;
    public int actionMinY;

  /**
   * stats[0] is the health that takeDamage lowers and that updateFrame and the target loops test
   * against zero.
   */
  public final void initHealth() {
    int maxHp = getStat(16398);
    stats[0] = maxHp;
}

/**
 * super.initialize runs first so that the health, state and flags set next are not overwritten.
 * setState here is this class's override, so defaultFlags and the state flag masks are applied
 * too.
 */
public final void initialize() {
    super.initialize();

    initHealth();

    setState(0);
    setAnim(AnimTable.TRANS_START[0][0]);

    // Bit 0x1000000 is set directly on flags rather than through orFlags.
    flags |= 0x1000000;

    resetPhysics();
}

    /**
     * startScene calls this right before it snaps the camera to its target.
     */
    public final void enterScene() {
        GameScreen.setCameraTarget(posX >> 8, posY >> 8);
    }

    /**
     * Static, so it is shared by every instance. While true, updateFrame returns right after the
     * knockout chance, which skips input, state handlers, pushing and the clearing of queued
     * requests. takeDamage resets it when health runs out while a linked object exists.
     */
    public static boolean linkedToPartner = false;
    /**
     * Camera request for a single frame. The low byte gives a y offset, the second byte an x
     * offset, and bits 0x1000000, 0x2000000 and 0x8000000 clamp the camera. updateFrame reads bit
     * 0x8000000 before updateCameraTarget zeroes the field.
     */
    public int pendingFlags;
    /**
     * Fallback offset bytes for updateCameraTarget. 0x609 gives y byte 9 and x byte 6, so the
     * camera sits 10 units above the player and 16 units ahead of the facing direction. 0x808,
     * used in state 28, gives no offset on either axis.
     */
    public int defaultFlags;
    /**
     * Countdown for the end of a dash. It is set to 20 when the forward key is released and to 5
     * when a slide starts, and returnToIdle runs when it reaches zero.
     */
    public int dashEndTimer = 0;
    /**
     * Fixed-point y at the moment state 5 or 6 was entered.
     */
    public int fallStartY;

    /**
     * 0 checks only leftTarget or rightTarget, and any other value walks the active object list in
     * attackNearbyTargets.
     */
    public static int targetingMode = 1;


    /**
     * Returns false and changes nothing when super.setState refuses the state. Otherwise it
     * applies the common flag masks and resets defaultFlags to 0x609 before the per-state changes,
     * so a value set for state 28 does not carry into later states.
     */
    public final boolean setState(int newState) {
        if (!super.setState(newState)) return false;

        setFlags(0x5A000000);

        defaultFlags = 0x609;
        orFlags(0x40002000);

        switch (newState) {
            case 5:
            case 6:
                // The start of a fall is recorded here so that updateLand can measure the drop.
                fallStartY = posY;
                break;
            case 13:
            case 26:
                // States 13 and 26 call setFlags with the same mask that orFlags just applied.
                setFlags(0x40002000);
                break;
            case 19:
                defaultFlags = 0x609;
                break;
            case 28:
                defaultFlags = 0x808;
                setFlags(0x40002000);
                break;
        }
        return true;
    }

    public final void updateCameraTarget() {
        // Nothing is done while a linked object exists, and pendingFlags is not zeroed in that
        // case either.
        if (GameObject.linkedObject != null) return;

        // low byte and second byte fall back to the defaults when not set
        int bounds = pendingFlags & ~0xffffff;
        // Each offset byte comes from pendingFlags when it is nonzero and from defaultFlags
        // otherwise. Only the bits above 0xffffff come from pendingFlags alone.
        int ySource = (pendingFlags & 0xff) != 0 ? pendingFlags : defaultFlags;
        int xSource = (pendingFlags & 0xff00) != 0 ? pendingFlags : defaultFlags;
        int camera = bounds | (ySource & 0xff) | (xSource & 0xff00);


        int yOffset = camera & 0xff;
        // Byte 8 means no vertical offset, and each step away from 8 moves the target 10 units.
        // For example, byte 9 with posY >> 8 at 200 gives 190.
        int desiredY = (posY >> 8) - ((yOffset - 8) * 10);


        // The x byte is centred on 8 as well, with 8 units per step. For example, byte 6 gives
        // -0x200, then -2 after the shift, then -16.
        int xStep = (camera & 0xff00) - 2048;
        int xOffset = (xStep >> 8) * 8;


        // Mirrors the offset so the camera leads in the facing direction: with byte 6 and facing
        // 1, desiredX becomes posX + 16.
        if (dir() == -1) xOffset = -xOffset;

        int desiredX = (posX >> 8) - xOffset;


        // Bit 0x1000000 stops the target from moving left of its current x, and bit 0x2000000
        // stops it from moving right.
        if ((camera & 0x1000000) != 0) desiredX = Math.max(desiredX, GameScreen.cameraTargetX);
        if ((camera & 0x2000000) != 0) desiredX = Math.min(desiredX, GameScreen.cameraTargetX);


        // Bit 0x8000000 stops the target from moving to a larger y than its current one.
        if ((camera & 0x8000000) != 0) desiredY = Math.min(desiredY, GameScreen.cameraTargetY);

        GameScreen.setCameraTarget(desiredX, desiredY);
        // Runs after the new camera target is set, so the player is clamped against the updated
        // target.
        clampToBounds();
        // Zeroing here makes each request last exactly one frame.
        pendingFlags = 0;
    }

    public final void clampToBounds() {
        // The shift binds after the additions, so the limits are ((cameraTargetX - 64) + 9) << 8
        // and ((cameraTargetX + 64) - 9) << 8, which is 55 units either side. With a target of
        // 200, posX stays between 145 << 8 and 255 << 8. The clamp applies only when the player is
        // stopped or moving outward, and it zeroes both velX and speedY.
        if (posX <= (GameScreen.cameraTargetX - 64) + 9 << 8 && velX <= 0) {
            posX = (GameScreen.cameraTargetX - 64) + 9 << 8;
            speedY = velX = 0;
        }
        else if (posX >= (GameScreen.cameraTargetX + 64) - 9 << 8 && velX >= 0 ) {
            posX = (GameScreen.cameraTargetX + 64) - 9 << 8;
            speedY = velX = 0;
        }
    }

    public final void update() {
        // Scene 5 is the only scene in which the player is updated.
        if (GameScreen.scene != 5) return;

        updateFrame();

        // Cleared after updateFrame has read them, so a target set for one frame is not reused on
        // the next.
        leftTarget = null;
        rightTarget = null;

        updateCameraTarget();
    }

    /**
     * Read by classifyTarget and by mode 0 of attackNearbyTargets.
     */
    public Npc leftTarget;
    public Npc rightTarget;

    public final void updateFrame() {

        // Reads pendingFlags before update calls updateCameraTarget, which zeroes it. With bit
        // 0x8000000 present, rollChance(10, 30) may force state 11.
        if ((pendingFlags & 0x8000000) != 0 && rollChance(10, 30)) {
            setState(11);
        }
        // A linked player skips the rest of the frame, including the state handler and the reset
        // of queued requests.
        if(linkedToPartner)
        	return;
        if (state != 36) blocking = false;


        // The window opened by openComboWindow lasts six frames, counting 6 down to 1. Holding key
        // 16384 in that window marks the timer -1 and raises 0x40004000 for the combo check in
        // updateAttack.
        if (comboWindow > 0) {
            comboWindow--;
            if (GameScreen.isKeyHeld(16384)) {
                comboWindow = -1;
                orFlags(0x40004000);
                GameScreen.resetKeys();
            }
        }

        // Reacts one frame after takeDamage raised 0x40100000. Zero health leads to state 11.
        // States 5, 13, 28, 30 and 19 keep their state and play their own hurt animation, and any
        // other state goes to hit stun, state 10.
        if (checkFlag(0x40100000)) {
            if (stats[0] <= 0) {
                setState(11);
                playAnim(AnimTable.TRANS_START[11][0], -1, 3);
                orFlags(0x42000000);
            } else if (state == 5) {
                setAnim(AnimTable.TRANS_START[5][11]);
            } else if (state == 13) {
                setAnim(AnimTable.TRANS_START[13][2]);
            } else if (state == 28) {
                setAnim(AnimTable.TRANS_START[28][6]);
            } else if (state == 30) {
                // takeDamage sets or clears 0x40020000 in state 30 depending on how far the
                // animation had run when the hit landed.
                if(checkFlag(0x40020000))
                	setAnim(AnimTable.TRANS_START[30][3]);
                else
                	setAnim(AnimTable.TRANS_START[30][10]);
            } else if (state == 19) {
                setAnim(AnimTable.TRANS_START[19][3]);
            } else {
                // The crouch animation is set first for the crouch states. Hit stun is not entered
                // again when the state is already 10.
                if (state == 4 || state == 38) setAnim(AnimTable.TRANS_START[4][0]);
                if (state != 10) setState(10);
            }
            // Handled once, so the hurt reaction does not repeat on the next frame.
            setFlags(0x40100000);
        }


        // Runs before the state handler, so a strike started here is handled this same frame in
        // state 8, 9, 37 or 38.
        tryInteract();

        stateTime++;
        advanceFrame();

        // A state without a case here, such as 14, 15, 26, 30 or 36, gets no handler call and only
        // the generic processing around this switch.
        switch (state) {
            case 0: updateIdle(); break;
            case 1: updateRun(); break;
            case 2: updateDash(); break;
            case 3: updateBrake(); break;
            case 4: updateCrouch(); break;
            case 5: updateJump(); break;
            case 6: updateFall(); break;
            case 7: updateLand(); break;
            case 8: case 9: updateAttack(); break;
            case 10: updateHitStun(); break;
            case 11: updateKnockedOut(); break;
            case 12: updateLedgeClimb(); break;
            case 13: updateHang(); break;
            case 23: updateClimb(); break;
            case 28: updateLadder(); break;
            case 37: updateEmptyStrike(); break;
            case 38: updateCrouchEmptyStrike(); break;
        }


        // Probes in the direction of movement, in whole units. Because the shift is arithmetic,
        // velX of -100 gives -1, while velX of 100 gives 0 and falls back to the facing direction.
        int checkDir = velX >> 8;
        if (checkDir == 0) checkDir = dir();


        GameObject nearby;
        // The overlap is resolved only against a living object. While push-locked, against a wall,
        // on a ladder (28) or in state 12, the other object is moved; otherwise the player is
        // moved, with one extra unit (256) along its velocity.
        if ((nearby = findNearby(checkDir, -1)) != null && nearby.stats[0] > 0) {
            if (GameObject.pushLocked || GameObject.wallContact || state == 28 || state == 12) {
                nearby.pushX = nearby.computeHitOffset(this) - posX;
            } else {
               pushX = computeHitOffset(nearby) - posX;
                pushX += (velX > 0 ? 256 : -256);
            }
        }

        // Requests last one frame, so anything that queues them must do so again each frame.
        actionQueued = climbQueued = false;
    }

    public final int computeHitOffset(GameObject obj) {
         // Side effect: in slide animation [4][1], velX is zeroed when its sign is opposite to the
         // facing. dir() ^ velX is negative when exactly one of them is negative, for example dir
         // 1 with velX -512.
         if (anim == AnimTable.TRANS_START[4][1] && (dir() ^ velX) < 0) velX = 0;
        // Uses hit box 8 when facing the other object and 9 otherwise, and picks the other
        // object's box the same way.
        return getHitBox(facesTarget(obj) ? (short) 8 : (short) 9, obj,
                obj.facesTarget(this) ? (short) 8 : (short) 9);
    }
   public final boolean takeDamage(GameObject from, int amount) {

    // The countdown runs per call to takeDamage, not per frame, and a call made while it is
    // positive is refused.
    if (invulnTimer > 0) {
        invulnTimer--;
        return false;
    }
    // Keeps the countdown from staying negative after other code lowers it.
    if (invulnTimer <= 0) invulnTimer = 0;


    // Returns false and changes nothing when already at zero health or blocking (a call while
    // invulnerable was refused above). blocking is cleared every frame unless the state is 36.
    if (stats[0] <= 0 || blocking) return false;


    // There is no lower bound, so health can go below zero.
    stats[0] -= amount;
    GameScreen.setStatusFlag(0, 4);

    // When a linked object exists, dying here enters state 11 at once and releases the link.
    // Without a link, the knockout is started on the next frame by updateFrame.
    if (stats[0] <= 0) {
        if (GameObject.linkedObject != null) {
            setState(11);
            playAnim(AnimTable.TRANS_START[11][0], -1, 3);
            orFlags(0x42000000);
            linkedToPartner = false;
            GameObject.linkedObject.setDead(false);
            GameObject.linkedObject = null;
            GameScreen.setStatusFlag(0, 1);
        }
    }


    // updateFrame picks up this flag on the next frame to run the hurt reaction.
    orFlags(0x40100000);


    if (state == 30) {
        if (anim >= AnimTable.TRANS_START[30][6])
            setFlags(0x40020000);
        else
            orFlags(0x40020000);
    }

    return true;
}
/**
 * Checks run in priority order and the first match returns: falling, turning, then, only in base
 * idle animation [0][0], the key 2 actions, dash, run, ladder, ledge grab, special, pole and jump.
 */
public final void updateIdle() {

    if (!GameObject.onGround) {
        setState(6);
        setAnim(AnimTable.TRANS_START[6][0]);
        return;
    }


    // getFacingBit(false) gives whichever of keys 4 and 8 points away from the facing direction.
    if (GameScreen.isKeyHeld(getFacingBit(false)) || GameScreen.isKeyDown(getFacingBit(false))) {
        turnAround();
        return;
    }


    if (anim == AnimTable.TRANS_START[0][0]) {

        // The fidget animation starts once idleFidgetInterval has elapsed with no key pressed, and
        // the [0][1] branch below returns from it when it finishes.
        if (hasElapsed(idleFidgetInterval) && !GameScreen.isAnyKeyPressed())
            setAnim(AnimTable.TRANS_START[0][1]);


        if (GameScreen.isKeyHeld(2)) {
            if (GameObject.ladderBelow) {
                setState(28);
                posX = GameObject.anchorX;
                posY = GameObject.anchorY;
                orFlags(0x4A000000);
                setAnim(AnimTable.TRANS_START[28][2]);
            } else {
                if (GameObject.ledgeBelow) {
                    setState(12);
                    posX = GameObject.ledgeX;
                    posY = GameObject.ledgeY;
                    setDir(GameObject.ledgeDir);
                    orFlags(0x48000000);
                    setAnim(AnimTable.TRANS_START[12][1]);
                    return;
                }
                // If setState(4) is refused, the method goes on to the checks below in the same
                // frame.
                if (setState(4)) {
                    setAnim(AnimTable.TRANS_START[4][0]);
                    return;
                }
            }
        }


        // Requires setState(2) to succeed; otherwise a double tap is treated as a normal forward
        // press below.
        if (GameScreen.isKeyDoubleTapped(getFacingBit(true)) && setState(2)) {
            setAnim(AnimTable.TRANS_START[2][0]);
            setFlags(0x42000000);
            return;
        }
        if (GameScreen.isKeyDown(getFacingBit(true)) || GameScreen.isKeyHeld(getFacingBit(true))) {
            setState(1);
            setAnim(AnimTable.TRANS_START[1][0]);
            setFlags(0x42000000);
            return;
        }

        // A ladder above takes priority over the ledge grab, special, pole and plain jump that
        // also use key 1.
        if (GameScreen.isKeyHeld(1) && GameObject.ladderAbove) {
            setState(28);
            posX = GameObject.anchorX;
            posY = GameObject.anchorY;
            orFlags(0x4A000000);
            setAnim(AnimTable.TRANS_START[28][1]);
            return;
        }

        // canLedgeGrab stores the grab point in GameObject.grabX and grabY before returning true.
        if (GameScreen.isKeyDown(1) && canLedgeGrab()) {
            posX = GameObject.grabX;
            posY = GameObject.grabY;
            setState(27);
            orFlags(0x42000000);
            setAnim(AnimTable.TRANS_START[27][0]);
            return;
        }
        if (GameScreen.isKeyHeld(1) && GameObject.specialAvailable) {
            orFlags(0x42000000);
            setState(25);
            playAnim(AnimTable.TRANS_START[25][0], 8, -1);
            return;
        }
        if (GameObject.poleAvailable && (GameScreen.isKeyHeld(1) || GameScreen.isKeyDown(1))) {
            setState(36);
            setAnim(AnimTable.TRANS_START[36][0]);
            posX = GameObject.poleX;
            return;
        }

        // updateJump tests 0x40000800 on the finished first jump animation to choose between
        // [5][1] and [5][3].
        if (GameScreen.isKeyHeld(1)) {
            setState(5);
            setAnim(AnimTable.TRANS_START[5][0]);
            orFlags(0x42000000);
            setFlags(0x40000800);
            // Lifts the player 2 whole units (512) so the first airborne frame starts clear of the
            // ground.
            posY -= 512;
            // Event 2 releases the held target if one is set.
            onTargetEvent(2, heldTarget);
            return;
        }
    } else if (anim == AnimTable.TRANS_START[0][1]) {
        // 0x44000000 is the finished flag; the fidget returns to base idle when it ends.
        if (checkFlag(0x44000000))
            setAnim(AnimTable.TRANS_START[0][0]);
    }
}

public final void updateCrouch() {
    // Cleared every crouch frame. The slide branch sets it to 1 each frame, so during a slide the
    // first takeDamage call in a frame is refused, because it lowers the timer from 1 to 0, and a
    // second call would land.
    invulnTimer = 0;


    // There is no return here, so the crouch animation checks below still run after the state
    // changes to 6.
    if (!GameObject.onGround) {
        setState(6);
        // Turns around when velX moves against the facing direction and ground is missing on the
        // side the player faces.
        if (!GameObject.groundRight && dir() == 1 && velX < 0) turnAround();
        else if (!GameObject.groundLeft && dir() == -1 && velX > 0) turnAround();
        setAnim(AnimTable.TRANS_START[6][0]);
    }


    if (anim == AnimTable.TRANS_START[4][0]) {
        if (GameScreen.isKeyHeld(getFacingBit(false))) {
            turnAround();
            return;
        }
        // stateTime > 5 keeps a slide from starting within the first five frames of the crouch.
        if (GameScreen.isKeyDoubleTapped(getFacingBit(true)) && stateTime > 5) {
            setAnim(AnimTable.TRANS_START[4][1]);
            return;
        }
        if (GameScreen.isKeyHeld(getFacingBit(true)) || GameScreen.isKeyDown(getFacingBit(true))) {
            // Forward input starts the crawl animation [4][2].
            setFlags(0x56000000);
            setAnim(AnimTable.TRANS_START[4][2]);
            return;
        }
        // With key 2 and neither a ladder nor a ledge below, nothing happens and the crouch
        // continues.
        if (GameScreen.isKeyHeld(2)) {
            if (GameObject.ladderBelow) {
                setState(28);
                posX = GameObject.anchorX;
                posY = GameObject.anchorY;
                orFlags(0x4A000000);
                setAnim(AnimTable.TRANS_START[28][2]);
            } else if (GameObject.ledgeBelow) {
                setState(12);
                posX = GameObject.ledgeX;
                posY = GameObject.ledgeY;
                setDir(GameObject.ledgeDir);
                setAnim(AnimTable.TRANS_START[12][1]);
                return;
            }
        }
        // Key 1 stands the player up through returnToIdle.
        if (GameScreen.isKeyHeld(1)) {
            returnToIdle();
            return;
        }
    }
    else if (anim == AnimTable.TRANS_START[4][2]) {
        // The crawl returns to the crouch pose once an animation loop ends without forward input.
        if (checkFlag(0x44000000) && !GameScreen.isKeyDown(getFacingBit(true))) {
            setAnimWithFlags(AnimTable.TRANS_START[4][0], 1, 0x52000000);
            return;
        }
        if (GameScreen.isKeyDoubleTapped(getFacingBit(true)) && stateTime > 5) {
            setAnim(AnimTable.TRANS_START[4][1]);
            return;
        }
        // Crawling into a wall that is not blocked leads to state 34.
        if (GameObject.wallContact && !GameObject.wallContactBlocked) {
            setState(34);
            setAnim(AnimTable.TRANS_START[34][0]);
            return;
        }
    }
    else if (anim == AnimTable.TRANS_START[4][1]) {
        invulnTimer = 1;
        // When the slide ends, stateTime is reset, so a new slide needs five more frames.
        if (checkFlag(0x44000000)) {
            invulnTimer = 0;
            stateTime = 0;
            setAnimWithFlags(AnimTable.TRANS_START[4][0], 1, 0x50000000);
        }
    }
}

public final void updateRun() {

    // Grabbing a pole is checked before queued actions and before jumping.
    if (GameObject.poleAvailable && GameScreen.isKeyHeld(1)) {
        setState(36);
        setAnim(AnimTable.TRANS_START[36][0]);
        posX = GameObject.poleX;
        return;
    }

    // A kind 3 request is ignored during the first three frames of running; any other kind is
    // taken at once. Only posY is taken from the request, and the state becomes 30 whatever the
    // kind.
    if (actionQueued && (actionKind != 3 || stateTime >= 3)) {
        posY = actionY;
        setState(30);
        setAnim(AnimTable.TRANS_START[30][8]);
        return;
    }
    // There is no return after falling, so the dash and jump checks below can still replace state
    // 6 in this frame.
    if (!GameObject.onGround) {
        setState(6);
        setAnim(AnimTable.TRANS_START[6][0]);
    }

    if (GameScreen.isKeyDoubleTapped(getFacingBit(true)) && setState(2)) {
        setAnim(AnimTable.TRANS_START[2][0]);
        setFlags(0x42000000);
        return;
    }
    if (GameScreen.isKeyHeld(1)) {
        setState(5);
        setAnim(AnimTable.TRANS_START[5][0]);
        orFlags(0x42000000);
        posY -= 512;
        onTargetEvent(2, heldTarget);
        // Clears input so the jump key is not read again by another check this frame.
        GameScreen.resetKeys();
        return;
    }
    // stateTime > 3 keeps a tap of at least four frames as a run before the player stops.
    if (!GameScreen.isKeyDown(getFacingBit(true)) && stateTime > 3) {
        setState(0);
        setAnim(AnimTable.TRANS_START[0][0]);
    }
}

public final void updateDash() {
    // Key 16384 interrupts the dash with attack animation [8][5].
    if (GameScreen.isKeyHeld(16384)) {
        setState(8);
        setAnim(AnimTable.TRANS_START[8][5]);
        return;
    }
    // While the end countdown is positive, the player can brake with the backward key, slide with
    // key 2 (countdown reset to 5), or fall. Otherwise the countdown runs down to returnToIdle,
    // which turns state 2 into brake state 3.
    if (dashEndTimer > 0) {
        // The brake and slide checks are skipped while the slide animation is already playing.
        if (anim != AnimTable.TRANS_START[4][1]) {
            if (GameScreen.isKeyHeld(getFacingBit(false)) || GameScreen.isKeyDown(getFacingBit(false))) {
                dashEndTimer = 0;
                setState(3);
                setAnim(AnimTable.TRANS_START[3][0]);
                return;
            }
            if (GameScreen.isKeyHeld(2)) {
                dashEndTimer = 5;
                setAnim(AnimTable.TRANS_START[4][1]);
                return;
            }
        }
        if (!GameObject.onGround) {
            setState(6);
            setAnim(AnimTable.TRANS_START[6][0]);
            return;
        }
        if (--dashEndTimer <= 0) {
            dashEndTimer = 0;
            returnToIdle();
            return;
        }
    }
    if (!GameObject.onGround) {
        setState(6);
        setAnim(AnimTable.TRANS_START[6][0]);
    }
    // Jump from a dash: if setAnim accepts dash jump animation [5][5], the countdown is cleared
    // and updateJump follows the [5][5] chain. If not, the normal jump animation is used with
    // 0x40000800.
    if (GameScreen.isKeyHeld(1)) {
        setState(5);
        if (setAnim(AnimTable.TRANS_START[5][5])) {
            dashEndTimer = 0;
        } else {
            setAnim(AnimTable.TRANS_START[5][0]);
            orFlags(0x40000800);
        }
        posY -= 512;
        onTargetEvent(2, heldTarget);
        orFlags(0x42000000);
        return;
    }
    // Releasing the forward key starts the 20-frame countdown only once, and the method returns,
    // so the wall checks below need the key still held.
    if (!GameScreen.isKeyDown(getFacingBit(true))) {
        if (dashEndTimer == 0) {
            dashEndTimer = 20;
        }
        return;
    }
    if (GameObject.climbWallAvailable && GameScreen.isKeyDown(getFacingBit(true))) {
        setState(14);
        // Places the player so that box offset 8 lines up with the climbable wall x.
        posX = GameObject.climbWallX - (box[8] << 8);
        playAnim(AnimTable.TRANS_START[14][0], 8, -1);
        return;
    }
    if (GameObject.wallContact && !GameObject.wallContactBlocked) {
        setState(34);
        setAnim(AnimTable.TRANS_START[34][0]);
        return;
    }
    if (GameScreen.isKeyHeld(16384)) {
        setState(8);
        setAnim(AnimTable.TRANS_START[8][5]);
        return;
    }
}

public final void updateHang() {
    // Key 1 pulls up into state 12, and key 2 drops into a fall with no horizontal speed.
    if (GameScreen.isKeyHeld(1)) {
        setState(12);
        setAnim(AnimTable.TRANS_START[12][0]);
        orFlags(0x42000000);
        return;
    }
    if (GameScreen.isKeyHeld(2)) {
        setState(6);
        playAnim(AnimTable.TRANS_START[6][0], 8, 1);
        velX = 0;
        return;
    }
    if (anim == AnimTable.TRANS_START[13][1]) {
        // Hang animation [13][1] releases the player after 30 frames.
        if (stateTime >= 30) {
            setState(6);
            playAnim(AnimTable.TRANS_START[6][0], 8, 1);
            velX = 0;
            return;
        }
    } else if (anim == AnimTable.TRANS_START[13][2] && checkFlag(0x44000000)) {
        setAnim(AnimTable.TRANS_START[13][0]);
    }
}

public final void updateAttack() {
    // An attack that finishes in the air becomes a fall.
    if (!GameObject.onGround && checkFlag(0x44000000)) {
        setState(6);
        setAnim(AnimTable.TRANS_START[6][0]);
        return;
    }
    // Damage 25 is tried on every frame; attackNearbyTargets limits hits to one pass per animation
    // frame.
    attackNearbyTargets(25);
    if (checkFlag(0x44000000)) {
        // When the animation is finished and the combo conditions are not met, any of the three
        // combo animations, and any other attack animation, returns to idle.
        if (anim == AnimTable.TRANS_START[8][2] || anim == AnimTable.TRANS_START[8][3] || anim == AnimTable.TRANS_START[8][4]) {
            // chain into the next of the three combo animations
            if (checkFlag(0x40010000) && checkFlag(0x40004000)) {
                // This relies on the three combo ids being consecutive. With base, base+1 and
                // base+2, the third wraps back to the first. Chaining needs 0x40010000, which
                // attackNearbyTargets raises on a landed hit. It also needs 0x40004000, which
                // updateFrame raises when key 16384 is held inside the combo window.
                setAnim((anim - AnimTable.TRANS_START[8][2] + 1) % 3 + AnimTable.TRANS_START[8][2]);
                // Opening the window again gives the next combo step six more frames for input.
                openComboWindow();
                return;
            }
            setState(0);
            setAnim(AnimTable.TRANS_START[0][0]);
            return;
        }
        setState(0);
        setAnim(AnimTable.TRANS_START[0][0]);
    }
}

public final void updateFall() {

    // A queued action, climb or hang takes priority over landing.
    if (tryQueuedAction()) return;

    if (GameObject.onGround) {
        setState(7);
        setAnim(AnimTable.TRANS_START[7][0]);
    }
}

public final void updateLand() {

    // 40960 is 160 whole units of drop.
    if (((posY - fallStartY) > 40960)) {
        // Damage is 10 plus 5 for each full 16 units past 160. For example, a 200-unit drop gives
        // (200 - 160) / 16 = 2 steps, and 10 + 2 * 5 = 20. The player is its own source of damage.
        takeDamage(this, 10 + (((posY - fallStartY >> 8) - 160) / 16) * 5);
    }

    // The landing check above runs on every frame spent in state 7.
    if (!GameObject.onGround) {
        setState(6);
        setAnim(AnimTable.TRANS_START[6][0]);
        return;
    } else if (checkFlag(0x44000000)) {
        returnToIdle();
        return;
    }
}

public final void updateHitStun() {
    // Hit stun ends when its animation finishes, and the next state follows prevState.
    if (checkFlag(0x44000000)) {
        setFlags(0x5A000000);
        switch (prevState) {
            case 0:
                setState(prevState);
                setAnim(AnimTable.TRANS_START[0][0]);
                break;
            case 4:
                setState(prevState);
                setAnim(AnimTable.TRANS_START[4][0]);
                break;
            // Being hit during anim 32 returns to state 4, where updateCrouchEmptyStrike ends.
            case 38:
                setState(4);
                setAnim(AnimTable.TRANS_START[4][0]);
                break;
            case 37:
                setState(0);
                setAnim(AnimTable.TRANS_START[0][0]);
                break;
            // Any other previous state goes through returnToIdle, which can also pick a fall or
            // brake, and its physics are reset.
            default:
                returnToIdle();
                resetPhysics();
                break;
        }
    }
}

public final void updateKnockedOut() {
    // The first knockout animation waits to finish on the ground. If the player is airborne,
    // physics is reset and the second animation starts at once.
    if (anim == AnimTable.TRANS_START[11][0]) {
        if (checkFlag(0x44000000) && GameObject.onGround) {
            setAnim(AnimTable.TRANS_START[11][1]);
        } else if (!GameObject.onGround) {
            resetPhysics();
            setAnim(AnimTable.TRANS_START[11][1]);
        }
    } else {
        if (checkFlag(0x44000000)) {
            // When the second animation ends, the object is marked with setDead(false) and the
            // game switches to scene 9.
            setDead(false);
            GameScreen.changeScene(9);
        }
    }
}

public final void updateEmptyStrike() {

    // Animation 31 is set by applyInteraction for an empty strike from standing, dashing or state
    // 34.
    if (anim == 31) {
        if (checkFlag(0x44000000)) {
            // There is no return, so the movement below still runs on the frame the strike ends.
            setState(0);
            setAnim(AnimTable.TRANS_START[0][0]);
        }
        fillBounds(2, GameObject.rectA);
        // Area 2 counts as present when either corner coordinate differs. attackNearbyTargets
        // instead needs both width and height to be nonzero.
        if (GameObject.rectA[0] != GameObject.rectA[2] || GameObject.rectA[1] != GameObject.rectA[3]) {
            // While the bounds area is non-empty, moveAway runs twice per frame. In
            // updateCrouchEmptyStrike it runs once, and only when frameStep is not negative.
            moveAway();
            moveAway();
        }

    }
}
public final void updateCrouchEmptyStrike() {
    // Animation 32 is the crouching empty strike, and it ends back in crouch state 4.
    if (anim == 32) {
        if (checkFlag(0x44000000)) {
            setState(4);
            setAnim(AnimTable.TRANS_START[4][0]);
        }
        fillBounds(2, GameObject.rectA);
        if (GameObject.rectA[0] != GameObject.rectA[2] || GameObject.rectA[1] != GameObject.rectA[3]) {
            if (frameStep >= 0) {
                moveAway();
            }
        }
    }
}

/**
 * Applies attackDmg through canHit to targets overlapping the attack area (bounds area 2) of the
 * current frame, and raises 0x40010000 on a hit, which lets updateAttack chain combos.
 * lastHitFrame limits damage to one pass per animation frame.
 */
private void attackNearbyTargets(int attackDmg) {
    // A frame whose attack area has zero width or height deals no damage.
    fillBounds(2, GameObject.rectA);
    if (GameObject.rectA[0] == GameObject.rectA[2] || GameObject.rectA[1] == GameObject.rectA[3])
        return;
    GameObject obj;
    Animation animation = GameScreen.animations[animSet];
    // Frames without frame info in the animation set also deal no damage.
    if (!animation.hasFrameInfo(anim, frame)) return;

    obj = null;

    // Mode 0 checks one target, picked by flag 0x80000001. Other modes walk the sprite list from
    // activeHead through nextLink until -1.
    if (targetingMode == 0) {
        // Facing flag 0x80000001 picks leftTarget; otherwise rightTarget is used.
        obj = checkFlag(0x80000001) ? leftTarget : rightTarget;
        // Damage is tried only when the animation frame differs from the last one recorded. The
        // result sets or clears 0x40010000, so onHit keeps running on later frames while the flag
        // holds.
        if (lastHitFrame != frame) {
            if (canHit(obj, attackDmg)) {
               // A hit that takes the target to zero health or below is counted in
               // gameCounters[3].
               if (obj.stats[0] <= 0) GameScreen.gameCounters[3]++;
                // rectA is reused here, so after a hit it holds the target's area 1 bounds.
                obj.fillBounds(1, GameObject.rectA);
                orFlags(0x40010000);
            } else {
                setFlags(0x40010000);
            }
        }
        if (checkFlag(0x40010000))
            onHit(obj);
    }

    else {
        int index = GameScreen.activeHead;
        // At the start of each new animation frame, setFlags is applied to 0x40010000 before the
        // targets are tested again.
        if (lastHitFrame != frame) setFlags(0x40010000);

        while (index != -1) {
            obj = GameScreen.objects[index];

            // Candidates need bit 1 in spriteData for their type, positive health and flag
            // 0x80000008.
            if ((GameScreen.spriteData[obj.type] & 1) != 0 && obj.stats[0] > 0 && obj.checkFlag(0x80000008)) {
                // A landed hit marks the target with 0x40800000. On a repeated animation frame,
                // setFlags(0x40800000) is applied to each candidate instead.
                if (lastHitFrame != frame) {
                    if (canHit(obj, attackDmg)) {
                        // canHit may take the target to zero health, which is counted in
                        // gameCounters[3].
                        if (obj.stats[0] <= 0) GameScreen.gameCounters[3]++;
                        obj.fillBounds(1, GameObject.rectA);
                        orFlags(0x40010000);
                        obj.orFlags(0x40800000);
                    }
                } else {
                    obj.setFlags(0x40800000);
                }

                // onHit runs for each candidate that carries 0x40800000 after the step above.
                if (obj.checkFlag(0x40800000))
                    onHit(obj);
            }
            index = GameScreen.nextLink[index];
        }
        // lastHitFrame is recorded only when something was hit. After a miss, the same animation
        // frame is tried again on the next update.
        if (checkFlag(0x40010000))
            lastHitFrame = frame;
    }
}

public final void updateLedgeClimb() {
    // Ledge descent animation [12][1] either ends in a hang, when 0x48000000 is set, or returns to
    // idle.
    if (anim == AnimTable.TRANS_START[12][1] && checkFlag(0x44000000)) {
        if (checkFlag(0x48000000)) {
            setFlags(0x48000000);
            setState(13);
            setDir(dir());
            setAnim(AnimTable.TRANS_START[13][0]);
            return;
        }
        if (checkFlag(0x44000000)) {
            returnToIdle();
        }
    }
}

public final void updateJump() {
    // Catching a ladder mid-jump overrides everything else in this handler.
    if (GameObject.ladderAbove) {
        setState(28);
        orFlags(0x50000000);
        // markers[0] tells updateLadder to treat the climb animation as finished on its first
        // frame.
        markers[0] = 1;
        setAnim(AnimTable.TRANS_START[28][0]);
        posX = GameObject.anchorX;
        // The player is placed one box height above the anchor. markers[0] makes updateLadder
        // treat the animation as finished on its next frame.
        posY = GameObject.anchorY - (box[3] - box[1] << 8);
        return;
    }

    // Queued actions, climbs and hangs come next and end the handler when taken.
    if (tryQueuedAction()) return;
    // The backward key turns the player in the air, and keys 4 and 8 then set a fixed horizontal
    // speed of 8 units (2048).
    if (GameScreen.isKeyHeld(getFacingBit(false))) {
        turnAround();
    }
    if (GameScreen.isKeyHeld(4)) {
        velX = -2048;
    }
    if (GameScreen.isKeyHeld(8)) {
        velX = 2048;
    }
    // The limit is tileHeight << 9. For example, tileHeight 16 gives 8192, which is 32 whole units.
    if (GameObject.hangAvailable && (prevState != 13 || stateTime > 5) && speedY < (GameScreen.tileHeight << 9)) {
        posX = GameObject.anchorX;
        posY = GameObject.anchorY;
        setState(13);
        setAnim(AnimTable.TRANS_START[13][0]);
        return;
    }
    // 1 | getStanceBit(true) is passed as a single mask. There is no return, so the animation
    // checks below still run after state 15 starts.
    if (GameObject.swingAvailable && GameScreen.isKeyDown(1 | getStanceBit(true)) && speedY <= 0) {
        setState(15);
        setAnim(AnimTable.TRANS_START[15][0]);
        setFlags(0x42000000);
    }
    // Jump animation chains: [5][0] goes to [5][1] and [5][2] when 0x40000800 is set, otherwise to
    // [5][3] and [5][4]. [5][8] goes to [5][9] and [5][10]. The last animation of each chain lands
    // in state 7.
    if (anim == AnimTable.TRANS_START[5][0]) {
        if (checkFlag(0x44000000)) {
            if (checkFlag(0x40000800)) {
                setAnim(AnimTable.TRANS_START[5][1]);
            } else {
                setAnim(AnimTable.TRANS_START[5][3]);
            }
        }
    } else if (anim == AnimTable.TRANS_START[5][1]) {
        if (checkFlag(0x44000000)) {
            setFlags(0x41000000);
            setAnim(AnimTable.TRANS_START[5][2]);
        }
    } else if (anim == AnimTable.TRANS_START[5][3]) {
        if (checkFlag(0x44000000)) {
            setFlags(0x41000000);
            setAnim(AnimTable.TRANS_START[5][4]);
        }
    } else if (anim == AnimTable.TRANS_START[5][11]) {
        // Hurt animation [5][11], set by updateFrame on a hit in state 5, sets the shared onGround
        // static before landing when the animation ends.
        GameObject.onGround = true;
        if (GameObject.onGround) {
            if(checkFlag(0x44000000)) {
                setState(7);
                setAnim(AnimTable.TRANS_START[7][0]);
                setFlags(0x44000000);
            }
        }
    } else if (anim == AnimTable.TRANS_START[5][4]) {
        if (GameObject.onGround) {
            setState(7);
            setAnim(AnimTable.TRANS_START[7][0]);
        }
    } else if (anim == AnimTable.TRANS_START[5][8]) {
        if (checkFlag(0x44000000)) {
            setAnim(AnimTable.TRANS_START[5][9]);
        }
    } else if (anim == AnimTable.TRANS_START[5][9]) {
        if (checkFlag(0x44000000)) {
            setFlags(0x41000000);
            setAnim(AnimTable.TRANS_START[5][10]);
        }
    } else if (anim == AnimTable.TRANS_START[5][10]) {
        if (GameObject.onGround) {
            setState(7);
            setAnim(AnimTable.TRANS_START[7][0]);
        }
    }

    // Dash jump chain started by updateDash: [5][5], then [5][6], then [5][7], which lands with
    // landing animation [7][1] instead of [7][0].
    if (anim == AnimTable.TRANS_START[5][5]) {
        if (checkFlag(0x44000000)) {
            setAnim(AnimTable.TRANS_START[5][6]);
            return;
        }
    } else if (anim == AnimTable.TRANS_START[5][6]) {
        if (checkFlag(0x44000000)) {
            setFlags(0x41000000);
            setAnim(AnimTable.TRANS_START[5][7]);
            return;
        }
    } else if (anim == AnimTable.TRANS_START[5][7]) {
        if (GameObject.onGround) {
            setState(7);
            setAnim(AnimTable.TRANS_START[7][1]);
            return;
        }
    }
}

/**
 * A brake ends in idle when its animation finishes, or in a fall if ground is lost first.
 */
public final void updateBrake() {
    if (!GameObject.onGround) {
        setState(6);
        setAnim(AnimTable.TRANS_START[6][0]);
        return;
    } else if (checkFlag(0x44000000)) {
        setState(0);
        setAnim(AnimTable.TRANS_START[0][0]);
        return;
    }
}

public final void updateClimb() {
    // There is no return after moving to a hang, so the climb animation checks below still run.
    if (GameObject.hangAvailable && (GameScreen.isKeyHeld(1) || GameScreen.isKeyDown(1))) {
        posX = GameObject.anchorX;
        posY = GameObject.anchorY;
        setState(12);
        setAnim(AnimTable.TRANS_START[12][0]);
        orFlags(0x42000000);
    }
    // Climb animation [23][0] starts the climb and [23][1] rests on it. Key 1 switches to the
    // upward animation [23][2] and key 2 to the downward animation [23][3].
    if (anim == AnimTable.TRANS_START[23][0]) {
        if (checkFlag(0x44000000)) setAnim(AnimTable.TRANS_START[23][1]);
    }
    if (anim == AnimTable.TRANS_START[23][1]) {
        if (GameScreen.isKeyHeld(1)) {
            setAnim(AnimTable.TRANS_START[23][2]);
        }
        if (GameScreen.isKeyHeld(2)) {
            setAnim(AnimTable.TRANS_START[23][3]);
            return;
        }
    } else if (anim == AnimTable.TRANS_START[23][2]) {
        // Upward climbing stops at the top once the bottom y of the box passes above climbTop, and
        // letting go of key 1 returns to rest.
        if (!GameScreen.isKeyDown(1)) {
            setAnim(AnimTable.TRANS_START[23][1]);
            return;
        }
        fillBounds(1, GameObject.rectA);
        // climbTop and climbBottom are compared with the box's bottom y here and with posY in
        // tryQueuedAction.
        if (GameObject.rectA[3] < climbTop) {
            speedY = 0;
            return;
        }
    } else if (anim == AnimTable.TRANS_START[23][3]) {
        if (!GameScreen.isKeyDown(2)) {
            setAnim(AnimTable.TRANS_START[23][1]);
        }
        fillBounds(1, GameObject.rectA);
        // Going down past climbBottom drops the player into a fall.
        if (GameObject.rectA[3] > climbBottom) {
            setState(6);
            playAnim(AnimTable.TRANS_START[6][0], -1, 1);
        }
    }
}

/**
 * Returns true when it has handled a request. With actionQueued set it returns true even when the
 * re-entry guard for that kind skipped the state change. The prevState and stateTime checks stop
 * the player from catching again, within a few frames, the thing it just left. For climbs, the y
 * snap takes climbTop only when moving down and nearer the top. For example, with posY >> 8 at
 * 100, climbTop 90 and climbBottom 130, the distances are 30 and 10, so posY becomes 90 << 8; in
 * every other case it becomes climbBottom << 8.
 */
public final boolean tryQueuedAction() {
    if (actionQueued) {
        if (actionKind == 0 && (prevState != 19 || stateTime > 3)) {
            posY = actionY;

            // Kinds 0 and 3 keep posX inside actionMinX..actionMaxX.
            if (posX < actionMinX)
                posX = actionMinX;
            else if (posX > actionMaxX)
                posX = actionMaxX;

            setState(19);
            setAnim(AnimTable.TRANS_START[19][0]);
        } else if (actionKind == 2 && (prevState != 20 || stateTime > 3)) {
            posX = actionX;
            posY = actionY;
            setDir(actionDir);
            setState(20);
            setAnim(AnimTable.TRANS_START[20][0]);
        } else if (actionKind == 1 && (prevState != 18 || stateTime > 3)) {
            posX = actionX;
            setState(18);
            playAnim(AnimTable.TRANS_START[18][1], -1, 1);

            // Kind 1 keeps the player no higher than actionMinY, a minimum on y.
            if (posY < actionMinY)
                posY = actionMinY;
        } else if (actionKind == 3 && (prevState != 30 || stateTime > 5)) {
            // Kind 3 places the player one whole unit (256) below actionY.
            posY = actionY + 256;
            setState(30);

            if (posX < actionMinX)
                posX = actionMinX;
            else if (posX > actionMaxX)
                posX = actionMaxX;

            // The arriving animation is [30][4] with a status bar when speedY - accelY is not
            // negative, and [30][0] otherwise.
            if (speedY - accelY >= 0) {
                setAnim(AnimTable.TRANS_START[30][4]);
                GameScreen.startBar(false, (posX >> 8) - 30, posY >> 8, 0, 1, 0x23, 6, 0x22, 5, 255, 2, 2, 1);
            } else {
                setAnim(AnimTable.TRANS_START[30][0]);
            }
        }

        // Applied for every kind, including a kind whose guard skipped the state change.
        setFlags(0x42000000);
        return true;
    } else if (climbQueued && (prevState != 23 || stateTime > 10)) {
        // snap to whichever edge is nearer when moving down
        posY = speedY > 0 && Math.abs((posY >> 8) - climbBottom) > Math.abs((posY >> 8) - climbTop) ? climbTop << 8 : climbBottom << 8;
        // setDir must come before the next line, which reads dir(). Facing -1 adds one whole unit
        // (256) to climbX.
        setDir(climbDirection);
        posX = (climbX) + ((dir() == -1 ? 1 : 0) << 8);
        playAnim(AnimTable.TRANS_START[23][0], -1, 3);
        setState(23);
        setFlags(0x42000000);
        return true;
    } else if (GameObject.hangAvailable && (prevState != 13 || stateTime > 5)) {
        // Hang catch, shared with updateJump, without the speedY limit that updateJump adds.
        posX = GameObject.anchorX;
        posY = GameObject.anchorY;
        setState(13);
        setAnim(AnimTable.TRANS_START[13][0]);
        return true;
    } else if (GameObject.ceilingHit && speedY < 0) {
        // A ceiling hit only stops upward motion and still returns false.
        speedY = 0;
    }
    return false;
}

public final void updateLadder() {
    // Main climb animation [28][0]. Input is acted on only when the animation is marked finished,
    // so each climb step plays out completely.
    if (anim == AnimTable.TRANS_START[28][0]) {
        // The locals stand for keys 1, 2, 4 and 8. up moves speedY to -1024 and down moves it
        // to +1024.
        boolean up = GameScreen.isKeyDown(1) | GameScreen.isKeyHeld(1);
        boolean down = GameScreen.isKeyDown(2) | GameScreen.isKeyHeld(2);
        boolean left = GameScreen.isKeyDown(4) | GameScreen.isKeyHeld(4);
        boolean right = GameScreen.isKeyDown(8) | GameScreen.isKeyHeld(8);
        // Moving up past the top of the ladder with no ceiling snaps y to the last row of the
        // 16-unit tile holding the box top and plays top exit animation [28][2]. For example, a
        // box top of 37 gives 32 + 15 = 47, stored as 47 << 8.
        if (speedY < 0 && !GameObject.ladderAbove && !GameObject.ceilingHit) {
            fillBounds(1, GameObject.rectA);
            posY = ((GameObject.rectA[1] / 16) * 16) + 16 - 1 << 8;
            setFlags(0x4A000000);
            setAnim(AnimTable.TRANS_START[28][2]);
            return;
        } else if ((speedY > 0 && GameObject.onGround)) {
            // Reaching ground while moving down counts as a finished step with down held, so the
            // bottom exit below can start.
            down = true;
            orFlags(0x44000000);
        } else if (speedY > 0 && !GameObject.ladderAbove) {
            // There is no return after the fall starts, so the input checks below still run this
            // frame.
            setState(6);
            playAnim(AnimTable.TRANS_START[6][0], -1, 1);
        }
        // setFlags(0x50000000) is applied every frame, and the markers[0] check below then raises
        // the finished flag when updateJump, the jump-off branch or the bottom exit asked for it.
        setFlags(0x50000000);

        if (markers[0] == 1) {
            orFlags(0x44000000);
            markers[0] = 0;
        }
        if (!checkFlag(0x44000000))
            return;
        // Climbing continues only when the key agrees with the current direction of speedY or the
        // player is stopped, so reversing takes one stopped step first.
        if ((up && speedY <= 0) || (down && speedY >= 0)) {
            // With a ceiling hit, the up key does not start a step.
            if (!up || !GameObject.ceilingHit) {
                if (frame == 0) {
                    orFlags(0x42000000);
                    setFlags(0x48000000);
                    setAnim(AnimTable.TRANS_START[28][0]);
                } else {
                    orFlags(0x42000000);
                    orFlags(0x48000000);
                    setAnim(AnimTable.TRANS_START[28][0]);
                }
                // The step speed is 4 units (1024) per update of speedY, upward for key 1 and
                // downward otherwise.
                speedY = up ? -1024 : 1024;
            }
            if (down) {
                if (GameObject.onGround) {
                    fillBounds(1, GameObject.rectA);
                    // At the bottom, y snaps to the last row of the tile holding the box bottom
                    // and bottom exit animation [28][1] plays.
                    posY = ((GameObject.rectA[3] / 16) * 16) + 16 - 1 << 8;
                    setFlags(0x4A000000);
                    orFlags(0x42000000);
                    setAnim(AnimTable.TRANS_START[28][1]);
                }
            } else if (up && !GameObject.ladderAbove && !GameObject.ceilingHit) {
                // Same top snap as the early check above, reached when the up key drives the step.
                fillBounds(1, GameObject.rectA);
                posY = ((GameObject.rectA[1] / 16) * 16) + 16 - 1 << 8;
                setFlags(0x4A000000);
                setAnim(AnimTable.TRANS_START[28][2]);
                return;
            }
        }
        else if (left || right) {
            // Left or right input jumps off the ladder with animation [28][5], facing the pressed
            // side.
            if (left) {
                setDir(-1);
                setFlags(0x5A000000);
                setAnim(AnimTable.TRANS_START[28][5]);
            }
            else {
            	setFlags(0x5A000000);
                setDir(1);
                setAnim(AnimTable.TRANS_START[28][5]);
            }
        }
        else {
            // With no input, frameStep is set to -1 and vertical motion stops.
            frameStep = -1;
            speedY = 0;
        }
    } else if (anim == AnimTable.TRANS_START[28][1]) {
        // At the end of the bottom exit, the player leaves for idle unless 0x48000000 is set. If
        // it is set, the player is lifted box[3] + 1 units back onto the ladder, and markers[0]
        // starts the next step at once.
        if (checkFlag(0x44000000)) {
            setFlags(0x42000000);
            if (!checkFlag(0x48000000)) {
                setState(0);
                setAnim(AnimTable.TRANS_START[0][0]);
                return;
            } else {
                setFlags(0x48000000);
                orFlags(0x50000000);
                setAnim(AnimTable.TRANS_START[28][0]);
                posY -= (box[3] + 1) << 8;
                markers[0] = 1;
            }
            return;
        }
    } else if (anim == AnimTable.TRANS_START[28][2]) {
        // With 0x48000000 set, top entry animation [28][2] goes back to climbing when it finishes;
        // without it, the player goes to idle.
        if (checkFlag(0x48000000)) {
            if (checkFlag(0x44000000)) {
                orFlags(0x50000000);
                markers[0] = 1;
                setAnim(AnimTable.TRANS_START[28][0]);
                return;
            }
        } else {
            if (checkFlag(0x44000000)) {
                setState(0);
                setAnim(AnimTable.TRANS_START[0][0]);
                return;
            }
        }
    } else if (anim == AnimTable.TRANS_START[28][4]) {
        // Ladder drop attack with damage 100. It ends in idle, with y snapped to the last row of
        // the tile under the box, once ground is reached.
        attackNearbyTargets(100);
        if (GameObject.onGround) {
            fillBounds(1, GameObject.rectA);
            posY = ((GameObject.rectA[3] / 16) * 16) + 16 - 1 << 8;
            setState(0);
            setAnim(AnimTable.TRANS_START[0][0]);
            return;
        }
    } else if (anim == AnimTable.TRANS_START[28][5]) {
        // Jumping off keeps state 28, so when its animation ends the fall animation [5][4] is
        // still handled by this method, in the branch below, with the box height added to y.
        tryQueuedAction();
        if (checkFlag(0x44000000)) {
            posY += (box[3] << 8);
            orFlags(0x42000000);
            setAnim(AnimTable.TRANS_START[5][4]);
        }
    } else if (anim == AnimTable.TRANS_START[5][4]) {
        // While falling off a ladder, a queued action, ground or another ladder can take over, and
        // the ladder check runs last.
        tryQueuedAction();
        if (GameObject.onGround) {
            setFlags(0x42000000);
            setState(7);
            setAnim(AnimTable.TRANS_START[7][0]);
        }
        // Same placement as a ladder catch in updateJump: one box height above the anchor, with
        // markers[0] so the next step starts at once.
        if (GameObject.ladderAbove) {
            setState(28);
            orFlags(0x50000000);
            markers[0] = 1;
            setAnim(AnimTable.TRANS_START[28][0]);
            posX = GameObject.anchorX;
            posY = GameObject.anchorY - ((box[3] - box[1]) << 8);

        }
    } else if (anim == AnimTable.TRANS_START[28][6]) {
        // Ladder hurt animation [28][6], set by updateFrame, returns to climbing when it ends.
        if (checkFlag(0x44000000)) {
            setAnim(AnimTable.TRANS_START[28][0]);
        }
    } else if (anim == AnimTable.TRANS_START[28][3]) {
        // Attack animation [28][3] runs the hit logic with zero damage, so onHit and the hit flags
        // still apply.
        attackNearbyTargets(0);
        if (checkFlag(0x44000000)) {
            setAnim(AnimTable.TRANS_START[28][0]);
        }
    }
}

/**
 * Nothing is drawn when animSet is negative. Screen position is the whole-unit position minus the
 * camera, and facing flag 0x80000001 is passed to the draw call.
 */
@Override
public final void render(Graphics g) {
    if (animSet < 0) return;
    Animation animation = GameScreen.animations[animSet];

    int drawX = (posX >> 8) - GameScreen.cameraX;
    int drawY = (posY >> 8) - GameScreen.cameraY;
    animation.draw(g, anim, frame, drawX, drawY, checkFlag(0x80000001), colors);
}

public final int getFacingBit(boolean reverse) {

    // Returns 8 when exactly one of reverse and flag 0x80000001 is true, otherwise 4. In
    // updateJump, key 4 sets negative velX and key 8 positive.
    if (reverse ^ checkFlag(0x80000001)) return 8;
    return 4;
}

/**
 * Same selection as getFacingBit: 64 when exactly one of reverse and flag 0x80000001 is true,
 * otherwise 32.
 */
public final int getStanceBit(boolean reverse) {
    if (reverse != checkFlag(0x80000001)) return 64;
    return 32;
}

@Override
public final void onTargetEvent(int eventType, GameObject target) {
    // Event 1 adopts a new target and may start a push or grab, event 2 releases the matching
    // target, event 3 adopts a target and may record a grab x, and event 4 releases the target and
    // advances one frame.
    switch (eventType) {
        case 1:
            // A different target is adopted only outside the first jump animation, and
            // updateMenuSelection runs each time one is adopted.
            if (heldTarget == null || !heldTarget.equals(target)) {
                if (anim != AnimTable.TRANS_START[5][0]) {
                    heldTarget = target;
                    updateMenuSelection();
                }
            }
            if (target != null && facesTarget(target)) {
                if ((state == 1 || state == 2) && target.checkFlag(16)) {
                    // Running or dashing into a flag-16 target that the player faces, within 4
                    // units of height (1024) and with no wall contact or push lock, starts push
                    // state 26 with animation [26][0]. Standing with key 16384 held uses animation
                    // [26][1] instead.
                    if (Math.abs(posY - target.posY) < 1024 && !GameObject.wallContact && !GameObject.pushLocked) {
                        setState(26);
                        setAnim(AnimTable.TRANS_START[26][0]);
                        snapToTarget();
                        return;
                    }
                } else if (state == 0 && target.checkFlag(16) && GameScreen.isKeyHeld(16384) && Math.abs(posY - target.posY) < 1024) {
                    setState(26);
                    setAnim(AnimTable.TRANS_START[26][1]);
                    snapToTarget();
                    GameScreen.resetKeys();
                    return;
                }
            }
            break;
        case 2:
            // Releasing stops the target, and a push in progress ends in idle.
            if (heldTarget != null && heldTarget.equals(target)) {
                heldTarget.velX = 0;
                heldTarget = null;
                if (state == 26) {
                    setState(0);
                    setAnim(AnimTable.TRANS_START[0][0]);
                }
            }
            break;
        case 3:
            if (heldTarget == null || !heldTarget.equals(target)) {
                if (anim != AnimTable.TRANS_START[5][0]) {
                    heldTarget = target;
                    updateMenuSelection();
                }
            }
            // A flag-4 target gives its x to grabX.
            if (heldTarget != null && heldTarget.checkFlag(4)) {
                GameObject.grabX = heldTarget.posX;
                return;
            }
            break;
        case 4:
            if (heldTarget != null && heldTarget.equals(target)) {
                heldTarget = null;
                // advanceFrame is called as part of the release.
                advanceFrame();
                return;
            }
            break;
    }
}
public final void snapToTarget() {
	if(heldTarget == null)
		return;
    // The target is given the player's velocity, so both move together.
    heldTarget.velX = velX;
    // The bounds are offsets from each object's position: rectA holds the target's and rectB the
    // player's.
    heldTarget.getBounds(1, GameObject.rectA);
    getBounds(1, GameObject.rectB);


    if (checkFlag(0x80000001)) {
        // Wall contact ends the hold, except during the two push animations of state 26.
        if (GameObject.wallContact && (anim != AnimTable.TRANS_START[26][1] && anim != AnimTable.TRANS_START[26][0])) {
            onTargetEvent(2, heldTarget);
            return;
        }
        // With facing flag 0x80000001 set, the player's left edge meets the target's right edge.
        // For example, rectA[2] of 10 and rectB[0] of -6 put posX 16 << 8 past the target.
        posX = heldTarget.posX + (GameObject.rectA[2] - GameObject.rectB[0] << 8);
    } else {
        if (GameObject.wallContact && (anim != AnimTable.TRANS_START[26][1] && anim != AnimTable.TRANS_START[26][0])) {
            onTargetEvent(2, heldTarget);
            return;
        }
        // Otherwise the player's right edge meets the target's left edge.
        posX = heldTarget.posX + (GameObject.rectA[0] - GameObject.rectB[2] << 8);
    }
}
/**
 * Returns true only with a flag-16 held target at exactly the player's posY, on the side the
 * player faces. The tile scan can only refuse, so without such a target the result is false.
 */
private boolean canLedgeGrab() {

    // The probe column is 15 units past the box edge in the facing direction, and offTileX is the
    // tile column one step back toward the player.
    int checkX = (posX >> 8) + (dir() == -1 ? box[0] - 15 : box[2] + 15);
    int tileX = checkX / 16, offTileX = tileX + (dir() == -1 ? 1 : -1);
    int bottomY = ((posY >> 8) + box[3]) / 16;
    int y = ((posY >> 8) + box[1]) / 16;
    // The scanned rows run from as far above the box top as the box is tall down to the box
    // bottom. For example, with posY >> 8 at 100, box[1] at -32 and box[3] at 0, bottomY is 6, y
    // is 4 and topY is 2, so rows 2 to 6 are scanned.
    int topY = y - (bottomY - y);

    for (y = topY; y <= bottomY; y++) {
        // Any tile with attribute 10 in that column blocks the grab.
        if (GameScreen.getTileAttribute(offTileX, y) == 10) return false;
    }

    if (heldTarget != null && heldTarget.checkFlag(16)) {
        heldTarget.getBounds(1, GameObject.rectA);
        short[] targetBox = GameObject.rectA;
        if (posY == heldTarget.posY) {
            if (checkFlag(0x80000001) && posX > heldTarget.posX) {
                GameObject.grabX = heldTarget.posX + (targetBox[2] << 8);
                // The grab point is at the target's near top corner, one unit (256) above its top.
                GameObject.grabY = heldTarget.posY + (targetBox[1] << 8) - 256;
                return true;
            } else if (!checkFlag(0x80000001) && posX < heldTarget.posX) {
                GameObject.grabX = heldTarget.posX + (targetBox[0] << 8);
                GameObject.grabY = heldTarget.posY + (targetBox[1] << 8) - 256;
                return true;
            }
        }
    }
    return false;
}
    /**
     * Set to 6 by openComboWindow and counted down by updateFrame; -1 means the combo key was
     * pressed in time, and 0 means closed.
     */
    public int comboWindow;
public final void tryInteract() {


    // Strikes can start only from idle, crouch, dash, the two empty strike states and state 34.
    if ((state == 0) || state == 4 || state == 2 || state == 37 || state == 38 || state == 34 ) {
        if (GameScreen.isKeyHeld(16384) || GameScreen.isKeyDown(16384)) {
            applyInteraction();
        }
    }
}
/**
 * Passed to hasElapsed before the idle fidget starts.
 */
public int idleFidgetInterval = 60;


/**
 * Returns -1 without key 16384. Otherwise it returns 2 when a target that is not facing the player
 * overlaps the body within margin 16 and the player faces it, 1 for such a target that faces the
 * player, and 3 when neither applies. The 2 case is checked first, so it wins when both targets
 * qualify.
 */
public final byte classifyTarget() {
    getBounds(1, GameObject.rectA);
    short[] body = GameObject.rectA;

    if (GameScreen.isKeyHeld(16384)) {
        if ((leftTarget != null && !leftTarget.facesTarget(this) && leftTarget.hitTest(posX, posY, body, 16) && facesTarget(leftTarget)) ||
            (rightTarget != null && !rightTarget.facesTarget(this) && rightTarget.hitTest(posX, posY, body, 16) && facesTarget(rightTarget))) {
            return 2;
        } else if ((leftTarget != null && leftTarget.facesTarget(this) && leftTarget.hitTest(posX, posY, body, 16) && facesTarget(leftTarget)) ||
            (rightTarget != null && rightTarget.facesTarget(this) && rightTarget.hitTest(posX, posY, body, 16) && facesTarget(rightTarget))) {
            return 1;
        } else {
            return 3;
        }
    }
    return -1;
}

public final void applyInteraction() {
    // The result picks the strike: 1 for a combo attack, 2 for the other attack, 3 for an empty
    // strike.
    byte result = classifyTarget();


    if (result == 1) {
        setState(8);
        // randomRange(0, 1) picks one of two consecutive opening animations.
        setAnim(AnimTable.TRANS_START[8][0] + GameScreen.randomRange(0, 1));

        // The window lets updateFrame catch the follow-up input for the combo chain.
        openComboWindow();

        if (leftTarget != null) return;
        if (rightTarget != null) return;

    } else if (result == 2) {
        // Attack state 9 has no combo window.
        setState(9);
        setAnim(AnimTable.TRANS_START[9][0]);

        if (leftTarget != null) return;
        if (rightTarget != null) return;

    } else if (result == 3) {
        // Anims 31 and 32 are the ones updateEmptyStrike and updateCrouchEmptyStrike wait for. Leaving state
        // 2 clears its end countdown.
        if (state == 0 || state == 2 || state == 34) {
            if (state == 2) dashEndTimer = 0;
            setState(37);
            orFlags(0x42000000);
            setAnim(31);
        } else if (state == 4) {
            // A crouch strike uses state 38 and animation 32, and it returns to crouch when done.
            setState(38);
            orFlags(0x42000000);
            setAnim(32);
        }
    }
}

public final void returnToIdle() {
     // Leaving state 12 plays idle through playAnim with extra arguments before the usual setAnim.
     if (state == 12) {
        playAnim(AnimTable.TRANS_START[0][0], 8, -1);
    }
    setAnim(AnimTable.TRANS_START[0][0]);
    fillBounds(1, GameObject.rectA);
    // rectA is filled and moved one unit in the facing direction before ceilingHit is read.
    GameScreen.moveRect(GameObject.rectA, dir(), 0);

    // With a ceiling hit, the player falls instead of standing, with stateTime set to 5. Leaving a
    // dash goes to the brake state, and anything else goes to plain idle.
    if (GameObject.ceilingHit) {
        setState(6);
        setAnim(AnimTable.TRANS_START[6][0]);
        stateTime = 5;
        return;
    } else if (state == 2) {
        setState(3);
        setAnim(AnimTable.TRANS_START[3][0]);
    } else {
        setState(0);
        setAnim(AnimTable.TRANS_START[0][0]);
     }
}

   public final void openComboWindow() {
        // Six frames of countdown in updateFrame. setFlags(0x40004000) is applied here, so the
        // chain flag has to be raised again inside the new window, and stateTime restarts.
        comboWindow = 6;
        setFlags(0x40004000);
        stateTime = 0;
    }
}
