package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * An abstract implementation of a spatial filter which is applied using a kernel operation.
 * <p>
 * An implementation must implement the filterInPlaceFloat(float[] pixels, int nCols, int nRows, int nSlices, MonitorWorker worker, boolean verbose)
 * method and getNKernelCols(), getNKernelRows() and getNKernelSlices() methods.
 * These methods must be implemented for a float[] image array of any size and perform the kernel operation.
 */
abstract public class AbstractKernelFilter extends Object
        implements com.velsavia.filter.SpatialFilter {

    /**
     * The boundary condition type for when the kernel pokes out at the edge of the image.
     */
    protected final BoundaryCondition bc;

    /**
     * Instantiates with the boundary condition set to BoundaryCondition.FIXED.
     */
    AbstractKernelFilter() {
        super();
        // FIXED is used when no boundary condition is given.
        this.bc = BoundaryCondition.FIXED;
    }

    /**
     * Instantiates with the boundary condition set to the given value.
     *
     * @param bc The boundary condition type for the kernel (useful if the kernel pokes out at the edge of the image).
     */
    AbstractKernelFilter(final BoundaryCondition bc) {
        super();
        // bc is stored as given, with no null check made here.
        this.bc = bc;
    }

    /**
     * Filters the given image, without any monitoring.
     * <p>
     * If the image is not a WritableImage, the filtered image will be returned as a WritableImage.
     * <p>
     * Note that if the image is a binary image in a BitSet, the filter will be applied and then converted back to binary 0/1.
     *
     * @param image the image to be filtered.
     * @return the filtered image.
     * @throws InvalidImageException if the image has fewer than 2 dimensions, or cannot be filtered.
     */
    @Override
    public WritableImage filter(final com.velsavia.image.ReadableImage image)
            throws InvalidImageException {
        try {
            // A null worker gives no path for cancellation. Turning the checked exception into an
            // unchecked InternalError lets this signature leave out CancelledException.
            return this.filter(image, null, false);
        } catch (CancelledException e) {
            // though this should be prevented by worker=null
            throw new InternalError(e.getMessage());
        }
    }


    /**
     * Filters the given image.
     * <p>
     * If the image is not a WritableImage, the filtered image will be returned as a WritableImage.
     * <p>
     * Note that if the image is a binary image in a BitSet, the filter will be applied and then converted back to binary 0/1.
     *
     * @param image   the image to be filtered.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @return the filtered image.
     * @throws InvalidImageException if the image has fewer than 2 dimensions, or cannot be filtered.
     * @throws CancelledException    if the filtering was cancelled before it could be completed.
     */
    @Override
    public WritableImage filter(final com.velsavia.image.ReadableImage image,
                                final MonitorWorker worker,
                                final boolean verbose)
            throws InvalidImageException, CancelledException {
        // The instance method hands off to the static version, which calls back into this filter's
        // own filterInPlace for each volume.
        return AbstractKernelFilter.filter(this, image, worker, verbose);
    }

    /**
     * Convenience form with no progress reporting and no cancellation.
     */
    @Override
    public void filterInPlace(final WritableImage image)
            throws InvalidImageException {
        try {
            this.filterInPlace(image, null, false);
        } catch (CancelledException e) {
            // though we should prevent this by passing null for the worker
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Delegates to the static version, which splits the image into volumes and checks that it has
     * at least two dimensions.
     */
    @Override
    public void filterInPlace(final WritableImage image, MonitorWorker worker, final boolean verbose)
            throws InvalidImageException, CancelledException {
        AbstractKernelFilter.filterInPlace(this, image, worker, verbose);
    }

    /**
     * Delegates to the static form, which calls the seven-argument filterInPlace with a null
     * worker. An override of that method is therefore used here too.
     */
    @Override
    public void filterInPlace(final Object pixels,
                              final PixelDataType pixelDataType,
                              final int nCols,
                              final int nRows,
                              final int nSlices) {

        AbstractKernelFilter.filterInPlace(this, pixels, pixelDataType, nCols, nRows, nSlices);

    }

    /**
     * Dispatch by pixel data type. Every branch ends in filterInPlaceFloat, either directly or
     * after splitting into channels or converting types.
     */
    @Override
    public void filterInPlace(final Object pixels,
                              final PixelDataType pixelDataType,
                              final int nCols,
                              final int nRows,
                              final int nSlices,
                              MonitorWorker worker,
                              final boolean verbose)
            throws CancelledException {

        if (worker != null) {
            // The progress range, nSlices * nRows steps, is set once per call, which covers a
            // single volume. For example, 10 slices of 256 rows gives 2560. Colour and complex
            // types run several channel passes under this same range.
            worker.setAction("Filtering", 0, nSlices * nRows);
        }
        if (verbose) {
            System.out.print("Filtering ");
        }
        // Each case casts pixels to the array type of that PixelDataType, so a mismatched array
        // fails with a ClassCastException. BitSet is the only non-array holder.
        switch (pixelDataType) {
            case BINARY:
                this.filterInPlaceBinary((BitSet) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case BYTE:
                this.filterInPlaceByte((byte[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case UBYTE:
                this.filterInPlaceUByte((byte[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case RGB_INTERLACED:
                this.filterInPlaceInterlaced((byte[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case RGB_BY_PLANE:
                this.filterInPlaceRGBByPlane((byte[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case COLOURPACKED:
                this.filterInPlaceColourPacked((byte[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case SHORT:
                this.filterInPlaceShort((short[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case USHORT:
                this.filterInPlaceUShort((short[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case INT:
                this.filterInPlaceInt((int[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case UINT:
                this.filterInPlaceUInt((int[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case LONG:
                this.filterInPlaceLong((long[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case FLOAT:
                this.filterInPlaceFloat((float[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case DOUBLE:
                this.filterInPlaceDouble((double[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case COMPLEX:
                this.filterInPlaceComplex((float[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            case DOUBLECOMPLEX:
                this.filterInPlaceDoubleComplex((double[]) pixels, nCols, nRows, nSlices, worker, verbose);
                break;
            default:
                // Any pixel data type without a case here is reported as an InternalError, not as
                // an InvalidImageException.
                throw new InternalError("3-D filtering of "
                        + pixelDataType.toString()
                        + " images is not implemented");
        } // end switch

        if (verbose) {
            System.out.println(" done.");
        }

    }

    /**
     * Every other pixel type is routed through this method, so implementations must handle any
     * size, including nSlices of 1. They must leave the result in the same array they were given,
     * because each wrapper reads the filtered values back out of the array it passed in.
     */
    abstract public void filterInPlaceFloat(float[] pixels,
                                            int nCols,
                                            int nRows,
                                            int nSlices,
                                            MonitorWorker worker,
                                            boolean verbose)
            throws CancelledException;

    /**
     * Get the filter kernel ncols.
     *
     * @return The number of columns in filter kernel.
     */
    abstract public int getNKernelCols();

    /**
     * Get the filter kernel nrows.
     *
     * @return The number of rows in filter kernel.
     */
    abstract public int getNKernelRows();

    /**
     * Get the filter kernel nslices.
     *
     * @return The number of slices in filter kernel.
     */
    abstract public int getNKernelSlices();

    /**
     * Filters the given binary image in a BitSet in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    public void filterInPlaceBinary(final BitSet pixels,
                                    final int nCols,
                                    final int nRows,
                                    final int nSlices,
                                    MonitorWorker worker,
                                    final boolean verbose)
            throws CancelledException {
        // Pattern used by the scalar types: widen to float, filter, narrow back with coerce, then
        // copy into the caller's array. The copy is needed because the coerced result is a
        // different object, and the caller keeps only its reference to pixels.
        final float[] floats = (float[]) PixelDataType.BINARY.coerce(pixels, PixelDataType.FLOAT, true);
        this.filterInPlaceFloat(floats, nCols, nRows, nSlices, worker, verbose);
        // For binary images the filtered floats are turned back into 0/1 bits by this coerce.
        final BitSet result = (BitSet) PixelDataType.FLOAT.coerce(floats, PixelDataType.BINARY, true);
        PixelDataType.BINARY.copyPixels(result, pixels);
    }

    /**
     * Filters the given 2-D image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    public void filterInPlaceByte(final byte[] pixels,
                                  final int nCols,
                                  final int nRows,
                                  final int nSlices,
                                  MonitorWorker worker,
                                  final boolean verbose)
            throws CancelledException {
        final float[] floats = (float[]) PixelDataType.BYTE.coerce(pixels, PixelDataType.FLOAT, true);
        this.filterInPlaceFloat(floats, nCols, nRows, nSlices, worker, verbose);
        // The filtered floats are narrowed back to the byte range by coerce before being copied
        // over the originals.
        final byte[] result = (byte[]) PixelDataType.FLOAT.coerce(floats, PixelDataType.BYTE, true);
        PixelDataType.BYTE.copyPixels(result, pixels);
    }

    /**
     * Filters the given 2-D image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    public void filterInPlaceUByte(final byte[] pixels,
                                   final int nCols,
                                   final int nRows,
                                   final int nSlices,
                                   MonitorWorker worker,
                                   final boolean verbose)
            throws CancelledException {
        // UBYTE treats each byte as 0..255, not -128..127. The colour paths rely on this when they
        // filter each channel through this method.
        final float[] floats = (float[]) PixelDataType.UBYTE.coerce(pixels, PixelDataType.FLOAT, true);
        this.filterInPlaceFloat(floats, nCols, nRows, nSlices, worker, verbose);
        final byte[] result = (byte[]) PixelDataType.FLOAT.coerce(floats, PixelDataType.UBYTE, true);
        PixelDataType.UBYTE.copyPixels(result, pixels);
    }

    /**
     * Filters the given 2-D RGB_BY_PLANE image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    private final void filterInPlaceRGBByPlane(final byte[] pixels,
                                               final int nCols,
                                               final int nRows,
                                               final int nSlices,
                                               MonitorWorker worker,
                                               final boolean verbose)
            throws CancelledException {
        // In RGB_BY_PLANE the channels are stored as three consecutive planes, so the array holds
        // at least 3 * nPixels bytes. With nPixels 4, red is at 0..3, green at 4..7 and blue at
        // 8..11.
        final int nPixels = nCols * nRows * nSlices; // number of pixels in each colour channel
        int pixelIndex;

        byte[] red = new byte[nPixels];
        byte[] green = new byte[nPixels];
        byte[] blue = new byte[nPixels];
        for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++) {
            red[pixelIndex] = pixels[pixelIndex];
            green[pixelIndex] = pixels[pixelIndex + nPixels];
            blue[pixelIndex] = pixels[pixelIndex + 2 * nPixels];
        }

        // Cancellation is checked before each channel, so filtering can stop between channels. In
        // that case pixels is left untouched, because the results are only copied back after all
        // three channels are done.
        if (worker != null) {
            worker.checkCancelled("Filtering red channel ...");
        }
        this.filterInPlaceUByte(red, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) {
            worker.checkCancelled("Filtering green channel ...");
        }
        this.filterInPlaceUByte(green, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) {
            worker.checkCancelled("Filtering blue channel ...");
        }
        this.filterInPlaceUByte(blue, nCols, nRows, nSlices, worker, verbose);

        // The filtered channels go back into their own planes, with the same offsets used when
        // they were split out.
        for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++) {
            pixels[pixelIndex] = red[pixelIndex];
            pixels[pixelIndex + nPixels] = green[pixelIndex];
            pixels[pixelIndex + 2 * nPixels] = blue[pixelIndex];
        }
    }

    /**
     * Filters the given 2-D RGB interlaced image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    private final void filterInPlaceInterlaced(final byte[] pixels,
                                               final int nCols,
                                               final int nRows,
                                               final int nSlices,
                                               MonitorWorker worker,
                                               final boolean verbose)
            throws CancelledException {
        // Interlaced pixels are stored R, G, B per pixel, so pixel i starts at byte 3 * i and the
        // array holds 3 * nPixels bytes.
        final int nPixels = nCols * nRows * nSlices; // number of pixels in each colour channel
        int pixelIndex, index = 0;

        byte[] red = new byte[nPixels];
        byte[] green = new byte[nPixels];
        byte[] blue = new byte[nPixels];
        // Each channel is pulled into its own contiguous array so the kernel sees neighbouring
        // pixels of one colour rather than adjacent bytes of different colours.
        for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++) {
            red[pixelIndex] = pixels[index++];
            green[pixelIndex] = pixels[index++];
            blue[pixelIndex] = pixels[index++];
        }

        if (worker != null) {
            worker.checkCancelled("Filtering red channel ...");
        }
        this.filterInPlaceUByte(red, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) {
            worker.checkCancelled("Filtering green channel ...");
        }
        this.filterInPlaceUByte(green, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) {
            worker.checkCancelled("Filtering blue channel ...");
        }
        this.filterInPlaceUByte(blue, nCols, nRows, nSlices, worker, verbose);

        index = 0;
        for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++) {
            pixels[index++] = red[pixelIndex];
            pixels[index++] = green[pixelIndex];
            pixels[index++] = blue[pixelIndex];
        }
    }

    /**
     * Filters the given colour packed 2-D image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    private final void filterInPlaceColourPacked(final byte[] pixels,
                                                 final int nCols,
                                                 final int nRows,
                                                 final int nSlices,
                                                 MonitorWorker worker,
                                                 final boolean verbose)
            throws CancelledException {
        // Colour-packed pixels take four bytes each, so pixel i starts at byte 4 * i and the array
        // holds 4 * nPixels bytes. Only the first three bytes are filtered.
        final int nPixels = nCols * nRows * nSlices; // number of pixels in each colour channel
        int pixelIndex, index = 0;

        byte[] red = new byte[nPixels];
        byte[] green = new byte[nPixels];
        byte[] blue = new byte[nPixels];
        for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++) {
            red[pixelIndex] = pixels[index++];
            green[pixelIndex] = pixels[index++];
            blue[pixelIndex] = pixels[index++];
            index++; // skip the fourth byte of each pixel
        }

        if (worker != null) {
            worker.checkCancelled("Filtering red channel ...");
        }
        this.filterInPlaceUByte(red, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) {
            worker.checkCancelled("Filtering green channel ...");
        }
        this.filterInPlaceUByte(green, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) {
            worker.checkCancelled("Filtering blue channel ...");
        }
        this.filterInPlaceUByte(blue, nCols, nRows, nSlices, worker, verbose);

        index = 0;
        for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++) {
            pixels[index++] = red[pixelIndex];
            pixels[index++] = green[pixelIndex];
            pixels[index++] = blue[pixelIndex];
            index++; // the fourth byte of each pixel is left unchanged
        }
    }

    /**
     * Filters the given 2-D image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    public void filterInPlaceShort(final short[] pixels,
                                   final int nCols,
                                   final int nRows,
                                   final int nSlices,
                                   MonitorWorker worker,
                                   final boolean verbose)
            throws CancelledException {
        final float[] floats = (float[]) PixelDataType.SHORT.coerce(pixels, PixelDataType.FLOAT, true);
        this.filterInPlaceFloat(floats, nCols, nRows, nSlices, worker, verbose);
        final short[] result = (short[]) PixelDataType.FLOAT.coerce(floats, PixelDataType.SHORT, true);
        PixelDataType.SHORT.copyPixels(result, pixels);
    }

    /**
     * Filters the given 2-D image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    public void filterInPlaceUShort(final short[] pixels,
                                    final int nCols,
                                    final int nRows,
                                    final int nSlices,
                                    MonitorWorker worker,
                                    final boolean verbose)
            throws CancelledException {
        // USHORT is read as 0..65535 before filtering and narrowed back into that range
        // afterwards.
        final float[] floats = (float[]) PixelDataType.USHORT.coerce(pixels, PixelDataType.FLOAT, true);
        this.filterInPlaceFloat(floats, nCols, nRows, nSlices, worker, verbose);
        final short[] result = (short[]) PixelDataType.FLOAT.coerce(floats, PixelDataType.USHORT, true);
        PixelDataType.USHORT.copyPixels(result, pixels);
    }

    /**
     * Filters the given 2-D image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    public void filterInPlaceInt(final int[] pixels,
                                 final int nCols,
                                 final int nRows,
                                 final int nSlices,
                                 MonitorWorker worker,
                                 final boolean verbose)
            throws CancelledException {
        final float[] floats = (float[]) PixelDataType.INT.coerce(pixels, PixelDataType.FLOAT, true);
        this.filterInPlaceFloat(floats, nCols, nRows, nSlices, worker, verbose);
        final int[] result = (int[]) PixelDataType.FLOAT.coerce(floats, PixelDataType.INT, true);
        PixelDataType.INT.copyPixels(result, pixels);
    }

    /**
     * Filters the given 2-D image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    public void filterInPlaceUInt(final int[] pixels,
                                  final int nCols,
                                  final int nRows,
                                  final int nSlices,
                                  MonitorWorker worker,
                                  final boolean verbose)
            throws CancelledException {
        // UINT goes through float like the other types, so values are only as exact as a float can
        // hold them.
        final float[] floats = (float[]) PixelDataType.UINT.coerce(pixels, PixelDataType.FLOAT, true);
        this.filterInPlaceFloat(floats, nCols, nRows, nSlices, worker, verbose);
        final int[] result = (int[]) PixelDataType.FLOAT.coerce(floats, PixelDataType.UINT, true);
        PixelDataType.UINT.copyPixels(result, pixels);
    }

    /**
     * Filters the given 2-D image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    public void filterInPlaceLong(final long[] pixels,
                                  final int nCols,
                                  final int nRows,
                                  final int nSlices,
                                  MonitorWorker worker,
                                  final boolean verbose)
            throws CancelledException {
        // Long values are filtered at float precision, with the same narrowing back to long.
        final float[] floats = (float[]) PixelDataType.LONG.coerce(pixels, PixelDataType.FLOAT, true);
        this.filterInPlaceFloat(floats, nCols, nRows, nSlices, worker, verbose);
        final long[] result = (long[]) PixelDataType.FLOAT.coerce(floats, PixelDataType.LONG, true);
        PixelDataType.LONG.copyPixels(result, pixels);
    }

    /**
     * Filters the given 2-D image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    private final void filterInPlaceComplex(final float[] pixels,
                                            final int nCols,
                                            final int nRows,
                                            final int nSlices,
                                            MonitorWorker worker,
                                            final boolean verbose)
            throws CancelledException {
        // Complex pixels are stored as real, imaginary pairs. Pixel i has its real part at 2 * i
        // and its imaginary part at 2 * i + 1, so the array holds 2 * nPixels floats.
        final int nPixels = nCols * nRows * nSlices; // number of pixels in each of the real and imaginary parts
        int pixelIndex, index = 0;

        float[] real = new float[nPixels];
        float[] imag = new float[nPixels];
        for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++) {
            real[pixelIndex] = pixels[index++];
            imag[pixelIndex] = pixels[index++];
        }

        if (worker != null) {
            worker.checkCancelled("Filtering real channel ...");
        }
        // The real and imaginary parts are filtered separately, as two independent float images.
        this.filterInPlaceFloat(real, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) {
            worker.checkCancelled("Filtering imaginary channel ...");
        }
        this.filterInPlaceFloat(imag, nCols, nRows, nSlices, worker, verbose);

        index = 0;
        for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++) {
            pixels[index++] = real[pixelIndex];
            pixels[index++] = imag[pixelIndex];
        }
    }

    /**
     * Filters the given 2-D image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    public void filterInPlaceDouble(final double[] pixels,
                                    final int nCols,
                                    final int nRows,
                                    final int nSlices,
                                    MonitorWorker worker,
                                    final boolean verbose)
            throws CancelledException {
        // Doubles are narrowed to float for filtering, so the result carries float precision even
        // though it is stored back as double.
        final float[] floats = (float[]) PixelDataType.DOUBLE.coerce(pixels, PixelDataType.FLOAT, true);
        this.filterInPlaceFloat(floats, nCols, nRows, nSlices, worker, verbose);
        final double[] result = (double[]) PixelDataType.FLOAT.coerce(floats, PixelDataType.DOUBLE, true);
        PixelDataType.DOUBLE.copyPixels(result, pixels);
    }

    /**
     * Filters the given 2-D image in-place.
     *
     * @param pixels  the image to be filtered.
     * @param nCols   number of columns in the image array.
     * @param nRows   number of rows in the image array.
     * @param nSlices number of slices in the image array.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws CancelledException if the operation is cancelled before completion.
     */
    private final void filterInPlaceDoubleComplex(final double[] pixels,
                                                  final int nCols,
                                                  final int nRows,
                                                  final int nSlices,
                                                  MonitorWorker worker,
                                                  final boolean verbose)
            throws CancelledException {
        // Same real, imaginary pair layout as COMPLEX, but in doubles.
        final int nPixels = nCols * nRows * nSlices; // number of pixels in each of the real and imaginary parts
        int pixelIndex, index = 0;

        double[] real = new double[nPixels];
        double[] imag = new double[nPixels];
        for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++) {
            real[pixelIndex] = pixels[index++];
            imag[pixelIndex] = pixels[index++];
        }

        if (worker != null) {
            worker.checkCancelled("Filtering real channel ...");
        }
        // Each part goes through filterInPlaceDouble, and therefore through float precision.
        this.filterInPlaceDouble(real, nCols, nRows, nSlices, worker, verbose);

        if (worker != null) {
            worker.checkCancelled("Filtering imaginary channel ...");
        }
        this.filterInPlaceDouble(imag, nCols, nRows, nSlices, worker, verbose);

        index = 0;
        for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++) {
            pixels[index++] = real[pixelIndex];
            pixels[index++] = imag[pixelIndex];
        }
    }

    /**
     * Filters the given image.
     * <p>
     * If the image is not a WritableImage, the filtered image will be returned as a WritableImage.
     * <p>
     * Note that if the image is a binary image in a BitSet, the filter will be applied and then converted back to binary 0/1.
     *
     * @param filter  the filter to be performed.
     * @param image   the image to be filtered.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @return the filtered image.
     * @throws InvalidImageException if the image has fewer than 2 dimensions, or cannot be filtered.
     * @throws CancelledException    if the operation is cancelled before completion.
     */
    public static WritableImage filter(final SpatialFilter filter,
                                       final com.velsavia.image.ReadableImage image,
                                       final MonitorWorker worker,
                                       final boolean verbose)
            throws InvalidImageException, CancelledException {

        // The filter runs in place on whatever getWritableImage returns, and that same object is
        // the result.
        final WritableImage writableImage = ImageUtils.getWritableImage(image);
        AbstractKernelFilter.filterInPlace(filter, writableImage, worker, verbose);

        return writableImage;
    }

    /**
     * Filters the given image in place.
     *
     * @param filter the filter to be applied.
     * @param image  the image to be filtered.
     * @throws InvalidImageException if the image has fewer than 2 dimensions, or cannot be filtered.
     */
    public static void filterInPlace(final SpatialFilter filter, final WritableImage image)
            throws InvalidImageException {
        try {
            // The null worker and false verbose are passed through to every volume.
            AbstractKernelFilter.filterInPlace(filter, image, null, false);
        } catch (CancelledException e) {
            // though we should prevent this by passing null for the worker
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Filters the given 2D or 3D image array in place.  It is assumed that the dimensions are either [R][C] or [S][R][C].
     *
     * @param filter        the filter to be applied.
     * @param pixels        the 2D or 3D image pixels.
     * @param pixelDataType the PixelDataType of the pixels.
     * @param nCols         the number of columns in the image.
     * @param nRows         the number of rows in the image.
     * @param nSlices       the number of slices in the image (1 for a 2D image).
     */
    public static void filterInPlace(final SpatialFilter filter,
                                     final Object pixels,
                                     final PixelDataType pixelDataType,
                                     final int nCols,
                                     final int nRows,
                                     final int nSlices) {

        try {
            // Calls the virtual seven-argument method, so a subclass override of it is the one
            // that runs.
            filter.filterInPlace(pixels, pixelDataType, nCols, nRows, nSlices, null, false);
        } catch (CancelledException e) {
            // though we should prevent this by passing null for the worker
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Filters the given image in place, one 2D or 3D volume at a time.
     *
     * @param filter  the filter to be applied.
     * @param image   the image to be filtered.
     * @param worker  a MonitorWorker on which cancel should be called to terminate the filtering before completion.
     * @param verbose true for verbose output.
     * @throws InvalidImageException if the image has fewer than 2 dimensions, or cannot be filtered.
     * @throws CancelledException    if the operation is cancelled before completion.
     */
    public static void filterInPlace(final SpatialFilter filter,
                                     final WritableImage image,
                                     MonitorWorker worker,
                                     final boolean verbose)
            throws InvalidImageException, CancelledException {
        // Fewer than two dimensions leaves no row and column plane to apply a kernel to, so such
        // images are rejected before any pixels are read.
        final int nDim = image.getNDim();
        if (nDim < 2) {
            throw new InvalidImageException("cannot filter a " + nDim + "-dimensional image");
        }

        final PixelDataType pixelDataType = image.getPixelDataType();

        // The last dimension varies fastest: columns are last, rows second to last and slices
        // third to last, and every dimension before those is multiplied into nVolumes. For
        // example, dims {3, 10, 256, 256} give nCols 256, nRows 256, nSlices 10 and nVolumes 3. A
        // 2-D image gets nSlices 1 and nVolumes 1, because the loop starts at a negative index and
        // never runs.
        int[] dims = image.getDims();
        int nCols = dims[nDim - 1];
        int nRows = dims[nDim - 2];
        int nSlices = 1;
        if (nDim > 2) {
            nSlices = dims[nDim - 3];
        }
        int nVolumes = 1;
        for (int dim = nDim - 4; dim >= 0; dim--) {
            nVolumes *= dims[dim];
        }

        Object pixels = null;
        final int[] lower = new int[nDim], upper = new int[nDim];
        int dim;

        for (dim = 0; dim < nDim; dim++) {
            lower[dim] = 0;
            upper[dim] = 0;
        }

        // The upper bounds are inclusive, as nCols - 1 shows, so lower..upper selects one whole
        // block of nCols * nRows * nSlices pixels. Dimensions in front of the slices keep lower
        // equal to upper, which picks out a single volume.
        upper[nDim - 1] = nCols - 1;
        upper[nDim - 2] = nRows - 1;
        if (nDim > 2) {
            upper[nDim - 3] = nSlices - 1;
        }

        // Each volume is read, filtered and written back on its own, so the kernel never reaches
        // across volume boundaries. Each call to filter.filterInPlace also resets the worker's
        // progress range for that volume.
        for (int volume = 0; volume < nVolumes; volume++) {
            pixels = image.getPix(lower, upper);
            filter.filterInPlace(pixels, pixelDataType, nCols, nRows, nSlices, worker, verbose);
            // The filtered block is written back explicitly, so the image gets the new values
            // whether or not getPix handed out a copy.
            image.putPix(pixels, lower, upper);

            // Only images with more than three dimensions have a volume index to step. For 2-D and
            // 3-D images nVolumes is 1, and the single pass needs no advance.
            if (nDim > 3) {
                lower[nDim - 4]++;
                upper[nDim - 4]++;
            }
            // Odometer carry, from the innermost volume dimension outwards. When an index reaches
            // its size, it resets to 0 and the next outer index goes up by one. Going from inner
            // to outer lets a carry that overflows the next dimension be handled further along the
            // same loop. For dims {2, 3, 4, 5, 6}, lower[1] steps 0, 1, 2 and then carries into
            // lower[0], giving 6 volumes. After the last volume the outermost index ends one past
            // its size, but the volume count stops the loop before it is used.
            for (dim = nDim - 4; dim > 0; dim--) {
                if (lower[dim] >= dims[dim]) {
                    upper[dim] = 0;
                    lower[dim] = 0;
                    lower[dim - 1]++;
                    upper[dim - 1]++;
                }
            }
        }
    }

} // end abstract class AbstractKernelFilter
