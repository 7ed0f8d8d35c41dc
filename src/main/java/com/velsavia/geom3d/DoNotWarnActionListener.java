package com.velsavia.geom3d;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Action Listener to notify the Canvas3D if the user does not want to be warned about handedness.
 */
class DoNotWarnActionListener implements ActionListener {

        final JCheckBox doNotShowAgainCheckBox;
        final ImageDisplayCanvas3D canvas;

        DoNotWarnActionListener(final ImageDisplayCanvas3D canvas,
                                final JCheckBox doNotShowAgainCheckBox) {
            super();
            this.canvas = canvas;
            this.doNotShowAgainCheckBox = doNotShowAgainCheckBox;
        } // constructor

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The box state is copied on every click, so unticking it again turns the handedness
            // warning back on.
            this.canvas.doNotWarnAboutHandedness = doNotShowAgainCheckBox.isSelected();
        } // actionPerformed()

    } // class DoNotWarnActionListener
