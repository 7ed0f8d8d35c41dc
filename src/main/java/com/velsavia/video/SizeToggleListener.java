package com.velsavia.video;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

 /**
  * A listener to toggle between fixed size radio buttons and a custom size
  * field.
  */
 @SuppressWarnings("serial")
 class SizeToggleListener implements ActionListener
 {
     /**
      * The video recorder dialog.
      */
     final VideoRecorderDialog frame;

     /**
      * The display size panel.
      */
     final VideoSizePanel panel;

     /**
      * Constructor.
      * @param panel  the image size panel.
      * @param frame  the VideoRecorderDialog.
      */
     SizeToggleListener(final VideoSizePanel panel,
                        final VideoRecorderDialog frame)
     {
         this.panel = panel;
         this.frame = frame;
     }

     /**
      * Every size radio button triggers this, and the size fields follow the custom button's
      * state.
      */
     @Override
     public void actionPerformed(final ActionEvent e)
     {
         // show size fields or hide, as appropriate
         this.panel.widthSpinner.setVisible(this.panel.customButton.isSelected());
         this.panel.heightSpinner.setVisible(this.panel.customButton.isSelected());
         this.panel.widthLabel.setVisible(this.panel.customButton.isSelected());
         this.panel.heightLabel.setVisible(this.panel.customButton.isSelected());
         // The dialog is packed again so it grows or shrinks to fit the shown or hidden fields.
         this.frame.pack();      // resize
     }
 }
