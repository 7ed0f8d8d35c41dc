package com.velsavia.apps.cardiac;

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
 * A class to allow the user to select a particular segmental analysis method.
 * <p>
 * A preference is used to select the tab that was last used.
 */
public abstract class SegmentalAnalysisSelection
{

	/**
	 * The name of the preference for the latest analysis type used.
	 */
	private static final String SEGMENTAL_ANALYSIS_PREFERENCE_NAME = "segmentalAnalysis";

	/**
	 * The command line option for the segmental analysis method.
	 */
	public static final Option SEGMENTAL_ANALYSIS_SELECTION_OPTION;

	/**
	 * The list of known SegmentalAnalysis classes.
	 */
	final static List<Class<? extends SelectableSegmentalAnalysis>> KNOWN_ANALYSIS_CLASSES_LIST;

	/**
	 * Order matters here: the option is built first, then the class list is filled, and the
	 * description can only be set once every listed class has given its option name and options.
	 */
	static
	{
		// OptionBuilder keeps static state that create() consumes, so these calls must stay
		// together and run just before create().
		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired();
		OptionBuilder.withLongOpt("analysis");
		OptionBuilder.withArgName("analysis-type");
		SEGMENTAL_ANALYSIS_SELECTION_OPTION = OptionBuilder.create("a");

		// load all known SelectableSegmentalAnalysis plugins
		KNOWN_ANALYSIS_CLASSES_LIST = new ArrayList<Class<? extends SelectableSegmentalAnalysis>>(6);
		// Built-in analyses go in before any plugins, so they come first in the option
		// description, in name lookup and in the tabs.
		KNOWN_ANALYSIS_CLASSES_LIST.add(Intensities.class);
		KNOWN_ANALYSIS_CLASSES_LIST.add(CardiacPerfusion.class);
		PluginLoader<SelectableSegmentalAnalysis> pl =
			new PluginLoader<SelectableSegmentalAnalysis>(SelectableSegmentalAnalysis.class,
														  (Component)null,
														  SegmentalAnalysisWorker.PREFERENCES_NODE_NAME);
		// Plugins are appended after the built-ins; because lookup stops at the first match, a
		// plugin reporting an option name already used is never returned.
		KNOWN_ANALYSIS_CLASSES_LIST.addAll(pl.loadPlugins(false));

		// construct an option description using the information from the plugins
		StringBuilder description = new StringBuilder("Specifies the type of segmental analysis to be applied. Available types are:" +
														  Platform.LINE_SEPARATOR);
		try
		{
			// Every listed class must declare public static getOptionName() and
			// getAnalysisOptions(); they are invoked with a null receiver.
			for (Class<? extends SegmentalAnalysis> analysisClass : KNOWN_ANALYSIS_CLASSES_LIST)
			{
				// append the name of the option
				description.append('\n');
				Method method = analysisClass.getMethod("getOptionName");
				String optionName = (String)method.invoke(null);
				description.append("Analysis type \"" + optionName + "\"");

				// get the options for the class
				method = analysisClass.getMethod("getAnalysisOptions");
				Option[] options = (Option[])method.invoke(null);

				// A null and an empty options array both produce the "no type-specific options"
				// text.
				if (options != null && options.length != 0)
				{
					description.append(". Options applicable to " + optionName + " are: ");
					// append the option listing to the description
					description.append("                                                     ");
					for (Option option : options)
					{
						description.append("-" + option.getOpt() + ",--" + option.getLongOpt() + " ");
						description.append('\n');
					}
				}
				else
					description.append(". This analysis type has no type-specific options.");
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.err);
			// Any failure while building the description aborts class initialisation, making this
			// class unusable for the rest of the run.
			throw new InternalError(t.getMessage());
		}

		SEGMENTAL_ANALYSIS_SELECTION_OPTION.setDescription(description.toString());
	}

	/**
	 * Gets the Class of the SegmentalAnalysis plugin with a particular name.
	 *
	 * @param name the name of the plugin Class to get.
	 * @return the Class of the SegmentalAnalysis plugin.
	 * @throws InvalidArgumentException if the name is not that of a known analysis type.
	 */
	public static Class<? extends SegmentalAnalysis> getAnalysisClass(String name)
		throws InvalidArgumentException
	{
		try
		{
			// Matching ignores case, and the first class whose option name matches wins. A null
			// name ends up as an InternalError through the Throwable catch below.
			for (Class<? extends SegmentalAnalysis> analysisClass : KNOWN_ANALYSIS_CLASSES_LIST)
			{
				Method method = analysisClass.getMethod("getOptionName");
				String optionName = (String)method.invoke(null);
				if (name.equalsIgnoreCase(optionName))
					return analysisClass;
			}

			// if we reach here, then the name wasn't found in the list of known analysis class names.
			StringBuilder errorMessage = new StringBuilder(name + " is not the name of a known SegmentalAnalysis; ");
			errorMessage.append("known analysis types are:");
			// Lists every known option name, each quoted after a space, e.g. "known analysis types
			// are: 'x' 'y'".
			for (Class<? extends SegmentalAnalysis> analysisClass : KNOWN_ANALYSIS_CLASSES_LIST)
			{
				errorMessage.append(" '");
				Method method = analysisClass.getMethod("getOptionName");
				String optionName = (String)method.invoke(null);
				errorMessage.append(optionName);
				errorMessage.append("'");
			}
			throw new InvalidArgumentException(errorMessage.toString());
		}
		catch (InvalidArgumentException iae)
		{
			// Rethrown here so the Throwable catch below does not turn it into an InternalError.
			throw iae;
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.err);
			throw new InternalError(t.getMessage());
		}
	}

	/**
	 * Get a list of the Classes of the SegmentalAnalysis plugins found.
	 *
	 * @return the List of all the known SegmentalAnalysis Classes.
	 */
	public static List<Class<? extends SegmentalAnalysis>> getKnownClasses()
	{
		// Callers get a fresh list, so changing it leaves the shared class list untouched.
		List<Class<? extends SegmentalAnalysis>> knownClasses = new ArrayList<Class<? extends SegmentalAnalysis>>(6);
		for (Class<? extends SegmentalAnalysis> c : KNOWN_ANALYSIS_CLASSES_LIST)
			knownClasses.add(c);
		return knownClasses;
	}

	/**
	 * Declare private constructor to prevent instantiation.
	 */
	private SegmentalAnalysisSelection()
	{
	}

	/**
	 * A trivial main method to test the SegmentalAnalysisSelection class.
	 *
	 * @param args ignored.
	 */
	public static void main(String[] args)
	{
		System.out.println("Testing " + SegmentalAnalysisSelection.class.getSimpleName());
		System.out.println("Analysis classes are: ");
		for (Class<? extends SegmentalAnalysis> analysisClass : KNOWN_ANALYSIS_CLASSES_LIST)
			System.out.println("  " + analysisClass.getSimpleName());

		System.exit(ExitStatus.NORMAL.getStatus());
	}

}
