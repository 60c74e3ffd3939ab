import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameJobsTest {
	GameRun game;

	@Before
	public void start() throws Exception {
		game = GameRun.start();
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	@Test
	public void startShowsTitleWithDefaultHighScores() throws Exception {
		assertEquals(1, game.state());
		assertArrayEquals(new int[] {1000, 1000, 1000, 1000, 1000}, (int[]) game.get("highScores"));
		assertArrayEquals(new String[] {"pix", "pix", "pix", "pix", "pix"}, (String[]) game.get("highScoreNames"));
	}
}
