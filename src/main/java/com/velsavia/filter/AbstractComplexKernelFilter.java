package com.velsavia.filter;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * An abstract class for implementing complex kernel filters.
 */
public abstract class AbstractComplexKernelFilter implements SpatialFilter
{
    /**
     * Package-private constructor.
     *
     * @see AbstractComplexKernelFilter#filter
     * @see AbstractComplexKernelFilter#filterInPlace(WritableImage)
     */
    AbstractComplexKernelFilter()
    {
    }

    /**
     * Get the real part of the filter.
     *
     * @return the real part of the filter.
     */
    abstract AbstractKernelFilter getRealFilter();

    /**
     * Get the imaginary part of the filter.
     *
     * @return the imaginary part of the filter.
     */
    abstract AbstractKernelFilter getImaginaryFilter();


    /**
     * {@inheritDoc}
     *
     * @see #filter(ReadableImage,MonitorWorker,boolean)
     * @see #filterInPlace(WritableImage)
     * @see #filterInPlace(WritableImage,MonitorWorker,boolean)
     * @see #filterInPlace(Object,PixelDataType,int,int,int)
     * @see #filterInPlace(Object,PixelDataType,int,int,int,MonitorWorker,boolean)
     */
    @Override
    public WritableImage filter(ReadableImage image) throws InvalidImageException
    {
        try
        {
            return this.filter(image, (MonitorWorker) null, false);
        }
        catch (CancelledException e)
        {
            // should never be thrown, because we passed a null MonitorWorker
            throw new InternalError(e.getMessage());
        }
    } // filter() method


    /**
     * {@inheritDoc}
     *
     * @see #filter(ReadableImage)
     * @see #filterInPlace(WritableImage,MonitorWorker,boolean)
     * @see #filterInPlace(Object,PixelDataType,int,int,int,MonitorWorker,boolean)
     */
    @Override
    public WritableImage filter(ReadableImage image,
                                MonitorWorker worker,
                                boolean verbose)
        throws InvalidImageException, CancelledException
    {
        // The static form filters the image returned by ImageUtils.getWritableImage and returns
        // that image.
        return filter(this, image, worker, verbose);
    } // filter() method


    /**
     * {@inheritDoc}
     *
     * @see #filter(ReadableImage)
     * @see #filter(ReadableImage,MonitorWorker,boolean)
     * @see #filterInPlace(WritableImage,MonitorWorker,boolean)
     * @see #filterInPlace(Object,PixelDataType,int,int,int)
     * @see #filterInPlace(Object,PixelDataType,int,int,int,MonitorWorker,boolean)
     */
    @Override
    public void filterInPlace(WritableImage image) throws InvalidImageException
    {
        try
        {
            this.filterInPlace(image, (MonitorWorker) null, false);
        }
        catch (CancelledException e)
        {
            // should never be thrown, because we passed a null MonitorWorker
            throw new InternalError(e.getMessage());
        }
    } // filterInPlace() method


    /**
     * {@inheritDoc}
     *
     * @see #filter(ReadableImage)
     * @see #filter(ReadableImage,MonitorWorker,boolean)
     * @see #filterInPlace(WritableImage)
     * @see #filterInPlace(Object,PixelDataType,int,int,int)
     * @see #filterInPlace(Object,PixelDataType,int,int,int,MonitorWorker,boolean)
     */
    @Override
    public void filterInPlace(WritableImage image,
                              MonitorWorker worker,
                              boolean verbose)
        throws InvalidImageException, CancelledException
    {
        // The static form cuts the image into 2D/3D blocks and calls back into this filter's
        // seven-argument filterInPlace once per block.
        filterInPlace(this, image, worker, verbose);
    } // filterInPlace() method


    /**
     * {@inheritDoc}
     *
     * @see #filter(ReadableImage)
     * @see #filter(ReadableImage,MonitorWorker,boolean)
     * @see #filterInPlace(WritableImage)
     * @see #filterInPlace(WritableImage,MonitorWorker,boolean)
     * @see #filterInPlace(Object,PixelDataType,int,int,int,MonitorWorker,boolean)
     */
    @Override
    public void filterInPlace(Object data,
                              PixelDataType type,
                              int nCols,
                              int nRows,
                              int nSlices)
    {
        filterInPlace(this, data, type, nCols, nRows, nSlices);
    } // filterInPlace() method


    /**
     * {@inheritDoc}
     *
     * @see #filter(ReadableImage)
     * @see #filter(ReadableImage,MonitorWorker,boolean)
     * @see #filterInPlace(WritableImage)
     * @see #filterInPlace(WritableImage,MonitorWorker,boolean)
     * @see #filterInPlace(Object,PixelDataType,int,int,int)
     */
    @Override
    public void filterInPlace(Object data,
                              PixelDataType type,
                              int nCols,
                              int nRows,
                              int nSlices,
                              MonitorWorker worker,
                              boolean verbose)
        throws CancelledException
    {

        if (worker != null)
            worker.setAction("Filtering", 0, nSlices * nRows);

        if (verbose)
            System.out.print("Filtering ");

        // Only interleaved complex data is accepted. COMPLEX must arrive as float[] and
        // DOUBLECOMPLEX as double[], otherwise the cast throws ClassCastException. Every other
        // type throws InternalError.
        switch (type)
        {
            case COMPLEX:
                this.filterInPlaceComplex((float[]) data, nCols, nRows, nSlices, worker, verbose);
                break;
            case DOUBLECOMPLEX:
                this.filterInPlaceDoubleComplex((double[]) data, nCols, nRows, nSlices, worker, verbose);
                break;
            default:
                throw new InternalError("filtering of " + type.toString() + " images with a complex filter is not implemented");
        }
        if (verbose)
            System.out.println(" done.");
    } // filterInPlace() method


    /**
     * Get the number of columns in the filter kernel.
     */
    public abstract int getNKernelCols();


    /**
     * Get the number of rows in the filter kernel.
     */
    public abstract int getNKernelRows();


    /**
     * Get the number of slices in the filter kernel.
     */
    public abstract int getNKernelSlices();


    /**
     * Filters an image.
     *
     * @param data    the image data.
     * @param nCols   the number of columns in the image.
     * @param nRows   the number of rows in the image.
     * @param nSlices the number of slices in the image.
     */
    private final void filterInPlaceComplex(float data[],
                                            int nCols,
                                            int nRows,
                                            int nSlices,
                                            MonitorWorker worker,
                                            boolean verbose)
        throws CancelledException
    {
        // data holds interleaved (real, imaginary) pairs, so it must have at least 2*nPix
        // elements. nPix is int arithmetic and must not overflow.
        int nPix = nCols * nRows * nSlices;
        float C1R[] = new float[nPix]; // first copy of the real part
        float C1I[] = new float[nPix]; // first copy of the imaginary part
        float C2R[] = new float[nPix]; // second copy of the real part
        float C2I[] = new float[nPix]; // second copy of the imaginary part
        // j walks the pairs two at a time. The parts are split into separate arrays because each
        // kernel filter works on a single real-valued plane.
        for (int i = 0, j = 0; i < nPix; i++, j += 2)
        {
            C1R[i] = data[j];   // C1.real
            C1I[i] = data[j + 1]; // C1.imaginary
            C2R[i] = data[j];   // C2.real
            C2I[i] = data[j + 1]; // C2.imaginary
        }
        AbstractKernelFilter f1 = getRealFilter();
        AbstractKernelFilter f2 = getImaginaryFilter();

        // Cancellation is checked before each pass. data is only written in the final loop, so a
        // cancelled run leaves data unchanged.
        if (worker != null) worker.checkCancelled("Filtering real channel ...");
        f1.filterInPlaceFloat(C1R, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) worker.checkCancelled("Filtering imaginary channel ...");
        f1.filterInPlaceFloat(C1I, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) worker.checkCancelled("Filtering real channel ...");
        f2.filterInPlaceFloat(C2R, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) worker.checkCancelled("Filtering imaginary channel ...");
        f2.filterInPlaceFloat(C2I, nCols, nRows, nSlices, worker, verbose);

        for (int i = 0, j = 0; i < nPix; i++, j += 2)
        {
            // The first copy is filtered by the real part of the kernel and the second by the
            // imaginary part, so the result is C1 + i C2; e.g. a kernel of i turns 1+2i into -2+i.
            data[j] = C1R[i] - C2I[i];
            data[j + 1] = C1I[i] + C2R[i];
        }
    } // filterInPlaceComplex() method


    /**
     * Filters an image.
     *
     * @param data    the image data.
     * @param nCols   the number of columns in the image.
     * @param nRows   the number of rows in the image.
     * @param nSlices the number of slices in the image.
     */
    private final void filterInPlaceDoubleComplex(double data[],
                                                  int nCols,
                                                  int nRows,
                                                  int nSlices,
                                                  MonitorWorker worker,
                                                  boolean verbose)
        throws CancelledException
    {
        // This mirrors the float version step for step; a change to one should be made to both.
        int nPix = nCols * nRows * nSlices;
        double C1R[] = new double[nPix]; // first copy of the real part
        double C1I[] = new double[nPix]; // first copy of the imaginary part
        double C2R[] = new double[nPix]; // second copy of the real part
        double C2I[] = new double[nPix]; // second copy of the imaginary part
        for (int i = 0, j = 0; i < nPix; i++, j += 2)
        {
            C1R[i] = data[j];   // C1.real
            C1I[i] = data[j + 1]; // C1.imaginary
            C2R[i] = data[j];   // C2.real
            C2I[i] = data[j + 1]; // C2.imaginary
        }
        AbstractKernelFilter f1 = getRealFilter();
        AbstractKernelFilter f2 = getImaginaryFilter();

        if (worker != null) worker.checkCancelled("Filtering real channel ...");
        f1.filterInPlaceDouble(C1R, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) worker.checkCancelled("Filtering imaginary channel ...");
        f1.filterInPlaceDouble(C1I, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) worker.checkCancelled("Filtering real channel ...");
        f2.filterInPlaceDouble(C2R, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) worker.checkCancelled("Filtering imaginary channel ...");
        f2.filterInPlaceDouble(C2I, nCols, nRows, nSlices, worker, verbose);

        for (int i = 0, j = 0; i < nPix; i++, j += 2)
        {
            data[j] = C1R[i] - C2I[i];
            data[j + 1] = C1I[i] + C2R[i];
        }
    } // filterInPlaceDoubleComplex() method


    /**
     * Filters an image.
     *
     * @param filter  the filter to use.
     * @param image   the image to be filtered.
     * @param worker  the MonitorWorker used to control stopping and report results. May be null.
     * @param verbose if true, describe the progress of the filter on the standard out.
     */
    public static WritableImage filter(SpatialFilter filter,
                                       ReadableImage image,
                                       MonitorWorker worker,
                                       boolean verbose)
        throws InvalidImageException, CancelledException
    {
        // The result image, not necessarily the argument, is what gets filtered and returned.
        WritableImage result = ImageUtils.getWritableImage(image);
        AbstractComplexKernelFilter.filterInPlace(filter, result, worker, verbose);

        return result;
    } // filter() method


    /**
     * Filters an image in place.
     *
     * @param filter the filter to convolve with.
     * @param image  the image to filter.
     */
    public static void filterInPlace(SpatialFilter filter,
                                     WritableImage image)
        throws InvalidImageException
    {
        try
        {
            AbstractComplexKernelFilter.filterInPlace(filter, image, (MonitorWorker) null, false);
        }
        catch (CancelledException e)
        {
            // should never be thrown, because we passed a null MonitorWorker
            throw new InternalError(e.getMessage());
        }
    } // filterInPlace() method


    /**
     * Filters an image in place.
     *
     * @param data    the image data.
     * @param type    the data type of the image.
     * @param nCols   the number of columns in the image.
     * @param nRows   the number of rows in the image.
     * @param nSlices the number of slices in the image.
     */
    public static void filterInPlace(SpatialFilter filter,
                                     Object data,
                                     PixelDataType type,
                                     int nCols,
                                     int nRows,
                                     int nSlices)
    {
        try
        {
            filter.filterInPlace(data, type, nCols, nRows, nSlices, (MonitorWorker) null, false);
        }
        catch (CancelledException e)
        {
            // should never be thrown, because we passed a null MonitorWorker
            throw new InternalError(e.getMessage());
        }
    } // filterInPlace() method


    /**
     * Filters an image in place.
     *
     * @param filter  the filter used for filtering.
     * @param image   the image to be filtered.
     * @param worker  the MonitorWorker used to control stopping and report results. May be null.
     * @param verbose if true, describe the progress of the filter on the standard out.
     * @throws InvalidImageException if the image has a dimension of less than 2.
     * @throws CancelledException    if the filtering was cancelled during processing.
     */
    public static void filterInPlace(SpatialFilter filter,
                                     WritableImage image,
                                     MonitorWorker worker,
                                     boolean verbose)
        throws InvalidImageException, CancelledException
    {
        // The last index of the dims is columns, the one before it rows, then slices. Every
        // earlier dimension counts separate blocks. Example: dims {5,4,64,128,256} give 256
        // columns, 128 rows, 64 slices and 20 blocks.
        int nDim = image.getNDim(); // number of dimensions of the image

        // Below two dimensions, nRows would read imageDims[-1].
        if (nDim < 2)
            throw new InvalidImageException("cannot filter a " + nDim + "-dimensional image");

        PixelDataType type = image.getPixelDataType(); // data type for the filtered image

        int[] imageDims = image.getDims(); // the image dimensions
        int nCols = imageDims[nDim - 1]; // number of columns in image
        int nRows = imageDims[nDim - 2]; // number of rows in image

        int nSlices = 1;
        if (nDim > 2)
            nSlices = imageDims[nDim - 3]; // number of slices in image

        /* determine the number of blocks of 2D/3D data to process */
        int nBlocks = 1;
        // This starts at nDim - 4, so 2D and 3D images have a single block.
        for (int i = nDim - 4; i >= 0; i--)
            nBlocks *= imageDims[i];

        Object pixels = null; // for storing the pixels
        int[] start = new int[nDim]; // start pixels
        int[] end = new int[nDim]; // end pixels

        for (int i = 0; i < nDim; i++)
        {
            start[i] = 0;
            end[i] = 0;
        }
        // end is inclusive, so it stops at size minus one.
        end[nDim - 1] = nCols - 1;
        end[nDim - 2] = nRows - 1;
        if (nDim > 2)
            end[nDim - 3] = nSlices - 1;

        for (int i = 0; i < nBlocks; i++)
        {
            // In every dimension above slices, start equals end, so each call reads exactly one
            // 2D/3D block.
            pixels = image.getPix(start, end); // get the data
            // The filter may be any SpatialFilter, and it is given the whole block at once.
            filter.filterInPlace(pixels, type, nCols, nRows, nSlices, worker, verbose); // filter it

            image.putPix(pixels, start, end); // store the data

            /* increment the indices into the data array */
            if (nDim > 3)
            {
                // The outer dimension nearest the slices varies fastest.
                start[nDim - 4]++;
                end[nDim - 4]++;
            }

            // Carry like an odometer: when an index reaches its size, reset it and step the next
            // slower dimension. Dimension 0 needs no carry because the block count stops the loop
            // first. Example: with outer dims {2,3}, (0,2) becomes (0,3), then carries to (1,0).
            for (int j = nDim - 4; j > 0; j--) // NB don't do the last two
            {
                if (start[j] >= imageDims[j])
                {
                    end[j] = 0;
                    start[j] = 0;
                    start[j - 1]++;
                    end[j - 1]++;
                }
            } // for each dimension
        } // for each block
    } // filterInPlace() method

} // AbstractComplexKernelFilter class
