/*
 * Checks the result screen (state 11): a win raises the level of the round just played, up to 99,
 * and a restart of the game reads that level back. It also checks that a tap returns to the menu
 * (state 1) and that a win's fireworks die out. The last test checks that a menu row starts its
 * round at its stored level. The index into levels is the round's state less 12: state 14 uses
 * levels[2], 15 uses levels[3], and menu row 7 opens state 19.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResultTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Phone.start();
    }

    /**
     * The result is set after entering the round and before switching to state 11, which reads it.
     */
    private static void finishRound(int screen, int result) {
        GameCanvas.changeState(screen);
        GameCanvas.result = result;
        GameCanvas.changeState(11);
    }

    @Test
    public void aWinRaisesTheLevelUpTo99AndAFreshStartReadsItBack() throws Exception {
        GameCanvas.levels[2] = 4;
        finishRound(14, 1);
        assertEquals(5, GameCanvas.levels[2]);
        finishRound(14, -1);
        assertEquals(5, GameCanvas.levels[2]);
        // Clearing the value in memory shows that start reads back the saved 5 and shows the menu.
        GameCanvas.levels[2] = 0;
        GameCanvas.start();
        assertEquals(5, GameCanvas.levels[2]);
        assertEquals(1, GameCanvas.currentScreen);
        GameCanvas.levels[3] = 99;
        finishRound(15, 1);
        assertEquals(99, GameCanvas.levels[3]);
        // a tap goes back to the menu
        Phone.tap(120, 200);
        assertEquals(1, GameCanvas.currentScreen);
    }

    /**
     * Counts the non-white pixels above the result sign, where the fireworks burst and fall.
     */
    private static int sparks() {
        // The top 300 rows of the 240 px wide screen, in which colour is taken to be sparks.
        int[] rgb = new int[240 * 300];
        Phone.screen.getRGB(rgb, 0, 240, 0, 0, 240, 300);
        int count = 0;
        for(int i = 0; i < rgb.length; ++i) {
            if((rgb[i] & 0xffffff) != 0xffffff) {
                ++count;
            }
        }
        return count;
    }

    @Test
    public void theFireworksOfAWinRunToTheEndOfTheirTrails() {
        finishRound(19, 1);
        Phone.step(3);
        assertTrue(sparks() > 0);
        // Forty more frames let every trail run out.
        Phone.step(40);
        assertEquals(0, sparks());
    }

    @Test
    public void aMenuRowStartsItsRoundAtItsLevelAndItsBorderTakesNoTap() {
        GameCanvas.changeState(1);
        GameCanvas.levels[7] = 30;
        // Menu rows start at y 30 and are 36 px tall, so the middle of row 7 is at 30 + 252 + 17 =
        // 299.
        int middle = 30 + 7 * 36 + 17;
        // A tap on the row's top edge, or near the screen's side, must leave the menu showing.
        Phone.tap(120, 30 + 7 * 36);
        Phone.tap(10, middle);
        assertEquals(1, GameCanvas.currentScreen);
        Phone.tap(120, middle);
        assertEquals(19, GameCanvas.currentScreen);
        assertEquals(30, GameCanvas.level);
        // At level 30 this round uses a rowSize of 4.
        assertEquals(4, GameCanvas.rowSize);
    }
}
