/*
 * Holds one GLM regressor as a name, a list of phases and a flag for whether its T-statistic is
 * wanted. It writes itself as an XML element of a GLM specification and adds its phases' designs
 * into one regressor over the scans. The nested Panel edits one correlate: it keeps a list of
 * phase panels and lays them out in order, replaces them all when the design kind changes, and
 * builds a new Correlate from them on request, which is where the name and phase checks run.
 */
package com.velsavia.dynamic;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named correlate of a GLM: the expected signal change, as the sum of its phases.
 */
public class Correlate
{
	/**
	 * The kinds of correlate design.
	 */
	enum Design
	{
		BLOCK_REPEATING("Repeating blocks"),
		BLOCK_IRREGULAR("Irregular blocks"),
		FUNCTION("Functions of time");

		/**
		 * The text shown in the design combo box, which displays each item's toString.
		 */
		private final String description;

		Design(final String description)
		{
			this.description = description;
		}

		@Override
		public String toString()
		{
			return this.description;
		}
	}

	final String name;
	final Phase[] phases;
	/**
	 * When true, the GLM adds a T-statistic output for this correlate after all the coefficients.
	 */
	final boolean wantTStats;

	/**
	 * @param name       the name of the correlate.
	 * @param phases     the phases.
	 * @param wantTStats true if a T-statistic image of the correlate is wanted.
	 * @throws InvalidArgumentException if the name is empty or there are no phases.
	 */
	public Correlate(final String name, final Phase[] phases, final boolean wantTStats)
			throws InvalidArgumentException
	{
		// A name made only of blanks is rejected like an empty one; the name kept here is not
		// trimmed, although Panel passes a trimmed one.
		if (name == null || name.trim().isEmpty())
			throw new InvalidArgumentException("a correlate has no name");
		if (phases.length == 0)
			throw new InvalidArgumentException("correlate " + name + " has no phases");
		this.name = name;
		// The array is cloned so that later changes to the caller's array do not alter the phases;
		// the Phase objects themselves are shared.
		this.phases = phases.clone();
		this.wantTStats = wantTStats;
	}

	/**
	 * @param doc the document.
	 * @return a Correlate element of a {@link GLMSpec}.
	 */
	Element getElement(final Document doc)
	{
		// Child order is the name, then an empty T-stats marker element only when it is wanted,
		// then the phases in order.
		final Element element = doc.createElement(GLMSpec.CORRELATE_ELEMENT_NAME);
		final Element nameElement = doc.createElement(GLMSpec.NAME_NAME);
		nameElement.setTextContent(this.name);
		element.appendChild(nameElement);
		if (this.wantTStats)
			element.appendChild(doc.createElement(GLMSpec.T_STATS_NAME));
		for (Phase phase : this.phases)
			element.appendChild(phase.getElement(doc));
		return element;
	}

	/**
	 * Gets the regressor of this correlate: the sum of its phases' designs.
	 *
	 * @param nScans            the number of scans.
	 * @param timeBetweenImages the time between scans, in seconds.
	 * @param tUnits            the units of the phases.
	 * @param hrf               the haemodynamic response to convolve with, or null.
	 * @return the regressor.
	 * @throws InvalidArgumentException if a phase does not fit the series.
	 */
	float[] getDesign(final int nScans, final float timeBetweenImages, final GLMCorrelates.TUnits tUnits,
					  final float[] hrf) throws InvalidArgumentException
	{
		// Starts at zero and adds each phase's regressor point by point, so overlapping phases add
		// up; e.g. two phases that are both 1 at scan 4 give 2 there.
		final float[] design = new float[nScans];
		for (Phase phase : this.phases)
		{
			final float[] d = phase.getDesign(nScans, timeBetweenImages, tUnits, hrf);
			for (int t = 0; t < nScans; t++)
				design[t] += d[t];
		}
		return design;
	}

	/**
	 * A panel in which one correlate is set: its name, its design, its phases and whether its T-statistics are
	 * wanted.
	 */
	static class Panel extends JPanel
	{
		private final JTextField nameField = new JTextField(12);
		private final JComboBox<Design> designBox = new JComboBox<>(Design.values());
		private final JCheckBox tStatsBox = new JCheckBox("T-stats");
		private final JButton addPhaseButton = new JButton("Add Phase");
		private final JPanel phasesPanel = new JPanel(new GridBagLayout());
		/**
		 * The phase editors, in the order their phases appear in the correlate.
		 */
		private final List<PhasePanel> phasePanels = new ArrayList<>();
		private final GLMCorrelates.TUnits tUnits;
		private final String preferencesNodeName;

		/**
		 * @param correlate           the correlate to show, or null for a new repeating-block correlate.
		 * @param name                the name of a new correlate.
		 * @param tUnits              the time units of the phases.
		 * @param preferencesNodeName the preferences node of the dynamic analysis.
		 */
		Panel(final Correlate correlate, final String name, final GLMCorrelates.TUnits tUnits,
			  final String preferencesNodeName)
		{
			super(new GridBagLayout());
			this.tUnits = tUnits;
			this.preferencesNodeName = preferencesNodeName;
			this.setBorder(new TitledBorder("Correlate"));
			this.addPhaseButton.setMargin(ComponentUtils.NULL_INSETS);
			this.addPhaseButton.setToolTipText("Add a phase to the correlate");
			this.tStatsBox.setToolTipText("Select if you want a T-statistic image for this correlate");
			final JPanel top = new JPanel(new GridBagLayout());
			GridBagConstrainer.constrain(top, new JLabel("Name "), 0, 0, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(top, this.nameField, 1, 0, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 5);
			GridBagConstrainer.constrain(top, this.designBox, 2, 0, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);
			GridBagConstrainer.constrain(top, this.tStatsBox, 3, 0, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);
			GridBagConstrainer.constrain(top, this.addPhaseButton, 4, 0, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, top, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, this.phasesPanel, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

			if (correlate == null)
			{
				this.nameField.setText(name);
				this.setDesign(Design.BLOCK_REPEATING);
			}
			else
			{
				this.nameField.setText(correlate.name);
				this.tStatsBox.setSelected(correlate.wantTStats);
				// The design box is set before its listener is added below, so this does not fire
				// setDesign and wipe out the phases loaded next.
				this.designBox.setSelectedItem(designOf(correlate.phases[0]));
				// Each phase panel is given its position in the list at creation as its index.
				for (Phase phase : correlate.phases)
					this.phasePanels.add(PhasePanel.newInstance(this, tUnits, this.phasePanels.size(), phase,
						preferencesNodeName));
				this.layoutPhases();
			}
			// Changing the design drops every phase and starts again with one phase of the new
			// kind.
			this.designBox.addActionListener(e -> this.setDesign((Design)this.designBox.getSelectedItem()));
			this.addPhaseButton.addActionListener(e -> {
				this.phasePanels.add(PhasePanel.newInstance(this, this.tUnits, this.phasePanels.size(),
					(Design)this.designBox.getSelectedItem(), this.preferencesNodeName));
				this.layoutPhases();
			});
		}

		private static Design designOf(final Phase phase)
		{
			// Repeating blocks are tested before plain blocks, so a phase that is an instance of
			// both is shown as repeating; anything else counts as a function phase.
			if (phase instanceof Phase.RepeatingBlockPhase)
				return Design.BLOCK_REPEATING;
			return phase instanceof Phase.BlockPhase ? Design.BLOCK_IRREGULAR : Design.FUNCTION;
		}

		private void setDesign(final Design design)
		{
			this.phasePanels.clear();
			this.phasePanels.add(PhasePanel.newInstance(this, this.tUnits, 0, design, this.preferencesNodeName));
			this.layoutPhases();
		}

		private void layoutPhases()
		{
			// A repeating-block correlate keeps a single phase, so adding is disabled for it.
			this.addPhaseButton.setEnabled(this.designBox.getSelectedItem() != Design.BLOCK_REPEATING);
			// Rebuilds the grid from the list; the RELATIVE rows stack the panels top to bottom in
			// list order.
			this.phasesPanel.removeAll();
			for (PhasePanel p : this.phasePanels)
				GridBagConstrainer.constrain(this.phasesPanel, p, 0, GridBagConstraints.RELATIVE, 1, 1,
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
			// Needed because the children change after the panel may already be on screen.
			this.revalidate();
			this.repaint();
		}

		/**
		 * Removes a phase from the correlate; the last phase stays.
		 *
		 * @param phasePanel the panel of the phase.
		 */
		void deletePhase(final PhasePanel phasePanel)
		{
			// Keeps at least one phase, since the Correlate constructor rejects an empty phase
			// list.
			if (this.phasePanels.size() > 1)
			{
				this.phasePanels.remove(phasePanel);
				this.layoutPhases();
			}
		}

		/**
		 * @return the correlate set in the panel.
		 * @throws InvalidArgumentException if the correlate is not completely and correctly set.
		 */
		Correlate getCorrelate() throws InvalidArgumentException
		{
			final Phase[] phases = new Phase[this.phasePanels.size()];
			for (int i = 0; i < phases.length; i++)
				phases[i] = this.phasePanels.get(i).getPhase();
			// Each getPhase may throw for an incomplete phase; the constructor then checks the
			// trimmed name.
			return new Correlate(this.nameField.getText().trim(), phases, this.tStatsBox.isSelected());
		}
	}
}
