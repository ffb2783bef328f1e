import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedPointUtilTest {
    @Test
    public void packEntriesAreReadInAnyOrderAndTheStreamIsReopenedToGoBack() throws Exception {
        assertFalse(FixedPointUtil.openResource("/missing.bin"));
        assertTrue(FixedPointUtil.openResource("/tables.bin"));
        assertEquals(512, FixedPointUtil.readEntry(2).length);
        // entry 1 lies before entry 2: a quarter turn of the sine table, little-endian
        byte[] sine = FixedPointUtil.readEntry(1);
        assertEquals(1024, sine.length);
        assertEquals(4096, (sine[256] & 255) | (sine[257] & 255) << 8);
        assertEquals(1024, FixedPointUtil.readEntry(0).length);
        assertNull(FixedPointUtil.readEntry(3));
        FixedPointUtil.closeResource();
    }
}
