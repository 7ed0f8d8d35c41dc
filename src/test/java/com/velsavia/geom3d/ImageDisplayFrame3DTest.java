/*
 * Opens the 3-D frame over a sphere volume while dialogs are answered. Without a canvas it checks
 * for the error panel. With one, it checks the surface's bounding box, the cut-out point, and how
 * the rotate and zoom behaviours change a transform group. contains searches a component tree
 * depth first for an instance of a type.
 */
package com.velsavia.geom3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * The 3-D window that Jim3D opens behind its licence check: it shows an iso-surface in its box,
 * cut away, turned and zoomed by the mouse, or, without Java 3D, says why it can't.
 */
public class ImageDisplayFrame3DTest
{
	private static boolean contains(final Component component, final Class<?> type)
	{
		if (type.isInstance(component))
			return true;
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				if (contains(child, type))
					return true;
		return false;
	}

	@Test
	public void frameShowsASurfaceInItsBoxOrExplainsWhy3DIsMissing() throws Exception
	{
		// The answerer closes any modal dialog the frame opens, so the test can't block on one.
		try (ModalDialogAnswerer answerer = new ModalDialogAnswerer(new File("unused.wrl"));
			 UNCImage image = new UNCImage(UNCPixFormat.REAL, 3, new int[]{32, 32, 32}))
		{
			IsoSurfaceGeneratorTest.fillSphere(image);
			final ImageDisplayFrame3D frame = new ImageDisplayFrame3D();
			frame.setVisible(true);
			final ImageDisplayCanvas3D canvas = frame.getCanvas3D();
			if (canvas == null)
				assertTrue(contains(frame.getContentPane(), ErrorPanel.class));
			else
			{
				final IsoSurfaceGenerator generator = new IsoSurfaceGenerator(image, null);
				generator.setLevel(0.0f, 0, null);
				assertNotNull(canvas.replaceGeometry(null, generator, new Color3f(1.0f, 0.0f, 0.0f), 32.0f, 0.0f,
													 PolygonAttributes.POLYGON_FILL, null));
				final Cuboid box = canvas.getBoundingBox();
				// 32 voxels of 1 mm span 32 mm, and the box is centred on the origin, so its first
				// corner is at -16 on each axis.
				assertEquals(32.0f, box.getPixelXSize() * box.getNCols(), 1e-4f);
				assertEquals(new Point3f(-16.0f, -16.0f, -16.0f), box.getCorners()[0]);
				// the cut-out planes pass through the box's centre until the sliders move
				assertEquals(new Point3f(), frame.controlPanel3D.getCutOutPoint());
				frame.setCutOut();

				// constrained to the slice axis, a drag turns the objects about it; the wheel moves them along the line of sight
				final TransformGroup group = new TransformGroup();
				// These capabilities let the behaviours read and write the group's transform.
				group.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
				group.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
				final VelsaviaMouseRotate rotate = new VelsaviaMouseRotate();
				rotate.setTransformGroup(group);
				final Vector3d axis = new Vector3d(0.0, 0.0, 1.0);
				// The press at (10, 10) and the drag to (60, 90) differ by 50 pixels across. With
				// the axis fixed, the expected angle is 50 times the x factor, so the 80 pixels
				// down add nothing.
				rotate.rotate(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false), axis);
				rotate.rotate(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 60, 90, 1, false), axis);
				final VelsaviaMouseWheelZoom zoom = new VelsaviaMouseWheelZoom();
				zoom.setFactor(5.0);
				zoom.setTransformGroup(group);
				// Two wheel steps at factor 5 translate along z by 2 × 5 = 10.
				zoom.zoom(2);
				final Transform3D transform = new Transform3D();
				group.getTransform(transform);
				final Matrix3d rotation = new Matrix3d();
				final Vector3d translation = new Vector3d();
				transform.get(rotation, translation);
				final double angle = 50 * rotate.getXFactor();
				// A turn about z puts cos in m00 and sin in m10, and leaves m22 at 1.
				assertEquals(Math.cos(angle), rotation.m00, 1e-6);
				assertEquals(Math.sin(angle), rotation.m10, 1e-6);
				assertEquals(1.0, rotation.m22, 1e-6);
				assertEquals(new Vector3d(0.0, 0.0, 10.0), translation);
			}
			frame.setVisible(false);
			// Hiding the frame must set quitMe.
			assertTrue(frame.quitMe);
			frame.dispose();
		}
	}
}
