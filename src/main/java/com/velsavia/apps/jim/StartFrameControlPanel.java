package com.velsavia.apps.jim;

import com.velsavia.util.GridBagConstrainer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel for controlling the start movie frame.
 */
final class StartFrameControlPanel extends JPanel {
    /**
     * The maximum stays 1 until updateFrameRange() sets it from the movie's time count.
     */
    final SpinnerNumberModel frameModel =  new SpinnerNumberModel(1, 1, 1, 1);
    private final JSpinner frameSpinner = new JSpinner(frameModel);
    final MovieFrame movieFrame;


    /**
     * Creates a spinner control for setting the movie start frame.
     *
     * @param movieFrame the parent MovieFrame (which we need to get the end frame)
     */
    public StartFrameControlPanel(final MovieFrame movieFrame) {
        this.movieFrame = movieFrame;
        this.setBorder(new TitledBorder("Start frame"));
        this.frameSpinner.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.frameSpinner.setToolTipText("Set the last movie frame to view");
        this.frameSpinner.addChangeListener(new StartFrameControlPanel.FrameStartChangeListener());
        this.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(this,
                this.frameSpinner,
                0,
                0,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.CENTER,
                1.0,
                0.0,
                0,
                0,
                0,
                0);
    }

    /**
     * The change listener to deal with changes to the GUI controls.
     */

    final class FrameStartChangeListener implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent e) {
            // The spinner shows 1-based frame numbers, and this converts the value to a 0-based
            // index.
            final int startFrame = ((Integer)frameModel.getValue()) - 1;
            // if new start frame is at or after the end frame, move the end frame
            int endFrame = movieFrame.getEndFrame();

            // The end frame is moved only when the new start index lies within the movie's frame
            // count.
            if (endFrame <= startFrame && startFrame < movieFrame.getTimeCount())
                movieFrame.setEndFrame(startFrame + 1);
        } // stateChanged()
    } // FrameStartChangeListener

    /**
     * Updates the maximum value in the frame range.
     */
    void updateFrameRange() {
        // Lowering the maximum does not by itself change the current value.
        this.frameModel.setMaximum(this.movieFrame.getTimeCount());
        this.setEnabled(this.movieFrame.getImage() != null);
    }

    /**
     * Gets the display start frame.
     */
    int getStartFrameIndex() {
        // For example, spinner value 1 gives index 0.
        return (Integer)this.frameModel.getValue() - 1; // zero indexed
    }

    /**
     * Sets the display start frame.
     * @param frame the frame index.
     */
    void setStartFrame(final int frame) {
        final SpinnerNumberModel model = (SpinnerNumberModel)this.frameSpinner.getModel();
        // The argument is a 0-based index, so the valid range is 0..max-1. Out-of-range values are
        // ignored rather than clamped.
        if (frame < ((Integer)model.getMaximum()) && frame >= 0)
            model.setValue(frame + 1);
    }

} // class StartFrameControlPanel
