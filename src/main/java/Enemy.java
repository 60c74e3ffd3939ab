/**
 * Runs one enemy or pickup on the tile map. The constructor turns a tile into pixels and folds
 * kinds 6 and up into kind 6, keeping the given kind in variant. It also sets health, frame range,
 * speed and firing per kind. updateWithPlayer runs each tick: after the pause countdown it moves,
 * resolves contact with the player, marks the enemy dead once it is above the view, ping-pongs the
 * frame, then runs per-kind behaviour that reads GameCanvas.map and adds to the GameCanvas bullet
 * and effect lists. takeDamage lowers health. Health 99 means the enemy ignores damage.
 */
public final class Enemy {

	int posX;

	int posY;

	/**
	 * tileX and tileY start as the spawn tile. Kind 1 uses them as its waypoint, kind 2 as its
	 * bounce row, and kind 3 compares tileY with pixel y.
	 */
	int tileX;

	int tileY;

	int dirX;

	int dirY;

	/**
	 * While above zero, the enemy does not move. Kind 6 resets it to 2 after each move, so it
	 * moves every third tick.
	 */
	int pauseTimer;

	boolean stunned;

	int speedX;

	int speedY;

	int bobTimer;

	byte kind;

	byte animDelay;

	byte animMax;

	int animFrame;

	int frameBase;

	int frameMax;

	int frameStep;

	int frameOffset;

	int hitTimer;

	int variant;

	boolean dead;

	int health;

	boolean active;

	/**
	 * 0 fires at once and 99 never fires. Values from 1 to 97 count down each tick.
	 */
	byte fireDelay;
	public Enemy(int col, int row, byte kind, int pauseTimer, int strength, boolean canShoot) {
		
		this.dead = false;

		this.kind = kind;
		this.posX = col << 4;
		this.posY = row << 4;
		this.stunned = false;

		this.animMax = 3;
		this.tileX = this.posX >> 4;
		this.tileY = this.posY >> 4;
		this.dirX = -1;
		this.dirY = 1;
		this.speedX = -2;
		this.speedY = 0;
		this.animDelay = 0;
		this.frameStep = 1;
		this.frameOffset = 0;
		this.variant = 0;
		this.hitTimer = 0;
		if (kind >= 6) {
			this.variant = kind;
			this.kind = 6;
		}
		this.pauseTimer = pauseTimer;
		switch (this.kind) {
		case 0:
			// A strength of 99 makes kinds 0 to 2 immune to damage.
			if (strength == 99) {
				this.health = 99;
			} else {
				this.health = 5;
			}
			if (canShoot) {
				this.frameBase = 17;
				// pauseTimer % 2 picks the start frame, so enemies given different pause timers
				// animate out of step; for example, 17 + 3 % 2 = 18.
				this.animFrame = this.frameBase + pauseTimer % 2;
				this.frameMax = 18;
			} else {
				this.frameBase = 8;
				this.animFrame = this.frameBase + pauseTimer % 2;
				this.frameMax = 10;
			}
			break;
		case 1:
			if (strength == 99) {
				this.health = 99;
			} else {
				this.health = 3;
			}
			this.dirY = 0;
			this.frameBase = 0;
			this.animFrame = this.frameBase + pauseTimer % 2;
			this.frameMax = 1;
			break;
		case 2:
			if (strength == 99) {
				this.health = 99;
			} else {
				this.health = 5;
			}
			this.frameBase = 3;
			this.animFrame = this.frameBase + pauseTimer % 2;
			this.frameMax = 3;
			this.frameStep = 0;
			this.speedX = 0;
			this.speedY = -4;
			break;
		case 3:
			this.health = 99;
			this.frameBase = 16;
			this.animFrame = 16;
			this.frameMax = 16;
			this.frameStep = 0;
			this.speedX = 0;
			this.speedY = 0;
			break;
		case 4:
			this.health = 99;
			this.frameBase = 5;
			this.animFrame = this.frameBase + pauseTimer % 2;
			this.frameMax = 7;
			this.speedX = 0;
			this.speedY = 0;
			this.animMax = 8;
			break;
		case 6:
			this.health = 99;
			this.frameBase = 23;
			this.animFrame = 23;
			this.frameMax = 23;
			this.frameStep = 0;
			this.posY -= 8;
			this.speedX = 0;
			this.speedY = -1;
		}
		if (canShoot) {
			this.fireDelay = 0;
		} else {
			this.fireDelay = 99;
		}
	}

	public final void fire(int x, int y) {
		if (this.fireDelay != 0) {
			return;
		}
		switch (this.kind) {
		case 0:
			// The bullet's dx is twice the walk speed, so speedX -2 fires at -4. Kind 1 instead
			// drops a kind 1 bullet straight down.
			GameCanvas.bullets.add(new Bullet(1, (byte) 2, x, y, this.speedX << 1, 0, 2));
			break;
		case 1:
			GameCanvas.bullets.add(new Bullet(1, (byte) 1, x, y, 0, 1, 2));
		}
	}

	public final void takeDamage(int amount) {
		if (this.health == 99) {
			return;
		}
		this.stunned = true;
		// Setting the frame past frameMax shows a hit frame, and stunned skips the next move.
		// Damage equal to health kills, so health 5 with amount 5 dies.
		this.animFrame = this.frameMax + 1;
		if (this.health <= amount) {
			this.dead = true;
			GameCanvas.effects.add(new Effect(this.posX, this.posY, 0));
		} else {
			this.health -= amount;
		}
	}

	public final boolean updateWithPlayer(Player player) {
		try {
			if (this.pauseTimer > 0) {
				this.pauseTimer--;
			} else {
				if (!this.stunned) {
					this.posX += this.speedX;
					this.posY += this.speedY;
				}
				if (this.kind == 6) {
					this.pauseTimer = 2;
				}
				this.stunned = false;
			}
			// The tile is taken at the sprite centre, 8 pixels in, after this tick's move.
			int col = this.posX + 8 >> 4;
			int row = this.posY + 8 >> 4;
			if (player.posX <= this.posX + 14 && player.posX + 14 >= this.posX 
					&& player.posY <= this.posY + 14 && player.posY + 12 >= this.posY) {
				// Kind 4 hurts only past its base frame. Kind 6 gives a pickup. Other kinds hurt
				// the player and take 10 damage, which kills them unless their health is 99.
				if (this.kind == 4) {
					if (this.animFrame > this.frameBase) {
						player.takeHit(0);
					}
				} else if (this.kind == 6) {
					// hitTimer stops a pickup applying twice. The kind 6 branch below removes it
					// 30 ticks later.
					if (this.hitTimer == 0) {
						GameCanvas.effects.add(new Effect(this.posX - 16, this.posY - 16, 2
								+ (this.variant - 6)));
						this.hitTimer = 30;
						switch (this.variant) {
						case 6:
							player.hitsLeft = 3;
							player.invulnTimer = 40;
							break;
						case 7:
							if (player.lives < 9) {
								player.lives++;
								player.invulnTimer = 40;
							}
							break;
						case 8:
							if (player.power < 8) {
								player.power++;
							}
						}
					}
				} else {
					player.takeHit(0);
					this.takeDamage(10);
				}
			}
			// This is the only path that returns false. Every other path returns true, even when
			// an exception is caught.
			if (row < GameCanvas.tileY - 2) {
				this.dead = true;
				return false;
			}
			if (this.animDelay > 0) {
				this.animDelay--;
			} else {
				// The frame moves by frameStep once every animMax + 1 ticks. At frameMax it clamps
				// and reverses, and at frameBase it reverses again; base 8 and max 10 gives 8, 9,
				// 10, 9, 8.
				this.animDelay = this.animMax;
				this.animFrame += this.frameStep;
				if (this.animFrame >= this.frameMax) {
					this.frameStep = -this.frameStep;
					this.animFrame = this.frameMax;
				} else if (this.animFrame == this.frameBase) {
					this.frameStep = -this.frameStep;
				}
			}
			if (col >= 0 && col < 16 && row < 128) {
				switch (this.kind) {
				case 0: {
					byte tile;
					if (this.fireDelay > 0 && this.fireDelay < 98) {
						this.fireDelay--;
					} else if (this.fireDelay < 98) {
						this.fire(this.posX, this.posY - 8);
						this.fireDelay = 32;
					}
					// A leftward walker turns at column 0, at a tile from 17 to 40 ahead, or where
					// the tile below-left is under 17. frameOffset then depends on whether it can
					// shoot.
					if (this.speedX < 0) {
						if (col == 0) {
							this.speedX = -this.speedX;
						} else if ((tile = GameCanvas.map[col - 1 + (row << 4)]) > 16
								&& tile < 41) {
							this.speedX = -this.speedX;
						} else if (GameCanvas.map[col - 1 + (row + 1 << 4)] < 17) {
							this.speedX = -this.speedX;
						}
						if (this.speedX > 0) {
							if (this.fireDelay == 99) {
								this.frameOffset = 4;
							} else {
								this.frameOffset = 3;
							}
						}
					} else if (this.speedX > 0) {
						// Column 14 is the last one the walker may step right from.
						if (col > 14) {
							this.speedX = -this.speedX;
						} else if ((tile = GameCanvas.map[col + 1 + (row << 4)]) > 16
								&& tile < 41) {
							this.speedX = -this.speedX;
						} else if (GameCanvas.map[col + 1 + (row + 1 << 4)] < 17) {
							this.speedX = -this.speedX;
						}
						if (this.speedX < 0) {
							this.frameOffset = 0;
						}
					}
					break;
				}
				case 1:
					if (this.fireDelay > 0 && this.fireDelay < 98) {
						this.fireDelay--;
					} else if (this.fireDelay < 98) {
						this.fire(this.posX + 4, this.posY);
						this.fireDelay = 24;
					}

					// Speed gains 2 toward the waypoint, then friction takes 1, so it builds by 1
					// per tick to the cap. dirX becomes -1 when speed is positive and 1 when it is
					// negative, which seeds the scan below.
					if (this.tileX > col && this.speedX < 6) {
						this.speedX += 2;
					} else if (this.tileX < col && this.speedX > -6) {
						this.speedX -= 2;
					}
					if (this.speedX > 0) {
						this.speedX--;
						this.dirX = -1;
					} else if (this.speedX < 0) {
						this.speedX++;
						this.dirX = 1;
					}

					if (this.tileY > row && this.speedY < 6) {
						this.speedY += 2;
					} else if (this.tileY < row && this.speedY > -6) {
						this.speedY -= 2;
					}
					if (this.speedY > 0) {
						this.speedY--;
					} else if (this.speedY < 0) {
						this.speedY++;
					}

					// once the current waypoint is reached, scan the map for the next one
					boolean atGoal = true;
					if (col == this.tileX && row == this.tileY) {
						atGoal = false;
					}
					// The scan walks along dirX and steps one row by dirY at the edges. It stops
					// at the first tile from 40 to 44, and tiles 41 to 44 also turn the scan.
					while (!atGoal) {
						col += this.dirX;
						if (col > 16 || col < 0) {
							this.dirX = -this.dirX;
							col += this.dirX;
							row += this.dirY;
						}

						byte tile;
						if ((tile = GameCanvas.map[col + (row << 4)]) > 39 && tile < 45) {
							this.tileX = col;
							this.tileY = row;
							atGoal = true;
						}
						if (col < 0) {
							this.tileX = 0;
							atGoal = true;
						}
						if (col > 16) {
							this.tileX = 16;
							atGoal = true;
						}
						if (tile == 44) {
							this.dirY = 1;
						}
						if (tile == 43) {
							this.dirX = 1;
						}
						if (tile == 42) {
							this.dirY = -1;
						}
						if (tile == 41) {
							this.dirX = -1;
						}
					}
					break;
				case 2:
					// Kind 2 falls, gaining 1 on even ticks up to 4. At or below its spawn row it
					// is launched back up at -6.
					if (this.speedY < 4 && GameCanvas.animTick % 2 == 0) {
						this.speedY++;
					}
					if (row >= this.tileY) {
						this.speedY = -6;
					}
					break;
				case 3:
					// Kind 3 waits until the player is within 16 pixels across and at least 24
					// pixels below. Then tileY 2048 lets it fall up to speed 6, and landing on a
					// tile above 16 snaps it to that tile and ends it with an effect.
					if (this.tileY > this.posY && this.speedY < 6) {
						this.speedY++;
					}
					byte tile;
					if ((tile = GameCanvas.map[col + (row << 4)]) > 16) {
						this.posY = (row << 4) - 16;
						this.tileY = this.posY;
						this.dead = true;
						GameCanvas.effects.add(new Effect(this.posX, this.posY, 0));
					}
					if (player.posX <= this.posX + 16 && player.posX + 16 >= this.posX 
							&& player.posY >= this.posY + 24) {
						this.tileY = 2048;
					}
					break;
				case 4:
					// Kind 4 holds its base frame for 32 ticks, then cycles with a delay of 3.
					if (this.animFrame == this.frameBase) {
						if (this.animMax < 4) {
							this.animDelay = 32;
							this.animMax = 4;
						}
					} else if (this.frameStep > 0) {
						this.animMax = 3;
					} else {
						this.animMax = 3;
					}
					break;
				default:
					break;
				case 6:
					// pauseTimer 2 marks a tick on which it moved. Vertical speed flips every 9
					// such ticks, so it bobs.
					if (this.pauseTimer == 2) {
						if (this.bobTimer > 0) {
							this.bobTimer--;
						} else {
							if (this.speedY < 0) {
								this.speedY = 1;
							} else {
								this.speedY = -1;
							}
							this.bobTimer = 8;
						}
					}
					if (this.hitTimer > 0) {
						this.hitTimer--;
						if (this.hitTimer == 0) {
							this.dead = true;
							GameCanvas.effects.add(new Effect(this.posX, this.posY, 1));
						}
					}
				}
			}
			// This is reached only when no exception occurred.
			this.active = true;
		} catch (Exception e) {
		}
		return true;
	}
}
