/*
 * Builds the complex converter window: two image selection panels, a combo box of component pairs
 * and a negate-phase check box, laid out by OrganiseUtils. Changing the combo box retitles the
 * panels and enables the check box only for magnitude and phase. doIt reads both chosen images,
 * hands them to a ToComplexWorker that runs in the background, and registers the worker with the
 * frame. Status lines are prefixed with the tool name.
 */
package com.velsavia.apps.organise;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The complex converter: makes one complex image from two images, its real and imaginary, or its magnitude
 * and phase, components.
 */
public class ComplexConverterFrame extends ImageOrganiserFrame
{
	/**
	 * The name of the tool.
	 */
	static final String TOOL_NAME = "Complex Converter";

	/**
	 * The images of the two components.
	 */
	final InputImageSelectionPanel[] componentPanels = {new InputImageSelectionPanel(this),
		new InputImageSelectionPanel(this)};

	/**
	 * Which components the two images are.
	 */
	final JComboBox<ClinicalTrialDb> complexTypeBox = new JComboBox<>(ClinicalTrialDb.values());

	/**
	 * Whether to negate the phase.
	 */
	final JCheckBox negatePhaseCheckBox = new JCheckBox("Negate the phase");

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer to show the result in, or null.
	 */
	public ComplexConverterFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, TOOL_NAME, null);
		JPanel components = new JPanel(new GridLayout(2, 1));
		for (InputImageSelectionPanel panel : this.componentPanels)
			components.add(panel);
		this.complexTypeBox.addActionListener(e -> this.setTitles());
		// Called once here so the panels have titles before the user first changes the combo box.
		this.setTitles();
		OrganiseUtils.layout(this, components, OrganiseUtils.fieldsPanel("Components:", this.complexTypeBox),
			this.negatePhaseCheckBox);
	}

	/**
	 * Names the two image panels after the chosen components.
	 */
	private void setTitles()
	{
		ClinicalTrialDb complexType = (ClinicalTrialDb) this.complexTypeBox.getSelectedItem();
		// Panel i is titled with the name ToComplexWorker gives component i, the same index order
		// doIt uses for the images array.
		for (int i = 0; i < 2; i++)
			this.componentPanels[i].setBorder(new TitledBorder(ToComplexWorker.componentName(complexType, i) + " image"));
		this.negatePhaseCheckBox.setEnabled(complexType == ClinicalTrialDb.MAGNITUDE_PHASE);
		this.repaint();
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		// A bad input throws InvalidArgumentException here, before any worker is made.
		ReadableImage[] images = {OrganiseUtils.readInput(this.componentPanels[0]),
			OrganiseUtils.readInput(this.componentPanels[1])};
		ClinicalTrialDb complexType = (ClinicalTrialDb) this.complexTypeBox.getSelectedItem();
		try
		{
			// The phase is negated only for magnitude and phase, even if the disabled check box is
			// still ticked from an earlier choice.
			ToComplexWorker worker = new ToComplexWorker(images, this, this.imageDisplayer, complexType,
				complexType == ClinicalTrialDb.MAGNITUDE_PHASE && this.negatePhaseCheckBox.isSelected(),
				this.saveToDiskButton.isSelected());
			// The worker is registered before execute, so the frame holds it for as long as it
			// runs.
			this.addActionWorker(worker);
			this.showStatus("making the complex image ...");
			worker.execute();
		}
		catch (CancelledException e)
		{
			this.showStatus("cancelled");
		}
	}

	@Override
	public void showStatus(final String message)
	{
		// A null message leaves just the tool name and a colon.
		this.statusText.setText(TOOL_NAME + ": " + (message == null ? "" : message));
	}
}
