package com.velsavia.apps.cord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class that listens to the cord area calculation button and calls the
 * cord area calculation method.
 */
class CalculateButtonListener implements ActionListener
{
  final CordFinderFrame frame;

  CalculateButtonListener(CordFinderFrame frame)
  {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e)
  {
    // Each press runs the area and volume calculation with the current settings.
    this.frame.calculateCordArea();
  }

}
