/*
 * Lays out a list of input images, text fields for the expression, variable names, threshold and
 * output limits, and a floating-point checkbox. doIt checks these inputs in turn and pairs every
 * image with one variable name, using letters by default. It then hands everything to an
 * AlgebraWorker, registers the worker with the frame and starts it. Status messages are prefixed
 * with the tool name.
 */
package com.velsavia.apps.algebra;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The image algebra window: an expression over the input images, each named by a variable (a, b, c, ...
 * in the order of the list), evaluated voxel by voxel into a new image ({@link AlgebraWorker}).
 */
public class ActionFrame extends ImageOrganiserFrame
{
	/**
	 * The name of the tool.
	 */
	static final String TOOL_NAME = "Image Algebra";

	/**
	 * The input images, in the order of their variables.
	 */
	final MultipleImageSelectionPanel inputImagesPanel = new MultipleImageSelectionPanel(this);

	/**
	 * The names of the images in the expression, separated by commas; blank for a, b, c, ...
	 */
	final JTextField variablesField = new JTextField(20);

	/**
	 * The expression.
	 */
	final JTextField expressionField = new JTextField(30);

	/**
	 * The optional threshold, below which (in all images) a voxel of the output is 0, and the optional
	 * limits of the output values.
	 */
	final JTextField thresholdField = new JTextField(8), lowerLimitField = new JTextField(8),
		upperLimitField = new JTextField(8);

	/**
	 * Whether the output image holds floating-point values.
	 */
	final JCheckBox useFloatCheckBox = new JCheckBox("Floating-point output", true);

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer to show the result in, or null.
	 */
	public ActionFrame(final ImageViewer imageViewer)
	{
		// The superclass supplies outputPanel, bottomPanel, statusText and imageDisplayer, which
		// are used below.
		super(imageViewer, TOOL_NAME, null);
		this.setActionDescription("Image algebra");
		this.inputImagesPanel.setBorder(new TitledBorder("Input images (a, b, c, ...)"));
		this.expressionField.setToolTipText("For example (a-b)/(a+b)");
		JPanel settings = new JPanel(new GridBagLayout());
		// Each row is a label and its field; the loop places labels in column 0 and fields in
		// column 1, where the fields stretch horizontally.
		Object[][] rows = {{"Expression:", this.expressionField}, {"Variable names (blank: a, b, ...):", this.variablesField},
			{"Threshold (optional):", this.thresholdField}, {"Lowest output value (optional):", this.lowerLimitField},
			{"Highest output value (optional):", this.upperLimitField}};
		for (int row = 0; row < rows.length; row++)
		{
			GridBagConstrainer.constrain(settings, new JLabel((String) rows[row][0]), 0, row, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 2, 2, 2);
			GridBagConstrainer.constrain(settings, (Component) rows[row][1], 1, row, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 2, 2, 2, 2);
		}
		// The checkbox spans both columns in the row after the last field.
		GridBagConstrainer.constrain(settings, this.useFloatCheckBox, 0, rows.length, 2, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 2, 2, 2);
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		// Only the image list, in row 0, fills in both directions and takes the extra height; the
		// other parts stretch only horizontally.
		Component[] parts = {this.inputImagesPanel, settings, this.outputPanel, this.bottomPanel};
		for (int i = 0; i < parts.length; i++)
			GridBagConstrainer.constrain(contentPane, parts[i], 0, i, 1, 1,
				i == 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				1.0, i == 0 ? 1.0 : 0.0, 2, 2, 2, 2);
		this.pack();
		// Centred on the viewer's frame, or on the screen when there is no viewer.
		this.setLocationRelativeTo(imageViewer == null ? null : imageViewer.getFrame());
	}

	/**
	 * Reads an optional number from a field.
	 *
	 * @return the number, or null if the field is blank.
	 */
	private static Double readOptional(final JTextField field, final String what) throws InvalidArgumentException
	{
		// Blank means "not given" and yields null; " 2.5 " gives 2.5, while "abc" raises "invalid
		// threshold: abc" when called for the threshold field.
		String text = field.getText().trim();
		try
		{
			return text.isEmpty() ? null : Double.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid " + what + ": " + text);
		}
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		String expression = this.expressionField.getText().trim();
		if (expression.isEmpty())
			throw new InvalidArgumentException("please enter an expression");
		ReadableImage[] images;
		try
		{
			// An unreadable image is reported as an input error, so doIt throws only
			// InvalidArgumentException.
			images = this.inputImagesPanel.getReadableImages();
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("couldn't open input image: " + e.getMessage());
		}
		if (images == null)
			throw new InvalidArgumentException("please add the input images");
		// A list such as " x , y " is trimmed and then split on commas with any surrounding
		// spaces, giving ["x", "y"]; a blank field gives no names.
		String[] variables = this.variablesField.getText().trim().isEmpty() ? new String[0] :
			this.variablesField.getText().trim().split("\\s*,\\s*");
		if (variables.length == 0)
		{
			// Default names follow the list order, so three images get a, b and c.
			variables = new String[images.length];
			for (int i = 0; i < images.length; i++)
				variables[i] = Character.toString((char) ('a' + i));
		}
		// Also catches names typed for the wrong number of images, such as "x,y" with three
		// images.
		if (variables.length != images.length)
			throw new InvalidArgumentException("give one variable name for each of the " + images.length + " images");
		// The optional fields are read in argument order, so a bad threshold is reported before a
		// bad limit. Output goes to disk whenever there is no displayer; otherwise the
		// save-to-disk button decides.
		AlgebraWorker worker = new AlgebraWorker(expression,
			readOptional(this.thresholdField, "threshold"),
			readOptional(this.lowerLimitField, "lowest output value"),
			readOptional(this.upperLimitField, "highest output value"),
			images, variables, this, this.imageDisplayer,
			false, null, null, null,
			this.useFloatCheckBox.isSelected(),
			this.imageDisplayer == null || this.saveToDiskButton.isSelected());
		// Registered with the frame before it is started.
		this.addActionWorker(worker);
		this.showStatus("calculating ...");
		worker.execute();
	}

	@Override
	public void showStatus(final String message)
	{
		// A null message leaves only the prefix.
		this.statusText.setText(TOOL_NAME + ": " + (message == null ? "" : message));
	}
}
