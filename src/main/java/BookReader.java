/*
 * Lets the user pick a testament, a book and a chapter from three lists, then opens that chapter's
 * resource and shows it in a BookCanvas. Chapter bytes are streamed into a 20480-byte window.
 * charAt maps a file position into that window, sliding it by half or reopening and skipping the
 * stream, and returns '\0' where data ends or cannot be reached. Settings are packed into one byte
 * in one record store, and the read position with display values into eight bytes in another.
 * commandAction must set resourcePath before openBook and fillBuffer so that the window holds the
 * chosen chapter.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class BookReader extends MIDlet implements CommandListener {

	private Form helpForm;
	/**
	 * Set whenever settingsCommand is handled, so that Back from the settings form returns to
	 * whichever screen opened it.
	 */
	private Displayable previousScreen;

	// These commands are created but never kept or used.
	static {
		new Command("Back", Command.BACK, 1);
		new Command("Quit", Command.CANCEL, 2);
		new Command("Bookmarks", Command.SCREEN, 1);
		new Command("Go to", Command.SCREEN, 1);
		new Command("Add", Command.SCREEN, 2);
		new Command("Rename", Command.SCREEN, 1);
		new Command("Delete", Command.SCREEN, 3);
		new Command("Search", Command.SCREEN, 2);
		new Command("Settings", Command.SCREEN, 3);
		new Command("Save", Command.SCREEN, 1);
		new Command("Time", Command.SCREEN, 4);
		new Command("Help", Command.SCREEN, 5);
	}

	private final static String settingsRecordStoreName = "FontSize.bin";

	private final static String bookmarkRecordStoreName = "Bookmark.bin";

	/**
	 * Starts at the first chapter of the first NT book, so the constructor has a resource to load;
	 * commandAction rewrites it on each chapter selection.
	 */
	private static String resourcePath = "/NT/Mt1.htm";

	/**
	 * Layout is readPosition big-endian in bytes 0-3, displayFlags in byte 4, 0 in byte 5,
	 * lineHeightReduction in byte 6. Byte 7 stays 0.
	 */
	public final void saveBookmark() {
		byte[] record = new byte[8];
		record[6] = (byte) lineHeightReduction;
		record[4] = (byte) displayFlags;
		record[5] = 0;
		// Big-endian split, for example readPosition 70000 = 0x00011170 gives bytes 0x00, 0x01,
		// 0x11, 0x70.
		record[0] = (byte) (readPosition >> 24);
		record[1] = (byte) (readPosition >> 16);
		record[2] = (byte) (readPosition >> 8);
		record[3] = (byte) readPosition;
		try {
			RecordStore rs = RecordStore.openRecordStore(
					bookmarkRecordStoreName, true);
			// Record ids in a record store start at 1, and the constructor adds a record on every
			// start, so id 1 is the first record ever added; any failure is swallowed and the
			// bookmark is simply not written.
			rs.setRecord(1, record, 0, record.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void saveSettings() {
		try {
			RecordStore fontSizeRecordStore = RecordStore.openRecordStore(
					settingsRecordStoreName, true);
			// Deletes every existing record so the store ends with exactly one record, the one the
			// constructor reads as the first enumerated.
			RecordEnumeration re = fontSizeRecordStore.enumerateRecords(null,
					null, false);
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				fontSizeRecordStore.deleteRecord(id);
			}

			// bits 0-3: font size, bit 4: translation, bit 5: stress marks,
			// bits 6-7: pronunciation type
			byte[] record = new byte[1];
			record[0] = (byte) fontSizeGroup.getSelectedIndex();
			if (translationGroup.isSelected(0)) {
				record[0] |= 16;
			}
			if (stressGroup.isSelected(0)) {
				record[0] |= 32;
			}
			// Example: font index 2, translation on, stress off, pronunciation 1 gives 2 | 16 | 64
			// = 82.
			record[0] |= pronunciationGroup.getSelectedIndex() << 6;
			fontSizeRecordStore.addRecord(record, 0, record.length);
			fontSizeRecordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private Form settingsForm = null;
	private ChoiceGroup fontSizeGroup = null;
	ChoiceGroup translationGroup = null;
	ChoiceGroup stressGroup = null;
	ChoiceGroup pronunciationGroup = null;

	public BookReader() {
		backCommand = new Command("Назад", Command.BACK, 2);
		helpCommand = new Command("Помощь", Command.ITEM, 2);
		settingsCommand = new Command("Настройки", Command.BACK, 2);
		settingsForm = new Form("Настройки:");
		settingsForm.addCommand(backCommand);
		settingsForm.setCommandListener(this);
		fontSizeGroup = new ChoiceGroup("размер шрифта:", ChoiceGroup.EXCLUSIVE);
		fontSizeGroup.append("маленький", null);
		fontSizeGroup.append("средний", null);
		fontSizeGroup.append("большой", null);

		translationGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		translationGroup.append("отображать перевод", null);

		stressGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		stressGroup.append("ударения в переводе", null);

		pronunciationGroup = new ChoiceGroup("тип произношения:",
				ChoiceGroup.EXCLUSIVE);
		pronunciationGroup.append("не отображать", null);
		pronunciationGroup.append("по Эразму Роттердамскому", null);
		pronunciationGroup.append("по Иоганну Рейхлину", null);

		try {
			RecordStore fontSizeRecordStore = RecordStore.openRecordStore(
					settingsRecordStoreName, true);
			RecordEnumeration re = fontSizeRecordStore.enumerateRecords(null,
					null, false);
			if (re.hasNextElement()) {
				int id = re.nextRecordId();
				byte[] record = fontSizeRecordStore.getRecord(id);
				// The low four bits hold the font index written by saveSettings, 0 to 2 here.
				fontSizeGroup.setSelectedIndex(record[0] & 0xF, true);
				if ((record[0] & 0x10) != 0) {
					translationGroup.setSelectedIndex(0, true);
				} else {
					translationGroup.setSelectedIndex(0, false);
				}
				if ((record[0] & 0x20) != 0) {
					stressGroup.setSelectedIndex(0, true);
				} else {
					stressGroup.setSelectedIndex(0, false);
				}
				// The byte is signed, so pronunciation 2 (bit 7) reads as -128; >> 6 yields -2,
				// and & 0x3 restores 2.
				pronunciationGroup.setSelectedIndex((record[0] >> 6) & 0x3, true);

			} else {
				// An empty store means nothing was saved yet, so the first option of each group is
				// selected.
				fontSizeGroup.setSelectedIndex(0, true);
				translationGroup.setSelectedIndex(0, true);
				stressGroup.setSelectedIndex(0, true);
				pronunciationGroup.setSelectedIndex(0, true);
			}

			fontSizeRecordStore.closeRecordStore();

		} catch (Exception e) {
			// Same defaults when opening or reading the store throws, so the groups always have a
			// selection before being shown.
			fontSizeGroup.setSelectedIndex(0, true);
			translationGroup.setSelectedIndex(0, true);
			stressGroup.setSelectedIndex(0, true);
			pronunciationGroup.setSelectedIndex(0, true);
		}

		settingsForm.append(fontSizeGroup);
		settingsForm.append(translationGroup);
		settingsForm.append(stressGroup);
		settingsForm.append(pronunciationGroup);

		testamentList = new List("Разделы Библии", List.IMPLICIT);
		testamentList.append("Новый Завет", null);
		testamentList.append("Ветхий Завет", null);
		testamentList.setTicker(new Ticker("Выберите раздел Библии"));
		testamentList.addCommand(helpCommand);
		testamentList.addCommand(settingsCommand);
		testamentList.setCommandListener(this);

		helpForm = new Form("Помощь");
		helpForm
				.append(new StringItem(
						null,
						"Текст дословного перевода Библии от 14.05.2008.\n\n"
								+ "* Русские слова помещаются после соответствующих слов греческого оригинала.\n"
								+ "* Греческие слова для которых нет перевода отображаются красным цветом"
								+ " (это в основном номера стихов и посланий).\n"
								+ "* Некоторые слова греческого текста заключены в квадратные скобки."
								+ " Это значит, что у издателей UBS версии не было ясности относительно"
								+ " принадлежности их к подлиннику. Подстрочный перевод таких слов представлен"
								+ " без каких-либо специальных пометок.\n"
								+ "* Слова греческого текста не нуждающиеся в переводе остаются без перевода."
								+ " Это относится преимущественно к артиклю.\n"
								+ "* Добавленные в русском переводе слова заключены в квадратные скобки."
								+ " Это, как правило, предлоги на месте беспредложных форм греческого текста.\n"
								+ "* Русский перевод передает знаки пунктуации соответствующие пунктуации"
								+ " греческого оригинала.\n"
								+ "* Русский перевод использует заглавные буквы в тех словах, в которых"
								+ " заглавные буквы использованы и в оригинале. Также с большой буквы пишутся слова:"
								+ " Бог, Сын, Дух Святой и т.п.\n\n"
								+ "Последнюю версию дословного перевода можно скачать по адресу: http://translation.example/underl/\n"
								+ "(c) Ivan Petrov, 2008\n"));
		helpForm.addCommand(settingsCommand);
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);

		Calendar.getInstance();
		// Two halves of 10240 bytes; shiftBuffer and seekTo both rely on this split.
		buffer = new byte[20480];
		// Loads the default resourcePath so that the window already holds data before any chapter
		// is chosen.
		openBook();
		fillBuffer();
		new Vector();

		// These values are written into a fresh eight-byte record with readPosition bytes left at
		// zero, and that record is appended on every construction.
		displayFlags = 5;
		lineHeightReduction = 1;
		recordCounter = 0;
		try {
			byte[] r = new byte[8];
			r[4] = (byte) displayFlags;
			r[6] = (byte) lineHeightReduction;
			r[5] = 0;
			RecordStore rs = RecordStore.openRecordStore(
					bookmarkRecordStoreName, true);
			rs.addRecord(r, 0, r.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Each start or resume shows the testament list, not the last screen.
	 */
	protected void startApp() {
		Display.getDisplay(this).setCurrent(testamentList);
	}

	private List testamentList, bookList, chapterList;
	private Command backCommand;
	private Command helpCommand;
	private Command settingsCommand;

	public void commandAction(Command command, Displayable displayable) {
		// testamentList index 0 is the New Testament and any other index is the Old Testament. The
		// same test picks the arrays in later steps.
		if (command == List.SELECT_COMMAND && displayable == testamentList) {
			if (testamentList.getSelectedIndex() == 0) {
				bookList = new List("Новый Завет", List.IMPLICIT);
				for (int i = 0; i < NT.length; i++) {
					bookList.append(NT[i], null);
				}
			} else {
				bookList = new List("Ветхий Завет", List.IMPLICIT);
				for (int i = 0; i < OT.length; i++) {
					bookList.append(OT[i], null);
				}
			}
			bookList.setTicker(new Ticker(
					"Выберите книгу с которой вы желаете работать"));
			bookList.addCommand(settingsCommand);
			bookList.addCommand(backCommand);
			bookList.setCommandListener(this);

			Display.getDisplay(this).setCurrent(bookList);
		} else if (command == List.SELECT_COMMAND && displayable == bookList) {
			// The book list was filled from NT or OT by this same test, so its index is valid only
			// for the matching arrays.
			if (testamentList.getSelectedIndex() == 0) {
				chapterList = new List(NT[bookList.getSelectedIndex()],
						List.IMPLICIT);
				// Chapter entries are labelled 1 to the count in NT_CHAPTERS or OT_CHAPTERS; a
				// list position p stands for chapter p + 1.
				for (int i = 0; i < NT_CHAPTERS[bookList.getSelectedIndex()]; i++) {
					chapterList.append(Integer.toString(i + 1), null);
				}
			} else {
				chapterList = new List(OT[bookList.getSelectedIndex()],
						List.IMPLICIT);
				for (int i = 0; i < OT_CHAPTERS[bookList.getSelectedIndex()]; i++) {
					chapterList.append(Integer.toString(i + 1), null);
				}
			}
			chapterList.setTicker(new Ticker("Выберите главу книги"));
			chapterList.addCommand(settingsCommand);
			chapterList.addCommand(backCommand);
			chapterList.setCommandListener(this);

			Display.getDisplay(this).setCurrent(chapterList);
		} else if (command == List.SELECT_COMMAND && displayable == chapterList) {
			Integer chapter = new Integer(chapterList.getSelectedIndex() + 1);
			if (testamentList.getSelectedIndex() == 0) {
				// Example: NT book 0, chapter 3 gives "/NT/Mt3.htm".
				resourcePath = "/NT/"
						+ NT_ABBREVIATIONS[bookList.getSelectedIndex()]
						+ chapter.toString() + ".htm";
			} else {
				resourcePath = "/OT/"
						+ OT_ABBREVIATIONS[bookList.getSelectedIndex()]
						+ chapter.toString() + ".htm";
			}
			// openBook resets bufferOffset and reads the length header, fillBuffer loads the first
			// window, and readPosition starts at zero, all before the canvas is created.
			openBook();
			fillBuffer();
			readPosition = 0;
			Display.getDisplay(this).setCurrent(
					new BookCanvas(this, fontSizeGroup.getSelectedIndex()));
			return;
		} else if (command == backCommand) {
			if (displayable == chapterList) {
				Display.getDisplay(this).setCurrent(bookList);
			} else if (displayable == bookList) {
				Display.getDisplay(this).setCurrent(testamentList);
			} else if (displayable == settingsForm) {
				// Settings are persisted only on Back from this form; other exits do not save
				// them.
				saveSettings();
				Display.getDisplay(this).setCurrent(previousScreen);
			} else if (displayable == helpForm) {
				Display.getDisplay(this).setCurrent(testamentList);
			}
			return;
		} else if (command == helpCommand) {
			Display.getDisplay(this).setCurrent(helpForm);
		} else if (command == settingsCommand) {
			previousScreen = displayable;
			Display.getDisplay(this).setCurrent(settingsForm);
		}
	}

	/**
	 * File position of buffer[0], counted from the byte after the four-byte length header.
	 */
	private int bufferOffset;
	private InputStream dataStream;
	/**
	 * Reset to 0 on each chapter selection; saveBookmark stores it in bytes 0-3.
	 */
	int readPosition;
	/**
	 * Read as a big-endian int from the first four bytes of the resource.
	 */
	int fileLength;
	int lineHeightReduction;
	private int recordCounter;
	int displayFlags;
	private byte[] buffer;

	/**
	 * NT, NT_ABBREVIATIONS and NT_CHAPTERS are parallel, 27 entries each. OT, OT_ABBREVIATIONS and
	 * OT_CHAPTERS are parallel, 20 entries each. A book at index i must share i across all three
	 * arrays.
	 */
	private final static String[] NT = { "От Матфея", "От Марка", "От Луки",
			"От Иоанна", "Деяния", "Иакова", "1-е Петра", "2-е Петра",
			"1-е Иоанна", "2-е Иоанна", "3-е Иоанна", "Иуда", "К Римлянам",
			"1-е Коринфянам", "2-е Коринфянам", "К Галатам", "К Ефесянам",
			"К Филиппийцам", "К Колоссянам", "1-е Фессалоникийцам",
			"2-е Фессалоникийцам", "1-е Тимофею", "2-е Тимофею", "К Титу",
			"К Филимону", "К Евреям", "Откровение" };
	private final static String[] NT_ABBREVIATIONS = { "Mt", "Mk", "Lk", "Jn", "Acts",
			"Jas", "1Pet", "2Pet", "1Jn", "2Jn", "3Jn", "Jude", "Rom", "1Cor",
			"2Cor", "Gal", "Eph", "Phil", "Col", "1Thes", "2Thes", "1Tim",
			"2Tim", "Tit", "Phlm", "Heb", "Rev" };
	private final static int[] NT_CHAPTERS = { 28, 16, 24, 21, 28, 5, 5, 3, 5,
			1, 1, 1, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 22 };
	private final static String[] OT = { "Бытие", "Исход", "Левит",
			"Второзаконие", "Руфи", "Плач Иеремии", "Посл.Иеремии",
			"Варуха", "Осии", "Иоиля", "Амоса", "Авдия", "Ионы", "Михея",
			"Наума", "Аввакума", "Софонии", "Аггея", "Захарии", "Малахии" };
	private final static String[] OT_ABBREVIATIONS = { "Gen", "Ex", "Le", "De", "Ru",
			"Lam", "ep_Ieremiya", "Var", "Hos", "Joel", "Amos", "Obad", "Jon",
			"Mic", "Nah", "Hab", "Zeph", "Hag", "Zech", "Mal" };
	private final static int[] OT_CHAPTERS = { 50, 40, 27, 24, 4, 5, 1, 5, 14,
			3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4 };

	/**
	 * Reads repeatedly because one read call may return fewer bytes than requested; it stops when
	 * the buffer is full or the stream ends, and an IOException keeps whatever was read.
	 */
	private void fillBuffer() {
		int offset = 0;
		try {
			while (offset < buffer.length) {
				int dataRead = dataStream.read(buffer, offset, buffer.length
						- offset);

				if (dataRead <= 0) {
					break;
				}

				offset += dataRead;
			}
		} catch (IOException e) {
		}

		// Marks the end of data with 0, for example 5000 bytes read gives buffer[5000] = 0; a full
		// buffer has no marker.
		if (offset >= 0 && offset < 20480) {
			buffer[offset] = 0;
		}

	}

	private boolean seekTo(int position) {

		// Aims to place the target in the middle of the window: position 30000 skips 19760 bytes
		// from the start, so after a fill the target is at buffer index 10240; positions up to
		// 10240 skip nothing.
		int skip = (position <= 10240) ? 0 : (position - 10240);

		// A target before the window cannot be reached by skipping forward, so the stream is
		// reopened and bufferOffset returns to 0.
		if (position < bufferOffset) {
			openBook();
		} else {
			bufferOffset += 20480;
			skip -= bufferOffset;
		}

		if (skip > 0) {
			long skipped = 0L;

			try {
				// skip may stop short of the target, so it is called again while it moves the
				// stream.
				long step;
				while (skipped < skip
						&& (step = dataStream.skip(skip - skipped)) > 0L) {
					skipped += step;
				}
			} catch (IOException e) {
			}

			// The stream ended before the target, so false is returned and bufferOffset is not
			// advanced by skip.
			if (skipped < skip) {
				return false;
			}

			bufferOffset += skip;
		}

		fillBuffer();
		return true;
	}

	/**
	 * Closes any previous stream first; close failures are ignored.
	 */
	private void openBook() {
		bufferOffset = 0;
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (IOException e) {
			}
		}

		dataStream = this.getClass().getResourceAsStream(resourcePath);

		try {
			DataInputStream lengthStream = new DataInputStream(dataStream);
			// Consumes the four-byte header, so later reads start at file position 0 as counted by
			// bufferOffset.
			fileLength = lengthStream.readInt();
		} catch (IOException e) {
		}

	}

	/**
	 * Returns the byte at file position index, or '\0' when seekTo or shiftBuffer cannot supply
	 * it.
	 */
	public final char charAt(int index) {
		if (index < bufferOffset) {
			if (!seekTo(index))
				return '\0';
		} else if (index >= bufferOffset + 20480) {
			// Reading exactly one past the window, as sequential reading does, only slides it by
			// half, for example bufferOffset 0 and index 20480 becomes bufferOffset 10240 and
			// buffer index 10240.
			if (index == bufferOffset + 20480) {
				if (!shiftBuffer())
					return '\0';
			} else if (!seekTo(index)) {
				return '\0';
			}
		}

		// index minus bufferOffset is always within 0 to 20479 here, because the branches above
		// moved the window to cover index.
		return ByteUtils.toUnsignedChar(buffer[index - bufferOffset]);
	}

	/**
	 * Keeps the newer half, moves the window forward by 10240, and refills the second half from
	 * the stream.
	 */
	private boolean shiftBuffer() {
		System.arraycopy(buffer, 10240, buffer, 0, 10240);
		// Until new bytes replace it, the end marker keeps the old second half from being read
		// again as text.
		buffer[10240] = 0;
		bufferOffset += 10240;
		int offset = 0;
		try {
			while (offset < 10240) {
				int dataRead = dataStream.read(buffer, offset + 10240,
						10240 - offset);
				if (dataRead <= 0) {
					// No new bytes at all means the end of the stream, so false is returned; the
					// window has already moved by 10240 at this point.
					if (offset == 0)
						return false;
					else
						break;
				}
				offset += dataRead;
			}
		} catch (IOException e) {
		}

		// A partial refill gets a 0 end marker right after the last byte read.
		if (offset < 10240) {
			buffer[offset + 10240] = 0;
		}
		return true;
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	/**
	 * Shows the chapter list built by the last book selection.
	 */
	public final void showChapterList() {
		Display.getDisplay(this).setCurrent(chapterList);
	}
}
