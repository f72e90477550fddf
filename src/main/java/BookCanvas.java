import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BookCanvas extends Canvas {
  /**
   * Supplies the text through charAt, the read position, the display flags, the option groups and
   * the file length; paint and the scroll methods read and write its readPosition directly.
   */
  private BookReader reader;
  /**
   * width and height are the usable area after paint has taken any flag-driven single pixel off
   * each. linesShown counts the lines the last paint used, and it falls below linesPerPage when
   * the text ends mid-page.
   */
  private int width, height, lineHeight, linesPerPage, linesShown;
  /**
   * Text position where each painted line starts, plus one extra slot holding the position just
   * after the last line shown.
   */
  private int [] lineOffsets;
  /**
   * prevChar is the separator character that picks the drawing mode at readPosition. lineEndChars
   * runs parallel to lineOffsets and gives the mode character to restore when a recorded line
   * becomes the new top.
   */
  private char prevChar, lineEndChars [];
  /**
   * altFont draws runs while paintInGreek is set. font draws the other runs, the mapEncoding
   * output and all width arithmetic for separators.
   */
  private BitmapFont font, altFont;
  /**
   * Fonts and page geometry are set up on the first paint, when the canvas size is known.
   */
  private boolean initialized;
  private Timer timer;
  /**
   * The single pending repeat task, or null when no key is held; it is replaced on each press and
   * cleared on release.
   */
  private DeferredCall repeatTask;
  /**
   * Values 0, 1 and 2 select the 14, 16 and 18 font directories in paint.
   */
  private int fontSize;

  BookCanvas(BookReader reader, int fontSize) {
    this.reader = reader;
    this.fontSize = fontSize;
    // Starting with '\n' makes the first paint begin in paintInGreek mode.
    prevChar = '\n';
    initialized = false;
    timer = new Timer();
    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    setFullScreenMode(true);
  }

  // Builds the bracketed pronunciation of a word in the style chosen in the
  // pronunciation group; returns an empty buffer when none is chosen.
  private StringBuffer mapEncoding(StringBuffer inText) {
    // Index 0 turns the feature off. Index 1 picks the variants that often emit two characters,
    // and any other index picks a single-character variant.
    int encodingType = reader.pronunciationGroup.getSelectedIndex();
    StringBuffer outText = new StringBuffer();
    if (encodingType == 0) return outText;
    int ctr;
    outText.append('[');
    for (ctr = 0; ctr < inText.length(); ctr++) {
      switch (inText.charAt(ctr)) {
        case '#':
        case 'U':
        case 'u':
        case '\u00e9':
          // Look ahead one character: recognised pairs map to a combined output, and ctr++
          // followed by continue consumes both characters of the pair.
          if (ctr < inText.length() - 1) {
            switch (inText.charAt(ctr + 1)) {
              case 'I' :
              case 'i' :
              case '\u00de' :
              case '\u00f3' :
                if (encodingType == 1) {
                  outText.append('\u00fe');
                  outText.append('\u00e9');
                }
                else outText.append('\u00e8');
                ctr++;
                continue;
              case '\u00db' :
              case '\u00dc' :
              case '\u00dd' :
              case '\u00e0' :
              case '\u00e2' :
              case '\u00e4' :
              case '\u00fd' :
              case '\u00fe' :
                if (encodingType == 1) {
                  outText.append('\u00de');
                  outText.append('\u00e9');
                }
                else outText.append('\u00c8');
                ctr++;
                continue;
              case '\u00df' :
                outText.append('\u00e3');
                if (encodingType == 1) {
                  outText.append('\u00fe');
                  outText.append('\u00e9');
                }
                else outText.append('\u00e8');
                ctr++;
                continue;
              case '\u00e1' :
              case '\u00e3' :
              case '\u00e5' :
                outText.append('\u00e3');
                if (encodingType == 1) {
                  outText.append('\u00de');
                  outText.append('\u00e9');
                }
                else outText.append('\u00c8');
                ctr++;
                continue;
              // An unrecognised follower emits only this character's own mapping, and continue
              // leaves ctr alone, so the follower is mapped on the next pass.
              default :
                if (encodingType == 1) outText.append('\u00fe');
                else outText.append('\u00e8');
                continue;
            }
          }
          // Reached only when this is the last character, so there is no follower to pair with.
          if (encodingType == 1) outText.append('\u00fe');
          else outText.append('\u00e8');
          break;
        case '&':
        case 'A':
        case 'a':
        case '\u008e':
        case '\u0099':
          if (ctr < inText.length() - 1) {
            switch (inText.charAt(ctr + 1)) {
              case '#' :
              case 'U' :
              case 'u' :
              case '\u00e9' :
                outText.append('\u00e0');
                outText.append('\u00f3');
                ctr++;
                continue;
              case '@' :
              case '\u00a3' :
              case '\u00e6' :
              case '\u00e7' :
              case '\u00e8' :
              case '\u00eb' :
              case '\u00ed' :
              case '\u00ef' :
                outText.append('\u00c0');
                outText.append('\u00f3');
                ctr++;
                continue;
              case 'I' :
              case 'i' :
              case '\u00de' :
              case '\u00f3' :
                if (encodingType == 1) {
                  outText.append('\u00e0');
                  outText.append('\u00e9');
                }
                else outText.append('\u00fd');
                ctr++;
                continue;
              case '\u00db' :
              case '\u00dc' :
              case '\u00dd' :
              case '\u00e0' :
              case '\u00e2' :
              case '\u00e4' :
              case '\u00fd' :
              case '\u00fe' :
                if (encodingType == 1) {
                  outText.append('\u00c0');
                  outText.append('\u00e9');
                }
                else outText.append('\u00dd');
                ctr++;
                continue;
              case '\u00df' :
                outText.append('\u00e3');
                if (encodingType == 1) {
                  outText.append('\u00e0');
                  outText.append('\u00e9');
                }
                else outText.append('\u00fd');
                ctr++;
                continue;
              case '\u00e1' :
              case '\u00e3' :
              case '\u00e5' :
                outText.append('\u00e3');
                if (encodingType == 1) {
                  outText.append('\u00c0');
                  outText.append('\u00e9');
                }
                else outText.append('\u00dd');
                ctr++;
                continue;
              case '\u00ea' :
                outText.append('\u00e3');
                outText.append('\u00e0');
                outText.append('\u00f3');
                ctr++;
                continue;
              case '\u00ec' :
              case '\u00ee' :
              case '\u00f0' :
                outText.append('\u00e3');
                outText.append('\u00c0');
                outText.append('\u00f3');
                ctr++;
                continue;
              default : outText.append('\u00e0'); continue;
            }
          }
          outText.append('\u00e0');
          break;
        case '=':
        case 'R':
        case 'r':
          outText.append('\u00f0');
          break;
        case '@':
        case '\u00a3':
        case '\u00e6':
        case '\u00e7':
        case '\u00e8':
        case '\u00eb':
        case '\u00ed':
        case '\u00ef':
          if (encodingType == 1) outText.append('\u00de');
          else outText.append('\u00c8');
          break;
        case 'B':
        case 'b':
          if (encodingType == 1) outText.append('\u00e1');
          else outText.append('\u00e2');
          break;
        case 'C':
        case 'c':
          outText.append('\u00ef');
          outText.append('\u00f1');
          break;
        case 'D':
        case 'd':
          outText.append('\u00e4');
          break;
        case 'E':
        case 'e':
        case '\u00a4':
          if (ctr < inText.length() - 1) {
            switch (inText.charAt(ctr + 1)) {
              case '#' :
              case 'U' :
              case 'u' :
              case '\u00e9' :
                outText.append('\u00fd');
                outText.append('\u00f3');
                ctr++;
                continue;
              case '@' :
              case '\u00a3' :
              case '\u00e6' :
              case '\u00e7' :
              case '\u00e8' :
              case '\u00eb' :
              case '\u00ed' :
              case '\u00ef' :
                outText.append('\u00dd');
                outText.append('\u00f3');
                ctr++;
                continue;
              case 'I' :
              case 'i' :
              case '\u00de' :
              case '\u00f3' :
                if (encodingType == 1) {
                  outText.append('\u00fd');
                  outText.append('\u00e9');
                }
                else outText.append('\u00e8');
                ctr++;
                continue;
              case '\u00db' :
              case '\u00dc' :
              case '\u00dd' :
              case '\u00e0' :
              case '\u00e2' :
              case '\u00e4' :
              case '\u00fd' :
              case '\u00fe' :
                if (encodingType == 1) {
                  outText.append('\u00dd');
                  outText.append('\u00e9');
                }
                else outText.append('\u00c8');
                ctr++;
                continue;
              case '\u00df' :
                outText.append('\u00e3');
                if (encodingType == 1) {
                  outText.append('\u00fd');
                  outText.append('\u00e9');
                }
                else outText.append('\u00e8');
                ctr++;
                continue;
              case '\u00e1' :
              case '\u00e3' :
              case '\u00e5' :
                outText.append('\u00e3');
                if (encodingType == 1) {
                  outText.append('\u00dd');
                  outText.append('\u00e9');
                }
                else outText.append('\u00c8');
                ctr++;
                continue;
              case '\u00ea' :
                outText.append('\u00e3');
                outText.append('\u00fd');
                outText.append('\u00f3');
                ctr++;
                continue;
              case '\u00ec' :
              case '\u00ee' :
              case '\u00f0' :
                outText.append('\u00e3');
                outText.append('\u00dd');
                outText.append('\u00f3');
                ctr++;
                continue;
              default : outText.append('\u00fd'); continue;
            }
          }
          outText.append('\u00fd');
          break;
        case 'F':
        case 'f':
          outText.append('\u00f4');
          break;
        case 'G':
        case 'g':
          // Here the next character only chooses the output; it is not consumed, because there is
          // no ctr++ before continue.
          if (ctr < inText.length() - 1) {
            switch (inText.charAt(ctr + 1)) {
              case 'X' :
              case 'x' :
              case 'G' :
              case 'g' :
              case 'J' :
              case 'j' :
              case 'K' :
              case 'k' :
                outText.append('\u00ed');
                continue;
              default :
                outText.append('\u00e3');
                continue;
            }
          }
          outText.append('\u00e3');
          break;
        case 'H':
        case 'h':
        case '\u00b1':
        case '\u00bc':
        case '\u00fa':
          if (ctr < inText.length() - 1) {
            switch (inText.charAt(ctr + 1)) {
              case '#' :
              case 'U' :
              case 'u' :
              case '\u00e9' :
                if (encodingType == 1) outText.append('\u00fd');
                else outText.append('\u00e8');
                outText.append('\u00f3');
                ctr++;
                continue;
              case '@' :
              case '\u00a3' :
              case '\u00e6' :
              case '\u00e7' :
              case '\u00e8' :
              case '\u00eb' :
              case '\u00ed' :
              case '\u00ef' :
                if (encodingType == 1) outText.append('\u00dd');
                else outText.append('\u00c8');
                outText.append('\u00f3');
                ctr++;
                continue;
              case '\u00ea' :
                outText.append('\u00e3');
                if (encodingType == 1) outText.append('\u00fd');
                else outText.append('\u00e8');
                outText.append('\u00f3');
                ctr++;
                continue;
              case '\u00ec' :
              case '\u00ee' :
              case '\u00f0' :
                outText.append('\u00e3');
                if (encodingType == 1) outText.append('\u00dd');
                else outText.append('\u00c8');
                outText.append('\u00f3');
                ctr++;
                continue;
              default :
                if (encodingType == 1) outText.append('\u00fd');
                else outText.append('\u00e8');
                continue;
            }
          }
          if (encodingType == 1) outText.append('\u00fd');
          else outText.append('\u00e8');
          break;
        case 'I':
        case 'i':
        case '\u00de':
        case '\u00f3':
          outText.append('\u00e8');
          break;
        case 'J':
        case 'j':
          outText.append('\u00ea');
          outText.append('\u00f1');
          break;
        case 'K':
        case 'k':
          outText.append('\u00ea');
          break;
        case 'L':
        case 'l':
          outText.append('\u00eb');
          break;
        case 'M':
        case 'm':
          outText.append('\u00ec');
          break;
        case 'N':
        case 'n':
          outText.append('\u00ed');
          break;
        case 'O':
        case 'o':
        case '\u00f4':
          if (ctr < inText.length() - 1) {
            switch (inText.charAt(ctr + 1)) {
              case '#' :
              case 'U' :
              case 'u' :
              case '\u00e9' :
                outText.append('\u00f3');
                ctr++;
                continue;
              case '@' :
              case '\u00a3' :
              case '\u00e6' :
              case '\u00e7' :
              case '\u00e8' :
              case '\u00eb' :
              case '\u00ed' :
              case '\u00ef' :
                outText.append('\u00d3');
                ctr++;
                continue;
              case 'I' :
              case 'i' :
              case '\u00de' :
              case '\u00f3' :
                if (encodingType == 1) {
                  outText.append('\u00ee');
                  outText.append('\u00e9');
                }
                else outText.append('\u00e8');
                ctr++;
                continue;
              case '\u00db' :
              case '\u00dc' :
              case '\u00dd' :
              case '\u00e0' :
              case '\u00e2' :
              case '\u00e4' :
              case '\u00fd' :
              case '\u00fe' :
                if (encodingType == 1) {
                  outText.append('\u00ce');
                  outText.append('\u00e9');
                }
                else outText.append('\u00c8');
                ctr++;
                continue;
              case '\u00df' :
                outText.append('\u00e3');
                if (encodingType == 1) {
                  outText.append('\u00ee');
                  outText.append('\u00e9');
                }
                else outText.append('\u00e8');
                ctr++;
                continue;
              case '\u00e1' :
              case '\u00e3' :
              case '\u00e5' :
                outText.append('\u00e3');
                if (encodingType == 1) {
                  outText.append('\u00ce');
                  outText.append('\u00e9');
                }
                else outText.append('\u00c8');
                ctr++;
                continue;
              case '\u00ec' :
              case '\u00ee' :
              case '\u00f0' :
                outText.append('\u00e3');
                outText.append('\u00d3');
                ctr++;
                continue;
              default : outText.append('\u00ee'); continue;
            }
          }
          outText.append('\u00ee');
          break;
        case 'P':
        case 'p':
          outText.append('\u00ef');
          break;
        case 'S':
        case 's':
          outText.append('\u00f1');
          break;
        case 'T':
        case 't':
          outText.append('\u00f2');
          break;
        case 'V':
        case 'v':
        case '\u00c4':
        case '\u00c8':
        case '\u00d3':
          outText.append('\u00ee');
          break;
        case 'X':
        case 'x':
          outText.append('\u00f5');
          break;
        case 'Y':
        case 'y':
          if (encodingType == 1) {
            outText.append('\u00f2');
            outText.append('\u00f5');
          }
          else outText.append('\u00f4');
          break;
        case 'Z':
        case 'z':
          outText.append('\u00e4');
          outText.append('\u00e7');
          break;
        case 'w':
        case '\u00fb':
          outText.append('\u00f1');
          break;
        // Emits only when a following character exists and is not 'R', so at the end of the input
        // this character produces nothing.
        case '\u0084':
          if (ctr < inText.length() - 1) {
            switch (inText.charAt(ctr + 1)) {
              case 'R' :
                break;
              default :
                outText.append('\u00e3');
            }
          }
          break;
        // These code points deliberately produce no output.
        case '\u0085' :
        case '\u0087' :
        case '\u0089' :
          break;
        case '\u0086' :
        case '\u0088' :
        case '\u008A' :
          outText.append('\u00e3');
          break;
        case '\u008B':
        case '\u008C':
        case '\u008D':
        case '\u0090':
        case '\u0092':
        case '\u0094':
        case '\u0096':
        case '\u0097':
        case '\u0098':
        case '\u009B':
        case '\u009D':
          outText.append('\u00c0');
          break;
        case '\u008F' :
        case '\u009A' :
          outText.append('\u00e3');
          outText.append('\u00e0');
          break;
        case '\u0091':
        case '\u0093':
        case '\u0095':
        case '\u009C':
        case '\u009E':
        case '\u009F':
        case '\u00AA':
          outText.append('\u00e3');
          outText.append('\u00c0');
          break;
        case '\u00A1' :
        case '\u00A2' :
        case '\u00A6' :
        case '\u00A8' :
          outText.append('\u00dd');
          break;
        case '\u00A5' :
          outText.append('\u00e3');
          outText.append('\u00fd');
          break;
        case '\u00A7' :
        case '\u00A9' :
          outText.append('\u00e3');
          outText.append('\u00dd');
          break;
        case '\u00ac':
        case '\u00ae':
        case '\u00af':
        case '\u00b0':
        case '\u00b3':
        case '\u00b5':
        case '\u00b7':
        case '\u00b9':
        case '\u00ba':
        case '\u00bb':
        case '\u00be':
        case '\u00c0':
        case '\u00c2':
          if (encodingType == 1) outText.append('\u00dd');
          else outText.append('\u00c8');
          break;
        case '\u00B2' :
        case '\u00BD' :
          outText.append('\u00e3');
          if (encodingType == 1) outText.append('\u00fd');
          else outText.append('\u00e8');
          break;
        case '\u00B4':
        case '\u00B6':
        case '\u00B8':
        case '\u00BF':
        case '\u00C1':
        case '\u00C3':
          outText.append('\u00e3');
          if (encodingType == 1) outText.append('\u00dd');
          else outText.append('\u00c8');
          break;
        case '\u00C5':
        case '\u00C6':
        case '\u00C7':
        case '\u00CA':
        case '\u00CC':
        case '\u00CE':
        case '\u00D0':
        case '\u00D1':
        case '\u00D2':
        case '\u00D5':
        case '\u00D7':
        case '\u00D9':
          outText.append('\u00ce');
          break;
        case '\u00C9':
        case '\u00D4':
          outText.append('\u00e3');
          outText.append('\u00ee');
          break;
        case '\u00cb':
        case '\u00cd':
        case '\u00cf':
        case '\u00d6':
        case '\u00d8':
        case '\u00da':
          outText.append('\u00e3');
          outText.append('\u00ce');
          break;
        case '\u00db' :
        case '\u00dc' :
        case '\u00dd' :
        case '\u00e0' :
        case '\u00e2' :
        case '\u00e4' :
        case '\u00fd' :
        case '\u00fe' :
          outText.append('\u00c8');
          break;
        case '\u00df':
          outText.append('\u00e3');
          outText.append('\u00e8');
          break;
        case '\u00e1':
        case '\u00e3':
        case '\u00e5':
          outText.append('\u00e3');
          outText.append('\u00c8');
          break;
        case '\u00ea':
          outText.append('\u00e3');
          if (encodingType == 1) outText.append('\u00fe');
          else outText.append('\u00e8');
          break;
        case '\u00ec':
        case '\u00ee':
        case '\u00F0':
          outText.append('\u00e3');
          if (encodingType == 1) outText.append('\u00de');
          else outText.append('\u00c8');
          break;
        case '\u00F1':
        case '\u00F2':
        case '\u00F6':
        case '\u00f8' :
          outText.append('\u00ce');
          break;
        case '\u00F5' :
          outText.append('\u00e3');
          outText.append('\u00ee');
          break;
        case '\u00F7':
        case '\u00F9':
          outText.append('\u00e3');
          outText.append('\u00ce');
          break;
        // Unmapped characters become spaces. Trailing spaces and spaces directly after '[' are
        // trimmed below, but inner runs of spaces are kept.
        default: outText.append(' ');
      }
    }
    while (outText.charAt(outText.length() - 1) == ' ') outText.deleteCharAt(outText.length() - 1);
    while ((outText.length() > 1) && (outText.charAt(1) == ' ')) outText.deleteCharAt(1);
    // The '[' at index 0 is never a space, so the trailing-space loop stops there even for empty
    // input. If only the '[' is left, nothing mapped and it is removed; e.g. an input of two
    // unmapped characters gives "[  ", then "[", then an empty buffer. Otherwise ']' closes the
    // string.
    if (outText.length() > 1) outText.append(']');
    else outText.deleteCharAt(0);
    return outText;
  }

  /**
   * Sums per-character widths because BitmapFont is measured one character at a time; an empty
   * buffer gives 0.
   */
  private static int measureText(BitmapFont bf, StringBuffer text) {
    int width = 0;
    for (int ctr = 0; ctr < text.length(); ctr++) {
      width += bf.charWidth(text.charAt(ctr));
    }
    return width;
  }

  /**
   * Synchronized with handleKeyAction, so a timer-driven key action cannot change readPosition or
   * the offset tables halfway through a paint.
   */
  protected final synchronized void paint(Graphics g) {
    if (!initialized) {
      if (fontSize == 0) {
        font = new BitmapFont("/fonts/14/arial");
        altFont = new BitmapFont("/fonts/14/grkv");
      } else if (fontSize == 1) {
        font = new BitmapFont("/fonts/16/arial");
        altFont = new BitmapFont("/fonts/16/grkv");
      } else if (fontSize == 2) {
        font = new BitmapFont("/fonts/18/arial");
        altFont = new BitmapFont("/fonts/18/grkv");
      }
      // Lines are packed closer than the font height by reader.lineHeightReduction pixels.
      lineHeight = font.getHeight() - reader.lineHeightReduction;
      font.charWidth(' ');
      font.charWidth('-');
      height = getHeight();
      // Display flag bit 1 keeps the bottom row free for the progress bar drawn at y == height.
      // Bit 2 takes one pixel off the usable width.
      if ((reader.displayFlags & 1) != 0) height--;
      width = getWidth();
      if ((reader.displayFlags & 2) != 0) width--;
      // Integer division drops any partial line; e.g. a height of 319 with a lineHeight of 16
      // gives 19 lines.
      linesPerPage = height / lineHeight;
      // The extra slot lets goToPage(linesPerPage) reach the start of the next page.
      lineOffsets = new int[linesPerPage + 1];
      lineEndChars = new char[linesPerPage + 1];
      initialized = true;
    }
    // Display flag bit 8 swaps colours: a black background with white text instead of white with
    // black.
    g.setColor(((reader.displayFlags & 8) != 0) ? 0 : 0xFFFFFF);
    g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    g.setColor(((reader.displayFlags & 8) != 0) ? 0xFFFFFF : 0);
    boolean done = false, paintInGreek = false, newLine = true;
    int pos, wordOffset = 0, lineOffset = 0;
    char ch, lastChar;
    StringBuffer word, pronunciation;
    pos = reader.readPosition;
    // The mode at the top of the page comes from prevChar: '\n' starts in paintInGreek mode, and
    // any other value leaves it false.
    lastChar = this.prevChar;
    if (lastChar == '\n') {
      paintInGreek = true;
    }
    else if (lastChar == '\u001F') {
      paintInGreek = false;
    }
    linesShown = 0;
    for (int line = 0; !done && line < linesPerPage; line++) {
      // If the previous line ended inside a run, look at the character just before this line. A
      // separator there becomes the line's recorded mode character, so jumping to this line
      // restores the right mode.
      lineOffsets[line] = pos;
      if (lastChar != '\n' && lastChar != '\u001F' && pos > 0) {
        ch = reader.charAt(pos - 1);
        if (ch == '\n' || ch == '\u001F') lastChar = ch;
      }
      lineEndChars[line] = lastChar;
      linesShown++;
      word = new StringBuffer();
      // newLine is false only when the previous line's pronunciation was drawn at the start of
      // this line; the offsets carried over then keep new text after it.
      if (newLine) {
        wordOffset = lineOffset = 0;
      }
      else newLine = true;
      do {
        ch = reader.charAt(pos++);
        // A separator ends the current word: that word is drawn in the mode it was read in, and
        // then the mode switches.
        if (ch == '\n' || ch == '\u001F') {
          if (paintInGreek) {
            int width = 0;
            // One space width goes between the word and its pronunciation, unless the word already
            // ends in a space.
            if (word.length() <= 0 || word.charAt(word.length() - 1) != ' ') {
              width = font.charWidth(' ');
            }
            pronunciation = mapEncoding(word);
            if (pronunciation.length() > 0) {
              // The pronunciation fits beside the word: both are drawn on this line and the offset
              // moves past them, plus a space if that still fits.
              if ((lineOffset + width + measureText(font, pronunciation)) < this.width) {
                altFont.drawString(g, wordOffset, line * lineHeight, word.toString());
                font.drawString(g, lineOffset + width, line * lineHeight, pronunciation.toString());
                lineOffset += width;
                lineOffset += measureText(font, pronunciation);
                if ((lineOffset + font.charWidth(' ')) < this.width)
                lineOffset += font.charWidth(' ');
              }
              else {
                // On the last line with no room, pos steps back by the word length plus the
                // separator just read. lineOffset is set to width so the overflow trimming below
                // is skipped, and nothing more is drawn on this line, so the word and its
                // pronunciation begin the next page.
                if (line >= linesPerPage - 1) {
                  lineOffset = this.width;
                  pos -= word.length() + 1;
                  break;
                }
                else {
                  // Otherwise the word stays on this line and the pronunciation wraps to the start
                  // of the next. That line is consumed inside this loop, so its start position and
                  // mode are recorded here too.
                  altFont.drawString(g, wordOffset, line * lineHeight, word.toString());
                  line++;
                  lineOffsets[line] = pos;
                  if (lastChar != '\n' && lastChar != '\u001F' && pos > 0) {
                    ch = reader.charAt(pos - 1);
                    if (ch == '\n' || ch == '\u001F') lastChar = ch;
                  }
                  lineEndChars[line] = lastChar;
                  linesShown++;
                  font.drawString(g, 0, line * lineHeight, pronunciation.toString());
                  lineOffset = measureText(font, pronunciation);
                  if ((lineOffset + font.charWidth(' ')) < this.width)
                  lineOffset += font.charWidth(' ');
                }
              }
            }
            else altFont.drawString(g, wordOffset, line * lineHeight, word.toString());
          }
          else if (!paintInGreek && reader.translationGroup.isSelected(0)) {
            font.drawString(g, wordOffset, line * lineHeight, word.toString());
          }
          paintInGreek = (ch == '\n');
          word = new StringBuffer();
          lineOffset += font.charWidth(ch);
          word.append(ch);
          lastChar = ch;
          wordOffset = lineOffset;
          // Leaving here with lineOffset at or past width sends control to the overflow handling
          // below.
          if (lineOffset >= this.width) break;
        }
        else if (ch == '\0') {
          done = true;
          break;
        }
        else if (ch == '\r') {
          lastChar = ch;
          break;
        }
        else if ((lineOffset != 0) || (ch != ' ')) {
          if (paintInGreek) {
            word.append(ch);
            lineOffset += altFont.charWidth(ch);
          }
          else if (reader.translationGroup.isSelected(0)) {
            if ((ch != '\'') || reader.stressGroup.isSelected(0)) {
              word.append(ch);
              lineOffset += font.charWidth(ch);
            }
          }
          lastChar = ch;
        }
      } while (lineOffset <= this.width);
      if (lineOffset > this.width) {
        // The overflowing character was a space or separator: it is dropped from the word, pos
        // steps back one so the next line re-reads it, and the shortened word is drawn here.
        if ((lastChar == ' ') ||
            (lastChar == '\n') ||
            (lastChar == '\u001F')) {
          if (word.length() != 0) word.deleteCharAt(word.length() - 1);
          lineOffset -= font.charWidth(lastChar);
          if (word.length() != 0) lastChar = word.charAt(word.length() - 1);
          pos--;
          if (paintInGreek) altFont.drawString(g, wordOffset, line * lineHeight, word.toString());
          else font.drawString(g, wordOffset, line * lineHeight, word.toString());
        }
        else {
          // The overflow fell inside a word: characters are removed from its end, with their
          // widths and positions, back to the last space or separator, so the partial word
          // restarts on the next line. Nothing is drawn in this branch; the drawing below handles
          // the remaining word.
          while (word.length() != 0 &&
              word.charAt(word.length() - 1) != ' ' &&
              word.charAt(word.length() - 1) != '\n' &&
              word.charAt(word.length() - 1) != '\u001F') {
            if (paintInGreek) lineOffset -= altFont.charWidth(word.charAt(word.length() - 1));
            else lineOffset -= font.charWidth(word.charAt(word.length() - 1));
            word.deleteCharAt(word.length() - 1);
            pos--;
          }
          if (word.length() != 0) lastChar = word.charAt(word.length() - 1);
        }
      }
      // Draws the word that was still open at the end of the line. In paintInGreek mode with a
      // non-empty pronunciation and a line to spare, the pronunciation goes at the start of the
      // next line, and newLine is cleared so that line continues after it.
      if (paintInGreek) {
        pronunciation = mapEncoding(word);
        if (pronunciation.length() > 0) {
          if (line < linesPerPage - 1) {
            altFont.drawString(g, wordOffset, line * lineHeight, word.toString());
            font.drawString(g, 0, (line + 1) * lineHeight, pronunciation.toString());
            lineOffset = measureText(font, pronunciation);
            if ((lineOffset + font.charWidth(' ')) < width)
            lineOffset += font.charWidth(' ');
            wordOffset = lineOffset;
            newLine = false;
          }
        }
      }
      else if (!paintInGreek && reader.translationGroup.isSelected(0)) {
        font.drawString(g, wordOffset, line * lineHeight, word.toString());
      }
    }
    // Closing slot: the position just after the last character shown, and its mode character,
    // become the start of the following page.
    lineOffsets[linesShown] = pos;
    if ((lastChar != '\n') &&
        (lastChar != '\u001F') &&
        (pos > 0)) {
      ch = reader.charAt(pos - 1);
      if ((ch == '\n') ||
          (ch == '\u001F')) lastChar = ch;
    }
    lineEndChars[linesShown] = lastChar;
    // Progress bar along the bottom edge: visible part of the file in red.
    if ((reader.fileLength != 0) &&
        ((reader.displayFlags & 1) != 0)) {
      int size, offset;
      // The red segment is the shown share of the file, at least 3 pixels wide; e.g. fileLength
      // 10000, width 240, readPosition 5000 and pos 5400 give size 9 at offset 120.
      if ((size = ((pos - reader.readPosition) * width) / reader.fileLength) < 3) size = 3;
      offset = (reader.readPosition * width) / reader.fileLength;
      g.setColor(0x8080FF);
      g.drawLine(0, height, width, height);
      g.setColor(0xFF0000);
      g.drawLine(offset, height, offset + size, height);
    }
  }

  /**
   * Walks back from readPosition counting '\n' characters only. The loop exits one step after the
   * last one counted, so readPosition lands on that '\n' itself; e.g. with newlines at 49 and 30,
   * reading from 50, one line gives 49 and two lines give 30. Running out of text gives 0.
   */
  private void scrollUp(int lines) {
    int pos = reader.readPosition;
    char ch;
    prevChar = '\n';
    while (--pos >= 0 && lines > 0) {
      if ((ch = reader.charAt(pos)) == '\n') {
        lines--;
        prevChar = '\n';
      }
    }
    reader.readPosition = pos + 1;
  }

  /**
   * Makes the recorded line the top of the page. Jumps happen only when the last paint
   * filled the page, so nothing moves at the end of the text. Values above linesPerPage are
   * clamped to the slot that follows the page.
   */
  private void goToPage(int line) {
    // linesShown equals linesPerPage only after a paint that filled every line.
    if (linesShown == linesPerPage) {
      if (line > linesPerPage) line = linesPerPage;
      // Slot 0 is the current top, so 1 advances one painted line, a digit n makes line n the top,
      // and linesPerPage uses the closing slot to reach the next page.
      reader.readPosition = lineOffsets[line];
      prevChar = lineEndChars[line];
    }
  }

  public final void keyPressed(int key) {
    // Only one repeat task exists at a time: the one for an earlier key is cancelled first.
    if (repeatTask != null) repeatTask.cancel();
    repeatTask = new DeferredCall(this, key);
    // Timer.schedule with a delay and a period runs the task first after one second and then every
    // 100 ms until it is cancelled.
    timer.schedule(repeatTask, 1000, 100);
  }

  public final void keyReleased(int key) {
    // The action happens on release, so a short tap acts exactly once, while holding the key also
    // relies on the repeat task.
    handleKeyAction(key);
    if (repeatTask != null) {
      repeatTask.cancel();
      repeatTask = null;
    }
  }

  /**
   * Synchronized with paint, since it runs on both the event thread and the timer thread and
   * changes readPosition.
   */
  public final synchronized void handleKeyAction(int keyCode) {
    switch (keyCode) {
      // These keys open the chapter list and return early, with no repaint and no bookmark save.
      case -7        :
      case -6        : reader.showChapterList(); return;
      case 9         :
      case 10        :
      case 11        :
      case 12        :
      case KEY_POUND : reader.showChapterList(); return;
      case KEY_STAR  : reader.showChapterList(); return;
      case KEY_NUM0  : reader.showChapterList(); return;
      case KEY_NUM1  :
      case KEY_NUM2  :
      case KEY_NUM3  :
      case KEY_NUM4  :
      case KEY_NUM5  :
      case KEY_NUM6  :
      case KEY_NUM7  :
      case KEY_NUM8  :
      // The digit key codes are consecutive, so subtracting KEY_NUM0 gives line numbers 1 to 9.
      case KEY_NUM9  : goToPage(keyCode - KEY_NUM0); break;
      default        :
        // Keys with no matching game action return without repainting.
        switch (getGameAction(keyCode)) {
          case UP    : scrollUp(linesPerPage); break;
          case LEFT  : scrollUp(1); break;
          case RIGHT : goToPage(1); break;
          case DOWN  : goToPage(linesPerPage); break;
          default    : return;
        }
    }
    // repaint only queues a paint, so the offset tables stay as they were until paint runs; the
    // bookmark is saved from the new readPosition.
    repaint();
    reader.saveBookmark();
  }
}
