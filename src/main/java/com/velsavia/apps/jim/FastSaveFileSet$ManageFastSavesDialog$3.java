package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FastSaveFileSet$ManageFastSavesDialog$3 implements ActionListener {
    final FastSaveFileSet$ManageFastSavesDialog dialog;

    FastSaveFileSet$ManageFastSavesDialog$3(FastSaveFileSet$ManageFastSavesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Logging changes as soon as the box is clicked, not when a list is used.
        FastSaveFileSet.setLoggingFastSaves(this.dialog.logCheckBox.isSelected());
    }
}
