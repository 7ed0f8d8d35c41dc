/*
 * Builds a minimal Bruker study of two 16 x 16 slices inside a per-test temporary folder and
 * converts it three ways. The first way scans the folder into a tree and calls the importer
 * directly. The second drives the converter window on the Swing event thread, waiting and polling
 * between steps. The third converts the study to DICOM and reads the timing attributes back. Every
 * test calls brukerStudy once, because the mkdirs assertion fails if the study folder already
 * exists.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DCMObject;
import com.velsavia.i.bruker.SeriesConverter;
import com.velsavia.importer.ImageImporter;
import com.velsavia.importer.ImageOverwriteBehaviour;
import com.velsavia.importer.SeriesTree;
import com.velsavia.importer.TimePointSplit;

import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Converter, on the command line and with its window, and Bruker2Dicom, on a Bruker study
 * made for the test.
 */
public class ConverterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void write(File file, String text)
			throws Exception
	{
		// Parameter files are written as ASCII text.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Make a Bruker study of 2 slices of 16 x 16 pixels (the importer skips files under 1 KiB), and return its 2dseq file.
	 */
	private File brukerStudy()
			throws Exception
	{
		File scan = new File(this.folder.getRoot(), "study/5");
		File pdata = new File(scan, "pdata/1");
		assertTrue(pdata.mkdirs());
		write(new File(scan, "acqp"), "##TITLE=Parameter List\n##$NECHOES=1\n##END=\n");
		// The method file declares 2 slices of 1.5 mm, with the echo and repetition times in
		// milliseconds that bruker2DicomWritesDicomFiles expects to find again in the DICOM
		// header.
		write(new File(scan, "method"), "##$Method=FLASH\n##$PVM_SPackArrNSlices=( 1 )\n2 \n##$PVM_SliceThick=1.5 \n"
				+ "##$PVM_EchoTime=4.5\n##$PVM_RepetitionTime=250\n##END=\n");
		// 16 x 16 signed 16-bit little-endian pixels, which is how the data bytes below are laid
		// out.
		write(new File(pdata, "reco"), "##$RECO_size=( 2 )\n16 16 \n##$RECO_transposition=( 1 )\n0 \n"
				+ "##$RECO_fov=( 2 )\n1.6 1.6 \n##$RECO_wordtype=_16BIT_SGN_INT\n##$RECO_byte_order=littleEndian\n##END=\n");
		// 2 slices * 256 pixels * 2 bytes = 1024 bytes, exactly the 1 KiB limit; the ramp i * 10
		// reaches 5110 at most, so it fits in a short.
		ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 512; i++)
			b.putShort((short) (i * 10));
		File data = new File(pdata, "2dseq");
		Files.write(data.toPath(), b.array());
		return data;
	}

	@Test
	public void commandLineConvertsAFolder()
			throws Exception
	{
		this.brukerStudy();
		File out = this.folder.newFolder("out");
		DefaultMutableTreeNode tree = new DefaultMutableTreeNode();
		// The whole temporary root is scanned, so the tree holds whatever studies brukerStudy
		// made.
		SeriesTree.scanFiles(tree, new File[] {this.folder.getRoot()}, null, null, false);
		// The importer returns a count, and one study was made; the files go to out.
		int n = ImageImporter.convertTree(tree, Converter.PREFERRED_IMAGE_CLASS, TimePointSplit.DEFAULT,
				ImageOverwriteBehaviour.DEFAULT, true, false, false, out, null, null, false);
		assertEquals(1, n);
		assertTrue(out.list().length > 0);
	}

	@Test(timeout = 60000)
	public void windowListsAndConvertsTheSelection()
			throws Exception
	{
		final File data = this.brukerStudy();
		final File out = this.folder.newFolder("converted");
		// One-element arrays let the lambdas on the event thread hand back the frame and the
		// worker.
		final ImageConverterFrame[] frame = new ImageConverterFrame[1];
		final TreeBuildWorker[] worker = new TreeBuildWorker[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				frame[0] = ImageConverterFrame.getInstance(null);
				frame[0].setDataDirectory(out);
				// A fresh root and tree are installed before the scan, so the child count checked
				// below comes only from this worker.
				frame[0].rootNode = new DefaultMutableTreeNode("All studies");
				frame[0].tree = new com.velsavia.importer.ImageTree(frame[0].rootNode);
				// Scanning starts from the 2dseq file's folder, pdata/1.
				worker[0] = new TreeBuildWorker(frame[0], new File[] {data.getParentFile()});
				worker[0].execute();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// get() returns once the background scan is done, but done() still has to run on the event
		// thread, so the loop polls for up to 100 * 100 ms = 10 s.
		worker[0].get();
		// the worker's done() runs later on the event thread
		for (int i = 0; i < 100 && frame[0].rootNode.getChildCount() == 0; i++)
			Thread.sleep(100);
		// An empty task on the event thread returns only after the events queued before it, so
		// done()'s status update has happened by the asserts.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, frame[0].rootNode.getChildCount());
		assertEquals("Converter: 1 study found", frame[0].statusText.getText());

		SwingUtilities.invokeAndWait(() -> {
			frame[0].saveToDiskButton.setSelected(true);
			// a series, as a user selects it: the files below it are converted
			frame[0].tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) frame[0].rootNode.getChildAt(0).getChildAt(0)).getPath()));
			// The listener is called directly with a null event, so it must not read its event.
			new ConverterConvertActionListener(frame[0]).actionPerformed(null);
		});
		// Conversion runs in the background; the loop polls for up to 20 s until an output file
		// appears.
		for (int i = 0; i < 200 && out.list().length == 0; i++)
			Thread.sleep(100);
		assertTrue(out.list().length > 0);
		// The study has no patient name, and the output is named with "UnknownName".
		assertTrue("not anonymised unless asked", out.list()[0].startsWith("UnknownName"));
		// A short pause before the windows are disposed, so that conversion work still running can
		// finish with them.
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> {
			// Any dialogs the conversion opened are closed and the frame is hidden, so no window
			// outlives the test.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog)
					w.dispose();
			frame[0].setVisible(false);
		});
	}

	@Test
	public void bruker2DicomWritesDicomFiles()
			throws Exception
	{
		File data = this.brukerStudy();
		File out = this.folder.newFolder("dicom");
		assertTrue(SeriesConverter.convertFiles(new File[] {data}, out, Bruker2Dicom.APP_NAME, null, null, false) > 0);
		File[] files = out.listFiles();
		assertTrue(files.length > 0);
		File first = files[0];
		// Descends through each first entry until it reaches a file, which assumes that no folder
		// in the output is empty.
		while (first.isDirectory())
			first = first.listFiles()[0];
		assertTrue(DCMObject.getInstance(first).containsImage());
		// DICOM holds the times in milliseconds, the project in seconds
		DCMImage image = DCMImage.getInstance(first.getPath(), "r");
		// The zero tolerances demand exact values: 4.5 ms must come back as 0.0045 s and 250 ms as
		// 0.25 s.
		assertEquals(4.5f, image.lookupElement(AttributeTag.ECHO_TIME).getFloatValues()[0], 0f);
		assertEquals(250f, image.lookupElement(AttributeTag.REPETITION_TIME).getFloatValues()[0], 0f);
		assertEquals(0.0045f, image.getScanTE(), 0f);
		assertEquals(0.25f, image.getScanTR(), 0f);
	}
}
