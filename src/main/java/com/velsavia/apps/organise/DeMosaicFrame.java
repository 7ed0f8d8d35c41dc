/*
 * Collects a tile grid, a slice count, a set of mosaic images and an output form, and starts a
 * DeMosaicWorker on them in the background. The constructor lays out the input panel above a panel
 * of labelled fields through OrganiseUtils. doIt builds the MosaicSpec first, so bad numbers are
 * refused before any image is opened. It then opens the images, registers the worker with the
 * window and executes it, and every status line carries the tool name.
 */
package com.velsavia.apps.organise;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The de-mosaic tool: makes volumes from mosaic images, whose slices are laid out as tiles, by a
 * {@link MosaicSpec}.
 */
public class DeMosaicFrame extends ImageOrganiserFrame
{
	/**
	 * The name of the tool.
	 */
	static final String TOOL_NAME = "De-Mosaic";

	/**
	 * The mosaic images, one a time point.
	 */
	final MultipleImageSelectionPanel inputImagesPanel = new MultipleImageSelectionPanel(this);

	/**
	 * The number of tiles across and down a mosaic, and the number of slices in it.
	 */
	final JTextField columnsField = new JTextField(5), rowsField = new JTextField(5), slicesField = new JTextField(5);

	/**
	 * The form of the output.
	 */
	final JComboBox<OutputType> outputTypeBox = new JComboBox<>(OutputType.values());

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer to show the result in, or null.
	 */
	public DeMosaicFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, TOOL_NAME, null);
		this.inputImagesPanel.setBorder(new TitledBorder("Mosaic images"));
		OrganiseUtils.layout(this, this.inputImagesPanel,
			OrganiseUtils.fieldsPanel("Tiles across:", this.columnsField, "Tiles down:", this.rowsField,
				"Slices per mosaic:", this.slicesField, "Output:", this.outputTypeBox));
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		// Each count must parse as a whole number of at least 1, and MosaicSpec then refuses more
		// slices than tiles: 4 across, 4 down and 20 slices fails here, before any worker is made.
		MosaicSpec mosaicSpec = new MosaicSpec(OrganiseUtils.readInt(this.columnsField, "number of tiles across", 1),
			OrganiseUtils.readInt(this.rowsField, "number of tiles down", 1),
			OrganiseUtils.readInt(this.slicesField, "number of slices per mosaic", 1));
		try
		{
			// The last argument asks for the result to be written to disk whenever there is no
			// viewer to show it in, even if the save button is off.
			DeMosaicWorker worker = new DeMosaicWorker(OrganiseUtils.readInputs(this.inputImagesPanel),
				(OutputType) this.outputTypeBox.getSelectedItem(), mosaicSpec, this, this.imageDisplayer,
				this.imageDisplayer == null || this.saveToDiskButton.isSelected());
			this.addActionWorker(worker);
			this.showStatus("de-mosaicing ...");
			worker.execute();
		}
		catch (CancelledException e)
		{
			// Only reached if making the worker is cancelled; the worker was never executed then.
			this.showStatus("cancelled");
		}
	}

	@Override
	public void showStatus(final String message)
	{
		this.statusText.setText(TOOL_NAME + ": " + (message == null ? "" : message));
	}
}
