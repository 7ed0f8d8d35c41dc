package com.velsavia.apps.jim;

import com.velsavia.license.FloatingLicense;
import com.velsavia.license.License;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * A panel to display the description of the application.
 */
class AboutDialog$DescriptionPanel extends JPanel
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
    AboutDialog$DescriptionPanel(final int width, final int height, final License license)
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

} // class AboutDialog$DescriptionPanel
