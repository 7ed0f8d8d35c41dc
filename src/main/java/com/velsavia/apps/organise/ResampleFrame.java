/*
 * Gathers a region and a target size for one image and resamples it in the background. The read
 * button runs three listeners that fill the shown dimensions and fields from the chosen image, and
 * the two mode buttons share one ResampleFieldsListener. doIt reads every field on the window's
 * thread into plain arrays ordered most significant axis first. A Task's compute then crops if the
 * region is not the whole image and calls ImageUtils.reSample with either a sample count or a
 * pixel size per axis; the Task then saves or shows the result.
 */
package com.velsavia.apps.organise;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The resampler: crops an image to a region, if one is given, then resamples it to a new matrix size or to
 * new pixel sizes. Reading an image fills in its dimensions, its whole region and its sizes, so that the
 * sizes of one image can be used to resample another onto its grid.
 */
public class ResampleFrame extends ImageOrganiserFrame
{
	/**
	 * The name of the tool.
	 */
	static final String TOOL_NAME = "Resampler";

	/**
	 * The image to resample.
	 */
	final InputImageSelectionPanel inputImagePanel = new InputImageSelectionPanel(this);

	/**
	 * The dimensions of the image last read; null where the image has size 1.
	 */
	Integer nCols, nRows, nSlices, nFrames;

	/**
	 * The pixel sizes and time between frames of the image last read; null where not set.
	 */
	Float pixelXSize, pixelYSize, pixelZSize, timeBetweenFrames;

	/**
	 * The dimensions of the image last read, shown.
	 */
	final JTextField nColsField = new JTextField(5), nRowsField = new JTextField(5), nSlicesField = new JTextField(5),
		nFramesField = new JTextField(5);

	/**
	 * The region to keep, from and to, counting from 1.
	 */
	final JTextField colFromField = new JTextField(5), colToField = new JTextField(5),
		rowFromField = new JTextField(5), rowToField = new JTextField(5),
		sliceFromField = new JTextField(5), sliceToField = new JTextField(5),
		frameFromField = new JTextField(5), frameToField = new JTextField(5);

	/**
	 * Whether the new size is given as a matrix size or as pixel sizes.
	 */
	final JRadioButton matrixSizeButton = new JRadioButton("Matrix size", true),
		pixelSizeButton = new JRadioButton("Pixel sizes");

	/**
	 * The new size along each axis, and their labels.
	 */
	final JTextField xField = new JTextField(8), yField = new JTextField(8), zField = new JTextField(8),
		tField = new JTextField(8);
	/**
	 * The size labels start blank and are passed to fieldsPanel as components, not text, so their
	 * wording can be set after layout.
	 */
	final JLabel xLabel = new JLabel(), yLabel = new JLabel(), zLabel = new JLabel(), tLabel = new JLabel();

	/**
	 * The interpolation to use.
	 */
	final JComboBox<InterpolationType> interpolationBox = new JComboBox<>(InterpolationType.values());

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer to show the result in, or null.
	 */
	public ResampleFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, TOOL_NAME, null);
		this.inputImagePanel.setBorder(new TitledBorder("Input image"));
		JButton readButton = new JButton("Read image dimensions and sizes");
		readButton.addActionListener(new ResampleDimensionsFromImageListener(this));
		readButton.addActionListener(new ResampleDimensionsReader(this));
		readButton.addActionListener(new ResampleSizesFromImageListener(this));
		JPanel dimensions = new JPanel(new GridLayout(2, 4));
		for (String axis : new String[]{"columns", "rows", "slices", "frames"})
			dimensions.add(new JLabel(axis));
		for (JTextField field : new JTextField[]{this.nColsField, this.nRowsField, this.nSlicesField, this.nFramesField})
		{
			field.setEditable(false);
			dimensions.add(field);
		}
		dimensions.setBorder(new TitledBorder("Dimensions of the image read"));
		JPanel region = OrganiseUtils.fieldsPanel("Columns from", rangePanel(this.colFromField, this.colToField),
			"Rows from", rangePanel(this.rowFromField, this.rowToField),
			"Slices from", rangePanel(this.sliceFromField, this.sliceToField),
			"Frames from", rangePanel(this.frameFromField, this.frameToField));
		region.setBorder(new TitledBorder("Region to keep (blank: all)"));
		ButtonGroup sizeGroup = new ButtonGroup();
		sizeGroup.add(this.matrixSizeButton);
		sizeGroup.add(this.pixelSizeButton);
		ResampleFieldsListener fieldsListener = new ResampleFieldsListener(this);
		this.matrixSizeButton.addActionListener(fieldsListener);
		this.pixelSizeButton.addActionListener(fieldsListener);
		JPanel modes = new JPanel();
		modes.add(this.matrixSizeButton);
		modes.add(this.pixelSizeButton);
		JPanel size = OrganiseUtils.fieldsPanel("New size as:", modes, this.xLabel, this.xField, this.yLabel, this.yField,
			this.zLabel, this.zField, this.tLabel, this.tField, "Interpolation:", this.interpolationBox);
		size.setBorder(new TitledBorder("New size (blank: unchanged)"));
		this.interpolationBox.setSelectedItem(InterpolationType.LINEAR);
		// Called once with a null event, so the listener must not use its argument; it brings
		// whatever it sets from the mode buttons in line with the initial matrix-size choice
		// before the window is laid out.
		fieldsListener.actionPerformed(null);
		OrganiseUtils.layout(this, this.inputImagePanel, readButton, dimensions, region, size);
	}

	private static JPanel rangePanel(final JTextField from, final JTextField to)
	{
		// The from field, a centred "to" and the to field sit side by side in equal widths.
		JPanel panel = new JPanel(new GridLayout(1, 3));
		panel.add(from);
		panel.add(new JLabel("to", JLabel.CENTER));
		panel.add(to);
		return panel;
	}

	/**
	 * Reads an optional number from a field.
	 *
	 * @return the number, or null if the field is blank.
	 */
	private static Float readOptional(final JTextField field, final String what) throws InvalidArgumentException
	{
		// A blank field means no value and gives null; anything else must parse as a float above
		// zero, so region bounds of 0 and negative sizes are refused with the same message as
		// non-numbers.
		String text = field.getText().trim();
		if (text.isEmpty())
			return null;
		try
		{
			float value = Float.parseFloat(text);
			if (value > 0.0f)
				return value;
		}
		catch (NumberFormatException e)
		{
			// reported below
		}
		throw new InvalidArgumentException("invalid " + what + ": \"" + text + "\"");
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		final ReadableImage image = OrganiseUtils.readInput(this.inputImagePanel);
		final int nDim = image.getNDim();
		final int[] dims = image.getDims();
		// the region, most significant axis first
		JTextField[][] rangeFields = {{this.frameFromField, this.frameToField}, {this.sliceFromField, this.sliceToField},
			{this.rowFromField, this.rowToField}, {this.colFromField, this.colToField}};
		// Each axis starts as its whole range, 0 to size - 1, so any bound left blank keeps that
		// end of the axis.
		final int[][] ranges = new int[nDim][];
		boolean whole = true;
		for (int dim = 0; dim < nDim; dim++)
		{
			ranges[dim] = new int[]{0, dims[dim] - 1};
			// Field rows are indexed from frames, so a 3-D image maps slices, rows and columns
			// onto rows 1 to 3 of rangeFields and the frame fields are ignored; an image of more
			// than four dimensions keeps its leading axes whole.
			int axis = 4 - nDim + dim;
			if (axis < 0)
				continue;
			for (int end = 0; end < 2; end++)
			{
				Float value = readOptional(rangeFields[axis][end], "region");
				// Fields count from 1 and are parsed as floats, so "5" to "10" on a 20-slice axis
				// becomes 4 to 9, and "2.9" is cut to 2, giving index 1.
				if (value != null)
					ranges[dim][end] = value.intValue() - 1;
			}
			// A reversed range or an end past the axis size stops the job before anything runs.
			if (ranges[dim][0] > ranges[dim][1] || ranges[dim][1] >= dims[dim])
				throw new InvalidArgumentException("invalid region " + (ranges[dim][0] + 1) + " to " + (ranges[dim][1] + 1) +
					" for an axis of size " + dims[dim]);
			// whole stays true only while every axis keeps its full range; a single narrowed axis
			// makes compute crop first.
			whole &= ranges[dim][0] == 0 && ranges[dim][1] == dims[dim] - 1;
		}
		// the new size, most significant axis first
		JTextField[] sizeFields = {this.tField, this.zField, this.yField, this.xField};
		final Float[] sizes = new Float[nDim];
		// Sizes follow the same most-significant-first order; axes beyond the last four stay null,
		// meaning unchanged.
		for (int dim = Math.max(0, nDim - 4); dim < nDim; dim++)
			sizes[dim] = readOptional(sizeFields[4 - nDim + dim], this.matrixSizeButton.isSelected() ? "matrix size" : "pixel size");
		// These values are copied out of the Swing components now, so compute, running in the
		// background, only reads final locals.
		final boolean byMatrix = this.matrixSizeButton.isSelected();
		final boolean crop = !whole;
		final InterpolationType interpolation = (InterpolationType) this.interpolationBox.getSelectedItem();
		new OrganiseUtils.Task(this, TOOL_NAME)
		{
			@Override
			WritableImage compute() throws Exception
			{
				ReadableImage region = crop ? ImageUtils.crop(image, ranges, this, false) : image;
				if (byMatrix)
				{
					// Matrix mode starts from the region's own dimensions and replaces just the
					// axes given a size, truncated to a whole count: 128.7 becomes 128.
					int[] samples = Arrays.copyOf(region.getDims(), nDim);
					for (int dim = 0; dim < nDim; dim++)
						if (sizes[dim] != null)
							samples[dim] = sizes[dim].intValue();
					return ImageUtils.reSample(region, samples, interpolation, SubSampleType.BY_AVERAGING, this, false);
				}
				float[] pixelSizes = new float[nDim];
				float[] current = new float[nDim];
				// Axes are matched to getters by distance from the last: for a 3-D image dim 2 is
				// x, dim 1 is y and dim 0 is z; a fourth axis uses the time between frames and any
				// further one uses 1.
				for (int dim = 0; dim < nDim; dim++)
				{
					// Set before the lookup, so an axis whose getter throws
					// ParameterNotSetException keeps 1.0 as its current size.
					current[dim] = 1.0f;
					try
					{
						int fromLeast = nDim - 1 - dim;
						current[dim] = fromLeast == 0 ? region.getPixelXSize() : fromLeast == 1 ? region.getPixelYSize() :
							fromLeast == 2 ? region.getPixelZSize() : fromLeast == 3 ? region.getTimeBetweenFrames() : 1.0f;
					}
					catch (ParameterNotSetException e)
					{
						// unchanged along this axis
					}
					// A blank field keeps that axis at its current pixel size.
					pixelSizes[dim] = sizes[dim] != null ? sizes[dim] : current[dim];
				}
				return ImageUtils.reSample(region, pixelSizes, interpolation, SubSampleType.BY_AVERAGING, this, false);
			}
		}.start();
	}

	@Override
	public void showStatus(final String message)
	{
		this.statusText.setText(TOOL_NAME + ": " + (message == null ? "" : message));
	}
}
