/*
 * Builds the registration window. It has selectors for one fixed image and one or more moving
 * images, a final-interpolation choice, and three tabs: Affine at index 0, Limits at 1 and
 * Diffeomorphic at 2. The affine and diffeomorphic panels are given this frame, whose package
 * fields and public getters expose the selected images and settings. doIt saves the limits, then
 * starts whichever registration the selected tab shows. initialise selects the diffeomorphic tab.
 * Saving preferences and restoring defaults each go to the base first and then to the panels.
 */
package com.velsavia.apps.register;

import com.velsavia.apps.diffeoregister.DiffeoRegisterPanel;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

/**
 * The image registration window: the fixed and moving images, and tabs for affine registration, its limits and
 * diffeomorphic registration. It is opened from the viewer's Tools menu and by the DiffeoRegister program.
 */
public class RegisterFrame extends com.velsavia.util.ImageOrganiserFrame
{
	/**
	 * The title of this frame.
	 */
	private static final String TITLE = "Image Registration";

	/**
	 * The preferences node of this frame.
	 */
	private static final String PREFERENCES_NODE = "/com/velsavia/apps/register";

	/**
	 * The default fractional tolerance.
	 */
	private static final float DEFAULT_TOLERANCE = 0.0001f;

	/**
	 * A text field for a float value.
	 */
	static final class FloatField extends JFormattedTextField
	{
		FloatField(final float value)
		{
			// Passing a Float makes JFormattedTextField keep a number value and format it as a
			// number.
			super(Float.valueOf(value));
			this.setColumns(8);
		}

		/**
		 * @return the value, or null if none is set.
		 */
		@Override
		public Float getValue()
		{
			final Object value = super.getValue();
			// After editing, the formatter may hand back another Number type, such as a Long or a
			// Double. So any Number is converted to a float instead of being cast to Float.
			return (value == null) ? null : ((Number) value).floatValue();
		}
	}

	/** The fixed image selector. */
	final MultipleImageSelectionPanel fixedImagePanel = new MultipleImageSelectionPanel();

	/** The moving images selector. */
	final MultipleImageSelectionPanel movingImagePanel = new MultipleImageSelectionPanel();

	/** The choice of final interpolation. */
	private final JComboBox<InterpolationType> interpolationCombo =
		new JComboBox<InterpolationType>(VolumeInterpolator.getImplementedInterpolationTypes());

	/** Selects multi-resolution affine registration. */
	final JCheckBox displayResultCheck = new JCheckBox("Multi-resolution registration");

	/** The fractional tolerance of affine registration. */
	final FloatField intensityScaleField = new FloatField(DEFAULT_TOLERANCE);

	/** The output options of affine registration, set by the affine panel. */
	OutputOptionsPanel outputOptionsPanel;

	/** The fractional tolerance of diffeomorphic registration. */
	public final SamplingPanel fourierLimitPanel;

	/** Selects multi-resolution diffeomorphic registration: the diffeomorphic panel passes it as the worker's flag. */
	private final JCheckBox invertMaskCheck = new JCheckBox("Multi-resolution diffeomorphic registration");

	/** The affine registration panel. */
	final RegisterPanel2 registerPanel;

	/** The registration limits panel. */
	private final RegistrationLimitsPanel limitsPanel;

	/** The diffeomorphic registration panel. */
	private final DiffeoRegisterPanel diffeoPanel;

	/** The tabs for each kind of registration. */
	private final JTabbedPane tabs = new JTabbedPane();

	/**
	 * Constructs the frame, without an associated {@link ImageViewer}.
	 */
	public RegisterFrame()
	{
		// Delegates with a null viewer, so the frame runs with no viewer to show results.
		this((ImageViewer) null);
	}

	/**
	 * Constructs the frame, with an associated {@link ImageViewer} that displays the results.
	 *
	 * @param imageViewer the associated {@link ImageViewer}, or null.
	 */
	public RegisterFrame(final ImageViewer imageViewer)
	{
		// The same node name goes to the base and is read below, so this frame's panels store
		// their settings under that node.
		super(imageViewer, TITLE, PREFERENCES_NODE);
		this.setIconImages(RegisterIcons.getImages());
		this.setActionDescription("image registration");
		this.doItButton.setText("Register");
		this.doItButton.setToolTipText("Do the registration");

		final Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
		this.fixedImagePanel.setParentComponent(this);
		this.fixedImagePanel.setTitle("Fixed image");
		this.movingImagePanel.setParentComponent(this);
		this.movingImagePanel.setTitle("Moving image(s)");
		// Created here, not at its declaration, because it needs both this frame and the
		// preferences node read just above.
		this.fourierLimitPanel = new SamplingPanel(this, prefs);
		this.interpolationCombo.setSelectedItem(RegisterWorker.DEFAULT_INTERPOLATION);
		this.displayResultCheck.setToolTipText("Select to register at increasing resolutions");
		this.intensityScaleField.setToolTipText("The fractional tolerance at which the registration has converged");

		// Built after fourierLimitPanel is assigned and the selectors, combo and fields are
		// configured, so everything the panels can reach through this frame already exists.
		this.registerPanel = new RegisterPanel2(this);
		this.limitsPanel = new RegistrationLimitsPanel();
		this.diffeoPanel = new DiffeoRegisterPanel(this);

		final JPanel affineTab = new JPanel(new GridBagLayout());
		final JPanel affineOptions = new JPanel(new GridBagLayout());
		affineOptions.setBorder(new TitledBorder("Optimisation"));
		// Cells are given as (column, row, width). The multi-resolution box spans both columns of
		// row 0, and the tolerance label and field share row 1.
		constrain(affineOptions, this.displayResultCheck, 0, 0, 2);
		constrain(affineOptions, new JLabel("Fractional tolerance "), 0, 1, 1);
		constrain(affineOptions, this.intensityScaleField, 1, 1, 1);
		constrain(affineTab, affineOptions, 0, 0, 1);
		constrain(affineTab, this.registerPanel, 0, 1, 1);
		final JPanel diffeoTab = new JPanel(new GridBagLayout());
		constrain(diffeoTab, this.diffeoPanel, 0, 0, 1);
		constrain(diffeoTab, this.invertMaskCheck, 0, 1, 1);
		constrain(diffeoTab, this.fourierLimitPanel, 0, 2, 1);
		// The order of these calls fixes the tab indices that doIt and initialise rely on. If the
		// Diffeomorphic tab moved from index 2, they would start or select the wrong registration.
		this.tabs.addTab("Affine", affineTab);
		this.tabs.addTab("Limits", this.limitsPanel);
		this.tabs.addTab("Diffeomorphic", diffeoTab);

		final JPanel contents = new JPanel(new GridBagLayout());
		constrain(contents, this.fixedImagePanel, 0, 0, 2);
		constrain(contents, this.movingImagePanel, 0, 1, 2);
		constrain(contents, new JLabel("Final interpolation "), 0, 2, 1);
		constrain(contents, this.interpolationCombo, 1, 2, 1);
		constrain(contents, this.tabs, 0, 3, 2);
		this.setScrollableContent(contents);

		this.getContentPane().setLayout(new GridBagLayout());
		// The scroll pane takes all extra space in both directions. The bottom panel has a
		// vertical weight of 0, so it only stretches across and keeps its height when the window
		// grows.
		GridBagConstrainer.constrain(this.getContentPane(), this.getScrollPane(),
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.WEST,
									 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.getContentPane(), this.bottomPanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
									 1.0, 0.0, 0, 0, 0, 0);
		this.pack();
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The packed size is clamped to the screen, leaving 40 pixels of height spare, and the
		// frame is then centred horizontally at the top. On a 1920 by 1080 screen, a packed 700 by
		// 1200 frame becomes 700 by 1040 at x = 610.
		this.setSize(Math.min(this.getWidth(), screenSize.width), Math.min(this.getHeight(), screenSize.height - 40));
		this.setLocation((screenSize.width - this.getWidth()) / 2, 0);
		this.showStatus();
	}

	/**
	 * Adds a component to a panel in the given cell, stretching horizontally.
	 */
	private static void constrain(final java.awt.Container panel, final java.awt.Component c,
								  final int x, final int y, final int width)
	{
		// Height 1, weight 1 across and 0 down, and no insets or padding, so each component fills
		// its width but keeps its preferred height.
		GridBagConstrainer.constrain(panel, c, x, y, width, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Sets the frame up for the DiffeoRegister program: diffeomorphic registration is selected.
	 */
	public void initialise()
	{
		// Index 2 is the Diffeomorphic tab, as added in the constructor.
		this.tabs.setSelectedIndex(2);
	}

	/**
	 * Gets the fixed image, as an image in memory.
	 *
	 * @return the fixed image.
	 * @throws InvalidArgumentException if there is not one fixed image, or it can not be read.
	 */
	public WritableImage getFixedImage()
		throws InvalidArgumentException
	{
		// Exactly one fixed image is allowed; none and several both give the same message.
		if (this.fixedImagePanel.getNImages() != 1)
			throw new InvalidArgumentException("please select one fixed image");
		try
		{
			// Only the first, and only, selection is read, and ImageUtils turns it into a
			// WritableImage. Both kinds of read failure are wrapped with their cause kept.
			return ImageUtils.getWritableImage(this.fixedImagePanel.getReadableImage(0));
		}
		catch (InvalidImageException | IOException e)
		{
			throw new InvalidArgumentException("could not read the fixed image: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets the moving images.
	 *
	 * @return the moving images.
	 * @throws InvalidArgumentException if there are none, or they can not be read.
	 */
	public ReadableImage[] getMovingImages()
		throws InvalidArgumentException
	{
		try
		{
			final ReadableImage[] images = this.movingImagePanel.getReadableImages();
			// A null array is how the panel reports that nothing is selected. This exception is
			// not an IOException, so it passes straight out past the catch below.
			if (images == null)
				throw new InvalidArgumentException("please select the image(s) to register");
			return images;
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("could not read the moving images: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the interpolation type for the registered images.
	 */
	public InterpolationType getInterpolationType()
	{
		// The combo holds only implemented types and starts on the default, so the item cast here
		// is one of VolumeInterpolator's types.
		return (InterpolationType) this.interpolationCombo.getSelectedItem();
	}

	/**
	 * @return true if the fixed image mask is to be inverted in diffeomorphic registration.
	 */
	public boolean isFixedMaskInverted()
	{
		// Returns the state of invertMaskCheck, the box shown on the diffeomorphic tab.
		return this.invertMaskCheck.isSelected();
	}

	/**
	 * Enables or disables the affine registration controls.
	 *
	 * @param enabled     true to enable the controls.
	 * @param allowCancel passed on to the output options.
	 */
	public void setControlsEnabled(final boolean enabled, final boolean allowCancel)
	{
		this.displayResultCheck.setEnabled(enabled);
		this.intensityScaleField.setEnabled(enabled);
		// Only the affine tab's controls change here; setRegistrationOptionsVisible handles the
		// diffeomorphic ones.
		this.registerPanel.setControlsEnabled(enabled, allowCancel);
	}

	/**
	 * Enables or disables the diffeomorphic registration options, which are not used when a pre-computed
	 * deformation is applied.
	 *
	 * @param visible true if the options are used.
	 * @param repack  true to fit the frame to its contents.
	 */
	public void setRegistrationOptionsVisible(final boolean visible, final boolean repack)
	{
		// The controls are enabled or disabled, not removed, so the layout keeps its size. pack
		// runs only when the caller asks for the frame to be refitted.
		this.diffeoPanel.setPanelsEnabled(visible);
		this.invertMaskCheck.setEnabled(visible);
		this.fourierLimitPanel.setEnabled(visible);
		if (repack)
			this.pack();
	}

	/**
	 * Starts the registration selected by the tabs.
	 *
	 * @throws InvalidArgumentException if any setting is invalid.
	 */
	@Override
	public void doIt()
		throws InvalidArgumentException
	{
		// The Limits tab's current values are stored first, whichever tab is selected, so they are
		// saved before any registration starts.
		this.limitsPanel.saveLimits();
		if (this.tabs.getSelectedIndex() == 2)
			this.diffeoPanel.startRegistration();
		else
			this.registerPanel.startRegistration();
	}

	@Override
	public void showStatus(final String message)
	{
		// A null message shows just the prefix.
		this.statusText.setText("Register: " + ((message == null) ? "" : message));
	}

	@Override
	public void savePreferences(final Preferences prefs)
		throws InvalidArgumentException
	{
		// The base saves its own settings first. The limits panel saves through saveLimits, which
		// takes no prefs argument, unlike the other panels.
		super.savePreferences(prefs);
		this.registerPanel.savePreferences(prefs);
		this.limitsPanel.saveLimits();
		this.diffeoPanel.savePreferences(prefs);
		this.fourierLimitPanel.savePreferences(prefs);
	}

	@Override
	public void setDefaults()
	{
		super.setDefaults();
		this.registerPanel.setDefaults();
		this.diffeoPanel.setDefaults();
		this.fourierLimitPanel.setDefaults();
		// Besides the panels, only the affine optimisation fields are reset: the multi-resolution
		// box is cleared and the tolerance returns to DEFAULT_TOLERANCE.
		this.displayResultCheck.setSelected(false);
		this.intensityScaleField.setValue(DEFAULT_TOLERANCE);
	}
}
