package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener that deals with the Extras menu.
 */
final class MainDisplayFrame$MenuExtrasActionListener implements ActionListener {
  public MainDisplayFrame$MenuExtrasActionListener(final MainDisplayFrame frame) {
    super();
    // The frame field is not final, unlike in the other listeners.
    this.frame = frame;
  }
  /**
   * Responds to events arising from the Extras menu.
   *
   * @param event the event.
   */
  @Override
  public void actionPerformed(final ActionEvent event) {
    String command = event.getActionCommand();
    // Commands are matched on the exact menu text. Any other command throws InternalError, so
    // every new Extras item needs a branch here.
    if (command.equals("Screen shot ..."))
      frame.showScreenShot();
    else if (command.equals("Reference Image"))
      frame.showReferenceImage();
    else if (command.equals("Goto Slice ..."))
      frame.showGotoSlice();
    else
      throw new InternalError("command " + command + " not implemented");
  }

  MainDisplayFrame frame;
}
