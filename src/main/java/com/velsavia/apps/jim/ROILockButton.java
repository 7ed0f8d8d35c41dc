/*
 * Provides toggle buttons that share one static lock flag deciding whether ROI display is linked
 * in spawned display frames. Each constructed button registers itself in a static list held by
 * LockListener and restores the flag from user preferences. Clicking any button updates the flag,
 * saves it to preferences, brings every other registered button to the same selection and tooltip,
 * and asks the master frame to redraw. When a button's frame closes, the button leaves the list,
 * and setAllEnabled enables or disables every listed button together.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.UIScaling;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JToggleButton;

/**
 * To lock/unlock ROI display in display frames.
 */
class ROILockButton extends JToggleButton
{
    /**
     * Shared by every button; written by each constructor and by LockListener, and read through
     * isLocked and isUnlocked.
     */
    static boolean locked;

    private static final boolean lockedDefault = false;
    /**
     * Preference key and fallback used when no saved lock state exists under the application's
     * preferences node.
     */
    private static final String lockPrefKey = "roiLocked";

    // Icon shown when ROI display is unlinked.
    private static final ImageIcon unselectedIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new byte[]{
            71, 73, 70, 56, 55, 97, 16, 0, 16, 0, -29, 10, 0, 65, 35, 35, 67, 36, 36, -4, 0,
            0, -32, -34, -34, -2, -36, -36, -16, -18, -18, -2, -19, -19, -1, -19, -19, -2,
            -2, -2, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 44, 0, 0, 0, 0, 16, 0, 16, 0, 0,
            4, 79, 16, 21, 115, -86, 41, 40, -23, -99, 74, 16, 32, 24, 20, -36, 102,
            8, 68, 117, 16, -126, 81, 106, -121, 112, 108, -15, -4, -42, -76, -4, 38,
            56, -84, -65, -89, 84, -123, -27, 122, 121, 66, 32, -64, -128, 98, -63, 72,
            -104, 7, -61, 0, -128, 20, -116, 118, 65, 21, 113, -41, -29, -3, 74,
            -35, 46, 39, -4, -27, 100, -121, -83, -35, 17, 121, 125, 61, 85, 23,
            68, 4, 0, 59
    }));

    // Icon shown when ROI display is linked.
    private static final ImageIcon selectedIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new byte[]{
            71, 73, 70, 56, 55, 97, 16, 0, 16, 0, -124, 24, 0, 101, 25, 21, -4, 0, 0, -87,
            41, 35, 62, 106, 41, 67, 106, 41, 62, 115, 51, 67, 115, 51, -19, -92, -97, -8,
            -35, -36, -2, -35, -36, -12, -25, -25, -8, -25, -26, -7, -25, -25, -2, -25,
            -26, -8, -19, -19, -2, -19, -19, -1, -19, -19, -17, -12, -17, -16, -12, -18,
            -16, -12, -17, -16, -11, -17, -2, -8, -9, -2, -2, -2, -1, -1, -1, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 44, 0, 0, 0, 0, 16, 0, 16, 0,
            0, 5, 99, -32, 37, -114, 100, 105, -98, -90, 37, 61, 80, -5, 72, -42,
            57, 17, 65, 93, 15, -47, -7, 4, 73, 11, 33, 2, -57, 9, 18, -128,
            88, 40, 21, -122, -128, 81, -95, -60, 70, 68, 72, -92, 112, -88, 86, 13, 19,
            82, -44, 33, 88, 40, 0, -118, 70, -32, 65, -38, 53, -108, -116, 69, 48,
            74, -102, 24, -84, -43, 66, -124, 61, 58, 86, -66, -118, -90, -123, 94, -30,
            34, 124, 9, 99, 39, 17, 3, 54, 53, 4, 89, 41, 43, 62, 47,
            79, 40, -113, -112, 37, 33, 0, 59
    }));

    /**
     * A listener for ROI (un)locking.
     * <p>
     * When an ROI lock button is activated, this object ensures that the other
     * ROI lock buttons are kept in the same state.
     */
    static class LockListener implements ActionListener
    {
        /**
         * Static list of all registered buttons; each LockListener constructor appends its button,
         * and FrameClosingListener is handed this same list to remove from.
         */
        static List<ROILockButton> buttons = new LinkedList<ROILockButton>();

        LockListener(ROILockButton button)
        {
            ROILockButton.LockListener.buttons.add(button);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ROILockButton searchButton, clickedButton;
            String tipText;
            // The source is cast directly, so this listener must only be attached to ROILockButton
            // instances, as the constructor does.
            clickedButton = (ROILockButton) e.getSource();
            // The tooltip offers the opposite action: a selected (locked) button says unlink, an
            // unselected one says link.
            if (clickedButton.isSelected())
            {
                locked = true;
                tipText = ROILockButton.unlinkText;
            }
            else
            {
                locked = false;
                tipText = ROILockButton.linkText;
            }
            // Saving here lets buttons constructed later start in the state last chosen, since the
            // constructor reads this key.
            Preferences.userRoot().node("/com/velsavia/apps/jim").putBoolean(lockPrefKey, locked);

            if (buttons != null && buttons.size() > 0)
                for (Iterator<ROILockButton> it = buttons.iterator(); it.hasNext(); )
                {
                    searchButton = it.next();
                    // The clicked button already holds its new state; setSelected on the others
                    // changes their model without firing an ActionEvent, so this listener is not
                    // re-entered.
                    if (searchButton != clickedButton)
                        // make sure state is the same
                        if (searchButton.isSelected() != locked)
                            searchButton.setSelected(locked);
                    // Runs for every listed button, including the clicked one, so all tooltips
                    // match the new state.
                    searchButton.setToolTipText("Click to " + tipText + " ROI display in spawned display frames");
                }
            // The master frame is asked to redraw after the shared flag changes.
            Jim.masterFrame.redraw();
        }
    }

    /**
     * A class to handle closing of frames with ROI links.
     */
    static class FrameClosingListener extends WindowAdapter
    {
        private final List<ROILockButton> buttons;
        private final ROILockButton button;

        FrameClosingListener(List<ROILockButton> buttons, ROILockButton button)
        {
            this.buttons = buttons;
            this.button = button;
        }

        @Override
        public void windowClosed(WindowEvent e)
        {
            // windowClosed arrives once the frame is disposed; removing the button here stops
            // later clicks and setAllEnabled calls from reaching the closed frame's button.
            this.buttons.remove(button);
        }
    }

    private static final String linkText = "link";
    private static final String unlinkText = "unlink";

    /**
     * Creates a JToggleButton for ROI link/unlinking.
     *
     * @param frame      parent frame.
     */
    ROILockButton(JFrame frame)
    {
        super(UIScaling.scaleImage(ROILockButton.unselectedIcon), false);
        // Each new button overwrites the shared flag with the saved preference, false if none, so
        // every button starts from the stored state.
        locked = Preferences.userRoot().node("/com/velsavia/apps/jim").getBoolean(lockPrefKey, lockedDefault);
        this.setMargin(ComponentUtils.NULL_INSETS);
        this.setSelectedIcon(UIScaling.scaleImage(ROILockButton.selectedIcon));
        this.setSelected(locked);

        // Registration in the shared list happens inside the LockListener constructor.
        this.addActionListener(new ROILockButton.LockListener(this));
        frame.addWindowListener(new ROILockButton.FrameClosingListener(ROILockButton.LockListener.buttons, this));
        // Selection was just set from locked, so this branch re-sets the same value and picks the
        // matching tooltip; for example, a saved true gives a selected button with the unlink tip.
        if (this.isSelected())
        {
            locked = true;
            this.setToolTipText("Click to " + ROILockButton.unlinkText + " ROI display in spawned display frames");
        }
        else
        {
            locked = false;
            this.setToolTipText("Click to " + ROILockButton.linkText + " ROI display in spawned display frames");
        }
        // Starts enabled only when the main link state reports linked; setAllEnabled changes every
        // listed button later.
        this.setEnabled(LinkState.LinkStateButton.Main.getInstance().isLinked());
    }

    private static String linkTextFor(boolean state)
    {
        if (state)
            return ROILockButton.linkText;
        else
            return ROILockButton.unlinkText;
    }

    /**
     * Check if an ROI is locked.
     *
     * @return true if the ROI is locked.
     */
    static boolean isLocked()
    {
        return locked;
    }

    /**
     * Check if an ROI is not locked.
     *
     * @return true if the ROI is not locked.
     */
    static boolean isUnlocked()
    {
        return !locked;
    }

    /**
     * Enable/disable all currently-existing locking JButtons.
     *
     * @param enabled   if true, enable the buttons. If false, disable them.
     */
    static void setAllEnabled(boolean enabled)
    {
        // An empty list leaves nothing to change; otherwise buttons are visited in registration
        // order.
        if (ROILockButton.LockListener.buttons != null && ROILockButton.LockListener.buttons.size() > 0)
        {
            ROILockButton button;
            for (Iterator<ROILockButton> it = ROILockButton.LockListener.buttons.iterator(); it.hasNext(); )
            {
                button = it.next();
                button.setEnabled(enabled);
            }
        }
    }
}
