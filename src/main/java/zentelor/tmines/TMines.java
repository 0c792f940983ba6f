/*
 * MIDlet entry point that runs the main menu and holds the settings, key bindings and high scores
 * the other screens reach through getInstance. The constructor loads settings from record 1 and
 * three scores from records 2 to 4 of the "tmines" record store, or creates the store on first
 * run. Screens change the public fields directly and call startApp to come back to the menu.
 * destroyApp writes everything back before exiting.
 */
package zentelor.tmines;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class TMines extends MIDlet implements CommandListener {
    
	/**
	 * Set by the constructor; getInstance returns null until the MIDlet exists.
	 */
	static private TMines instance = null;
	
    /**
     * Each entry's position is the case number handled in commandAction.
     */
    private static String[] menuItems = {"Start Game", "Set Level", "Cell Size", "Controls", "High Scores", "Help", "Quit"};
    protected List		menu = new List ("TMines Menu", Choice.IMPLICIT, menuItems, null);
	
	String[] 			playerNames = {"Nobody", "Nobody", "Nobody"};
	/**
	 * One slot per level, Easy, Medium and Hard, matching the high score screen; every time starts
	 * at 9999 seconds.
	 */
	short[]				highScores = {9999, 9999, 9999};

    // screen parameters
    public short 	sizeX 		= 8, 
    				sizeY 		= 8, 
    				mineCount 	= 10,
    				cellSize	= 9;
    
    public static final Command FLAG_COMMAND = new Command("Flag", Command.SCREEN, 1);    
    public static final Command OPEN_COMMAND = new Command("Open", Command.SCREEN, 1);
    public static final Command AUTO_OPEN_COMMAND = new Command("AutoOp", Command.SCREEN, 1);
	
	// default settings
	public Command firstGameCommand = FLAG_COMMAND; 
	/**
	 * The defaults match what loadControls gives for flag 0, open 1, auto-open 2: flag on the
	 * first game command, open on the second, auto-open on the joystick.
	 */
	public Command secondGameCommand = OPEN_COMMAND;
	public int joystickKey = Canvas.KEY_NUM5, flagKey = Canvas.KEY_NUM1, openKey = Canvas.KEY_NUM3, autoOpenKey = Canvas.KEY_NUM5;
    
    protected MineCanvas	game = null;
    
    RecordStore recordStore;
    
    /**
     * Set by pauseApp, so the startApp that resumes the MIDlet keeps the paused screen and game.
     */
    private boolean pausedBySystem = false;
        
	public static TMines getInstance() {
		return instance;
	}

    public TMines () {
    	super();
    	instance = this;

    	menu.addCommand(new Command("Exit", Command.BACK, 2));
    	
    	try {
            recordStore = RecordStore.openRecordStore("tmines", false);
    		
    		byte[] aRecord = recordStore.getRecord(1);
    		int[] record = new int[aRecord.length];
    		for (int i = 0; i < aRecord.length; i++) {
    			// Record bytes are signed, so negative values get 256 added; a stored -1 becomes
    			// 255.
    			record[i] = (aRecord[i] < 0 ? (aRecord[i] + 256) : aRecord[i]);
    		}
    		
    		// Each size is two bytes, high byte first, so bytes 0 and 30 give 30.
    		sizeX = (short) (record[0] * 256 + record[1]);
    		sizeY = (short) (record[2] * 256 + record[3]);
    		mineCount = (short) (record[4] * 256 + record[5]);
    		cellSize = (short) record[6];
    		
    		// load controls
    		ControlsForm.loadControls(aRecord, 7);
    		
        	for (short i = 0; i < 3; i++) {
        		byte[] bytes = recordStore.getRecord(i+2);
        		// A score record holds the time as two bytes, high first, then the player name.
        		// Bytes 39 and 15 give 39 * 256 + 15 = 9999.
        		highScores[i] = (short) (((bytes[0] < 0) ? bytes[0] + 256 : bytes[0]) * 256 + ((bytes[1] < 0) ? bytes[1] + 256 : bytes[1]));
        		this.playerNames[i] = new String(bytes, 2, bytes.length - 2);
        	}
    	} catch (RecordStoreNotFoundException ex) {
    		try {
    			recordStore = RecordStore.openRecordStore("tmines", true);
    			// create the settings record and the three score records
    			byte[] aRecord = new byte[1];
    			recordStore.addRecord(aRecord, 0, aRecord.length);
    			for (short i = 0; i < 3; i++) {
        			recordStore.addRecord(aRecord, 0, aRecord.length);
    			}
    		} catch (Exception ex2) {
    			recordStore = null;
    		}
    	} catch (Exception ex) {
			// A short record leaves the defaults; the store stays open, so the next save rewrites it.
    	}
	}
	
	/**
	 * Writes the 10-byte settings record in the layout the constructor reads: bytes 0 to 6 for
	 * sizes and cell size, 7 to 9 for control indices. It then saves the scores and closes the
	 * store, and any error is ignored.
	 */
	public void saveSettings() {
    	try {
	    	if (recordStore != null) {
	    		byte[] recordBytes = new byte[10];
	    		// Quotient and remainder by 256 invert the read; a width of 300 gives 1 and 44.
	    		short[] records = {(short) (sizeX / 256), (short) (sizeX % 256), (short) (sizeY / 256), (short) (sizeY % 256), (short) (mineCount / 256), (short) (mineCount % 256), cellSize};
	    		for (short i = 0; i < records.length; i++) {
	    			recordBytes[i] = (byte) records[i];
	    		}
	    		// save controls
	    		ControlsForm.saveControls(recordBytes, 7);
	    		
				recordStore.setRecord(1, recordBytes, 0, recordBytes.length);

				saveScores();

				// close the record store
				recordStore.closeRecordStore();
	    	}
    	} catch (Exception ex) {
    	}
	}
	
	/**
	 * Rewrites records 2 to 4 from one shared buffer. Only the two score bytes plus each name's
	 * bytes are written, so leftover bytes from a longer earlier name are not stored.
	 */
	protected void saveScores() {
		if (recordStore == null) return;

		try {
			byte[] recordBytes = new byte[100];
			for (short i = 0; i < 3; i++) {
				recordBytes[0] = (byte) (highScores[i] / 256);
				recordBytes[1] = (byte) (highScores[i] % 256);
				byte[] nameBytes = playerNames[i].getBytes();
				System.arraycopy(nameBytes, 0, recordBytes, 2, nameBytes.length);
				recordStore.setRecord(i + 2, recordBytes, 0, nameBytes.length + 2);
			}
		} catch (Exception ex) {
		}
	}

    /**
     * commandAction calls this both for Quit and for the menu's Exit command.
     */
    protected void destroyApp(boolean unconditional) {
       	menu =  null;
       	saveSettings();
	
	notifyDestroyed();
    }
    
    protected void pauseApp() {
    	// The canvas is marked for a full repaint so it redraws everything once shown again.
    	pausedBySystem = true;
    	if (game != null) {
    		game.backgroundDirty = true;
    		game.needsRedraw = true;
    		game.fullRedraw = true;
    	}
    }
    
    protected void startApp() {
    	if (pausedBySystem) {
    		pausedBySystem = false;
    		return;
    	}
    	// Every other call, including those from screens returning here, discards the current game
    	// and shows the menu.
    	game = null;
    	Display.getDisplay(this).setCurrent(menu);
       	menu.setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable s) {
			int type = menu.getSelectedIndex();
			// The menu's Exit command is handled like the Quit entry.
			if (c.getCommandType() == Command.BACK) {
				type = 6;
			}
			
			try {
				switch (type) {
					case 0:
						// Dropping the old board image and calling System.gc before creating
						// MineCanvas lets the old board's memory be reclaimed before the new one
						// is allocated.
						if (game != null) {
							game.boardImage = null;
							game.boardGraphics = null;
						}
						game = null;
						System.gc();
						Display.getDisplay(this).setCurrent(game = new MineCanvas());
						
						return;
					case 1:
						Display.getDisplay(this).setCurrent(new LevelList());
						break;
					case 2:
						Display.getDisplay(this).setCurrent(new CellSizeList());
						break;
					case 3:
						Display.getDisplay(this).setCurrent(new ControlsForm());
						break;
					case 4:
						new MessageForm("High Scores", "Easy: " + playerNames[0] + " (" + highScores[0] + "s)"
										+ "\nMedium: " + playerNames[1] + " (" + highScores[1] + "s)"
										+ "\nHard: " + playerNames[2] + " (" + highScores[2] + "s)", menu);
						break;
					case 5:
						String message = "Uncover all fields without hitting a mine. Digits on uncovered fields indicate the number of mines in the immediate (8-) neighborhood. "
							+ "You may mark fields as mined with the flag command. \n"
							+ " Move around with joystick or 2-4-6-8 number keys. \nUncover a field with the Open command. \nThe AutoOpen command uncovers all non-flagged fields in the neigborhood "
							+ "if the digit shown on the current field equals the number of flags around.\nHit * during the game to pause or exit.";
						new MessageForm("Help", message, menu);
						break;
					case 6:
						destroyApp(true);
						break;
				}
			} catch (Exception ex) {
				// An exception from building a screen is shown as its class name and message,
				// returning to the menu.
				new MessageForm("TMines Error", ex.getClass().getName() + " " + ex.getMessage(), menu);
			}
		}
    }
