/*
 * Builds one bordered line of the plugin manager: the plugin's fully-qualified class name on the
 * left and a Delete button on the right. Pressing Delete hands this row and its class to a
 * PluginDeleteListener. That listener removes the class through the stored dialog's loader and
 * then removes this row from the same dialog.
 */
package com.velsavia.plugin;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * A row in the plugin manager dialog.
 *
 */
class PluginRow extends JPanel
{
   // captured for use by the delete button listener
   final PluginManagerDialog dialog;

   PluginRow(final PluginManagerDialog dialog,
             final PluginManagerDialog ownerDialog,
             final Class pluginClass)
   {
      this.dialog = dialog;
      JButton deleteButton = new JButton("Delete");
      deleteButton.setMargin(ComponentUtils.NULL_INSETS);
      deleteButton.setToolTipText("Delete this plugin");
      this.setBorder(new LineBorder(Color.GRAY));
      // The row is passed twice, as the holder of the dialog and as the panel to remove; both are
      // this same object.
      deleteButton.addActionListener(new PluginDeleteListener(this, pluginClass, this));
      this.setLayout(new GridBagLayout());
      // Weight 1.0 gives the label all spare width, while the button, with weight 0.0, keeps its
      // size at the east edge.
      GridBagConstrainer.constrain(this,
                                   new JLabel(pluginClass.getName()),
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 5, 0, 10);
      GridBagConstrainer.constrain(this,
                                   deleteButton,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.EAST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);

   }
}
