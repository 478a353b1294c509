package install;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;

/**
 * Modal question asked before an optional package is fetched: download it from the server, take a
 * local copy of it, or skip it. getChoice shows the dialog and returns SystemTools.IDGETFROMSERVER,
 * IDGETLOCAL or IDSKIP, or IDCANCELDOWNLOADCONTENT when the window is closed.
 */
class UpgradeQuestion extends Dialog implements ActionListener {
    int choice = SystemTools.IDCANCELDOWNLOADCONTENT;
    /**
     * Downloads from the server; shown with the question.
     */
    Button proceedButton;
    /**
     * Takes the local copy named in the path field; shown once the user asks for a local copy.
     */
    Button retryButton;
    private Button localButton;
    private Button browseButton;
    private TextField pathField;
    private Panel cards;
    private String homeDir;

    private String getResourceString(String key, Object[] args) {
        return MessageFormat.format(ResourceFinder.getString(key), args);
    }

    private Button addButton(Panel panel, String key) {
        Button button = new Button(ResourceFinder.getString(key));
        button.addActionListener(this);
        panel.add(button);
        return button;
    }

    /**
     * @param contentName   the package's name, shown to the user
     * @param contentDesc   the package's archive name without extension
     * @param homeDir       the folder a local copy is looked for in first
     * @param downloadSize  the size of the download in bytes
     */
    public UpgradeQuestion(String contentName, String contentDesc, String homeDir, int downloadSize) {
        super((Frame) null, ResourceFinder.getString("common.appTitle.string"), true);
        this.homeDir = homeDir;
        Object[] args = new Object[] { contentName, contentDesc, new Integer(downloadSize) };
        int dialogWidth = ResourceFinder.getInt("dialog.upgrade.width");
        int dialogHeight = ResourceFinder.getInt("dialog.upgrade.height");
        // sizes that the texts don't give are the dialog's own
        if (dialogWidth == 0)
            dialogWidth = 440;
        if (dialogHeight == 0)
            dialogHeight = 170;

        this.setBackground(SystemColor.control);
        this.setForeground(SystemColor.controlText);
        this.setResizable(false);
        this.setSize(dialogWidth, dialogHeight);
        this.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - dialogWidth) / 2,
                         (Toolkit.getDefaultToolkit().getScreenSize().height - dialogHeight) / 2);
        this.addWindowListener(new UpgradeQuestionWindowListener(this));

        // the question, with its three answers
        Panel question = new Panel(new BorderLayout());
        question.add(new MultiLineLabelPanel(getResourceString("dialog.upgrade.question", args),
                                             dialogWidth - 20, this), BorderLayout.CENTER);
        Panel questionButtons = new Panel(new FlowLayout());
        proceedButton = addButton(questionButtons, "button.download.string");
        localButton = addButton(questionButtons, "button.local.string");
        addButton(questionButtons, "button.skip.string");
        question.add(questionButtons, BorderLayout.SOUTH);

        // the path of the local copy
        Panel local = new Panel(new BorderLayout());
        local.add(new Label(getResourceString("dialog.upgrade.localPath", args)), BorderLayout.NORTH);
        Panel pathPanel = new Panel(new FlowLayout());
        pathField = new TextField(homeDir + File.separator, 40);
        pathPanel.add(pathField);
        browseButton = addButton(pathPanel, "button.browse.string");
        local.add(pathPanel, BorderLayout.CENTER);
        Panel localButtons = new Panel(new FlowLayout());
        retryButton = addButton(localButtons, "button.ok.string");
        local.add(localButtons, BorderLayout.SOUTH);

        cards = new Panel(new CardLayout());
        cards.add(question, "question");
        cards.add(local, "local");
        this.add(cards, BorderLayout.CENTER);
    }

    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if (source == localButton) {
            ((CardLayout) cards.getLayout()).show(cards, "local");
            retryButton.requestFocus();
            return;
        }
        if (source == browseButton) {
            FileDialog fileDialog = new FileDialog(this, ResourceFinder.getString("button.browse.string"), FileDialog.LOAD);
            fileDialog.setDirectory(homeDir);
            fileDialog.setVisible(true);
            if (fileDialog.getFile() != null) {
                pathField.setText(new File(fileDialog.getDirectory(), fileDialog.getFile()).getPath());
            }
            return;
        }
        if (source == proceedButton) {
            choice = SystemTools.IDGETFROMSERVER;
        } else if (source == retryButton) {
            choice = SystemTools.IDGETLOCAL;
        } else {
            choice = SystemTools.IDSKIP;
        }
        setVisible(false);
    }

    /**
     * Shows the dialog and waits for the answer.
     */
    public int getChoice() {
        setVisible(true);
        dispose();
        return choice;
    }

    /**
     * The path of the local copy, as the user typed or picked it.
     */
    public String getPath() {
        return pathField.getText();
    }
}
