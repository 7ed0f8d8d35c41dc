package com.velsavia.dynamic;

import com.velsavia.fourier.FitException;
import com.velsavia.image.ColourMapping;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.PreferencesSettable;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;
import javax.swing.JPanel;
import java.awt.event.ActionEvent;
import java.util.Iterator;

/**
 * Interface for all 'dynamic' (i.e. time-series) models.
 */
public interface DynamicModel {

    /**
     * Fetch the name of this model.
     *
     * @return The name of this model.
     */
    public String getModelName();

    /**
     * Return a description of what this model does; e.g.
     * "General Linear Model".
     *
     * @return description of the model.
     */
    public String getModelDescription();

    /**
     * Get the names of the variables produced by the model.
     *
     * @return Names of the variables.
     */
    public String[] getVarNames();

    /**
     * Get the units explaining the variables.
     *
     * @return the units explaining the variable; e.g. "%" for the percentage variance explained by the model.
     */
    public String[] getVarUnits();

    /**
     * Fetch the default colour mappings for the variables produced by the model.
     *
     * @return array of ColourMapping
     */
    public ColourMapping[] getVarColourMappings();

    /**
     * Queries whether residual sum of squares result from this model
     * use Root Mean Square Difference (RMSDif) pixel values.
     *
     * @return Returns true if residual sum of squares use RMS difference.
     */
    public boolean computesRMSDiff();

    /**
     * Queries whether data should be corrected for auto-correlation prior to this model
     *
     * @return Returns true if data should be corrected for auto-correlation.
     */
    public boolean getCorrectAutoCorrelation();

    /**
     * Get the repeat time (seconds) for the model.
     *
     * @return The repeat time for the model, in seconds.
     */
    public float getDt();

    /**
     * Get whether Bonferroni adjustment should be applied.
     * @return Whether Bonferroni value should be applied.
     */
    public boolean getDoBonferroni();
      
    /**
     * Set the N value to be used for Bonferroni adjustment.
     * @param bonferroniN a float value to use for Bonferroni adjustments.
     * @throws InvalidArgumentException if a sensible value has not been specified.
     */
    public void setBonferroniN(final float bonferroniN) throws InvalidArgumentException;
    
    /**
     * Fit the model to the supplied time course data.
     * <p/>
     * The data array pointed to by <code>data</code> contains the time-series data,
     * stored in order of time.
     *
     * @param data           the data to yield a suitable data point for analysis.
     * @param dStart         Position of the 1st data point in the dataArray.
     * @param dStep          step between successive frames of the data in the input dataArray.
     * @param acEstimate     the auto correlation estimate.
     * @param checkAbortTask The task that will be polled to see if the operation has been aborted.
     * @return array of output time-series variables.
     * @throws FitException       if the model cannot be fitted to the data.
     * @throws CancelledException if the user tried to stop the fitting process.
     */
    public DynamicResult fit(final float[] data,
                             final int dStart,
                             final int dStep,
                             final int voxel,
                             final AutoCorrelationEstimate acEstimate,
                             final MonitorWorker checkAbortTask)
        throws FitException, CancelledException;

	/**
	 * A panel for specifying a dynamic model and its parameters.
	 * Usually, one of these panels will be specific to each model
	 * (implement a concrete implementation of DynamicModel) and
	 * will be a 'partner' of the object implementing that model
	 * (the latter implements the model via fit()).
	 */
	public abstract static class SpecifierPanel extends JPanel implements PreferencesSettable {

	    /**
	     * Used only to route error messages to the enclosing frame.
	     */
	    final protected AbstractDynamicFrame parentFrame;

	    protected SpecifierPanel(AbstractDynamicFrame parentFrame) {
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
	     * Public so that the tab-change handler in DynamicModelSelection.Panel can fire this panel's
	     * listeners directly.
	     */
	    public final ModelChangedListener modelChangedListener =
	            new ModelChangedListener(this);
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

		static class ModelChangedListener implements ActionListener {

		    final SpecifierPanel specifierPanel;

		    ModelChangedListener(SpecifierPanel specifierPanel) {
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
	} // end of SpecifierPanel class
} // end of interface DynamicModel
