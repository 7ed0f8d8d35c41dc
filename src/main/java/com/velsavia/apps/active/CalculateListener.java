package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for the calculate button being pushed.
 */
class CalculateListener
        implements ActionListener
   {
   final RoiPropagatorFrame frame;

   /**
    * Constructor for the action listener.
    *
    * @param frame the Parent RoiPropagatorFrame.
    */
   CalculateListener(final RoiPropagatorFrame frame)
      {
      this.frame = frame;

      } // constructor


   /**
    * Runs on the event dispatch thread. calculate() checks the ROIs here and hands the heavy work
    * to a background worker.
    */
   @Override
   public void actionPerformed(ActionEvent ae)
      {
      this.frame.calculate();

      } // actionPerformed()

   } // CalculateListener class
