/*
 * Builds the panel where the video size is chosen: four preset radio buttons, a custom button, and
 * width and height spinners that are visible only while custom is selected. The constructor
 * restores the last choice from the user Preferences node "/com/velsavia/recorder", and
 * getVideoSize writes the choice back to that node. SizeToggleListener shows or hides the spinners
 * and repacks the dialog whenever any button is pressed. The "Set Size" button's ApplySizeListener
 * calls getVideoSize and passes the width and height to the display's setCanvasSize, so every
 * apply also saves the preferences.
 */
package com.velsavia.video;

import com.velsavia.geom3d.ImageDisplayFrame3D;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A panel for the video size radio button group, to put in the VideoRecorderDialog.
 */
@SuppressWarnings("serial")
class VideoSizePanel extends JPanel
{
    /**
     * The video recorder frame.
     */
    private final VideoRecorderDialog frame;

    /**
     * The Image3DDisplayFrame to which this control panel is attached.
     */
    private final ImageDisplayFrame3D display;

    /**
     * The radio button to set the 240P display size.
     */
    private final JRadioButton button240p = new JRadioButton(VideoSize.SIZE_240P.label);

    /**
     * The radio button to set the 360P display size.
     */
    private final JRadioButton button360p = new JRadioButton(VideoSize.SIZE_360P.label);

    /**
     * The radio button to set the 480P display size.
     */
    private final JRadioButton button480p = new JRadioButton(VideoSize.SIZE_480P.label);

    /**
     * The radio button to set the 720P display size.
     */
    private final JRadioButton button720p = new JRadioButton(VideoSize.SIZE_720P.label);

    /**
     * The radio button to set the custom display size.
     */
    final JRadioButton customButton = new JRadioButton("Custom");

    /**
     * The array of {@code JRadioButton}s.
     */
    private final JRadioButton buttons[] = new JRadioButton[]{button240p,
                                                   button360p,
                                                   button480p,
                                                   button720p,
                                                   customButton};

    /**
     * The custom video width spinner.
     */
    final JSpinner widthSpinner;

    /**
     * The custom video height spinner.
     */
    final JSpinner heightSpinner;

    /**
     * A fixed label for the width spinner.
     */
    final JLabel widthLabel = new JLabel("w=");

    /**
     * A fixed label for the height spinner.
     */
    final JLabel heightLabel = new JLabel("h=");

    /**
     * A button to apply the parameters settings.
     */
    private final JButton applyButton = new JButton("Set Size");

    /**
     * Constructor.  Lays out the radio buttons and adds listeners.
     *
     * @param frame    the video recorder dialog.
     * @param display  the Image3D display to which this control panel is attached.
     */
    VideoSizePanel(final VideoRecorderDialog frame,
                   final ImageDisplayFrame3D display)
    {
        super();

        // put the JRadioButtons in a group
        final ButtonGroup group = new ButtonGroup();
        // A ButtonGroup lets at most one of the five buttons be selected at a time; the if chains
        // below and getVideoSize depend on that.
        group.add(this.button240p);
        group.add(this.button360p);
        group.add(this.button480p);
        group.add(this.button720p);
        group.add(this.customButton);

        this.frame = frame;
        this.display = display;
        this.setBorder(new TitledBorder("Set video size"));

        this.applyButton.setMargin(ComponentUtils.NULL_INSETS);

        // The keys "videoWidth", "videoHeight" and "videoSize", and the spinner bounds below, have
        // the same values as the private constants in VideoSize. Keep the two places in step.
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/recorder");
        final int width = prefs.getInt("videoWidth", 854);
        final int height = prefs.getInt("videoHeight", 480);
        // SpinnerNumberModel throws IllegalArgumentException if its initial value is outside its
        // range. A stored width must therefore lie within 426 to 2560, and a stored height within
        // 240 to 1440, or this constructor fails.
        this.widthSpinner = new JSpinner(new SpinnerNumberModel(width, 426, 2560, 1));
        this.heightSpinner = new JSpinner(new SpinnerNumberModel(height, 240, 1440, 1));
        // fromLabel matches preset labels without regard to case and returns a 0×0 size labelled
        // "Custom" for anything else. A stored "Custom", or any unknown label, therefore selects
        // the custom button. If nothing is stored, the default label "480p" is used.
        final VideoSize videoSize = VideoSize.fromLabel(prefs.get("videoSize", VideoSize.DEFAULT.label));
        // The spinners and their labels start hidden; only the custom branch below shows them, so
        // a preset choice leaves them out of the layout.
        this.widthSpinner.setVisible(false);
        this.heightSpinner.setVisible(false);
        this.widthLabel.setVisible(false);
        this.heightLabel.setVisible(false);

        // The chain compares labels without regard to case. For example, a stored "720P" selects
        // button720p, and anything not matching a preset falls through to the custom branch.
        if (videoSize.label.equalsIgnoreCase(VideoSize.SIZE_240P.label))
            this.button240p.setSelected(true);
        else if (videoSize.label.equalsIgnoreCase(VideoSize.SIZE_360P.label))
            this.button360p.setSelected(true);
        else if (videoSize.label.equalsIgnoreCase(VideoSize.SIZE_480P.label))
            this.button480p.setSelected(true);
        else if (videoSize.label.equalsIgnoreCase(VideoSize.SIZE_720P.label))
            this.button720p.setSelected(true);
        else // custom
        {
            // This branch gives the same visibility that SizeToggleListener sets when custom is
            // pressed. The spinners keep the stored width and height, so the last custom size
            // reappears.
            this.customButton.setSelected(true);
            this.widthSpinner.setVisible(true);
            this.heightSpinner.setVisible(true);
            this.widthLabel.setVisible(true);
            this.heightLabel.setVisible(true);
        }

        // make sure spinners appear or disappear when the custom radio
        // button is pressed....
        final SizeToggleListener sizeToggleListener = new SizeToggleListener(this, frame);

        // Tooltips come from each button's text through fromLabel. Presets show their dimensions,
        // for example "480p (854&times;480)", and the custom button gets "(Custom size)".
        for (int i = 0; i < this.buttons.length; i++)
        {
            // Each button's text is its preset label, so fromLabel returns that preset. For the
            // custom button, whose text "Custom" matches no preset, it returns the 0×0 custom
            // size.
            final VideoSize thisVideoSize = VideoSize.fromLabel(this.buttons[i].getText());

            // The custom case is tested so the tooltip says "(Custom size)" and not the
            // placeholder 0×0. A preset shows its dimensions, for example "(1280&times;720)".
            this.buttons[i].setToolTipText("<html>Set the display size to " +
                                           thisVideoSize.label +
                                           (thisVideoSize.label.equalsIgnoreCase("Custom") ?
                                                     " (Custom size)" :
                                                     " (" + thisVideoSize.width + "&times;" + thisVideoSize.height + ")"));

            // All five buttons share one toggle listener, so choosing a preset hides the spinners
            // and choosing custom shows them, each followed by frame.pack().
            this.buttons[i].addActionListener(sizeToggleListener);
        }
        // The limits quoted in these tooltips repeat the spinner model bounds set above and must
        // be changed together with them.
        this.widthSpinner.setToolTipText("<html>The display width for custom display size<br>" +
                                         "(minimum: 426; maximum: 2560)");
        this.heightSpinner.setToolTipText("<html>The display height for custom display size<br>" +
                                          "(minimum: 240; maximum: 1440)");
        this.applyButton.setToolTipText("Set the display size for video recording");


        // The components below are all placed in row 0. Apart from the first, which is placed at
        // column 0, they use RELATIVE columns, so the order of these calls is the left-to-right
        // order on screen.
        this.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(this,
                                     this.button240p,
                                     0,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 5, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.button360p,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 5, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.button480p,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 5, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.button720p,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 5, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.customButton,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 5, 0, 0);

        // Hidden components still take a cell in the row, and the filler further along absorbs any
        // change in the width they take up.
        GridBagConstrainer.constrain(this,
                                     this.widthLabel,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.widthSpinner,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.heightLabel,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 5, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.heightSpinner,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 2, 0, 0);
        // This empty filler panel fills horizontally with a horizontal weight of 1.0. It takes all
        // spare width, which pushes the apply button to the right end of the row.
        GridBagConstrainer.constrain(this,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.applyButton,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        // The apply listener holds this panel, so each press reads the current selection through
        // getVideoSize at that moment.
        this.applyButton.addActionListener(new ApplySizeListener(this, display));
    }

    /**
     * Gets the video image size selected by the user, and saves it in the preferences.
     *
     * @return the video size.
     */
    final VideoSize getVideoSize()
    {
        // get the user preferences
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/recorder");

        // DEFAULT is only a fallback for when no button is selected; the constructor always
        // selects one.
        VideoSize size = VideoSize.DEFAULT;

        // These are separate ifs, not an else chain. This is correct only because the ButtonGroup
        // lets at most one button be selected.
        if (this.button240p.isSelected())
            size = VideoSize.SIZE_240P;

        if (this.button360p.isSelected())
            size = VideoSize.SIZE_360P;

        if (this.button480p.isSelected())
            size = VideoSize.SIZE_480P;

        if (this.button720p.isSelected())
            size = VideoSize.SIZE_720P;

        // A custom size is built fresh from the spinners and carries the label "Custom".
        if (this.customButton.isSelected()) // get the new width and height
        {
            // The casts to Integer hold because both spinner models were built from int values
            // with an int step.
            size = new VideoSize(((Integer)this.widthSpinner.getValue()).intValue(),
                                 ((Integer)this.heightSpinner.getValue()).intValue());

            // save the new display dimensions to the preferences
            prefs.putInt("videoWidth", size.width);
            // Width and height are written only for a custom size. Choosing a preset leaves the
            // last custom dimensions stored, so they come back the next time custom is chosen.
            prefs.putInt("videoHeight", size.height);
        }

        // save the size label for next time
        prefs.put("videoSize", size.label);

        // The stored label is a preset label or "Custom". The constructor maps "Custom" back to
        // the custom button through fromLabel's fallback.
        return size;
    }

}
