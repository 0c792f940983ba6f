/*
 * Lets the player pick between two cell sizes, 7 or 9, and writes the choice into the shared
 * TMines settings. The list opens with the current size selected. Both commands lead back to the
 * main menu. The exception is choosing the large size for a board of more than 375 cells: a
 * warning screen appears first and then returns to the menu.
 */
package zentelor.tmines;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * List for choosing the cell size of the board.
 */
public class CellSizeList extends List implements CommandListener {
    
    public CellSizeList() {
		super("Choose Level", Choice.EXCLUSIVE);
		
		try {
			this.append("Small", Image.createImage("/simple7.png"));
			this.append("Large", Image.createImage("/simple9.png"));
		} catch (Exception ex) {
			this.append("Small", null);
			this.append("Large", null);
		}
		
		// Any size other than 7 selects Large, so a stored 9 or any unexpected value opens on
		// index 1.
		this.setSelectedIndex((TMines.getInstance().cellSize == 7 ? 0 : 1), true);
		
		this.setCommandListener(this);
		this.addCommand(new Command("Ok", Command.OK, 2));
		this.addCommand(new Command("Cancel", Command.BACK, 1));
    }
    
    public void commandAction(Command c, Displayable s) {
		if (c.getCommandType() == Command.OK) {
			TMines.getInstance().cellSize = (short)(this.getSelectedIndex() == 0 ? 7 : 9);
			
			// For the hard board, 30 x 16 = 480 exceeds 375, so choosing Large here shows the
			// warning. The warning returns straight to the menu instead of calling startApp.
			if (this.getSelectedIndex() == 1 && (TMines.getInstance().sizeX * TMines.getInstance().sizeY) > 375) {
				new MessageForm("Warning", "If X x Y > 375, a small cell size is recommended. If you experience performance problems with the large "
				+ "cell size, reset to small cell size. Sometimes, turning off and on your phone helps, too.", TMines.getInstance().menu);
			} else {
				TMines.getInstance().startApp();
			}
		}
		if (c.getCommandType() == Command.BACK) {
			TMines.getInstance().startApp();
		}
    }
}
