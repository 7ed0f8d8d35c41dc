package com.velsavia.apps.cord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class that listens to the cord finding button and calls the cord finding method.
 */
class FindButtonListener implements ActionListener
{
  final CordFinderFrame frame;

  FindButtonListener(CordFinderFrame frame)
  {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e)
  {
    // Each press runs cord finding with the frame's current settings.
    this.frame.findCord();
  }

}
