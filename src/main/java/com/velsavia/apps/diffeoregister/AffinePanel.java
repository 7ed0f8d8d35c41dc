package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.RegisterFrame;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel to allow the user to set affine options.
 */
class AffinePanel extends JPanel implements PreferencesSettable
{
   /**
    * These are the keys under which the two check box states are stored. Changing them makes saved
    * settings revert to the defaults.
    */
   private static final String AFFINE_REGISTRATION_KEY = "affineRegistration";
   private static final String APPLY_AFFINE_KEY = "applyAffine";
   private static final boolean DEFAULT_PERFORM_AFFINE = true;
   /**
    * Performing an affine pre-registration and applying a stored transform are mutually exclusive
    * choices, and these defaults respect that.
    */
   private static final boolean DEFAULT_APPLY_AFFINE = false;

   final JCheckBox affineCheckBox = new JCheckBox("Perform affine pre-registration");

   final JCheckBox applyCheckBox = new JCheckBox("Apply affine transform");

   final FileSelectionPanel transformFileSelector;

   final RegisterFrame parent;


   /**
    * Constructor.
    *
    * @param parent          the parent frame.
    * @param preferenceStore the stored preferences.
    */
   AffinePanel(final RegisterFrame parent,
               final Preferences preferenceStore)
   {
      this.parent = parent;
      this.affineCheckBox.setToolTipText("<html>" +
              "Select to perform an affine registration before<br>" +
              "the diffeomorphic registration.");
      this.applyCheckBox.setToolTipText("<html>" +
              "Select to apply a previously computed affine registration.");
      this.transformFileSelector = new FileSelectionPanel(parent,
                                                          new String[]{"rtp"},
                                                          (ImageIcon) null,
                                                          "affine transform",
                                                          "contains the affine transform",
                                                          true);

      this.affineCheckBox.setSelected(preferenceStore.getBoolean(AFFINE_REGISTRATION_KEY, DEFAULT_PERFORM_AFFINE));
      this.applyCheckBox.setSelected(preferenceStore.getBoolean(APPLY_AFFINE_KEY, DEFAULT_APPLY_AFFINE));
      // Stored preferences could select both boxes. In that case performing the registration wins
      // and applying is cleared, which keeps the two choices exclusive.
      if (this.affineCheckBox.isSelected() && this.applyCheckBox.isSelected())
         this.applyCheckBox.setSelected(false);

      this.setBorder(new TitledBorder("Affine pre-registration"));
      this.setLayout(new GridBagLayout());

      int y = 0;
      GridBagConstrainer.constrain(this,
                                   this.affineCheckBox,
                                   0, y, 1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      y++;
      GridBagConstrainer.constrain(this,
                                   this.applyCheckBox,
                                   0, y, 1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      y++;
      GridBagConstrainer.constrain(this,
                                   this.transformFileSelector,
                                   0, y, 1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      y++;
      // The file selector is shown only while a stored transform is to be applied;
      // AffineCheckListener keeps it in step afterwards.
      this.transformFileSelector.setVisible(this.applyCheckBox.isSelected());

      // set up listeners
      AffineCheckListener acl = new AffineCheckListener(this);
      // One listener serves both boxes and tells them apart by the event source.
      this.affineCheckBox.addActionListener(acl);
      this.applyCheckBox.addActionListener(acl);
   } // constructor

   /**
    * Is the affine transform to be applied?
    *
    * @return true if the affine transform is to be applied.
    */
   boolean isApplyingAffine()
   {
      return this.applyCheckBox.isSelected();
   } // isApplyingAffine()

   /**
    * Load the affine transform, if set.
    *
    * @return the affine transform, or null if it is not set.
    * @throws InvalidArgumentException if the affine transform is set but could not be loaded.
    */
   AffineTransform3D loadAffineTransform()
           throws InvalidArgumentException
   {
      AffineTransform3D result = null;
      // When applying is not selected, this returns null without touching the file selector, so an
      // unset file is an error only when applying.
      if (this.applyCheckBox.isSelected())
      {
         try
         {
            File file = this.transformFileSelector.getFile();
            // try-with-resources closes the stream whether parsing succeeds or fails.
            try (FileInputStream rtpFIS = new FileInputStream(file))
            {
               result = (new AffineTransform3DParser(rtpFIS)).getAffineTransform();
            } // try()
            catch (ParseException e)
            {
               // Parse and read failures become InvalidArgumentException with the cause's message,
               // so callers handle a single exception type.
               throw new InvalidArgumentException("could not read transform: " + e.getMessage());
            }
            catch (IOException e)
            {
               throw new InvalidArgumentException("could not read transform: " + e.getMessage());
            }
         }
         catch (FileNotFoundException e)
         {
            throw new InvalidArgumentException("affine transform file not found");
         }
         catch (IOException e)
         {
            throw new InvalidArgumentException("could not read affine transform file: " + e.getMessage());
         }
         catch (UnsetFileException e)
         {
            // An empty file selector is reported as a missing setting rather than as a read
            // failure.
            throw new InvalidArgumentException("affine transform file is not set");
         }
      } // if

      return result;
   } // loadAffineTransform()

   /**
    * Enables or disables the panel.
    *
    * @param state the required enabling state.
    */
   public void setEnabled(final boolean state)
   {
      super.setEnabled(state);
      this.affineCheckBox.setEnabled(state);
      this.applyCheckBox.setEnabled(state);
      this.transformFileSelector.setEnabled(state);
   } // setEnabled()

   /**
    * Saves the current settings displayed in the panel as default preferences.
    *
    * @param preferenceStore the stored preferences.
    */
   public void savePreferences(final Preferences preferenceStore)
   {
      // Only the two selection states are stored; the transform file name is not.
      preferenceStore.putBoolean(AFFINE_REGISTRATION_KEY, this.affineCheckBox.isSelected());
      preferenceStore.putBoolean(APPLY_AFFINE_KEY, this.applyCheckBox.isSelected());
   } // savePreferences()

   /**
    * Sets the default settings displayed in the panel.
    */
   public void setDefaults()
   {
      // The defaults select perform and clear apply, so they never set both boxes.
      this.affineCheckBox.setSelected(DEFAULT_PERFORM_AFFINE);
      this.applyCheckBox.setSelected(DEFAULT_APPLY_AFFINE);
   } // setDefaults()

   /**
    * Show an error, by calling the parent's {@link MessageShower#showError} method.
    *
    * @param message the error message.
    */
   public void showError(final String message)
   {
      // Errors go to the parent frame's message display.
      this.parent.showError(message);
   } // showError()

} // class AffinePanel
