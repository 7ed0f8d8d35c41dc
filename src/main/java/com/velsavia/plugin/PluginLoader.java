package com.velsavia.plugin;

import java.awt.Component;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import com.velsavia.platform.Platform;

/**
 * Class to load plugins from Preferences, or to add one.
 */
public final class PluginLoader<T>
{
   // location of plugin classes in the preferences
   private static final String PLUGINS_SUFFIX = "_Plugins";

   // class of the plugins for this loader
   private final Class<T> pluginType;

   // parent component, used for error messages
   private final Component parent;

   // node for the location in preferences
   private final String nodePath;


   /**
    * Constructs a new PluginLoader for the specified plugin class.
    *
    * @param pluginType the plugin class for this loader.
    * @param parent     parent window, for positioning error messages; may be null.
    * @param nodePath   path for the node in the preferences ("/node/subnode/...").
    */
   public PluginLoader(final Class<T> pluginType,
                       final Component parent,
                       final String nodePath)
   {
      this.pluginType = pluginType;
      this.parent = parent;
      this.nodePath = nodePath;
   }

   /**
    * Load any modules required.
    *
    * @param quiet If true, any errors should not be reported to the user.
    */
   public List<Class<T>> loadPlugins(final boolean quiet)
   {
      // get list of classes from preferences
      Preferences prefs = Preferences.userRoot().node(nodePath);
      // The key is the plugin type's fully-qualified name plus "_Plugins", e.g.
      // com.example.Filter_Plugins, so several plugin types can share one node. The value is a
      // colon-separated list of class names, and a missing key gives the empty string.
      String prefString = prefs.get(pluginType.getName() + PLUGINS_SUFFIX,
                                    "");
      String[] pluginArray = prefString.split(":");

      // for each entry load the class and add it
      List<Class<T>> plugins = new LinkedList<>();
      for (String pluginClassName : pluginArray)
      {
         pluginClassName = pluginClassName.trim();
         // Splitting "" gives one empty element, and "a::b" gives an empty middle one. Both are
         // skipped.
         if (pluginClassName.isEmpty()) // no plugins
            continue;
         try
         {
            // check the class is a sub-class of the module class
            Class pluginClass = Class.forName(pluginClassName);
            // Classes that are not assignable to the plugin type, or that are abstract, are
            // reported and left out of the result.
            if (!pluginType.isAssignableFrom(pluginClass))
               showWarning("plug-in class " + pluginClassName + " is not a sub-class of " + pluginType.getName(),
                           quiet);
            else
            {
               if (Modifier.isAbstract(pluginClass.getModifiers()))
                  showWarning("plug-in class " + pluginClassName + " is abstract",
                              quiet);
               else
                  plugins.add(checkPluginClass(pluginClass));
            }
         }
         catch (NoClassDefFoundError e)
         {
            // Raised when the named class is found but something it needs cannot be loaded.
            showWarning(pluginClassName + ": no class definition found", quiet);
         }
         catch (ClassNotFoundException e)
         {
            showWarning(pluginClassName + ": class not found", quiet);
         }
         catch (ClassCastException e)
         {
            showWarning(pluginClassName + " is not a sub-class of " + pluginType.getName(), quiet);
         }
         catch (LinkageError e)
         {
            // Covers failures in static initialisers and other linkage problems.
            showWarning(pluginClassName + ": could not link to class: " + e.getMessage(), quiet);
         }
      }

      // save to preferences, removing any erroneous plugins
      this.savePlugins(plugins);
      // The stored list has already been rewritten with only the classes that loaded. An entry
      // that fails once, for example because its jar is off the classpath, is therefore dropped
      // from preferences for good.
      return plugins;
   }

   /**
    * Checks whether a class is a valid plug-in sub-class.
    *
    * @return the plug-in class.
    * @throws ClassCastException if the sub-class doesn't extend the plugin type.
    */
   private Class<T> checkPluginClass(final Class cls)
   {
      // The cast to Class<T> is unchecked, and the isAssignableFrom test is what makes it hold.
      Class<T> pluginClass = pluginType;

      if (!pluginClass.isAssignableFrom(cls))
         throw new ClassCastException(cls.getName() + " is not a valid plugin class for " + pluginClass);
      else
         return cls;
   }

   /**
    * Import a plugin.  A plugin will not be imported if it is an abstract class.
    *
    * @param classname fully-qualified class name of the new plugin.
    * @return true if the plugin was imported, false if there was an error importing it.
    */
   boolean importPlugin(final String classname)
   {
      // Loading here also rewrites preferences, dropping stored entries that no longer load.
      List<Class<T>> plugins = this.loadPlugins(true); // load plugins from preferences

      // check whether to import this class
      for (Class cls : plugins)
      {
         // Duplicates are detected by fully-qualified name only.
         if (cls.getName().equals(classname))
         {
            this.showError("this plugin has already been imported");
            return false;
         }
      }

      // create the class using reflection
      Class<T> moduleClass = null;

      try
      {
         // Class.forName initialises the class, so failures in static initialisers surface here.
         moduleClass = (Class<T>) Class.forName(classname);
      }
      catch (ExceptionInInitializerError e)
      {
         this.showError("could not initialise class " + classname + ":\n" + e.getMessage());
         return false;
      }
      catch (ClassNotFoundException e)
      {
         this.showError("class " + classname + " not found.\nMake sure it is in the CLASSPATH");
         return false;
      }
      catch (LinkageError e)
      {
         // ExceptionInInitializerError is a LinkageError, so it must be caught above this handler
         // to keep its own message.
         this.showError("could not link to class " + classname + ":\n" + e.getMessage());
         return false;
      }

      // The base plugin type is assignable to itself, so it has to be rejected explicitly.
      if (moduleClass == this.pluginType)
      {
         this.showError(this.pluginType + " is the superclass of this type of plugin");
         return false;
      }
      if (Modifier.isAbstract(moduleClass.getModifiers()))
      {
         this.showError("plugin class " + classname + " is an abstract class");
         return false;
      }
      try
      {
         // Only concrete classes reach this point. The catch turns a class that fails the type
         // test into an error result.
         plugins.add(this.checkPluginClass(moduleClass));
      }
      catch (ClassCastException e)
      {
         this.showError("class " + classname + " is not a sub-class of " + this.pluginType.getName());
         return false;
      }

      // save the plugins to the preferences
      this.savePlugins(plugins);
      return true;
   }

   /**
    * Remove a plugin.
    *
    * @param plugin plugin class to remove.
    * @return true if the plugin was removed, false if it was not found.
    */
   boolean removePlugin(Class<T> plugin)
   {
      List<Class<T>> plugins = this.loadPlugins(true); // load plugins from preferences
      // Class equality is identity, so only the same loaded class matches, not just the same name.
      boolean found = plugins.remove(plugin);
      if (found)
         this.savePlugins(plugins);
      return found;
   }

   /**
    * Save a list of plugins to the preferences.
    *
    * @param plugins the list of plugin classes.
    */
   private void savePlugins(final List<Class<T>> plugins)
   {
      Preferences prefs = Preferences.userRoot().node(nodePath);
      String prefString = pluginType.getName() + PLUGINS_SUFFIX;
      StringBuilder buffer = new StringBuilder();
      int i = 0;
      // Names are joined with ':' and no trailing separator, e.g. [A, B, C] gives "A:B:C". An
      // empty list stores "", which loadPlugins reads back as no plugins.
      for (Class cls : plugins)
      {
         buffer.append(cls.getName());
         if (i != plugins.size() - 1)
            buffer.append(":");
         i++;
      }
      prefs.put(prefString, buffer.toString());
   }

   private void showError(final String message)
   {
      // Errors are always reported; only warnings honour quiet.
      if (Platform.isConsoleOnly())
         System.err.println("Plugin: ERROR: " + message + ".");
      else
         JOptionPane.showMessageDialog(parent,
                                       "Error: " + message + ".",
                                       "Plugin " + pluginType.getName(),
                                       JOptionPane.ERROR_MESSAGE);
   }

   private void showWarning(final String message,
                            final boolean quiet)
   {
      // Quiet suppresses both the console output and the dialog.
      if (!quiet)
      {
         if (Platform.isConsoleOnly())
            System.err.println("PluginLoader: WARNING: could not load plugin: " + message + ".");
         else
            JOptionPane.showMessageDialog(parent,
                                          message,
                                          "Plugin " + pluginType.getName(),
                                          JOptionPane.WARNING_MESSAGE);
      }
   }
}
