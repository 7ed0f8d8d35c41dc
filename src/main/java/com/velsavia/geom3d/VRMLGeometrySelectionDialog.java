/*
 * Lets the user pick a VRML file and shows its surface on the frame's 3-D canvas, in place of
 * whatever this dialog showed before. The file is loaded on a new thread, read into a GeometryInfo
 * and given normals. It is then wrapped in a Generator that reports its extent and handed to the
 * canvas. The branch group the canvas returns is kept for the next replacement or for unloading.
 * Hiding the dialog unloads the surface and removes the dialog from the frame, and the status
 * field reports each load and its outcome.
 */
package com.velsavia.geom3d;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.List;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PolygonAttributes;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FileChooser;

/**
 * A dialog that loads the surface of a VRML file (an IndexedFaceSet, as {@link VRMLWriter} writes
 * it) into the 3-D display.
 */
class VRMLGeometrySelectionDialog extends ThreeDObjectDialog
{
	private final ImageDisplayFrame3D parentFrame;

	private final JTextField statusText = new JTextField(" ");

	/**
	 * The object shown, or null.
	 */
	BranchGroup imageBranchGroup = null;

	/**
	 * Creates the dialog.
	 *
	 * @param parentFrame the frame that shows the surface.
	 */
	VRMLGeometrySelectionDialog(final ImageDisplayFrame3D parentFrame)
	{
		super(parentFrame, "VRML Geometry Selector");
		this.parentFrame = parentFrame;
		final JButton loadButton = new JButton("Load VRML file ...");
		loadButton.setToolTipText("Choose a VRML file to show");
		loadButton.addActionListener(e -> this.chooseFile());
		this.statusText.setEditable(false);
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(loadButton);
		buttons.add(new DoneButton(this, "Done", "Close and unload the VRML surface"));
		this.getContentPane().add(buttons, BorderLayout.CENTER);
		this.getContentPane().add(this.statusText, BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(parentFrame);
	}

	/**
	 * Asks for a file and loads it.
	 */
	private void chooseFile()
	{
		final FileChooser chooser = new FileChooser.LoadChooser(new String[]{"wrl", "WRL"}, "Virtual Reality Modelling", null, null);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			new Thread(() -> this.load(chooser.getSelectedFile())).start();
	}

	/**
	 * Shows the surface of a VRML file in place of any shown before.
	 *
	 * @param file the file.
	 */
	void load(final File file)
	{
		// Without a canvas the file is not read at all and the status is left unchanged.
		if (this.parentFrame.imageDisplayCanvas3D == null)
			return;
		try
		{
			this.parentFrame.busyCursors();
			this.statusText.setText("loading " + file.getName());
			final GeometryInfo info = new GeometryInfo(TessellatedSphere.getFromVRML(file.getPath()));
			// Normals are generated before the indexed geometry is taken from the GeometryInfo, so
			// the surface can be lit.
			new NormalGenerator().generateNormals(info);
			// The previous branch group, null on the first load, is passed so the canvas swaps it
			// for the new one; the surface takes the iso-surface dialog's default colour and
			// shininess.
			this.imageBranchGroup = this.parentFrame.imageDisplayCanvas3D.replaceGeometry(this.imageBranchGroup,
				new Generator((GeometryArray) info.getIndexedGeometryArray()),
				new Color3f(IsoSurfaceSelectionDialog.DEFAULT_COLOUR), IsoSurfaceSelectionDialog.DEFAULT_SHININESS,
				0.0f, PolygonAttributes.POLYGON_FILL, null);
			this.statusText.setText("loaded " + file.getName());
		}
		catch (Exception e)
		{
			// Any failure ends here, including a file that can't be read or a geometry that is not
			// a GeometryArray. The status shows the message, and the previous branch group stays
			// referenced because the assignment above never ran.
			this.statusText.setText("loading " + file.getName() + " failed: " + e.getMessage());
		}
		finally
		{
			// Runs whether or not loading failed, so the busy cursors set above are always undone.
			this.parentFrame.readyCursors();
		}
	}

	@Override
	public boolean unloadImage()
	{
		if (this.imageBranchGroup != null && this.parentFrame.imageDisplayCanvas3D != null)
			this.parentFrame.imageDisplayCanvas3D.removeImageObject(this.imageBranchGroup);
		// Cleared even when there is no canvas, so a later load starts with no previous group.
		this.imageBranchGroup = null;
		return true;
	}

	@Override
	public void setVisible(final boolean visible)
	{
		// Closing unloads the surface before the dialog is hidden, so the surface never outlives
		// the dialog.
		if (!visible)
		{
			this.unloadImage();
			this.parentFrame.removeDialog(this);
		}
		super.setVisible(visible);
	}

	/**
	 * Hands the loaded surface to the canvas, whole; its extent is that of its vertices.
	 */
	static final class Generator implements GeometryGenerator
	{
		private final GeometryArray geometry;
		private final float[] fov = new float[3];

		Generator(final GeometryArray geometry)
		{
			this.geometry = geometry;
			final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
			final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
			final float[] p = new float[3];
			for (int i = 0; i < geometry.getVertexCount(); i++)
			{
				geometry.getCoordinate(i, p);
				for (int a = 0; a < 3; a++)
				{
					min[a] = Math.min(min[a], p[a]);
					max[a] = Math.max(max[a], p[a]);
				}
			}
			for (int a = 0; a < 3; a++)
				this.fov[a] = Math.max(0.0f, max[a] - min[a]);
		}

		@Override
		public List<Geometry> getGeometry(final Point3f cutOutPoint, final CutOutType cutOutType, final CancellableThread.Flag cancelFlag)
		{
			// The same array on every call; the cut-out point, type and cancel flag are ignored.
			return List.of(this.geometry);
		}

		@Override
		public float getFoVX()
		{
			return this.fov[0];
		}

		@Override
		public float getFoVY()
		{
			return this.fov[1];
		}

		@Override
		public float getFoVZ()
		{
			return this.fov[2];
		}

		@Override
		public CoordinateHandedness getCoordinateHandedness()
		{
			return CoordinateHandedness.UNKNOWN;
		}
	}
}
