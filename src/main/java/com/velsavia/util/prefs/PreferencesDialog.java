/*
 * Shows the preferences in four tabs, general, interoperability, keyboard and DICOM, which share
 * one status field and one row of buttons. Save, revert and defaults act only on the tab shown:
 * forTabShown picks one of four actions by comparing the selected tab with the panels, and each
 * panel reads or writes its own settings. Changes in the fields take effect only when saved,
 * because defaults and revert just refill the fields. The general panel is an inner class so that
 * it can write to the dialog's status field.
 */
package com.velsavia.util.prefs;

import com.velsavia.apps.jim.AcceleratorMapping;
import com.velsavia.dicom.DicomPreferencesPanel;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FontSize;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.RecentImagesMenu;
import com.velsavia.util.UIScaling;
import com.velsavia.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * The preferences window: a tab of general settings, one of interoperability settings and one of keyboard
 * accelerators. Its buttons save the settings of the tab shown, revert them to those saved, or set their
 * defaults; saved settings are kept in <code>java.util.prefs</code>.
 */
public class PreferencesDialog extends JDialog implements PreferencesSettable
{
	private final JTabbedPane tabbedPane = new JTabbedPane();

	final GeneralPanel generalPanel;

	private final InteroperabilityPanel interoperabilityPanel;

	private final AcceleratorMapping.TablePanel acceleratorPanel;

	private final DicomPreferencesPanel dicomPanel;

	/**
	 * Its initializer runs before the constructor body, so the general panel can write to it while
	 * loading its settings during construction.
	 */
	private final JTextField statusText = new JTextField();

	/**
	 * Creates the window, showing the settings saved.
	 *
	 * @param owner the frame that owns the window.
	 */
	public PreferencesDialog(Frame owner)
	{
		super(owner, "Preferences");
		this.statusText.setEditable(false);
		this.statusText.setBackground(Color.white);

		// Each panel fills its fields from the saved settings as it is created: the general panel
		// in its own constructor, and the keyboard panel through the call below.
		this.generalPanel = new GeneralPanel();
		this.interoperabilityPanel = new InteroperabilityPanel(this);
		this.acceleratorPanel = new AcceleratorMapping.TablePanel(this);
		this.acceleratorPanel.loadPreferences();
		this.dicomPanel = new DicomPreferencesPanel(this);
		this.tabbedPane.addTab("General", this.generalPanel);
		this.tabbedPane.addTab("Interoperability", this.interoperabilityPanel);
		this.tabbedPane.addTab("Keyboard", this.acceleratorPanel);
		this.tabbedPane.addTab("DICOM", this.dicomPanel);

		JButton saveButton = new JButton("Save");
		saveButton.setToolTipText("Save the settings of this tab");
		// The argument is ignored, since each tab saves to its own node.
		saveButton.addActionListener(e -> this.savePreferences(null));
		JButton revertButton = new JButton("Revert");
		revertButton.setToolTipText("Show the saved settings of this tab again");
		// Revert reloads the saved settings of the tab shown; for the DICOM tab this is its
		// revertSettings method.
		revertButton.addActionListener(e -> this.forTabShown(this.generalPanel::loadPreferences,
			this.interoperabilityPanel::loadPreferences, this.acceleratorPanel::loadPreferences, this.dicomPanel::revertSettings));
		JButton defaultsButton = new JButton("Defaults");
		defaultsButton.setToolTipText("Set the default settings of this tab");
		defaultsButton.addActionListener(e -> this.setDefaults());

		JPanel bottomPanel = new JPanel(new GridBagLayout());
		// The status field takes all the spare width, which leaves the buttons packed at the right
		// in columns 1 to 4.
		GridBagConstrainer.constrain(bottomPanel, this.statusText, 0, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		int column = 1;
		for (JButton button : new JButton[] {saveButton, revertButton, defaultsButton, new DoneButton(this, "Done", "Close the preferences")})
		{
			button.setMargin(ComponentUtils.NULL_INSETS);
			GridBagConstrainer.constrain(bottomPanel, button, column++, 0, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 2, 0, 0);
		}

		this.getContentPane().setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this.getContentPane(), this.tabbedPane, 0, 0, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.getContentPane(), bottomPanel, 0, 1, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		// Clears the message left by the general panel's load during construction, so the window
		// opens with an empty status.
		this.showStatus("");
		this.pack();
		this.setLocationRelativeTo(owner);
	}

	/**
	 * Shows a status message at the bottom of the window.
	 *
	 * @param message the message.
	 */
	public void showStatus(String message)
	{
		this.statusText.setText(message);
	}

	/**
	 * Runs the action of the tab shown.
	 */
	private void forTabShown(Runnable general, Runnable interoperability, Runnable keyboard, Runnable dicom)
	{
		// The action is picked by identity. Any tab that is not the general, interoperability or
		// DICOM panel gets the keyboard action.
		Component tab = this.tabbedPane.getSelectedComponent();
		(tab == this.generalPanel ? general : tab == this.interoperabilityPanel ? interoperability :
			tab == this.dicomPanel ? dicom : keyboard).run();
	}

	/**
	 * Sets the default settings of the tab shown.
	 */
	@Override
	public void setDefaults()
	{
		// Only the fields of the shown tab change; nothing is saved until Save is pressed.
		this.forTabShown(this.generalPanel::setDefaults, this.interoperabilityPanel::setDefaults,
			this.acceleratorPanel::setDefaults, this.dicomPanel::setDefaults);
	}

	/**
	 * Saves the settings of the tab shown, each tab to its own preferences node.
	 *
	 * @param prefs not used.
	 */
	@Override
	public void savePreferences(Preferences prefs)
	{
		// Does not throw InvalidArgumentException, although the interface allows it; a panel
		// reports its own failures in the status field, as the general panel does.
		this.forTabShown(this.generalPanel::savePreferences, this.interoperabilityPanel::savePreferences,
			this.acceleratorPanel::savePreferences, this.dicomPanel::saveSettings);
	}

	/**
	 * The general settings: the start-up directory, the number of recent images listed, the font size, the
	 * scaling of the user interface and whether tools clear their input fields when closed.
	 */
	class GeneralPanel extends JPanel
	{
		final JTextField startupDirectoryField = new JTextField(30);

		/**
		 * Starts at the default count and allows values from 0 up to the maximum, in steps of 1.
		 */
		final JSpinner nRecentImagesSpinner =
			new JSpinner(new SpinnerNumberModel(RecentImagesMenu.DEFAULT_N_RECENT_IMAGES, 0, RecentImagesMenu.MAX_N_RECENT_IMAGES, 1));

		final JComboBox<FontSize> fontSizeComboBox = new JComboBox<>(FontSize.values());

		final JCheckBox scaleUICheckBox = new JCheckBox("Scale the user interface to the screen size (on restart)");

		final JCheckBox clearInputCheckBox = new JCheckBox("Clear the input fields of a tool when it is closed");

		GeneralPanel()
		{
			this.setLayout(new GridBagLayout());
			this.setBorder(new TitledBorder("General settings"));
			JButton browseButton = new JButton("Browse ...");
			browseButton.setMargin(ComponentUtils.NULL_INSETS);
			browseButton.addActionListener(e -> {
				// The chooser opens at the directory typed in the field.
				JFileChooser chooser = new JFileChooser(this.startupDirectoryField.getText());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION)
					this.startupDirectoryField.setText(chooser.getSelectedFile().getPath());
			});
			this.row(0, "Start-up directory:", this.startupDirectoryField);
			GridBagConstrainer.constrain(this, browseButton, 2, 0, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 2, 2, 5);
			this.row(1, "Recent images listed:", this.nRecentImagesSpinner);
			// The renderer shows each size by getName rather than by toString.
			this.fontSizeComboBox.setRenderer(new DefaultListCellRenderer()
			{
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
															  boolean isSelected, boolean cellHasFocus)
				{
					return super.getListCellRendererComponent(list, ((FontSize)value).getName(), index, isSelected, cellHasFocus);
				}
			});
			this.row(2, "Font size:", this.fontSizeComboBox);
			GridBagConstrainer.constrain(this, this.scaleUICheckBox, 0, 3, 3, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 5, 2, 5);
			GridBagConstrainer.constrain(this, this.clearInputCheckBox, 0, 4, 3, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 5, 2, 5);
			// An empty panel takes all the spare space, which keeps the rows at the top left when
			// the tab is larger than they need.
			GridBagConstrainer.constrain(this, new JPanel(), 0, 5, 3, 1,
				GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
			// Loading here fills the fields as soon as the panel exists, before the dialog adds it
			// to a tab.
			this.loadPreferences();
		}

		/**
		 * Places the label in column 0 and its control in column 1 of the given row.
		 */
		private void row(int row, String label, Component component)
		{
			GridBagConstrainer.constrain(this, new JLabel(label), 0, row, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 5, 2, 5);
			GridBagConstrainer.constrain(this, component, 1, row, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 2, 2, 2, 2);
		}

		void loadPreferences()
		{
			this.startupDirectoryField.setText(Util.getPreferredStartupDirectory().getPath());
			this.nRecentImagesSpinner.setValue(RecentImagesMenu.getPreferredNRecentImages());
			this.fontSizeComboBox.setSelectedItem(FontSize.getPreferredFontSize());
			this.scaleUICheckBox.setSelected(UIScaling.getPreferredScaleUIToScreenSize());
			this.clearInputCheckBox.setSelected(Util.getPreferredClearInputFieldOnToolClose());
			// The same message serves both revert and the first load; the dialog clears it after
			// construction.
			PreferencesDialog.this.showStatus("General settings reverted");
		}

		void setDefaults()
		{
			// The default start-up directory is the working directory of the running program.
			this.startupDirectoryField.setText(System.getProperty("user.dir"));
			this.nRecentImagesSpinner.setValue(RecentImagesMenu.DEFAULT_N_RECENT_IMAGES);
			this.fontSizeComboBox.setSelectedItem(FontSize.DEFAULT);
			this.scaleUICheckBox.setSelected(UIScaling.DEFAULT_SCALE_UI_TO_SCREEN_SIZE);
			this.clearInputCheckBox.setSelected(Util.DEFAULT_CLEAR_INPUT_FIELD_ON_TOOL_CLOSE);
			PreferencesDialog.this.showStatus("General defaults set");
		}

		void savePreferences()
		{
			try
			{
				// The directory is saved first, and it is the only save here that reports
				// InvalidArgumentException. If it is rejected, the method returns before any other
				// setting is written, and the reason is shown in the status field.
				Util.savePreferredStartupDirectory(new File(this.startupDirectoryField.getText().trim()));
			}
			catch (InvalidArgumentException e)
			{
				PreferencesDialog.this.showStatus("General settings not saved: " + e.getMessage());
				return;
			}
			// The spinner's model holds int values, so its value is an Integer.
			RecentImagesMenu.savePreferences((Integer)this.nRecentImagesSpinner.getValue());
			FontSize.savePreferredFontSize((FontSize)this.fontSizeComboBox.getSelectedItem());
			UIScaling.savePreferredScaleUIToScreenSize(this.scaleUICheckBox.isSelected());
			Util.savePreferredClearInputFieldOnToolClose(this.clearInputCheckBox.isSelected());
			PreferencesDialog.this.showStatus("General settings saved");
		}
	}
}
