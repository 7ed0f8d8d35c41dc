package com.velsavia.apps.diffusion;

/**
 * A class to model an MR signal from a diffusion tensor.
 */
class TensorSignalModel extends DifferentiableFunction
{
    /**
     * Each row has 6 elements in the order Dxx, Dxy, Dxz, Dyy, Dyz, Dzz, as eval reads them.
     */
    private final float[][] tensors; // array of n samples, each of 6 diffusion tensor elements (Dxx, Dxy etc)

    private static final double LARGE_STEP = 1.0;
    private static final double SMALL_STEP = 1.0e-5;


    /**
     * Constructor.
     * @param tensors array of n samples, each of 6 diffusion tensor elements (Dxx, Dxy, Dxz, Dyy, Dyz, Dzz).
     */
    TensorSignalModel(final float[][] tensors)
    {
        this.tensors = tensors;

    } // constructor


    @Override
    public int getNVars()
    {
        return 6;
    }


    @Override
    public float eval(final float[] inParams,
                      boolean deriv)
    {
        // Exactly 6 values: q0, gx, gy, gz, b and a tensor row index. The last is truncated to
        // int, e.g. 2.0 selects row 2.
        if (inParams.length != 6)
            throw new IllegalArgumentException("expected 6 arguments");

        // read the index into the tensor array from the last parameter
        final int iTensor = (int)inParams[inParams.length-1];

        // read the tensor values
        final float[] tensorVals = tensors[iTensor];
        final double dxx = tensorVals[0];
        final double dxy = tensorVals[1];
        final double dxz = tensorVals[2];
        final double dyy = tensorVals[3];
        final double dyz = tensorVals[4];
        final double dzz = tensorVals[5];

        final double q0 = inParams[0];
        final double gx = inParams[1];
        final double gy = inParams[2];
        final double gz = inParams[3];
        final double b = inParams[4];

        // g is the length of (gx, gy, gz).
        final double g = Math.sqrt(gx*gx + gy*gy + gz*gz);
        double eq;

        // The axis-aligned branches avoid dividing by g. A zero gradient takes the first branch,
        // giving q0 × exp(−(dyy + dzz) × b).
        if (gy == 0.0 && gz == 0.0) {
            // diffusion vector parallel to the x direction
            eq = q0 * Math.exp(-((dxx * g) + (dyy + dzz) * b));
        }
        else if (gx == 0.0 && gz == 0.0) {
            // diffusion vector parallel to the y direction
            eq = q0 * Math.exp(-((dyy * g) + (dxx + dzz) * b));
        }
        else if (gx == 0.0 && gy == 0.0) {
            // diffusion vector parallel to the z direction
            eq = q0 * Math.exp(-((dzz * g) + (dxx + dyy) * b));
        }
        else {
            // not parallel to any Cartesian axis
            // now normalize the diffusion vector
            double vx = gx / g;
            double vy = gy / g;
            double vz = gz / g;

            // now do powers of three-component vector
            double vx2 = vx * vx;
            double vy2 = vy * vy;
            double vz2 = vz * vz;

            // This exponent got quite complicated, so dump its intermediates and components into the following
            // temporary variables for efficiency
            double vyDyz = vy * dyz;
            double gvz = g * vz;
            double vzb = vz * b;
            double vyDxy = vy * dxy;
            double vxDxz = vx * dxz;

            eq = q0 * Math.exp(b * (-vy2 * dxx - dzz * vy2 + 2.0 * vyDxy * vx - dyy * vz2 -
                                    dzz * vx2 - dyy * vx2 - dxx * vz2) +
                               g * (-vy2 * dyy - 2.0 * vyDxy * vx - 2.0 * vxDxz * gvz -
                                    dxx * vx2 + 2.0 * vxDxz * vzb - dzz * vz2) +
                               2.0 * vyDyz * (vzb - gvz));

        }

        return (float)eq;

    } // eval()


    @Override
    public void computeGradient(final float[] inParams,
                                final float[] gradient,
                                final float[] x,
                                final float signal)
    {
        if (inParams.length != 6)
            throw new IllegalArgumentException("expected 6 arguments");

        // compute the partial derivatives by finite differences
        float origValue = inParams[0];
        // Forward differences: q0 gets a step of 1.0, since it is on the scale of the signal; gx,
        // gy, gz and b get 1e-5. The row index is not perturbed.
        inParams[0] += LARGE_STEP;
        gradient[0] = (this.eval(inParams, false) - signal) / (float)LARGE_STEP;
        // Each perturbed entry is restored, so inParams holds its original values again when the
        // method returns.
        inParams[0] = origValue;

        float originalParam;
        for (int i = 1; i < 5; i++) {
            originalParam = inParams[i];
            inParams[i] += SMALL_STEP;
            gradient[i] = (float)((this.eval(inParams, false) - signal) / SMALL_STEP);
            inParams[i] = originalParam;
        }
    } // computeGradient


} // TensorSignalModel class
