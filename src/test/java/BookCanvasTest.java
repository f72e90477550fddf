/*
 * Drives BookCanvas inside the shared running reader. Setup opens the first chapter of the first
 * book in the first list through Phone.choose, as a user would. Tests paint into an off-screen
 * image and read the canvas's private linesPerPage and lineOffsets by reflection. Key presses are
 * then checked by comparing reader.readPosition with those line starts, or with positions found by
 * counting newlines back in a generated chapter. Settings that a test changes are put back,
 * because later tests share the reader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BookCanvasTest {
  private BookReader reader;
  private BookCanvas canvas;
  private Image screen;
  private int linesPerPage;

  /** Opens Mt 1 from the lists, as a user does. */
  @Before
  public void open() throws Exception {
    reader = Phone.reader();
    Phone.home();
    Phone.choose(0);
    Phone.choose(0);
    canvas = (BookCanvas) Phone.choose(0);
    // Sized like the canvas so paint lays out a full page.
    screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
  }

  /** Paints the page and gives the start of each of its lines and of the next page. */
  private int[] paint() throws Exception {
    canvas.paint(screen.getGraphics());
    linesPerPage = (Integer) Phone.get(canvas, "linesPerPage");
    // The clone keeps these starts fixed even if the canvas refills its array on the next paint.
    return ((int[]) Phone.get(canvas, "lineOffsets")).clone();
  }

  private void press(int gameAction) {
    // handleKeyAction takes a key code, so the game action is mapped through getKeyCode first.
    canvas.handleKeyAction(canvas.getKeyCode(gameAction));
  }

  /** Where counting n '\n' back from position from ends, 0 when there are fewer. */
  private static int back(byte[] text, int from, int n) {
    for (int p = from - 1; p >= 0; p--) {
      // --n counts only newlines, so this returns the index of the nth newline before from; for
      // "\na\nb" with from 4 and n 1 it returns 2, and with n 2 it returns 0.
      if (text[p] == '\n' && --n == 0) return p;
    }
    return 0;
  }

  @Test
  public void pageDrawsTextAndFitsMoreWithoutTranslation() throws Exception {
    paint();
    assertTrue(Phone.inked(screen) > 200);
    Phone.openChapter(300);
    // The entry at linesPerPage is where the next page starts, so a larger value means more text
    // fitted on the page.
    int withTranslation = paint()[linesPerPage];
    reader.translationGroup.setSelectedIndex(0, false);
    int greekAlone = paint()[linesPerPage];
    // Restored before the asserts so a failure cannot leave translation off for later tests.
    reader.translationGroup.setSelectedIndex(0, true);
    assertTrue(withTranslation > 0);
    assertTrue(greekAlone > withTranslation);
  }

  @Test
  public void keysMoveByPageLineAndNewline() throws Exception {
    paint();
    press(Canvas.DOWN);
    // Expects the first opened chapter to leave readPosition at 0 on DOWN, as the message says.
    assertEquals("end of text", 0, reader.readPosition);

    byte[] text = Phone.openChapter(300);
    int[] lines = paint();
    press(Canvas.DOWN);
    // DOWN moves by a page, RIGHT by one line, key 3 by three lines; LEFT and UP move back by one
    // and by linesPerPage newlines.
    assertEquals(lines[linesPerPage], reader.readPosition);
    lines = paint();
    press(Canvas.RIGHT);
    assertEquals(lines[1], reader.readPosition);
    lines = paint();
    // Sent as a raw key code, not as a game action.
    canvas.handleKeyAction(Canvas.KEY_NUM3);
    assertEquals(lines[3], reader.readPosition);
    int from = reader.readPosition;
    press(Canvas.LEFT);
    assertEquals(back(text, from, 1), reader.readPosition);
    from = reader.readPosition;
    press(Canvas.UP);
    assertEquals(back(text, from, linesPerPage), reader.readPosition);
    assertTrue(reader.readPosition > 0);
  }

  @Test
  public void menuKeysShowTheChapterList() throws Exception {
    for (int key : new int[] {Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM0, -6, -7}) {
      // The canvas is shown again before each key so one key's result cannot carry into the next.
      Display.getDisplay(reader).setCurrent(canvas);
      assertSame(canvas, Phone.current());
      canvas.handleKeyAction(key);
      assertSame("key " + key, Phone.get(reader, "chapterList"), Phone.current());
    }
  }

  @Test
  public void heldKeyRepeats() throws Exception {
    Phone.openChapter(300);
    paint();
    canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
    // Only keyPressed is called, then a wait, so any movement comes from the canvas acting on the
    // held key.
    Thread.sleep(1500);
    assertTrue(reader.readPosition > 0);
    canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
  }

  @Test
  public void pronunciationFollowsTheChosenStyle() throws Exception {
    assertEquals("", say(0, "\nlogos "));
    assertEquals("[эмэра]", say(1, "\nhmera"));
    assertEquals("[имэра]", say(2, "\nhmera"));
    assertEquals("[кай]", say(1, "\nkai"));
    assertEquals("[кэ]", say(2, "\nkai"));
    assertEquals("[логос]", say(1, "\nlogos "));
    // Style 0 yields empty output, and so does a numeral.
    assertEquals("", say(1, "\n1 "));
  }

  private String say(int style, String word) throws Exception {
    reader.pronunciationGroup.setSelectedIndex(style, true);
    // mapEncoding is private, so it is reached by reflection; the input starts with a newline, as
    // words in chapter text do.
    StringBuffer sound = (StringBuffer) Phone.call(canvas, "mapEncoding", new StringBuffer(word));
    reader.pronunciationGroup.setSelectedIndex(0, true);
    byte[] bytes = new byte[sound.length()];
    // Each char is taken as one byte and decoded as windows-1251, so the result compares as
    // Cyrillic text.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) sound.charAt(i);
    return new String(bytes, "windows-1251");
  }
}
