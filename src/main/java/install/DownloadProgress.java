/*
 * Shows a non-modal dialog with no owner that reports a download's progress and forwards cancel
 * requests to the SmartClient it was built with. Labels, sizes and formats come from
 * ResourceFinder, with built-in defaults. The caller first calls setTotalBytesToRead, which fills
 * in the size label, or swaps the progress area for a plain message when the total is zero. It
 * then reports each chunk through tallyBytesRead and may call goto100Percent at the end. The
 * Cancel button, the Escape key and the window's close box all cancel.
 */
package install;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;

/**
 * The DownloadProgress class creates a new window that displays the progress of a download.
 */
class DownloadProgress extends Dialog implements ActionListener, KeyListener, WindowListener {
    private SmartClient smartClient;
    private ImageCanvas transferImage;
    private MultiLineLabelPanel textMessage;
    private Button cancelButton;
    private Panel imagePanel;
    private Panel statusPanel;
    private Panel buttonPanel;
    private ProgressBar progressBar;
    private Label downloadAction;
    private Label totalDownloadSize;
    private Label downloadPercentage;
    /**
     * Zero means no size is known; tallyBytesRead then does nothing.
     */
    long totalBytesToRead = 0;
    /**
     * Running sum of the counts passed to tallyBytesRead; setTotalBytesToRead resets it to 0.
     */
    long readBytes = 0;
    /**
     * Built on first use in tallyBytesRead and reused for every later update.
     */
    MessageFormat mfPercent = null;
    
    /**
     * Every cell fills its whole area and keeps a 1-pixel inset on each side.
     */
    private GridBagConstraints createGBC(
                int gridx,
                int gridy,
                int gridwidth,
                int gridheight,
                double weightx,
                double weighty) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.insets = new Insets(1, 1, 1, 1);
        gbc.fill = GridBagConstraints.BOTH;
        return gbc;
    }
    
    private void centerDialog() {
        Toolkit toolkit;
        Dimension dim, loc;
        toolkit = Toolkit.getDefaultToolkit();
        dim = toolkit.getScreenSize();
        loc = this.getSize();
        // Uses the dialog's current size, so it must run after setSize. For example, a 1024x768
        // screen and a 400x250 dialog give the location (312, 259).
        setLocation((dim.width - loc.width) / 2, (dim.height - loc.height) / 2);
    }
    
    /**
     * A missing resource, which ResourceFinder.getInt gives as 0, falls back to the default size.
     */
    private int getResourceInt(String key, int defaultValue) {
        int resourceInt = ResourceFinder.getInt(key);
        return (resourceInt == 0) ? defaultValue : resourceInt;
    }
    
    /**
     * A missing or empty resource, which ResourceFinder.getString gives as its prefixed key, falls
     * back to the default text.
     */
    private String getResourceString(String key, String defaultValue) {
        String resourceString = ResourceFinder.getString(key);
        
        if (resourceString == null || resourceString.length() == 0 || resourceString.endsWith("." + key)) {
            resourceString = defaultValue;
        }
        
        return resourceString;
    }
    
    public DownloadProgress(SmartClient parent) {
        // The cast picks the Dialog(Frame) constructor, because a bare null would match more than
        // one Dialog constructor; the null owner leaves the dialog unowned.
        super((Frame) null);
        smartClient = parent;
        String dialogTitle = null;
        String message;
        String cancelLabel;
        int dialogWidth;
        int dialogHeight;
        int progressbarwidth;
        int cancelwidth;
        int cancelHeight;
        dialogTitle = getResourceString("common.appTitle.string", "CentraOne Smart Client");
        message = getResourceString("mode.install.message.downloading",
                                "Downloading.  Please wait...\nThis could take several minutes if you are on a dialup connection.");
        cancelLabel = getResourceString("button.cancel.string", "Cancel");
        dialogWidth = getResourceInt("dialog.download.width", 400);
        dialogHeight = getResourceInt("dialog.download.height", 250);
        progressbarwidth = getResourceInt("dialog.progress.Width", 350);
        cancelwidth = getResourceInt("button.cancel.width", 72);
        cancelHeight = getResourceInt("button.cancel.height", 24);
        setTitle(dialogTitle);
        
        // Download Progress dialog box contains a image panel (image), progress
        // meter panel, and cancel button
        
        this.setBackground(SystemColor.control);
        this.setForeground(SystemColor.controlText);
        this.setLayout(new BorderLayout());
        this.addKeyListener(this);
        this.addWindowListener(this);
        this.setModal(false);
        this.setResizable(false);
        // Kept hidden; the caller decides when to show it.
        this.setVisible(false);
        this.setSize(dialogWidth, dialogHeight);
        centerDialog();
        
        int contentWidth;
        
        // The message panel gets the width inside the dialog's borders; it is shown only when
        // setTotalBytesToRead is given zero.
        contentWidth = dialogWidth - this.getInsets().left - this.getInsets().right;
        textMessage = new MultiLineLabelPanel(message, contentWidth, this);
        statusPanel = new Panel(new BorderLayout());
        // Centers the progress area horizontally. With the defaults, (400 - 350) / 2 gives 25
        // pixels on each side.
        int statusPanelMargin = (dialogWidth - progressbarwidth) / 2;
        UpdateTextPanel innerPanel = new UpdateTextPanel(new GridBagLayout(), statusPanelMargin,
                                                            statusPanelMargin);
        
        int y = 0;
        downloadAction = new Label(getResourceString("dialog.download.downloading", "Downloading"));
        innerPanel.add(downloadAction, createGBC(0, y++, 1, 1, 100, 100));
        totalDownloadSize = new Label();
        innerPanel.add(totalDownloadSize, createGBC(0, y++, 1, 1, 100, 100));
        downloadPercentage = new Label();
        innerPanel.add(downloadPercentage, createGBC(0, y++, 1, 1, 100, 100));
        statusPanel.add(innerPanel, BorderLayout.NORTH);
        progressBar = new ProgressBar(0, progressbarwidth, 20, 15);
        
        Panel progressPanel;
        progressPanel = new Panel(new FlowLayout());
        progressBar.setEmptyColor(this.getBackground());
        progressBar.setFillColor(Color.blue);
        progressBar.setSizeOf3DEdge(2);
        progressPanel.add(progressBar);
        statusPanel.add(progressPanel, BorderLayout.CENTER);
        this.add(statusPanel, BorderLayout.CENTER);
        buttonPanel = new Panel(new FlowLayout());
        cancelButton = new Button(cancelLabel);
        cancelButton.setSize(cancelwidth, cancelHeight);
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);
        this.add(buttonPanel, BorderLayout.SOUTH);
        imagePanel = new Panel(new FlowLayout());
        // ImageCanvas waits in its constructor until the image is loaded, so building this dialog
        // waits for it too.
        transferImage = new ImageCanvas(ResourceFinder.getString("dialog.download.image"), imagePanel);
        imagePanel.add(transferImage);
        this.add(imagePanel, BorderLayout.NORTH);
        
        imagePanel.doLayout();
    }

    public void keyTyped(KeyEvent e) { }
    
    /**
     * Escape cancels the same way as the Cancel button.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            doCancel();
        }
    }
    
    public void windowDeactivated(WindowEvent e) { }
    
    /**
     * Closing the window cancels the download; this handler does not hide or dispose of the dialog
     * itself.
     */
    public void windowClosing(WindowEvent e) {
        doCancel();
    }
    
    /**
     * Adds only the remaining bytes, so readBytes ends exactly at the total. For example, a total
     * of 1000 with 940 read adds 60. Nothing happens when the total is zero or has already been
     * reached.
     */
    public void goto100Percent() {
        if (totalBytesToRead > 0 && totalBytesToRead > readBytes) {
            tallyBytesRead(totalBytesToRead - readBytes);
        }
    }
    
    public void actionPerformed(ActionEvent ae) {
        doCancel();
    }
    
    public void keyReleased(KeyEvent e) { }
    
    public void windowOpened(WindowEvent e) { }
    
    public void windowClosed(WindowEvent e) { }
    
    public void windowDeiconified(WindowEvent e) { }

    public void windowActivated(WindowEvent e) { }

    public void windowIconified(WindowEvent e) { }

    /**
     * Must be called before tallyBytesRead. It restarts the count, resets the bar and rewrites the
     * size label. It then renders the first percentage line by tallying zero bytes.
     */
    public void setTotalBytesToRead(long bytesToRead) {
        totalBytesToRead = bytesToRead;
        readBytes = 0;

        // With a zero total there is nothing to measure, so the status area is replaced by the
        // message text and the dialog shrinks. It is re-centered after the resize.
        if (totalBytesToRead == 0) {
            int dialogWidth = getResourceInt("dialog.download.width", 400);
            int dialogHeight = getResourceInt("dialog.download.height.noprogressbar", 200);
            remove(statusPanel);
            this.add(textMessage, BorderLayout.CENTER);
            this.setSize(dialogWidth, dialogHeight);
            centerDialog();
        }

        progressBar.reset(bytesToRead, 15);

        Format formatter = null;
        String[] messageArgs = null;

        // use appropriate message key depending on the download size
        DecimalFormat decFormat = new DecimalFormat(getResourceString("TotalSize.decimal.format", "####.0"));

        // Picks the unit by size: below 1024 the count is shown in whole bytes, below 1048576
        // (1024 * 1024) in KB, and in MB above that. For example, 500 gives "500 bytes", 1536
        // gives 1536 / 1024.0 = 1.5, so "1.5KB", and 3145728 gives "3.0MB" under the default
        // "####.0" pattern.
        if (totalBytesToRead < 1024) {
            formatter = new MessageFormat(getResourceString("TotalSize.byte.format", "Total download size: {0} bytes"));
            messageArgs = new String[] { Long.toString(totalBytesToRead) };
        } else if (totalBytesToRead < 1048576) {
            formatter = new MessageFormat(getResourceString("TotalSize.KB.format", "Total download size: {0}KB"));
            messageArgs = new String[] { decFormat.format(totalBytesToRead / 1024.0) };
        } else {
            formatter = new MessageFormat(getResourceString("TotalSize.MB.format", "Total download size: {0}MB"));
            messageArgs = new String[] { decFormat.format(totalBytesToRead / 1048576.0) };
        }

        // A zero total falls into the bytes branch and still sets this label, even though the
        // status area holding it has been removed.
        totalDownloadSize.setText(formatter.format(messageArgs));

        // with all fields initialized, render the percent complete message.
        tallyBytesRead(0);
    }

    /**
     * Returns at once while the total is zero, so calls made before setTotalBytesToRead, or after
     * a zero total, change nothing.
     */
    public void tallyBytesRead(long bytesRead) {
        if (totalBytesToRead == 0) {
            return;
        }

        readBytes += bytesRead;
        progressBar.updateBytesReadProgress(bytesRead);

        // For example, 512 bytes read of 2048 gives 25.0, shown as "25". The int cast truncates,
        // so 99.9 shows as 99.
        double readPercent = (double) readBytes * 100.0 / totalBytesToRead;

        // Caps the display at 100 when the tallied bytes run past the stated total.
        if (readPercent > 100.0) {
            readPercent = 100.0;
        }

        if (mfPercent == null) {
            mfPercent = new MessageFormat(getResourceString("PercentComplete.format", "Percentage complete: {0}%"));
        }

        downloadPercentage.setText(mfPercent.format(new String[] { Integer.toString((int) readPercent) }));
        // Lays the status area out again so the new label text is shown.
        statusPanel.doLayout();
    }

    // Cancel the download and disable the cancel button.
    private void doCancel() {
        // Escape and the close box still reach this method after the button is disabled, so
        // smartClient.cancel() can run more than once.
        smartClient.cancel();
        cancelButton.setEnabled(false);
    }

}
