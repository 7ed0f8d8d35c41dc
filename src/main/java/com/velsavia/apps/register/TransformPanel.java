/*
 * A panel that chooses how moving images are placed before registration: by applying a transform
 * read from a file, optionally inverted, or by using positions in the image headers. Checkbox
 * clicks go to ApplyTransformListener and UseHeaderListener, which show or hide the file selector
 * and invert box, enable or disable the owner's other controls, and untick the other checkbox when
 * one is ticked. RegisterPanel2 reads the choices through the query methods and
 * readTransformParser. The checkbox and selector fields are package-visible because the listeners
 * read and change them directly.
 */
package com.velsavia.apps.register;

import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

class TransformPanel extends JPanel implements PreferencesSettable
{

	final JCheckBox applyTransformCheckBox = new JCheckBox("Apply a pre-calculated transform");
	final FileSelectionPanel transformFileSelector;
	final JCheckBox invertTransformCheckBox = new JCheckBox("Invert the pre-calculated transform");
	final JCheckBox useHeaderCheckBox = new JCheckBox("Register using information in the image header");

	private final RegisterFrame owner;

	public TransformPanel(RegisterFrame owner, final Preferences prefs)
	{
		this.owner = owner;

		// The selector offers files with the "rtp" extension.
		this.transformFileSelector = new FileSelectionPanel(owner,
			new String[]{"rtp"},
			(ImageIcon)null,
			"affine transform parameters",
			"contains the transform parameters",
			true);

		this.setLayout(new GridBagLayout());

		this.applyTransformCheckBox.setToolTipText("Select to apply a pre-calculated transform");
		this.invertTransformCheckBox.setToolTipText("<html>Select if the pre-calculated transform is to be<br>" +
			"inverted before application");
		this.useHeaderCheckBox.setToolTipText("<html>Select to use positional information in the image headers<br>" +
			"to align the image(s) to the fixed images");

		GridBagConstrainer.constrain(this,
			this.applyTransformCheckBox,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 10);
		GridBagConstrainer.constrain(this,
			this.transformFileSelector,
			0, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.invertTransformCheckBox,
			0, 2,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
			this.useHeaderCheckBox,
			0, 3,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		// The selector is hidden at first because the apply checkbox starts unticked;
		// ApplyTransformListener shows it when that box is ticked.
		this.transformFileSelector.setVisible(false);

		this.applyTransformCheckBox.addActionListener(new ApplyTransformListener(this, owner));

		// update the owner's controls when the "Use header" checkbox changes:
		this.useHeaderCheckBox.addActionListener(new UseHeaderListener(this, owner));
	}

	boolean isApplyTransformSelected()
	{
		return this.applyTransformCheckBox.isSelected();
	}

	boolean isInvertSelected()
	{
		return this.invertTransformCheckBox.isSelected();
	}

	boolean isUseHeaderSelected()
	{
		return this.useHeaderCheckBox.isSelected();
	}

	/**
	 * Returns null when the apply box is unticked or the selector returns no file, and
	 * RegisterPanel2 then collects the mask, ROI and edge-matching inputs instead. Each file or
	 * parse failure becomes an InvalidArgumentException whose message is shown to the user.
	 */
	AffineTransform3DParser readTransformParser()
		throws InvalidArgumentException
	{
		if (this.applyTransformCheckBox.isSelected())
		{
			try
			{
				File transFile = this.transformFileSelector.getFile();
				if (transFile != null)
				{
					FileInputStream is = new FileInputStream(transFile);
					return new AffineTransform3DParser(is);
				}
			}
			catch (UnsetFileException ex)
			{
				throw new InvalidArgumentException("please set the transform file to apply");
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own message.
				throw new InvalidArgumentException("transform file not found");
			}
			catch (IOException ex)
			{
				throw new InvalidArgumentException("could not read transform file: " + ex.getMessage());
			}
			catch (ParseException ex)
			{
				throw new InvalidArgumentException("could not read transform: " + ex.getMessage());
			}
		}
		return null;
	}


	/**
	 * RegisterPanel2 calls this with false when only the initial transform is wanted.
	 */
	@Override
	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);
		this.applyTransformCheckBox.setEnabled(enable);
		this.transformFileSelector.setEnabled(enable);
		this.invertTransformCheckBox.setEnabled(enable);
		this.useHeaderCheckBox.setEnabled(enable);
	}

	/**
	 * Writes nothing, so these checkbox states are not kept between runs.
	 */
	@Override
	public void savePreferences(Preferences prefs)
	{
	}

	@Override
	public void setDefaults()
	{
		// A ticked box is cleared by a click, so that its listener hides the file selector and
		// enables the other controls again.
		if (this.applyTransformCheckBox.isSelected())
			this.applyTransformCheckBox.doClick();
		// No listener is attached to the invert box, so setting it directly is enough.
		this.invertTransformCheckBox.setSelected(false);
		// Clicking runs UseHeaderListener, which re-enables the owner's controls as the box is
		// cleared.
		if (this.useHeaderCheckBox.isSelected())
			this.useHeaderCheckBox.doClick();
	}

	/**
	 * Shows an error message.
	 *
	 * @param message The error message.
	 */
	@Override
	public void showError(final String message)
	{
		// Errors are shown by the owning frame.
		this.owner.showError(message);
	}

}
