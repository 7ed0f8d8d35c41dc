package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for the change in state of the timeCoeffsCheckBox (which is whether the user wishes to manually set the
 * number of time coefficients).
 */
class TimeCoeffsToggleListener
        implements ActionListener
   {
   final RoiPropagatorFrame frame;

   /**
    * Constructor for the action listener.
    *
    * @param frame the Parent RoiPropagatorFrame.
    */
   TimeCoeffsToggleListener(final RoiPropagatorFrame frame)
      {
      this.frame = frame;

      } // constructor


   /**
    * The label and spinner follow the checkbox. When it is unticked, getNTimeCoeffs returns null,
    * meaning one coefficient per time point.
    */
   @Override
   public void actionPerformed(ActionEvent ae)
      {
      this.frame.timeCoeffsSpinner.setEnabled(this.frame.timeCoeffsCheckBox.isSelected());
      this.frame.timeCoeffsLabel.setEnabled(this.frame.timeCoeffsCheckBox.isSelected());
      } // actionPerformed()

   } // TimeCoeffsToggleListener class
