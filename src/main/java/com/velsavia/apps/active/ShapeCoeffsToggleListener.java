package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for the shape coefficients toggle state changing to enable or disable the shape coefficients spinner.
 */
class ShapeCoeffsToggleListener
        implements ActionListener
   {
   final RoiPropagatorFrame frame;

   /**
    * Constructor for the action listener.
    *
    * @param frame the parent RoiPropagatorFrame.
    */
   ShapeCoeffsToggleListener(final RoiPropagatorFrame frame)
      {
      this.frame = frame;

      } // constructor


   /**
    * The label and spinner follow the checkbox. When it is unticked, getNShapeCoeffs returns null
    * and the count is calculated from the ROI.
    */
   @Override
   public void actionPerformed(ActionEvent ae)
      {
      this.frame.shapeCoeffsSpinner.setEnabled(this.frame.shapeCoeffsCheckBox.isSelected());
      this.frame.shapeCoeffsLabel.setEnabled(this.frame.shapeCoeffsCheckBox.isSelected());
      }

   } // ShapeCoeffsToggleListener class
