/*
 * Swing dialogs over TimePointDb and TrialSiteDb for a trial given by key. selectTimePoint offers
 * the trial's time points, and selectKinds then offers its sites for the time point already
 * picked; both return null whenever nothing should change. manage opens its own connection from
 * the frame's database and lets the user pick a trial. It then loops over an option dialog that
 * redraws the current list from the database after each add or delete. Database errors in manage
 * are reported through the frame, while the two selection methods pass SQLException to their
 * caller.
 */
package com.velsavia.dicom.db;

import java.awt.Component;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * The dialogs that choose and manage the time points and sites of a clinical trial.
 */
final class TimePointDialogs
{
	private TimePointDialogs()
	{
	}

	/**
	 * Ask the user to choose a time point of a trial.
	 *
	 * @param parent     the parent of the dialog.
	 * @param connection a database connection.
	 * @param trialKey   the key of the trial.
	 * @return the time point, or null if there is none or the user cancelled.
	 * @throws SQLException if a database error occurs.
	 */
	static TimePoint selectTimePoint(Component parent, Connection connection, int trialKey)
			throws SQLException
	{
		List<TimePoint> timePoints = TimePointDb.list(connection, trialKey);
		// An empty list gets a message instead of an empty chooser, so the caller sees null just
		// as for a cancel.
		if (timePoints.isEmpty())
		{
			JOptionPane.showMessageDialog(parent, "The trial has no time points: add them with Manage trial time points.");
			return null;
		}
		// Given a choice array, showInputDialog returns one of those elements or null on cancel,
		// so the cast only ever sees a TimePoint; the first time point is preselected.
		return (TimePoint) JOptionPane.showInputDialog(parent, "Time point:", "Assign time point",
				JOptionPane.QUESTION_MESSAGE, null, timePoints.toArray(), timePoints.get(0));
	}

	/**
	 * Ask the user to choose the site of a trial to assign together with a time point.
	 *
	 * @param connection a database connection.
	 * @param trialKey   the key of the trial.
	 * @param timePoint  the time point chosen; if null, nothing is asked.
	 * @return the key of the site, or null to leave the site unchanged.
	 * @throws SQLException if a database error occurs.
	 */
	static Integer selectKinds(Connection connection, int trialKey, TimePoint timePoint)
			throws SQLException
	{
		List<TrialSiteInfo> sites = TrialSiteDb.list(connection, trialKey);
		if (timePoint == null || sites.isEmpty())
			return null;
		// Slot 0 holds the "(unchanged)" string as the default, so two sites give three entries;
		// picking the string or cancelling fails the instanceof test and yields null.
		Object[] choices = new Object[sites.size() + 1];
		choices[0] = "(unchanged)";
		for (int i = 0; i < sites.size(); i++)
			choices[i + 1] = sites.get(i);
		Object choice = JOptionPane.showInputDialog(null, "Site:", "Assign time point " + timePoint,
				JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
		return choice instanceof TrialSiteInfo ? ((TrialSiteInfo) choice).key : null;
	}

	/**
	 * Let the user add and delete the time points, or the sites, of a trial.
	 *
	 * @param frame the Database Manager.
	 * @param sites true to manage the sites, false for the time points.
	 */
	static void manage(DatabaseManagerFrame frame, boolean sites)
	{
		String kind = sites ? "site" : "time point";
		try (Connection connection = frame.getDatabase().getConnection())
		{
			List<ClinicalTrialInfo> trials = ClinicalTrialDb.list(connection);
			if (trials.isEmpty())
			{
				frame.showError("there are no Clinical Trials in the database");
				return;
			}
			ClinicalTrialInfo trial = (ClinicalTrialInfo) JOptionPane.showInputDialog(frame, "Trial:",
					"Manage trial " + kind + "s", JOptionPane.QUESTION_MESSAGE, null, trials.toArray(), trials.get(0));
			// Each pass reloads the list so an add or delete shows on the next redraw. Close,
			// dismissing the dialog (option -1), or Delete while the list is empty all set trial
			// to null and end the loop.
			while (trial != null)
			{
				List<?> items = sites ? TrialSiteDb.list(connection, trial.key) : TimePointDb.list(connection, trial.key);
				StringBuilder text = new StringBuilder("<html>" + kind + "s of " + trial.protocolID + ":<ul>");
				for (Object item : items)
					text.append("<li>").append(item);
				String[] options = {"Add ...", "Delete ...", "Close"};
				int option = JOptionPane.showOptionDialog(frame, text.toString(), "Manage trial " + kind + "s",
						JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[2]);
				if (option == 0)
				{
					String id = JOptionPane.showInputDialog(frame, "New " + kind + " ID:");
					if (id != null && id.trim().length() > 0)
					{
						// Cancelling this second prompt leaves name null, and the row is still
						// inserted with a null name or description.
						String name = JOptionPane.showInputDialog(frame, (sites ? "Site name" : "Description") + ":");
						if (sites)
							TrialSiteDb.insert(connection, trial.key, id.trim(), name);
						else
							TimePointDb.insert(connection, trial.key, id.trim(), name);
					}
				}
				else if (option == 1 && !items.isEmpty())
				{
					Object item = JOptionPane.showInputDialog(frame, "Delete " + kind + ":", "Delete " + kind,
							JOptionPane.QUESTION_MESSAGE, null, items.toArray(), items.get(0));
					// Only the matching table's delete runs; a cancelled chooser returns null,
					// which matches neither type.
					if (item instanceof TrialSiteInfo)
						TrialSiteDb.delete(connection, ((TrialSiteInfo) item).key);
					else if (item instanceof TimePoint)
						TimePointDb.delete(connection, ((TimePoint) item).key);
				}
				else
					trial = null;
			}
			frame.showStatus("ready");
		}
		catch (Exception e)
		{
			frame.showError(e.getMessage());
		}
	}
}
