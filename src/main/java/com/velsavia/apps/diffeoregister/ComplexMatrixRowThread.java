package com.velsavia.apps.diffeoregister;

import com.velsavia.image.DoubleComplex;

/**
 * A thread that multiplies a range of Fourier-space vectors by the solver's operator matrices, in place.
 */
class ComplexMatrixRowThread extends Thread
{
    /**
     * Constructor.
     *
     * @param solver     solver for the matrix equations
     * @param firstIndex the first index in the Fourier-space arrays that will be used by this thread
     * @param lastIndex  one past the last index in the Fourier-space arrays that will be used by this thread
     * @param mat        the Fourier-space data to transform
     */
    ComplexMatrixRowThread(VelocityFieldCalculator solver, int firstIndex, int lastIndex, DoubleComplex[][] mat)
    {
        super();
        this.solver = solver;
        this.startIndex = firstIndex;
        this.endIndex = lastIndex;
        this.matrix = mat;
    } // constructor


    @Override
    public void run()
    {
        DoubleComplex[] transpose = new DoubleComplex[this.solver.dimensions];
        // The pixelCount bound keeps the last range from running past the data. Threads with
        // disjoint index ranges write disjoint elements, so no locking is needed.
        for (int ir = this.startIndex; ir < this.endIndex && ir < this.solver.pixelCount; ir++)
        {
            // copy out the components at this index and clear them
            for (int x = 0; x < this.solver.dimensions; x++)
            {
                // The old components are copied out before clearing because each new component
                // sums over all old ones. Without the copy, later rows would read values already
                // updated. In 2D, new[0] = op[0][0]·v0 + op[0][1]·v1 at each index.
                transpose[x] = this.matrix[x][ir];
                this.matrix[x][ir] = new DoubleComplex(0.0, 0.0);
            }

            for (int i = 0; i < this.solver.dimensions; i++)
            {
                for (int j = 0; j < this.solver.dimensions; j++)
                {
                    this.matrix[i][ir] = this.matrix[i][ir].add(transpose[j].scale(this.solver.operator[i][j][ir]));
                } // for j
            } // for i
        } // for ir
    } // run()


    /**
     * The first index in the data that this thread will process.
     */
    final int startIndex;

    /**
     * One past the last index in the data that this thread will process.
     */
    final int endIndex;

    /**
     * The Fourier-space data, one array per component.
     */
    final DoubleComplex[][] matrix;

    /**
     * Solver for the matrix equations.
     */
    final VelocityFieldCalculator solver;
} // class ComplexMatrixRowThread
