package com.velsavia.apps.cardiac;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The Panel provides the component on which the tabs reside
 */
public class SegmentalAnalysisSelection$Panel extends JPanel implements PreferencesSettable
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
    public SegmentalAnalysisSelection$Panel(CardiacSegmentalAnalysisFrame parentFrame,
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
                // The returned panel must be a JPanel here and a SegmentalAnalysis$SpecifierPanel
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
        SegmentalAnalysis analysis = ((SegmentalAnalysis$SpecifierPanel) this.tabbedPane.getSelectedComponent()).getAnalysis();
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
        ((SegmentalAnalysis$SpecifierPanel) this.tabbedPane.getSelectedComponent()).setDefaults();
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
        ((SegmentalAnalysis$SpecifierPanel) this.tabbedPane.getSelectedComponent()).savePreferences(prefs);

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
