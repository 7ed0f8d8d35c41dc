package com.velsavia.plot;

import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A data table for display in a Graph.
 *
 */
public class DataTable
{
    /**
     * Minimum width of a printed column.
     */
    private final static int MIN_WIDTH = 7;
    private final int columnCount;
    private final String title;
    private final String rowHeader;
    /**
     * the names of the variables in the table
     */
    private final String[] columnNames;
    /**
     * The rows of the table.
     */
    List<TableRow> rows = new LinkedList<>();
    /**
     * Decimal format for values.
     */
    private final DecimalFormat format;

    /**
     * Create a DataTable with no values in it.
     *
     * @param title     title of the table.
     * @param rowHeader header for the row labels.
     * @param names     the names of the columns.
     * @param format    the format to use.
     */
    public DataTable(final String title,
                     final String rowHeader,
                     final String[] names,
                     final DecimalFormat format)
    {
        this.title = title;
        this.rowHeader = rowHeader;
        // names must be non-null. The array is copied, so later changes to the caller's array do
        // not alter the column names.
        this.columnCount = names.length;
        this.columnNames = new String[this.columnCount];
        for (int i = 0; i < this.columnCount; ++i)
            this.columnNames[i] = names[i];
        this.format = format;
    } // constructor 1

    /**
     * Add a row of float values to the table.
     *
     * @param label  row label.
     * @param values row values - must be the same length as the number of columns in the table.
     * @param color  the color for the row's plot.
     *
     * @return the row index for the row added.
     */
    public int addRow(final String label,
                      final float[] values,
                      final Color color)
    {
        // Values are widened to double. The column count is checked by the double overload, so a
        // wrong length is rejected there.
        final double[] doubleValues = new double[values.length];
        for (int i = 0; i < values.length; ++i)
            doubleValues[i] = values[i];
        return this.addRow(label, doubleValues, color);
    } // addRow()

    /**
     * Add a row to the table.
     *
     * @param label  row label.
     * @param values row values - must be the same length as the number of columns in the table.
     * @param color  the color for the row's plot.
     *
     * @return the row index for the row added.
     *
     * @throws IllegalArgumentException if the number of values doesn't match the number of columns.
     */
    public int addRow(final String label,
                      final double[] values,
                      final Color color)
    {
        // Every row must hold exactly one value per column. print, getPlots and toPdfTables index
        // values by column with no further check.
        if (values.length != this.columnCount)
            throw new IllegalArgumentException("number of values in the row (" + values.length +
                    ") does not match the number of columns in the table (" + this.columnCount + ")");

        this.rows.add(new TableRow(label, values, color));
        // The new row is last, so its index is one less than the row count. The first row added
        // returns 0, as getRow and getRowLabel take for that row.
        return this.rows.size() - 1;
    } // addRow()

    /**
     * Get the number of columns in the table.
     *
     * @return the number of columns in the table.
     */
    public int getColumnCount()
    {
        return this.columnCount;
    } // getColumnCount()

    /**
     * Get the number of rows in the table.
     *
     * @return the number of rows in the table.
     */
    public int getRowCount()
    {
        return this.rows.size();
    } // getRowCount()

    /**
     * Get a row label.
     *
     * @param i the row index.
     *
     * @return the row label for the desired row.
     */
    public String getRowLabel(int i)
    {
        // rows is a LinkedList, so get(i) walks the list. i must be in 0..getRowCount()-1, or an
        // IndexOutOfBoundsException is thrown.
        return this.rows.get(i).label;
    } // getRowLabel()

    /**
     * Get a row from the table.
     *
     * @param i the row index (starting from 0).
     *
     * @return a copy of the requested row from the data table.
     */
    public double[] getRow(int i)
    {
        // A copy is returned so the caller cannot change the table's values or make them disagree
        // with the range cached in the row.
        return Arrays.copyOf(this.rows.get(i).values,
                this.rows.get(i).values.length);
    } // getRow()

    /**
     * Get the bounds of all the data in the data table.
     *
     * @return the bounds of the data.
     */
    public Bounds getBounds()
    {
        // The x range runs from 1 to the column count, matching the x values 1..n that getPlots
        // gives each plot. With 5 columns the bounds span x = 1 to 5.
        final double xMin = 1.0;
        final double xMax = this.columnCount;
        // With no rows, or only rows whose values are all NaN, the y bounds stay at +infinity and
        // -infinity.
        double yMin = Double.POSITIVE_INFINITY;
        double yMax = Double.NEGATIVE_INFINITY;
        final int rowCount = rows.size();
        for (int i = 0; i < rowCount; ++i)
        {
            final Range range = this.rows.get(i).getRange();
            if (range.getMin() < yMin)
                yMin = range.getMin();
            if (range.getMax() > yMax)
                yMax = range.getMax();
        }

        return new Bounds(xMin, xMax, yMin, yMax);
    } // getBounds()

    /**
     * Draw all the plots in this data table.
     *
     * @param g                 the graphics to draw into.
     * @param frameDimension    the dimension of the panel
     * @param topY              the top margin.
     * @param leftX             the left margin.
     * @param bottomY           the bottom margin.
     * @param rightX            the right margin.
     * @param userDataAtPlotXY  the user data at the left of the plot area.
     * @param userDataAtRightX  the user data to the right of the plot area.
     * @param userDataAtBottomY the user data at the bottom of the plot area.
     * @param userDataAtTopY    the user data at the top of the plot area.
     * @param backgroundColor   the plot panel's background color.
     */
    void drawPlots(final Graphics2D g,
                   final Dimension frameDimension,
                   final int topY, final int leftX,
                   final int bottomY, final int rightX,
                   final double userDataAtPlotXY,
                   final double userDataAtRightX,
                   final double userDataAtBottomY,
                   final double userDataAtTopY,
                   final Color backgroundColor)
    {
        // All rows are drawn against the same bounds so they share one scale. The bounds are
        // passed where the plot expects the user-data limits of the plot area.
        final Bounds bounds = this.getBounds();
        for (TableRow row : this.rows)
            (new XYPlot(1, this.columnCount, row.values, this.format)).draw(g, frameDimension,
                    topY, leftX,
                    bottomY, rightX,
                    bounds.getMinX(), bounds.getMaxX(),
                    bounds.getMinY(), bounds.getMaxY(),
                    backgroundColor);
    } // drawPlots()

    /**
     * Print the data table to a PrintStream.
     *
     * @param out    output stream to print on.
     * @param indent the string to indent the data.
     */
    public void print(final PrintStream out,
                      final String indent)
    {
        // The separator is read from the user preferences on every call, so a changed preference
        // applies to the next print.
        final String sep = TableSeparator.loadPreference().separator;

        if (this.title != null)
            out.println(indent + this.title);

        // The label column is as wide as the longest of the row header and the row labels,
        // measured before trimming. If it stays 0 because all are null or empty, the label column
        // and its separator are left out.
        int nameWidth = 0;
        if (this.rowHeader != null && this.rowHeader.length() > nameWidth)
            nameWidth = this.rowHeader.length();
        for (TableRow row : this.rows)
            if (row.label != null && row.label.length() > nameWidth)
                nameWidth = row.label.length();

        // All data columns share one width: at least MIN_WIDTH, widened to the longest column
        // name. Formatted values longer than this are printed in full with no padding.
        int colWidth = MIN_WIDTH;
        // Column names must be non-null here.
        for (String name : this.columnNames)
            if (name.length() > colWidth)
                colWidth = name.length();

        // print column headers
        out.print(indent);
        if (nameWidth > 0)
        {
            this.printCell(out, this.rowHeader, nameWidth, true);
            out.print(sep);
        }
        for (int i = 0; i < this.columnCount; ++i)
        {
            if (i > 0)
                out.print(sep);
            this.printCell(out, this.columnNames[i], colWidth, false); // align to right
        }
        out.println();

        // print rows
        for (TableRow row : this.rows)
        {
            out.print(indent);
            if (nameWidth > 0)
            {
                this.printCell(out, row.label, nameWidth, true);
                out.print(sep);
            }
            for (int i = 0; i < this.columnCount; ++i)
            {
                if (i > 0)
                    out.print(sep);
                this.printCell(out, this.format.format(row.values[i]), colWidth, false);
            }
            out.println();
        }
    } // print()

    /**
     * Get a collection of plots to represent this data table.
     *
     * @return a collection of plots to represent to data in the table.
     */
    public List<XYPlot> getPlots()
    {
        // x values run 1..columnCount to match getBounds. Each plot is a line in its row's color,
        // with no symbols.
        final List<XYPlot> plots = new ArrayList<XYPlot>(this.rows.size());
        final int[] xValues = new int[this.columnCount];
        for (int i = 0; i < this.columnCount; ++i)
            xValues[i] = i + 1;
        for (TableRow row : this.rows)
        {
            final XYPlot plot = new XYPlot(xValues, row.values, this.format);
            plot.setSymbolVisible(false);
            plot.setLineVisible(true);
            plot.setLineColor(row.color);
            plots.add(plot);
        }
        return plots;
    } // getPlots()

    private static final int MAX_PDF_COLUMNS = 8;

    /**
     * Convert the DataTable to one or more PdfPTables.
     *
     * @param leading spacing between rows (leading), in pt.
     * @param font    the font to use to draw the table.
     * @return one or more PdfPTables representing the data in this DataTable.
     */
    public List<PdfPTable> toPdfTables(final float leading,
                                       final Font font)
    {
        // Blank labels do not count here, unlike in print, where whitespace-only labels add to
        // nameWidth. So a label column can appear in the printed table but not in the PDF.
        final boolean hasRowLabels = this.hasRowLabels();
        final int rowLabelCount = hasRowLabels ? 1 : 0;
        final List<PdfPTable> pdfTables = new LinkedList<PdfPTable>();
        // Columns are split into chunks of at most MAX_PDF_COLUMNS. With 20 columns this gives
        // tables of 8, 8 and 4 data columns.
        for (int i = 0; i < this.columnCount; i += MAX_PDF_COLUMNS)
        {
            // how many columns in this PdfPTable?
            int columnsInThisTable = this.columnCount - i;
            if (columnsInThisTable > MAX_PDF_COLUMNS)
                columnsInThisTable = MAX_PDF_COLUMNS;

            // When row labels are present, the label column is repeated in every chunk so each
            // table can be read on its own.
            final PdfPTable pdfPTable = new PdfPTable(columnsInThisTable + rowLabelCount);
            PdfPCell cell;

            // Only the first table gets the title, in one cell spanning the whole width of that
            // table.
            if (i == 0)
            {
                // add title
                cell = new PdfPCell(new Paragraph(leading, this.title, font));
                cell.setGrayFill(0.9f);
                cell.setColspan(columnsInThisTable + rowLabelCount);
                pdfPTable.addCell(cell);
            }

            // add column headers
            if (hasRowLabels)
            {
                // An empty header cell is still added: cells fill the table in order, so leaving
                // one out would shift every later cell by one column.
                if (this.rowHeader != null)
                    cell = new PdfPCell(new Paragraph(leading, this.rowHeader, font));
                else
                    cell = new PdfPCell(new Paragraph(leading, "", font));
                cell.setGrayFill(0.95f);
                pdfPTable.addCell(cell);
            }

            for (int j = i; j < i + columnsInThisTable; ++j)
            {
                cell = new PdfPCell(new Paragraph(leading, this.columnNames[j], font));
                cell.setGrayFill(0.95f);
                pdfPTable.addCell(cell);
            }

            // add rows
            for (TableRow row : this.rows)
            {
                if (hasRowLabels)
                {
                    cell = new PdfPCell(new Paragraph(leading, row.label, font));
                    cell.setGrayFill(0.95f);
                    pdfPTable.addCell(cell);
                }
                for (int j = i; j < i + columnsInThisTable; ++j)
                    pdfPTable.addCell(this.format.format(row.values[j]));
            }
            pdfTables.add(pdfPTable);
        }

        // With zero columns the loop never runs and the list is empty.
        return pdfTables;
    } // toPdfTables()

    /**
     * Work out whether the table has row labels or not.
     *
     * @return true if the row labels are present, false otherwise..
     */
    private boolean hasRowLabels()
    {
        // Labels that are null, empty or only whitespace do not count as row labels.
        if (this.rowHeader != null && this.rowHeader.trim().length() > 0)
            return true;
        for (TableRow row : this.rows)
        {
            if (row.label != null && row.label.trim().length() > 0)
                return true;
        }
        return false;
    } // hasRowLabels()

    /**
     * Print a value in a table cell.
     *
     * @param out         the PrintStream to write to.
     * @param value       the value to print.
     * @param width       the width of the cell in which to print.
     * @param leftJustify left justify what we print.
     */
    private void printCell(final PrintStream out,
                           final String value,
                           final int width,
                           final boolean leftJustify)
    {
        // A null value prints as empty. The text is trimmed before its length is measured.
        String s = value;
        if (s == null)
            s = "";
        s = s.trim();
        // When the text is longer than width, padding is negative and no spaces are written. For
        // example, "Mean" in width 7 gets 3 spaces before it, or after it when left-justified.
        final int padding = width - s.length();
        if (leftJustify)
        {
            out.print(s);
            for (int i = 0; i < padding; ++i)
                out.print(" ");
        } else
        {
            for (int i = 0; i < padding; ++i)
                out.print(" ");
            out.print(s);
        }
    } // printCell()

} // class DataTable
