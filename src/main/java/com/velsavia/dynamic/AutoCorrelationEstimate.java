package com.velsavia.dynamic;

import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.fourier.FourierUtils;
import com.velsavia.fourier.SeriesDb;
import com.velsavia.image.InvalidImageException;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.List;

/**
 * Estimates the auto-correlation matrix of the residuals.
 *
 */
public class AutoCorrelationEstimate
{
    /**
     * The number of columns in the MRI data.
     */
    private final int nCols;

    /**
     * The number of rows in the MRI data.
     */
    private final int nRows;

    /**
     * The number of slices in the MRI data.
     */
    private final int nSlices;

    /**
     * The size of pixels in the x-direction.
     */
    private final float pixelXSize;

    /**
     * The size of pixels in the y-direction.
     */
    private final float pixelYSize;

    /**
     * The size of pixels in the z-direction.
     */
    private final float pixelZSize;

    /**
     * The maximum width of the Tukey window to use.
     */
    private static final int TUKEY_MAX_M = 15;

    /**
     * The autocorrelation values of the residuals at each location.
     * Indexed (in Java style) as [voxel][px], where
     * voxel is eSlice * nCols * nRows + eRow * nCols + eCol, and
     * px is the lag (i.e. the autocorrelation at lag px).
     */
    private final float[][] autoCorrel;

    /**
     * The Tukey window.
     */
    private final double[] tukeyWindow;
    
    /**
     * Residuals are indexed [voxel][time point], with voxels ordered as in autoCorrel. At least
     * one voxel is needed, because residuals[0] sets the series length.
     */
    public AutoCorrelationEstimate(final float[][] residuals,
    					           final int nCols, 
    					           final int nRows,
    					           final int nSlices,
    					           final float pixXSize, 
    					           final float pixYSize,
    					           final float pixZSize,
				                   final MonitorWorker worker,
				                   final boolean verbose)
    	throws CancelledException
    {
        this.nCols = nCols;
        this.nRows = nRows;
        this.nSlices = nSlices;
        this.pixelXSize = pixXSize;
        this.pixelYSize = pixYSize;
        this.pixelZSize = pixZSize;
        
        /* The autocorrelation for the whole acquisition, one entry per voxel,
         * each holding the autocorrelation function over the lags.
         * This is so that the autocorrelation function can be spatially
         * smoothed.
         */
        this.autoCorrel = new float[residuals.length][];

        // initialize the Tukey window:
        // m = TUKEY_MAX_M (at most the number of time points)
        // w(n) = 0.5 * (1 + cos(PI*n/m))
        int m = TUKEY_MAX_M;
        // Short series shrink the window to the number of time points. With 10 points m is 10;
        // with 40 points it stays 15.
        if (m > residuals[0].length)
            m = residuals[0].length; // full window length
        tukeyWindow = new double[m];
        for (int n = 0; n < m; n++)
        {
            // The weight is 1 at lag 0 and falls toward 0, but never reaches it, because n stops
            // at m - 1. For m = 15, the last weight is about 0.011.
            tukeyWindow[n] = 0.5D * (1.0D + StrictMath.cos(Math.PI * n / m));
        }
        
        // maximum number of lags to calculate for each pixel
        int px = m - 1;
        // The lag count is the smaller of m - 1 and half the series length. With 40 points px is
        // 14; with 10 points it is min(9, 5) = 5.
        if (px > residuals[0].length / 2)
            px = residuals[0].length / 2;

        int percent = 0;
        int newPercent;
        final int N_DOTS = 20;

        try
        {
	        for (int exptN = 0; exptN < autoCorrel.length; exptN++)
	        {
	            // This loop reports 0 to 49 percent. The smoothing pass reports from 50 upward.
	            newPercent = (int) (100.0f * exptN / autoCorrel.length / 2.0f);
	            if (newPercent != percent)
	            {
	                percent = newPercent;
	                if (worker != null)
	                	worker.checkCancelled(percent);
	                // With 20 dots, a dot is printed each time percent reaches a multiple of 5.
	                if (verbose && (N_DOTS * percent) % 100 == 0)
	                	System.out.print(".");
	            }
	            // Calculate the autocorrelation function out to px lags,
				// which is at most half the number of time points.
				autoCorrel[exptN] = FourierUtils.autoCorrelation(residuals[exptN],
				                                                 px,
				                                                 true);
				// Values at indices at or past the window length are set to zero, so lags beyond m
				// never reach the smoothing or the Toeplitz matrix.
				this.tukeyWindow(autoCorrel[exptN]);
	        }

	        // smooth the autocorrelation matrix in space
	        this.spatiallySmooth(worker, verbose);
        }
        finally
        {
	        // The trailing message is printed even when cancellation or an error ends the loop.
	        if (verbose)
	        	System.out.println(" done.");
        }
    }

    /**
     * Apply a Tukey window to an array of data.
     *
     * @param data the data to apply the Tukey window to.
     */
    private void tukeyWindow(float[] data)
    {
        for (int cnti = 0; cnti < data.length; cnti++)
        {
            if (cnti < this.tukeyWindow.length)
                data[cnti] *= this.tukeyWindow[cnti];
            else
                data[cnti] = 0.0f;
        }
    }

    /**
     * Performs 3D spatial smoothing on the autocorrelation values
     * for each element in the data.
     * 
     * @param worker the worker used to check for cancellation, or null.
     * @param verbose whether to print progress dots.
     */
    private void spatiallySmooth(final MonitorWorker worker, final boolean verbose)
    	throws CancelledException
    {
        final int N_DOTS = 20;
        int percent = 0;
        // Offset that places this pass in the second half of the progress range.
        final int PERCENT_NORMALIZE = 50;
        int newPercent;
        
        final int nACFTerms = this.autoCorrel.length;
        
        // A single image is reused for every lag and is closed when smoothing ends.
        try (MultiSliceImage mImage = new UNCImage(UNCPixFormat.REAL,
                                                   3,   // number of dimensions
    								               new int[]{this.nSlices,
    								                         this.nRows,
    								                         this.nCols}))
        {
            mImage.setPixelXSize(this.pixelXSize);
            mImage.setPixelYSize(this.pixelYSize);
            mImage.setPixelZSize(this.pixelZSize);

            // create the filter
            GaussianBlurFilter filter = null;
            // use the smallest voxel size to define how much to blur the voxels
            float minVoxSize = this.pixelXSize;
            if (this.pixelYSize < minVoxSize)
                minVoxSize = this.pixelYSize;
            if (this.pixelZSize < minVoxSize)
                minVoxSize = this.pixelZSize;
    
            // The same physical blur width, taken from the smallest pixel size, is used along all
            // three axes.
            filter = GaussianBlurFilter.newInstance(mImage,
                                                    new float[]{minVoxSize,
                                                                minVoxSize,
                                                                minVoxSize});
		    // filter the autocorrelation matrix, term by term
		    for (int term = 0; term < this.autoCorrel[0].length; term++)
		    {
	    		// Copy the data into the multi-slice image for filtering.
			    for (int slice = 0; slice < this.nSlices; slice++)
			    {
			    	final int sliceOffset = slice * this.nCols * this.nRows;
			        for (int row = 0; row < this.nRows; row++)
			        {
				        final int rowOffset = sliceOffset + row * this.nCols;
				        // report progress and check for cancellation
		                newPercent = PERCENT_NORMALIZE +
		                			 (int) ((term * nACFTerms + rowOffset) * 100.0f / nACFTerms / this.tukeyWindow.length / 2.0f);
	                    if (newPercent != percent)
	                    {
	                        percent = newPercent;
	                    	if (worker != null)
	                    		worker.checkCancelled(percent);
	                        if (verbose && (N_DOTS * percent) % 100 == 0)
	                            System.out.print(".");
	                    }
				        for (int col = 0; col < this.nCols; col++)
				        {
				        	// Every voxel is overwritten before each filter pass, so no values
				        	// from the previous lag remain.
				        	mImage.putPix(this.autoCorrel[rowOffset + col][term],
				        			      new int[]{slice, row, col});
				        }
			        }
			    }
			    // smooth the image
			    filter.filterInPlace(mImage, (MonitorWorker) null, false);
	    		// Copy the data from the multi-slice image back into the autocorrelation matrix.
			    for (int slice = 0; slice < this.nSlices; slice++)
			    {
			    	final int sliceOffset = slice * this.nCols * this.nRows;
			        for (int row = 0; row < this.nRows; row++)
			        {
				        final int rowOffset = sliceOffset + row * this.nCols;
				        for (int col = 0; col < this.nCols; col++)
				        {
					        // The image is REAL, so getPix is cast to Float.
					        this.autoCorrel[rowOffset + col][term] = (Float) mImage.getPix(new int[]{slice, row, col});
				        }
			        }
			    }
		    }
        }
        catch (InvalidImageException e)
        {
        	// The image is built from the constructor's own dimensions, so these checked
        	// exceptions are not expected and are rethrown unchecked.
        	throw new InternalError(e.getMessage());
        }
        catch (InvalidArgumentException e)
        {
        	throw new InternalError(e.getMessage());
        }
        catch (IOException e)
        {
        	throw new InternalError(e.getMessage());
        }
    }
    
    /**
     * Returns the variance of each contrast at a pixel, corrected for the
     * autocorrelation of the residuals at that pixel.
     *
     * @param contrastVectors the contrast vectors.
     * @param eCol   the column index of the pixel.
     * @param eRow   the row index of the pixel.
     * @param eSlice the slice index of the pixel.
     * @param signalModelMat the signal model matrix.
     * @param covarMat the covariance matrix.
     * @param weightedResidualsMat the weighted residuals matrix.
     * @param rDoF the degrees of freedom scaling.
     *
     * @return the variance of each contrast.
     */
    public float[] getVarContrasts(List<GLMContrastVector> contrastVectors,
    							   int eCol,
                                   int eRow,
                                   int eSlice,
                                   float[][] signalModelMat,
                                   float[][] covarMat,
                                   float[][] weightedResidualsMat,
                                   double rDoF)
    {
        // The indices must be within the constructor's dimensions, or the array access throws.
        float[] acf = this.autoCorrel[eSlice * nCols * nRows + eRow * nCols + eCol];
        
        final int nFactors = signalModelMat[0].length;
        
        // turn the list of ACF values into a Toeplitz matrix
        float[][] toeplitzMat = new float[nFactors][nFactors]; // always symmetric
        for (int colN = 0; colN < nFactors; colN++)
        {
            for (int rowN = 0; rowN < nFactors; rowN++)
            {
                /* The matrix is symmetric, so the contents of the
                 * row and column must be the same.
                 */
                int acfN = colN - rowN;
                if (acfN < 0)
                    acfN *= -1;
               	// Element [c][r] holds the ACF at lag |c - r|. Lags past the stored ACF are zero.
               	// For example, acf {1, 0.3, 0.1} with 4 factors gives the first row 1, 0.3, 0.1,
               	// 0.
               	toeplitzMat[colN][rowN] = (acfN < acf.length) ? acf[acfN] : 0.0f;
            }
        }
        
        // work out the variance of each contrast
        final int nContrasts = contrastVectors.size();
        float[] varContrasts = new float[nContrasts];
        // Contrast weights are copied into these vectors, so no contrast may have more weights
        // than signalModelMat has rows.
        float[][] weightVector = new float[signalModelMat.length][1];
        float[][] transposedWeightVector = new float[1][signalModelMat.length];

        // This product does not depend on the contrast, so it is formed once, outside the loop.
        final float[][] scCovar = SeriesDb.multiply(toeplitzMat,
                							        covarMat);
        final float[][] temp = SeriesDb.multiply(signalModelMat,
        										 scCovar);
        for (int contrastN = 0; contrastN < nContrasts; contrastN++)
        {
            final GLMContrastVector contrastVector = contrastVectors.get(contrastN);
            final float[] weightData = contrastVector.getWeights();
            for (int i = 0; i < weightData.length; i++)
            {
                // create a weight vector
                weightVector[i][0] = weightData[i];
                // create a transposed weight vector
                transposedWeightVector[0][i] = weightData[i];
            }
            // Variance = c^T (signalModelMat * toeplitz * covar) c, as a 1x1 result.
            varContrasts[contrastN] = SeriesDb.multiply(transposedWeightVector, SeriesDb.multiply(temp, weightVector))[0][0];
        }

        // work out the variance for the auto-corr matrix
        double temp2 = SeriesDb.toScalar(SeriesDb.multiply(weightedResidualsMat, toeplitzMat));
        float[] out = new float[contrastVectors.size()];
        // If temp2 is zero, the double division gives infinity or NaN, not an exception.
        float varianceCorrectionFactor = (float) (rDoF / temp2);
        for (int contrastN = 0; contrastN < contrastVectors.size(); contrastN++)
        {
            out[contrastN] = varContrasts[contrastN] * varianceCorrectionFactor;
        }

        return out;
    }
}
