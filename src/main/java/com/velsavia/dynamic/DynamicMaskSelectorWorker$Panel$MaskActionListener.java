package com.velsavia.dynamic;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Keeps the three mask choices on the panel mutually exclusive, matching the rule enforced by the
 * DynamicMaskSelectorWorker constructor.
 */
class MaskActionListener
   implements ActionListener
{
   final DynamicMaskSelectorWorker$Panel panel;

   MaskActionListener(DynamicMaskSelectorWorker$Panel panel)
   {
      this.panel = panel;
   }

   @Override
   public void actionPerformed(final ActionEvent evt)
   {
      // Only a box that has just been selected clears the others. Deselecting a box can leave no
      // mask choice selected.
      if (evt.getSource() == this.panel.useBrainFinderCheckBox &&
            this.panel.useBrainFinderCheckBox.isSelected())
      {
         this.panel.maskImageCheckBox.setSelected(false);
         this.panel.maskROIsCheckBox.setSelected(false);
      }

      if (evt.getSource() == this.panel.maskImageCheckBox &&
            this.panel.maskImageCheckBox.isSelected())
      {
         this.panel.useBrainFinderCheckBox.setSelected(false);
         this.panel.maskROIsCheckBox.setSelected(false);
      }

      if (evt.getSource() == this.panel.maskROIsCheckBox &&
            this.panel.maskROIsCheckBox.isSelected())
      {
         this.panel.useBrainFinderCheckBox.setSelected(false);
         this.panel.maskImageCheckBox.setSelected(false);
      }

      if (this.panel.maskImageCheckBox.isSelected())
         this.panel.maskLabel.setText("Mask image:");
      else
         this.panel.maskLabel.setText("Mask ROIs:");

      // The BrainFinder threshold panel is only shown when the panel allows BrainFinder at all.
      if (this.panel.allowBrainFinder)
         this.panel.bTPanel.setVisible(this.panel.useBrainFinderCheckBox.isSelected());
      this.panel.maskLabel.setVisible(this.panel.maskImageCheckBox.isSelected() ||
         this.panel.maskROIsCheckBox.isSelected());
      this.panel.maskImageSelectionPanel.setVisible(this.panel.maskImageCheckBox.isSelected());
      this.panel.roiMaskSelectionPanel.setVisible(this.panel.maskROIsCheckBox.isSelected());

      // The window is repacked because showing or hiding panels changes its preferred size.
      if (this.panel.messageShower instanceof Window)
      {
         ((Window)this.panel.messageShower).pack(); // adjust to suit components used
      }

      // The event is forwarded only after the check boxes and panels are updated, so listeners see
      // the final selection.
      for (ActionListener listener: this.panel.maskTypeSelectionActionListeners)
         listener.actionPerformed(evt);

   } // actionPerformed()

} // class MaskActionListener
