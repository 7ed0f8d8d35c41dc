/*
 * Holds the overlays laid over a frame's image, one OverlayImagePanel each, in a list and in a
 * vertical panel kept in the same order. The Add button reads an image through a file chooser and
 * passes it to loadOverlay, which checks it, adds its panel and redraws the frame. When the frame
 * draws a slice, it asks each overlay for getSlice. That returns nothing unless the overlay is
 * visible, matches the image's width and height and has the slice. Otherwise it builds the slice
 * with the panel's current colour map, contrast, inversion, opacity and threshold. Every control
 * of a panel only triggers a frame redraw, and its values are read at draw time.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ChangeableContrast;
import com.velsavia.util.ColourScalesMenu;
import com.velsavia.util.ContrastAdjusterPanel;
import com.velsavia.util.ImageLoaderWorker;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

/**
 * The dialog of the images laid over a frame's image: each overlay has its own colour mapping,
 * contrast and opacity, and is drawn over the slices of the same size.
 */
final class ImageOverlayDialog extends JDialog
{
	/**
	 * The frame whose image the overlays lie on.
	 */
	private final ImageDisplayFrame frame;

	/**
	 * The overlays.
	 */
	private final List<OverlayImagePanel> overlays = new ArrayList<OverlayImagePanel>();

	/**
	 * The panel holding the overlays' panels, and the status line.
	 */
	private final JPanel overlaysPanel = new JPanel();
	/**
	 * A single space rather than empty text keeps the label a line high when the dialog is packed.
	 */
	private final JLabel statusLabel = new JLabel(" ");

	/**
	 * Creates the overlay dialog of a frame.
	 *
	 * @param frame the frame.
	 */
	ImageOverlayDialog(final ImageDisplayFrame frame)
	{
		super(frame, "Overlay Images" + frame.getTitleSuffix());
		this.frame = frame;
		this.overlaysPanel.setLayout(new BoxLayout(this.overlaysPanel, BoxLayout.Y_AXIS));
		final JButton addButton = new JButton("Add Overlay ...");
		addButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
				// Cancelling the chooser leaves the dialog unchanged.
				if (chooser.showOpenDialog(ImageOverlayDialog.this) != JFileChooser.APPROVE_OPTION)
					return;
				try
				{
					ImageOverlayDialog.this.loadOverlay(ImageUtils.getReadableImage(chooser.getSelectedFile()), null);
				}
				catch (InvalidImageException | CancelledException ex)
				{
					// A failed load shows an error dialog, and no panel is added.
					ImageOverlayDialog.this.showError("could not load overlay: " + ex.getMessage());
				}
			}
		});
		final JPanel south = new JPanel(new BorderLayout());
		south.add(addButton, BorderLayout.WEST);
		south.add(this.statusLabel, BorderLayout.CENTER);
		this.getContentPane().add(this.overlaysPanel, BorderLayout.CENTER);
		this.getContentPane().add(south, BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(frame);
	}

	/**
	 * Adds an overlay.
	 *
	 * @param image  the overlay image.
	 * @param loader the worker that loaded it, or null.
	 * @throws InvalidImageException if the image has no pixels to overlay.
	 * @throws CancelledException    never here: loading was finished by the caller.
	 */
	void loadOverlay(final ReadableImage image, final ImageLoaderWorker loader)
		throws InvalidImageException, CancelledException
	{
		// Null and sliceless images are rejected before any panel is built, so every listed
		// overlay has at least one slice.
		if (image == null || image.getTotalNSlices() < 1)
			throw new InvalidImageException("the overlay image has no slices");
		final OverlayImagePanel panel = new OverlayImagePanel(this.frame, image);
		// Added to the list and to the panel together, so an index into getOverlay matches the
		// order shown.
		this.overlays.add(panel);
		this.overlaysPanel.add(panel);
		// Packed again so the dialog grows to hold the new panel.
		this.pack();
		this.showStatus("overlay " + image.getTitle() + " added");
		this.frame.redrawImage(false);
	}

	int getNOverlays()
	{
		return this.overlays.size();
	}

	int getOverlayCount()
	{
		return this.overlays.size();
	}

	OverlayImagePanel getOverlay(final int index)
	{
		// The index must be from 0 to getNOverlays() - 1, or List.get throws
		// IndexOutOfBoundsException.
		return this.overlays.get(index);
	}

	OverlayImagePanel getOverlayPanel(final int index)
	{
		return this.overlays.get(index);
	}

	void showStatus(final String message)
	{
		this.statusLabel.setText(message);
	}

	void showError(final String message)
	{
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * One overlay image, with its colour mapping, contrast, opacity and visibility controls.
	 */
	static final class OverlayImagePanel extends JPanel implements ChangeableContrast
	{
		private final ImageDisplayFrame frame;
		final ReadableImage image;
		private final ColourScalesMenu colourMenu;

		/**
		 * The contrast of the overlay.
		 */
		final ContrastAdjusterPanel contrastControls;

		/**
		 * Runs from 0 to 100 and starts at 50, which getOpacity turns into 0.5.
		 */
		private final JSlider opacitySlider = new JSlider(0, 100, 50);
		private final JCheckBox visibleBox = new JCheckBox("Visible", true);
		private final JCheckBox lockedBox = new JCheckBox("Locked");
		private final JCheckBox thresholdBox = new JCheckBox("Threshold");

		/**
		 * Creates the panel of an overlay.
		 *
		 * @param frame the frame the overlay lies on.
		 * @param image the overlay image.
		 */
		OverlayImagePanel(final ImageDisplayFrame frame, final ReadableImage image)
		{
			super(new BorderLayout());
			this.frame = frame;
			this.image = image;
			this.setBorder(new TitledBorder(image.getTitle()));
			// One listener, shared by the colour menu and the check boxes, that only redraws the
			// frame.
			final ActionListener redraw = new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					frame.redrawImage(false);
				}
			};
			this.colourMenu = new ColourScalesMenu(redraw);
			// If the image's own colour mapping is invalid, the menu is given none instead.
			try
			{
				this.colourMenu.setNativeColourMapping(image.getNativeColourMapping());
			}
			catch (InvalidColourMappingException e)
			{
				this.colourMenu.setNativeColourMapping(null);
			}
			this.contrastControls = new ContrastAdjusterPanel(this);
			final Double min = image.getMin();
			final Double max = image.getMax();
			// When the image has no minimum or maximum, the contrast sliders keep their defaults.
			// Otherwise both span min to max, with the lower slider at min and the upper one at
			// max, which is the full range.
			if (min != null && max != null)
			{
				this.contrastControls.contrastMinAdj.reset(min, max, min, image.getPixelDataType());
				this.contrastControls.contrastMaxAdj.reset(min, max, max, image.getPixelDataType());
			}
			this.opacitySlider.setBorder(new TitledBorder("Opacity"));
			// A slider change listener fires on each value change, so dragging redraws at every
			// step.
			this.opacitySlider.addChangeListener(e -> frame.redrawImage(false));
			this.visibleBox.addActionListener(redraw);
			this.lockedBox.addActionListener(redraw);
			this.thresholdBox.addActionListener(redraw);
			final JMenuBar bar = new JMenuBar();
			bar.add(this.colourMenu);
			final JPanel boxes = new JPanel();
			boxes.add(this.visibleBox);
			boxes.add(this.lockedBox);
			boxes.add(this.thresholdBox);
			this.add(bar, BorderLayout.NORTH);
			this.add(this.contrastControls, BorderLayout.CENTER);
			final JPanel south = new JPanel(new BorderLayout());
			south.add(this.opacitySlider, BorderLayout.CENTER);
			south.add(boxes, BorderLayout.SOUTH);
			this.add(south, BorderLayout.SOUTH);
		}

		/**
		 * Returns the overlay slice to draw over a slice of an image, if the overlay fits the image.
		 *
		 * @param width       the width of the image.
		 * @param height      the height of the image.
		 * @param nSlices     the number of slices of the image.
		 * @param pixelWidth  the pixel width of the image.
		 * @param pixelHeight the pixel height of the image.
		 * @param slice       the slice.
		 * @return the overlay slice, or null if the overlay is hidden or does not fit.
		 * @throws InvalidImageException if the slice cannot be made.
		 */
		ViewableSlice getSlice(final int width, final int height, final int nSlices, final float pixelWidth,
			final float pixelHeight, final int slice)
			throws InvalidImageException
		{
			// Example: for a 256 x 256 overlay of 10 slices, asking for slice 12 of a 256 x 256
			// image gives null, and so does any slice of a 512 x 512 image.
			if (!this.isOverlayVisible() || this.image.getNCols() != width || this.image.getNRows() != height
				|| slice >= this.image.getTotalNSlices())
				return null;
			final ViewableSlice overlay = ViewableSlice.create(this.image.getSlice(slice), this.image.getPixelDataType(),
				this.getColourMapping(), width, height, slice, true, this.frame.complexMode);
			// The window is taken from the current slider values, the menu's inversion, the
			// opacity from 0 to 1 and the threshold box, so a redraw is enough to apply any change
			// to the controls.
			overlay.setWindow(this.contrastControls.contrastMinAdj.getValue(), this.contrastControls.contrastMaxAdj.getValue(),
				this.colourMenu.getInverted(), this.getOpacity(), this.usesThreshold());
			return overlay;
		}

		/**
		 * The overlay slice for a slice of an image; see {@link #getSlice}.
		 */
		ViewableSlice getOverlayImage(final int width, final int height, final int nSlices, final float pixelWidth,
			final float pixelHeight, final int slice)
			throws InvalidImageException
		{
			return this.getSlice(width, height, nSlices, pixelWidth, pixelHeight, slice);
		}

		Object getPix()
		{
			return this.image.getPix();
		}

		PixelDataType getPixelDataType()
		{
			return this.image.getPixelDataType();
		}

		ColourMapping getColourMapping()
		{
			return this.colourMenu.getSelectedColourMapping();
		}

		/**
		 * @return the opacity, from 0 to 1.
		 */
		float getOpacity()
		{
			// Example: a slider at 75 gives 0.75.
			return this.opacitySlider.getValue() / 100.0f;
		}

		/**
		 * @return the opacity, from 0 to 1, by which the overlay scales the colours.
		 */
		float getOverlayScale()
		{
			return this.getOpacity();
		}

		boolean usesThreshold()
		{
			return this.thresholdBox.isSelected();
		}

		boolean isOverlayVisible()
		{
			return this.visibleBox.isSelected();
		}

		boolean isOverlayLocked()
		{
			return this.lockedBox.isSelected();
		}

		/**
		 * True without checking, since loadOverlay builds a panel only for an image with slices.
		 */
		@Override
		public boolean isImageLoaded()
		{
			return true;
		}

		/**
		 * The arguments are not stored; getSlice reads the sliders when the frame redraws.
		 */
		@Override
		public void setContrast(final double min, final double max)
		{
			this.frame.redrawImage(false);
		}

		@Override
		public void setContrastFromSliders()
		{
			this.frame.redrawImage(false);
		}

		@Override
		public void autoContrast()
		{
			// Puts both sliders back to the image's full range, as the constructor does, and
			// leaves them unchanged when min or max is null.
			final Double min = this.image.getMin();
			final Double max = this.image.getMax();
			if (min != null && max != null)
			{
				this.contrastControls.contrastMinAdj.reset(min, max, min, this.image.getPixelDataType());
				this.contrastControls.contrastMaxAdj.reset(min, max, max, this.image.getPixelDataType());
			}
			this.frame.redrawImage(false);
		}

		@Override
		public void setColourMapping(final ColourMapping colourMapping, final boolean inverted)
		{
			// The arguments are not stored; getColourMapping and getSlice read the menu when the
			// frame redraws.
			this.frame.redrawImage(false);
		}

		@Override
		public ColourScalesMenu getColourScalesMenu()
		{
			return this.colourMenu;
		}

		@Override
		public void showColourBar()
		{
			this.frame.showColourBar();
		}
	}
}
