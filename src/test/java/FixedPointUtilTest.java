import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import org.junit.Test;

public class FixedPointUtilTest {
    @Test
    public void packEntriesAreReadInAnyOrderAndTheStreamIsReopenedToGoBack() throws Exception {
        // A missing resource returns false instead of throwing.
        assertFalse(FixedPointUtil.openResource("/missing.bin"));
        assertTrue(FixedPointUtil.openResource("/tables.bin"));
        // Entries can be read out of order; entry 2 is 512 bytes.
        assertEquals(512, FixedPointUtil.readEntry(2).length);
        // entry 1 lies before entry 2: a quarter turn of the sine table, little-endian
        byte[] sine = FixedPointUtil.readEntry(1);
        assertEquals(1024, sine.length);
        // Sample 128 of 512 is stored as 4096, one in 12-bit fixed point.
        assertEquals(4096, (sine[256] & 255) | (sine[257] & 255) << 8);
        assertEquals(1024, FixedPointUtil.readEntry(0).length);
        // An index past the pack's three entries gives null.
        assertNull(FixedPointUtil.readEntry(3));
        FixedPointUtil.closeResource();
        // a stream that gives at most 100 bytes a read, as a compressed resource may
        assertTrue(FixedPointUtil.openResource("/tables.bin"));
        Field stream = FixedPointUtil.class.getDeclaredField("stream");
        stream.setAccessible(true);
        // The private static stream is swapped by reflection, so readEntry has to keep reading
        // until the entry is full.
        stream.set(null, new FilterInputStream((InputStream)stream.get(null)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        sine = FixedPointUtil.readEntry(1);
        assertEquals(4096, (sine[256] & 255) | (sine[257] & 255) << 8);
        FixedPointUtil.closeResource();
    }

    @Test
    public void fixedPointMathRoundsStepsTurnsAndStoresAsTheRoundsNeed() throws Exception {
        // pixels round away from zero
        assertEquals(2, FixedPointUtil.ceilPixels(4097));
        assertEquals(-2, FixedPointUtil.ceilPixels(-4097));
        // a step never passes its target, from either side
        assertEquals(6, FixedPointUtil.stepToward(5, 3, 6));
        assertEquals(4, FixedPointUtil.stepToward(10, -8, 4));
        int[] vector = { 3, 4 };
        FixedPointUtil.normalizeVector(vector);
        // A 3, 4 vector has length 5. 4096 * 3 / 5 = 2457.6 and 4096 * 4 / 5 = 3276.8 are cut, not
        // rounded.
        assertArrayEquals(new int[] { 2457, 3276 }, vector);
        vector = new int[] { 0, 0 };
        FixedPointUtil.normalizeVector(vector);
        // A zero vector is left as it is rather than divided by its zero length.
        assertArrayEquals(new int[] { 0, 0 }, vector);
        // A full turn is 512 << 12 = 2097152, so -4096, one table step back, wraps to one step
        // below it.
        assertEquals(2097152 - 4096, FixedPointUtil.wrapAngle(-4096));
        // the sine table is read from entries 1, 2 and then 0, so the pack is reopened
        FixedPointUtil.openResource("/tables.bin");
        FixedPointUtil.loadTables(0, 0, 0);
        assertEquals(4096, FixedPointUtil.cosFixed(0));
        // 384 is three quarters of the 512-step turn, and -128 wraps to the same angle.
        assertEquals(-4096, FixedPointUtil.sinFixed(FixedPointUtil.toFixed(384)));
        assertEquals(-4096, FixedPointUtil.sinFixed(FixedPointUtil.toFixed(-128)));
        // rectangles that touch overlap
        assertTrue(FixedPointUtil.rectOverlaps(0, 0, 239, 399, 239, 399, 250, 410));
        assertFalse(FixedPointUtil.rectOverlaps(0, 0, 239, 399, 240, 0, 250, 10));
        // the saved levels: four big-endian bytes each
        byte[] bytes = new byte[8];
        FixedPointUtil.writeIntBE(bytes, 4, 0x01020304);
        // High byte first at the given offset; the bytes before it stay untouched.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 2, 3, 4 }, bytes);
        assertEquals(0x01020304, FixedPointUtil.readIntBE(bytes, 4));
    }
}
