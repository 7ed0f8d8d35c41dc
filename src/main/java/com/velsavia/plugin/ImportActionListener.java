/*
 * Forwards a menu action to the PluginMenu it was built with, which asks for a class name and
 * imports it; the event is ignored.
 */
package com.velsavia.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for plugin import.
 */
class ImportActionListener implements ActionListener
{
   final PluginMenu menu;

   /**
    * Construct a new ImportActionListener.
    */
   ImportActionListener(final PluginMenu menu)
   {
      this.menu = menu;
   }

   @Override
   public void actionPerformed(final ActionEvent evt)
   {
      menu.importPlugin();
   }
}
