package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SpinnerNumberModel;

/**
 * Listens for the change in state of the periodic checkbox.
 * <p>
 * Adjusts the maximum of the number of time coefficients depending on whether the time series is periodic
 * or not.
 */
class PeriodicToggleListener
        implements ActionListener
   {
   final RoiPropagatorFrame frame;

   /**
    * Constructor for the action listener.
    *
    * @param frame the Parent RoiPropagatorFrame.
    */
   PeriodicToggleListener(final RoiPropagatorFrame frame)
      {
      this.frame = frame;

      } // constructor


   @Override
   public void actionPerformed(ActionEvent ae)
      {
      SpinnerNumberModel timeCoeffsSpinnerModel = (SpinnerNumberModel)this.frame.timeCoeffsSpinner.getModel();
      if (this.frame.periodicCheckBox.isSelected())
         {
         // Raising the maximum needs no clamp, because the current value is still within range.
         timeCoeffsSpinnerModel.setMaximum(64);
         }
      else
         {
         // The value is clamped before the maximum is lowered so the model never holds a value
         // above its limit. For example, 20 becomes 12 when periodic is unticked.
         if ((Integer)timeCoeffsSpinnerModel.getValue() > 12)
            timeCoeffsSpinnerModel.setValue(12);
         timeCoeffsSpinnerModel.setMaximum(12);
         }
      }

   } // PeriodicToggleListener class
