/*
 * Runs one Clinical Trial operation chosen by a TrialAction: create, edit or delete a trial,
 * delete a sponsor, or assign studies to a trial and site. The constructor reads the selected
 * studies and the trial list, then builds only the rows the action needs and wires listeners that
 * refill sites or fields when the trial changes. OK runs apply, which checks the input, asks for
 * confirmation on deletes, and starts a DBTask whose run does the database work on its own
 * connection. The dialog closes without waiting for that task.
 */
package com.velsavia.dicom.db;

import com.velsavia.importer.Patient;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

/**
 * The dialog of the Clinical Trial operations: it creates, edits or deletes a trial, deletes a
 * sponsor, or assigns the selected studies to a trial and one of its sites.
 */
final class AssignTrialDialog extends JDialog
{
	private final DatabaseManagerFrame frame;
	private final TrialAction action;
	private final List<Patient> studies;
	private final JComboBox<ClinicalTrialInfo> trialBox;
	/**
	 * Holds Object because it mixes the "(none)" string with TrialSiteInfo entries.
	 */
	private final JComboBox<Object> siteBox = new JComboBox<Object>();
	private final JTextField sponsorField = new JTextField(20);
	private final JTextField protocolIDField = new JTextField(20);
	private final JTextField protocolNameField = new JTextField(20);

	/**
	 * @param frame     the Database Manager.
	 * @param treePaths the selected studies, for {@link TrialAction#ASSIGN_TRIAL}.
	 * @param action    what to do.
	 * @throws InstantiationException if the database can't be opened.
	 * @throws SQLException           if the trials can't be read, or there are none to choose from.
	 */
	AssignTrialDialog(DatabaseManagerFrame frame, TreePath[] treePaths, TrialAction action)
			throws InstantiationException, SQLException
	{
		// The dialog is modal, so the frame is blocked until it closes.
		super(frame, action.title, true);
		this.frame = frame;
		this.action = action;
		// The studies are fixed when the dialog opens, so a later change to the tree selection
		// does not affect what apply assigns.
		this.studies = frame.getSelectedStudies(treePaths);
		List<ClinicalTrialInfo> trials;
		// The connection is used only to list the trials and is closed before the dialog is shown;
		// loadSites and the task each open their own.
		try (Connection connection = frame.getDatabase().getConnection())
		{
			trials = ClinicalTrialDb.list(connection);
		}
		// Every action except NEW_TRIAL needs an existing trial, so an empty list fails here and
		// no dialog is built.
		if (action != TrialAction.NEW_TRIAL && trials.isEmpty())
			throw new SQLException("there are no Clinical Trials in the database");
		// Built for every action, even NEW_TRIAL, where it is never added to the panel.
		this.trialBox = new JComboBox<ClinicalTrialInfo>(new Vector<ClinicalTrialInfo>(trials));

		JPanel panel = new JPanel(new GridBagLayout());
		int gridy = 0;
		if (action != TrialAction.NEW_TRIAL)
			gridy = addRow(panel, "Trial: ", this.trialBox, gridy);
		if (action == TrialAction.ASSIGN_TRIAL)
		{
			gridy = addRow(panel, "Site: ", this.siteBox, gridy);
			// The listener refills the sites whenever another trial is chosen.
			this.trialBox.addActionListener(e -> this.loadSites());
			// Adding the listener does not fire it for the trial already selected, so the sites
			// are loaded once by hand.
			this.loadSites();
		}
		if (action == TrialAction.NEW_TRIAL || action == TrialAction.EDIT_TRIAL)
		{
			gridy = addRow(panel, "Sponsor name: ", this.sponsorField, gridy);
			gridy = addRow(panel, "Protocol ID: ", this.protocolIDField, gridy);
			gridy = addRow(panel, "Protocol name: ", this.protocolNameField, gridy);
			// For NEW_TRIAL this listener never fires, because the box is not shown, and showTrial
			// leaves the fields empty.
			this.trialBox.addActionListener(e -> this.showTrial());
			this.showTrial();
		}
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> this.apply());
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> this.dispose());
		JPanel buttons = new JPanel();
		buttons.add(okButton);
		buttons.add(cancelButton);
		// The buttons span both columns of the row after the last field and sit at the right.
		GridBagConstrainer.constrain(panel, buttons, 0, gridy, 2, 1,
				GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 4, 0, 0, 0);
		this.setContentPane(panel);
		// Enter in any field presses OK.
		this.getRootPane().setDefaultButton(okButton);
		this.pack();
		this.setLocationRelativeTo(frame);
	}

	/**
	 * Puts the label in column 0 and the component in column 1, which takes all the extra width.
	 * It returns the next free row, so the calls chain.
	 */
	private static int addRow(JPanel panel, String label, java.awt.Component component, int gridy)
	{
		GridBagConstrainer.constrain(panel, new JLabel(label), 0, gridy, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel, component, 1, gridy, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		return gridy + 1;
	}

	private void showTrial()
	{
		ClinicalTrialInfo trial = (ClinicalTrialInfo) this.trialBox.getSelectedItem();
		// Only EDIT_TRIAL copies the trial into the fields; for NEW_TRIAL they stay as typed.
		if (trial != null && this.action == TrialAction.EDIT_TRIAL)
		{
			this.sponsorField.setText(trial.sponsorName);
			this.protocolIDField.setText(trial.protocolID);
			this.protocolNameField.setText(trial.protocolName);
		}
	}

	private void loadSites()
	{
		// "(none)" is always first, so studies can be assigned with no site.
		this.siteBox.removeAllItems();
		this.siteBox.addItem("(none)");
		ClinicalTrialInfo trial = (ClinicalTrialInfo) this.trialBox.getSelectedItem();
		if (trial == null)
			return;
		try (Connection connection = this.frame.getDatabase().getConnection())
		{
			for (TrialSiteInfo site : TrialSiteDb.list(connection, trial.key))
				this.siteBox.addItem(site);
		}
		catch (Exception e)
		{
			// On failure the box keeps "(none)" and any sites added before the error.
			this.frame.showError(e.getMessage());
		}
	}

	/**
	 * Carry out the action in a background task, and close the dialog.
	 */
	private void apply()
	{
		// Every field is read here on the event thread, and run only sees these final copies.
		final ClinicalTrialInfo trial = (ClinicalTrialInfo) this.trialBox.getSelectedItem();
		final String sponsor = this.sponsorField.getText().trim();
		final String protocolID = this.protocolIDField.getText().trim();
		final String protocolName = this.protocolNameField.getText().trim();
		// Sponsor and protocol ID are required after trimming; the protocol name may be empty.
		if ((this.action == TrialAction.NEW_TRIAL || this.action == TrialAction.EDIT_TRIAL)
				&& (sponsor.length() == 0 || protocolID.length() == 0))
		{
			this.frame.showError("a trial needs a sponsor name and a protocol ID");
			return;
		}
		// Deletes need a Yes. The prompt names the sponsor for DELETE_SPONSOR and the protocol ID
		// for DELETE_TRIAL, and any other answer leaves the dialog open.
		if ((this.action == TrialAction.DELETE_TRIAL || this.action == TrialAction.DELETE_SPONSOR)
				&& JOptionPane.showConfirmDialog(this, "<html>" + this.action.title + " <em>"
						+ (this.action == TrialAction.DELETE_SPONSOR ? trial.sponsorName : trial.protocolID)
						+ "</em>?", "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		final Object site = this.siteBox.getSelectedItem();
		// A final copy of the action for the anonymous task to switch on.
		final TrialAction what = this.action;
		new DBTask(this.frame)
		{
			@Override
			String run(Connection connection)
					throws Exception
			{
				// Each case returns a short message describing the outcome, such as "trial P1
				// created".
				switch (what)
				{
					case NEW_TRIAL:
						ClinicalTrialDb.insert(connection, sponsor, protocolID, protocolName);
						return "trial " + protocolID + " created";
					case EDIT_TRIAL:
						// Keeps the trial's key and replaces its other three values with the typed
						// ones.
						ClinicalTrialDb.update(connection, new ClinicalTrialInfo(trial.key, sponsor, protocolID, protocolName));
						return "trial " + protocolID + " changed";
					case DELETE_TRIAL:
						ClinicalTrialDb.delete(connection, trial.key);
						return "trial " + trial.protocolID + " deleted";
					case DELETE_SPONSOR:
						return ClinicalTrialDb.deleteSponsor(connection, trial.sponsorName) + " trial(s) of "
								+ trial.sponsorName + " deleted";
					// The default case handles ASSIGN_TRIAL.
					default:
						for (Patient study : AssignTrialDialog.this.studies)
						{
							// Every study gets the trial and then the site. "(none)" is not a
							// TrialSiteInfo, so choosing it sets a null site.
							StudyTable.setClinicalTrial(connection, studyTemplate(study), trial, null, this.frame.logStream);
							StudyTable.setTrialSite(connection, studyTemplate(study),
									site instanceof TrialSiteInfo ? (TrialSiteInfo) site : null, null, this.frame.logStream);
						}
						// One study gives "1 study assigned to P1"; three give "3 studies assigned
						// to P1".
						return AssignTrialDialog.this.studies.size() + " stud"
								+ (AssignTrialDialog.this.studies.size() == 1 ? "y" : "ies") + " assigned to " + trial.protocolID;
				}
			}
		}.execute();
		// Closes at once after starting the task, so errors from the task cannot keep the dialog
		// open.
		this.dispose();
	}
}
