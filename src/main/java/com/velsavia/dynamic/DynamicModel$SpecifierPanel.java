package com.velsavia.dynamic;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

/**
 * A panel for specifying a dynamic model and its parameters.
 * Usually, one of these panels will be specific to each model
 * (implement a concrete implementation of DynamicModel) and
 * will be a 'partner' of the object implementing that model
 * (the latter implements the model via fit()).
 */
public abstract class DynamicModel$SpecifierPanel extends JPanel implements PreferencesSettable {

    /**
     * Used only to route error messages to the enclosing frame.
     */
    final protected AbstractDynamicFrame parentFrame;

    protected DynamicModel$SpecifierPanel(AbstractDynamicFrame parentFrame) {
        this.parentFrame = parentFrame;
    }

    /**
     * Generate a DynamicModel specified by this panel.
     *
     * @param dTstart int - index of dynamic image frame from which to start the time series.
     * @param dTend   int - index of dynamic image frame at which to end the time series.
     * @param dT      the repeat time, in seconds, of the dynamic acquisition
     * @param maskImage If applicable to the DynamicModel, a mask image for fitting each time series.
     * @return DynamicModel - a model specified by this panel.
     * @throws com.velsavia.util.InvalidArgumentException if a sensible value cannot be parsed from any of the
     * input boxes.
     */
    public abstract DynamicModel getModel(final int dTstart,
                                          final int dTend,
                                          final float dT,
                                          final ReadableImage maskImage)
            throws InvalidArgumentException;

    /**
     * Convenience function for showing an error message.
     *
     * @param msg the message to display.
     */
    public void showError(final String msg) {
        this.parentFrame.showError(msg);
    } // end of showError()

    // PreferencesSettable implementation
    public void setDefaults() {
        // No settings to reset at this level. Subclasses with their own controls override this.
        return;
    }
    /**
     * Nothing is saved at this level. Subclasses persist their own parameters.
     */
    public void savePreferences(Preferences prefs) {
        return;
    }

    // ActionEvent handling
    final List<ActionListener> actionListeners = new LinkedList<ActionListener>();
    /**
     * Public so that the tab-change handler in DynamicModelSelection$Panel can fire this panel's
     * listeners directly.
     */
    public final DynamicModel$SpecifierPanel$ModelChangedListener modelChangedListener =
            new DynamicModel$SpecifierPanel$ModelChangedListener(this);
    /**
     * Synchronized on the same list the model-changed listener iterates, so additions never
     * overlap a dispatch.
     */
    public void addActionListener(ActionListener al) {
        synchronized(this.actionListeners) {
            actionListeners.add(al);
        }
    }

    /**
     * List.remove() drops only the first occurrence of a listener added more than once.
     */
    public void removeActionListener(ActionListener al) {
        synchronized(this.actionListeners) {
            actionListeners.remove(al);
        }
    }

} // end of DynamicModel$SpecifierPanel class
