package com.velsavia.apps.jim;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FastSaveFileSet$ManageFastSavesDialog$1 implements ListSelectionListener {
    final FastSaveFileSet$ManageFastSavesDialog dialog;

    FastSaveFileSet$ManageFastSavesDialog$1(FastSaveFileSet$ManageFastSavesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // The first list can never be edited or deleted. With no selection (-1), only the Use
        // button is disabled.
        boolean atTop = this.dialog.fastSaveList.getSelectedIndex() == 0;
        this.dialog.editButton.setEnabled(!atTop);
        this.dialog.deleteButton.setEnabled(!atTop);
        this.dialog.useButton.setEnabled(this.dialog.fastSaveList.getSelectedIndex() >= 0);
    }
}
