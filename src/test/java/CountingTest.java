/*
 * Drives the counting rounds (states 14, 15 and 17) through the Phone harness and checks that a
 * tap on the card with the right count sets result 1, a wrong one -1, and both lead to screen 11.
 * The setup starts the phone once and fixes level 0. Each round test calls changeState, steps
 * frames until the cards appear, works out the expected count from the scene and answers through
 * answer. The last test drives a ParticlePool directly to check that crossers leave from both
 * sides.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class CountingTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Phone.start();
        GameCanvas.level = 0;
    }

    /**
     * Taps the card showing the count, or one showing another count.
     */
    private static void answer(int count, boolean right) {
        // The last of the three cards that qualifies wins; if none qualifies, pick stays null and
        // the tap throws.
        Actor pick = null;
        for(int i = 0; i < 3; ++i) {
            Actor card = GameCanvas.choices.getActive(i);
            if((card.number == count) == right) {
                pick = card;
            }
        }
        Phone.tap(pick.posX, pick.posY);
        assertEquals(right ? 1 : -1, GameCanvas.result);
        assertEquals(11, GameCanvas.currentScreen);
    }

    @Test
    public void crossingAsksHowManyCrossedOnceAllAreAcross() {
        GameCanvas.changeState(14);
        // The cards appear only after the crossing ends, so frames are stepped until choices
        // exists, capped at 1000.
        for(int i = 0; i < 1000 && GameCanvas.choices == null; ++i) {
            Phone.step(1);
        }
        assertNotNull(GameCanvas.choices);
        assertEquals(0, GameCanvas.actors.activeList.size());
        answer(GameCanvas.crossTimes[0][0], true);
    }

    @Test
    public void lettersAskHowManyOfTheShownLetterCircle() {
        GameCanvas.changeState(15);
        Phone.step(20);
        int count = 0;
        // The expected answer is counted from the live actors whose index matches the asked
        // letter.
        for(int i = 0; i < GameCanvas.actors.activeList.size(); ++i) {
            if(GameCanvas.actors.getActive(i).index == GameCanvas.askedLetter) {
                ++count;
            }
        }
        answer(count, true);
    }

    @Test
    public void wanderersAskHowManyThereAre() {
        GameCanvas.changeState(17);
        Phone.step(20);
        assertEquals(3, GameCanvas.actors.activeList.size());
        answer(3, true);
        // A fresh round is started so the wrong answer is tried on new cards.
        GameCanvas.changeState(17);
        Phone.step(20);
        answer(3, false);
    }

    @Test
    public void aCrosserIsFreedOnceAcrossFromEitherSide() {
        // Set by hand because update is called here without Phone.step, which sets frameDelta
        // every frame.
        GameCanvas.frameDelta = 40;
        ParticlePool pool = new ParticlePool(7, 2, 0);
        Actor fromLeft = pool.spawn(0, FixedPointUtil.toFixed(150), 0, 0);
        Actor fromRight = pool.spawn(1, FixedPointUtil.toFixed(200), 1, 0);
        pool.update();
        assertEquals(2, pool.activeList.size());
        // Both crossers end 30 px past the far edge of the 240 px screen: at 270 from the left and
        // at -30 from the right.
        for(int i = 0; i < 100 && pool.activeList.size() > 0; ++i) {
            pool.update();
        }
        assertEquals(0, pool.activeList.size());
        assertEquals(FixedPointUtil.toFixed(270), fromLeft.posX);
        assertEquals(FixedPointUtil.toFixed(-30), fromRight.posX);
    }
}
