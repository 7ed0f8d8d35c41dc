package com.velsavia.dynamic;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel for selecting a DynamicModel, via tabbed panes.
 * Each time the user selects a different tab, an
 * action event is generated.
 */
public class DynamicModelSelection$Panel extends JPanel implements PreferencesSettable {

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
    public DynamicModelSelection$Panel(final AbstractDynamicFrame parentFrame,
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
                // getSpecifierPanel() must return a DynamicModel$SpecifierPanel. getModel(), the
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
                ((DynamicModel$SpecifierPanel) tabbedPane.getSelectedComponent())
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
        DynamicModel model = ((DynamicModel$SpecifierPanel) this.tabbedPane.getSelectedComponent()).getModel(dTstart,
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
            DynamicModel$SpecifierPanel modelSpecifierPanel = (DynamicModel$SpecifierPanel)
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
            DynamicModel$SpecifierPanel modelSpecifierPanel = (DynamicModel$SpecifierPanel)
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
        ((DynamicModel$SpecifierPanel) this.tabbedPane.getSelectedComponent()).savePreferences(prefs);
    } // end of savePreferences() method

    /**
     * Reset everything to default values.
     */
    public void setDefaults() {
        // apply this to the current tab level.
        ((DynamicModel$SpecifierPanel) this.tabbedPane.getSelectedComponent()).setDefaults();
    }

} // end of class DynamicModelSelection$Panel
