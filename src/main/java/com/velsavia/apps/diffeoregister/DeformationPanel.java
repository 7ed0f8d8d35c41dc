package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.RegisterFrame;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A panel to allow the user to set deformation options.
 */
public class DeformationPanel extends JPanel implements PreferencesSettable
{
   /**
    * This box's state is never read from or written to preferences, so the panel always starts
    * with no deformation selected.
    */
   final JCheckBox deformationCheckBox = new JCheckBox("Apply a pre-calculated deformation");
   final InputImageSelectionPanel deformationImageSelector;
   final JCheckBox invertCheckBox = new JCheckBox("Invert the deformation");
   private final RegisterFrame parent;

   public DeformationPanel(final RegisterFrame parent,
                           final Preferences preferenceStore)
   {
      this.parent = parent;
      this.deformationCheckBox.setToolTipText("Select to apply a pre-computed deformation");
      this.deformationImageSelector = new InputImageSelectionPanel(parent, true);
      this.deformationImageSelector.setToolTipText("Set the image containing the deforming vector fields");
      this.invertCheckBox.setToolTipText("<html>Select if the pre-computed deformation is to be<br>inverted before application");

      int y = 0;

      this.setLayout(new GridBagLayout());

      GridBagConstrainer.constrain(this,
                                   this.deformationCheckBox,
                                   0, y, 1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 10);
      y++;

      GridBagConstrainer.constrain(this,
                                   this.deformationImageSelector,
                                   0, y, 1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      y++;

      GridBagConstrainer.constrain(this,
                                   this.invertCheckBox,
                                   0, y, 1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      y++;

      // Both start hidden to match the unselected check box. DeformationToggleListener shows them
      // when the box is selected.
      this.deformationImageSelector.setVisible(false);
      this.invertCheckBox.setVisible(false);

      // Selecting a deformation also hides the parent's registration options.
      this.deformationCheckBox.addActionListener(new DeformationToggleListener(this, parent));
   } // constructor

   /**
    * Is the deformation to be applied?
    *
    * @return true if the deformation is to be applied.
    */
   public boolean isApplyingDeformation()
   {
      return this.deformationCheckBox.isSelected();
   } // isApplyingDeformation()

   /**
    * Is the deformation to be inverted?
    *
    * @return true if the deformation is to be inverted before application.
    */
   boolean isInverted()
   {
      // This matters only when isApplyingDeformation returns true. The box is hidden otherwise but
      // keeps its state.
      return this.invertCheckBox.isSelected();
   } // isInverted()

   /**
    * Gets the deformation image.
    *
    * @return the pre-calculated deformation image; or null if no pre-calculated deformation is set.
    */
   ReadableImage getDeformationImage()
           throws InvalidArgumentException
   {
      ReadableImage result = null;
      // When no deformation is selected, this returns null without asking the selector for an
      // image.
      if (this.deformationCheckBox.isSelected())
      {
         try
         {
            result = this.deformationImageSelector.getReadableImage();
         }
         catch (UnsetImageException e)
         {
            // An empty selector and an unreadable image both become InvalidArgumentException
            // messages worded for direct display to the user.
            throw new InvalidArgumentException("please set the deforming vector fields image");
         }
         catch (InvalidImageException e)
         {
            throw new InvalidArgumentException("could not read deforming vector fields image: " +
                                                       e.getMessage());
         }
      } // if
      return result;
   } // getDeformationImage()

   /**
    * Enables or disables the panel.
    *
    * @param enabled the required enabling state.
    */
   public void setEnabled(final boolean enabled)
   {
      super.setEnabled(enabled);
      this.deformationCheckBox.setEnabled(enabled);
      this.deformationImageSelector.setEnabled(enabled);
   } // setEnabled()

   /**
    * Saves the current settings displayed in the panel as default preferences.
    *
    * @param preferenceStore the stored preferences.
    */
   public void savePreferences(final Preferences preferenceStore)
   {
   } // savePreferences()

   /**
    * Sets the default settings displayed in the panel.
    */
   public void setDefaults()
   {
      if (this.deformationCheckBox.isSelected())
      {
         this.deformationCheckBox.setSelected(false);
         ActionEvent event = new ActionEvent(this.deformationCheckBox, ActionEvent.ACTION_PERFORMED,
                                             this.deformationCheckBox.getActionCommand());
         for (ActionListener listener : this.deformationCheckBox.getActionListeners())
         {
            listener.actionPerformed(event);
         }
      }
   } // setDefaults()

   /**
    * Show an error, by calling the parent's {@link MessageShower#showError} method.
    *
    * @param message the error message.
    */
   public void showError(final String message)
   {
      // Messages go to the parent frame.
      this.parent.showError(message);
   } //  showError()

} // class DeformationPanel
