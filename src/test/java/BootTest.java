import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game boots to its main menu when played with the keys. */
public class BootTest {

    @Test
    public void bootsThroughSoundPromptAndTitleToMainMenu() throws Exception {
        GameHarness game = GameHarness.toTitle(true);
        try {
            assertEquals(Boolean.TRUE, game.get("soundActive"));
            game.press("5");
            game.waitScreen(6, 5000);
            assertEquals(6, game.screen());
        } finally {
            // Closed in finally, so the harness is released even when an assertion fails.
            game.close();
        }
    }
}
