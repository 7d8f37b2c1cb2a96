/*
 * Reports an unrecognized configuration command and records whether to continue: printed to the
 * console when unattended, otherwise asked in an OK/Cancel dialog, with the choice read back
 * through getAnswer.
 */
import javax.swing.JOptionPane;

class UnknownCommand extends JOptionPane {
	int answer;

	UnknownCommand(Experiment simDef,String input) {
		// Auto-run or a display mode other than USING_GUI skips the dialog and treats the command as
		// cancelled.
		if ((simDef.getAutoRun()) || (simDef.getDisplayMode() != Experiment.USING_GUI)){
			System.out.println("Error in configuration file");
			String message = "Unknown Command:\n->"+
					input+"\n"+
					"\n";
			System.out.println(message);
			answer=JOptionPane.CANCEL_OPTION;
		}
		else {
			String message = "Unknown Command:\n->"+
					input+"\n"+
					"\n"+
			"Continue?";
			answer = JOptionPane.showConfirmDialog(simDef.getWindowInterface(), message, "Config Error", JOptionPane.OK_CANCEL_OPTION);
		}
	}
		/**
		 * OK_OPTION has the same value as YES_OPTION, so pressing OK yields true; closing the
		 * dialog gives CLOSED_OPTION, which prints a notice and yields false.
		 */
		boolean getAnswer() {
			if (answer == JOptionPane.YES_OPTION) return true;
			else if (answer == JOptionPane.CANCEL_OPTION) return false;
			else System.out.println("Unknown result");
			return false;
		}
}
