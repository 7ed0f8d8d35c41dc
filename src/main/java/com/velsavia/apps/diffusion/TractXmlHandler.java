/*
 * A SAX handler that assembles FibreTract objects as elements stream past, keeping the tract,
 * position and tensor under construction in fields. A point is added when its TractPt closes, and
 * a tract is stored when its Tract closes, in file order.
 */
package com.velsavia.apps.diffusion;

import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point3f;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds fibre tracts from the elements of a tract XML file (see {@link TractXmlIo}): a Tract holds TractPt
 * elements, each with a Position and, optionally, a DT (diffusion tensor).
 */
class TractXmlHandler extends DefaultHandler
{
	private final TractographyWorker worker;
	private final List<FibreTract> tracts = new LinkedList<FibreTract>();
	private FibreTract tract = null;
	private Point3f position = null;
	private float[] tensor = null;

	/**
	 * @param worker the worker to check for cancellation, or null.
	 */
	TractXmlHandler(final TractographyWorker worker)
	{
		this.worker = worker;
	}

	/**
	 * @return the tracts read.
	 */
	List<FibreTract> getTracts()
	{
		return this.tracts;
	}

	/**
	 * A missing attribute gives null, which parseFloat rejects with NullPointerException. Both
	 * that and a non-numeric value become a SAXException naming the attribute.
	 */
	private static float number(final Attributes attributes, final String name) throws SAXException
	{
		String value = attributes.getValue(name);
		try
		{
			return Float.parseFloat(value);
		}
		catch (NullPointerException | NumberFormatException e)
		{
			throw new SAXException("bad or missing attribute " + name + ": " + value);
		}
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
		throws SAXException
	{
		// Cancellation is checked at every element start, so a long file can be stopped partway
		// through.
		if (this.worker != null)
			this.worker.checkCancelled();
		switch (qName)
		{
			case "Tract":
				this.tract = new FibreTract();
				break;
			case "TractPt":
				// Each TractPt starts with no position and an all-zero tensor. A point without DT
				// therefore keeps zero elements, and one without Position fails when it closes.
				this.position = null;
				this.tensor = new float[6];
				break;
			case "Position":
				this.position = new Point3f(number(attributes, "x"), number(attributes, "y"), number(attributes, "z"));
				break;
			case "DT":
				String[] names = {"Dxx", "Dxy", "Dxz", "Dyy", "Dyz", "Dzz"};
				for (int i = 0; i < names.length; i++)
					this.tensor[i] = number(attributes, names[i]);
				break;
			default:
				break;
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException
	{
		if (qName.equals("TractPt"))
		{
			if (this.tract == null || this.position == null)
				throw new SAXException("tract point without a tract or a position");
			this.tract.add(new TractPoint(this.position, this.tensor));
		}
		else if (qName.equals("Tract"))
		{
			this.tracts.add(this.tract);
			// Clearing the tract makes any TractPt outside a Tract fail.
			this.tract = null;
		}
	}
}
