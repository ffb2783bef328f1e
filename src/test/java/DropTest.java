/*
 * Checks the drop round (state 18): a tap that starts braking at the right moment stops the
 * dropper on the mark and wins, while an early tap or no tap loses. playUntilTheResult steps
 * frames until the round leaves screen 18 and requires screen 11.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DropTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Phone.start();
        GameCanvas.level = 0;
    }

    private static void playUntilTheResult() {
        for(int i = 0; i < 1000 && GameCanvas.currentScreen == 18; ++i) {
            Phone.step(1);
        }
        assertEquals(11, GameCanvas.currentScreen);
    }

    @Test
    public void aTapTimedToStopAtTheMarkWins() {
        GameCanvas.changeState(18);
        Actor dropper = GameCanvas.actors.getActive(0);
        int mark = GameCanvas.actors.getActive(1).posY;
        // braking at 200 px/s each second takes v * v / 400 pixels
        while(dropper.number != 0) {
            Phone.step(1);
            assertEquals(100, GameCanvas.toScreenY(dropper.posY));
            // Drops the 12 fractional bits. For example, a velocity of 200 << 12 gives speed 200
            // and a braking distance of 200 * 200 / 400 = 100 px.
            int speed = dropper.velocity >> 12;
            if(dropper.posY >= mark - FixedPointUtil.toFixed(speed * speed / 400)) {
                // Taps again on every later frame until the loop ends.
                Phone.tap(120, 200);
            }
        }
        playUntilTheResult();
        assertEquals(1, GameCanvas.result);
    }

    @Test
    public void anEarlyTapLosesAndSoDoesNoTap() {
        GameCanvas.changeState(18);
        // After only 5 frames the dropper is still far above the mark, so this tap is too early.
        Phone.step(5);
        Phone.tap(120, 200);
        playUntilTheResult();
        assertEquals(-1, GameCanvas.result);
        GameCanvas.changeState(18);
        playUntilTheResult();
        assertEquals(-1, GameCanvas.result);
    }
}
