package com.velsavia.dynamic;

import com.velsavia.dynamic.Phase.FunctionPhase;
import com.velsavia.dynamic.Phase.BlockPhase;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.InvalidArgumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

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

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A specification for a GLM.
 */
public class GLMSpec
{
	/**
	 * The text encoding used for the XML representation of this class.
	 */
	private static final String ENCODING = "ISO-8859-1";

	/**
	 * The name of the root XML Element for this class.
	 */
	private static final String ROOT_ELEMENT_NAME = "GLMSpec";
	/**
	 * HRF element name.
	 */
	static final String HRF_ELEMENT_NAME = "HRF";
	/**
	 * The name of the correlates XML Element for this class.
	 */
	private static final String CORRELATES_ELEMENT_NAME = "Correlates";
	/**
	 * The name of the per-correlate XML Element name for this class.
	 */
	static final String CORRELATE_ELEMENT_NAME = "Correlate";
	/**
	 * The name of the name XML Element name for this class.
	 */
	static final String NAME_NAME = "Name";
	/**
	 * The name of the per-phase XML Element name for this class.
	 */
	static final String PHASE_ELEMENT_NAME = "Phase";
	/**
	 * The name of the repeating block Element name for this class.
	 */
	static final String REPEATING_BLOCK_ELEMENT_NAME = "RepeatingBlock";
	/**
	 * The name of the per-block phase XML Element for this class.
	 */
	static final String BLOCK_PHASE_ELEMENT_NAME = "BlockPhase";
	/**
	 * The name of the per-function phase XML Element for this class.
	 */
	static final String FUNCTION_PHASE_ELEMENT_NAME = "FunctionPhase";
	/**
	 * The name of the RestFirst attribute for an RepeatingBlock element.
	 */
	static final String REST_FIRST_ATTRIBUTE_NAME = "RestFirst";
	/**
	 * The name of the RestDuration attribute for an RepeatingBlock element.
	 */
	static final String REST_DURATION_ATTRIBUTE_NAME = "RestDuration";
	/**
	 * The name of the StimulusDuration attribute for an RepeatingBlock element.
	 */
	static final String STIMULUS_DURATION_ATTRIBUTE_NAME = "StimulusDuration";
	/**
	 * The name of the onset time attribute for a Phase element.
	 */
	static final String PHASE_ONSET_ATTRIBUTE_NAME = "Onset";
	/**
	 * The name of the duration time attribute for a Phase element.
	 */
	static final String BLOCK_PHASE_DURATION_ATTRIBUTE_NAME = "Duration";
	/**
	 * The name of the function attribute for a FunctionPhase element.
	 */
	static final String FUNCTION_PHASE_FUNCTION_ATTRIBUTE_NAME = "Formula";
	/**
	 * The name of the time-units attribute for the root element.
	 */
	private static final String T_UNITS_ATTRIBUTE_NAME = "TUnits";

	/**
	 * The name of the T-Stat element name for this class.
	 */
	static final String T_STATS_NAME = "T-stats";

	/**
	 * The name of the Confounds XML Element for this class.
	 */
	static final String CONFOUNDS_ELEMENT_NAME = "Confounds";
	/**
	 * The name of the LinearDrift XML Element for this class.
	 */
	static final String LINEAR_DRIFT_ELEMENT_NAME = "LinearDrift";
	/**
	 * The name of the NCycles attribute for the Confounds element.
	 */
	static final String N_CYCLES_ATTRIBUTE_NAME = "NCycles";

	/**
	 * The name of the ContrastVectors XML Element for this class.
	 */
	static final String CONTRAST_VECTORS_ELEMENT_NAME = "ContrastVectors";
	/**
	 * The name of the ContrastVector XML Element for this class.
	 */
	static final String CONTRAST_VECTOR_ELEMENT_NAME = "ContrastVector";
	/**
	 * The name of the weights attribute for a ContrastVector element.
	 */
	static final String CONTRAST_WEIGHTS_ATTRIBUTE_NAME = "Weights";
	/**
	 * Written ahead of every document because the transformer omits its own declaration. The
	 * internal DTD lets a validating parse check structure on reading. HRF may come before or
	 * after Correlates, and write() puts it first. Confounds and ContrastVectors are optional. A
	 * Correlate holds either one RepeatingBlock or one or more Phase elements, never both.
	 */
	private static final String XML_DECLARATION =
		 "<?xml version=\"" + "1.0" + "\" encoding=\"" + ENCODING + "\" standalone=\"yes\"?>" + Platform.LINE_SEPARATOR +
			  "<!DOCTYPE " + ROOT_ELEMENT_NAME + " [" + Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + ROOT_ELEMENT_NAME + " ((" + CORRELATES_ELEMENT_NAME + ", " +
			  HRF_ELEMENT_NAME + "?, " + CONFOUNDS_ELEMENT_NAME + "?, " +
			  CONTRAST_VECTORS_ELEMENT_NAME + "?)" +
			  "|(" + HRF_ELEMENT_NAME + "?, " + CORRELATES_ELEMENT_NAME + ", " +
			  CONFOUNDS_ELEMENT_NAME + "?, " + CONTRAST_VECTORS_ELEMENT_NAME + "?))>" +
			  Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + HRF_ELEMENT_NAME + " EMPTY>" + Platform.LINE_SEPARATOR +
			  "  <!ATTLIST " + HRF_ELEMENT_NAME + " " +
			  "ResponseDelay" + " CDATA #REQUIRED " +
			  "UndershootDelay" + " CDATA #REQUIRED " +
			  "ResponseDispersion" + " CDATA #REQUIRED " +
			  "UndershootDispersion" + " CDATA #REQUIRED " +
			  "ResponseUndershootRatio" + " CDATA #REQUIRED " +
			  "onsetSeconds" + " CDATA #REQUIRED " +
			  "kernelLengthSeconds" + " CDATA #REQUIRED>" +
			  Platform.LINE_SEPARATOR +
			  "  <!ATTLIST " + ROOT_ELEMENT_NAME + " " +
			  T_UNITS_ATTRIBUTE_NAME + " (" + GLMCorrelates.TUnits.TIME.toString() + " | " +
			  GLMCorrelates.TUnits.SCAN.toString() + ") #REQUIRED>" + Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + CORRELATES_ELEMENT_NAME + " (" + CORRELATE_ELEMENT_NAME + "*)>" +
			  Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + CORRELATE_ELEMENT_NAME + " (" + NAME_NAME + ", " + T_STATS_NAME +
			  "?, (" + REPEATING_BLOCK_ELEMENT_NAME + " | " + PHASE_ELEMENT_NAME + "+))>" +
			  Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + NAME_NAME + " (#PCDATA)>" +
			  Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + T_STATS_NAME + " EMPTY>" +
			  Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + REPEATING_BLOCK_ELEMENT_NAME + " EMPTY>" + Platform.LINE_SEPARATOR +
			  "  <!ATTLIST " + REPEATING_BLOCK_ELEMENT_NAME + " " +
			  REST_FIRST_ATTRIBUTE_NAME + " CDATA #IMPLIED " +
			  REST_DURATION_ATTRIBUTE_NAME + " CDATA #REQUIRED " +
			  STIMULUS_DURATION_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + PHASE_ELEMENT_NAME + " (" + BLOCK_PHASE_ELEMENT_NAME + " | " +
			  FUNCTION_PHASE_ELEMENT_NAME + ")>" + Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + BLOCK_PHASE_ELEMENT_NAME + " EMPTY>" + Platform.LINE_SEPARATOR +
			  "  <!ATTLIST " + BLOCK_PHASE_ELEMENT_NAME + " " +
			  PHASE_ONSET_ATTRIBUTE_NAME + " CDATA #REQUIRED " +
			  BLOCK_PHASE_DURATION_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + FUNCTION_PHASE_ELEMENT_NAME + " EMPTY>" + Platform.LINE_SEPARATOR +
			  "  <!ATTLIST " + FUNCTION_PHASE_ELEMENT_NAME + " " +
			  PHASE_ONSET_ATTRIBUTE_NAME + " CDATA #REQUIRED " +
			  FUNCTION_PHASE_FUNCTION_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + CONFOUNDS_ELEMENT_NAME + " (" + LINEAR_DRIFT_ELEMENT_NAME + "?)>" +
			  Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + LINEAR_DRIFT_ELEMENT_NAME + " EMPTY>" + Platform.LINE_SEPARATOR +
			  "  <!ATTLIST " + CONFOUNDS_ELEMENT_NAME + " " +
			  N_CYCLES_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + CONTRAST_VECTORS_ELEMENT_NAME + " (" + CONTRAST_VECTOR_ELEMENT_NAME + "*)>" +
			  Platform.LINE_SEPARATOR +
			  "  <!ELEMENT " + CONTRAST_VECTOR_ELEMENT_NAME + " (" + NAME_NAME + ")>" +
			  Platform.LINE_SEPARATOR +
			  "  <!ATTLIST " + CONTRAST_VECTOR_ELEMENT_NAME + " " +
			  CONTRAST_WEIGHTS_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
			  "]>" + Platform.LINE_SEPARATOR;

	/**
	 * Transforms a {@link javax.xml.transform.Source} to a
	 * {@link javax.xml.transform.Result}.
	 */
	private static final Transformer TRANSFORMER;
	/**
	 * Configured once in the static block below. Every read and write takes a fresh
	 * DocumentBuilder from it.
	 */
	private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

	static
	{
		try
		{
			TRANSFORMER = TransformerFactory.newInstance().newTransformer();
			// The declaration and DOCTYPE come from XML_DECLARATION in write(Document,
			// OutputStream). Without this setting the output would carry a second declaration
			// after the DOCTYPE.
			TRANSFORMER.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// This must match the charset passed to getBytes for the header, so that the header
			// and the body share one encoding.
			TRANSFORMER.setOutputProperty(OutputKeys.ENCODING, ENCODING);
			TRANSFORMER.setOutputProperty(OutputKeys.INDENT, "yes");
			// Validation runs against the DOCTYPE in the file being read. Problems go to the error
			// handler set on each builder.
			FACTORY.setValidating(true);
			FACTORY.setNamespaceAware(false);
			// the internal DTD subset is still used for validation; external entities are never resolved
			FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
			FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (TransformerConfigurationException | ParserConfigurationException e)
		{
			// A failure here leaves the class unusable, so it is raised as an error rather than a
			// checked exception.
			throw new InternalError(e.getMessage());
		}
	}

	private final GLMCorrelates glmCorrelates;
	private final GLMConfounds glmConfounds;
	private final GLMContrastVector[] glmContrasts;


	/**
	 * Constructs a GLMSpec object.
	 *
	 * @param glmCorrelates the correlates.
	 * @param glmConfounds  the confounds (null if none).
	 * @param glmContrasts  the contrast vectors (null if none).
	 */
	public GLMSpec(GLMCorrelates glmCorrelates,
				   GLMConfounds glmConfounds,
				   GLMContrastVector[] glmContrasts)
	{
		this.glmCorrelates = glmCorrelates;
		this.glmConfounds = glmConfounds;
		this.glmContrasts = glmContrasts;
	}

	/**
	 * Read a GLM specification from a GLM XML file.
	 *
	 * @param GLMFileIS the InputStream to read from.
	 * @throws IOException if there is a problem reading the file.
	 */
	public GLMSpec(InputStream GLMFileIS)
		 throws IOException
	{
		GLMCorrelates correlates;
		GLMConfounds confounds;
		GLMContrastVector[] contrasts;

		try
		{
			// find the GLM specification element
			DocumentBuilder builder = FACTORY.newDocumentBuilder();
			builder.setErrorHandler(ErrorReporter.STATIC);
			Document document = builder.parse(GLMFileIS);
			document.setStrictErrorChecking(true);
			// getElementsByTagName searches the whole document. item(0) is null when there is no
			// match, which the check below relies on.
			Element glmSpecNode = (Element)document.getElementsByTagName(ROOT_ELEMENT_NAME).item(0);
			if (glmSpecNode == null)
				throw new IOException("not a GLM Specification document");

			// create the HRF parameters (may be absent)
			HRFParams hrfParams = null;
			// This list variable is reused for HRF, Correlates, Confounds and ContrastVectors.
			// Each lookup counts matches anywhere in the document, so a duplicate is rejected
			// wherever it appears.
			NodeList correlatesNodeList = document.getElementsByTagName(HRF_ELEMENT_NAME);
			int nNodes = correlatesNodeList.getLength();
			if (nNodes > 1)
			{
				throw new IOException("more than one HRF element is present");
			}
			else if (nNodes == 1)
				hrfParams = new HRFParams((Element)correlatesNodeList.item(0));

			// get the TUnits
			String tUnitsString = glmSpecNode.getAttribute(T_UNITS_ATTRIBUTE_NAME);
			if (tUnitsString == null)
				throw new IOException("time-units specifier not present");
			GLMCorrelates.TUnits tUnits = GLMCorrelates.TUnits.getInstance(tUnitsString);

			// create the GLM correlates
			correlatesNodeList = document.getElementsByTagName(CORRELATES_ELEMENT_NAME);
			nNodes = correlatesNodeList.getLength();
			if (nNodes == 0)
				throw new IOException("file contains no correlates");
			else if (nNodes > 1)
				throw new IOException("file must contain no more than 1 set of correlates");

			Element correlatesElement = (Element)correlatesNodeList.item(0);
			// Matches come back in document order, so the 1-based numbers in error messages follow
			// the file's order.
			NodeList individualCorrelateNodes = correlatesElement.getElementsByTagName(CORRELATE_ELEMENT_NAME);
			int nCorrelates = individualCorrelateNodes.getLength();
			Correlate[] individualCorrelates = new Correlate[nCorrelates];
			for (int i = 0; i < nCorrelates; i++)
			{
				Element individualCorrelateElement = (Element)individualCorrelateNodes.item(i);

				// get the correlate name
				String name;
				NodeList nameNodes = individualCorrelateElement.getElementsByTagName(NAME_NAME);
				int nNames = nameNodes.getLength();
				if (nNames == 0)
					throw new IOException("correlate " + (i + 1) + " has no name");
				else if (nNames > 1)
					throw new IOException("correlate " + (i + 1) + " has multiple names");
				// getTextContent returns the text untrimmed, so surrounding whitespace becomes
				// part of the name.
				name = nameNodes.item(0).getTextContent();

				String restFirstString;
				// see if there is a repeating block..
				Phase[] phases;
				NodeList repeatingBlockNodes = individualCorrelateElement.getElementsByTagName(REPEATING_BLOCK_ELEMENT_NAME);
				int nRepeatingBlocks = repeatingBlockNodes.getLength();
				if (nRepeatingBlocks > 1)
					throw new IOException("correlate " + (i + 1) + " contains " + nRepeatingBlocks + " repeating blocks; only 1 is allowed");
				else if (nRepeatingBlocks == 1)
				{
					// get the repeating block specification..
					Element repeatingBlockElement = (Element)repeatingBlockNodes.item(0);
					restFirstString = repeatingBlockElement.getAttribute(REST_FIRST_ATTRIBUTE_NAME);
					// RestFirst is optional. An absent or empty value means true. Otherwise only
					// "true" or "false" is accepted, in any letter case.
					boolean restFirst = true;
					if ((restFirstString != null) && (restFirstString.length() > 0))
					{
						if (restFirstString.equalsIgnoreCase(Boolean.FALSE.toString()))
							restFirst = false;
						else if (restFirstString.equalsIgnoreCase(Boolean.TRUE.toString()))
							restFirst = true;
						else
							throw new IOException("malformed RestFirst: " + restFirstString);
					}

					String restDurationString = repeatingBlockElement.getAttribute(REST_DURATION_ATTRIBUTE_NAME);
					// getAttribute gives an empty string for a missing attribute, so the length
					// test is what detects absence.
					if ((restDurationString == null) || (restDurationString.length() == 0))
						throw new IOException("rest duration not present for repeating block");
					String stimDurationString = repeatingBlockElement.getAttribute(STIMULUS_DURATION_ATTRIBUTE_NAME);
					if ((stimDurationString == null) || (stimDurationString.length() == 0))
						throw new IOException("stimulus duration not present for repeating block");
					float restDuration, stimDuration;
					try
					{
						// Float.valueOf trims surrounding whitespace and accepts forms such as
						// "1e3", "NaN" and "-5". No range check is made at this point.
						restDuration = Float.valueOf(restDurationString);
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed rest period duration: " + restDurationString);
					}
					try
					{
						stimDuration = Float.valueOf(stimDurationString);
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed stimulus period duration: " + stimDurationString);
					}

					// Once a repeating block is found, it is the correlate's only phase. The Phase
					// branch below is never reached for this correlate.
					phases = new Phase[1];
					phases[0] = new Phase.RepeatingBlockPhase(restFirst, restDuration, stimDuration);
				}
				else
				{
					// create the individual phases (there should be at least 1.)
					NodeList phaseNodes = individualCorrelateElement.getElementsByTagName(PHASE_ELEMENT_NAME);
					int nPhases = phaseNodes.getLength();
					if (nPhases == 0)
						throw new IOException("correlate " + (i + 1) + " contains no phases");
					phases = new Phase[nPhases];
					for (int j = 0; j < nPhases; j++)
					{
						Element phaseElement = (Element)phaseNodes.item(j);
						NodeList blockPhaseElements = phaseElement.getElementsByTagName(BLOCK_PHASE_ELEMENT_NAME);
						// Only the first BlockPhase in a Phase is read. A BlockPhase wins over a
						// FunctionPhase if a Phase holds both.
						if (blockPhaseElements.getLength() > 0)
						{
							Element blockPhaseElement = (Element)blockPhaseElements.item(0);
							String onsetString = blockPhaseElement.getAttribute(PHASE_ONSET_ATTRIBUTE_NAME);
							if ((onsetString == null) || (onsetString.length() == 0))
								throw new IOException("phase onset time not present for phase " + (j + 1) + " of correlate " + (i + 1));
							String durationString = blockPhaseElement.getAttribute(BLOCK_PHASE_DURATION_ATTRIBUTE_NAME);
							if ((durationString == null) || (durationString.length() == 0))
								throw new IOException("phase duration not present for phase " + (j + 1) + " of correlate " + (i + 1));
							float onset, duration;
							try
							{
								onset = Float.valueOf(onsetString);
							}
							catch (NumberFormatException e)
							{
								throw new IOException("malformed onset time for phase " + (j + 1) + " of correlate " + (i + 1) + ": " + onsetString);
							}
							try
							{
								duration = Float.valueOf(durationString);
							}
							catch (NumberFormatException e)
							{
								throw new IOException("malformed duration for phase " + (j + 1) + " of correlate " + (i + 1) + ": " + durationString);
							}
							phases[j] = new Phase.BlockPhase(onset, duration);
						}
						else
						{
							blockPhaseElements = phaseElement.getElementsByTagName(FUNCTION_PHASE_ELEMENT_NAME);
							if (blockPhaseElements.getLength() > 0)
							{
								Element blockPhaseElement = (Element)blockPhaseElements.item(0);
								String onsetString = blockPhaseElement.getAttribute(PHASE_ONSET_ATTRIBUTE_NAME);
								if ((onsetString == null) || (onsetString.length() == 0))
									throw new IOException("phase onset time not present for phase " + (j + 1) + " of correlate " + (i + 1));
								String functionString = blockPhaseElement.getAttribute(FUNCTION_PHASE_FUNCTION_ATTRIBUTE_NAME);
								if ((functionString == null) || (functionString.length() == 0))
									throw new IOException("phase expression not present for phase " + (j + 1) + " of correlate " + (i + 1));
								float onset;
								try
								{
									onset = Float.valueOf(onsetString);
								}
								catch (NumberFormatException e)
								{
									throw new IOException("malformed onset time for phase " + (j + 1) + " of correlate " + (i + 1) + ": " + onsetString);
								}
								// The formula text is passed on as read. Only its presence is
								// checked here.
								phases[j] = new Phase.FunctionPhase(onset, functionString);
							}
							// otherwise ignore it - nothing else is reqd
						}
					}
				}

				// see if T-stats are required..
				boolean wantTStats = false;
				NodeList tStatsNodes = individualCorrelateElement.getElementsByTagName(T_STATS_NAME);
				// The T-stats element has no content; its presence alone turns T-statistics on.
				if (tStatsNodes.getLength() > 0)
					wantTStats = true;

				individualCorrelates[i] = new Correlate(name, phases, wantTStats);
			}
			// hrfParams is null when the file has no HRF element.
			correlates = new GLMCorrelates(individualCorrelates, tUnits, hrfParams);

			// create the confounds (may be absent)
			correlatesNodeList = document.getElementsByTagName(CONFOUNDS_ELEMENT_NAME);
			nNodes = correlatesNodeList.getLength();
			if (nNodes > 1)
			{
				throw new IOException("more than one set of confounds is present");
			}
			else if (nNodes == 1)
			{
				confounds = new GLMConfounds((Element)correlatesNodeList.item(0));
			}
			else
				confounds = null;

			// create the contrast vectors (may be absent)
			correlatesNodeList = document.getElementsByTagName(CONTRAST_VECTORS_ELEMENT_NAME);
			if (correlatesNodeList.getLength() > 1)
				throw new IOException("more than one set of contrast vectors is present");
			else if (correlatesNodeList.getLength() == 1)
			{
				Element contrastVectorsElement = (Element)correlatesNodeList.item(0);
				NodeList contrastVectorElements = contrastVectorsElement.getElementsByTagName(CONTRAST_VECTOR_ELEMENT_NAME);
				nCorrelates = contrastVectorElements.getLength();
				// At most 10 contrast vectors are accepted. An empty ContrastVectors element gives
				// a zero-length array, while an absent one gives null.
				if (nCorrelates > 10)
					throw new IOException("too many contrast vectors are present (maximum=10)");
				contrasts = new GLMContrastVector[nCorrelates];
				for (int i = 0; i < nCorrelates; i++)
				{
					Element contrastVectorElement = (Element)contrastVectorElements.item(i);
					NodeList nameNodes = contrastVectorElement.getElementsByTagName(NAME_NAME);
					if (nameNodes.getLength() < 1)
						throw new IOException("contrast vector name not present");
					else if (nameNodes.getLength() > 1)
						throw new IOException("multiple contrast vector names present");
					String vectorName = nameNodes.item(0).getTextContent();
					String weightsString = contrastVectorElement.getAttribute(CONTRAST_WEIGHTS_ATTRIBUTE_NAME);
					if ((weightsString == null) || (weightsString.length() == 0))
						throw new IOException("contrast vector weights not present for " +
							 vectorName);
					try
					{
						FloatListParser weightParser = new FloatListParser(weightsString);
						// The bounds span the full finite float range, so any finite weight
						// passes. The number of weights is not compared with the number of
						// correlates here.
						float[] weights = weightParser.getList(-Float.MAX_VALUE, Float.MAX_VALUE);
						contrasts[i] = new GLMContrastVector(vectorName, weights);
					}
					catch (InvalidArgumentException | ParseException e)
					{
						throw new IOException("invalid contrast vector weights for " +
							 vectorName + ": " + e.getMessage());
					}
				}
			}
			else
				contrasts = null;

		}
		catch (InvalidArgumentException e)
		{
			// This wraps argument errors raised while building HRFParams, Correlate,
			// GLMCorrelates, GLMConfounds or GLMContrastVector objects.
			throw new IOException("error in specification: " + e.getMessage());
		}
		catch (ParserConfigurationException e)
		{
			// Only newDocumentBuilder throws this. The factory settings are fixed, so it is
			// treated as an internal error.
			throw new InternalError(e.getMessage());
		}
		catch (SAXException e)
		{
			// This covers malformed XML and any exception the error handler throws for validation
			// problems.
			throw new IOException(e);
		}
		// The fields are assigned only after the whole document has parsed. On any failure no
		// instance is created.
		this.glmCorrelates = correlates;
		this.glmConfounds = confounds;
		this.glmContrasts = contrasts;
	}


	/**
	 * Writes a representation of this object to an OuputStream.
	 *
	 * @param outputStream the OutputStream.
	 * @throws IOException if there is a problem with the OutputStream.
	 */
	void write(OutputStream outputStream)
		 throws IOException
	{
		try
		{
			DocumentBuilder builder = FACTORY.newDocumentBuilder();
			builder.setErrorHandler(ErrorReporter.STATIC);
			Document document = builder.newDocument();
			// The comment node is appended before the root element, so it appears between the
			// DOCTYPE and the root in the output.
			Comment comment = document.createComment((new ActionHistoryItem(
				 "GLMSpec created by Jim")).toString());
			document.appendChild(comment);

			// create the root element
			Element rootElement = document.createElement(ROOT_ELEMENT_NAME);
			// Children are appended in the order HRF, Correlates, Confounds, ContrastVectors. This
			// matches the second root alternative in the DTD; reordering them would fail
			// validation on reading.
			document.appendChild(rootElement);

			// write the TUnits attribute
			rootElement.setAttribute(T_UNITS_ATTRIBUTE_NAME, this.glmCorrelates.tUnits.toString());

			// write the HRF element
			Element hrfElement = this.glmCorrelates.getHRFElement(document);
			if (hrfElement != null)
				rootElement.appendChild(hrfElement);

			// write the correlates element
			Element correlatesElement = document.createElement(CORRELATES_ELEMENT_NAME);
			rootElement.appendChild(correlatesElement);

			// write the individual correlates
			for (int i = 0; i < this.glmCorrelates.correlates.length; i++)
			{
				// A null entry aborts the write. Elements already built are discarded and nothing
				// has been written to the stream yet.
				if (this.glmCorrelates.correlates[i] == null)
					throw new IOException("correlate " + (i + 1) + " has not been setup");
				Element correlateElement = this.glmCorrelates.correlates[i].getElement(document);
				correlatesElement.appendChild(correlateElement);
			}

			// if present, write the confounds element
			if (this.glmConfounds != null)
			{
				Element confoundsElement = this.glmConfounds.getConfoundsElement(document);
				rootElement.appendChild(confoundsElement);
			}

			// if present, write the contrast vector specifications
			if (this.glmContrasts != null)
			{
				Element contrastsElement = GLMContrastVector.getContrastsElement(this.glmContrasts, document);
				rootElement.appendChild(contrastsElement);
			}

			// Nothing is written to outputStream until this call, so earlier failures leave it
			// untouched.
			GLMSpec.write(document, outputStream);
		}
		catch (ParserConfigurationException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Outputs a Document.  Usage:
	 * <pre>
	 *	  GLMSpec.write(doc, System.out);
	 * </pre>
	 *
	 * @param doc    The Document to output.
	 * @param stream The OutputStream to write to.
	 * @throws IOException in the case of a problem writing the document.
	 */
	private static void write(Document doc, OutputStream stream)
		 throws IOException
	{
		// ensure that the header is written out, which is not done otherwise
		stream.write(XML_DECLARATION.getBytes(ENCODING));

		try
		{
			// write the body of the document
			DOMSource source = new DOMSource(doc);
			// The stream is not closed here; the caller owns it.
			StreamResult result = new StreamResult(stream);
			// TRANSFORMER is a single shared instance. A Transformer must not be used by several
			// threads at once, so calls to write must not overlap.
			TRANSFORMER.transform(source, result);
		}
		catch (TransformerException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Return the correlates as a {@link GLMCorrelates} object.
	 *
	 * @return the correlates.
	 */
	public GLMCorrelates getGLMCorrelates()
	{
		return this.glmCorrelates;
	}

	/**
	 * Returns the confounds as a {@link GLMConfounds} object.
	 *
	 * @return the confounds, or null if none.
	 */
	public GLMConfounds getGLMConfounds()
	{
		return this.glmConfounds;
	}

	/**
	 * Returns the contrast vectors as a {@link GLMContrastVector} array.
	 *
	 * @return the contrast vectors, or null if none.
	 */
	public GLMContrastVector[] getGLMContrastVectors()
	{
		return this.glmContrasts;
	}

	private static final Correlate C1;
	private static final Correlate C2;
	private static final Correlate C3;
	private static final GLMCorrelates TEST_GLM_CORRELATES;
	private static final GLMCorrelates TEST_GLM_NO_CORRELATES;
	private static final GLMConfounds TEST_GLM_CONFOUNDS;
	private static final GLMContrastVector[] TEST_GLM_CONTRASTS;

	static
	{
		// Create a  test GLM correlates
		try
		{
			// Each block phase here lasts 10 units, with onsets 20 units apart (10, 30, 50, 70).
			Phase.BlockPhase bwPhase1 = new Phase.BlockPhase(10, 10);
			Phase.BlockPhase bwPhase2 = new Phase.BlockPhase(30, 10);
			Phase.BlockPhase bwPhase3 = new Phase.BlockPhase(50, 10);
			Phase.BlockPhase bwPhase4 = new Phase.BlockPhase(70, 10);
			C1 = new Correlate("BlockCorelate",
				 new Phase[]{bwPhase1, bwPhase2, bwPhase3, bwPhase4},
				 false);
			Phase.FunctionPhase ufPhase1 = new Phase.FunctionPhase(80, "exp(-t/20)");
			Phase.FunctionPhase ufPhase2 = new Phase.FunctionPhase(90, "sin(t/20)");
			C2 = new Correlate("FunctionCorrelate", new Phase[]{ufPhase1, ufPhase2}, true);
			// This test starts with the stimulus because restFirst is false, so the write/read
			// round trip covers a non-default RestFirst.
			Phase.RepeatingBlockPhase rbPhase = new Phase.RepeatingBlockPhase(false, 10, 18);
			C3 = new Correlate("RepeatingBlockCorrelate",
				 new Phase[]{rbPhase}, true);
		}
		catch (InvalidArgumentException e)
		{
			throw new InternalError(e.getMessage());
		}

		TEST_GLM_CONFOUNDS = new GLMConfounds(true, 5);

		try
		{
			TEST_GLM_CORRELATES =
				 new GLMCorrelates(new Correlate[]{C1, C2, C3}, GLMCorrelates.TUnits.SCAN,
					  new HRFParams(6.0, 1.0, 16.0, 1.0, 6.0, 0, 64.0));
			// With no correlates, an empty Correlates element is written. This checks that reading
			// accepts zero Correlate children.
			TEST_GLM_NO_CORRELATES = new GLMCorrelates(new Correlate[]{}, GLMCorrelates.TUnits.SCAN, (HRFParams)null);

			// Create a test GLM contrast vector
			TEST_GLM_CONTRASTS = new GLMContrastVector[]{
				 new GLMContrastVector("ContrastVect1", new float[]{1F, 0F, -1F}),
				 new GLMContrastVector("ContrastVect3", new float[]{0F, 0F, -1F}),
				 new GLMContrastVector("ContrastVect3", new float[]{1F, -0.5F, -0.5F})
			};
		}
		catch (InvalidArgumentException e)
		{
			// The stack trace is printed because InternalError keeps only the message.
			e.printStackTrace();
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Self-test: writes test specifications and reads them back.
	 */
	public static void main(String[] args)
	{
		try
		{
			System.out.println("Testing " + GLMSpec.class.getSimpleName());
			System.out.println(GLMSpec.class.getSimpleName() + ": DTD is:");
			System.out.println(XML_DECLARATION);

			GLMSpec testGLMSpec = new GLMSpec(TEST_GLM_CORRELATES, TEST_GLM_CONFOUNDS, TEST_GLM_CONTRASTS);
			System.out.println("Testing writing " + GLMSpec.class.getSimpleName() + ".");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Each spec is written twice: once for display and once into the buffer that is parsed
			// back.
			testGLMSpec.write(System.out);
			testGLMSpec.write(bos);
			System.out.println("Testing reading " + GLMSpec.class.getSimpleName() + " from XML.");
			// The parsed result is discarded, and nothing is compared with the original. The test
			// passes if writing and reading throw nothing.
			new GLMSpec(new ByteArrayInputStream(bos.toByteArray()));

			testGLMSpec = new GLMSpec(TEST_GLM_NO_CORRELATES, TEST_GLM_CONFOUNDS, TEST_GLM_CONTRASTS);
			System.out.println("Testing writing " + GLMSpec.class.getSimpleName() + ".");
			bos = new ByteArrayOutputStream();
			testGLMSpec.write(System.out);
			testGLMSpec.write(bos);
			System.out.println("Testing reading " + GLMSpec.class.getSimpleName() + " from XML.");
			new GLMSpec(new ByteArrayInputStream(bos.toByteArray()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.err.println(GLMSpec.class.getSimpleName() + ": *** FAILED ***");
			// A failure exits with a non-zero status so that a calling script can detect it.
			// Success falls through and prints PASSED.
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.err.println(GLMSpec.class.getSimpleName() + ": *** PASSED ***");
	}

}
