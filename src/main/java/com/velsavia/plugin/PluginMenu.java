package com.velsavia.plugin;

import com.velsavia.util.MessageShower;

import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * A JMenu that is used for the Plugins Menu.
 */
public class PluginMenu<T> extends JMenu
{
   private static final String IMPORT_LABEL = "Import plugin ...";
   private static final String MANAGE_LABEL = "Manage plugins ...";

   // loads and saves the plugins
   private final PluginLoader<T> loader;

   // JFrame containing this menu
   private final JFrame frame;

   /**
    * Constructor for a new plug-in menu for the specified plug-in class.
    *
    * @param pluginClass the plugin class for this menu.
    * @param frame       parent frame, for popping up dialogs.
    * @param nodePath    path for the node in the preferences ("/node/subnode/...").
    */
   public PluginMenu(Class<T> pluginClass, final JFrame frame, final String nodePath)
   {
      super("Plugins");
      // Lets the menu be opened from the keyboard with P.
      this.setMnemonic(KeyEvent.VK_P);
      this.frame = frame;

      // import plugin
      JMenuItem importItem = new JMenuItem(PluginMenu.IMPORT_LABEL);
      importItem.setToolTipText("Import a new " + pluginClass.getSimpleName() + " plugin");
      importItem.addActionListener(new ImportActionListener(this));
      this.add(importItem);

      // manage plugins
      JMenuItem manageItem = new JMenuItem(PluginMenu.MANAGE_LABEL);
      manageItem.setToolTipText("Manage the " + pluginClass.getSimpleName() + " plugins");
      manageItem.addActionListener(new ManageActionListener(this));
      this.add(manageItem);

      // Created last. The listeners read the loader only when a menu item fires, which is after
      // construction.
      loader = new PluginLoader<>(pluginClass, frame, nodePath);
   } // end of PluginMenu constructor

   /**
    * Import a plugin.
    */
   final void importPlugin()
   {
      // get the plugin class name
      String input = JOptionPane.showInputDialog(frame,
                                                 "Enter the fully-qualified class name for the plugin: ",
                                                 "Plugin import class",
                                                 JOptionPane.QUESTION_MESSAGE);

      // Null means the prompt was cancelled or closed, which is not treated as an error.
      if (input == null)
      {
         // Status text goes to the frame only when it can show it; otherwise it is dropped.
         if (frame instanceof MessageShower)
            ((MessageShower) frame).showStatus("plugin import cancelled");
         return;
      }
      // Surrounding whitespace is dropped, so an all-blank entry counts as empty and is refused.
      String classname = input.trim();
      if (classname.length() == 0)
      {
         if (frame instanceof MessageShower)
            ((MessageShower) frame).showStatus("plugin import failed");
         JOptionPane.showMessageDialog(frame,
                                       "Error: invalid empty class name.",
                                       "No class name", JOptionPane.ERROR_MESSAGE);
         return;
      }

      // The loader reports its own errors, so only the status line is updated here.
      if (loader.importPlugin(classname))
      {
         if (frame instanceof MessageShower)
            ((MessageShower) frame).showStatus("plugin imported");
      }
      else
      {
         if (frame instanceof MessageShower)
            ((MessageShower) frame).showStatus("plugin import failed");
      }
   }

   /**
    * Brings up a dialog to mange existing plugins.
    */
   final void managePlugins()
   {
      // Loading also prunes stored entries that fail to load, so the manager opens only when at
      // least one plugin still loads.
      if (loader.loadPlugins(true).size() == 0)
      {
         if (frame instanceof MessageShower)
            ((MessageShower) frame).showStatus("no plugins");
         JOptionPane.showMessageDialog(this, "Error: no plugins to manage.",
                                       "No user plugins!", JOptionPane.ERROR_MESSAGE);
         return;
      }
      PluginManagerDialog<T> pluginDialog = new PluginManagerDialog<>(frame,
                                                                     this.loader);
      pluginDialog.setVisible(true);
   }
}
