import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BookReader once in MicroEmulator's Headless mode and drives it as a user's choices do.
 */
final class Phone {
  private static BookReader reader;

  static synchronized BookReader reader() throws Exception {
    if (reader == null) {
      new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
          "BookReader"})).start();
      // Display.getDisplay would make a display of its own before the emulator gives the MIDlet
      // one, so this waits for the emulator's to show the first screen.
      for (int i = 0; i < 400 && (reader == null || shown() == null); i++) {
        Thread.sleep(50);
        reader = (BookReader) MIDletBridge.getCurrentMIDlet();
      }
    }
    return reader;
  }

  private static Displayable shown() {
    DisplayAccess display = MIDletBridge.getMIDletAccess(reader).getDisplayAccess();
    return display == null ? null : display.getCurrent();
  }

  /** The screen shown once the display has handled every change asked of it so far. */
  static Displayable current() throws InterruptedException {
    CountDownLatch shown = new CountDownLatch(1);
    Display.getDisplay(reader).callSerially(shown::countDown);
    shown.await();
    return Display.getDisplay(reader).getCurrent();
  }

  /** Chooses row index of the list on screen. */
  static Displayable choose(int index) throws InterruptedException {
    List list = (List) current();
    list.setSelectedIndex(index, true);
    reader.commandAction(List.SELECT_COMMAND, list);
    return current();
  }

  /** Gives command name ("backCommand", ...) on the screen now shown. */
  static Displayable press(String name) throws Exception {
    reader.commandAction((Command) get(reader, name), current());
    return current();
  }

  /** Shows the main list, whatever is on screen. */
  static void home() throws Exception {
    Display.getDisplay(reader).setCurrent((Displayable) get(reader, "testamentList"));
  }

  /** Counts the dark pixels of an image. */
  static int inked(Image image) {
    int[] rgb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    int dark = 0;
    for (int pixel : rgb) {
      if ((pixel & 0xFF) < 0x80) dark++;
    }
    return dark;
  }

  static Object get(Object owner, String name) throws Exception {
    Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  static Object call(Object owner, String name, Object... args) throws Exception {
    for (Method m : owner.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(owner, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * Writes a chapter of the given number of numbered Greek words, each with its translation and
   * five to a line, and opens it as choosing a chapter does. Returns the text after the header.
   */
  static byte[] openChapter(int words) throws Exception {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < words; i++) {
      text.append("\nlogos").append(i).append(" \u001Fслово").append(i).append(i % 5 == 4 ? "\r" : " ");
    }
    byte[] data = text.toString().getBytes("windows-1251");
    File file = new File(new File(Phone.class.getResource("/").toURI()), "Long1.htm");
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      out.writeInt(data.length);
      out.write(data);
    }
    Field path = BookReader.class.getDeclaredField("resourcePath");
    path.setAccessible(true);
    path.set(null, "/Long1.htm");
    call(reader(), "openBook");
    call(reader, "fillBuffer");
    reader.readPosition = 0;
    return data;
  }
}
