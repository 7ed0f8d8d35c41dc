/*
 * Builds the movie stop button, a JButton whose icon comes from image bytes embedded in the class
 * and scaled by UIScaling. It also sets a tooltip and the action command Pause. The icon is built
 * once into a static ImageIcon when the class loads, and each constructor call scales it for that
 * button.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.UIScaling;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A button for stopping movie playback.
 */
final class StopButton extends JButton {

    /**
     * Creates a button for stopping movie playback.
     */
    public StopButton() {
        // STOP_ICON is declared below the constructor, but as a static field it is built at class
        // initialisation, before any instance exists, so it is ready here.
        this.setIcon(UIScaling.scaleImage(StopButton.STOP_ICON));
        this.setMargin(ComponentUtils.NULL_INSETS);
        this.setToolTipText("Stop the movie");
        // ActionEvents from this button carry the command string Pause, so any listener that
        // switches on command strings has to match that value.
        this.setActionCommand("Pause");
    }


    /**
     * One shared icon for all StopButton instances, built from raw image bytes instead of a
     * resource file.
     */
    private final static ImageIcon STOP_ICON = new ImageIcon(new byte[]{
            71, 73, 70, 56, 57, 97, 16, 0, 16, 0, -124, 21, 0, 0,
            0, -1, 39, 39, -28, 41, 41, -26, 42, 42, -25, 51,
            51, -16, 56, 56, -11, 67, 67, -46, 96, 96, -17, 103,
            103, -90, 109, 109, -95, 110, 110, -83, -104, -104, -104, -96,
            -96, -96, -95, -95, -95, -80, -80, -80, -74, -74,
            -11, -64, -64, -12, -42, -42, -42, -41, -41, -41,
            -34, -34, -34, -2, -2, -2, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, 33,
            -7, 4, 1, 10, 0, 31, 0, 44,
            0, 0, 0, 0, 16, 0, 16, 0, 0, 5,
            83, 96, 37, -114, 100, 105, -98, 104, 106, 30,
            69, 1, -119, 80, 123, -104, 5, 0, 40, 82,
            -11, -40, 2, 67, -111, 53, 0, 34, -94, -77,
            5, 22, -65, 81, 112, 88, 4, 28, -109, -94,
            37, 113, -25, 68, 2, 109, 76, -22, -13, 42,
            -100, 26, -83, 74, -84, -73, 10, -83, 72, -101,
            -37, -47, 97, 16, 72, 16, 33, -124, -128, 1,
            44, -94, 56, 26, -115, -119, 104, -126, 119, -108,
            85, -128, 40, 33, 0, 59});

} // StopButton
