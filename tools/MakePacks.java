import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the blank placeholder packs into src/main/resources: tables.bin (the sine table) and
 * sprites.bin (55 copies of one blank sprite sheet). The real art and data are missing. Run it
 * from the project folder with: java tools/MakePacks.java
 */
public final class MakePacks {
    private static final int SHEET_COUNT = 55;
    private static final int FRAME_COUNT = 64;
    private static final int PALETTE_COUNT = 8;
    private static final int MODULE_SIZE = 16;
    // colour 1 of each palette, opaque
    private static final int[] COLORS = { 0xff2050c0, 0xffc03020, 0xff20a040, 0xffc08000, 0xff8030b0, 0xff008890, 0xff606060, 0xffd04090 };

    public static void main(String[] args) throws IOException {
        byte[][] tables = new byte[3][];
        // Entry sizes the game reads: 1024, 1024 and 512 bytes.
        tables[0] = new byte[256 * 4];
        tables[1] = new byte[512 * 2];
        tables[2] = new byte[128 * 4];
        for(int i = 0; i < 512; ++i) {
            // 512 steps per turn at amplitude 4096: step 128 gives 4096 and step 384 gives -4096.
            int s = (int)Math.round(4096 * Math.sin(2 * Math.PI * i / 512));
            // Little-endian 16-bit, where values up to plus or minus 4096 fit.
            tables[1][i << 1] = (byte)s;
            tables[1][(i << 1) + 1] = (byte)(s >> 8);
        }
        writePack("src/main/resources/tables.bin", tables);
        byte[] sheet = makeSheet();
        byte[][] sheets = new byte[SHEET_COUNT][];
        for(int i = 0; i < SHEET_COUNT; ++i) {
            // All entries share one array, and writePack writes it out once per entry.
            sheets[i] = sheet;
        }
        writePack("src/main/resources/sprites.bin", sheets);
    }

    /**
     * FixedPointUtil.openResource's format: a big-endian short count, count+1 big-endian int
     * offsets counted from the end of that header, then the entries.
     */
    private static void writePack(String path, byte[][] entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A big-endian short count, so a pack holds at most 65535 entries.
        out.write(entries.length >> 8);
        out.write(entries.length);
        int offset = 0;
        // There are count + 1 offsets, the last being the total, so entry i spans offsets i to i +
        // 1; for tables they are 0, 1024, 2048 and 2560.
        for(int i = 0; i <= entries.length; ++i) {
            writeIntBE(out, offset);
            if(i < entries.length) {
                offset += entries[i].length;
            }
        }
        for(int i = 0; i < entries.length; ++i) {
            out.write(entries[i]);
        }
        FileOutputStream file = new FileOutputStream(path);
        file.write(out.toByteArray());
        file.close();
    }

    /**
     * SpriteSheet.parse's layout: one 16x16 module of colour index 1, frame i that module centred
     * on the anchor, animation i frame i for 4 ticks, and 8 palettes of 2 colours.
     */
    private static byte[] makeSheet() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        // flags: palettes and pixel data follow
        writeIntLE(out, 0x1000000);
        writeShortLE(out, 1);
        out.write(MODULE_SIZE);
        out.write(MODULE_SIZE);
        // parts: module, x, y, flags
        writeShortLE(out, FRAME_COUNT);
        for(int i = 0; i < FRAME_COUNT; ++i) {
            out.write(0);
            // -8, -8 puts the 16 by 16 module's centre on the anchor.
            writeShortLE(out, -MODULE_SIZE / 2);
            writeShortLE(out, -MODULE_SIZE / 2);
            out.write(0);
        }
        // frames: part i alone, then the bounds of each
        writeSingles(out);
        for(int i = 0; i < FRAME_COUNT; ++i) {
            // write keeps the low byte, so -8 goes out as 0xf8 and these bounds must be read as
            // signed bytes.
            out.write(-MODULE_SIZE / 2);
            out.write(-MODULE_SIZE / 2);
            out.write(MODULE_SIZE);
            out.write(MODULE_SIZE);
        }
        // animation frames: frame, ticks, x offset, y offset, flip
        writeShortLE(out, FRAME_COUNT);
        for(int i = 0; i < FRAME_COUNT; ++i) {
            // The frame index is one byte, so FRAME_COUNT must stay at 256 or less.
            out.write(i);
            out.write(4);
            out.write(0);
            out.write(0);
            out.write(0);
        }
        // animations: animation frame i alone
        writeSingles(out);
        // 32-bit palettes, colour 0 transparent
        writeShortLE(out, -30584);
        out.write(PALETTE_COUNT);
        // Two colours per palette, 0 and 1.
        out.write(2);
        for(int i = 0; i < PALETTE_COUNT; ++i) {
            writeIntLE(out, 0);
            writeIntLE(out, COLORS[i]);
        }
        // run-length pixels: a byte above 127 repeats the next index that many times less 128
        writeShortLE(out, 10225);
        // 127 + 127 + 2 = 256 pixels of index 1, the whole 16 by 16 module.
        byte[] pixels = { (byte)255, 1, (byte)255, 1, (byte)130, 1 };
        writeShortLE(out, pixels.length);
        out.write(pixels, 0, pixels.length);
        return out.toByteArray();
    }

    /**
     * FRAME_COUNT records that each hold one entry: a count of 1, an unused byte, and entry i.
     */
    private static void writeSingles(ByteArrayOutputStream out) {
        writeShortLE(out, FRAME_COUNT);
        for(int i = 0; i < FRAME_COUNT; ++i) {
            out.write(1);
            out.write(0);
            writeShortLE(out, i);
        }
    }

    private static void writeShortLE(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write keeps the low 8 bits, so no mask is needed.
        out.write(value);
        out.write(value >> 8);
    }

    private static void writeIntLE(ByteArrayOutputStream out, int value) {
        writeShortLE(out, value);
        writeShortLE(out, value >> 16);
    }

    private static void writeIntBE(ByteArrayOutputStream out, int value) {
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }
}
