/*
 * Drives a non-player actor each tick: update refreshes its stats and, when a flag tests true,
 * calls updateState, which in scene 5 dispatches on mode to enemy AI, an exit, a pickup or a
 * projectile. updateAi is a state machine over state and anim that reads the player through
 * isNear, isInRange and canAttack, and moves among patrol, pursuit, melee, ranged attacks, hurt
 * and death. Its ranges and delays come from stats slots, which update copies from stats 15 to 19
 * or which updateAi fills for spawned actors. render draws the current step of anim, mirrored when
 * a flag is set.
 */
import javax.microedition.lcdui.Graphics;

public final class Npc extends GameObject {

	public final void update() {
		super.update();
		// Scene-placed actors with trait 1 reload the tuning stats 1 to 5 from stats 15 to 19 on
		// every tick.
		if (this.hasTrait(1) && super.sceneIndex >= 0) {
			super.stats[1] = this.getStat(15);
			super.stats[2] = this.getStat(16);
			super.stats[3] = this.getStat(17);
			super.stats[4] = this.getStat(18);
			super.stats[5] = this.getStat(19);
		}
		if (this.hasTrait(2)) {
			super.alert();
			super.flags |= 1 << 24;
		}
		if (this.checkFlag(0x40080000)) {
			this.updateState();
		}
	}

	/**
	 * Damage is refused while invulnTimer is positive or hp is already at or below zero, and hp may
	 * go negative. The flag set here is consumed by updateAi on its next pass.
	 */
	public final boolean takeDamage(GameObject source, int amount) {
		if (super.invulnTimer > 0)
			return false;
		if (super.stats[0] <= 0)
			return false;
		super.stats[0] -= amount;
		this.orFlags(0x40100000);
		return true;
	}

	public final void updateState() {
		if (GameScreen.scene == 5) {
			// Trait 1 actors count stats[8] down by one per tick until it reaches zero.
			if (this.hasTrait(1) && super.stats[8] > 0)
				super.stats[8]--;
			// Modes other than 1, 3, 4 and 5 do nothing here.
			switch (super.mode) {
			case 1:
				this.updateAi();
				break;
			case 5:
				this.checkDoor();
				break;
			case 3:
				this.updatePickup();
				break;
			case 4:
				this.updateProjectile();
				break;
			}
		}
	}

	public final void updateProjectile() {
		if (super.anim == 0) {
			// Velocity is added before acceleration, so a change in velocity first moves the
			// projectile on the next tick.
			super.posX += super.velX;
			super.velX += super.accelX;
			if (super.stats[9] == 0) {
				// Walks the active list from activeHead through nextLink until a negative index;
				// the first trait 1 actor hit takes 5 damage, and the projectile is removed at
				// once, so one shot hits at most one target.
				for (int index = GameScreen.activeHead; index >= 0; index = GameScreen.nextLink[index]) {
					GameObject other = GameScreen.objects[index];
					if (other.hasTrait(1)) {
						if (other != this) {
							if (other.checkFlag(0x80000008)) {
								if (other.stats[0] > 0) {
									if (other != null) {
										if (this.canSee(other, 20) && other.takeDamage(this, 5)) {
											// The hit effect is placed at the target's x and the
											// projectile's y.
											GameObject.spawnEffect(4, 3, other.posX, super.posY, true).lifetime = 100;
											if (other.stats[0] > 0)
												other.setAnim(0);
											this.setDead(false);
											return;
										}
									}
								}
							}
						}
					}
				}
			} else if (super.stats[9] == 1) {
				// This kind of projectile hits only the player, when the player's type 1 box
				// overlaps the projectile's type 2 box.
				GameScreen.player.fillBounds(1, GameObject.rectB);
				this.fillBounds(2, GameObject.rectA);
				if (GameScreen.rectsOverlap(GameObject.rectA, GameObject.rectB))
					if (GameScreen.player.takeDamage(this, 5)) {
						GameObject.spawnEffect(4, 3, GameScreen.player.posX, super.posY, true).lifetime = 100;
						GameScreen.player.setFlags(0x5A000000);
						if (GameScreen.player.stats[0] > 0)
							GameScreen.player.setAnim(0);
						this.setDead(false);
					}
			}
			// Positions are fixed point with 8 fractional bits, so >> 8 gives pixels; a projectile
			// that leaves the camera rectangle is removed.
			if (!GameScreen.pointInRect(GameScreen.cameraRect, super.posX >> 8, super.posY >> 8)) {
				this.setDead(false);
				return;
			}
		} else if (super.anim == 3 || super.anim == 2) {
			// Anims 2 and 3 deal 25 on overlap, and the object ends once the flag tested below
			// holds.
			this.fillBounds(2, GameObject.rectA);
			GameScreen.player.fillBounds(1, GameObject.rectB);
			if (GameScreen.rectsOverlap(GameObject.rectA, GameObject.rectB))
				if (GameScreen.player.takeDamage(this, 25)) {
					GameScreen.player.setAnim(1);
				}
			if (this.checkFlag(0x44000000)) {
				this.setDead(false);
			}
		}
	}

	public final void useExit() {
		if (super.isTouching(GameScreen.player)) {
			// From level 4 on, the exit moves to scene 100 and resets progress; below that it
			// loads the next level and saves. In both cases the exit object is removed.
			if (GameScreen.level >= 4) {
				GameScreen.changeScene(100);
				GameScreen.winCounter = 20;
				GameScreen.resetProgress();
			} else {
				GameScreen.loadLevel(GameScreen.level + 1);
				// This is read after loadLevel, so it stores whatever level holds once the
				// switch has run.
				GameScreen.savedLevel = GameScreen.level;
				GameScreen.accessSaveSlot(true);
			}
			this.setDead(false);
		}
	}

	public final void updateAi() {
		if (this.checkFlag(0x40080000)) {
			if (super.sceneIndex >= 0) {
				// Scene-placed actors take hp from getStat; starting in anim 7 sets stats[11], so
				// later returns to state 0 use anim 7 instead of anim 10.
				super.stats[0] = super.getStat(16398);
				if (super.anim == 7) {
					super.stats[11] = 1;
				}
			} else {
				// Spawned actors get fixed values: patrol distance 50 in stats[1], engage reach 10
				// in stats[2], near range 30 in stats[3], ranged and melee delays 30 and 25 in
				// stats[4] and stats[5], and hp 30.
				super.stats[1] = 50;
				super.stats[2] = 10;
				super.stats[3] = 30;
				super.stats[4] = 30;
				super.stats[5] = 25;
				super.stats[0] = 30;
				this.setState(0);
				this.setAnim(10);
				super.stats[6] = 1;
			}
			// This pass only initializes: it calls setFlags with the flag just tested and returns
			// before any AI runs.
			super.initialize();
			this.setState(0);
			this.setFlags(0x40080000);
			return;
		}
		// Spawned actors that are out of view by the margins 150 and 100 are removed.
		if (super.sceneIndex < 0 && this.isOutOfView(150, 100)) {
			this.setDead(false);
			return;
		}
		if (!this.checkFlag(0x80000008)) {
			return;
		}
		PlayerSprite player = GameScreen.player;
		// After a hit, an actor with no hp left goes to state 7, with an anim that depends on
		// facesTarget. Otherwise it goes to state 6.
		if (this.checkFlag(0x40100000)) {
			this.setFlags(0x40100000);
			if (super.stats[0] <= 0) {
				this.setState(7);
				if (this.facesTarget(player))
					this.setAnim(16);
				else {
					this.setAnim(18);
				}
			} else {
				this.setState(6);
				this.orFlags(0x42000000);
				if (super.anim == 4) {
					// This clears the bit that update() sets for trait 2.
					super.flags &= ~(1 << 24);
				}
			}
		}
		super.tickTimers();
		// With no ground on either side, the actor starts falling in state 6 with anim 5, unless
		// anim 4 or 5 is already playing.
		if (!GameObject.groundLeft && !GameObject.groundRight && super.anim != 4 && super.anim != 5) {
			this.setState(6);
			this.setAnim(5);
			super.flags &= ~(1 << 24);
		}
		// timer grows by getSpeed each tick, and delays compare it with a stats value times 3, so
		// a stats[5] of 25 makes melee wait until 75.
		super.timer += this.getSpeed();
		// Sight is checked in the facing direction, with a vertical gap between box centres of
		// less than three tile widths.
		boolean playerInSight = this.isInRange(this.dir(), GameScreen.tileWidth * 3);
		boolean canHit = this.canAttack(player);
		boolean animDone = this.checkFlag(0x44000000);
		// Only living actors offer themselves as the player's left or right target.
		if (super.stats[0] > 0)
			this.updateNeighbor();
		switch (super.state) {
		case 0: {
			// Patrol: anim 10 walks until patrolEnds, then the actor pauses in anim 7 with
			// stats[12] set and timer reset; once the pause anim finishes and timer reaches 90, it
			// turns and walks again.
			if (super.anim == 10) {
				if (this.patrolEnds(super.stats[1])) {
					this.setAnim(7);
					super.stats[12] = 1;
					super.timer = 0;
				}
			} else if (super.anim == 7 && super.stats[12] > 0 && animDone && super.timer >= 90) {
				this.turnAround();
				this.setAnim(10);
				super.stats[12] = 0;
			}
			if (!animDone) {
				return;
			}
			// The actor stays idle when effectTimer has run out and no attack is possible, while the
			// player is out of sight or anim 8 is showing.
			if (GameScreen.effectTimer <= 0 && !canHit && (!playerInSight || super.anim == 8)) {
				break;
			}
			// Waking: near the player, the melee delay starts full, so state 1 can strike on its
			// first check. An actor with stats[6] set starts at half the ranged delay, for example
			// 45 of 90. A first encounter plays anim 20, which state 1 follows with anim 9.
			this.faceActor(player);
			this.setState(1);
			if (this.isNear(super.stats[3])) {
				this.setAnim(7);
				super.timer = super.stats[5] * 3;
				super.stats[6] = 1;
				return;
			}
			if (super.stats[6] != 0) {
				this.setAnim(7);
				super.timer = super.stats[4] * 3 / 2;
				return;
			}
			this.setAnim(20);
			super.stats[6] = 1;
			return;
		}
		case 1: {
			if (!this.facesTarget(player))
				this.faceActor(player);
			if (super.anim == 20 && animDone) {
				this.setAnim(9);
				return;
			}
			// Any other anim passes this tick without a decision.
			if (super.anim != 9 && super.anim != 7) {
				break;
			}
			if (!animDone) {
				return;
			}
			this.setFlags(0x44000000);
			if (!playerInSight && GameScreen.effectTimer <= 0) {
				this.setState(0);
				if (super.stats[11] > 0) {
					this.setAnim(7);
					return;
				}
				this.setAnim(10);
				return;
			}
			// When the actor is near, anim 9 or a full melee delay leads to melee in state 4;
			// otherwise it waits.
			if (this.isNear(super.stats[3])) {
				if (super.anim != 9 && super.timer < super.stats[5] * 3) {
					break;
				}
				this.setState(4);
				this.setAnim(14);
				return;
			}
			boolean pathBlocked = this.hasPathBlocked();
			// After two volleys (stats[10] at least 2), a random roll can start a chase in state 3
			// when the player is at least 60 pixels away (15360 in fixed point), the path is open
			// and the actor is on ground clear of walls. Otherwise anim 9 or a full ranged delay
			// starts state 5, with anim 13 or 15 picked at random.
			if (super.stats[10] >= 2 && GameScreen.randomRange(0, 100) > 55 && Math.abs(player.posX - super.posX) >= 15360 && !pathBlocked
					&& !GameObject.wallContact && GameObject.onGround) {
				this.setState(3);
				this.setAnim(11);
			} else if (super.anim == 9 || super.timer >= super.stats[4] * 3) {
				this.setState(5);
				if (GameScreen.randomRange(0, 100) > 50)
					this.setAnim(13);
				else {
					this.setAnim(15);
				}
			}
			return;
		}
		case 2:
			// stats[1] << 8 turns pixels into fixed point. Arriving clears the invulnTimer of 1000
			// set in state 3, which held off damage on the way back.
			if (Math.abs(super.targetX - super.posX) <= super.stats[1] << 8) {
				this.setState(0);
				if (super.stats[11] > 0)
					this.setAnim(7);
				else {
					this.setAnim(10);
				}
				super.invulnTimer = 0;
				return;
			}
			break;
		case 3: {
			this.fillBounds(2, GameObject.rectA);
			// When the type 2 box is not empty, the actor turns toward the player.
			if (GameObject.rectA[0] != GameObject.rectA[2] && GameObject.rectA[1] != GameObject.rectA[3]) {
				this.faceActor(GameScreen.player);
			}
			if (!this.hasPathBlocked() && !GameObject.wallContact && GameObject.onGround) {
				if (!playerInSight && GameScreen.effectTimer <= 0) {
					this.setState(0);
					if (super.stats[11] > 0) {
						this.setAnim(7);
						return;
					}
					this.setAnim(10);
					return;
				}
				// Reaching melee range during the chase returns to state 1 with a full melee
				// delay.
				if (this.isNear(super.stats[3])) {
					this.setState(1);
					this.setAnim(7);
					super.timer = super.stats[5] * 3;
					return;
				}
				break;
			}
			// When the player is lost while the path is blocked, the actor walks back to targetX
			// and ignores damage until state 2 resets invulnTimer.
			if (GameScreen.effectTimer <= 0 && !playerInSight) {
				this.setState(2);
				this.setAnim(10);
				if ((super.targetX - super.posX) * this.dir() < 0)
					this.turnAround();
				super.invulnTimer = 1000;
				return;
			}
			this.setState(1);
			this.setAnim(7);
			return;
		}
		case 4:
			this.engage(player);
			if (animDone) {
				this.setState(1);
				this.setAnim(7);
				return;
			}
			break;
		case 5:
			this.fillBounds(2, GameObject.rectA);
			if (GameObject.rectA[0] != GameObject.rectA[2] && GameObject.rectA[1] != GameObject.rectA[3]) {
				this.faceActor(GameScreen.player);
			}
			if (animDone) {
				this.setFlags(0x44000000);
				// Each finished anim counts a shot in stats[9]; every second shot ends the volley,
				// adds one to stats[10] and returns to state 1.
				super.stats[9]++;
				if (super.stats[9] >= 2) {
					super.stats[9] = 0;
					super.stats[10]++;
					this.setState(1);
					this.setAnim(7);
					return;
				}
			}
			break;
		case 6:
			// Falling actors in anim 4 or 5 are removed once they are out of view.
			if ((super.anim == 4 || super.anim == 5) && this.isOutOfView(0, 0)) {
				this.setDead(false);
			}
			if (animDone) {
				super.stats[6] = 1;
				// Hurt anim 2 chains to 6 and then to 12. Other hurt anims end with a random pick:
				// resume state 1, or strike back at once, by melee when near and by ranged attack
				// otherwise.
				if (super.anim == 2) {
					this.setAnim(6);
				} else if (super.anim == 6) {
					this.setAnim(12);
				} else if (super.anim != 4 && super.anim != 5) {
					if (GameScreen.randomRange(0, 100) > 40) {
						this.setState(1);
						this.setAnim(7);
					} else {
						this.faceActor(player);
						if (this.isNear(super.stats[3])) {
							this.setState(4);
							this.setAnim(14);
							super.timer = super.stats[5] * 3 / 2;
						} else {
							this.setState(5);
							if (GameScreen.randomRange(0, 100) > 50)
								this.setAnim(13);
							else {
								this.setAnim(15);
							}
						}
					}
				} else if (this.isOutOfView(0, 0)) {
					this.setDead(false);
				}
				this.setFlags(0x42000000);
				return;
			}
			break;
		case 7:
			if (animDone) {
				// Death anims 16 and 18 each play one follow-up, 17 or 19, before the actor is
				// removed.
				if (super.anim == 16) {
					this.setAnim(17);
					return;
				}
				if (super.anim == 18) {
					this.setAnim(19);
					return;
				}
				this.setDead(false);
				return;
			}
			break;
		case 9:
			// State 9 waits until timer reaches 240, then idles in state 0 with anim 7.
			if (super.timer >= 240) {
				this.setState(0);
				this.setAnim(7);
			}
			break;
		default:
			break;
		}
	}

	public final boolean hasPathBlocked() {
		// Spawned actors are never blocked; scene-placed ones are held within the horizontal
		// bounds from getBoundsFor and count as blocked at or beyond either edge.
		if (super.sceneIndex < 0)
			return false;
		GameObject.getBoundsFor(super.sceneIndex, GameObject.rectA);
		if (super.posX >> 8 <= GameObject.rectA[0]) {
			return true;
		}
		if (super.posX >> 8 >= GameObject.rectA[2]) {
			return true;
		}
		return false;
	}

	public final void engage(PlayerSprite target) {
		// Attacks happen only on steps with nonzero frame info, and the reach test is skipped
		// while lastHitFrame equals the current frame.
		if (GameScreen.animations[super.animSet].hasFrameInfo(super.anim, super.frame)) {
			if (super.lastHitFrame != super.frame) {
				if (this.canSee(target, super.stats[2])) {
					this.orFlags(0x40040000);
					target.fillBounds(1, GameObject.rectA);
				} else {
					this.setFlags(0x40040000);
				}
			}
			if (this.checkFlag(0x40040000)) {
				this.attack(target);
			}
		}
	}

	public final boolean isNear(int range) {
		// Example of the XOR test below: a gap of -10 with dir -1 gives 9, in front, and with dir
		// 1 gives -9, behind; a gap of 0 counts only when dir is not negative.
		int playerX = GameScreen.player.posX >> 8;
		int playerY = GameScreen.player.posY >> 8;
		int myX = super.posX >> 8;
		int myY = super.posY >> 8;
		// the player must be on the side this actor is facing
		return ((playerX - myX ^ this.dir()) >= 0)
				&& (Math.abs(playerX - myX) <= range)
				&& (Math.abs(playerY - myY) <= GameScreen.tileWidth * 2);
	}

	public final boolean patrolEnds(int distance) {
		if (distance <= 0)
			return false;
		int myX = super.posX >> 8;
		int goalX = super.targetX >> 8;
		this.fillBounds(1, GameObject.rectA);
		// The tile row just below the bottom of the body box, in 16-pixel tiles, checked at the
		// column of the box's front edge.
		int row = GameObject.rectA[3] / 16 + 1;
		int tile = GameScreen.getTileAttribute((this.dir() == -1 ? GameObject.rectA[0] : GameObject.rectA[2]) / 16, row);
		// whether a solid tile or a platform lies in front of the feet
		boolean groundAhead = tile >= 10 || tile == 2 || tile == 1;
		// Example: with distance 50, x at 200, targetX at 140 and facing right, 60 exceeds 50 and
		// the actor is walking away from its target, so the patrol ends.
		if (Math.abs(myX - goalX) > distance && (goalX - myX) * this.dir() < 0
				|| GameObject.wallContact || !groundAhead)
			return true;
		return false;
	}

	/**
	 * A blocking player is never in range. Otherwise the player must be on the given side, with a
	 * vertical centre gap under range and under 128 pixels across. The actor must be on screen,
	 * with a clear line to the top or bottom of the player's box.
	 */
	public final boolean isInRange(int direction, int range) {
		int myX = super.posX >> 8;
		int myY = super.posY >> 8;
		this.fillBounds(1, GameObject.rectA);
		PlayerSprite player = GameScreen.player;
		int playerX = player.posX >> 8;
		int playerY = player.posY >> 8;
		player.fillBounds(1, GameObject.rectB);
		if (player.blocking)
			return false;
		if ((playerX - myX) * direction >= 0 && Math.abs(((GameObject.rectA[3] + GameObject.rectA[1]) / 2)
				- ((GameObject.rectB[3] + GameObject.rectB[1]) / 2)) < range) {
			if (Math.abs(playerX - myX) < 128 && GameObject.rectA[2] > GameScreen.cameraRect[0]
					&& GameObject.rectA[0] < GameScreen.cameraRect[2]) {
				// Sight runs from the top of this actor's box to the bottom and to the top of the
				// player's box; either clear line is enough.
				if (!GameObject.lineClear(myX, myY + super.box[1], playerX, playerY + player.box[3])
						&& !GameObject.lineClear(myX, myY + super.box[1], playerX, playerY + player.box[1])) {
					return false;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	public final void updateNeighbor() {
		PlayerSprite player = GameScreen.player;
		GameObject current;
		// (left + right) << 7 is the box centre in fixed point, so 0 and 16 give 2048, which is
		// 8 pixels.
		boolean onLeft = super.posX + (super.box[2] + super.box[0] << 7) < player.posX
				+ (player.box[2] + player.box[0] << 7);
		// The actor takes the player's target slot on its own side unless the current holder is at
		// least as close; an equal distance keeps the holder.
		if (onLeft) {
			current = player.leftTarget;
		} else {
			current = player.rightTarget;
		}
		// keep the one that is already closer to the player
		if (current != null && GameScreen.approxDistance(player.posX - current.posX, player.posY - current.posY) <= GameScreen
				.approxDistance(player.posX - super.posX, player.posY - super.posY)) {
			return;
		}
		if (onLeft) {
			player.leftTarget = this;
			return;
		}
		player.rightTarget = this;
	}

	public final void updatePickup() {
		if (super.anim == 4) {
			if (this.canAttack(GameScreen.player)) {
				// Heals by 20, capped at 100, so 90 hp becomes 100; this happens only while anim
				// is 4.
				GameScreen.player.stats[0] = Math.min(100, GameScreen.player.stats[0] + 20);
				this.setDead(false);
			}
		}
	}

	public final void checkDoor() {
		this.useExit();
	}

	public final void render(Graphics graphics) {
		if (super.animSet < 0) {
			return;
		}
		Animation animation = GameScreen.animations[super.animSet];
		int screenX = (super.posX >> 8) - GameScreen.cameraX;
		int screenY = (super.posY >> 8) - GameScreen.cameraY;
		// Mirrored when flag 0x80000001 tests true.
		animation.draw(graphics, super.anim, super.frame, screenX, screenY, this.checkFlag(0x80000001));
	}
}
