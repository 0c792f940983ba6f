/*
 * Lets the player assign the open, flag and auto-open actions to the three keys in KEY_CODES, and
 * converts between those key codes and their indices 0 to 2. saveControls turns the current TMines
 * key codes into indices, which serve both the form's initial selection and the settings record.
 * loadControls reverses this and routes each action to the first game command, the second game
 * command or the joystick. On OK the three choices must differ, or a conflict message returns to
 * this form.
 */
package zentelor.tmines;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ControlsForm extends Form implements CommandListener {

	String[] choices = {"Num1/Button1", "Num3/Button2", "Num5/Joystick"};
	ChoiceGroup openChoice = new ChoiceGroup("Open Field", Choice.EXCLUSIVE, choices, null);
	ChoiceGroup flagChoice = new ChoiceGroup("Toggle Flag", Choice.EXCLUSIVE, choices, null);
	ChoiceGroup autoOpenChoice = new ChoiceGroup("Auto-Open", Choice.EXCLUSIVE, choices, null);
	
	/**
	 * The order matches the labels in choices, so a choice index is also a position in this array.
	 */
	public static final int[] KEY_CODES = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM5};
	
	public ControlsForm () {
		super("Set Controls");
		this.append(openChoice);
		this.append(flagChoice);
		this.append(autoOpenChoice);
		
		byte[] controls = new byte[3];
		saveControls(controls, 0);
		openChoice.setSelectedIndex(controls[0], true);
		flagChoice.setSelectedIndex(controls[1], true);
		autoOpenChoice.setSelectedIndex(controls[2], true);

		this.addCommand(new Command("Ok", Command.OK, 1));
		this.addCommand(new Command("Cancel", Command.BACK, 1));
		this.setCommandListener(this);
	}
	
	/**
	 * Returns the position of keyCode in KEY_CODES, or 3 when it matches none.
	 */
	public static byte indexOf(int keyCode) {
		byte retVal = 0;
		for (retVal = 0; retVal < 3; retVal++) {
			if (KEY_CODES[retVal] == keyCode) break;
		}
		return retVal;
	}
	
	/**
	 * Writes three indices at target[i], target[i+1] and target[i+2], in the order open, flag,
	 * auto-open. TMines stores them at offset 7 of its settings record.
	 */
	public static void saveControls(byte[] target, int i) {
		TMines tmines = TMines.getInstance();
		target[i++] = indexOf(tmines.openKey);
		target[i++] = indexOf(tmines.flagKey);
		target[i] = indexOf(tmines.autoOpenKey);
	}
	
	/**
	 * Each index is read once for the key code and once to route the action. Index 0 sets
	 * firstGameCommand, 1 sets secondGameCommand and 2 makes that action the joystick key. For
	 * open 0, flag 1, auto-open 2, first is Open, second is Flag and the joystick key is KEY_NUM5.
	 */
	public static void loadControls(byte[] source, int i) {
		TMines tmines = TMines.getInstance();
		tmines.openKey = KEY_CODES[source[i]];
		switch (source[i++]) {
			case 0: tmines.firstGameCommand = TMines.OPEN_COMMAND; break;
			case 1: tmines.secondGameCommand = TMines.OPEN_COMMAND; break;
			default:
				tmines.joystickKey = tmines.openKey;
		}
		tmines.flagKey = KEY_CODES[source[i]];
		switch (source[i++]) {
			case 0: tmines.firstGameCommand = TMines.FLAG_COMMAND; break;
			case 1: tmines.secondGameCommand = TMines.FLAG_COMMAND; break;
			default:
				tmines.joystickKey = tmines.flagKey;
		}
		tmines.autoOpenKey = KEY_CODES[source[i]];
		switch (source[i]) {
			case 0: tmines.firstGameCommand = TMines.AUTO_OPEN_COMMAND; break;
			case 1: tmines.secondGameCommand = TMines.AUTO_OPEN_COMMAND; break;
			default:
				tmines.joystickKey = tmines.autoOpenKey;
		}
	}

	public void commandAction(Command c, Displayable s) {
		if (c.getCommandType() == Command.OK) {
			if ((openChoice.getSelectedIndex() == flagChoice.getSelectedIndex()) || 
				(flagChoice.getSelectedIndex() == autoOpenChoice.getSelectedIndex()) ||
				(openChoice.getSelectedIndex() == autoOpenChoice.getSelectedIndex())) {
				new MessageForm("Conflict", "Two or more commands share the same key.", this);
				return;
			}
			
			byte[] controls = {(byte)openChoice.getSelectedIndex(), (byte)flagChoice.getSelectedIndex(), (byte)autoOpenChoice.getSelectedIndex()};
			// With three distinct indices each of 0, 1 and 2 occurs once, so both game commands
			// and the joystick key are all reassigned.
			loadControls(controls, 0);
		}
		
		if (c.getCommandType() == Command.BACK || c.getCommandType() == Command.OK) {
			 TMines.getInstance().startApp();
		}
	}
}
