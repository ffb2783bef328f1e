/*
 * Plays the catchers round (screen 13) at level 0, where two catchers and two items take part. It
 * checks that tapping the catcher of the shown item wins and the other catcher loses, and that a
 * catch records the item in that slot's list and frees the slot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class CatchersTest {
    /**
     * The x,y centres of the first two catchers, inside the 50 by 50 HitBoxes that are added once
     * all items are caught.
     */
    private static final int[] CATCHERS = { 40, 148, 200, 148 };

    @BeforeClass
    public static void setUp() throws Exception {
        Phone.start();
    }

    private static void playUntilAllAreCaught() {
        GameCanvas.level = 0;
        GameCanvas.changeState(13);
        assertEquals(2, GameCanvas.spots.activeList.size());
        assertEquals(2, GameCanvas.actors.activeList.size());
        // Capped at 5000 frames, so a round that never finishes fails the phase check instead of
        // hanging.
        for(int i = 0; i < 5000 && GameCanvas.phase == 0; ++i) {
            Phone.step(1);
        }
        assertEquals(1, GameCanvas.phase);
    }

    private static void answer(int catcher, int result) {
        Phone.tap(CATCHERS[catcher << 1], CATCHERS[(catcher << 1) + 1]);
        assertEquals(catcher, GameCanvas.playerIndex);
        assertEquals(result, GameCanvas.result);
        // The answer marks show while resultTimer counts to 50, then the result screen follows.
        Phone.step(50);
        assertEquals(11, GameCanvas.currentScreen);
    }

    @Test
    public void theCatcherOfTheShownItemIsRightAndTheOtherIsWrong() {
        playUntilAllAreCaught();
        answer(GameCanvas.winner, 1);
        playUntilAllAreCaught();
        // With only two catchers, 1 - winner is the other one.
        answer(1 - GameCanvas.winner, -1);
    }

    /**
     * Puts the item on catcher j's slot, holding it, and lets the catchers tick.
     */
    private static void catchAt(int item, int slot) {
        Actor mover = GameCanvas.actors.getActive(item);
        mover.count = slot;
        GameCanvas.slotTaken[slot] = 1;
        mover.posX = mover.targetX = LayoutConfig.SLOT_POINTS[slot << 1];
        mover.posY = mover.targetY = LayoutConfig.SLOT_POINTS[(slot << 1) + 1];
        GameCanvas.spots.update();
        assertEquals(0, GameCanvas.slotTaken[slot]);
        assertEquals(mover.param, GameCanvas.collected[slot][0]);
        assertEquals(-1, GameCanvas.collected[slot][1]);
    }

    @Test
    public void aCatchRecordsTheItemFreesItsSlotAndOnlyTheShownItemSetsTheWinner() {
        GameCanvas.level = 0;
        GameCanvas.changeState(13);
        int other = 1 - GameCanvas.targetItem;
        catchAt(other, 0);
        assertEquals(-1, GameCanvas.winner);
        catchAt(GameCanvas.targetItem, 1);
        assertEquals(1, GameCanvas.winner);
        GameCanvas.actors.update();
        assertEquals(0, GameCanvas.actors.activeList.size());
    }
}
