package com.velsavia.apps.cardiac;

import com.velsavia.apps.jim.MainDisplayFrame;
import com.velsavia.display.DisplayableImage;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.plugin.PluginMenu;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.ContiguousPanel;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PreferencesSettable;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

/**
 * The frame of the Cardiac Segmental Analysis plugin.
 */
public final class CardiacSegmentalAnalysisFrame extends MultiContrastAnalysisFrame implements PreferencesSettable
{
	private final static String divideMyocardiumKey = "divideMyocardium";
	private final static String endoEpicardiumSplitPercentKey = "endoEpicardiumSplitPercent";
	private final static String counterClockwiseSegmentOrderKey = "counterClockwiseSegmentOrder";

	private final static boolean defaultDivideMyocardium = false; // no, don't divide by default
	private final static int defaultSplitPercent = 50; // 50% by default

	private final static boolean defaultCounterClockwiseSegmentOrder = false; // no, number segments clockwise by default

	private final ROIFileSelectionPanel roiFilePanel;
	private final ContiguousPanel contiguousPanel; // panel for Contiguous Panel selection
	private final JButton copyBackwardsButton = new JButton("Copy backwards"); // button for copying ROIs backwards
	private final JButton copyAllButton = new JButton("Copy ROIs to all time points"); // button for copying ROIs to all time points
	private final JButton copyForwardsButton = new JButton("Copy forwards"); // button for copying ROIs forwards
	private final SegmentalAnalysisSelection.Panel segmentalAnalysisPanel;
	private final JButton analyseButton = new JButton("Analyse"); // button for doing actual analysis
	final JCheckBox divideCheckBox = new JCheckBox("Divide into endo- and epicardium");
	JSlider splitSlider;
	JLabel splitLabel;
	final JCheckBox counterClockwiseCheckBox;

	final SliceSegmentsPanel dividerPanel;

	/**
	 * The analysis last run, or null.
	 */
	SegmentalAnalysis analysis = null;

	/**
	 * Constructor with no existing MainDisplayFrame window to attach to.
	 */
	public CardiacSegmentalAnalysisFrame()
	{
		this(null);
	}

	/**
	 * Construct a Frame which attaches to an existing {@link MainDisplayFrame}.
	 * <br> If the MainDisplayFrame argument is specified, then it is used for selecting ROIs by the user.
	 * <br> Uses the {@link CardiacIcons} class to set the icon image.
	 *
	 * @param imageDisplayer the MainDisplayFrame to attach to, if not NULL.
	 */
	public CardiacSegmentalAnalysisFrame(final MainDisplayFrame imageDisplayer)
	{
		// The base frame gets "time point" as the contrast name, so each contrast is one time
		// point of a cardiac series.
		super(imageDisplayer, "Cardiac Segmental Analysis", "time point", 1, "/com/velsavia/apps/active/CardiacSegment");

		this.divideCheckBox.setToolTipText("<html>Select if you want split each segment into endocardium and epicardium.");

		// Slider units are steps of 5%: 1..19 maps to 5..95%, and the start value 10 is 50%.
		// getSplitPercent and setSplitPercent depend on this factor of 5.
		this.splitSlider = new JSlider(1, 19, 10); // min, max values, initial value
		this.splitLabel = new JLabel();
		Hashtable labelHash = new Hashtable();
		labelHash.put(1, new JLabel("Endo"));
		// Labels go at 4, 8, 12 and 16, which read 20%, 40%, 60% and 80% (value * 5).
		for (int i = 4; i <= 16; i = i + 4)
			labelHash.put(i, new JLabel(Integer.toString(i * 5) + "%"));
		labelHash.put(19, new JLabel("Epi"));
		this.splitSlider.setLabelTable(labelHash);
		this.splitSlider.setPaintLabels(true);
		this.splitSlider.setSnapToTicks(true);

		this.counterClockwiseCheckBox = new JCheckBox("Counter-clockwise segment order");
		this.counterClockwiseCheckBox.setToolTipText("<html>Select if you want the segment order to be counter-clockwise from the insertion point.");

		// create a preferences object for this plugin
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/active/CardiacSegment");

		// add the menu bar
		// Plugin menu
		PluginMenu pluginMenu = new PluginMenu(SelectableSegmentalAnalysis.class, this, "/com/velsavia/apps/active/CardiacSegment");
		this.getJMenuBar().add(pluginMenu);
		// create top-of-application GUI stuff

		JPanel roiCopyingPanel = null; // set if MainDisplayFrame is passed in
		if (imageDisplayer != null) // we have an MPR viewer to work with
		{
			// When attached to a display, the image comes from that display. Every use of
			// imageInputPanel below is guarded by imageDisplayer == null.
			this.remove(this.imageInputPanel); // this panel is not needed.

			// panel to contain buttons for copying ROIs forwards and backwards
			this.contiguousPanel = new ContiguousPanel("time point", this, prefs);
			roiCopyingPanel = new JPanel();
			roiCopyingPanel.setLayout(new GridBagLayout());
			roiCopyingPanel.setBorder(new TitledBorder("ROI Copying"));

			// button to copy ROIs backwards
			this.copyBackwardsButton.setMargin(ComponentUtils.NULL_INSETS);
			this.copyBackwardsButton.setToolTipText("Copy ROIs in this slice to all earlier time points");
			this.copyBackwardsButton.addActionListener(new CopyBackwardsListener(this));

			this.copyAllButton.setMargin(ComponentUtils.NULL_INSETS);
			this.copyAllButton.setToolTipText("Copy ROIs in this slice to all time points");
			this.copyAllButton.addActionListener(new CopyAllListener(this));

			// button to copy ROIs forwards
			this.copyForwardsButton.setMargin(ComponentUtils.NULL_INSETS);
			this.copyForwardsButton.setToolTipText("Copy ROIs in this slice to all later time points");
			this.copyForwardsButton.addActionListener(new CopyForwardsListener(this));

			// Created before updateSliceLocations is called later in this constructor, which sets
			// its slice count.
			this.dividerPanel = new SliceSegmentsPanel(this, this, prefs);

			// Both final fields must be assigned on each branch. Exactly one of roiFilePanel and
			// dividerPanel is non-null.
			this.roiFilePanel = null;
		}
		else // no MainDisplayFrame was passed in, so we need an ROI file selection panel
		{
			// Without a display there is nowhere to draw ROIs, so they are read from a file
			// instead.
			this.roiFilePanel = new ROIFileSelectionPanel(this, "cardiac");

			this.contiguousPanel = null;
			this.dividerPanel = null;
		}

		// set the action description and the tool tip text for the "Done" button
		this.setActionDescription("Analyse");
		this.doneButton.setToolTipText("Finish with Cadiac Segment");

		// define icon and parent
		this.setIconImages(CardiacIcons.getIconImages());
		// Set before any call that tests imageDisplayer, such as updateSliceLocations and
		// setEnabled.
		this.imageDisplayer = imageDisplayer; // remember the main display frame

		// define the Analyse button
		this.analyseButton.setMargin(ComponentUtils.NULL_INSETS);
		this.analyseButton.setToolTipText("Perform the selected analysis on the cardiac segments");
		this.analyseButton.addActionListener(new AnalyseListener(this));

		// panel that allows selection of the type of segmental analysis to perform
		this.segmentalAnalysisPanel = new SegmentalAnalysisSelection.Panel(this, "/com/velsavia/apps/active/CardiacSegment");

		// set up the check-box for whether to divide the myocardium into endo- and epicardium, and the slider for choosing the dividing line
		this.divideCheckBox.setSelected(this.loadDivideMyocardium(prefs)); // set up default
		this.divideCheckBox.addActionListener(new DivideCheckListener(this));
		// The stored value has already been snapped to a multiple of 5 and clamped to 5..95, so it
		// fits the slider exactly.
		final int splitPercent = this.loadSplitPercent(prefs);
		// This runs before the ChangeListener is added, so loading the preference does not yet
		// push a split into the row dividers.
		this.setSplitPercent(splitPercent);
		this.splitSlider.setEnabled(this.divideCheckBox.isSelected());
		this.splitSlider.addChangeListener(new SplitSliderListener(this));

		// Uses the loaded value rather than getSplitPercent, which returns null while the divide
		// box is unchecked. The label always shows a split, even when disabled.
		this.splitLabel.setText("Split = " + splitPercent + "% endocardium / " + (100 - splitPercent) + "% epicardium");
		this.splitLabel.setEnabled(this.divideCheckBox.isSelected());

		// When dividing, getSplitPercent gives the same value as splitPercent (slider * 5), so the
		// text does not change.
		if (this.divideCheckBox.isSelected())
			this.splitLabel.setText("Split = " + this.getSplitPercent() + "% endocardium / " + (100 - this.getSplitPercent()) + "% epicardium");

		// set up the check-box for whether the segments should be numbered clockwise or counter-clockwise
		this.counterClockwiseCheckBox.setSelected(this.loadCounterClockwiseSegmentOrder(prefs)); // set up default
		this.counterClockwiseCheckBox.addActionListener(new CounterClockwiseListener(this));

		// panel to contain the split controls, the segment order check-box, the segmental analysis panel and the analyse button
		JPanel segmentalAnalysisOptionsPanel = new JPanel();
		segmentalAnalysisOptionsPanel.setLayout(new GridBagLayout());
		segmentalAnalysisOptionsPanel.setBorder(new TitledBorder("Segmental analysis"));

		GridBagConstrainer.constrain(segmentalAnalysisOptionsPanel,
				this.divideCheckBox,
				0, 0, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(segmentalAnalysisOptionsPanel,
				this.splitSlider,
				0, 1, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(segmentalAnalysisOptionsPanel,
				this.splitLabel,
				0, 2, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(segmentalAnalysisOptionsPanel,
				this.counterClockwiseCheckBox,
				0, 3, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
				1.0, 0.0,
				0, 0, 0, 0);
		// Only the analysis-selection panel takes extra height. The controls above it keep their
		// natural size.
		GridBagConstrainer.constrain(segmentalAnalysisOptionsPanel,
				this.segmentalAnalysisPanel,
				0, 4, 1, 1,
				GridBagConstraints.BOTH, GridBagConstraints.CENTER,
				1.0, 1.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(segmentalAnalysisOptionsPanel,
				this.analyseButton,
				0, 5, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.CENTER,
				0.0, 0.0,
				0, 0, 0, 0);

		// lay out the ROI copying panel
		if (this.imageDisplayer != null)
		{
			// panel for copying ROIs backwards and forwards
			GridBagConstrainer.constrain(roiCopyingPanel,
					this.contiguousPanel,
					0, 0, GridBagConstraints.REMAINDER, 1,
					GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
					0.0, 1.0,
					0, 0, 0, 0);
			// glue to the left of the buttons
			GridBagConstrainer.constrain(roiCopyingPanel,
					new JPanel(),
					GridBagConstraints.RELATIVE, 1, 1, 1,
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
					1.0, 0.0,
					0, 0, 0, 0);
			// The copy buttons are placed left to right by RELATIVE gridx. Glue panels with
			// weightx 1 on each side keep them centred.
			GridBagConstrainer.constrain(roiCopyingPanel,
					this.copyBackwardsButton,
					GridBagConstraints.RELATIVE, 1, 1, 1,
					GridBagConstraints.CENTER, GridBagConstraints.NORTH,
					0.0, 0.0,
					0, 0, 0, 0);
			GridBagConstrainer.constrain(roiCopyingPanel,
					this.copyAllButton,
					GridBagConstraints.RELATIVE, 1, 1, 1,
					GridBagConstraints.CENTER, GridBagConstraints.NORTH,
					0.0, 0.0,
					0, 0, 0, 0);
			GridBagConstrainer.constrain(roiCopyingPanel,
					this.copyForwardsButton,
					GridBagConstraints.RELATIVE, 1, 1, 1,
					GridBagConstraints.CENTER, GridBagConstraints.NORTH,
					0.0, 0.0,
					0, 0, 0, 0);
			// glue to the right of the buttons
			GridBagConstrainer.constrain(roiCopyingPanel,
					new JPanel(),
					GridBagConstraints.RELATIVE, 1, 1, 1,
					GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
					1.0, 0.0,
					0, 0, 0, 0);
		}

		// now work out number of slice locations, and time points
		if (this.imageDisplayer != null)
			this.updateSliceLocations();

		// now put everything together
		this.bottomPanel.remove(this.doItButton); // an Analyse button does this job
		// This text replaces the tool tip set earlier in the constructor.
		this.doneButton.setToolTipText("Finish with Cardiac Segmental Analysis");
		Container contentPane = this.getContentPane();
		// Content rows stack in the order added, using RELATIVE gridy. Either the ROI file panel
		// comes first, or the copying and divider panels do. The options and bottom panels follow.
		if (this.roiFilePanel != null)
		{
			this.roiFilePanel.setBorder(new TitledBorder("Input ROI file"));
			GridBagConstrainer.constrain(contentPane,
					this.roiFilePanel,
					0, GridBagConstraints.RELATIVE, // gridx, gridy
					1, 1, // gridwidth, gridheight
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
					1.0, 0.0,
					0, 0, 0, 0);
		}
		if (roiCopyingPanel != null)
		{
			GridBagConstrainer.constrain(contentPane,
					roiCopyingPanel,
					0, GridBagConstraints.RELATIVE, // gridx, gridy
					1, 1, // gridwidth, gridheight
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
					1.0, 0.0,
					0, 0, 0, 0);
		}

		if (this.dividerPanel != null)
		{
			GridBagConstrainer.constrain(contentPane,
					this.dividerPanel,
					0, GridBagConstraints.RELATIVE, // gridx, gridy
					1, 1, // gridwidth, gridheight
					GridBagConstraints.BOTH, GridBagConstraints.WEST,
					1.0, 1.0,
					0, 0, 0, 0);
		}
		GridBagConstrainer.constrain(contentPane,
				segmentalAnalysisOptionsPanel,
				0, GridBagConstraints.RELATIVE, // gridx, gridy
				1, 1, // gridwidth, gridheight
				GridBagConstraints.BOTH, GridBagConstraints.CENTER,
				1.0, 1.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
				this.bottomPanel,
				0, GridBagConstraints.RELATIVE, // gridx, gridy
				1, 1, // gridwidth, gridheight
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
		// Packed only after every component is added, so the frame is sized to its full contents.
		this.pack();
		this.setLocation(25, 50);
		// Runs after setLocation so that the final position is clamped onto the screen.
		FrameUtils.makeFullyVisible(this);
	} // CardiacSegmentalAnalysisFrame constructor

	/**
	 * Get the divider for the specified row and slice.
	 *
	 * @param slice    the current slice number (may be the current time point index).
	 * @param nSlices  the total number of slices (may be the total number of time points).
	 * @return the divider,
	 */
	public RadialDivider getDivider(int slice, int nSlices)
	{
		// Needs dividerPanel, so call only when attached to a MainDisplayFrame; otherwise a
		// NullPointerException is thrown.
		return this.dividerPanel.findDivider(slice, nSlices);
	} // getDivider method

	/**
	 * Get the divider for the time point or slice specified.
	 *
	 * @param slice the divider index.
	 * @return the divider,
	 */
	public RadialDivider getDivider(int slice)
	{
		// Needs dividerPanel, so call only when attached to a MainDisplayFrame.
		return this.dividerPanel.getDivider(slice);
	} // getDivider method

	/**
	 * Set the divider for the time point or slice specified.
	 *
	 * @param divider the divider to set.
	 * @param slice   the slice number currently being viewed.
	 */
	public void setDivider(RadialDivider divider, int slice)
	{
		// Needs dividerPanel, so call only when attached to a MainDisplayFrame.
		this.dividerPanel.setDivider(divider, slice);
	} // setDivider method

	/**
	 * Get the modulo index value for the specified row.
	 *
	 * @param slice    the current slice number (may be the current time point index).
	 * @param nSlices  the total number of slices (may be the total number of time points).
	 * @return the row index.
	 */
	public int moduloSliceLocation(int slice, int nSlices)
	{
		// The period is nSlices / rowCount, using integer division. With 40 slices and 4 rows the
		// period is 10, and slice 23 gives 3. If rowCount exceeds nSlices the divisor is 0 and an
		// ArithmeticException is thrown.
		return slice % (nSlices / this.dividerPanel.rowCount());
	} // moduloSliceLocation method

	/**
	 * Get the index under which the divider of a slice keeps its drawing position: the slice's place within
	 * the block of slices that share one divider.
	 *
	 * @param slice    the current slice number (may be the current time point index).
	 * @param nSlices  the total number of slices (may be the total number of time points).
	 * @return the position index of the divider.
	 */
	public int getDividerIndex(int slice, int nSlices)
	{
		return this.moduloSliceLocation(slice, nSlices);
	} // getDividerIndex method

	/**
	 * Get the position index with which the divider's handle is dragged to a new angle.
	 *
	 * @param slice    the current slice number (may be the current time point index).
	 * @param nSlices  the total number of slices (may be the total number of time points).
	 * @return the position index of the divider.
	 */
	public int getTheta(int slice, int nSlices)
	{
		return this.getDividerIndex(slice, nSlices);
	} // getTheta method

	/**
	 * Get the position index with which the divider of a slice is drawn.
	 *
	 * @param slice    the current slice number (may be the current time point index).
	 * @param nSlices  the total number of slices (may be the total number of time points).
	 * @return the position index of the divider.
	 */
	public int getColourIndex(int slice, int nSlices)
	{
		return this.getDividerIndex(slice, nSlices);
	} // getColourIndex method

	/**
	 * Add a divider read from an ROI file.
	 *
	 * @param divider the divider.
	 * @param slice   the slice location of the divider.
	 */
	public void addRadialDivider(RadialDivider divider, int slice)
	{
		this.setDivider(divider, slice);
	} // addRadialDivider method

	/**
	 * Get the number of slice locations.
	 *
	 * @return the number of slice locations.
	 * @throws InvalidArgumentException if the number of slice locations could not be found.
	 */
	public int countSliceLocations()
			throws InvalidArgumentException
	{
		// Tests dividerPanel where getNSliceLocations tests imageDisplayer. The two agree because
		// dividerPanel exists only when a display is attached.
		if (this.dividerPanel != null)
			return this.dividerPanel.rowCount();
		else
			return this.imageInputPanel.getNSliceLocations();
	} // countSliceLocations method

	/**
	 * Select a slice.
	 *
	 * @param sliceIndex the index of the slice to select.
	 */
	public void selectSliceLocation(int sliceIndex)
	{
		// Needs dividerPanel, so call only when attached to a MainDisplayFrame.
		this.dividerPanel.setSliceCount(sliceIndex, true);
	} // selectSliceLocation method

	/**
	 * Do nothing: required only to implement empty method in ancestor.
	 */
	@Override
	public void doIt()
	{
	} // doIt

	/**
	 * Called when one of the ROI copying buttons is pressed.
	 * <br>Copies the ROI(s) in the current slice to other time points in the given direction.
	 */
	void copyRoisToTimePoints(AnalysisDirection direction)
	{
		// Only reachable from the copy buttons, which are wired only when imageDisplayer is
		// non-null.
		final DisplayableImage image = this.imageDisplayer.getDisplayableImage();
		if (image != null)
		{
			boolean contiguousContrasts = this.getContiguousContrasts();

			// Null means no slice is selected, and there is then no source for the ROIs.
			Integer currentSliceIndex = image.getSliceIndex();
			if (currentSliceIndex == null)
			{
				this.showError("no slice selected: can only copy ROIs from the selected slice");
				return;
			}

			try
			{
				// The display frame must implement CanAddROIToFrame, or this cast fails. Only the
				// selected slice's ROIs are copied.
				List rois = ((CanAddROIToFrame) this.imageDisplayer).getROIs(currentSliceIndex);

				if (rois != null && rois.size() != 0)
				{
					// Time points = total slices / locations. For example, 120 slices over 6
					// locations gives 20; any remainder is dropped.
					final int nSliceLocations = this.getNSliceLocations();
					// now work out how many time points are in the selected image

					final int imageLength = image.getTotalNSlices() / nSliceLocations;

					// create an ROI copying worker which does the work of propagating the ROI from the current slice to previous or later time points
					ROICopyWorker worker = new ROICopyWorker(this,
							image,
							rois,
							direction,
							this.imageDisplayer,
							imageLength,
							contiguousContrasts);

					// The worker is registered before it starts, so that stopActionWorkers (called
					// from unloadImage) can reach it.
					this.addActionWorker(worker);

					this.showStatus("ROI propagation started ...");
					worker.execute();
				}
				else
				{
					this.showError("selected slice has no ROIs");
				}
			}
			catch (InvalidArgumentException iae)
			{
				this.showError(iae.getMessage());
			}
			catch (ROIException roie)
			{
				this.showError(roie.getMessage());
			}
		}
		else
		{
			this.showError("no image is loaded");
		}
	} // copyRoisToTimePoints method

	/**
	 * Returns the contiguous contrasts checkbox value from the panel.
	 *
	 * @return true iff the contiguous contrasts checkbox is selected.
	 */
	@Override
	public boolean getContiguousContrasts()
	{
		// The panel records contiguous slices, which is the opposite ordering to contiguous
		// contrasts, hence the negation.
		if (this.contiguousPanel != null)
			return !this.contiguousPanel.getContiguousSlices();
		else
			return this.imageInputPanel.getContiguousContrasts();
	} // getContiguousContrasts method

	/**
	 * Get the number of contrasts.
	 *
	 * @return the number of contrasts.
	 * @throws InvalidArgumentException if an invalid number of time points was found.
	 */
	@Override
	public int getNContrasts()
			throws InvalidArgumentException
	{
		if (this.imageDisplayer != null)
		{
			final DisplayableImage image = this.imageDisplayer.getDisplayableImage();
			if (image != null)
			{
				// The number of contrasts is the number of time points. For example, 200 total
				// slices with 10 locations gives 20.
				final int nSliceLocations = this.getNSliceLocations();
				// now work out how many time points are in the selected image
				final int imageLength = image.getTotalNSlices() / nSliceLocations;
				return imageLength;
			}
			else
				throw new InvalidArgumentException("no image is loaded");
		}
		else
			return this.imageInputPanel.getNContrasts();
	} // getNContrasts method

	/**
	 * Get the number of slice locations.
	 *
	 * @return the number of slice locations.
	 * @throws InvalidArgumentException if the number of slice locations could not be found.
	 */
	@Override
	public int getNSliceLocations()
			throws InvalidArgumentException
	{
		// dividerPanel is non-null whenever imageDisplayer is, so this does not dereference null.
		if (this.imageDisplayer != null)
		{
			return this.dividerPanel.rowCount();
		}
		else
			return this.imageInputPanel.getNSliceLocations();
	} // getNSliceLocations method

	/**
	 * Gets the input image(s) for the current analysis.
	 * <br>If attached to a display frame, returns the displayed image; otherwise the images
	 * are taken from the image input panel.
	 *
	 * @param fromHistory passed on to the image input panel when no display frame is attached.
	 * @return the input image(s).
	 * @throws InvalidArgumentException if no image is loaded, or the image details are not specified.
	 */
	@Override
	public ReadableImage[] getInputImages(boolean fromHistory)
			throws InvalidArgumentException
	{
		if (this.imageDisplayer != null)
		{
			final DisplayableImage image = this.imageDisplayer.getDisplayableImage();
			if (image != null)
			{
				// A single-element array: in display mode the whole multi-time-point image is one
				// input.
				return new ReadableImage[]{this.imageDisplayer.getDisplayableImage()};
			}
			else
				throw new InvalidArgumentException("no image is loaded");
		}
		else
			return this.imageInputPanel.getInputImages(fromHistory);
	} // getInputImages method

	/**
	 * Analyse the segmented myocardium by the selected analysis.
	 */
	final void runSegmentalAnalysis()
	{
		try
		{
			// The finally block restores cursors on every path, including the early returns below.
			this.busyCursors();

			final SegmentalAnalysis analysis = this.segmentalAnalysisPanel.getAnalysis();
			this.analysis = analysis;
			// These are read before the ROIs, so a bad slice or time point setup is reported
			// before any ROI file is opened.
			final int nSliceLocations = this.countSliceLocations();
			final int nContrasts = this.getNContrasts();
			final boolean contiguousContrasts = this.getContiguousContrasts();

			List rois;
			if (this.imageDisplayer != null)
			{
				// Takes ROIs from every slice, unlike the copy action, which takes only the
				// selected slice.
				rois = ((CanAddROIToFrame) this.imageDisplayer).getROIs();
				if (rois == null || rois.size() == 0)
				{
					this.showError("image has no ROIs");
					return;
				}
			}
			else
			{
				try
				{
					rois = this.roiFilePanel.getROIs();
					if (rois == null || rois.size() == 0)
					{
						this.showError("no ROIs in file");
						return;
					}
				}
				catch (FileNotFoundException fnfe)
				{
					this.showError("could not open ROI file: file not found");
					return;
				}
				catch (IOException ioe)
				{
					this.showError("could not read ROIs: " + ioe.getMessage());
					return;
				}
				catch (UnsetFileException ufe)
				{
					this.showError("please set the ROI file containing the cardiac contours");
					return;
				}
			}

			// define the worker to carry out the task
			SegmentalAnalysisWorker worker = new SegmentalAnalysisWorker(this,
					this.getInputImages(true),
					rois,
					nSliceLocations,
					nContrasts,
					contiguousContrasts,
					analysis,
					this.imageDisplayer);

			// Disabling the frame also locks ROI editing in the display (see setEnabled) while the
			// worker runs.
			this.setEnabled(false);

			this.addActionWorker(worker);

			this.showStatus("segmental analysis started ...");
			worker.execute();
		}
		catch (InvalidArgumentException iae)
		{
			this.showError(iae.getMessage());
		}
		catch (InvalidImageException ioe)
		{
			this.showError(ioe.getMessage());
		}
		catch (ROIException roie)
		{
			this.showError(roie.getMessage());
		}
		finally
		{
			this.readyCursors();
		}
	} // runSegmentalAnalysis method

	/**
	 * Called when the image in the {@link MainDisplayFrame} being supervised has been updated, e.g. slices added or removed.
	 * <br> This gives us a chance to reset some of our components, e.g. slice and time point selection fields.
	 *
	 * @return true iff the image has been set, and the frame is enabled.
	 */
	public boolean updateSliceLocations()
	{
		// Requires imageDisplayer; the constructor calls this only when a display is attached.
		final DisplayableImage image = this.imageDisplayer.getDisplayableImage();
		if (image != null)
		{
			this.setEnabled(true);
			// get the number of slice locations and time points
			final int nSlices = image.getNSlices();
			final int nFrames = image.getNFrames();
			// A single frame with many slices is treated as one location whose slices are time
			// points. For example, 30 slices and 1 frame gives 1 location.
			if (nSlices > nFrames && nFrames == 1) // it's a time point series
				this.dividerPanel.setSliceCount(nFrames, false);
			else
				this.dividerPanel.setSliceCount(nSlices, false);
			try
			{
				final int nSliceLocations = this.countSliceLocations();
				// A remainder means the slices do not split evenly into time points. This is
				// reported only as status, and the method still returns true.
				if (image.getTotalNSlices() % nSliceLocations != 0)
				{
					this.showStatus(nSliceLocations + " is an incompatible number of slice locations");
				}
				else
					this.showStatus(nSliceLocations + " slice locations set");
			}
			catch (InvalidArgumentException e)
			{
				this.showStatus(e.getMessage());
			}

			return true;
		}
		else // no image, so disable frame
		{
			this.setEnabled(false);
			return false;
		}
	} // updateSliceLocations method

	/**
	 * Called when the image being analysed by this frame is unloaded.
	 * <br>
	 * Cancels any running tasks.
	 */
	@Override
	public void unloadImage()
	{
		// Running workers are stopped before the controls are disabled.
		this.stopActionWorkers();
		this.setEnabled(false);
		this.showStatus();
	} // unloadImage method

	/**
	 * Loads the divideCheckBox value from the supplied preferences.
	 * If not found, then uses the default value instead.
	 *
	 * @param prefs the Preferences to load the divideCheckBox value from.
	 * @return true iff the segments are to be divided into endo- and epicardium.
	 */
	private boolean loadDivideMyocardium(Preferences prefs)
	{

		return prefs.getBoolean(divideMyocardiumKey, defaultDivideMyocardium);
	} // loadDivideMyocardium method

	/**
	 * Loads the endoEpicardiumSplitPercent value from the supplied preferences.
	 * If not found, then uses the default value instead.
	 *
	 * @param prefs the Preferences to load the endoEpicardiumSplitPercent value from.
	 * @return the segment split percent.
	 * Returns between 5 and 95 (because the slider goes from 1 to 19).
	 */
	private int loadSplitPercent(Preferences prefs)
	{
		int value = prefs.getInt(endoEpicardiumSplitPercentKey, defaultSplitPercent);
		// Division then multiplication rounds toward zero to a multiple of 5. For example, 47
		// becomes 45, and -7 becomes -5 and is then clamped to 5.
		value = value / 5; // make it a multiple of 5
		value = value * 5;
		if (value < 5)
			value = 5; // no beneath 5%
		// The clamp keeps the result inside the slider range of 1..19 once divided by 5. For
		// example, 100 becomes 95.
		if (value > 95)
			value = 95; // no more than 95%

		return value;
	} // loadSplitPercent method

	/**
	 * Sets the split slider to the supplied percentage.
	 *
	 * @param value the split percentage to set.
	 */
	private void setSplitPercent(int value)
	{

		// splitSlider goes in units of 5 from 5 to 95%.
		this.splitSlider.setValue(value / 5);
		// Enabling follows the checkbox, so callers must set the checkbox before calling this.
		this.splitSlider.setEnabled(this.divideCheckBox.isSelected());
		this.splitLabel.setEnabled(this.divideCheckBox.isSelected());
	} // setSplitPercent method

	/**
	 * Is the counter-clockwise segment order checkbox selected?
	 *
	 * @return this.counterClockwiseCheckBox.isSelected().
	 */
	boolean isCounterClockwiseSelected()
	{
		return this.counterClockwiseCheckBox.isSelected();
	} // isCounterClockwiseSelected method

	/**
	 * Get the split percentage between endo- and epicardium.
	 *
	 * @return the split percentage between endo- and epicardium.
	 * This percentage is the percentage of the myocardial distance that is taken to be the endocardium.
	 * Returns NULL if not dividing into segments.
	 */
	Integer getSplitPercent()
	{
		// For example, slider value 10 gives 50. Null tells the dividers that no split applies.
		if (this.divideCheckBox.isSelected())
			return this.splitSlider.getValue() * 5;
		else
			return null;
	} // getSplitPercent method

	/**
	 * Loads the counter-clockwise segment order checkBox selection from the supplied preferences.
	 * If not found, then uses the default value instead.
	 *
	 * @param prefs the Preferences to load the values from.
	 * @return true if the segment order is to be counter-clockwise.
	 */
	private boolean loadCounterClockwiseSegmentOrder(Preferences prefs)
	{

		return prefs.getBoolean(counterClockwiseSegmentOrderKey, defaultCounterClockwiseSegmentOrder);
	} // loadCounterClockwiseSegmentOrder method

	/**
	 * Set all dialog values to their default values.
	 */
	@Override
	public void setDefaults()
	{
		super.setDefaults();

		// setSelected fires no ActionEvent, so DivideCheckListener does not run here.
		// SplitSliderListener runs only if the next call changes the slider value.
		this.divideCheckBox.setSelected(defaultDivideMyocardium);
		// Called after the checkbox is set, so the slider and label enabling matches the default.
		this.setSplitPercent(defaultSplitPercent);

		if (this.contiguousPanel != null)
			this.contiguousPanel.setDefaults();

		if (this.dividerPanel != null)
			this.dividerPanel.setDefaults();

		this.segmentalAnalysisPanel.setDefaults();

		this.counterClockwiseCheckBox.setSelected(defaultCounterClockwiseSegmentOrder);

		this.showStatus("defaults set");
	} // setDefaults method

	/**
	 * Saves all dialog settings in the supplied Preferences object.
	 * The settings will then be the defaults next time an instance of this class is constructed with the same Preferences.
	 * As well as all the settings saved by {@link MultiContrastAnalysisFrame#savePreferences MultiContrastAnalysisFrame.savePreferences},
	 * this overriding method also saves those associated with {@link SegmentalAnalysisSelection.Panel}, {@link SliceSegmentsPanel}.
	 *
	 * @param prefs the Preferences object in which to save the settings.
	 * @throws InvalidArgumentException if anything invalid is detected.
	 */
	@Override
	public void savePreferences(Preferences prefs)
			throws InvalidArgumentException
	{

		// The base settings are saved first; the keys here are added alongside them.
		super.savePreferences(prefs);

		prefs.putBoolean(divideMyocardiumKey, this.divideCheckBox.isSelected());
		// The percentage is only written while dividing. Otherwise the previously stored
		// percentage is kept.
		if (this.getSplitPercent() != null)
			prefs.putInt(endoEpicardiumSplitPercentKey, this.getSplitPercent());

		if (this.dividerPanel != null)
			this.dividerPanel.savePreferences(prefs);

		this.segmentalAnalysisPanel.savePreferences(prefs);

		prefs.putBoolean(counterClockwiseSegmentOrderKey, this.counterClockwiseCheckBox.isSelected());

		this.showStatus("settings saved");
	} // savePreferences method

	/**
	 * Shows or hides the dialog.
	 *
	 * @param visible true if the dialog is to be made visible, false if it is to be hidden.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (visible)
		{
			// Only a frame attached to a display has MPR updates to switch.
			if (this.imageDisplayer != null)
				this.imageDisplayer.enableMPRUpdates(false);
		}
		else
			this.quitMe = true;
	} // setVisible method

	/**
	 * Set whether the various different components are enabled.
	 *
	 * @param enable true to enable the frame.
	 */
	@Override
	public void setEnabled(boolean enable)
	{
		// Copy buttons and the divider panel exist only when a display is attached.
		if (this.imageDisplayer != null)
		{
			this.copyBackwardsButton.setEnabled(enable);
			this.copyAllButton.setEnabled(enable);
			this.copyForwardsButton.setEnabled(enable);
		}
		this.analyseButton.setEnabled(enable);

		if (this.imageDisplayer != null)
		{
			// ROIs stay locked in the display for as long as this frame is disabled.
			this.imageDisplayer.setROIsLocked(!enable); // don't allow ROI manipulation if disabling the frame
			this.dividerPanel.setEnabled(enable);
		}
	} // setEnabled

	/**
	 * Show a status message.
	 * <br>
	 * Appends a prefix to the status string.
	 *
	 * @param status the status message to show.
	 */
	@Override
	public void showStatus(String status)
	{
		// The prefix marks which tool the status line belongs to.
		this.statusText.setText("Segment: " + status);
	} // showStatus

	/**
	 * Gets the offset along the abscissa (X-axis) of the data used for POI sampling and plots.
	 *
	 * @return 1.0 because, for the specific case of the Cardiac Segmental Analysis,
	 * this method needs to return a value.
	 */
	@Override
	public float getXStart()
	{
		// With getDeltaX, time point i is plotted at x = 1 + i, so the first time point is 1.
		return 1.0f;
	} // getXStart method

	/**
	 * Gets the spacing along the abscissa (X-axis) of the data used for POI sampling and plots.
	 *
	 * @return 1.0 because, for the specific case of the Cardiac Segmental Analysis,
	 * this method needs to return a value.
	 */
	@Override
	public float getDeltaX()
	{
		return 1.0f;
	} // getDeltaX

	/**
	 * Gets the label for the abscissa (X-axis) of the data used for POI sampling and plots.
	 *
	 * @return "time point" because, for the specific case of the Cardiac Segmental Analysis,
	 * this method needs to return a value.
	 */
	@Override
	public String getXAxisLabel()
	{
		return "time point";
	} // getXAxisLabel

} // CardiacSegmentalAnalysisFrame class
