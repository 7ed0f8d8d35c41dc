package com.velsavia.dynamic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

class DynamicModel$SpecifierPanel$ModelChangedListener implements ActionListener {

    final DynamicModel$SpecifierPanel specifierPanel;

    DynamicModel$SpecifierPanel$ModelChangedListener(DynamicModel$SpecifierPanel specifierPanel) {
        this.specifierPanel = specifierPanel;
    }

    /**
     * Forwards the event to every registered listener in order. The lock is held throughout, so
     * registration calls wait until dispatch ends.
     */
    public void actionPerformed(final ActionEvent e) {
        synchronized (this.specifierPanel.actionListeners) {
            for (Iterator it = this.specifierPanel.actionListeners.iterator(); it.hasNext(); ) {
                ActionListener al = (ActionListener)it.next();
                al.actionPerformed(e);
            }
        }
    }
}
