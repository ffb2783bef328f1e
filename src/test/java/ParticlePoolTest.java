/*
 * Checks ParticlePool's bookkeeping: update drops actors that are no longer alive and keeps the
 * rest in order. spawn takes never-used actors before recycled ones, and recycleAll moves every
 * active actor back to the free list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ParticlePoolTest {
    @Test
    public void aClearedActorGoesBackToTheEndOfTheFreeList() {
        ParticlePool pool = new ParticlePool(14, 3, 0);
        Actor first = pool.spawn(0, 0, 0, 0);
        Actor second = pool.spawn(0, 0, 0, 0);
        // The pool holds three actors, but only two are active.
        assertNull(pool.getActive(2));
        first.alive = false;
        pool.update();
        assertEquals(1, pool.activeList.size());
        assertSame(second, pool.getActive(0));
        // the never used one comes first, then the recycled one
        Actor third = pool.spawn(0, 0, 0, 0);
        // The cleared actor goes to the end of the free list, so it comes out only after the
        // never-used one.
        assertSame(first, pool.spawn(0, 0, 0, 0));
        assertSame(third, pool.getActive(1));
        pool.recycleAll();
        assertEquals(0, pool.activeList.size());
        assertEquals(3, pool.freeList.size());
    }
}
