/*
 * Builds the time series registration form and turns its settings into a background registration
 * job. The constructor creates the input, rescale, edge matching and sampling panels against one
 * shared preferences node, lays them out in a scrollable grid above the inherited bottom button
 * panel, and places the frame on screen. setDefaults and savePreferences pass each call on to the
 * superclass, then to every panel in the same order, then handle the pop-up graphs check box
 * themselves. doIt reads the options from the panels, builds a TimeSeriesRegisterWorker from them
 * and starts it, while the x-axis methods number the time points from 1 in steps of 1.
 */
package com.velsavia.apps.register;

import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PreferencesSettable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The time series registration interface frame.
 */
public class TimeSeriesRegisterFrame extends MultiContrastAnalysisFrame implements PreferencesSettable
{
    /**
     * The title is passed to the superclass, and RESOURCE_PATH serves both as the superclass
     * resource path and as the preferences node name.
     */
    private static final String TITLE = "Time Series Registration"; // the title of this frame
	private static final String RESOURCE_PATH = "/com/velsavia/apps/register/timeseries";
	private static final String POP_UP_GRAPHS_KEY = "popUpGraphs";

	// Private data
    private final ThresholdMaskPanel inputPanel;    // user input data panel
    private RescalePanel rescalePanel;              // user input rescale panel
    private EdgeMatchingPanel edgePanel;            // user input edge using panel
    private final SamplingPanel samplingPanel;             // user input sampling panel
	/**
	 * The box state is saved under POP_UP_GRAPHS_KEY and handed to the worker when registration
	 * starts.
	 */
	private final JCheckBox popUpGraphsBox = new JCheckBox("Pop up graphs showing the registration parameters found");

	/**
	 * Constructs and shows the frame, without an associated {@link ImageViewer}.
	 */
	public TimeSeriesRegisterFrame()
	{
		// A null viewer makes the main constructor centre the frame near the top of the screen
		// instead of placing it bottom-right.
		this((ImageViewer) null);
	} // no-arg constructor

	/**
	 * Constructs and shows the Time Series Register frame, with an associated {@link ImageViewer}.
	 *
	 * @param imageViewer the associated {@link ImageViewer}.
	 */
	public TimeSeriesRegisterFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, TITLE, "time point", 128, RESOURCE_PATH);

		// set the icons
		this.setIconImages(RegisterIcons.getImages());

		Preferences userRoot = Preferences.userRoot();
		// Every panel gets this same node, so their settings share one preferences location under
		// the user root.
		Preferences timeSeriesPrefs = userRoot.node(RESOURCE_PATH);

		// set up the user input panel
		this.inputPanel = new ThresholdMaskPanel(this, timeSeriesPrefs, false);

        // customise the bottom panel
        this.setActionDescription("image registration");

		this.loadResultButton.setToolTipText(
				"Select if you want to load the registered image as the Overlay image");
		this.saveToDiskButton.setToolTipText(
				"Select if you want to save the registered image to disk");
        this.doItButton.setText("Register");
        this.doItButton.setToolTipText("Do the registration");
        this.doneButton.setToolTipText("Finish with Image Registration");

        // initialise panels
        JPanel dataPanel = new JPanel();
        dataPanel.setBorder(new TitledBorder("Registration parameters"));
        dataPanel.setLayout(new GridBagLayout());

        // The cost function and the seed ROIs for the worker are both read from this panel in
        // doIt.
        this.edgePanel = new EdgeMatchingPanel(this, timeSeriesPrefs, true);

        this.rescalePanel = new RescalePanel(false, timeSeriesPrefs);
        this.rescalePanel.setRescaleToolTipText(
                "<html>Select to rescale the intensity of the registered<br>images to match the registration target image");

        this.samplingPanel = new SamplingPanel(this, timeSeriesPrefs);

        // With gridx 0 and a RELATIVE gridy, the input panel and then the rescale panel each go
        // below the component added before them.
        GridBagConstrainer.constrain(dataPanel,
                                     this.inputPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        GridBagConstrainer.constrain(dataPanel,
                                     this.rescalePanel,
                                     0, GridBagConstraints.RELATIVE,
                                     3, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

		this.popUpGraphsBox.setToolTipText("<html>Select if you want to pop up graphs showing<br>the registration parameters that have been found");

		// The rows from here on are fixed (4 to 7) rather than relative, so the edge, filler,
		// sampling and check box rows keep this order.
		GridBagConstrainer.constrain(dataPanel,
				this.edgePanel,
				0, 4,
				3, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);

		// This empty panel sits in column 2 of row 5 with a horizontal weight of 1.0, so it takes
		// spare width in that column.
		GridBagConstrainer.constrain(dataPanel,
				new JPanel(),
				2, 5,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1.0, 0.0,
				0, 0, 0, 0);

		// REMAINDER lets the sampling panel span the rest of its row, and NONE fill with zero
		// weight keeps it at its preferred size.
		GridBagConstrainer.constrain(dataPanel,
				this.samplingPanel,
				0, 6,
				GridBagConstraints.REMAINDER, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);

		GridBagConstrainer.constrain(dataPanel,
				this.popUpGraphsBox,
				0, 7,
				3, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 2, 0);

		this.setScrollableContent(dataPanel);

        // A vertical weight of 4.0 against 0.0 for the bottom panel gives all extra height to the
        // scroll pane when the frame is resized.
        GridBagConstrainer.constrain(this.getContentPane(),
                                     this.getScrollPane(),
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1.0, 4.0,
                                     0, 0, 0, 0);

        GridBagConstrainer.constrain(this.getContentPane(),
                                     this.bottomPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
									GridBagConstraints.SOUTH,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // pack runs before placement so that getSize below returns the laid-out size.
        this.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
		// For a 1920 x 1080 screen and a 600 x 700 frame, no viewer gives x = (1920 - 600) / 2 =
		// 660, y = 25; with a viewer, x = 1920 - 600 = 1320 and y = 1080 - 700 - 40 = 340, flush
		// right and 40 pixels above the bottom.
		if (imageViewer == null) {
			this.setLocation((screenSize.width - frameSize.width) / 2, 25);
		} else {
			this.setLocation(screenSize.width - frameSize.width,
							 screenSize.height - frameSize.height - 40);
		}

		FrameUtils.makeFullyVisible(this);

		this.showStatus();
    } // constructor

    @Override
    public void setDefaults()
    {
        // The superclass resets first, then each panel, then the check box, which is cleared.
        super.setDefaults();
        this.inputPanel.setDefaults();
        this.rescalePanel.setDefaults();
        this.edgePanel.setDefaults();
        this.samplingPanel.setDefaults();
		this.popUpGraphsBox.setSelected(false);
		showStatus("defaults set");
    } // setDefaults()

	@Override
	public void savePreferences(final Preferences prefs)
			throws InvalidArgumentException
	{
		// The superclass and each panel write their own settings to the same prefs node before the
		// check box state is stored.
		super.savePreferences(prefs);
		this.inputPanel.savePreferences(prefs);
        this.rescalePanel.savePreferences(prefs);
        this.edgePanel.savePreferences(prefs);
        this.samplingPanel.savePreferences(prefs);
		prefs.putBoolean(POP_UP_GRAPHS_KEY, this.popUpGraphsBox.isSelected());

		showStatus("settings saved.");
	}

	/**
	 * Shows a status message for this frame
	 */
    public void showStatus(String message)
    {
        // A null message still leaves the "Register: " prefix in place rather than clearing the
        // status text.
        if (message != null)
            this.statusText.setText("Register: " + message);
        else
            this.statusText.setText("Register: ");
    } // showStatus()

    /**
     * Do the registration of the images listed in the TableModel.
     */
    @Override
    public void doIt() throws InvalidArgumentException
    {
        // The finally block restores the cursors whether doIt returns normally or throws while the
        // options are being read.
        this.busyCursors();
        try {
            // get options dialog parameters
            Double threshold = this.inputPanel.getThreshold();
            // The threshold, mask image and ROI mask file are passed on to the worker as returned,
            // and doIt does not check them itself.
            ReadableImage maskImage = this.inputPanel.getMaskImage();
            File roiMaskFile = this.inputPanel.getROIMaskFile();

            CostFunction costFunction = this.edgePanel.getCostFunction();
            Float sampling = this.samplingPanel.getSampling();
            
            List<ROI> seedROIs = null;
            try
            {
            	// ROI reading failures reach the caller as InvalidArgumentException: an
            	// IOException keeps its cause and message, while an unset ROI file becomes a
            	// prompt to set it.
            	seedROIs = this.edgePanel.getROIs();
            }
            catch (IOException e)
            {
            	throw new InvalidArgumentException("could not read ROIs: " + e.getMessage(), e);
            }
            catch (UnsetFileException e)
            {
                throw new InvalidArgumentException("please set the ROI file for edge matching");
            }

            // create the worker
            TimeSeriesRegisterWorker worker =
                    new TimeSeriesRegisterWorker(this,
                            new AffineParameters("TR"),
							getNContrasts(),
                            this.rescalePanel.isRescaleSelected(),
                            threshold,
                            maskImage,
                            roiMaskFile,
                            costFunction,
                            seedROIs,
                            (Integer) null,
                            sampling,
					 		this.popUpGraphsBox.isSelected());

            // show that we are running
            this.addActionWorker(worker);
            // The worker is registered with addActionWorker before execute starts it.
            worker.execute();
            this.showStatus("registration started ...");
        } // try { ... }
        finally {
            this.readyCursors();
        } // finally
    } // doIt()

    /**
     * Together with getDeltaX and getXAxisLabel, this labels the x axis of results as time points
     * 1, 2, 3 and so on.
     */
    @Override
	public float getXStart ()
	{
	      return 1.0f;
	}

    @Override
	public float getDeltaX()
	{
	      return 1.0f;
	}

    @Override
	public String getXAxisLabel ()
	{
	      return "time point";
	}

} // class TimeSeriesRegisterFrame
