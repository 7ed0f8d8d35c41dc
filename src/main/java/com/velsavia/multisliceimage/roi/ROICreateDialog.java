/*
 * Collects numeric geometry in labelled spinners, lets a subclass turn it into a ROI, and hands
 * that ROI to a frame when Create is pressed. A subclass calls addField after this constructor to
 * add rows, and reads them with valueOf inside createROI. The create method ties these steps
 * together and reports any ROIException to the user.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A dialog in which the user types the geometry of a new ROI, which is added to a frame.
 */
public abstract class ROICreateDialog extends JDialog
{
	/**
	 * The frame to which the ROIs are added.
	 */
	final CanAddROIToFrame frame;

	/**
	 * Two columns, so each addField call fills one row with a label and its spinner, in call
	 * order.
	 */
	private final JPanel fields = new JPanel(new GridLayout(0, 2));

	/**
	 * Creates the dialog.
	 *
	 * @param frame the frame to which created ROIs are added.
	 * @param title the title of the dialog.
	 */
	ROICreateDialog(CanAddROIToFrame frame, String title)
	{
		this.setTitle(title);
		this.frame = frame;
		JButton create = new JButton("Create");
		create.addActionListener(e -> this.create());
		this.getContentPane().add(this.fields, BorderLayout.CENTER);
		this.getContentPane().add(create, BorderLayout.SOUTH);
	}

	/**
	 * Adds a field for a value in mm.
	 */
	JSpinner addField(String label, double value)
	{
		// Values are limited to -10000 to 10000 mm and step by 0.1.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, -10000.0, 10000.0, 0.1));
		this.fields.add(new JLabel(label));
		this.fields.add(spinner);
		return spinner;
	}

	/**
	 * Returns the value of a field.
	 */
	static double valueOf(JSpinner spinner)
	{
		// The model was built from a double, and reading any spinner model value through Number
		// works whatever numeric type it holds.
		return ((Number)spinner.getValue()).doubleValue();
	}

	/**
	 * Returns the ROI with the geometry typed.
	 *
	 * @throws ROIException if the geometry makes no ROI.
	 */
	abstract ROI createROI() throws ROIException;

	/**
	 * Creates the ROI and adds it to the frame, on the frame's selected slice.
	 */
	void create()
	{
		try
		{
			ROI roi = this.createROI();
			// A null slice leaves whatever slice createROI set on the ROI.
			Integer slice = this.frame.getSelectedSlice();
			if (slice != null)
				roi.setSlice(slice);
			// The dialog isn't closed here, so several ROIs can be made in turn.
			this.frame.addROIs(Collections.singletonList(roi));
		}
		catch (ROIException e)
		{
			// A failed geometry adds nothing and shows the exception's message; other runtime
			// exceptions are not caught here.
			JOptionPane.showMessageDialog(this, e.getMessage(), "ROI not created", JOptionPane.ERROR_MESSAGE);
		}
	}
}
