/*
 * Shows two radio buttons, one per disease type, preselected from the "diseaseType" preference and
 * written back to it by savePreferences as the type's description. The constructor parses the
 * stored text with DiseaseType.fromString and falls back to DiseaseType.DEFAULT when the text is
 * unrecognised. Error messages are passed on to the organiser frame.
 */
package com.velsavia.disease;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DiseaseTypePanel extends JPanel
	implements PreferencesSettable
{
	private final ImageOrganiserFrame organiser;
	private final JRadioButton msButton = new JRadioButton(DiseaseType.MULTIPLE_SCLEROSIS.toString());
	private final JRadioButton vaDButton = new JRadioButton(DiseaseType.VASCULAR_DISEASE.toString());
	
	public DiseaseTypePanel(final ImageOrganiserFrame organiser,
			final Preferences prefs)
	{
		this.organiser = organiser;
		
		// The button group keeps the choice exclusive, so selecting one button clears the other.
		final ButtonGroup bg = new ButtonGroup();
		
		bg.add(this.msButton);
		bg.add(this.vaDButton);
		this.msButton.setToolTipText("Select the disease as " + DiseaseType.MULTIPLE_SCLEROSIS.toString());
		this.vaDButton.setToolTipText("Select the disease as " + DiseaseType.VASCULAR_DISEASE.toString());

		DiseaseType diseaseType = DiseaseType.DEFAULT;
		try
		{
			// When the key is absent, the fallback is the default's description, "Multiple
			// sclerosis". fromString accepts that and yields MULTIPLE_SCLEROSIS.
			diseaseType = DiseaseType.fromString(prefs.get("diseaseType",
				DiseaseType.DEFAULT.toString()));
		}
		catch (final InvalidArgumentException e)
		{
			// ignore. better to set the default

		}
		if (diseaseType == null)
			diseaseType = DiseaseType.DEFAULT;
		
		switch (diseaseType)
		{
			case MULTIPLE_SCLEROSIS:
				this.msButton.setSelected(true);
				break;
			case VASCULAR_DISEASE:
				this.vaDButton.setSelected(true);
				break;
			default:
				this.msButton.setSelected(true);
		}
		
		// layout the panel
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
			this.msButton,
			0, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 10);
		GridBagConstrainer.constrain(this,
			this.vaDButton,
			1, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 10);
		// This empty panel has a horizontal weight of 1.0, so it takes up the spare width and
		// keeps the buttons packed to the left.
		GridBagConstrainer.constrain(this,
			new JPanel(),
			1, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
	} // constructor()

	/**
	 * Returns null only if no button is selected; the constructor and setDefaults each select one.
	 */
	public DiseaseType getSelectedType()
	{
		if (this.msButton.isSelected())
			return DiseaseType.MULTIPLE_SCLEROSIS;
		else if (this.vaDButton.isSelected())
			return DiseaseType.VASCULAR_DISEASE;
		else
			return null;
	}

	@Override
	public void savePreferences(final Preferences prefs)
	{
		// Relies on a button being selected. The stored description is the form the constructor
		// parses back.
		prefs.put("diseaseType", this.getSelectedType().toString());
	}
	
	/**
	 * Set the components to their default values.
	 */
	@Override
	public void setDefaults()
	{
		switch (DiseaseType.DEFAULT)
		{
			case MULTIPLE_SCLEROSIS:
				this.msButton.setSelected(true);
				break;
			case VASCULAR_DISEASE:
				this.vaDButton.setSelected(true);
				break;
			default:
				this.msButton.setSelected(true);
		}
	}

	@Override
	public void showError(String message)
	{
		this.organiser.showError(message);
	}

	/**
	 * Disabling a JPanel does not disable its child components in Swing, so each button is
	 * switched explicitly.
	 */
	@Override
	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);
		this.msButton.setEnabled(enable);
		this.vaDButton.setEnabled(enable);
	}
	
} // class DiseaseTypePanel
