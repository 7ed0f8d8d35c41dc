package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.RegisterFrame;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A panel to allow the user to select options for post-registration
 * bias correction.
 */
class BiasCorrectionPanel extends JPanel implements PreferencesSettable
{
   private static final String BIAS_CORRECT_KEY = "biasCorrect";
   private static final String BIAS_ORDER_KEY = "biasOrder";
   private static final boolean DEFAULT_BIAS_CORRECT = false;
   /**
    * This default polynomial order must lie within the spinner range of 0 to 12.
    */
   private static final int DEFAULT_BIAS_ORDER = 3;

   final JCheckBox biasCheckBox = new JCheckBox("Perform bias correction");
   final JLabel biasOrderLabel = new JLabel("Bias field order:");
   final JSpinner biasOrderSpinner;

   private final RegisterFrame parent;

   /**
    * Constructor.
    *
    * @param parent          the parent frame; will be used to post error messages.
    * @param preferenceStore the stored preferences.
    */
   public BiasCorrectionPanel(final RegisterFrame parent,
                              final Preferences preferenceStore)
   {
      this.parent = parent;
      // The order is stored only when correction was selected, so otherwise the last saved order
      // or the default is shown here.
      this.biasCheckBox.setSelected((preferenceStore.getBoolean(BIAS_CORRECT_KEY, DEFAULT_BIAS_CORRECT)));
      int biasOrder = preferenceStore.getInt(BIAS_ORDER_KEY, DEFAULT_BIAS_ORDER);
      // The model is built from int arguments, so its value is an Integer, which getBiasOrder
      // casts.
      this.biasOrderSpinner = new JSpinner(new SpinnerNumberModel(biasOrder, 0, 12, 1));
      this.biasCheckBox.setToolTipText("<html>Select to perform bias (R.F. non-uniformity) correction<br>" +
              "of the registered image.");

      this.biasOrderSpinner.setToolTipText("<html>Set the order of the bias field correction. A higher order allows<br>" +
              "more complex bias fields to be modelled.");
      this.setBorder(new TitledBorder("Bias correction"));
      this.setLayout(new GridBagLayout());

      //Arrange the panel components
      int y = 0;
      GridBagConstrainer.constrain(this,
                                   this.biasCheckBox,
                                   0, y, 1, 1,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 0, 0, 10);

      GridBagConstrainer.constrain(this,
                                   this.biasOrderLabel,
                                   1, y, 1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 0, 0, 2);

      GridBagConstrainer.constrain(this,
                                   this.biasOrderSpinner,
                                   2, y, 1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);

      // An empty filler panel in column 3 takes the remaining width, so the row's components stay
      // to the left.
      GridBagConstrainer.constrain(this,
                                   new JPanel(),
                                   3, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      y++;
      // The order label and spinner are shown only while correction is selected;
      // BiasToggleListener keeps this in step.
      this.biasOrderLabel.setVisible(this.biasCheckBox.isSelected());
      this.biasOrderSpinner.setVisible(this.biasCheckBox.isSelected());

      BiasToggleListener btl = new BiasToggleListener(this);
      this.biasCheckBox.addActionListener(btl);
   } // constructor

   /**
    * Gets the polynomial order for the bias correction.
    *
    * @return the polynomial order, or null if bias correction is not to be performed.
    */
   Integer getBiasOrder()
   {
      // A null result means no correction, not order zero, since 0 is a valid order.
      if (this.biasCheckBox.isSelected())
         return ((Integer)this.biasOrderSpinner.getValue());
      else
         return (null);
   } // getBiasOrder()

   /*
    * Enables or disables the panel.
    *
    * @param state the required enabling state.
    */
   public void setEnabled(final boolean state)
   {
      super.setEnabled(state);
      this.biasCheckBox.setEnabled(state);
      this.biasOrderLabel.setEnabled(state);
      this.biasOrderSpinner.setEnabled(state);
   } // setEnabled()

   /**
    * Saves the current setting displayed in the panel as the default preferences.
    *
    * @param preferenceStore the stored preferences.
    */
   public void savePreferences(final Preferences preferenceStore)
   {
      preferenceStore.putBoolean(BIAS_CORRECT_KEY, this.biasCheckBox.isSelected());
      // getBiasOrder returns null when the box is clear, and unboxing that would throw
      // NullPointerException, so this check is required.
      if (this.biasCheckBox.isSelected()) // the order is only saved when bias correction is selected
         preferenceStore.putInt(BIAS_ORDER_KEY, this.getBiasOrder());
   } // savePreferences()

   /**
    * Sets the default settings displayed in the panel.
    */
   public void setDefaults()
   {
      this.biasCheckBox.setSelected(DEFAULT_BIAS_CORRECT);
      // The Integer literal keeps the model value an Integer for the cast in getBiasOrder.
      this.biasOrderSpinner.setValue(DEFAULT_BIAS_ORDER);
   } // setDefaults()

   /**
    * Show an error, by calling the parent's {@link MessageShower#showError} method.
    *
    * @param message the error message.
    */
   public void showError(final String message)
   {
      this.parent.showError(message);
   } // showError()

} // class BiasCorrectionPanel
