/*
 * Edits the name at one index of TMines.playerNames, starting from the current name and limited to
 * 25 characters. Ok stores the text, marks the game canvas for a full repaint, saves the scores
 * and shows the game again.
 */
package zentelor.tmines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PlayerNameBox extends TextBox implements CommandListener {
	
	TMines		tmines = TMines.getInstance();
	int			playerIndex;
	
	public PlayerNameBox(int index) {
		super("Player Name", TMines.getInstance().playerNames[index], 25, TextField.ANY);
		playerIndex = index;
		this.setCommandListener(this);
		this.addCommand(new Command("Ok", Command.OK, 1));
	}

	public void commandAction(Command c, Displayable s) {
		if (c.getCommandType() == Command.OK) {
			tmines.playerNames[playerIndex] = this.getString();
			tmines.game.hudDirty = true;
			tmines.game.needsRedraw = true;
			tmines.game.backgroundDirty = true;
			tmines.saveScores();
			Display.getDisplay(tmines).setCurrent(tmines.game);
		}
	}
}
