/*
 * Gathers 20.12 fixed-point math, where 4096 stands for 1.0, with an integer sine table, big- and
 * little-endian byte readers and a reader for an indexed resource archive. The archive reader
 * keeps one open stream in static state: openResource parses the header, seekEntry skips forward
 * and reopens to move back, and readEntry or loadTables read from where seekEntry leaves off, with
 * streamPos counting every byte consumed. openResource must run before loadTables or readEntry,
 * and loadTables before sinFixed, cosFixed or rotateVector, which index sinTable. setData must
 * come before the readByte family, which share one cursor.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class FixedPointUtil {
    private static Random random = new Random();
    /**
     * State of nextSeeded's generator; it starts at 0 and only nextSeeded changes it, so the
     * sequence is the same on each run.
     */
    private static long seed;
    static short[] sinTable;
    private static int[] freqTable;
    private static int[] phaseTable;
    private static byte[] data;
    private static int dataPos;
    private static InputStream stream;
    private static String resourceName;
    private static int streamPos;
    private static int entryCount;
    private static int[] entryOffsets;
    private static int[] entrySizes;
    private static int bytesRead;
    private static byte[] readBuffer;

    /**
     * Each call advances seed by one linear congruential step, seed * 59050 + 177148 modulo
     * 14348907, and maps it into min..max inclusive with a remainder; min above max collapses the
     * range to max. From seed 0 the first step gives 177148, so nextSeeded(1, 6) returns 177148 %
     * 6 + 1 = 5.
     */
    public static int nextSeeded(int min, int max) {
        if (min > max) {
            min = max;
        }

        return (int)(seed = (seed * 59050L + 177148L) % 14348907L) % (max - min + 1) + min;
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping: a spanning 0..10 and b
     * spanning 10..20 on both axes gives true. Each box is x1,y1,x2,y2 with x1 <= x2 and y1 <= y2
     * expected.
     */
    public static final boolean rectOverlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        return by2 >= ay1 && by1 <= ay2 && bx2 >= ax1 && bx1 <= ax2;
    }

    /**
     * Returns min..max inclusive from the shared Random, folding a negative draw to positive
     * before the remainder; equal bounds skip the draw.
     */
    static int randomInRange(int min, int max) {
        if (max != min) {
            int r;
            return min + ((r = random.nextInt()) < 0 ? -r : r) % (max - min + 1);
        } else {
            return max;
        }
    }

    public static int min4(int a, int b, int c, int d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    public static int max4(int a, int b, int c, int d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    /**
     * Rounds a fixed value to whole units away from zero: 4097 gives 2, 4096 gives 1, -4097 gives
     * -2. Negatives are worked on their magnitude because >> alone would round them toward
     * negative infinity.
     */
    public static int ceilPixels(int fixed) {
        if (fixed > 0) {
            return fixed + 4096 - 1 >> 12;
        } else {
            return fixed < 0 ? -(-fixed + 4096 - 1 >> 12) : 0;
        }
    }

    /**
     * Splits a fixed value into its whole part and two decimal digits: 6144 gives 1 and 2048 * 100
     * / 4096 = 50, and 4505 gives 1 and 9, padded to 09. The text comes from
     * GameCanvas.strings[1491], whose [I] and [D] markers are replaced by those parts.
     */
    public static String formatPercent(int fixed) {
        int whole = fixed / 4096;
        int percent = fixed % 4096 * 100 / 4096;
        String pad = "";
        if (percent < 10) {
            pad = "0";
        }

        return GameCanvas.replace(GameCanvas.replace(GameCanvas.strings[1491], "[I]", whole + ""), "[D]", pad + percent);
    }

    /**
     * Writes b minus a, the vector from a to b, into out; out may be either input, since each
     * component is read before it is written.
     */
    public static void subtractInto(int[] a, int[] b, int[] out) {
        out[0] = b[0] - a[0];
        out[1] = b[1] - a[1];
    }

    /**
     * Needs sinTable loaded. Products are taken in long so an int coordinate times a scaled sine
     * cannot overflow, then fromLongFixed drops the 12 fraction bits toward zero.
     */
    public static void rotateVector(int x, int y, int angle, int[] out) {
        int sa = sinFixed(angle);
        int ca = cosFixed(angle);
        out[0] = fromLongFixed((long)x * sa - (long)y * ca);
        out[1] = fromLongFixed((long)x * ca + (long)y * sa);
    }

    /**
     * Scales the vector to length 4096, the fixed-point 1.0, whatever its input scale: (3, 4) has
     * length 5 and becomes (2457, 3276). An axis-aligned vector skips the square root, and a zero
     * vector stays zero instead of dividing by zero.
     */
    public static void normalizeVector(int[] vector) {
        int magnitude;
        if (vector[0] == 0) {
            magnitude = Math.abs(vector[1]);
        } else if (vector[1] == 0) {
            magnitude = Math.abs(vector[0]);
        } else {
            // integer square root of the squared length
            long rest = (long)vector[0] * vector[0] + (long)vector[1] * vector[1];
            long root = 0L;

            // Bitwise square root: bit starts at 4^31, the largest power of four a positive long
            // holds, and drops by a factor of four each pass, fixing one result bit per pass; a
            // sum of 25 leaves root at 5.
            for(long bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
                if (rest >= root + bit) {
                    rest -= root + bit;
                    root >>= 1;
                    root += bit;
                } else {
                    root >>= 1;
                }
            }

            magnitude = (int)root;
        }

        if (magnitude != 0) {
            vector[0] = divFixed(vector[0], magnitude);
            vector[1] = divFixed(vector[1], magnitude);
        } else {
            vector[0] = 0;
            vector[1] = 0;
        }

    }

    public static void setVector(int[] vector, int x, int y) {
        vector[0] = x;
        vector[1] = y;
    }

    /**
     * In place, unlike subtractInto: a becomes a minus b.
     */
    public static void subtractVector(int[] a, int[] b) {
        a[0] -= b[0];
        a[1] -= b[1];
    }

    /**
     * Shifts a long with 12 fraction bits back to int, truncating toward zero: -1 gives 0, where
     * -1 >> 12 alone would give -1. Bits above int range are lost in the cast.
     */
    public static int fromLongFixed(long fixed) {
        if (fixed > 0L) {
            return (int)(fixed >> 12);
        } else {
            return fixed < 0L ? (int)(-(-fixed >> 12)) : 0;
        }
    }

    /**
     * Scales by 4096, so 3 gives 12288 and -3 gives -12288; magnitudes above 524287 overflow int.
     */
    public static int toFixed(int a) {
        if (a > 0) {
            return a << 12;
        } else {
            return a < 0 ? -(-a << 12) : 0;
        }
    }

    /**
     * Multiplies in long so the 24-fraction-bit product cannot overflow, then shifts back to 12
     * bits: 8192 (2.0) times 6144 (1.5) gives 12288 (3.0). The shift floors negative results.
     */
    public static int mulFixed(int a, int b) {
        return (int)((long)a * b >> 12);
    }

    /**
     * Shifts the dividend up 12 bits first so the quotient keeps its fraction: 4096 / 8192 gives
     * 2048 (0.5). A zero divisor throws ArithmeticException.
     */
    public static int divFixed(int a, int b) {
        return (int)(((long)a << 12) / b);
    }

    /**
     * Reads three entries of the resource that openResource opened: entry 1 as 512 little-endian
     * shorts into sinTable, entry 2 as 128 and entry 0 as 256 little-endian ints. If entry 0 lies
     * before bytes already read, seekEntry reopens the stream to reach it.
     */
    static void loadTables(int first, int second, int third) throws IOException {
        seekEntry(1);
        sinTable = new short[512];

        int i;
        for(i = 0; i < 512; ++i) {
            sinTable[i] = (short)(readStreamByte() & 255 | (readStreamByte() & 255) << 8);
        }

        seekEntry(2);
        freqTable = new int[128];

        for(i = 0; i < 128; ++i) {
            freqTable[i] = readStreamIntLE();
        }

        seekEntry(0);
        phaseTable = new int[256];

        for(i = 0; i < 256; ++i) {
            phaseTable[i] = readStreamIntLE();
        }

        new Random(System.currentTimeMillis());
    }

    /**
     * Moves current toward target by the size of step and clamps so it never passes target: 10
     * with step 7 toward 15 gives 15, not 17. The sign of step is ignored, and a step of 0 leaves
     * current as it is.
     */
    static int stepToward(int current, int step, int target) {
        if (current == target) {
            return current;
        } else {
            step = Math.abs(step);
            int newVal = current < target ? current + step : current - step;
            if (current < target && newVal >= target) {
                newVal = target;
            }

            if (current > target && newVal <= target) {
                newVal = target;
            }

            return newVal;
        }
    }

    /**
     * Shares speed between the axes along the direction to target, so current moves in a straight
     * line, each axis clamped at the target, and current is changed in place. From (0, 0) toward
     * (3, 4) at speed 8192 the steps are 4914 and 6552, both clamped, so it arrives and returns
     * true.
     */
    public static boolean moveTowardVector(int[] current, int speed, int[] target) {
        int[] diff = new int[2];
        subtractInto(current, target, diff);
        normalizeVector(diff);
        diff[0] = mulFixed(diff[0], speed);
        diff[1] = mulFixed(diff[1], speed);
        current[0] = stepToward(current[0], Math.abs(diff[0]), target[0]);
        current[1] = stepToward(current[1], Math.abs(diff[1]), target[1]);
        return current[0] == target[0] && current[1] == target[1];
    }

    /**
     * Takes the bounds in either order: inClosedRange(5, 9, 1) is true. The swap uses sums instead
     * of a temporary; int wrap-around in them still leaves a and b exchanged.
     */
    static boolean inClosedRange(int value, int a, int b) {
        if (a > b) {
            a = a + b;
            b = a - b;
            a -= b;
        }

        return value >= a && value <= b;
    }

    /**
     * Rounds half away from zero to whole units: 6143 gives 1, 2048 gives 1, -2048 gives -1. The
     * result is the table index sinFixed and cosFixed use.
     */
    private static int roundFixed(int fixed) {
        if (fixed > 0) {
            return fixed + 2048 >> 12;
        } else {
            return fixed < 0 ? -(-(fixed - 2048) >> 12) : 0;
        }
    }

    /**
     * Brings an angle into 0..2097151, where 2097152 is 512 << 12, one pass around the 512-entry
     * table in fixed point: -4096 gives 2093056.
     */
    static int wrapAngle(int angle) {
        while(angle < 0) {
            angle += 2097152;
        }

        return angle % 2097152;
    }

    /**
     * Offsets by 128 entries, a quarter of the 512-entry table, so cosine reads the sine of the
     * complementary angle; a negative index wraps through the mask in sinLookup.
     */
    static int cosFixed(int fixed) {
        int index = roundFixed(fixed);
        return sinLookup(128 - index);
    }

    static int sinFixed(int fixed) {
        int index = roundFixed(fixed);
        return sinLookup(index);
    }

    /**
     * The mask keeps any int, negatives included, inside the table: -1 reads entry 511 and 512
     * reads entry 0.
     */
    private static int sinLookup(int index) {
        return sinTable[index & 511];
    }

    /**
     * Points the cursor readers at bytes and rewinds them to the start.
     */
    public static void setData(byte[] bytes) {
        data = bytes;
        dataPos = 0;
    }

    public static int readByte() {
        // Returns a signed byte, so callers mask it with 255.
        return data[dataPos++];
    }

    /**
     * Java evaluates the left operand first, so the first byte read becomes the high one; the
     * result is 0..65535.
     */
    public static int readBigEndianShort() {
        return ((readByte() & 255) << 8) + (readByte() & 255);
    }

    /**
     * The first byte read is the low one; the result is 0..65535.
     */
    public static int readLittleEndianShort() {
        return (readByte() & 255) + ((readByte() & 255) << 8);
    }

    /**
     * Four bytes, lowest first; a last byte of 128 or more gives a negative int.
     */
    public static int readLittleEndianInt() {
        return (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
    }

    /**
     * Reads at a given offset without touching the shared cursor; the result is 0..65535.
     */
    public static int readShortBE(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 8 | bytes[offset + 1] & 255;
    }

    public static int readIntBE(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    /**
     * The high byte goes at offset; each cast keeps just the low 8 bits of its shift.
     */
    public static void writeIntBE(byte[] bytes, int offset, int value) {
        bytes[offset + 3] = (byte)value;
        bytes[offset + 2] = (byte)(value >> 8);
        bytes[offset + 1] = (byte)(value >> 16);
        bytes[offset] = (byte)(value >>> 24);
    }

    // writes at the fixed positions 681..688, the offset is not used
    public static void writeLongBE(byte[] bytes, int offset, long value) {
        bytes[688] = (byte)(value & 255L);
        bytes[687] = (byte)(value >> 8 & 255L);
        bytes[686] = (byte)(value >> 16 & 255L);
        bytes[685] = (byte)(value >> 24 & 255L);
        bytes[684] = (byte)(value >> 32 & 255L);
        bytes[683] = (byte)(value >> 40 & 255L);
        bytes[682] = (byte)(value >> 48 & 255L);
        bytes[681] = (byte)(value >> 56 & 255L);
    }

    /**
     * Reads back the eight bytes at 681..688 that writeLongBE fills, high byte first; offset is
     * not used.
     */
    public static long readLongBE(byte[] bytes, int offset) {
        return (long)(bytes[681] & 255) << 56 | (long)(bytes[682] & 255) << 48 | (long)(bytes[683] & 255) << 40 | (long)(bytes[684] & 255) << 32 | (long)(bytes[685] & 255) << 24 | (long)(bytes[686] & 255) << 16 | (long)(bytes[687] & 255) << 8 | (long)(bytes[688] & 255);
    }

    public static void writeShortBE(byte[] bytes, int offset, int value) {
        bytes[offset + 1] = (byte)value;
        bytes[offset] = (byte)(value >> 8);
    }

    /**
     * Parses the archive header: a big-endian short count, then count offsets and one end offset,
     * each a big-endian int, with each size the difference of neighbours. With count 3 and values
     * 0, 1024, 1536, 2048 the sizes are 1024, 512, 512. The same String instance as the open one
     * returns at once; a missing resource gives false and leaves nothing open.
     */
    public static boolean openResource(String name) throws IOException {
        if (name == resourceName) {
            return true;
        } else {
            if (stream != null) {
                stream.close();
                stream = null;
            }

            resourceName = name;
            stream = name.getClass().getResourceAsStream(name);
            streamPos = 0;
            if (stream == null) {
                resourceName = null;
                return false;
            } else {
                entryCount = (readStreamByte() & 255) << 8 | readStreamByte() & 255;
                bytesRead += 2;
                entryOffsets = new int[entryCount];
                entrySizes = new int[entryCount];

                for(int i = 0; i < entryCount; ++i) {
                    entryOffsets[i] = readStreamIntBE();
                    if (i >= 1) {
                        entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                    }
                }

                bytesRead += 4 * entryCount;
                entrySizes[entryCount - 1] = readStreamIntBE() - entryOffsets[entryCount - 1];
                bytesRead += 4;
                // Resetting to 0 makes offsets count from the first byte after the header, which
                // is how seekEntry measures them.
                streamPos = 0;
                return true;
            }
        }
    }

    private static void seekEntry(int index) throws IOException {
        int skip = entryOffsets[index];
        // The stream reads only forward, so a target behind the current position reopens the
        // resource; clearing resourceName first stops openResource from returning early, and after
        // the reopen streamPos is 0, so the full offset is skipped. Otherwise only the gap is
        // skipped: from 300 to 1000 it skips 700, as 256, 256 and 188.
        if (streamPos > skip) {
            String name = resourceName;
            resourceName = null;
            openResource(name);
        } else {
            skip -= streamPos;
        }

        if (skip != 0) {
            if (readBuffer == null) {
                readBuffer = new byte[256];
            }

            // readFully waits for every byte, so a short read can't leave streamPos ahead of the
            // true position.
            DataInputStream in = new DataInputStream(stream);
            while(skip > 256) {
                in.readFully(readBuffer, 0, 256);
                streamPos += 256;
                skip -= 256;
            }

            if (skip > 0) {
                in.readFully(readBuffer, 0, skip);
                streamPos += skip;
            }
        }

    }

    /**
     * Does nothing unless a resource is open; entryCount keeps its value.
     */
    static void closeResource() throws IOException {
        if (resourceName != null) {
            if (stream != null) {
                stream.close();
                stream = null;
            }

            resourceName = null;
            entryOffsets = null;
            entrySizes = null;
        }

    }

    /**
     * An index outside 0..entryCount-1 returns null. streamPos grows by the entry's size so the
     * next seekEntry measures from the right place.
     */
    static byte[] readEntry(int index) throws IOException {
        if (index >= 0 && index < entryCount) {
            seekEntry(index);
            byte[] data = new byte[entrySizes[index]];
            // The whole entry is read, however many reads the stream needs. A stream that ends
            // first throws EOFException.
            new DataInputStream(stream).readFully(data);
            streamPos += data.length;
            return data;
        } else {
            return null;
        }
    }

    private static int readStreamIntBE() throws IOException {
        return (readStreamByte() & 255) << 24 | (readStreamByte() & 255) << 16 | (readStreamByte() & 255) << 8 | readStreamByte() & 255;
    }

    private static int readStreamIntLE() throws IOException {
        return readStreamByte() & 255 | (readStreamByte() & 255) << 8 | ((readStreamByte() & 255) << 16 | (readStreamByte() & 255) << 24);
    }

    /**
     * At end of stream read gives -1, which is passed back and leaves streamPos unchanged.
     */
    private static int readStreamByte() throws IOException {
        int value;
        if ((value = stream.read()) >= 0) {
            ++streamPos;
        }

        return value;
    }
}
