/*
 * Fills a combo box with the calculation classes found by a PluginLoader and reloads that list
 * each time the popup opens. On construction it restores the class name saved under the
 * "calculation" preference, and savePreferences writes the current choice back. getCalculation
 * turns the selected class into a new instance through its public no-argument constructor. Entries
 * compare by Class identity, which is what lets a refresh keep the user's choice.
 */
package com.velsavia.apps.active;

import com.velsavia.plugin.PluginLoader;
import com.velsavia.util.InvalidArgumentException;

import java.awt.BorderLayout;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Lists the ROI calculation plug-ins (refreshed each time the list is opened, so that a newly imported
 * plug-in appears) and creates the one chosen.
 */
class CalculationPanel extends JPanel
{
	/** The preference key of the calculation chosen. */
	private static final String CALCULATION_PREF = "calculation";

	/**
	 * Reads the plug-in list from the preferences node given to the constructor; refresh asks it
	 * again every time, so the list is never cached here.
	 */
	private final PluginLoader<SelectableROICalculation> loader;

	/** The calculations, by class. */
	final JComboBox<CalculationChoice> calculationBox = new JComboBox<CalculationChoice>();

	/**
	 * Creates the panel.
	 *
	 * @param frame    the window, for messages.
	 * @param nodePath the preferences node of the plug-ins.
	 */
	CalculationPanel(final JFrame frame, final String nodePath)
	{
		super(new BorderLayout(4, 4));
		this.loader = new PluginLoader<>(SelectableROICalculation.class, frame, nodePath);
		this.add(new JLabel("Calculation:"), BorderLayout.WEST);
		this.add(this.calculationBox, BorderLayout.CENTER);
		// Refreshing just before the popup shows lets a plug-in imported while the window is open
		// appear without reopening the window; refresh keeps the current choice.
		this.calculationBox.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(final PopupMenuEvent e)
			{
				CalculationPanel.this.refresh();
			}

			@Override
			public void popupMenuWillBecomeInvisible(final PopupMenuEvent e)
			{
			}

			@Override
			public void popupMenuCanceled(final PopupMenuEvent e)
			{
			}
		});
		// The box has to be filled before the saved choice is looked up, because the loop below
		// only searches the items already in the box.
		this.refresh();
		// Null when nothing was ever saved, and then no item matches; DefaultComboBoxModel has
		// already selected the first entry added, so that entry stays chosen.
		String chosen = Preferences.userRoot().node(nodePath).get(CALCULATION_PREF, null);
		// The loop does not stop at a match, so if two entries had the same class name the last
		// one would be selected.
		for (int i = 0; i < this.calculationBox.getItemCount(); i++)
			if (this.calculationBox.getItemAt(i).calculationClass.getName().equals(chosen))
				this.calculationBox.setSelectedIndex(i);
	}

	/**
	 * Chooses the first calculation.
	 */
	void setDefaults()
	{
		// Guarded because JComboBox rejects index 0 on an empty list; with no plug-ins, nothing is
		// selected.
		if (this.calculationBox.getItemCount() > 0)
			this.calculationBox.setSelectedIndex(0);
	}

	/**
	 * Remembers the calculation chosen.
	 *
	 * @param preferences the preferences node.
	 */
	void savePreferences(final Preferences preferences)
	{
		CalculationChoice choice = (CalculationChoice) this.calculationBox.getSelectedItem();
		// With nothing selected, the stored preference is left as it was rather than being
		// cleared.
		if (choice != null)
			preferences.put(CALCULATION_PREF, choice.calculationClass.getName());
	}

	/**
	 * Lists the calculation plug-ins anew, keeping the choice if it is still there.
	 */
	void refresh()
	{
		// Captured before the model is replaced, because setModel throws away the old model's
		// selection.
		Object selected = this.calculationBox.getSelectedItem();
		DefaultComboBoxModel<CalculationChoice> model = new DefaultComboBoxModel<CalculationChoice>();
		List<Class<SelectableROICalculation>> classes = this.loader.loadPlugins(true);
		for (Class<SelectableROICalculation> c : classes)
		{
			CalculationChoice choice = new CalculationChoice(c);
			model.addElement(choice);
			// The old choice is kept only if the loader returns the very same Class object;
			// otherwise the model's default, the first entry, remains selected.
			if (choice.equals(selected))
				model.setSelectedItem(choice);
		}
		// Swapping in a complete model at once avoids showing a half-filled list while the
		// plug-ins load.
		this.calculationBox.setModel(model);
	}

	/**
	 * Creates the chosen calculation.
	 *
	 * @return the calculation.
	 * @throws InvalidArgumentException if no calculation is chosen, or it can't be created.
	 */
	ROICalculation getCalculation() throws InvalidArgumentException
	{
		// Null only when the list is empty, that is, when no plug-in has been found.
		CalculationChoice choice = (CalculationChoice) this.calculationBox.getSelectedItem();
		if (choice == null)
			throw new InvalidArgumentException("no ROI calculation plug-in has been imported");
		try
		{
			// Each call builds a new instance. A missing public no-argument constructor, an
			// abstract class or a constructor that throws all end up in the
			// ReflectiveOperationException below.
			return choice.calculationClass.getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new InvalidArgumentException("could not create the calculation " + choice + ": " + e);
		}
	}

	/**
	 * An entry of the list: a calculation class, shown by its name.
	 */
	static final class CalculationChoice
	{
		/**
		 * Equality and hashing both rest on this class alone, so two entries for one class are
		 * interchangeable.
		 */
		final Class<SelectableROICalculation> calculationClass;

		CalculationChoice(final Class<SelectableROICalculation> calculationClass)
		{
			this.calculationClass = calculationClass;
		}

		@Override
		public boolean equals(final Object o)
		{
			return o instanceof CalculationChoice && ((CalculationChoice) o).calculationClass == this.calculationClass;
		}

		@Override
		public int hashCode()
		{
			return this.calculationClass.hashCode();
		}

		@Override
		public String toString()
		{
			// Only the simple name is shown, so plug-ins with the same simple name in different
			// packages look the same in the list.
			return this.calculationClass.getSimpleName();
		}
	}
}
