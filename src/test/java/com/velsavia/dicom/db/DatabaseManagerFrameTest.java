/*
 * Tests the database manager window against a throwaway database. openDatabase points
 * DatabaseConnector at a new temporary directory and database name, and restoreSettings puts the
 * saved ones back once all tests have run. searchAndDelete stores three images, searches by
 * patient name and deletes one series through the frame, then polls until the database no longer
 * lists its images. deletedSeriesOffersUndelete gives the frame a fresh tree holding a deleted
 * series and checks that selecting it relabels the delete button.
 */
package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMObject;
import com.velsavia.tree.B0Smoothness;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The Database Manager window: a search lists the stored images by study and series, and
 * deleting a series removes it from the list and the database.
 */
public class DatabaseManagerFrameTest
{
	private static String oldName;
	private static File oldDirectory;

	@BeforeClass
	public static void openDatabase()
			throws Exception
	{
		// The current name and directory are saved before redirecting, so restoreSettings can
		// return the connector to them.
		DatabaseConnector current = DatabaseConnector.getInstance(null);
		oldName = current.databaseName;
		oldDirectory = current.databaseDir;
		// A new temporary directory keeps this test's records apart from any existing database.
		DatabaseConnector.setDatabaseDirectory(Files.createTempDirectory("jimdbframe").toFile());
		DatabaseConnector.setDatabaseName("FrameDB");
	}

	@AfterClass
	public static void restoreSettings()
	{
		DatabaseConnector.setDatabaseDirectory(oldDirectory);
		DatabaseConnector.setDatabaseName(oldName);
	}

	/**
	 * Polls up to 100 times, 100 ms apart, about 10 seconds in all. It returns quietly when time
	 * runs out, so the assertions that follow report the failure.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition)
			throws Exception
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	@Test(timeout = 30000)
	public void searchAndDelete()
			throws Exception
	{
		DatabaseConnector database = DatabaseConnector.getInstance(null);
		File dir = database.databaseDir;
		try (Connection connection = database.getConnection())
		{
			// The columns are patient name, study UID, series UID and image UID. Red^Al has two
			// series in study 2.1, and Blue^Bo has one study of his own.
			for (String[] image : new String[][] {{"Red^Al", "2.1", "2.1.1", "2.1.1.1"}, {"Red^Al", "2.1", "2.1.2", "2.1.2.1"},
					{"Blue^Bo", "2.2", "2.2.1", "2.2.1.1"}})
			{
				// Each image's file is named by its image UID and written into the database
				// directory before it is stored.
				File file = new File(dir, image[3]);
				Files.write(file.toPath(), new byte[] {1});
				database.store(connection, DatabaseTest.object("0010,0010", image[0], "0020,000D", image[1],
						"0020,000E", image[2], "0008,0018", image[3], "0008,0060", "MR"), file);
			}
		}
		// A one-element array lets the lambda on the event thread hand the frame back, since
		// captured locals must be effectively final.
		final DatabaseManagerFrame[] frame = new DatabaseManagerFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = DatabaseManagerFrame.getInstance(null);
			// "red*" should match only Red^Al, so the search yields one study with two series.
			frame[0].searchPanel.patientNameField.setText("red*");
			frame[0].startSearch();
		});
		// The search finishes asynchronously, so the wait requires both series nodes and not just
		// the study node.
		waitFor(() -> frame[0].rootNode.getChildCount() > 0 && frame[0].rootNode.getChildAt(0).getChildCount() == 2);
		assertEquals(1, frame[0].rootNode.getChildCount());
		DefaultMutableTreeNode study = (DefaultMutableTreeNode) frame[0].rootNode.getChildAt(0);
		assertEquals(2, study.getChildCount());

		final TreePath series = new TreePath(((DefaultMutableTreeNode) study.getChildAt(0)).getPath());
		SwingUtilities.invokeAndWait(() -> frame[0].setItemsDeleted(new TreePath[] {series}, true));
		// The tree node goes at once, while the database removal is polled for below.
		assertEquals(1, study.getChildCount());
		// Any exception while querying counts as "not yet deleted".
		waitFor(() -> {
			try (Connection connection = database.getConnection())
			{
				return database.getImageFiles(connection, null, "2.1.1").isEmpty();
			}
			catch (Exception e)
			{
				return false;
			}
		});
		try (Connection connection = database.getConnection())
		{
			assertEquals(0, database.getImageFiles(connection, null, "2.1.1").size());
			// Series 2.1.2 keeps its image, so only the selected series was deleted.
			assertEquals(1, database.getImageFiles(connection, null, "2.1.2").size());
		}
		SwingUtilities.invokeAndWait(() -> frame[0].setVisible(false));
	}

	@Test(timeout = 30000)
	public void deletedSeriesOffersUndelete()
			throws Exception
	{
		final String[] label = new String[1];
		final DCMObject series = DatabaseTest.object("0010,0010", "Grey^Di", "0020,000D", "3.1",
				"0020,000E", "3.1.1");
		SwingUtilities.invokeAndWait(() -> {
			DatabaseManagerFrame frame = DatabaseManagerFrame.getInstance(null);
			// A fresh root and tree make the test independent of any nodes left by an earlier
			// search.
			frame.rootNode = new DefaultMutableTreeNode("All studies");
			frame.studyTree = new B0Smoothness(frame.rootNode, frame);
			// as a search that includes deleted items adds a deleted series
			DefaultMutableTreeNode node = frame.findSeriesNode(series, true);
			frame.studyTree.setSelectionPath(new TreePath(node.getPath()));
			// The released event is null. The listener works from the tree's selection to set the
			// button text.
			new TreeClickListener(frame, frame.studyTree).mouseReleased(null);
			label[0] = frame.deleteButton.getText();
		});
		assertEquals("Undelete Selected", label[0]);
	}
}
