/*
 * Tests BookReader's screens and storage on the shared emulator instance: the top list and the
 * lists below it, and that every chapter offered opens text starting with "\nk". It also covers
 * the help and settings screens, the settings and bookmark record stores, and charAt on a
 * generated chapter long enough to need seeks. Each test begins at the top list through
 * Phone.home, so screens left by earlier tests do not carry over. Generated chapters are written
 * as Long1.htm and opened by setting the static resourcePath.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class BookReaderTest {
  private BookReader reader;

  @Before
  public void start() throws Exception {
    reader = Phone.reader();
    Phone.home();
  }

  @Test
  public void startShowsTheTestaments() throws Exception {
    List list = (List) Phone.current();
    assertEquals("Разделы Библии", list.getTitle());
    assertEquals(2, list.size());
    assertEquals("Новый Завет", list.getString(0));
    assertEquals("Ветхий Завет", list.getString(1));
  }

  @Test
  public void listsLeadToAChapterAndBack() throws Exception {
    // choose(1) gives the second top row's list; choose(0) is then made on that list.
    assertEquals(20, ((List) Phone.choose(1)).size());
    assertEquals(50, ((List) Phone.choose(0)).size());
    Phone.home();
    List books = (List) Phone.choose(0);
    assertEquals(27, books.size());
    List chapters = (List) Phone.choose(0);
    assertEquals("От Матфея", chapters.getTitle());
    assertEquals(28, chapters.size());
    assertTrue(Phone.choose(2) instanceof BookCanvas);
    // Row 2 of the chapter list opens chapter 3, seen in the static resourcePath.
    assertEquals("/NT/Mt3.htm", Phone.get(BookReader.class, "resourcePath"));
    reader.showChapterList();
    // Back from the chapter list must give the very same books List object, then the top list.
    assertSame(books, Phone.press("backCommand"));
    assertEquals("Разделы Библии", Phone.press("backCommand").getTitle());
  }

  @Test
  public void everyChapterOfferedHasItsText() throws Exception {
    for (int testament = 0; testament < 2; testament++) {
      Phone.home();
      List books = (List) Phone.choose(testament);
      for (int book = 0; book < books.size(); book++) {
        Phone.home();
        Phone.choose(testament);
        List chapters = (List) Phone.choose(book);
        for (int chapter = 0; chapter < chapters.size(); chapter++) {
          // Needed before each choose, since choosing a chapter leaves the canvas on screen.
          reader.showChapterList();
          Phone.choose(chapter);
          String text = new String(new char[] {reader.charAt(0), reader.charAt(1)});
          // The path in the message names the chapter that failed.
          assertEquals(Phone.get(BookReader.class, "resourcePath").toString(), "\nk", text);
        }
      }
    }
  }

  @Test
  public void helpOpensAndReturns() throws Exception {
    Displayable help = Phone.press("helpCommand");
    assertEquals("Помощь", help.getTitle());
    assertEquals("Разделы Библии", Phone.press("backCommand").getTitle());
  }

  @Test
  public void settingsAreSavedAndReadAtTheNextStart() throws Exception {
    Displayable help = Phone.press("helpCommand");
    // Settings are reached from help, and back at 267 must return to that help screen.
    assertEquals("Настройки:", Phone.press("settingsCommand").getTitle());
    ((ChoiceGroup) Phone.get(reader, "fontSizeGroup")).setSelectedIndex(2, true);
    reader.translationGroup.setSelectedIndex(0, false);
    reader.stressGroup.setSelectedIndex(0, true);
    reader.pronunciationGroup.setSelectedIndex(2, true);
    assertSame(help, Phone.press("backCommand"));
    // Opened with create set to false, so the store must already have been written, and with just
    // one record.
    RecordStore store = RecordStore.openRecordStore("FontSize.bin", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();

    BookReader[] again = new BookReader[1];
    // A fresh BookReader must pick up the saved settings when it is constructed.
    Thread start = new Thread(() -> again[0] = new BookReader());
    start.start();
    start.join();
    assertEquals(2, ((ChoiceGroup) Phone.get(again[0], "fontSizeGroup")).getSelectedIndex());
    assertFalse(again[0].translationGroup.isSelected(0));
    assertTrue(again[0].stressGroup.isSelected(0));
    assertEquals(2, again[0].pronunciationGroup.getSelectedIndex());
    ((ChoiceGroup) Phone.get(reader, "fontSizeGroup")).setSelectedIndex(0, true);
    reader.translationGroup.setSelectedIndex(0, true);
    reader.pronunciationGroup.setSelectedIndex(0, true);
  }

  @Test
  public void longChapterReadsTheRightBytesAfterSeeks() throws Exception {
    // 3000 words give more than 40960 bytes; the starts below jump forward and back across that
    // length.
    byte[] data = Phone.openChapter(3000);
    assertTrue(data.length > 40960);
    int[] from = {0, 44000, 25000, 26000, 2000, 41000, data.length - 100};
    for (int start : from) {
      // From 0 it reads 30000 bytes in order; from each other start, 100 bytes.
      for (int p = start; p < start + (start == 0 ? 30000 : 100); p++) {
        // & 0xFF turns the signed Java byte into the unsigned value charAt is expected to give, as
        // for windows-1251 bytes above 127.
        assertEquals("byte " + p, data[p] & 0xFF, reader.charAt(p));
      }
    }
  }

  @Test
  public void pageMoveSavesTheBookmark() throws Exception {
    Phone.openChapter(100);
    BookCanvas canvas = new BookCanvas(reader, 0);
    // Painted before the key press, as in the canvas tests, since DOWN moves by the painted page.
    canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    canvas.handleKeyAction(canvas.getKeyCode(Canvas.DOWN));
    assertTrue(reader.readPosition > 0);
    RecordStore store = RecordStore.openRecordStore("Bookmark.bin", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    int p = reader.readPosition;
    // The record's first four bytes hold readPosition high byte first; for p = 300 they are 0, 0,
    // 1, 44.
    assertArrayEquals(new byte[] {(byte) (p >> 24), (byte) (p >> 16), (byte) (p >> 8), (byte) p},
        java.util.Arrays.copyOf(record, 4));
  }
}
