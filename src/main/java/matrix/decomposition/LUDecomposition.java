package matrix.decomposition;

import java.io.Serializable;

// ----------------------
// Class LUDecomposition
// ----------------------


/**
 * LU Decomposition.
 * 
 */

public class LUDecomposition implements Serializable {

    /* ------------------------
      Class variables
     * ------------------------ */

    /** Array for internal storage of decomposition.
    @serial internal array storage.
     */
    private double[][] lu;

    /** Row and column dimensions, and pivot sign.
    @serial column dimension.
    @serial row dimension.
    @serial pivot sign.
     */
    private int rows, cols, pivotSign;

    /** Internal storage of pivot vector.
    @serial pivot vector.
     */
    private int[] pivotPermutation;

    /* ------------------------
        Constructor
     * ------------------------ */

    /** LU Decomposition
        @param  matrix   Rectangular matrix
     */

    public LUDecomposition (Matrix matrix) {

        // Use a "left-looking", dot-product, Crout/Doolittle algorithm.

        lu = matrix.getArrayCopy();
        rows = matrix.getRowDimension();
        cols = matrix.getColumnDimension();
        pivotPermutation = new int[rows];
        for (int i = 0; i < rows; i++) {
            pivotPermutation[i] = i;
        }
        // Flipped on every row swap so det can restore the sign of the permutation.
        pivotSign = 1;
        double[] LUcolj = new double[rows];

        // Outer loop.

        for (int j = 0; j < cols; j++) {

            // Make a copy of the j-th column to localize references.

            for (int i = 0; i < rows; i++) {
                // Copy the column so the inner dot products read a contiguous array rather than
                // one element per row.
                LUcolj[i] = lu[i][j];
            }

            // Apply previous transformations.

            for (int i = 0; i < rows; i++) {
                double[] LUrowi = lu[i];

                // Most of the time is spent in the following dot product.

                int kmax = Math.min(i,j);
                double s = 0.0;
                for (int k = 0; k < kmax; k++) {
                    s += LUrowi[k]*LUcolj[k];
                }

                // Written to both copies so later rows in this column see the updated value.
                LUrowi[j] = LUcolj[i] -= s;
            }

            // Find pivot and exchange if necessary.

            int p = j;
            for (int i = j+1; i < rows; i++) {
                // Partial pivoting on the largest magnitude at or below the diagonal; strict >
                // keeps the earliest row on ties.
                if (Math.abs(LUcolj[i]) > Math.abs(LUcolj[p])) {
                    p = i;
                }
            }
            if (p != j) {
                // Whole rows swap, including the multipliers already stored left of column j.
                for (int k = 0; k < cols; k++) {
                    double t = lu[p][k]; lu[p][k] = lu[j][k]; lu[j][k] = t;
                }
                int k = pivotPermutation[p]; pivotPermutation[p] = pivotPermutation[j]; pivotPermutation[j] = k;
                pivotSign = -pivotSign;
            }

            // Compute multipliers.

            if ((j < rows) && (lu[j][j] != 0.0)) {
                for (int i = j+1; i < rows; i++) {
                    lu[i][j] /= lu[j][j];
                }
            }
        }
    }
    
    /* ------------------------
        Public Methods
     * ------------------------ */

    /** Is the matrix nonsingular?
        @return     true if U, and hence A, is nonsingular.
     */

    public boolean isNonsingular () {
        for (int j = 0; j < cols; j++) {
            // Exact zero test, so a tiny nonzero pivot still counts as nonsingular.
            if (lu[j][j] == 0)
                return false;
        }
        return true;
    }

    /** Return lower triangular factor
        @return     L
     */

    public Matrix getL () {
        Matrix result = new Matrix(rows,cols);
        double[][] L = result.getArray();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (i > j) {
                    L[i][j] = lu[i][j];
                } else if (i == j) {
                    L[i][j] = 1.0;
                } else {
                    L[i][j] = 0.0;
                }
            }
        }
        return result;
    }

    /** Return upper triangular factor
        @return     U
     */

    public Matrix getU () {
        Matrix result = new Matrix(cols,cols);
        double[][] U = result.getArray();
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < cols; j++) {
                if (i <= j) {
                    U[i][j] = lu[i][j];
                } else {
                    U[i][j] = 0.0;
                }
            }
        }
        return result;
    }

    /** Return pivot permutation vector
        @return     piv
     */

    public int[] getPivot () {
        // Returns a copy, so callers cannot disturb the stored permutation.
        int[] P = new int[rows];
        for (int i = 0; i < rows; i++) {
            P[i] = pivotPermutation[i];
        }
        return P;
    }

    /** Return pivot permutation vector as a one-dimensional double array
        @return     (double) piv
     */

    public double[] getDoublePivot () {
        double[] vals = new double[rows];
        for (int i = 0; i < rows; i++) {
            vals[i] = (double) pivotPermutation[i];
        }
        return vals;
    }

    /** Determinant
        @return     det(A)
        @exception  IllegalArgumentException  Matrix must be square
     */

    public double det () {
        if (rows != cols) {
            throw new IllegalArgumentException("Matrix must be square.");
        }
        // Product of U's diagonal times the swap sign. Example: [[0,1],[1,0]] takes one swap, sign
        // -1, diagonal 1 and 1, so det = -1.
        double d = (double) pivotSign;
        for (int j = 0; j < cols; j++) {
            d *= lu[j][j];
        }
        return d;
    }

    /** Solve A*X = B
        @param  matrix   A Matrix with as many rows as A and any number of columns.
        @return     X so that L*U*X = B(piv,:)
        @exception  IllegalArgumentException Matrix row dimensions must agree.
        @exception  RuntimeException  Matrix is singular.
     */

    public Matrix solve (Matrix matrix) {
        if (matrix.getRowDimension() != rows) {
            throw new IllegalArgumentException("Matrix row dimensions must agree.");
        }
        if (!this.isNonsingular()) {
            throw new RuntimeException("Matrix is singular.");
        }

        // Copy right hand side with pivoting
        int nx = matrix.getColumnDimension();
        // Reorders B's rows by the pivot vector, i.e. B(piv,:).
        Matrix Xmat = matrix.getMatrix(pivotPermutation,0,nx-1);
        double[][] X = Xmat.getArray();

        // Solve L*Y = B(piv,:)
        for (int k = 0; k < cols; k++) {
            // L has a unit diagonal, so the forward pass needs no division.
            for (int i = k+1; i < cols; i++) {
                for (int j = 0; j < nx; j++) {
                    X[i][j] -= X[k][j]*lu[i][k];
                }
            }
        }
        // Solve U*X = Y;
        for (int k = cols-1; k >= 0; k--) {
            for (int j = 0; j < nx; j++) {
                // Divide by U's diagonal first, then eliminate row k from the rows above.
                X[k][j] /= lu[k][k];
            }
            for (int i = 0; i < k; i++) {
                for (int j = 0; j < nx; j++) {
                    X[i][j] -= X[k][j]*lu[i][k];
                }
            }
        }
        return Xmat;
    }
}
