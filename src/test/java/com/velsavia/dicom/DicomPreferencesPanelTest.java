/*
 * Drives the DICOM preferences panel on the Swing event thread, changes its image-save and
 * query/retrieve settings, and saves them. It then checks the stored values through static
 * loaders, through a newly built panel, and through a DICOM file written for an image that lacks
 * those details. The preferences subtree is exported before each test and imported after it, so
 * the user's settings end as they began. Window implements the interfaces the panels call, doing
 * nothing except collecting error messages, and the test requires that none arrive.
 */
package com.velsavia.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsavia.dicom.net.StorageNode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DICOM preferences panels, their stored settings, and the details they and the patient
 * details dialog give to the DICOM files written.
 */
public class DicomPreferencesPanelTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String NODE = "/com/velsavia/dicom";
	/**
	 * The exported subtree as XML bytes, written in keepSettings and read back in restoreSettings.
	 */
	private byte[] saved;
	/**
	 * Filled by Window.showError; after the panels have saved, the test asserts that it is empty
	 * and prints its contents if not.
	 */
	private final List<String> errors = new ArrayList<>();

	/** The preferences window, as the panels see it. */
	private final class Window implements PreferencesSettable, MessageShower
	{
		@Override
		public void setDefaults()
		{
		}

		@Override
		public void savePreferences(Preferences prefs)
		{
		}

		@Override
		public Component getParentComponent()
		{
			return null;
		}

		@Override
		public void showStatus(String message)
		{
		}

		@Override
		public void showError(String message)
		{
			DicomPreferencesPanelTest.this.errors.add(message);
		}

		@Override
		public void showError(String[] messages)
		{
		}

		@Override
		public void busyCursors()
		{
		}

		@Override
		public void readyCursors()
		{
		}
	}

	@Before
	public void keepSettings() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// exportSubtree takes this node and every node below it, so keys the panels store in child
		// nodes are kept too.
		Preferences.userRoot().node(NODE).exportSubtree(out);
		this.saved = out.toByteArray();
	}

	@After
	public void restoreSettings() throws Exception
	{
		// the keys are cleared, not the node removed: classes keep the nodes below it (StorageNode, DatabaseConnector)
		clear(Preferences.userRoot().node(NODE));
		// importPreferences only sets the keys it holds, so the clearing above is what removes
		// keys the test added.
		Preferences.importPreferences(new ByteArrayInputStream(this.saved));
	}

	private static void clear(Preferences node) throws Exception
	{
		// The node's own keys are cleared before recursing, which empties the whole subtree while
		// leaving every node in place.
		node.clear();
		for (String child : node.childrenNames())
			clear(node.node(child));
	}

	/**
	 * Searches the component tree depth-first, a parent before its children, and also searches
	 * inside a container that matched; get(0) is therefore the first match in that order.
	 */
	private static <T extends Component> List<T> find(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container)child, type));
		}
		return found;
	}

	@Test
	public void settingsAreKeptAndUsedWhenImagesLackThem() throws Exception
	{
		Window window = new Window();
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("Preferences");
			DicomPreferencesPanel panel = new DicomPreferencesPanel(window);
			frame.add(panel);
			frame.pack();
			frame.setVisible(true);
			ImageSaveSettingsPanel save = find(panel, ImageSaveSettingsPanel.class).get(0);
			List<JCheckBox> boxes = find(save, JCheckBox.class);
			// Selecting each box and then clicking once more leaves every box unselected whatever
			// its starting state, and each click fires the box's action listeners as a user click
			// would.
			for (JCheckBox box : boxes)
			{
				if (!box.isSelected())
					box.doClick();
				box.doClick();
			}
			for (JComboBox<?> combo : find(save, JComboBox.class))
				assertTrue(combo.isEnabled());
			// The modality combo takes the description text, while the position and pulse sequence
			// combos take the values themselves.
			find(save, ModalityComboBox.class).get(0).setSelectedItem(Modality.MAGNETIC_RESONANCE.getDescription());
			find(save, PatientPositionComboBox.class).get(0).setSelectedItem(PatientPosition.FFP);
			find(save, PulseSequenceComboBox.class).get(0).setSelectedItem(PulseSequencePreferences.IR);
			save.saveSettings();

			QueryRetrievePanel qr = find(panel, QueryRetrievePanel.class).get(0);
			// This toggles the first check box; the useMoveService assertion below expects it to
			// end selected.
			find(qr, JCheckBox.class).get(0).doClick();
			try
			{
				// Runnable cannot throw checked exceptions, so a failure of setStorageNode is
				// rethrown as AssertionError from the event thread.
				find(qr, com.velsavia.dicom.net.StorageNodePanel.class).get(0).setStorageNode(new StorageNode("STORE", "localhost", 11112));
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
			qr.saveSettings();
			frame.dispose();
		});
		// invokeAndWait returns only after the event-thread code has run, so the errors and the
		// stored preferences can be read here.
		assertTrue(this.errors.toString(), this.errors.isEmpty());
		assertFalse(PatientPosition.isAlwaysAsk());
		assertEquals(PatientPosition.FFP, PatientPosition.loadStoredPosition());
		assertTrue(DicomPreferences.useMoveService());
		assertEquals("STORE@localhost:11112", DicomPreferences.getInternalStorageNode().toString());

		SwingUtilities.invokeAndWait(() -> {
			// A newly built panel reads the stored settings, so it must show the chosen pulse
			// sequence and no selected box.
			ImageSaveSettingsPanel reloaded = new ImageSaveSettingsPanel(window);
			assertEquals(PulseSequencePreferences.IR, find(reloaded, PulseSequenceComboBox.class).get(0).getSelectedItem());
			for (JCheckBox box : find(reloaded, JCheckBox.class))
				assertFalse(box.isSelected());
		});

		// an image that lacks the details gets the stored ones, and those entered as patient details
		DCMImage image = DCMImage.newInstance(2, 2, 1, 1, PixelDataType.USHORT, null, null, null, null, null, null,
			null, "S", 1, null, null);
		Date dob = new SimpleDateFormat("yyyyMMdd").parse("19800704");
		image.applyPatientDetails(new PatientDetailsDialog("Roe^Ann", "R42", PatientSex.FEMALE, dob));
		File f = new File(this.folder.getRoot(), "stored.dcm");
		image.write(f.getPath());
		DCMImage read = DCMImage.getInstance(f.getPath(), "r");
		// The values are checked after writing and reading the file, so they must be in the file
		// and not only in the image object.
		assertEquals(Modality.MAGNETIC_RESONANCE, read.getModality());
		assertEquals(PatientPosition.FFP, read.getPatientPosition());
		assertEquals(PulseSequencePreferences.IR, read.getScanningSequence());
		assertEquals("Roe^Ann", read.getPatientName());
		assertEquals("R42", read.getPatientID());
		assertEquals(PatientSex.FEMALE, read.getPatientSex());
		assertEquals(dob, read.getPatientDoB());

		// a stored code that also starts another modality's name reloads as the modality stored
		Modality.storeModality(Modality.COMPUTED_TOMOGRAPHY);
		assertEquals(Modality.COMPUTED_TOMOGRAPHY, Modality.loadStoredModality());
	}
}
