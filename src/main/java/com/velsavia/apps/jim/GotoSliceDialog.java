/*
 * A small dialog with a slice spinner counting from 1 and a Go button that selects that slice in
 * the main display frame it was built for. Bounds are checked only when Go is pressed, against the
 * image loaded at that moment, so the dialog stays usable when the frame loads a different image.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The dialog that takes a main display frame, and its linked frames, to a slice by number.
 */
final class GotoSliceDialog extends JDialog
{
	/**
	 * The slice number, counting from 1.
	 */
	private final SpinnerNumberModel sliceModel = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);

	/**
	 * The Go button.
	 */
	private final JButton goButton = new JButton("Go");

	/**
	 * Creates the dialog of a frame.
	 *
	 * @param frame the frame.
	 */
	GotoSliceDialog(final MainDisplayFrame frame)
	{
		super(frame, "Go to Slice" + frame.getTitleSuffix());
		this.goButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				final ViewableImage image = frame.getViewableImage();
				// The spinner counts from 1 and slices from 0, so typing 12 selects index 11. With
				// 12 slices, typing 13 gives 12, which is refused.
				final int slice = (Integer) GotoSliceDialog.this.sliceModel.getValue() - 1;
				if (image == null)
					frame.showStatus("no image is loaded");
				else if (slice >= image.getTotalNSlices())
					frame.showStatus("the image has only " + image.getTotalNSlices() + " slices");
				else
					frame.selectSlice(slice);
			}
		});
		final JPanel panel = new JPanel();
		panel.add(new JLabel("Slice:"));
		panel.add(new JSpinner(this.sliceModel));
		panel.add(this.goButton);
		this.setContentPane(panel);
		// Go is the default button, so Enter in the spinner goes as well.
		this.getRootPane().setDefaultButton(this.goButton);
		this.pack();
		this.setLocationRelativeTo(frame);
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		// Keeps Go in step with the dialog's enabled state.
		this.goButton.setEnabled(enabled);
	}
}
