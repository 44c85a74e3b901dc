/*
 * Builds sprite sets byte by byte in little-endian order, loads them through Sprite.load, and
 * checks the parsed tables, pixel decoding, tinting, mirroring, clipping, caching, remapping,
 * composite layout, bounds and animation stepping. head writes the version, flags and frame sizes.
 * The test body then appends the part, box, composite and group tables, and pixels appends the
 * palette and frame data. The tests write every set in that order. Drawing goes to a 32x32 canvas
 * that clear() paints black before each test, and at() reads single pixels back from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Before;
import org.junit.Test;

/** Sprite sets built here in bytes, loaded and drawn through Sprite's own code. */
public class SpriteTest {
    /**
     * Palette entries in 1555 form: the top bit is alpha, then five bits each of red, green and
     * blue. CLEAR has the top bit off, so its palette slot loads with alpha 0, which also sets
     * hasTransparency.
     */
    static final int CLEAR = 0x7c1f;
    static final int RED = 0xfc00;
    static final int GREEN = 0x83e0;
    static final int BLUE = 0x801f;
    /**
     * The ARGB values the entries above load as. A full five-bit channel of 31 shifts left by
     * three to 0xf8, so RED 0xfc00 becomes 0xfff80000.
     */
    static final int RED_ARGB = 0xfff80000;
    static final int GREEN_ARGB = 0xff00f800;
    static final int BLUE_ARGB = 0xff0000f8;
    /**
     * The expected reading wherever a clear pixel is drawn.
     */
    static final int CLEAR_OVER_BLACK = 0xff000000;

    /**
     * Both are recreated before every test, so no pixels carry over from one test to the next.
     */
    Image canvas;
    Graphics g;

    @Before
    public void clear() {
        canvas = Image.createImage(32, 32);
        g = canvas.getGraphics();
        g.setColor(0);
        // Black ground, so any pixel a draw leaves untouched reads 0xff000000 through at().
        g.fillRect(0, 0, 32, 32);
    }

    /** Little-endian bytes. */
    static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * ByteArrayOutputStream keeps only the low eight bits of each value, so -3 lands as 0xfd.
         */
        Bytes u8(int... values) {
            for (int v : values) {
                out.write(v);
            }
            return this;
        }

        /**
         * Low byte first. A negative value such as -2 becomes 0xfe 0xff, which the 16-bit part
         * offsets read back as -2.
         */
        Bytes u16(int... values) {
            for (int v : values) {
                out.write(v);
                out.write(v >> 8);
            }
            return this;
        }

        Bytes add(byte[] data) {
            out.write(data, 0, data.length);
            return this;
        }
    }

    /** Version, flags and the frame sizes (w, h pairs). */
    static Bytes head(int version, int flags, int... sizes) {
        // Flags go out as two 16-bit halves, low half first. The frame count is half the number of
        // sizes, and each size takes one byte, so a frame is at most 255 wide. Sets with origin
        // flag 2 need four bytes a frame, so those tests write their headers by hand.
        Bytes b = new Bytes().u16(version).u16(flags, flags >>> 16).u16(sizes.length / 2);
        for (int size : sizes) {
            b.u8(size);
        }
        return b;
    }

    /** One 1555 palette, then each frame's pixels in format. */
    static Bytes pixels(Bytes b, int format, int[] palette, byte[]... frames) {
        // The 4444 test writes 17476 in place of 21781. After it come a one-byte palette count, a
        // one-byte entry count, each 16-bit entry, and the format word.
        b.u16(21781).u8(1, palette.length).u16(palette).u16(format);
        for (byte[] frame : frames) {
            // Each frame's data is prefixed by its 16-bit byte length. dataOffsets records where
            // each frame starts, for example 4 for frame 1 after frame 0's four bytes.
            b.u16(frame.length).add(frame);
        }
        return b;
    }

    /**
     * Casting keeps the low byte, so 130 and 200 are stored as negative bytes.
     */
    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /**
     * The assembled array is read from offset 0.
     */
    static Sprite load(Bytes b) {
        Sprite s = new Sprite();
        s.load(b.out.toByteArray(), 0);
        return s;
    }

    /**
     * Frames 0 (2x2: red green / blue clear) and 1 (3x1 blue), one byte a pixel. Composite 0 is
     * frame 0 at (1, 0) and frame 1 at (-3, 2) with a box per part; composite 1 is composite 0
     * nested at (4, 4). Group 0 is composite 0 twice (dx 1, delays 2 and 0), group 1 once with
     * delay 1, in 5-byte entries.
     */
    static Sprite basic() {
        // Flags are 1|256 in the low half and 1|256 in the high half. The frame sizes are 2x2 and
        // 3x1.
        Bytes b = head(991, 1 | 256 | 65536 | 16777216, 2, 2, 3, 1);
        // Three 4-byte parts, each holding an index, x, y and a flag byte. Only the third part,
        // which nests composite 0 at (4, 4), has 16 in its last byte.
        b.u16(3).u8(0, 1, 0, 0).u8(1, -3, 2, 0).u8(0, 4, 4, 16);
        // Two part boxes (x, y, w, h), matching frame 0's 2x2 at (1, 0) and frame 1's 3x1 at (-3,
        // 2).
        b.u16(2).u8(1, 0, 2, 2).u8(-3, 2, 3, 1);
        // Two composite records. Composite 0 has two parts starting at part 0, and composite 1 has
        // one part starting at part 2.
        b.u16(2).u8(2, 0).u16(0).u8(2).u8(1, 0).u16(2).u8(0);
        // One stored box per composite (x, y, w, h). With flag 1024 set, getBoundsInRange returns
        // these, so (-3, 0, 6, 3) reads back as left -3, top 0, right 3, bottom 3.
        b.u8(-3, 0, 6, 3).u8(1, 4, 6, 3);
        // Three 5-byte group entries, each holding a composite, delay, dx, dy and a last byte.
        // Byte 1 is the delay, which the animation test overwrites.
        b.u16(3).u8(0, 2, 1, 0, 0).u8(0, 0, 1, 0, 0).u8(0, 1, 0, 0, 0);
        // Two groups: two entries from entry 0, then one entry from entry 2.
        b.u16(2).u8(2, 0).u16(0).u8(1, 0).u16(2);
        // Frame 0's indices 1 2 3 0 give red green / blue clear, and frame 1 is three blues.
        return load(pixels(b, 22018, new int[]{CLEAR, RED, GREEN, BLUE}, bytes(1, 2, 3, 0), bytes(3, 3, 3)));
    }

    int at(int x, int y) {
        int[] argb = new int[1];
        canvas.getRGB(argb, 0, 1, x, y, 1, 1);
        // Alpha is forced to opaque, so comparisons depend on colour alone.
        return argb[0] | 0xff000000;
    }

    /** Frame f decoded into a fresh image, with mirror bits. */
    static int[] decoded(Sprite s, int frame, int mirror) throws Exception {
        // The target image has the frame's own size, so every mirror keeps all pixels inside it,
        // and the array comes back row by row.
        Image image = Image.createImage(s.widths[frame], s.heights[frame]);
        s.draw(image.getGraphics(), frame, 0, 0, mirror);
        int[] argb = new int[s.widths[frame] * s.heights[frame]];
        image.getRGB(argb, 0, s.widths[frame], 0, 0, s.widths[frame], s.heights[frame]);
        return argb;
    }

    @Test
    public void loadReadsFramesCompositesGroupsAndPalettes() {
        Sprite s = basic();
        assertEquals(2, s.frameTotal);
        assertEquals(3, s.widths[1]);
        // basic() sets no origin flag 2, so no origin table is read.
        assertNull(s.originX);
        // Parts take four entries each, so there are three parts, and subFrames[5] is part 1's x.
        assertEquals(3, s.subFrames.length / 4);
        assertEquals(-3, s.subFrames[5]);
        assertEquals(2, s.subFrameOffsets[1]);
        assertEquals(2, s.subFrameOffsets[2]);
        assertEquals(2, s.getGroupSize(0));
        assertEquals(2, s.getAnimDelay(0, 0));
        assertEquals(RED_ARGB, s.palettes[0][1]);
        // CLEAR's top bit is off, so alpha is 0, and that is what sets hasTransparency below.
        assertEquals(0, s.palettes[0][0] >>> 24);
        assertTrue(s.hasTransparency);
        assertEquals(22018, s.pixelFormat);
        assertEquals(4, s.dataOffsets[1]);
    }

    @Test
    public void loadReadsOriginsWideOffsetsSevenByteEntriesAnd4444() {
        // Flags are 1|2|256|1024 in the low half and 1|4|256 in the high half. Because of flag 2,
        // the single frame takes four bytes: origin 5, 6 and size 1x1.
        Bytes b = new Bytes().u16(991).u16(1 | 2 | 256 | 1024, (65536 | 262144 | 16777216) >>> 16).u16(1).u8(5, 6, 1, 1);
        // One part with 16-bit x and y (300, -2) between its index byte and flag byte.
        b.u16(1).u8(0).u16(300, -2).u8(0);
        // No part boxes, then one composite with one part starting at part 0.
        b.u16(0).u16(1).u8(1, 0).u16(0).u8(0);
        // The composite's stored box, which is all zeros.
        b.u8(0, 0, 0, 0);
        // A 7-byte group entry: composite 0, delay 3, 16-bit dx -260 and dy 7, and a last byte.
        b.u16(1).u8(0, 3).u16(-260, 7).u8(0);
        b.u16(1).u8(1, 0).u16(0);
        // A 4444 palette of two entries. Each nibble n expands to n * 17, so 0xf84c becomes
        // 0xff8844cc. 0x0fff has an alpha nibble of 0, which gives the set transparency.
        b.u16(17476).u8(1, 2).u16(0xf84c, 0x0fff).u16(22018).u16(1).u8(0);
        Sprite s = load(b);
        assertEquals(5, s.originX[0]);
        assertEquals(6, s.originY[0]);
        assertEquals(300, s.subFrames[1]);
        assertEquals(-2, s.subFrames[2]);
        assertEquals(3, s.getAnimDelay(0, 0));
        assertEquals(0xff8844cc, s.palettes[0][0]);
        assertTrue(s.hasTransparency);
        short[] box = new short[4];
        s.getGroupBounds(box, 0, 0, -1, 0, 0, 0);
        // The 16-bit composite offsets make the part box the union: frame at (300, -2).
        assertArrayEquals(new short[]{-260, 5, 41, 7}, box);
    }

    @Test
    public void aWrongVersionIsReportedAndLoadingGoesOn() {
        // System.out is swapped so the warning can be read, and the finally block puts it back
        // even if loading throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        Sprite s;
        try {
            // Version 990 instead of 991, with one 4x5 frame.
            Bytes b = head(990, 1, 4, 5);
            s = load(b);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Invalid BSprite version"));
        // The frame table is still read after the warning.
        assertEquals(4, s.widths[0]);
    }

    static byte[] chunk(String type, byte[] data) {
        Bytes b = new Bytes();
        // A PNG chunk: big-endian length, type, data, then a CRC-32 computed over the type and
        // data.
        b.u8(data.length >>> 24, data.length >>> 16, data.length >>> 8, data.length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        long c = crc.getValue();
        return b.add(type.getBytes()).add(data).u8((int) (c >>> 24), (int) (c >>> 16), (int) (c >>> 8), (int) c).out.toByteArray();
    }

    /** The palette record of a packed set: a PLTE body and a tRNS body, each with its CRC. */
    static byte[] packedPalette(int... rgb) {
        Bytes plte = new Bytes();
        Bytes trns = new Bytes();
        for (int c : rgb) {
            plte.u8(c >> 16, c >> 8, c);
            // Each colour is given full opacity in tRNS.
            trns.u8(255);
        }
        byte[] p = chunk("PLTE", plte.out.toByteArray());
        byte[] t = chunk("tRNS", trns.out.toByteArray());
        // Bytes 0 to 7 of each chunk are the length and type. The record keeps only the body and
        // CRC, so two colours give 6 + 4 bytes of PLTE and 2 + 4 bytes of tRNS.
        return new Bytes().add(Arrays.copyOfRange(p, 8, p.length)).add(Arrays.copyOfRange(t, 8, t.length)).out.toByteArray();
    }

    @Test
    public void thePackedImageDrawsEachFrameInEachPalette() throws Exception {
        // A 4x1 indexed PNG holding two 2x1 frames: indices 0 0 | 1 1.
        Deflater deflater = new Deflater();
        // Filter byte 0, then one byte holding four 2-bit indices: 0x05 is 00 00 01 01.
        deflater.setInput(bytes(0, 0x05));
        deflater.finish();
        byte[] idat = new byte[64];
        // deflate writes the compressed stream into idat and returns its length n, which is copied
        // out below.
        int n = deflater.deflate(idat);
        // IHDR gives width 4, height 1, bit depth 2 and colour type 3, indexed. The embedded PLTE
        // is all black, while the colours the asserts expect are those of the packed palettes
        // appended below.
        byte[] png = new Bytes().add(bytes(0x89, 'P', 'N', 'G', 13, 10, 26, 10))
                .add(chunk("IHDR", bytes(0, 0, 0, 4, 0, 0, 0, 1, 2, 3, 0, 0, 0)))
                .add(chunk("PLTE", bytes(0, 0, 0, 0, 0, 0)))
                .add(chunk("tRNS", bytes(255, 255)))
                .add(chunk("IDAT", Arrays.copyOf(idat, n)))
                .add(chunk("IEND", new byte[0])).out.toByteArray();
        // Flags are 1|2 in the low half and 8192 in the high half. With flag 2, the two 2x1 frames
        // take four bytes each, and their first bytes, 0 and 2, match the columns of the 4x1 image
        // that hold indices 0 0 and 1 1.
        Bytes b = new Bytes().u16(991).u16(1 | 2, 536870912 >>> 16).u16(2).u8(0, 0, 2, 1).u8(2, 0, 2, 1);
        // The PNG follows its 16-bit length, then come two palettes of two colours each.
        b.u16(png.length).add(png).u8(2, 2).add(packedPalette(0xff0000, 0x0000ff)).add(packedPalette(0x00ff00, 0xffffff));
        Sprite s = load(b);
        // Images for palettes 0 and 1 are built before any draw.
        s.buildFrameImages(0, 0, -1, -1, false);
        s.buildFrameImages(1, 0, -1, -1, false);
        s.draw(g, 0, 0, 0, 0);
        s.draw(g, 1, 0, 1, 0);
        s.paletteIndex = 1;
        s.draw(g, 1, 0, 2, 0);
        // Frame 0 holds indices 0 0, so it draws red. Frame 1 holds indices 1 1, which is blue in
        // palette 0 and white in palette 1.
        assertEquals(0xffff0000, at(1, 0));
        assertEquals(0xff0000ff, at(1, 1));
        assertEquals(0xffffffff, at(1, 2));
        // A packed set has no tinted variants: tinted, it draws its packed image.
        s.inverted = true;
        s.draw(g, 1, 0, 3, 0);
        assertEquals(0xffffffff, at(1, 3));
    }

    /** One 2x1 frame in format with palette {clear, red, green, blue} and the given data. */
    static Sprite format(int format, byte[] data) {
        // Flags are 1 in the low half and 256 in the high half, with one 2x1 frame. Each format
        // reads its two pixels from the given data.
        return load(pixels(head(991, 1 | 16777216, 2, 1), format, new int[]{CLEAR, RED, GREEN, BLUE}, data));
    }

    @Test
    public void eachPixelFormatDecodes() throws Exception {
        int[] redGreen = {RED_ARGB, GREEN_ARGB};
        // With format 25840, bytes 1, 2 give red, green. A single byte 7 (4 | 3) fills both pixels
        // with blue.
        assertArrayEquals(redGreen, decoded(format(25840, bytes(1, 2)), 0, 0));
        assertArrayEquals(new int[]{BLUE_ARGB, BLUE_ARGB}, decoded(format(25840, bytes(4 | 3)), 0, 0));
        // With format 10225, bytes 130, 2 give two greens, while bytes 1, 2 give red, green.
        assertArrayEquals(new int[]{GREEN_ARGB, GREEN_ARGB}, decoded(format(10225, bytes(130, 2)), 0, 0));
        assertArrayEquals(redGreen, decoded(format(10225, bytes(1, 2)), 0, 0));
        // With format 22258, bytes 130, 1, 2 give red, green, and bytes 2, 3 give two blues.
        assertArrayEquals(redGreen, decoded(format(22258, bytes(130, 1, 2)), 0, 0));
        assertArrayEquals(new int[]{BLUE_ARGB, BLUE_ARGB}, decoded(format(22258, bytes(2, 3)), 0, 0));
        // 0x12 holds both indices in one byte, 1 then 2.
        assertArrayEquals(redGreen, decoded(format(5632, bytes(0x12)), 0, 0));
        // 0x60 is 01 10 00 00, which gives indices 1 and 2.
        assertArrayEquals(redGreen, decoded(format(1024, bytes(0x60)), 0, 0));
        // 0x80 gives index 1 then index 0, so the second pixel is the clear entry.
        assertArrayEquals(new int[]{RED_ARGB, CLEAR_OVER_BLACK}, decoded(format(512, bytes(0x80)), 0, 0));
        assertArrayEquals(redGreen, decoded(format(22018, bytes(1, 2)), 0, 0));
    }

    /** Frame 0 built as an image in palette 0, read back exactly. */
    static int[] built(Sprite s) throws Exception {
        // Both image tables are dropped, so each build starts over with the current tint flags.
        s.frameImages = null;
        s.tintedImages = null;
        s.buildFrameImages(0, 0, 0, -1, false);
        // Inverted or shadowed builds land in tintedImages, and plain builds in frameImages.
        Image image = s.inverted || s.shadowed ? s.tintedImages[0][0] : s.frameImages[0][0];
        int[] argb = new int[2];
        image.getRGB(argb, 0, 2, 0, 0, 2, 1);
        return argb;
    }

    @Test
    public void theTintedDecodesOfFormat25840() throws Exception {
        // Pixel 1 is index 0, CLEAR.
        Sprite s = format(25840, bytes(1, 0));
        s.halfAlpha = true;
        int[] half = built(s);
        // halfAlpha keeps red's colour and sets alpha to 0xaa, while the clear pixel stays at
        // alpha 0.
        assertEquals(0xaaf80000, half[0]);
        assertEquals(0, half[1] >>> 24);
        s.halfAlpha = false;
        s.inverted = true;
        s.tintValue = 0x40;
        // Inverted with tint 0x40, the alpha and red bytes both become 0x40, and green and blue
        // become 0.
        assertEquals(0x40400000, built(s)[0]);
        s.inverted = false;
        s.hasAlphaChannel = true;
        // With hasAlphaChannel, alpha is 0x40, red keeps 0xf8, and blue becomes 0xff.
        assertEquals(0x40f800ff, built(s)[0]);
    }

    @Test
    public void mirrorsFlipTheDirectBlit() throws Exception {
        Sprite s = basic();
        // Mirror bit 2 swaps the rows and bit 1 swaps the columns. R G / B C becomes B C / R G or
        // G R / C B, and the clear pixel reads black.
        assertArrayEquals(new int[]{BLUE_ARGB, 0xff000000, RED_ARGB, GREEN_ARGB}, decoded(s, 0, 2));
        assertArrayEquals(new int[]{GREEN_ARGB, RED_ARGB, 0xff000000, BLUE_ARGB}, decoded(s, 0, 1));
    }

    @Test
    public void theDirectBlitClipsAtTheLeftAndTopEdges() throws Exception {
        Sprite s = basic();
        // At (-1, -1), only frame pixel (1, 1), the clear one, falls on the canvas, at (0, 0).
        s.draw(g, 0, -1, -1, 0);
        assertEquals(0xff000000, at(0, 0));
        // Frame pixel (0, 1), blue, lands at (10, 0).
        s.draw(g, 0, 10, -1, 0);
        assertEquals(BLUE_ARGB, at(10, 0));
        // Frame pixel (1, 0), green, lands at (0, 10).
        s.draw(g, 0, -1, 10, 0);
        assertEquals(GREEN_ARGB, at(0, 10));
    }

    @Test
    public void prebuiltImagesDrawMirroredByTransform() throws Exception {
        Sprite s = basic();
        s.buildFrameImages(0, 0, -1, -1, false);
        assertNotNull(s.frameImages[0][0]);
        // After releaseBuffers, frames can only be drawn from the images already built.
        s.releaseBuffers();
        s.draw(g, 0, 0, 0, 1);
        assertEquals(GREEN_ARGB, at(0, 0));
        assertEquals(RED_ARGB, at(1, 0));
        // Mirror 3 applies both flips, giving C B / G R, so blue is at (5, 0).
        s.draw(g, 0, 4, 0, 3);
        assertEquals(BLUE_ARGB, at(5, 0));
        // Released, a frame with no built image cannot be decoded.
        s.frameImages[0][1] = null;
        s.draw(g, 1, 10, 10, 0);
        assertEquals(0xff000000, at(10, 10));
    }

    @Test
    public void theCacheKeepsImagesByKeyAndEvictsTheOldest() throws Exception {
        // The cache is static and shared by all sprites, so it is allocated fresh here.
        Sprite.allocateCache(0, 0);
        Sprite s = basic();
        s.setCacheKey(7, 8, 0);
        s.draw(g, 0, 0, 0, 1);
        assertEquals(GREEN_ARGB, at(0, 0));
        // Slot 0 holds key 7 at index 0, and cacheNext is the next slot to fill.
        assertEquals(7, Sprite.cachedKeys[3][0]);
        assertEquals(1, Sprite.cacheNext[3]);
        // The same key and frame, unmirrored, is the same image.
        s.draw(g, 0, 4, 0, 0);
        assertEquals(RED_ARGB, at(4, 0));
        assertEquals(1, Sprite.cacheNext[3]);
        // A new frame under the same key takes slot 1.
        s.draw(g, 1, 0, 4, 0);
        assertEquals(2, Sprite.cacheNext[3]);
        Image first = Sprite.cachedImages[3][0];
        // 498 more keys make 500 inserts in all, bringing cacheNext back round to 0.
        for (int i = 2; i < 500; i++) {
            s.setCacheKey(7, 100 + i, 0);
            s.draw(g, 0, 0, 8, 0);
        }
        assertEquals(0, Sprite.cacheNext[3]);
        // Key 9 then replaces the oldest entry, slot 0, whose second key was 8.
        s.setCacheKey(7, 9, 0);
        s.draw(g, 0, 0, 8, 0);
        assertTrue(Sprite.cachedImages[3][0] != first);
        assertEquals(9, Sprite.cachedKeys[3][1]);
        // Emptied again so that later tests start with a clear cache.
        Sprite.cacheSize[3] = 0;
        Sprite.resetCache(3);
    }

    @Test
    public void remappedModulesDrawInPlaceOfEachOther() throws Exception {
        Sprite s = basic();
        // Remap table 0 maps frame 0 to frame 1, so frame 0 draws as the 3x1 blue strip.
        s.remap = new int[][][]{{{0, 1}}};
        s.useRemap = true;
        s.setRemapIndex(0);
        s.draw(g, 0, 0, 0, 0);
        assertEquals(BLUE_ARGB, at(2, 0));
        // Index -1 turns the remap off, and frame 0 draws as itself again.
        s.setRemapIndex(-1);
        s.draw(g, 0, 0, 4, 0);
        assertEquals(RED_ARGB, at(0, 4));

        Sprite fromTable = new Sprite();
        fromTable.useRemap = true;
        // A bare header with version and zero flags. Because useRemap is set, the sprite takes
        // GameData.frameRemaps as its table.
        fromTable.load(new Bytes().u16(991).u16(0, 0).out.toByteArray(), 0);
        assertSame(GameData.frameRemaps, fromTable.remap);
    }

    @Test
    public void compositesNestedAndMirrored() throws Exception {
        Sprite s = basic();
        // Composite 0 at (10, 10) puts frame 0 at (11, 10) and frame 1 across x 7 to 9 at y 12.
        s.draw(g, 0, 10, 10, 0, 0, 0);
        assertEquals(RED_ARGB, at(11, 10));
        assertEquals(BLUE_ARGB, at(9, 12));
        // Composite 1 nests composite 0 at (4, 4), so red lands at (15, 14).
        s.draw(g, 1, 10, 10, 0, 0, 0);
        assertEquals(RED_ARGB, at(15, 14));
        // Mirrored, each part moves to the other side of the anchor.
        clear();
        // Mirrored, frame 0's left edge is 10 - 1 - 2 = 7, with its columns swapped. Frame 1
        // starts at 10 + 3 - 3 = 10.
        s.draw(g, 0, 10, 10, 1, 0, 0);
        assertEquals(GREEN_ARGB, at(7, 10));
        assertEquals(RED_ARGB, at(8, 10));
        assertEquals(BLUE_ARGB, at(12, 12));
    }

    @Test
    public void animationMembersDrawWithTheirOffsets() throws Exception {
        Sprite s = basic();
        // Group 0 member 0 adds dx 1, so frame 0 starts at 12.
        s.draw(g, 0, 0, 10, 10, 0, 0, 0);
        assertEquals(RED_ARGB, at(12, 10));
        // Member 1 mirrored moves dx to 19 and frame 0 to 19 - 1 - 2 = 16, with red now on its
        // right at 17.
        s.draw(g, 0, 0, 20, 20, 1, 0, 0);
        assertEquals(RED_ARGB, at(17, 20));
        // The camera comes in as the offset.
        clear();
        // The offsets are subtracted, so red lands at (12 - 5, 10 - 5).
        s.draw(g, 0, 0, 10, 10, 0, 5, 5);
        assertEquals(RED_ARGB, at(7, 5));
    }

    @Test
    public void boundsOfPartsUnionsAndFrames() {
        Sprite s = basic();
        short[] box = new short[4];
        // Boxes read left, top, right, bottom. Part 0 of member 0 is frame 0 at 1 + dx 1, two wide
        // and two high.
        s.getGroupBounds(box, 0, 0, 0, 0, 0, 0);
        assertArrayEquals(new short[]{2, 0, 4, 2}, box);
        s.getGroupBounds(box, 0, 0, 0, 1, 0, 0);
        assertArrayEquals(new short[]{-4, 0, -2, 2}, box);
        // Part 1 is frame 1 at -3 + 1 = -2, three wide, at y 2.
        s.getGroupBounds(box, 0, 0, 1, 0, 0, 0);
        assertArrayEquals(new short[]{-2, 2, 1, 3}, box);
        s.getBoundsInRange(box, 0, 2, 0, 0, 0);
        assertArrayEquals(new short[]{0, 0, 0, 0}, box);
        // Part -1 takes the union of both parts.
        s.getGroupBounds(box, 0, 0, -1, 0, 0, 0);
        assertArrayEquals(new short[]{-2, 0, 4, 3}, box);
        s.getFrameBounds(box, 1);
        assertArrayEquals(new short[]{0, 0, 3, 1}, box);

        // Flag 1024 switches the bounds to the stored composite boxes.
        s.flags |= 1024;
        s.getBoundsInRange(box, 0, -1, 0, 0, 0);
        assertArrayEquals(new short[]{-3, 0, 3, 3}, box);
        // A nested composite adds its own union, taken at position 0.
        s.getBoundsInRange(box, 1, -1, 0, 0, 0);
        assertArrayEquals(new short[]{-3, 0, 3, 3}, box);
    }

    @Test
    public void animationsAdvanceLoopOrHoldAndRewind() throws Exception {
        Sprite s = basic();
        // Member 0 has delay 2, so the first two calls don't end the group, and then member 1 is
        // current.
        assertFalse(s.advanceAnimation(g, 0, 0, 0, 0, 0, 0, true));
        assertFalse(s.advanceAnimation(g, 0, 0, 0, 0, 0, 0, true));
        assertEquals(1, s.animState[0][1]);
        // Member 1 has delay 0 and holds.
        for (int i = 0; i < 5; i++) {
            assertFalse(s.advanceAnimation(g, 0, 0, 0, 0, 0, 0, true));
        }
        assertEquals(1, s.animState[0][1]);

        // Group 1 has one member with delay 1, so each call ends it and returns to member 0,
        // whether the last argument is true or false.
        assertTrue(s.advanceAnimation(g, 1, 0, 0, 0, 0, 0, true));
        assertEquals(0, s.animState[1][1]);
        assertTrue(s.advanceAnimation(g, 1, 0, 0, 0, 0, 0, false));
        assertEquals(0, s.animState[1][1]);
        // A delay above 127 ticks is counted out too.
        s.groupEntries[s.groupStart[1] * 5 + 1] = (byte) 200;
        for (int i = 1; i < 200; i++) {
            assertFalse(s.advanceAnimation(g, 1, 0, 0, 0, 0, 0, true));
        }
        assertTrue(s.advanceAnimation(g, 1, 0, 0, 0, 0, 0, true));

        // Zeroes group 0's member index and its tick count.
        s.resetAnimState(0);
        assertEquals(0, s.animState[0][1]);
        assertEquals(0, s.animState[0][2]);
    }

    @Test
    public void tintedVariantsAreBuiltLazilyFromTheirPalettes() throws Exception {
        Bytes b = head(991, 1 | 16777216, 2, 1);
        // Two palettes of four entries, the second all blue except for the clear entry, and one
        // format-22258 frame of three bytes: 130, 1, 0.
        b.u16(21781).u8(2, 4).u16(CLEAR, RED, GREEN, BLUE).u16(CLEAR, BLUE, BLUE, BLUE).u16(22258).u16(3).u8(130, 1, 0);
        Sprite s = load(b);
        s.tintValue = 0;
        s.inverted = true;
        s.draw(g, 0, 0, 0, 0);
        // Building the frame leaves the tint on, so the next draw is tinted too.
        assertTrue(s.inverted);
        s.draw(g, 0, 0, 2, 0);
        assertEquals(at(0, 0), at(0, 2));
        // The build replaced tintValue 0 with Actor.tintLevels[0].
        assertEquals(Actor.tintLevels[0], s.tintValue);
        int[] argb = new int[1];
        s.tintedImages[0][0].getRGB(argb, 0, 1, 0, 0, 1, 1);
        // Format 22258 inverted: the tint in the alpha and blue bytes, the colour kept.
        assertEquals(0xbcf800bc, argb[0]);
        s.inverted = false;
        s.shadowed = true;
        // A shadowed draw builds palette 1's tinted image, which is read below.
        s.draw(g, 0, 4, 0, 0);
        // The shadowed look comes from palette 1: blue, with the tint in alpha and red.
        s.tintedImages[1][0].getRGB(argb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xbcbc00f8, argb[0]);
    }
}
