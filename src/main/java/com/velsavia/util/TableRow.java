package com.velsavia.util;

/**
 * A row of a text table.
 */
class TableRow
{
	final String rowHeader;
	final String[] data;
	
	TableRow(String rowHeader, String[] data)
	{
		this.rowHeader = rowHeader;
		// The values are copied, so later edits to the caller's array leave this row unchanged.
		this.data = new String[data.length];
        for (int i = 0; i < data.length; i++)
            this.data[i] = data[i];
    }
}
