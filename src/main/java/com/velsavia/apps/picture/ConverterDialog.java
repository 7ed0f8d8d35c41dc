/*
 * Builds the PictureConverter window and starts conversions from it. The constructor fills the
 * output-type box in the same order as imageClasses. It then lays out the add and clear buttons,
 * the scrollable picture list, the settings grid and the inherited bottom panel. choosePictures
 * appends files to the list. doIt checks the list and the fields, then hands a snapshot of the
 * files and the settings to a PictureConverterWorker registered with the frame.
 */
package com.velsavia.apps.picture;

import com.velsavia.apps.convert.Converter;
import com.velsavia.apps.rawconvert.RawConverter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.WritableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The window of PictureConverter: the pictures to convert, how to convert them, and a Do It
 * button that writes the resulting images beside the pictures.
 */
public class ConverterDialog extends ImageOrganiserFrame
{
	/**
	 * The pictures to convert.
	 */
	private final DefaultListModel<File> pictures = new DefaultListModel<>();

	/**
	 * Whether to stack the pictures into one 3-D image.
	 */
	final JCheckBox stackCheckBox = new JCheckBox("Stack pictures into a 3-D image");

	/**
	 * The pixel sizes, the field of view (one of the two may be given) and the slice thickness.
	 */
	final JTextField pixelSizeField = new JTextField(10), fovField = new JTextField(10),
		sliceThicknessField = new JTextField("1.0", 10);

	/**
	 * The output image types.
	 */
	private final List<Class<? extends WritableImage>> imageClasses = ImageUtils.getWritableImageClasses();

	/**
	 * The choice of output image type.
	 */
	final JComboBox<String> outputTypeBox = new JComboBox<>();

	/**
	 * Creates the window.
	 */
	public ConverterDialog()
	{
		super(PictureConverter.APP_NAME, null);
		this.setActionDescription("Picture conversion");
		// Items are added in imageClasses order so that doIt can map the selected index straight
		// back to a class. The preferred class is selected where it appears; otherwise the first
		// item added stays selected.
		for (Class<? extends WritableImage> imageClass : this.imageClasses)
		{
			this.outputTypeBox.addItem(ImageUtils.getWritableImageCommonName(imageClass));
			if (imageClass == Converter.PREFERRED_IMAGE_CLASS)
				this.outputTypeBox.setSelectedIndex(this.outputTypeBox.getItemCount() - 1);
		}

		JButton addButton = new JButton("Add pictures ...");
		addButton.addActionListener(e -> this.choosePictures());
		JButton clearButton = new JButton("Clear");
		clearButton.addActionListener(e -> this.pictures.clear());

		JPanel settings = new JPanel(new GridBagLayout());
		String[] labels = {"Pixel size (mm, e.g. 0.5,0.5):", "or field of view (mm, e.g. 240,240):",
			"Slice thickness (mm):", "Output type:"};
		Component[] fields = {this.pixelSizeField, this.fovField, this.sliceThicknessField, this.outputTypeBox};
		// Each row puts a label in column 0 and its field in column 1, and only the field column
		// takes spare width; the check box spans both columns in the row below.
		for (int row = 0; row < labels.length; row++)
		{
			GridBagConstrainer.constrain(settings, new JLabel(labels[row]), 0, row, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 2, 2, 2);
			GridBagConstrainer.constrain(settings, fields[row], 1, row, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 2, 2, 2, 2);
		}
		GridBagConstrainer.constrain(settings, this.stackCheckBox, 0, labels.length, 2, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 2, 2, 2);
		JPanel buttons = new JPanel();
		buttons.add(addButton);
		buttons.add(clearButton);

		this.setScrollableContent(new JList<>(this.pictures));
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(contentPane, buttons, 0, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		// The list's scroll pane is the only component with vertical weight, so it takes any extra
		// height of the window.
		GridBagConstrainer.constrain(contentPane, this.getScrollPane(), 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane, settings, 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane, this.bottomPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);
		// The preferred size is set before pack so that the list opens at 400 by 150 pixels.
		this.getScrollPane().setPreferredSize(new Dimension(400, 150));
		this.pack();
		this.setLocationRelativeTo(null);
		this.showStatus("add the pictures to convert");
	}

	/**
	 * Lets the user add pictures to the list, with a preview of the one selected.
	 */
	private void choosePictures()
	{
		// The chooser opens in the working directory and accepts several files at once; each
		// chosen file is appended, so a file chosen twice is listed twice.
		JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(PictureFileFilter.INSTANCE);
		if (PicturePreview.isPreviewEnabled())
			chooser.setAccessory(new PicturePreview(chooser));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			for (File file : chooser.getSelectedFiles())
				this.pictures.addElement(file);
	}

	/**
	 * Parses a pair of sizes from a field.
	 *
	 * @return the sizes, or null if the field is empty.
	 */
	private static float[] parsePair(final JTextField field, final String what) throws InvalidArgumentException
	{
		String text = field.getText().trim();
		if (text.isEmpty())
			return null;
		// An empty field means the value was not given; otherwise exactly two positive numbers are
		// needed, so "0.5,0.5" gives {0.5, 0.5}, while a single number or a zero is rejected.
		float[] values = RawConverter.parseFloats(text);
		if (values.length != 2 || values[0] <= 0.0f || values[1] <= 0.0f)
			throw new InvalidArgumentException("invalid " + what + ": " + text + " (give two positive sizes)");
		return values;
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		// All checks run before any worker is made, so a bad field leaves nothing started; leaving
		// both size fields empty is allowed and passes both as null.
		if (this.pictures.isEmpty())
			throw new InvalidArgumentException("no pictures to convert");
		float[] pixelSize = parsePair(this.pixelSizeField, "pixel size");
		float[] fieldOfView = parsePair(this.fovField, "field of view");
		if (pixelSize != null && fieldOfView != null)
			throw new InvalidArgumentException("give the pixel size or the field of view, not both");
		float sliceThickness;
		try
		{
			sliceThickness = Float.parseFloat(this.sliceThicknessField.getText().trim());
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid slice thickness: " + this.sliceThicknessField.getText());
		}
		// The files are copied into an array so that later changes to the list do not reach the
		// worker.
		File[] files = new File[this.pictures.size()];
		this.pictures.copyInto(files);
		PictureConverterWorker worker = new PictureConverterWorker(files,
			this.stackCheckBox.isSelected(),
			pixelSize,
			fieldOfView,
			sliceThickness,
			this.imageClasses.get(this.outputTypeBox.getSelectedIndex()),
			null, // scan plane not known
			"Created by " + PictureConverter.APP_NAME,
			this,
			null,
			true);
		this.addActionWorker(worker);
		this.showStatus("converting ...");
		worker.execute();
	}

	@Override
	public void showStatus(final String message)
	{
		// A null message leaves only the application name and the colon.
		this.statusText.setText(PictureConverter.APP_NAME + ": " + (message == null ? "" : message));
	}
}
