package com.velsavia.apps.jim;

import com.velsavia.importer.ImportedImage;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.Beep;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ChangeableContrast;
import com.velsavia.util.ColourMapActionListener;
import com.velsavia.util.ColourScalesMenu;
import com.velsavia.util.ContrastAdjusterPanel;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MessageShower;
import com.velsavia.util.WindowGeometry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

/**
 * An abstract dialog that displays a single image.
 */
abstract class MinimalImageDisplayDialog extends JDialog
        implements CanLoadImage, ChangeableContrast, MessageShower
{
	/** recommended window geometry */
	private final static WindowGeometry windowGeometry = new WindowGeometry(192, 192);

	protected final ImageDisplayFrame parentFrame;
	final InputImageSelectionPanel imageSelectionPanel;
	final ContrastAdjusterPanel contrastPanel;
	final JPanel statusPanel = new JPanel();
	protected final LayoutPanel imagePanel;

	private final SliceMinusButton sliceMinusButton;
	private final SlicePlusButton slicePlusButton;

	final JMenu viewMenu;
	private final ColourScalesMenu colourScalesMenu;

	protected final JTextField statusField;

	protected ViewableImage viewableImage;
	private ImageLoaderWorker loaderWorker;
	private Random random;


	MinimalImageDisplayDialog(final ImageDisplayFrame parentFrame,
							  final ReadableImage inputImage)
	{
		// Non-modal, so the setVisible(true) call below returns at once and the initial image is
		// loaded after the dialog is on screen.
		super(parentFrame, "Minimal Viewer", false);

		this.sliceMinusButton = new SliceMinusButton();
		this.slicePlusButton = new SlicePlusButton();
		this.viewMenu = new JMenu("View");
		this.statusField = new JTextField();

		this.statusPanel.setLayout(new GridBagLayout());

		this.statusField.setEditable(false);
		this.statusField.setBackground(Color.white);

		// set up instance variables
		this.viewableImage = null;
		this.loaderWorker = null;
		this.random = new Random();
		// note that viewableImage will be set to a non-null value
		// when an image is loaded

		this.parentFrame = parentFrame;

		// set up the image panel
		this.imagePanel = new LayoutPanel(this, windowGeometry);

		// set up the image selection panel
		this.imageSelectionPanel = new InputImageSelectionPanel(this, true);

		// set up the contrast panel
		this.contrastPanel = new ContrastAdjusterPanel(this, 1, false);
		this.contrastPanel.setMinimised(true);

		this.imageSelectionPanel.addFileChangeCommitListener(new ChangeListener()
		{
			public void stateChanged(final ChangeEvent event)
			{
				try
				{
					// Committing a new file unloads the current image and starts a background
					// load. An unset or invalid selection only puts the reason in the status
					// field.
					MinimalImageDisplayDialog.this.loadInBackground(MinimalImageDisplayDialog.this.imageSelectionPanel.getReadableImage());
				}
				catch (UnsetImageException exception)
				{
					showStatus(exception.getMessage());
				}
				catch (InvalidImageException exception)
				{
					showStatus(exception.getMessage());
				}
			}
		});


		// create the ColourScalesMenu
		final ColourMapActionListener listener = new ColourMapActionListener(this);
		this.colourScalesMenu = new ColourScalesMenu(listener);

		viewMenu.add(this.colourScalesMenu);

		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(this.viewMenu);
		this.setJMenuBar(menuBar);

		// set up buttons
		final JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(bottomPanel,
									 statusField, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(bottomPanel,
									 new DoneButton(this), 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 2);

		this.slicePlusButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					changeSlice(1);
				}
			});

		this.sliceMinusButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					changeSlice(-1);
				}
			});

		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(buttonPanel, new JPanel(),
									 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel, sliceMinusButton,
									 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 2, 2, 2, 2);
		GridBagConstrainer.constrain(buttonPanel, slicePlusButton,
									 2, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 2, 2, 2, 2);
		GridBagConstrainer.constrain(buttonPanel, new JPanel(),
									 3, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);

		final JPanel sidePanel = new JPanel();
		sidePanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(sidePanel, this.contrastPanel,
									 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(sidePanel, buttonPanel,
									 0, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 0, 0, 0, 0);

		final JPanel centrePanel = new JPanel();
		centrePanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(centrePanel, this.imagePanel,
									 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(centrePanel, sidePanel,
									 1, 0, 1, 1, GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, 0.0, 1.0, 0, 0, 0, 0);

		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(contentPane, this.imageSelectionPanel,
									 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane, this.statusPanel,
									 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane, centrePanel,
									 0, 2, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane, bottomPanel,
									 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);

		// Added after every child component exists, so each child receives the paging keys;
		// components added later do not.
		ImageDisplayFrame.addKeyListenerRecursively(new MinimalImageDisplayDialog.PagingKeyListener(this), this);

		// positionWindow reads the packed size, so pack must come first.
		this.pack();
		this.positionWindow();
		// This is the overriding setVisible; with true it only shows the dialog and repaints, and
		// does not unload anything.
		this.setVisible(true);
		this.showStatus("");

		// load the initial image, if one was supplied
		if (inputImage != null)
			try
			{
				this.loadImage(inputImage, null);
			}
			catch (CancelledException ce)
			{
				this.showStatus("image load cancelled");
			}

	} // constructor


	/**
	 * Load the supplied image in the background.
	 *
	 * @param image The image to load (may be null).
	 */
	private void loadInBackground(final ReadableImage image)
	{
		// The unloadImage shown here always returns true; a version that returns false stops the
		// new load before anything else changes.
		if (!this.unloadImage())
			return;

		if (image != null)
			this.showStatus("loading from " + image.getSuggestedFileName());

		// Tidy up the worker.
		if ((this.loaderWorker != null) && !this.loaderWorker.isDone())
		{
			// Blocks until any earlier load finishes, so at most one ImageLoaderWorker runs at a
			// time. An interrupted or cancelled earlier load is dropped silently; only a load that
			// threw is reported.
			try
			{
				this.loaderWorker.get();
			}
			catch (InterruptedException interruptedException)
			{
				// ignore
			}
			catch (CancellationException cancellationException)
			{
				// ignore
			}
			catch (ExecutionException executionException)
			{
				this.showError(executionException.getMessage());
			}
		}

		try
		{
			this.busyCursors();
			// A null image still unloads the current one, but nothing replaces it.
			if (image != null)
			{
				this.loaderWorker = new ImageLoaderWorker(this, image);
				// execute returns at once, so the finally block restores the normal cursor while
				// the load is still running in the background.
				this.loaderWorker.execute();
			}
		}
		catch (CancelledException ce)
		{
			this.showStatus("image load cancelled");
		}
		catch (OutOfMemoryError e)
		{
			this.showError("not enough memory to load image");
		}
		finally
		{
			this.readyCursors();
		}
	} // loadInBackground()


	/**
	 * Show the supplied image in the panel.
	 *
	 * @param readableImage the image to load
	 * @implNote on entry we assume that we've unloaded the current image.
	 */
	public boolean loadImage(final ReadableImage readableImage,
							 final ImageLoaderWorker worker) throws CancelledException
	{
		try
		{
			if (readableImage == null)
				return false;

			this.busyCursors();

			ColourMapping nativeColourMapping = null;
			try
			{
				// An image with no usable native mapping leaves this null, and the null is passed
				// on to the ViewableImage and the menu.
				nativeColourMapping = readableImage.getNativeColourMapping();
			}
			catch (InvalidColourMappingException e)
			{
				// ignore - no native colour mapping
			}
			// viewableImage must be set before autoContrast and setColourMapping below, which have
			// no effect on the image while it is null.
			this.viewableImage = new ViewableImage(readableImage, worker,
												   nativeColourMapping, this.colourScalesMenu.getInverted(),
												   false,
												   ComplexMode.DEFAULT_COMPLEX_MODE,
												   null);

			final PixelDataType pixelDataType = readableImage.getPixelDataType();

			// set up the colour mapping and viewable image
			this.colourScalesMenu.setNativeColourMapping(nativeColourMapping);
			// Contrast comes from the new histogram first. Colour pixel types then keep their own
			// colours with the colour scale menu disabled, while other types get the menu's
			// current mapping and inversion.
			this.autoContrast();
			if (pixelDataType.isColourType())
				// display colour photos etc. in their original form
				this.colourScalesMenu.setEnabled(false);
			else
			{
				this.setColourMapping(this.colourScalesMenu.getSelectedColourMapping(),
									  this.colourScalesMenu.getInverted());
				this.colourScalesMenu.setEnabled(true);
			}

			if (readableImage instanceof ImportedImage)
			{
				// hand the imported image over to the ImageSelectionPanel
				this.imageSelectionPanel.loadImage(readableImage, worker);
			}
			else
			{
				// just get the ImageSelectionPanel to show the existing file name
				String readableImageFileName = readableImage.getSuggestedFileName();
				this.imageSelectionPanel.setFileText(readableImageFileName);
				// The working directory is only changed when the image reports a file name.
				if (readableImageFileName != null)
					this.imageSelectionPanel.setWorkingDirectory(new File(readableImage.getSuggestedFileName()));
			}
		}
		catch (InvalidImageException e)
		{
			this.showStatus(e.getMessage());
			return false;
		}
		finally
		{
			// Runs on every exit, including a null or invalid image, so the slice buttons are
			// always enabled or disabled to match the current viewableImage.
			this.changeSlice(0); // sets up the slice buttons
			this.readyCursors();
		}

		return true;

	} // loadImage()


	/**
	 * Check if an image is loaded.
	 */
	public synchronized boolean isImageLoaded()
	{
		return (this.viewableImage != null);

	} // isImageLoaded()


	/**
	 * Get the loaded image, if any.
	 *
	 * @return the loaded image (may be null).
	 */
	public ViewableImage getViewableImage()
	{
		return this.viewableImage;

	} // getviewableImage()


	/**
	 * Check if an image load is in progress in the background.
	 */
	public boolean isLoadInProgress()
	{
		// Also drops the reference to a finished worker, so later checks see null.
		if (this.loaderWorker == null || this.loaderWorker.isDone())
		{
			this.loaderWorker = null;
			return false;
		}
		// loader worker is busy
		return true;

	} // isLoadInProgress()


	/**
	 * Method called by ImageLoaderWorker, after image loading is done.
	 */
	public void doPostLoad()
	{
		// nothing to do here
	} // doPostLoad()


	/**
	 * Close the current image, if one is loaded.
	 */
	public boolean unloadImage()
	{
		try
		{
			this.busyCursors();

			this.viewableImage = null;
			// With viewableImage null, this disables both slice buttons; the status it sets is
			// then replaced by the next line.
			this.changeSlice(0);
			this.imagePanel.repaint(); // blank the image display
			this.showStatus("image unloaded");

			return true;
		}
		finally
		{
			this.readyCursors();
		}

	} // unloadImage()


	/**
	 * Show or hide this dialog.
	 *
	 * @param isVisible true to show the dialog, false to hide it.
	 */
	public void setVisible(final boolean isVisible)
	{
		// Hiding the dialog discards the loaded image and clears the file selection, so showing it
		// again starts empty.
		super.setVisible(isVisible);
		if (!isVisible)
		{
			this.unloadImage();
			this.imageSelectionPanel.setFile(null);
		}

		this.imagePanel.repaint();

	} // setVisible()


	/**
	 * Moves the displayed slice by the given number of slices.
	 *
	 * @param sliceNumber the number of slices to move by (zero to stay on the current slice).
	 */
	protected void changeSlice(final int sliceNumber)
	{
		if (this.viewableImage != null)
		{
			// The move is relative; 0 keeps the current slice and only refreshes the buttons,
			// contrast and status.
			this.viewableImage.moveSlice(sliceNumber);
			this.slicePlusButton.setEnabled(
				this.viewableImage.canMoveSlice(1));
			this.sliceMinusButton.setEnabled(
				this.viewableImage.canMoveSlice(-1));
			// Contrast is reapplied from the sliders after every move, so the new slice uses the
			// current window.
			this.setContrastFromSliders();
			this.imagePanel.repaint();
			// The status is 1-based: slice index 0 is shown as "slice 1".
			final Integer n = this.viewableImage.getSelectedSlice();
			if (n != null)
				this.showStatus("slice " + Integer.toString(n + 1));
			else
				this.showStatus("no slice selected");
		}
		else
		{
			this.slicePlusButton.setEnabled(false);
			this.sliceMinusButton.setEnabled(false);
			this.showStatus("no image loaded");
		}

	} // changeSlice()


	/**
	 * Position the window on the screen.
	 */
	private void positionWindow()
	{
		// get the screen size
		final Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

		// x is the right-most position that keeps the window on screen, moved left by the absolute
		// value of a Gaussian draw scaled by one eighth of the screen width. For a 1920-wide
		// screen and a 400-wide window, remainder is 1520 and a draw of 1.0 gives x = 1520 - 240 =
		// 1280. y is uniform over the height left below the window.
		final Dimension windowSize = this.getSize();

		// work out rest of real estate on right hand side of screen
		final double remainder = screenBounds.getWidth() - windowSize.getWidth();

		// we'll distribute the x-positions according to the normal distributions
		final double x1 = remainder - Math.abs((screenBounds.getWidth() / 8.0) * this.random.nextGaussian());
		final double y1 = Math.random() * (screenBounds.getHeight() - windowSize.getHeight());
		this.setLocation((int) x1, (int) y1);
		FrameUtils.makeFullyVisible(this);

	} // positionWindow()


	/**
	 * Updates and repaints the displayed image.
	 */
	private void refreshImage()
	{
		if (this.viewableImage != null)
		{
			this.viewableImage.updateDisplay(true);
			this.imagePanel.repaint();
		}

	} // refreshImage()


	/**
	 * This dialog shows no colour bar, so this does nothing.
	 */
	public void showColourBar()
	{
	} // showColourBar()


		/*
		 * Methods implementing ChangeableContrast
		 */

	/**
	 * Sets the image contrast according to the slider positions.
	 */
	public void setContrastFromSliders()
	{
		if (this.viewableImage != null)
		{
			this.busyCursors();
			try
			{
				final double contrastMin = this.contrastPanel.contrastMinAdj.getValue();
				final double contrastMax = this.contrastPanel.contrastMaxAdj.getValue();
				// The inversion flag is read from the colour scale menu on each call, so slider
				// changes keep the current inversion.
				this.viewableImage.setWindow(contrastMin, contrastMax, true);
				this.imagePanel.repaint();
			}
			finally
			{
				this.readyCursors();
			}
		}
		else
		{
			/* if there are no images we shouldn't be allowed to change
			   the contrast. But we'll put in an error message anyway: */
			this.showStatus("no image loaded");
		}

	} // setContrastFromSliders()


	/**
	 * Gets the Colour Scales menu.
	 */
	public ColourScalesMenu getColourScalesMenu()
	{
		return this.colourScalesMenu;

	} // getColourScalesMenu()


	/**
	 * Automatically adjusts the image contrast.
	 */
	public void autoContrast()
	{
		if (this.viewableImage != null)
		{
			// ask for histogram to be recalculated on source image
			this.viewableImage.updateDisplay(true);
			// The range is read only after the histogram is recalculated; element 0 is the minimum
			// and element 1 the maximum.
			this.viewableImage.setAutoWindow(true);
			final double[] minMax = this.viewableImage.getWindowRange();
			this.setContrast(minMax[0], minMax[1]);
		}

	} // autoContrast()


	/**
	 * Sets the contrast adjusters to the given contrast values.
	 *
	 * @param contrastMin the new minimum contrast.
	 * @param contrastMax the new maximum contrast.
	 */
	public void setContrast(double contrastMin,
							double contrastMax)
	{
		if (this.viewableImage != null)
		{
			// set up the ranges on the contrast panel
			double histMin = 0.0;
			// Without a histogram, both sliders span 0.0 to 1.0.
			double histMax = 1.0;
			final PixelDataType pixelDataType = this.viewableImage.getPixelDataType();
			if (this.viewableImage.histogram != null)
			{
				histMin = this.viewableImage.histogram.getHistoMin();
				histMax = this.viewableImage.histogram.getHistoMax(pixelDataType);
			}
			// Both adjusters share the same range; only their positions differ.
			this.contrastPanel.contrastMinAdj.reset(histMin, histMax, contrastMin, pixelDataType);
			this.contrastPanel.contrastMaxAdj.reset(histMin, histMax, contrastMax, pixelDataType);
			this.contrastPanel.setEnabled(true);

		}
		else
			this.showStatus("no image is loaded");

	} // setContrast()


	/**
	 * Sets the image ColourMapping.
	 *
	 * @param colourMapping the required ColourMapping.
	 * @param inverted      true to invert the colour mapping.
	 */
	public void setColourMapping(final ColourMapping colourMapping,
								 final boolean inverted)
	{
		if (this.viewableImage != null)
		{
			this.busyCursors();
			try
			{
				this.viewableImage.setColourMapping(colourMapping, inverted);
				this.imagePanel.repaint();
			}
			finally
			{
				this.readyCursors();
			}
		}
		else
			this.showStatus("no image loaded");

	} // setColourMapping()


	/**
	 * Pops up an error message dialog.
	 *
	 * @param message a one-line message to include in the dialog.
	 */
	public void showError(final String message)
	{
		Beep.boop();
		// A null message appears as the text "null" inside the wrapper.
		JOptionPane.showMessageDialog(this,
									  "Error: " + message + ".",
									  "Error!",
									  JOptionPane.ERROR_MESSAGE);

	} // showError()


	/**
	 * Pops up an error message dialog.
	 *
	 * @param lines a multi-line message to include in the dialog.
	 */
	public void showError(final String[] lines)
	{
		Beep.boop();
		// Edits the caller's array in place. An empty array throws ArrayIndexOutOfBoundsException,
		// and a one-line array gets both the prefix and the full stop.
		lines[0] = "Error: " + lines[0];
		lines[lines.length - 1] = lines[lines.length - 1] + ".";
		JOptionPane.showMessageDialog(this,
									  lines,
									  "Error!",
									  JOptionPane.ERROR_MESSAGE);

	} // showError()


	/**
	 * Shows a possibly suppressible error message.
	 * <p>
	 * The caller should be able to run correctly after this error.
	 * This method should be called from an event dispatch thread.
	 *
	 * @param message the message string. The string should contain no line breaks.
	 * @return TRUE if the message was suppressed by the user, FALSE otherwise.
	 */
	public boolean showSuppressibleError(final String message)
	{
		return ImageOrganiserFrame.showSuppressibleError(this, message);

	} // showSuppressibleError()


	/**
	 * Displays the supplied status message.
	 * <p>
	 * This method should be called from an event dispatch thread.
	 *
	 * @param message the message to display.
	 */
	public void showStatus(final String message)
	{
		// Every status gets the "Msg: " prefix, even an empty one; only null clears the field.
		if (message != null)
			this.statusField.setText("Msg: " + message);
		else
			this.statusField.setText("");

	} // showStatus


	/**
	 * Get the Component to use as parent for any dialogs.
	 * <p>
	 * This method should be called from an event dispatch thread.
	 *
	 * @return the Component to use as a parent.
	 */
	public Component getParentComponent()
	{
		return this;

	} // getParentComponent() method


	/**
	 * Set cursors to normal (inactive) setting.
	 * <p>
	 * This method should be called from an event dispatch thread.
	 */
	public void readyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

	} // readyCursors()


	/**
	 * Set cursors to "working" (busy) setting.
	 * <p>
	 * This method should be called from an event dispatch thread.
	 */
	public void busyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	} // busyCursors()

	final static class PagingKeyListener implements KeyListener
	{
		final MinimalImageDisplayDialog dialog;

		PagingKeyListener(MinimalImageDisplayDialog dialog)
		{
			this.dialog = dialog;
		}

		public void keyReleased(final KeyEvent keyEvent)
		{
			// no action required

		} // keyReleased()

		public void keyTyped(final KeyEvent keyEvent)
		{
			// Keys typed into text components or menu items are left to those components, and Control
			// combinations are ignored.
			if (keyEvent.getComponent() instanceof JTextComponent ||
				keyEvent.getComponent() instanceof JMenuItem)
				// leave keys typed into text fields and menus alone
				return;

			if (keyEvent.isControlDown())
				return;

			switch (AcceleratorMapping.resolveKey(keyEvent.getKeyChar()))
			{
				case 'N':
				case 'n':
					dialog.changeSlice(1);
					break;
				case 'P':
				case 'p':
					dialog.changeSlice(-1);
					break;
			} // switch on key
		} // keyTyped()

		public void keyPressed(final KeyEvent keyEvent)
		{
			final int keyCode = keyEvent.getKeyCode();
			// Checks the focus owner rather than the event source, and only JTextField, unlike
			// keyTyped.
			if (dialog.getFocusOwner() instanceof JTextField)
				// leave keys pressed in text fields alone
				return;

			switch (keyCode)
			{
				case KeyEvent.VK_PAGE_DOWN:
					dialog.changeSlice(1);
					break;
				case KeyEvent.VK_PAGE_UP:
					dialog.changeSlice(-1);
					break;
				// Moving back by the current index lands on slice 0.
				case KeyEvent.VK_HOME:
					if (dialog.viewableImage != null)
						dialog.changeSlice(-dialog.viewableImage.getSliceIndex());
					break;
				// Moves to the last slice: with 20 slices at index 5 the step is 20 - 5 - 1 = 14,
				// reaching index 19.
				case KeyEvent.VK_END:
					if (dialog.viewableImage != null)
						dialog.changeSlice(dialog.viewableImage.getTotalNSlices() -
										   dialog.viewableImage.getSliceIndex() - 1);
					break;
			} // switch on key

		} // keyPressed()

	} // class PagingKeyListener

} // class MinimalImageDisplayDialog
