package com.velsavia.apps.diffusion;

import com.velsavia.fourier.FitException;
import com.velsavia.optimization.FittingException;
import com.velsavia.optimization.NonLinearFitter;
import com.velsavia.util.CancelledException;

import java.awt.Color;

/**
 * Class holding parameters of a diffusion tensor modelling a diffusion-weighted MR signal.
 */
class DiffusionTensor extends DiffusionMetrics
{
    /**
     * Starting diffusivities: one axis of the principal vector gets the major value and the other
     * two get the minor value.
     */
    private final static float INIT_D_MAJOR = 0.001F;
    private final static float INIT_D_MINOR = 0.0001F;
    private final static float INIT_D_OFF   = 0.0001F;

    // the following are the eigensystem elements of the tensor
    private float vx, vy, vz; // the three components of the principal eigenvector of the tensor
    private float lambdaMinor; // the smallest eigenvalue
    private double lambdaMajor; // the largest eigenvalue

    // the following are the non-zero components of the tensor
    private float dxx;
    private float dxy;
    private float dxz;
    private float dyy;
    private float dyz;
    private float dzz;

    /**
     * Creates a diffusion tensor model by non-linear fit to a signal response.
     * @param vs    an array of diffusion vectors for the gradient vectors used during
     *              the image acquisition (one 3D vector per image).
     * @param qs    the acquired MR signals, one per image to correspond with the array of vectors.
     * @param model     the signal model to use for fitting the tensor.
     * @throws CancelledException if processing was cancelled.
     */
    DiffusionTensor(float[][] vs, float[] qs, TensorSignalModel model)
            throws CancelledException
    {
        // If every signal is zero, no fit is attempted and the no-fit branch below zeroes all
        // parameters.
        boolean allZero = true; // prevent division by zeros
        for (int i = 0; i < qs.length; i++) {
            if (qs[i] != 0.0F)
                allZero = false;
        }

        // Float.MAX_VALUE is the sentinel for "no successful fit yet"; it is tested again after
        // the tries.
        float chiSquared = Float.MAX_VALUE;

        if (!allZero) {
            // provide initial conditions for the fit
            float[] initialParameters = new float[model.getNVars() - 1];
            initialParameters[0] = qs[0]; // the value of q0
            initialParameters[4] = 0.0009F;   // initial value for the minor eigenvalue
            float[] initDeltas = new float[initialParameters.length];
            // The q0 delta scales with the signal, e.g. q0 = 2000 gives 0.002. All other deltas
            // are a fixed 1e-6.
            initDeltas[0] = qs[0] / 1.0E6f;  // this is just to make sure that the delta is a reasonable
            // proportion of the signal value
            for (int i = 1; i < initDeltas.length; i++) {
                initDeltas[i] = 1.0e-6f;
            }

            // fit three times assigning initial values to the appropriate diagonal element
            for (int tryNumber = 0; tryNumber < 3; tryNumber++) {
                // Three starts, each putting the major value on a different axis; the fit with the
                // lowest error is kept.
                switch (tryNumber) {
                    case 0:
                        initialParameters[1] = INIT_D_MAJOR; // initial value for vx
                        initialParameters[2] = INIT_D_MINOR; // initial value for vy
                        initialParameters[3] = INIT_D_MINOR; // initial value for vz
                        break;
                    case 1:
                        initialParameters[1] = INIT_D_MINOR; // initial value for vx
                        initialParameters[2] = INIT_D_MAJOR; // initial value for vy
                        initialParameters[3] = INIT_D_MINOR; // initial value for vz
                        break;
                    case 2:
                        initialParameters[1] = INIT_D_MINOR; // initial value for vx
                        initialParameters[2] = INIT_D_MINOR; // initial value for vy
                        initialParameters[3] = INIT_D_MAJOR; // initial value for vz
                        break;
                    default:
                        throw new InternalError("invalid switch in case");
                }

                // now set off the fit
                NonLinearFitter fitter = new NonLinearFitter(vs,
                                                           qs,
                                                           (float[])null,
                                                           model,
                                                           initialParameters,
                                                           initDeltas);
                try {
                    fitter.fit(10000);
                    try {
                        // The square root of chi-squared is compared. The strict < means that on a
                        // tie the earlier try is kept.
                        float newChiSquare = (float)Math.sqrt(fitter.getChiSquared());
                        // check to see if this fit was better than the best so far
                        if (newChiSquare < chiSquared) {
                            // it was: save its results
                            chiSquared = newChiSquare;
                            this.q0 = initialParameters[0];
                            this.vx = initialParameters[1];
                            this.vy = initialParameters[2];
                            this.vz = initialParameters[3];
                            this.lambdaMinor = initialParameters[4];
                            this.chi = chiSquared;
                        }
                    }
                    catch (FitException e) {
                        // don't break, give the other attempts a go
                    }
                } catch (FittingException e) {
                    // don't break, give the other attempts a go
                }
            }
        }

        // if we never assigned a value to chi-squared, then the fit never converged
        // so assign all values to zero
        if (chiSquared == Float.MAX_VALUE) {
            // there was no successful fit - so set all the parameters to zero
            this.q0 = 0.0f;
            // With no successful fit the tensor is all zeros: isZero() is true, and the anisotropy
            // and variance measures return 0.
            this.vx = 0.0f;
            this.vy = 0.0f;
            this.vz = 0.0f;
            this.lambdaMinor = 0.0f;
            this.chi = 0.0f;
        }

        // calculate the major eigenvalue
        this.lambdaMajor = Math.sqrt((this.vx * this.vx) + (this.vy * this.vy) + (this.vz * this.vz));

        // set up the other elements of the tensor, dij
        // if the diffusion vector is all in one plane, then these can be determined using the eigenvalues and vectors
        // alone
        if ((this.vy == 0.0f) && (this.vz == 0.0f)) {
            // diffusion vector parallel to the x direction
            this.dxx = (float)this.lambdaMajor;
            // Axis-aligned case: the major eigenvalue goes on that diagonal and the minor on the
            // other two, with no off-diagonal terms. A zero vector takes this first branch and
            // gives an all-zero tensor.
            this.dyy = this.lambdaMinor;
            this.dzz = this.lambdaMinor;
            this.dyz = 0.0f;
            this.dxz = 0.0f;
            this.dxy = 0.0f;
        }
        else if ((this.vx == 0.0f) && (this.vz == 0.0f)) {
            // diffusion vector parallel to the y direction
            this.dyy = (float)this.lambdaMajor;
            this.dxx = this.lambdaMinor;
            this.dzz = this.lambdaMinor;
            this.dyz = 0.0f;
            this.dxz = 0.0f;
            this.dxy = 0.0f;
        }
        else if ((this.vx == 0.0f) && (this.vy == 0.0f)) {
            // diffusion vector parallel to the z direction
            this.dzz = (float)this.lambdaMajor;
            this.dxx = this.lambdaMinor;
            this.dyy = this.lambdaMinor;
            this.dyz = 0.0f;
            this.dxz = 0.0f;
            this.dxy = 0.0f;
        }
        else { // diffusion vector in a three-dimensional volume
            // first normalize the vector
            double vnx = this.vx / this.lambdaMajor;
            double vny = this.vy / this.lambdaMajor;
            double vnz = this.vz / this.lambdaMajor;

            // now do powers of three-component vector
            double vnx2 = vnx * vnx;
            double vny2 = vny * vny;
            double vnz2 = vnz * vnz;

            // now calculate the tensor components
            this.dxx = (float)((this.lambdaMajor * vnx2) + (this.lambdaMinor * (vny2 + vnz2)));
            this.dyy = (float)((this.lambdaMajor * vny2) + (this.lambdaMinor * (vnz2 + vnx2)));
            this.dzz = (float)((this.lambdaMajor * vnz2) + (this.lambdaMinor * (vny2 + vnx2)));
            this.dxy = (float)((this.lambdaMajor - this.lambdaMinor) * vnx * vny);
            this.dxz = (float)((this.lambdaMajor - this.lambdaMinor) * vnx * vnz);
            this.dyz = (float)((this.lambdaMajor - this.lambdaMinor) * vny * vnz);
        }

    } // DiffusionTensor(float[][] vs, float[] qs)


    /**
     * Measures the fractional anisotropy of the tensor.
     * If the signal is all zeros, the fractional anisotropy is defined to be zero.
     * @return a floating point number representing the fractional anisotropy: if
     * FA = 0, the tensor is isotropic; if FA = 1, the tensor is anisotropic.
     */
    @Override
    float fractionalAnisotropy()
    {
        // Both eigenvalues zero would give 0/0, so 0 is returned instead. Example: major 0.003 and
        // minor 0.001 give sqrt(4e-6 / 11e-6) ≈ 0.603.
        if (!(this.lambdaMajor == 0.0 &&  this.lambdaMinor == 0.0f)) { // if not all zeros
            // fractional anisotropy calculation
            return (float)Math.sqrt((this.lambdaMajor - this.lambdaMinor) *
                                    (this.lambdaMajor - this.lambdaMinor) /
                                    ((this.lambdaMajor * this.lambdaMajor) + (2.0f * this.lambdaMinor * this.lambdaMinor)));
        }
        else
            return 0.0f;
    } // fractionalAnisotropy()


    /**
     * Measures the normalized variance of the tensor.
     * If the signal is all zeros, the normalized variance is defined to be zero.
     * @return a floating point number representing the normalized variance. If all
     * the tensor components are zero, zero will be returned by definition.
     */
    @Override
    float normalizedVariance()
    {
        if (!(this.lambdaMajor == 0.0 &&  this.lambdaMinor == 0.0f)) {
            // if not all zeros
            double lambdaMean = (this.lambdaMajor + this.lambdaMinor + this.lambdaMinor) / 3.0;
            // A zero mean (major = −2 × minor) would divide by zero, so it falls through to 0.
            if (lambdaMean != 0.0) {
                return (float)(Math.sqrt(((this.lambdaMajor - lambdaMean) * (this.lambdaMajor - lambdaMean)) +
                                         ((this.lambdaMinor - lambdaMean) * (this.lambdaMinor - lambdaMean)) +
                                         ((this.lambdaMinor - lambdaMean) * (this.lambdaMinor - lambdaMean))) /
                               lambdaMean);
            }
        }
            return 0.0f;

    } // normalizedVariance()


    /**
     * Measures the trace of the tensor.
     * @return a floating point number representing the trace, which is the sum of the eigenvalues.
     */
    @Override
    float trace()
    {
        // The minor eigenvalue is counted twice; this tensor has two equal smaller eigenvalues.
        return (float)(this.lambdaMajor + this.lambdaMinor + this.lambdaMinor);
    } // trace()


    /**
     * Finds the largest eigenvalue of the tensor.
     *
     * @return a floating point number representing the largest eigenvalue.
     */
    @Override
    float largestEigenvalue()
    {
        // lambdaMajor comes from a square root and is never negative, but the fitted minor value
        // can exceed it; then the minor value is returned.
        if (this.lambdaMajor > this.lambdaMinor)
            return (float)this.lambdaMajor;
        else
            return this.lambdaMinor;
    } // largestEigenvalue()


    /**
     * Finds the smallest eigenvalue of the tensor.
     *
     * @return a floating point number representing the smallest eigenvalue.
     */
    @Override
    float smallestEigenvalue()
    {
        // When the minor value is not below the major, the average of the two is returned.
        if (this.lambdaMajor > this.lambdaMinor)
            return this.lambdaMinor;
        else
            return (float)(this.lambdaMajor + this.lambdaMinor) / 2.0f;
    } // smallestEigenvalue()


    /**
     * Specifies a colour representing the tensor.
     * This is generated from the principal vector of the tensor, weighted according to the scale attribute.
     * @param scale   the scale, in the range 0..1.
     * @return a Color object representing the tensor.
     */
    @Override
    Color toColor(float scale)
    {
        // check the scale is plausible
        if (!((scale >= 0.0f) && (scale <= 1.0f)))
            return Color.black;

        // map the magnitude of the components of the vector
        // to the red, green and blue components
        float r = Math.abs((float)((this.vx * scale) / this.lambdaMajor)); // the fraction is already in the range 0..1
        // For a non-zero vector each ratio |v_i| / |v| is at most 1, and the scale is at most 1,
        // so each channel stays within the 0..1 range that Color accepts.
        float g = Math.abs((float)((this.vy * scale) / this.lambdaMajor));
        float b = Math.abs((float)((this.vz * scale) / this.lambdaMajor));

        // now create a colour using these components and return this
        return new Color(r, g, b);

    } // toColor()


    /**
     * Gets the diffusion Dxx component of the tensor.
     *
     * @return the diffusion Dxx component of the tensor.
     */
    @Override
    float getDxx()
    {
        return this.dxx;
    }


    /**
     * Gets the diffusion Dxy component of the tensor.
     *
     * @return the diffusion Dxy component of the tensor.
     */
    @Override
    float getDxy()
    {
        return this.dxy;
    }


    /**
     * Gets the diffusion Dxz component of the tensor.
     *
     * @return the diffusion Dxz component of the tensor.
     */
    @Override
    float getDxz()
    {
        return this.dxz;
    }


    /**
     * Gets the diffusion Dyy component of the tensor.
     *
     * @return the diffusion Dyy component of the tensor.
     */
    @Override
    float getDyy()
    {
        return this.dyy;
    }


    /**
     * Gets the diffusion Dyz component of the tensor.
     *
     * @return the diffusion Dyz component of the tensor.
     */
    @Override
    float getDyz()
    {
        return this.dyz;
    }


    /**
     * Gets the diffusion Dzz component of the tensor.
     *
     * @return the diffusion Dzz component of the tensor.
     */
    @Override
    float getDzz()
    {
        return this.dzz;
    }


    /**
     * Determines whether the diffusion tensor is all zeros.
     *
     * @return true if the diffusion tensor is all zeroes and false otherwise.
     */
    @Override
    boolean isZero()
    {
        // lambdaMajor is not tested because it is derived from the vector and is zero whenever the
        // vector is.
        return (this.vx == 0.0f && this.vy == 0.0f && this.vz == 0.0f && this.lambdaMinor == 0.0f);
    }


} // DiffusionTensor class
