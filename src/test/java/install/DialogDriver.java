package install;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.Timer;

/**
 * Starts the program as SmartClient.main does, and answers its windows through their own
 * controls: args[0] is the label of the question's button to press ("Download", "Skip"), or
 * "Local copy...:<path>" to type the path of a local copy, "close" to close the question, or
 * "Cancel" to press the progress dialog's Cancel. The other arguments are the program's.
 */
class DialogDriver {

    public static void main(final String[] args) throws Exception {
        // Cancel is pressed as soon as the progress dialog opens; the modal question is given a
        // moment to start waiting for its answer, as a user would.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent event) {
                if (event.getID() != WindowEvent.WINDOW_OPENED)
                    return;
                final Window window = ((WindowEvent) event).getWindow();
                Timer timer = new Timer(window instanceof UpgradeQuestion ? 500 : 0, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        answer(window, args[0]);
                    }
                });
                timer.setRepeats(false);
                timer.start();
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        SmartClient.main(Arrays.copyOfRange(args, 1, args.length));
    }

    private static void answer(Window window, String answer) {
        if (answer.equals("Cancel") && window instanceof DownloadProgress) {
            press(window, "Cancel");
        }
        else if (!answer.equals("Cancel") && window instanceof UpgradeQuestion) {
            if (answer.equals("close")) {
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            }
            else if (answer.startsWith("Local copy...:")) {
                press(window, "Local copy...");
                ((TextField) find(window, TextField.class, null)).setText(answer.substring(14));
                press(window, "OK");
            }
            else {
                press(window, answer);
            }
        }
    }

    private static Component find(Container container, Class type, String label) {
        Component[] components = container.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (type.isInstance(components[i]) && (label == null || label.equals(((Button) components[i]).getLabel())))
                return components[i];
            if (components[i] instanceof Container) {
                Component found = find((Container) components[i], type, label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void press(Window window, String label) {
        Button button = (Button) find(window, Button.class, label);
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
    }
}
