/**
 * Drives a short animation. The constructor sets a start frame and countdown by kind. advance
 * moves the frame on every 3 calls and returns false when the effect is done.
 */
public final class Effect {

	public int posX;

	public int posY;

	public int size;

	public byte frameTimer;

	public byte frame;

	public byte frameStep;

	public int offsetY;

	public int kind;

	public Effect(int x, int y, int kind) {
		this.posX = x;
		this.posY = y;
		this.size = 16;
		this.kind = kind;
		switch (this.kind) {
		case 0:
			this.frame = 0;
			this.frameTimer = 3;
			this.frameStep = 1;
			this.offsetY = 0;
			break;
		case 1:
			this.frame = 3;
			this.frameTimer = 3;
			this.frameStep = 1;
			this.offsetY = 16;
			break;
		// Other kinds have frame and step 0, so advance returns false on its 25th call.
		default:
			this.frameTimer = 25;
		}
	}

	public final boolean advance(int unusedX, int unusedY) {
		this.frameTimer--;
		if (this.frameTimer == 0) {
			this.frameTimer = 3;
			this.frame += this.frameStep;
			switch (this.kind) {
			case 0:
				// Kind 0 shows frames 0 to 5 and ends on call 18.
				if (this.frame > 5) {
					return false;
				}
				break;
			case 1:
				// Kind 1 rises 2 pixels per frame from frame 3. It shrinks to size 8 at frame 5
				// and ends at frame 6, after 9 calls.
				this.posY -= 2;
				if (this.frame == 5) {
					this.size = 8;
				}
				if (this.frame > 5) {
					return false;
				}
				break;
			default:
				return false;
			}
		}
		return true;
	}
}
