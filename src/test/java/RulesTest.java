/*
 * Tests the game's classes directly, without the emulator. Each test resets GameCanvas's static
 * map and sprite lists, builds a fresh Player, lays tiles, and steps objects frame by frame
 * through move, updateWithPlayer, step or advance. The map is 16 tiles wide, so tile (col, row)
 * sits at col + (row << 4), and positions are in pixels, 16 per tile.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The rules under the jobs: Player, Enemy, Bullet, Effect, SpriteList and the high-score table,
// on a map and lists set up here, as the game loop sets them up.
public class RulesTest {
	Player player;

	@Before
	public void setUp() {
		// 2064 bytes hold 129 rows of 16 tiles. Resetting these statics keeps one test's sprites
		// and flags out of the next.
		GameCanvas.map = new byte[2064];
		GameCanvas.effects = new SpriteList();
		GameCanvas.bullets = new SpriteList();
		GameCanvas.enemies = new SpriteList();
		GameCanvas.noLivesLost = false;
		player = new Player();
		player.reset();
	}

	/**
	 * Tile 17 is what these tests use for floors and walls.
	 */
	private void solid(int row, int fromCol, int toCol) {
		for (int col = fromCol; col <= toCol; col++) {
			GameCanvas.map[col + (row << 4)] = 17;
		}
	}

	private void land() {
		solid(5, 0, 15);
		// Spawns at row -4, above the map, so the player falls onto floor row 5; 100 frames bound
		// the fall.
		player.spawnAt(2, -4);
		for (int i = 0; i < 100 && !player.onPlatform; i++) {
			player.move();
		}
	}

	@Test
	public void addScoreCarriesIntoTheHigherDigits() {
		player.addScore(0, 0, 9, 9, 9);
		player.addScore(0, 0, 0, 2, 6);
		// 00999 plus 00026 carries to 01025, which refreshScore turns into the number 1025.
		assertArrayEquals(new int[] {0, 1, 0, 2, 5}, player.scores);
		player.refreshScore();
		assertEquals(1025, player.score);
	}

	@Test
	public void takeHitCostsALifeEveryThreeHitsUnlessInvincibleOrInNoLivesLostMode() {
		player.power = 3;
		// Each hit takes one from hitsLeft and one from power. The third hit resets hitsLeft to 3
		// and costs a life.
		player.takeHit(0);
		player.takeHit(0);
		assertEquals(1, player.hitsLeft);
		assertEquals(3, player.lives);
		assertEquals(1, player.power);
		player.takeHit(0);
		assertEquals(3, player.hitsLeft);
		assertEquals(2, player.lives);
		player.invincible = true;
		player.takeHit(0);
		assertEquals(3, player.hitsLeft);
		player.invincible = false;
		GameCanvas.noLivesLost = true;
		player.takeHit(0);
		player.takeHit(0);
		player.takeHit(0);
		assertEquals(2, player.lives);
		GameCanvas.noLivesLost = false;
		player.lives = 1;
		player.hitsLeft = 1;
		player.scores[2] = 4;
		// Losing the last life sets deathTimer to 127 and refreshes score from the digits, here
		// 00400. A hit after that sets hitsLeft back to 3.
		player.takeHit(0);
		assertEquals(0, player.lives);
		assertEquals(127, player.deathTimer);
		assertEquals(400, player.score);
		player.takeHit(0);
		assertEquals(3, player.hitsLeft);
	}

	@Test
	public void playerLandsOnSolidGroundAndKeepsItAsRespawnPoint() {
		land();
		assertTrue(player.onPlatform);
		// Standing on floor row 5 puts the player's top at row 4, y 64; the saved respawn point is
		// column 2, row 3.
		assertEquals(4 << 4, player.posY);
		assertEquals(2, player.saveCol);
		assertEquals(3, player.saveRow);
	}

	@Test
	public void blinkTileCostsALifeAndRespawnsOnTheLastPlatform() {
		land();
		player.posX = 6 << 4;
		// Tile 12 under the player at column 6 costs a life at once. Once dying ends, the target
		// is the saved point: x 32, and y 48 - 8 = 40.
		GameCanvas.map[6 + (4 << 4)] = 12;
		player.move();
		assertTrue(player.dying);
		assertEquals(2, player.lives);
		for (int i = 0; i < 20 && player.dying; i++) {
			player.move();
		}
		assertEquals(2 << 4, player.targetX);
		assertEquals((3 << 4) - 8, player.targetY);
	}

	@Test
	public void exitTileEndsTheLevel() {
		land();
		GameCanvas.map[2 + (4 << 4)] = 14;
		player.move();
		assertTrue(player.reachedExit);
	}

	@Test
	public void switchClearsNearBlinkTilesAndReleasesHiddenEnemies() {
		land();
		// Stepping on tile 15 turns it into 16. The test checks that a 10 at (8, 10) clears while
		// the 11 below it stays, and that a 61 at (5, 2) clears and adds one enemy of kind 0.
		GameCanvas.map[2 + (4 << 4)] = 15;
		GameCanvas.map[8 + (10 << 4)] = 10;
		GameCanvas.map[8 + (11 << 4)] = 11;
		GameCanvas.map[5 + (2 << 4)] = 61;
		player.move();
		assertEquals(16, GameCanvas.map[2 + (4 << 4)]);
		assertEquals(0, GameCanvas.map[8 + (10 << 4)]);
		assertEquals(11, GameCanvas.map[8 + (11 << 4)]);
		assertEquals(0, GameCanvas.map[5 + (2 << 4)]);
		assertEquals(1, GameCanvas.enemies.size);
		assertEquals(0, ((Enemy) GameCanvas.enemies.get(0)).kind);
	}

	@Test
	public void enemyDiesOfDamageUnlessUndestroyable() {
		Enemy walker = new Enemy(5, 4, (byte) 0, 0, 0, false);
		walker.takeDamage(2);
		// The walker starts with 5 health: 2 damage leaves 3, and 3 more kill it and add one
		// effect.
		assertEquals(3, walker.health);
		assertFalse(walker.dead);
		walker.takeDamage(3);
		assertTrue(walker.dead);
		assertEquals(1, GameCanvas.effects.size);
		// Neither 99 as the fifth argument nor kind 3 lets 10 damage kill.
		Enemy undestroyable = new Enemy(5, 4, (byte) 0, 0, 99, false);
		undestroyable.takeDamage(10);
		Enemy block = new Enemy(5, 4, (byte) 3, 0, 0, false);
		block.takeDamage(10);
		assertFalse(undestroyable.dead || block.dead);
	}

	@Test
	public void pickupsRefillHitsAddALifeAndAddPower() {
		player.posX = 5 << 4;
		player.posY = 4 << 4;
		player.hitsLeft = 1;
		// Kinds 6, 7 and 8 on the player's tile at (80, 64) refill hits to 3, add a life and add
		// one power; the third effect they add is kind 4. The power pickup is dead within 30 more
		// frames.
		new Enemy(5, 4, (byte) 6, 0, 0, true).updateWithPlayer(player);
		new Enemy(5, 4, (byte) 7, 0, 0, true).updateWithPlayer(player);
		Enemy power = new Enemy(5, 4, (byte) 8, 0, 0, true);
		power.updateWithPlayer(player);
		assertEquals(3, player.hitsLeft);
		assertEquals(4, player.lives);
		assertEquals(2, player.power);
		assertEquals(4, ((Effect) GameCanvas.effects.get(2)).kind);
		for (int i = 0; i < 30; i++) {
			power.updateWithPlayer(player);
		}
		assertTrue(power.dead);
	}

	@Test
	public void walkerTurnsAtWallsAndEdges() {
		solid(5, 2, 12);
		solid(4, 4, 4);
		// The floor runs from column 2 to 12 with a wall at column 4. A walker starting at column
		// 8, measured at its centre, ranges over 5 to 12 in 200 frames.
		Enemy walker = new Enemy(8, 4, (byte) 0, 0, 0, false);
		int minCol = 16, maxCol = 0;
		for (int i = 0; i < 200; i++) {
			walker.updateWithPlayer(player);
			minCol = Math.min(minCol, walker.posX + 8 >> 4);
			maxCol = Math.max(maxCol, walker.posX + 8 >> 4);
		}
		assertEquals(5, minCol);
		assertEquals(12, maxCol);
	}

	@Test
	public void bulletStopsAtWallsWithAnEffectAndHitsOnlyTheOtherSide() {
		solid(2, 6, 6);
		// The shot starts at (32, 28) and moves right 4 pixels a frame toward the wall at column
		// 6, row 2. It must die there with one effect within 20 steps.
		Bullet shot = new Bullet(0, (byte) 0, 32, 28, 4, 0, 8);
		for (int i = 0; i < 20 && !shot.dead; i++) {
			shot.step(0, 0, 128, 128, GameCanvas.effects);
		}
		assertTrue(shot.dead);
		assertEquals(1, GameCanvas.effects.size);
		Bullet mine = new Bullet(0, (byte) 0, 0, 0, 4, 0, 1);
		// No hit is reported with a last argument of 1, nor far off at x 100. An overlap with 0 is
		// reported and kills the bullet.
		assertFalse(mine.overlaps(12, 4, 16, 16, 1));
		assertFalse(mine.overlaps(100, 4, 16, 16, 0));
		assertFalse(mine.dead);
		assertTrue(mine.overlaps(12, 4, 16, 16, 0));
		assertTrue(mine.dead);
	}

	private int lifetime(Effect effect) {
		// Counts the first frame plus each frame on which advance keeps the effect alive.
		int frames = 1;
		while (effect.advance(0, 0)) {
			frames++;
		}
		return frames;
	}

	@Test
	public void effectsLastTheirKindsLifetime() {
		assertEquals(18, lifetime(new Effect(0, 0, 0)));
		Effect rising = new Effect(0, 0, 1);
		assertEquals(9, lifetime(rising));
		// The kind 1 effect rises to y -6 and ends at size 8.
		assertEquals(-6, rising.posY);
		assertEquals(8, rising.size);
		assertEquals(25, lifetime(new Effect(0, 0, 3)));
	}

	@Test
	public void spriteListRemovesWhileWalkedDown() {
		SpriteList list = new SpriteList();
		for (int i = 0; i < 6; i++) {
			list.add(Integer.valueOf(i));
		}
		// Walking from the end means a removal never shifts an item not yet visited; the even
		// values go, leaving 1, 3, 5.
		for (int i = list.size; --i >= 0;) {
			if (((Integer) list.get(i)).intValue() % 2 == 0) {
				list.remove(i);
			}
		}
		assertEquals(3, list.size);
		assertEquals(Integer.valueOf(1), list.get(0));
		assertEquals(Integer.valueOf(5), list.get(2));
		list.clear();
		assertEquals(0, list.size);
	}

	@Test
	public void newHighScoreShiftsTheTableDown() {
		GameCanvas.player = player;
		player.score = 3500;
		GameCanvas.highScores = new int[] {5000, 4000, 3000, 2000, 1000};
		GameCanvas.highScoreNames = new String[] {"a", "b", "c", "d", "e"};
		// 3500 goes in at index 2: the lower entries shift down, 1000 drops off, and the new name
		// is empty for name entry in state 4.
		GameCanvas.checkHighScore();
		assertEquals(4, GameCanvas.state);
		assertEquals(2, GameCanvas.highScoreIndex);
		assertArrayEquals(new int[] {5000, 4000, 3500, 3000, 2000}, GameCanvas.highScores);
		assertArrayEquals(new String[] {"a", "b", "", "c", "d"}, GameCanvas.highScoreNames);
	}
}
