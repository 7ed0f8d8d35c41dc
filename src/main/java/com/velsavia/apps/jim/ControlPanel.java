/*
 * Lays out the controls beside an image display: a contrast adjuster at the top, then layout
 * buttons, then a block of magnify, paging, overlay and grid controls that can be hidden. The
 * constructor only creates the contrast adjuster and wires its expand and reset buttons.
 * buildControls must run afterwards to create everything else, and until it does controlsPanel
 * stays null, so refresh does nothing. Button handlers read the frame's current image and forward
 * to the frame (linkContrast, displaySliceLinked, refreshImageState, redisplay), casting it to
 * MainDisplayFrame in several places. In the other direction, reset and refresh copy the current
 * image's bounds and slice state back into adjuster ranges and enabled flags.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.PixelDataType;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.ContrastAdjusterPanel;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import com.velsavia.image.ComplexMode;
import javax.swing.JToggleButton;

/**
 * A control panel for the image display.
 */
class ControlPanel extends JPanel {
    final ImageDisplayFrame displayFrame;               // the ImageDisplay we're part of
    final ContrastAdjusterPanel contrastAdjuster;       // the contrast adjusters
    /**
     * Stays null until buildControls runs, which is why setMinimised checks it before use.
     */
    JButton linkButton = null;                          // the link slices button
    AutoLinkContrastToggleButton autoLinkContrastButton = null;                // the auto-link contrast button
    /**
     * Created in buildControls; setMinimised checks it for null, and refresh reaches it only once
     * controlsPanel exists.
     */
    LayoutButtonsPanel layoutButtonsPanel;
    /**
     * Enabled by updateMagLinkState only for a sliceable image whose slices do not all share scale
     * or window.
     */
    MagLinkButton magLinkButton;
    /**
     * Not created here; it holds the magnify-in button passed to buildControls.
     */
    JButton zoomButton;                                 // the magnify-in button
    /**
     * Overlay starts selected and grid unselected; toggling either one calls
     * frame.redisplay(true).
     */
    final JCheckBox overlayCheckBox = new JCheckBox("Overlay", true);
    final JCheckBox gridCheckBox = new JCheckBox("Grid");
    /**
     * This and the four slice/page buttons below are created in buildControls and start disabled
     * there.
     */
    ZoomLinkToggleButton zoomLinkButton;
    SlicePlusButton slicePlusButton;
    SliceMinusButton sliceMinusButton;
    PagePlusButton pagePlusButton;
    PageMinusButton pageMinusButton;
    /**
     * Also acts as the marker that buildControls has run, because refresh tests it for null.
     */
    JPanel controlsPanel = null;                        // holds all the controls on this panel that can be suppressed

    /**
     * Construct and initialise a ControlPanel.
     *
     * @param displayFrame the ImageDisplayFrame we're part of.
     */
    ControlPanel(ImageDisplayFrame displayFrame) {
        this.displayFrame = displayFrame;
        this.setLayout(new GridBagLayout());

        // contrast adjusters
        this.contrastAdjuster = new ContrastAdjusterPanel(displayFrame);
        // The adjuster sits in cell (0,0) with weighty 1.0 and vertical fill, so it takes any
        // spare height; the rows that buildControls adds go below it in column 0.
        GridBagConstrainer.constrain(this, this.contrastAdjuster, 0, 0, 1, 1, GridBagConstraints.VERTICAL, GridBagConstraints.NORTH, 0.0D, 1.0D, 0, 0, 0, 0);

        // The expand button narrows both adjusters' range to their current min and max values.
        // Expand action: narrows both adjusters' range to the current min..max values, keeping those
        // values as the new ends.
        this.contrastAdjuster.expandContrastRangeButton.addActionListener(new ActionListener() {
            // Holds the outer panel so the handler can reach its adjusters and frame.
            final ControlPanel panel = ControlPanel.this;

            @Override
            public void actionPerformed(ActionEvent e) {
                ViewableImage currentImage = panel.displayFrame.getCurrentImage();
                if (currentImage != null) {
                    double minVal = panel.contrastAdjuster.contrastMinAdj.getValue();
                    double maxVal = panel.contrastAdjuster.contrastMaxAdj.getValue();
                    // With equal values, say 50 and 50, the new range would be empty, so an error
                    // is shown and both ranges stay as they were.
                    if (minVal >= maxVal) {
                        panel.displayFrame.showError(new String[]{"cannot expand this contrast range.",
                                "Minimum value must be less than than maximum value"});
                    } else {
                        PixelDataType dType = currentImage.getPixelDataType();
                        // With the min adjuster at 10 and the max at 200, both adjusters get the
                        // range 10..200, with their values at 10 and 200 respectively.
                        panel.contrastAdjuster.contrastMinAdj.reset(minVal, maxVal, minVal, dType);
                        panel.contrastAdjuster.contrastMaxAdj.reset(minVal, maxVal, maxVal, dType);
                    }
                }
            }
        });

        // The reset button restores the range to the current image's full min and max for the
        // frame's complex mode.
        // Reset action: widens both adjusters back to the image's full range for the frame's complex mode.
        this.contrastAdjuster.resetContrastRangeButton.addActionListener(new ActionListener() {
            final ControlPanel panel = ControlPanel.this;

            @Override
            public void actionPerformed(ActionEvent e) {
                // With no current image the click does nothing.
                ViewableImage currentImage = panel.displayFrame.getCurrentImage();
                if (currentImage != null) {
                    double minVal = panel.contrastAdjuster.contrastMinAdj.getValue();
                    double maxVal = panel.contrastAdjuster.contrastMaxAdj.getValue();
                    ComplexMode pixelsMode = panel.displayFrame.complexMode;
                    // The current values go back in as the positions, so only the range changes to
                    // the image's bounds for the frame's complexMode.
                    panel.contrastAdjuster.contrastMinAdj.reset(currentImage.getLowerBound(pixelsMode), currentImage.getUpperBound(pixelsMode), minVal, currentImage.getPixelDataType());
                    panel.contrastAdjuster.contrastMaxAdj.reset(currentImage.getLowerBound(pixelsMode), currentImage.getUpperBound(pixelsMode), maxVal, currentImage.getPixelDataType());
                }
            }
        });
    } // constructor

    /**
     * This method sets up the other controls.
     */
    void buildControls(MainDisplayFrame frame,
                       JButton magInButton,
                       JButton magOutButton,
                       JButton fitToWindowButton) {
        // link contrast button
        this.autoLinkContrastButton = new AutoLinkContrastToggleButton();
        // Starts disabled; its handler acts only on a sliceable image.
        this.linkButton = new JButton("Link", new GreyScaleImageIcon());
        this.linkButton.setMargin(ComponentUtils.NULL_INSETS);
        this.linkButton.setToolTipText("Make all slices have the same contrast");
        this.linkButton.setEnabled(false);

        this.magLinkButton = new MagLinkButton();
        this.zoomLinkButton = new ZoomLinkToggleButton();
        this.zoomLinkButton.addActionListener(new ActionListener() {
            final ControlPanel panel = ControlPanel.this;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Turning the toggle on calls refreshImageState right away; turning it off only
                // changes the status text.
                if (((JToggleButton) (e.getSource())).isSelected()) {
                    ((MainDisplayFrame) panel.displayFrame).refreshImageState();
                    panel.displayFrame.showStatus("zoom and scroll are auto-linked between slices");
                } else {
                    panel.displayFrame.showStatus("zoom and scroll are set for slices individually");
                }
            }
        });

        // add in the autolink buttons
        GridBagConstrainer.constrain(this.contrastAdjuster.buttonsPanel,
                this.autoLinkContrastButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);

        GridBagConstrainer.constrain(this.contrastAdjuster.buttonsPanel, this.linkButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);

        this.linkButton.addActionListener(new ActionListener() {
            final ControlPanel panel = ControlPanel.this;

            @Override
            public void actionPerformed(ActionEvent e) {
                ViewableImage currentImage = panel.displayFrame.getCurrentImage();
                // For an image that is missing or not sliceable, the click does nothing and shows
                // no status.
                if (currentImage != null && currentImage.isSliceable()) {
                    panel.displayFrame.showStatus("please wait ...");
                    try {
                        // Busy cursors are restored in the finally block, so an exception from
                        // linkContrast still resets them; the exception still propagates, so the
                        // final status message is skipped.
                        panel.displayFrame.busyCursors();
                        // Enables the adjuster before the contrast is linked across slices.
                        panel.contrastAdjuster.setEnabled(true);
                        panel.displayFrame.linkContrast(true);
                    } finally {
                        panel.displayFrame.readyCursors();
                    }
                    panel.displayFrame.showStatus("all slices have same contrast");
                }
            }
        });

        this.autoLinkContrastButton.addActionListener(new ActionListener() {
            final ControlPanel panel = ControlPanel.this;

            @Override
            public void actionPerformed(ActionEvent e) {
                // When selected, this does the same link as the Link button if the image is
                // sliceable, but the auto-link status is shown even when there is no image.
                if (((AutoLinkContrastToggleButton) (e.getSource())).isSelected()) {
                    ViewableImage currentImage = panel.displayFrame.getCurrentImage();
                    if (currentImage != null && currentImage.isSliceable()) {
                        panel.displayFrame.showStatus("please wait ...");
                        try {
                            panel.displayFrame.busyCursors();
                            panel.contrastAdjuster.setEnabled(true);
                            panel.displayFrame.linkContrast(true);
                        } finally {
                            panel.displayFrame.readyCursors();
                        }
                    }
                    panel.displayFrame.showStatus("contrast is auto-linked between slices");
                } else {
                    panel.displayFrame.showStatus("contrast is set for slices individually");
                }
            }
        });

        // layout buttons
        this.layoutButtonsPanel = new LayoutButtonsPanel(frame);

        // magnification controls
        // Construct the magnification panel
        JPanel magPanel = new JPanel();
        magPanel.setBorder(new TitledBorder("Magnify"));
        magPanel.setLayout(new GridBagLayout());

        // All three magnify buttons and the mag link button start disabled; of these, this class
        // re-enables only magLinkButton, through updateMagLinkState.
        this.zoomButton = magInButton;
        magInButton.setEnabled(false);
        fitToWindowButton.setEnabled(false);
        magOutButton.setEnabled(false);
        this.magLinkButton.setEnabled(false);
        // The listener just calls frame.refreshImageState().
        this.magLinkButton.addActionListener(new ControlPanel.MagLinkActionListener(frame));

        // The empty panels in columns 0 and 4 have weightx 1.0 and horizontal fill, so they take
        // up spare width and keep the buttons centred. Magnify-in and fit sit in row 0,
        // magnify-out and the mag link in row 1, and the zoom link button spans both rows in
        // column 3.
        GridBagConstrainer.constrain(magPanel, new JPanel(), 0, 0, 1, 2,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0D, 0.0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(magPanel, magInButton, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0D, 0.0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(magPanel, fitToWindowButton, 2, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0D, 0.0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(magPanel, magOutButton, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0D, 0.0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(magPanel, this.magLinkButton, 2, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0D, 0.0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(magPanel, this.zoomLinkButton, 3, 0, 1, 2, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0D, 0.0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(magPanel, new JPanel(), 4, 0, 1, 2,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0D, 0.0D, 0, 0, 0, 0);

        // the slice +/- buttons
        this.slicePlusButton = new SlicePlusButton();
        this.sliceMinusButton = new SliceMinusButton();
        this.pagePlusButton = new PagePlusButton();
        this.pageMinusButton = new PageMinusButton();

        // These stay off until updateEnabledState sets each one from canMoveSlice on the current
        // image.
        this.slicePlusButton.setEnabled(false);
        this.pagePlusButton.setEnabled(false);
        this.sliceMinusButton.setEnabled(false);
        this.pageMinusButton.setEnabled(false);

        // attach action listeners
        this.pagePlusButton.addActionListener(new ActionListener() {
            final ControlPanel panel = ControlPanel.this;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Paging moves by the image's paging increment, so an increment of 5 moves +5 here
                // and -5 on the minus button. With no image nothing happens.
                ViewableImage image = panel.displayFrame.getCurrentImage();
                if (image != null)
                    ((MainDisplayFrame) panel.displayFrame).displaySliceLinked(image.getPagingIncrement());
            }
        });
        this.pageMinusButton.addActionListener(new ActionListener() {
            final ControlPanel panel = ControlPanel.this;

            @Override
            public void actionPerformed(ActionEvent e) {
                ViewableImage image = panel.displayFrame.getCurrentImage();
                if (image != null)
                    ((MainDisplayFrame) panel.displayFrame).displaySliceLinked(-1 * image.getPagingIncrement());
            }
        });
        this.slicePlusButton.addActionListener(new ActionListener() {
            final ControlPanel panel = ControlPanel.this;

            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainDisplayFrame) panel.displayFrame).displaySliceLinked(1);
            }
        });
        this.sliceMinusButton.addActionListener(new ActionListener() {
            final ControlPanel panel = ControlPanel.this;

            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainDisplayFrame) panel.displayFrame).displaySliceLinked(-1);
            }
        });

        JPanel itemsPanel = new JPanel();
        itemsPanel.setBorder(new TitledBorder("Paging"));
        itemsPanel.setLayout(new GridBagLayout());
        // The same spacer pattern as the magnify panel: slice buttons go in column 1 and page
        // buttons in column 2, with plus in row 0 and minus in row 1.
        GridBagConstrainer.constrain(itemsPanel, new JPanel(), 0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0D, 0.0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(itemsPanel, this.slicePlusButton, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0D, 0.0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(itemsPanel, this.pagePlusButton, 2, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0D, 0.0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(itemsPanel, this.sliceMinusButton, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0D, 0.0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(itemsPanel, this.pageMinusButton, 2, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0D, 0.0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(itemsPanel, new JPanel(), 3, 0, 1, 2,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0D, 0.0D, 0, 0, 0, 0);

        this.controlsPanel = new JPanel();
        this.controlsPanel.setLayout(new GridBagLayout());

        // The magnify and paging panels sit side by side in row 0, each with weightx 1.0; the
        // overlay and grid boxes go in row 1, in columns 0 and 1.
        GridBagConstrainer.constrain(this.controlsPanel, magPanel, GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0d, 0.0d, 0, 0,
                0, 0);

        GridBagConstrainer.constrain(this.controlsPanel, itemsPanel, GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0d, 0.0d, 0, 0,
                0, 0);

        // the overlay and grid switches redraw the image
        ActionListener redraw = e -> frame.redisplay(true);
        this.overlayCheckBox.addActionListener(redraw);
        this.gridCheckBox.addActionListener(redraw);
        GridBagConstrainer.constrain(this.controlsPanel, this.overlayCheckBox, 0, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0d, 0.0d, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this.controlsPanel, this.gridCheckBox, 1, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0d, 0.0d, 0, 0, 0, 0);

        // The layout buttons and then controlsPanel stack below the adjuster in column 0.
        // Assigning controlsPanel above is what lets refresh start doing its work.
        GridBagConstrainer.constrain(this, this.layoutButtonsPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0d, 0.0d, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.controlsPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0d, 0.0d, 0, 0, 0, 0);

    } // method buildControls()

    /**
     * Reset the contrast to the specified range.
     *
     * @param minVal   minimum value in the range
     * @param maxVal   maximum value in the range
     * @param dataType the data type of the values.
     */
    void resetContrast(double minVal, double maxVal, PixelDataType dataType) {
        // Each adjuster keeps its current value and only the range changes. For a range of 0..255
        // with values 20 and 180, both adjusters get 0..255 and keep 20 and 180.
        this.contrastAdjuster.contrastMinAdj.reset(minVal, maxVal, this.contrastAdjuster.contrastMinAdj.getValue(), dataType);
        this.contrastAdjuster.contrastMaxAdj.reset(minVal, maxVal, this.contrastAdjuster.contrastMaxAdj.getValue(), dataType);
    }

    void updateEnabledState() {
        // In interactive mode the layout and all four step buttons are turned off whatever image
        // is shown.
        if (((MainDisplayFrame) this.displayFrame).isInteractiveMode()) {
            this.setLayoutButtonsEnabled(false);
            this.slicePlusButton.setEnabled(false);
            this.sliceMinusButton.setEnabled(false);
            this.pagePlusButton.setEnabled(false);
            this.pageMinusButton.setEnabled(false);
        } else {
            ViewableImage image = this.displayFrame.getCurrentImage();
            this.setLayoutButtonsEnabled(true);
            // Each step button is enabled only when there is an image and canMoveSlice allows its
            // step.
            this.slicePlusButton.setEnabled(image != null && image.canMoveSlice(1));
            this.sliceMinusButton.setEnabled(image != null && image.canMoveSlice(-1));
            // The increment stays 0 when there is no image, but the image != null checks
            // short-circuit, so canMoveSlice is never called then. With an increment of 10, the
            // plus button asks canMoveSlice(10) and the minus button canMoveSlice(-10).
            int pagingIncrement = 0;
            if (image != null) pagingIncrement = image.getPagingIncrement();
            this.pagePlusButton.setEnabled(image != null && image.canMoveSlice(pagingIncrement));
            this.pageMinusButton.setEnabled(image != null && image.canMoveSlice(-1 * pagingIncrement));
        }
    } // method updateEnabledState()

    /**
     * Sets the contrast adjusters to the range of the current image, and the buttons to its state.
     */
    void reset() {
        // With no image the adjusters are left as they are, but the buttons are still refreshed.
        ViewableImage image = this.displayFrame.getCurrentImage();
        if (image != null) {
            ComplexMode mode = this.displayFrame.complexMode;
            this.resetContrast(image.getLowerBound(mode), image.getUpperBound(mode), image.getPixelDataType());
        }
        this.refresh();
    } // method reset()

    /**
     * Sets the buttons to the state of the current image.
     */
    void refresh() {
        // Before buildControls the step and mag link buttons are still null, so this check stops
        // both updates from running until they exist.
        if (this.controlsPanel != null) {
            this.updateEnabledState();
            this.updateMagLinkState();
        }
    } // method refresh()

    void updateMagLinkState() {
        ViewableImage image = this.displayFrame.getCurrentImage();
        if (image == null) {
            this.magLinkButton.setEnabled(false);
        } else {
            boolean canLink = image.isSliceable();
            boolean allMagsEqual = image.isScaleUniform();
            boolean allZeroEqual = image.isWindowUniform();
            // A sliceable image with uniform scale but a non-uniform window enables the button; if
            // both are uniform, the button is disabled.
            this.magLinkButton.setEnabled(canLink && (!allMagsEqual || !allZeroEqual));
        }
    } // method updateMagLinkState()

    /**
     * Enable/disable the layout buttons.
     *
     * @param enabled true if the buttons are to be enabled, false if they are to be disabled.
     */
    void setLayoutButtonsEnabled(boolean enabled) {
        this.layoutButtonsPanel.setEnabled(enabled);
    } // method setLayoutButtonsEnabled()

    /**
     * Minimise or restore this panel, hiding the controls that can be suppressed.
     */
    void setMinimised(boolean minimise) {
        // The adjuster always exists, so it is minimised unconditionally; the later parts are
        // null-checked because this can run before buildControls.
        this.contrastAdjuster.setMinimised(minimise);
        if (this.controlsPanel != null)
            this.controlsPanel.setVisible(!minimise);
        if (this.layoutButtonsPanel != null)
            this.layoutButtonsPanel.setMinimised(minimise);
        if (this.autoLinkContrastButton != null)
            this.autoLinkContrastButton.setVisible(!minimise);
        if (this.linkButton != null)
            this.linkButton.setVisible(!minimise);
        // Keeps the main frame's minimise toggle in step with this state; other frame types skip
        // this step.
        if (this.displayFrame instanceof MainDisplayFrame)
            ((MainDisplayFrame) this.displayFrame).minimiseButton.setSelected(minimise);
    }

    /**
     * Class for magnify link button action listener.
     */
    final static class MagLinkActionListener implements ActionListener {
        /**
         * The frame whose image state is refreshed when the mag link button is pressed.
         */
        private final MainDisplayFrame frame;

        MagLinkActionListener(MainDisplayFrame frame) {
            this.frame = frame;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Re-applies the image state through the frame; this listener does nothing else.
            this.frame.refreshImageState();
        }
    }

} // class ControlPanel
