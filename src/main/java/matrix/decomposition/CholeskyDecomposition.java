package matrix.decomposition;

import java.io.Serializable;

/**  Cholesky Decomposition.
    For a symmetric, positive definite matrix A, the Cholesky decomposition
    is an lower triangular matrix L so that A = L*L'.
<P>
    If the matrix is not symmetric or positive definite, the constructor
    returns a partial decomposition and sets an internal flag that may
    be queried by the isSymmetricPositiveDefinite() method.
 * 
 */

public class CholeskyDecomposition implements Serializable {

    /* ------------------------
      Class variables
     * ------------------------ */

    /** Array for internal storage of decomposition.
    @serial internal array storage.
     */
    private double[][] lower; 

    /** Row and column dimension (square matrix).
    @serial matrix dimension.
     */
    private int dimension;

    /** Symmetric and positive definite flag.
    @serial is symmetric and positive definite flag.
     */
    private boolean symmetricPositiveDefinite;

    /* ------------------------
        Constructor
     * ------------------------ */

    /** Cholesky algorithm for symmetric and positive definite matrix.
        @param  matrix   Square, symmetric matrix.
     */

    public CholeskyDecomposition (Matrix matrix) {

        // Initialize.
        double[][] A = matrix.getArray();
        // Size comes from the row count alone. A non-square input only clears the flag, and
        // factoring still proceeds.
        dimension = matrix.getRowDimension();
        lower = new double[dimension][dimension];
        symmetricPositiveDefinite = (matrix.getColumnDimension() == dimension);

        // Main loop.
        for (int j = 0; j < dimension; j++) {
            double[] Lrowj = lower[j];
            double d = 0.0;
            for (int k = 0; k < j; k++) {
                double[] Lrowk = lower[k];
                double s = 0.0;
                for (int i = 0; i < k; i++) {
                    s += Lrowk[i]*Lrowj[i];
                }
                // Only the lower triangle of A feeds the factor; the upper triangle is read just
                // for the symmetry check. Example: for A = [[4,2],[2,3]], L = [[2,0],[1,√2]],
                // since 2/2 = 1 and 3 - 1*1 = 2.
                Lrowj[k] = s = (A[j][k] - s)/lower[k][k];
                d = d + s*s;
                // Exact comparison, so entries that differ by any rounding make the matrix count
                // as non-symmetric.
                symmetricPositiveDefinite = symmetricPositiveDefinite & (A[k][j] == A[j][k]);
            }
            d = A[j][j] - d;
            // A pivot of zero or less marks the matrix as not positive definite. Later columns may
            // then divide by zero, and solve refuses to run.
            symmetricPositiveDefinite = symmetricPositiveDefinite & (d > 0.0);
            // Clamping keeps sqrt from returning NaN, leaving a partial factor with a zero
            // diagonal entry.
            lower[j][j] = Math.sqrt(Math.max(d, 0.0));
            for (int k = j+1; k < dimension; k++) {
                lower[j][k] = 0.0;
            }
        }
    }
     
     /* ------------------------
        Public Methods
     * ------------------------ */

    /** Is the matrix symmetric and positive definite?
        @return     true if A is symmetric and positive definite.
     */

    public boolean isSymmetricPositiveDefinite () {
        return symmetricPositiveDefinite;
    }

    /** Return triangular factor.
        @return     L
     */
    public Matrix getL() {
        return new Matrix(lower,dimension,dimension);
    }

    /** Solve A*X = B
        @param  matrix   A Matrix with as many rows as A and any number of columns.
        @return     X so that L*L'*X = B
        @exception  IllegalArgumentException  Matrix row dimensions must agree.
        @exception  RuntimeException  Matrix is not symmetric positive definite.
     */

    public Matrix solve (Matrix matrix) {
        if (matrix.getRowDimension() != dimension) {
            throw new IllegalArgumentException("Matrix row dimensions must agree.");
        }
        // A partial factor cannot solve, so the flag is checked before any arithmetic.
        if (!symmetricPositiveDefinite) {
            throw new RuntimeException("Matrix is not symmetric positive definite.");
        }

        // Copy right hand side.
        double[][] X = matrix.getArrayCopy();
        int nx = matrix.getColumnDimension();

        // Solve L*Y = B;
        for (int k = 0; k < dimension; k++) {
            // Forward substitution must finish before the back substitution below, which reads
            // every Y row below k.
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < k; j++) {
                    X[k][i] -= X[j][i]*lower[k][j];
                }
                X[k][i] /= lower[k][k];
            }
        }

        // Solve L'*X = Y;
        for (int k = dimension-1; k >= 0; k--) {
            for (int i = 0; i < nx; i++) {
                for (int j = k+1; j < dimension; j++) {
                    // Uses lower[j][k], the transpose, so L' is never formed.
                    X[k][i] -= X[j][i]*lower[j][k];
                }
                X[k][i] /= lower[k][k];
            }
        }
        return new Matrix(X,dimension,nx);
    }
}
