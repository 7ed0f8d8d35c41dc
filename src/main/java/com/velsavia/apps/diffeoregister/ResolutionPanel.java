/*
 * Offers three registration settings as spinners: the largest number of samples across the images,
 * the number of integration time steps, and the iteration limit per resolution. An intra-subject
 * check box completes the panel. Each control is loaded from the preference store and clamped into
 * its spinner's range, read back by typed getters, and saved under the same keys, while
 * setDefaults restores the constants declared here. The time-step and iteration limits come from
 * DiffeoRegisterWorker.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A panel to set the resolution and the number of steps of diffeomorphic registration.
 */
class ResolutionPanel extends JPanel implements PreferencesSettable
{
   private static final String MAX_FOV_KEY = "multiResMaxFOV";
   private static final String COARSEST_KEY = "multiResCoarsest";
   private static final String STEPS_KEY = "steps";
   private static final String EULER_KEY = "euler";

   /**
    * These defaults are used when no preference is stored, and by setDefaults.
    */
   private static final int DEFAULT_MAX_FOV = 256;
   private static final int DEFAULT_COARSEST = 16;
   private static final int DEFAULT_STEPS = 100;

   private final MessageShower messageShower;
   private final JSpinner maxFOVSpinner;
   private final JSpinner coarsestSpinner;
   private final JSpinner stepsSpinner;
   private final JCheckBox eulerCheckBox = new JCheckBox("Intra-subject registration");

   /**
    * Constructor.
    *
    * @param parent          the parent for messages.
    * @param preferenceStore the stored preferences.
    */
   ResolutionPanel(final MessageShower parent,
                   final Preferences preferenceStore)
   {
      this.messageShower = parent;
      // Stored values are clamped before the models are built because SpinnerNumberModel rejects a
      // start value outside its bounds; a stored 2000 samples starts at 1024, and a stored 4
      // starts at 8.
      this.maxFOVSpinner = new JSpinner(new SpinnerNumberModel(clamp(preferenceStore.getInt(MAX_FOV_KEY, DEFAULT_MAX_FOV), 8, 1024), 8, 1024, 8));
      // Integer division then doubling rounds an odd stored count down to an even one before
      // clamping, so 17 becomes 16, in keeping with the step of 2.
      this.coarsestSpinner = new JSpinner(new SpinnerNumberModel(clamp(preferenceStore.getInt(COARSEST_KEY, DEFAULT_COARSEST) / 2 * 2,
         DiffeoRegisterWorker.minTimeSteps, DiffeoRegisterWorker.maxTimeSteps), DiffeoRegisterWorker.minTimeSteps,
         DiffeoRegisterWorker.maxTimeSteps, 2));
      this.stepsSpinner = new JSpinner(new SpinnerNumberModel(clamp(preferenceStore.getInt(STEPS_KEY, DEFAULT_STEPS), 1, DiffeoRegisterWorker.maxIterationsLimit), 1, DiffeoRegisterWorker.maxIterationsLimit, 1));
      this.eulerCheckBox.setSelected(preferenceStore.getBoolean(EULER_KEY, false));
      this.maxFOVSpinner.setToolTipText("Set the largest number of samples across the images");
      this.coarsestSpinner.setToolTipText("Set the number of integration time steps");
      this.stepsSpinner.setToolTipText("Set the maximum number of iterations at each resolution");
      this.eulerCheckBox.setToolTipText("Select for registration of images of one subject");

      this.setBorder(new TitledBorder("Resolution"));
      this.setLayout(new GridBagLayout());
      int y = 0;
      // Each addRow call fills one row and returns the next index, so the rows follow the order of
      // these calls and the check box lands under the last one.
      y = addRow(new JLabel("Maximum samples:"), this.maxFOVSpinner, y);
      y = addRow(new JLabel("Integration steps:"), this.coarsestSpinner, y);
      y = addRow(new JLabel("Iterations:"), this.stepsSpinner, y);
      GridBagConstrainer.constrain(this, this.eulerCheckBox, 0, y, 2, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 5, 0, 5);
   }

   /** Adds a label and a spinner on a row, and returns the next row. */
   private int addRow(final JLabel label, final JSpinner spinner, final int y)
   {
      GridBagConstrainer.constrain(this, label, 0, y, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 5, 0, 5);
      GridBagConstrainer.constrain(this, spinner, 1, y, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      return y + 1;
   }

   /** Keeps a stored value within the spinner's range. */
   private static int clamp(final int value, final int min, final int max)
   {
      // With value 2000, min 8 and max 1024, min(1024, 2000) gives 1024, and max(8, 1024) keeps
      // it.
      return Math.max(min, Math.min(max, value));
   }

   int getMultiResRescaleMaxFOV()
   {
      // The models hold Integer values because they were built from ints, so these casts hold.
      return (Integer) this.maxFOVSpinner.getValue();
   }

   int getMultiResRescaleCoarsest()
   {
      return (Integer) this.coarsestSpinner.getValue();
   }

   int getSteps()
   {
      return (Integer) this.stepsSpinner.getValue();
   }

   boolean isEulerAlgorithm()
   {
      return this.eulerCheckBox.isSelected();
   }

   @Override
   public void setEnabled(final boolean enabled)
   {
      super.setEnabled(enabled);
      // JPanel.setEnabled does not reach child components, so each control is switched on its own.
      this.maxFOVSpinner.setEnabled(enabled);
      this.coarsestSpinner.setEnabled(enabled);
      this.stepsSpinner.setEnabled(enabled);
      this.eulerCheckBox.setEnabled(enabled);
   }

   @Override
   public void savePreferences(final Preferences prefs)
   {
      // The keys match those read in the constructor, so saved values come back through the same
      // clamps.
      prefs.putInt(MAX_FOV_KEY, this.getMultiResRescaleMaxFOV());
      prefs.putInt(COARSEST_KEY, this.getMultiResRescaleCoarsest());
      prefs.putInt(STEPS_KEY, this.getSteps());
      prefs.putBoolean(EULER_KEY, this.isEulerAlgorithm());
   }

   @Override
   public void setDefaults()
   {
      this.maxFOVSpinner.setValue(DEFAULT_MAX_FOV);
      this.coarsestSpinner.setValue(DEFAULT_COARSEST);
      this.stepsSpinner.setValue(DEFAULT_STEPS);
      this.eulerCheckBox.setSelected(false);
   }

   @Override
   public void showError(final String message)
   {
      this.messageShower.showError(message);
   }
} // class ResolutionPanel
