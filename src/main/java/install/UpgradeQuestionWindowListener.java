/*
 * Closing the upgrade question window records the cancel-download choice and hides the window;
 * activating it gives keyboard focus to the proceed button when shown, otherwise to the retry
 * button.
 */
package install;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class UpgradeQuestionWindowListener extends WindowAdapter {
	final UpgradeQuestion question;

	UpgradeQuestionWindowListener(UpgradeQuestion question) {
		this.question = question;
	}

	public void windowClosing(WindowEvent windowevent) {
		question.choice = SystemTools.IDCANCELDOWNLOADCONTENT;
		question.setVisible(false);
	}

	public void windowActivated(WindowEvent windowevent) {
		// Proceed wins over retry; a button that is null or not showing is skipped.
		if (question.proceedButton != null && question.proceedButton.isShowing()) {
			question.proceedButton.requestFocus();
			return;
		}
		if (question.retryButton != null && question.retryButton.isShowing())
			question.retryButton.requestFocus();
	}
}
