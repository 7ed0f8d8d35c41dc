/*
 * Builds the advanced options of diffeomorphic registration: four check boxes, plus a movie check
 * box with a frame-count spinner. They are held in an extra panel that starts hidden under a
 * toggle button. The constructor loads every control from the preference store, the getters read
 * the controls directly, and savePreferences writes the same keys back, so a saved panel reloads
 * to the same state. Error messages go to the parent registration frame.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.RegisterFrame;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A panel of the advanced options of diffeomorphic registration, shown by a toggle button.
 */
class AdvancedPanel extends JPanel implements PreferencesSettable
{
   private static final String RESOLUTION_MOVIE_KEY = "saveResolutionMovie";
   private static final String JACOBI_MOVIE_KEY = "saveJacobiMovie";
   private static final String VECTOR_FIELDS_KEY = "saveVectorFields";
   private static final String DEFORMED_IMAGES_KEY = "saveDeformedImages";
   private static final String MOVIE_FRAMES_KEY = "movieFrames";

   private final RegisterFrame parent;

   /** Shows and hides the extra panel. */
   final JToggleButton extraPanelToggle = new JToggleButton("Advanced options");

   /** The advanced options. */
   final JPanel extraPanel = new JPanel();

   /** A spacer below the advanced options, shown with them. */
   final Component extraComponent = new JPanel();

   private final JCheckBox resolutionMovieCheckBox = new JCheckBox("Save the vector fields");
   private final JCheckBox jacobiMovieCheckBox = new JCheckBox("Save the Jacobian determinants");
   private final JCheckBox vectorFieldsCheckBox = new JCheckBox("Match the intensities");
   private final JCheckBox deformedImagesCheckBox = new JCheckBox("Save the half-way images");
   private final JCheckBox movieCheckBox = new JCheckBox("Save a movie with frames:");
   private final JSpinner movieFramesSpinner;

   /**
    * Constructor.
    *
    * @param parent          the registration frame.
    * @param preferenceStore the stored preferences.
    */
   AdvancedPanel(final RegisterFrame parent,
                 final Preferences preferenceStore)
   {
      this.parent = parent;
      this.resolutionMovieCheckBox.setSelected(preferenceStore.getBoolean(RESOLUTION_MOVIE_KEY, false));
      this.jacobiMovieCheckBox.setSelected(preferenceStore.getBoolean(JACOBI_MOVIE_KEY, false));
      this.vectorFieldsCheckBox.setSelected(preferenceStore.getBoolean(VECTOR_FIELDS_KEY, false));
      this.deformedImagesCheckBox.setSelected(preferenceStore.getBoolean(DEFORMED_IMAGES_KEY, false));
      // The frame count doubles as the movie switch: a stored 0 or 1 means no movie.
      final int frames = preferenceStore.getInt(MOVIE_FRAMES_KEY, 0);
      this.movieCheckBox.setSelected(frames > 1);
      // The start value is clamped to the 2 to 100 range because SpinnerNumberModel rejects a
      // value outside its bounds; a stored 0 starts at 2 with the movie unchecked, and a stored
      // 150 starts at 100 with it checked.
      this.movieFramesSpinner = new JSpinner(new SpinnerNumberModel(Math.max(2, Math.min(100, frames)), 2, 100, 1));

      this.extraPanel.setLayout(new GridBagLayout());
      int y = 0;
      // Each of the four check boxes takes a full row across both columns, so the movie check box
      // and its spinner share the row after them.
      for (final JCheckBox box : new JCheckBox[]{this.resolutionMovieCheckBox, this.jacobiMovieCheckBox,
                                                  this.vectorFieldsCheckBox, this.deformedImagesCheckBox})
         GridBagConstrainer.constrain(this.extraPanel, box, 0, y++, 2, 1,
                                      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                      1.0, 0.0, 0, 5, 0, 5);
      GridBagConstrainer.constrain(this.extraPanel, this.movieCheckBox, 0, y, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 5, 0, 5);
      GridBagConstrainer.constrain(this.extraPanel, this.movieFramesSpinner, 1, y, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);

      this.setBorder(new TitledBorder("Advanced"));
      this.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(this, this.extraPanelToggle, 0, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 5, 0, 5);
      GridBagConstrainer.constrain(this, this.extraPanel, 0, 1, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      GridBagConstrainer.constrain(this, this.extraComponent, 0, 2, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      // The extra panel and its spacer start hidden whatever was stored; this class itself never
      // shows them again.
      this.extraPanel.setVisible(false);
      this.extraComponent.setVisible(false);
      this.extraPanelToggle.addActionListener(new ExtraPanelToggleListener(this, parent));
   }

   boolean isSaveResolutionMovie()
   {
      return this.resolutionMovieCheckBox.isSelected();
   }

   boolean isSaveJacobiMovie()
   {
      return this.jacobiMovieCheckBox.isSelected();
   }

   boolean isSaveVectorFields()
   {
      return this.vectorFieldsCheckBox.isSelected();
   }

   boolean isSaveDeformedImages()
   {
      return this.deformedImagesCheckBox.isSelected();
   }

   /**
    * @return the number of movie frames, or null if no movie is wanted.
    */
   Integer getNumberOfMovieFrames()
   {
      // The spinner's model was built from ints, so its value is an Integer; null, not zero, tells
      // the caller that no movie is wanted.
      return this.movieCheckBox.isSelected() ? (Integer) this.movieFramesSpinner.getValue() : null;
   }

   /**
    * Enables or disables the options that only apply to a registration.
    *
    * @param enabled true to enable them.
    */
   void setOptionsEnabled(final boolean enabled)
   {
      // Only these two boxes depend on the mode; the remaining check boxes and the movie controls
      // stay enabled.
      this.resolutionMovieCheckBox.setEnabled(enabled);
      this.jacobiMovieCheckBox.setEnabled(enabled);
   }

   @Override
   public void savePreferences(final Preferences prefs)
   {
      prefs.putBoolean(RESOLUTION_MOVIE_KEY, this.isSaveResolutionMovie());
      prefs.putBoolean(JACOBI_MOVIE_KEY, this.isSaveJacobiMovie());
      prefs.putBoolean(VECTOR_FIELDS_KEY, this.isSaveVectorFields());
      prefs.putBoolean(DEFORMED_IMAGES_KEY, this.isSaveDeformedImages());
      // No movie is stored as 0, which the constructor reads back as an unchecked movie box.
      final Integer frames = this.getNumberOfMovieFrames();
      prefs.putInt(MOVIE_FRAMES_KEY, (frames == null) ? 0 : frames);
   }

   @Override
   public void setDefaults()
   {
      // The frame spinner keeps its value; clearing the movie box alone already makes
      // getNumberOfMovieFrames return null.
      this.resolutionMovieCheckBox.setSelected(false);
      this.jacobiMovieCheckBox.setSelected(false);
      this.vectorFieldsCheckBox.setSelected(false);
      this.deformedImagesCheckBox.setSelected(false);
      this.movieCheckBox.setSelected(false);
   }

   @Override
   public void showError(final String message)
   {
      this.parent.showError(message);
   }
} // class AdvancedPanel
