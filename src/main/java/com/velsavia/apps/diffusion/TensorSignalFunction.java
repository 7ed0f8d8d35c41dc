package com.velsavia.apps.diffusion;

/**
 * Signal calculation function for a tensor model.
 * <p>
 * Signal is calculated according to the equation:-
 * <pre>
 *
 *     S = S<sub>0</sub> exp(-b : D)
 *
 * </pre>
 * where b is the b-matrix, D is the diffusion matrix, S<sub>0</sub> is the baseline signal, and ":" is the
 * scalar product operator. Calculation of S from the parameters S<sub>0</sub>, b and D is performed by the eval()
 * method.
 * <p>
 * The gradient() method provides the gradient with respect to the model parameters, i.e. S<sub>0</sub> and the
 * elements of D.
 * <p>
 * The d.o.f. argument for the eval() and gradient methods is interpreted as an (integer) index of the b-matrix, starting at zero.
 * This class inherits from the {@link DifferentiableFunction} class.
 */
class TensorSignalFunction extends DifferentiableFunction {
	/**
	 * Each row holds one b-matrix as six elements in the order xx, xy, xz, yy, yz, zz. The row is
	 * chosen by the last element of theta.
	 */
	final float[][] bMatrices;

	/**
	 * Constructor.
	 *
	 * @param bMatrices the array of b-matrices.
	 */
	TensorSignalFunction(final float[][] bMatrices) {
		super();
		this.bMatrices = bMatrices;
	}

	  /**
	   * Gets the number of variables for the function to solve for, i.e. 8.
	   *
	   * @return the number of variables for the function to solve for.
	   */
	@Override
	public int getNVars() {
		// The eight slots are S0, the six tensor elements, and the b-matrix index in the final
		// slot. eval and gradient reject a theta of any other length.
		return 8;
	}

	/**
	 * Calculates the DW signal, for the given parameters, and in the direction of the b-matrix indicated by the
	 * final element of theta (indexed as the d.o.f. argument).
	 * <p/>
	 * Signal is calculated according to the equation:-
	 * <pre>
	 *
	 *     S = S<sub>0</sub> exp(-b : D)
	 *
	 * </pre>
	 * where b is the b-matrix, D is the diffusion matrix, S<sub>0</sub> is the baseline signal, and ":" is the
	 * scalar product operator.
	 * <p>
	 * The ordering of the parameter vector is S<sub>0</sub>, D<sub>xx</sub>, D<sub>xy</sub>, D<sub>xz</sub>,
	 * D<sub>yy</sub>, D<sub>yz</sub>, D<sub>zz</sub>, d.o.f.
	 *
	 * @param theta a 1D array containing the parameter values (S<sub>0</sub>, D<sub>xx</sub>, D<sub>xy</sub>,
	 *              D<sub>xz</sub>, D<sub>yy</sub>, D<sub>yz</sub>, D<sub>zz</sub>, b-matrix index)
	 *              at which the function value is to be evaluated.
	 * @param cubes ignored.
	 * @return the function value at the given point (i.e. the DW signal).
	 * @throws IllegalArgumentException if theta is not the correct length.
	 */
	@Override
	public float eval(final float[] theta, final boolean cubes) {

		if (theta.length != 8)
			throw new IllegalArgumentException("expected 8 arguments");

		// The index travels as a float and the cast truncates it toward zero, so 2.9 selects row
		// 2. An index outside bMatrices throws ArrayIndexOutOfBoundsException on the array access
		// below.
		final int bMatrixIndex = (int)theta[theta.length - 1];

		final float[] bMatrix = this.bMatrices[bMatrixIndex];
		final float bxx = bMatrix[0];
		final float bxy = bMatrix[1];
		final float bxz = bMatrix[2];
		final float byy = bMatrix[3];
		final float byz = bMatrix[4];
		final float bzz = bMatrix[5];

		final float s0 = theta[0];
		final float dxx = theta[1];
		final float dxy = theta[2];
		final float dxz = theta[3];
		final float dyy = theta[4];
		final float dyz = theta[5];
		final float dzz = theta[6];

		// b : D is the scalar product between two symmetric matrices
		// i.e. b : D = bxx*dxx + byy*dyy + bzz*dzz + 2*(bxy*dxy + bxz*dxz + byz*dyz)
		final float bdProd = bxx * dxx + byy * dyy + bzz * dzz + 2.0f * (bxy * dxy + bxz * dxz + byz * dyz);

		// Example: b = diag(1000, 1000, 1000) and D = diag(0.001, 0.001, 0.001) give bdProd = 3,
		// so S = S0 * e^-3, about 0.0498 * S0. A large bdProd underflows the result to 0.
		return (float)(s0 * Math.exp(-bdProd));

	} // end eval() method

	/**
	 * Calculates the gradient of the DW signal, for a tensor model, for the given parameters, and in the direction
	 * of the b-matrix indicated by the final element of theta.
	 * <p/>
	 * Signal is calculated according to the equation:-
	 * <pre>
	 *
	 *     S = S<sub>0</sub> exp(-b : D)
	 *
	 * </pre>
	 * where b is the b-matrix, D is the diffusion matrix, S<sub>0</sub> is the baseline signal, and ":" is the
	 * scalar product operator.
	 * <p>
	 * The ordering of the parameter vector is S<sub>0</sub>, D<sub>xx</sub>, D<sub>xy</sub>, D<sub>xz</sub>,
	 * D<sub>yy</sub>, D<sub>yz</sub>, D<sub>zz</sub>, d.o.f.
	 *
	 * @param theta      a 1D array containing the parameter values (S<sub>0</sub>,
	 *                   D<sub>xx</sub>, D<sub>xy</sub>, D<sub>xz</sub>, D<sub>yy</sub>, D<sub>yz</sub>, D<sub>zz</sub>, b-matrix index)
	 *                   at which the gradient is to be evaluated.
	 * @param df_da_j    a 1D array to receive the gradient of this function at 'theta'. It is assumed that the caller has allocated
	 *                   the correct number of 'df_da_j'.
	 * @param randomVars not used.
	 * @param chiStep    not used.
	 * @throws IllegalArgumentException if theta is not the correct length.
	 */
	@Override
	public void gradient(final float[] theta,
						 final float[] df_da_j,
						 final float[] randomVars,
						 final float chiStep) {

		if (theta.length != 8)
			throw new IllegalArgumentException("expected 8 arguments");

		final int bMatrixIndex = (int)theta[theta.length - 1];

		final float[] bMatrix = this.bMatrices[bMatrixIndex];
		final float bxx = bMatrix[0];
		final float bxy = bMatrix[1];
		final float bxz = bMatrix[2];
		final float byy = bMatrix[3];
		final float byz = bMatrix[4];
		final float bzz = bMatrix[5];

		final float s0 = theta[0];
		final float dxx = theta[1];
		final float dxy = theta[2];
		final float dxz = theta[3];
		final float dyy = theta[4];
		final float dyz = theta[5];
		final float dzz = theta[6];

		// b : D is the scalar product between two symmetric matrices
		// i.e. b : D = bxx*dxx + byy*dyy + bzz*dzz + 2*(bxy*dxy + bxz*dxz + byz*dyz)
		final float bdProd = bxx * dxx + byy * dyy + bzz * dzz + 2.0f * (bxy * dxy + bxz * dxz + byz * dyz);

		// One exponential serves every derivative. dS/dS0 = exp(-b:D), and dS/dDij = -S0 * bij *
		// exp(-b:D).
		final float expTerm = (float) Math.exp(-bdProd);
		// Only slots 0 to 6 are written. The slot for the b-matrix index is left as the caller
		// supplied it.
		df_da_j[0] = expTerm; // gradient with respect to S0
		df_da_j[1] = -bxx * s0 * expTerm; // gradient with respect to d_xx
		// Off-diagonal elements carry a factor of 2 because each appears twice in the product of
		// two symmetric matrices.
		df_da_j[2] = -2.0f * bxy * s0 * expTerm; // gradient with respect to d_xy
		df_da_j[3] = -2.0f * bxz * s0 * expTerm; // gradient with respect to d_xz
		df_da_j[4] = -byy * s0 * expTerm; // gradient with respect to d_yy
		df_da_j[5] = -2.0f * byz * s0 * expTerm; // gradient with respect to d_yz
		df_da_j[6] = -bzz * s0 * expTerm; // gradient with respect to d_zz

	} // end gradient(float[], float[], float[], float) method

}
