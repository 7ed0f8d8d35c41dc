package com.velsavia.dynamic;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.plugin.PluginLoader;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class for selecting dynamic analysis models.
 */
public abstract class DynamicModelSelection {

    /**
     * Preference key for the model selection.
     */
    private static final String DYNAMIC_MODEL_PREFERENCE_NAME = "dynamicModel";

    /**
     * Command-line option for selecting a model.
     */
    @SuppressWarnings({"AccessStaticViaInstance"})
    public static final Option MODEL_SELECTION_OPTION;
    private static final String HELP_PREAMBLE = "Specifies a dynamic analysis model to be applied. " +
            "Available models are:" + Platform.LINE_SEPARATOR;

    static {
        // OptionBuilder keeps static builder state. These calls must run as one unbroken sequence,
        // and create() resets that state. The result is the required option -O/--model taking one
        // argument.
        OptionBuilder.hasArg(true);
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("model");
        OptionBuilder.withArgName("model-name");
        MODEL_SELECTION_OPTION = OptionBuilder.create("O");
    }

    // list of known dynamic model classes
    static final List<Class<? extends SelectableDynamicModel>> KNOWN_MODEL_CLASSES_LIST;

    static {
        KNOWN_MODEL_CLASSES_LIST = new ArrayList<Class<? extends SelectableDynamicModel>>(6);

        // add the built-in classes
        KNOWN_MODEL_CLASSES_LIST.add(GLM.class);
        // Built-in models are added before plugins. They therefore come first in the help text and
        // tab order, and they win any name clash in getModelClass().
        KNOWN_MODEL_CLASSES_LIST.add(ASL.class);
        KNOWN_MODEL_CLASSES_LIST.add(IntensitySelector.class);

        // add any more classes found as plugins
        PluginLoader<SelectableDynamicModel> pluginLoader =
                new PluginLoader<SelectableDynamicModel>(SelectableDynamicModel.class,
                        (Component) null,
                        "/com/velsavia/apps/dynamic");
        KNOWN_MODEL_CLASSES_LIST.addAll(pluginLoader.loadPlugins(false));

        // make the description to be output in the options usage text
        final StringBuilder modelDescBuffer = new StringBuilder(HELP_PREAMBLE);
        try {
            // Every model class must provide static getOptionName() and getModelOptions() methods,
            // because they are invoked with a null receiver.
            for (Class modelClass : KNOWN_MODEL_CLASSES_LIST) {
                modelDescBuffer.append('\n');
                Method optionNameMethod = modelClass.getMethod("getOptionName");
                String modelName = (String) optionNameMethod.invoke(null);
                modelDescBuffer.append("Model \"" + modelName + "\"");

                // find all the applicable options, and describe them, if we have any
                Method modelOptionsMethod = modelClass.getMethod("getModelOptions");
                Option[] modelOptions = (Option[]) modelOptionsMethod.invoke(null);
                // A null array and an empty array are treated the same.
                if (modelOptions == null || modelOptions.length == 0) {  // no options to register
                    modelDescBuffer.append(". This model has no model-specific options.");
                } else {
                    modelDescBuffer.append(". Options applicable to " + modelName + " are: ");
                    modelDescBuffer.append("                                                     "); // indent
                    for (Option option : modelOptions) {
                        modelDescBuffer.append("-" + option.getOpt() + ",--" + option.getLongOpt() + " ");
                        modelDescBuffer.append('\n');
                    }
                } // next model option
            } // next model class
        } catch (Throwable t) {
            // Any failure here is turned into an InternalError, which makes initialisation of this
            // class fail.
            t.printStackTrace(System.err);
            throw new InternalError(t.getMessage());
        }

        // The description is set only after all built-in and plugin models have been described, so
        // the help text lists every model.
        MODEL_SELECTION_OPTION.setDescription(modelDescBuffer.toString());
    } // end of static initialiser

    /**
     * Get a dynamic model class, given its name.
     *
     * @param opName the name of a model.
     * @return the class of the named model.
     * @throws InvalidArgumentException if the model was not found.
     */
    public static Class<? extends DynamicModel> getModelClass(final String opName)
            throws InvalidArgumentException {
        try {
            for (Class modelClass : KNOWN_MODEL_CLASSES_LIST) {
                Method optionNameMethod = modelClass.getMethod("getOptionName");
                String modelOptName = (String) optionNameMethod.invoke(null);
                // Matching ignores case, and the first match in list order is returned.
                if (opName.equalsIgnoreCase(modelOptName)) { // found it
                    //noinspection unchecked
                    return (Class<? extends DynamicModel>) modelClass;
                }
            }
            StringBuilder errorBuffer = new StringBuilder(opName + " is not the name of a known DynamicModel; ");
            errorBuffer.append("known models are:");
            for (Class modelClass : KNOWN_MODEL_CLASSES_LIST) {
                errorBuffer.append(" ");
                Method optionNameMethod = modelClass.getMethod("getOptionName");
                String modelOptName = (String) optionNameMethod.invoke(null);
                errorBuffer.append(modelOptName);
            }

            throw new InvalidArgumentException(errorBuffer.toString());
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            throw new InternalError(t.getMessage());
        }
    } // end of getModelClass() method

    /**
     * Get a list of known model classes.
     *
     * @return a List of Class's which are implementations of DynamicModel.
     */
    public static List<Class<? extends DynamicModel>> getKnownClasses() {
        // Returns a fresh list, so callers cannot alter the registered classes.
        List<Class<? extends DynamicModel>> l = new ArrayList<Class<? extends DynamicModel>>(6);
        for (Class modelClass : KNOWN_MODEL_CLASSES_LIST) {
            //noinspection unchecked
            l.add((Class<? extends DynamicModel>) modelClass);
        }
        return l;

    } // end of getKnownClasses()

    /**
     * Private constructor, to prevent instantiation of this class.
     */
    private DynamicModelSelection() {

    } // end of constructor

    /**
     * Main program for testing.
     *
     * @param args the program command-line arguments.
     */
    public static void main(String[] args) {
        System.out.println("Testing " + DynamicModelSelection.class.getSimpleName());
        System.out.println("Model classes are: ");
        for (Class modelClass : KNOWN_MODEL_CLASSES_LIST) {
            System.out.println("  " + modelClass.getSimpleName());
        }
        System.out.println("Program option is " + MODEL_SELECTION_OPTION);
        System.exit(ExitStatus.NORMAL.getStatus());
    } // end of main() method

	/**
	 * A panel for selecting a DynamicModel, via tabbed panes.
	 * Each time the user selects a different tab, an
	 * action event is generated.
	 */
	public static class Panel extends JPanel implements PreferencesSettable {

	    /**
	     * The tab pane that lets the user select the type of dynamic model.
	     */
	    final JTabbedPane tabbedPane = new JTabbedPane();
	    private final AbstractDynamicFrame parentFrame;
	    private final String preferencesNodeName;

	    /**
	     * Constructor.
	     *
	     * @param parentFrame         The frame holding the panel.
	     * @param preferencesNodeName The name of the node in the user preferences tree for saving preferences.
	     */
	    public Panel(final AbstractDynamicFrame parentFrame,
	                                      final String preferencesNodeName) {
	        this.parentFrame = parentFrame;
	        this.preferencesNodeName = preferencesNodeName;
	        this.setLayout(new GridBagLayout());
	        GridBagConstrainer.constrain(this,
	                this.tabbedPane,
	                0, 0,
	                1, 1,
	                GridBagConstraints.BOTH,
	                GridBagConstraints.WEST,
	                1.0f, 1.0f,
	                0, 0, 0, 0);

	        // get the last selected dynamic model from the preferences
	        Preferences prefs = Preferences.userRoot().node(preferencesNodeName);
	        // An empty default matches no model name, so with no saved preference the tabbed pane's
	        // initial selection stands.
	        final String prefModelName = prefs.get("dynamicModel", "");

	        // add a tab for each supported dynamic model
	        for (Class c : DynamicModelSelection.KNOWN_MODEL_CLASSES_LIST) {
	            try {
	                SelectableDynamicModel modelObject;
	                try {
	                    //noinspection unchecked
	                    modelObject = (SelectableDynamicModel) c.newInstance();
	                } catch (InstantiationException e) {
	                    throw new InternalError("class " + c.getName() + " must be provided with a " +
	                            "zero arguments constructor");
	                }
	                // getSpecifierPanel() must return a DynamicModel.SpecifierPanel. getModel(), the
	                // listener methods and the change handler all cast the tab components to that
	                // type.
	                Method modelNameMethod = c.getMethod("getModelName");
	                Method getSpecifierPanelMethod = c.getMethod("getSpecifierPanel",
	                        AbstractDynamicFrame.class,
	                        String.class);
	                String modelName = (String) modelNameMethod.invoke(modelObject);
	                JPanel specifierPanel = (JPanel) getSpecifierPanelMethod.invoke(modelObject,
	                        parentFrame,
	                        preferencesNodeName);
	                this.tabbedPane.add(modelName, specifierPanel);
	                // Matching is exact and uses the display name, which is also what getModel()
	                // saves. Selecting here happens before the change listener is attached, so it
	                // fires no model-changed event.
	                if (modelName.equals(prefModelName)) { // select this pane to start with
	                    this.tabbedPane.setSelectedComponent(specifierPanel);
	                }
	            } catch (NoSuchMethodException e) {
	                throw new InternalError("for class " + c + ", no such method: " + e.getMessage());
	            } catch (IllegalAccessException e) {
	                throw new InternalError("for class " + c + ", illegal access: " + e.getMessage());
	            } catch (InvocationTargetException e) {
	                e.printStackTrace();
	                throw new InternalError("for class " + c + ", invocation target: " + e.getMessage());
	            }
	        } // next model class

	        // add a listener for when the tab is changed
	        this.tabbedPane.addChangeListener(new ChangeListener() {
	            // This method is called whenever the selected tab changes
	            public void stateChanged(ChangeEvent e) {
	                ((DynamicModel.SpecifierPanel) tabbedPane.getSelectedComponent())
	                        .modelChangedListener
	                        .actionPerformed(new ActionEvent(this,
	                        ActionEvent.ACTION_PERFORMED,
	                        "Model Changed Action"));
	            }
	        });

	    } // end of constructor

	    /**
	     * Get the DynamicModel object specified in the component selected in the tabbed pane.
	     *
	     * @param dTstart int - index of dynamic image frame from which to start the time series.
	     * @param dTend   int - index of dynamic image frame at which to end the time series.
	     * @param dT      the repeat time, in seconds, of the dynamic acquisition
	     * @param maskImage If applicable to the DynamicModel, a mask image for fitting each time series.
	     * @return the DynamicModel object.
	     * @throws InvalidArgumentException if a sensible value cannot be parsed from one of the supplied text boxes.
	     */
	    public DynamicModel getModel(final int dTstart,
	                                 final int dTend,
	                                 final float dT,
	                                 final ReadableImage maskImage)
	            throws InvalidArgumentException {

	        // The model is built before the preference is written. If building throws, the current tab
	        // is not saved.
	        DynamicModel model = ((DynamicModel.SpecifierPanel) this.tabbedPane.getSelectedComponent()).getModel(dTstart,
	                dTend,
	                dT,
	                maskImage);

	        // save the model preference
	        Preferences prefs = Preferences.userRoot().node(preferencesNodeName);
	        final int selectedIndex = tabbedPane.getSelectedIndex();
	        // The tab title is the model name, which the constructor compares against on the next
	        // start.
	        prefs.put("dynamicModel", this.tabbedPane.getTitleAt(selectedIndex));

	        return model;
	    } // end of getModel()

	    /**
	     * Add an ActionListener.
	     * <p>
	     * An ActionEvent will be generated whenever a different tab is selected.
	     *
	     * @param al The listener.
	     */
	    public void addActionListener(ActionListener al) {
	        // The listener is registered on every tab's panel. The change handler fires only the
	        // selected tab's listeners, so the listener hears every tab switch.
	        int nTabs = this.tabbedPane.getTabCount();
	        for (int i = 0; i < nTabs; i++) { // add listener to each tab
	            DynamicModel.SpecifierPanel modelSpecifierPanel = (DynamicModel.SpecifierPanel)
	                    this.tabbedPane.getComponentAt(i);
	            modelSpecifierPanel.addActionListener(al);
	        }
	    } // end of addActionListener()

	    /**
	     * Remove an ActionListener.
	     *
	     * @param al The listener.
	     */
	    public void removeActionListener(ActionListener al) {
	        // Removal must mirror addActionListener() and detach the listener from every tab.
	        int nTabs = this.tabbedPane.getTabCount();
	        for (int i = 0; i < nTabs; i++) { // remove listener from each tab
	            DynamicModel.SpecifierPanel modelSpecifierPanel = (DynamicModel.SpecifierPanel)
	                    this.tabbedPane.getComponentAt(i);
	            modelSpecifierPanel.removeActionListener(al);
	        }
	    } // end of removeActionListener()

	    /**
	     * Display a message in a pop-up dialog.
	     *
	     * @param msg The error message.
	     */
	    public void showError(final String msg) {
	        // Routes the message to the enclosing frame.
	        this.parentFrame.showError(msg);
	    }

	    // implement PreferencesSettable interface

	    /**
	     * For re-starting the application, save any relevant preferences.
	     *
	     * @param prefs    the preferences to write into.
	     */
	    public void savePreferences(final Preferences prefs) {
	        // apply this to the tab level.
	        ((DynamicModel.SpecifierPanel) this.tabbedPane.getSelectedComponent()).savePreferences(prefs);
	    } // end of savePreferences() method

	    /**
	     * Reset everything to default values.
	     */
	    public void setDefaults() {
	        // apply this to the current tab level.
	        ((DynamicModel.SpecifierPanel) this.tabbedPane.getSelectedComponent()).setDefaults();
	    }

	} // end of class Panel
} // end of DynamicModelSelection class
