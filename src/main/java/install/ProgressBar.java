/*
 * Draws an AWT progress bar with a title, a sunken border and a percentage. It runs in one of two
 * modes: count against max, advanced by updateProgress, or bytesRead against totalBytes, advanced
 * by updateBytesReadProgress. A non-zero max always takes precedence. The reset methods restart a
 * session in either mode, and paint hands all drawing to update, which redraws the title row and
 * the bar without clearing the rest of the panel.
 */
package install;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

public class ProgressBar extends Panel {

        public static final Color FILL_COLOR = new Color(0x63, 0x9c, 0x9c);
        public static final Color BORDER_COLOR = new Color(0x63, 0x9c, 0x9c);
        public static final Color EMPTY_COLOR = Color.white;
    private String  title   = null;
    long    max     = 0;

    long    totalBytes = 0;
    long    count   = 0;
    long    bytesRead = 0;

    int     width   = 0;
    int     height  = 0;

    int     barHeight = 0;

    Color   emptyColor = EMPTY_COLOR;

    Color   fillColor  = FILL_COLOR;

    int     sizeOf3DEdge = 3;

    int oldPercentComplete = -1;

    /*
     * Increase the progress count
     */
    public void updateProgress () {
        ++count;
        repaint ();
    }

    public Insets getInsets () {
        return new  Insets (5, 5, 5, 5);
    }

    public void setSizeOf3DEdge (int i) {
        sizeOf3DEdge = i;
    }

    /*
     * Increase the progress count by i
     */
    public void updateProgress (long i) {
        count += i;

        repaint ();

    }

    /*
     * reset
     * Reset to start a new progress session.
     */
    public void reset (String title, long max, int height) {
        count = 0;
        this.title = title;
        this.max = max;
        totalBytes = 0;
        oldPercentComplete = -1;
        barHeight =  height;
        bytesRead = 0;
        repaint ();
    }

    /*
     * reset
     * Reset to start a new progress session.
     */
    public void reset (long totalBytes, int height) {
        count = 0;
        this.title = "";
        // Zero max makes update use the byte counts.
        max = 0;
        this.totalBytes = totalBytes;
        oldPercentComplete = -1;
        barHeight =  height;
        bytesRead = 0;
        repaint ();
    }

    /*
     * Constructor
     */
    private ProgressBar () {}

    /*
     * Constructor
     */
    public ProgressBar (String title, int max, int width, int height, int barHeight) {
        // Uses no layout manager; the size is set directly.
        super (null);
        setBackground (getBackground ());
        setSize (width, height);
        this.width = width;
        this.height = height;
        this.title = title;
        this.max = max;
        totalBytes = 0;
        this.barHeight = barHeight;
    }

    /*
     * Constructor
     */
    public ProgressBar (long totalBytes, int width, int height, int barHeight) {
        super (null);
        setBackground (getBackground ());
        setSize (width, height);

        this.width = width;
        this.height = height;
        this.title = "";
        this.totalBytes = totalBytes;
        this.barHeight =  barHeight;

    }

    /*
     * Called by the system to paint our component.
     */
    public void paint (Graphics g) {
        update (g);
    }

    /*
     * Called by the system to paint our component.
     */
    public void update (Graphics g) {


        Dimension parentDimension = getSize ();

        FontMetrics fm = g.getFontMetrics (g.getFont ());
        int left = getInsets ().left;
        int top = getInsets ().top;
        int right = parentDimension.width - getInsets ().right;
        int bottom = parentDimension.height - getInsets ().bottom;

        // These locals shadow the width and height fields and hold the area inside the 5-pixel
        // insets, not the constructed size.
        int width = right - left;
        int height = bottom - top;


        int stringHeight = fm.getHeight ();
        // Centres the title and bar block vertically: with an inner height of 90 and text height
        // 16, localTop is 45 - 24 = 21.
        int localTop = height / 2 - 3 * stringHeight / 2;

        g.setColor(getBackground ());
        // The title row is cleared first, since update does not clear the panel before drawing the
        // new title.
        g.fillRect (left, localTop, parentDimension.width, stringHeight);


        g.setColor (Color.black);
        g.drawString (title, left, localTop + (stringHeight) - 2);

        g.setColor (getBackground ());
        // Each pass draws a sunken rectangle one pixel further in, narrowing by 2. With the
        // default edge of 3, left and localTop end 3 pixels in and width 6 narrower, and the fill
        // below uses those values.
        for (int i = 0; i < sizeOf3DEdge ; i++) {
            g.draw3DRect (
                    left,
                    localTop + stringHeight + 1,
                    width,
                    barHeight + ((sizeOf3DEdge - i) * 2),
                    false
            );
            left ++;
            localTop ++;
            width -=2;
        }


        int fillerWidth = 0;

        if (max != 0) {
            // The product is computed as a long before the cast; with width 200, count 30 and max
            // 120 the filled part is 50 pixels.
            fillerWidth  = (int) ((width * count) / max);
        }

        else if (totalBytes != 0) {
            fillerWidth  = (int) ((width * bytesRead) / totalBytes);
        }



        g.setColor (fillColor);
        // The fill and the empty part both start one pixel inside the border and are divided at
        // fillerWidth from left.
        g.fillRect (left + 1, localTop + stringHeight + 2, fillerWidth - 1, barHeight - 1);
        g.setColor (emptyColor);
        g.fillRect (left + fillerWidth + 1, localTop + stringHeight + 2, width - fillerWidth - 1, barHeight -1);


        double percentComplete = 0;

        if (max != 0)
            percentComplete = ((double) count * 100 / (double) max);
        else if (totalBytes != 0)
            percentComplete = ((double) bytesRead * 100 / (double) totalBytes);

        // The cast truncates, so 99.9 shows as "99 %".
        String pString = (int) percentComplete + " %";

        // The percentage text is drawn only in count mode.
        if (max != 0) {
            g.setColor (Color.black);
            g.drawString (
                    pString,
                    (width - fm.stringWidth (pString)) / 2,
                    localTop + 2 * stringHeight + sizeOf3DEdge
            );
        }


    }

    public void setEmptyColor (Color c) {
            emptyColor = c;
    }

    public void setFillColor (Color c) {
            fillColor = c;
    }


    public void updateBytesReadProgress (long i) {
        bytesRead += i;

        // Clamping keeps the byte-mode fill and percentage at or below 100%.
        if (bytesRead > totalBytes)
                bytesRead = totalBytes;

        repaint ();
    }

    public Dimension getPreferredSize () {
        return new Dimension (width, height);
    }

    public Dimension getMaximumSize () {
        return new Dimension (width, height);
    }


}  // End of ProgressBar.java
