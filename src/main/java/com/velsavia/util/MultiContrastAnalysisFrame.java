/*
 * Serves as the base for tool windows that analyse images whose slices hold several contrasts at
 * each slice location. Instances read their settings from a MultiContrastSelectionPanel and plot
 * the roaming response of the voxel at the viewer's marker. The static methods work without a
 * window: they count contrasts and slice locations. They also map a slice location and contrast to
 * an image and a slice within it, so input pixels can be read, masked and made float, and results
 * written to output images laid out the same way.
 */
package com.velsavia.util;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.plot.XYPlot;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JMenuBar;

/**
 * A tool window for analyses of multi-contrast images, such as time series, whose slices hold several
 * contrasts (time points, weightings, ...) at each slice location.
 * <p>
 * The slices of all the input images, taken in order, hold every contrast of every slice location: with
 * contiguous contrasts, all the contrasts of one slice location come together (slice number
 * <code>location * nContrasts + contrast</code>); otherwise all the slices of one contrast come together
 * (slice number <code>contrast * nSliceLocations + location</code>).
 */
public abstract class MultiContrastAnalysisFrame extends ImageOrganiserFrame
{
	/**
	 * The panel in which the input images are selected, when no image viewer is attached.
	 */
	protected final MultiContrastSelectionPanel imageInputPanel;

	/**
	 * Creates the window, with a menu bar and the input image panel at its top.
	 *
	 * @param imageViewer       the viewer whose image is analysed, or null.
	 * @param title             the title of the window.
	 * @param contrastName      the name of a contrast, for example "time point".
	 * @param defaultNContrasts the number of contrasts by default.
	 * @param preferencesNode   the path of the tool's preferences node.
	 */
	public MultiContrastAnalysisFrame(ImageViewer imageViewer, String title, String contrastName,
									  int defaultNContrasts, String preferencesNode)
	{
		// An empty menu bar is installed. The input panel is placed with gridy RELATIVE and fills
		// its cell in both directions, with the weight to grow.
		super(imageViewer, title, preferencesNode);
		this.setJMenuBar(new JMenuBar());
		this.imageInputPanel = new MultiContrastSelectionPanel(this, contrastName, defaultNContrasts, preferencesNode);
		this.getContentPane().setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this.getContentPane(), this.imageInputPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
	}

	/**
	 * Gets the x value of the first contrast, for plots against contrast.
	 *
	 * @return the x value of the first contrast.
	 */
	public abstract float getXStart();

	/**
	 * Gets the step in x between contrasts, for plots against contrast.
	 *
	 * @return the step in x.
	 */
	public abstract float getDeltaX();

	/**
	 * Gets the label of the x axis of plots against contrast.
	 *
	 * @return the label.
	 */
	public abstract String getXAxisLabel();

	/**
	 * Gets the input images.
	 *
	 * @param fromHistory passed on to the image input panel.
	 * @return the input images.
	 * @throws InvalidArgumentException if no image is selected.
	 */
	public ReadableImage[] getInputImages(boolean fromHistory) throws InvalidArgumentException
	{
		// The getters here only delegate, so each value follows what the user has set in the panel
		// at the moment of the call.
		return this.imageInputPanel.getInputImages(fromHistory);
	}

	/**
	 * Gets the number of contrasts.
	 *
	 * @return the number of contrasts.
	 * @throws InvalidArgumentException if the number of contrasts cannot be found.
	 */
	public int getNContrasts() throws InvalidArgumentException
	{
		return this.imageInputPanel.getNContrasts();
	}

	/**
	 * Gets the number of slice locations.
	 *
	 * @return the number of slice locations.
	 * @throws InvalidArgumentException if the number of slice locations cannot be found.
	 */
	public int getNSliceLocations() throws InvalidArgumentException
	{
		return this.imageInputPanel.getNSliceLocations();
	}

	/**
	 * Tells whether the contrasts of each slice location are contiguous.
	 *
	 * @return true if the contrasts are contiguous.
	 */
	public boolean getContiguousContrasts()
	{
		return this.imageInputPanel.getContiguousContrasts();
	}

	/**
	 * The roaming response window, made when first needed.
	 */
	private RoamingResponseDialog roamingResponse = null;

	/**
	 * Shows the roaming response: the intensity, in each contrast, of the voxel at the viewer's marker,
	 * plotted against the contrasts' x values.
	 *
	 * @param force true to show the response window if it is hidden.
	 */
	public void updateRoamingResponse(boolean force)
	{
		// Nothing is done until an image displayer is attached and holds an image.
		final ReadableImage image = this.imageDisplayer == null ? null : this.imageDisplayer.getImage();
		if (image == null)
			return;
		// The dialog is made on the first call, even when it is not to be shown yet, so later
		// calls only check its visibility.
		if (this.roamingResponse == null)
			this.roamingResponse = new RoamingResponseDialog(this);
		// When the dialog is hidden and not forced, the work of reading every contrast is skipped.
		if (!force && !this.roamingResponse.isVisible())
			return;
		this.roamingResponse.setDataSets();
		try
		{
			final Marker marker = this.imageDisplayer.getMarker();
			if (marker != null)
			{
				final ReadableImage[] images = {image};
				// The response reads only the displayed image, not the panel's input images, but
				// takes the number of contrasts and the slice order from the panel. If these do
				// not fit the image's slice count, an exception is thrown and reported as a status
				// message below.
				final int nContrasts = getNContrasts(images, this.getNContrasts(), this.getContiguousContrasts(), "contrast");
				final int nLocations = getNSliceLocations(images, nContrasts, this.getContiguousContrasts(), "contrast");
				// Turns the marker's slice number back into a slice location. With 3 contrasts and
				// 4 locations, slice 7 is location 7 / 3 = 2 when contiguous, and 7 % 4 = 3
				// otherwise.
				final int location = this.getContiguousContrasts() ? marker.getSlice() / nContrasts : marker.getSlice() % nLocations;
				// The marker's x and y are scaled by the pixel size and offset from the image
				// centre. Dividing by the pixel size and adding half the width gives the column: x
				// = -1.5 with 0.5 pixels and 256 columns gives column 125. floor rounds negative
				// results down, so a point just left of the image gives -1, not 0.
				final int col = (int) Math.floor(marker.getX() / image.getPixelXSize() + image.getNCols() / 2.0);
				final int row = (int) Math.floor(marker.getY() / image.getPixelYSize() + image.getNRows() / 2.0);
				// A marker outside the slice leaves the dialog without a new plot.
				if (col >= 0 && col < image.getNCols() && row >= 0 && row < image.getNRows())
				{
					final float[] response = new float[nContrasts];
					// Pixels are read as floats, so the cast holds for every pixel type. The slice
					// is taken as row-major, so row r and column c sit at r * nCols + c.
					for (int contrast = 0; contrast < nContrasts; contrast++)
						response[contrast] = ((float[]) getSlicePix(location, contrast, images, this.getContiguousContrasts(),
							nLocations, null, "contrast", true))[row * image.getNCols() + col];
					// The x axis runs from getXStart in steps of getDeltaX: a start of 0, a step
					// of 2 and 5 contrasts give x from 0 to 8.
					this.roamingResponse.setDataSets(List.of(new XYPlot(this.getXStart(),
						this.getXStart() + (nContrasts - 1) * this.getDeltaX(), response,
						LocaleIndependentFormats.SIX_DP_FORMAT, LocaleIndependentFormats.SIX_DP_FORMAT)));
				}
			}
			// This sits inside the try, so the dialog is shown only when no step above threw.
			this.roamingResponse.setVisible(true);
		}
		catch (ROIException | InvalidArgumentException | InvalidImageException | ParameterNotSetException e)
		{
			this.showStatus("no roaming response: " + e.getMessage());
		}
	}

	/**
	 * Called when the image being analysed is unloaded: stops the running analyses.
	 */
	public void unloadImage()
	{
		// Running workers are stopped before the status line is updated.
		this.stopActionWorkers();
		this.showStatus();
	}

	@Override
	public void setDefaults()
	{
		// Defaults and preferences here cover only the input panel's number of contrasts and slice
		// order.
		this.imageInputPanel.setDefaults();
	}

	@Override
	public void savePreferences(Preferences prefs) throws InvalidArgumentException
	{
		this.imageInputPanel.savePreferences(prefs);
	}

	/**
	 * Gets the number of contrasts of the input images.
	 *
	 * @param images       the input images.
	 * @param nContrasts   the number of contrasts if known, or null to find it: the number of images when
	 *                     there are several, else the number of frames of the image.
	 * @param contiguous   true if the contrasts of each slice location are contiguous.
	 * @param contrastName the name of a contrast, for messages.
	 * @return the number of contrasts.
	 * @throws InvalidArgumentException if the slices of the images do not divide among the contrasts.
	 */
	public static int getNContrasts(ReadableImage[] images, Integer nContrasts, boolean contiguous, String contrastName)
		throws InvalidArgumentException
	{
		// A null count means one contrast per image when there are several images, and one
		// contrast per frame when there is only one; three images give 3 contrasts. images must
		// hold at least one image here, because images[0] is read.
		if (nContrasts == null)
			nContrasts = images.length > 1 ? images.length : images[0].getNFrames();
		// This call only checks that the slices divide evenly. Its count is dropped and its
		// exception passes on.
		getNSliceLocations(images, nContrasts, contiguous, contrastName);
		return nContrasts;
	}

	/**
	 * Gets the number of slice locations of the input images.
	 *
	 * @param images       the input images.
	 * @param nContrasts   the number of contrasts, or null to find it as {@link #getNContrasts} does.
	 * @param contiguous   true if the contrasts of each slice location are contiguous.
	 * @param contrastName the name of a contrast, for messages.
	 * @return the number of slice locations.
	 * @throws InvalidArgumentException if the slices of the images do not divide among the contrasts.
	 */
	public static int getNSliceLocations(ReadableImage[] images, Integer nContrasts, boolean contiguous, String contrastName)
		throws InvalidArgumentException
	{
		if (nContrasts == null)
			nContrasts = images.length > 1 ? images.length : images[0].getNFrames();
		int nSlices = 0;
		for (ReadableImage image : images)
			nSlices += image.getTotalNSlices();
		// The nContrasts < 1 test comes first, so a zero count never reaches the modulo. With 12
		// slices, 5 contrasts throw "the 12 slices of the input do not divide into 5 contrasts",
		// while 3 contrasts give 4 locations.
		if (nContrasts < 1 || nSlices % nContrasts != 0)
			throw new InvalidArgumentException("the " + nSlices + " slices of the input do not divide into " +
				nContrasts + " " + contrastName + (nContrasts == 1 ? "" : "s"));
		return nSlices / nContrasts;
	}

	/**
	 * Finds the image, and the slice in it, holding one contrast of one slice location.
	 *
	 * @return the index of the image, and the slice within it.
	 */
	private static int[] locate(int sliceLocation, int contrast, ReadableImage[] images, boolean contiguous,
								int nSliceLocations, String contrastName) throws InvalidArgumentException
	{
		// nSliceLocations must be positive for the division below, which recovers the number of
		// contrasts from the total slice count.
		int nSlices = 0;
		for (ReadableImage image : images)
			nSlices += image.getTotalNSlices();
		int nContrasts = nSlices / nSliceLocations;
		// Messages count from 1, so location index 4 is reported as "slice location 5".
		if (sliceLocation < 0 || sliceLocation >= nSliceLocations)
			throw new InvalidArgumentException("slice location " + (sliceLocation + 1) + " does not exist");
		if (contrast < 0 || contrast >= nContrasts)
			throw new InvalidArgumentException(contrastName + " " + (contrast + 1) + " does not exist");
		// Gives the combined slice index across all images. With 3 contrasts and 4 locations,
		// location 2 and contrast 1 give 2 * 3 + 1 = 7 when contiguous, and 1 * 4 + 2 = 6
		// otherwise.
		int slice = contiguous ? sliceLocation * nContrasts + contrast : contrast * nSliceLocations + sliceLocation;
		int image = 0;
		// Walks the images in order, subtracting each one's slice count; with images of 5 and 7
		// slices, slice 7 becomes slice 2 of image 1. The range checks above keep the index below
		// nContrasts * nSliceLocations, which is at most the total, so the loop stays inside the
		// array.
		while (slice >= images[image].getTotalNSlices())
			slice -= images[image++].getTotalNSlices();
		return new int[] {image, slice};
	}

	/**
	 * Gets the pixels of one contrast of one slice location.
	 *
	 * @param sliceLocation   the slice location.
	 * @param contrast        the contrast.
	 * @param images          the input images.
	 * @param contiguous      true if the contrasts of each slice location are contiguous.
	 * @param nSliceLocations the number of slice locations.
	 * @param maskImage       an image whose zero pixels are set to zero in the slice, or null.
	 * @param contrastName    the name of a contrast, for messages.
	 * @param asFloat         true to get the pixels as a <code>float[]</code>, else in the image's own type.
	 * @return the pixels.
	 * @throws InvalidImageException    if the mask does not fit the images.
	 * @throws InvalidArgumentException if the slice location or the contrast does not exist.
	 */
	public static Object getSlicePix(int sliceLocation, int contrast, ReadableImage[] images, boolean contiguous,
									 int nSliceLocations, ReadableImage maskImage, String contrastName, boolean asFloat)
		throws InvalidImageException, InvalidArgumentException
	{
		int[] where = locate(sliceLocation, contrast, images, contiguous, nSliceLocations, contrastName);
		ReadableImage image = images[where[0]];
		Object pix = image.getSlice(where[1]);
		PixelDataType dataType = image.getPixelDataType();
		// After conversion the data type becomes FLOAT, so the mask step below writes zeros in the
		// float array's own type.
		if (asFloat)
		{
			pix = dataType.getPixelsAsFloat(pix);
			dataType = PixelDataType.FLOAT;
		}
		if (maskImage != null)
		{
			// The mask is indexed by slice location, not by combined slice, so one mask slice
			// covers every contrast of a location. It needs the same columns and rows, and at
			// least sliceLocation + 1 slices.
			if (maskImage.getNCols() != image.getNCols() || maskImage.getNRows() != image.getNRows()
				|| sliceLocation >= maskImage.getTotalNSlices())
				throw new InvalidImageException("the mask image does not match the input images");
			Object maskPix = maskImage.getSlice(sliceLocation);
			PixelDataType maskType = maskImage.getPixelDataType();
			int nPixels = image.getNCols() * image.getNRows();
			// Only pixels whose mask value is exactly zero are cleared. Any other mask value,
			// including a negative one, leaves the pixel as it was.
			for (int i = 0; i < nPixels; i++)
				if (maskType.getDoubleValue(maskPix, i) == 0.0)
					dataType.setValue(pix, i, 0.0);
		}
		return pix;
	}

	/**
	 * Gets the pixel data type of one contrast of one slice location.
	 *
	 * @param sliceLocation   the slice location.
	 * @param contrast        the contrast.
	 * @param images          the input images.
	 * @param contiguous      true if the contrasts of each slice location are contiguous.
	 * @param nSliceLocations the number of slice locations.
	 * @param asFloat         true if the pixels are taken as floats.
	 * @return the pixel data type.
	 * @throws InvalidArgumentException if the slice location or the contrast does not exist.
	 */
	public static PixelDataType getSliceDataType(int sliceLocation, int contrast, ReadableImage[] images,
												 boolean contiguous, int nSliceLocations, boolean asFloat)
		throws InvalidArgumentException
	{
		// For float pixels the answer is FLOAT at once, without checking that the location and
		// contrast exist.
		if (asFloat)
			return PixelDataType.FLOAT;
		// Otherwise the type is that of whichever image holds the slice, and it can differ between
		// input images.
		return images[locate(sliceLocation, contrast, images, contiguous, nSliceLocations, "contrast")[0]].getPixelDataType();
	}

	/**
	 * Puts the pixels of one contrast of one slice location into the output images.
	 *
	 * @param pix             the pixels.
	 * @param sliceLocation   the slice location.
	 * @param contrast        the contrast.
	 * @param outputImages    the output images, laid out as the input images.
	 * @param contiguous      true if the contrasts of each slice location are contiguous.
	 * @param nSliceLocations the number of slice locations.
	 * @param contrastName    the name of a contrast, for messages.
	 * @throws InvalidArgumentException if the slice location or the contrast does not exist.
	 */
	public static void putSlicePix(Object pix, int sliceLocation, int contrast, WritableImage[] outputImages,
								   boolean contiguous, int nSliceLocations, String contrastName)
		throws InvalidArgumentException
	{
		// The output images must split their slices as the inputs do; otherwise the same location
		// and contrast land in a different image or slice.
		int[] where = locate(sliceLocation, contrast, outputImages, contiguous, nSliceLocations, contrastName);
		outputImages[where[0]].putSlice(pix, where[1]);
	}
}
