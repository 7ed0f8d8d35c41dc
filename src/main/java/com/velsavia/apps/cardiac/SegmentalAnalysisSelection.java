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
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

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

	/**
	 * The Panel provides the component on which the tabs reside
	 */
	public static class Panel extends JPanel implements PreferencesSettable
	{
	    /**
	     * The parent frame, so we can see our component, and so we can report progress.
	     */
	    private final CardiacSegmentalAnalysisFrame parentFrame;

	    /**
	     * The tabbed pane - this is just a container for the tabs - one for each kind of analysis.
	     */
	    private final JTabbedPane tabbedPane = new JTabbedPane();

	    /**
	     * The name of the preferences in which to get and save values to.
	     */
	    private final String preferencesNodeName;

	    /**
	     * The instantiator to construct the TabbedPane.
	     *
	     * @param parentFrame         the parent frame, used for reporting progress, etc.
	     * @param preferencesNodeName the name of the preferences node to get and save default settings from.
	     */
	    public Panel(CardiacSegmentalAnalysisFrame parentFrame,
	                                            String preferencesNodeName)
	    {
	        // Builds one tab per known analysis class, in list order, and reselects the tab whose
	        // title matches the saved analysis name.
	        this.parentFrame = parentFrame;
	        this.preferencesNodeName = preferencesNodeName;

	        // set us up the panel
	        this.setLayout(new GridBagLayout());
	        GridBagConstrainer.constrain(this,
	                this.tabbedPane,
	                0,
	                0,
	                1,
	                1,
	                1,
	                GridBagConstraints.WEST,
	                1.0,
	                1.0,
	                0,
	                0,
	                0,
	                0);

	        // get any saved value
	        String savedAnalysisName = "";
	        // The key read here is the one written by getAnalysis(). If no tab matches the saved
	        // value, none is explicitly selected and JTabbedPane keeps its first tab.
	        Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
	        savedAnalysisName = prefs.get("segmentalAnalysis", "");

	        // add each analysis panel as a tab
	        for (Class<? extends SelectableSegmentalAnalysis> analysisClass : SegmentalAnalysisSelection.KNOWN_ANALYSIS_CLASSES_LIST)
	        {
	            try
	            {
	                Object analysisInstance = null;
	                try
	                {
	                    // Every analysis class needs an accessible zero-argument constructor; without
	                    // one the panel cannot be built at all.
	                    analysisInstance = analysisClass.newInstance();
	                }
	                catch (java.lang.InstantiationException ie)
	                {
	                    throw new InternalError("class " + analysisClass.getName() +
	                            " must be provided with a zero arguments constructor");
	                }
	                Method getAnalysisNameMethod = analysisClass.getMethod("getAnalysisName");
	                // The lookup uses exact parameter types, so the method must be declared with
	                // CardiacSegmentalAnalysisFrame and String.
	                Method getPanelMethod = analysisClass.getMethod("getSpecifierPanel",
	                        CardiacSegmentalAnalysisFrame.class,
	                        String.class);
	                String analysisName = (String) getAnalysisNameMethod.invoke(analysisInstance);
	                // The returned panel must be a JPanel here and a SegmentalAnalysis.SpecifierPanel
	                // in getAnalysis(), setDefaults() and savePreferences().
	                JPanel specifierPanel = (JPanel) getPanelMethod.invoke(analysisInstance,
	                        parentFrame,
	                        preferencesNodeName);
	                this.tabbedPane.add(analysisName,
	                        specifierPanel);

	                // This comparison is case-sensitive, and the saved value is a tab title, which is
	                // the analysis name.
	                if (analysisName.equals(savedAnalysisName))
	                    this.tabbedPane.setSelectedComponent(specifierPanel);
	            }
	            catch (NoSuchMethodException nsme)
	            {
	                throw new InternalError("for class " + analysisClass + ", no such method: " + nsme.getMessage());
	            }
	            catch (IllegalAccessException iae)
	            {
	                throw new InternalError("for class " + analysisClass + ", illegal access: " + iae.getMessage());
	            }
	            catch (InvocationTargetException ite)
	            {
	                // The wrapped exception thrown inside the analysis class is printed, because the
	                // message passed on may not describe it.
	                ite.printStackTrace();
	                throw new InternalError("for class " + analysisClass + ", invocation target: " + ite.getMessage());
	            }
	        }
	    }

	    /**
	     * Gets an instance of the selected SegmentalAnalysis.
	     * <p>
	     * The return value is <i>not</i> a class Class - it is a class <i>instance</i>.
	     *
	     * @return the instance of the selected SegmentalAnalysis.
	     * @throws InvalidArgumentException if any arguments are invalid.
	     */
	    public SegmentalAnalysis getAnalysis()
	            throws InvalidArgumentException
	    {
	        // If the selected panel rejects its settings, the exception leaves before the preference
	        // is written, so only an analysis that was actually built is remembered.
	        SegmentalAnalysis analysis = ((SegmentalAnalysis.SpecifierPanel) this.tabbedPane.getSelectedComponent()).getAnalysis();
	        Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
	        int selectedIdx = this.tabbedPane.getSelectedIndex();
	        // Saves the tab title, which the constructor compares with each analysis name on the next
	        // start.
	        prefs.put("segmentalAnalysis",
	                this.tabbedPane.getTitleAt(selectedIdx));
	        return analysis;
	    }

	    /**
	     * Sets the defaults for the currently selected segmental analysis method.
	     */
	    @Override
	    public void setDefaults()
	    {
	        ((SegmentalAnalysis.SpecifierPanel) this.tabbedPane.getSelectedComponent()).setDefaults();
	    }

	    /**
	     * Saves its inputs in preferences, so they can be picked up as the default the next time.
	     *
	     * @param prefs preferences in which settings should be saved.
	     * @throws InvalidArgumentException if the settings of the selected panel are invalid.
	     */
	    @Override
	    public void savePreferences(Preferences prefs)
	            throws InvalidArgumentException
	    {
	        ((SegmentalAnalysis.SpecifierPanel) this.tabbedPane.getSelectedComponent()).savePreferences(prefs);

	    }

	    /**
	     * Display an error dialog containing a message.
	     * <p>
	     * This method passes the message off to the parent frame to display.
	     * </p>
	     *
	     * @param message the error message to display.
	     */
	    @Override
	    public void showError(String message)
	    {
	        this.parentFrame.showError(message);
	    }


	}
}
