/**
 * Holds the player's position, motion, animation, score and lives. reset starts a game, and
 * spawnAt either places the player on a tile or sets a target to glide to. move runs each tick: it
 * counts down the death timer or glides, or else applies gravity, tile collisions, exits, switches
 * and deadly tiles from GameCanvas.map, then the input in moveDir, which it clears. attack adds a
 * bullet to the given list, and takeHit applies enemy damage.
 */
public final class Player {

	public int posX;

	public int posY;

	/**
	 * A negative targetX means no glide is in progress; move glides only while it is 0 or more.
	 */
	public int targetX;

	public int targetY;

	/**
	 * The last tile the player stood on, where the player respawns after dying.
	 */
	public int saveCol;

	public int saveRow;

	public byte vy;

	public byte moveDir;

	public byte facing;

	public int spriteColumn;

	public byte phaseTimer;

	public int spriteRow;

	public byte frame;

	public int power;

	public byte blinkTimer;

	public byte shootDelay;

	public boolean invincible;

	public byte invulnTimer;

	public byte deathTimer;

	public boolean dying;

	/**
	 * Five decimal digits, most significant first.
	 */
	public int[] scores;

	public int score;

	public byte lives;

	public byte hitsLeft;

	public boolean reachedExit;

	public boolean onPlatform;

	public final void reset() {

		this.scores = new int[5];
		for (int i = 5; --i >= 0;) {
			this.scores[i] = 0;
		}


		this.deathTimer = 0;
		// -99 marks the player as not yet placed, so the next spawnAt puts them there directly.
		this.posX = -99;
		this.lives = 3;
		this.hitsLeft = 3;
		this.setFrame(0);
		this.power = 1;
	}

	public final void spawnAt(int col, int row) {
		this.targetX = col << 4;
		this.targetY = (row << 4) - 8;

		// The first spawn places the player at once. Later spawns glide via move, 2 pixels per
		// axis per tick. y sits 8 pixels above the tile top, so row 5 gives 72.
		if (this.posX == -99) {
			this.posX = col << 4;
			this.posY = (row << 4) - 8;
			this.targetX = -99;
			this.targetY = 0;
		} else {
			this.targetX = col << 4;
			this.targetY = (row << 4) - 8;
		}

		this.reachedExit = false;
		this.vy = 0;
		this.moveDir = 0;
		this.facing = 1;
		this.spriteColumn = 1;
		this.phaseTimer = 1;
		this.onPlatform = false;
		this.invincible = true;
		this.invulnTimer = 50;
		this.dying = false;
		this.blinkTimer = 0;
		GameCanvas.fullRepaint = true;
	}

	public final void refreshScore() {
		// For example, digits {0,1,2,3,4} give 1234.
		this.score = this.scores[4] + this.scores[3] * 10 + this.scores[2] * 100 + this.scores[1] * 1000 
				+ this.scores[0] * 10000;
	}

	public final void addScore(int tenThousands, int thousands, int hundreds, int tens, int ones) {
		this.scores[4] += ones;
		this.scores[3] += tens;
		this.scores[2] += hundreds;
		this.scores[1] += thousands;
		this.scores[0] += tenThousands;
		// Carries run from the ones digit upward; ones 7 plus 5 leaves 2 and adds 1 to tens. The
		// top digit is never reduced.
		int pos = 5;
		while (--pos > 0) {
			while (this.scores[pos] > 9) {
				this.scores[pos] -= 10;
				this.scores[pos - 1]++;
			}
		}
	}

	public final void takeHit(int amount) {
		if (this.invincible || this.deathTimer > 0) {
			return;
		}
		GameCanvas.vibrate(500);
		this.invulnTimer = 40;
		if (this.power > 1) {
			this.power--;
		}
		// Each life takes three hits. The third resets the count and costs a life unless
		// noLivesLost is set. No lives left starts the 127-tick death timer.
		if (this.hitsLeft > 1) {
			this.hitsLeft--;
		} else {
			this.hitsLeft = 3;
			if (!GameCanvas.noLivesLost) {
				this.lives--;
			}
			if (this.lives == 0) {
				this.deathTimer = 127;
				this.refreshScore();
			}
		}
	}

	public final void setFrame(int frame) {
		this.frame = (byte) frame;
		this.shootDelay = 0;
	}

	public final void attack(SpriteList bullets) {
		if (this.moveDir > 6) {
			return;
		}
		// blinkTimer cycles from 5 down to 1.
		if (--this.blinkTimer <= 0) {
			this.blinkTimer = 5;
		}
		this.shootDelay = 4;
		if (this.frame == 0) {
			// facing << 2 gives a bullet speed of 4 or -4. The player's power becomes the bullet's
			// animation interval.
			bullets.add(new Bullet(0, (byte) 0, this.posX, this.posY, this.facing << 2, 0, this.power));
		}
	}

	public final void move() {
		if (this.deathTimer > 0) {
			this.deathTimer--;
			return;
		}
		if (this.targetX >= 0) {
			if (this.posX < this.targetX) {
				this.posX += 2;
			} else if (this.posX > this.targetX) {
				this.posX -= 2;
			}
			if (this.posY < this.targetY) {
				this.posY += 2;
			} else if (this.posY > this.targetY) {
				this.posY -= 2;
			}
			// Moving 2 pixels at a time can overshoot by 1, so the player snaps once within 1
			// pixel and the glide ends.
			if (this.posX >= this.targetX - 1 && this.posX <= this.targetX + 1 
					&& this.posY >= this.targetY - 1 && this.posY <= this.targetY + 1) {
				this.posX = this.targetX;
				this.posY = this.targetY;
				this.targetX = -99;
			}
			return;
		}
		// The right column counts once more than 4 pixels into a tile. The row uses posY + vy,
		// where the player will be. The lower row applies more than 3 pixels down, and only while
		// posY is under 240.
		int leftCol = this.posX >> 4;
		int rightCol = leftCol;
		if (this.posX % 16 > 4) {
			rightCol++;
		}
		int row = this.posY + this.vy >> 4;
		int lowerRow = row;
		if (this.posY % 16 > 3 && this.posY < 240) {
			lowerRow++;
		}
		if (this.facing > 0) {
			this.spriteRow = 16;
		} else if (this.facing < 0) {
			this.spriteRow = 0;
		}
		// While dying, the column advances 16 every 4 ticks and stops at 32 or 64 (two steps from
		// 0 or 32). The player then respawns at the saved tile.
		if (this.dying) {
			this.spriteRow = 32;
			this.vy = 1;
			if (this.phaseTimer > 0) {
				this.phaseTimer--;
			} else {
				this.phaseTimer = 3;
				this.spriteColumn += 16;
				if (this.spriteColumn == 32 || this.spriteColumn == 64) {
					this.dying = false;
					GameCanvas.effects.add(new Effect(this.posX, this.posY, 1));
					this.spawnAt(this.saveCol, this.saveRow);
					return;
				}
			}
		} else if (this.moveDir != 0 && this.onPlatform) {
			// Walking cycles columns 16 to 64, one step every 3 ticks.
			if (this.phaseTimer > 0) {
				this.phaseTimer--;
			} else {
				this.phaseTimer = 2;
				if (this.spriteColumn < 64) {
					this.spriteColumn += 16;
				} else {
					this.spriteColumn = 16;
				}
			}
		} else if (this.moveDir == 0 && this.onPlatform) {
			this.spriteColumn = 0;
		}
		// When rising, tile 14 sets reachedExit and tile 15 presses a switch. A tile from 17 to 40
		// overhead stops the rise. Otherwise gravity adds 1, up to 12.
		if (this.vy < 0) {
			if (row >= 0) {
				byte tileA = GameCanvas.map[leftCol + (row << 4)];
				byte tileB = GameCanvas.map[rightCol + (row << 4)];
				if (tileA == 14 || tileB == 14) {
					this.reachedExit = true;
				} else if (tileA == 15) {
					GameCanvas.pressSwitch(leftCol, row);
				} else if (tileB == 15) {
					GameCanvas.pressSwitch(rightCol, row);
				}
				if (tileA > 40) {
					tileA = 0;
				}
				if (tileB > 40) {
					tileB = 0;
				}
				if (tileA > 16 || tileB > 16) {
					this.vy = 0;
				} else {
					if (this.vy < 12) {
						this.vy++;
					}
					this.onPlatform = false;
				}
			} else {
				if (this.vy < 8) {
					this.vy++;
				}
				this.onPlatform = false;
			}
		} else if (row < -1) {
			this.onPlatform = false;
			if (this.vy < 8) {
				this.vy++;
			}
		} else {
			if (row >= 0) {
				byte tileA = GameCanvas.map[leftCol + (row << 4)];
				byte tileB = GameCanvas.map[rightCol + (row << 4)];
				if (tileA == 14 || tileB == 14) {
					this.reachedExit = true;
				} else if (tileA == 15) {
					GameCanvas.pressSwitch(leftCol, row);
				} else if (tileB == 15) {
					GameCanvas.pressSwitch(rightCol, row);
				}
				// Tiles 10 to 13 under the left column start the death animation and take a life
				// directly.
				if (tileA > 9 && tileA < 14) {
					if (!this.dying) {
						this.dying = true;
						this.phaseTimer = 3;
						this.hitsLeft = 3;
						this.lives--;
						if (this.lives == 0) {
							this.deathTimer = 127;
							this.refreshScore();
						}
						if (this.facing < 0) {
							this.spriteColumn = 0;
						} else {
							this.spriteColumn = 32;
						}
					}
				}
			}
			// A tile from 17 to 40 under either foot lands the player on top of it; row 4 gives
			// posY 64. The save point is taken only from the left foot's tile.
			if (row >= -1) {
				byte tileA = GameCanvas.map[leftCol + (row + 1 << 4)];
				byte tileB = GameCanvas.map[rightCol + (row + 1 << 4)];
				if (tileA == 14 || tileB == 14) {
					this.reachedExit = true;
				} else if (tileA == 15) {
					GameCanvas.pressSwitch(leftCol, row + 1);
				} else if (tileB == 15) {
					GameCanvas.pressSwitch(rightCol, row + 1);
				}
				if (tileA > 40) {
					tileA = 0;
				}
				if (tileB > 40) {
					tileB = 0;
				}
				if (tileA > 16 || tileB > 16) {
					if (!this.onPlatform && !this.dying) {
						this.spriteColumn = 80;
					}
					this.onPlatform = true;
					this.vy = 0;
					this.posY = (row + 1 << 4) - 16;
					if (tileA > 16 && this.onPlatform && !this.dying) {
						this.saveCol = leftCol;
						this.saveRow = (this.posY >> 4) - 1;
					}
				} else {
					this.onPlatform = false;
					if (this.vy < 8) {
						this.vy++;
					}
				}
			}
		}
		if (this.moveDir < 0) {
			this.facing = -1;
			byte tileA;
			// Walking left stops at a tile from 17 to 40 to the left, but only when posX is over
			// 16 and less than 4 pixels into the tile.
			if (this.posX > 16 && row >= 0
					&& (tileA = GameCanvas.map[leftCol - 1 + (row << 4)]) > 16 && tileA < 41
					&& this.posX % 16 < 4) {
				this.moveDir = 0;
			}
		}
		if (this.moveDir > 0) {
			this.facing = 1;
			// Walking right checks the tile beside the left column. In the air it also checks
			// beside the right column at the lower row.
			if (row >= 0) {
				byte tileA = GameCanvas.map[leftCol + 1 + (row << 4)];
				byte tileB = GameCanvas.map[rightCol + 1 + (lowerRow << 4)];
				if (tileA > 40) {
					tileA = 0;
				}
				if (tileB > 40) {
					tileB = 0;
				}
				if (tileA <= 16) {
				} else {
					this.moveDir = 0;
				}
				if (!this.onPlatform) {
					if (tileB <= 16) {
					} else {
						this.moveDir = 0;
					}
				}
			}
		}
		// After attack sets shootDelay to 4, the next three moves skip the horizontal step.
		if (this.shootDelay < 2 && !this.dying) {
			this.posX += this.moveDir;
		}
		this.posY += this.vy;
		if (this.shootDelay > 0) {
			this.shootDelay--;
			if (!this.onPlatform && !this.dying) {
				if (this.facing > 0) {
					this.spriteColumn = 80;
				} else if (this.facing < 0) {
					this.spriteColumn = 64;
				}
				this.spriteRow = 32;
			}
		} else if (!this.onPlatform && !this.dying) {
			this.spriteColumn = 80;
		}
		if (this.posX < 2) {
			this.posX = 2;
		}
		// Input must be given again every tick.
		this.moveDir = 0;
		// invincible mirrors whether invulnTimer is still running.
		if (this.invulnTimer > 0) {
			this.invulnTimer--;
			this.invincible = true;
		} else {
			this.invincible = false;
		}
	}
}
