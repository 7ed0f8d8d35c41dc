package com.velsavia.apps.jim;

import com.velsavia.license.License;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import com.velsavia.license.FloatingLicense;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The About dialog for Jim.
 */
public class AboutDialog extends JDialog
{
    /**
     * The unscaled height of the description panel, in pixels.
     */
    private static final int BASE_WIDTH = 180;

    /**
     * The scaled height of the description panel, in pixels.
     */
    static final int SCALED_WIDTH = UIScaling.scaleInt(BASE_WIDTH);

    /**
     * Constructs an <code>AboutDialog</code>, which displays information about itself.
     *
     * @param frame  Frame for which we are the About dialog.
     * @param license the license, which may be null if the Frame itself does not need one.
     */
    public AboutDialog(final JFrame frame, final License license)
    {
        // The parent frame becomes the dialog's owner. It may be null, and the centring code below
        // allows for that.
        super(frame, "About Jim");

        // This one layout object serves the content pane and all three panels. Each component gets
        // its own constraints through GridBagConstrainer.
        GridBagLayout gridbag = new GridBagLayout();
        Container contentPane = this.getContentPane();
        contentPane.setLayout(gridbag);

        // JIM splash screen
        ImageIcon logo = new ImageIcon(SplashWindowWorker.class.getResource("Splash8.0.gif"));
        logo = UIScaling.scaleImage(logo);
        JPanel logoPanel = new JPanel();
        logoPanel.setLayout(gridbag);
        logoPanel.setBackground(Color.BLACK);
        GridBagConstrainer.constrain(logoPanel, new JLabel(logo, JLabel.CENTER), 0, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 0, 0, 0);

        // The description panel is made exactly as wide as the scaled splash image, so the two
        // stack flush. Its height is SCALED_WIDTH.
        final int panelWidth = logo.getIconWidth();
        final JPanel descriptionPanel = new AboutDialog.DescriptionPanel(panelWidth, SCALED_WIDTH, license);
        descriptionPanel.setLayout(gridbag);

        // done button
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(gridbag);
        // An empty panel with weightx 1.0 sits on each side of the Done button. Together they keep
        // the button centred when the row is wider than it.
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), 0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new DoneButton(this, "Done", "Finish with About"), 1, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 0, 0, 2);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), 2, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);

        // lay out all the panels
        if (logoPanel != null)
            GridBagConstrainer.constrain(contentPane, logoPanel, 0, GridBagConstraints.RELATIVE,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
        // A gridy of RELATIVE puts each panel in the next row of column 0. The order of these
        // calls therefore sets the order from top to bottom: logo, description, buttons.
        GridBagConstrainer.constrain(contentPane, descriptionPanel, 0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, buttonPanel, 0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);

        // size the dialog automatically
        this.pack();

        // position the window in the middle of the parent frame, if any, or the screen otherwise
        Point frameLocation = new Point(0, 0);
        // With no parent frame, the dialog is centred on the whole screen, taken to start at
        // (0,0). A non-null frame replaces both the origin and the size.
        Dimension frameSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (frame != null)
        {
            frameLocation = frame.getLocation();
            frameSize = frame.getSize();
        }
        // This needs pack() to have run first, so that getSize() returns the laid-out size. For
        // example, a 400x300 dialog over a 1000x800 frame at (100,50) is placed at (400,300).
        Dimension size = getSize();
        setLocation(frameLocation.x + (frameSize.width - size.width) / 2,
                    frameLocation.y + (frameSize.height - size.height) / 2);
        setResizable(false);
        // This is called last, once the size and location are fixed.
        FrameUtils.makeFullyVisible(this);
    }

    /**
     * Shows or hides the AboutDialog.
     *
     * @param b if true, show the AboutDialog, otherwise hide it.
     */
    public void setVisible(final boolean b)
    {
        super.setVisible(b);

        // ImageDisplayFrame is told on every hide, not only on the final close.
        if (!b)
            // then the About dialog is being disposed of
            ImageDisplayFrame.aboutDialogClosed();
    }

    /**
     * Shows the About dialog box.
     * To be called by the macOS application menu handler.
     */
    public void showForMacOSHandler()
    {
        // This goes through the overridden setVisible(boolean) above.
        this.setVisible(true);
    }

    /**
     * A panel to display the description of the application.
     */
    static class DescriptionPanel extends JPanel
    {
        /**
         * The version text is fixed at construction. The memory figures and system properties are read
         * again on every paint.
         */
        final String version;
        final License license;
        final int width, height;

        /**
         * Constructor.
         *
         * @param width  the width in pixels
         * @param height the height in pixels
         * @param license the license, which may be null if the panel itself does not need one.
         */
        DescriptionPanel(final int width, final int height, final License license)
        {
            this.license = license;
            this.version = Build.getVersionString();
            this.width = width;
            this.height = height;
            this.setBackground(Color.WHITE);
        } // constructor

        /**
         * Gets the preferred size of this panel.
         */
        public Dimension getPreferredSize()
        {
            // This size is fixed, and pack() in AboutDialog sizes the panel from it. The width comes
            // from the logo and the height from SCALED_WIDTH.
            return new Dimension(this.width, this.height);
        }

        /**
         * Paints this panel.
         */
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Dimension size = getSize();

            // With a license there are seven lines, or eight in clinical trials mode. nLines is one
            // more than that, which leaves a spare slot below the last line.
            int nLines = 8;
            if (Platform.isClinicalTrialsMode())
                nLines++;
            // For example, SCALED_WIDTH 180 with nLines 8 gives 180/9 - 1 = 19 points.
            final int fontSize = AboutDialog.SCALED_WIDTH / (nLines + 1) - 1;
            Font font = new Font(g.getFont().getName(), g.getFont().getStyle(), fontSize);
            g.setFont(font);
            FontMetrics fontMetrics = this.getFontMetrics(font);

            g.setColor(Color.BLACK);

            // The order of these adds is the order in which the lines are drawn, from top to bottom.
            List<String> lines = new LinkedList<String>();
            lines.add(this.version);
            lines.add("JVM version " + System.getProperty("java.version") +
                      (Platform.is64BitJVM() ? " (64-bit)" : " (32-bit)"));
            lines.add("Java home=" + System.getProperty("java.home"));
            lines.add("Java vendor=" + System.getProperty("java.vendor"));
            lines.add("Max. memory=" + Runtime.getRuntime().maxMemory() / 1024 / 1024 +
                      " MB; in use=" + Runtime.getRuntime().totalMemory() / 1024 / 1024 +
                      " MB");
            if (this.license != null) {
                if (this.license instanceof FloatingLicense) {
                    FloatingLicense floatingLicense = (FloatingLicense)this.license;
                    lines.add("Floating license, server=" + floatingLicense.getServer());
                }
                else
                    lines.add("Licensed ID: " + this.license.getHostId());

                lines.add("Expiry date: " +
                          DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US)
                          .format(this.license.getExpiryDate()));
            }
            if (Platform.isClinicalTrialsMode())
                lines.add("Clinical Trials Mode");

            int maxWidth = 0;
            for (String line : lines) {
                if (fontMetrics.stringWidth(line) > maxWidth)
                    maxWidth = fontMetrics.stringWidth(line);
            }

            // shrink the font if the widest line doesn't fit
            if (maxWidth > this.width) {
                // The font is scaled down in proportion to the overflow. For example, size 19, panel
                // width 300 and widest line 380 give 19*300/380 = 15. The font only ever shrinks here,
                // and int truncation rounds the size down.
                final int newFontSize = (int)((float)(fontSize * this.width) / (float)maxWidth);
                font = new Font(g.getFont().getName(), g.getFont().getStyle(), newFontSize);
                g.setFont(font);
                fontMetrics = this.getFontMetrics(font);
            }
            final int halfWidth = fontMetrics.stringWidth(this.version);
            int line = 1;
            for (String lineText : lines) {
                final int width = fontMetrics.stringWidth(lineText);
                // Each line is centred horizontally. Its baseline sits at line/nLines of the panel
                // height; a height of 180 with nLines 8 gives baselines at 22, 45, 67 and so on.
                g.drawString(lineText, (size.width - width) / 2, size.height * line++ / nLines);
            }

        } // paintComponent()

    } // class AboutDialog.DescriptionPanel

} // class AboutDialog
