/*
 * Edits the board width, height and mine count, prefilled from the current settings. Accept parses
 * all three fields, rejects boards over 600 cells, stores the values and returns to the main menu.
 * Cancel goes back to the screen passed in, with nothing changed.
 */
package zentelor.tmines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * CustomSizeForm is responsible for setting a visual custom board.
 */    
public class CustomSizeForm extends Form implements CommandListener {
    
    /**
     * Screen shown again on Cancel; LevelList passes itself.
     */
    private Displayable previous;

    /**
     * Width and height accept at most two digits, the mine count at most three.
     */
    TextField sizeXField = new TextField("Size X:", String.valueOf(TMines.getInstance().sizeX), 2, TextField.NUMERIC);
    TextField sizeYField = new TextField("Size Y:", String.valueOf(TMines.getInstance().sizeY), 2, TextField.NUMERIC);
    TextField minesField = new TextField("Number of Mines:", String.valueOf(TMines.getInstance().mineCount), 3, TextField.NUMERIC);
    
    public CustomSizeForm(Displayable prev) {
		super("Define Screen");
		previous = prev;
		
		this.append(sizeXField);
		this.append(sizeYField);
		this.append(minesField);
		
		this.addCommand(new Command("Accept", Command.OK, 1));
		this.addCommand(new Command("Cancel", Command.BACK, 1));
		
		this.setCommandListener(this);
    }
        
    public void commandAction(Command c, Displayable s) {
		switch (c.getCommandType()) {
			case Command.BACK:
				Display.getDisplay(TMines.getInstance()).setCurrent(previous);
				break;
			case Command.OK:
				// All three fields are read before any setting changes, so an empty one changes none.
				short sizeX, sizeY, mines;
				try {
					sizeX = (short) Integer.parseInt(sizeXField.getString());
					sizeY = (short) Integer.parseInt(sizeYField.getString());
					mines = (short) Integer.parseInt(minesField.getString());
				} catch (NumberFormatException ex) {
					new MessageForm("TMines Error", "Size X, Size Y and Number of Mines each need a number.", this);
					break;
				}
				// The product is checked before anything is stored. So 25 x 25 = 625 shows a
				// message that returns to this form, while 30 x 20 = 600 is accepted.
				if (sizeX * sizeY > 600) {
					new MessageForm("Too big", "X x Y must not exceed 600.", this);
				} else {
					TMines.getInstance().sizeX = sizeX;
					TMines.getInstance().sizeY = sizeY;
					TMines.getInstance().mineCount = mines;
					
					// Boards above 375 cells are forced to the small cell size, the same threshold
					// CellSizeList warns about; 24 x 16 = 384 switches to 7.
					if ((TMines.getInstance().sizeX * TMines.getInstance().sizeY) > 375) {
						TMines.getInstance().cellSize = 7;
					}
					
					TMines.getInstance().startApp();
				}
				break;
		}
	}
}
