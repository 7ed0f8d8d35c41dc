package com.velsavia.apps.register;

import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.media.j3d.IndexedTriangleArray;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/*
 * A panel with all the registration sub-panels arranged on it.
 */
class RegisterPanel2 extends JPanel implements PreferencesSettable
{
	/**
	 * Package-visible so the owning frame can query the transform choices directly.
	 */
	final TransformPanel transformPanel;
	private final ThresholdMaskPanel fixedMaskPanel;
	private RoiPanel roiPanel;
	private ProcessingOptionsPanel costFunctionPanel;
	private EdgeMatchingPanel edgeMatchingPanel;
	private OutputOptionsPanel optimizationPanel;

	/**
	 * The frame that owns this panel.
	 */
	private final RegisterFrame owner;

	/**
	 * The constructor method.
	 */
	RegisterPanel2(final RegisterFrame owner)
	{
		super();
		this.owner = owner;

		// All sub-panels share this one preferences node, so their keys must stay distinct.
		final Preferences prefs = Preferences.userRoot().node("com/velsavia/apps/register");

		this.transformPanel = new TransformPanel(owner, prefs);

		this.fixedMaskPanel = new ThresholdMaskPanel(owner, prefs, false);
		this.fixedMaskPanel.setBorder(new TitledBorder("Fixed image mask"));

		this.costFunctionPanel = new ProcessingOptionsPanel(owner, prefs);

		this.roiPanel = new RoiPanel(prefs);

		this.edgeMatchingPanel = new EdgeMatchingPanel(owner, prefs, false);

		this.optimizationPanel = owner.outputOptionsPanel = new OutputOptionsPanel(owner, prefs);


		// Each sub-panel takes the next row (RELATIVE) in the order constrained here and stretches
		// only horizontally.
		setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(this,
			this.transformPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.fixedMaskPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.roiPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.costFunctionPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.edgeMatchingPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.optimizationPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		// The spacer is the only component with vertical weight, so it takes up any extra height
		// and keeps the panels packed at the top.
		GridBagConstrainer.constrain(this,
			new JPanel(), // just a spacer
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.WEST,
			1.0, 1.0,
			0, 0, 0, 0);
	}

	/**
	 * Enables / disables the controls on this panel.
	 *
	 * @param enabled     If true, the controls are enabled.
	 * @param allowCancel passed on to the output options panel.
	 */
	public void setControlsEnabled(boolean enabled, boolean allowCancel)
	{
		this.fixedMaskPanel.setEnabled(enabled);
		this.roiPanel.setEnabled(enabled);
		this.costFunctionPanel.setEnabled(enabled);
		this.edgeMatchingPanel.setEnabled(enabled);

		this.optimizationPanel.setOptionsEnabled(enabled, allowCancel);

		// This block runs after the general enabling above and overrides it: controls not used
		// when only the initial transform is computed are disabled again.
		if (enabled)
		{
			boolean wantInitialOnly = this.costFunctionPanel.isInitialOnlySelected();
			this.costFunctionPanel.highPrecisionCheck.setEnabled(!wantInitialOnly);
			this.transformPanel.setEnabled(!wantInitialOnly);
			this.fixedMaskPanel.setEnabled(!wantInitialOnly);
			this.edgeMatchingPanel.setEnabled(!wantInitialOnly);

			this.owner.displayResultCheck.setEnabled(!wantInitialOnly);
			this.owner.intensityScaleField.setEnabled(!wantInitialOnly);
		}
	}

	/**
	 * Validates all inputs and then starts registration thread(s).
	 *
	 * @throws InvalidArgumentException if any of the inputs are not valid.
	 */
	void startRegistration()
		throws InvalidArgumentException
	{
		WritableImage fixedImage = this.owner.getFixedImage();
		ReadableImage[] movingImages = this.owner.getMovingImages();
		InterpolationType interpolation = this.owner.getInterpolationType();

		/*
		 * Check whether we want to use header information for the registration instead:
		 */
		if (this.transformPanel.isUseHeaderSelected())
		{
			// Header-based registration takes precedence over any transform file, mask, ROI or
			// cost-function setting; only the images and the interpolation are used.
			ImageRegistrationWorker imageWorker = new ImageRegistrationWorker(fixedImage,
				movingImages,
				interpolation,
				this.owner);
			this.owner.addActionWorker(imageWorker);
			imageWorker.execute(); // everything takes place in the background
		}
		else
		{
			// Defaults for the worker: null means "not used", and the intensity scale is 1 with no
			// inversion unless a transform file supplies them.
			AffineTransform3D preTransform = null;
			float intensityScale = 1.0f;
			boolean invert = false;
			ReadableImage mask = null;
			File maskFile = null;
			Double fixedThreshold = null;
			AffineParameters startParams = null;
			CostFunction edgeCostFunction = null;
			Float intensityScale2 = null;
			List roiFiles = null;
			IndexedTriangleArray fixedSurface = null;

			/*
			 * Check whether to apply a pre-calculated transform instead:
			 */
			AffineTransform3DParser transformParser = this.transformPanel.readTransformParser();
			// When a transform file is read, it replaces the whole registration set-up. The mask,
			// start parameters, edge matching and surface all stay null.
			if (transformParser != null)
			{
				preTransform = transformParser.getAffineTransform();
				intensityScale = transformParser.getIntensityScale();
				invert = this.transformPanel.isInvertSelected();
			}
			else
			{
				/*
				 * No transform file has been selected, so get everything needed for the registration:
				 */

				// select the fixed mask:
				mask = this.fixedMaskPanel.getMaskImage();
				maskFile = this.fixedMaskPanel.getROIMaskFile();
				fixedThreshold = this.fixedMaskPanel.getThreshold();

				// Initial-only mode turns the ROI-derived start parameters into the pre-transform
				// and leaves intensityScale2 null.
				if (this.costFunctionPanel.isInitialOnlySelected())
				{
					// only want to calculate the initial transform
					startParams = this.roiPanel.getAffineParameters();

					// set the pre-transform:
					preTransform = this.roiPanel.getAffineParameters().getTransform();
				}
				else
				{
					/*
					 * We want to carry out a full registration (not just calculate the initial transform).
					 */

					// get the start parameters from the ROI panel:
					startParams = this.roiPanel.getAffineParameters();

					// set the intensity scale (only needed for the full registration):
					intensityScale2 = this.owner.intensityScaleField.getValue();
				}

				/*
				 * Set up the edge matching parameters:
				 */
				edgeCostFunction = this.edgeMatchingPanel.getCostFunction();

				// create the fixed surface for edge matching:
				try
				{
					// ROI and surface failures are rewrapped as InvalidArgumentException so the
					// caller reports a single message. An unset ROI file becomes a request to set
					// it.
					roiFiles = this.edgeMatchingPanel.getROIs();
					try
					{
						fixedSurface = RegisterWorker.createSurface(fixedImage, roiFiles, this.owner, false);
					}
					catch (InvalidImageException ex)
					{
						throw new InvalidArgumentException("error reading fixed image: " + ex.getMessage(), ex);
					}
				}
				catch (IOException ex)
				{
					throw new InvalidArgumentException("could not read ROIs for edge matching: " + ex.getMessage(), ex);
				}
				catch (UnsetFileException ex)
				{
					throw new InvalidArgumentException("please set the ROI file for edge matching");
				}
			}


			/*
			 * Create a RegisterWorker to do the work in a separate thread,
			 * then set it off.
			 */
			RegisterWorker worker = new RegisterWorker(fixedImage,
				movingImages,
				startParams,
				this.roiPanel.isRescaleSelected(),
				this.owner.displayResultCheck.isSelected(),
				mask,
				maskFile,
				fixedThreshold,
				edgeCostFunction,
				roiFiles,
				fixedSurface,
				intensityScale2,
				interpolation,
				this.costFunctionPanel.isHighPrecisionSelected(),
				this.optimizationPanel.isHalfWaySelected(),
				this.optimizationPanel.isWriteTransformSelected(),
				true,
				preTransform,
				intensityScale,
				invert,
				this.owner);
			this.owner.addActionWorker(worker);

			worker.execute();
		}

		// Shown on both branches once the worker has been started; the registration itself runs in
		// the background.
		this.owner.showStatus("registration started ...");

	}


	/**
	 * Saves the settings of this panel to the preferences.
	 *
	 * @param prefs The Preferences in which the settings of this panel are stored.
	 * @throws InvalidArgumentException If any settings are invalid.
	 */
	@Override
	public void savePreferences(Preferences prefs)
		throws InvalidArgumentException
	{
		// Panels save in layout order. An InvalidArgumentException from one panel stops the later
		// panels from saving.
		this.transformPanel.savePreferences(prefs);
		this.fixedMaskPanel.savePreferences(prefs);
		this.roiPanel.savePreferences(prefs);
		this.costFunctionPanel.savePreferences(prefs);
		this.edgeMatchingPanel.savePreferences(prefs);
		this.optimizationPanel.savePreferences(prefs);
	}

	/**
	 * Sets defaults in this panel.
	 */
	@Override
	public void setDefaults()
	{
		this.transformPanel.setDefaults();
		this.fixedMaskPanel.setDefaults();
		this.roiPanel.setDefaults();
		this.costFunctionPanel.setDefaults();
		this.edgeMatchingPanel.setDefaults();
		this.optimizationPanel.setDefaults();
	}

	/**
	 * Shows an error message.
	 *
	 * @param message The error message.
	 */
	@Override
	public void showError(final String message)
	{
		this.owner.showError(message);
	}


}
