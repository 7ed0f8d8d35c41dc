/*
 * Converts lists of FibreTract objects to and from a small XML format, and writes the same data as
 * a plain-text statistics export. writeXml prints the DTD string, which already carries the XML
 * declaration and an internal DOCTYPE subset. It then prints a comment and one Tract element per
 * tract, each holding a TractPt per point with a Position child and a DT child. readXml streams
 * such a document through a SAX parser into a TractXmlHandler and returns the tracts the handler
 * reports. The element and attribute name constants are shared by the DTD and the writer, so a
 * name changed in one place changes in both.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.CancelledException;
import com.velsavia.util.LocaleIndependentFormats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3f;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.SAXException;

/**
 * Reads and writes fibre tracts to and from XML.
 */

abstract class TractXmlIo
{
	/**
	 * The encoding of the file I/O.
	 */
	private static final String ENCODING = "ISO-8859-1";
	
	/**
	 * The root element of the XML file.
	 */
	private static final String ROOT_ELEMENT = "FibreTracts";
	
	/**
	 * The tract element.
	 */
	private static final String TRACT_ELEMENT = "Tract";
	
	/**
	 * The tract point element.
	 */
	private static final String TRACT_POINT_ELEMENT = "TractPt";
	
	/**
	 * The position element.
	 */
	private static final String POSITION_ELEMENT = "Position";
	
	/**
	 * The diffusion tensor element.
	 */
	private static final String DT_ELEMENT = "DT";
	
	// attributes within the tract element:
	
	/** The tract length attribute label. */
    private static final String TRACT_LENGTH_ATTR = "Tract_Length";
    /** The mean trace attribute label. */
    private static final String MEAN_TRACE_ATTR = "Mean_Trace";
	/** The mean FA attribute label. */
    private static final String MEAN_FA_ATTR = "Mean_FA";
	/** The mean RA attribute label. */
    private static final String MEAN_RA_ATTR = "Mean_RA";
	/** The mean axial diffusivity attribute label. */
    private static final String MEAN_DAX_ATTR = "Mean_Dax";
	/** The mean radial diffusivity attribute label. */
    private static final String MEAN_DRAD_ATTR = "Mean_Drad";
	
	// attributes within the position element:
	
	/** The x (position coordinate) attribute label. */
    private static final String X_ATTR = "x";
    /** The y (position coordinate) attribute label. */
    private static final String Y_ATTR = "y";
    /** The z (position coordinate) attribute label. */
    private static final String Z_ATTR = "z";
	
	// attributes within the diffusion tensor element:
	
	/** The Dxx (diffusion tensor) attribute label. */
    private static final String DXX_ATTR = "Dxx";
	/** The Dxy (diffusion tensor) attribute label. */
    private static final String DXY_ATTR = "Dxy";
	/** The Dxz (diffusion tensor) attribute label. */
    private static final String DXZ_ATTR = "Dxz";
	/** The Dyy (diffusion tensor) attribute label. */
    private static final String DYY_ATTR = "Dyy";
	/** The Dyz (diffusion tensor) attribute label. */
    private static final String DYZ_ATTR = "Dyz";
	/** The Dzz (diffusion tensor) attribute label. */
    private static final String DZZ_ATTR = "Dzz";
	
	// attributes within the tract point element:
	
	/** The trace attribute label. */
    private static final String TR_ATTR = "Tr";
	/** The FA attribute label. */
    private static final String FA_ATTR = "FA";
	/** The RA attribute label. */
    private static final String RA_ATTR = "RA";
	/** The Dax attribute label. */
    private static final String DAX_ATTR = "Dax";
	/** The Drad attribute label. */
    private static final String DRAD_ATTR = "Drad";
	
	/**
	 * DTD for valid tract file.
	 */
	private static final String DTD =
		"<?xml version=\"1.0\" encoding=\"" + ENCODING + "\" standalone=\"yes\"?>" + Platform.LINE_SEPARATOR +
		"<!DOCTYPE " + ROOT_ELEMENT + " [" + Platform.LINE_SEPARATOR +				// the (root) FibreTracts element
		"  <!ELEMENT " + ROOT_ELEMENT + " (" + TRACT_ELEMENT + "*)>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + TRACT_ELEMENT + " (" + TRACT_POINT_ELEMENT + "*)>" + Platform.LINE_SEPARATOR +			// one for each tract
		"  <!ELEMENT " + TRACT_POINT_ELEMENT + " (" + POSITION_ELEMENT + ", " + DT_ELEMENT + "?)>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + POSITION_ELEMENT + " EMPTY>" + Platform.LINE_SEPARATOR +								// leaf node
		"  <!ELEMENT " + DT_ELEMENT + " EMPTY>" + Platform.LINE_SEPARATOR +										// leaf node
		"  <!ATTLIST " + TRACT_ELEMENT + " " +									// Tract attributes
		TRACT_LENGTH_ATTR + " CDATA #IMPLIED " +
		MEAN_TRACE_ATTR + " CDATA #IMPLIED " +
		MEAN_FA_ATTR + " CDATA #IMPLIED " +
		MEAN_RA_ATTR + " CDATA #IMPLIED " +
		MEAN_DAX_ATTR + " CDATA #IMPLIED " +
		MEAN_DRAD_ATTR + " CDATA #IMPLIED>" + Platform.LINE_SEPARATOR +
		"  <!ATTLIST " + POSITION_ELEMENT + " " +								// Position attributes
		X_ATTR + " CDATA #REQUIRED " +
		Y_ATTR + " CDATA #REQUIRED " +
		Z_ATTR + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
		"  <!ATTLIST " + DT_ELEMENT + " " +										// DT attributes
		DXX_ATTR + " CDATA #REQUIRED " +
		DXY_ATTR + " CDATA #REQUIRED " +
		DXZ_ATTR + " CDATA #REQUIRED " +
		DYY_ATTR + " CDATA #REQUIRED " +
		DYZ_ATTR + " CDATA #REQUIRED " +
		DZZ_ATTR + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
		"  <!ATTLIST " + TRACT_POINT_ELEMENT + " " +							// TractPt attributes
		TR_ATTR + " CDATA #IMPLIED " +
		FA_ATTR + " CDATA #IMPLIED " +
		RA_ATTR + " CDATA #IMPLIED " +
		DAX_ATTR + " CDATA #IMPLIED " +
		DRAD_ATTR + " CDATA #IMPLIED>" + Platform.LINE_SEPARATOR +
		"]>" + Platform.LINE_SEPARATOR;
	
	/**
	 * The XML transformer.
	 */
	private static final Transformer TRANSFORMER;
	
	/**
	 * DOM document builder factory.
	 */
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
	
	/**
	 * Sample XML used by the self-test.
	 */
	private static final String SAMPLE_XML = 
			DTD + Platform.LINE_SEPARATOR +
			"<FibreTracts>" +Platform.LINE_SEPARATOR +
			"<Tract Mean_FA=\"0.7753542\" Mean_Trace=\"2.805235E-9\" Tract_Length=\"2.847611\">" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7448108\" Tr=\"2.7580092E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"-0.47321242\" y=\"-34.502136\" z=\"6.0045166\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.8671458E-9\" Dxy=\"-2.4956787E-10\" Dxz=\"-3.589302E-11\" Dyy=\"5.0948434E-10\" Dyz=\"-5.0833747E-11\" Dzz=\"3.813791E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7509849\" Tr=\"2.7499252E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"-0.34694773\" y=\"-34.52335\" z=\"6.0013857\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.8784245E-9\" Dxy=\"-2.4019908E-10\" Dxz=\"-4.596562E-11\" Dyy=\"4.9695564E-10\" Dyz=\"-4.5495066E-11\" Dzz=\"3.74545E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.75671136\" Tr=\"2.7516691E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"-0.22249456\" y=\"-34.54317\" z=\"5.9975977\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.8952655E-9\" Dxy=\"-2.3172181E-10\" Dxz=\"-5.4184834E-11\" Dyy=\"4.867069E-10\" Dyz=\"-4.1295023E-11\" Dzz=\"3.696966E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.76294225\" Tr=\"2.7388876E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"-0.100295454\" y=\"-34.561607\" z=\"5.993144\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.902906E-9\" Dxy=\"-2.2235808E-10\" Dxz=\"-6.2927455E-11\" Dyy=\"4.737984E-10\" Dyz=\"-3.625288E-11\" Dzz=\"3.6218326E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7685611\" Tr=\"2.7403657E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.01909288\" y=\"-34.578915\" z=\"5.9884005\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9183395E-9\" Dxy=\"-2.1703594E-10\" Dxz=\"-6.8147224E-11\" Dyy=\"4.6444779E-10\" Dyz=\"-3.2955746E-11\" Dzz=\"3.5757836E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.77390033\" Tr=\"2.7365465E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.13506684\" y=\"-34.59492\" z=\"5.9833055\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9298192E-9\" Dxy=\"-2.093775E-10\" Dxz=\"-7.477272E-11\" Dyy=\"4.5439613E-10\" Dyz=\"-2.9393727E-11\" Dzz=\"3.523312E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7782292\" Tr=\"2.7340605E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.24689473\" y=\"-34.60964\" z=\"5.9779787\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9398374E-9\" Dxy=\"-2.0184389E-10\" Dxz=\"-8.070317E-11\" Dyy=\"4.4599077E-10\" Dyz=\"-2.614516E-11\" Dzz=\"3.4823236E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7825566\" Tr=\"2.7341758E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.3537361\" y=\"-34.623043\" z=\"5.97249\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9515758E-9\" Dxy=\"-1.9465539E-10\" Dxz=\"-8.6892285E-11\" Dyy=\"4.3812598E-10\" Dyz=\"-2.2649755E-11\" Dzz=\"3.444741E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7855706\" Tr=\"2.73324E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.45463547\" y=\"-34.635227\" z=\"5.967043\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9591777E-9\" Dxy=\"-1.8881265E-10\" Dxz=\"-9.123101E-11\" Dyy=\"4.323326E-10\" Dyz=\"-2.0058276E-11\" Dzz=\"3.4172978E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7883689\" Tr=\"2.730624E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.54856807\" y=\"-34.64611\" z=\"5.9617076\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9651072E-9\" Dxy=\"-1.8234177E-10\" Dxz=\"-9.584768E-11\" Dyy=\"4.2622142E-10\" Dyz=\"-1.720702E-11\" Dzz=\"3.3929534E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7903002\" Tr=\"2.7351523E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.63445264\" y=\"-34.65575\" z=\"5.956673\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9738593E-9\" Dxy=\"-1.7783196E-10\" Dxz=\"-9.9075935E-11\" Dyy=\"4.2287995E-10\" Dyz=\"-1.5169607E-11\" Dzz=\"3.3841305E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.79173654\" Tr=\"2.735242E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.711234\" y=\"-34.66411\" z=\"5.952011\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.978107E-9\" Dxy=\"-1.7312897E-10\" Dxz=\"-1.0253492E-10\" Dyy=\"4.1965137E-10\" Dyz=\"-1.282467E-11\" Dzz=\"3.3748357E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7925052\" Tr=\"2.736004E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.77797675\" y=\"-34.671192\" z=\"5.9478564\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9811226E-9\" Dxy=\"-1.6922522E-10\" Dxz=\"-1.050258E-10\" Dyy=\"4.176746E-10\" Dyz=\"-1.1064594E-11\" Dzz=\"3.3720698E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7930974\" Tr=\"2.7398377E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.8339925\" y=\"-34.67701\" z=\"5.944281\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9857835E-9\" Dxy=\"-1.660317E-10\" Dxz=\"-1.0769734E-10\" Dyy=\"4.1660236E-10\" Dyz=\"-9.148713E-12\" Dzz=\"3.374519E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.79348254\" Tr=\"2.7417706E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.87898767\" y=\"-34.681606\" z=\"5.9413514\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.988421E-9\" Dxy=\"-1.6355718E-10\" Dxz=\"-1.09804714E-10\" Dyy=\"4.1580608E-10\" Dyz=\"-7.533808E-12\" Dzz=\"3.3754363E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.79317486\" Tr=\"2.7468614E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.91320384\" y=\"-34.685066\" z=\"5.939111\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.99167E-9\" Dxy=\"-1.620958E-10\" Dxz=\"-1.1049896E-10\" Dyy=\"4.1644568E-10\" Dyz=\"-7.2129087E-12\" Dzz=\"3.3874567E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.79346955\" Tr=\"2.735502E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.9375\" y=\"-34.6875\" z=\"5.9375\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9842548E-9\" Dxy=\"-1.6004095E-10\" Dxz=\"-1.11414857E-10\" Dyy=\"4.1416026E-10\" Dyz=\"-6.1659497E-12\" Dzz=\"3.3708708E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.79330754\" Tr=\"2.7509892E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.96179616\" y=\"-34.689934\" z=\"5.935889\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9953081E-9\" Dxy=\"-1.5941852E-10\" Dxz=\"-1.1283317E-10\" Dyy=\"4.1623618E-10\" Dyz=\"-5.3875094E-12\" Dzz=\"3.3944497E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7931906\" Tr=\"2.75414E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"0.9960154\" y=\"-34.69333\" z=\"5.9336004\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"1.9975281E-9\" Dxy=\"-1.5791358E-10\" Dxz=\"-1.1390804E-10\" Dyy=\"4.1636686E-10\" Dyz=\"-4.570724E-12\" Dzz=\"3.40245E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7930901\" Tr=\"2.75903E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"1.0410202\" y=\"-34.69775\" z=\"5.930562\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.0010678E-9\" Dxy=\"-1.5571958E-10\" Dxz=\"-1.1597232E-10\" Dyy=\"4.1674492E-10\" Dyz=\"-2.895096E-12\" Dzz=\"3.412173E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7927303\" Tr=\"2.7665419E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"1.0970538\" y=\"-34.70317\" z=\"5.92671\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.0060102E-9\" Dxy=\"-1.5303032E-10\" Dxz=\"-1.1795835E-10\" Dyy=\"4.176349E-10\" Dyz=\"-1.1386889E-12\" Dzz=\"3.4289682E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.79173094\" Tr=\"2.7769773E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"1.1638291\" y=\"-34.70951\" z=\"5.9220424\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.011548E-9\" Dxy=\"-1.500185E-10\" Dxz=\"-1.2023114E-10\" Dyy=\"4.1956325E-10\" Dyz=\"7.514942E-13\" Dzz=\"3.4586609E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.79030746\" Tr=\"2.7882139E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"1.2406621\" y=\"-34.716652\" z=\"5.9165673\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.0166073E-9\" Dxy=\"-1.4658086E-10\" Dxz=\"-1.2290716E-10\" Dyy=\"4.2231782E-10\" Dyz=\"3.0557108E-12\" Dzz=\"3.4928888E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7885163\" Tr=\"2.7993572E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"1.3266205\" y=\"-34.724457\" z=\"5.9103003\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.0206032E-9\" Dxy=\"-1.4318406E-10\" Dxz=\"-1.2579449E-10\" Dyy=\"4.2560905E-10\" Dyz=\"5.8768728E-12\" Dzz=\"3.5314482E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7858352\" Tr=\"2.8213314E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"1.4206502\" y=\"-34.732807\" z=\"5.9032702\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.0302413E-9\" Dxy=\"-1.3927787E-10\" Dxz=\"-1.2975933E-10\" Dyy=\"4.3170936E-10\" Dyz=\"9.346074E-12\" Dzz=\"3.593808E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7828936\" Tr=\"2.8425293E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"1.5216786\" y=\"-34.741535\" z=\"5.8954782\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.038619E-9\" Dxy=\"-1.3611173E-10\" Dxz=\"-1.3265639E-10\" Dyy=\"4.3803788E-10\" Dyz=\"1.2430185E-11\" Dzz=\"3.6587233E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7787651\" Tr=\"2.8615574E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"1.628678\" y=\"-34.750576\" z=\"5.8870363\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.0425377E-9\" Dxy=\"-1.3171302E-10\" Dxz=\"-1.3598701E-10\" Dyy=\"4.4548681E-10\" Dyz=\"1.6000605E-11\" Dzz=\"3.7353304E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.774114\" Tr=\"2.8877343E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"1.7407057\" y=\"-34.75978\" z=\"5.877939\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.0501862E-9\" Dxy=\"-1.2763744E-10\" Dxz=\"-1.3962595E-10\" Dyy=\"4.5480622E-10\" Dyz=\"1.9510315E-11\" Dzz=\"3.8274187E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7696841\" Tr=\"2.9133163E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"1.8569231\" y=\"-34.76907\" z=\"5.8682265\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.0578566E-9\" Dxy=\"-1.2357892E-10\" Dxz=\"-1.4304255E-10\" Dyy=\"4.63748E-10\" Dyz=\"2.3181712E-11\" Dzz=\"3.9171175E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7644691\" Tr=\"2.9307166E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"1.9766047\" y=\"-34.77837\" z=\"5.857957\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.0578226E-9\" Dxy=\"-1.2108639E-10\" Dxz=\"-1.4418124E-10\" Dyy=\"4.7229737E-10\" Dyz=\"2.6565685E-11\" Dzz=\"4.0059678E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.75922054\" Tr=\"2.968013E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"2.099129\" y=\"-34.787777\" z=\"5.847287\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.071627E-9\" Dxy=\"-1.1647205E-10\" Dxz=\"-1.4848824E-10\" Dyy=\"4.8406457E-10\" Dyz=\"2.9837768E-11\" Dzz=\"4.123212E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.7543223\" Tr=\"2.9903264E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"2.2239783\" y=\"-34.79702\" z=\"5.8360963\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.0757733E-9\" Dxy=\"-1.11042425E-10\" Dxz=\"-1.5168801E-10\" Dyy=\"4.9279314E-10\" Dyz=\"3.2873083E-11\" Dzz=\"4.2175996E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"<TractPt FA=\"0.74955404\" Tr=\"3.0139657E-9\">" +Platform.LINE_SEPARATOR +
			"<Position x=\"2.3507228\" y=\"-34.80603\" z=\"5.8244476\"/>" +Platform.LINE_SEPARATOR +
			"<DT Dxx=\"2.0811013E-9\" Dxy=\"-1.0511238E-10\" Dxz=\"-1.5514277E-10\" Dyy=\"5.0153914E-10\" Dyz=\"3.5636463E-11\" Dzz=\"4.3132534E-10\"/>" +Platform.LINE_SEPARATOR +
			"</TractPt>" +Platform.LINE_SEPARATOR +
			"</Tract>" +Platform.LINE_SEPARATOR +
			"</FibreTracts>" +Platform.LINE_SEPARATOR;

	/*
	 * Static initialization.
	 */
	static
	{
		// The static block runs once, when the class is initialised. It must either assign the
		// blank final TRANSFORMER or throw, which is why the catch rethrows rather than carrying
		// on.
		try
		{
			// Builds an identity transformer from the default factory. The three output properties
			// set after it make it omit the XML declaration, encode as ISO-8859-1 to match
			// ENCODING, and indent nested elements.
			TRANSFORMER = TransformerFactory.newInstance().newTransformer();
			TRANSFORMER.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			TRANSFORMER.setOutputProperty(OutputKeys.ENCODING, ENCODING);
			TRANSFORMER.setOutputProperty(OutputKeys.INDENT, "yes");
			// The shared document builder factory is set not to process namespaces; the tract
			// format uses only unprefixed element and attribute names.
			DOCUMENT_BUILDER_FACTORY.setNamespaceAware(false);
		}
		catch (TransformerConfigurationException te)
		{
			// InternalError is an Error, so it leaves the initializer unwrapped. The first use of
			// the class sees this error, and any later attempt to use TractXmlIo gets
			// NoClassDefFoundError instead of running with an unset transformer.
			throw new InternalError(te.getMessage());
		}
	}

	/**
	 * Writes the statistics of the tracts to file in an easy export format.
	 *
	 * @param pTracts the tracts to write out.
	 * @param pWriter the stream to write the statistics to.
	 */
	static void writeStatistics(final List<FibreTract> pTracts,
								final PrintStream pWriter)
	{
		// Each tract produces one block: a summary comment line, a column header, one row per
		// point and a closing "&" line. An empty list writes nothing, and a tract with no points
		// writes just the three marker lines. Unlike writeXml, there is no null check, so a null
		// pTracts raises NullPointerException here. Trace values use the exponent format while the
		// other values use the fixed one; for example, the sample's mean trace of 2.805235E-9 is
		// far below one millionth.
		for (FibreTract tract : pTracts)
		{
			// the tract summary line
			pWriter.println("# Tract length=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(tract.getLength()) +
					" mean trace=" + LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(tract.getMeanTrace()) +
					" mean FA=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(tract.getMeanFA()) +
					" mean RA=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(tract.getMeanRA()) +
					" mean Dax=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(tract.getMeanDax()) +
					" mean Drad=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(tract.getMeanDrad()));
			// The header names the columns in exactly the order the row below prints them. The two
			// must change together, or readers of the export will mislabel columns.
			pWriter.println("# x y z Tr FA RA Dax Drad");

			// one line per tract point
			for (Iterator iterator = tract.iterator(); iterator.hasNext();)
			{
				// The iterator is raw, so each element is cast, and anything other than a
				// TractPoint in the tract raises ClassCastException here.
				TractPoint point = (TractPoint) iterator.next();
				// Only the x, y and z fields of the returned point are read; the point is not
				// modified.
				Point3f p3 = point.getPosition();
				// Fields are joined by single spaces, giving eight columns per row that a
				// whitespace-splitting reader can match against the header above.
				pWriter.println(LocaleIndependentFormats.SIX_DP_FORMAT.format(p3.x) + " " +
						LocaleIndependentFormats.SIX_DP_FORMAT.format(p3.y) + " " +
						LocaleIndependentFormats.SIX_DP_FORMAT.format(p3.z) + " " +
						LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(point.getTrace()) + " " +
						LocaleIndependentFormats.SIX_DP_FORMAT.format(point.getFA()) + " " +
						LocaleIndependentFormats.SIX_DP_FORMAT.format(point.getRA()) + " " +
						LocaleIndependentFormats.SIX_DP_FORMAT.format(point.getDax()) + " " +
						LocaleIndependentFormats.SIX_DP_FORMAT.format(point.getDrad()));
			}

			// end-of-set marker
			pWriter.println("&");
		}
	} // writeStatistics()
	
	/**
	 * Writes the tracts in XML format to the given print stream.
	 *
	 * @param pTracts      The tracts to write out
	 * @param pOutputStr   The output stream (e.g. a PrintStream) to write the tracts to.
	 *
	 * @throws UnsupportedEncodingException if the encoding is not properly set
	 */
	@SuppressWarnings("boxing")
	static void writeXml(final List<FibreTract> pTracts,
						 final OutputStream pOutputStr)
			throws UnsupportedEncodingException
	{
		// This PrintStream is flushed at the end of the block but not closed, as closing it would
		// also close pOutputStr, which stays the caller's to write to and close. Autoflush is on.
		// ISO-8859-1 is a charset every Java runtime supports, so the declared exception does not
		// arise in practice. Characters outside Latin-1 are written as '?'.
		final PrintStream writer = new PrintStream(pOutputStr, true, ENCODING);
		// The try/finally makes the flush below run even if a tract getter throws part-way, so
		// whatever was already printed still reaches pOutputStr before the exception propagates.
		try
		{
			// write the DTD
			writer.print(DTD);
	
			// write a comment
			final String comment = "<!--" + (new ActionHistoryItem("FibreTracts created by Sam")).toString() + "-->";
			// The comment text comes from an ActionHistoryItem built for this write. It sits after
			// the DOCTYPE and before the root element, a place where XML allows comments.
			writer.println(comment);
	
			// write the root element
			writer.println("<" + ROOT_ELEMENT + ">");
	
			// A null list still yields a complete document with an empty root element, which the
			// DTD allows because Tract is declared with '*'; an empty list gives the same output.
			// Every tract written gets all six attributes, including RA, Dax and Drad, which the
			// sample omits. The DTD declares all six #IMPLIED, so both forms are valid.
			if (pTracts != null)
			{
				// write the tracts
				for (FibreTract tract : pTracts)
				{
					// open the tract element tag
					writer.println("<" + TRACT_ELEMENT +
							" " + TRACT_LENGTH_ATTR + "=\"" + Float.toString(tract.getLength()) + "\" " +
							MEAN_TRACE_ATTR + "=\"" + Float.toString(tract.getMeanTrace()) + "\" " +
							MEAN_FA_ATTR + "=\"" + Float.toString(tract.getMeanFA()) + "\" " +
							MEAN_RA_ATTR + "=\"" + Float.toString(tract.getMeanRA()) + "\" " +
							MEAN_DAX_ATTR + "=\"" + Float.toString(tract.getMeanDax()) + "\" " +
							MEAN_DRAD_ATTR + "=\"" + Float.toString(tract.getMeanDrad()) + "\">");
	
					// write the tract points
					for (Iterator iterator = tract.iterator(); iterator.hasNext();)
					{
						// This uses the same raw-iterator cast as writeStatistics. Each point
						// always gets a DT element, although the DTD marks DT as optional, so
						// files written here always carry a tensor per point.
						TractPoint point = (TractPoint) iterator.next();
						// Every attribute below is formatted with Float.toString, which ignores
						// the default locale and prints enough digits to identify the float
						// exactly. For example, 2.805235E-9 stays in exponent form and NaN is
						// written as "NaN".
						Point3f p3 = point.getPosition();
	
						// open the point element tag
						writer.println("<" + TRACT_POINT_ELEMENT +
								" " + TR_ATTR + "=\"" + Float.toString(point.getTrace()) + "\" " +
								FA_ATTR + "=\"" + Float.toString(point.getFA()) + "\" " +
								RA_ATTR + "=\"" + Float.toString(point.getRA()) + "\" " +
								DAX_ATTR + "=\"" + Float.toString(point.getDax()) + "\" " +
								DRAD_ATTR + "=\"" + Float.toString(point.getDrad()) + "\">");
	
						// write the position element
						writer.println("<" + POSITION_ELEMENT +
								" " + X_ATTR + "=\"" + Float.toString(p3.x) + "\" " +
								 Y_ATTR + "=\"" + Float.toString(p3.y) + "\" " +
								Z_ATTR + "=\"" + Float.toString(p3.z) + "\"/>");
	
						// write the diffusion tensor element
						writer.println("<" + DT_ELEMENT +
								" " + DXX_ATTR + "=\"" + Float.toString(point.getDxx()) + "\" " +
								DXY_ATTR + "=\"" + Float.toString(point.getDxy()) + "\" " +
								DXZ_ATTR + "=\"" + Float.toString(point.getDxz()) + "\" " +
								DYY_ATTR + "=\"" + Float.toString(point.getDyy()) + "\" " +
								DYZ_ATTR + "=\"" + Float.toString(point.getDyz()) + "\" " +
								DZZ_ATTR + "=\"" + Float.toString(point.getDzz()) + "\"/>");
	
						// close the point element tag
						writer.println("</" + TRACT_POINT_ELEMENT + ">");
					}
	
					// and close the element tag
					writer.println("</" + TRACT_ELEMENT + ">");
				}
			}

			
			// close the root element
			writer.println("</" + ROOT_ELEMENT + ">");
		}
		finally
		{
			// This runs on both normal and exceptional exit, so every byte printed so far has been
			// handed to the caller's stream by the time this method returns or throws.
			writer.flush();
		}
	} // writeXml()


	/**
	 * Reads the tracts from an XML file.
	 *
	 * @param pInputStr  The InputStream to read from.
	 * @param pTractographyWorker the TractographyWorker to use (to permit cancelling), may be null.
	 *
	 * @return A list of fibre tracts.
	 *
	 * @throws IOException if there is a problem reading the input stream.
	 */
	static List<FibreTract> readXml(final InputStream pInputStr,
									final TractographyWorker pTractographyWorker)
			throws IOException
	{
		// Parsing is event-driven through SAX callbacks, so no document tree is built. The handler
		// is asked for its tracts only after parse has returned.
		try
		{
			// use the SAX event handling model
			TractXmlHandler handler = new TractXmlHandler(pTractographyWorker);
	
			// the internal DTD subset is still honoured; external entities are not resolved
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// setFeature can throw ParserConfigurationException, or a SAXException subtype, when a
			// parser does not recognise or support one of these features. Those map to
			// InternalError and IOException in the catches below.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A new factory and parser are made on each call, so readXml keeps no parser state
			// between calls. The factory is left at its default, which is non-validating: the DTD
			// is read, but elements are not checked against it.
			SAXParser saxParser = parserFactory.newSAXParser();
			// parse blocks until the whole stream has been consumed, or until the parser or
			// handler throws; malformed XML surfaces as SAXException.
			saxParser.parse(pInputStr, handler);
	
			// This is reached only after a complete parse, so a document that fails part-way never
			// returns a partial list.
			return handler.getTracts();
		}
		catch (ParserConfigurationException parserConfigurationException)
		{
			// Parser configuration errors, including an unrecognised feature above, are treated as
			// a fault of the runtime rather than of the input, and escape as InternalError.
			throw new InternalError(parserConfigurationException.getMessage());
		}
		catch (SAXException saxException)
		{
			// SAX errors such as malformed XML become an IOException carrying just the message.
			// Callers therefore handle bad content and read failures through the one declared
			// exception type.
			throw new IOException(saxException.getMessage());
		}
	} // readXml()

	
	/**
	 * Smoke test: prints the DTD, parses SAMPLE_XML, and echoes the result through both writers to
	 * standard output. If pTestFile[0] names an existing file, it also parses that file and writes
	 * it to an in-memory buffer. pTestFile must have at least one element, though that element may
	 * be null.
	 */
	public static void runSelfTest(final String pTestFile[])
	{
		// Both stages share one try, so the first failure ends the test without running any later
		// step.
		try
		{
			System.out.println("Testing " + TractXmlIo.class.getSimpleName());
	
			System.out.println(TractXmlIo.class.getSimpleName() + ": DTD is:");
			// The DTD is printed as built, including its XML declaration line and trailing line
			// separator.
			System.out.println(DTD);
	
			System.out.println(TractXmlIo.class.getSimpleName() + ": testing reading tracts from XML");
			// The sample contains one Tract element with 33 TractPt elements, all in plain ASCII,
			// so getBytes with the default charset yields the same bytes as ISO-8859-1 would. No
			// worker is passed, as the test has nothing to cancel.
			List<FibreTract> tracts = readXml(new ByteArrayInputStream(SAMPLE_XML.getBytes()), null);
			// For the sample this is expected to be 1, but the count is only printed, not compared
			// against a value.
			System.out.println(TractXmlIo.class.getSimpleName() + ": number of tracts read=" + tracts.size());
	
			System.out.println(TractXmlIo.class.getSimpleName() + ": testing writing tracts");
			// Writing to System.out works because writeXml flushes but does not close its stream,
			// so the messages printed afterwards still reach the console.
			TractXmlIo.writeXml(tracts, System.out);

			System.out.println(TractXmlIo.class.getSimpleName() + ": testing writing tract statistics");
			// Prints one statistics block for the single sample tract, with 33 data rows between
			// its two header lines and the "&" marker.
			TractXmlIo.writeStatistics(tracts, System.out);

			// A null entry skips the file stage entirely.
			if (pTestFile[0] != null)
			{
				File inFile = new File(pTestFile[0]);
				// A path that does not exist is skipped silently, and the test still goes on to
				// report PASSED.
				if (inFile.exists())
				{
					System.out.println(TractXmlIo.class.getSimpleName() + ": reading tracts from " + pTestFile[0]);
					
					// The file is parsed the same way as the sample; a parse error there arrives
					// as an IOException and fails the test.
					tracts = readXml(new FileInputStream(pTestFile[0]), null);
					
					System.out.println(TractXmlIo.class.getSimpleName() + ": read " + tracts.size() + " tracts.");
					
					System.out.println(TractXmlIo.class.getSimpleName() + ": writing tacts.");
					
					// The output goes to a buffer that is then discarded, so this step checks only
					// that writing the file's tracts completes without an exception. Closing a
					// ByteArrayOutputStream has no effect.
					try(ByteArrayOutputStream baos = new ByteArrayOutputStream())
					{
						TractXmlIo.writeXml(tracts, baos);
					}
					
					// "done." is printed only after the buffered write has returned normally.
					System.out.println(TractXmlIo.class.getSimpleName() + ": done.");
				}
			}
	
		}
		catch (IOException ioe)
		{
			// Each catch prints the stack trace and a FAILED line on standard error, then ends the
			// process, so PASSED is never printed after a failure.
			ioe.printStackTrace();
			System.err.println(TractXmlIo.class.getSimpleName() + ": *** FAILED ***");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (CancelledException ce)
		{
			// A cancellation is reported the same way as an I/O error; with no worker passed in,
			// none is expected from either parse.
			ce.printStackTrace();
			System.err.println(TractXmlIo.class.getSimpleName() + ": *** FAILED ***");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
	
		// This line is reached only when neither catch ran. PASSED goes to standard error like
		// FAILED, while progress messages go to standard output, and the method returns without
		// exiting the process.
		System.err.println(TractXmlIo.class.getSimpleName() + ": *** PASSED ***");
	} // runSelfTest

} // end TractXmlIo class.
