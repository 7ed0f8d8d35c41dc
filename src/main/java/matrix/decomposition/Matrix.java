/*
 * A dense matrix of doubles stored row by row. It either allocates its own zero-filled array or
 * wraps an array the caller passes without copying it. getArray hands out that live storage, while
 * getArrayCopy and getMatrix build independent arrays. The row and column counts are kept apart
 * from the array, so callers of the wrapping constructor must pass counts that match it.
 */
package matrix.decomposition;

import java.io.Serializable;

/**
 * A dense matrix of doubles, as the decompositions in this package take and return it.
 */
public class Matrix implements Serializable {

    /** The elements, by row. */
    private final double[][] elements;

    /** The number of rows. */
    private final int rows;

    /** The number of columns. */
    private final int cols;

    /** Construct a matrix of zeros.
        @param rows  the number of rows.
        @param cols  the number of columns.
     */
    public Matrix (int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        this.elements = new double[rows][cols];
    }

    /** Construct a matrix on an array, without copying it.
        @param elements  the elements, by row.
        @param rows      the number of rows.
        @param cols      the number of columns.
     */
    public Matrix (double[][] elements, int rows, int cols) {
        // The array is shared, so writes through the caller's reference or through getArray change
        // this matrix, and writes through the matrix show in the caller's array.
        this.elements = elements;
        this.rows = rows;
        this.cols = cols;
    }

    /** @return the array that holds the elements (not a copy). */
    public double[][] getArray () {
        return elements;
    }

    /** @return a copy of the elements. */
    public double[][] getArrayCopy () {
        double[][] copy = new double[rows][];
        for (int i = 0; i < rows; i++) {
            // Arrays.copyOf with cols trims or zero-pads each row to exactly cols entries, so
            // every copied row has the stored column count.
            copy[i] = java.util.Arrays.copyOf(elements[i], cols);
        }
        return copy;
    }

    /** @return the number of rows. */
    public int getRowDimension () {
        return rows;
    }

    /** @return the number of columns. */
    public int getColumnDimension () {
        return cols;
    }

    /** Get a submatrix of some rows and a range of columns.
        @param rowIndices  the rows, in order.
        @param firstCol    the first column.
        @param lastCol     the last column.
        @return the submatrix, a copy.
     */
    public Matrix getMatrix (int[] rowIndices, int firstCol, int lastCol) {
        // Both column bounds are inclusive: firstCol 2 and lastCol 4 give 4 - 2 + 1 = 3 columns.
        // Row indices may repeat or come in any order, and each gives one result row.
        Matrix result = new Matrix(rowIndices.length, lastCol - firstCol + 1);
        for (int i = 0; i < rowIndices.length; i++) {
            System.arraycopy(elements[rowIndices[i]], firstCol, result.elements[i], 0, lastCol - firstCol + 1);
        }
        return result;
    }
}
