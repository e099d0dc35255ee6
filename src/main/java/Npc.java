import javax.microedition.lcdui.Graphics;

/**
 * Positions are fixed point with 8 fractional bits, so x >> 8 gives pixels and 15360 is 60 pixels.
 */
public final class Npc extends Actor {

	public final void update() {
		super.update();
		// Tracked actors copy stats 15 to 19 into slots 1 to 5 on every update. Untracked ones get
		// fixed values once in updateAi instead.
		if (this.hasTrait(1) && super.trackIndex >= 0) {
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
		if (this.hasFlag(1074266112)) {
			this.updateState();
		}
	}

	/**
	 * Damage is refused while stunTimer is positive or hp is already at or below zero, and hp may
	 * go negative. The flag set here is consumed by updateAi on its next pass.
	 */
	public final boolean takeDamage(Actor source, int amount) {
		if (super.stunTimer > 0)
			return false;
		if (super.hp[0] <= 0)
			return false;
		super.hp[0] -= amount;
		this.setFlag(1074790400);
		return true;
	}

	public final void updateState() {
		if (!(Game.sceneId != 5)) {
			if (this.hasTrait(1) && super.stats[8] > 0)
				super.stats[8]--;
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

	/**
	 * Anim 0 is the moving phase. x advances before velX changes, so each step uses the previous
	 * velocity. stats[9] picks the target: 0 hits other trait-1 actors and 1 hits the player.
	 */
	public final void updateProjectile() {
		if (super.anim == 0) {
			super.x += super.velX;
			super.velX += super.accelX;
			if (super.stats[9] == 0) {
				for (int index = Game.firstIndex; !(index < 0); index = Game.nextIndex[index]) {
					Actor other;
					if ((other = Game.sprites[index]).hasTrait(1)) {
						if (!(other == this)) {
							if (other.hasFlag(-2147483640)) {
								if (other.hp[0] > 0) {
									if (other != null) {
										if (this.canSee(other, 20)) {
											Actor effect;
											(effect = Actor.spawnEffect(4, 3, other.x, super.y, true)).lifetime = 100;
											if (other.hp[0] > 0)
												other.setAnim(0);
											this.setDead(false);
										}
									}
								}
							}
						}
					}
				}
			} else if (super.stats[9] == 1) {
				Game.player.fillBounds(1, Actor.boundsB);
				this.fillBounds(2, Actor.boundsA);
				if (Game.intersects(Actor.boundsA, Actor.boundsB))
					if (Game.player.takeDamage(this, 5)) {
						Actor effect;
						(effect = Actor.spawnEffect(4, 3, Game.player.x, super.y, true)).lifetime = 100;
						Game.player.clearFlag(1509949440);
						if (Game.player.hp[0] > 0)
							Game.player.setAnim(0);
						this.setDead(false);
					}
			}
			if (!Game.containsPoint(Game.viewRect, super.x >> 8, super.y >> 8)) {
				this.setDead(false);
				return;
			}
		} else if (super.anim == 3 || super.anim == 2) {
			this.fillBounds(2, Actor.boundsA);
			Game.player.fillBounds(1, Actor.boundsB);
			if (Game.intersects(Actor.boundsA, Actor.boundsB))
				if (Game.player.takeDamage(this, 25)) {
					Game.player.setAnim(1);
				}
			if (this.hasFlag(1140850688)) {
				this.setDead(false);
			}
		}
	}

	public final void useExit() {
		if (super.isTouching(Game.player)) {
			if (Game.sceneArg >= 4) {
				Game.addScore(100);
				Game.winTimer = 20;
				Game.resetSaveData();
			} else {
				Game.switchScene(Game.sceneArg + 1);
				// This is read after switchScene, so it stores whatever sceneArg holds once the
				// switch has run.
				Game.saveValue = Game.sceneArg;
				Game.syncSaveRecord(true);
			}
			this.setDead(false);
		}
	}

	public final void updateAi() {
		if (this.hasFlag(1074266112)) {
			if (super.trackIndex >= 0) {
				super.hp[0] = super.getStat(16398);
				if (super.anim == 7) {
					super.stats[11] = 1;
				}
			} else {
				super.stats[1] = 50;
				super.stats[2] = 10;
				super.stats[3] = 30;
				super.stats[4] = 30;
				super.stats[5] = 25;
				super.hp[0] = 30;
				this.setState(0);
				this.setAnim(10);
				super.stats[6] = 1;
			}
			super.initState();
			this.setState(0);
			this.clearFlag(1074266112);
			return;
		}
		if (super.trackIndex < 0 && this.isOutOfView(150, 100)) {
			this.setDead(false);
			return;
		}
		if (!this.hasFlag(-2147483640)) {
			return;
		}
		Player player = Game.player;
		// After a hit, an actor with no hp left goes to state 7, with an anim that depends on
		// canReach. Otherwise it goes to state 6.
		if (this.hasFlag(1074790400)) {
			this.clearFlag(1074790400);
			if (super.hp[0] <= 0) {
				this.setState(7);
				if (this.canReach(player))
					this.setAnim(16);
				else {
					this.setAnim(18);
				}
			} else {
				this.setState(6);
				this.setFlag(1107296256);
				if (super.anim == 4) {
					// -16777217 is ~(1 << 24), so this clears the bit that update() sets for trait
					// 2.
					super.flags &= -16777217;
				}
			}
		}
		super.tickTimers();
		if (!Actor.isPlayerBusy && !Actor.isCharging && super.anim != 4 && super.anim != 5) {
			this.setState(6);
			this.setAnim(5);
			super.flags &= -16777217;
		}
		// The timer thresholds below are stats times 3. With the untracked defaults, stats[5] of
		// 25 gives 75 and stats[4] of 30 gives 90.
		super.timer += this.getSpeed();
		boolean playerInSight = this.isInRange(this.facing(), Game.tileSize * 3);
		boolean canHit = this.canAttack(player);
		boolean animDone = this.hasFlag(1140850688);
		if (super.hp[0] > 0)
			this.updateNeighbor();
		switch (super.subState) {
		case 0: {
			if (super.anim == 10) {
				if (this.hasClearPath(super.stats[1])) {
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
			// The actor stays idle when cooldownA has run out and no attack is possible, while the
			// player is out of sight or anim 8 is showing.
			if (Game.cooldownA <= 0 && !canHit && (!playerInSight || super.anim == 8)) {
				break;
			}
			this.faceActor((Actor) player);
			this.setState(1);
			// Presetting the timer to stats[5] * 3 lets state 1 strike on its first eligible pass.
			if (this.isNear(super.stats[3])) {
				this.setAnim(7);
				super.timer = super.stats[5] * 3;
				super.stats[6] = 1;
				return;
			}
			// stats[6] marks that the opening anim 20 has played. The untracked defaults set it,
			// so those actors skip it.
			if (super.stats[6] != 0) {
				this.setAnim(7);
				// This is half the stats[4] * 3 shot threshold, so the first shot comes sooner: 30
				// gives 45 of 90.
				super.timer = super.stats[4] * 3 / 2;
				return;
			}
			this.setAnim(20);
			super.stats[6] = 1;
			return;
		}
		case 1: {
			if (!this.canReach(player))
				this.faceActor((Actor) player);
			if (super.anim == 20 && animDone) {
				this.setAnim(9);
				return;
			}
			if (super.anim != 9 && super.anim != 7) {
				break;
			}
			if (!animDone) {
				return;
			}
			this.clearFlag(1140850688);
			if (!playerInSight && Game.cooldownA <= 0) {
				this.setState(0);
				if (super.stats[11] > 0) {
					this.setAnim(7);
					return;
				}
				this.setAnim(10);
				return;
			}
			if (this.isNear(super.stats[3])) {
				if (super.anim != 9 && super.timer < super.stats[5] * 3) {
					break;
				}
				this.setState(4);
				this.setAnim(14);
				return;
			}
			boolean pathBlocked = this.hasPathBlocked();
			// Charging needs two finished volleys, a random roll, at least 60 pixels of horizontal
			// gap and an open path.
			if (super.stats[10] >= 2 && Game.randomInt(0, 100) > 55 && Math.abs(player.x - super.x) >= 15360 && !pathBlocked
					&& !Actor.isBlocked && Actor.isTargetable) {
				this.setState(3);
				this.setAnim(11);
			} else if (super.anim == 9 || super.timer >= super.stats[4] * 3) {
				this.setState(5);
				if (Game.randomInt(0, 100) > 50)
					this.setAnim(13);
				else {
					this.setAnim(15);
				}
			}
			return;
		}
		case 2:
			// stats[1] << 8 turns pixels into fixed point. Arriving clears the stunTimer of 1000
			// set in state 3, which held off damage on the way back.
			if (Math.abs(super.targetX - super.x) <= super.stats[1] << 8) {
				this.setState(0);
				if (super.stats[11] > 0)
					this.setAnim(7);
				else {
					this.setAnim(10);
				}
				super.stunTimer = 0;
				return;
			}
			break;
		case 3: {
			this.fillBounds(2, Actor.boundsA);
			if (Actor.boundsA[0] != Actor.boundsA[2] && Actor.boundsA[1] != Actor.boundsA[3]) {
				this.faceTarget();
			}
			boolean pathBlocked;
			if (!(pathBlocked = this.hasPathBlocked()) && !Actor.isBlocked && Actor.isTargetable) {
				if (!playerInSight && Game.cooldownA <= 0) {
					this.setState(0);
					if (super.stats[11] > 0) {
						this.setAnim(7);
						return;
					}
					this.setAnim(10);
					return;
				}
				if (this.isNear(super.stats[3])) {
					this.setState(1);
					this.setAnim(7);
					super.timer = super.stats[5] * 3;
					return;
				}
				break;
			}
			// When the player is lost while the path is blocked, the actor walks back to targetX
			// and ignores damage until state 2 resets stunTimer.
			if (Game.cooldownA <= 0 && !playerInSight) {
				this.setState(2);
				this.setAnim(10);
				if ((super.targetX - super.x) * this.facing() < 0)
					this.turnAround();
				super.stunTimer = 1000;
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
			this.fillBounds(2, Actor.boundsA);
			if (Actor.boundsA[0] != Actor.boundsA[2] && Actor.boundsA[1] != Actor.boundsA[3]) {
				this.faceTarget();
			}
			if (animDone) {
				this.clearFlag(1140850688);
				// stats[9] counts shots in a volley. After two it resets, and stats[10] counts the
				// volley.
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
			if ((super.anim == 4 || super.anim == 5) && this.isOutOfView(0, 0)) {
				this.setDead(false);
			}
			if (animDone) {
				super.stats[6] = 1;
				if (super.anim == 2) {
					this.setAnim(6);
				} else if (super.anim == 6) {
					this.setAnim(12);
				} else if (super.anim != 4 && super.anim != 5) {
					if (Game.randomInt(0, 100) > 40) {
						this.setState(1);
						this.setAnim(7);
					} else {
						this.faceActor((Actor) player);
						if (this.isNear(super.stats[3])) {
							this.setState(4);
							this.setAnim(14);
							super.timer = super.stats[5] * 3 / 2;
						} else {
							this.setState(5);
							if (Game.randomInt(0, 100) > 50)
								this.setAnim(13);
							else {
								this.setAnim(15);
							}
						}
					}
				} else if (this.isOutOfView(0, 0)) {
					this.setDead(false);
				}
				this.clearFlag(1107296256);
				return;
			}
			break;
		// Death plays 16 then 17, or 18 then 19. The actor is removed once the second anim
		// finishes.
		case 7:
			if (animDone) {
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
			if (super.timer >= 240) {
				this.setState(0);
				this.setAnim(7);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Untracked actors are never blocked. Tracked ones are blocked at or past either horizontal
	 * edge of their track bounds.
	 */
	public final boolean hasPathBlocked() {
		if (super.trackIndex < 0)
			return false;
		Actor.getBoundsFor(super.trackIndex, Actor.boundsA);
		if (super.x >> 8 <= Actor.boundsA[0]) {
			return true;
		}
		if (super.x >> 8 >= Actor.boundsA[2]) {
			return true;
		}
		return false;
	}

	/**
	 * The hit test runs only on steps with frame info. Its result is kept in a flag so attack
	 * repeats while the flag stays set.
	 */
	public final void engage(Player target) {
		Animation animation;
		if ((animation = Game.animations[super.spriteIndex]).hasFrameInfo(super.anim, super.frame)) {
			if (super.lastTarget != super.frame) {
				if (this.canSee(target, super.stats[2])) {
					this.setFlag(1074003968);
					target.fillBounds(1, Actor.boundsA);
				} else {
					this.clearFlag(1074003968);
				}
			}
			if (this.hasFlag(1074003968)) {
				this.attack(target);
			}
		}
	}

	/**
	 * range is in pixels, and the vertical gap may be up to two tiles. With facing -1 the test is
	 * on ~dx, so a gap of exactly 0 counts as behind.
	 */
	public final boolean isNear(int range) {
		int playerX = Game.player.x >> 8;
		int playerY = Game.player.y >> 8;
		int myX = super.x >> 8;
		int myY = super.y >> 8;
		// the player must be on the side this actor is facing
		return ((playerX - myX ^ this.facing()) >= 0)
				&& (Math.abs(playerX - myX) <= range)
				&& (Math.abs(playerY - myY) <= Game.tileSize * 2);
	}

	/**
	 * Returns true when the actor should stop: it is past distance from targetX and moving away,
	 * it is blocked, or it has no ground ahead.
	 */
	public final boolean hasClearPath(int distance) {
		if (distance <= 0)
			return false;
		int myX = super.x >> 8;
		int goalX = super.targetX >> 8;
		this.fillBounds(1, Actor.boundsA);
		// Tiles are 16 pixels and the row is the one below the feet, so a bottom edge of 47 gives
		// row 3.
		int row = Actor.boundsA[3] / 16 + 1;
		int column;
		int tile;
		// 0 when there is no ground tile in front of the feet
		int groundAhead = (tile = Game.getTile(column = (this.facing() == -1 ? Actor.boundsA[0]
				: Actor.boundsA[2]) / 16, row)) < 10 && tile != 2 && tile != 1 ? 0 : 1;
		if (Math.abs(myX - goalX) > distance && (goalX - myX) * this.facing() < 0
				|| Actor.isBlocked || groundAhead == 0)
			return true;
		return false;
	}

	/**
	 * A blocking player is never in range. Otherwise the player must be on the given side, with a
	 * vertical centre gap under range and under 128 pixels across. The actor must be on screen,
	 * with a clear line to the top or bottom of the player's hitBox.
	 */
	public final boolean isInRange(int direction, int range) {
		int myX = super.x >> 8;
		int myY = super.y >> 8;
		this.fillBounds(1, Actor.boundsA);
		Player player;
		int playerX = (player = Game.player).x >> 8;
		int playerY = player.y >> 8;
		player.fillBounds(1, Actor.boundsB);
		if (player.blocking)
			return false;
		if ((playerX - myX) * direction >= 0 && Math.abs(((Actor.boundsA[3] + Actor.boundsA[1]) / 2)
				- ((Actor.boundsB[3] + Actor.boundsB[1]) / 2)) < range) {
			if (Math.abs(playerX - myX) < 128 && Actor.boundsA[2] > Game.viewRect[0]
					&& Actor.boundsA[0] < Game.viewRect[2]) {
				if (!Actor.lineClear(myX, myY + super.hitBox[1], playerX, playerY + player.hitBox[3])
						&& !Actor.lineClear(myX, myY + super.hitBox[1], playerX, playerY + player.hitBox[1])) {
					return false;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	public final void updateNeighbor() {
		Player player = Game.player;
		int onLeft;
		Actor current;
		// (left + right) << 7 is the hitBox centre in fixed point, so 0 and 16 give 2048, which is
		// 8 pixels.
		if ((onLeft = super.x + (super.hitBox[2] + super.hitBox[0] << 7) < player.x
				+ (player.hitBox[2] + player.hitBox[0] << 7) ? 1 : 0) != 0) {
			current = player.primaryTarget;
		} else {
			current = player.secondaryTarget;
		}
		// keep the one that is already closer to the player
		if (current != null && Game.distance(player.x - current.x, player.y - current.y) <= Game
				.distance(player.x - super.x, player.y - super.y)) {
			return;
		}
		if (onLeft != 0) {
			player.primaryTarget = this;
			return;
		}
		player.secondaryTarget = this;
	}

	public final void updatePickup() {
		if (super.anim == 4) {
			if (this.canAttack(Game.player)) {
				Game.player.hp[0] = Math.min(100, Game.player.hp[0] + 20);
				this.setDead(false);
			}
		}
	}

	public final void checkDoor() {
		this.useExit();
	}

	public final void render(Graphics graphics) {
		if (super.spriteIndex < 0) {
			return;
		}
		Animation animation = Game.animations[super.spriteIndex];
		int screenX = (super.x >> 8) - Game.cameraX;
		int screenY = (super.y >> 8) - Game.cameraY;
		animation.draw(graphics, super.anim, super.frame, screenX, screenY, this.hasFlag(-2147483647));
	}
}
