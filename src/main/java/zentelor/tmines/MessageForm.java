/*
 * Shows one message with an Ok command. The constructor makes the form current itself, so callers
 * only create it. Any command on it switches back to the screen given as returnDisplayable.
 */
package zentelor.tmines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Displays a message in the first Item. 
 */
public class MessageForm extends Form implements CommandListener {

	Displayable returnTo;
	
	public MessageForm(String title, String message, Displayable returnDisplayable) {
		super(title);
		this.append(new StringItem(null, message));
		this.addCommand(new Command("Ok", Command.OK, 1));
		returnTo = returnDisplayable;
		this.setCommandListener(this);
		
		Display.getDisplay(TMines.getInstance()).setCurrent(this);
	}

	public void commandAction(Command c, Displayable s) {
		Display.getDisplay(TMines.getInstance()).setCurrent(returnTo);
	}
}
