/*
 * Shows text wrapped to a fixed pixel width in an AWT panel. setText splits the text into lines
 * and sizes the panel to fit them. paint draws each line centred, and update clears first so old
 * text does not remain.
 */
package install;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Toolkit;
import java.util.StringTokenizer;
import java.util.Vector;

public class MultiLineLabelPanel extends Panel {

    private String  sourceText;
    private String  [] labels;
    private
    FontMetrics     fm;
    private int     width;
    private int     tHeight;
    private Graphics g;
    private String  currString;
    private Component parent;
    private
       Toolkit     tk;

    /*
     * Constructor
     */
    public MultiLineLabelPanel (
            String  sourceText,
            int     width,
            Component parent
    ) {
        this.sourceText = sourceText;
        this.width = width;
        this.parent = parent;

        // Font metrics must be set before setText below, because split and the sizing both measure
        // with them; with no font yet it uses 12-point plain Helvetica.
        tk = Toolkit.getDefaultToolkit ();
        Font font = getFont ();
        if (font == null) {
            fm = tk.getFontMetrics (new Font ("Helvetica", Font.PLAIN, 12));
        } else {
            fm = tk.getFontMetrics (font);
        }
        setText (sourceText);
        g = getGraphics ();
        // Takes the parent's background, so parent must not be null.
        setBackground(this.parent.getBackground ());
    }

    /*
     * Called by the system to paint our component.
     */
    public void paint (Graphics g) {
        /*
         * Paint each label, centred horizontally.
         */
        if (labels != null) {
            tHeight = fm.getHeight ();
            int y = 0;
            for (int i = 1; i <= labels.length; i++) {
                // drawString takes a baseline, so with a text height of 15 the first line sits at
                // 18 and the second at 33.
                y = (tHeight * i) + 6 - 3;
                currString = labels[i - 1];
                g.drawString (
                        currString,
                        (width - fm.stringWidth (currString)) / 2,
                        y
                );
            }
        }
    }

    /**
     * Clears the old text, which setText may have changed, then paints.
     */
    public void update (Graphics g) {
        g.clearRect (0, 0, getSize ().width, getSize ().height);
        paint (g);
    }

    /*
     * Utility function to split a string into strings that will fit into
     * our assigned width
     */
    synchronized private String [] split (String starter, int w) {

        // Delimiters come back as tokens, so spaces stay inside lines and each newline or tab
        // arrives alone.
        StringTokenizer st = new StringTokenizer (starter, " \t\n", true);

        Vector v = new Vector ();
        tHeight = fm.getHeight ();

        StringBuffer line = new StringBuffer ();
        String tmp;
        int lineCount = 0;

        while (st.hasMoreTokens ()) {

            tmp = st.nextToken ();

            // A newline or tab always ends the line and starts an empty one. Any other token ends
            // it only if the line has text and adding the token passes w, so a word wider than w
            // stays whole. "ab cd\nef" gives "ab cd" and "ef" when both fit.
            if (tmp.equals ("\n") || tmp.equals ("\t") ||
                    (line.length () > 0 && fm.stringWidth (line.toString () + tmp) > w)) {
                v.addElement (line.toString ());
                if (tmp.equals ("\n") || tmp.equals ("\t")) {
                    line = new StringBuffer ("");
                } else {
                    line = new StringBuffer (tmp);
                }
                lineCount++;
            } else {
                line.append (tmp);
            }
        }

        /*
         * Get that last label.
         */
        v.addElement (line.toString ());
        // The last line is always added, so empty text yields one empty line.
        lineCount++;

        /*
         * Put all the strings into a array.
         */
        String [] s = new String [lineCount];
        for (int i = 0; i < lineCount; i++)
            s[i] = (String) v.elementAt (i);

        return s;

    }

    /*
     * setText()
     */
    public void setText (String labelText) {
        labels = split (labelText, width);
        setSize (width, labels.length * fm.getHeight ());
        repaint ();
    }
} // End of MultiLineLabelPanel.java
