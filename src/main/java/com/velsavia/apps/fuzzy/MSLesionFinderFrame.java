package com.velsavia.apps.fuzzy;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Main entry point to the MS Lesion Finder tool.
 */
public final class MSLesionFinderFrame extends FuzzyConnectorFrame
{
	/**
	 * The scale to use for the prior weight slider.
	 */
	private static final int priorScale = 20;

	/**
	 * The slider to allow the user to adjust the prior weight.
	 */
	private final JSlider priorSlider = new JSlider(0, priorScale);

	/**
	 * Label showing the slider value.
	 */
	private final JLabel priorLabel = new JLabel("0.00");

	/**
	 * A JCheckBox to declare that the slices in the prior probability file are in the reverse order
	 */
	private final JCheckBox reverseSlicesBox = new JCheckBox("Slices are in reverse order");

	/**
	 * A worker object that stores the prior probabilities and edge affinities so the process can be expedited if the
	 * Find button is pressed again with the same parameters.
	 */
	MSLesionFinderWorker lesionWorker = null;

	/**
	 * Constructs an MS Lesion Finder frame, with no image viewer.
	 */
	public MSLesionFinderFrame()
	{
		this(null);
	}

	/**
	 * Constructs an MS Lesion Finder frame associated with an image viewer.
	 *
	 * @param imageViewer the associated image viewer.
	 */
	public MSLesionFinderFrame(ImageViewer imageViewer)
	{
		// The superclass builds the full Fuzzy Connector layout from FuzzyConnectWorker settings.
		// The lines below replace those settings with the MS Lesion ones and adjust the layout.
		super(imageViewer, "MS Lesion Finder", "com/velsavia/apps/fuzzy/MSLesion");

		// set the JMenu icons
		this.setIconImages(AppIcons.getIcons());

		// override the connector used
		this.connector = new MSLesion();

		// set the actionDescription string
		this.setActionDescription("find MS lesions");

		// set the doItButton text
		this.doItButton.setText("Find Lesions");

		// set the doItButton tool tip text
		this.doItButton.setToolTipText("Find the MS lesions");

		// set the doneButton tool tip text
		this.doneButton.setToolTipText("Finish with MS Lesion Finder");

		// The image count is set before the relations, so that the relations reach every input
		// panel.
		this.inputImagesPanel.setNImages(MSLesionFinderWorker.getNInputImages2());
		this.setIntensityRelations(MSLesionFinderWorker.getIntensityRelations2());
		this.connect3DBox.setSelected(MSLesionFinderWorker.getConnect3D2());
		this.reverseSlicesBox.setSelected(MSLesionFinderWorker.getReverseSlices());
		this.vrmlOutputBox.setSelected(MSLesionFinderWorker.getWriteVRML2());
		this.priorSlider.setOrientation(JSlider.HORIZONTAL);
		this.priorSlider.setPaintLabels(false);
		this.priorSlider.setPaintTicks(false);
		this.priorSlider.setSnapToTicks(true);
		this.priorSlider.addChangeListener(new FuzzySliderListener(this));
		this.priorSlider.setToolTipText("Set the weight on the prior probabilities");
		this.priorLabel.setToolTipText("Shows the weight on the prior probabilities");
		this.setPriorWeight(MSLesionFinderWorker.getW2());
		// set up the prior weight panel
		JPanel priorPanel = new JPanel();
		priorPanel.setBorder(new javax.swing.border.TitledBorder("Weight on the prior probabilities"));
		priorPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(priorPanel,
									 this.priorSlider,
									 0, 0,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding
		GridBagConstrainer.constrain(priorPanel,
									 this.priorLabel,
									 1, 0,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.EAST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding
		// Fills row 3, which FuzzyConnectorFrame leaves empty between the threshold and the
		// options panel.
		GridBagConstrainer.constrain(this.getContentPane(),
									 priorPanel,
									 0, 3,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // padding

		// override the default theta X
		this.setThreshold(MSLesionFinderWorker.getThetaX2());

		// if the input images change, then we may want to recalculate the priors
		this.inputImagesPanel.addFileTextEditListener(new LesionResetChangeListener(this));

		// if the slices are reversed, then we may want to recalculate the priors
		this.reverseSlicesBox.addActionListener(new LesionResetActionListener(this));
		this.reverseSlicesBox.setToolTipText("<html>Select if the slice order is reversed<br>compared to normal radiological convention<br>(e.g., they are in head ->foot order for axial scans)");
		GridBagConstrainer.constrain(this.optionsPanel,
									 this.reverseSlicesBox,
									 0, -1,   // gridx, gridy
									 1, 1,   // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0, // weightx, weighty
									 0, 0, 0, 0); // top, left, bottom, right padding

		// remove Fuzzy specific components
		this.optionsPanel.remove(this.fillHolesBox);
		// These check boxes remain fields, so the inherited setDefaults and savePreferences still
		// set and store their values even though they are no longer shown.
		this.optionsPanel.remove(this.combineSeedsBox);

		// repack everything and fix it up in the screen
		this.pack();
		// The layout has changed since the superclass packed and positioned the frame, so it is
		// packed and positioned again.
		FrameUtils.makeFullyVisible(this);

	} // constructor

	// implement the abstract class ImageOrganiserFrame
	/**
	 * Sets the tool status label text.
	 */
	public void showStatus(String text)
	{
		// A null text leaves just the "MS Lesion: " prefix.
		if (text != null)
			this.statusText.setText("MS Lesion: " + text);
		else
			this.statusText.setText("MS Lesion: ");
	} // showStatus()

	/**
	 * Checks the current settings and runs the MS Lesion finder.
	 *
	 * @throws InvalidArgumentException if there is an invalid setting for the Fuzzy parameters.
	 */
	public void doIt()
	throws InvalidArgumentException
	{
		this.busyCursors();
		ReadableImage[] inputImages = null;
		boolean reusedImages = false;
		try
		{
			// Locks on the frame, as the reset listeners do, so lesionWorker cannot be cleared
			// between reading its cached data and replacing it.
			synchronized (this)
			{
				short[] priorProbabilities;
				short[][] edgeAffinities;
				// Reuses the previous worker's prior probabilities, edge affinities and open input
				// images. Changes to the images or slice order take effect only after a reset
				// listener has cleared lesionWorker.
				if (this.lesionWorker != null)
				{
					priorProbabilities = this.lesionWorker.getPriorProbabilities();
					edgeAffinities = this.lesionWorker.getEdgeAffinities();
					inputImages = this.lesionWorker.getInputImages();
					reusedImages = true;
				}
				else
				{
					priorProbabilities = null;
					edgeAffinities = null;
					inputImages = this.getInputImages();
				}
				// The arguments are checked left to right, and the output file dialog comes last.
				// If any step throws, lesionWorker keeps its previous value.
				this.lesionWorker =
					new MSLesionFinderWorker(this.getSeedROIs(),
											 inputImages,
											 this.getThreshold(),
											 this.isConnect3D(),
											 this.isVrmlOutput(),
											 this.getIntensityRelations(),
											 priorProbabilities,
											 edgeAffinities,
											 this.getPriorWeight(),
											 this.getOutputFileName(),
											 this,
											 (CanAddROIToFrame) this.imageDisplayer,
											 this.isReverseSlices(),  // reverseSlices
											 false,
											 null);
				this.addActionWorker(this.lesionWorker);
				// spawn the task
				this.lesionWorker.execute();
			}
		}
		catch (Throwable e)
		{
			// Closes newly opened images only; images reused from the previous worker stay open.
			if (inputImages != null && !reusedImages)
				for (ReadableImage inputImage : inputImages)
					try
					{
						inputImage.close();
					}
					catch (InvalidImageException ex)
					{
						// not much we can do
					}
					catch (IOException ex)
					{
						// not much we can do
					}
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		finally
		{
			this.readyCursors();
		}

	} // doIt()

	/**
	 * Gets the prior weight from the prior slider.
	 *
	 * @return the prior probability weight. This will be greater than or equal to 0 and less than or equal to 1.
	 */
	public float getPriorWeight()
	{
		// The weight moves in steps of 1/20. For example, slider 7 gives 0.35, and the full range
		// is 0.0 to 1.0.
		return ((float) this.priorSlider.getValue()) / (float) priorScale;

	} // getPriorWeight()

	/**
	 * Sets the prior probability weight.
	 *
	 * @param weight the prior probability weight. This must be greater than or equal to 0, and less than or equal to 1.
	 */
	void setPriorWeight(float weight)
	{
		// Quantises and clamps the weight for the slider. For example, 0.37 rounds to 7, and 1.4
		// is clamped to 20.
		int w = Math.round(weight * priorScale);
		if (w > priorScale)
			w = priorScale;
		if (w < 0)
			w = 0;
		this.priorSlider.setValue(w);
		String ws = Float.toString(weight);
		// Pads short strings, so "0.5" becomes "0.50". The label shows the weight passed in, not
		// the slider's quantised value.
		if (ws.length() < 4) // pad to 0.00 format, if necessary
			ws = ws + "0";
		this.priorLabel.setText(ws);
	} // setPriorWeight()

	/**
	 * Determines whether the slices in the prior prob file have been placed in reverse order
	 *
	 * @return true if the slices in the prior prob file have been placed in reverse order.
	 */
	boolean isReverseSlices()
	{
		// Changing this box also clears the cached lesion worker, through
		// LesionResetActionListener.
		return this.reverseSlicesBox.isSelected();

	} // isReverseSlices()

	// implement the PreferencesSettable interface
	/**
	 * Sets the tool defaults.
	 */
	public void setDefaults()
	{
		// The superclass defaults run first, including its status message. The image count,
		// threshold and options below then override them.
		super.setDefaults();

		this.inputImagesPanel.setNImages(2); // 2 images by default

		try
		{
			this.setIntensityRelations(IntensityRelation.parseRelations(""));
		}
		catch (ParseException e)
		{
			// will not happen
		}
		// This replaces the 0.5 threshold that the superclass defaults just set.
		this.setThreshold(0.7f); // default is 0.7
		this.setPriorWeight(0.5f); // default is 0.5
		this.connect3DBox.setSelected(false); // don't do 3D operation by default
		this.reverseSlicesBox.setSelected(false); // don't reverse the slices by default
		this.vrmlOutputBox.setSelected(false); // don't save a VRML file by default
		this.showStatus("defaults set");
	} // setDefaults()

	/**
	 * Saves the tool settings from this frame to the class static fields.
	 *
	 * @param prefs the Preferences to be stored.
	 * @throws InvalidArgumentException if the fields do not contain suitable values.
	 */
	public void savePreferences(Preferences prefs)
	throws InvalidArgumentException
	{
		// The superclass call also writes this frame's image count, relations, options and
		// threshold into the FuzzyConnectWorker settings.
		super.savePreferences(prefs);

		MSLesionFinderWorker.setNInputImages2(this.inputImagesPanel.getNImages());
		MSLesionFinderWorker.setIntensityRelations2(this.getIntensityRelations());
		MSLesionFinderWorker.setConnect3D2(this.isConnect3D());
		MSLesionFinderWorker.setReverseSlices(this.isReverseSlices());
		MSLesionFinderWorker.setWriteVRML2(this.isVrmlOutput());
		// An invalid threshold has already thrown in the superclass call, so none of the lesion
		// settings above are stored in that case.
		MSLesionFinderWorker.setThetaX2(this.getThreshold());
		MSLesionFinderWorker.setW2(this.getPriorWeight());
		this.showStatus("settings saved");
	} // savePreferences()


} // class MSLesionFinderFrame
