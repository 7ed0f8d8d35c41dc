package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * A dialog to manage fast-save file name sets.
 */
class FastSaveFileSet$ManageFastSavesDialog extends JDialog {
    private final ImageDisplayFrame parentFrame;
    /**
     * Holds names only. getSelectedSet and deleteList match by name, so the first set with a given
     * name wins.
     */
    private DefaultListModel<String> listModel = new DefaultListModel();
    final JList<String> fastSaveList = new JList(this.listModel);
    private final JTextField messageField = new JTextField();
    final JButton editButton = new JButton("Edit Selected List");
    final JButton deleteButton = new JButton("Delete Selected List");
    final JButton useButton = new JButton("Use Selected List");
    final JCheckBox logCheckBox = new JCheckBox("Log fast saves to \"FastSaveLog.txt\"");

    /**
     * Modal dialog: showing it blocks the caller until Done or Use hides it. The model's indices
     * follow the order returned by getFastSaveFileSets.
     */
    FastSaveFileSet$ManageFastSavesDialog(ImageDisplayFrame parentFrame) {
        super(parentFrame, "Manage Fast-Save Lists", true);

        this.fastSaveList.setToolTipText("Shows the current set of fast-save file lists.");
        this.editButton.setToolTipText("Click to edit the selected fast-save list.");
        this.deleteButton.setToolTipText("Click to delete fast-save list.");
        this.useButton.setToolTipText("<html>Click to use the selected fast-save list<br>and exit this dialog.");
        this.logCheckBox.setToolTipText("<html>Select to log all fast saves to the file <b>FastSaveLog.txt</b> in the current folder.");

        this.logCheckBox.setSelected(FastSaveFileSet.isLoggingFastSaves());

        this.parentFrame = parentFrame;

        List<FastSaveFileSet> currentFastSaveFileSets = FastSaveFileSet.getFastSaveFileSets();
        FastSaveFileSet selectedFileSet = FastSaveFileSet.getSelectedFastSaveFileSet();

        int i = 0;
        for (FastSaveFileSet fileSet : currentFastSaveFileSets) {
            this.listModel.addElement(fileSet.getName());
            // The selection is made before the listener is added, so no event fires. If several
            // sets are equal, the last one stays selected.
            if (fileSet.equals(selectedFileSet))
                this.fastSaveList.setSelectedIndex(i);
            i++;
        }

        // handle list selection events
        this.fastSaveList.addListSelectionListener(new FastSaveFileSet$ManageFastSavesDialog$1(this));

        // The initial button state is set by hand, because the listener was not yet attached when
        // the selection was made.
        boolean atTop = this.fastSaveList.getSelectedIndex() == 0;
        this.editButton.setEnabled(!atTop);
        this.deleteButton.setEnabled(!atTop);
        this.useButton.setEnabled(this.fastSaveList.getSelectedIndex() >= 0);

        JButton newButton = new JButton("Create a New List");
        newButton.setToolTipText("Click to create a new Fast-Save File List");

        Insets margins = ComponentUtils.NULL_INSETS;

        this.useButton.setMargin(margins);
        this.useButton.addActionListener(new FastSaveFileSet$ManageFastSavesDialog$2(this));

        this.logCheckBox.addActionListener(new FastSaveFileSet$ManageFastSavesDialog$3(this));

        newButton.setMargin(margins);
        newButton.addActionListener(new FastSaveFileSet$ManageFastSavesDialog$4(this));

        this.editButton.setMargin(margins);
        this.editButton.addActionListener(new FastSaveFileSet$ManageFastSavesDialog$5(this));

        this.deleteButton.setMargin(margins);
        this.deleteButton.addActionListener(new FastSaveFileSet$ManageFastSavesDialog$6(this));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        // This row-0 spacer spans 5 columns and takes all spare height, pushing the button row
        // down.
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),    0, 0, 5, 1, GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, 0.0, 1.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),    0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        // -1 is the value of GridBagConstraints.RELATIVE, so each cell follows the previous one in
        // row 1. Spacer weights 1.0, 0.5, 0.5, 1.0 and 0.5 share spare width between the buttons.
        GridBagConstrainer.constrain(buttonPanel, newButton,       -1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),    -1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0.50, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, this.editButton, -1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),    -1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0.50, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, this.deleteButton, -1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),    -1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, this.useButton,  -1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), -1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0.50, 0.0, 0, 0, 0, 0);
        // A gridwidth of 0 is the value of GridBagConstraints.REMAINDER, so the checkbox takes the
        // rest of row 2.
        GridBagConstrainer.constrain(buttonPanel, this.logCheckBox, 0, 2, 0, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 6, 10, 0, 0);

        this.messageField.setEditable(false);

        DoneButton doneButton = new DoneButton(this);
        doneButton.setToolTipText("Click to finish managing fast-save file lists.");

        JPanel southPanel = new JPanel();
        southPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(southPanel, this.messageField, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(southPanel, doneButton,        1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0, 0, 0, 0, 0);


        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        JScrollPane scrollPane = new JScrollPane(this.fastSaveList);
        this.fastSaveList.setVisibleRowCount(5);

        GridBagConstrainer.constrain(contentPane, new JLabel("Current fast-save file name lists"), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, scrollPane,  0, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 10, 0, 10);
        GridBagConstrainer.constrain(contentPane, buttonPanel, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, southPanel,  0, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0, 0, 0, 0, 0);

        this.pack();
        FrameUtils.centreComponent(this, parentFrame);
    } // constructor

    /**
     * getSelectedSet returns null when nothing is selected. The Use button is disabled in that
     * state, so this normally runs with a selection.
     */
    final void saveAndClose() {
        FastSaveFileSet selectedSet = getSelectedSet();
        this.parentFrame.setFastSaveFileSet(selectedSet);
        FastSaveFileSet.setSelectedFastSaveFileSet(selectedSet);
        this.setVisible(false);
    }

    final void createList() {
        try
        {
            // A null name is passed here, whereas editList passes the selected set's name.
            new FastSaveFileSet$FastSaveFileSetDialog(this,
                    "/com/velsavia/apps/jim", null).setVisible(true);
        } catch (InvalidArgumentException e1) {
            this.showMessage("Error: " + e1.getMessage());
        }
    }

    final void editList() {
        try
        {
            FastSaveFileSet selectedSet = this.getSelectedSet();
            if (selectedSet == null)
                return;
            new FastSaveFileSet$FastSaveFileSetDialog(this,
                    "/com/velsavia/apps/jim", selectedSet.getName()).setVisible(true);
        } catch (InvalidArgumentException e1) {
            this.showMessage("Error: " + e1.getMessage());
        }
    }

    final void deleteList() {
        FastSaveFileSet selectedSet = this.getSelectedSet();
        if (selectedSet == null)
            return;
        FastSaveFileSet.deleteFastSaveFileSet(selectedSet);

        // Keeps the shown names in step with the stored sets; removeElement drops only the first
        // entry equal to this name.
        this.listModel.removeElement(selectedSet.getName());
    }

    /**
     * Replace an existing set of the same name, or add to the end of the list.
     * @param fileSet the new set of fast save file names.
     */
    void replaceOrAddSet(FastSaveFileSet fileSet) {
        // A set with an existing name keeps its index, so the model, which holds names, needs no
        // change. Only a new name is appended to both lists, which keeps their indices aligned.
        List<FastSaveFileSet> currentFastSaveFileSets = FastSaveFileSet.getFastSaveFileSets();
        boolean replaced = false;
        for (int i = 0; i < currentFastSaveFileSets.size(); i++)
            if ((currentFastSaveFileSets.get(i)).getName().equals(fileSet.getName())) {
                currentFastSaveFileSets.remove(i);
                currentFastSaveFileSets.add(i, fileSet);
                replaced = true;
                break;
            }


        if (!replaced) {
            currentFastSaveFileSets.add(fileSet);
            this.listModel.addElement(fileSet.getName());
        }

        // The list is written back in both cases, whether or not getFastSaveFileSets returned a
        // copy.
        FastSaveFileSet.setFastSaveFileSets(currentFastSaveFileSets);
    }

    /**
     * Returns null when nothing is selected or when no stored set has the selected name.
     */
    private FastSaveFileSet getSelectedSet() {
        String setName = this.fastSaveList.getSelectedValue();

        if (setName != null) {
            for (FastSaveFileSet fileSet : FastSaveFileSet.getFastSaveFileSets())
                if (fileSet.getName().equals(setName))
                    return fileSet;
        }

        return (FastSaveFileSet)null;
    }

    /**
     * Show a message in the status box.
     *
     * @param message the message to show.
     */
    public void showMessage(String message) {
        this.messageField.setText(message);
    }
} // ManageFastSavesDialog
