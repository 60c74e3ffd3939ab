/*
 * Drives the whole game through GameRun: each test starts a MIDlet in the emulator, presses keys
 * on its canvas, and reads the canvas's static fields by reflection. Tests then check those fields
 * and the "SlipGateHS" record store. A restart keeps the same record store, so saved progress and
 * settings carry over to the next run within a test. Menu entries are reached by counting DOWN
 * taps from index 1, where the title menu starts, as the menu test pins down.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

// Each job of the game, run by the MIDlet in MicroEmulator with keys pressed on its canvas.
public class GameJobsTest {
	/**
	 * Replaced by restart, so after a test restarts, this field points at the newest run.
	 */
	GameRun game;

	@Before
	public void start() throws Exception {
		game = GameRun.start();
	}

	@After
	public void stop() throws Exception {
		// Stopping whichever run is current lets the next test's start attach to a new MIDlet.
		game.stop();
	}

	@Test
	public void startShowsSplashThenTitleWithDefaultHighScores() throws Exception {
		assertTrue(game.sawSplash);
		assertEquals(1, game.state());
		// A first run fills the table with five 1000-point entries named "pix" and creates the
		// record store.
		assertArrayEquals(new int[] {1000, 1000, 1000, 1000, 1000}, (int[]) game.get("highScores"));
		assertArrayEquals(new String[] {"pix", "pix", "pix", "pix", "pix"}, (String[]) game.get("highScoreNames"));
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("SlipGateHS"));
		// attach presses this key while splash state 0 shows; the restarted run must still reach
		// state 1.
		GameRun.splashKey = '2';
		game = game.restart();
		assertTrue(game.sawSplash);
		assertEquals(1, game.state());
	}

	@Test
	public void menuMovesAndSkipsInstructionsWhilePaused() throws Exception {
		assertEquals(1, game.num("menuMin"));
		// UP from index 1 stays at 1, because menuMin is 1 before any game has started.
		game.tap(GameRun.UP);
		assertEquals(1, game.num("menuIndex"));
		for (int i = 2; i <= 6; i++) {
			game.tap(GameRun.DOWN);
			// DOWN stops at 5: the taps for i = 2..6 give 2, 3, 4, 5, 5.
			assertEquals(Math.min(i, 5), game.num("menuIndex"));
		}
		game.tap(GameRun.UP, GameRun.UP, GameRun.UP, GameRun.UP);
		game.newGame();
		// STAR during play returns to state 1 with the menu at 0. Three DOWN taps then go 0, 1, 2,
		// 4, skipping index 3, the entry the instructions test opens. UP from 4 comes back to 2.
		game.tap(GameRun.STAR);
		assertEquals(1, game.state());
		assertEquals(0, game.num("menuIndex"));
		game.tap(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN);
		assertEquals(4, game.num("menuIndex"));
		game.tap(GameRun.UP);
		assertEquals(2, game.num("menuIndex"));
	}

	@Test
	public void newGameLandsOnStageOneAndMovesJumpsAndShoots() throws Exception {
		game.newGame();
		assertEquals(1, game.num("stage"));
		assertEquals(1, game.num("level"));
		// The player starts at y 48, the top of row 3 of 16-pixel tiles.
		assertEquals(3 << 4, game.player("posY"));
		int x = game.player("posX");
		game.pressUntil(GameRun.RIGHT, () -> game.player("posX") >= x + 8);
		game.pressUntil(GameRun.LEFT, () -> game.player("posX") <= x);
		// Holding UP jumps, taking posY below 40, before the wait for landing.
		game.pressUntil(GameRun.UP, () -> game.player("posY") < 40);
		game.waitFor(() -> (Boolean) GameRun.get(game.get("player"), "onPlatform"));
		game.pressUntil(GameRun.FIRE, () -> ((Number) GameRun.get(game.get("bullets"), "size")).intValue() > 0);
	}

	@Test
	public void enemyShotEnoughTimesDiesAndScores25() throws Exception {
		game.newGame();
		Object jumper = null;
		Object enemies = game.get("enemies");
		// Keeps the last enemy of kind 2 in the list; the wait below reads its dead flag.
		for (int i = 0; i < ((Number) GameRun.get(enemies, "size")).intValue(); i++) {
			Object enemy = game.call(enemies, "get", i);
			if (((Number) GameRun.get(enemy, "kind")).intValue() == 2) {
				jumper = enemy;
			}
		}
		Object target = jumper;
		game.pressUntil(GameRun.FIRE, () -> (Boolean) GameRun.get(target, "dead"));
		game.frames(2);
		// The score is kept as five decimal digits, here 00025.
		assertArrayEquals(new int[] {0, 0, 0, 2, 5}, (int[]) GameRun.get(game.get("player"), "scores"));
		assertEquals(3, game.player("hitsLeft"));
	}

	@Test
	public void exitLoadsLevelTwoThenTheNextStage() throws Exception {
		game.newGame();
		game.exitUnderPlayer();
		// Waiting for posY above 0 makes sure the player stands on the new level before the next
		// exit tile is written under it.
		game.waitFor(() -> game.num("level") == 2 && game.state() == 3 && game.player("posY") > 0);
		assertEquals(1, game.num("stage"));
		game.exitUnderPlayer();
		game.waitFor(() -> game.num("stage") == 2 && game.state() == 3);
		// Leaving level 2 moves on to the next stage and starts it at level 1.
		assertEquals(1, game.num("level"));
	}

	// loses the last life against the jumper on the first platform
	private void loseLastLife(int[] scores) throws Exception {
		game.newGame();
		Object player = game.get("player");
		// Waits out the invulnerability after spawning so the contact with the jumper counts; with
		// one life and one hit left, that hit ends the game.
		game.waitFor(() -> game.player("invulnTimer") == 0);
		GameRun.set(player, "scores", scores);
		GameRun.set(player, "lives", (byte) 1);
		GameRun.set(player, "hitsLeft", (byte) 1);
		game.pressUntil(GameRun.RIGHT, () -> game.player("lives") == 0);
		// The game is still in state 3 when lives reach 0; what follows comes after the death.
		assertEquals(3, game.state());
	}

	@Test
	public void gameOverWithHighScoreOpensNameEntry() throws Exception {
		// The digits {0,1,2,0,0} make 1200, above every 1000 entry, so state 4 opens with 1200 at
		// the top of the table.
		loseLastLife(new int[] {0, 1, 2, 0, 0});
		game.waitFor(() -> game.state() == 4);
		assertArrayEquals(new int[] {1200, 1000, 1000, 1000, 1000}, (int[]) game.get("highScores"));
		game.tap(GameRun.FIRE);
		// Holding RIGHT for six frames leaves timer at 30, and the next FIRE makes the name "AB".
		// Each LEFT then steps timer down by one to 27, and FIRE leaves "A". Stepping RIGHT to 28
		// and pressing FIRE ends entry at state 1.
		game.press(GameRun.RIGHT);
		game.frames(6);
		assertEquals(30, game.num("timer"));
		game.release(GameRun.RIGHT);
		game.tap(GameRun.FIRE);
		assertEquals("AB", ((String[]) game.get("highScoreNames"))[0]);
		game.pressUntil(GameRun.LEFT, () -> game.num("timer") == 29);
		game.pressUntil(GameRun.LEFT, () -> game.num("timer") == 28);
		game.pressUntil(GameRun.LEFT, () -> game.num("timer") == 27);
		game.tap(GameRun.FIRE);
		assertEquals("A", ((String[]) game.get("highScoreNames"))[0]);
		game.pressUntil(GameRun.RIGHT, () -> game.num("timer") == 28);
		game.tap(GameRun.FIRE);
		assertEquals(1, game.state());
		// The record starts with the top entry: its score as an int, then its name in UTF.
		ScoreStore store = new ScoreStore("SlipGateHS");
		assertTrue(store.exists());
		assertEquals(1200, store.input.readInt());
		assertEquals("A", store.input.readUTF());
	}

	@Test
	public void gameOverWithoutHighScoreReturnsToTitle() throws Exception {
		loseLastLife(new int[] {0, 0, 0, 0, 0});
		game.waitFor(() -> game.state() == 1);
		assertArrayEquals(new int[] {1000, 1000, 1000, 1000, 1000}, (int[]) game.get("highScores"));
	}

	@Test
	public void loadGameStartsAtTheSavedLevel() throws Exception {
		game.newGame();
		game.exitUnderPlayer();
		game.waitFor(() -> game.num("level") == 2 && game.state() == 3);
		game = game.restart();
		// A saved level puts the menu at index 0, so FIRE loads it.
		assertEquals(0, game.num("menuIndex"));
		game.tap(GameRun.FIRE);
		game.waitFor(() -> game.state() == 3);
		assertEquals(1, game.num("stage"));
		assertEquals(2, game.num("level"));
	}

	@Test
	public void pauseReturnsToTitleAndUnpauseResumes() throws Exception {
		game.newGame();
		game.pressUntil(GameRun.RIGHT, () -> game.player("posX") >= 40);
		int x = game.player("posX");
		// Pauses in three ways: STAR, the left soft key and the MIDlet's pauseApp. Each time, FIRE
		// must resume play at the same x.
		for (int way = 0; way < 3; way++) {
			if (way == 0) {
				game.tap(GameRun.STAR);
			} else if (way == 1) {
				game.tap(GameRun.SOFT_LEFT);
			} else {
				game.call(game.midlet, "pauseApp");
				game.frames(2);
			}
			assertEquals(1, game.state());
			assertTrue((Boolean) game.get("gameInProgress"));
			game.tap(GameRun.FIRE);
			assertEquals(3, game.state());
			assertEquals(x, game.player("posX"));
			assertEquals(1, game.num("stage"));
		}
	}

	@Test
	public void skirmishLeavesTheSavedProgress() throws Exception {
		// One DOWN from index 1 reaches 2, which starts a skirmish on a stage from 1 to 4 and a
		// level of 1 or 2.
		game.tap(GameRun.DOWN);
		game.newGame();
		assertTrue((Boolean) game.get("skirmish"));
		int stage = game.num("stage"), level = game.num("level");
		assertTrue(stage >= 1 && stage <= 4 && level >= 1 && level <= 2);
		game.exitUnderPlayer();
		game.waitFor(() -> game.num("level") != level && game.state() == 3);
		ScoreStore store = new ScoreStore("SlipGateHS");
		assertTrue(store.exists());
		// Skips the five score/name pairs and two more ints. The next two ints must still be 1 and
		// 1, although the skirmish changed level.
		for (int i = 0; i < 5; i++) {
			store.input.readInt();
			store.input.readUTF();
		}
		store.input.readInt();
		store.input.readInt();
		assertEquals(1, store.input.readInt());
		assertEquals(1, store.input.readInt());
	}

	@Test
	public void instructionsRunTheDemoAndKeepTheGraphicsSetting() throws Exception {
		// Two DOWN taps from index 1 reach 3, which opens state 5.
		game.tap(GameRun.DOWN, GameRun.DOWN);
		game.tap(GameRun.FIRE);
		assertEquals(5, game.state());
		// Setting animTick to 1 before each frame lets the wait see phases 1 to 6 and back to 0,
		// in turn.
		for (int phase : new int[] {1, 2, 3, 4, 5, 6, 0}) {
			game.waitFor(() -> {
				game.set("animTick", 1);
				game.frames(1);
				return game.num("phase") == phase;
			});
		}
		assertEquals(5, game.state());
		game.tap(GameRun.FIRE);
		assertEquals(1, game.state());
		assertTrue((Boolean) game.get("highGraphics"));
	}

	@Test
	public void graphicsEntryFlipsTheSetting() throws Exception {
		// Index 4 flips highGraphics at each FIRE, and the menu stays on that entry.
		game.tap(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
		assertFalse((Boolean) game.get("highGraphics"));
		game.tap(GameRun.FIRE);
		assertTrue((Boolean) game.get("highGraphics"));
	}

	@Test
	public void quitSavesAndEndsTheMidlet() throws Exception {
		// Index 5 quits: the emulator's current MIDlet changes and running turns false.
		game.tap(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
		game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet);
		assertFalse((Boolean) game.get("running"));
		ScoreStore store = new ScoreStore("SlipGateHS");
		assertTrue(store.exists());
		// Each "pix" entry takes 9 bytes: a 4-byte int, a 2-byte UTF length and 3 letters. So 45
		// bytes of table plus four 4-byte ints reach the boolean after them.
		store.input.skip(5 * 9 + 4 * 4);
		assertTrue(store.input.readBoolean());
	}

	@Test
	public void scoresProgressAndGraphicsAreReadBackByTheNextRun() throws Exception {
		game.newGame();
		((int[]) game.get("highScores"))[0] = 2500;
		((String[]) game.get("highScoreNames"))[0] = "ZED";
		game.exitUnderPlayer();
		game.waitFor(() -> game.num("level") == 2 && game.state() == 3);
		// From the paused menu at 0, three DOWN taps reach 4, skipping 3, to flip the graphics.
		// One more DOWN then reaches 5 to quit and save.
		game.tap(GameRun.STAR, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
		assertFalse((Boolean) game.get("highGraphics"));
		game.tap(GameRun.DOWN, GameRun.FIRE);
		game = game.restart();
		assertEquals(2500, ((int[]) game.get("highScores"))[0]);
		// The name set as "ZED" comes back lowercase from the next run.
		assertEquals("zed", ((String[]) game.get("highScoreNames"))[0]);
		assertEquals(2, game.num("lastLevel"));
		assertFalse((Boolean) game.get("highGraphics"));
	}

	@Test
	public void cheatCodesToggleNoLivesLostAndGiveFullPower() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// A code is STAR, four digits and #; entering the same code again below turns
			// noLivesLost off.
			game.tap(GameRun.STAR, '4', '6', '3', '1', '#');
		} finally {
			System.setOut(out);
		}
		assertTrue((Boolean) game.get("noLivesLost"));
		assertTrue(printed.toString().contains("Vibra"));
		game.tap(GameRun.STAR, '7', '9', '7', '7', '#');
		assertEquals(8, game.player("power"));
		game.tap(GameRun.STAR, '4', '6', '3', '1', '#');
		assertFalse((Boolean) game.get("noLivesLost"));
	}

	@Test
	public void scoreStoreIsEmptyOnTheFirstRunAndReadsBackWhatWasSaved() throws Exception {
		ScoreStore store = new ScoreStore("ScoreStoreTest");
		assertFalse(store.exists());
		store.output.writeInt(42);
		store.output.writeUTF("abc");
		// A second save replaces the first: only 7 reads back, then end of stream.
		store.save();
		store = new ScoreStore("ScoreStoreTest");
		store.output.writeInt(7);
		store.save();
		store = new ScoreStore("ScoreStoreTest");
		assertTrue(store.exists());
		assertEquals(7, store.input.readInt());
		assertEquals(-1, store.input.read());
	}

	@Test
	public void levelOneIsTheStageMapAndLevelTwoStacksItsRowRanges() throws Exception {
		byte[] stage = Files.readAllBytes(Paths.get("src/main/resources/m1.map"));
		game.set("stage", (byte) 1);
		game.set("level", (byte) 1);
		game.call(game.canvas.getClass(), "loadStageMap");
		assertArrayEquals(stage, (byte[]) game.get("map"));
		byte[] ranges = Files.readAllBytes(Paths.get("src/main/resources/m12"));
		game.set("level", (byte) 2);
		game.call(game.canvas.getClass(), "loadStageMap");
		byte[] map = (byte[]) game.get("map");
		int row = 0;
		// The first byte of m12 is skipped. Each following pair is an inclusive range of stage-map
		// rows, copied in order as 16-byte rows into the level-two map. The ranges add up to 129
		// rows.
		for (int i = 1; i < ranges.length; i += 2) {
			for (int from = ranges[i] & 0xff; from <= (ranges[i + 1] & 0xff); from++, row++) {
				assertArrayEquals(Arrays.copyOfRange(stage, from << 4, from + 1 << 4), Arrays.copyOfRange(map, row << 4, row + 1 << 4));
			}
		}
		assertEquals(129, row);
	}
}
