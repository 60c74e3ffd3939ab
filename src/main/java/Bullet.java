/**
 * Models one projectile. The constructor places it and picks a sprite cell and hit box by kind.
 * step moves it each tick, applies kind-specific speed changes, advances its sprite column on a
 * countdown, and ends it when it leaves the map or meets a tile from 17 to 40. overlaps returns
 * false unless the bullet's owner equals the given id, and then tests a rectangle against it.
 */
public final class Bullet {

	public int posX;

	public int posY;

	public int dx;

	public int dy;

	public byte delay;

	public int spriteRow;

	public int spriteColumn;

	public int hitWidth;

	public int hitHeight;

	public byte kind;

	public int owner;

	public int interval;

	public boolean dead;

	public Bullet(int owner, byte kind, int x, int y, int dx, int dy, int interval) {

		this.dead = false;

		this.kind = kind;
		this.owner = owner;
		// delay keeps the starting interval so step can reload the countdown. It is cut to a byte.
		this.delay = (byte) interval;
		this.interval = interval;
		this.dx = dx;
		this.dy = dy;
		this.spriteRow = 0;
		this.hitWidth = 16;
		this.hitHeight = 16;
		this.posX = x;
		this.posY = y;
		// Rightward bullets start 12 pixels further right than leftward ones.
		if (dx > 0) {
			this.posX += 12;
		}
		switch (this.kind) {
		case 0:
			this.posY += 4;
			this.spriteColumn = 0;
			this.spriteRow = 0;
			this.hitHeight = 8;
			this.hitWidth = 8;
			break;
		case 1:
			this.posY += 8;
			this.spriteColumn = 0;
			this.spriteRow = 8;
			this.hitHeight = 8;
			this.hitWidth = 8;
			break;
		case 2:
			this.posY += 8;
			this.spriteColumn = 0;
			if (dx > 0) {
				this.spriteColumn += 16;
			}
			this.spriteRow = 16;
			this.hitHeight = 8;
			this.hitWidth = 16;
			// Kind 2's countdown starts at 100 and step resets it to 100 every tick, so its sprite
			// column never advances by timer.
			this.interval = 100;
		}
	}

	public final void step(int offsetX, int offsetY, int screenWidth, int screenHeight, SpriteList bullets) {
		this.posX += this.dx;
		this.posY += this.dy;
		// Tiles are 16 pixels square; for example, posX 37 gives column 2.
		int col = this.posX >> 4;
		int row = this.posY >> 4;
		int lowerRow = row;
		// The hit box spans a second row once it is deeper into the tile than its height; for
		// example, posY 42 with hitHeight 8 gives 42 % 16 = 10 > 8, so it checks rows 2 and 3.
		if (this.posY % 16 > this.hitHeight) {
			lowerRow++;
		}
		int phase = 0;
		if (this.interval > 0) {
			this.interval--;
		} else {
			this.interval = this.delay;
			this.spriteColumn += 8;
			if (this.spriteColumn > 24) {
				this.dead = true;
			}
		}
		switch (this.kind) {
		case 0:
			break;
		case 1:
			if (this.dy < 10) {
				this.dy++;
			}
			break;
		case 2:
			if (this.dy < 5) {
				if (GameCanvas.animTick % 2 == 0) {
					this.dy++;
				}
			}
			if (this.dx > 1) {
				if (GameCanvas.animTick % 2 == 0) {
					this.dx--;
				}
			} else if (this.dx < -1) {
				if (GameCanvas.animTick % 2 == 0) {
					this.dx++;
				}
			}
			this.interval = 100;
		}
		byte tile;
		if (this.posX + offsetX < 0 || col > 16) {
			this.dead = true;
		} else if (row < 0 || col < 0 || col >= 17 || (tile = GameCanvas.map[col + (row << 4)]) <= 16
				&& (tile = GameCanvas.map[col + (lowerRow << 4)]) <= 16 || tile >= 41) {
		} else {
			GameCanvas.effects.add(new Effect(this.posX, this.posY, 0));
			this.dead = true;
		}
	}

	public final boolean overlaps(int tx, int ty, int tw, int th, int ownerId) {
		if (this.owner != ownerId) {
			return false;
		}
		int right = this.posX + this.hitWidth;
		int bottom = this.posY + this.hitHeight;
		// Edges are inclusive, so touching counts. The bullet is marked dead so it hits only once.
		if (tx <= right && tx + tw >= this.posX && ty <= bottom && ty + th >= this.posY) {
			this.dead = true;
			return true;
		}
		return false;
	}
}
