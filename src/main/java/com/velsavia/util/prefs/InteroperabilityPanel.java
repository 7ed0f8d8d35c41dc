package com.velsavia.util.prefs;

import com.velsavia.multisliceimage.Analyze.Analyze75Header;
import com.velsavia.multisliceimage.Analyze.NIFTIHeader;
import com.velsavia.util.FileUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * JPanel containing the interoperability settings preferences.
 */
class InteroperabilityPanel extends JPanel
{
	/**
	 * The preferences dialog.
	 */
	private final PreferencesDialog preferencesDialog;

	// GUI components

	/**
	 * Do we create images with POSIX-compliant filenames?
	 */
	private final JCheckBox posixCheckBox = new JCheckBox("<html>Conveter creates images with<br>POSIX-compliant names");

	/**
	 * Do we warn if negative pixel widths are found? (FSL puts these in Analyze 7.5 headers)
	 */
	private final JCheckBox negativeWidthCheckBox = new JCheckBox("<html>Do not warn about negative pixel widths<br>in Analyze 7.5 images");

	/**
	 * Do we warn if negative pixel heights are found? (FSL puts these in Analyze 7.5 headers)
	 */
	private final JCheckBox negativeHeightCheckBox = new JCheckBox("<html>Do not warn about negative pixel heights<br>in Analyze 7.5 images");

	/**
	 * Do we automatically flip 'non-flipped' Analyze 7.5 images upside down?
	 * Some programs write images with non-flipped orientations, even if the images are flipped.
	 */
	private final JCheckBox flipNonFlippedCheckBox = new JCheckBox("<html>Flip Analyze 7.5 images upside down,<br>even if the header says they shouldn't be");

	/**
	 * Do we automatically <em>not</em> flip 'flipped' Analyze 7.5 images the right way up?
	 * Some programs write images with flipped orientations, even if the images are not flipped.
	 * <p>
	 * See also <code>flipNonFlippedCheckBox</code>.
	 */
	private final JCheckBox doNotFlipFlippedCheckBox = new JCheckBox("<html>Do not flip Analyze 7.5 images the right way up,<br>even if the header says they should be");

	/**
	 * Do we try to create Analyze 7.5 images with non-flipped orientations whenever
	 * possible?  Some programs cannot handle images with flipped orientations.
	 */
	private final JCheckBox createNonFlippedCheckBox = new JCheckBox("<html>Create new Analyze 7.5 images only with<br>non-flipped orientations");

	/**
	 * Do we read NIFTI-1 images in the way that FSL does by default, i.e. where both the
	 * <tt>qform</tt> and <tt>sform</tt> orientation data are not set, the LR-axis is assumed
	 * to go from patients right to left.
	 */
	private final JCheckBox fslCompatibleCheckBox = new JCheckBox("<html>FSL-compatibility mode for NIFTI-1 images with<br>no orientation information");

	/**
	 * Do we save NIFTI-1 images with an FSL-compatible orientation?
	 * This will ensure that FSL will display the images correctly.
	 */
	private final JCheckBox saveFslOrientCheckBox = new JCheckBox("<html>Save NIFTI-1 images in an FSL-compatible<br>orientation, when possible");

	/**
	 * Do we save NIFTI-1 images with an SPM-compatible orientation?
	 * This will ensure that SPM will display the images correctly.
	 */
	private final JCheckBox saveSpmOrientCheckBox = new JCheckBox("<html>Save NIFTI-1 images in an SPM-compatible<br>orientation, when possible");

	/**
	 * Builds the checkbox column and links the FSL and SPM save-orientation boxes so that ticking
	 * one clears the other. It then fills every box from the stored preferences. preferencesDialog
	 * must be non-null, since loading reports its status to it.
	 */
	InteroperabilityPanel(final PreferencesDialog preferencesDialog)
	{
		// Assigned before loadPreferences runs at the end of the constructor, which reports
		// through this dialog.
		this.preferencesDialog = preferencesDialog;
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Interoperability settings"));

		// initialise tooltips
		this.posixCheckBox.setToolTipText("<html>Checking this box will ensure that the Image Converter will produce images with<br>" +
										  "file names that are POSIX-compliant. A POSIX-compliant file name can contain only<br>" +
										  "the characters A\u2013Z, a\u2013z, 0\u20139, \".\", \"_\" and \"-\".");

		this.negativeWidthCheckBox.setToolTipText("<html>Negative pixel widths in Analyze 7.5 images can be produced by FSL and indicate that<br>" +
												  "an image should be flipped horizontally. Checking this box will perform that flip<br>" +
												  "automatically without issuing a warning message.");

		this.negativeHeightCheckBox.setToolTipText("<html>Negative pixel heights in Analyze 7.5 images can be produced by FSL and indicate that<br>" +
												   "an image should be flipped vertically. Checking this box will perform that flip<br>" +
												   "automatically without issuing a warning message.");

		this.flipNonFlippedCheckBox.setToolTipText("<html>Some programs write images with non-flipped orientations, even if the images are<br>" +
												   "flipped. Checking this box will automatically cause them to be treated as flipped.");

		this.doNotFlipFlippedCheckBox.setToolTipText("<html>Some programs write images with flipped orientations, even if the images are<br>" +
												     "not flipped. Checking this box will automatically cause them to be treated as non-flipped.");

		this.createNonFlippedCheckBox.setToolTipText("<html>Some programs cannot handle images with flipped orientations. <br>" +
												     "Checking this box will instruct <b>Jim</b> to create new images with non-flipped orientation when possible.");

		this.fslCompatibleCheckBox.setToolTipText("<html>FSL interprets NIFTI-1 images with both the <tt>sform</tt> and <tt>qform</tt> unset<br>" +
												  "as having an increasing patient left coordinate with increasing stored pixel data<br>" +
												  "column number.<br>" +
												  "Checking this box will instruct <b>Jim</b> to so the same when reading NIFTI-1 images,<br>" +
												  "and will prevent <b>Jim</b> from writing NIFTI-1 images without orientation<br>" +
												  "information, when possible");

		this.saveFslOrientCheckBox.setToolTipText("<html>FSL cannot correctly display NIFTI-1 images with arbitrary orientations. <br>" +
												  "Checking this box will instruct <b>Jim</b> to save NIFTI-1 images with an FSL-compatible orientation, when possible.");

		this.saveSpmOrientCheckBox.setToolTipText("<html>SPM cannot correctly display NIFTI-1 images with arbitrary orientations. <br>" +
												  "Checking this box will instruct <b>Jim</b> to save NIFTI-1 images with an SPM-compatible orientation, when possible.");

		// Only this box has a fixed row of 0. The rest use RELATIVE, so the order of these calls
		// is the top-to-bottom order on screen.
		GridBagConstrainer.constrain(this,
				this.posixCheckBox,
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 5);

		GridBagConstrainer.constrain(this,
				this.negativeWidthCheckBox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 5);

		GridBagConstrainer.constrain(this,
				this.negativeHeightCheckBox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 5);

		GridBagConstrainer.constrain(this,
				this.flipNonFlippedCheckBox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 5);

		GridBagConstrainer.constrain(this,
				this.doNotFlipFlippedCheckBox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 5);

		GridBagConstrainer.constrain(this,
				this.createNonFlippedCheckBox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 5);

		GridBagConstrainer.constrain(this,
				this.fslCompatibleCheckBox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 5);

		GridBagConstrainer.constrain(this,
				this.saveFslOrientCheckBox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 5);

		GridBagConstrainer.constrain(this,
				this.saveSpmOrientCheckBox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 5);

		// Empty filler that takes all spare space (weights 1.0, fill BOTH), keeping the checkboxes
		// packed at the top-left when the panel grows.
		GridBagConstrainer.constrain(this,
				new JPanel(),
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.WEST,
				1.0, 1.0,
				0, 0, 0, 5);

		// ensure that only one of the save FSL-orient and save SPM-orient checkboxes is active at any given time
		final CheckBoxExclusionListener exclusionListener = new CheckBoxExclusionListener(saveFslOrientCheckBox, saveSpmOrientCheckBox);
		// ActionEvents come from clicks, not from setSelected, so the exclusion acts only on
		// clicks. Values set by loadPreferences or setDefaults are not adjusted by it.
		saveFslOrientCheckBox.addActionListener(exclusionListener);
		saveSpmOrientCheckBox.addActionListener(exclusionListener);

		// Runs last, once layout and listeners are in place, so the stored values are shown. It
		// also posts the "reverted" status at construction.
		this.loadPreferences();
	}

	/**
	 * Replaces every checkbox state with the stored preference, discarding unsaved changes on
	 * screen.
	 */
	void loadPreferences()
	{
		this.posixCheckBox.setSelected(FileUtils.getPreferredPosixCompliant());
		// The two negative-dimension boxes mean "do not warn", while the stored preference means
		// "warn". The value is inverted here and again in savePreferences, so change both
		// together.
		this.negativeWidthCheckBox.setSelected(!Analyze75Header.getPreferredWarnNegativePixelWidth());
		this.negativeHeightCheckBox.setSelected(!Analyze75Header.getPreferredWarnNegativePixelHeight());
		this.flipNonFlippedCheckBox.setSelected(Analyze75Header.getPreferredFlipNonFlipped());
		this.doNotFlipFlippedCheckBox.setSelected(Analyze75Header.getPreferredDoNotFlipFlipped());
		this.createNonFlippedCheckBox.setSelected(Analyze75Header.getPreferredCreateNonFlipped());
		this.fslCompatibleCheckBox.setSelected(NIFTIHeader.getPreferredFSLCompatibleNIFTI());
		this.saveFslOrientCheckBox.setSelected(NIFTIHeader.getPreferredSaveFSLOrient());
		this.saveSpmOrientCheckBox.setSelected(NIFTIHeader.getPreferredSaveSPMOrient());

		this.preferencesDialog.showStatus("Interoperability settings reverted");
	}

	/**
	 * Sets the built-in defaults on screen only; nothing is stored until savePreferences runs. FSL
	 * orientation starts on and SPM off, so the pair starts with at most one ticked.
	 */
	void setDefaults()
	{
		this.posixCheckBox.setSelected(false);
		this.negativeWidthCheckBox.setSelected(false);
		this.negativeHeightCheckBox.setSelected(false);
		this.flipNonFlippedCheckBox.setSelected(false);
		this.doNotFlipFlippedCheckBox.setSelected(false);
		this.createNonFlippedCheckBox.setSelected(false);
		this.fslCompatibleCheckBox.setSelected(false);
		this.saveFslOrientCheckBox.setSelected(true);
		this.saveSpmOrientCheckBox.setSelected(false);

		this.preferencesDialog.showStatus("Interoperability defaults set");
	}

	/**
	 * Writes every checkbox to the stored preferences, then confirms with a modal message that
	 * blocks until dismissed.
	 */
	void savePreferences()
	{
		FileUtils.savePreferredPosixCompliant(this.posixCheckBox.isSelected());
		// Inverted back, mirroring loadPreferences: a ticked box stores false for warning.
		Analyze75Header.savePreferredWarnNegativePixelWidth(!this.negativeWidthCheckBox.isSelected());
		Analyze75Header.savePreferredWarnNegativePixelHeight(!this.negativeHeightCheckBox.isSelected());
		Analyze75Header.savePreferredFlipNonFlipped(this.flipNonFlippedCheckBox.isSelected());
		Analyze75Header.savePreferredDoNotFlipFlipped(this.doNotFlipFlippedCheckBox.isSelected());
		Analyze75Header.savePreferredCreateNonFlipped(this.createNonFlippedCheckBox.isSelected());
		NIFTIHeader.savePreferredFSLCompatibleNIFTI(this.fslCompatibleCheckBox.isSelected());
		NIFTIHeader.savePreferredSaveFSLOrient(this.saveFslOrientCheckBox.isSelected());
		NIFTIHeader.savePreferredSaveSPMOrient(this.saveSpmOrientCheckBox.isSelected());

		JOptionPane.showMessageDialog(this,
				"Interoperability preferences saved",
				"Saved",
				JOptionPane.INFORMATION_MESSAGE);
	}

}
