/*
 * Loads a proportional bitmap font from two resources: a .prp table of little-endian 16-bit glyph
 * offsets and a .png strip holding every glyph side by side. The constructor loads at once,
 * deriving each glyph's width from the gap to the next offset and the last one from the image
 * width. drawString and charWidth index both tables directly by char code and work only after
 * loading has succeeded.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private int[] offsets; /* horizontal offsets for every character in image */
    private byte[] widths; /* widths for every character in image */
    private String name; /* font name (used for loading resources) */
    private boolean loaded;
    private int height; /* font height */
    private int charCount; /* characters count */
    private Image image; /* alphabet image */

    public BitmapFont(String name) {
        this.name = name;
        load();
    }

    private static int readUnsignedShort(InputStream stream)
            throws IOException {
        int lsb = stream.read(); /* Least Significant Byte */
        int msb = stream.read(); /* Most Significant Byte */
        // Returns -1 if either byte hits end of stream; for example, bytes 0x34 then 0x12 give
        // 0x1234 = 4660.
        return (lsb < 0 || msb < 0) ? -1 : ((msb << 8) + lsb);
    }

    private void load() {
        if (loaded) {
            reset();
        }
        try {
            InputStream prpStream = getClass().getResourceAsStream(name + ".prp");
            // The first value is the glyph count and the offsets follow. A null stream, a -1 count
            // or a zero count all throw inside this try and reach the catch below.
            charCount = readUnsignedShort(prpStream);
            offsets = new int[charCount];
            widths = new byte[charCount];

            offsets[0] = readUnsignedShort(prpStream);
            for (int i = 1; i < charCount; i++) {
                offsets[i] = readUnsignedShort(prpStream);
                // Width is the gap between neighbouring offsets; offsets 0, 5, 12 give widths 5
                // and 7. The byte cast limits widths to 127.
                widths[i - 1] = (byte) (offsets[i] - offsets[i - 1]);
            }
            prpStream.close();
            image = Image.createImage(name + ".png");
            height = image.getHeight();
            // The last glyph runs to the image's right edge; an image 20 wide with a last offset
            // of 12 gives 8.
            widths[charCount - 1] = (byte) (image.getWidth() - offsets[charCount - 1]);
            loaded = true;
        } catch (Exception exception) {
            System.out.println("createImage throws exception " + exception);
            exception.printStackTrace();
            reset();
        }
    }

    public final void drawString(Graphics g, int x, int y, String string) {
        if (!loaded) {
            g.drawString("Font isn't loaded!", 0, 0, 0);
            System.out.println("Can't draw string: Font isn't loaded");
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int dx = x;
        char ch;
        for (int i = 0; i < string.length(); i++) {
            ch = string.charAt(i);
            // Characters outside the table are skipped without advancing the pen.
            if (ch < 0 || ch >= charCount) {
                continue;
            }
            byte width = widths[ch];
            // Newline, 30 and 31 take up no space, while \0 and \r advance by their table width
            // without being drawn.
            if (ch == '\n' || ch == 31 || ch == 30) {
                width = 0;
            }
            if (ch == '\0' || ch == '\n' || ch == '\r' || ch == 31 || ch == 30) {
                dx += width;
                continue;
            }
            int offset = offsets[ch];
            // Clip to one glyph cell inside the caller's clip and shift the whole strip so this
            // glyph's offset lands at dx.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(dx, y, width, height);
            // The whole strip is drawn shifted left by the glyph offset, so the clip shows only
            // this glyph; offset 12 at dx 40 places the image at x 28.
            g.drawImage(image, dx - offset, y, Graphics.LEFT | Graphics.TOP);
            dx += width;
        }
        // Restore the caller's clip, which the per-glyph clipping narrowed.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int charWidth(char ch) {
        if (!loaded) {
            System.out.println("Can't get char width: Font isn't loaded");
            return 0;
        }
        if (ch == '\n' || ch == 31 || ch == 30) {
            return 0;
        }
        // Applies the same zero-width and range rules that drawString uses.
        return ch >= 0 && ch < charCount ? widths[ch] : 0;
    }

    public final int getHeight() {
        // Equals the image height, and stays 0 if loading failed.
        return height;
    }

    private void reset() {
        if (!loaded) {
            return;
        }
        name = "";
        image = null;
        offsets = null;
        widths = null;
        height = 0;
    }
}
