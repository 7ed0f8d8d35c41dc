package com.velsavia.apps.jim;

import com.velsavia.util.UIScaling;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

/**
 * A slider to control the speed of movie playback.
 */
final class SpeedControl extends JSlider {
    /**
     * Preferred dimensions.
     */
    private static final int
            PREFERRED_WIDTH = 200,
            PREFERRED_HEIGHT = 55;

    /**
     * The minimum slider value.
     */
    public static final int MIN_SPEED = 1;

    /**
     * The maximum slider value.
     */
    public static final int MAX_SPEED = 100;


    /**
     * Creates a (horizontal) control slider for setting the movie speed.
     */
    public SpeedControl() {
        // The initial value is 100 / 2 = 50, mid-range.
        super(MIN_SPEED, MAX_SPEED, MAX_SPEED / 2);
        this.setBorder(new TitledBorder("Speed"));
        this.setToolTipText("Set the movie frame rate");
        this.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Only the two end labels in the table below are painted, so no per-value labels appear.
        this.setMajorTickSpacing(1);
        this.setMinorTickSpacing(0);
        this.setPaintLabels(true);
        Hashtable table = new Hashtable();
        table.put(MIN_SPEED, new JLabel("Slow"));
        table.put(MAX_SPEED, new JLabel("Fast"));
        this.setLabelTable(table);
    }

    @Override
    public Dimension getPreferredSize() {
        // The fixed size is scaled for display resolution instead of following the label and
        // border sizes.
        return new Dimension(UIScaling.scaleInt(PREFERRED_WIDTH), UIScaling.scaleInt(PREFERRED_HEIGHT));
    }

    /**
     * Gets the speed as an integer.
     */
    int getSpeed() {
        return this.getValue();
    }

    /**
     * Sets the speed, rounding to the nearest integer and snapping to end members if necessary.
     *
     * @param n the speed.
     */
    void setSpeed(final float n) {
        // Rounding happens before clamping. 0.4 rounds to 0 and becomes 1, 49.5 gives 50, and
        // 100.6 gives 101, which becomes 100. NaN rounds to 0 and becomes 1.
        int intN = Math.round(n);
        if (intN < MIN_SPEED)
            intN = MIN_SPEED;

        if (intN > MAX_SPEED)
            intN = MAX_SPEED;

        this.setValue(intN);
    }

} // SpeedControl
