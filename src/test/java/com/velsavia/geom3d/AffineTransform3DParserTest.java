/*
 * Checks that transform text is parsed, composed and printed back, that malformed text is refused
 * with its line, and that a plane built from a point and two vectors gives a point's distance. The
 * parse helper feeds a string to the parser as UTF-8.
 */
package com.velsavia.geom3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * Transform files read, composed and written back; a plane's distances.
 */
public class AffineTransform3DParserTest
{
	static AffineTransform3D parse(final String text) throws ParseException
	{
		return new AffineTransform3DParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getAffineTransform();
	}

	@Test
	public void transformsAreReadComposedAndWrittenBack() throws ParseException
	{
		// a quarter turn about z, then a shift along x written with an exponent
		final AffineTransform3D turn = parse("# header\nAffineTransform=[[0] [-1] [0] [0]] [[1] [0] [0] [0]] [[0] [0] [1] [0]]\n");
		// The quarter turn sends (x, y, z) to (-y, x, z). The shift adds 15 to x, written as
		// 1.5e1, and -2 to z.
		final AffineTransform3DParser shift = new AffineTransform3DParser(new ByteArrayInputStream(
			"AffineTransform=[[1] [0] [0] [1.5e1]] [[0] [1] [0] [0]] [[0] [0] [1] [-2]]\nIntensityScale=2.5\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals(2.5f, shift.getIntensityScale(), 0.0f);

		final AffineTransform3D shiftAfterTurn = new AffineTransform3D(shift.getAffineTransform());
		// mul post-multiplies, so the turn comes first: (1, 2, 3) turns to (-2, 1, 3), then shifts
		// to (13, 1, 1).
		shiftAfterTurn.mul(turn);
		final float[] moved = new float[3];
		shiftAfterTurn.transform(new float[]{1.0f, 2.0f, 3.0f}, moved);
		assertArrayEquals(new float[]{-2.0f + 15.0f, 1.0f, 1.0f}, moved, 1e-5f);

		// The key is put before the printed rows so that they read as a file line.
		final AffineTransform3D again = parse("AffineTransform=" + shiftAfterTurn.toPrintString());
		assertTrue(again.epsilonEquals(shiftAfterTurn, 1e-6f));
	}

	@Test
	public void malformedTransformsAreRefusedWithTheLine()
	{
		// An unclosed last row, a missing equals sign and a file without a transform all fail with
		// the same message prefix.
		for (String text : new String[]{"AffineTransform=[[1] [0] [0] [0]] [[0] [1] [0] [0]] [[0] [0] [1] [0]\n",
										"\n\nAffineTransform [[1]]", "IntensityScale=2"})
			try
			{
				parse(text);
				fail("accepted " + text);
			}
			catch (ParseException e)
			{
				assertTrue(e.getMessage(), e.getMessage().startsWith("unable to parse Affine Transform"));
			}
		try
		{
			parse("\n\nAffineTransform [[1]]");
			fail();
		}
		catch (ParseException e)
		{
			assertEquals(3, e.getErrorOffset());
			assertTrue(e.getMessage(), e.getMessage().contains("expected \"=\""));
		}
	}

	@Test
	public void pointsAreAtTheirDistanceFromAPlane()
	{
		// (3, 0, 0) crossed with (1, 1, 0) is (0, 0, 3), kept at unit length. So (7, -4, 7) is 7 -
		// 2 = 5 from z = 2, compared without its sign, and (-1, 9, 2) lies on the plane.
		final Plane3D plane = new Plane3D(new Point3f(0.0f, 0.0f, 2.0f), new Vector3f(3.0f, 0.0f, 0.0f), new Vector3f(1.0f, 1.0f, 0.0f));
		assertEquals(new Vector3f(0.0f, 0.0f, 1.0f), plane.normal);
		assertEquals(5.0f, Math.abs(plane.pointPlaneDistance(new Point3f(7.0f, -4.0f, 7.0f))), 1e-5f);
		assertEquals(0.0f, plane.pointPlaneDistance(new Point3f(-1.0f, 9.0f, 2.0f)), 1e-5f);
	}

}
