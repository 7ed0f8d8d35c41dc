/*
 * Shows a modeless dialog that collects options for exporting the owning movie as an animated GIF
 * and hands them to MovieFrame.exportAnimatedGif. The time between frames is held in both a slider
 * and a text field, kept in step by two listeners: moving the slider rewrites the field, and
 * pressing Enter in the field clamps the number to 0 to 1000 and moves the slider. One
 * ExportActionListener serves both the Export and Cancel buttons and tells them apart by action
 * command. On export it reads the loop check box, the selected scale button and the text field,
 * and reports a non-integer time through the movie frame's showError.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.GridBagConstrainer;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Dialog for exporting a movie as an animated GIF.
 * <br>
 * The dialog is implemented as a modeless JDialog owned by the MovieFrame.
 */
final class ExportMovieDialog extends JDialog
{

    /**
     * Also serves as the Export button's action command, since a JButton's action command defaults
     * to its text; ExportActionListener compares against the literal "Export", so the two must
     * stay equal.
     */
    private static final String EXPORT_LABEL = "Export";
    private static final String CANCEL_LABEL = "Cancel";

    // constants for min & max times
    private static final int MIN_TIME_BETWEEN_FRAMES = 0;
    /**
     * Bounds of the slider; the text field listener clamps with the literals 0 and 1000, which
     * match these values.
     */
    private static final int MAX_TIME_BETWEEN_FRAMES = 1000;

    private final JSlider timeSlider = new JSlider(MIN_TIME_BETWEEN_FRAMES,
            MAX_TIME_BETWEEN_FRAMES,
            0);
    /**
     * Starts at 0 to match the slider's initial value; package-private so ExportActionListener can
     * read it at export time.
     */
    final JTextField timeField = new JTextField(Integer.toString(0), 6);

    final JCheckBox loopCheckBox = new JCheckBox("Loop continuously");
    /**
     * Package-private so ExportActionListener can test which scale is selected; the ButtonGroup
     * built in the constructor lets only one be selected at a time.
     */
    final JRadioButton quarterScaleButton = new JRadioButton("1:4");
    final JRadioButton halfScaleButton = new JRadioButton("1:2");
    final JRadioButton fullScaleButton = new JRadioButton("1:1");
    final JRadioButton doubleScaleButton = new JRadioButton("2:1");
    final JRadioButton quadrupleScaleButton = new JRadioButton("4:1");

    /**
     * Constructor for the ExportMovieDialog.
     *
     * @param movieFrame the parent MovieFrame.
     */
    ExportMovieDialog(final MovieFrame movieFrame)
    {
        super(movieFrame, "Export Animated GIF", false);

        // create a button group for the size buttons, so only one can be selected
        ButtonGroup sizeGroup = new ButtonGroup();
        sizeGroup.add(this.quarterScaleButton);
        sizeGroup.add(this.halfScaleButton);
        sizeGroup.add(this.fullScaleButton);
        sizeGroup.add(this.doubleScaleButton);
        sizeGroup.add(this.quadrupleScaleButton);
        // 1:1 is selected at start, so a scale of 1.0 is used unless the user picks another.
        this.fullScaleButton.setSelected(true);

        // create the export / cancel buttons
        JButton exportButton = new JButton(EXPORT_LABEL);
        JButton cancelButton = new JButton(CANCEL_LABEL);
        // provide a listener which will react when the user hits the export or cancel button
        ExportMovieDialog.ExportActionListener buttonListener = new ExportMovieDialog.ExportActionListener(this, movieFrame);
        exportButton.addActionListener(buttonListener);
        cancelButton.addActionListener(buttonListener);

        // build the frame from top to bottom
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // construct a label with a ? icon
        JLabel questionIcon = new JLabel((Icon) UIManager.get("OptionPane.questionIcon"));
        questionIcon.setBorder(new EmptyBorder(5, 5, 5, 5));

        // set up the slider
        this.timeSlider.setPaintTicks(true);
        this.timeSlider.setPaintLabels(true);
        this.timeSlider.setMajorTickSpacing((MAX_TIME_BETWEEN_FRAMES - MIN_TIME_BETWEEN_FRAMES) / 2);
        // The second call replaces the first, so major ticks fall every (1000 - 0) / 4 = 250 ms,
        // labelled 0, 250, 500, 750 and 1000.
        this.timeSlider.setMajorTickSpacing((MAX_TIME_BETWEEN_FRAMES - MIN_TIME_BETWEEN_FRAMES) / 4);

        // set up the loop checkbox
        this.loopCheckBox.setSelected(true);

        // panel to contain the slider and field
        JPanel timePanel = new JPanel();
        timePanel.setLayout(new GridBagLayout());
        timePanel.setBorder(new TitledBorder("Time between frames"));

        // y counts rows within timePanel: the slider spans all three columns of row 0, and row 1
        // holds the label, the field and "ms".
        int y = 0;
        GridBagConstrainer.constrain(timePanel, this.timeSlider,
                0, y, 3, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                0, 0, 0, 0);
        y++;
        JLabel timeFieldLabel = new JLabel("Time between frames ");
        GridBagConstrainer.constrain(timePanel, timeFieldLabel,
                0, y, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(timePanel, this.timeField,
                1, y, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(timePanel, new JLabel("ms"),
                2, y, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
                0, 0, 0, 0);

        // panel to contain the scale buttons
        JPanel scalePanel = new JPanel();
        scalePanel.add(new JLabel("Scale: "));
        scalePanel.add(this.quarterScaleButton);
        scalePanel.add(this.halfScaleButton);
        scalePanel.add(this.fullScaleButton);
        scalePanel.add(this.doubleScaleButton);
        scalePanel.add(this.quadrupleScaleButton);

        // panel to contain the buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());

        // Spacers at columns 0 and 2 take the spare width with weight 1.0, so Export sits near the
        // middle of the panel and Cancel at its right edge.
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, exportButton,
                1, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                2, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, cancelButton,
                3, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0,
                0, 0, 0, 0);

        // y is reused for the content pane's rows: the question icon spans rows 0 and 1 in column
        // 0, the time panel, check box and scale panel stack in column 1, and the button panel
        // spans columns 0 and 1 at the bottom.
        y = 0;
        GridBagConstrainer.constrain(contentPane, questionIcon,
                0, y, 1, 2,
                GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, 0.0, 1.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, timePanel,
                1, y, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0,
                0, 0, 0, 0);
        y++;
        GridBagConstrainer.constrain(contentPane, this.loopCheckBox,
                1, y, 1, 1,
                GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, 0.0, 1.0,
                0, 0, 0, 0);
        y++;
        GridBagConstrainer.constrain(contentPane, scalePanel,
                1, y, 2, 1,
                GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, 0.0, 1.0,
                0, 0, 0, 0);
        y++;
        GridBagConstrainer.constrain(contentPane, buttonPanel,
                0, y, 2, 1,
                GridBagConstraints.BOTH, GridBagConstraints.SOUTHEAST, 1.0, 1.0,
                0, 0, 0, 0);

        // attach listener to slider to update text field
        this.timeSlider.addChangeListener(new ExportMovieDialog.TimeBetweenFramesChangeListener(this.timeField));

        // attach listener to text field to update slider
        this.timeField.addActionListener(new ExportMovieDialog.TimeBetweenFramesActionListener(this.timeSlider, movieFrame));

        // pack the dialog
        this.pack();

    } // end of constructor

    /**
     * An action listener for the time between frames text field.
     */
    final static class TimeBetweenFramesActionListener implements ActionListener
    {
        private final JSlider slider;
        private final MovieFrame movieFrame;

        public TimeBetweenFramesActionListener(final JSlider slider,
                                                                 final MovieFrame movieFrame)
        {
            this.slider = slider;
            this.movieFrame = movieFrame;
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            // The source is the time field this listener was attached to in the constructor.
            JTextField source = (JTextField) ae.getSource();
            int sliderValue = 0;
            try
            {
                sliderValue = Integer.parseInt(source.getText().trim());
            }
            catch (NumberFormatException nfe)
            {
                // On bad input the field and slider are left as they were and the error is shown
                // through the movie frame.
                this.movieFrame.showError("enter an integer: " + source.getText().trim() + " is an invalid time between frames");
                return;
            }

            // Out-of-range numbers are clamped rather than rejected: 1500 becomes 1000 and -20
            // becomes 0, and the field is then rewritten with the clamped value.
            if (sliderValue < 0)
                sliderValue = 0;
            if (sliderValue > 1000)
                sliderValue = 1000;
            source.setText(Integer.toString(sliderValue));
            // Setting the slider fires TimeBetweenFramesChangeListener, which writes the same
            // value back into the field; if the slider already held this value, no change event
            // fires.
            this.slider.setValue(sliderValue);
        } // end of actionPerformed()

    } // end of TimeBetweenFramesActionListener class

    /**
     * A listener for the export and cancel buttons.
     */
    final static class ExportActionListener implements ActionListener
    {
        private final ExportMovieDialog dialog;
        private final MovieFrame movieFrame;

        public ExportActionListener(final ExportMovieDialog dialog,
                                                      final MovieFrame movieFrame)
        {
            this.dialog = dialog;
            this.movieFrame = movieFrame;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            JButton button = (JButton) e.getSource(); // get the action command

            // Dispatches on the action command, which defaults to the button text; any other
            // button, here only Cancel, just hides the dialog.
            if (button.getActionCommand().equals("Export"))
            {
                double scale = 1.0;
                try
                {

                    // The ButtonGroup keeps one button selected, so the chain picks a single
                    // factor; scale stays at 1.0 if none matched.
                    if (this.dialog.quarterScaleButton.isSelected())
                        scale = 0.25;
                    else if (this.dialog.halfScaleButton.isSelected())
                        scale = 0.5;
                    else if (this.dialog.fullScaleButton.isSelected())
                        scale = 1.0;
                    else if (this.dialog.doubleScaleButton.isSelected())
                        scale = 2.0;
                    else if (this.dialog.quadrupleScaleButton.isSelected())
                        scale = 4.0;
                    // The dialog is hidden before the arguments below are evaluated, so with a
                    // non-integer time it is already hidden when showError runs; the time is read
                    // from the field text here, not from the slider.
                    this.dialog.setVisible(false);
                    this.movieFrame.exportAnimatedGif(this.dialog.loopCheckBox.isSelected(),
                            Integer.parseInt(this.dialog.timeField.getText().trim()),
                            scale);
                }
                catch (NumberFormatException nfe)
                {
                    movieFrame.showError("enter an integer: " + this.dialog.timeField.getText().trim() + " is an invalid time between frames");
                }
            }
            else // assume cancel
                this.dialog.setVisible(false);

        } // end of actionPerformed()

    } // end of ExportActionListener class

    /**
     * A change listener for the time between frames slider.
     */
    final static class TimeBetweenFramesChangeListener implements ChangeListener
    {
        private final JTextField textField;

        public TimeBetweenFramesChangeListener(final JTextField textField)
        {
            this.textField = textField;
        }

        @Override
        public void stateChanged(ChangeEvent ce)
        {
            // Fires both for user drags and for setValue calls from
            // TimeBetweenFramesActionListener, so after any slider change the field shows the
            // slider's value.
            JSlider source = (JSlider) ce.getSource();
            int timeVal = source.getValue();
            this.textField.setText(Integer.toString(timeVal));
        } // end of stateChanged()

    } // end of TimeBetweenFramesChangeListener class

} // end of ExportMovieDialog class
