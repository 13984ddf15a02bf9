/*
 * Renders zero-terminated byte strings with a bitmap font held in a SpriteSheet, mapping each byte
 * to a glyph frame and moving the pen by that frame's width. configure must run first, because it
 * sets the sheet, sizes and alignment that every draw and measure call reads. drawWrapped splits
 * text into lines in a caller-supplied buffer and draws only lines inside the shared static
 * clipTop/clipBottom band. The public fields report results of the last call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    /**
     * Accented and punctuation codes above 127; a code's position in this table is added to 64 to
     * give its frame.
     */
    public static final int[] specialChars = new int[]{192, 193, 194, 196, 200, 201, 204, 205, 209, 211, 214, 217, 218, 219, 220, 161, 176, 186, 191};
    /**
     * Static vertical band shared by every renderer; drawWrapped skips lines outside it.
     */
    public static int clipTop;
    public static int clipBottom;
    private int fixedWidth;
    private int alignment;
    private SpriteSheet font;
    private boolean proportional;
    public int maxLineWidth;
    public int lineCount;
    public int lineHeight;
    /**
     * Running pen advance after drawString, or the measured width after drawStringCentered and
     * drawWrapped.
     */
    public int lastWidth;

    // Maps a character code to its glyph frame; control characters and '|' map to the blank glyph.
    private static int glyphIndex(byte b) {
        // Example: 'A' (65) maps to frame 33, and 193 maps to frame 65.
        int c = b & 255;
        if (c < 32 || c == 124) {
            return 0;
        } else if (c < 96) {
            return c - 32;
        } else {
            int i = 0;

            while (i < specialChars.length && c != specialChars[i]) {
                ++i;
            }

            if (i < 0) {
                return 64;
            } else {
                return 64 + i;
            }
        }
    }

    /**
     * The sheet stores six values per frame; the fourth is read as the glyph's advance width.
     */
    public final int glyphWidth(byte b) {
        return this.font.get(glyphIndex(b) * 6 + 3);
    }

    /**
     * The string must contain a 0 terminator, or indexing runs past the array.
     */
    public final int measureWidth(byte[] str) {
        int w = 0;

        for (int i = 0; str[i] != 0; ++i) { // 0 = \0
            int gw = this.font.get(glyphIndex(str[i]) * 6 + 3); // glyphIndex * 6 + 3
            // Zero-width glyphs such as the blank frame advance half a cell, so with fixedWidth 8
            // a space counts as 4.
            if (this.proportional && gw == 0) {
                gw = this.fixedWidth / 2;
            }
            w += gw + 0;
        }

        return w;
    }

    public final int drawGlyph(Graphics g, int x, int y, byte ch) {
        int index = glyphIndex(ch);
        this.font.draw(g, x, y, index, this.alignment);
        if (this.proportional) {
            int w = this.font.get(index * 6 + 3);
            if (w == 0) {
                w = this.fixedWidth / 2;
            }

            return w + 0;
        } else {
            return this.fixedWidth;
        }
    }

    public final int drawString(Graphics g, int x, int y, byte[] str) {
        this.lastWidth = 0;
        int i = 0;
        switch (this.alignment) {
            // Alignments 3 and 6 draw nothing and return 0.
            case 3:
            case 6:
                return 0;
            case 5:
                // Glyphs are stacked downward, advancing y by each glyph's width.
                while (str[i] != 0) {
                    if (str[i] != 124) {
                        y += this.drawGlyph(g, x, y, str[i]);
                    }
                    ++i;
                }

                return x - this.lineHeight;
            default:
                while (str[i] != 0) {
                    int w = 0;
                    // '|' is skipped and adds no advance.
                    if (str[i] != 124) {
                        w = this.drawGlyph(g, x + this.lastWidth, y, str[i]);
                    }

                    ++i;
                    this.lastWidth += w;
                }

                return y + this.lineHeight;
        }
    }

    public final int drawStringCentered(Graphics g, int x, int y, byte[] str) {
        this.lastWidth = this.measureWidth(str);
        // The shift applies to (x - width), so x acts as an available width from zero: x=176 and
        // width 40 start the text at 68.
        this.drawString(g, x - this.lastWidth >> 1, y, str);
        return y + this.lineHeight;
    }

    public final int drawWrapped(Graphics g, int x, int y, byte[] str, byte[] buf, int width, boolean alignLeft) {
        int strLen = 0;
        this.lineCount = 0;
        this.maxLineWidth = 0;
        // Wrapping counts cells of fixedWidth, so buf must hold at least maxChars+1 bytes.
        int maxChars = width / this.fixedWidth;

        for (int i = 0; str[i++] != 0; ++strLen) {
        }

        if (strLen > maxChars) {
            int topY = y;

            for (int i = 0; i < strLen; this.lineCount++) {
                // With no space in the window, the line breaks hard after maxChars characters.
                int breakpoint = i + maxChars;

                int j;
                for (j = i; j < i + maxChars; ++j) {
                    // Positions past the end count as spaces, so the last line ends at the string
                    // end.
                    byte ch = j < strLen ? str[j] : 32;
                    if (ch == 32) {
                        breakpoint = j;
                    }
                }

                for (j = 0; i < breakpoint; ++i) {
                    if (i < strLen) {
                        buf[j] = str[i];
                        ++j;
                    }
                }

                buf[j] = 0;
                // One space at the break is consumed. Example: maxChars 5 and "AB CDEFG" give
                // "AB", then "CDEFG".
                if (breakpoint < strLen && str[breakpoint] == 32) {
                    ++breakpoint;
                }

                i = breakpoint;
                // Lines are spaced one pixel more than lineHeight.
                topY = y + (this.lineHeight + 1) * this.lineCount;
                // maxLineWidth only counts lines that were drawn.
                if (topY >= clipTop && topY + this.lineHeight < clipBottom) {
                    if (!alignLeft) {
                        this.drawStringCentered(g, x, topY, buf);
                    } else {
                        this.drawString(g, x, topY, buf);
                    }

                    this.lastWidth = this.measureWidth(buf);
                    if (this.lastWidth > this.maxLineWidth) {
                        this.maxLineWidth = this.lastWidth;
                    }
                }
            }

            y = topY;
        } else if (y >= clipTop && y + this.lineHeight < clipBottom) {
            if (alignLeft) {
                this.drawString(g, x, y, str);
            } else {
                this.drawStringCentered(g, x, y, str);
            }

            this.lastWidth = this.measureWidth(str);
            this.maxLineWidth = this.lastWidth;
            this.lineCount = 1;
        }

        return y + this.lineHeight;
    }

    public final void configure(SpriteSheet sheet, int charWidth, int charHeight, int config) {
        this.font = sheet;
        this.proportional = true;
        this.alignment = config & 15;
        this.fixedWidth = charWidth;
        this.lineHeight = charHeight;
        this.lastWidth = 0;
    }
}
