/*
 * A non-modal dialog of three spinners. Set passes the distance, azimuth and elevation to the
 * frame's 3-D canvas, and Done closes the dialog. Each time the dialog is shown, the distance is
 * first reset from the canvas's bounding box. Both steps do nothing while the frame has no canvas.
 */
package com.velsavia.geom3d;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import com.velsavia.util.DoneButton;

/**
 * A dialog to view the objects of an {@link ImageDisplayFrame3D} from a given azimuth, elevation
 * and distance.
 */
class SetViewDialog extends JDialog
{
	private final ImageDisplayFrame3D frame;

	/**
	 * Angles stay in degrees here and become radians only in setView; the models hold Double
	 * values, which the casts in setView rely on.
	 */
	private final JSpinner azimuthSpinner = new JSpinner(new SpinnerNumberModel(225.0, -360.0, 360.0, 5.0));
	private final JSpinner elevationSpinner = new JSpinner(new SpinnerNumberModel(10.0, -90.0, 90.0, 5.0));
	private final JSpinner distanceSpinner = new JSpinner(new SpinnerNumberModel(500.0, 1.0, 1.0e6, 10.0));

	/**
	 * Creates the dialog.
	 *
	 * @param frame the frame whose view is set.
	 */
	SetViewDialog(final ImageDisplayFrame3D frame)
	{
		super(frame, "Set view", false);
		this.frame = frame;
		final JButton setButton = new JButton("Set");
		setButton.setToolTipText("View the objects from this direction and distance");
		setButton.addActionListener(e -> this.setView());
		this.getContentPane().setLayout(new GridLayout(4, 2));
		this.getContentPane().add(new JLabel("Azimuth (degrees):"));
		this.getContentPane().add(this.azimuthSpinner);
		this.getContentPane().add(new JLabel("Elevation (degrees):"));
		this.getContentPane().add(this.elevationSpinner);
		this.getContentPane().add(new JLabel("Distance (mm):"));
		this.getContentPane().add(this.distanceSpinner);
		this.getContentPane().add(setButton);
		this.getContentPane().add(new DoneButton(this, "Done", "Close this dialog"));
		this.pack();
		this.setLocationRelativeTo(frame);
	}

	/**
	 * Shows the dialog; the distance is first set to twice the size of the objects, if any.
	 */
	@Override
	public void setVisible(final boolean visible)
	{
		final Cuboid box = this.frame.imageDisplayCanvas3D == null ? null : this.frame.imageDisplayCanvas3D.getBoundingBox();
		if (visible && box != null)
			this.distanceSpinner.setValue((double) (2.0f * box.getCorners()[0].distance(box.getCorners()[7])));
		super.setVisible(visible);
	}

	/**
	 * Views the objects as the spinners say.
	 */
	void setView()
	{
		if (this.frame.imageDisplayCanvas3D != null)
			this.frame.imageDisplayCanvas3D.setView(((Double) this.distanceSpinner.getValue()).floatValue(),
													(float) Math.toRadians((Double) this.azimuthSpinner.getValue()),
													(float) Math.toRadians((Double) this.elevationSpinner.getValue()));
	}
}
