package com.velsavia.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for plug-in deletions from the plugin manager dialog.
 */
class PluginDeleteListener implements ActionListener
{
   final PluginRow row;
   private final Class pluginClass;
   private final PluginRow rowPanel;

   /**
    * Construct a new PluginDeleteListener
    *
    * @param pluginClass the plugin class for this listener.
    */
   PluginDeleteListener(final PluginRow row,
                        final Class pluginClass,
                        final PluginRow rowPanel)
   {
      this.row = row;
      this.pluginClass = pluginClass;
      this.rowPanel = rowPanel;
   }

   @Override
   public void actionPerformed(final ActionEvent evt)
   {
      // Preferences are updated before the row goes. If the class is no longer stored,
      // removePlugin returns false, which is ignored here, and the row is still removed.
      row.dialog.loader.removePlugin(this.pluginClass);
      row.dialog.removeRow(rowPanel);
   }
}
