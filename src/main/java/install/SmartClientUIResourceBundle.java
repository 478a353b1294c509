/*
 * Supplies fixed width and height values for the download dialog and its cancel button as a list
 * resource bundle looked up by key.
 */
package install;

import java.util.ListResourceBundle;

public class SmartClientUIResourceBundle extends java.util.ListResourceBundle {

	static final Object[][] contents = {
		{"dialog.download.width", new Integer(400)},
		{"dialog.download.height", new Integer(250)},
		{"button.cancel.height", new Integer(24)},
		{"button.cancel.width", new Integer(72)},
	};

	public Object[][] getContents() {
		return contents;
	}
}
