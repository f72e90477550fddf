/*
 * Checks BitmapFont against the shipped font resources on the headless emulator. Each font's
 * height must match its size directory, and its 256 character widths must add up to its PNG
 * strip's width. Drawing must stay inside the caller's clip. A missing font must measure zero yet
 * still put ink on the image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BitmapFontTest {
  @Before
  public void start() throws Exception {
    // Called before each test so the emulator is running before any Image is created.
    Phone.reader();
  }

  @Test
  public void shippedFontsCoverTheirStrip() throws Exception {
    for (int size : new int[] {14, 16, 18}) {
      for (String face : new String[] {"arial", "grkv"}) {
        String name = "/fonts/" + size + "/" + face;
        BitmapFont font = new BitmapFont(name);
        assertEquals(name, size, font.getHeight());
        int sum = 0;
        for (char ch = 0; ch < 256; ch++) {
          assertTrue(name + " " + (int) ch, font.charWidth(ch) >= 0);
          sum += font.charWidth(ch);
        }
        // The widths of characters 0 to 255 tile the strip, so their sum must equal the image
        // width; a glyph one pixel too wide or narrow fails here.
        assertEquals(name, Image.createImage(name + ".png").getWidth(), sum);
        assertTrue(name, font.charWidth('\u00e0') > 0 && font.charWidth('a') > 0);
      }
    }
  }

  @Test
  public void drawingKeepsInsideTheCallersClip() {
    Image image = Image.createImage(120, 20);
    Graphics g = image.getGraphics();
    g.setClip(0, 0, 30, 20);
    // Eight wide glyphs at size 18 run well past x = 30, so the clip is what must stop them.
    new BitmapFont("/fonts/18/arial").drawString(g, 0, 0, "mmmmmmmm");
    assertTrue(Phone.inked(Image.createImage(image, 0, 0, 30, 20, 0)) > 20);
    assertEquals(0, Phone.inked(Image.createImage(image, 30, 0, 90, 20, 0)));
  }

  @Test
  public void missingFontDrawsANoticeAndMeasuresNothing() {
    BitmapFont font = new BitmapFont("/fonts/none");
    assertEquals(0, font.charWidth('a'));
    assertEquals(0, font.getHeight());
    Image image = Image.createImage(120, 20);
    font.drawString(image.getGraphics(), 10, 0, "a");
    // Dark pixels appear even though the font could not be loaded.
    assertTrue(Phone.inked(image) > 20);
  }
}
