package com.velsavia.apps.cord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Update the full FoV checkbox enabled state when the Unfold
 * Cord Image checkbox is clicked.
 */
class UnfoldCheckListener implements ActionListener
{
  final CordFinderFrame frame;

  UnfoldCheckListener(CordFinderFrame frame)
  {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e)
  {
    // Keeps the full FoV box enabled only while unfolding is selected.
    this.frame.updateFullFoVEnabled();
  }

}
