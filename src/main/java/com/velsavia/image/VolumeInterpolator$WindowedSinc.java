package com.velsavia.image;

import com.velsavia.util.BitSet;

import java.util.concurrent.CancellationException;

/**
 * Implements windowed-sinc interpolation, using a 7x7x7 kernel, with a Blackman-Harris window.
 */
class VolumeInterpolator$WindowedSinc extends VolumeInterpolator {

    public VolumeInterpolator$WindowedSinc(Object pix,
                                    PixelDataType dataType,
                                    int nCols,
                                    int nRows,
                                    int nSlices,
                                    float pixelXSize,
                                    float pixelYSize,
                                    float pixelZSize,
                                    BoundaryCondition bc,
                                    Float fixedValue)

            throws InstantiationException {
        super(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, bc, fixedValue);
    }

    /**
     * Implements the volume interpolation.
     *
     * @param sampleSpacePoints points in sample space to interpolate
     * @param out               array for output values
     * @param from              the start array index in <code>sampleSpacePoints</code> to process
     * @param to                index after the last array element in <code>sampleSpacePoints</code> to process
     */
    @Override
    void interpolate(float[] sampleSpacePoints,
                     float[] out,
                     int from,
                     int to) {
        // kernel[z][y] holds the row sums after filtering along x, and vKernel[z] holds the
        // per-slice sums after filtering along y. Both are allocated once per call and zeroed
        // again for every point.
        final float[][] kernel = new float[7][7];
        final float[] vKernel = new float[7];

        // Each point occupies three consecutive floats (x, y, z), so point i starts at float 3 *
        // i.
        int gridIndex = from * 3;

        final int ss = nCols * nRows;
        // Sample-space coordinates are measured from the volume centre. For example, nCols = 256
        // gives cx = 127.5, so x = 0 maps to column 127.5.
        final float cx = (nCols - 1) / 2f;
        final float cy = (nRows - 1) / 2f;
        final float cz = (nSlices - 1) / 2f;

        // Any pixel type outside this list is rejected before any point is processed.
        if (dataType == PixelDataType.BINARY ||
                dataType == PixelDataType.BYTE || dataType == PixelDataType.UBYTE ||
                dataType == PixelDataType.SHORT || dataType == PixelDataType.USHORT ||
                dataType == PixelDataType.INT || dataType == PixelDataType.UINT ||
                dataType == PixelDataType.LONG ||
                dataType == PixelDataType.FLOAT ||
                dataType == PixelDataType.DOUBLE) {
        } else {
            throw new InternalError("volume interpolation of " + dataType + " images is not implemented");
        }

        // separate out the volume data by numeric type
        BitSet pixBinary = null;
        byte[] pixByte = null;
        short[] pixShort = null;
        int[] pixInt = null;
        long[] pixLong = null;
        float[] pixFloat = null;
        double[] pixDouble = null;

        if (dataType == PixelDataType.BINARY) pixBinary = (BitSet) pix;
        else if (dataType == PixelDataType.BYTE || dataType == PixelDataType.UBYTE)
            pixByte = (byte[]) pix;
        else if (dataType == PixelDataType.SHORT || dataType == PixelDataType.USHORT)
            pixShort = (short[]) pix;
        else if (dataType == PixelDataType.INT || dataType == PixelDataType.UINT)
            pixInt = (int[]) pix;
        else if (dataType == PixelDataType.LONG)
            pixLong = (long[]) pix;
        else if (dataType == PixelDataType.FLOAT)
            pixFloat = (float[]) pix;
        else if (dataType == PixelDataType.DOUBLE)
            pixDouble = (double[]) pix;

        // Only indices from..to-1 of out are written, so disjoint ranges never touch the same
        // output.
        for (int i = from; i < to; i++) {

            // Cancellation is checked once per point, so a stop request takes effect within one
            // 7x7x7 evaluation.
            if (this.stopMe)
                throw new CancellationException("operation cancelled");

            // initialise the kernel matrix
            for (int y = 0; y <= 6; y++) {
                for (int x = 0; x <= 6; x++) {
                    kernel[y][x] = 0f;
                }
                vKernel[y] = 0f;
            }
            out[i] = fixedValue;  // starting value

            // calculate real-valued grid points
            final float gx = sampleSpacePoints[gridIndex++] / this.pixelXSize + cx;
            final float gy = sampleSpacePoints[gridIndex++] / this.pixelYSize + cy;
            final float gz = sampleSpacePoints[gridIndex++] / this.pixelZSize + cz;

            // calculate the integer-valued grid points
            final int x0 = qFloor(gx + 0.5f) - 3;
            final int y0 = qFloor(gy + 0.5f) - 3;
            final int z0 = qFloor(gz + 0.5f) - 3;
            final int x1 = x0 + 6;
            final int y1 = y0 + 6;
            final int z1 = z0 + 6;

            int o, os, oy;
            float val;
            float dx, dy, dz;
            int k;

            for (int z = z0, zk = 0; z <= z1; z++, zk++) {
                // calculate offset due to current Z slice
                k = this.bc.getIndex(z, this.nSlices);
                os = k * ss;

                if (k < 0 || k >= this.nSlices) {
                    // z is outside the volume
                    for (int xk = 0; xk <= 6; xk++) {
                        // The whole slice is given fixedValue in all seven row entries, so the y
                        // pass sees a constant for that slice.
                        kernel[zk][xk] = fixedValue;
                    }
                } else {
                    for (int y = y0, yk = 0; y <= y1; y++, yk++) {

                        // calculate offset due to current row
                        k = this.bc.getIndex(y, this.nRows);
                        oy = os + k * this.nCols;

                        if (k < 0 || k >= this.nRows) {
                            // y is outside the volume
                            kernel[zk][yk] = fixedValue;
                        } else {

                            for (int x = x0, xk = 0; x <= x1; x++, xk++) {
                                k = this.bc.getIndex(x, this.nCols);
                                o = oy + k; // offset in array

                                // This is the signed distance from the sample to the tap, in
                                // pixels. Both the window and the sinc are evaluated at it.
                                dx = gx - x;

                                if (k < 0 || k >= this.nCols)
                                    val = fixedValue;
                                else
                                    switch (dataType) {
                                        case BINARY:
                                            // Binary pixels contribute 1 when set and 0 otherwise.
                                            val = (pixBinary.get(o)) ? 1.0f : 0.0f;
                                            break;
                                        case UBYTE:
                                            // The mask makes the byte unsigned, so 0xff reads as
                                            // 255 and not -1.
                                            val = (float) (pixByte[o] & 0xff);
                                            break;
                                        case BYTE:
                                            val = pixByte[o];
                                            break;
                                        case SHORT:
                                            val = pixShort[o];
                                            break;
                                        case USHORT:
                                            // The mask makes the short unsigned, so 0xffff reads
                                            // as 65535.
                                            val = pixShort[o] & 0xffff;
                                            break;
                                        case INT:
                                            val = pixInt[o];
                                            break;
                                        case UINT:
                                            // Widening to long before masking keeps values above
                                            // Integer.MAX_VALUE positive.
                                            val = pixInt[o] & 0xffffffffL;
                                            break;
                                        case LONG:
                                            val = (float) pixLong[o];
                                            break;
                                        case FLOAT:
                                            val = pixFloat[o];
                                            break;
                                        case DOUBLE:
                                            val = (float) pixDouble[o];
                                            break;
                                        default:
                                            throw new InternalError("interpolation of " + dataType + " pixels is not implemented");
                                    }

                                // do the horizontal convolution
                                kernel[zk][yk] += val * blackmanHarrisWeight(dx) * qSinc(dx);

                            } // next X
                        } // end else

                    } // next Y
                } // end else

            } // next Z

            // do the vertical convolution
            for (int zk = 0, z = z0; z <= z1; zk++, z++) {
                for (int yk = 0, y = y0; y <= y1; yk++, y++) {

                    dy = gy - y;

                    vKernel[zk] += kernel[zk][yk] * blackmanHarrisWeight(dy) * qSinc(dy);

                } // next Y
            } // next Z

            // do the depthwise convolution
            out[i] = 0f;  // starting value
            for (int zk = 0, z = z0; z <= z1; zk++, z++) {

                dz = gz - z;
                out[i] += vKernel[zk] * blackmanHarrisWeight(dz) * qSinc(dz);

            } // next Z

        } // next point on grid

    } // end of interpolate()
}
