/*
 * Builds a small non-modal find bar for an InfoViewerFrame and routes every search request from it
 * back to that frame's search method. The constructor lays out the controls and attaches a single
 * FindListener to the text field and both buttons. The listener reads the field text, the
 * match-case box and the shared searchBackward flag, then reflects the result by recolouring the
 * field and enabling or disabling the buttons. Typing runs an incremental search, while the
 * buttons and the Enter key run an explicit one.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * A dialog for finding text in an info viewer frame.
 */
class FindDialog extends JDialog {
    /** Colour of the search field background to show when the search text is not found. */
    static final Color errorColor = new Color(0xff, 0x66, 0x66);

    /** Text on the previous button. */
    private static final String PREVIOUS_LABEL = "Previous";

    /** Text on the next button. */
    private static final String NEXT_LABEL = "Next";

    /** Label on the match case checkbox. */
    private static final String MATCH_CASE_LABEL = "Match case";

    /**
     * The field, both buttons and the checkbox are package-visible so the nested listener can read
     * their state and change their colours and enablement. The buttons read the static icons,
     * which are initialised when the class loads and so exist before any instance field.
     */
    final JTextField searchField = new JTextField(15);
    final JButton previousButton = new JButton(PREVIOUS_LABEL, previousIcon);
    final JButton nextButton = new JButton(NEXT_LABEL, nextIcon);
    final JCheckBox matchCaseCheckBox = new JCheckBox(MATCH_CASE_LABEL);
    /**
     * Direction of the most recent explicit search, set only by the listener's button handling. It
     * persists between calls, so after pressing Previous, typing in the field and pressing Enter
     * keep searching backward until Next is pressed.
     */
    boolean searchBackward = false;

    /**
     * Components get their tooltips, mnemonics and listener first, then are placed in nested
     * grid-bag panels. The dialog is packed and positioned relative to the viewer only after that,
     * once its contents are in place.
     */
    public FindDialog(InfoViewerFrame viewer) {
        super(viewer, "Find Text");
        DoneButton doneButton = new DoneButton(this);
        Insets margins = ComponentUtils.NULL_INSETS;

        searchField.setToolTipText("Enter a phrase for which to search");
        previousButton.setToolTipText("Search for the previous occurrence of this text");
        nextButton.setToolTipText("Search for the next occurrence of this text");
        matchCaseCheckBox.setToolTipText("Select to perform a case-sensitive search");
        doneButton.setToolTipText("Finish with text search");

        previousButton.setMnemonic(KeyEvent.VK_P);
        nextButton.setMnemonic(KeyEvent.VK_N);
        matchCaseCheckBox.setMnemonic(KeyEvent.VK_C);

        previousButton.setMargin(margins);
        nextButton.setMargin(margins);

        // set up listener
        FindDialog.FindListener listener = new FindDialog.FindListener(this, viewer);
        // One listener instance serves three event sources. Caret events drive the incremental
        // search, key events catch Enter, and action events come from the two buttons; the Done
        // button is not registered here.
        searchField.addCaretListener(listener);
        searchField.addKeyListener(listener);
        previousButton.addActionListener(listener);
        nextButton.addActionListener(listener);

        // The field starts empty, so both buttons start disabled. They are re-enabled only inside
        // the listener's search once the field holds text.
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);

        // finished setting up listener

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        // The button row has five columns: Previous, Next, Match case, an empty spacer, then Done.
        GridBagConstrainer.constrain(buttonPanel, previousButton, 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, nextButton, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, matchCaseCheckBox, 2, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        // The spacer panel is the only cell in this row with horizontal weight 1.0, so it takes up
        // all spare width and pushes the Done button to the right edge.
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), 3, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, doneButton, 4, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0, 0, 0, 0, 2);

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new GridBagLayout());
        JLabel iconLabel = new JLabel((Icon) UIManager.get("OptionPane.questionIcon"));
        iconLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
        GridBagConstrainer.constrain(centerPanel, iconLabel, 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(centerPanel, new JLabel("Find:"), 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);
        // Only the search field has horizontal weight and fill in the centre row, so widening the
        // dialog stretches the field while the icon and the "Find:" label keep their preferred
        // sizes.
        GridBagConstrainer.constrain(centerPanel, searchField, 2, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(contentPane, centerPanel, 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
        // The blank middle row shares vertical weight with the centre panel, so extra height is
        // split between them rather than pushing the button row away from the bottom.
        GridBagConstrainer.constrain(contentPane, new JPanel(), 0, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, buttonPanel, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);

        // pack sizes the dialog from its laid-out contents. It comes before the placement below so
        // the on-screen adjustment works with the dialog's real size.
        this.pack();

        // place the dialog to the right of the viewer and keep it fully on screen
        Point p = viewer.getLocation();
        Dimension d = viewer.getSize();
        // For example, a viewer at (100, 50) that is 800 by 600 puts the dialog at (910, 70): 10
        // pixels past the viewer's right edge and 20 pixels below its top. The doubles are
        // truncated to int pixel coordinates.
        this.setLocation((int)(p.getX() + d.getWidth() + 10), (int)(p.getY() + 20));
        FrameUtils.makeFullyVisible(this);

    } // constructor


    /**
     * Both icons are decoded from embedded image bytes when the class loads, so the buttons need
     * no separate image resource at run time.
     */
    private static final ImageIcon nextIcon = new ImageIcon(new byte[] {
            (byte)71, (byte)73, (byte)70, (byte)56, (byte)55, (byte)97, (byte)16, (byte)0, (byte)16, (byte)0, (byte)-91, (byte)47, (byte)0, (byte)58, (byte)58, (byte)58, (byte)59, (byte)58, (byte)59, (byte)64, (byte)64, (byte)64, (byte)64, (byte)64, (byte)65, (byte)64, (byte)65, (byte)64, (byte)70, (byte)70, (byte)70, (byte)70, (byte)70, (byte)71, (byte)71, (byte)70, (byte)70, (byte)71, (byte)70, (byte)71, (byte)70, (byte)71, (byte)70, (byte)71, (byte)71, (byte)70, (byte)76, (byte)76, (byte)76, (byte)76, (byte)76, (byte)77, (byte)76, (byte)77, (byte)77, (byte)77, (byte)77, (byte)76, (byte)82, (byte)82, (byte)83, (byte)83, (byte)82, (byte)83, (byte)82, (byte)83, (byte)82, (byte)83, (byte)83, (byte)82, (byte)83, (byte)83, (byte)83, (byte)89, (byte)89, (byte)89, (byte)95, (byte)95, (byte)95, (byte)101, (byte)101, (byte)101, (byte)102, (byte)101, (byte)101, (byte)101, (byte)102, (byte)101, (byte)101, (byte)102, (byte)102, (byte)108, (byte)107, (byte)107, (byte)108, (byte)107, (byte)108, (byte)108, (byte)108, (byte)108, (byte)113, (byte)113, (byte)113, (byte)113, (byte)114, (byte)113, (byte)113, (byte)114, (byte)114, (byte)114, (byte)114, (byte)113, (byte)120, (byte)120, (byte)120, (byte)126, (byte)126, (byte)126, (byte)126, (byte)126, (byte)127, (byte)-124, (byte)-124, (byte)-124, (byte)-123, (byte)-123, (byte)-124, (byte)-118, (byte)-118, (byte)-118, (byte)-117, (byte)-118, (byte)-118, (byte)-117, (byte)-118, (byte)-117, (byte)-118, (byte)-117, (byte)-118, (byte)-118, (byte)-117, (byte)-117, (byte)-112, (byte)-112, (byte)-111, (byte)-112, (byte)-111, (byte)-111, (byte)-111, (byte)-111, (byte)-111, (byte)-18, (byte)-18, (byte)-18, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)44, (byte)0, (byte)0, (byte)0, (byte)0, (byte)16, (byte)0, (byte)16, (byte)0, (byte)0, (byte)6, (byte)100, (byte)64, (byte)-105, (byte)112, (byte)72, (byte)44, (byte)26, (byte)-123, (byte)-84, (byte)-44, (byte)-47, (byte)-40, (byte)82, (byte)-111, (byte)68, (byte)75, (byte)-30, (byte)-87, (byte)36, (byte)10, (byte)-127, (byte)-94, (byte)-61, (byte)-22, (byte)103, (byte)99, (byte)-63, (byte)10, (byte)59, (byte)26, (byte)75, (byte)-123, (byte)82, (byte)108, (byte)-103, (byte)72, (byte)-93, (byte)-112, (byte)-121, (byte)-125, (byte)25, (byte)71, (byte)28, (byte)-61, (byte)85, (byte)-22, (byte)105, (byte)-43, (byte)92, (byte)-58, (byte)19, (byte)-121, (byte)65, (byte)32, (byte)68, (byte)-47, (byte)63, (byte)97, (byte)99, (byte)16, (byte)11, (byte)8, (byte)2, (byte)0, (byte)89, (byte)33, (byte)31, (byte)28, (byte)25, (byte)99, (byte)15, (byte)14, (byte)5, (byte)4, (byte)-121, (byte)81, (byte)19, (byte)11, (byte)7, (byte)-111, (byte)88, (byte)19, (byte)13, (byte)10, (byte)-122, (byte)88, (byte)18, (byte)14, (byte)9, (byte)-100, (byte)88, (byte)12, (byte)10, (byte)3, (byte)-110, (byte)94, (byte)2, (byte)1, (byte)94, (byte)-86, (byte)65, (byte)0, (byte)59
    });

    private static final ImageIcon previousIcon = new ImageIcon(new byte[] {
            (byte)71, (byte)73, (byte)70, (byte)56, (byte)55, (byte)97, (byte)16, (byte)0, (byte)16, (byte)0, (byte)-91, (byte)53, (byte)0, (byte)59, (byte)59, (byte)59, (byte)60, (byte)59, (byte)59, (byte)59, (byte)60, (byte)59, (byte)65, (byte)65, (byte)65, (byte)66, (byte)65, (byte)65, (byte)66, (byte)65, (byte)66, (byte)65, (byte)66, (byte)65, (byte)66, (byte)66, (byte)65, (byte)72, (byte)71, (byte)71, (byte)72, (byte)71, (byte)72, (byte)71, (byte)72, (byte)72, (byte)72, (byte)72, (byte)72, (byte)77, (byte)77, (byte)78, (byte)78, (byte)77, (byte)77, (byte)78, (byte)78, (byte)77, (byte)78, (byte)78, (byte)78, (byte)84, (byte)84, (byte)83, (byte)84, (byte)84, (byte)84, (byte)90, (byte)89, (byte)90, (byte)89, (byte)90, (byte)90, (byte)90, (byte)90, (byte)90, (byte)96, (byte)95, (byte)96, (byte)95, (byte)96, (byte)96, (byte)96, (byte)96, (byte)96, (byte)102, (byte)102, (byte)102, (byte)108, (byte)108, (byte)108, (byte)108, (byte)109, (byte)108, (byte)114, (byte)114, (byte)114, (byte)114, (byte)115, (byte)114, (byte)115, (byte)115, (byte)114, (byte)120, (byte)120, (byte)121, (byte)121, (byte)120, (byte)120, (byte)121, (byte)120, (byte)121, (byte)120, (byte)121, (byte)120, (byte)121, (byte)121, (byte)121, (byte)126, (byte)126, (byte)126, (byte)127, (byte)126, (byte)126, (byte)126, (byte)127, (byte)126, (byte)126, (byte)127, (byte)127, (byte)127, (byte)127, (byte)126, (byte)127, (byte)127, (byte)127, (byte)-124, (byte)-124, (byte)-124, (byte)-123, (byte)-124, (byte)-124, (byte)-124, (byte)-123, (byte)-124, (byte)-123, (byte)-123, (byte)-124, (byte)-123, (byte)-123, (byte)-123, (byte)-118, (byte)-118, (byte)-117, (byte)-117, (byte)-117, (byte)-118, (byte)-117, (byte)-117, (byte)-117, (byte)-111, (byte)-112, (byte)-111, (byte)-111, (byte)-111, (byte)-112, (byte)-111, (byte)-111, (byte)-111, (byte)-18, (byte)-18, (byte)-18, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)44, (byte)0, (byte)0, (byte)0, (byte)0, (byte)16, (byte)0, (byte)16, (byte)0, (byte)0, (byte)6, (byte)104, (byte)64, (byte)-102, (byte)112, (byte)72, (byte)44, (byte)26, (byte)-123, (byte)51, (byte)-40, (byte)-47, (byte)-104, (byte)108, (byte)-95, (byte)-106, (byte)-61, (byte)38, (byte)10, (byte)4, (byte)-91, (byte)37, (byte)85, (byte)36, (byte)81, (byte)85, (byte)-10, (byte)98, (byte)-103, (byte)66, (byte)-43, (byte)24, (byte)108, (byte)53, (byte)2, (byte)117, (byte)52, (byte)-104, (byte)11, (byte)37, (byte)-30, (byte)-120, (byte)-66, (byte)82, (byte)-89, (byte)15, (byte)39, (byte)-109, (byte)94, (byte)63, (byte)22, (byte)6, (byte)-95, (byte)43, (byte)85, (byte)-6, (byte)108, (byte)-24, (byte)23, (byte)18, (byte)17, (byte)13, (byte)9, (byte)5, (byte)2, (byte)67, (byte)37, (byte)30, (byte)127, (byte)105, (byte)18, (byte)16, (byte)13, (byte)10, (byte)7, (byte)-121, (byte)68, (byte)-117, (byte)22, (byte)18, (byte)85, (byte)66, (byte)24, (byte)21, (byte)19, (byte)16, (byte)109, (byte)-105, (byte)20, (byte)16, (byte)12, (byte)10, (byte)3, (byte)-105, (byte)52, (byte)12, (byte)8, (byte)3, (byte)1, (byte)-92, (byte)52, (byte)4, (byte)0, (byte)-86, (byte)85, (byte)65, (byte)0, (byte)59
    });

    /**
     * The listener for actions in the Find Text dialog.
     */
    static class FindListener implements ActionListener, KeyListener, CaretListener {
        /**
         * Set once in the constructor. The viewer performs the actual search, and the dialog
         * supplies the controls whose state is read and updated.
         */
        private final InfoViewerFrame viewer;
        private final FindDialog dialog;

        /**
         * Construct a FindListener.
         *
         * @param dialog the Find Text dialog whose controls are used.
         * @param viewer the frame that gets all the actions from the listener.
         */
        public FindListener(FindDialog dialog, InfoViewerFrame viewer) {
            this.viewer = viewer;
            this.dialog = dialog;
        }

        /**
         * A button has been pressed.
         *
         * @param event the event to be processed.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            // Only the two buttons are registered for action events, so the cast always sees a
            // JButton. No action command is set on either button, and Swing then returns the
            // button's text, so the command equals PREVIOUS_LABEL or NEXT_LABEL.
            String command = ((JButton) event.getSource()).getActionCommand();

            // These literals must match the button labels. Changing the label text without
            // changing them would make the buttons silently do nothing.
            if (command.equals("Next")) {
                dialog.searchBackward = false;
                this.search(true);
            } else if (command.equals("Previous")) {
                dialog.searchBackward = true;
                this.search(true);
            }
        } // actionPerformed

        /**
         * The caret has been moved.
         *
         * @param event the event trigger.
         */
        @Override
        public void caretUpdate(CaretEvent event) {
            // This fires on every caret move in the field, including each typed or deleted
            // character. It gives an incremental search with restart false, and it also runs when
            // the user only moves the caret.
            this.search(false);
        }

        /**
         * A key has been typed in the search field; intercept
         * enter key presses.
         *
         * @param ke details of what key was pressed.
         */
        @Override
        public void keyTyped(KeyEvent ke) {
            // Enter runs an explicit search in whatever direction searchBackward last recorded. It
            // passes restart true, just as the buttons do.
            if (ke.getKeyChar() == '\n')
                this.search(true);
            // no need to process other keys
        } // keyTyped

        // required by KeyListener
        // we are not interested in any other keys
        @Override
        public void keyPressed(KeyEvent k) { }
        @Override
        public void keyReleased(KeyEvent k) { }

        /**
         * Perform a search for the target string.
         *
         * @param restart passed on to the viewer's search; true for an explicit search request.
         */
        private void search(boolean restart) {
            // An empty field disables both buttons and falls through to reset the normal colours.
            // The viewer is not asked to search for an empty string.
            if (dialog.searchField.getText() != null &&
                    !dialog.searchField.getText().equals("")) {

                dialog.previousButton.setEnabled(true);
                dialog.nextButton.setEnabled(true);

                // The viewer's return value is tested only for sign: a negative value means no
                // match. Any other value falls through to the colour reset below.
                if (viewer.search(dialog.searchField.getText(), dialog.searchBackward,
                        dialog.matchCaseCheckBox.isSelected(), restart) < 0) {
                    // The early return keeps the white-on-red error colours in place, skipping the
                    // reset below. They stay until a later search finds a match or the field is
                    // emptied.
                    dialog.searchField.setForeground(Color.WHITE);
                    dialog.searchField.setBackground(FindDialog.errorColor);
                    return;
                }
            } else {
                dialog.previousButton.setEnabled(false);
                dialog.nextButton.setEnabled(false);
            }

            // This is reached both after a successful search and after clearing the field. Either
            // way, any earlier error colouring is undone.
            dialog.searchField.setForeground(Color.BLACK);
            dialog.searchField.setBackground(Color.WHITE);
        }  // search
    } // FindDialog.FindListener

} // FindDialog
