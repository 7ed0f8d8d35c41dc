package com.velsavia.plot;

import java.awt.Color;

/**
 * Internal class representing a row of data in a data table, for use with class {@code DataTable}.
 *
 */
class TableRow
{
    final String label;
    final double[] values;
    final Color color;
    final Range range;

    /**
     * Constructor for a TableRow.
     *
     * @param label  row label.
     * @param values row values.
     * @param color  row color.
     */
    TableRow(final String label,
             final double[] values,
             final Color color)
    {
        this.label = label;

        double dataMin = Double.POSITIVE_INFINITY;
        double dataMax = Double.NEGATIVE_INFINITY;
        int length = values.length;
        // The values are copied and their min and max found once here, so range holds only while
        // values is left unchanged.
        this.values = new double[length];
        for (int i = 0; i < length; ++i)
        {
            this.values[i] = values[i];
            // NaN fails both comparisons and is left out of the range. An empty or all-NaN row
            // gives min +infinity and max -infinity.
            if (values[i] < dataMin)
                dataMin = values[i];
            if (values[i] > dataMax)
                dataMax = values[i];
        }
        this.color = color;
        this.range = new Range(dataMin, dataMax);
    } // constructor 1

    Range getRange()
    {
        return this.range;
    } // getRange()

} // class TableRow
