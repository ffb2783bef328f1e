/*
 * Checks the houses round (state 12): movers shuffle between houses until phase 1, then a tap on a
 * house is judged against the house where the asked mover stands. answer reads levels[0] first, so
 * it can check that a win raises the level by one and a loss leaves it. The second test checks
 * Actor.moversHeading against its own count on every frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HousesTest {
    /**
     * The x, y tap point of each of up to four houses, stored as pairs.
     */
    private static final int[] HOUSES = { 70, 130, 170, 130, 70, 250, 170, 250 };

    @BeforeClass
    public static void setUp() throws Exception {
        Phone.start();
    }

    /**
     * Steps frames until the question, with real time passing for the movers' waits.
     */
    private static void playUntilTheQuestion() throws InterruptedException {
        // Capped at 3000 frames; phase 1 is the question.
        for(int i = 0; i < 3000 && GameCanvas.phase == 0; ++i) {
            Phone.step(1);
            Thread.sleep(5);
        }
        assertEquals(1, GameCanvas.phase);
    }

    private static void answer(int house, int result) {
        int level = GameCanvas.levels[0];
        // house << 1 indexes the x of the pair and the next slot the y.
        Phone.tap(HOUSES[house << 1], HOUSES[(house << 1) + 1]);
        assertEquals(house, GameCanvas.playerIndex);
        assertEquals(result, GameCanvas.result);
        // 50 frames bring the round to the result screen.
        Phone.step(50);
        assertEquals(11, GameCanvas.currentScreen);
        // the result screen counts the round once, however long it shows
        Phone.step(10);
        assertEquals(result == 1 ? level + 1 : level, GameCanvas.levels[0]);
    }

    @Test
    public void theHouseTheAskedMoverStandsInIsRightAndAnotherIsWrong() throws Exception {
        // At level 0 the round has three houses and two movers.
        GameCanvas.level = 0;
        GameCanvas.changeState(12);
        assertEquals(3, GameCanvas.spots.activeList.size());
        assertEquals(2, GameCanvas.actors.activeList.size());
        playUntilTheQuestion();
        // A standing mover's value holds the index of its house.
        int house = GameCanvas.actors.getActive(GameCanvas.selectedIndex).value;
        answer(house, 1);
        GameCanvas.changeState(12);
        playUntilTheQuestion();
        // Any other of the three houses is wrong; for example, value 2 gives (2 + 1) % 3 = 0.
        answer((GameCanvas.actors.getActive(GameCanvas.selectedIndex).value + 1) % 3, -1);
    }

    @Test
    public void theReservationsCountTheMoversHeadingToEachHouseFeintsIncluded() throws Exception {
        // At level 99 the round has four houses.
        GameCanvas.level = 99;
        GameCanvas.changeState(12);
        assertEquals(4, GameCanvas.spots.activeList.size());
        // about half the moves are feints
        GameCanvas.fakeChance = 200;
        boolean feint = false;
        for(int frame = 0; frame < 3000 && GameCanvas.phase == 0; ++frame) {
            Phone.step(1);
            // The count of movers heading to each house is rebuilt from scratch on every frame.
            int[] heading = new int[4];
            for(int i = 0; i < GameCanvas.actors.activeList.size(); ++i) {
                Actor mover = GameCanvas.actors.getActive(i);
                // a feint heads for a point between two houses and comes back to its own
                int house = mover.value;
                for(int j = 0; j < 4; ++j) {
                    Actor spot = GameCanvas.spots.getActive(j);
                    // A mover whose target lies exactly on a house counts for that house;
                    // otherwise it counts for its own house.
                    if(spot.posX == mover.targetX && spot.posY == mover.targetY) {
                        house = j;
                    }
                }
                // The test requires a feint to be seen at least once: a mover bound back to its
                // own house, with subState different from value, that has not yet arrived.
                feint |= house == mover.value && mover.subState != mover.value && (mover.posX != mover.targetX || mover.posY != mover.targetY);
                ++heading[house];
            }
            assertArrayEquals(heading, Actor.moversHeading);
            Thread.sleep(5);
        }
        assertEquals(1, GameCanvas.phase);
        assertTrue(feint);
    }
}
