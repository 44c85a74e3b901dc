/*
 * Loads one sprite sheet from a binary blob and draws its frames onto an LCDUI Graphics. load
 * fills several tables according to header flag bits: per-frame sizes, composite sub-frame tables,
 * animation groups, and either indexed pixel data with palettes or a single packed image. Drawing
 * runs from an animation member (advanceAnimation or the member draw) to a composite group and
 * then to single frames, and each level adds its offsets and XORs in its mirror bits. A single
 * frame comes from tinted or prebuilt Images or from a static round-robin cache shared by all
 * instances; otherwise it is decoded into a scratch buffer and blitted. The bounds methods repeat
 * the drawing offset arithmetic without drawing, and the cache group must be allocated before any
 * sprite with a cache key draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.IOException;

final class Sprite {
    /**
     * Shared scratch buffer for decodePixels, created on demand with 46080 ints, which is the
     * largest frame area a decode accepts; for example 200 by 200 (40000) fits while 256 by 256
     * (65536) does not.
     */
    static int[] tempPixels = null;

    /**
     * Frame cache with four groups. Each group holds cacheSize[group] images and a parallel key
     * table of cacheStride shorts per slot: keyA, keyB, frame, paletteIndex and the image slot.
     * cacheNext is the next slot to overwrite, and it wraps to 0, so the oldest entry is evicted
     * first.
     */
    static Image[][] cachedImages = new Image[4][];
    static short[][] cachedKeys = new short[4][];
    static short[] cacheNext = new short[4];
    static short[] cacheSize = new short[4];
    /**
     * Every index into cachedKeys multiplies by this stride and then adds 0 to 4, and the five
     * fields per slot are written one by one in resetCache and draw, so a different stride would
     * need those writes changed as well.
     */
    static int cacheStride = 5;

    /**
     * Used only by pixel format 25840: load derives it from the palette size so that code >>
     * pixelShift gives the repeat count and code & indexMask the palette index; for a 16-entry
     * palette it is 4 and the mask is 15.
     */
    int pixelShift;
    /**
     * Replaces the alpha byte of tinted pixels, and in some tint paths also the red byte or the
     * low bits; buildImages sets it from Actor.tintLevels[0]. It is shifted by 24 and ORed without
     * masking, so it is expected to stay within 0..255.
     */
    public int tintValue;
    /**
     * Set by load according to the palette colour format; in the tinting paths a decoded pixel
     * equal to it is copied unchanged instead of being tinted.
     */
    int transparentColor;
    /**
     * Takes effect only in format 25840, and only when neither halfAlpha nor inverted is set:
     * non-transparent pixels then get tintValue as alpha and a blue byte forced to 255.
     */
    public boolean hasAlphaChannel;
    /**
     * Four shorts per sub-frame entry: frame number low byte, x offset, y offset, and a flag byte
     * whose bits 6 and 7 extend the frame number, whose bit 4 marks a nested group, and whose low
     * four bits are XORed into the draw flags.
     */
    short[] subFrames;
    /**
     * Selects the palettes row used by decodePixels and the frameImages row that draw uses;
     * buildFrameImages switches it temporarily.
     */
    public int paletteIndex;
    /**
     * Per-frame source position inside the packed image; load allocates it only when flag bit 2 is
     * set, and draw reads it in packed mode.
     */
    byte[] originX;
    byte[] originY;
    /**
     * Per-frame size stored as bytes and always read with & 255, so sizes run 0..255; draw skips a
     * frame whose width or height is zero.
     */
    byte[] widths;
    byte[] heights;
    /**
     * Per composite group, the number of subFrames entries, starting at entry
     * subFrameStart[group].
     */
    byte[] subFrameCounts;
    short[] subFrameStart;
    /**
     * Prefix sums with one extra element: the rectangles of group i occupy subFrameData indices
     * from subFrameOffsets[i] up to, but not including, subFrameOffsets[i+1].
     */
    short[] subFrameOffsets;
    /**
     * Four bytes per rectangle: signed x and y offsets followed by unsigned width and height.
     */
    byte[] subFrameData;
    /**
     * Four bytes per composite group holding a precomputed box in the subFrameData layout;
     * getBoundsInRange uses it when flag bit 1024 is clear.
     */
    byte[] boundsData;
    /**
     * Member count of each animation group; groupStart holds the index of each group's first entry
     * in groupEntries.
     */
    byte[] groupSizes;
    short[] groupStart;
    /**
     * Raw animation entries, 7 bytes each when flag bit 262144 is set and 5 otherwise. Byte 0 is
     * the composite group low byte and byte 1 the delay, followed by x and y offsets (16-bit each,
     * or one signed byte each) and a final flag byte laid out like the subFrames flags.
     */
    byte[] groupEntries;
    /**
     * One ARGB array per palette, indexed by paletteIndex; load gives every palette of a sprite
     * the same size.
     */
    int[][] palettes;
    /**
     * In packed mode, one record per palette: packedWidth*3+4 bytes followed by packedWidth+4
     * bytes, which buildFrameImages copies into pixelData before decoding.
     */
    byte[] packedFrames;
    int paletteCount;
    /**
     * Sizes each packedFrames record; a stored 0 means 256.
     */
    int packedWidth;
    /**
     * Set by load when any palette colour is not fully opaque; passed as the processAlpha argument
     * of createRGBImage and drawRGB.
     */
    boolean hasTransparency;
    /**
     * Selects the decoding loop in decodePixels.
     */
    short pixelFormat;
    /**
     * In indexed mode this holds the encoded bytes of all frames back to back, located by
     * dataOffsets; in packed mode it holds the bytes of one encoded image for Image.createImage.
     */
    byte[] pixelData;
    int[] dataOffsets;
    /**
     * Indexed by [palette][frame] in indexed mode; in packed mode each palette row holds a single
     * image at index 0, and every frame is cut from it.
     */
    Image[][] frameImages;
    /**
     * Row 0 holds the inverted look and row 1 the shadowed look, each indexed by frame.
     */
    Image[][] tintedImages;
    public boolean inverted;
    public boolean shadowed;
    /**
     * Three bytes per group: the group being played, the current member and the tick counter.
     */
    byte[][] animState;
    int frameTotal;
    /**
     * Section and layout bits read from the header by load; the other methods test the same bits
     * to choose record sizes and drawing paths.
     */
    int flags;
    int indexMask;
    /**
     * Must be set before load, because only then does load attach GameData.frameRemaps; draw also
     * needs a non-negative index from setRemapIndex.
     */
    boolean useRemap = false;
    /**
     * In format 25840 this takes precedence over every tint: each decoded pixel is ANDed with
     * 0xaaffffff, so 0xFF123456 becomes 0xAA123456.
     */
    boolean halfAlpha = false;
    /**
     * Static cache group used by draw; -1 turns the cache path off. setCacheKey sets it to 3,
     * which is the group allocateCache prepares.
     */
    short cacheSlot = -1;
    short cacheKeyA = -1;
    short cacheKeyB = -1;
    /**
     * For each remap index, a list of {from, to} frame pairs; draw uses the first pair whose from
     * value matches.
     */
    int[][][] remap = null;
    private int remapIndex = -1;

    /**
     * Clears one cache group by replacing its arrays, which drops every stored image. All five key
     * fields are set to -1, and since draw only looks up non-negative frame numbers, a cleared
     * slot never matches.
     */
    public static final void resetCache(int group) {
        // A negative size leaves the group untouched.
        if (cacheSize[group] >= 0) {
            cachedImages[group] = new Image[cacheSize[group]];
            cachedKeys[group] = new short[cacheSize[group] * cacheStride];
            for (int slot = 0; slot < cacheSize[group]; slot++) {
                cachedKeys[group][cacheStride * slot] = -1;
                cachedKeys[group][cacheStride * slot + 1] = -1;
                cachedKeys[group][cacheStride * slot + 2] = -1;
                cachedKeys[group][cacheStride * slot + 3] = -1;
                cachedKeys[group][cacheStride * slot + 4] = -1;
            }

            // Eviction restarts from slot 0.
            cacheNext[group] = 0;
        }
    }

    /**
     * Decodes one frame into ARGB pixels, using the palette selected by paletteIndex and the
     * encoding in pixelFormat. Bit 1 of mirror flips the frame horizontally and bit 2 flips it
     * vertically. Returns null when there is no pixel data, when the frame is larger than the
     * scratch buffer, or when the palette slot is empty. The returned array is the former
     * tempPixels and may be longer than width times height.
     */
    private final int[] decodePixels(int frame, int mirror) {
        int[] pixels;
        // releaseBuffers drops pixelData and dataOffsets, and from then on every decode returns
        // null.
        if (pixelData != null && dataOffsets != null) {
            int w = this.widths[frame] & 255;
            int h = this.heights[frame] & 255;
            if (tempPixels == null) {
                tempPixels = new int[46080];
            }

            // For example, 200 by 200 is 40000 pixels and fits, while 256 by 256 is 65536 and
            // fails here.
            if (w * h > tempPixels.length) {
                System.out.println("ERROR: sizeX x sizeY > temp.length (" + w + " x " + h + " = " + w * h + " > " + tempPixels.length + ") !!!");
                pixels = null;
            } else {
                // The buffer is taken out of tempPixels, so the caller owns the returned array and
                // the next decode allocates a new one.
                pixels = tempPixels;
                tempPixels = null;
                int[] palette = this.palettes[this.paletteIndex];
                if (palette == null) {
                    pixels = null;
                } else {
                    byte[] data = this.pixelData;
                    int offset = this.dataOffsets[frame];
                    // Each loop runs until pos reaches w*h, but runs are not clipped there, so the
                    // encoded data is expected to end exactly at the frame's pixel count.
                    int pos = 0;
                    int count = w * h;
                    int code;
                    int color;
                    int run;
                    if (this.pixelFormat == 25840) {
                        // each byte holds a palette index in its low bits and a repeat count in its high bits
                        if (this.halfAlpha) {
                            while (pos < count) {
                                // With a 16-entry palette the mask is 15 and the shift is 4: byte
                                // 0x35 gives palette[5] with run 3, and run-- >= 0 writes it 4
                                // times, so a stored run is one less than the pixel count.
                                code = data[offset++] & 255;
                                color = palette[code & this.indexMask];
                                run = code >> this.pixelShift;

                                while (run-- >= 0) {
                                    pixels[pos++] = 0xaaffffff & color;
                                }
                            }
                        } else if (this.inverted) {
                            while (pos < count) {
                                code = data[offset++] & 255;
                                color = palette[code & this.indexMask];
                                run = code >> this.pixelShift;

                                while (run-- >= 0) {
                                    if (color != this.transparentColor) {
                                        // Keeps green and blue of the palette colour and sets both
                                        // alpha and red to tintValue; with tintValue 128,
                                        // 0xFF204060 becomes 0x80804060.
                                        pixels[pos++] = (this.tintValue << 16 | this.tintValue << 24) | 65535 & color;
                                    } else {
                                        pixels[pos++] = color;
                                    }
                                }
                            }
                        } else if (this.hasAlphaChannel) {
                            while (pos < count) {
                                code = data[offset++] & 255;
                                color = palette[code & this.indexMask];
                                run = code >> this.pixelShift;

                                while (run-- >= 0) {
                                    if (color != this.transparentColor) {
                                        // Alpha becomes tintValue, red and green are kept, and the
                                        // blue byte is forced to 255; with tintValue 128,
                                        // 0xFF204060 becomes 0x802040FF.
                                        pixels[pos++] = (this.tintValue << 24) | 16777215 & color | 255;
                                    } else {
                                        pixels[pos++] = color;
                                    }
                                }
                            }
                        } else {
                            while (pos < count) {
                                code = data[offset++] & 255;
                                color = palette[code & this.indexMask];
                                run = code >> this.pixelShift;

                                while (run-- >= 0) {
                                    pixels[pos++] = color;
                                }
                            }
                        }
                    } else if (this.pixelFormat == 10225) {
                        // a byte above 127 repeats the following palette index, otherwise it is the index itself
                        while (pos < count) {
                            // Bytes 0x83 0x07 write palette[7] three times, and a lone 0x05 writes
                            // palette[5] once. A run byte of exactly 0x80 writes nothing but still
                            // consumes its index byte.
                            code = data[offset++] & 255;
                            if (code > 127) {
                                color = palette[data[offset++] & 255];
                                run = code - 128;

                                while (run-- > 0) {
                                    pixels[pos++] = color;
                                }
                            } else {
                                pixels[pos++] = palette[code];
                            }
                        }
                    } else if (this.pixelFormat == 22258) {
                        // a byte above 127 is followed by that many literal indices, otherwise one index is repeated
                        if (this.shadowed) {
                            while (pos < count) {
                                code = data[offset++] & 255;
                                // Bytes 0x82 0x03 0x09 write palette[3] and then palette[9]; bytes
                                // 0x04 0x02 write palette[2] four times.
                                if (code > 127) {
                                    run = code - 128;

                                    while (run-- > 0) {
                                        color = palette[data[offset++] & 255];
                                        if (color != this.transparentColor) {
                                            // The same tint as the inverted path of format 25840:
                                            // alpha and red become tintValue.
                                            pixels[pos++] = (this.tintValue << 16 | this.tintValue << 24) | 65535 & color;
                                        } else {
                                            pixels[pos++] = color;
                                        }
                                    }
                                } else {
                                    color = palette[data[offset++] & 255];
                                    run = code;

                                    while (run-- > 0) {
                                        if (color != this.transparentColor) {
                                            pixels[pos++] = (this.tintValue << 16 | this.tintValue << 24) | 65535 & color;
                                        } else {
                                            pixels[pos++] = color;
                                        }
                                    }
                                }
                            }
                        } else if (this.inverted) {
                            while (pos < count) {
                                code = data[offset++] & 255;
                                if (code > 127) {
                                    run = code - 128;

                                    while (run-- > 0) {
                                        color = palette[data[offset++] & 255];
                                        if (color != this.transparentColor) {
                                            // Alpha becomes tintValue and tintValue is also ORed
                                            // into the low bits, so with tintValue 128 the colour
                                            // 0xFF204060 becomes 0x802040E0.
                                            pixels[pos++] = this.tintValue | this.tintValue << 24 | 16777215 & color;
                                        } else {
                                            pixels[pos++] = color;
                                        }
                                    }
                                } else {
                                    color = palette[data[offset++] & 255];
                                    run = code;

                                    while (run-- > 0) {
                                        if (color != this.transparentColor) {
                                            pixels[pos++] = this.tintValue | this.tintValue << 24 | 16777215 & color;
                                        } else {
                                            pixels[pos++] = color;
                                        }
                                    }
                                }
                            }
                        } else {
                            while (pos < count) {
                                code = data[offset++] & 255;
                                if (code > 127) {
                                    run = code - 128;

                                    while (run-- > 0) {
                                        pixels[pos++] = palette[data[offset++] & 255];
                                    }
                                } else {
                                    color = palette[data[offset++] & 255];
                                    run = code;

                                    while (run-- > 0) {
                                        pixels[pos++] = color;
                                    }
                                }
                            }
                        }
                    } else if (this.pixelFormat == 5632) {
                        while (pos < count) {
                            // Two 4-bit indices per byte, high nibble first; the byte is
                            // sign-extended before the shift, but & 15 removes those bits. With an
                            // odd pixel count, both halves of the last byte are still written.
                            pixels[pos++] = palette[data[offset] >> 4 & 15];
                            pixels[pos++] = palette[data[offset] & 15];
                            ++offset;
                        }
                    } else if (this.pixelFormat == 1024) {
                        while (pos < count) {
                            // Four 2-bit indices per byte, taken from the highest bits down; byte
                            // 0xE4 yields indices 3, 2, 1 and 0.
                            pixels[pos++] = palette[data[offset] >> 6 & 3];
                            pixels[pos++] = palette[data[offset] >> 4 & 3];
                            pixels[pos++] = palette[data[offset] >> 2 & 3];
                            pixels[pos++] = palette[data[offset] & 3];
                            ++offset;
                        }
                    } else if (this.pixelFormat == 512) {
                        while (pos < count) {
                            // Eight 1-bit indices per byte, most significant bit first, so only
                            // palette entries 0 and 1 are used.
                            pixels[pos++] = palette[data[offset] >> 7 & 1];
                            pixels[pos++] = palette[data[offset] >> 6 & 1];
                            pixels[pos++] = palette[data[offset] >> 5 & 1];
                            pixels[pos++] = palette[data[offset] >> 4 & 1];
                            pixels[pos++] = palette[data[offset] >> 3 & 1];
                            pixels[pos++] = palette[data[offset] >> 2 & 1];
                            pixels[pos++] = palette[data[offset] >> 1 & 1];
                            pixels[pos++] = palette[data[offset] & 1];
                            ++offset;
                        }
                    } else if (this.pixelFormat == 22018) {
                        while (pos < count) {
                            // One unsigned palette index per byte, with no run coding.
                            pixels[pos++] = palette[data[offset++] & 255];
                        }
                    }

                    // Swaps column pairs in every row, working inward; for w = 5 it swaps columns
                    // 0 and 4, then 1 and 3, and leaves column 2 in place.
                    if ((mirror & 1) != 0) {
                        int right = w - 1;

                        for (int left = 0; left < right; --right) {
                            for (int row = 0; row < count; row += w) {
                                int tmp = pixels[row + left];
                                pixels[row + left] = pixels[row + right];
                                pixels[row + right] = tmp;
                            }

                            ++left;
                        }
                    }

                    // Swaps whole rows from the outside in, with top and bottom as offsets of row
                    // starts; for h = 3 only rows 0 and 2 trade places.
                    if ((mirror & 2) != 0) {
                        int bottom = (h - 1) * w;

                        for (int top = 0; top < bottom; bottom -= w) {
                            for (int col = 0; col < w; ++col) {
                                int tmp = pixels[top + col];
                                pixels[top + col] = pixels[bottom + col];
                                pixels[bottom + col] = tmp;
                            }

                            top += w;
                        }
                    }
                }
            }
        } else {
            pixels = null;
        }

        return pixels;
    }

    /**
     * Gives cache group 3, the group setCacheKey selects, 500 slots and clears it. This must run
     * before any draw that takes the cache path, because draw indexes the group's arrays directly.
     */
    public static final void allocateCache(int first, int second) {
        cacheSize[3] = 500;
        resetCache(3);
    }

    /**
     * Frees the encoded pixel data once images exist. Afterwards decodePixels returns null, so
     * only frames already in frameImages, tintedImages or the cache can still be drawn, and in
     * packed mode no further palette image can be built.
     */
    final void releaseBuffers() {
        this.pixelData = null;
        this.dataOffsets = null;
        if ((this.flags & 536870912) != 0) {
            this.packedFrames = null;
        }

        System.gc();
    }

    /**
     * Builds the tinted variant of frames from..to into tintedImages. Mode 0 produces the inverted
     * look and mode 1 the shadowed look. The mode value is passed as the palette index to
     * buildFrameImages, so tintedImages[mode] is also filled from palette slot mode. The flag is
     * set for the build and then restored, so a draw that builds a frame goes on tinted.
     */
    final void buildImages(int mode, int from, int to) throws IOException {
        // Any mode other than 0 or 1 builds nothing. Both modes leave tintValue set to
        // Actor.tintLevels[0] afterwards.
        if (mode == 0) {
            boolean wasInverted = this.inverted;
            this.inverted = true;
            this.tintValue = Actor.tintLevels[0];
            this.buildFrameImages(mode, from, to, -1, true);
            this.inverted = wasInverted;
        } else if (mode == 1) {
            boolean wasShadowed = this.shadowed;
            this.shadowed = true;
            this.tintValue = Actor.tintLevels[0];
            this.buildFrameImages(mode, from, to, -1, true);
            this.shadowed = wasShadowed;
        }
    }

    /**
     * Draws a single frame. If remapping is enabled, the frame number is first substituted. The
     * image source is chosen in this order: inverted variant, shadowed variant, prebuilt palette
     * images, the shared cache, and finally a direct pixel blit. A packed sprite has no tinted
     * variants and draws its packed image. Bit 1 of drawFlags mirrors horizontally and bit 2
     * vertically. Empty frames draw nothing.
     */
    final void draw(Graphics g, int frame, int x, int y, int drawFlags) throws IOException {
        // The remap is applied before the sizes are read, so the size, the cache key and the image
        // all use the substituted frame.
        if (this.useRemap && this.remapIndex >= 0) {
            for (int i = 0; i < this.remap[this.remapIndex].length; ++i) {
                if (frame == this.remap[this.remapIndex][i][0]) {
                    frame = this.remap[this.remapIndex][i][1];
                    break;
                }
            }
        }

        int w = this.widths[frame] & 255;
        int h = this.heights[frame] & 255;
        // Nothing is drawn when either size is zero.
        if (w > 0 && h > 0) {
            Image image = null;
            // The tinted variants are built lazily, one frame at a time, on first draw. This
            // leaves inverted and shadowed set, because buildImages restores them.
            if (this.inverted && (this.flags & 536870912) == 0) {
                if (this.tintedImages == null || this.tintedImages[0] == null || this.tintedImages[0][frame] == null) {
                    this.buildImages(0, frame, frame);
                }

                image = this.tintedImages[0][frame];
            } else if (this.shadowed && (this.flags & 536870912) == 0) {
                if (this.tintedImages == null || this.tintedImages[1] == null || this.tintedImages[1][frame] == null) {
                    this.buildImages(1, frame, frame);
                }

                image = this.tintedImages[1][frame];
            } else if (this.frameImages != null && this.frameImages[this.paletteIndex] != null) {
                // Packed mode always takes image 0 of the palette row; the frame's rectangle is
                // cut out of it further down.
                if ((this.flags & 536870912) != 0) {
                    image = this.frameImages[this.paletteIndex][0];
                } else {
                    image = this.frameImages[this.paletteIndex][frame];
                }
            } else if (this.cacheSlot >= 0) {
                if (this.cacheSlot >= 0) {
                    short slot = -1;

                    // Linear search over the cache group for a slot keyed by keyA, keyB, frame and
                    // palette. drawFlags is not part of the key: the image is cached unmirrored and
                    // drawRegion applies the mirror, so one entry serves both settings.
                    for (int c = 0; c < cacheSize[this.cacheSlot]; ++c) {
                        if (this.cacheKeyA == cachedKeys[this.cacheSlot][cacheStride * c] && this.cacheKeyB == cachedKeys[this.cacheSlot][cacheStride * c + 1] && frame == cachedKeys[this.cacheSlot][cacheStride * c + 2] && this.paletteIndex == cachedKeys[this.cacheSlot][cacheStride * c + 3]) {
                            slot = cachedKeys[this.cacheSlot][c * cacheStride + 4];
                            break;
                        }
                    }

                    // On a miss the frame is decoded unmirrored and stored at cacheNext,
                    // overwriting that slot, and its key row is rewritten so the evicted entry can
                    // no longer be found. With 500 slots, the 500th miss wraps cacheNext to 0 and
                    // the next miss replaces the first entry.
                    if (slot < 0) {
                        int[] decoded = this.decodePixels(frame, 0);
                        if (decoded == null) {
                            System.out.println("DecodeImage() FAILED !");
                            return;
                        }

                        cachedImages[this.cacheSlot][cacheNext[this.cacheSlot]] = Image.createRGBImage(decoded, w, h, this.hasTransparency);
                        cachedKeys[this.cacheSlot][cacheNext[this.cacheSlot] * cacheStride] = this.cacheKeyA;
                        cachedKeys[this.cacheSlot][cacheNext[this.cacheSlot] * cacheStride + 1] = this.cacheKeyB;
                        cachedKeys[this.cacheSlot][cacheNext[this.cacheSlot] * cacheStride + 2] = (short)frame;
                        cachedKeys[this.cacheSlot][cacheNext[this.cacheSlot] * cacheStride + 3] = (short)this.paletteIndex;
                        cachedKeys[this.cacheSlot][cacheNext[this.cacheSlot] * cacheStride + 4] = cacheNext[this.cacheSlot];
                        slot = cacheNext[this.cacheSlot]++;
                        if (cacheNext[this.cacheSlot] >= cacheSize[this.cacheSlot]) {
                            cacheNext[this.cacheSlot] = 0;
                        }
                    }

                    image = cachedImages[this.cacheSlot][slot];
                } else {
                    image = Image.createRGBImage(this.decodePixels(frame, 0), w, h, this.hasTransparency);
                }
            }

            // With no Image available, the mirror is applied to the decoded pixels themselves,
            // because drawRGB takes no transform.
            if (image == null) {
                int[] decoded = this.decodePixels(frame, drawFlags);
                // A frame lying entirely left of or above the origin is skipped; parts beyond the
                // right or bottom edge are left to the Graphics clip.
                if (decoded == null) {
                    System.out.println("DecodeImage() FAILED !");
                } else if (w + x > 0 && h + y > 0) {
                    // clip the parts that lie above or left of the origin
                    int start;
                    // For w = 10, h = 8 and y = -3, the first 3 rows are skipped: start = 30, h =
                    // 5, y = 0. Then x = -2 adds 2 to start and leaves 8 visible columns at x = 0,
                    // while the row stride stays w.
                    if (y < 0) {
                        start = 0 - y * w;
                        h += y;
                        y = 0;
                    } else {
                        start = 0;
                    }

                    int visibleWidth;
                    if (x < 0) {
                        start -= x;
                        visibleWidth = w + x;
                        x = 0;
                    } else {
                        visibleWidth = w;
                    }

                    g.drawRGB(decoded, start, w, x, y, visibleWidth, h, this.hasTransparency);
                }
            } else {
                // In packed mode the source region is the frame's rectangle inside the shared
                // image rather than the whole image.
                int imgWidth = image.getWidth();
                int imgHeight = image.getHeight();
                int srcX;
                int srcY;
                if ((this.flags & 536870912) != 0) {
                    srcX = this.originX[frame] & 255;
                    srcY = this.originY[frame] & 255;
                    imgWidth = this.widths[frame] & 255;
                    imgHeight = this.heights[frame] & 255;
                } else {
                    srcY = 0;
                    srcX = 0;
                }

                // drawFlags map to MIDP Sprite transforms: 1 alone gives TRANS_MIRROR, 2 alone
                // gives TRANS_MIRROR_ROT180 (a vertical flip), both give TRANS_ROT180, and neither
                // gives TRANS_NONE. Anchor 0 puts the region's top-left at x, y.
                if ((drawFlags & 1) != 0) {
                    if ((drawFlags & 2) != 0) {
                        g.drawRegion(image, srcX, srcY, imgWidth, imgHeight, 3, x, y, 0);
                    } else {
                        g.drawRegion(image, srcX, srcY, imgWidth, imgHeight, 2, x, y, 0);
                    }
                } else if ((drawFlags & 2) != 0) {
                    g.drawRegion(image, srcX, srcY, imgWidth, imgHeight, 1, x, y, 0);
                } else {
                    g.drawRegion(image, srcX, srcY, imgWidth, imgHeight, 0, x, y, 0);
                }
            }
        }

    }

    /**
     * Draws a composite group by drawing each of its sub-frame entries relative to x, y. Entries
     * with flag bit 16 name another composite group and recurse into it; offX and offY are only
     * forwarded into that recursion.
     */
    final void draw(Graphics g, int group, int x, int y, int drawFlags, int offX, int offY) throws IOException {
        int count = this.subFrameCounts[group] & 255;

        for (int k = 0; k < count; ++k) {
            int entry = (this.subFrameStart[group] + k) * 4;
            int flags = this.subFrames[entry + 3] & 255;
            // Bits 6 and 7 of the flag byte become bits 8 and 9 of the frame number, so low byte 5
            // with flags 0x40 gives frame 261.
            int frame = this.subFrames[entry] & 255 | (flags & 192) << 2;
            int px;
            // When mirrored, the offset is applied in the opposite direction, so the layout
            // reflects around x, y.
            if ((drawFlags & 1) != 0) {
                px = x - this.subFrames[entry + 1];
            } else {
                px = x + this.subFrames[entry + 1];
            }

            int py;
            if ((drawFlags & 2) != 0) {
                py = y - this.subFrames[entry + 2];
            } else {
                py = y + this.subFrames[entry + 2];
            }

            if ((flags & 16) != 0) {
                this.draw(g, frame, px, py, drawFlags ^ flags & 15, offX, offY);
            } else {
                // A mirrored frame also shifts back by its own size, so that its far edge lands on
                // the reflected offset: offset 4 and width 10, mirrored at x = 100, covers 86 to
                // 96 instead of 104 to 114.
                if ((drawFlags & 1) != 0) {
                    px -= this.widths[frame] & 255;
                }

                if ((drawFlags & 2) != 0) {
                    py -= this.heights[frame] & 255;
                }

                // The entry's low flag bits are XORed with the inherited flags (& binds tighter
                // than ^), so a mirrored entry inside a mirrored group ends up unmirrored.
                this.draw(g, frame, px, py, drawFlags ^ flags & 15);
            }
        }

    }

    /**
     * Draws one member of an animation group: it looks up the member's entry, applies the entry's
     * offset and mirror bits, and passes the composite group the entry names on to the sub-frame
     * draw.
     */
    final void draw(Graphics g, int group, int member, int x, int y, int drawFlags, int offX, int offY) throws IOException {
        int entry;
        if ((this.flags & 262144) != 0) {
            // getAnimDelay and getGroupBounds locate entries with this same arithmetic.
            entry = (this.groupStart[group] + member) * 7;
        } else {
            entry = (this.groupStart[group] + member) * 5;
        }

        int baseFrame = this.groupEntries[entry] & 255;
        int frame;
        if ((this.flags & 262144) != 0) {
            frame = (this.groupEntries[entry + 6] & 192) << 2 | baseFrame;
        } else {
            frame = (this.groupEntries[entry + 4] & 192) << 2 | baseFrame;
        }

        if ((this.flags & 262144) != 0) {
            if ((drawFlags & 1) != 0) {
                // Wide entries store each offset as a little-endian 16-bit value with a signed
                // high byte, so bytes 0xF6 0xFF give 246 - 256 = -10.
                x -= (this.groupEntries[entry + 2] & 255) + (this.groupEntries[entry + 3] << 8);
            } else {
                x += (this.groupEntries[entry + 2] & 255) + (this.groupEntries[entry + 3] << 8);
            }

            if ((drawFlags & 2) != 0) {
                y -= (this.groupEntries[entry + 4] & 255) + (this.groupEntries[entry + 5] << 8);
            } else {
                y += (this.groupEntries[entry + 4] & 255) + (this.groupEntries[entry + 5] << 8);
            }
        } else {
            // Narrow entries put signed byte offsets into offX and offY, which are subtracted
            // below; unmirrored they therefore add to x and y as in the wide layout, and they are
            // also forwarded to nested groups.
            if ((drawFlags & 1) != 0) {
                offX += this.groupEntries[entry + 2];
            } else {
                offX -= this.groupEntries[entry + 2];
            }

            if ((drawFlags & 2) != 0) {
                offY += this.groupEntries[entry + 3];
            } else {
                offY -= this.groupEntries[entry + 3];
            }
        }

        if ((this.flags & 262144) != 0) {
            // The 7-argument draw is called here, so the entry's frame number indexes composite
            // groups, not single frames.
            this.draw(g, frame, x - offX, y - offY, drawFlags ^ this.groupEntries[entry + 6] & 15, offX, offY);
        } else {
            this.draw(g, frame, x - offX, y - offY, drawFlags ^ this.groupEntries[entry + 4] & 15, offX, offY);
        }

    }

    /**
     * Parses the blob section by section; each section is present only when its flag bit is set. p
     * must step over exactly the bytes of every section, or each later section is read from the
     * wrong place.
     */
    final void load(byte[] data, int offset) {
        try {
            System.gc();
            int p = offset;
            // the version, flags and frame count are read at fixed positions
            short version = (short)((data[0] & 255) + ((data[1] & 255) << 8));
            p += 2;
            // A wrong version only prints an error, and parsing continues.
            if (version != 991) {
                System.out.println("ERROR: Invalid BSprite version !");
            }

            this.flags = (data[2] & 255) + ((data[3] & 255) << 8) + ((data[4] & 255) << 16) + ((data[5] & 255) << 24);
            p += 4;
            // Frame records are 2 bytes (width, height), or 4 bytes with the origin first when
            // flag bit 2 is set.
            if ((this.flags & 1) != 0) {
                p += 2;
                this.frameTotal = (data[6] & 255) + ((data[7] & 255) << 8);
                int fc = this.frameTotal;
                if (fc > 0) {
                    if ((this.flags & 2) != 0) {
                        this.originX = new byte[fc];
                        this.originY = new byte[fc];
                    }

                    this.widths = new byte[fc];
                    this.heights = new byte[fc];

                    for (int i = 0; i < fc; ++i) {
                        if ((this.flags & 2) != 0) {
                            this.originX[i] = data[p++];
                            this.originY[i] = data[p++];
                        }

                        this.widths[i] = data[p++];
                        this.heights[i] = data[p++];
                    }
                }
            }

            // Sub-frame entries are 4 bytes (frame, x, y, flags), or 6 bytes when flag bit 1024
            // widens x and y to 16 bits.
            if ((this.flags & 256) != 0) {
                int count = (data[p++] & 255) + ((data[p++] & 255) << 8);
                if (count > 0) {
                    this.subFrames = new short[count << 2];

                    for (int k = 0; k < count; ++k) {
                        // The frame byte is stored sign-extended, which is why every reader masks
                        // it with 255.
                        this.subFrames[k * 4] = data[p++];
                        if ((this.flags & 1024) != 0) {
                            this.subFrames[k * 4 + 1] = (short)((data[p++] & 255) + ((data[p++] & 255) << 8));
                            this.subFrames[k * 4 + 2] = (short)((data[p++] & 255) + ((data[p++] & 255) << 8));
                        } else {
                            this.subFrames[k * 4 + 1] = data[p++];
                            this.subFrames[k * 4 + 2] = data[p++];
                        }

                        this.subFrames[k * 4 + 3] = data[p++];
                    }
                }

                // Rectangle table for getBoundsInRange: count records of 4 bytes, copied raw.
                count = (data[p++] & 255) + ((data[p++] & 255) << 8);
                if (count > 0) {
                    this.subFrameData = new byte[count << 2];
                    System.arraycopy(data, p, this.subFrameData, 0, this.subFrameData.length);
                    p += this.subFrameData.length;
                }

                // Group records are 5 bytes: entry count, one skipped byte, 16-bit start index and
                // a rectangle count. The rectangle counts are summed into subFrameOffsets, so
                // counts 2 and 3 give 0, 2, 5.
                count = (data[p++] & 255) + ((data[p++] & 255) << 8);
                if (count > 0) {
                    this.subFrameCounts = new byte[count];
                    this.subFrameStart = new short[count];
                    this.subFrameOffsets = new short[count + 1];
                    this.subFrameOffsets[0] = 0;
                    short total = 0;

                    for (int i = 0; i < count; ++i) {
                        this.subFrameCounts[i] = data[p++];
                        ++p;
                        this.subFrameStart[i] = (short)((data[p++] & 255) + ((data[p++] & 255) << 8));
                        total += data[p++];
                        this.subFrameOffsets[i + 1] = total;
                    }

                    // One 4-byte box per group follows the group records.
                    this.boundsData = new byte[count << 2];
                    System.arraycopy(data, p, this.boundsData, 0, this.boundsData.length);
                    p += this.boundsData.length;
                }
            }

            // Animation section: raw entries first, then 4-byte group records holding size, a
            // skipped byte and a 16-bit start.
            if ((this.flags & 65536) != 0) {
                int entryCount = (data[p++] & 255) + ((data[p++] & 255) << 8);
                if (entryCount > 0) {
                    if ((this.flags & 262144) != 0) {
                        this.groupEntries = new byte[entryCount * 7];
                    } else {
                        this.groupEntries = new byte[entryCount * 5];
                    }

                    System.arraycopy(data, p, this.groupEntries, 0, this.groupEntries.length);
                    p += this.groupEntries.length;
                }

                int groupCount = (data[p++] & 255) + ((data[p++] & 255) << 8);
                if (groupCount > 0) {
                    this.groupSizes = new byte[groupCount];
                    this.groupStart = new short[groupCount];

                    for (int i = 0; i < groupCount; ++i) {
                        this.groupSizes[i] = data[p++];
                        ++p;
                        this.groupStart[i] = (short)((data[p++] & 255) + ((data[p++] & 255) << 8));
                    }
                }

                // Each group starts out playing itself from member 0 with a zero tick counter.
                this.animState = new byte[groupCount][3];

                for (int i = 0; i < groupCount; ++i) {
                    this.resetAnimState(i);
                }
            }

            // Palette header: colour format, palette count and entries per palette, where a stored
            // 0 means 256 entries.
            if ((this.flags & 16777216) != 0) {
                short colorFormat = (short)((data[p++] & 255) + ((data[p++] & 255) << 8));
                this.paletteCount = data[p++] & 255;
                int paletteSize = data[p++] & 255;
                if (paletteSize == 0) {
                    paletteSize = 256;
                }

                this.palettes = new int[this.paletteCount][];

                for (int i = 0; i < this.paletteCount; ++i) {
                    this.palettes[i] = new int[paletteSize];
                    if (colorFormat == 17476) {
                        // ARGB 4444 expanded to 8888
                        for (int k = 0; k < paletteSize; ++k) {
                            // Each nibble is doubled into a byte, so 0xF8C4 becomes 0xFF88CC44;
                            // any entry whose alpha nibble is below 15 marks the sprite as having
                            // transparency.
                            int c = (data[p++] & 255) + ((data[p++] & 255) << 8);
                            if ((c & 0xf000) != 0xf000) {
                                this.hasTransparency = true;
                            }

                            this.palettes[i][k] = c & 15 | ((c & 0xf000) << 16 | (c & 0xf000) << 12
                                    | (c & 0xf00) << 12 | (c & 0xf00) << 8 | (c & 0xf0) << 8 | (c & 0xf0) << 4
                                    | (c & 15) << 4);
                        }

                        this.transparentColor = 15728880;
                    } else if (colorFormat == 21781) {
                        // ARGB 1555 expanded to 8888
                        for (int k = 0; k < paletteSize; ++k) {
                            int c = (data[p++] & 255) + ((data[p++] & 255) << 8);
                            int alpha = -16777216;
                            // The top bit is the only alpha: set gives opaque, clear gives fully
                            // transparent. Each channel moves to the top of its byte, so 0x801F
                            // becomes 0xFF0000F8.
                            if ((0x8000 & c) != 32768) {
                                this.hasTransparency = true;
                                alpha = 0;
                            }

                            this.palettes[i][k] = alpha | (c & 0x7c00) << 9 | (c & 0x3e0) << 6 | (c & 0x1f) << 3;
                        }

                        this.transparentColor = 16253176;
                    }
                }

                this.pixelFormat = (short)((data[p++] & 255) + ((data[p++] & 255) << 8));
                if (this.pixelFormat == 25840) {
                    // the index bits cover the palette size, the remaining bits hold the repeat count
                    int bits = paletteSize - 1;
                    this.indexMask = 1;
                    this.pixelShift = 0;

                    // For 16 entries, bits starts at 15 and empties in four shifts, giving
                    // indexMask 15 and pixelShift 4. For 256 entries they are 255 and 8, which
                    // leaves no bits for a run, so each byte is one pixel.
                    while (bits != 0) {
                        bits >>= 1;
                        this.indexMask <<= 1;
                        ++this.pixelShift;
                    }

                    --this.indexMask;
                }

                // Two passes over the same frame records: q only measures lengths to fill
                // dataOffsets and the total, then p copies each frame into one array. Lengths 10
                // and 4 give offsets 0 and 10 and a 14-byte array.
                if (this.frameTotal > 0) {
                    this.dataOffsets = new int[this.frameTotal];
                    int q = p;
                    int total = 0;

                    for (int j = 0; j < this.frameTotal; ++j) {
                        int len = (data[q++] & 255) + ((data[q++] & 255) << 8);
                        this.dataOffsets[j] = total;
                        q += len;
                        total += len;
                    }

                    this.pixelData = new byte[total];

                    for (int j = 0; j < this.frameTotal; ++j) {
                        int len = (data[p++] & 255) + ((data[p++] & 255) << 8);
                        System.arraycopy(data, p, this.pixelData, this.dataOffsets[j], len);
                        p += len;
                    }
                }
            }

            // Packed section: a 16-bit length and that many image bytes, then the palette count,
            // the width (0 means 256) and one record per palette. With width 16 a record is 52 +
            // 20 = 72 bytes.
            if ((this.flags & 536870912) != 0) {
                int len = (data[p++] & 255) + ((data[p++] & 255) << 8);
                this.pixelData = new byte[len];
                System.arraycopy(data, p, this.pixelData, 0, len);
                p += len;
                this.paletteCount = data[p++] & 255;
                this.packedWidth = data[p++] & 255;
                if (this.packedWidth == 0) {
                    this.packedWidth = 256;
                }

                int stride = this.packedWidth * 3 + 4 + this.packedWidth + 4;
                this.packedFrames = new byte[this.paletteCount * stride];
                System.arraycopy(data, p, this.packedFrames, 0, stride * this.paletteCount);
            }

            if (this.useRemap) {
                this.remap = GameData.frameRemaps;
                this.remapIndex = -1;
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the frame's box as left, top, right, bottom with the origin at 0, 0; no offset or
     * mirroring is applied.
     */
    final void getFrameBounds(short[] bounds, int frame) {
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = (short)(this.widths[frame] & 255);
        bounds[3] = (short)(this.heights[frame] & 255);
    }

    /**
     * Writes a box as left, top, right, bottom. With offset -1 it covers the whole composite
     * group; otherwise it is that group's rectangle number offset. x and y are subtracted from the
     * rectangle's position.
     */
    final void getBoundsInRange(short[] bounds, int frame, int offset, int flags, int x, int y) {
        if (offset != -1) {
            int index = this.subFrameOffsets[frame] + offset;
            // An offset at or past the group's rectangle count gives an all-zero box.
            if (this.subFrameOffsets[frame + 1] <= index) {
                bounds[3] = 0;
                bounds[2] = 0;
                bounds[1] = 0;
                bounds[0] = 0;
            } else {
                int entry = index << 2;
                byte offsetX = this.subFrameData[entry++];
                byte offsetY = this.subFrameData[entry++];
                int width = this.subFrameData[entry++] & 255;
                int height = this.subFrameData[entry] & 255;
                // Unmirrored, the box starts at the stored offset minus x; mirrored, it is
                // reflected about 0. With offsetX 4, width 10 and x 0, it spans 4 to 14 unmirrored
                // and -14 to -4 mirrored.
                int top = (flags & 2) != 0 ? offsetY + height + y : y - offsetY;
                bounds[0] = (short)(-((flags & 1) != 0 ? offsetX + width + x : x - offsetX));
                bounds[1] = (short)(-top);
                bounds[2] = (short)(bounds[0] + width);
                bounds[3] = (short)(bounds[1] + height);
            }
        } else if ((this.flags & 1024) != 0) {
            // union of the bounds of all sub-frames
            short minX = 0;
            // minX, minY, width and height all start at 0, so the union always contains 0, 0: one
            // sub-frame at (-5, 2) of size 10 by 4 gives -5..5 across and 0..6 down.
            short minY = 0;
            int width = 0;
            int height = 0;
            int n = this.subFrameCounts[frame] & 255;

            for (int j = 0; j < n; ++j) {
                int entry = this.subFrameStart[frame] + j << 2;
                int entryFlags = this.subFrames[entry + 3] & 255;
                int subFrame = (entryFlags & 192) << 2 | this.subFrames[entry] & 255;
                if ((entryFlags & 16) != 0) {
                    // A nested group is measured recursively into the same bounds array,
                    // unmirrored and unshifted, then merged below like a plain frame.
                    this.getBoundsInRange(bounds, subFrame, -1, 0, 0, 0);
                } else {
                    bounds[0] = this.subFrames[entry + 1];
                    bounds[1] = this.subFrames[entry + 2];
                    bounds[2] = (short)(bounds[0] + (this.widths[subFrame] & 255));
                    bounds[3] = (short)(bounds[1] + (this.heights[subFrame] & 255));
                }

                if (bounds[0] < minX) {
                    width = minX + width - bounds[0];
                    minX = bounds[0];
                }

                if (bounds[1] < minY) {
                    height = minY + height - bounds[1];
                    minY = bounds[1];
                }

                if (bounds[2] > minX + width) {
                    width = bounds[2] - minX;
                }

                if (bounds[3] > minY + height) {
                    height = bounds[3] - minY;
                }
            }

            int top = (flags & 2) != 0 ? minY + height + y : y - minY;
            bounds[0] = (short)(-((flags & 1) != 0 ? minX + width + x : x - minX));
            bounds[1] = (short)(-top);
            bounds[2] = (short)(bounds[0] + width);
            bounds[3] = (short)(bounds[1] + height);
        } else {
            // When flag bit 1024 is clear, the precomputed box from boundsData is used, shifted by
            // x and y.
            int entry = frame * 4;
            bounds[0] = (short)(this.boundsData[entry++] - x);
            bounds[1] = (short)(this.boundsData[entry++] - y);
            bounds[2] = (short)(bounds[0] + (this.boundsData[entry++] & 255));
            bounds[3] = (short)(bounds[1] + (this.boundsData[entry] & 255));
        }

    }

    /**
     * Computes the box of one animation group member the way the member draw places it: same entry
     * layout, same frame extension, and offsets that are positive when mirrored because
     * getBoundsInRange subtracts x and y.
     */
    final void getGroupBounds(short[] bounds, int group, int member, int offset, int drawFlags, int x, int y) {
        int entry;
        if ((this.flags & 262144) != 0) {
            entry = (this.groupStart[group] + member) * 7;
        } else {
            entry = (this.groupStart[group] + member) * 5;
        }

        int baseFrame = this.groupEntries[entry] & 255;
        int frame;
        if ((this.flags & 262144) != 0) {
            frame = (this.groupEntries[entry + 6] & 192) << 2 | baseFrame;
        } else {
            frame = (this.groupEntries[entry + 4] & 192) << 2 | baseFrame;
        }

        int offsetX;
        int offsetY;
        if ((this.flags & 262144) != 0) {
            if ((drawFlags & 1) != 0) {
                offsetX = (this.groupEntries[entry + 2] & 255) + (this.groupEntries[entry + 3] << 8);
            } else {
                offsetX = -((this.groupEntries[entry + 2] & 255) + (this.groupEntries[entry + 3] << 8));
            }

            if ((drawFlags & 2) != 0) {
                offsetY = (this.groupEntries[entry + 4] & 255) + (this.groupEntries[entry + 5] << 8);
            } else {
                offsetY = -((this.groupEntries[entry + 4] & 255) + (this.groupEntries[entry + 5] << 8));
            }
        } else {
            if ((drawFlags & 1) != 0) {
                offsetX = this.groupEntries[entry + 2];
            } else {
                offsetX = -this.groupEntries[entry + 2];
            }

            if ((drawFlags & 2) != 0) {
                offsetY = this.groupEntries[entry + 3];
            } else {
                offsetY = -this.groupEntries[entry + 3];
            }
        }

        if ((this.flags & 262144) != 0) {
            // offset selects one rectangle, or -1 for the whole group, and the entry's mirror bits
            // are XORed in as in draw.
            this.getBoundsInRange(bounds, frame, offset, drawFlags ^ this.groupEntries[entry + 6] & 15, offsetX, offsetY);
        } else {
            this.getBoundsInRange(bounds, frame, offset, drawFlags ^ this.groupEntries[entry + 4] & 15, offsetX, offsetY);
        }

    }

    /**
     * Draws the current member of a group's animation, then counts one tick. After delay ticks it
     * moves to the next member; past the last member it wraps to 0 when loop is set or stays on
     * the last member otherwise, and returns true in both cases. Every other call returns false.
     */
    final boolean advanceAnimation(Graphics g, int group, int x, int y, int extraX, int extraY, int extraFlags, boolean loop) throws IOException {
        // The member is drawn before the step, so the frame shown is the one that was current on
        // entry.
        this.draw(g, group, this.animState[group][1], x, y, 0, 0, 0);
        byte[] state = this.animState[group];
        boolean finished;
        // The tick counter is read as 0..255, like the delay it counts up to.
        if (state[0] >= 0) {
            int delay = this.getAnimDelay(state[0], state[1]);
            // A delay of 0 holds the current member forever, and the call always returns false.
            if (delay != 0) {
                ++state[2];
                // With delay 3 the counter reaches 1, 2 and 3, and on the third call it resets and
                // the member advances.
                if (delay <= (state[2] & 255)) {
                    state[2] = 0;
                    ++state[1];
                    if (state[1] >= this.getGroupSize(state[0])) {
                        if (loop) {
                            state[1] = 0;
                        } else {
                            // Without looping the member steps back to the last one, so each later
                            // full delay returns true again.
                            --state[1];
                        }

                        return true;
                    }
                }
            }

            finished = false;
        } else {
            finished = false;
        }

        return finished;
    }

    /**
     * Turns on the shared cache for this sprite under a two-part key, truncated to shorts. Sprites
     * with equal keyA and keyB share cache entries for the same frame and palette, so sprites with
     * different pixels need different keys.
     */
    final void setCacheKey(int keyA, int keyB, int extra) {
        this.cacheKeyA = (short)keyA;
        this.cacheKeyB = (short)keyB;
        this.cacheSlot = 3;
    }

    /**
     * Decodes frames from..to (a to of -1 means every frame) in the given palette and stores
     * them as Images. These go into tintedImages when inverted or shadowed is set, and into
     * frameImages otherwise. In packed mode it instead rebuilds the single packed image with that
     * palette. With rebuild set, frames that already exist in tintedImages are skipped.
     */
    final void buildFrameImages(int palette, int from, int to, int extra, boolean rebuild) throws IOException {
        if (to == -1) {
            to = this.frameTotal - 1;
        }

        // frameImages has one row per palette, and each row is created when it is first built.
        if (this.frameImages == null) {
            this.frameImages = new Image[this.paletteCount][];
        }

        if (this.inverted && this.tintedImages == null || this.shadowed && this.tintedImages == null) {
            this.tintedImages = new Image[2][];
        }

        if ((this.flags & 16777216) != 0) {
            if (this.frameImages[palette] == null) {
                this.frameImages[palette] = new Image[this.frameTotal];
            }

            // tintedImages rows are indexed by palette, which buildImages passes as mode 0 or 1.
            if (this.inverted && this.tintedImages[palette] == null || this.shadowed && this.tintedImages[palette] == null) {
                this.tintedImages[palette] = new Image[this.frameTotal];
            }

            int savedPalette = this.paletteIndex;
            // decodePixels reads the palette from this.paletteIndex, so the field is switched
            // temporarily and restored after the loop.
            this.paletteIndex = palette;
            System.gc();

            for (; from <= to; ++from) {
                // When rebuild is set, tintedImages and the palette's row must already exist,
                // because the skip test reads them.
                if (!rebuild || this.tintedImages[palette][from] == null) {
                    int w = this.widths[from] & 255;
                    int h = this.heights[from] & 255;
                    if (w > 0 && h > 0) {
                        int[] decoded = this.decodePixels(from, 0);
                        if (decoded != null) {
                            int count = w * h;
                            boolean hasAlpha = false;

                            // Only the first w*h entries are scanned because the scratch buffer is
                            // longer. Any pixel whose alpha byte is not 255 makes the Image keep
                            // alpha.
                            for (int i = 0; i < count; ++i) {
                                if ((decoded[i] & -16777216) != -16777216) {
                                    hasAlpha = true;
                                    break;
                                }
                            }

                            if (!this.inverted && !this.shadowed) {
                                this.frameImages[palette][from] = Image.createRGBImage(decoded, w, h, hasAlpha);
                            } else {
                                this.tintedImages[palette][from] = Image.createRGBImage(decoded, w, h, hasAlpha);
                            }
                        }
                    }
                }
            }

            System.gc();
            this.paletteIndex = savedPalette;
        }

        if ((this.flags & 536870912) != 0) {
            if (this.frameImages[palette] == null) {
                this.frameImages[palette] = new Image[1];
            }

            // patch the selected palette into the encoded image before decoding it
            int paletteWidth = this.packedWidth * 3 + 4;
            int alphaWidth = this.packedWidth + 4;
            // The record for palette p starts at p*(paletteWidth+alphaWidth). Its two parts
            // overwrite pixelData from byte 41 and from byte paletteWidth+49; with packedWidth 16
            // that is 52 bytes at 41 and 20 bytes at 101. pixelData keeps whichever palette was
            // built last.
            System.arraycopy(this.packedFrames, (paletteWidth + alphaWidth) * palette, this.pixelData, 41, paletteWidth);
            System.arraycopy(this.packedFrames, (paletteWidth + alphaWidth) * palette + paletteWidth, this.pixelData, paletteWidth + 41 + 8, alphaWidth);
            this.frameImages[palette][0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
        }

        System.gc();
    }

    /**
     * Selects the remap row that draw uses; a negative index turns remapping off.
     */
    final void setRemapIndex(int index) {
        this.remapIndex = index;
    }

    /**
     * Member count of an animation group, read as 0..255.
     */
    final int getGroupSize(int group) {
        return this.groupSizes[group] & 255;
    }

    /**
     * Byte 1 of the member's entry: the number of advanceAnimation calls the member is shown for,
     * read as 0..255.
     */
    final int getAnimDelay(int group, int member) {
        return (this.flags & 262144) != 0 ? this.groupEntries[(this.groupStart[group] + member) * 7 + 1] & 255 : this.groupEntries[(this.groupStart[group] + member) * 5 + 1] & 255;
    }

    /**
     * Rewinds one group to member 0 with a zero tick counter and makes it play itself. It does
     * nothing until load has built animState.
     */
    public final void resetAnimState(int index) {
        if (this.animState != null && this.animState[index] != null) {
            this.animState[index][0] = (byte)index;
            this.animState[index][1] = 0;
            this.animState[index][2] = 0;
        }

    }
}
