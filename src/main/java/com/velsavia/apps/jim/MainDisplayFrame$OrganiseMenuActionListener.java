package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener that deals with the Organise menu.
 */
final class MainDisplayFrame$OrganiseMenuActionListener implements ActionListener {
  /**
   * Construct an ActionListener that deals with the Organise menu.
   *
   * @param frame the MainDisplayFrame that this ActionListener is for.
   */
  MainDisplayFrame$OrganiseMenuActionListener(final MainDisplayFrame frame) {
    super();
    this.frame = frame;
  }

  /**
   * Responds to events arising from the Organise menu.
   */
  @Override
  public void actionPerformed(final ActionEvent event) {
    // Commands are matched on the exact menu text. An unmatched command is silently ignored, so a
    // menu item that is renamed here or in the menu stops working without any error.
    final String command = event.getActionCommand();

    if (command.equals("Slice Extractor"))
      this.frame.showSliceExtractor();

    else if (command.equals("Image Concatenator"))
      this.frame.showImageConcatenator();

    else if (command.equals("Image Interleaver"))
      this.frame.showImageInterleaver();

    else if (command.equals("Image Dimensionality Changer"))
      this.frame.showDimensionalityChanger();

    else if (command.equals("De-Mosaic"))
      this.frame.showDeMosaic();

    else if (command.equals("To RGB"))
      this.frame.showRGBConverter();

    else if (command.equals("To Complex"))
      this.frame.showComplexConverter();

    else if (command.equals("Image Resampler"))
      this.frame.showResampler();

    else if (command.equals("Multi-Planar Reconstruction"))
      this.frame.showMPR();
  }

  final MainDisplayFrame frame;

}
