package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for the propagate button being pushed.
 */
class PropagateListener
        implements ActionListener
   {
   final RoiPropagatorFrame frame;

   /**
    * Constructor for the action listener.
    *
    * @param frame the Parent RoiPropagatorFrame.
    */
   PropagateListener(final RoiPropagatorFrame frame)
      {
      this.frame = frame;

      } // constructor


   /**
    * Runs on the event dispatch thread. propagate() validates the input here and hands the heavy
    * work to a background worker.
    */
   @Override
   public void actionPerformed(ActionEvent ae)
      {
      this.frame.propagate();

      } // actionPerformed()

   } // PropagateListener class
