/*
 * Loads the toolkit's behavioural settings from the user Preferences node ROI.PREFERENCES_NODE
 * into static fields once, when the class loads, so other code can read them through the static
 * getters without opening the dialog. Each dialog builds its controls from those statics, from
 * further keys in the same node, and from the current ROIState, Handle and ROI colours. Colour
 * controls are laid out on the left and settings on the right. Button actions go to listener
 * objects that are given the dialog itself and reach its package-visible controls and fields.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The dialog in which the user sets the ROI preferences: colours, text size, the behaviour of
 * the ROI toolkit, and the ROI defaults. The preferred values are kept in the static fields, read
 * from the preferences when the class is loaded.
 */
public class ROIPreferencesDialog extends JDialog
{
	/**
	 * What shows the ROIs, and is redrawn when the colours change.
	 */
	public interface Displayer
	{
		/**
		 * Redraws the ROIs into the image's overlays.
		 */
		void refreshROIs();

		/**
		 * Redraws the image.
		 */
		void redraw();
	}

	/**
	 * A button that shows a colour, and lets the user choose another.
	 */
	static class ColourButton extends JButton
	{
		/**
		 * The colour last chosen, which is also painted as the button's background so the user
		 * sees it.
		 */
		private Color color;

		ColourButton(String text, Color color)
		{
			super(text);
			this.setColor(color);
			this.addActionListener(e ->
			{
				// The chooser opens on the current colour with the button's text as its title; it
				// returns null when cancelled, which leaves the colour unchanged.
				Color c = JColorChooser.showDialog(this, text, this.color);
				if (c != null)
					this.setColor(c);
			});
		}

		Color getColor()
		{
			return this.color;
		}

		void setColor(Color color)
		{
			this.color = color;
			this.setBackground(color);
		}
	}

	/**
	 * A panel in which a size in pixels is chosen, kept in the preferences under a name.
	 */
	static class SizePanel extends JPanel
	{
		private final String preferenceName;
		private final int defaultSize;
		final JSpinner spinner;

		SizePanel(String title, String preferenceName, int defaultSize)
		{
			this.preferenceName = preferenceName;
			this.defaultSize = defaultSize;
			this.add(new JLabel(title));
			// Starts at the stored size, or defaultSize when none is stored, within 1 to 100 in
			// steps of 1.
			this.spinner = new JSpinner(new SpinnerNumberModel(
				Preferences.userRoot().node(ROI.PREFERENCES_NODE).getInt(preferenceName, defaultSize), 1, 100, 1));
			this.add(this.spinner);
		}

		/**
		 * Changes only the spinner; the preference is written only by savePreferences.
		 */
		void setPenSize(int size)
		{
			this.spinner.setValue(size);
		}

		void setDefaults()
		{
			this.spinner.setValue(this.defaultSize);
		}

		/**
		 * Writes the spinner's value under preferenceName; the model's values are Numbers, hence
		 * the cast.
		 */
		void savePreferences()
		{
			Preferences.userRoot().node(ROI.PREFERENCES_NODE).putInt(this.preferenceName,
				((Number)this.spinner.getValue()).intValue());
		}
	}

	// the preferred values
	static boolean preferredSnapCentre;
	/**
	 * These fields are package-visible and non-final, so code in this package can change them
	 * after load; the getters below expose two of them publicly.
	 */
	static boolean preferredShowExtendedStats;
	static boolean preferredMergeContours;
	static int preferredMaxUndos;
	static int preferredErodeDilatePercent;

	/**
	 * Runs once when the class loads, before any dialog exists, so field initialisers below such
	 * as snapCentreCheckBox see the stored settings. Missing keys fall back to false, 30 undo
	 * steps and 100 percent erode/dilate.
	 */
	static
	{
		Preferences prefs = Preferences.userRoot().node(ROI.PREFERENCES_NODE);
		preferredSnapCentre = prefs.getBoolean("snapCentre", false);
		preferredShowExtendedStats = prefs.getBoolean("showExtendedStats", false);
		preferredMergeContours = prefs.getBoolean("mergeContours", false);
		preferredMaxUndos = prefs.getInt("nUndoOperations", 30);
		preferredErodeDilatePercent = prefs.getInt("erodeDilatePercent", 100);
	}

	// the controls, used by the listeners
	final Displayer displayer;
	/**
	 * Field initialisers run before the constructor body, so these buttons take the colours
	 * current in ROIState, Handle and ROI when the dialog is made.
	 */
	final ColourButton unselectedColorButton = new ColourButton("Unselected", ROIState.color);
	final ColourButton selectedColorButton = new ColourButton("Selected", ROIState.selectedColor);
	final ColourButton deletedColorButton = new ColourButton("Deleted", ROIState.deletedColor);
	final ColourButton handleColorButton = new ColourButton("Handles", Handle.getColor());
	final ColourButton handleBorderColorButton = new ColourButton("Handle borders", Handle.getBorderColor());
	final ColourButton textColorButton = new ColourButton("Text", ROI.getTextColor());
	/**
	 * Sized by the number of choosable colours but filled in the constructor, so its slots are
	 * null until then.
	 */
	final ColourButton[] userColorButtons = new ColourButton[ROIState.getNChoosableColors()];
	final JSpinner textSizeSpinner;
	final JCheckBox alwaysOnTopCheckBox = new JCheckBox("Toolkit always on top");
	final JCheckBox minimiseCheckBox = new JCheckBox("Minimise toolkit");
	final JCheckBox showStatisticsCheckBox = new JCheckBox("Show statistics");
	final JCheckBox snapCentreCheckBox = new JCheckBox("Snap to pixel centres", preferredSnapCentre);
	final JCheckBox showExtendedStatsCheckBox = new JCheckBox("Show extended statistics", preferredShowExtendedStats);
	final JCheckBox mergeContoursCheckBox = new JCheckBox("Merge contours", preferredMergeContours);
	final JCheckBox saveFolderFollowsImageCheckBox = new JCheckBox("Save ROIs beside the image");
	final JRadioButton maskInsideButton = new JRadioButton("Mask inside ROIs");
	final JRadioButton maskOutsideButton = new JRadioButton("Mask outside ROIs");
	final SizePanel spacingPanel = new SizePanel("Spline knot spacing (pixels)", "knotSpacing", 10);
	final SizePanel penSizePanel = new SizePanel("Pen size (pixels)", "penSize", 3);
	/**
	 * Both spinners accept 1 to 1000 and start from the static values, not from a fresh read of
	 * the preferences.
	 */
	final JSpinner nUndosSpinner = new JSpinner(new SpinnerNumberModel(preferredMaxUndos, 1, 1000, 1));
	final JSpinner erodeDilatePercentSpinner = new JSpinner(new SpinnerNumberModel(preferredErodeDilatePercent, 1, 1000, 1));

	/**
	 * Creates the dialog.
	 *
	 * @param owner     the frame that owns the dialog.
	 * @param displayer what shows the ROIs.
	 */
	public ROIPreferencesDialog(Frame owner, Displayer displayer)
	{
		super(owner, "ROI Preferences");
		this.displayer = displayer;
		Preferences prefs = Preferences.userRoot().node(ROI.PREFERENCES_NODE);
		// Created here rather than as a field because it needs the prefs node; it starts at the
		// stored text size, or ROI.DEFAULT_TEXT_SIZE, within 4 to 72.
		this.textSizeSpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("textSize", ROI.DEFAULT_TEXT_SIZE), 4, 72, 1));
		// These four check boxes are read straight from the preferences with their own defaults,
		// unlike the three built from static fields.
		this.alwaysOnTopCheckBox.setSelected(prefs.getBoolean("alwaysOnTop", true));
		this.minimiseCheckBox.setSelected(prefs.getBoolean("minimise", false));
		this.showStatisticsCheckBox.setSelected(prefs.getBoolean("showStatistics", false));
		this.saveFolderFollowsImageCheckBox.setSelected(prefs.getBoolean("saveFolderFollowsImage", true));
		// Grouping makes the two radio buttons exclusive; the initial choice comes from
		// MaskAction.DEFAULT_MASK_ACTION, not from a stored preference, and the complementary
		// tests select exactly one.
		ButtonGroup group = new ButtonGroup();
		group.add(this.maskInsideButton);
		group.add(this.maskOutsideButton);
		this.maskInsideButton.setSelected(MaskAction.DEFAULT_MASK_ACTION == MaskAction.MASK_INSIDE);
		this.maskOutsideButton.setSelected(MaskAction.DEFAULT_MASK_ACTION != MaskAction.MASK_INSIDE);

		JPanel colours = new JPanel(new GridLayout(0, 2));
		colours.setBorder(BorderFactory.createTitledBorder("Colours"));
		colours.add(this.unselectedColorButton);
		colours.add(this.selectedColorButton);
		colours.add(this.deletedColorButton);
		colours.add(this.handleColorButton);
		colours.add(this.handleBorderColorButton);
		colours.add(this.textColorButton);
		// Buttons are labelled from 1, so index 0 shows as Colour 1, and each starts at ROIState's
		// choosable colour with the same index.
		for (int i = 0; i < this.userColorButtons.length; i++)
		{
			this.userColorButtons[i] = new ColourButton("Colour " + (i + 1), ROIState.getChoosableColor(i));
			colours.add(this.userColorButtons[i]);
		}
		colours.add(new JLabel("Text size"));
		colours.add(this.textSizeSpinner);
		JButton apply = new JButton("Apply colours");
		apply.addActionListener(new ApplyColorsListener(this));
		colours.add(apply);
		JButton defaultColours = new JButton("Default colours");
		defaultColours.addActionListener(new DefaultColorsListener(this));
		colours.add(defaultColours);

		JPanel settings = new JPanel(new GridLayout(0, 1));
		settings.setBorder(BorderFactory.createTitledBorder("Settings"));
		// Among the check boxes, only these two are given listeners in this constructor.
		this.minimiseCheckBox.addActionListener(new MinimiseListener(this));
		this.showStatisticsCheckBox.addActionListener(new ShowStatisticsListener(this));
		// The settings column shows these components top to bottom in this array's order, followed
		// by the spinner row and the buttons.
		for (java.awt.Component c : new java.awt.Component[] { this.alwaysOnTopCheckBox, this.minimiseCheckBox,
			this.showStatisticsCheckBox, this.snapCentreCheckBox, this.showExtendedStatsCheckBox,
			this.mergeContoursCheckBox, this.saveFolderFollowsImageCheckBox, this.maskInsideButton,
			this.maskOutsideButton, this.spacingPanel, this.penSizePanel })
			settings.add(c);
		JPanel undos = new JPanel();
		undos.add(new JLabel("Undo steps"));
		undos.add(this.nUndosSpinner);
		undos.add(new JLabel("Erode/dilate %"));
		undos.add(this.erodeDilatePercentSpinner);
		settings.add(undos);
		JPanel buttons = new JPanel();
		JButton defaultSettings = new JButton("Default settings");
		defaultSettings.addActionListener(new DefaultSettingsListener(this));
		buttons.add(defaultSettings);
		JButton save = new JButton("Save");
		save.addActionListener(new SaveListener(this));
		buttons.add(save);
		settings.add(buttons);

		// One row and two columns put colours on the left and settings on the right; pack then
		// sizes the dialog to fit them.
		JPanel content = new JPanel(new GridLayout(1, 2));
		content.add(colours);
		content.add(settings);
		this.setContentPane(content);
		this.pack();
	}

	/**
	 * Returns true if new ROIs snap to pixel centres.
	 */
	public static boolean getPreferredSnapCentre()
	{
		return preferredSnapCentre;
	}

	/**
	 * Returns the preferred distance of an erosion or dilation, as a fraction of a pixel.
	 */
	public static double getPreferredErodeDilateFraction()
	{
		// Divides by 100.0 so the result is a double: the default 100 percent gives 1.0 pixel and
		// 50 gives 0.5.
		return preferredErodeDilatePercent / 100.0;
	}
}
