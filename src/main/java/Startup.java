/*
 * Entry point for the MIDlet. It builds the GameCanvas and registers itself in GameCanvas.midlet.
 * On start it shows the canvas and calls initialize. Pause and destroy are passed to the game, and
 * exit destroys and then notifies the platform.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {
	private Display display;
	public GameCanvas game;
	public Startup() {
		try {
			this.game = new GameCanvas();
			GameCanvas.midlet = this;
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	public final void startApp() {
		this.display = Display.getDisplay(this);
		this.display.setCurrent(this.game);
		this.game.initialize();
	}
	protected final void pauseApp() {
		this.game.pauseGame();
	}
	public final void destroyApp(boolean flag) {
		this.game.shutdown();
	}
	public final void exit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
