package com.velsavia.util;

import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.velsavia.plot.TableSeparator;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Tabular data that can be written to text reports.
 */
public class TextTable
{
	/** The minimum column width. */
	private static final int MIN_COLUMN_WIDTH = 8;

	private final String tableTitle;
    private final int nColumns;
    private final String[] columnHeaders;
    /**
     * This list is package-visible and mutable. Only addRow checks each row's length against
     * nColumns.
     */
    List<TableRow> tableRows = new LinkedList<TableRow>();

    /**
     * Constructor.
     * @param tableTitle The title to be put above the table, or null for no title.
     * @param columnHeaders Headers for each column.
     */
    public TextTable(String tableTitle, String[] columnHeaders)
    {
        this.tableTitle = tableTitle;
        this.nColumns = columnHeaders.length;
        // The headers are copied into a new array, so later changes to the caller's array do not
        // alter the table.
        this.columnHeaders = new String[nColumns];
        for (int i = 0; i < this.nColumns; i++)
            this.columnHeaders[i] = columnHeaders[i];
    }

    /**
     * Constructor.
     * @param tableTitle The title to be put above the table, or null for no title.
     * @param columnHeaders Headers for each column.
     * @param rowHeaders Headers for each row.
     * @param rows Rows of data. Must not be null.
     */
    public TextTable(String tableTitle, String[] columnHeaders, String[] rowHeaders,
            String[][] rows)
    {
        this(tableTitle, columnHeaders);
        // Rows are added in row-header order. rows must have at least rowHeaders.length entries,
        // and extra entries are ignored.
        for (int i = 0; i < rowHeaders.length; i++)
            this.addRow(rowHeaders[i], rows[i]);
    }

    /**
     * Add a row to the table.
     * @param rowHeader The row header.
     * @param row The values for this row.
     * @return The number of rows that are now in the table.
     */
    public int addRow(String rowHeader, String[] row)
    {
        // Every row must have exactly one value per column, because write and getPdfPTables index
        // data up to nColumns.
        if (row.length != this.nColumns)
            throw new IllegalArgumentException("number of values in the row (" + row.length + 
            	") does not match the number of columns in the table (" + this.nColumns + ")");
        else
            this.tableRows.add(new TableRow(rowHeader, row));
        return this.tableRows.size();
    }

    /**
     * Get the number of columns this table has.
     */
    public int getNColumns()
    {
        return this.nColumns;
    }

    /**
     * Get the number of rows this table has.
     */
    public int getNRows()
    {
        return this.tableRows.size();
    }

    /**
     * Get the indexed row header.
     * @param index the row whose header is required.
     */
    public String getRowHeader(int index)
    {
    	return this.tableRows.get(index).rowHeader;
    }
    
    /**
     * Writes the table to a PrintStream.
     * Uses the {@link TableSeparator#loadPreference()} to load the separator to use.
     * @param ps PrintStream to which to write the table.
     * @param indent the indent written at the start of each line.
     */
    public void write(final PrintStream ps, final String indent)
    {
        // The separator preference is read on every call, so a changed preference applies to the
        // next table written.
        String separator = TableSeparator.loadPreference().separator;
        
        int i;

        if (this.tableTitle != null)
            ps.println(indent + this.tableTitle);


        // find maximum row header length
        int maxRowHeaderLength = 0;
        TableRow row;
        String rowHeader;
        for (Iterator<TableRow> it = this.tableRows.iterator(); it.hasNext(); )
        {
        	row = it.next();
        	rowHeader = row.rowHeader;
        	// Null row headers are skipped. If every header is null or empty, the width stays 0
        	// and no header column is written at all.
        	if (rowHeader != null && rowHeader.length() > maxRowHeaderLength)
        		maxRowHeaderLength = rowHeader.length();
        }

        // get the column widths
        int columnWidth = MIN_COLUMN_WIDTH;
        // Only the column headers set the width, and one width of at least 8 is shared by every
        // column. For example, headers "X" and "Temperature (C)" make every column 15 wide. Column
        // headers must not be null.
        for (String columnHeader : this.columnHeaders)
            if (columnHeader.length() > columnWidth)
                columnWidth = columnHeader.length();

        // write out column headers
        ps.print(indent);
        // An empty, left-justified cell keeps the header line aligned with the row-header column
        // below it.
        if (maxRowHeaderLength > 0)
        {
        	this.writePadded(ps, "", maxRowHeaderLength, true);
        	ps.print(separator);
        }
        for (i = 0; i < this.nColumns; i++)
        {
            if (i > 0)
            	ps.print(separator);
            this.writePadded(ps, this.columnHeaders[i], columnWidth, false);
        }
        ps.println();  // new line

        // write out rows
        for (Iterator<TableRow> it = this.tableRows.iterator(); it.hasNext();)
        {
            ps.print(indent);

            row = it.next();      
            if (maxRowHeaderLength > 0)
            {
            	// Row headers are left-justified and data values right-justified. A value longer
            	// than the column width gets no padding and is written in full.
            	this.writePadded(ps, row.rowHeader, maxRowHeaderLength, true);
            	ps.print(separator);
            }
            for (i = 0; i < this.nColumns; i++)
            {
                if (i > 0)
                	ps.print(separator);
                this.writePadded(ps, row.data[i], columnWidth, false);
            }
            ps.println(); // new line
        }
    }

    /**
     * Get a List of Pdf tables representing this TextTable.
     *
     * @param fontSize Text size, in points.
     * @param font     A FontFactory font.
     * @return The List of Pdf tables implementing this TextTable when the text is at the given fontSize.
     */ 
    public List<PdfPTable> getPdfPTables(float fontSize, Font font)
    {
    	// Each PDF table holds at most eight data columns, and wider tables are split. For
    	// example, 20 columns give tables of 8, 8 and 4, each with its own row-header column.
    	final int MAX_PDF_COLS = 8;
    	final int N_HEADER_COLUMNS = 1;
    	int outputTableNColumns, column, outputTableFirstColumn;
    	List<PdfPTable> pdfTableList = new LinkedList<PdfPTable>();
    	
        // With no columns the loop does not run, and the returned list is empty.
        for (outputTableFirstColumn = 0;
             outputTableFirstColumn < this.nColumns;
             outputTableFirstColumn += outputTableNColumns)
        {
        	outputTableNColumns = this.nColumns - outputTableFirstColumn;
        	if (outputTableNColumns > MAX_PDF_COLS)
        		outputTableNColumns = MAX_PDF_COLS;
        	// PdfPTable fills cells row by row, so each row here must add exactly
        	// outputTableNColumns + 1 cells for the grid to line up.
        	PdfPTable table = new PdfPTable(outputTableNColumns + N_HEADER_COLUMNS);
        	
        	/* add a title */
        	PdfPCell cell;
        	// Only the first table of a split gets the title, and it spans the full width.
        	if (outputTableFirstColumn == 0)
        	{
                cell = new PdfPCell(new Paragraph(fontSize, this.tableTitle, font));
                cell.setGrayFill(0.9f);
                cell.setColspan(outputTableNColumns + N_HEADER_COLUMNS);
        		table.addCell(cell);
        	}

        	/* add a column header which is the row header */
        	cell = new PdfPCell(new Paragraph(fontSize, "", font));  // top-left corner of table
            cell.setGrayFill(0.95f);
        	table.addCell(cell);
        	
        	/* add column headers */
        	for (column = outputTableFirstColumn; column < (outputTableFirstColumn + outputTableNColumns); column++)
        	{
                cell = new PdfPCell(new Paragraph(fontSize, this.columnHeaders[column], font));
                cell.setGrayFill(0.95f);
        		table.addCell(cell);
        	}
        	
        	/* now add rows */
            for (TableRow row : this.tableRows)
        	{
                cell = new PdfPCell(new Paragraph(fontSize, row.rowHeader, font));   // row header
                cell.setGrayFill(0.95f);
            	table.addCell(cell);
        		for (column = outputTableFirstColumn; column < (outputTableFirstColumn + outputTableNColumns); column++)
            	{
        			// Data cells are added unshaded, unlike the header cells.
        			table.addCell(row.data[column]);
            	}
        	}
        	pdfTableList.add(table);
        }

        return pdfTableList;
    }    

    /**
     * Writes a trimmed string to a PrintStream with appropriate padding
     * to the given width.
     * @param ps PrintStream to write to.
     * @param value value to write out.
     * @param width the total width the string should take, including padding.
     * @param leftJustify if true left-justify the string, if false right-justify it.
     */
    private void writePadded(final PrintStream ps,
                             String value,
                             final int width,
                             final boolean leftJustify)
    {
        int i;

        if (value == null)
            value = "";  // replace null strings

        // Leading and trailing spaces are dropped before the padding is measured.
        value = value.trim();
        int length = value.length();

        // This is negative when the value is wider than width, and then no spaces are written. For
        // example, "3.5" right-justified in 8 gets five spaces before it.
        int padding = width - length;
        if (leftJustify)
        {
            // first print out value
            ps.print(value);

            // now do the padding
            for (i = 0; i < padding; i++)
                ps.print(" ");
        }
        else
        {
            // first do the padding
            for (i = 0; i < padding; i++)
                ps.print(" ");

            // now print out value
            ps.print(value);
        }
    }
}
