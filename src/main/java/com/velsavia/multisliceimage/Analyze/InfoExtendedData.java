package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoItem;
import com.velsavia.util.InfoList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Extended data holding textual information, stored as XML.
 * It holds a <code>String</code> vector of textual information for the volume,
 * and also for each individual slice or element in the other dimensions.
 *
 * @see InfoList
 */
public class InfoExtendedData extends ExtendedData
{
	/**
	 * The maximum number of dimensions for which {@link InfoList}s can be stored.
	 */
	private static final int MAX_DIM = 10;

	/**
	 * The character encoding of the XML.
	 */
	private static final String ENCODING = "ISO-8859-1";

	private static final String COMMENT = "Velsavia Multi-Dimensional Image Extended Data";

	private static final String ROOT_ELEMENT_NAME = "InfoExtendedData";
	private static final String GENERAL_INFO_LIST_ELEMENT_NAME = "GeneraInfoList";
	private static final String DIM_INFO_LIST_ELEMENT_NAME = "DimInfoList";
	private static final String DIMENSION_ATTR_NAME = "Dimension";
	private static final String ELEMENT_ATTR_NAME = "Element";

	// dimension names
	static final String DIM_COL_NAME = "Col";
	static final String DIM_ROW_NAME = "Row";
	static final String DIM_SLICE_NAME = "Slice";
	static final String DIM_TIME_NAME = "Time";
	static final String DIM_5_NAME = "5";
	static final String DIM_6_NAME = "6";
	static final String DIM_7_NAME = "7";
	static final String DIM_8_NAME = "8";
	static final String DIM_9_NAME = "9";
	static final String DIM_10_NAME = "10";

	private static final String INFO_ITEM_ELEMENT_NAME = "InfoItem";
	private static final String NAME_NAME = "Name";
	private static final String VALUE_NAME = "Value";


	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"" + ENCODING +
										   "\" standalone=\"yes\"?>" + Platform.LINE_SEPARATOR +
						  "<!DOCTYPE " + ROOT_ELEMENT_NAME + " [" + Platform.LINE_SEPARATOR +
						  "  <!ELEMENT " + ROOT_ELEMENT_NAME + " (" + GENERAL_INFO_LIST_ELEMENT_NAME +
						           "?, " +
						           DIM_INFO_LIST_ELEMENT_NAME + "*)>" + Platform.LINE_SEPARATOR +
						  "  <!ELEMENT " + GENERAL_INFO_LIST_ELEMENT_NAME + " (" + INFO_ITEM_ELEMENT_NAME +
						           "*)>" + Platform.LINE_SEPARATOR +
						  "  <!ELEMENT " + DIM_INFO_LIST_ELEMENT_NAME + " (" + INFO_ITEM_ELEMENT_NAME +
						           "*)>" + Platform.LINE_SEPARATOR +
						  "  <!ATTLIST " + DIM_INFO_LIST_ELEMENT_NAME + " " +
							   DIMENSION_ATTR_NAME + " (" +
						       DIM_COL_NAME + " | " +
						       DIM_ROW_NAME + " | " +
						       DIM_SLICE_NAME + " | " +
						       DIM_TIME_NAME + " | " +
						       DIM_5_NAME + " | " +
						       DIM_6_NAME + " | " +
						       DIM_7_NAME + " | " +
						       DIM_8_NAME + " | " +
						       DIM_9_NAME + " | " +
						       DIM_10_NAME + ") #REQUIRED " +
						       ELEMENT_ATTR_NAME + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
						  "  <!ELEMENT " + INFO_ITEM_ELEMENT_NAME + " (" + NAME_NAME + "," + VALUE_NAME +
						           ")>" + Platform.LINE_SEPARATOR +
						  "  <!ELEMENT " + NAME_NAME + " (#PCDATA)>" + Platform.LINE_SEPARATOR +
						  "  <!ELEMENT " + VALUE_NAME + " (#PCDATA)>" + Platform.LINE_SEPARATOR +
                          "]>" + Platform.LINE_SEPARATOR;

	/**
	 * The code for this type of extended data.
	 */
	public static final int CODE = 10;

	/**
	 * The <code>InfoList</code> of common information items.
	 */
	private InfoList generalInfoList = new InfoList();

	/**
	 * The <code>InfoList</code>(s) of information items specific to individual elements of each dimension.
	 */
	private InfoList[][] dimInfoLists = new InfoList[MAX_DIM][];

	private static final Transformer transformer;

	static
	{
		try
		{
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, InfoExtendedData.ENCODING);
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		}
		catch (final TransformerConfigurationException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * A class to parse the XML.
	 */
	private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	static
	{
		factory.setValidating(true);
		factory.setNamespaceAware(false);
		// the internal DTD is still used; external entities are not resolved
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (final ParserConfigurationException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Constructs an empty <code>InfoExtendedData</code> object. It just invokes the super constructor:
	 * see {@link ExtendedData#ExtendedData(int)}.
	 */
	InfoExtendedData()
	{
		super(InfoExtendedData.CODE);
	}

	/**
	 * Constructs an <code>InfoExtendedData</code> object from a file.
	 *
	 * @param file       the file to read from: assumed to be at the right position.
	 * @param inputSize  the size of the expected input.
	 * @param maxElements the bound, exclusive, of the element numbers that info lists may be given for.
	 * @throws IOException when a byte array can't be read in from the file.
	 */
	InfoExtendedData(final RandomAccessFile file, final int inputSize, final int maxElements)
		throws IOException
	{
		this(inputSize, Input.ByteArray(file, inputSize - 8), maxElements);
	}

	/**
	 * Constructs an <code>InfoExtendedData</code> object from a stream.
	 *
	 * @param inputStream  the stream to read from.
	 * @param inputSize    the size of the expected input.
	 * @param maxElements  the bound, exclusive, of the element numbers that info lists may be given for.
	 * @throws IOException when a byte array can't be read in from the <code>inputStream</code>.
	 */
	InfoExtendedData(final InputStream inputStream, final int inputSize, final int maxElements)
		throws IOException
	{
		this(inputSize, Input.ByteArray(inputStream, inputSize - 8), maxElements);
	}


	/**
	 * Constructs an <code>InfoExtendedData</code> object from the bytes of XML and the size of the input.
	 *
	 * @param inputSize   the size of the expected input.
	 * @param inputBytes  the byte array of input.
	 * @param maxElements the bound, exclusive, of the element numbers that info lists may be given for.
	 * @throws IOException if the XML cannot be parsed, or an element number is not below <code>maxElements</code>.
	 */
	private InfoExtendedData(final int inputSize, final byte[] inputBytes, final int maxElements)
			throws IOException
	{
		super(inputSize, InfoExtendedData.CODE);

		Document doc;
		try
		{
			final DocumentBuilder parser = InfoExtendedData.factory.newDocumentBuilder();
			parser.setErrorHandler(ErrorReporter.INSTANCE);
			int l = inputBytes.length; // length without trailing zeros
			while (inputBytes[l-1] == (byte)0x0)
			{
				l--;
			}
			final byte[] bytes;
			if (l < inputBytes.length)
			{
				bytes = Arrays.copyOf(inputBytes, l);
			}
			else
			{
				bytes = inputBytes;
			}
			try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes))
			{
				doc = parser.parse(bais);

				// read the general information
				final NodeList generalInfoListList = doc.getElementsByTagName(GENERAL_INFO_LIST_ELEMENT_NAME);
				if (generalInfoListList != null && generalInfoListList.getLength() > 0)
				{
					generalInfoList = toInfoList((Element) generalInfoListList.item(0)); // there should be only one of these
				}

				// now the dimension InfoLists
				final NodeList infoListList = doc.getElementsByTagName(DIM_INFO_LIST_ELEMENT_NAME);
				final int nLists = infoListList.getLength();
				for (int dim = 0; dim < MAX_DIM; dim++)
				{
					final String dimName = InfoExtendedData.dimToDimName(dim);
					for (int list = 0; list < nLists; list++)
					{
						final Element infoListElement = (Element)infoListList.item(list);
						final Node dimAttr = infoListElement.getAttributes().getNamedItem(DIMENSION_ATTR_NAME);
						if (dimAttr != null)
						{
							if (dimAttr.getNodeValue().equalsIgnoreCase(dimName))
							{
								final Node elementNumAttr = infoListElement.getAttributes().getNamedItem(ELEMENT_ATTR_NAME);
								if (elementNumAttr != null)
								{
									final int e;
									try
									{
										e = Integer.parseInt(elementNumAttr.getNodeValue());
									}
									catch (final NumberFormatException ex)
									{
										throw new IOException("invalid element number: " + elementNumAttr.getNodeValue());
									}
									if (e < 0 || e >= maxElements)
									{
										throw new IOException("invalid element number: " + e);
									}
									setInfoList(this.toInfoList(infoListElement), dim, e, false);
								}
							}
						}
					}
				}
			}
		}
		catch (final ParserConfigurationException e)
		{
			if (ANZDebug.isOn())
			{
				System.err.println("ANZDebug: error building document parser: " + e.getMessage());
			}
			throw new InternalError(e.getMessage());
		}
		catch (final SAXException e)
		{
			if (ANZDebug.isOn())
			{
				System.err.println("ANZDebug: error parsing document: " + e.getMessage());
			}
			throw new IOException(e);
		}
	}

	/**
	 * Writes the <code>InfoExtendedData</code> to the given file.
	 *
	 * @param file the file to write to.
	 * @param byteOrder the byte order to use to write the extended data.
	 * @throws IOException  if there is an error writing to the file.
	 */
	@Override
	void write(final RandomAccessFile file, final ByteOrder byteOrder)
			throws IOException
	{
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream())
		{
			this.write(outputStream, byteOrder);
			file.write(outputStream.toByteArray());
		}
	}

	/**
	 * Writes the <code>InfoExtendedData</code> to the given <code>OutputStream</code>.
	 *
	 * @param outputStream the <code>OutputStream</code> to write to.
	 * @param byteOrder the byte order passed on for writing the extended data header.
	 * @throws IOException if there is an error writing to the output stream.
	 */
	@Override
	void write(final OutputStream outputStream, final ByteOrder byteOrder)
			throws IOException
	{
		// construct the XML document with the information to be writen:
		final Document doc = createDocument();

		// write the Document to the output stream, but we have to pre-render it as a byte array
		// to find its size
		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream())
		{
			byteArrayOutputStream.write(XML_DECLARATION.getBytes(InfoExtendedData.ENCODING));
			try
			{
				final DOMSource source = new DOMSource(doc);
				final StreamResult result = new StreamResult(byteArrayOutputStream);
				transformer.transform(source, result);
				byteArrayOutputStream.flush();
				final byte[] infoBytes = byteArrayOutputStream.toByteArray();

				// pad the XML text with spaces until the end of the 16 byte block
				int nPadsRequired = (8 + infoBytes.length) % 16;
				if (nPadsRequired != 0)
				{
					nPadsRequired = 16 - nPadsRequired;
				}
				super.setSize(infoBytes.length + nPadsRequired);
				super.write(outputStream, byteOrder, false);
				outputStream.write(infoBytes);
				for (int i = 0; i < nPadsRequired; i++)
				{
					outputStream.write(' ');
				}
				if (ANZDebug.isOn())
				{
					System.err.println("ANZDebug: wrote " + infoBytes.length + " bytes of InfoExtendedData and " +
									   nPadsRequired + " pad bytes.");
				}
			}
			catch (final TransformerException e)
			{
				throw new IOException(e);
			}
		}
	}

	/**
	 * Creates a Dom Document object based on the information stored in this ExtendedData.
	 * @return the new Document.
	 */
	private Document createDocument()
	{
		try
		{
			final DocumentBuilder documentBuilder = InfoExtendedData.factory.newDocumentBuilder();
			final Document doc = documentBuilder.newDocument();
			doc.appendChild(doc.createComment(COMMENT));

			// add the root element
			final Element root = doc.createElement(ROOT_ELEMENT_NAME);
			doc.appendChild(root);

			// add the general information
			final Element generalInfoListElement = doc.createElement(GENERAL_INFO_LIST_ELEMENT_NAME);
			for (final InfoItem item : this.generalInfoList)
			{
				putInfoToNode(doc, item.getName(), item.getValue(), generalInfoListElement);
			}
			doc.getDocumentElement().appendChild(generalInfoListElement);

			for (int dim = 0; dim < MAX_DIM; dim++)
			{
				if (this.dimInfoLists[dim] != null)
				{
					final String dimName = InfoExtendedData.dimToDimName(dim); // ok for dim > 3
					for (int e = 0; e < this.dimInfoLists[dim].length; e++)
					{
						if (this.dimInfoLists[dim][e] != null)
						{
							final Element infoListNode = doc.createElement(DIM_INFO_LIST_ELEMENT_NAME);
							infoListNode.setAttribute(DIMENSION_ATTR_NAME, dimName);
							infoListNode.setAttribute(ELEMENT_ATTR_NAME, Integer.toString(e));
							doc.getDocumentElement().appendChild(infoListNode);

							for (final InfoItem item : this.dimInfoLists[dim][e])
							{
								if (item != null)
								{
									putInfoToNode(doc, item.getName(), item.getValue(), infoListNode);
								}
							}
						}
					}
				}
			}
			return doc;
		}
		catch (final ParserConfigurationException e)
		{
			// this should never happen
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Puts some information into the general information.
	 *
	 * @param key the key of the information.
	 * @param value the value of the information.
	 */
	void putInfo(final String key, final String value)
	{
		this.generalInfoList.putInfo(key, value);
	}

	/**
	 * Puts some information into the information associated with an image element number.
	 *
	 * @param info the information to merge into the existing information.
	 * @param dim the Analyze dimension: one of "Row", "Col", "Slice" or "Time".
	 * @param e the element number (0-relative).
	 */
	void putInfo(final InfoList info, final String dim, final int e)
	{
		setInfoList(info, dimNameToDim(dim), e, true);
	}

	/**
	 * Puts some information into the information associated with an image element number.
	 *
	 * @param key the key of the information.
	 * @param value the value of the information.
	 * @param dim the Analyze dimension: one of "Row", "Col", "Slice" or "Time".
	 * @param e the element number (0-relative).
	 */
 	void putInfo(final String key, final String value, final String dim, final int e)
	 {
		final int dimInfoIndex = InfoExtendedData.dimNameToDim(dim);
		 if (this.dimInfoLists[dimInfoIndex] == null)
		 {
			 this.dimInfoLists[dimInfoIndex] = new InfoList[e + 10];
		 }
		 else if (this.dimInfoLists[dimInfoIndex].length <= e)
		 {
			 this.dimInfoLists[dimInfoIndex] = Arrays.copyOf(this.dimInfoLists[dimInfoIndex], e + 10);
		 }

		 if (this.dimInfoLists[dimInfoIndex][e] == null)
		 {
			 this.dimInfoLists[dimInfoIndex][e] = new InfoList();
		 }
		 this.dimInfoLists[dimInfoIndex][e].putInfo(key, value);
	}

	/**
	 * Gets some general information.
	 *
	 * @param key the key of the information.
	 * @return the value associated with the key.
	 * @throws InfoNotFoundException if the information with the given key is not found.
	 */
	String getInfo(final String key)
		throws InfoNotFoundException
	{
		return this.generalInfoList.getInfo(key);
	}

	/**
	 * Gets some information associated with an image element number.
	 *
	 * @param key the key of the information.
	 * @param dim the Analyze dimension: one of "Row", "Col", "Slice" or "Time".
	 * @param e the element number (0-relative).
	 * @return the value associated with the key.
	 * @throws InfoNotFoundException if there is no information item with the given key for this element.
	 */
	String getInfo(final String key, final String dim, final int e)
			throws InfoNotFoundException
	{
		final int dimInfoIndex = dimNameToDim(dim);
		if (this.dimInfoLists[dimInfoIndex] != null && this.dimInfoLists[dimInfoIndex].length > e)
		{
			if (this.dimInfoLists[dimInfoIndex][e] != null)
			{
				return this.dimInfoLists[dimInfoIndex][e].getInfo(key);
			}
		}
		throw new InfoNotFoundException("information \"" + key + "\" not found");
	}

	/**
	 * Removes some information.
	 *
	 * @param key the key of the information.
	 */
	void removeInfo(final String key)
	{
		this.generalInfoList.removeInfo(key);
	}

	/**
	 * Removes some information associated with an image element number.
	 *
	 * @param key the key of the information.
	 * @param dim the Analyze dimension: one of "Row", "Col", "Slice" or "Time".
	 * @param e the element number (0-relative).
	 */
	void removeInfo(final String key, final String dim, final int e)
	{
		final int dimInfoIndex = InfoExtendedData.dimNameToDim(dim);
		if (this.dimInfoLists[dimInfoIndex] != null && this.dimInfoLists[dimInfoIndex].length > e)
		{
			if (this.dimInfoLists[dimInfoIndex][e] != null)
			{
				this.dimInfoLists[dimInfoIndex][e].removeInfo(key);
			}
		}
	}

	/**
	 * Gets the <em>general</em> <code>InfoList</code>. No information specific to a particular image element
	 * will be returned.
	 *
	 * @return the general <code>InfoList</code> associated with a multi-dimensional image.
	 */
	InfoList getInfoList()
	{
		return this.generalInfoList.clone();
	}

	/**
	 * Gets the <code>InfoList</code> item only for a given image element.
	 *
	 * @param dim the Analyze dimension: one of "Row", "Col", "Slice" or "Time".
	 * @param e the element number (0-relative).
	 * @return the <code>InfoList</code> associated with a single image plane, or an empty
	 *         <code>InfoList</code> if there is no information stored for that element.
	 */
	InfoList getInfoList(final String dim, final int e)
	{
		final int dimInfoIndex = InfoExtendedData.dimNameToDim(dim);
		if (this.dimInfoLists[dimInfoIndex] != null && this.dimInfoLists[dimInfoIndex].length > e)
		{
			if (this.dimInfoLists[dimInfoIndex][e] != null)
			{
				return this.dimInfoLists[dimInfoIndex][e].clone();
			}
		}
		return new InfoList();

	}

	/**
	 * Sets the <em>general</em> <code>InfoList</code>.
	 * No information specific to a particular image element will be set.
	 * @param infoList the <code>InfoList</code> to set.
	 * @param append if <code>true</code> the existing information will <em>not</em> be erased - the InfoList
	 *               will be appended to the existing information. If <code>false</code> the existing information
	 *               will be erased.
	 */
	void setInfoList(final InfoList infoList, final boolean append)
	{
		InfoExtendedData.setInfoList(this.generalInfoList, infoList, append);
	}

	/**
	 * Sets the <code>InfoList</code> for a given image element.
	 * @param infoList the <code>InfoList</code> to set.
	 * @param dim the Analyze dimension: one of "Row", "Col", "Slice" or "Time".
	 * @param e the element number (0-relative).
	 * @param append if <code>true</code> the existing information for this element will <em>not</em> be erased -
	 *               the InfoList will be appended to the existing information. If <code>false</code>
	 *               the existing information for this element will be erased.
	 */
	void setInfoList(final InfoList infoList, final String dim, final int e, final boolean append)
	{
		this.setInfoList(infoList, InfoExtendedData.dimNameToDim(dim), e, append);
	}

	/**
	 * Sets the <code>InfoList</code> for a given image element.
	 * @param infoList the <code>InfoList</code> to set.
	 * @param dim the dimension index, indexed from 0.
	 * @param e the element number (0-relative).
	 * @param append if <code>true</code> the existing information for this element will <em>not</em> be erased -
	 *               the InfoList will be appended to the existing information. If <code>false</code>
	 *               the existing information for this element will be erased.
	 */
	void setInfoList(final InfoList infoList, final int dim, final int e, final boolean append)
	{
		if (this.dimInfoLists[dim] == null)
		{
			this.dimInfoLists[dim] = new InfoList[e + 10];
		}
		else if (this.dimInfoLists[dim].length <= e)
		{
			this.dimInfoLists[dim] = Arrays.copyOf(this.dimInfoLists[dim], e + 10);
		}

		if (this.dimInfoLists[dim][e] == null)
		{
			this.dimInfoLists[dim][e] = new InfoList();
		}
		if (!append)
		{
			this.dimInfoLists[dim][e].clear();
		}
		this.dimInfoLists[dim][e].append(infoList);
	}

	/**
	 * Replaces the entries of an <code>InfoList</code> with those of another. If the <code>append</code> parameter
	 * is true, appends the <code>newInfoList</code> to any pre-existing entries in <code>infoList</code> instead.
	 *
	 * @param infoList     the <code>InfoList</code> to use as the basis for the set.
	 * @param newInfoList  the <code>InfoList</code> to set.
	 * @param append       if <code>true</code> then the newInfoList will not replace any existing entries
	 *                     in infoList: instead it will be appended.
	 */
	private static void setInfoList(final InfoList infoList, final InfoList newInfoList, final boolean append)
	{
		if (!append)
		{
			infoList.clear();
		}
		infoList.append(newInfoList);
	}

	/**
	 * Adds an item of information to the DOM document.
	 *
	 * @param doc the DOM document to add to.
	 * @param name the name of the item to add.
	 * @param value the value of the item to add.
	 * @param parentElement the element to add the item to.
	 */
	private void putInfoToNode(final Document doc,
							   final String name,
							   final String value,
							   final Element parentElement)
	{
		// NB use createElementNS if namespace aware
		final Element newItem = doc.createElement(INFO_ITEM_ELEMENT_NAME);
		final Element infoName = doc.createElement(NAME_NAME);
		infoName.setTextContent(name);
		final Element infoValue = doc.createElement(VALUE_NAME);
		infoValue.setTextContent(value);
		newItem.appendChild(infoName);
		newItem.appendChild(infoValue);
		parentElement.appendChild(newItem);
	}

	/**
	 * Returns a deep clone of this <code>InfoExtendedData</code>.
	 * <p>
 	 * @return the clone of this <code>InfoExtendedData</code>.
	 */
	@Override
	public InfoExtendedData clone()
	{
		InfoExtendedData clone = null;
		clone = (InfoExtendedData)super.clone();
		clone.generalInfoList = new InfoList();
		clone.setInfoList(this.generalInfoList, false);

		clone.dimInfoLists = new InfoList[MAX_DIM][];
		if (this.dimInfoLists != null)
		{
			for (int dim = 0; dim < this.dimInfoLists.length; dim++)
			{
				if (this.dimInfoLists[dim] != null)
				{
					for (int e = 0; e < this.dimInfoLists[dim].length; e++)
					{
						if (this.dimInfoLists[dim][e] != null)
						{
							clone.setInfoList(this.dimInfoLists[dim][e], dim, e, false);
						}
					}
				}
			}
		}
		return clone;
	}

	/**
	 * Returns a representation of the <em>general</em> information in this <code>InfoExtendedData</code>
	 * as a <code>String</code>. No information specific to a particular image element will be returned.
	 *
	 * @return a representation of the InfoExtendedData in String format, as
	 *         pairs of info item names and values,
	 *         one per line, with ":" separating the name from the value.
	 */
	@Override
	public String toString()
	{
		return this.toString(false);
	}

	/**
	 * Returns a representation of the <em>general</em> information in this <code>InfoExtendedData</code>
	 * as a <code>String</code>. No information specific to a particular image element will be returned.
	 *
	 * @param html if <code>true</code> the String will be formatted in HTML, for example for display
	 *             in a scrollable text area.
	 * @return a representation of the general information in String format.
	 */
	@Override
	String toString(final boolean html)
	{
		if (html)
		{
			return this.generalInfoList.toHTML();
		}
		else
		{
			return this.generalInfoList.toString();
		}
	}

	/**
	 * Returns a representation of the information for a given slice, as
	 * a <code>String</code> in plain-text format.
	 *
	 * @param e the element number (0-relative).
	 * @return a representation of the InfoExtendedData in String format, as
	 *         pairs of info item names and values,
	 *         one per line, with ":" separating the name from the value.
	 */
	String toString(final int e)
	{
		return this.toString(e, false);
	}

	/**
	 * Returns a representation of the information for a given slice, as
	 * a <code>String</code>.
	 *
	 * @param e    the element number (0-relative).
	 * @param html if <code>true</code> the String will be formatted in HTML, for example for display
	 *             in a scrollable text area.
	 * @return a representation of the information for the element, as pairs of
	 * info item names and values, one per line, with ":" separating the name from the
	 * value.
	 */
	String toString(final int e, final boolean html)
	{
		final InfoList infoList = this.getInfoList(DIM_SLICE_NAME, e);
		if (html)
		{
			return infoList.toHTML();
		}
		else
		{
			return infoList.toString();
		}
	}

	/**
	 * Constructs an <code>InfoList</code> object from the parent Element of a number of
	 * <code>InfoItem</code> Elements.
	 * @param parentElement An <code>InfoList</code> element in a <code>Document</code>,
	 *                      which should have a number of <code>infoItem</code> children.
	 * @return the <code>InfoList</code> read from the element.
	 */
	private InfoList toInfoList(final Element parentElement)
	{
		final InfoList infoList = new InfoList();
		final NodeList itemList = parentElement.getElementsByTagName(INFO_ITEM_ELEMENT_NAME);
		final int l = itemList.getLength();
		for (int i = 0; i < l; i++)
		{
			final Element el = (Element) itemList.item(i);
			final Element name = (Element) el.getElementsByTagName(NAME_NAME).item(0);
			final Element value = (Element) el.getElementsByTagName(VALUE_NAME).item(0);
			infoList.putInfo(name.getTextContent(), value.getTextContent());
		}
		return infoList;
	}

	/**
	 * Converts an Analyze dimension index, indexed from 1, to an Analyze dimension name
	 * used in <code>InfoExtendedData</code>.
	 * @param dim the Analyze dimension index, indexed from 1.
	 * @param nDims second (Analyze header) dimension of image, as stored in the Analyze header.
	 * @return the name of the dim used in the <code>InfoExtendedData</code>.
	 * @throws IllegalArgumentException if the dimension is invalid.
	 */
	static String dimToDimName(final int dim, final int nDims)
	{
		return dimToDimName(dim-nDims-1);
	}

	/**
	 * Converts an Analyze dimension index, indexed from 0, to an
	 * Analyze dimension name used in <code>InfoExtendedData</code>.
	 * @param dim the Analyze dimension index, indexed from 0.
	 * @return the name of the dim used in the <code>InfoExtendedData</code>.
	 * @throws IllegalArgumentException if the dimension is invalid.
	 */
	private static String dimToDimName(final int dim)
	{
		switch (dim)
		{
			case 0:
				return DIM_COL_NAME;
			case 1:
				return DIM_ROW_NAME;
			case 2:
				return DIM_SLICE_NAME;
			case 3:
				return DIM_TIME_NAME;
			case 4:
				return DIM_5_NAME;
			case 5:
				return DIM_6_NAME;
			case 6:
				return DIM_7_NAME;
			case 7:
				return DIM_8_NAME;
			case 8:
				return DIM_9_NAME;
			case 9:
				return DIM_10_NAME;
			default:
				throw new IllegalArgumentException("invalid dimension: " + dim);
		}
	}

	/**
	 * Converts an Analyze dimension name to a dimension index, indexed from 0.
	 * @param dimName the specified Analyze dimension name.
	 * @return the Analyze dimension index, indexed from 0.
	 * @throws IllegalArgumentException if the dimension is invalid.
	 */
	private static int dimNameToDim(final String dimName)
	{
		if (dimName.equalsIgnoreCase(DIM_COL_NAME))
		{
			return 0;
		}
		else if (dimName.equalsIgnoreCase(DIM_ROW_NAME))
		{
			return 1;
		}
		else if (dimName.equalsIgnoreCase(DIM_SLICE_NAME))
		{
			return 2;
		}
		else if (dimName.equalsIgnoreCase(DIM_TIME_NAME))
		{
			return 3;
		}
		else if (dimName.equalsIgnoreCase(DIM_5_NAME))
		{
			return 4;
		}
		else if (dimName.equalsIgnoreCase(DIM_6_NAME))
		{
			return 5;
		}
		else if (dimName.equalsIgnoreCase(DIM_7_NAME))
		{
			return 6;
		}
		else if (dimName.equalsIgnoreCase(DIM_8_NAME))
		{
			return 7;
		}
		else if (dimName.equalsIgnoreCase(DIM_9_NAME))
		{
			return 8;
		}
		else if (dimName.equalsIgnoreCase(DIM_10_NAME))
		{
			return 9;
		}
		else
		{
			throw new IllegalArgumentException("invalid dimension name: " + dimName);
		}
	}

	/**
	 * Self-test harness.
	 * @param argv Ignored.
	 */
	public static void main(final String argv[])
	{
		try
		{
			System.out.println("Testing InfoExtendedData");

			final InfoExtendedData info = new InfoExtendedData();
			info.putInfo("PatientName", "Smith, AB");
			info.putInfo("<0x00100, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element");
			info.putInfo("<0x00100, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element (2)");
			info.putInfo("<0x00100, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element (3)");
			info.putInfo("<0x00101, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element");
			info.putInfo("<0x00101, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element A", "Slice", 0);
			info.putInfo("<0x00101, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element B", "Slice", 1);
			info.putInfo("<0x00101, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element \"C\"", "Row", 1);

			info.write(System.out, ByteOrder.LITTLE_ENDIAN);

			try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream())
			{
				info.write(outputStream, ByteOrder.LITTLE_ENDIAN);
				final byte[] bytes = outputStream.toByteArray();

				try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes))
				{
					final List<ExtendedData> extendedDataList = ExtendedData.getExtendedData(bais,
							ByteOrder.LITTLE_ENDIAN,
							bytes.length,
							2);

					if (extendedDataList.size() != 1)
					{
						throw new InternalError("failed to read InfoExtendedData (read " + extendedDataList.size() + " extended data items)");
					}

					final InfoExtendedData readInfo = (InfoExtendedData) extendedDataList.get(0);

					System.out.println();
					System.out.println("Writing InfoExtendedData as plain text");
					System.out.println(readInfo.toString());
					System.out.println("Slice 0 info:");
					System.out.println(readInfo.toString(0));
					System.out.println("Slice 1 info:");
					System.out.println(readInfo.toString(1));
					System.out.println("Slice 2 info (should be none):");
					System.out.println(readInfo.toString(2));

					System.out.println("Writing InfoExtendedData as HTML");
					System.out.println(readInfo.toString(true));
					System.out.println("Slice 0 info:");
					System.out.println(readInfo.toString(0, true));
					System.out.println("Slice 1 info:");
					System.out.println(readInfo.toString(1, true));
					System.out.println("Slice 2 info (should be none):");
					System.out.println(readInfo.toString(2, true));
				}
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			System.err.println("InfoExtendedData FAILED");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		System.err.println("InfoExtendedData: PASSED");
	}
}
