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

} // end of DynamicModelSelection class
