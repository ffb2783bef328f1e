/*
 * Loads a sprite sheet from one byte buffer and draws it onto a MIDP Graphics. The sheet holds
 * indexed frames with their palettes, composite sprites built from positioned and flipped frames,
 * and groups of cells laid side by side. parse fills the frame, part, sprite, cell and palette
 * tables and keeps each frame's packed pixels, which decodeArgb turns into ARGB on demand. The
 * same frames can also be prepared ahead of time as Images (cacheImages), ARGB arrays (cacheArgb),
 * index arrays (decodeRange) or whole-sprite index images (refreshRange). drawCell positions a
 * cell and calls drawFrame, which draws each part from the best cache it finds, or, when scaled,
 * composes the sprite into one index image and resamples it through transformPixels. The current
 * palette, alpha and scale are per-instance state read while drawing, while the scratch buffers,
 * GameCanvas.pixelBuffer and GameCanvas.sameAsLast are shared, so pixels returned in them stay
 * valid only until the next decode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet
{

    // Maps the flip bits (1 = horizontal, 2 = vertical) to drawRegion transforms.
    static int FLIP_TRANSFORMS[] = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
    /**
     * Number of frames read from the header; every per-frame array (widths, heights, offsets, fill
     * data, dataOffsets, decodedIndices) has this length.
     */
    private int frameCount;
    /**
     * Allocated only when some frame entry starts with the -2 marker; an entry of -2 makes that
     * frame a solid rectangle of fillColors[frame] with no pixel data.
     */
    private byte fillFlags[];
    private int fillColors[];
    private byte offsetX[];
    private byte offsetY[];
    /**
     * Unsigned widths; a stored -1 (255 once masked) marks a frame without a size entry, which
     * drawing and caching skip.
     */
    private byte frameWidths[];
    private byte frameHeights[];
    /**
     * One part count per composite sprite; its length is the sprite count that sizes frameBounds,
     * indexedCache and the refreshRange default range.
     */
    private byte partCounts[];
    /**
     * Index of each sprite's first record in partData, counted in four-short records, so the
     * record starts at partStart[sprite] << 2.
     */
    short partStart[];
    /**
     * Four bytes per sprite, read by getRawBounds as signed x, signed y, unsigned width and
     * unsigned height.
     */
    private byte rawBounds[];
    /**
     * Four shorts per part: frame or sprite index (0..255), signed x, signed y, flags whose low
     * four bits are flip bits and whose 0x10 bit makes the index name a composite sprite.
     */
    short partData[];
    /**
     * Per group, the number of cells and the index of its first five-byte record in cellData.
     */
    private byte cellCounts[];
    private short cellStart[];
    /**
     * Five bytes per cell: sprite index, width, signed x offset, signed y offset, and flip bits in
     * the low four bits.
     */
    private byte cellData[];
    /**
     * ARGB colors per palette slot, 24 slots; the primary set fills slots 0..paletteCount-1 and an
     * optional second set starts at slot paletteCount.
     */
    private int palettes[][];
    int paletteCount;
    private int currentPalette;
    /**
     * Code read after the palettes that picks the packed pixel layout in decodePart and
     * decodeArgb; any other code leaves the output as it was.
     */
    private short encoding;
    /**
     * Set only for run-length code 25840: indexMask keeps the color-index bits of a byte and
     * indexShift moves the run count down.
     */
    private int indexMask;
    private int indexShift;
    /**
     * All frames' packed data back to back; dataOffsets[frame] is where each frame starts.
     */
    private byte packedPixels[];
    private int dataOffsets[];
    /**
     * Images by [palette][frame], filled by cacheImages; when present for the current palette,
     * drawCellImage draws them instead of decoding pixels.
     */
    Image cachedImages[][];
    /**
     * When true, selectPalette rebuilds the image cache for the newly chosen palette.
     */
    boolean useImageCache;
    /**
     * Four ints per sprite: left, top, width and height of the union of its part rectangles.
     */
    private int frameBounds[];
    /**
     * Alpha last written into each palette by applyAlpha; created by the first applyAlpha call,
     * with 255 in every slot.
     */
    private int paletteAlpha[];
    /**
     * Stays -1 until the first applyAlpha call, which sets it to the last fully transparent entry
     * of palette 0, or to 0 if there is none.
     */
    private int transparentIndex = -1;
    /**
     * Global opacity 0..255; applyAlpha writes it into palette entries and the paired paths
     * multiply it with per-pixel alpha.
     */
    public int alpha = 255;
    /**
     * Unflipped ARGB arrays by [palette][frame], filled by cacheArgb; drawCellImage mirrors them
     * into GameCanvas.pixelBuffer when a part is flipped.
     */
    public int argbCache[][][];
    /**
     * Composed index image per sprite; in paired mode the slot at partCounts.length + sprite holds
     * that sprite's alpha plane.
     */
    public byte indexedCache[][];
    /**
     * Static, so every SpriteSheet shares these 10000-byte buffers; buildIndexed with useScratch
     * and transformPixels's rotation write into them, and a result kept there is overwritten by
     * the next such call.
     */
    private static byte scratchIndices[] = new byte[10000];
    private static byte scratchAlpha[] = new byte[10000];
    /**
     * Fixed-point work vectors used only by the rotation branch of transformPixels; being static
     * they are shared by all instances.
     */
    private static int cornerTopLeft[] = new int[2];
    private static int cornerTopRight[] = new int[2];
    private static int cornerBottomRight[] = new int[2];
    private static int cornerBottomLeft[] = new int[2];
    private static int axisU[] = new int[2];
    private static int axisV[] = new int[2];
    private static int tempVector[] = new int[2];
    private static int originVector[] = new int[2];
    public int userTag = 0;
    /**
     * Scale factors with 12 fraction bits, so 4096 means 1.0 and 2048 halves every offset and
     * size.
     */
    private int scaleX = 4096;
    private int scaleY = 4096;
    /**
     * Size of the image transformPixels last produced; drawTransformed reads them right after the
     * call to know how much of the pixel buffer to draw.
     */
    private static int scaledWidth;
    private static int scaledHeight;
    private static int scaledStride;
    /**
     * When true, transformPixels negates the wrapped angle before rotating.
     */
    private static boolean invertRotation = true;
    /**
     * Unpacked index arrays per frame from decodeRange; in paired mode even frames hold alpha
     * planes and the next odd frame the color plane, unless sharedBase is set.
     */
    public byte decodedIndices[][];
    /**
     * When true, frames come as color and alpha plane pairs and buildPaired, mapPixels and
     * getPartPixels combine both.
     */
    boolean paired;
    /**
     * With sharedBase, one plane at frame 0 is combined with each other frame instead of odd/even
     * neighbours.
     */
    boolean sharedBase;
    /**
     * Frame index and combined flip of the last part drawn by drawFrame; when the next part
     * matches both, GameCanvas.sameAsLast lets the pixel buffer be reused.
     */
    private static int lastCell;
    private static int lastFlip;
    /**
     * Palette colors without alpha, with 0xff00ff marking entries whose alpha is zero; allocated
     * only by remapPalette, which the paired paths therefore need to have run.
     */
    private int rgbLookup[];
    public static Image offscreen;

    /**
     * Runs once when the class loads and creates the 240 by 298 offscreen image.
     */
    static
    {
        (offscreen = Image.createImage(240, 298)).getGraphics();
    }

    /**
     * Reads count palettes of size colors each into slots first.., and returns the position after
     * them. Format 21781 takes two bytes per color, -30584 four bytes; for any other format the
     * slots get zeroed arrays and pos is returned unchanged.
     */
    private int loadPalettes(byte data[], int pos, int count, int size, int first, int format)
    {
        if (palettes == null)
            palettes = new int[24][];
        for (int k = 0; k < count; k++)
        {
            int index = first + k;
            palettes[index] = new int[size];
            if (format == 21781)
            {
                // 16-bit colors: 1 bit alpha, 5 bits per channel
                for (int c = 0; c < size; c++)
                {
                    // Little-endian: bytes 0x1F then 0x80 give 0x801F.
                    int color = (0xff & data[pos++]) + ((0xff & data[pos++]) << 8);
                    int alphaBits = 0xff000000;
                    // Only the top bit decides alpha: set gives 0xff, clear gives 0, so a 16-bit
                    // entry is either opaque or invisible.
                    if ((color & 0x8000) != 32768)
                        alphaBits = 0;
                    // Each five-bit channel moves to the top of its byte; 0x801F becomes
                    // 0xFF0000F8, full alpha with blue 0xF8.
                    palettes[index][c] = alphaBits | (color & 0x7c00) << 9 | (color & 0x3e0) << 6 | (color & 0x1f) << 3;
                }

            } else
            if (format == -30584)
            {
                for (int c = 0; c < size; c++)
                {
                    // Four little-endian bytes taken as an ARGB value unchanged, so the fourth
                    // byte is alpha.
                    int color = (0xff & data[pos++]) + ((0xff & data[pos++]) << 8) + ((0xff & data[pos++]) << 16) + ((0xff & data[pos++]) << 24);
                    palettes[index][c] = color;
                }

            }
        }

        return pos;
    }

    /**
     * Fills the tables in this order: frame table, part records, sprite table and bounds, cell
     * records, group table, and then, only if frames exist and flags bit 0x1000000 is set,
     * palettes, encoding code and packed pixels. An exception, such as reading past the buffer
     * end, is caught here and stops parsing with the fields read so far.
     */
    final void parse(byte data[], int pos, int reserved1, int reserved2)
    {
        try
        {
            // the header fields are read from fixed offsets of the buffer
            int flags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
            frameCount = (data[6] & 0xff) + ((data[7] & 0xff) << 8);
            // The header occupies eight bytes from the given start, so the tables begin after it.
            pos += 8;
            int lastFrame = frameCount - 1;
            if (frameCount > 0)
            {
                // Flags bit 2 means each frame entry holds two signed offset bytes before its
                // size.
                if ((flags & 2) != 0)
                {
                    offsetX = new byte[frameCount];
                    offsetY = new byte[frameCount];
                }
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];
                for (int frame = 0; frame < frameCount; frame++)
                {
                    // Flags bit 4 means each frame entry begins with a marker byte: -2 is followed
                    // by a four-byte little-endian fill color, any other value is skipped.
                    if ((flags & 4) == 4)
                        if (data[pos] == -2)
                        {
                            if (fillFlags == null)
                                fillFlags = new byte[frameCount];
                            if (fillColors == null)
                                fillColors = new int[frameCount];
                            fillFlags[frame] = data[pos++];
                            fillColors[frame] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                        } else
                        {
                            pos++;
                        }
                    if ((flags & 2) != 0)
                    {
                        offsetX[frame] = data[pos++];
                        offsetY[frame] = data[pos++];
                    }
                    frameWidths[frame] = data[pos++];
                    // Width -1 means the entry has no height byte; six bytes are skipped instead
                    // and the height stays 0.
                    if (frameWidths[frame] == -1)
                    {
                        pos += 6;
                        continue;
                    }
                    frameHeights[frame] = data[pos++];
                }

            }
            int partTotal;
            // Part count as two little-endian bytes, followed by six bytes per part.
            if ((partTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)
            {
                // Four shorts per part, matching the layout getPartRect and drawFrame read.
                partData = new short[partTotal << 2];
                int k = 0;
                while (k < partTotal << 2) 
                {
                    partData[k] = (short)(data[pos++] & 0xff);
                    partData[k + 1] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    partData[k + 2] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    // The flags byte is kept signed here; readers mask it with 0xff.
                    partData[k + 3] = (short)data[pos++];
                    k += 4;
                }
            }
            int spriteTotal;
            // Sprite table: four bytes per sprite, a part count, one skipped byte and a two-byte
            // start record.
            if ((spriteTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)
            {
                partCounts = new byte[spriteTotal];
                partStart = new short[spriteTotal];
                for (int sprite = 0; sprite < spriteTotal; sprite++)
                {
                    partCounts[sprite] = data[pos++];
                    pos++;
                    partStart[sprite] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    // Needs partData and the frame sizes, both read above, and partCounts sized to
                    // spriteTotal, which computeFrameBounds uses to allocate frameBounds on its
                    // first call.
                    computeFrameBounds(sprite);
                }

                // The raw bounds of all sprites follow the whole sprite table, four bytes each.
                rawBounds = new byte[spriteTotal << 2];
                for (int k = 0; k < spriteTotal << 2; k++)
                    rawBounds[k] = data[pos++];

            }
            int cellTotal;
            if ((cellTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)
            {
                // Cell records are copied as is, five bytes each, and decoded on read by the cell
                // methods.
                cellData = new byte[cellTotal * 5];
                System.arraycopy(data, pos, cellData, 0, cellData.length);
                pos += cellData.length;
            }
            int groupTotal;
            // Group table: four bytes per group, a cell count, one skipped byte and a two-byte
            // first-cell index.
            if ((groupTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)
            {
                cellCounts = new byte[groupTotal];
                cellStart = new short[groupTotal];
                for (int group = 0; group < groupTotal; group++)
                {
                    cellCounts[group] = data[pos++];
                    pos++;
                    cellStart[group] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }

            }
            // Without frames, or without flags bit 0x1000000, no palette or pixel data is read.
            if (frameCount <= 0)
                return;
            if ((flags & 0x1000000) == 0)
                return;
            short format = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            int paletteSets = 1;
            // Flags bit 0x40000000 adds a byte with the number of palette sets; only whether it is
            // above 1 matters, which loads one second set.
            if ((flags & 0x40000000) != 0)
                paletteSets = data[pos++] & 0xff;
            paletteCount = data[pos++] & 0xff;
            int colors;
            // A color count byte of 0 stands for 256 colors.
            if ((colors = data[pos++] & 0xff) == 0)
                colors = 256;
            int next = loadPalettes(data, pos, paletteCount, colors, 0, format);
            if (paletteSets > 1)
            {
                // The second set has its own palette count and color count and is stored from slot
                // paletteCount onward.
                int extraCount = data[next++] & 0xff;
                int extraColors = data[next++] & 0xff;
                if (extraColors == 0)
                    extraColors = 256;
                next = loadPalettes(data, next, extraCount, extraColors, paletteCount, format);
            }
            // The code is read right after the last palette loaded.
            encoding = (short)((data[next++] & 0xff) + ((data[next++] & 0xff) << 8));
            if (encoding == 25840)
            {
                // run-length data: low bits hold the color index, high bits the run length
                int remaining = colors - 1;
                // Counts the bits needed for an index: 16 colors gives remaining 15, four loop
                // turns, indexMask 15 and indexShift 4; 256 colors gives mask 255 and shift 8,
                // leaving no run bits.
                indexMask = 1;
                indexShift = 0;
                while (remaining != 0)
                {
                    remaining >>= 1;
                    indexMask <<= 1;
                    indexShift++;
                }
                indexMask--;
            }
            if (frameCount > 0)
            {
                // Two passes over the same length-prefixed blocks: the first records offsets and
                // sums sizes, the second copies. Lengths 10, 0 and 6 give offsets 0, 10 and 10 and
                // a 16-byte packedPixels.
                dataOffsets = new int[frameCount];
                int total = 0;
                int scan = next;
                int frame = 0;
                while (frame <= lastFrame)
                {
                    // Each frame's block starts with a two-byte little-endian length.
                    int length = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8);
                    scan += 2;
                    dataOffsets[frame++] = total;
                    scan += length;
                    total += length;
                }
                while (frame < frameCount)
                    dataOffsets[frame++] = -1;

                packedPixels = new byte[total];
                for (int k = 0; k < frameCount; k++)
                {
                    int length = (data[next] & 0xff) + ((data[next + 1] & 0xff) << 8);
                    next += 2;
                    // A frame with offset -1 is skipped, but its length is still added to next so
                    // the following frames stay aligned.
                    if (dataOffsets[k] != -1)
                        System.arraycopy(data, next, packedPixels, dataOffsets[k], length);
                    next += length;
                }

            }
        }
        catch (Exception exception) { }
    }

    /**
     * Stores in frameBounds the union of the part rectangles of one sprite as left, top, width and
     * height; a sprite with no parts leaves its four entries at 0.
     */
    private void computeFrameBounds(int frame)
    {
        // Sized from partCounts, so parse must set partCounts before the first call.
        if (frameBounds == null)
            frameBounds = new int[partCounts.length << 2];
        int rect[] = new int[4];
        int count;
        if ((count = partCounts[frame] & 0xff) > 0)
        {
            getPartRect(rect, frame, 0);
            int left = rect[0];
            int top = rect[1];
            int width = rect[2] - rect[0];
            int height = rect[3] - rect[1];
            // Grows the box one part at a time. Parts (0,0)-(10,8) and (-4,2)-(6,12): width
            // becomes 14 with left -4, then height 12, giving (-4, 0, 14, 12).
            for (int part = 1; part < count; part++)
            {
                getPartRect(rect, frame, part);
                if (rect[0] < left)
                {
                    width += left - rect[0];
                    left = rect[0];
                }
                if (rect[1] < top)
                {
                    height += top - rect[1];
                    top = rect[1];
                }
                // Right and bottom edges compare against left + width and top + height, so a part
                // already inside changes nothing.
                if (rect[2] > left + width)
                    width = rect[2] - left;
                if (rect[3] > top + height)
                    height = rect[3] - top;
            }
            int base = frame << 2;
            frameBounds[base] = left;
            frameBounds[base + 1] = top;
            frameBounds[base + 2] = width;
            frameBounds[base + 3] = height;
        }
    }

    /**
     * Builds Images for frames first..last of one palette slot, last -1 meaning the final frame. A
     * non-negative sourcePalette makes this slot share that slot's Images without decoding.
     */
    final void cacheImages(int palette, int first, int last, int sourcePalette)
    {
        if (frameCount == 0)
            return;
        if (last == -1)
            last = frameCount - 1;
        if (cachedImages == null)
            cachedImages = new Image[paletteCount][];
        if (cachedImages[palette] == null)
            cachedImages[palette] = new Image[frameCount];
        if (sourcePalette >= 0)
        {
            for (int frame = first; frame <= last; frame++)
                cachedImages[palette][frame] = cachedImages[sourcePalette][frame];

        } else
        {
            // decodeArgb reads palettes[currentPalette], so the target palette is selected for the
            // loop and the previous one restored after it.
            int previous = currentPalette;
            currentPalette = palette;
            for (int frame = first; frame <= last; frame++)
                if (frameWidths[frame] != -1 && (fillFlags == null || fillFlags[frame] != -2))
                {
                    int width = frameWidths[frame] & 0xff;
                    int height = frameHeights[frame] & 0xff;
                    int pixels[];
                    // Zero-size frames and frames that decode to null keep a null entry, and
                    // drawCellImage then falls back to decoding.
                    if (width != 0 && height != 0 && (pixels = decodeArgb(frame, 0, false)) != null)
                    {
                        // Alpha processing is requested only if some pixel is not fully opaque, so
                        // opaque frames become images without alpha.
                        boolean hasAlpha = false;
                        int size = width * height;
                        for (int k = 0; k < size; k++)
                        {
                            if ((pixels[k] & 0xff000000) != 0xff000000)
                            {
                                hasAlpha = true;
                                break;
                            }
                        }

                        cachedImages[palette][frame] = Image.createRGBImage(pixels, width, height, hasAlpha);
                    }
                }

            currentPalette = previous;
        }
    }

    /**
     * Drops the packed pixel data and its offsets, after which decodePart and decodeArgb return
     * null and only the caches can draw; with keepPalettes false the palettes that the mapping and
     * alpha code read are dropped too.
     */
    final void clearDecoded(boolean keepPalettes)
    {
        packedPixels = null;
        if (!keepPalettes)
            palettes = null;
        dataOffsets = null;
    }

    /**
     * Reads the unsigned width byte of the sprite's raw bounds, 0..255.
     */
    final int getPartWidth(int sprite)
    {
        return rawBounds[sprite << 2 | 2] & 0xff;
    }

    /**
     * Sums the widths of all cells in the group, the span they cover when laid side by side.
     */
    final int getTotalWidth(int group)
    {
        int total = 0;
        for (int k = 0; k < (cellCounts[group] & 0xff); k++)
            total += getCellWidth(group, k);

        return total;
    }

    /**
     * Width byte of the index-th cell in the group, 0..255.
     */
    final int getCellWidth(int group, int index)
    {
        return cellData[(cellStart[group] + index) * 5 + 1] & 0xff;
    }

    /**
     * Returns the index of the cell whose span holds x, with cells laid from 0 by their widths.
     * With widths 8, 5 and 7, x = 10 skips cell 0 (0..7) and returns 1 (8..12); x below 0 or at 20
     * and above returns the cell count, 3.
     */
    final int findCellAt(int group, int x)
    {
        int index = 0;
        int start = 0;
        do
        {
            if (index < (cellCounts[group] & 0xff) && (x < start || x >= start + getCellWidth(group, index)))
            {
                start += getCellWidth(group, index);
                index++;
                continue;
            }
            break;
        } while (true);
        return index;
    }

    /**
     * Unsigned cell count of the group, 0..255.
     */
    final int getCellCount(int group)
    {
        return cellCounts[group] & 0xff;
    }

    /**
     * Copies the stored union box; rect[2] and rect[3] are width and height, not right and bottom
     * edges.
     */
    private void getFrameBounds(int rect[], int sprite, int unused1, int unused2)
    {
        rect[0] = frameBounds[sprite << 2];
        rect[1] = frameBounds[(sprite << 2) + 1];
        rect[2] = frameBounds[(sprite << 2) + 2];
        rect[3] = frameBounds[(sprite << 2) + 3];
    }

    /**
     * Copies the raw bounds with signed x and y and unsigned width and height.
     */
    private void getRawBounds(int rect[], int sprite, int unused1, int unused2)
    {
        rect[0] = rawBounds[sprite << 2];
        rect[1] = rawBounds[(sprite << 2) + 1];
        rect[2] = rawBounds[(sprite << 2) + 2] & 0xff;
        rect[3] = rawBounds[(sprite << 2) + 3] & 0xff;
    }

    /**
     * Gives left, top, right and bottom of one part. A part flagged 0x10 names a sprite, not a
     * frame, so its rectangle collapses to its offset point instead of using a frame size.
     */
    private void getPartRect(int rect[], int sprite, int part)
    {
        int index = (partStart[sprite] + part) << 2;
        rect[0] = partData[index + 1];
        rect[1] = partData[index + 2];
        int cell = partData[index] & 0xff;
        int partFlags = partData[index + 3] & 0xff;
        rect[2] = rect[0] + ((partFlags & 0x10) != 0 ? 0 : frameWidths[cell] & 0xff);
        rect[3] = rect[1] + ((partFlags & 0x10) != 0 ? 0 : frameHeights[cell] & 0xff);
    }

    /**
     * Draws one cell of a group at (x, y); the cell's offset is scaled by the current scale and
     * mirrored by the flip bits before the sprite is drawn.
     */
    final void drawCell(Graphics g, int group, int index, int x, int y, int flip)
    {
        int pos = (cellStart[group] + index) * 5;
        int sprite = cellData[pos] & 0xff;
        int offX = cellData[pos + 2];
        int offY = cellData[pos + 3];
        // Offsets scale with 12 fraction bits: offX 10 at scaleX 2048 becomes 10 * 2048 >> 12 = 5.
        if (scaleX != 4096)
            offX = offX * scaleX >> 12;
        if (scaleY != 4096)
            offY = offY * scaleY >> 12;
        int drawX;
        // A horizontal flip mirrors the offset about x: offX 5 at x 100 gives 95 instead of 105.
        if ((flip & 1) != 0)
            drawX = x - offX;
        else
            drawX = x + offX;
        int drawY;
        if ((flip & 2) != 0)
            drawY = y - offY;
        else
            drawY = y + offY;
        // Flip bits combine by XOR, so a cell stored mirrored (1) drawn with flip 1 ends up
        // unmirrored.
        drawFrame(g, sprite, drawX, drawY, flip ^ cellData[pos + 4] & 0xf);
    }

    /**
     * Draws one composite sprite with its origin at (dx, dy). A composed index image, when
     * present, is drawn through drawTransformed; unscaled or with nothing decoded each part is
     * drawn by drawCellImage; otherwise the sprite is composed, drawn scaled and its cache entries
     * cleared.
     */
    final void drawFrame(Graphics g, int frame, int dx, int dy, int flip)
    {
        int partCount;

        if (indexedCache != null && indexedCache[frame] != null)
        {
            drawTransformed(g, frame, dx, dy, flip);
            return;
        }

        // This branch also runs when scaled if decodedIndices is null, in which case parts are
        // drawn at full size.
        if (scaleX == 4096 && scaleY == 4096 || decodedIndices == null)
        {
            partCount = partCounts[frame] & 0xff;
            // Reset so the first part of this sprite never counts as a repeat of the last part
            // drawn before it.
            lastCell = -1;

            int i = 0;

            while (i < partCount)
            {
                int partIndex = (partStart[frame] + i) << 2;
                int partFlags = partData[partIndex + 3] & 0xff;
                int cellIndex = partData[partIndex] & 0xff;

                if ((partFlags & 0x10) != 0)
                {
                    // the part refers to another composite sprite
                    int subDx = dx + partData[partIndex + 1];
                    int subDy = dy + partData[partIndex + 2];
                    // Nested sprites are drawn recursively with the part's flip bits XORed into
                    // the caller's.
                    drawFrame(g, cellIndex, subDx, subDy, flip ^ partFlags & 0xf);
                }
                else
                {
                    int px, py;
                    if ((flip & 1) != 0)
                    {
                        // A flipped part is mirrored about dx including its width: dx 100, offset
                        // 4, width 10 puts it at 86..95 instead of 104..113.
                        px = dx - ((frameWidths[cellIndex] & 0xff) + partData[partIndex + 1]);
                    }
                    else
                    {
                        px = dx + partData[partIndex + 1];
                    }
                    if ((flip & 2) != 0)
                    {
                        py = dy - ((frameHeights[cellIndex] & 0xff) + partData[partIndex + 2]);
                    }
                    else
                    {
                        py = dy + partData[partIndex + 2];
                    }
                    int combinedFlags = flip ^ partFlags & 0xf;

                    // A repeat of the previous frame and flip tells drawCellImage and the decoders
                    // that GameCanvas.pixelBuffer already holds these pixels; the flag is cleared
                    // after each part.
                    if ((lastCell == cellIndex) && (lastFlip == combinedFlags))
                    {
                        GameCanvas.sameAsLast = true;
                    }

                    drawCellImage(g, cellIndex, px, py, combinedFlags);
                    lastCell = cellIndex;
                    lastFlip = combinedFlags;
                    GameCanvas.sameAsLast = false;
                }
                i++;
            }
            // Called once after all parts of the sprite are drawn.
            GameCanvas.finishFrame();

            return;
        }

        // When GameCanvas.sameAsLast is set the composed image and pixel buffer are taken as
        // already holding this sprite, and nothing is rebuilt.
        if (!GameCanvas.sameAsLast)
        {
            if (paired)
            {
                buildPaired(frame, false);
                buildPaired(frame, true);
            }
            else
            {
                // Built into the shared scratch buffer, so the entry is cleared after drawing and
                // never read once another sprite overwrites it.
                buildIndexed(frame, true);
            }
        }
        drawTransformed(g, frame, dx, dy, flip);
        // Clearing the entries makes the next draw of this sprite compose it again instead of
        // reusing a stale image.
        indexedCache[frame] = null;
        if (paired)
        {
            indexedCache[partCounts.length + frame] = null;
        }
    }

    /**
     * Draws one frame at (x, y) with flip bits. Sources are tried in order: fill color, cached
     * Image, ARGB cache, decoded index arrays, packed pixels.
     */
    private void drawCellImage(Graphics g, int cell, int x, int y, int flip)
    {
        int width = frameWidths[cell] & 0xff;
        int height = frameHeights[cell] & 0xff;
        // 255 is the -1 width marker from parse; such frames draw nothing.
        if (width == 255)
            return;
        if (fillFlags != null && fillFlags[cell] == -2)
        {
            g.setColor(fillColors[cell]);
            g.fillRect(x, y, width, height);
            return;
        }
        Image image = null;
        if (cachedImages != null && cachedImages[currentPalette] != null)
        {
            image = cachedImages[currentPalette][cell];
        }
        if (image == null)
        {
            // Brings the current palette's alpha in line with the alpha field before any of the
            // palette-mapped paths below.
            applyAlpha(currentPalette, alpha);
            int pixels[] = null;
            if (argbCache != null && argbCache[currentPalette] != null && (pixels = argbCache[currentPalette][cell]) != null)
            {
                if (!GameCanvas.sameAsLast)
                {
                    if ((flip & 1) != 0 || (flip & 2) != 0)
                    {
                        // Mirrored into the shared buffer so the cached array itself stays
                        // unflipped for later draws.
                        mirrorPixels(pixels, GameCanvas.pixelBuffer, width, height, (flip & 1) != 0, (flip & 2) != 0);
                        pixels = GameCanvas.pixelBuffer;
                    }
                } else
                {
                    // same cell and flip as the previous part: the buffer already holds its pixels
                    pixels = GameCanvas.pixelBuffer;
                }
            }
            if (pixels == null)
                pixels = getPartPixels(cell, false, (flip & 1) != 0, (flip & 2) != 0);
            if (pixels == null)
                pixels = decodeArgb(cell, 0, false);
            if (pixels != null)
            {
                // Buffer mode copies rows into GameCanvas.bufferPixels relative to its left and
                // top; values are written over the target with no blending.
                if (GameCanvas.drawToBuffer)
                {
                    int clipTop = y - GameCanvas.bufferTop;
                    int clipLeft = x - GameCanvas.bufferLeft;
                    for (int row = 0; row < height; row++)
                    {
                        int dstRow = (row + 6 + clipTop) * GameCanvas.bufferStride;
                        int srcRow = row * width;
                        for (int col = 0; col < width; col++)
                            GameCanvas.bufferPixels[dstRow + clipLeft + col] = pixels[srcRow + col];

                    }

                } else
                if (GameCanvas.isOnScreen(g, x, y, width, height))
                    drawPixels(g, pixels, 0, width, x, y, width, height, true);
            }
        } else
        {
            // The table holds four transforms, so combined flip bits of 4 or more draw
            // untransformed.
            if (flip >= FLIP_TRANSFORMS.length)
                flip = 0;
            if (GameCanvas.isOnScreen(g, x, y, width, height))
                drawImageRegion(g, image, x, y, width, height, FLIP_TRANSFORMS[flip], 0);
        }
    }

    // Copies src into dst mirrored horizontally and/or vertically.
    private static void mirrorPixels(int src[], int dst[], int width, int height, boolean flipX, boolean flipY)
    {
        // src and dst must be different arrays, since each mirrored pair is written in two steps
        // read from src.
        if (flipX)
        {
            int size = width * height;
            // An odd width's middle column is copied onto itself.
            int half = (width + 1) / 2;
            for (int row = 0; row < size; row += width)
            {
                for (int col = 0; col < half; col++)
                {
                    dst[row + col] = src[row + width - 1 - col];
                    dst[row + width - 1 - col] = src[row + col];
                }
            }

            // With both flips the rows are then swapped in dst itself, which already holds the
            // horizontally mirrored pixels; for an odd height the middle row stays in place.
            if (flipY)
            {
                int halfRows = height / 2;
                for (int col = 0; col < width; col++)
                {
                    for (int row = 0; row < halfRows; row++)
                    {
                        int top = row * width;
                        int swap = dst[top + col];
                        dst[top + col] = dst[(height - row - 1) * width + col];
                        dst[(height - row - 1) * width + col] = swap;
                    }
                }

            }
        } else
        if (flipY)
        {
            // Rounds up so the middle row of an odd height is also copied from src into dst.
            int halfRows = (height + 1) / 2;
            for (int col = 0; col < width; col++)
            {
                for (int row = 0; row < halfRows; row++)
                {
                    int top = row * width;
                    dst[top + col] = src[(height - row - 1) * width + col];
                    dst[(height - row - 1) * width + col] = src[top + col];
                }
            }

        }
    }

    /**
     * Takes factors with 12 fraction bits: 4096 draws at full size, 8192 at double size.
     */
    public final void setScale(int x, int y)
    {
        scaleX = x;
        scaleY = y;
    }

    public final void resetScale()
    {
        scaleX = 4096;
        scaleY = 4096;
    }

    /**
     * Keeps the value below 256: 256 gives 0 (invisible) and 300 gives 44.
     */
    public final void setAlpha(int value)
    {
        alpha = value % 256;
    }

    /**
     * Writes value into the alpha byte of every entry of one palette except transparentIndex. The
     * first call also builds paletteAlpha and finds transparentIndex by zeroing every palette-0
     * entry whose alpha is zero and keeping the last one's index.
     */
    private void applyAlpha(int palette, int value)
    {
        if (paletteAlpha == null)
        {
            paletteAlpha = new int[paletteCount];
            for (int k = 0; k < paletteCount; k++)
                paletteAlpha[k] = 255;

            int base[];
            int length = (base = palettes[0]).length;
            for (int c = 0; c < length; c++)
                if ((base[c] & 0xff000000) == 0)
                {
                    transparentIndex = c;
                    base[c] = 0;
                }

            if (transparentIndex == -1)
                transparentIndex = 0;
        }
        // paletteAlpha holds the alpha written by the last rewrite of each palette, so repeat
        // calls with the same value skip the loop.
        if (paletteAlpha[palette] == value)
            return;
        // Palette arrays are changed in place, so every later lookup in that palette carries the
        // new alpha.
        paletteAlpha[palette] = value;
        int colors[];
        int length = (colors = palettes[palette]).length;
        // 128 gives alpha bits 0x80000000, so entry 0xFF123456 becomes 0x80123456.
        int alphaBits = value << 24;
        for (int c = 0; c < length; c++)
            if (transparentIndex != c)
                colors[c] = colors[c] & 0xffffff | alphaBits;

    }

    /**
     * Stores unflipped ARGB arrays for frames first..last under one palette slot, last below 0
     * meaning the final frame. Each frame gets a fresh array, and frames not yet in decodedIndices
     * store null.
     */
    public final void cacheArgb(int palette, int first, int last)
    {
        if (frameCount == 0) {
            return;
        }

        if (argbCache == null)
        {
            argbCache = new int[paletteCount][][];
        }

        if (argbCache[palette] == null)
        {
            argbCache[palette] = new int[frameCount][];
        }

        if (last < 0)
        {
            last = frameCount - 1;
        }

        for (int frame = first; frame <= last; frame++)
        {
            applyAlpha(palette, alpha);
            argbCache[palette][frame] = getPartPixels(frame, true, false, false);
        }

    }

    /**
     * Composes all parts of a sprite into one index image the size of its bounds. With useScratch
     * the image goes into the shared scratch buffer and is rebuilt every call; otherwise it gets
     * its own array and a cached entry is returned as is.
     */
    private byte[] buildIndexed(int frame, boolean useScratch)
    {
        if (indexedCache == null)
            indexedCache = new byte[partCounts.length][];
        if (indexedCache[frame] != null && !useScratch)
            return indexedCache[frame];
        int bounds[] = new int[4];
        getRawBounds(bounds, frame, 0, 0);
        getFrameBounds(bounds, frame, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        if (useScratch)
            indexedCache[frame] = scratchIndices;
        else
            indexedCache[frame] = new byte[width * height];
        // Ensures transparentIndex is set before the fill below and that palette 0 is at full
        // alpha for the opacity test used while copying.
        applyAlpha(0, 255);
        for (int k = 0; k < width * height; k++)
            indexedCache[frame][k] = (byte)transparentIndex;

        int count = partCounts[frame];
        int pos = partStart[frame] << 2;
        for (int part = 0; part < count; part++)
        {
            short cell = partData[pos++];
            int offX = partData[pos++] - left;
            int offY = partData[pos++] - top;
            short partFlags = partData[pos++];
            int cellWidth = frameWidths[cell] & 0xff;
            int cellHeight = frameHeights[cell] & 0xff;
            boolean mirrorX = (partFlags & 1) != 0;
            boolean mirrorY = (partFlags & 2) != 0;
            byte source[];
            // Falls back to decoding the frame from packed data when no decoded array is present.
            if ((source = decodedIndices == null ? null : decodedIndices[cell]) == null && packedPixels != null)
                source = decodePart(cell, 0);
            int src = 0;
            int row;
            int end;
            int step;
            // A vertical flip visits target rows bottom up while source rows are still read top
            // down.
            if (mirrorY)
            {
                row = cellHeight - 1;
                end = -1;
                step = -1;
            } else
            {
                row = 0;
                end = cellHeight;
                step = 1;
            }
            for (; row != end; row += step)
            {
                // Part offsets are taken relative to the bounds' left and top, so a part at (-4,
                // 0) in bounds starting at -4 lands in column 0.
                int dst = (offY + row) * width + offX;
                if (!mirrorX)
                {
                    int remaining = cellWidth;
                    while (remaining-- > 0)
                    {
                        // Pixels whose palette-0 entry has zero alpha are left untouched, so parts
                        // drawn earlier show through.
                        if ((palettes[0][source[src] & 0xff] & 0xff000000) != 0)
                            try
                            {
                                indexedCache[frame][dst] = source[src];
                            }
                            catch (Exception ignored) { }
                        src++;
                        dst++;
                    }
                } else
                {
                    // A horizontal flip reads each source row from its end; src still advances one
                    // full row per row.
                    src += cellWidth - 1;
                    for (int k = 0; k < cellWidth; k++)
                    {
                        if ((palettes[0][source[src - k] & 0xff] & 0xff000000) != 0)
                            indexedCache[frame][dst] = source[src - k];
                        dst++;
                    }

                    src++;
                }
            }
        }

        return indexedCache[frame];
    }

    /**
     * Composes a sprite into two planes: indices (alphaPlane false) stored at
     * indexedCache[sprite], and per-pixel alpha (true) at indexedCache[partCounts.length +
     * sprite]. Both calls return the color slot, and the cache is sized for both halves if this
     * method allocates it first.
     */
    private byte[] buildPaired(int frame, boolean alphaPlane)
    {
        if (indexedCache == null)
            indexedCache = new byte[partCounts.length << 1][];
        int bounds[] = new int[4];
        getRawBounds(bounds, frame, 0, 0);
        getFrameBounds(bounds, frame, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        byte target[] = new byte[width * height];
        applyAlpha(0, 255);
        // The alpha plane starts fully transparent and the color plane at transparentIndex, so
        // uncovered pixels draw nothing.
        if (alphaPlane)
        {
            for (int k = 0; k < width * height; k++)
                target[k] = 0;

        } else
        {
            for (int k = 0; k < width * height; k++)
                target[k] = transparentIndex == -1 ? (byte)0 : (byte)transparentIndex;

        }
        int count = partCounts[frame];
        int pos = partStart[frame] << 2;
        for (int part = 0; part < count; part++)
        {
            int cell = partData[pos++];
            int offX = partData[pos++] - left;
            int offY = partData[pos++] - top;
            short partFlags = partData[pos++];
            int cellWidth = frameWidths[cell] & 0xff;
            int cellHeight = frameHeights[cell] & 0xff;
            boolean mirrorX = (partFlags & 1) != 0;
            boolean mirrorY = (partFlags & 2) != 0;
            byte source[];
            // Without sharedBase, a part naming cell 6 or 7 reads alpha from 6 and color from 7.
            if (sharedBase)
                source = alphaPlane ? decodedIndices[0] : decodedIndices[cell];
            else
            {
                // color and alpha planes are stored as odd/even neighbours
                boolean even = (cell & 1) == 0;
                if (even && !alphaPlane)
                    cell++;
                if (!even && alphaPlane)
                    cell--;
                source = decodedIndices == null ? null : decodedIndices[cell];
            }
            // Parts whose plane was never decoded are skipped.
            if (source == null)
                continue;
            int src = 0;
            int row;
            int end;
            int step;
            if (mirrorY)
            {
                row = cellHeight - 1;
                end = -1;
                step = -1;
            } else
            {
                row = 0;
                end = cellHeight;
                step = 1;
            }
            for (; row != end; row += step)
            {
                int dst = (offY + row) * width + offX;
                if (!mirrorX)
                {
                    int remaining = cellWidth;
                    while (remaining-- > 0)
                    {
                        // An index past the plane's length reads entry 0 instead.
                        int index = src >= source.length ? 0 : src;
                        // Alpha bytes are copied unconditionally; color indices only where palette
                        // 0 is not transparent.
                        if (!alphaPlane)
                        {
                            if ((palettes[0][source[index] & 0xff] & 0xff000000) != 0)
                                try
                                {
                                    target[dst] = source[index];
                                }
                                catch (Exception ignored) { }
                        } else
                        {
                            target[dst] = source[index];
                        }
                        src++;
                        dst++;
                    }
                } else
                {
                    src += cellWidth - 1;
                    for (int k = 0; k < cellWidth; k++)
                    {
                        int index = src - k >= source.length ? 0 : src - k;
                        if (alphaPlane || (palettes[0][source[index] & 0xff] & 0xff000000) != 0)
                            target[dst] = source[index];
                        dst++;
                    }

                    src++;
                }
            }
        }
        if (alphaPlane)
            indexedCache[partCounts.length + frame] = target;
        else
            indexedCache[frame] = target;
        return indexedCache[frame];
    }

    private void drawTransformed(Graphics g, int frame, int dx, int dy, int flip)
    {
        // Does nothing unless the sprite has a composed image.
        if (indexedCache == null)
            return;

        if (indexedCache[frame] == null)
            return;

        int left = frameBounds[frame << 2];
        int top = frameBounds[(frame << 2) + 1];
        int width = frameBounds[(frame << 2) + 2];
        int height = frameBounds[(frame << 2) + 3];
        // Applied here as well as inside the mapping so the current palette carries the present
        // alpha.
        applyAlpha(currentPalette, alpha);
        boolean flipX = (flip & 1) != 0;
        boolean flipY = (flip & 2) != 0;
        int drawX;
        int drawY;
        int outPixels[];

        // A flip mirrors the bounds about the origin: left -4 and width 14 give -10, so the box
        // spans -10..3 instead of -4..9.
        if (flipX)
        {
            drawX = -left - width;
        }
        else
        {
            drawX = left;
        }

        if (flipY)
        {
            drawY = -top - height;
        }
        else
        {
            drawY = top;
        }

        // Unscaled sprites are mapped through the palette into the shared pixel buffer and drawn
        // at the flipped bounds plus (dx, dy).
        if (scaleX == 4096 && scaleY == 4096)
        {
            outPixels = GameCanvas.pixelBuffer;
            if (!GameCanvas.sameAsLast)
            {
                if (paired)
                    outPixels = mapPixels(
                        indexedCache[frame],
                        indexedCache[partCounts.length + frame],
                        width, height, false, flipX, flipY);
                else
                    outPixels = mapPixels(indexedCache[frame], null,
                        width, height, false, flipX, flipY);
            }
            drawX += dx;
            drawY += dy;
        }
        else
        {
            // Scaled sprites go through transformPixels with angle 0, and the position is scaled
            // by FixedPointUtil.ceilPixels.
            outPixels = GameCanvas.pixelBuffer;
            if (!GameCanvas.sameAsLast)
                outPixels = transformPixels(indexedCache[frame], paired ? indexedCache[partCounts.length + frame] : null, width, height, 0, scaleX, scaleY, flipX, flipY);
            if (scaleX != 4096)
                drawX = FixedPointUtil.ceilPixels(scaleX * drawX);
            if (scaleY != 4096)
                drawY = FixedPointUtil.ceilPixels(scaleY * drawY);
            // The drawn size becomes the output size that transformPixels recorded.
            if (outPixels != null)
            {
                width = scaledWidth;
                height = scaledHeight;
            }
            drawX += dx;
            drawY += dy;
        }
        // Pixels go to GameCanvas.screenGraphics, while the placeholder for a failed mapping uses
        // g.
        if (outPixels != null)
            drawPixels(GameCanvas.screenGraphics, outPixels, 0, width, drawX, drawY, width, height, true);
        else
            GameCanvas.drawPlaceholder(g, drawX, drawY, width, height, 0xffffff);
    }

    // Rotates (by the given angle) and scales an indexed image into the shared pixel buffer.
    private int[] transformPixels(byte indices[], byte alphas[], int width, int height, int angle, int sx, int sy, boolean flipX, boolean flipY)
    {
        // Returns GameCanvas.pixelBuffer filled with scaledWidth by scaledHeight pixels, or null
        // when a factor is 0, the palette slot is empty, or the result would not fit the buffer.
        if (sx == 0 || sy == 0)
            return null;
        int palette[];
        if ((palette = palettes[currentPalette]) == null)
            return null;
        applyAlpha(currentPalette, alpha);
        int rotation = FixedPointUtil.wrapAngle(angle);
        if (invertRotation)
            rotation = -rotation;
        int out[] = GameCanvas.pixelBuffer;
        // Rotation first rotates the image into a new bounding box held in the scratch buffers,
        // then the scaling below runs on that.
        if (rotation != 0)
        {
            int fixedWidth = FixedPointUtil.toFixed(width);
            int fixedHeight = FixedPointUtil.toFixed(height);
            FixedPointUtil.setVector(cornerTopLeft, 0, 0);
            FixedPointUtil.rotateVector(fixedWidth, 0, rotation, cornerTopRight);
            FixedPointUtil.rotateVector(fixedWidth, fixedHeight, rotation, cornerBottomRight);
            FixedPointUtil.rotateVector(0, fixedHeight, rotation, cornerBottomLeft);
            int minX = FixedPointUtil.min4(cornerTopLeft[0], cornerTopRight[0], cornerBottomRight[0], cornerBottomLeft[0]);
            int maxX = FixedPointUtil.max4(cornerTopLeft[0], cornerTopRight[0], cornerBottomRight[0], cornerBottomLeft[0]);
            int minY = FixedPointUtil.min4(cornerTopLeft[1], cornerTopRight[1], cornerBottomRight[1], cornerBottomLeft[1]);
            int maxY = FixedPointUtil.max4(cornerTopLeft[1], cornerTopRight[1], cornerBottomRight[1], cornerBottomLeft[1]);
            int spanX = maxX - minX;
            int spanY = maxY - minY;
            // The rotated size is the span of the four corners, rounded up to whole pixels.
            int rotatedWidth = FixedPointUtil.ceilPixels(spanX + 4096 - 1);
            int rotatedHeight = FixedPointUtil.ceilPixels(spanY + 4096 - 1);
            // Both the rotated and the scaled sizes must fit GameCanvas.pixelBuffer, or nothing is
            // produced.
            if (rotatedWidth <= 0 || rotatedHeight <= 0 || out.length < rotatedWidth * rotatedHeight)
                return null;
            int checkWidth = FixedPointUtil.ceilPixels(rotatedWidth * sx);
            int checkHeight = FixedPointUtil.ceilPixels(rotatedHeight * sy);
            if (checkWidth <= 0 || checkHeight <= 0 || out.length < checkWidth * checkHeight)
                return null;
            // Moving every corner by the box's minimum puts the rotated image's top-left corner of
            // the box at the origin.
            FixedPointUtil.setVector(originVector, minX, minY);
            FixedPointUtil.subtractVector(cornerTopLeft, originVector);
            FixedPointUtil.subtractVector(cornerTopRight, originVector);
            FixedPointUtil.subtractVector(cornerBottomRight, originVector);
            FixedPointUtil.subtractVector(cornerBottomLeft, originVector);
            FixedPointUtil.subtractInto(cornerTopLeft, cornerTopRight, axisU);
            FixedPointUtil.normalizeVector(axisU);
            FixedPointUtil.subtractInto(cornerTopLeft, cornerBottomLeft, axisV);
            FixedPointUtil.normalizeVector(axisV);
            // Projects the moved top-left corner onto both axes; the result is subtracted from
            // every sample so that corner maps to source pixel (0, 0).
            int startU = (int)((long)cornerTopLeft[0] * axisU[0] + (long)cornerTopLeft[1] * axisU[1] >> 24);
            int startV = (int)((long)cornerTopLeft[0] * axisV[0] + (long)cornerTopLeft[1] * axisV[1] >> 24);
            int stepUx = axisU[0];
            int stepUy = axisU[1];
            int stepVx = axisV[0];
            int stepVy = axisV[1];
            int rowU = 0;
            int rowV = 0;
            int outRow = 0;
            for (int y = 0; y < rotatedHeight; y++)
            {
                int colU = 0;
                int colV = 0;
                for (int x = 0; x < rotatedWidth; x++)
                {
                    // Each output pixel steps one axis vector further along the row, and each row
                    // one step further down; >> 12 drops the fraction to a source pixel.
                    int srcX = (colU + rowU >> 12) - startU;
                    int srcY = (colV + rowV >> 12) - startV;
                    int target = outRow + x;
                    // Samples landing outside the source become transparent, using
                    // transparentIndex and alpha 0.
                    if (srcX >= 0 && srcX < width && srcY >= 0 && srcY < height)
                    {
                        int source = srcY * width + srcX;
                        scratchIndices[target] = indices[source];
                        if (alphas != null)
                            scratchAlpha[target] = alphas[source];
                    } else
                    {
                        scratchIndices[target] = (byte)transparentIndex;
                        if (alphas != null)
                            scratchAlpha[target] = 0;
                    }
                    colU += stepUx;
                    colV += stepVx;
                }
                rowU += stepUy;
                rowV += stepVy;
                outRow += rotatedWidth;
            }
            indices = scratchIndices;
            if (alphas != null)
                alphas = scratchAlpha;
            width = rotatedWidth;
            height = rotatedHeight;
            // With no scaling the rotated planes are mapped straight to ARGB.
            if (sx == 4096 && sy == 4096)
            {
                scaledWidth = rotatedWidth;
                scaledHeight = rotatedHeight;
                scaledStride = rotatedWidth;
                return mapPixels(indices, alphas, rotatedWidth, rotatedHeight, false, flipX, flipY);
            }
        }
        int outWidth = FixedPointUtil.ceilPixels(width * sx);
        int outHeight = FixedPointUtil.ceilPixels(height * sy);
        // Returns null rather than overflow the shared pixel buffer.
        if (outWidth <= 0 || outHeight <= 0 || out.length < outWidth * outHeight)
            return null;
        // Nearest-neighbour steps in source pixels per output pixel, rounded by adding half a
        // pixel before the division.
        int stepX = (FixedPointUtil.toFixed(width) + 2048) / outWidth;
        int stepY = (FixedPointUtil.toFixed(height) + 2048) / outHeight;
        // The paired path needs rgbLookup, which only remapPalette allocates; entries with zero
        // alpha get the 0xff00ff marker.
        if (alphas != null)
        {
            for (int c = 0; c < palette.length; c++)
            {
                if ((palette[c] & 0xff000000) == 0)
                    rgbLookup[c] = 0xff00ff;
                else
                    rgbLookup[c] = palette[c] & 0xffffff;
            }
        }
        // sampling positions are 20.12 fixed point, starting at the pixel centres
        int rowPos = flipY ? stepY * (outHeight - 1) + 2048 : 2048;
        // A step of 2048 samples 2048, 4096, 6144, 8192, which shifts down to columns 0, 1, 1, 2,
        // so each source column appears twice; flips start at the last sample and step backward.
        int rowStep = flipY ? -stepY : stepY;
        int colStart = flipX ? stepX * (outWidth - 1) + 2048 : 2048;
        int colStep = flipX ? -stepX : stepX;
        int dst = 0;
        for (int y = 0; y < outHeight; y++)
        {
            int srcRow;
            // Rows past the source are written as transparent black (0).
            if ((srcRow = rowPos >> 12) >= height)
            {
                for (int x = 0; x < outWidth; x++)
                    out[dst + x] = 0;
            } else
            {
                int rowBase = srcRow * width;
                int colPos = colStart;
                for (int x = 0; x < outWidth; x++)
                {
                    int srcCol;
                    if ((srcCol = colPos >> 12) >= width)
                    {
                        out[dst + x] = 0;
                    } else
                    if (alphas == null)
                    {
                        // Without an alpha plane the palette entry, alpha included, is used
                        // directly.
                        out[dst + x] = palette[indices[rowBase + srcCol] & 0xff];
                    } else
                    if (!flipX && !flipY && alpha == 0)
                    {
                        // With alpha 0 and no flips every pixel becomes transparent.
                        out[dst + x] = 0;
                    } else
                    {
                        int source = rowBase + srcCol;
                        int pixelAlpha;
                        if ((pixelAlpha = alphas[source] & 0xff) == 0)
                        {
                            out[dst + x] = 0;
                        } else
                        {
                            int rgb;
                            // Output alpha is global alpha times plane alpha over 256: 255 and 128
                            // give 127, so 0x7F in the top byte.
                            if ((rgb = rgbLookup[indices[source] & 0xff]) == 0xff00ff)
                                out[dst + x] = 0;
                            else
                                out[dst + x] = rgb | alpha * pixelAlpha >> 8 << 24;
                        }
                    }
                    colPos += colStep;
                }
            }
            dst += outWidth;
            rowPos += rowStep;
        }
        scaledWidth = outWidth;
        scaledHeight = outHeight;
        scaledStride = outWidth;
        return out;
    }

    /**
     * Draws an ARGB array through drawClipped onto a 240 by 400 area; a stride of 0 is replaced by
     * 1.
     */
    static final void drawPixels(Graphics g, int pixels[], int offset, int stride, 
        int x, int y, int width, int height, boolean processAlpha)
    {
        if (stride == 0)
            stride = 1;
        drawClipped(g, 240, 400, pixels, stride, 0, 0, x, y, width, height, true);
    }

    /**
     * Clips the rectangle to the screen and moves the array offset by the cut rows and columns
     * before drawRGB; a rectangle fully outside draws nothing.
     */
    private static void drawClipped(Graphics g, int screenWidth, int screenHeight, int pixels[], int stride, int startX, 
        int startY, int x, int y, int width, int height, boolean processAlpha)
    {
        int offset = startX + startY * stride;
        if (x < 240 && x + width > 0 && y < 400 && y + height > 0)
        {
            // Cutting the left edge skips columns: x = -5 with width 20 starts 5 pixels into each
            // row and draws 15 columns from x 0.
            if (x <= 0)
            {
                offset -= x;
                width += x;
                x = 0;
            }
            // The right and bottom edges are cut to the screen size: y 390 with height 20 draws 10
            // rows.
            if (x + width >= 240)
                width = 240 - x;
            if (y + height >= 400)
                height = 400 - y;
            // Rows cut at the top move the offset by whole strides.
            if (y <= 0)
            {
                offset -= y * stride;
                height += y;
                y = 0;
            }
            try
            {
                g.drawRGB(pixels, offset, stride, x, y, width, height, processAlpha);
            }
            catch (Exception ignored) { }
        }
    }

    /**
     * Draws part of an Image clipped to 240 by 400 by choosing the source region that stays
     * visible; a rectangle fully outside draws nothing.
     */
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height, int transform, int anchor)
    {
        int srcX = 0;
        int srcY = 0;
        int clipWidth = width;
        int clipHeight = height;
        int destX = x;
        int destY = y;
        if (x < 240 && x + width > 0 && y < 400 && y + height > 0)
        {
            // x = -5 with width 20 draws source columns 5..19 at x 0.
            if (x <= 0)
            {
                clipWidth = width + x;
                srcX = -x;
                destX = 0;
                x = 0;
            }
            // clipWidth shrinks by the amount past the right edge: x 230 with width 20 keeps 10
            // columns.
            if (x + clipWidth >= 240)
                clipWidth -= x + clipWidth - 240;
            if (y <= 0)
            {
                clipHeight = height + y;
                srcY = -y;
                destY = 0;
                y = 0;
            }
            if (y + clipHeight >= 400)
                clipHeight -= y + clipHeight - 400;
            try
            {
                g.drawRegion(image, srcX, srcY, clipWidth, clipHeight, transform, destX, destY, anchor);
            }
            catch (Exception ignored) { }
        }
    }

    /**
     * Fills a rectangle clipped to the same 240 by 400 area, skipping one fully outside.
     */
    public static void fillClipped(Graphics g, int x, int y, int width, int height)
    {
        if (x < 240 && x + width > 0 && y < 400 && y + height > 0)
        {
            if (x <= 0)
            {
                width += x;
                x = 0;
            }
            if (x + width >= 240)
                width -= x + width - 240;
            if (y <= 0)
            {
                height += y;
                y = 0;
            }
            if (y + height >= 400)
                height -= y + height - 400;
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Rebuilds the composed images of sprites first..last into their own arrays, last -1 meaning
     * the last sprite, not the last frame.
     */
    final void refreshRange(int first, int last)
    {
        if (frameCount == 0)
            return;
        if (last == -1)
            last = partCounts.length - 1;
        for (int frame = first; frame <= last; frame++)
            if (paired)
            {
                buildPaired(frame, false);
                buildPaired(frame, true);
            } else
            {
                buildIndexed(frame, false);
            }

    }

    /**
     * Unpacks frames first..last into index arrays, last -1 meaning the final frame; fill frames
     * and failures store null.
     */
    public final void decodeRange(int first, int last)
    {
        if (frameCount == 0)
            return;
        if (last == -1)
            last = frameCount - 1;
        // The array is created once and later calls fill more entries.
        if (decodedIndices == null)
            decodedIndices = new byte[frameCount][];
        for (int frame = first; frame <= last; frame++)
            decodedIndices[frame] = decodePart(frame, 0);

    }

    /**
     * Rewrites decoded alpha-plane indices into the low byte of a palette entry and creates
     * rgbLookup. Needs decodedIndices from decodeRange, and should run once, since a second run
     * would map already-mapped values again.
     */
    public final void remapPalette()
    {
        // rgbLookup is sized by palette 0, since its indices are what the planes hold.
        int map[] = palettes[0];
        rgbLookup = new int[map.length];
        // The first slot of the second palette set, when loaded, is used as the map instead of
        // palette 0.
        if (palettes[paletteCount] != null)
            map = palettes[paletteCount];
        // With sharedBase, every frame from 1 onward is an alpha plane combined with frame 0.
        if (sharedBase)
        {
            // Frame 0 is the shared color plane and is left as indices.
            int frame = 1;
            do
            {
                if (frame >= frameCount)
                    break;
                if (decodedIndices[frame] != null)
                {
                    for (int k = 0; k < decodedIndices[frame].length; k++)
                    {
                        int value = map[decodedIndices[frame][k] & 0xff];
                        decodedIndices[frame][k] = (byte)value;
                    }

                }
                frame++;
            } while (true);
        } else
        {
            // Without sharedBase only even frames, the alpha planes, are rewritten.
            int frame = 0;
            do
            {
                if (frame >= frameCount)
                    break;
                // Planes of length 0 or 1 are dropped, so getPartPixels and buildPaired treat that
                // frame as undecoded.
                if (decodedIndices[frame] != null)
                    if (decodedIndices[frame].length <= 1)
                    {
                        decodedIndices[frame] = null;
                    } else
                    {
                        for (int k = 0; k < decodedIndices[frame].length; k++)
                        {
                            int value = map[decodedIndices[frame][k] & 0xff];
                            decodedIndices[frame][k] = (byte)value;
                        }

                    }
                frame += 2;
            } while (true);
        }
    }

    /**
     * Unpacks a frame into one palette index per byte, row by row, in width times height bytes.
     * Returns null for fill frames, after clearDecoded, or when the current palette slot is empty.
     */
    private byte[] decodePart(int frame, int unused)
    {
        if (packedPixels == null)
            return null;
        if (dataOffsets == null)
            return null;
        if (fillFlags != null && fillFlags[frame] == -2)
            return null;
        int width = frameWidths[frame] & 0xff;
        int height = frameHeights[frame] & 0xff;
        byte out[] = new byte[width * height];
        int palette[];
        if ((palette = palettes[currentPalette]) == null)
            return null;
        byte source[] = packedPixels;
        int src = dataOffsets[frame];
        int dst = 0;
        int end = dst + width * height;
        {
            if (encoding == 25840)
            {
                do
                {
                    if (dst >= end)
                        break;
                    // With indexMask 15 and indexShift 4, byte 0x35 writes index 5 four times: the
                    // run field 3 counts down to 0 inclusive.
                    int value = 0xff & source[src++];
                    int index = value & indexMask;
                    for (int run = value >> indexShift; run >= 0; run--)
                        out[dst++] = (byte)index;

                } while (true);
            } else
            if (encoding == 10225)
            {
                do
                {
                    if (dst >= end)
                        break;
                    int value;
                    // A byte above 127 is a run: 0x83 followed by 0x07 writes index 7 three times;
                    // a byte of 127 or less is a single index.
                    if ((value = 0xff & source[src++]) > 127)
                    {
                        int index = 0xff & source[src++];
                        for (value -= 128; value > 0; value--)
                            if (dst < out.length)
                                out[dst++] = (byte)index;

                    } else
                    {
                        out[dst++] = (byte)value;
                    }
                } while (true);
            } else
            if (encoding == 5632)
            {
                do
                {
                    if (dst >= end)
                        break;
                    // Two four-bit indices per byte, high nibble first: 0xA3 gives 10 and then 3.
                    out[dst++] = (byte)((source[src] >> 4) & 0xf);
                    out[dst++] = (byte)(source[src] & 0xf);
                    src++;
                } while (true);
            } else
            if (encoding == 1024)
            {
                do
                {
                    if (dst >= end)
                        break;
                    // Four two-bit indices per byte, from the top bits down: 0xE4 gives 3, 2, 1,
                    // 0.
                    out[dst++] = (byte)((source[src] >> 6) & 3);
                    out[dst++] = (byte)((source[src] >> 4) & 3);
                    out[dst++] = (byte)((source[src] >> 2) & 3);
                    out[dst++] = (byte)(source[src] & 3);
                    src++;
                } while (true);
            } else
            if (encoding == 512)
            {
                do
                {
                    if (dst >= end)
                        break;
                    // Eight one-bit indices per byte, most significant first: 0x80 gives 1
                    // followed by seven 0s.
                    out[dst++] = (byte)((source[src] >> 7) & 1);
                    out[dst++] = (byte)((source[src] >> 6) & 1);
                    out[dst++] = (byte)((source[src] >> 5) & 1);
                    out[dst++] = (byte)((source[src] >> 4) & 1);
                    out[dst++] = (byte)((source[src] >> 3) & 1);
                    out[dst++] = (byte)((source[src] >> 2) & 1);
                    out[dst++] = (byte)((source[src] >> 1) & 1);
                    out[dst++] = (byte)(source[src] & 1);
                    src++;
                } while (true);
            } else
            if (encoding == 22018)
            {
                do
                {
                    if (dst >= end)
                        break;
                    // One full index byte per pixel.
                    out[dst++] = (byte)source[src++];
                } while (true);
            }
        }
        return out;
    }

    /**
     * Maps a decoded frame to ARGB, flipped as asked; allocate makes a new array, otherwise
     * GameCanvas.pixelBuffer is filled. Returns null if the frame was not decoded.
     */
    private int[] getPartPixels(int frame, boolean allocate, boolean flipX, boolean flipY)
    {
        // A repeated frame and flip reuses the buffer the previous part filled.
        if (GameCanvas.sameAsLast)
            return GameCanvas.pixelBuffer;
        if (decodedIndices != null && decodedIndices[frame] != null)
        {
            int width = frameWidths[frame] & 0xff;
            int height = frameHeights[frame] & 0xff;
            if (!paired)
                return mapPixels(decodedIndices[frame], null, width, height, allocate, flipX, flipY);
            if (sharedBase)
                return mapPixels(decodedIndices[0], decodedIndices[frame], width, height, allocate, flipX, flipY);
            // Even frames are alpha planes, so frame 6 takes color from 7 and frame 7 alpha from
            // 6.
            boolean even = (frame & 1) == 0;
            byte colorPlane[] = even ? decodedIndices[frame + 1] : decodedIndices[frame];
            return mapPixels(colorPlane, !even ? decodedIndices[frame - 1] : decodedIndices[frame], width, height, allocate, flipX, flipY);
        } else
        {
            return null;
        }
    }

    /**
     * Turns index bytes into ARGB in width times height pixels, reading source rows and columns
     * backward for flips. With an alpha plane in paired mode, colors come from rgbLookup and alpha
     * from the plane; otherwise palette entries, already holding applyAlpha's alpha, are copied.
     */
    private int[] mapPixels(byte source[], byte alphas[], int width, int height, boolean allocate, boolean flipX, boolean flipY)
    {
        if (source == null)
            return null;
        int out[];
        if (allocate)
            out = new int[width * height];
        else
            out = GameCanvas.pixelBuffer;
        int palette[];
        if ((palette = palettes[currentPalette]) == null)
            return null;
        if (paired && alphas != null)
        {
            // An alpha plane no longer than the color plane is read index by index alongside it.
            if (!(alphas.length > source.length))
            {
                for (int c = 0; c < palette.length; c++)
                {
                    if ((palette[c] & 0xff000000) == 0)
                        rgbLookup[c] = 0xff00ff;
                    else
                        rgbLookup[c] = palette[c] & 0xffffff;
                }

                if (!flipY)
                {
                    int dst = 0;
                    if (!flipX)
                    {
                        for (int y = 0; y < height; y++)
                        {
                            for (int x = 0; x < width; x++)
                            {
                                int index = dst + x;
                                // Global alpha 0 makes every pixel transparent.
                                if (alpha == 0)
                                {
                                    out[index] = 0;
                                    continue;
                                }
                                int pixelAlpha = 0xff & alphas[index];
                                if (pixelAlpha == 0)
                                {
                                    out[index] = 0;
                                    continue;
                                }
                                int rgb = rgbLookup[0xff & source[index]];
                                // Palette entries with zero alpha stay transparent whatever the
                                // alpha plane says.
                                if (0xff00ff == rgb)
                                    out[index] = 0;
                                else
                                    out[index] = rgb | alpha * pixelAlpha >> 8 << 24;
                            }

                            dst += width;
                        }

                    } else
                    {
                        // A horizontal flip reads each row from its last column: src starts at
                        // width - 1 and moves down one row at a time.
                        int src = width - 1;
                        for (int y = 0; y < height; y++)
                        {
                            for (int x = 0; x < width; x++)
                                if (alpha == 0)
                                {
                                    out[dst + x] = 0;
                                } else
                                {
                                    int index = src - x;
                                    int pixelAlpha;
                                    if ((pixelAlpha = alphas[index] & 0xff) == 0 || rgbLookup[source[index] & 0xff] == 0xff00ff)
                                        out[dst + x] = 0;
                                    else
                                        out[dst + x] = rgbLookup[source[index] & 0xff] | alpha * pixelAlpha >> 8 << 24;
                                }

                            dst += width;
                            src += width;
                        }

                    }
                } else
                if (!flipX)
                {
                    int dst = 0;
                    // A vertical flip starts at the last row and moves up a row per output row.
                    int src = (height - 1) * width;
                    for (int y = 0; y < height; y++)
                    {
                        for (int x = 0; x < width; x++)
                        {
                            if (alpha == 0)
                            {
                                out[dst + x] = 0;
                                continue;
                            }
                            int index = src + x;
                            int pixelAlpha = 0xff & alphas[index];
                            if (pixelAlpha == 0)
                            {
                                out[dst + x] = 0;
                                continue;
                            }
                            int rgb = rgbLookup[0xff & source[index]];
                            if (rgb == 0xff00ff)
                                out[dst + x] = 0;
                            else
                                out[dst + x] = rgb | alpha * pixelAlpha >> 8 << 24;
                        }

                        dst += width;
                        src -= width;
                    }

                } else
                {
                    int dst = 0;
                    // Both flips read the whole image from its last pixel backward.
                    int src = height * width - 1;
                    for (int y = 0; y < height; y++)
                    {
                        for (int x = 0; x < width; x++)
                        {
                            if (alpha == 0)
                            {
                                out[dst + x] = 0;
                                continue;
                            }
                            int index = src - x;
                            int pixelAlpha = 0xff & alphas[index];
                            if (pixelAlpha == 0)
                            {
                                out[dst + x] = 0;
                                continue;
                            }
                            int rgb = rgbLookup[0xff & source[index]];
                            if (rgb == 0xff00ff)
                                out[dst + x] = 0;
                            else
                                out[dst + x] = rgb | alpha * pixelAlpha >> 8 << 24;
                        }

                        dst += width;
                        src -= width;
                    }

                }
            } else
            {
                // the alpha plane is larger than the color plane: one solid color
                int color = palette[source[0] & 0xff] & 0xffffff;
                // The solid color takes its RGB from the palette and each pixel's alpha from the
                // plane, scaled by the global alpha.
                if (!flipY)
                {
                    int dst = 0;
                    if (!flipX)
                    {
                        for (int y = 0; y < height; y++)
                        {
                            for (int x = 0; x < width; x++)
                            {
                                int index = dst + x;
                                if (alpha == 0)
                                {
                                    out[index] = 0;
                                    continue;
                                }
                                int pixelAlpha;
                                if ((pixelAlpha = 0xff & alphas[index]) == 0)
                                {
                                    out[index] = 0;
                                    continue;
                                }
                                out[index] = color | alpha * pixelAlpha >> 8 << 24;
                            }

                            dst += width;
                        }

                    } else
                    {
                        int src = width - 1;
                        for (int y = 0; y < height; y++)
                        {
                            for (int x = 0; x < width; x++)
                            {
                                if (alpha == 0)
                                {
                                    out[dst + x] = 0;
                                    continue;
                                }
                                int pixelAlpha;
                                if ((pixelAlpha = 0xff & alphas[src - x]) == 0)
                                    out[dst + x] = 0;
                                else
                                    out[dst + x] = color | alpha * pixelAlpha >> 8 << 24;
                            }

                            dst += width;
                            src += width;
                        }

                    }
                } else
                if (!flipX)
                {
                    int dst = 0;
                    int src = (height - 1) * width;
                    for (int y = 0; y < height; y++)
                    {
                        for (int x = 0; x < width; x++)
                        {
                            if (alpha == 0)
                            {
                                out[dst + x] = 0;
                                continue;
                            }
                            int pixelAlpha;
                            if ((pixelAlpha = 0xff & alphas[src + x]) == 0)
                                out[dst + x] = 0;
                            else
                                out[dst + x] = color | alpha * pixelAlpha >> 8 << 24;
                        }

                        dst += width;
                        src -= width;
                    }

                } else
                {
                    int dst = 0;
                    int src = height * width - 1;
                    for (int y = 0; y < height; y++)
                    {
                        for (int x = 0; x < width; x++)
                        {
                            if (alpha == 0)
                            {
                                out[dst + x] = 0;
                                continue;
                            }
                            int pixelAlpha;
                            if ((pixelAlpha = 0xff & alphas[src - x]) == 0)
                                out[dst + x] = 0;
                            else
                                out[dst + x] = color | alpha * pixelAlpha >> 8 << 24;
                        }

                        dst += width;
                        src -= width;
                    }

                }
            }
        } else
        if (!flipY)
        {
            // Unpaired images copy palette entries as is, so transparency comes from the palette
            // alone.
            int dst = 0;
            if (!flipX)
            {
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        int index = dst + x;
                        out[index] = palette[0xff & source[index]];
                    }

                    dst += width;
                }

            } else
            {
                int src = width - 1;
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                        out[dst + x] = palette[0xff & source[src - x]];

                    dst += width;
                    src += width;
                }

            }
        } else
        if (!flipX)
        {
            int dst = 0;
            int src = (height - 1) * width;
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                    out[dst + x] = palette[0xff & source[src + x]];

                dst += width;
                src -= width;
            }

        } else
        {
            int dst = 0;
            int src = height * width - 1;
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                    out[dst + x] = palette[0xff & source[src - x]];

                dst += width;
                src -= width;
            }

        }
        return out;
    }

    /**
     * Decodes a frame's packed data straight to ARGB in GameCanvas.pixelBuffer, using the same
     * layouts as decodePart and the current palette. Returns the buffer unchanged for a repeated
     * part, and null for fill frames, after clearDecoded, or when the palette slot is empty.
     */
    private int[] decodeArgb(int frame, int unused, boolean unusedFlag)
    {
        if (GameCanvas.sameAsLast)
            return GameCanvas.pixelBuffer;
        if (packedPixels == null)
            return null;
        if (dataOffsets == null)
            return null;
        if (fillFlags != null && fillFlags[frame] == -2)
            return null;
        int width = frameWidths[frame] & 0xff;
        int height = frameHeights[frame] & 0xff;
        // The result lives in the shared buffer and is overwritten by the next decode.
        int out[] = GameCanvas.pixelBuffer;
        int palette[];
        if ((palette = palettes[currentPalette]) == null)
            return null;
        byte source[] = packedPixels;
        int src = dataOffsets[frame];
        int dst = 0;
        int end = dst + width * height;
        {
            // Run bytes here look up the color once per run and repeat it, as in decodePart.
            if (encoding == 25840)
            {
                do
                {
                    if (dst >= end)
                        break;
                    int value = 0xff & source[src++];
                    int color = palette[value & indexMask];
                    for (int run = value >> indexShift; run >= 0; run--)
                        out[dst++] = color;

                } while (true);
            } else
            if (encoding == 10225)
            {
                do
                {
                    if (dst >= end)
                        break;
                    int value;
                    if ((value = 0xff & source[src++]) > 127)
                    {
                        int color = palette[0xff & source[src++]];
                        for (value -= 128; value > 0; value--)
                            out[dst++] = color;

                    } else
                    {
                        out[dst++] = palette[value];
                    }
                } while (true);
            } else
            if (encoding == 5632)
            {
                do
                {
                    if (dst >= end)
                        break;
                    out[dst++] = palette[(source[src] >> 4) & 0xf];
                    out[dst++] = palette[source[src] & 0xf];
                    src++;
                } while (true);
            } else
            if (encoding == 1024)
            {
                do
                {
                    if (dst >= end)
                        break;
                    out[dst++] = palette[(source[src] >> 6) & 3];
                    out[dst++] = palette[(source[src] >> 4) & 3];
                    out[dst++] = palette[(source[src] >> 2) & 3];
                    out[dst++] = palette[source[src] & 3];
                    src++;
                } while (true);
            } else
            if (encoding == 512)
            {
                do
                {
                    if (dst >= end)
                        break;
                    out[dst++] = palette[(source[src] >> 7) & 1];
                    out[dst++] = palette[(source[src] >> 6) & 1];
                    out[dst++] = palette[(source[src] >> 5) & 1];
                    out[dst++] = palette[(source[src] >> 4) & 1];
                    out[dst++] = palette[(source[src] >> 3) & 1];
                    out[dst++] = palette[(source[src] >> 2) & 1];
                    out[dst++] = palette[(source[src] >> 1) & 1];
                    out[dst++] = palette[source[src] & 1];
                    src++;
                } while (true);
            } else
            if (encoding == 22018)
            {
                do
                {
                    if (dst >= end)
                        break;
                    out[dst++] = palette[0xff & source[src++]];
                } while (true);
            }
        }
        return out;
    }

    /**
     * Makes a palette current. With useImageCache, a change of palette, or a palette with no
     * images yet, drops the old palette's images and builds Images for all frames of the new one
     * before it becomes current.
     */
    final void selectPalette(int palette)
    {
        if (useImageCache)
        {
            if (cachedImages == null)
                cachedImages = new Image[paletteCount][];
            if (currentPalette != palette || cachedImages[palette] == null)
            {
                cachedImages[currentPalette] = null;
                cacheImages(palette, 0, -1, -1);
            }
        }
        currentPalette = palette;
    }
}
