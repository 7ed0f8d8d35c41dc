package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FastSaveFileSet$ManageFastSavesDialog$4 implements ActionListener {
    final FastSaveFileSet$ManageFastSavesDialog dialog;

    FastSaveFileSet$ManageFastSavesDialog$4(FastSaveFileSet$ManageFastSavesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // New-list button; createList shows any error in the dialog's message field.
        this.dialog.createList();
    }
}
