package com.velsavia.apps.jim;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * The listener for actions in the Find Text dialog.
 */
class FindDialog$FindListener implements ActionListener, KeyListener, CaretListener {
    private final InfoViewerFrame viewer;
    private final FindDialog dialog;


    /**
     * Construct a FindListener.
     *
     * @param dialog the Find Text dialog whose controls are used.
     * @param viewer the frame that gets all the actions from the listener.
     */
    public FindDialog$FindListener(FindDialog dialog, InfoViewerFrame viewer) {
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
        // A JButton's default action command is its text, so these strings must match FindDialog's
        // button labels. The cast holds because the listener is only added as an action listener
        // to buttons.
        String command = ((JButton) event.getSource()).getActionCommand();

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
        // Searches as the user types, with restart false and in the last chosen direction.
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
        // Enter arrives as '\n' and repeats the search as an explicit request.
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
        // Empty text disables both buttons and falls through to clear any error colours.
        if (dialog.searchField.getText() != null &&
                !dialog.searchField.getText().equals("")) {

            dialog.previousButton.setEnabled(true);
            dialog.nextButton.setEnabled(true);

            // A negative result means the text was not found. The field turns red, and the return
            // skips the colour reset below.
            if (viewer.findText(dialog.searchField.getText(), dialog.searchBackward,
                    dialog.matchCaseCheckBox.isSelected(), restart) < 0) {
                dialog.searchField.setForeground(Color.WHITE);
                dialog.searchField.setBackground(FindDialog.errorColor);
                return;
            }
        } else {
            dialog.previousButton.setEnabled(false);
            dialog.nextButton.setEnabled(false);
        }

        dialog.searchField.setForeground(Color.BLACK);
        dialog.searchField.setBackground(Color.WHITE);
    }  // search
} // FindDialog.FindListener
