package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FastSaveFileSet$ManageFastSavesDialog$2 implements ActionListener {
    final FastSaveFileSet$ManageFastSavesDialog dialog;

    FastSaveFileSet$ManageFastSavesDialog$2(FastSaveFileSet$ManageFastSavesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Use button: applies the selected list to the parent frame and hides this modal dialog.
        this.dialog.saveAndClose();
    }
}
