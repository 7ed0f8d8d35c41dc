/*
 * Drives the dialog's VRML saver while a ModalDialogAnswerer gives its chooser the file, first for
 * the whole sphere surface, then for the surface with an octant cut away. Each file is read back
 * and its size compared. The frame is disposed in finally whatever happens.
 */
package com.velsavia.geom3d;

import static org.junit.Assert.assertEquals;

import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;

import java.io.File;
import java.util.List;

import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The iso-surface dialog saves its surface, whole or cut away, as a VRML file chosen by the user.
 */
public class IsoSurfaceSelectionDialogTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void surfaceWholeAndCutAwayIsSavedAsVRML() throws Exception
	{
		final File whole = new File(this.folder.getRoot(), "whole.wrl"), cut = new File(this.folder.getRoot(), "cut.wrl");
		ImageDisplayFrame3D frame = null;
		try (UNCImage image = new UNCImage(UNCPixFormat.REAL, 3, new int[]{32, 32, 32}))
		{
			IsoSurfaceGeneratorTest.fillSphere(image);
			IsoSurfaceSelectionDialog dialog;
			try (ModalDialogAnswerer answerer = new ModalDialogAnswerer(whole))
			{
				frame = new ImageDisplayFrame3D();
				dialog = new IsoSurfaceSelectionDialog(frame);
				dialog.currentImageName = "sphere";
				final IsoSurfaceGenerator generator = new IsoSurfaceGenerator(image, dialog);
				generator.setLevel(0.0f, 0, null);
				final IndexedTriangleArray surface = (IndexedTriangleArray) generator.getGeometry(null, null, null).get(0);
				// run is called directly instead of being started, so the file exists before the
				// next line reads it.
				new IsoSurfaceSelectionDialog.VRMLSaverThread(dialog, surface, dialog).run();
				assertEquals(surface.getIndexCount(), TessellatedSphere.getFromVRML(whole.getPath()).getIndexCount());

				// cut away the octant above the centre: the dialog's check box asks for it
				dialog.cutOutCheckBox.setSelected(true);
				final List<Geometry> cutAway = generator.getGeometry(new Point3f(), CutOutType.FRONT_LEFT_TOP, null);
				// The cut-away geometry is an unindexed TriangleArray, so its vertex count must
				// equal the index count read back.
				final int nVertices = ((javax.media.j3d.TriangleArray) cutAway.get(0)).getVertexCount();
				// The first answerer is stopped before the second starts, so only the cut file is
				// offered to the next chooser.
				answerer.close();
				try (ModalDialogAnswerer cutAnswerer = new ModalDialogAnswerer(cut))
				{
					new IsoSurfaceSelectionDialog.VRMLSaverThread(dialog, cutAway.get(0), dialog).run();
				}
				final TessellatedSphere read = TessellatedSphere.getFromVRML(cut.getPath());
				assertEquals(nVertices, read.getIndexCount());
				// about seven eighths of the surface is left
				assertEquals(7.0 / 8.0, nVertices / (double) surface.getIndexCount(), 0.05);
			}
		}
		finally
		{
			if (frame != null)
				frame.dispose();
		}
	}
}
