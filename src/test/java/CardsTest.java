/*
 * Drives the cards round (screen 19) through taps and frames. It checks that taking cards smallest
 * first wins once all have faded, that a wrong first card loses at once, and that cards show their
 * numbers as sums from level 10. Taps and frames go through Phone, and each check reads
 * GameCanvas's static state afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CardsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Phone.start();
    }

    /**
     * The card with the smallest number not yet faded.
     */
    private static Actor smallest() {
        Actor pick = null;
        for(int i = 0; i < GameCanvas.actors.activeList.size(); ++i) {
            Actor card = GameCanvas.actors.getActive(i);
            if(GameCanvas.fading[card.param] == 0 && (pick == null || card.number < pick.number)) {
                pick = card;
            }
        }
        return pick;
    }

    @Test
    public void cardsTakenSmallestFirstWinAndAnyOtherFirstLoses() {
        GameCanvas.level = 50;
        GameCanvas.changeState(19);
        // Level 50 gives rows of 4 and 2 rows, so 8 cards.
        assertEquals(8, GameCanvas.actors.activeList.size());
        for(int i = 0; i < 8; ++i) {
            Actor card = smallest();
            Phone.tap(card.posX, card.posY);
            assertEquals(1, GameCanvas.fading[card.param]);
            // a taken card takes no more taps
            Phone.tap(card.posX, card.posY);
            assertEquals(19, GameCanvas.currentScreen);
        }
        // Fade levels rise by one per frame, so four frames leave every card at 4, one short of
        // the 5 that ends the round.
        Phone.step(4);
        assertEquals(19, GameCanvas.currentScreen);
        Phone.step(1);
        assertEquals(11, GameCanvas.currentScreen);
        assertEquals(1, GameCanvas.result);
        GameCanvas.level = 0;
        GameCanvas.changeState(19);
        assertEquals(3, GameCanvas.actors.activeList.size());
        // Any card but the smallest loses at once; picking index 0 unless that is the smallest
        // relies on active order matching param.
        Actor wrong = GameCanvas.actors.getActive(smallest().param == 0 ? 1 : 0);
        Phone.tap(wrong.posX, wrong.posY);
        assertEquals(11, GameCanvas.currentScreen);
        assertEquals(-1, GameCanvas.result);
    }

    @Test
    public void fromLevel10ACardMayShowAsASumOfTwoDigits() {
        GameCanvas.level = 9;
        GameCanvas.changeState(19);
        ParticlePool pool = new ParticlePool(10, 1, 0);
        for(int i = 0; i < 200; ++i) {
            // Numbers 2 to 18 are exactly the sums two digits from 1 to 9 can make; recycleAll
            // frees the pool's one slot for the next spawn.
            assertEquals(0, pool.spawn(0, 0, 2 + i % 17, 0).subState);
            pool.recycleAll();
        }
        GameCanvas.level = 10;
        int sums = 0;
        for(int i = 0; i < 200; ++i) {
            Actor card = pool.spawn(0, 0, 2 + i % 17, 0);
            if(card.subState == 1) {
                ++sums;
                assertTrue(card.count >= 1 && card.count <= 9 && card.value >= 1 && card.value <= 9);
                assertEquals(card.number, card.count + card.value);
            }
            pool.recycleAll();
        }
        assertTrue(sums > 0);
    }
}
