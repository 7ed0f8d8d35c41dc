/*
 * Shows a one-row panel with two spinners for choosing the first and last slice that pasted ROIs
 * will cover. The spinners show 1-based slice numbers, and callers get 0-based indices. The
 * constructor reads the last used numbers from the user Preferences node /com/velsavia/apps/jim
 * and clamps them to 1..image.getTotalNSlices(), keeping first no greater than last. It then lays
 * both spinners out with labels and spacer panels. A change listener on each spinner pushes the
 * other one along so first stays at or below last. Both getters write the value they read back to
 * Preferences, so every call, including those made by the listeners, saves the current choice for
 * the next panel.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel class for controlling the first and last slices into which the paste ROI(s) will be done.
 */
class SliceRangePanel
        extends JPanel {
    /**
     * Preference key for the 1-based first slice number; it is read in the constructor and
     * rewritten on every getFirstSliceIndex call.
     */
    private static final String FIRST_SLICE_KEY = "firstSlice";
    private static final String LAST_SLICE_KEY = "lastSlice";
    /**
     * Slice numbers start at 1, so a slice index is always its number minus 1.
     */
    private static final int MIN_SLICE = 1;

    /**
     * Each spinner holds an Integer slice number in 1..total slices, not an index.
     */
    final JSpinner firstSpinner, lastSpinner;

    public SliceRangePanel(final ViewableImage image) {

        this.setLayout(new GridBagLayout());

        // This node path must match the one used in both getters, or saved values would not be
        // read back here.
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");

        // get default min and max slice values from preferences
        int minSlice = prefs.getInt(FIRST_SLICE_KEY, MIN_SLICE);
        // With nothing stored, the range defaults to the whole stack: first is 1 and last equals
        // the slice count.
        int maxSlice = prefs.getInt(LAST_SLICE_KEY, image.getTotalNSlices());

        // sanity checking
        if (minSlice < MIN_SLICE)
            minSlice = MIN_SLICE;
        if (maxSlice < MIN_SLICE)
            maxSlice = MIN_SLICE;
        // Stored values may come from an image with more slices; for example, a saved last of 20
        // with a 12-slice image becomes 12.
        if (minSlice > image.getTotalNSlices())
            minSlice = image.getTotalNSlices();
        if (maxSlice > image.getTotalNSlices())
            maxSlice = image.getTotalNSlices();
        // Clamping each end separately can still leave first above last, for example stored values
        // 5 and 3 with 10 slices; first is then lowered to 3 so the spinners start ordered.
        if (minSlice > maxSlice) {
            minSlice = maxSlice;
        }

        // The clamps above keep each initial value between the model's min and max; a step of 1
        // keeps slice numbers whole.
        this.firstSpinner = new JSpinner(new SpinnerNumberModel(minSlice,
                                                                MIN_SLICE, image.getTotalNSlices(), 1));
        this.lastSpinner = new JSpinner(new SpinnerNumberModel(maxSlice,
                                                               MIN_SLICE, image.getTotalNSlices(), 1));

        // set tool tip text
        this.firstSpinner.setToolTipText("Set the first slice into which the ROI(s) will be pasted");
        this.lastSpinner.setToolTipText("Set the last slice into which the ROI(s) will be pasted");

        // ROI first slice panel
        int currY = 0;
        // All six cells share row currY; this label is pinned to column 0, and each later cell
        // uses RELATIVE to sit right of the one before.
        GridBagConstrainer.constrain(this,
                                     new JLabel("First slice:"),
                                     0,
                                     currY,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     5);
        // Spinners and spacer panels fill horizontally with a 1.0 weight, while labels use NONE
        // and 0.0, so any extra width goes to spinners and spacers rather than labels.
        GridBagConstrainer.constrain(this,
                                     this.firstSpinner,
                                     GridBagConstraints.RELATIVE,
                                     currY,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     0);

        // An empty JPanel acts as a spacer between the first and last label-spinner pairs.
        GridBagConstrainer.constrain(this,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE,
                                     currY,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0,
                                     20,
                                     0,
                                     0);

        GridBagConstrainer.constrain(this,
                                     new JLabel("Last slice:"),
                                     GridBagConstraints.RELATIVE,
                                     currY,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     5);
        GridBagConstrainer.constrain(this,
                                     this.lastSpinner,
                                     GridBagConstraints.RELATIVE,
                                     currY,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0,
                                     0,
                                     0,
                                     0);
        // A trailing spacer at the end of the row.
        GridBagConstrainer.constrain(this,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE,
                                     currY,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0,
                                     10,
                                     0,
                                     0);

        // make sure first <= last
        this.firstSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                // The getters return indices, so getFirstSliceIndex() + 1 is the first slice
                // number: moving first to 7 while last is 4 sets last to 7. That sets off the last
                // spinner's listener, whose check (6 < 6) fails, so the two do not bounce.
                if (getFirstSliceIndex() > getLastSliceIndex())
                    lastSpinner.setValue(getFirstSliceIndex() + 1);
            }
        });

        // make sure last >= first
        this.lastSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                // Mirror case: lowering last to 2 while first is 5 sets first to 2; the first
                // spinner's listener then checks 1 > 1, which is false, and stops.
                if (getLastSliceIndex() < getFirstSliceIndex())
                    firstSpinner.setValue(getLastSliceIndex() + 1);
            }
        });

    } // end of constructor

    /**
     * gets the start slice index.
     */
    int getFirstSliceIndex() {
        final int minSlice = (Integer) this.firstSpinner.getValue();
        // Each read saves the number, so the next panel's constructor starts from the most recent
        // value.
        Preferences.userRoot().node("/com/velsavia/apps/jim").putInt(FIRST_SLICE_KEY, minSlice);

        // For example, slice number 1 gives index 0.
        return minSlice - 1; // convert slice number to slice index
    }

    /**
     * gets the last slice index.
     */
    int getLastSliceIndex() {
        final int maxSlice = (Integer) this.lastSpinner.getValue();
        // Saved the same way as the first slice, under LAST_SLICE_KEY.
        Preferences.userRoot().node("/com/velsavia/apps/jim").putInt(LAST_SLICE_KEY, maxSlice);

        return maxSlice - 1; // convert slice number to slice index
    }

} // class SliceRangePanel
