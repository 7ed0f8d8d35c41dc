/*
 * Shows a modal dialog holding a scrollable HTML disclaimer with accept and decline buttons, and
 * blocks inside its own constructor until the user accepts or the program exits. Acceptance is
 * recorded as a boolean under ACKNOWLEDGED_KEY in the user preferences node, and the overridden
 * setVisible reads that same value to refuse any hide request until it is true. The accept handler
 * must therefore store the flag before hiding the dialog. Declining asks for confirmation and, on
 * yes, stores false and ends the process with the disclaimer exit status.
 */
package com.velsavia.apps.jim;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;
import com.velsavia.util.VelsaviaEditorPane;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A dialog that displays the Clinical Use Disclaimer and requires the user to accept it before further use.
 * If the user declines it and confirms, the program exits.
 */
class DisclaimerDialog extends JDialog
{
    /**
     * Default width of the pane, in pixels.
     */
    private final static int paneWidth = 800;

    /**
     * Default height of the pane, in pixels.
     */
    private final static int paneHeight = 550;

    /**
     * Preferences key for whether or not the disclaimer has been accepted.
     */
    final static String ACKNOWLEDGED_KEY = "disclaimerAcknowledged";

    /**
     * The disclaimer text to display.
     */
    private final static String disclaimerText =
            "<HTML><p><b>Jim</b> is designed, intended and licensed for research use or " +
                    "investigational purposes only, and it is not licensed for clinical use. " +
                    "<p>The Department of Health and Human Services (DHHS) National Institute of Health (NIH) defines \"research\" as... " +
                    "<blockquote><p>\" ... a systematic investigation, including research development, " +
                    "testing and evaluation, designed to develop or contribute to generalizable knowledge... \"" +
                    " (Cf. 45 CFR 46.102(d)) </blockquote> " +
                    "<p>The \"human subject\" in research is... <blockquote><p>" +
                    "\" ... a living individual about whom an investigator... conducting research obtains " +
                    "(1) data through intervention or interaction with the individual, or " +
                    "(2) identifiable private information. " +
                    "Intervention includes both physical procedures by which data are gathered and " +
                    "manipulations of the subject or the subject's environment that are performed for " +
                    "research purposes. " +
                    "Interaction includes communication or interpersonal contact between the investigator " +
                    "and subject... \"(Cf. 45 CFR 46.102(f)) </blockquote> " +
                    "<p>Similarly, the DHHS Food and Drug Administration (FDA) defines an \"investigation\" as... " +
                    "<blockquote><p>" +
                    "\"... a clinical investigation or research involving one or more subjects to determine " +
                    "the safety or effectiveness of a device... \"(Cf. 21 CFR 812.3(h)) </blockquote> " +
                    "<p>The FDA definition of a \"subject\" is... <blockquote> " +
                    "<p>\" ... a human who participates in an investigation, either as an individual on " +
                    "whom... an investigational device is used or as a control. A subject may be in normal " +
                    "health or may have a medical condition or disease... \" (Cf. 21 CFR 812.3(p)) " +
                    "</blockquote> <p>A clinical investigation is a form of research in which the data and " +
                    "information collected are intended to be used to support the claims of a device's " +
                    "safety or effectiveness. The FDA regards software used in medical " +
                    "applications to be a medical device. " +
                    "<p>Acme Imaging Ltd makes no claims that <b>Jim</b>, or any products supplied " +
                    "by Acme Imaging, is approved for " +
                    "clinical use. All licensees and users of products supplied by Acme Imaging " +
                    "understand and accept that any information gained by using these products, whether " +
                    "the information comes from display, processing, analysis or measurement, may not in " +
                    "any way be used for clinical purposes. Acme Imaging Ltd makes no representation " +
                    "that <b>Jim</b>, or any products supplied by Acme Imaging is either safe or effective " +
                    "for any intended use for which research may currently be performed. " +
                    "<p>It is expressly stated here that: <blockquote> " +
                    "<p><b>Jim</b>, or any products supplied by Acme Imaging Ltd " +
                    "ARE TO BE USED FOR RESEARCH PURPOSES ONLY. USE FOR CLINICAL PURPOSES IS EXPRESSLY FORBIDDEN.</blockquote> " +
                    "<p>Approval of <b>Jim</b> and other software products for clinical use has neither been " +
                    "applied for, nor received, in any country, including the United States of America. " +
                    "</p>You should contact your governing ethical approvals board or risk manager " +
                    "if you have any questions or concerns. " +
                    "This disclaimer and the statements above are to make clear the regulatory status " +
                    "<b>Jim</b> and other software products supplied by Acme Imaging Ltd. " +
                    "</html>";

    /**
     * Constructor for creating the dialog.
     *
     * @param frame the frame to associate the dialog with.
     */
    DisclaimerDialog(Frame frame)
    {
        // The true flag makes the dialog modal, so the setVisible(true) call at the end of this
        // constructor does not return until the dialog is hidden.
        super(frame, "Jim Clinical Use Disclaimer", true);

        // create the text pane
        VelsaviaEditorPane textPane = new VelsaviaEditorPane("text/html", disclaimerText);
        // The fixed 800 by 550 size is scaled for the display before use, and it is what pack
        // sizes the text area to, since the scroll pane has no size of its own.
        textPane.setPreferredSize(UIScaling.scaleDimension(new Dimension(paneWidth, paneHeight)));
        // Moving the caret to the start makes the scroll pane open at the top of the text rather
        // than wherever the caret was left after the HTML was loaded.
        textPane.setCaretPosition(0);

        // add the pane to a scroll pane:
        JScrollPane scrollPane = new JScrollPane(textPane);

        JButton acceptButton = new JButton("I have read and accept this Disclaimer");
        JButton declineButton = new JButton("I do not accept");

        // add the components to the dialog pane
        final Container contentPane = this.getContentPane();
        // Row 0 holds the text and row 1 the buttons; the grid has five columns so the buttons can
        // sit between spacer panels.
        contentPane.setLayout(new GridBagLayout());

        // The scroll pane spans all five columns and takes all the vertical weight, so resizing
        // the dialog grows the text area while the button row keeps its height.
        GridBagConstrainer.constrain(contentPane, scrollPane, 0, 0, 5, 1,
                GridBagConstraints.BOTH, GridBagConstraints.NORTH, 1.0, 1.0,
                0, 0, 0, 0);
        // Empty panels in columns 0, 2 and 4 each have horizontal weight 1.0 while the buttons
        // have 0, so spare width is split equally between the three spacers, keeping the two
        // buttons evenly spaced and at their preferred size.
        GridBagConstrainer.constrain(contentPane, new JPanel(), 0, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0d,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, acceptButton, 1, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.SOUTH, 0d, 0d,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, new JPanel(), 2, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, declineButton, 3, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.SOUTH, 0d, 0d,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, new JPanel(), 4, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0,
                0, 0, 0, 0);
        this.setBackground(Color.WHITE);

        // pack must run before the centring code below, because getSize returns the packed size
        // used to work out the position.
        this.pack();

        // add the listeners
        acceptButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // Storing the flag first is required: the setVisible override below checks
                        // this preference and would refuse to hide the dialog if it were still
                        // false.
                        Preferences.userRoot().node("/com/velsavia/apps/jim").putBoolean(ACKNOWLEDGED_KEY, true);
                        // This hide ends the modal wait, so control returns from the constructor's
                        // final setVisible(true) call.
                        DisclaimerDialog.this.setVisible(false);
                    }
                }
        );

        declineButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // The clicked button is used as the parent so the confirmation appears
                        // over this dialog.
                        JButton button = (JButton) e.getSource();
                        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");

                        String[] message = new String[]{"Program will quit unless you accept the disclaimer", "Do you want to quit?"};
                        String title = "Do not accept disclaimer";
                        // The confirmation is itself modal and blocks here until the user answers
                        // or closes it.
                        int n = JOptionPane.showConfirmDialog(button, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        // JOptionPane returns 0 for the yes option; choosing no, or closing the
                        // confirmation (which returns a negative value), leaves the disclaimer
                        // dialog open and unanswered.
                        if (n == 0) // Yes
                        {
                            // Writing false explicitly means a previous acceptance is withdrawn,
                            // so the disclaimer will be treated as unaccepted on a later run.
                            prefs.putBoolean(ACKNOWLEDGED_KEY, false);
                            // System.exit ends the process here, so the modal dialog is never
                            // hidden and the constructor never returns.
                            System.exit(ExitStatus.DISCLAIMER_NOT_ACKNOWLEDGED.getStatus());
                        }
                    }
                }
        );

        // centre the dialog on the screen
        Toolkit tk = Toolkit.getDefaultToolkit();
        // Centring subtracts the dialog size from the screen size and halves it: for example a
        // 1920 by 1080 screen and an 800 by 600 dialog give a top-left corner at (560, 240).
        Dimension d = tk.getScreenSize();
        Dimension frameSize = this.getSize();
        this.setLocation((d.width - frameSize.width) / 2, (d.height - frameSize.height) / 2);

        // move the frame within the screen bounds, if necessary.
        FrameUtils.makeFullyVisible(this);

        // Showing the dialog last means every listener and the final position are in place before
        // the modal wait begins.
        this.setVisible(true);
    }

    /**
     * Set the dialog to be visible or not.
     * The dialog cannot be hidden until the user has accepted the disclaimer.
     *
     * @param b false to make the dialog invisible, true to make it visible.
     */
    @Override
    public void setVisible(boolean b)
    {
        // refuse to hide the dialog while the disclaimer has not been accepted:
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // Only hide requests are checked, and only while the stored flag is false or absent;
        // showing the dialog, or hiding it after acceptance, passes straight through to the
        // superclass.
        if (!b && !prefs.getBoolean(ACKNOWLEDGED_KEY, false))
        {
            // A hide request made through the window's close control also arrives here, so closing
            // the window shows this reminder and leaves the dialog open.
            JOptionPane.showMessageDialog(this, "Please accept or decline the Disclaimer",
                    "Accept or Decline",
                    JOptionPane.INFORMATION_MESSAGE);
            // Returning without calling the superclass keeps the dialog visible and the modal wait
            // in place.
            return;
        }
        super.setVisible(b);
    }

}
