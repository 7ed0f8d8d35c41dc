package com.velsavia.apps.jim;

/**
 * A class to hold the details of a pixel: its intensity and coordinates.
 */
class Pixel implements Comparable
{
    /**
     * The intensity of this pixel.
     */
    final Object value;

    /**
     * The column number of this pixel.
     */
    final int column;

    /**
     * The row number of this pixel.
     */
    final int row;

    /**
     * The slice number of this pixel.
     */
    final int slice;

    /**
     * The constructor for this class.
     *
     * @param value  the intensity of this pixel.
     * @param column the column number of this pixel.
     * @param row    the row number of this pixel.
     * @param slice  the slice number of this pixel.
     */
    Pixel(Object value, int column, int row, int slice)
    {
        this.value = value;
        this.column = column;
        this.row = row;
        this.slice = slice;
    } // end of constructor

    /**
     * Compares this Pixel for equality with another object.
     */
    @Override
    public boolean equals(Object o)
    {
        // The intensity is not compared, so two pixels at the same column, row and slice are equal
        // even when their values differ.
        return this.compareTo(o) == 0;
    }

    /**
     * Compares this Pixel with another object.
     * <p>
     * Pixels are ordered according to increasing slice, then row, then column.
     * Any other type of object comes after a Pixel.
     */
    @Override
    public int compareTo(Object o)
    {
        if (o instanceof Pixel)
        {
            Pixel other = (Pixel)o;
            // For example, column 5, row 0, slice 1 sorts after column 0, row 9, slice 0, because
            // slice is compared first.
            if (this.slice != other.slice)
                return this.slice - other.slice;
            else if (this.row != other.row)
                return this.row - other.row;
            else if (this.column != other.column)
                return this.column - other.column;
            else
                return 0;
        }
        else // all other objects come after Pixel in the order
        {
            // A non-Pixel always compares as greater, so equals() returns false for it, and also
            // for null.
            return 1;
        }
    }

    /**
     * Gets a string descriptor for this Pixel.
     */
    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder("Pixel at ");
        s.append(this.column);
        s.append(",");
        s.append(this.row);
        s.append(",");
        s.append(this.slice);
        s.append(" value=");
        s.append(this.value);
        return s.toString();
    } // end of toString() method

} // end of Pixel class
