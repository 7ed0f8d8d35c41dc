package com.velsavia.geom3d;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.util.List;

import javax.vecmath.Color3f;

/**
 * A thread that generates the 3-D display of a list of ROIs.
 * <p>
 * The ROIs are shown either as a surface or as outlines.
 */
final class ROILoaderThread extends CancellableThread
{
	/**
	 * Resampled image.
	 */
	private final WritableImage image;

	/**
	 * The ROIs.
	 */
	private final List<ROI> rois;

	/**
	 * Selection dialog that owns this thread.
	 */
	private final ROISelectionDialog selectionDialog;

	/**
	 * Creates a new thread to display the given ROIs.
	 *
	 * @param selectionDialog the parent ROISelectionDialog.
	 * @param rois            the list of ROIs.
	 * @throws InvalidArgumentException if there are no ROIs, or there are problems loading and re-sampling the image
	 */
	ROILoaderThread(final ROISelectionDialog selectionDialog,
					final List<ROI> rois)
		throws InvalidArgumentException
	{
		this.setName(this.getClass().getSimpleName());
		// An empty list is rejected before any image is read or resampled.
		if (rois == null || rois.size() == 0)
			throw new InvalidArgumentException("no rois are set");
		this.rois = rois;

		// load the selected image and resample it
		SubSampleType subSampleType = SubSampleType.BY_AVERAGING;
		boolean interpolate = false;
		// The resampling target is fixed at EXTRA_HIGH whatever fidelity is chosen elsewhere. It
		// subsamples by averaging, without interpolation.
		int targetNPixels = Fidelity.EXTRA_HIGH.getNVoxels();
		try
		{
			// The readable image is closed once resampling is done. The resampled copy lives on
			// and is closed at the end of run().
			try (ReadableImage ri = selectionDialog.inputImageSelectionPanel.getReadableImage())
			{
				this.image = ImageUtils.autoResample(ri, targetNPixels, subSampleType, interpolate, false);
			}
		}
		catch (UnsetImageException unsetImageException)
		{
			throw new InvalidArgumentException(unsetImageException.getMessage(), unsetImageException);
		}
		catch (InvalidImageException invalidImageException)
		{
			throw new InvalidArgumentException(invalidImageException.getMessage(), invalidImageException);
		}
		catch (IOException ioException)
		{
			throw new InvalidArgumentException(ioException.getMessage(), ioException);
		}
		catch (CancelledException e)
		{
			// A cancelled resample is reported as an invalid argument with the message
			// "cancelled", which update() shows as an error.
			throw new InvalidArgumentException("cancelled");
		}

		this.selectionDialog = selectionDialog;
	}


	/**
	 * Generates the 3-D geometry from the ROIs and displays it.
	 * This method should not be called directly.
	 * Use start() to call it.
	 */
	@Override
	public void run()
	{
		// With no 3-D canvas there is nothing to draw on, so the thread ends before the busy
		// cursors are set.
		if (this.selectionDialog.parentFrame.imageDisplayCanvas3D == null)
			return;

		this.selectionDialog.busyCursors();

		float[] rgbColour = this.selectionDialog.colorButton.getColor().getRGBColorComponents(null);
		Color3f colour = new Color3f(rgbColour[0], rgbColour[1], rgbColour[2]);
		float shininess = this.selectionDialog.getShininess();
		// The alpha panel gives transparency and opacity is its complement. For example, alpha
		// 0.25 gives opacity 0.75.
		float opacity = 1.0F - this.selectionDialog.alphaPanel.getAlpha();
		int fillMode = this.selectionDialog.getFillMode();

		try
		{
			if (this.selectionDialog.surfaceButton.isSelected())
			{
				IsoSurfaceGenerator isoSurfaceGenerator = new IsoSurfaceGenerator(this.image, this.selectionDialog);
				isoSurfaceGenerator.getGeometry(this.rois, this.flag);
				// The returned group is stored on the dialog so the next load or unloadImage() can
				// replace or remove it.
				this.selectionDialog.imageBranchGroup =
					this.selectionDialog.parentFrame.imageDisplayCanvas3D.replaceGeometry(
						this.selectionDialog.imageBranchGroup,
						isoSurfaceGenerator,
						colour,
						shininess,
						opacity,
						fillMode,
						this.flag);
			}
			else
			{
				// Outlines ignore the chosen fill mode and always pass 1 as the fill mode.
				ROIOutlineGenerator outlineGenerator = new ROIOutlineGenerator(this.image, this.rois, this.flag);
				this.selectionDialog.imageBranchGroup =
					this.selectionDialog.parentFrame.imageDisplayCanvas3D.replaceGeometry(
						this.selectionDialog.imageBranchGroup,
						outlineGenerator,
						colour,
						shininess,
						opacity,
						1,
						this.flag);
			}
		}
		catch (InvalidImageException e)
		{
			this.selectionDialog.showStatus(e.getMessage());
		}
		catch (IOException e)
		{
			this.selectionDialog.showStatus(e.getMessage());
		}
		catch (ROIException e)
		{
			this.selectionDialog.showError(e.getMessage());
		}
		catch (InstantiationException e)
		{
			this.selectionDialog.showError(e.getMessage());
		}
		catch (CancelledException e)
		{
			this.selectionDialog.showStatus("cancelled");
		}
		finally
		{
			try
			{
				// The resampled image is closed whichever branch ran and whatever was thrown.
				// Errors on close are ignored.
				this.image.close();
			}
			catch (InvalidImageException e)
			{
				// nothing to do
			}
			catch (IOException e)
			{
				// nothing to do
			}

			this.selectionDialog.readyCursors();
		}
	}

}
