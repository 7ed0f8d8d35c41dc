/*
 * Holds the gradient vectors, b-matrices and b-value of a diffusion series. It can be built from
 * arrays, from per-slice image headers, or by parsing the XML that write produces, so write and
 * the stream constructor must agree on element and attribute names. Either table may be null; when
 * both are present they pair row for row. applyTransforms(AffineTransform3D[]) rotates the held
 * vectors in place. The WritableImage overload then copies whatever vectors are held into every
 * slice header of each weighting, using the slice layout that the header constructor reads.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The diffusion gradients of a series: the gradient vectors (one for each diffusion weighting), the
 * b-matrices (xx, xy, xz, yy, yz, zz, in s/mm2) and the nominal b-value, any of which may be missing. It
 * is read from the image headers, or from and to an XML file.
 */
class GradientSpec
{
	/**
	 * The order of these names is the order of the six values in each b-matrix row. Both read and
	 * write use them, so a written file parses back.
	 */
	private static final String[] B_NAMES = {"xx", "xy", "xz", "yy", "yz", "zz"};

	private float[][] gradients;
	private final float[][] bMatrices;
	private final Float bValue;

	/**
	 * Creates a specification.
	 *
	 * @param gradients the gradient vectors [n][3], or null.
	 * @param bMatrices the b-matrices [n][6], or null.
	 * @param bValue    the nominal b-value, or null.
	 * @throws InvalidArgumentException if there are no gradients and no b-matrices, or their numbers differ.
	 */
	GradientSpec(final float[][] gradients, final float[][] bMatrices, final Float bValue)
		throws InvalidArgumentException
	{
		// Only one of the two tables is needed, but when both are given they must pair row for
		// row, e.g. 30 vectors with 30 b-matrices.
		if (gradients == null && bMatrices == null)
			throw new InvalidArgumentException("neither gradient vectors nor b-matrices are specified");
		if (gradients != null && bMatrices != null && gradients.length != bMatrices.length)
			throw new InvalidArgumentException("the numbers of gradient vectors and b-matrices differ");
		this.gradients = gradients;
		this.bMatrices = bMatrices;
		this.bValue = bValue;
	}

	/**
	 * Reads the specification from the headers of a diffusion series.
	 *
	 * @param images      the images: one for each weighting, or one holding all weightings.
	 * @param nWeightings the number of weightings, for a single image; may be null for several images.
	 * @param contiguous  whether the weightings of each slice location of a single image are together.
	 */
	GradientSpec(final ReadableImage[] images, final Integer nWeightings, final boolean contiguous)
	{
		// With one image and a weighting count, the weightings share that image's slices.
		// Otherwise each image is one weighting and nWeightings is ignored.
		int n = (images.length == 1 && nWeightings != null) ? nWeightings : images.length;
		float[][] g = new float[n][];
		float[][] b = new float[n][];
		float maxB = 0.0f;
		for (int w = 0; w < n; w++)
		{
			ReadableImage image = images.length == 1 ? images[0] : images[w];
			// Chooses the header slice read for weighting w: slice 0 of its own image, or in a
			// single image slice w when weightings are together, else the first slice of the w-th
			// block. For example, 60 slices and 3 weightings give slice 40 for w = 2.
			int slice = images.length > 1 ? 0 : contiguous ? w : w * (image.getNSlices() / n);
			Vector3f v = image.getSliceDWGradientVector(slice);
			g[w] = v == null ? null : new float[] {v.x, v.y, v.z};
			b[w] = image.getSliceDWBMatrix(slice);
			Float bw = image.getSliceDWbValue(slice);
			if (bw != null)
				maxB = Math.max(maxB, bw);
		}
		// A table is kept only if every weighting supplied a row, so one missing header drops the
		// whole table to null.
		this.gradients = allSet(g) ? g : null;
		this.bMatrices = allSet(b) ? b : null;
		// The largest per-slice b-value becomes the nominal one; if none was set or all were zero,
		// it stays null.
		this.bValue = maxB > 0.0f ? maxB : null;
	}

	private static boolean allSet(final float[][] rows)
	{
		for (float[] row : rows)
			if (row == null)
				return false;
		return true;
	}

	/**
	 * Reads a specification written by {@link #write(OutputStream)}.
	 *
	 * @param stream the XML.
	 * @throws IOException if the XML can't be read or is not a gradient specification.
	 */
	GradientSpec(final InputStream stream) throws IOException
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
			Element root = doc.getDocumentElement();
			if (!root.getTagName().equals("GradientSpec"))
				throw new IOException("not a gradient specification: " + root.getTagName());
			this.bValue = root.hasAttribute("bValue") ? Float.valueOf(root.getAttribute("bValue")) : null;
			// Gradient and BMatrix elements are found anywhere under the root, in document order.
			this.gradients = read(root.getElementsByTagName("Gradient"), new String[] {"x", "y", "z"});
			this.bMatrices = read(root.getElementsByTagName("BMatrix"), B_NAMES);
		}
		catch (IOException e)
		{
			// IOExceptions, such as a wrong root element, pass through as they are. Parser setup,
			// SAX and number errors become an IOException that keeps the cause.
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("bad gradient specification: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds one row per element by reading the named attributes in order. Returns null when there
	 * are no such elements, so an absent table reads as missing. A missing or non-numeric
	 * attribute makes parseFloat throw.
	 */
	private static float[][] read(final NodeList nodes, final String[] names)
	{
		if (nodes.getLength() == 0)
			return null;
		float[][] result = new float[nodes.getLength()][names.length];
		for (int i = 0; i < nodes.getLength(); i++)
			for (int j = 0; j < names.length; j++)
				result[i][j] = Float.parseFloat(((Element) nodes.item(i)).getAttribute(names[j]));
		return result;
	}

	/**
	 * Writes the specification as XML.
	 *
	 * @param stream where to write.
	 * @throws IOException if it can't be written.
	 */
	void write(final OutputStream stream) throws IOException
	{
		PrintWriter out = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<GradientSpec" + (this.bValue == null ? "" : " bValue=\"" + this.bValue + "\"") + ">");
		if (this.gradients != null)
			for (float[] g : this.gradients)
				out.println(String.format(Locale.ROOT, "  <Gradient x=\"%s\" y=\"%s\" z=\"%s\"/>", g[0], g[1], g[2]));
		if (this.bMatrices != null)
			for (float[] b : this.bMatrices)
			{
				out.print("  <BMatrix");
				for (int j = 0; j < B_NAMES.length; j++)
					out.print(" " + B_NAMES[j] + "=\"" + b[j] + "\"");
				out.println("/>");
			}
		out.println("</GradientSpec>");
		// PrintWriter hides write errors, so checkError after the flush is the only report of a
		// failed write. The stream itself is left open for the caller.
		out.flush();
		if (out.checkError())
			throw new IOException("could not write the gradient specification");
	}

	/**
	 * Turns the gradient vectors by the rotations of the motion of each weighting.
	 *
	 * @param transforms the motion of each weighting (null entries are left alone).
	 */
	void applyTransforms(final AffineTransform3D[] transforms)
	{
		if (this.gradients == null)
			return;
		// Rows past the end of either array are left as they are. Only the 3x3 matrix filled by
		// get is applied, since a direction does not move with a shift, and the rotated vector
		// replaces the row.
		for (int i = 0; i < this.gradients.length && i < transforms.length; i++)
			if (transforms[i] != null)
			{
				Matrix3f rotation = new Matrix3f();
				transforms[i].get(rotation, new Vector3f());
				Vector3f g = new Vector3f(this.gradients[i]);
				rotation.transform(g);
				this.gradients[i] = new float[] {g.x, g.y, g.z};
			}
	}

	/**
	 * Writes the gradient vectors into the headers of the slices of each weighting.
	 *
	 * @param images     the images: one for each weighting, or one holding all weightings.
	 * @param contiguous whether the weightings of each slice location of a single image are together.
	 */
	void applyTransforms(final WritableImage[] images, final boolean contiguous)
	{
		if (this.gradients == null)
			return;
		int n = this.gradients.length;
		for (int w = 0; w < n; w++)
		{
			WritableImage image = images.length == 1 ? images[0] : images[w];
			// A single image holds all weightings, so each gets an equal share of its slices; a
			// separate image gives all its slices to one weighting.
			int perWeighting = images.length == 1 ? image.getNSlices() / n : image.getNSlices();
			// The index mirrors the header constructor's layout. For example, with 3 weightings in
			// 60 slices, weighting 1 at location 4 is slice 13 when together (4*3+1) and slice 24
			// when blocked (1*20+4).
			for (int s = 0; s < perWeighting; s++)
				image.setSliceDWGradientVector(new Vector3f(this.gradients[w]),
					images.length > 1 ? s : contiguous ? s * n + w : w * perWeighting + s);
		}
	}

	/**
	 * @return the gradient vectors [n][3], or null.
	 */
	float[][] getGradients()
	{
		return this.gradients;
	}

	/**
	 * @return the b-matrices [n][6] (xx, xy, xz, yy, yz, zz), or null.
	 */
	float[][] getBMatrices()
	{
		return this.bMatrices;
	}

	/**
	 * @return the nominal b-value, or null.
	 */
	Float getBValue()
	{
		return this.bValue;
	}
}
