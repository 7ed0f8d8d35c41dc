package com.velsavia.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for plugins to management.
 */
class ManageActionListener implements ActionListener
{
   final PluginMenu menu;

   /**
    * Construct a new ManageActionListener.
    * @param menu the plugin menu.
    */
   ManageActionListener(final PluginMenu menu)
   {
      this.menu = menu;
   }

   @Override
   public void actionPerformed(final ActionEvent evt)
   {
      // Delegates to the menu, which refuses to open the manager when no plugins load.
      menu.managePlugins();
   }
}
