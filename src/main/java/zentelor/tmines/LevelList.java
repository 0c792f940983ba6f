/*
 * Offers three preset boards and a custom option. As an IMPLICIT list, picking an entry fires
 * SELECT_COMMAND at once. A preset writes width, height and mine count into TMines and returns to
 * the main menu, while the custom entry opens CustomSizeForm instead.
 */
package zentelor.tmines;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * List for choosing the board size and mine count.
 */
public class LevelList extends List implements CommandListener {
    
    public LevelList() {
		super("Choose Level", Choice.IMPLICIT);
		this.append("Easy (8x8x10)", null);
		this.append("Medium (16x16x40)", null);
		this.append("Hard (30x16x99)", null);
		this.append("User Defined...", null);
		
		this.setCommandListener(this);
		this.addCommand(new Command("Main Menu", Command.BACK, 1));
    }

    public void commandAction(Command c, Displayable s) {
		if (c.getCommandType() == Command.BACK) {
			TMines.getInstance().startApp();
		} else if (c == List.SELECT_COMMAND) {
			switch (this.getSelectedIndex()) {
				case 0:
					TMines.getInstance().sizeX = 8;
					TMines.getInstance().sizeY = 8;
					TMines.getInstance().mineCount = 10;
					break;
				case 1:
					TMines.getInstance().sizeX = 16;
					TMines.getInstance().sizeY = 16;
					TMines.getInstance().mineCount = 40;
					break;
				case 2:
					TMines.getInstance().sizeX = 30;
					TMines.getInstance().sizeY = 16;
					TMines.getInstance().mineCount = 99;
					
					// The hard board has 480 cells, above the 375 limit used elsewhere, so the
					// small cell size is forced.
					TMines.getInstance().cellSize = 7;
					break;
				case 3:
					Display.getDisplay(TMines.getInstance()).setCurrent(new CustomSizeForm(this));
					// Returning here skips startApp, which would replace the form with the menu.
					return;
			}
			TMines.getInstance().startApp();
		}
    }
}
