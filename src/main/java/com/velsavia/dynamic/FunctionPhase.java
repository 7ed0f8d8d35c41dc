package com.velsavia.dynamic;

import com.velsavia.e.Expression;
import com.velsavia.e.ExpressionParser;
import com.velsavia.e.Parameter;
import com.velsavia.e.ParseException2;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class defining a correlate Phase specified by a function of time.
 */
class FunctionPhase extends Phase
{
    /**
     * The parsed formula, evaluated once per sample.
     */
    final Expression function;
    private final Parameter tParam;

    /**
     * Main constructor for a correlate Phase specified by a function of time.
     *
     * @param onset         initial onset of the correlate Phase (scan numbers start at 1).
     * @param expressionStr the function, containing a variable 't' representing epoch times (time in seconds),
     *                      or scan number.
     *
     * @throws InvalidArgumentException if <i>expressionStr</i> cannot be parsed.
     */
    FunctionPhase(float onset,
                  String expressionStr) throws InvalidArgumentException
    {
        super(onset);

        // parse the function
        ExpressionParser expParser = new ExpressionParser();
        List<Parameter> paramList = new LinkedList<Parameter>();
        // The formula's variable is "t". This Parameter is kept in tParam so getDesign can set it
        // before each evaluation.
        Parameter t_Param = new Parameter("t", 0.0);
        paramList.add(t_Param);
        expParser.setParameters(paramList);  // set parameters
        try
        {
            this.function = expParser.parse(expressionStr);
        }
        catch (ParseException2 e)
        {
            // Parse failures are reported with the formula text and the parser's message.
            throw new InvalidArgumentException("invalid formula \"" + expressionStr + "\"" + ": " + e.getMessage());
        }
        this.tParam = t_Param;
    }

    /**
     * Gets an array of design values for this correlate Phase.
     *
     * @param nScans         number of scans in an acquisition.
     * @param epochTUnits    number of time units (time in seconds of each epoch) between acquisition events.
     * @param tUnits         units of time (scans or epochs).
     * @param noiseElimMatrix      optional noise elimination matrix for the associated correlate
     * @return the array of design values.
     * @throws InvalidArgumentException if any of the arguments are invalid.
     */
    @Override
    float[] getDesign(final Integer nScans,
                      final Float epochTUnits,
                      final GLMCorrelates.TUnits tUnits,
                      final float[] noiseElimMatrix)
        throws InvalidArgumentException
    {
        // Validates the arguments and returns a zero-filled array of nScans elements.
        float[] result = super.getDesign(nScans, epochTUnits, tUnits);

        // set up array
        if (tUnits == GLMCorrelates.TUnits.SCAN)
        {
            for (int i = 0; i < result.length; i++)
            {
                // For an integer onset, u first reaches 0 at index onset + 1. For example, onset 3
                // gives u = -2 at index 2 and u = 0 at index 4.
                final float u = (float)i - this.onset - 1;  // counting from scan zero (i.e. time t=0)
                if (u >= 0.0f)
                {
                    // Each evaluation reads tParam, so every sample overwrites it before
                    // evaluating.
                    this.tParam.setValue(u);  // set the value of the parameter
                    result[i] = (float)this.function.evaluate();
                }
                else
                    result[i] = 0.0f;
            }
        }
        else
        {  // time units
            for (int i = 0; i < result.length; i++)
            {
                // t is measured from the onset. For example, with epoch 2 and onset 3, index 1
                // gives t = -1 (value 0) and index 2 gives t = 1.
                final float t = (float)i * epochTUnits - this.onset;
                if (t >= 0.0f)
                {
                    this.tParam.setValue(t);   // set the value of the parameter
                    result[i] = (float)this.function.evaluate();
                }
                else
                    result[i] = 0.0f;
            }
        }

        // The same truncated convolution as in BlockPhase: terms past the last scan are dropped.
        if (noiseElimMatrix != null)
        {
            final float[] newresult = new float[nScans];
            for (int i = 0; i < result.length; i++)
            {
                for (int j = 0; j < noiseElimMatrix.length; j++)
                {
                    if (i + j < result.length)
                        newresult[i + j] += result[i] * noiseElimMatrix[j];
                    // ignore IRF outwith range
                }
            }
            result = newresult;
        }

        return result;
    }

    /**
     * Gets the XML element for this correlate Phase, to be added to a Document.
     *
     * @param doc the XML Document.
     *
     * @return the XML element containing element for this Phase.
     */
    @Override
    Element getElement(final Document doc)
    {
        final Element phaseElement = doc.createElement("Phase");
        Element functionPhaseElement = doc.createElement("FunctionPhase");
        phaseElement.appendChild(functionPhaseElement);
        functionPhaseElement.setAttribute("Onset", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.onset));
        // Written from the parsed Expression's string form, which the panel also displays.
        functionPhaseElement.setAttribute("Formula", this.function.toString());

        return phaseElement;
    }

}
