/*
 * Builds a dialog that lists the plugins currently stored by a PluginLoader, one PluginRow per
 * class stacked in a grid, above a filler panel and a Done button. The loader is read once, with
 * warnings suppressed, when the dialog is built. Because loadPlugins also writes the list back,
 * unloadable entries are pruned from the preferences as a side effect. Each row's delete listener
 * reaches back through the row to this dialog's loader to drop the class, then calls removeRow so
 * the row disappears and the window shrinks.
 */
package com.velsavia.plugin;

import com.velsavia.util.DoneButton;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Wrapper for the plug-in manager dialog window.
 *
 */
class PluginManagerDialog<T> extends JDialog
{
   private final JFrame owner;
   /**
    * Package-visible because PluginDeleteListener reaches it through row.dialog.loader to remove a
    * plugin.
    */
   final PluginLoader<T> loader;
   /**
    * Holds only PluginRow components, so removeRow can find a row by scanning its children.
    */
   private final JPanel rowsPanel = new JPanel();

   /**
    * Constructs a new Plug-in manager dialog.
    *
    * @param loader the plugin loader.
    */
   PluginManagerDialog(final JFrame parent,
                       final PluginLoader<T> loader)
   {
      super(parent, "Manage Plugins");
      this.owner = parent;
      this.loader = loader;

      // main panel inside dialog window
      Container contentPane = this.getContentPane();
      contentPane.setLayout(new GridBagLayout());
      rowsPanel.setLayout(new GridBagLayout());

      // add a row for each plugin
      List<Class<T>> plugins = loader.loadPlugins(true);
      // The index i becomes the grid row, so rows stack top to bottom in loader order; three
      // plugins occupy rows 0, 1 and 2.
      for (int i = 0; i < plugins.size(); i++)
      {
         Class<T> pluginClass = plugins.get(i);
         // The dialog is passed as both arguments; PluginRow keeps the first as the dialog its
         // delete listener calls back into.
         PluginRow row = new PluginRow(this, this, pluginClass);
         GridBagConstrainer.constrain(rowsPanel,
                                      row,
                                      0, i,
                                      1, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.CENTER,
                                      1.0, 0.0,
                                      0, 0, 0, 0);
      }

      // panel for done button
      JPanel donePanel = new JPanel();
      donePanel.setLayout(new GridBagLayout());
      DoneButton doneButton = new DoneButton(this, "Done", "Finish with managing plugins");
      // An empty panel in column 0 with horizontal weight 1.0 takes the spare width, pushing the
      // Done button to the right.
      GridBagConstrainer.constrain(donePanel,
                                   new JPanel(),
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.CENTER,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      // Zero weights and no fill keep the button at its preferred size.
      GridBagConstrainer.constrain(donePanel,
                                   doneButton,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.SOUTHEAST,
                                   0.0, 0.0,
                                   0, 0, 0, 2);

      // add rowsPanel to the content pane
      GridBagConstrainer.constrain(contentPane,
                                   rowsPanel,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.CENTER,
                                   1.0, 0.0,
                                   0, 0, 0, 0);

      // add blank panel to use up any spare space
      GridBagConstrainer.constrain(contentPane,
                                   new JPanel(),
                                   0, 1,
                                   1, 1,
                                   GridBagConstraints.BOTH,
                                   GridBagConstraints.CENTER,
                                   1.0, 1.0,
                                   0, 0, 0, 0);

      // add donePanel to the content pane
      GridBagConstrainer.constrain(contentPane,
                                   donePanel,
                                   0, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.SOUTH,
                                   1.0, 0.0,
                                   0, 0, 0, 0);

      // Must follow all additions so the window is sized to the final set of rows.
      this.pack();
   }

   /**
    * Remove a PluginRow from the dialog.
    *
    * @param row the PluginRow to remove.
    */
   void removeRow(final PluginRow row)
   {
      // The count is read once, but the loop returns right after a removal, so shifted indices are
      // never visited.
      int numComponents = rowsPanel.getComponentCount();
      for (int i = 0; i < numComponents; i++)
      {
         Component row1 = rowsPanel.getComponent(i);
         // PluginRow does not override equals, so this matches only the exact row object passed
         // in.
         if (row1.equals(row))
         {
            rowsPanel.remove(i);
            // Re-pack so the window shrinks by the removed row's height; if no row matches,
            // nothing changes.
            this.pack();
            this.repaint();
            return;
         }
      }
   }

}
