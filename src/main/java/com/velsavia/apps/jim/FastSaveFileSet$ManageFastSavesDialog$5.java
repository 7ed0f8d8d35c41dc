package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FastSaveFileSet$ManageFastSavesDialog$5 implements ActionListener {
    final FastSaveFileSet$ManageFastSavesDialog dialog;

    FastSaveFileSet$ManageFastSavesDialog$5(FastSaveFileSet$ManageFastSavesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Edit button; editList does nothing when no list is selected.
        this.dialog.editList();
    }
}
