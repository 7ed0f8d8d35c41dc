/*
 * Shows three resampled views and a cuboid view of a main display frame's image. reset and
 * refreshOverlay build volume interpolators from the image and from its first overlay. The
 * resampling cuboid defines the planes to sample; it is changed by the field listeners, by
 * CentreMover drags and by FoVSetter. drawViews cancels any running DrawViewThread and starts a
 * new one. That thread interpolates each plane, windows the slices with the frame's display fields
 * and hands them to the panels. Handlers always edit a clone of the cuboid and install it through
 * setResamplingCuboid, which redraws, or setViewCuboid, which only previews the change.
 */
package com.velsavia.apps.jim;

import javax.swing.JFrame;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ColourVolumeInterpolator;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.velsavia.geom3d.Cuboid;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import java.awt.Cursor;
import com.velsavia.util.VelsaviaFormattedTextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.vecmath.Vector2f;
import javax.swing.JTextField;

/**
 * The multi-planar reconstruction of a main display frame's image: three views of planes
 * resampled through the volume, along the axes of a resampling cuboid whose centre, field of view,
 * numbers of samples and pixel sizes the user sets.
 */
public class MPRFrame extends JFrame
{
	/**
	 * The names of the numbers of samples along the cuboid's axes.
	 */
	static final String[] sampleNames = {"columns", "rows", "slices"};

	/**
	 * The frame whose image is resampled.
	 */
	final MainDisplayFrame mainFrame;

	/**
	 * The image of the main frame, as the views see it.
	 */
	final Viewer imageViewer;

	/**
	 * The resampling volume, and the volume shown while the user drags, or null.
	 */
	Cuboid resamplingCuboid = null;
	/**
	 * Set only by drags or field-of-view changes made without drawing. setResamplingCuboid clears
	 * it, and both updateCuboidFields and DrawViewThread use it in preference to the resampling
	 * cuboid while it is set.
	 */
	Cuboid viewCuboid = null;

	/**
	 * The interpolators of the image and of the overlay; one of each kind is null.
	 */
	VolumeInterpolator floatInterpolator = null;
	/**
	 * makeInterpolators fills the byte slot for colour pixel types and the float slot for all
	 * others. DrawViewThread uses the float slot first.
	 */
	ColourVolumeInterpolator byteInterpolator = null;
	VolumeInterpolator overlayFloatInterpolator = null;
	ColourVolumeInterpolator overlayByteInterpolator = null;

	/**
	 * How the image is shown.
	 */
	ColourMapping shadesOfGrey = ColourMapping.MONOCHROME2;
	/**
	 * The window limits given to setWindow on every image slice. Both are zero until setContrast
	 * or setDisplaySettings runs.
	 */
	double min = 0.0;
	double max = 0.0;
	boolean inverted = false;
	ComplexMode complexMode = ComplexMode.DEFAULT_COMPLEX_MODE;

	/**
	 * How the overlay is shown.
	 */
	ColourMapping ovShadesOfGrey = ColourMapping.MONOCHROME2;
	double ovMin = 0.0;
	double ovMax = 0.0;
	/**
	 * Used as the overlay's alpha in setWindow, along with ovZeroTransparent.
	 */
	float ovAlpha = 0.0f;
	boolean ovZeroTransparent = false;
	boolean overlayVisible = false;
	ComplexMode ovComplexMode = ComplexMode.DEFAULT_COMPLEX_MODE;

	/**
	 * The three views, and the panel that shows the planes in the cuboid.
	 */
	final MPRPanel[] mprPanels = new MPRPanel[3];
	final ThreePlanePanel cuboidPanel;

	/**
	 * The fields of the pixel sizes and numbers of samples along the cuboid's axes.
	 */
	final VelsaviaFormattedTextField[] pixelSizeFields = new VelsaviaFormattedTextField[3];
	final VelsaviaFormattedTextField[] nSamplesFields = new VelsaviaFormattedTextField[3];

	/**
	 * The thread drawing the views, or null.
	 */
	volatile DrawViewThread drawViewThread = null;

	/**
	 * Starts as a single space rather than empty text, so the status line keeps its height.
	 * showStatus follows the same rule.
	 */
	private final JLabel statusLabel = new JLabel(" ");

	/**
	 * Creates the MPR frame of a main display frame.
	 *
	 * @param frame the main display frame.
	 */
	MPRFrame(final MainDisplayFrame frame)
	{
		super("MPR" + frame.getTitleSuffix());
		this.mainFrame = frame;
		this.imageViewer = new Viewer(frame);
		this.cuboidPanel = new ThreePlanePanel(frame, this);

		// the views: a drag moves the centre along the plane's two axes; the planes show the slice
		// axis against its direction
		this.mprPanels[0] = new MPRPanel(this, new CentreMover(this, new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, 1.0f, 0.0f)));
		// View 1 maps a horizontal drag to the negative cuboid z axis and a vertical drag to y.
		// This matches its nSlices-by-nRows plane in DrawViewThread.
		this.mprPanels[1] = new MPRPanel(this, new CentreMover(this, new Vector3f(0.0f, 0.0f, -1.0f), new Vector3f(0.0f, 1.0f, 0.0f)));
		// View 2 maps a horizontal drag to x and a vertical drag to negative z. This matches its
		// nCols-by-nSlices plane.
		this.mprPanels[2] = new MPRPanel(this, new CentreMover(this, new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, 0.0f, -1.0f)));
		// In the two-by-two grid the three views fill the first three cells in order, and the
		// cuboid panel takes the fourth.
		final JPanel views = new JPanel(new GridLayout(2, 2));
		for (MPRPanel panel : this.mprPanels)
			views.add(panel);
		views.add(this.cuboidPanel);

		// the cuboid's fields
		final JPanel fields = new JPanel(new GridLayout(3, 3));
		// One listener of each kind serves all three fields. It finds the edited axis by comparing
		// the event source with the array entries.
		final PixelSizeChangeListener pixelSizeListener = new PixelSizeChangeListener(this);
		final NSamplesChangeListener nSamplesListener = new NSamplesChangeListener(this);
		for (int i = 0; i < 3; i++)
		{
			// These values show until updateCuboidFields writes in a cuboid's own counts and
			// sizes.
			this.pixelSizeFields[i] = new VelsaviaFormattedTextField(Float.valueOf(1.0f));
			this.pixelSizeFields[i].addActionListener(pixelSizeListener);
			this.nSamplesFields[i] = new VelsaviaFormattedTextField(Integer.valueOf(1));
			this.nSamplesFields[i].addActionListener(nSamplesListener);
			// Each row holds the axis name, then its sample count, then its pixel size, in
			// sampleNames order.
			fields.add(new JLabel(sampleNames[i]));
			fields.add(this.nSamplesFields[i]);
			fields.add(this.pixelSizeFields[i]);
		}

		// the redraw buttons
		final JButton backgroundButton = new JButton("Resample Image");
		backgroundButton.addActionListener(new ActionListener()
		{
			final MPRFrame frame = MPRFrame.this;

			// Tells the frame that the background image has changed, if an image is displayed.
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Without a displayed image there is nothing to redraw, so the change is ignored.
				if (frame.imageViewer.getDisplayedImage() != null)
					frame.backgroundImageChanged();
			}
		});
		final JButton overlayButton = new JButton("Resample Overlay");
		overlayButton.addActionListener(new ActionListener()
		{
			final MPRFrame frame = MPRFrame.this;

			// Tells the frame that the overlay image has changed, if an image is displayed.
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Without a displayed image there is nothing to redraw, so the change is ignored.
				if (frame.imageViewer.getDisplayedImage() != null)
					frame.overlayImageChanged();
			}
		});
		final JButton contrastButton = new JButton("Redraw");
		contrastButton.addActionListener(new ActionListener()
		{
			final MPRFrame frame = MPRFrame.this;

			// Tells the frame that the contrast settings have changed.
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Unlike the image listeners, this is passed on whether or not an image is displayed.
				frame.contrastChanged();
			}
		});
		final JButton sequenceButton = new JButton("Next Sequence");
		sequenceButton.addActionListener(new ActionListener()
		{
			final MPRFrame frame = MPRFrame.this;

			// Updates the displayed image when the sequence is changed.
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				ViewableImage theImage = frame.imageViewer.getDisplayedImage();
				if (theImage != null)
				{
					// The image's own display is updated first, and only then is the main frame
					// redrawn through the viewer.
					theImage.updateDisplay(true);
					frame.imageViewer.updateDisplay();
					// The display has just been rebuilt for the new sequence, so it is marked unmodified.
					frame.imageViewer.setModified(false);
				}
			}
		});
		final JPanel buttons = new JPanel();
		buttons.add(backgroundButton);
		buttons.add(overlayButton);
		buttons.add(contrastButton);
		buttons.add(sequenceButton);

		final JPanel south = new JPanel(new BorderLayout());
		south.add(fields, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.CENTER);
		south.add(this.statusLabel, BorderLayout.SOUTH);
		this.getContentPane().add(views, BorderLayout.CENTER);
		this.getContentPane().add(south, BorderLayout.SOUTH);
		// Packing before placing lets setLocationRelativeTo position the frame by its final size.
		this.pack();
		this.setLocationRelativeTo(frame);
	}

	/**
	 * Makes the interpolators from the main frame's image, and asks the image for its volume.
	 */
	void reset()
	{
		// Both image slots are cleared first. If no image is displayed, or if building fails,
		// DrawViewThread then finds no interpolator and clears the panels.
		this.floatInterpolator = null;
		this.byteInterpolator = null;
		final ViewableImage image = this.imageViewer.getDisplayedImage();
		if (image == null)
		{
			this.clearImage();
			return;
		}
		// The main frame's complex mode is copied over, so the views show complex data the same
		// way the main frame does.
		this.complexMode = this.mainFrame.complexMode;
		this.makeInterpolators(image, false);
		image.notifyMPRFrame();
	}

	/**
	 * Makes the interpolators of an image or of the overlay.
	 */
	private void makeInterpolators(final ReadableImage image, final boolean overlay)
	{
		// The pixel type picks the interpolator: colour types get a ColourVolumeInterpolator over
		// byte pixels, and every other type gets VolumeInterpolator.getInstance. The overlay flag
		// picks which pair of fields is written.
		final PixelDataType type = image.getPixelDataType();
		try
		{
			if (type.isColourType())
			{
				// For colour types the pixel array must be a byte[]. Both kinds use the image's
				// full size and voxel sizes, FIXED boundaries and linear interpolation.
				final ColourVolumeInterpolator interpolator = new ColourVolumeInterpolator((byte[]) image.getPix(), type,
					image.getNCols(), image.getNRows(), image.getTotalNSlices(), image.getPixelXSize(), image.getPixelYSize(),
					image.getPixelZSize(), BoundaryCondition.FIXED, null, InterpolationType.LINEAR);
				if (overlay)
					this.overlayByteInterpolator = interpolator;
				else
					this.byteInterpolator = interpolator;
			}
			else
			{
				final VolumeInterpolator interpolator = VolumeInterpolator.getInstance(image.getPix(), type,
					image.getNCols(), image.getNRows(), image.getTotalNSlices(), image.getPixelXSize(), image.getPixelYSize(),
					image.getPixelZSize(), BoundaryCondition.FIXED, null, InterpolationType.LINEAR);
				if (overlay)
					this.overlayFloatInterpolator = interpolator;
				else
					this.floatInterpolator = interpolator;
			}
		}
		catch (InstantiationException | ParameterNotSetException e)
		{
			// On failure the slot is left as it was, which reset and refreshOverlay have already
			// set to null, so the draw goes ahead without it.
			this.showError(e.getMessage());
		}
	}

	/**
	 * Removes the image from the views.
	 */
	void clearImage()
	{
		// Both cuboids are dropped as well, so no resampling volume remains until one is set
		// again.
		this.floatInterpolator = null;
		this.byteInterpolator = null;
		this.resamplingCuboid = null;
		this.viewCuboid = null;
		for (MPRPanel panel : this.mprPanels)
			panel.clear();
		this.showStatus("no image");
	}

	/**
	 * Makes the overlay's interpolators from the main frame's first overlay.
	 */
	void refreshOverlay()
	{
		// Only overlay 0 is used. With no overlay dialog or no overlays, both slots stay null and
		// the views are drawn without an overlay; they are redrawn either way.
		this.overlayFloatInterpolator = null;
		this.overlayByteInterpolator = null;
		final ImageOverlayDialog overlays = this.mainFrame.overlayDialog;
		if (overlays != null && overlays.getNOverlays() > 0)
			this.makeInterpolators(overlays.getOverlayPanel(0).image, true);
		this.drawViews();
	}

	/**
	 * Sets the volume to resample, and draws it.
	 *
	 * @param cuboid the volume, or null.
	 */
	void showCuboid(final Cuboid cuboid)
	{
		this.setResamplingCuboid(cuboid);
		// The fields are updated after setResamplingCuboid has cleared viewCuboid, so they show
		// the new cuboid and not an old preview.
		this.updateCuboidFields();
	}

	/**
	 * @return the volume resampled, or null.
	 */
	Cuboid getCuboid()
	{
		return this.resamplingCuboid;
	}

	/**
	 * Sets the volume to resample, and draws it.
	 *
	 * @param cuboid the volume.
	 */
	void setResamplingCuboid(final Cuboid cuboid)
	{
		this.resamplingCuboid = cuboid;
		// Clearing the preview makes the new cuboid the one that is both drawn and shown in the
		// fields, which ends any drag preview.
		this.viewCuboid = null;
		this.drawViews();
		this.mainFrame.redraw();
	}

	/**
	 * Sets the volume shown while the user drags, without resampling.
	 *
	 * @param cuboid the volume.
	 */
	void setViewCuboid(final Cuboid cuboid)
	{
		// drawViews is not called, so the views keep their last slices while the main frame
		// redraws. This keeps dragging cheap; a later call with drawing turned on resamples.
		this.viewCuboid = cuboid;
		this.mainFrame.redraw();
	}

	/**
	 * Shows the volume's numbers of samples and pixel sizes in the fields.
	 */
	void updateCuboidFields()
	{
		// A drag preview takes priority here, matching the cuboid that DrawViewThread draws.
		final Cuboid cuboid = this.viewCuboid != null ? this.viewCuboid : this.resamplingCuboid;
		if (cuboid == null)
			return;
		// Index 0 is columns, 1 is rows and 2 is slices, in the same order as sampleNames and the
		// field arrays.
		final int[] n = cuboid.getNSamples();
		final float[] size = cuboid.getPixelSizes();
		for (int i = 0; i < 3; i++)
		{
			this.nSamplesFields[i].setValue(Integer.valueOf(n[i]));
			this.pixelSizeFields[i].setValue(Float.valueOf(size[i]));
		}
	}

	/**
	 * Resamples and draws the views in the background, stopping any drawing under way.
	 */
	void drawViews()
	{
		// The field is read once into a local, so the cancel reaches the thread that was current.
		// That thread stops at its next cancelled check, not at once.
		final DrawViewThread previous = this.drawViewThread;
		if (previous != null)
			previous.cancel();
		// The wait cursor and status set here are replaced by the thread: the cursor in its
		// finally block, and the status by its end message.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.showStatus("resampling ...");
		final DrawViewThread thread = new DrawViewThread(this);
		// The field is set before start. The new thread's finally block then finds itself current
		// and re-enables the frame, while an older thread finishing late sees it is not current
		// and leaves both alone.
		this.drawViewThread = thread;
		thread.start();
	}

	void backgroundImageChanged()
	{
		this.reset();
	}

	void overlayImageChanged()
	{
		this.refreshOverlay();
	}

	void contrastChanged()
	{
		this.drawViews();
	}

	/**
	 * Sets how the image and the overlay are shown, and draws the views.
	 */
	void setDisplaySettings(final ColourMapping mapping, final double min, final double max, final boolean inverted,
		final ColourMapping overlayMapping, final double overlayMin, final double overlayMax, final boolean overlayLocked,
		final float overlayContrast, final boolean overlayVisible, final ComplexMode mode, final ComplexMode overlayMode)
	{
		this.shadesOfGrey = mapping;
		// A null overlay mapping keeps the current one, while the image mapping is always
		// replaced.
		if (overlayMapping != null)
			this.ovShadesOfGrey = overlayMapping;
		this.complexMode = mode;
		this.ovComplexMode = overlayMode;
		this.overlayVisible = overlayVisible;
		// setContrast ends with drawViews, so one redraw covers all of these settings.
		this.setContrast(min, max, inverted, overlayMin, overlayMax, overlayLocked, overlayContrast);
	}

	/**
	 * Sets the contrast of the image and the overlay, and draws the views.
	 */
	void setContrast(final double min, final double max, final boolean inverted, final double overlayMin,
		final double overlayMax, final boolean overlayLocked, final float overlayContrast)
	{
		this.min = min;
		this.max = max;
		this.inverted = inverted;
		this.ovMin = overlayMin;
		this.ovMax = overlayMax;
		// overlayLocked is stored as ovZeroTransparent and overlayContrast as ovAlpha; both reach
		// the overlay slices' setWindow.
		this.ovZeroTransparent = overlayLocked;
		this.ovAlpha = overlayContrast;
		this.drawViews();
	}

	/**
	 * Sets the colour mapping of the image, and draws the views.
	 */
	void setColourMapping(final ColourMapping mapping, final boolean inverted)
	{
		this.shadesOfGrey = mapping;
		this.inverted = inverted;
		this.drawViews();
	}

	void showStatus(final String message)
	{
		// Null or empty text becomes a single space, so the label keeps its height.
		this.statusLabel.setText(message == null || message.isEmpty() ? " " : message);
	}

	/**
	 * Clears the status line.
	 */
	void showStatus()
	{
		// The cast selects showStatus(String), and the null then shows as a blank line.
		this.showStatus((String) null);
	}

	void showError(final String message)
	{
		// DrawViewThread also calls this from its own thread, and the message dialog waits there
		// until it is dismissed.
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The main frame's image as the MPR frame sees it: the image, and the overlays on it.
	 */
	static final class Viewer
	{
		private final MainDisplayFrame frame;

		/**
		 * The overlays of the image.
		 */
		final Overlays origin;

		Viewer(final MainDisplayFrame frame)
		{
			this.frame = frame;
			this.origin = new Overlays(frame);
		}

		ViewableImage getDisplayedImage()
		{
			// The image is read from the main frame on every call rather than kept here, so it
			// follows image changes.
			return this.frame.getViewableImage();
		}

		void updateDisplay()
		{
			this.frame.redraw();
		}

		void repaint()
		{
			// Does the same as updateDisplay: both ask the main frame to redraw.
			this.frame.redraw();
		}

		/**
		 * Whether the display changed since it was last drawn for its sequence.
		 */
		boolean modified = false;

		void setModified(final boolean modified)
		{
			this.modified = modified;
		}
	}

	/**
	 * The overlays of the main frame's image.
	 */
	static final class Overlays
	{
		private final MainDisplayFrame frame;

		Overlays(final MainDisplayFrame frame)
		{
			this.frame = frame;
		}

		int getCount()
		{
			// Returns zero when the main frame has no overlay dialog, so callers can test the
			// count before calling get.
			return this.frame.overlayDialog == null ? 0 : this.frame.overlayDialog.getNOverlays();
		}

		ReadableImage get(final int index)
		{
			// Needs an overlay dialog and an index below getCount(), which DrawViewThread checks
			// first.
			return this.frame.overlayDialog.getOverlayPanel(index).image;
		}
	}

	/**
	 * An object to set the Field of View along one axis of the resampling cuboid.
	 */
	static class FoVSetter
	{
		final MPRFrame frame;
		final int axis;
		final boolean flip;

		/**
		 * The constructor.
		 *
		 * @param frame the frame whose resampling cuboid is changed.
		 * @param axis the axis to set the field of view for: 0 for x, 1 for y and 2 for z.
		 * @param flip set to true to flip the axis.
		 */
		FoVSetter(final MPRFrame frame, final int axis, final boolean flip)
		{
			this.frame = frame;
			this.axis = axis;
			this.flip = flip;
		}

		/**
		 * Change the Field of View.
		 *
		 * @param startPos the position of the first slice in the axis, in mm.
		 * @param finishPos the position of the last slice in the axis, in mm.
		 * @param drawInMPR if true, draw the MPR views now.
		 */
		void setFieldOfView(float startPos, float finishPos, boolean drawInMPR)
		{
			// if the "flip" boolean value is set, we reverse the sense of the axis
			if (this.flip)
			{
				// reverse the axis
				finishPos *= -1.0F;
				// Flipping turns a span of 10 to 30 into -10 to -30. The centre then moves by -20,
				// and the count is the same as unflipped, because the sign is dropped below.
				startPos *= -1.0F;
			}

			if (frame.resamplingCuboid != null)
			{
				// The frame's cuboid is replaced only by the set call at the end, so a value
				// rejected later leaves it untouched.
				Cuboid resamplingCuboidClone = frame.resamplingCuboid.clone();

				// work out the offset of the centre of the volume from the origin of the axis:
				float centreOffset = (startPos + finishPos) / 2.0F;

				// work out the normalized direction cosine for the relevant axis:
				Vector3f[] dirns = resamplingCuboidClone.getDirCos(); // get the direction cosines of the volume
				// The axis must be 0, 1 or 2, since it indexes both the direction cosines and the
				// pixel sizes.
				Vector3f dirnVector = dirns[axis];
				// Normalising makes centreOffset a distance along the axis: a start of 10 and a
				// finish of 30 move the centre by 20 along that axis.
				dirnVector.normalize();
				dirnVector.scale(centreOffset);
				// move the centre of the resampling cuboid along the axis:
				Point3f centre = resamplingCuboidClone.getCentre();
				// The positions are relative to the current centre, so each call shifts it by
				// centreOffset rather than setting it.
				centre.add(dirnVector);
				resamplingCuboidClone.setCentre(centre);

				// calculate the number of post-resample slices for the relevant axis:
				int nSamples = Math.round((finishPos - startPos) / resamplingCuboidClone.getPixelSizes()[this.axis]);
				// The count is the span divided by the axis pixel size and rounded: 10 to 30 at a
				// pixel size of 0.5 gives 40. A reversed span gives a negative count, which is
				// made positive here.
				if (nSamples < 0)
					nSamples *= -1;
				// Equal start and finish give 0, which is raised to 1 so the axis always keeps one
				// sample.
				if (nSamples < 1)
					nSamples = 1;
				resamplingCuboidClone.setNSamples(this.axis, nSamples);
				// Without drawing, only the view cuboid is replaced, leaving the resampling cuboid as
				// it was.
				if (drawInMPR)
					frame.setResamplingCuboid(resamplingCuboidClone);
				else // don't draw now - just move the view cuboid
					frame.setViewCuboid(resamplingCuboidClone);
				// While previewing, the fields follow the view cuboid, since updateCuboidFields
				// prefers it.
				frame.updateCuboidFields();
			}
		}

	}

	/**
	 * A thread to draw the MPR view into the MPRPanels.
	 * <p>
	 * The drawing can be stopped with cancel().
	 */
	final static class DrawViewThread extends Thread
	{
		/**
		 * Checked after each interpolation step; once set, run() returns without drawing into the
		 * panels, and the finally block still runs.
		 */
		private boolean cancelled = false;
		final MPRFrame frame;

		DrawViewThread(MPRFrame frame)
		{
			this.frame = frame;
		}

		/**
		 * Allows others to request the thread to stop.
		 */
		void cancel()
		{
			// Only sets the flag. An interpolation already running is allowed to finish, and the
			// thread returns at its next check.
			this.cancelled = true;
		}

		@Override
		public void run()
		{
			// Every return path below passes through the finally block, which re-enables the frame.
			frame.setEnabled(false); // don't let the user press anything: they have to wait
			// A view cuboid is set while dragging without redrawing, so it takes priority over the
			// resampling cuboid.
			Cuboid cuboidToDraw = frame.viewCuboid != null ? frame.viewCuboid : frame.resamplingCuboid; // draw view cuboid if any, else resampling cuboid
			// The cuboid is taken once above, so a later preview or new cuboid cannot change the
			// size of this draw partway through.
			try
			{
				// With nothing to resample, the panels are cleared rather than left showing stale
				// slices.
				if ((frame.floatInterpolator == null && frame.byteInterpolator == null) || cuboidToDraw == null)
				{
					for(MPRPanel panel : frame.mprPanels)
					{
						panel.clear();
					}
					frame.cuboidPanel.clearSlices();
					frame.showStatus("no resampling volume defined");
					return;
				}

				ViewableImage vi = frame.imageViewer.getDisplayedImage();
				// With no displayed image, nothing is drawn and the status is not set to ready, but
				// the finally block still runs.
				if (vi != null) // sanity check
				{
					// pdt decides whether float data is shown as COMPLEX, and it is also the slice
					// type for colour data.
					PixelDataType pdt = vi.getPixelDataType();
					PixelDataType ovType = null;
					// The overlay pixel type is taken from the first entry of origin.
					if (frame.imageViewer.origin != null && frame.imageViewer.origin.getCount() > 0)
						ovType = frame.imageViewer.origin.get(0).getPixelDataType(); // overlay pixel data type
					try
					{
						float[] planePoints = null;
						float[] backgroundPlanePoints = null;
						// slices feeds the cuboid panel, while backgroundSlices and overlaySlices
						// feed the three view panels. An entry stays null when no interpolator of
						// that kind exists.
						ViewableSlice[] slices = new ViewableSlice[3];
						ViewableSlice[] backgroundSlices = new ViewableSlice[3];
						ViewableSlice[] overlaySlices = new ViewableSlice[3];
						int nPixelsX, nPixelsY;
						// These are the cuboid's sample counts along its three axes; each plane is
						// sized by two of them.
						int nCols = cuboidToDraw.getNCols(), nRows = cuboidToDraw.getNRows(), nSlices = cuboidToDraw.getNSlices();

						// produce interpolations on each plane of the resampling (or viewing) cuboid once:
						nPixelsX = 0;
						nPixelsY = 0;
						// Plane sizes per view: XY is nCols by nRows, YZ is nSlices by nRows, XZ is
						// nCols by nSlices. A 256x256x100 cuboid gives a 100x256 YZ plane and a
						// 200x512 background plane.
						for (int iView = 0; iView < 3; iView++)
						{
							switch (iView)
							{
								case 0: // XY plane
									planePoints = cuboidToDraw.getXYPlane();
									backgroundPlanePoints = cuboidToDraw.getBackgroundXYPlane(); // plane double the size
									nPixelsX = nCols;
									nPixelsY = nRows;
									break;

								case 1: // YZ plane
									planePoints = cuboidToDraw.getYZPlane();
									backgroundPlanePoints = cuboidToDraw.getBackgroundYZPlane(); // plane double the size
									nPixelsX = nSlices;
									nPixelsY = nRows;
									break;

								case 2: // XZ plane
									planePoints = cuboidToDraw.getXZPlane();
									backgroundPlanePoints = cuboidToDraw.getBackgroundXZPlane(); // plane double the size
									nPixelsX = nCols;
									nPixelsY = nSlices;
									break;

								default:
									// iView only takes the values 0 to 2, so this branch is not
									// reached when the loop runs as written.
									assert (false) : "invalid switch in case: " + iView;
									break;
							}

							// If both interpolators exist, the float one is used.
							if (frame.floatInterpolator != null)  // we have a background interpolator
							{
								// resample two planes: one exactly where the slice is, and one at double the size:
								float[] pxBuf = frame.floatInterpolator.interpolate(planePoints, (float[]) null);
								// The background plane has twice the pixels in each direction, so it
								// costs four times the samples of the exact plane.
								float[] pxBackgroundBuf = frame.floatInterpolator.interpolate(backgroundPlanePoints, (float[]) null);
								// Checked straight after the costly interpolations, so a cancelled
								// draw builds no slices from them.
								if (cancelled)
									return;
								// the images are floats so we'll make floating point views of them:
								PixelDataType theType = PixelDataType.FLOAT;
								// Complex data keeps the COMPLEX type, so complexMode decides how it
								// is shown.
								if (pdt.isComplex())
									theType = PixelDataType.COMPLEX;
								slices[iView] = ViewableSlice.create(pxBuf, theType, frame.shadesOfGrey, nPixelsX, nPixelsY, 0, false, frame.complexMode);
								// The panels show the double-size background slices, while the
								// exact-size slices go to the cuboid panel.
								backgroundSlices[iView] = ViewableSlice.create(pxBackgroundBuf, theType, frame.shadesOfGrey, nPixelsX * 2, nPixelsY * 2, 0, false, frame.complexMode);
							}
							else if (frame.byteInterpolator != null)
							{
								// resample two planes: one exactly where the slice is, and one at double the size:
								byte[] pxBuf = frame.byteInterpolator.interpolate(planePoints, (byte[]) null);
								byte[] pxBackgroundBuf = frame.byteInterpolator.interpolate(backgroundPlanePoints, (byte[]) null);
								if (cancelled)
									return;
								// Colour slices keep the image's own pixel type and take no
								// complex mode.
								slices[iView] = ViewableSlice.create(pxBuf, pdt, frame.shadesOfGrey, nPixelsX, nPixelsY, 0, false, (ComplexMode) null);
								backgroundSlices[iView] = ViewableSlice.create(pxBackgroundBuf, pdt, frame.shadesOfGrey, nPixelsX * 2, nPixelsY * 2, 0, false, (ComplexMode) null);
							}
							if (cancelled)
								return;
							// Both slices use the same window, so the panel and cuboid views match in
							// contrast.
							if (slices[iView] != null)
								slices[iView].setWindow(frame.min, frame.max, frame.inverted);
							if (backgroundSlices[iView] != null)
								backgroundSlices[iView].setWindow(frame.min, frame.max, frame.inverted);
							if (cancelled)
								return;

							// The overlay is resampled only when refreshOverlay built an
							// interpolator for it; otherwise overlaySlices[iView] stays null.
							if (frame.overlayFloatInterpolator != null || frame.overlayByteInterpolator != null)
							{
								// resample the overlay if there is one,
								// at the same size as the background slice, so the alignment is exact
								if (frame.overlayFloatInterpolator != null)
								{
									// Only the double-size plane is resampled for the overlay, because
									// it is shown only in the panels, over the background slices.
									float[] ovBackgroundBuf = frame.overlayFloatInterpolator.interpolate(backgroundPlanePoints, (float[]) null);
									if (cancelled)
										return;
									// the images are floats so we'll make floating point views of them:
									PixelDataType theType = PixelDataType.FLOAT;
									// ovType comes from overlay 0, the same overlay that
									// refreshOverlay built the interpolator from.
									if (ovType.isComplex())
										theType = PixelDataType.COMPLEX;
									// Sized nPixelsX * 2 by nPixelsY * 2, like the background
									// slice, so the two line up pixel for pixel in the panel.
									overlaySlices[iView] = ViewableSlice.create(ovBackgroundBuf, theType, frame.ovShadesOfGrey, nPixelsX * 2, nPixelsY * 2, 0, true, frame.ovComplexMode);
								}
								else if (frame.overlayByteInterpolator != null)
								{
									byte[] ovPxBuf = frame.overlayByteInterpolator.interpolate(backgroundPlanePoints, (byte[]) null);
									if (cancelled)
										return;
									overlaySlices[iView] = ViewableSlice.create(ovPxBuf, ovType, frame.ovShadesOfGrey, nPixelsX * 2, nPixelsY * 2, 0, true, (ComplexMode) null);
								}
								if (cancelled)
									return;
								if (overlaySlices[iView] != null)
									overlaySlices[iView].setWindow(frame.ovMin, frame.ovMax, frame.inverted, frame.ovAlpha, frame.ovZeroTransparent); // set up the overlay presentation parameters
							} // end if there is an overlay
							if (cancelled)
								return;
						} // end of loop over different views

						// now draw into the MPRPanels:
						float pxSize0 = cuboidToDraw.getPixelXSize(), pxSize1 = cuboidToDraw.getPixelYSize(), pxSize2 = cuboidToDraw.getPixelZSize();
						// Pixel sizes are paired with the plane axes used above: view 1 runs
						// horizontally along the cuboid's z axis, so it takes pxSize2.
						float pxSize0Background = 0F, pxSize1Background = 0F;
						// Index i matches the views in mprPanels and the plane order of the loop
						// above.
						for (int i = 0; i < 3; i++)
						{
							// A busy panel is skipped and keeps its previous slices, but the cuboid
							// panel below is still updated.
							if (!frame.mprPanels[i].isBusy())
							{
								// pixel sizes along the horizontal and vertical axes of this view:
								switch (i)
								{
									case 0:
										pxSize0Background = pxSize0;
										pxSize1Background = pxSize1;
										break;
									case 1:
										pxSize0Background = pxSize2;
										pxSize1Background = pxSize1;
										break;
									// View 2 spans x horizontally and z vertically, so it takes
									// the x and z pixel sizes.
									case 2:
										pxSize0Background = pxSize0;
										pxSize1Background = pxSize2;
										break;
								}
								// Each panel gets its double-size slice, its overlay (which may be
								// null) and the cuboid pixel sizes of the two axes it spans.
								frame.mprPanels[i].setSlices(backgroundSlices[i], overlaySlices[i], pxSize0Background, pxSize1Background);
							}
						} // for each view
						// The cuboid panel gets the exact-size slices together with the cuboid
						// they were sampled from.
						frame.cuboidPanel.setSlices(cuboidToDraw, slices);
					}
					catch (InvalidImageException e)
					{
						// The message is shown both as a dialog and on the status line, and the
						// finally block still runs.
						frame.showError(e.getMessage());
						frame.showStatus(e.getMessage());
						return;
					}
					catch (OutOfMemoryError e)
					{
						// A plane too large to allocate ends the draw with a message instead of
						// letting the error end the thread.
						frame.showError("not enough memory - too many pixels");
						frame.showStatus("not enough memory");
						return;
					}
					// Reached only when all three views were built without being cancelled.
					frame.showStatus("ready");
				} // end if the ViewableImage is not null
			}
			finally
			{
				// Cleared on exit only while this is the frame's current thread, so a newer thread stays referenced.
				if (frame.drawViewThread == this)
				{
					frame.drawViewThread = null;  // no views currently being drawn
					// A superseded thread leaves enabling to the newer one, which disabled the
					// frame itself when it started.
					frame.setEnabled(true);
				}
				// The repaint and cursor reset run on every exit, including cancelled and
				// superseded draws.
				frame.repaint();
				// The cursor is reset on the frame and on every panel, however run() ends.
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				for(MPRPanel panel : frame.mprPanels)
				{
					panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		} // end of run() method

	} // end of DrawViewThread inner class

	/**
	 * The pixel size along an image axis has changed by action on the keyboard.
	 */
	final static class PixelSizeChangeListener implements ActionListener
	{
		final MPRFrame frame;

		PixelSizeChangeListener(MPRFrame frame)
		{
			this.frame = frame;
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent)
		{
			// Edits are ignored until a resampling cuboid exists.
			if (frame.resamplingCuboid != null)
			{
				VelsaviaFormattedTextField field = (VelsaviaFormattedTextField) actionEvent.getSource();
				// Entry i of this array is replaced by the parsed value, and the array is then set
				// on a clone, so the other axes keep their sizes.
				float[] size = frame.resamplingCuboid.getPixelSizes();
				for (int i = 0; i < frame.pixelSizeFields.length; i++)
					if (field == frame.pixelSizeFields[i])
					{
						// Surrounding spaces are trimmed, so text of only spaces counts as empty.
						String sizeStr = field.getText().trim(); // get the pixel size
						// Empty text restores the current pixel size and leaves the cuboid unchanged.
						if (sizeStr == null || sizeStr.length() <= 0)
							field.setText(Float.toString(size[i])); // replace with old value
						else
							try
							{
								// Only this axis's entry changes; the other axes keep their current
								// sizes when the whole array is set below.
								size[i] = Float.parseFloat(sizeStr); // read in value
								// A zero or negative size is reported and leaves the cuboid unchanged.
								if (size[i] <= 0F)
								{
									frame.showError("illegal non-positive pixel size");
									return;
								}
								else // sensible pixel size
								{
									Cuboid resamplingCuboidClone = frame.resamplingCuboid.clone(); // get a clone of the cuboid
									// The sample counts are read back after this call, so the size
									// check applies to the cuboid as it would be with the new
									// sizes.
									resamplingCuboidClone.setPixelSizes(size); // set the appropriate values
									long nTotalSamples = 1L;
									// The counts are read after setPixelSizes, so the check applies to
									// the counts at the new size.
									int[] n = resamplingCuboidClone.getNSamples();
									for (int nSample : n)
										nTotalSamples *= nSample; // check that the total number of samples is still OK
									// The total grows as sizes shrink: halving the size on all three
									// axes multiplies the total number of samples by 8.
									if (nTotalSamples > (long) Integer.MAX_VALUE)
									{
										frame.showError("pixel size too small - try reducing the Field of View first");
										return;
									}

									// Installing the clone clears any preview and redraws. The
									// fields are then refreshed from the accepted cuboid.
									frame.setResamplingCuboid(resamplingCuboidClone);
									frame.updateCuboidFields();
								}
							}
							catch (NumberFormatException e)
							{
								// Unparsable text is reported, and the cuboid and the field text
								// are left as they are.
								frame.showError("illegal pixel size: " + sizeStr);
							}
						return;
					} // end if it was this one
			} // end if the resampling cuboid is not null
		} // end actionPerformed() method
	} // end PixelSizeChangeListener inner class

	/**
	 * Moves the centre of the resampling cuboid by a drag in one of the views.
	 */
	static class CentreMover
	{
		final MPRFrame frame;
		/**
		 * Each component weights one cuboid axis: x, y and z give how far a drag along that slice
		 * direction moves the first, second and third cuboid axis.
		 */
		final Vector3f dragXAxis, dragYAxis;

		/**
		 * The constructor.
		 *
		 * @param frame the frame whose resampling cuboid is moved.
		 * @param dragXAxis weights of the cuboid axes for a drag along the x-axis of the displayed slice.
		 * @param dragYAxis weights of the cuboid axes for a drag along the y-axis of the displayed slice.
		 */
		CentreMover(final MPRFrame frame, final Vector3f dragXAxis, final Vector3f dragYAxis)
		{
			this.frame = frame;
			this.dragXAxis = dragXAxis;
			this.dragYAxis = dragYAxis;
		}

		/**
		 * Moves the centre of the resampling cuboid in the current view.
		 *
		 * @param dragVector the vector by which to move the centre on the current view slice.
		 * @param drawInMPR  if true, draw the MPR views now.
		 */
		void moveCentre(final Vector2f dragVector, boolean drawInMPR)
		{
			// Changes are made on a clone, and the frame's cuboids are replaced only by the set calls
			// below.
			Cuboid resamplingCuboidClone = frame.resamplingCuboid == null ? null : frame.resamplingCuboid.clone();
			if (resamplingCuboidClone != null)
			{
				// convert the mouse motion into motion along the slice orientations:
				Vector3f[] dirns = resamplingCuboidClone.getDirCos(); // get the direction cosines of the volume
				Vector3f dragX = dirns[0];
				dragX.normalize();
				// Each axis moves by its weighted share of both drag components: with dragXAxis
				// (1,0,0), dragYAxis (0,1,0) and drag (3,2), axis 0 moves 3 and axis 1 moves 2.
				dragX.scale(dragXAxis.x * dragVector.x + dragYAxis.x * dragVector.y);
				// Each cuboid axis is made unit length and then scaled by its weighted share of
				// the drag, so the drag distance becomes a distance along that axis.
				Vector3f dragY = new Vector3f(dirns[1]);
				dragY.normalize();
				dragY.scale(dragXAxis.y * dragVector.x + dragYAxis.y * dragVector.y);
				Vector3f dragZ = new Vector3f(dirns[2]);
				dragZ.normalize();
				dragZ.scale(dragXAxis.z * dragVector.x + dragYAxis.z * dragVector.y);
				// The sum of the three scaled axes is the move in the volume's own coordinates.
				Vector3f dragVec = new Vector3f(dragX);
				dragVec.add(dragY);
				dragVec.add(dragZ);

				// now just add the mouse motion vector to the centre of the resampling cuboid:
				Point3f centre = resamplingCuboidClone.getCentre();
				centre.add(dragVec);
				resamplingCuboidClone.setCentre(centre);
				// When not drawing, only the view cuboid changes; DrawViewThread draws it in
				// preference to the resampling cuboid.
				if (drawInMPR)
					frame.setResamplingCuboid(resamplingCuboidClone);
				else // don't draw now - just move the view cuboid
					frame.setViewCuboid(resamplingCuboidClone);
				frame.updateCuboidFields();
				// This asks the main frame to redraw again after the set call, so it also shows
				// the moved centre during a preview.
				frame.imageViewer.repaint();
			}
		}

	}

	/**
	 * The number of samples along an image axis has changed by action on the keyboard.
	 */
	final static class NSamplesChangeListener implements ActionListener
	{
		final MPRFrame frame;

		NSamplesChangeListener(MPRFrame frame)
		{
			this.frame = frame;
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent)
		{
			if (frame.resamplingCuboid != null)
			{
				// The event source must be an VelsaviaFormattedTextField, or the cast throws.
				JTextField field = (VelsaviaFormattedTextField) actionEvent.getSource();
				// Entry i of n is replaced by the parsed value, and the whole array then feeds the
				// total check, so the other axes keep their current counts.
				int[] n = frame.resamplingCuboid.getNSamples();
				// Events from a field that is not one of nSamplesFields change nothing.
				for (int i = 0; i < frame.nSamplesFields.length; i++)
					if (field == frame.nSamplesFields[i])
					{
						String nStr = field.getText().trim(); // get the number of samples
						// Empty text restores the current count and leaves the cuboid unchanged.
						if (nStr == null || nStr.length() <= 0)
							field.setText(Integer.toString(n[i])); // replace with old value
						else
							try
							{
								n[i] = Integer.parseInt(nStr); // read in value
								// A zero or negative count is reported, and both the cuboid and the
								// field text stay as they were.
								if (n[i] <= 0)
								{
									frame.showError("illegal non-positive number of " + MPRFrame.sampleNames[i]);
									return;
								}
								else // sensible number
								{
									Cuboid resamplingCuboidClone = frame.resamplingCuboid.clone(); // get a clone of the cuboid
									// Only axis i is changed on the clone; the frame's own cuboid
									// stays as it was until setResamplingCuboid.
									resamplingCuboidClone.setNSamples(i, n[i]); // set the appropriate value
									// The product is taken in long so that it cannot wrap as an int.
									// For example, 2048x2048x1024 is 2^32, which is rejected.
									long nTotalSamples = 1L;
									for (int nSample : n)
										nTotalSamples *= nSample; // check that the total number of samples is still OK
									// The check comes before setResamplingCuboid, so a rejected count
									// leaves the frame's cuboid untouched.
									if (nTotalSamples > (long) Integer.MAX_VALUE)
									{
										frame.showError("too many " + MPRFrame.sampleNames[i]);
										return;
									}

									// Installing the clone clears any preview and redraws the
									// views. The fields are then refreshed, which also rewrites
									// the edited field with the accepted value.
									frame.setResamplingCuboid(resamplingCuboidClone);
									frame.updateCuboidFields();
								}
							}
							catch (NumberFormatException e)
							{
								// Text that is not an integer, such as "12.5", is reported here,
								// and the cuboid stays as it was.
								frame.showError("illegal number of " + MPRFrame.sampleNames[i] + ": " + nStr);
							}
						// Only one field can match, so the loop stops after handling it.
						return;
					} // end if it was this one
			} // end if the resampling cuboid is not null
		} // end actionPerformed() method
	} // end NSamplesChangeListener inner class

}
