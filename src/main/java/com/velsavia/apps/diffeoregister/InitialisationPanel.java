/*
 * Offers the registration cost function in a combo box whose items display through
 * CostFunction.toString. The choice is stored under its command-line name and matched back by that
 * name when the panel is built, and errors go to the given message shower.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel to choose the cost function of diffeomorphic registration.
 */
class InitialisationPanel extends JPanel implements PreferencesSettable
{
   private static final String COST_FUNCTION_KEY = "costFunction";

   private final MessageShower messageShower;
   private final JComboBox<CostFunction> costFunctionCombo = new JComboBox<CostFunction>(CostFunction.values());

   /**
    * Constructor.
    *
    * @param parent          the parent for messages.
    * @param preferenceStore the stored preferences.
    */
   InitialisationPanel(final MessageShower parent,
                       final Preferences preferenceStore)
   {
      this.messageShower = parent;
      final String name = preferenceStore.get(COST_FUNCTION_KEY, CostFunction.DEFAULT.getName());
      // The default is selected first, so a stored name that matches no cost function, or no
      // stored name at all, leaves the default chosen; a match in the loop then overrides it.
      this.costFunctionCombo.setSelectedItem(CostFunction.DEFAULT);
      for (final CostFunction c : CostFunction.values())
         if (c.getName().equals(name))
            this.costFunctionCombo.setSelectedItem(c);
      this.costFunctionCombo.setToolTipText("Choose the cost function");

      this.setBorder(new TitledBorder("Cost function"));
      this.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(this, new JLabel("Cost function:"), 0, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 5, 0, 5);
      GridBagConstrainer.constrain(this, this.costFunctionCombo, 1, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
   }

   CostFunction getCostFunction()
   {
      // Only CostFunction values are in the combo box, so the cast holds; savePreferences relies
      // on some item being selected.
      return (CostFunction) this.costFunctionCombo.getSelectedItem();
   }

   @Override
   public void setEnabled(final boolean enabled)
   {
      // JPanel.setEnabled does not reach child components, so the combo box is disabled
      // explicitly.
      super.setEnabled(enabled);
      this.costFunctionCombo.setEnabled(enabled);
   }

   @Override
   public void savePreferences(final Preferences prefs)
   {
      prefs.put(COST_FUNCTION_KEY, this.getCostFunction().getName());
   }

   @Override
   public void setDefaults()
   {
      this.costFunctionCombo.setSelectedItem(CostFunction.DEFAULT);
   }

   @Override
   public void showError(final String message)
   {
      this.messageShower.showError(message);
   }
} // class InitialisationPanel
