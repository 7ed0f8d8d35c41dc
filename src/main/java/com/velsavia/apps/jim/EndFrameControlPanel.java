package com.velsavia.apps.jim;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A control panel for setting the last frame of a movie.
 */
final class EndFrameControlPanel extends JPanel
{
	/* Movie that is being controlled. */
    final MovieFrame movieFrame;

    /**
     * The spinner shows one-based frame numbers. Its maximum is reset from the movie in
     * refreshFromMovie.
     */
    final SpinnerNumberModel frameModel = new SpinnerNumberModel(1, 1, 1, 1);
    private final JSpinner frameSpinner = new JSpinner(this.frameModel);

	/**
	 * A constructor
	 * @param movieFrame the movie that this panel controls.
	 */
	public EndFrameControlPanel(final MovieFrame movieFrame)
	{
		super();

        this.movieFrame = movieFrame;
        this.setBorder(new TitledBorder("End frame"));

        this.frameSpinner.setAlignmentX(0.5f);
        this.frameSpinner.setToolTipText("Set the last movie frame to view");
        this.frameSpinner.addChangeListener(new EndFrameControlPanel.FrameEndChangeListener(this));

        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this, this.frameSpinner,
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                0, 0, 0, 0);
    }

    /**
     * Refresh the end frame field in the panel from the movie.
     */
    void refreshFromMovie()
    {
        // Setting the value to the frame count selects the last frame. The change fires
        // FrameEndChangeListener, which updates the movie's end frame.
        this.frameModel.setMaximum(this.movieFrame.getTimeCount());
        this.frameModel.setValue(this.movieFrame.getTimeCount());
        this.setEnabled(this.movieFrame.getImage() != null);
    }

    /**
     * Get the index of the frame specified by this panel.
     * The spinner shows frame numbers counting from one.
     * @return the frame index.
     */
    int getFrameIndex()
    {
        // Converts the one-based spinner value to a zero-based index, e.g. 5 becomes 4.
        return (Integer) this.frameModel.getValue() - 1;
    }

    /**
     * Takes a zero-based index. Values outside 0 to maximum-1 are ignored: with 10 frames, index
     * 10 leaves the spinner unchanged.
     */
    void setFrameIndex(final int frame)
    {
        SpinnerNumberModel sm = (SpinnerNumberModel)this.frameSpinner.getModel();

        if ((frame < (Integer)sm.getMaximum()) && (frame >= 0))
            sm.setValue(frame+1);
    }

	/**
	 * A change listener for the end frame spinner.
	 */
	final static class FrameEndChangeListener implements ChangeListener
	{
		final EndFrameControlPanel panel;

		FrameEndChangeListener(final EndFrameControlPanel p)
		{
			this.panel = p;
		}

		@Override
		public void stateChanged(ChangeEvent ce)
		{
			int endFrame = ((Integer) this.panel.frameModel.getValue()) - 1; // this event fires when sm is changed
			// The endFrame > 0 check below stops the start index going negative. For example, end
			// index 4 with start 4 moves the start to 3.
			this.panel.movieFrame.setEndFrame(endFrame);

			// keep the start frame before the end frame
			if ((this.panel.movieFrame.getStartFrame() >= endFrame) && (endFrame > 0))
				this.panel.movieFrame.setStartFrame(endFrame-1);

		} // end of stateChanged()

	} // end of FrameEndChangeListener class

} // end of EndFrameControlPanel class
