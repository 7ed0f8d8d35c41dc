package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.NStateButton;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Enumeration of the ways in which the cursor may be displayed.
 */
public enum CursorType implements Icon
{
    /**
     * The declaration order is the order in which CursorType.values() hands the states to
     * LinkedCursorButton. toString() gives the constant name stored in the preferences, so
     * renaming a constant makes a stored choice fall back to the default on the next start.
     */
    NONE("none"),
    CROSS_HAIR("cross-hair"),
    FULL("full");

    /**
     * Base scalable size of the icons.
     */
    private static final int baseSize = 19;

    /**
     * Size of the icons.
     */
    static final int size = UIScaling.scaleOddInt(baseSize);

    /**
     * Base scalable width and height of the icon, when depicting the cursor type.
     */
    private static final int iconWidth = 28,
            /**
             * Unscaled icon dimensions; getIconWidth and getIconHeight scale them on every call.
             */
            iconHeight = 16;

    /**
     * The default cursor type.
     */
    public static final CursorType defaultType = CursorType.FULL;

    /**
     * The key used to store the preferred cursor type used to view the images.
     */
    private static final String preferenceKey = "cursorType";

    /**
     * The current cursor type.
     */
    private static CursorType current = CursorType.defaultType;

    /**
     * The user-friendly name of the cursor type.
     */
    private final String label;

    /**
     * Enum constants defined here.
     *
     * @param label the user-friendly name of the cursor type.
     */
    CursorType(String label)
    {
        this.label = label;
    }

    /**
     * Get the user-friendly name of the cursor type.
     *
     * @return the user-friendly name of the cursor type.
     */
    public String getLabel()
    {
        return this.label;
    }

    /**
     * Get the current cursor type.
     *
     * @return the current cursor type.
     */
    public static CursorType getCurrent()
    {
        return CursorType.current;
    }

    /**
     * Set the current cursor type.
     *
     * @param newType the desired cursor type.
     */
    public static void setCurrent(CursorType newType)
    {
        // A null type is ignored, leaving both the current type and the stored preference
        // unchanged.
        if (newType != null)
        {
            CursorType.current = newType;
            // Stores the constant name under "cursorType"; the static initialiser reads it back
            // case-insensitively on the next start.
            Preferences.userRoot().node("/com/velsavia/apps/jim").put(preferenceKey, CursorType.current.toString());
        }
    }

    /**
     * Static initialiser - loading the current cursor type from the preferences.
     */
    static
    {
        // This block follows the initialiser of current in the source, so it runs after it. If it
        // were placed earlier, the field initialiser would overwrite the loaded value with the
        // default.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // With no stored value the default's name is returned, which matches FULL. A stored string
        // that matches no constant leaves current at the default.
        String currentCursorTypeString = prefs.get(preferenceKey, CursorType.defaultType.toString());

        // load the last-used cursor type
        for (CursorType e : CursorType.values())
        {
            if (currentCursorTypeString.equalsIgnoreCase(e.toString()))
                CursorType.current = e;
        }
    }

    /**
     * Get the height of the icon in pixels.
     *
     * @return the height of the icon in pixels.
     */
    @Override
    public int getIconHeight()
    {
        return UIScaling.scaleInt(iconHeight);
    }

    /**
     * Get the width of the icon in pixels.
     *
     * @return the width of the icon in pixels.
     */
    @Override
    public int getIconWidth()
    {
        return UIScaling.scaleInt(iconWidth);
    }

    /**
     * Paint the icon, capturing the cursor type.
     *
     * @param c the component being painted.
     * @param g the graphics object to paint to.
     * @param x the x co-ordinate to begin painting the Icon's graphics.
     * @param y the y co-ordinate to begin painting the Icon's graphics.
     */
    @Override
    public void paintIcon(Component c, java.awt.Graphics g, int x, int y)
    {
        final int iWidth = this.getIconWidth(),
                iHeight = this.getIconHeight();

        //draw the background of the icon
        if (c.isEnabled())
            g.setColor(Color.WHITE);
        else g.setColor(Color.LIGHT_GRAY);
        // Resets any XOR mode left on the graphics, so the background fill overwrites what was
        // there rather than combining with it.
        g.setPaintMode();
        g.fillRect(x, y, iWidth, iHeight);

        //draw the line or full cursor overlay
        switch (this)
        {
            case NONE:
                g.setColor(Color.PINK);
                // The pink cross is drawn first so that the "NONE" text lands on top of it.
                g.drawLine(x + 1, y + iHeight / 2, x + iWidth - 2, y + iHeight / 2);
                g.drawLine(x + iWidth / 2, y + 1, x + iWidth / 2, y + iHeight - 2);
                // draw "NONE" text

                g.setPaintMode();
                Font f;
                // The starting size is two thirds of the icon height plus one. For an unscaled
                // height of 16 that is (int)10.67 + 1 = 11; the loop decrements before the first
                // measurement, so the first size tried is 10.
                int fontSize = (int) (iHeight * 2.0F / 3.0F) + 1;
                final String iconString = "NONE";
                // Set just above the icon width to force at least one pass, so a font is always
                // chosen and measured before drawing.
                int stringWidth = iWidth + 1;
                // Shrinks the font one point at a time until the text fits the icon width.
                while (stringWidth > iWidth)
                {
                    fontSize--;
                    f = new Font(g.getFont().getName(), g.getFont().getStyle(), fontSize);
                    g.setFont(f);
                    stringWidth = g.getFontMetrics(f).stringWidth(iconString);
                }

                if (c.isEnabled())
                    g.setColor(Color.BLACK);
                else g.setColor(Color.DARK_GRAY);
                // Centres the text horizontally, shifted one pixel right, and puts the baseline at
                // the mid-point of height and font size; for height 16 and font size 10 the
                // baseline is y + 13.
                g.drawString(iconString, x + (iWidth - stringWidth) / 2 + 1, y + (iHeight + fontSize) / 2);
                break;
            case FULL:
                if (c.isEnabled())
                    g.setColor(Color.RED);
                else g.setColor(Color.RED.darker());
                // Full lines span the whole icon, one pixel in from each edge.
                g.drawLine(x + 1, y + iHeight / 2, x + iWidth - 2, y + iHeight / 2);
                g.drawLine(x + iWidth / 2, y + 1, x + iWidth / 2, y + iHeight - 2);
                break;
            case CROSS_HAIR:
                if (c.isEnabled())
                    g.setColor(Color.RED);
                else g.setColor(Color.RED.darker());
                // Each arm of the cross-hair is a pair of parallel lines two pixels apart, leaving
                // the centre row and column empty. The arms are confined to a centred square of
                // side iHeight. For the unscaled 28 x 16 icon the horizontal arms run from x + 7
                // to x + 13 and from x + 15 to x + 20, on rows y + 7 and y + 9.
                g.drawLine(x + (iWidth - iHeight) / 2 + 1, y + iHeight / 2 - 1, x + (iWidth / 2 - 1), y + iHeight / 2 - 1);
                g.drawLine(x + (iWidth - iHeight) / 2 + 1, y + iHeight / 2 + 1, x + (iWidth / 2 - 1), y + iHeight / 2 + 1);
                g.drawLine(x + iWidth / 2 + 1, y + iHeight / 2 - 1, x + ((iWidth + iHeight) / 2 - 2), y + iHeight / 2 - 1);
                g.drawLine(x + iWidth / 2 + 1, y + iHeight / 2 + 1, x + ((iWidth + iHeight) / 2 - 2), y + iHeight / 2 + 1);
                // The vertical arms, on columns x + 13 and x + 15 for the unscaled icon, stop one
                // pixel short of the centre row from above and from below.
                g.drawLine(x + iWidth / 2 - 1, y + 1, x + (iWidth / 2 - 1), y + iHeight / 2 - 1);
                g.drawLine(x + (iWidth / 2 - 1), y + iHeight / 2 + 1, x + iWidth / 2 - 1, y + iHeight - 2);
                g.drawLine(x + iWidth / 2 + 1, y + 1, x + (iWidth / 2 + 1), y + iHeight / 2 - 1);
                g.drawLine(x + (iWidth / 2 + 1), y + iHeight / 2 + 1, x + iWidth / 2 + 1, y + iHeight - 2);
                break;
        }
    }

    /**
     * Panel for containing a group of JRadioButtons for selecting the type of cursor drawn on the orthogonal views.
     */
    public static class CursorTypePanel extends JPanel
    {
        /**
         * Button for specifying that no lines are to be drawn.
         */
        private final JRadioButton noneButton = new JRadioButton("None");

        /**
         * Button for specifying that full lines are to be drawn.
         */
        private final JRadioButton fullButton = new JRadioButton("Full");

        /**
         * Button for specifying that crosshairs are to be drawn.
         */
        private final JRadioButton crosshairButton = new JRadioButton("Crosshair");

        /**
         * List of listeners for this panel - to be called when the cursor type is changed.
         */
        final List<ActionListener> listeners = new LinkedList<>();

        /**
         * Add an ActionListener to the panel.
         *
         * @param al the ActionListener to add.
         */
        public void addListener(final ActionListener al)
        {
            this.listeners.add(al);
        }

        /**
         * Remove an ActionListener from the panel.
         *
         * @param al the ActionListener to remove.
         */
        public void removeListener(final ActionListener al)
        {
            this.listeners.remove(al);
        }

        /**
         * Construct a panel for setting the cursor type.
         * <p>
         * The buttons are set according to the current cursor type.
         *
         * @param displayFrame the OrthogonalViewsDialog to repaint when the cursor type is changed.
         */
        public CursorTypePanel(OrthogonalViewsDialog displayFrame)
        {
            super();
            this.setBorder(new TitledBorder("Cursor type"));

            // Now, set up a button group for the buttons
            ButtonGroup buttonGroup = new ButtonGroup();
            // The group keeps at most one button selected, so getSelectedType sees a single
            // choice.
            buttonGroup.add(this.noneButton);
            buttonGroup.add(this.fullButton);
            buttonGroup.add(this.crosshairButton);
            // add the action listener
            final ActionListener listener = new CursorChangeListener(this, displayFrame);
            this.noneButton.addActionListener(listener);
            this.fullButton.addActionListener(listener);
            this.crosshairButton.addActionListener(listener);

            // set margins for each button
            Insets marginInsets = UIScaling.scaleInsets(new Insets(2, 0, 2, 0));
            this.noneButton.setMargin(marginInsets);
            this.fullButton.setMargin(marginInsets);
            this.crosshairButton.setMargin(marginInsets);

            // Select the appropriate button
            switch (CursorType.getCurrent())
            {
                case NONE:
                    this.noneButton.setSelected(true);
                    break;
                case FULL:
                    this.fullButton.setSelected(true);
                    break;
                case CROSS_HAIR:
                    this.crosshairButton.setSelected(true);
                    break;
            }

            // Lay out the panel
            this.setLayout(new GridBagLayout());

            // add the buttons to the panel
            GridBagConstrainer.constrain(this,
                    this.noneButton,
                    0,
                    0,
                    1,
                    1,
                    GridBagConstraints.BOTH,
                    GridBagConstraints.WEST,
                    1.0,
                    1.0,
                    0,
                    0,
                    0,
                    0);
            GridBagConstrainer.constrain(this,
                    this.fullButton,
                    0,
                    1,
                    1,
                    1,
                    GridBagConstraints.BOTH,
                    GridBagConstraints.WEST,
                    1.0,
                    1.0,
                    0,
                    0,
                    0,
                    0);
            GridBagConstrainer.constrain(this,
                    this.crosshairButton,
                    0,
                    2,
                    1,
                    1,
                    GridBagConstraints.BOTH,
                    GridBagConstraints.WEST,
                    1.0,
                    1.0,
                    0,
                    0,
                    0,
                    0);
        } // end constructor

        /**
         * Get the currently selected cursor type.
         *
         * @return the selected cursor type.
         */
        public CursorType getSelectedType()
        {
            // Anything other than None or Full is reported as CROSS_HAIR.
            if (this.noneButton.isSelected())
                return CursorType.NONE;
            else if (this.fullButton.isSelected())
                return CursorType.FULL;
            else
                return CursorType.CROSS_HAIR;
        }

        /**
         * Listener class for panel buttons.
         */
        static class CursorChangeListener implements ActionListener
        {
            private final OrthogonalViewsDialog dialog;
            final CursorType.CursorTypePanel panel;

            /**
             * Constructor for adding the listener to the buttons.
             *
             * @param panel  the CursorTypePanel to add the listener to.
             * @param dialog the OrthogonalViewsDialog that contains the panels.
             */
            CursorChangeListener(CursorType.CursorTypePanel panel, OrthogonalViewsDialog dialog)
            {
                this.panel = panel;
                this.dialog = dialog;
            }

            /**
             * Called when one of the buttons is pressed.
             *
             * @param e action event.
             */
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // redraw the image
                this.dialog.repaint();
                // remember the current cursor type
                CursorType.setCurrent(this.panel.getSelectedType());
                // and propagate the event to any listeners
                for (ActionListener listener : this.panel.listeners)
                {
                    // Listeners receive the original event, whose source is the pressed radio
                    // button, after the new type has already been made current.
                    listener.actionPerformed(e);
                } // end for
            } // end actionPerformed()
        } // end CursorChangeListener class
    } // end CursorTypePanel class

    /**
     * A button to indicate or modify the linked cursor type on a number of Jim frames.
     * <p>
     * The button has one state for each cursor type, shown by the cursor type's icon.
     * Clicking on the button advances the state to the next cursor type.
     * <p>
     * The linked cursor type on the MainDisplayFrames and the MovieFrames may be set to different values.
     * <p>
     * The list of all display and movie frames having a linked cursor button is maintained, so that, if one
     * button has its linked cursor type changed, all the other buttons of the same kind are also set to it.
     */
    public static class LinkedCursorButton extends NStateButton
    {
        /**
         * Cursor type used for viewing the display.
         * The default for the display is initialised from the value stored in the preferences.
         */
        private static CursorType displayType;

        /**
         * Cursor type used for viewing the movies.
         * The default for the movie is initialised from the value stored in the preferences.
         */
        private static CursorType movieType;

        /**
         * The default cursor type for linked displays.
         */
        public static final CursorType defaultType = CursorType.CROSS_HAIR;

        /**
         * The key used to store the preferred cursor type used to view the images.
         */
        private static final String preferenceKey = "linkedCursorType";

        /**
         * A fixed cursor type, equal to the default cursor type for linked displays.
         */
        private static CursorType fallbackType = defaultType;

        /**
         * Both the display and movie types start from the one "linkedCursorType" value, which is
         * separate from the enclosing enum's "cursorType" key. Only display changes are saved
         * back. If the stored string matches no constant, both types stay null.
         */
        static
        {
            Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");

            // load the last-used cursor type
            String currentCursorTypeString = prefs.get(preferenceKey, defaultType.toString());
            for (CursorType e : CursorType.values())
            {
                if (currentCursorTypeString.equalsIgnoreCase(e.toString()))
                {
                    displayType = e;
                    movieType = e;
                }
            }
        }

        /**
         * The list of all display LinkedCursorButtons that have yet to be disposed.
         */
        private static final List<CursorType.LinkedCursorButton> displayButtons = new LinkedList<>();

        /**
         * The list of all movie LinkedCursorButtons that have yet to be disposed.
         */
        private static final List<CursorType.LinkedCursorButton> movieButtons = new LinkedList<>();

        /**
         * The frame that contains this button.
         */
        private final ImageDisplayFrame frame;

        /**
         * Constructor for the linked cursor button on a main display frame.
         * <p>
         * Sets the draw type of the button to the current linked cursor type of the main display frames.
         *
         * @param frame the MainDisplayFrame that contains this button.
         */
        public LinkedCursorButton(MainDisplayFrame frame)
        {
            // The cast selects the private ImageDisplayFrame constructor; without it this call
            // would resolve to this same constructor.
            this((ImageDisplayFrame) frame);

            // initialize the draw type from the current cursor type of the main display:
            this.setState(LinkedCursorButton.displayType);

            synchronized (LinkedCursorButton.displayButtons)
            {
                LinkedCursorButton.displayButtons.add(this);
            }

            // Enabled unless the main-display link state is UNLINKED. This is set before
            // updateToolTip because the tooltip wording depends on the enabled state.
            this.setEnabled(LinkState.LinkStateButton.Main.getLinkState() != LinkState.UNLINKED);  // this button is disabled if the displays are unlinked
            this.updateToolTip();

            // make sure we are removed from the list if our frame is disposed of
            frame.addWindowListener(new CursorType.LinkedCursorButton.FrameClosingListener(displayButtons, this));
            this.updateToolTip();
        }

        /**
         * Constructor for the linked cursor button on a movie frame.
         * <p>
         * Sets the draw type of the button to the current linked cursor type of the movie frames.
         *
         * @param frame the MovieFrame that contains this button.
         */
        public LinkedCursorButton(MovieFrame frame)
        {
            this((ImageDisplayFrame) frame);

            // initialize the draw type from the current cursor type of the movies:
            this.setState(LinkedCursorButton.movieType);

            synchronized (LinkedCursorButton.movieButtons)
            {
                LinkedCursorButton.movieButtons.add(this);
            }

            // Same rule as for main frames, but using the movie link state.
            this.setEnabled(LinkState.LinkStateButton.Movie.getLinkState() != LinkState.UNLINKED);  // this button is disabled if the movies are unlinked

            // make sure we are removed from the list if the movie frame is disposed of
            frame.addWindowListener(new CursorType.LinkedCursorButton.FrameClosingListener(movieButtons, this));
            this.updateToolTip();
        }

        /**
         * Private common constructor for the linked cursor button.
         *
         * @param frame the ImageDisplayFrame that contains this button.
         */
        private LinkedCursorButton(ImageDisplayFrame frame)
        {
            // call the constructor of the base class with the default icons
            super(CursorType.values());

            // set smaller insets (0) for this button
            this.setMargin(ComponentUtils.NULL_INSETS);

            // The frame decides in advanceType whether the display or the movie group is updated,
            // and it is the frame redrawn afterwards.
            this.frame = frame;
        }

        /**
         * Advance the cursor type to the next one in sequence.
         *
         * @return the new cursor type.
         */
        public CursorType advanceType()
        {
            // Must call the superclass method: incState is overridden below to call advanceType,
            // so this.incState() would recurse without end.
            super.incState();
            // The cast holds because the button's states are exactly CursorType.values(), each
            // constant being its own Icon.
            CursorType newType = (CursorType) this.getState();

            // update all the main frame linked cursor buttons, or all the movie buttons, with the same state
            if (this.frame instanceof MovieFrame)
            {
                LinkedCursorButton.movieType = newType;
                for (CursorType.LinkedCursorButton button : LinkedCursorButton.movieButtons)
                {
                    // This button was already advanced by incState, so only the others are set to
                    // match.
                    if (button != this)
                        button.setState(newType);
                }
            }
            else // this is the buttons on the main frame
            {
                LinkedCursorButton.displayType = newType;
                for (CursorType.LinkedCursorButton button : LinkedCursorButton.displayButtons)
                {
                    if (button != this)
                        button.setState(newType);
                }
                // remember this cursor type
                LinkedCursorButton.savePreferredType(newType);
            }
            this.updateToolTip();

            // refresh the display from the associated frame
            this.frame.redraw();

            return newType;
        }

        /**
         * Perform an update on all the main display linked cursor buttons to reflect the state of the new main display link state.
         *
         * @param newState The current main display LinkState.
         */
        public static void updateDisplayButtons(LinkState newState)
        {
            for (CursorType.LinkedCursorButton button : LinkedCursorButton.displayButtons)
            {
                // disable the button if the displays are not currently linked
                button.setEnabled(newState.isLinked());
                // Called after setEnabled because the tooltip wording depends on the enabled
                // state.
                button.updateToolTip();
            } // end for
        } // end updateDisplayButtons()

        /**
         * Perform an update on all the movie linked cursor buttons to reflect the state of the new movie link state.
         *
         * @param newState The current movie LinkState.
         */
        public static void updateMovieButtons(LinkState newState)
        {
            for (CursorType.LinkedCursorButton button : LinkedCursorButton.movieButtons)
            {
                // disable the button if the displays are not currently linked
                button.setEnabled(newState.isLinked());
                // Called after setEnabled for the same reason.
                button.updateToolTip();
            } // end for
        } // end updateMovieButtons()

        /**
         * Set the tool tip text.
         */
        private void updateToolTip()
        {
            String disabledString = "";
            if (!this.isEnabled())
                disabledString = "<br>(Link displays to enable linked cursors)";
            // The "<html>" prefix makes Swing render the markup. The second label comes from
            // getNextState, so the tip shows what the next click will select.
            this.setToolTipText("<html>Current linked cursor type is <b>" + ((CursorType) this.getState()).getLabel() +
                    "</b>;<br>Click to set linked cursor type to <b>" + ((CursorType) this.getNextState()).getLabel() +
                    "</b>" + disabledString);
        }

        /**
         * Get the current cursor type for the linked displays of the main frame.
         *
         * @return the current cursor type of the linked displays of the main frame.
         */
        public static CursorType getDisplayType()
        {
            return LinkedCursorButton.displayType;
        }

        /**
         * Get the current cursor type for the linked movies.
         *
         * @return the current cursor type for the linked movies.
         */
        public static CursorType getMovieType()
        {
            return LinkedCursorButton.movieType;
        }

        /**
         * Get the fixed fallback cursor type.
         *
         * @return the fallback cursor type.
         */
        public static CursorType getFallbackType()
        {
            // fallbackType is never reassigned in this class, so this always returns CROSS_HAIR.
            return LinkedCursorButton.fallbackType;
        }

        /**
         * Save the given type as the user preference.
         *
         * @param newType The type to save as the user preference.
         */
        public static void savePreferredType(CursorType newType)
        {
            // A null type is ignored, leaving the stored preference as it was.
            if (newType != null)
                Preferences.userRoot().node("/com/velsavia/apps/jim").put(preferenceKey, newType.toString());
        }

        /**
         * Advance the cursor type to the next state.
         *
         * @return the new cursor type, as an Icon.
         */
        @Override
        public Icon incState()
        {
            // Routes every NStateButton advance through advanceType, so peer buttons and the
            // preference follow it.
            return this.advanceType();
        }

        /**
         * Listener that removes a button from its list when the frame containing the button is closed.
         */
        static class FrameClosingListener extends WindowAdapter
        {
            /**
             * The list of buttons from which the button should be removed on disposal.
             */
            private final List<LinkedCursorButton> buttons;

            /**
             * The button on which this listener is operating.
             */
            private final LinkedCursorButton button;

            /**
             * Instantiate a new FrameClosingListener that removes a button from a list on disposal of its frame.
             *
             * @param buttons the list of buttons from which to remove the button on disposal.
             * @param button  the button (contained in the frame being disposed) that this listener is operating on.
             */
            FrameClosingListener(List<LinkedCursorButton> buttons, LinkedCursorButton button)
            {
                this.buttons = buttons;
                this.button = button;
            }

            /**
             * Called when the frame has been fully closed.
             *
             * @param e the WindowEvent.
             */
            @Override
            public void windowClosed(WindowEvent e)
            {
                // windowClosed is sent only once the frame is disposed, not when it is merely
                // hidden, so a button on a hidden frame stays in its list.
                this.buttons.remove(this.button);
            }
        }
    } // end class LinkedCursorButton
} // end enum CursorType
