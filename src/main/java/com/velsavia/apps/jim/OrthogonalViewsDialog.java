/*
 * Shows two views of a frame's image at right angles to its slices, each drawn by a View panel
 * that scales its slice by physical pixel size and adds overlays and a vertical cursor line. The
 * plane radio buttons and the flip box hold state that is read back through getPlane and
 * isFlipped. Any change to them calls refresh, which asks the frame's ViewableImage to rebuild its
 * orthogonal views. setSlices stores the slices, sizes and cursor positions in the two panels, and
 * updateDisplay repaints them. A view draws nothing but its background until setSlices has given
 * it a non-null slice.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.MostLikePlane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * The dialog that shows two views of a frame's image at right angles to its slices, through the
 * profile point: one along the rows and one along the columns, with the overlays on them.
 */
final class OrthogonalViewsDialog extends JDialog
{
	private final ImageDisplayFrame frame;
	private final CursorType.CursorTypePanel cursorTypePanel;
	private final JCheckBox flipBox = new JCheckBox("Flip");
	private final JRadioButton[] planeButtons;
	/**
	 * getPlane returns this field, not the buttons' state, so it starts as AXIAL to agree with the
	 * first radio button, which the constructor selects.
	 */
	private MostLikePlane plane = MostLikePlane.AXIAL;
	private final View sideView = new View("Side");
	private final View topView = new View("Top");

	/**
	 * Creates the dialog of a frame.
	 *
	 * @param frame the frame.
	 */
	OrthogonalViewsDialog(final ImageDisplayFrame frame)
	{
		super(frame, "Orthogonal Views" + frame.getTitleSuffix());
		this.frame = frame;
		// The cursor panel is built with this dialog; getCursorType reads its selection each time
		// a view paints.
		this.cursorTypePanel = new CursorType.CursorTypePanel(this);
		final ActionListener update = new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				OrthogonalViewsDialog.this.refresh();
			}
		};
		// Index 0 is AXIAL and is the button created selected; setPlane later finds buttons by
		// their label, not by this index.
		final MostLikePlane[] planes = {MostLikePlane.AXIAL, MostLikePlane.CORONAL, MostLikePlane.SAGITTAL};
		this.planeButtons = new JRadioButton[planes.length];
		final JPanel planePanel = new JPanel();
		planePanel.setBorder(new TitledBorder("Slices are"));
		// The group keeps at most one plane button selected at a time.
		final ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < planes.length; i++)
		{
			// p is captured per iteration, so each button's listener sets the plane it was made
			// for and then rebuilds the views.
			final MostLikePlane p = planes[i];
			this.planeButtons[i] = new JRadioButton(p.toString(), i == 0);
			this.planeButtons[i].addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					OrthogonalViewsDialog.this.plane = p;
					OrthogonalViewsDialog.this.refresh();
				}
			});
			group.add(this.planeButtons[i]);
			planePanel.add(this.planeButtons[i]);
		}
		planePanel.add(this.flipBox);
		// Flipping changes nothing here directly; it only triggers a rebuild, and isFlipped
		// reports the box's state to whoever builds the views.
		this.flipBox.addActionListener(update);
		final JPanel views = new JPanel(new GridLayout(1, 2));
		views.add(this.sideView);
		views.add(this.topView);
		final JPanel controls = new JPanel(new BorderLayout());
		controls.add(planePanel, BorderLayout.CENTER);
		controls.add(this.cursorTypePanel, BorderLayout.EAST);
		this.getContentPane().add(views, BorderLayout.CENTER);
		this.getContentPane().add(controls, BorderLayout.SOUTH);
		// pack sizes the dialog from the two views' preferred 256 by 256 sizes plus the control
		// row.
		this.pack();
		this.setLocationRelativeTo(frame);
	}

	/**
	 * Makes the views again from the frame's image.
	 */
	private void refresh()
	{
		final ViewableImage image = this.frame.getViewableImage();
		// With no image loaded the request is dropped and the views keep whatever they last
		// showed.
		if (image != null)
			image.updateOrthogonalViews(true);
	}

	/**
	 * @return the cursor drawn on the views.
	 */
	CursorType getCursorType()
	{
		return this.cursorTypePanel.getSelectedType();
	}

	/**
	 * @return the plane the image's slices lie in.
	 */
	MostLikePlane getPlane()
	{
		return this.plane;
	}

	/**
	 * Sets the plane the image's slices lie in.
	 *
	 * @param plane the plane; UNKNOWN leaves the choice unchanged.
	 */
	void setPlane(final MostLikePlane plane)
	{
		// null and UNKNOWN return before anything changes, so the field and the selected button
		// stay as they were.
		if (plane == null || plane == MostLikePlane.UNKNOWN)
			return;
		this.plane = plane;
		// Buttons are matched by comparing their label with plane.toString(), the same text they
		// were created with.
		for (JRadioButton button : this.planeButtons)
			button.setSelected(button.getText().equals(plane.toString()));
	}

	/**
	 * @return true if the views are flipped top to bottom.
	 */
	boolean isFlipped()
	{
		return this.flipBox.isSelected();
	}

	/**
	 * Sets the views.
	 *
	 * @param side         the view along the rows.
	 * @param top          the view along the columns.
	 * @param sideOverlays the overlays of the side view, or null.
	 * @param topOverlays  the overlays of the top view, or null.
	 * @param pixelWidth   the pixel width of the image.
	 * @param pixelHeight  the pixel height of the image.
	 * @param zSpacing     the spacing of the slices.
	 * @param cursorX      where the cursor crosses the rows.
	 * @param cursorY      where the cursor crosses the columns.
	 * @param interpolation the rendering hint of the drawing.
	 * @param background   the colour behind the views.
	 * @param forceRedraw  unused: the views are always redrawn.
	 */
	void setSlices(final ViewableSlice side, final ViewableSlice top, final ViewableSlice[] sideOverlays,
		final ViewableSlice[] topOverlays, final float pixelWidth, final float pixelHeight, final float zSpacing,
		final float cursorX, final float cursorY, final Object interpolation, final Color background,
		final boolean forceRedraw)
	{
		// The side view runs along the rows, so its vertical size is pixelHeight and its cursor is
		// cursorY; zSpacing becomes its horizontal pixel size, so the slice axis runs across the
		// picture's width.
		this.sideView.set(side, sideOverlays, zSpacing, pixelHeight, cursorY, interpolation, background);
		// The top view mirrors the side view with the column values: pixelWidth vertically and
		// cursorX for the line, with zSpacing again across.
		this.topView.set(top, topOverlays, zSpacing, pixelWidth, cursorX, interpolation, background);
	}

	/**
	 * Repaints the views.
	 */
	void updateDisplay()
	{
		this.sideView.repaint();
		this.topView.repaint();
	}

	/**
	 * One view: a slice with its overlays, scaled to its pixel sizes, and the cursor line.
	 */
	private final class View extends JPanel
	{
		private ViewableSlice slice = null;
		private ViewableSlice[] overlays = null;
		private float pixelWidth = 1.0f;
		private float pixelHeight = 1.0f;
		/**
		 * A negative cursor means no line; paintComponent draws only when it is zero or more.
		 */
		private float cursor = -1.0f;
		private Object interpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;

		View(final String title)
		{
			this.setBorder(new TitledBorder(title));
			this.setPreferredSize(new Dimension(256, 256));
		}

		void set(final ViewableSlice slice, final ViewableSlice[] overlays, final float pixelWidth, final float pixelHeight,
			final float cursor, final Object interpolation, final Color background)
		{
			this.slice = slice;
			this.overlays = overlays;
			// Zero, negative or NaN sizes fall back to 1, so the sizes used for scaling in
			// paintComponent are never zero or negative.
			this.pixelWidth = pixelWidth > 0.0f ? pixelWidth : 1.0f;
			this.pixelHeight = pixelHeight > 0.0f ? pixelHeight : 1.0f;
			this.cursor = cursor;
			this.interpolation = interpolation;
			// The panel's background is what super.paintComponent fills with, so this colour shows
			// around the scaled picture.
			this.setBackground(background);
		}

		@Override
		protected void paintComponent(final Graphics g)
		{
			// The panel is cleared to its background first, so a null slice leaves only the
			// background.
			super.paintComponent(g);
			if (this.slice == null)
				return;
			final Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, this.interpolation);
			final int w = this.getWidth();
			final int h = this.getHeight();
			final java.awt.Image picture;
			final java.util.List<java.awt.Image> overlayPictures = new java.util.ArrayList<>();
			try
			{
				// All pictures are fetched before any drawing; if any of them throws
				// InvalidColourMappingException the view is left showing only its background.
				picture = this.slice.getImage(false, OrthogonalViewsDialog.this.frame.complexMode);
				if (this.overlays != null)
					for (ViewableSlice overlay : this.overlays)
						if (overlay != null)
							overlayPictures.add(overlay.getImage(false, OrthogonalViewsDialog.this.frame.complexMode));
			}
			catch (InvalidColourMappingException e)
			{
				return;
			}
			// Pixel counts become physical extents; for example, a 100 by 40 picture with sizes 1
			// and 2.5 becomes 100 by 100 units.
			final double width = picture.getWidth(null) * this.pixelWidth;
			final double height = picture.getHeight(null) * this.pixelHeight;
			// The smaller ratio fits both axes in the panel and keeps the aspect; for example, a
			// 300 by 200 panel and 100 by 100 units give scale 2, a 200 by 200 picture at x = 50,
			// y = 0.
			final double scale = Math.min(w / width, h / height);
			final int dw = (int) (width * scale);
			final int dh = (int) (height * scale);
			final int x = (w - dw) / 2;
			final int y = (h - dh) / 2;
			g2d.drawImage(picture, x, y, dw, dh, null);
			for (java.awt.Image overlayPicture : overlayPictures)
				g2d.drawImage(overlayPicture, x, y, dw, dh, null);
			if (this.cursor >= 0.0f && OrthogonalViewsDialog.this.getCursorType() != CursorType.NONE)
			{
				g2d.setColor(Color.GRAY);
				// The cursor is in picture pixels, so it scales by dw over the picture width; for
				// example, cursor 25 on a 100-pixel picture drawn 200 wide lands 50 pixels right
				// of x.
				final int cx = x + (int) (this.cursor * dw / picture.getWidth(null));
				g2d.drawLine(cx, y, cx, y + dh);
			}
		}
	}
}
