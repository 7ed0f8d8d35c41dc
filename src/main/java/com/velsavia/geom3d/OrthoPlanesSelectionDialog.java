package com.velsavia.geom3d;

import com.velsavia.importer.ImportedImage;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.AlphaPanel;
import com.velsavia.util.Beep;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancellableThread;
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
import com.velsavia.util.IntensitySliderPanel;
import com.velsavia.util.MessageShower;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.media.j3d.BranchGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog for selecting an image to display on an orthogonal planes object.
 * Currently this can only be one image.
 * <p>
 * This class defines a non-modal dialog for selecting an image to load
 * onto a ImageDisplayCanvas3D pane.
 */
class OrthoPlanesSelectionDialog extends ThreeDObjectDialog
        implements CanLoadImage, ChangeableContrast, MessageShower {
    /**
     * The default transparency for the orthogonal plane objects (i.e. zero).
     */
    static final float DEFAULT_TRANSPARENCY = 0.0f;
    /**
     * The description of the overlays we generate.
     */
    static final String DESCRIPTION = "Orthogonal Planes";
    /**
     * The overlay control frame we sit inside.
     */
    final ImageDisplayFrame3D parentFrame;
    /**
     * The image selection panel for the underlying image (i.e. to load from file).
     */
    final InputImageSelectionPanel inputImageSelectionPanel;
    /**
     * The contrast adjustment panel.
     */
    private final ContrastAdjusterPanel contrastAdjusterPanel;
    /**
     * The check box for the transparent background.
     */
    final JCheckBox transparentBackgroundCheckBox = new JCheckBox("Transparent background");
    /**
     * The slider for the background/ transparency threshold.
     */
    final IntensitySliderPanel thresholdSliderPanel =
            new IntensitySliderPanel("Background threshold", (JButton) null, 0);
    /**
     * Done button - closes the dialog.
     */
    private final DoneButton doneButton;
    /**
     * The text indicating load status.
     */
    private final JTextField statusText = new JTextField(" ");
    /**
     * Use this to set the overlay transparency.
     */
    final AlphaPanel alphaPanel = new AlphaPanel(0);
    final private ColourScalesMenu colourScalesMenu;
    /**
     * The worker we use to load an image.
     */
    ImageLoaderWorker imageLoaderWorker = null;

    /**
     * Data type of loaded image - null if none is loaded.
     */
    PixelDataType dataType;
    /**
     * Default minimum data value.
     */
    double dataMin = 0.0;
    /**
     * Default maximum data value.
     */
    double dataMax = 1.0;
    /**
     * Image minimum data value, after autoscaling.
     */
    double autoMin = 0.0;
    /**
     * Image maximum data value, after autoscaling.
     */
    double autoMax = 1.0;

    /**
     * The branch group for the ortho planes object.
     */
    BranchGroup imageBranchGroup = null;

    /**
     * The OrthoPlanesGenerator that creates overlay objects for the loaded image.
     */
    OrthoPlanesGenerator orthoPlanesGenerator = null;

    /**
     * The contrast setter thread.
     */
    private ContrastSetterThread contrastSetterThread = null;

    /**
     * Constructor for the overlay selection dialog.
     *
     * @param parentFrame the parent ImageDisplayFrame.
     */
    OrthoPlanesSelectionDialog(final ImageDisplayFrame3D parentFrame) {
        super(parentFrame, "Othogonal Planes Selector");

		/* set up the frame layout */
        this.parentFrame = parentFrame;

        this.inputImageSelectionPanel = new InputImageSelectionPanel(this);

        // create a colourmap menu
        this.colourScalesMenu = new ColourScalesMenu(new ColourMapActionListener(this));
        JMenuBar menuBar = new JMenuBar();
        JMenu viewMenu = new JMenu("View");
        viewMenu.add(this.colourScalesMenu);
        menuBar.add(viewMenu);
        this.setJMenuBar(menuBar);

        this.transparentBackgroundCheckBox.setToolTipText("Select to make the image background transparent");
        this.thresholdSliderPanel.setToolTipText("Sets the background/ threshold");
        this.contrastAdjusterPanel = new ContrastAdjusterPanel(this,
                0,
                false);
        // Alpha starts at 1.0, fully opaque, which matches DEFAULT_TRANSPARENCY of zero.
        this.alphaPanel.setAlpha(1.0f);
        this.alphaPanel.addAlphaChangeListener(new AlphaPanel.AlphaChangeListener() {
            public void alphaChanged(ChangeEvent e) {
                // Before an image is displayed there are no planes, so alpha changes are only
                // remembered by the panel and are picked up by doPostLoad.
                if (OrthoPlanesSelectionDialog.this.imageBranchGroup != null &&
                        parentFrame.imageDisplayCanvas3D != null) {
                    // The transparency is applied on a fresh thread for every alpha change. The
                    // finally block restores the cursors even if setting the transparency throws.
                    new Thread() {
                        public void run() {
                            try {
                                OrthoPlanesSelectionDialog.this.busyCursors();
                                // Alpha is opacity, and the canvas takes transparency. For
                                // example, alpha 1.0 gives transparency 0.0 and alpha 0.25 gives
                                // 0.75.
                                float newTransparency = 1.0f - alphaPanel.getAlpha();
                                ImageDisplayCanvas3D.setTransparency(
                                        OrthoPlanesSelectionDialog.this.imageBranchGroup,
                                        newTransparency);

                                OrthoPlanesSelectionDialog.this.showStatus("opacity set");
                            } finally {
                                OrthoPlanesSelectionDialog.this.readyCursors();
                            }
                        }
                    }.start();
                }
            }

        });
        this.inputImageSelectionPanel.addFileChangeCommitListener(new ImageChangedListener(this));
        this.transparentBackgroundCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The threshold slider is enabled only while the check box is ticked. The contrast
                // is then reapplied so that the threshold is added or dropped.
                OrthoPlanesSelectionDialog.this.thresholdSliderPanel.setEnabled(
                        OrthoPlanesSelectionDialog.this.transparentBackgroundCheckBox.isSelected());
                OrthoPlanesSelectionDialog.this.setContrastFromSliders();
            }
        });
        // The check box starts unticked, and the slider state is taken from it so the two agree
        // from the start.
        this.transparentBackgroundCheckBox.setSelected(false);
        this.thresholdSliderPanel.setEnabled(this.transparentBackgroundCheckBox.isSelected());
        this.thresholdSliderPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                OrthoPlanesSelectionDialog.this.setContrastFromSliders();
            }
        });
        this.statusText.setEditable(false);
        this.doneButton = new DoneButton(this, "Done", "Close and unload the ortho planes");
        // the button panel contains the status text and the Done button:
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        // The status text takes all spare width, leaving the Done button at its natural size on
        // the east side.
        GridBagConstrainer.constrain(buttonPanel, this.statusText,
                0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, this.doneButton,
                GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0, 0, 0, 0, 2);

        // Set up the content pane, explicitly specifying the layout manager
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // the background panel
        JPanel backgroundPanel = new JPanel();
        backgroundPanel.setLayout(new GridBagLayout());
        backgroundPanel.setBorder(new TitledBorder("Background"));
        GridBagConstrainer.constrain(backgroundPanel, this.transparentBackgroundCheckBox,
                0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(backgroundPanel, this.thresholdSliderPanel,
                0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

        // Lay out the contentPane
        GridBagConstrainer.constrain(contentPane, this.inputImageSelectionPanel,
                0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, this.contrastAdjusterPanel,
                0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, backgroundPanel,
                0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, this.alphaPanel,
                0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, 0, 0, 0, 0);
        // This empty panel takes all spare vertical space, so the rows above stay packed at the
        // top when the dialog grows.
        GridBagConstrainer.constrain(contentPane, new JPanel(),
                0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST,
                1.0, 1.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, buttonPanel,
                0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, 0, 0, 0, 0);

        // The dialog is packed before positioning so that its size is known when it is placed.
        this.pack();
        Point origin = this.parentFrame.getLocation();
        Dimension parentDimension = this.parentFrame.getSize();
        // The dialog is placed against the right edge of the parent at a random height. For
        // example, a parent at (100, 50) that is 800 by 600 puts the dialog at x = 900 and y
        // somewhere between 50 and 650.
        this.setLocation((int) (origin.getX() + parentDimension.getWidth()),
                (int) (origin.getY() + (Math.random() * parentDimension.getHeight())));
        FrameUtils.makeFullyVisible(this);
        // An empty status still shows the "Ortho: " prefix.
        this.showStatus("");
    } // constructor

    /**
     * Set the visibility of this dialog.
     * When the dialog is hidden, any loaded image is unloaded and the dialog is removed from the parent frame.
     *
     * @param isVisible if true, show the dialog, otherwise hide it.
     */
    public void setVisible(boolean isVisible) {
        // Hiding waits for any running load to finish and then unloads. If unloadImage returns
        // false, the method returns early and the dialog stays visible and registered with the
        // parent.
        if (!isVisible) {
            if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone())
                try {
                    // get() blocks until the background load ends. A load failure is reported,
                    // while interruption or cancellation lets the hide proceed silently.
                    this.imageLoaderWorker.get(); // wait for the worker to finish
                } catch (InterruptedException e) {
                    // ignore
                } catch (ExecutionException e) {
                    this.showError(e.getMessage());
                } catch (CancellationException e) {
                    // do nothing
                }
            if (!this.unloadImage()) {
                return;
            }
            // remove the dialog from the list in the parent frame
            this.parentFrame.removeDialog(this);
            // de-register the colour scales menu
            this.colourScalesMenu.deregister();
        }
        super.setVisible(isVisible);
    }

    /**
     * Unloads an image.
     * Any existing image is unloaded, regardless of its modified status.
     *
     * @return true if the unload succeeded, false otherwise
     */
    public boolean unloadImage() {
        if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone()) {
            try {
                this.imageLoaderWorker.get(); // wait for the worker to finish
            } catch (InterruptedException e) {
                // ignore
            } catch (ExecutionException e) {
                this.showError(e.getMessage());
            } catch (CancellationException e) {
                // do nothing
            }
        }

        // A null dataType is the marker for "no image loaded", tested by isImageLoaded,
        // autoContrast and setContrast.
        this.dataType = null;

        // remove the ortho planes from the 3D canvas
        if (this.imageBranchGroup != null &&
                this.parentFrame.imageDisplayCanvas3D != null) {
            // The generator is cleared only together with the planes. While it is null, contrast
            // and colour changes do nothing.
            this.parentFrame.imageDisplayCanvas3D.removeImageObject(this.imageBranchGroup);
            this.orthoPlanesGenerator = null;
        }

        // de-activate the contrast sliders
        this.contrastAdjusterPanel.setEnabled(false);
        // The sliders go back to a 0 to 1 range with value 0 and no data type, ready for the next
        // image.
        this.contrastAdjusterPanel.contrastMinAdj.reset(0.0, 1.0, 0.0, null);
        this.contrastAdjusterPanel.contrastMaxAdj.reset(0.0, 1.0, 0.0, null);

        return true;
    } // unloadImage() method

    /**
     * Tells the application to display a given image.
     * This method should be called once a worker has been initiated to load an image in the background, and the
     * image load has succeeded.
     * <p>
     * This method just prepares for the display of the image, it doesn't put it on the screen.  That doesn't happen
     * until doPostLoad() has been called.
     *
     * @param image  the image to load.
     * @param worker the worker that is loading the image (can be used for error handling, job cancellation testing,
     *               etc).
     * @return true if the image loaded successfully, false otherwise.
     * @see ImageLoaderWorker
     * @see #doPostLoad()
     */
    public boolean loadImage(final ReadableImage image, final ImageLoaderWorker worker) {
        // Without a 3D canvas the load is refused before any state changes or busy cursors are
        // set.
        if (this.parentFrame.imageDisplayCanvas3D == null) {
            return false;   // can't do anything
        }

        // The busy cursors set here are cleared in doPostLoad's finally block, not in this method.
        this.busyCursors();
        try {
            if (image instanceof ImportedImage) {
                this.inputImageSelectionPanel.loadImage(image, worker);
            }
            // dataType must be set before autoContrast is called below, because autoContrast and
            // setContrast do nothing while dataType is null.
            this.dataType = image.getPixelDataType();
            // Complex pixel data is reduced to its magnitude, so all limits derived from this
            // histogram are magnitudes.
            Histogram histogram = new Histogram(image.getPix(false), this.dataType, ComplexMode.MAGNITUDE);
            this.dataMin = histogram.getHistoMin();
            this.dataMax = histogram.getHistoMax(this.dataType);

            // The auto window takes the 2% and 98% cumulative intensities, cropping the lowest and
            // highest 2% of pixels. When the 50% point is zero, at least half the pixels are zero,
            // and the upper bound is moved to the 99.9% point instead.
            this.autoMin = histogram.getCumulativeIntensity(0.02F, true);
            this.autoMax = histogram.getCumulativeIntensity(0.98F, true);
            // see if at least half of the pixels are zero
            if (histogram.getCumulativeIntensity(0.5F, false) == 0.0) {
                // if so, we may have background pixels on one side or the other of the histogram
                this.autoMax = histogram.getCumulativeIntensity(0.999F, true);
            }

            // apply the contrastAdjusterPanel
            this.autoContrast();

            // activate the intensity adjustments for the image
            this.contrastAdjusterPanel.setEnabled(true);
            // The threshold slider spans the full data range and starts at the minimum.
            this.thresholdSliderPanel.reset(this.dataMin, this.dataMax, this.dataMin, this.dataType);
            this.thresholdSliderPanel.setEnabled(true);

            // The generator starts with the auto min and max from getMinMax and the colour map and
            // inversion selected in the menu at this moment. Later slider changes reach it only
            // through setMinMax.
            this.orthoPlanesGenerator = new OrthoPlanesGenerator(image,
                    worker,
                    colourScalesMenu.getSelectedColourMapping(),
                    colourScalesMenu.getInverted(),
                    this.getMinMax());

        } catch (InvalidImageException e) {
            this.showError(e.getMessage());
            return false;
        } catch (InstantiationException e) {
            this.showError(e.getMessage());
            return false;
        }

        return true;
    } // loadImage(...) method

    /**
     * Sets the image data.
     * This method should be called once an image has been loaded in the background by a worker.
     * This method should be run on the EDT.
     *
     * @see #loadImage(ReadableImage,ImageLoaderWorker)
     * @see #isLoadInProgress()
     * @see ImageLoaderWorker
     */
    public void doPostLoad() {
        try {
            if (this.orthoPlanesGenerator != null) {
                float newTransparency = 1.0f - alphaPanel.getAlpha();
                // The previous branch group, or null on first load, is handed over for
                // replacement. The returned group is kept so that later transparency changes and
                // unloadImage act on the planes now shown.
                this.imageBranchGroup = this.parentFrame.imageDisplayCanvas3D.replaceOrthoPlanes(this.imageBranchGroup,
                        this.orthoPlanesGenerator, newTransparency);
            }
        } catch (CancelledException e) {
            this.showStatus("cancelled");
        } finally {
            this.readyCursors();
        }
    } // doPostLoad() method

    /**
     * Is the loading of an image in progress?
     * If an image is being loaded in a different thread, via an ImageLoaderWorker,
     * then this method should return true.  If no image is being loaded, then this
     * method should return false.
     *
     * @return true if the loading of an image is in progress.
     */
    public boolean isLoadInProgress() {
        // A finished worker reference is dropped here, so later calls return false without
        // querying it.
        if (this.imageLoaderWorker == null) {
            return false;
        } else {
            if (this.imageLoaderWorker.isDone()) {
                this.imageLoaderWorker = null;
                return false;
            } else {
                return true;
            }
        }
    } // isLoadInProgress() method

    /**
     * Automatically set the contrast bounds.
     * Minimum and maximum values are set which crop the image pixels in the
     * lowest and highest 2% of values.
     */
    public void autoContrast() {
        if (this.dataType != null) {
            this.setContrast(this.autoMin, this.autoMax);
            // This must follow setContrast, which re-enables the auto button through
            // setContrastFromSliders and again directly. Reversing the two lines would leave the
            // button enabled right after an auto-contrast.
            this.contrastAdjusterPanel.autoContrastButton.setEnabled(false);
        } // if dataType !=null
    } // autoContrast() method

    /**
     * Get the auto min and max values.
     *
     * @return an array of two values containing the auto min and max values.
     * @see com.velsavia.util.ChangeableContrast
     */
    double[] getMinMax() {
        // A new two-element array is returned on each call, in the order auto min then auto max.
        return new double[]{this.autoMin, this.autoMax};
    }  // getMinMax() method

    /**
     * Show this dialog in a "wait" state.
     * This method changes the cursor of this dialog, and of the parent frame, so that they indicate the
     * application is busy. It is a "naive" display invoked by the application using the display when
     * a process is taking a long time to complete.
     *
     * @see #readyCursors()
     */
    public void busyCursors() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.parentFrame.busyCursors();
    } // busyCursors() method

    /**
     * Revert this dialog from the "busy" state - see {@link #busyCursors() busyCursors()}.
     * This method changes the cursor of this dialog, and of the parent frame, so that they indicate the
     * application is ready. It is a "naive" display invoked by the application using the display after the
     * display has been in a {@link #busyCursors() busy} state.
     */
    public void readyCursors() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        this.parentFrame.readyCursors();
    } // readyCursors() method

    /**
     * Show an error message dialog.
     *
     * @param message the error message to show.
     */
    public void showError(String message) {
        Beep.boop();
        JOptionPane.showMessageDialog(this,
                "Error: " + message + ".",
                "Error!",
                JOptionPane.ERROR_MESSAGE);
    } // showError method

    /**
     * Show an error message, using an array of messages.
     *
     * @param messages array of messages to show (one per line).
     */
    public void showError(String[] messages) {
        Beep.boop();
        // The caller's array is changed in place: the first entry gets the "Error: " prefix and
        // the last entry gets a full stop. A one-entry array receives both, and an empty array
        // throws ArrayIndexOutOfBoundsException.
        messages[0] = "Error: " + messages[0];
        messages[messages.length - 1] = messages[messages.length - 1] + ".";
        JOptionPane.showMessageDialog(this,
                messages,
                "Error!",
                JOptionPane.ERROR_MESSAGE);
    } // showError method


    /**
     * Show a suppressible error message.
     * This method displays an error message dialog that gives the user the option of suppressing
     * further such messages.
     *
     * @param message the message to display.
     * @return true if the user pressed the YES button.
     */
    public boolean showSuppressibleError(String message) {
        return ImageOrganiserFrame.showSuppressibleError(this, message);
    } // showSuppressibleError() method

    /**
     * Show a status message in the status text.
     *
     * @param status the status message to show.
     */
    public void showStatus(String status) {
        this.statusText.setText("Ortho: " + status);
    } // showStatus() method

    /**
     * Get the parent component that this object pops up its dialogs on.
     * From the {@link MessageShower} interface.
     *
     * @return the parent component.
     */
    public Component getParentComponent() {
        return this;
    } // getParentComponent() method

    /**
     * Is an image loaded?
     * From the {@link com.velsavia.util.CanLoadImage} interface.
     *
     * @return true if an image is loaded.
     */
    @Override
    public boolean isImageLoaded() {
        return this.dataType != null;
    }

    /**
     * Set the minimum and maximum contrast for the image.
     * From the {@link ChangeableContrast} interface.
     *
     * @param min minimum value of image to set the pixels in.
     * @param max maximum value of the image to set the pixels in.
     */
    @Override
    public void setContrast(double min, double max) {
        if (this.dataType != null) {
            // Colour images always get a 0 to 255 slider range, whatever the histogram limits
            // were.
            if (this.dataType.isColourType()) { // reset the contrastAdjusterPanel ranges to the default
                this.contrastAdjusterPanel.contrastMinAdj.reset(0.0, 255.0, min, this.dataType);
                this.contrastAdjusterPanel.contrastMaxAdj.reset(0.0, 255.0, max, this.dataType);
            } else {
                // For other types the slider range is the full data range from the histogram, with
                // the requested window placed inside it.
                this.contrastAdjusterPanel.contrastMinAdj.reset(this.dataMin, this.dataMax, min, this.dataType);
                this.contrastAdjusterPanel.contrastMaxAdj.reset(this.dataMin, this.dataMax, max, this.dataType);
            }
            this.setContrastFromSliders();
            this.contrastAdjusterPanel.autoContrastButton.setEnabled(true);
        }
    } // setContrast() method

    /**
     * Get the contrast from the sliders, then set it.
     */
    @Override
    public void setContrastFromSliders() {
        double windowMin = this.contrastAdjusterPanel.contrastMinAdj.getValue();
        double windowMax = this.contrastAdjusterPanel.contrastMaxAdj.getValue();
        Double threshold;
        // A null threshold means no transparent background. The slider value is only used while
        // the check box is ticked.
        if (this.transparentBackgroundCheckBox.isSelected())
            threshold = this.thresholdSliderPanel.getValue();
        else
            threshold = null;
        this.setMinMax(windowMin, windowMax, threshold);
        this.contrastAdjusterPanel.autoContrastButton.setEnabled(true);
    } // setContrastFromSliders() method

    /**
     * Set the image min and max - but do it in a separate thread.
     *
     * @param min       the minimum data value to display.
     * @param max       the maximum data value to display.
     * @param threshold the background/transparency threshold, or null of none.
     */
    void setMinMax(double min, double max, Double threshold) {
        // At most one contrast setter runs at a time. A running setter is cancelled and joined
        // before the next one starts, so the most recent slider values are always applied last.
        // The join blocks the calling thread until the earlier setter has stopped.
        if (this.contrastSetterThread != null && contrastSetterThread.isAlive()) {
            this.contrastSetterThread.cancel();
            try {
                this.contrastSetterThread.join();
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        this.contrastSetterThread = new ContrastSetterThread(this, min, max, threshold);
        this.contrastSetterThread.start();
    }  // setMinMax() method

    /**
     * Set the colour mapping, without shifting or scaling the hue value.
     * From the {@link com.velsavia.util.ChangeableColourMap} interface.
     *
     * @param colourMapping             the colour mapping that defines how the hue value of each colour pixel is converted to RGB.
     * @param shouldInvertLuminanceOnly if true, only invert the luminance of the interpolated colours
     *                                  in the luminance-saturation-hue colour scheme.  This would be used,
     *                                  for example, to change a colour scheme from "greyscale-on-white" to
     *                                  "greyscale-on-black".
     */
    public void setColourMapping(final ColourMapping colourMapping, final boolean shouldInvertLuminanceOnly) {
        // Colour map changes made before an image is loaded are not stored here. The generator
        // instead reads the menu's current selection when it is created.
        if (this.orthoPlanesGenerator != null) {
            this.orthoPlanesGenerator.setColourMapping(colourMapping, shouldInvertLuminanceOnly);
        }
    } // setColourMapping() method()

    /**
     * Get the colourmap menu.
     * From the {@link com.velsavia.util.ChangeableColourMap} interface.
     *
     * @return the ColourScalesMenu.
     */
    @Override
    public ColourScalesMenu getColourScalesMenu() {
        return this.colourScalesMenu;
    } // getColourScalesMenu() method

    /**
     * Show the colour bar.
     * From the {@link com.velsavia.util.ChangeableColourMap} interface.
     * Does nothing here.
     */
    @Override
    public void showColourBar() {
    } // showColourBar() method

    /**
     * A thread that can be cancelled to set the contrast for the ortho planes.
     */
    static class ContrastSetterThread extends CancellableThread {
        private final double min;
        private final double max;
        private final Double threshold;

        final OrthoPlanesSelectionDialog dialog;

        /**
         * Constructor for the contrast setter thread.
         *
         * @param min       the minimum value to display.
         * @param max       the maximum value to display.
         * @param threshold the background/transparency threshold, or null if none.
         */
        ContrastSetterThread(final OrthoPlanesSelectionDialog dialog,
                             final double min,
                             final double max,
                             final Double threshold) {
            super();
            this.dialog = dialog;
            // The thread is named after its class.
            this.setName(this.getClass().getSimpleName());
            this.min = min;
            this.max = max;
            this.threshold = threshold;
        }

        /**
         * Run the thread.
         */
        public void run() {
            // If no image has been loaded yet, or it has been unloaded, this thread does nothing.
            if (this.dialog.orthoPlanesGenerator != null) {
                try {
                    this.dialog.busyCursors();
                    // The generator receives this thread's flag field along with the window and
                    // threshold.
                    this.dialog.orthoPlanesGenerator.setMinMaxThreshold(min, max, threshold, this.flag);
                } finally {
                    this.dialog.readyCursors();
                }
            }
        }
    }

    /**
     * A listener to monitor for the completion of a filename change.
     * This listener monitors for when the "commit" (Enter) key has been pressed
     * in the image file name text box, (or for when the filename has been browsed for)
     * and loads the named image file into the viewer panel.
     */
    static final class ImageChangedListener implements ChangeListener {
        final OrthoPlanesSelectionDialog dialog;

        /**
         * Constructor for this listener.
         */
        ImageChangedListener(final OrthoPlanesSelectionDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Respond to a change of filename.
         * The image is loaded.
         *
         * @param e a ChangeEvent.
         */
        @Override
        public void stateChanged(final ChangeEvent e) {
            // A new load is started only after the current image has been unloaded. The worker
            // runs in the background and reports back through loadImage and doPostLoad.
            if (this.dialog.unloadImage()) {
                try {
                    this.dialog.imageLoaderWorker = new ImageLoaderWorker(this.dialog,
                            this.dialog.inputImageSelectionPanel.getReadableImage());
                    this.dialog.imageLoaderWorker.execute();
                } catch (UnsetImageException ui) {
                    this.dialog.showError(ui.getMessage());
                } catch (InvalidImageException iie) {
                    this.dialog.showError(iie.getMessage());
                } catch (CancelledException cancelled) {
                    // A cancelled load only updates the status text and does not show an error
                    // dialog.
                    this.dialog.showStatus("image load cancelled");
                }
            }
        }
    }

} // class OrthoPlanesSelectionDialog
