package com.velsavia.geom3d;

import com.velsavia.importer.ImportedImage;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Displays a GUI which provides for selection of various options to display ROIs in 3-D in an ImageDisplayCanvas3D object.
 *
 */
class ROISelectionDialog extends IsoSurfaceSelectionDialog implements MessageShower
{
	/** A description of this selection dialog. */
	final static String DESCRIPTION = "from ROIs";

	/** Panel for a ROI file selection. */
	private final ROIFileSelectionPanel roiSelectionPanel;

	/** Show ROIs as a surface. */
	final JRadioButton surfaceButton = new JRadioButton("Generate a surface");

	/** Show ROIs as outlines. */
	private final JRadioButton outlinesButton = new JRadioButton("Show outlines");

	/** The thread that generates the 3-D display of the ROIs. */
	private ROILoaderThread roiLoaderThread = null;

	/**
	 * Creates a new ROISelectionDialog dialog.
	 *
	 * @param imageDisplayFrame3D the parent ImageDisplayFrame3D object.
	 */
	ROISelectionDialog(final ImageDisplayFrame3D imageDisplayFrame3D)
	{
		// create the dialog window
		super(imageDisplayFrame3D, "ROI Selector");

		// add tool tips to the buttons
		this.surfaceButton.setToolTipText("Select to create 3-D solid objects from the ROIs");
		this.outlinesButton.setToolTipText("Select to show the ROIs as outlines");
		this.doneButton.setToolTipText("Close and unload the ROI-derived 3-D objects");

		// create the ROI selection panel
		this.roiSelectionPanel = new ROIFileSelectionPanel(this, "contains the ROIs to be displayed");
		this.roiSelectionPanel.setBorder(new TitledBorder("ROI file"));
		this.roiSelectionPanel.setToolTipText("contains the ROIs used to generate a surface or outlines");
		this.roiSelectionPanel.addChangeListener(new ROIChangeListener(this));

		// create the display mode radio button panel
		ButtonGroup displayModeButtonGroup = new ButtonGroup();
		displayModeButtonGroup.add(this.surfaceButton);
		displayModeButtonGroup.add(this.outlinesButton);
		ActionListener modeActionListener = new ModeActionListener(this);
		this.surfaceButton.addActionListener(modeActionListener);
		this.outlinesButton.addActionListener(modeActionListener);
		// Surface is the default mode. setSelected fires no ActionEvent, so no load starts during
		// construction.
		this.surfaceButton.setSelected(true);
		JPanel displayModePanel = new JPanel();
		displayModePanel.setBorder(new TitledBorder("ROI Display mode"));
		displayModePanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(displayModePanel,
			this.surfaceButton,
			0, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(displayModePanel,
			this.outlinesButton,
			1, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);
		// This empty filler takes all the spare width (weightx 1.0), which keeps the two radio
		// buttons to the left.
		GridBagConstrainer.constrain(displayModePanel,
			new JPanel(),
			2, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
			1.0, 0.0,
			0, 0, 0, 0);

		// add the GUI options specific to this window
		this.optionalItemsPanel.remove(this.fidelityPanel);
		// ROIs are always resampled at a fixed fidelity and are not thresholded, so these two
		// inherited controls are taken out.
		this.optionalItemsPanel.remove(this.thresholdSliderPanel);
		GridBagConstrainer.constrain(this.optionalItemsPanel,
			roiSelectionPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this.optionalItemsPanel,
			displayModePanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		// pack() comes after all the panels are added, so the window is sized to its final
		// contents.
		this.pack();
	}

	/**
	 * Callback issued when the display mode or ROI file selection changes.
	 *
	 */
	final void update()
	{
		// if there is already a loading thread executing, cancel it
		if (this.roiLoaderThread != null && this.roiLoaderThread.isAlive())
		{
			// Cancelling and then joining means at most one loader thread updates imageBranchGroup
			// at a time. An interrupted join is ignored, so the new thread may start while the old
			// one is still finishing.
			this.roiLoaderThread.cancel();
			try
			{
				this.roiLoaderThread.join();
			}
			catch (InterruptedException e)
			{
				// do nothing
			}
		}
		// now start it again
		try
		{
			// The loader's constructor resamples the input image on this thread before start() is
			// called. A null or empty ROI list is reported as an error. An unset or missing ROI
			// file is only reported as status.
			this.roiLoaderThread = new ROILoaderThread(this, this.roiSelectionPanel.getROIs());
			this.roiLoaderThread.setPriority(Thread.NORM_PRIORITY);
			this.roiLoaderThread.start();
		}
		catch (InvalidArgumentException e)
		{
			this.showError(e.getMessage());
		}
		catch (UnsetFileException e)
		{
			this.showStatus(e.getMessage());
		}
		catch (FileNotFoundException e)
		{
			this.showStatus(e.getMessage());
		}
		catch (IOException e)
		{
			this.showError(e.getMessage());
		}
	}

	/**
	 * Loads an image which will be used to derive the image attributes (e.g. its slice orientation,
	 * pixel size etc).
	 *
	 * @param image the image to load.
	 * @param worker the worker that loads the image.
	 * @return true, always.
	 */
	@Override
	public boolean loadImage(ReadableImage image, ImageLoaderWorker worker)
	{
		// remove any image we already have loaded
		this.unloadImage();

		try
		{
			this.busyCursors();
			this.currentImageName = image.getSuggestedFileName();
			// Only an ImportedImage is handed to the input panel. The ROI display is regenerated
			// in either case.
			if (image instanceof ImportedImage)
				this.inputImageSelectionPanel.loadImage(image, worker);
			this.update();

			return true;
		}
		finally
		{
			// The cursors are restored even if the load throws. The loader thread sets its own
			// busy cursors while it runs.
			this.readyCursors();
		}
	}

	/**
	 * Unloads the image previously loaded using the loadImage() method.
	 *
	 * @return true, always.
	 */
	@Override
	public boolean unloadImage()
	{
		// if there is already a loading thread executing, cancel it
		if (this.roiLoaderThread != null && roiLoaderThread.isAlive())
		{
			roiLoaderThread.cancel();
			try
			{
				roiLoaderThread.join();
			}
			catch (InterruptedException e)
			{
				// do nothing
			}
		}
		// The geometry is removed from the canvas, but imageBranchGroup is kept. The next loader
		// passes it to replaceGeometry.
		if (this.imageBranchGroup != null)
		{
			if (this.parentFrame.imageDisplayCanvas3D != null)
				this.parentFrame.imageDisplayCanvas3D.removeImageObject(this.imageBranchGroup);
		}
		return true; // ok
	}

	/**
	 * Post-load step; does nothing for this dialog.
	 */
	@Override
	public void doPostLoad()
	{
	}

	/**
	 * Unloads any loaded image and regenerates the ROI display.
	 *
	 * @param writableImage a WritableImage object to be loaded.
	 * @param worker the worker that loads the image.
	 */
	public void loadWritableImage(WritableImage writableImage, ImageLoaderWorker worker)
	{
		// remove any image we already have loaded
		this.unloadImage();

		// update() handles its checked exceptions itself. This catch also reports any runtime
		// failure through the parent frame.
		try
		{
			this.update();
		}
		catch (Exception e)
		{
			this.parentFrame.showError(e.getMessage());
		}
	}

}
