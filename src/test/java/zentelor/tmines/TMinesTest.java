/*
 * Headless JUnit suite that boots the MIDlet once inside MicroEmulator and plays it through its
 * menus, forms and game canvas. Before each test it resets the board, cell size and controls. Each
 * test then selects list items, fires commands at the screens' listeners and sends key codes to
 * the canvas, waiting after each step because screens change asynchronously. Private MineCanvas
 * state is read and written by reflection through get, num and set, which always act on the game
 * field, so startGame must run before them. Each cell byte keeps its neighbour count in the low
 * four bits (9 for a mine), with FLAG and REVEALED as extra bits.
 */
package zentelor.tmines;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator, headless and in-process, as a player does.
 */
public class TMinesTest {

	/**
	 * Fresh commands of OK and BACK type, handed straight to a screen's commandAction as if the
	 * player had pressed that soft key.
	 */
	final Command OK = new Command("Ok", Command.OK, 1), BACK = new Command("Back", Command.BACK, 1);
	/**
	 * Bits added to a cell's count byte; masking with 0x0F strips them back to the count.
	 */
	static final byte FLAG = 0x10, REVEALED = 0x40;

	TMines tmines;
	MineCanvas game;

	@BeforeClass
	public static void startPhone() {
		// Runs once per class; loading the MIDlet through the system class loader lets the tests
		// cast screens to MineCanvas and compare against TMines's static commands.
		Headless.main(new String[] {"--usesystemclassloader", "zentelor.tmines.TMines"});
	}

	@Before
	public void toMenu() {
		// The same MIDlet instance serves every test, so each test first restores an 8x8 board
		// with 10 mines and cell size 9.
		tmines = TMines.getInstance();
		tmines.sizeX = 8;
		tmines.sizeY = 8;
		tmines.mineCount = 10;
		tmines.cellSize = 9;
		// By the controls tests' expectations, choice index i stands for key 2i+1, so these bytes
		// put open on 3, flag on 1 and auto-open on 5.
		ControlsForm.loadControls(new byte[] {1, 0, 2}, 0);
		tmines.startApp();
		shown("TMines Menu");
	}

	/** A trial game left running would show its message over a later test: let it run out. */
	@After
	public void endTrial() {
		// Only a trial game that is still counting down needs this; expire waits for its own tick
		// to end it.
		if (game != null && game.trialMode && !game.expired) expire();
	}

	// ---- the jobs

	@Test
	public void startShowsMenuAndCreatesStore() throws Exception {
		List menu = (List) shown("TMines Menu");
		String[] items = {"Start Game", "Set Level", "Cell Size", "Controls", "High Scores", "Help", "Quit"};
		assertEquals(items.length, menu.size());
		for (int i = 0; i < items.length; i++) assertEquals(items[i], menu.getString(i));
		assertEquals("Exit", ((Command) commands(menu).elementAt(0)).getLabel());
		// The store is expected to hold four records as soon as the MIDlet has started.
		assertEquals(4, tmines.recordStore.getNumRecords());
	}

	@Test
	public void playFlagsOpensAndEndsOnMine() {
		startGame();
		assertTrue(commands(game).contains(TMines.FLAG_COMMAND) && commands(game).contains(TMines.OPEN_COMMAND));
		byte[][] cells = cells();
		// safe is the first non-mine cell (count 0 to 8) and mine the first mine, each as {col,
		// row}.
		int[] safe = find(cells, 0, 8), mine = find(cells, 9, 9);
		// A new board starts with the cursor at column 0, so one RIGHT leaves it at 1.
		game.keyReleased(game.getKeyCode(Canvas.RIGHT));
		assertEquals(1, num("cursorCol"));

		moveTo(safe[0], safe[1]);
		// The flag key and FLAG_COMMAND both toggle the same bit, and flagCount follows the bit.
		game.keyReleased(tmines.flagKey);
		assertEquals(FLAG, cells[safe[1]][safe[0]] & FLAG);
		assertEquals(1, num("flagCount"));
		game.commandAction(TMines.FLAG_COMMAND, game);
		assertEquals(0, cells[safe[1]][safe[0]] & FLAG);
		game.keyReleased(tmines.openKey);
		assertEquals(REVEALED, cells[safe[1]][safe[0]] & REVEALED);
		// Flagging an already revealed cell is refused, so flagCount stays at 0.
		game.keyReleased(tmines.flagKey);
		assertEquals(0, num("flagCount"));
		assertFalse(game.gameOver);

		moveTo(mine[0], mine[1]);
		game.commandAction(TMines.OPEN_COMMAND, game);
		assertTrue(game.gameOver);
		// On a loss every mine on the board is uncovered, not just the one opened.
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				if ((cells[y][x] & 0x0F) == 9) assertEquals(REVEALED, cells[y][x] & REVEALED);
		assertTrue(commands(game).contains(game.restartCommand) && commands(game).contains(game.mainMenuCommand));
		assertFalse(commands(game).contains(TMines.OPEN_COMMAND));

		MineCanvas old = game;
		// Restart builds a new MineCanvas rather than resetting the old one.
		game.commandAction(game.restartCommand, game);
		assertNotSame(old, tmines.game);
		waitFor(() -> current() == tmines.game);
	}

	@Test
	public void hardBoardScrollsWithTheCursor() {
		menu(1);
		// Item 2 is the hard level, at least 30 columns wide given the move to column 29.
		select((List) shown("Choose Level"), 2);
		startGame();
		assertEquals(Boolean.TRUE, get("hasHorizontalScroll"));
		moveTo(22, 0);
		assertEquals(-7, num("originX"));
		moveTo(29, 0);
		assertEquals(29, num("visibleEndCol"));
		// At the last column the board's right edge sits 3 pixels inside the canvas; on a
		// 176-pixel canvas that is -210 + 176 - 3 = -37.
		assertEquals(-30 * 7 + game.getWidth() - 3, num("originX"));

		// the scroll bar's grey track; the phone's own paint may take the redraw first, so ask again
		Image screen = Image.createImage(game.getWidth(), game.getHeight());
		int[] pixel = new int[1];
		waitFor(() -> {
			game.needsRedraw = true;
			game.paint(screen.getGraphics());
			screen.getRGB(pixel, 0, 1, 0, game.getHeight() - 3, 1, 1);
			// Checks the pixel at column 0, three rows above the bottom, with alpha masked off.
			return (pixel[0] & 0xFFFFFF) == 0xC8C8C8;
		});

		moveTo(0, 0);
		// Returning to the corner scrolls the board fully back.
		assertEquals(0, num("scrollX"));
		assertEquals(0, num("originX"));
	}

	@Test
	public void pauseKeepsPausedTimeOffTheClock() {
		startGame();
		// The star key pauses; while paused, the NUM6 move is ignored and the cursor stays at 0.
		game.keyReleased(Canvas.KEY_STAR);
		assertEquals(Boolean.TRUE, get("paused"));
		assertTrue(commands(game).contains(game.resumeCommand));
		game.keyReleased(Canvas.KEY_NUM6);
		assertEquals(0, num("cursorCol"));

		long start = num("startTime");
		set("pausedAt", new Long(num("pausedAt") - 10000));
		game.commandAction(game.resumeCommand, game);
		assertEquals(Boolean.FALSE, get("paused"));
		assertTrue(num("startTime") - start >= 10000);

		// Clearing fullRedraw first proves that pauseApp sets it; startApp then returns to the
		// same game, not the menu.
		game.fullRedraw = false;
		tmines.pauseApp();
		assertTrue(game.fullRedraw);
		tmines.startApp();
		assertSame(game, tmines.game);
		assertSame(game, shown(null));
	}

	@Test
	public void trialEndsAnyBoardButEasyAfter45Seconds() throws Exception {
		startGame();
		assertFalse(game.trialMode);
		// The easy preset (8x8, 10 mines) never runs in trial mode, even with 50 s on its clock.
		MineCanvas easy = game;
		set("startTime", new Long(System.currentTimeMillis() - 50000));

		// One extra mine makes the board non-easy; this game is left paused in the menu with an
		// aged clock.
		tmines.mineCount = 11;
		startGame();
		game.keyReleased(Canvas.KEY_STAR);
		game.commandAction(game.mainMenuCommand, game);
		set("startTime", new Long(System.currentTimeMillis() - 50000));
		// Gives any running tick time to fire; neither the easy game nor the abandoned one may
		// expire.
		Thread.sleep(1200);
		assertFalse(easy.expired || game.expired);
		shown("TMines Menu");

		startGame();
		assertTrue(game.trialMode);
		Form message = expire();
		assertEquals("This trial version", ((StringItem) message.get(0)).getText().substring(0, 18));
		// Once expired, the open key no longer reveals cells.
		game.keyReleased(tmines.openKey);
		assertEquals(0, cells()[0][0] & REVEALED);
		press(message, OK);
		assertSame(game, shown(null));
	}

	@Test
	public void fasterWinAsksForNameAndStoresIt() throws Exception {
		// A 9999 s easy record means any win beats it.
		tmines.highScores[0] = 9999;
		startGame();
		byte[][] cells = cells();
		for (short y = 0; y < 8; y++)
			for (short x = 0; x < 8; x++)
				if ((cells[y][x] & (REVEALED | 0x0F)) < 9) {
					assertEquals(0, num("gameState"));
					game.revealCell(x, y);
				}
		assertEquals(2, num("gameState"));
		// After a win (gameState 2) further key presses do not change the state.
		game.keyPressed(tmines.openKey);
		game.keyReleased(tmines.openKey);
		assertEquals(2, num("gameState"));

		PlayerNameBox box = (PlayerNameBox) shown("Player Name");
		box.setString("Ann");
		box.commandAction(OK, box);
		assertEquals("Ann", tmines.playerNames[0]);
		assertTrue(tmines.highScores[0] < 9999);
		assertSame(game, shown(null));
		// Record 2 is expected to hold the easy winner's name from byte offset 2.
		assertEquals("Ann", new String(tmines.recordStore.getRecord(2), 2, 3));
	}

	@Test
	public void setLevelPicksPresetsAndUserDefinedSizes() {
		menu(1);
		// Item 1 is the 16-wide preset with 40 mines.
		select((List) shown("Choose Level"), 1);
		shown("TMines Menu");
		assertEquals(16, tmines.sizeX);
		assertEquals(40, tmines.mineCount);

		menu(1);
		select((List) shown("Choose Level"), 3);
		CustomSizeForm form = (CustomSizeForm) shown("Define Screen");
		form.sizeXField.setString("20");
		form.sizeYField.setString("20");
		// An empty mine count brings up an error, and the sizes stay unchanged until a valid
		// entry.
		form.minesField.setString("");
		form.commandAction(OK, form);
		press(shown("TMines Error"), OK);
		assertEquals(16, tmines.sizeX);
		form.minesField.setString("50");
		form.commandAction(OK, form);
		shown("TMines Menu");
		assertEquals(20, tmines.sizeX);
		assertEquals(20, tmines.sizeY);
		assertEquals(50, tmines.mineCount);
		// The user-defined 20x20 board also switches the cell size to 7.
		assertEquals(7, tmines.cellSize);
	}

	@Test
	public void cellSizeLargeOnBigBoardWarnsAndKeepsIt() {
		List list = (List) menu(2);
		// Item 0 of the Cell Size list gives 7 and item 1 gives 9.
		list.setSelectedIndex(0, true);
		press(list, OK);
		shown("TMines Menu");
		assertEquals(7, tmines.cellSize);

		tmines.sizeX = 30;
		tmines.sizeY = 16;
		list = (List) menu(2);
		list.setSelectedIndex(1, true);
		press(list, OK);
		// On a 30x16 board the larger size still applies; the warning only informs.
		Form warning = (Form) shown("Warning");
		assertEquals(9, tmines.cellSize);
		press(warning, OK);
		shown("TMines Menu");
	}

	@Test
	public void controlsSetKeysAndSoftButtons() {
		menu(3);
		ControlsForm form = (ControlsForm) shown("Set Controls");
		// Choice indexes 0, 2 and 1 map to keys 1, 5 and 3.
		form.openChoice.setSelectedIndex(0, true);
		form.flagChoice.setSelectedIndex(2, true);
		form.autoOpenChoice.setSelectedIndex(1, true);
		form.commandAction(OK, form);
		shown("TMines Menu");
		assertEquals(Canvas.KEY_NUM1, tmines.openKey);
		assertEquals(Canvas.KEY_NUM5, tmines.flagKey);
		assertEquals(Canvas.KEY_NUM3, tmines.autoOpenKey);
		assertEquals(Canvas.KEY_NUM5, tmines.joystickKey);
		// The first soft command follows the open choice and the second the auto-open choice.
		assertSame(TMines.OPEN_COMMAND, tmines.firstGameCommand);
		assertSame(TMines.AUTO_OPEN_COMMAND, tmines.secondGameCommand);
	}

	@Test
	public void highScoresAndHelpReturnToMenu() {
		Form scores = (Form) menu(4);
		assertEquals("High Scores", scores.getTitle());
		String text = ((StringItem) scores.get(0)).getText();
		assertTrue(text.startsWith("Easy: " + tmines.playerNames[0] + " (" + tmines.highScores[0] + "s)"));
		press(scores, OK);
		shown("TMines Menu");

		Form help = (Form) menu(5);
		assertEquals("Help", help.getTitle());
		assertTrue(((StringItem) help.get(0)).getText().startsWith("Uncover all fields"));
		press(help, OK);
		shown("TMines Menu");
	}

	@Test
	public void exitSavesSettingsAndNextStartLoadsThem() throws Exception {
		tmines.sizeX = 300;
		tmines.sizeY = 2;
		tmines.mineCount = 12;
		tmines.cellSize = 7;
		ControlsForm.loadControls(new byte[] {0, 2, 1}, 0);
		tmines.highScores[1] = 77;
		tmines.playerNames[1] = "Bo";
		// Back on the main menu exits, and exiting saves the settings.
		tmines.commandAction(BACK, tmines.menu);

		RecordStore store = RecordStore.openRecordStore("tmines", false);
		// Record 1 stores sizeX 300 as the big-endian pair 1, 44 (256 + 44), then sizeY 0, 2,
		// mines 0, 12, the cell size and the three control choices.
		assertArrayEquals(new byte[] {1, 44, 0, 2, 0, 12, 7, 0, 2, 1}, store.getRecord(1));
		// A one-byte record 4 is written to check that the next saveScores rewrites it in full.
		store.setRecord(4, new byte[1], 0, 1);

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		TMines next = TMines.getInstance();
		assertNotSame(tmines, next);
		assertEquals(300, next.sizeX);
		assertEquals(12, next.mineCount);
		assertEquals(7, next.cellSize);
		assertEquals(Canvas.KEY_NUM1, next.openKey);
		assertEquals(Canvas.KEY_NUM5, next.flagKey);
		assertSame(TMines.OPEN_COMMAND, next.firstGameCommand);
		assertSame(TMines.AUTO_OPEN_COMMAND, next.secondGameCommand);
		assertEquals(77, next.highScores[1]);
		assertEquals("Bo", next.playerNames[1]);
		next.saveScores();
		assertEquals("Nobody", new String(store.getRecord(4), 2, 6));
	}

	// ---- the rules the jobs rest on

	@Test
	public void minesAreCountedAroundEachCell() throws Exception {
		startGame();
		for (int round = 0; round < 5; round++) {
			// Re-places the mines five times; each round must give exactly 10 mines, and every
			// other cell must hold its count of neighbouring mines.
			game.placeMines();
			byte[][] cells = cells();
			int mines = 0;
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 8; x++) {
					// A whole-byte compare works here because no cell is flagged or revealed yet.
					if (cells[y][x] == 9) {
						mines++;
						continue;
					}
					assertEquals(around(cells, x, y, 9, 0x0F), cells[y][x]);
				}
			assertEquals(10, mines);
		}
	}

	@Test
	public void zeroOpensItsAreaButNotFlags() throws Exception {
		startGame();
		int[] zero;
		while ((zero = find(cells(), 0, 0)) == null) game.placeMines();
		byte[][] cells = cells();
		// Flags the zero's left neighbour, or its right one when the zero is in column 0.
		int flagX = zero[0] == 0 ? 1 : zero[0] - 1;
		moveTo(flagX, zero[1]);
		game.keyReleased(tmines.flagKey);
		game.revealCell((short) zero[0], (short) zero[1]);

		int covered = 0;
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				if ((cells[y][x] & REVEALED) == 0) {
					covered++;
					continue;
				}
				assertNotEquals(9, cells[y][x] & 0x0F);
				// Every revealed zero must have no neighbour that is both covered and unflagged,
				// so the flood stopped only at flags.
				if ((cells[y][x] & 0x0F) == 0) assertEquals(0, around(cells, x, y, 0, REVEALED | FLAG));
			}
		assertEquals(0, cells[zero[1]][flagX] & REVEALED);
		// The flagged cell stays covered and still counts toward remainingCells.
		assertEquals(covered, num("remainingCells"));
	}

	@Test
	public void autoOpenNeedsFlagsMatchingTheDigit() {
		startGame();
		byte[][] cells = cells();
		int[] digit = find(cells, 1, 8);
		moveTo(digit[0], digit[1]);
		game.keyReleased(tmines.openKey);
		game.keyReleased(tmines.autoOpenKey);
		// With no flags placed, auto-open reveals none of the digit's neighbours.
		assertEquals(0, around(cells, digit[0], digit[1], REVEALED, REVEALED));

		for (int y = digit[1] - 1; y <= digit[1] + 1; y++)
			for (int x = digit[0] - 1; x <= digit[0] + 1; x++)
				if (y >= 0 && y < 8 && x >= 0 && x < 8 && cells[y][x] == 9) {
					moveTo(x, y);
					game.keyReleased(tmines.flagKey);
				}
		moveTo(digit[0], digit[1]);
		game.commandAction(TMines.AUTO_OPEN_COMMAND, game);
		assertFalse(game.gameOver);
		// Once flags match the digit, auto-open uncovers every other neighbour without hitting a
		// mine.
		assertEquals(0, around(cells, digit[0], digit[1], 0, REVEALED | FLAG));
	}

	@Test
	public void tooBigSizesAndSharedKeysAreRefused() {
		menu(1);
		select((List) shown("Choose Level"), 3);
		CustomSizeForm form = (CustomSizeForm) shown("Define Screen");
		form.sizeXField.setString("25");
		form.sizeYField.setString("25");
		form.commandAction(OK, form);
		Form answer = (Form) shown("Too big");
		// A 25x25 entry is refused, the size stays 8, and OK returns to the same form.
		assertEquals(8, tmines.sizeX);
		press(answer, OK);
		assertSame(form, shown("Define Screen"));

		tmines.startApp();
		menu(3);
		ControlsForm controls = (ControlsForm) shown("Set Controls");
		// Flag choice 1 is key 3, which open already uses, so the form reports a conflict and the
		// flag key stays on 1.
		controls.flagChoice.setSelectedIndex(1, true);
		controls.commandAction(OK, controls);
		shown("Conflict");
		assertEquals(Canvas.KEY_NUM1, tmines.flagKey);
	}

	// ---- helpers

	Displayable menu(int item) {
		tmines.menu.setSelectedIndex(item, true);
		tmines.commandAction(List.SELECT_COMMAND, tmines.menu);
		// Returns whichever screen replaced the menu.
		return waitFor(() -> current() != tmines.menu);
	}

	static void select(List list, int index) {
		list.setSelectedIndex(index, true);
		press(list, List.SELECT_COMMAND);
	}

	/** Start Game from the menu; waits until the board is set up and its clock runs. */
	void startGame() {
		tmines.startApp();
		shown("TMines Menu");
		menu(0);
		game = tmines.game;
		// The timer is only set once the board is running, so the clock-based tests wait for it.
		waitFor(() -> current() == game && get("timer") != null);
	}

	/** Moves the game's clock past the trial limit and waits for the game's own tick to end it. */
	Form expire() {
		set("startTime", new Long(System.currentTimeMillis() - 46000));
		waitFor(() -> game.expired);
		return (Form) shown("Trial Version");
	}

	void moveTo(int col, int row) {
		// Thirty presses each of 4 and 2 bring the cursor to the top-left corner on the boards
		// used here (at most 30 columns). It then counts out columns with 6 and rows with 8.
		for (int i = 0; i < 30; i++) {
			game.keyReleased(Canvas.KEY_NUM4);
			game.keyReleased(Canvas.KEY_NUM2);
		}
		for (int i = 0; i < col; i++) game.keyReleased(Canvas.KEY_NUM6);
		for (int i = 0; i < row; i++) game.keyReleased(Canvas.KEY_NUM8);
	}

	byte[][] cells() {
		return (byte[][]) get("cellStates");
	}

	/** The first cell whose count (9 for a mine) lies from `low` to `high`, as {col, row}. */
	static int[] find(byte[][] cells, int low, int high) {
		for (int y = 0; y < cells.length; y++)
			for (int x = 0; x < cells[y].length; x++)
				if ((cells[y][x] & 0x0F) >= low && (cells[y][x] & 0x0F) <= high) return new int[] {x, y};
		// Returns null when no cell matches; zeroOpensItsAreaButNotFlags relies on this to
		// re-place the mines.
		return null;
	}

	/** How many neighbours of (x, y) have (state & mask) == value. */
	static int around(byte[][] cells, int x, int y, int value, int mask) {
		// The centre cell is skipped and off-board cells are clipped, so a corner cell has only
		// three neighbours.
		int n = 0;
		for (int j = y - 1; j <= y + 1; j++)
			for (int i = x - 1; i <= x + 1; i++)
				if ((i != x || j != y) && j >= 0 && j < cells.length && i >= 0 && i < cells[j].length
						&& (cells[j][i] & mask) == value) n++;
		return n;
	}

	/** Waits until the display shows a screen with that title (null for the game canvas). */
	Displayable shown(String title) {
		return waitFor(() -> current() != null && (title == null ? current() instanceof MineCanvas : title.equals(current().getTitle())));
	}

	static Displayable current() {
		return Display.getDisplay(TMines.getInstance()).getCurrent();
	}

	Displayable waitFor(BooleanSupplier condition) {
		// Polls every 10 ms and fails after 3 s. It returns the current screen, not the
		// condition's result.
		long end = System.currentTimeMillis() + 3000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		return current();
	}

	static void press(Displayable d, Command c) {
		((CommandListener) d).commandAction(c, d);
	}

	static Vector commands(Displayable d) {
		try {
			// MIDP gives no way to list a screen's commands, so the emulator's non-public
			// getCommands is called by reflection.
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector) m.invoke(d);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Object get(String name) {
		try {
			return field(name).get(game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	long num(String name) {
		// Widens any numeric field (int, short, long) to long.
		return ((Number) get(name)).longValue();
	}

	void set(String name, Object value) {
		try {
			field(name).set(game, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(String name) throws Exception {
		// Looks only at fields declared on MineCanvas itself.
		Field f = MineCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
