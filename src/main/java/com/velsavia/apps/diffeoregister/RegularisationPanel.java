/*
 * Lets the user set four regularisation penalty weights (bending energy, membrane energy, linear
 * elasticity and divergence), each through a spinner limited to 0.0 to 10.0 in steps of 0.01. The
 * constructor reads each weight from the preference store, defaulting to 0.5, and clamps it into
 * range before building its spinner. savePreferences writes the current spinner values back under
 * the same keys, so the next construction restores them. The getters read the spinner values as
 * Double, and showError passes messages to the MessageShower given at construction.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A panel to allow the user to set the values controlling the regularisation
 * of the registration problem.
 */
class RegularisationPanel extends JPanel implements PreferencesSettable
{

   /**
    * The constructor and savePreferences must use the same key for each weight, or a saved value
    * would be read back as the 0.5 default.
    */
   private static final String BENDING_ENERGY_KEY = "bendingEnergy";
   private static final String MEMBRANE_ENERGY_KEY = "membraneEnergy";
   private static final String LINEAR_ELASTICITY_KEY = "linearElasticity";
   private static final String DIVERGENCE_KEY = "divergence";

   /**
    * Receives every message from showError; it is the constructor's parent argument.
    */
   private final MessageShower messageShower;
   /**
    * Each penalty has a label and a spinner, and setEnabled switches all eight of these
    * components.
    */
   private final JLabel bendingLabel = new JLabel("Bending energy:");
   private final JSpinner bendingSpinner;
   private final JLabel membraneLabel = new JLabel("Membrane energy:");
   private final JSpinner membraneSpinner;
   private final JLabel elasticityLabel = new JLabel("Linear elasticity:");
   private final JSpinner elasticitySpinner;
   private final JLabel divergenceLabel = new JLabel("Divergence:");
   private final JSpinner divergenceSpinner;

   /**
    * Constructor.
    *
    * @param parent           the parent panel for messages.
    * @param preferenceStore  the stored preferences.
    */
   RegularisationPanel(final MessageShower parent,
                       final Preferences preferenceStore)
   {
      this.messageShower = parent;

      // A missing key gives 0.5, the same value that setDefaults puts back in the spinners.
      double bendingEnergy = preferenceStore.getDouble(BENDING_ENERGY_KEY, 0.5);
      double membraneEnergy = preferenceStore.getDouble(MEMBRANE_ENERGY_KEY, 0.5);
      double linearElasticity = preferenceStore.getDouble(LINEAR_ELASTICITY_KEY, 0.5);
      double divergence = preferenceStore.getDouble(DIVERGENCE_KEY, 0.5);
      // clamp preference to acceptable values
      if (bendingEnergy < 0.0)
         bendingEnergy = 0.0;
      if (bendingEnergy > 10.0)
         bendingEnergy = 10.0;

      // The value is clamped first because SpinnerNumberModel throws IllegalArgumentException when
      // its starting value lies outside its minimum and maximum; a stored 12.0 starts the spinner
      // at 10.0. Passing double arguments makes the model hold Double values, which the getters
      // rely on.
      this.bendingSpinner = new JSpinner(new SpinnerNumberModel(bendingEnergy, 0.0, 10.0, 0.01));

      // Same clamping as for bending energy; a stored -0.3 becomes 0.0.
      if (membraneEnergy < 0.0)
         membraneEnergy = 0.0;
      if (membraneEnergy > 10.0)
         membraneEnergy = 10.0;

      this.membraneSpinner = new JSpinner(new SpinnerNumberModel(membraneEnergy, 0.0, 10.0, 0.01));

      if (linearElasticity < 0.0)
         linearElasticity = 0.0;
      if (linearElasticity > 10.0)
         linearElasticity = 10.0;

      this.elasticitySpinner = new JSpinner(new SpinnerNumberModel(linearElasticity, 0.0, 10.0, 0.01));

      if (divergence < 0.0)
         divergence = 0.0;
      if (divergence > 10.0)
         divergence = 10.0;

      this.divergenceSpinner = new JSpinner(new SpinnerNumberModel(divergence, 0.0, 10.0, 0.01));

      this.setBorder(new TitledBorder("Regularisation"));
      this.setLayout(new GridBagLayout());
      this.bendingSpinner.setToolTipText("Set the bending energy penalty");
      this.membraneSpinner.setToolTipText("Set the membrane energy penalty");
      this.elasticitySpinner.setToolTipText("Set the linear elasticity penalty");
      this.divergenceSpinner.setToolTipText("Set the divergence penalty");
      this.bendingLabel.setToolTipText("Set the bending energy penalty");
      this.membraneLabel.setToolTipText("Set the membrane energy penalty");
      this.elasticityLabel.setToolTipText("Set the linear elasticity penalty");
      this.divergenceLabel.setToolTipText("Set the divergence penalty");

      // arrange them
      int y = 0;
      // The layout is a two-by-two grid: bending and membrane on row 0, elasticity and divergence
      // on row 1, each pair a label in an even column with its spinner in the next column.
      JPanel p = this;
      GridBagConstrainer.constrain(p,
                                   this.bendingLabel, 0, y, 1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 5, 0, 5);
       // The post-increment passes the current row and then advances y, but the next pair sets y
       // explicitly, so the increment does not decide any placement.
       GridBagConstrainer.constrain(p,
                                    this.bendingSpinner, 1, y++, 1, 1,
                                    GridBagConstraints.HORIZONTAL,
                                    GridBagConstraints.WEST,
                                    1.0, 0.0, 0, 0, 0, 0);
      // Back to row 0 so that the membrane pair sits beside the bending pair in columns 2 and 3.
      y = 0;
      GridBagConstrainer.constrain(p,
                                   this.membraneLabel, 2, y, 1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 5, 0, 5);
       GridBagConstrainer.constrain(p,
                                    this.membraneSpinner, 3, y++, 1, 1,
                                    GridBagConstraints.HORIZONTAL,
                                    GridBagConstraints.WEST,
                                    1.0, 0.0, 0, 0, 0, 0);
      // Row 1 starts the second line of the grid, under the bending pair.
      y = 1;
      GridBagConstrainer.constrain(p,
                                   this.elasticityLabel, 0, y, 1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 5, 0, 5);
       GridBagConstrainer.constrain(p,
                                    this.elasticitySpinner, 1, y++, 1, 1,
                                    GridBagConstraints.HORIZONTAL,
                                    GridBagConstraints.WEST,
                                    1.0, 0.0, 0, 0, 0, 0);
      y = 1;
      GridBagConstrainer.constrain(p,
                                   this.divergenceLabel, 2, y, 1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 5, 0, 5);
       GridBagConstrainer.constrain(p,
                                    this.divergenceSpinner, 3, y++, 1, 1,
                                    GridBagConstraints.HORIZONTAL,
                                    GridBagConstraints.WEST,
                                    1.0, 0.0, 0, 0, 0, 0);
   } // constructor

   /**
    * Gets the value of the bending energy regularisation penalty.
    *
    * @return the regularisation constant.
    */
   double getBendingEnergy()
   {
      // The cast works because the model holds Double values; setDefaults passes 0.5, which is
      // also boxed to Double.
      return ((Double)this.bendingSpinner.getValue());
   } // getBendingEnergy()


   /**
    * Gets the value of the membrane energy regularisation penalty.
    *
    * @return the regularisation constant.
    */
   double getMembraneEnergy()
   {
      return ((Double)this.membraneSpinner.getValue());
   } // getMembraneEnergy()

   /**
    * Gets the value of the linear elasticity regularisation penalty.
    *
    * @return the regularisation constant.
    */
   double getLinearElasticity()
   {
      return ((Double)this.elasticitySpinner.getValue());
   } // getLinearElasticity()

   /**
    * Gets the value of the divergence regularisation penalty.
    *
    * @return the regularisation constant.
    */
   double getDivergence()
   {
      return ((Double)this.divergenceSpinner.getValue());
   } // getDivergence()

   /**
    * Enables or disables the panel.
    *
    * @param state the required enabling state.
    */
   public void setEnabled(final boolean state)
   {
      // Disabling the panel itself does not disable its child components in Swing, so each spinner
      // and label is switched separately.
      super.setEnabled(state);
      this.bendingSpinner.setEnabled(state);
      this.membraneSpinner.setEnabled(state);
      this.elasticitySpinner.setEnabled(state);
      this.divergenceSpinner.setEnabled(state);
      this.bendingLabel.setEnabled(state);
      this.membraneLabel.setEnabled(state);
      this.elasticityLabel.setEnabled(state);
      this.divergenceLabel.setEnabled(state);
   } // setEnabled()

   /**
    * Saves the current settings displayed in the panel as the default preferences.
    */
   public void savePreferences(Preferences preferenceStore)
   {
      // The values come from the bounded spinners, so they lie within 0.0 to 10.0 and pass the
      // constructor's clamping unchanged on the next start.
      preferenceStore.putDouble(BENDING_ENERGY_KEY, this.getBendingEnergy());
      preferenceStore.putDouble(MEMBRANE_ENERGY_KEY, this.getMembraneEnergy());
      preferenceStore.putDouble(LINEAR_ELASTICITY_KEY, this.getLinearElasticity());
      preferenceStore.putDouble(DIVERGENCE_KEY, this.getDivergence());
   } // savePreferences()

   /**
    * Sets the default settings displayed in the panel.
    */
   public void setDefaults()
   {
      // 0.5 matches the fallback the constructor uses for a missing key; these calls change only
      // the displayed values, and nothing is stored until savePreferences runs.
      this.bendingSpinner.setValue(0.5);
      this.membraneSpinner.setValue(0.5);
      this.elasticitySpinner.setValue(0.5);
      this.divergenceSpinner.setValue(0.5);
   } // setDefaults()

   /**
    * Show an error, by calling the parent's {@link MessageShower#showError} method.
    *
    * @param message the error message.
    */
   public void showError(final String message)
   {
      this.messageShower.showError(message);
   } // showError()

} // class RegularisationPanel
