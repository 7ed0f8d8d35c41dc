package com.velsavia.image;

import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.util.InfoItem;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.util.List;

/**
 * A utility class for converting phase images to phase angles in radians.
 */
abstract public class PhaseImage {
    /**
     * To prevent instantiation.
     */
    private PhaseImage() {
        ;
    }

    /**
     * Returns a float array containing the phase angles in radians, with the same number of pixels as
     * the supplied pixel array.
     *
     * @param phaseImage the pixel array to convert to phase angles.
     * @param type       the {@link PixelDataType PixelDataType} of the pixel array.
     * @return the phase angle array.
     * @throws InvalidImageException    if there is a problem with the pixel data.
     * @throws InvalidArgumentException if the pixel values cannot be mapped to phase angles.
     */
    public static float[] getPhase(final Object phaseImage,
                                   final PixelDataType type)
            throws InvalidImageException,
            InvalidArgumentException {
        // The 256 by 256 size and unit pixel sizes only matter with stationary tissue ROIs, which
        // are null here.
        return PhaseImage.getPhase(phaseImage, type, 256, 256, 1.0f, 1.0f, null);
    } // getPhase(Object, PixelDataType) method

    /**
     * Returns a float array containing the phase angles in radians, with the same dimension and orientation as
     * the supplied phase image.  For GE images that carry a VENC scale, the phase is scaled by the VENC scale and
     * divided by the magnitude image.
     *
     * @param phaseImage    the image to convert to phase angles.
     * @param magnitudeImage the companion magnitude image, or <code>null</code>.  If it is supplied, it <i>must</i>
     *                      have the same dimensions as the phase image.
     * @param stationaryTissueRois    a list of {@link ROI ROIs} used to correct errors in the phase image, or <code>null</code>.
     *                                If present, then the mean of one ROI, or the area-weighted global mean of several ROIs,
     *                                is subtracted from the whole image.
     * @return the phase angle array.
     * @throws InvalidImageException   if the magnitude image does not have the same dimensions as the phase image.
     * @throws InvalidArgumentException if the GE attributes or pixel values cannot be interpreted, or a required
     *                                 magnitude image is missing.
     */
    public static float[] getPhase(final ReadableImage phaseImage,
                                   final ReadableImage magnitudeImage,
                                   final List<ROI> stationaryTissueRois)
            throws InvalidImageException,
            InvalidArgumentException {
        final int nCols = phaseImage.getNCols();
        final int nRows = phaseImage.getNRows();
        final int totalNSlices = phaseImage.getTotalNSlices();

        // Checked before any GE handling, so a mismatched magnitude image is rejected even when it
        // would not be used.
        if (magnitudeImage != null)
            if (magnitudeImage.getNCols() != nCols || magnitudeImage.getNRows() != nRows ||
                    magnitudeImage.getTotalNSlices() != totalNSlices)
                throw new InvalidImageException("magnitude image does not have same dimensions as phase image");

        // Unset pixel sizes default to 1.0, so ROI areas are then in pixels.
        float pixelXSize = 1.0f;
        try {
            pixelXSize = phaseImage.getPixelXSize();
        } catch (ParameterNotSetException e) {
            // do nothing - no scaling information available
        }
        float pixelYSize = 1.0f;
        try {
            pixelYSize = phaseImage.getPixelYSize();
        } catch (ParameterNotSetException e) {
            // do nothing - no scaling information available
        }
        final int nPixelsPerSlice = nCols * nRows;

        final PixelDataType pixelDataType = phaseImage.getPixelDataType();
        boolean isGE = false;
        // check whether the image comes from GE
        if (phaseImage instanceof InfoStorer) {
            final InfoList infoList = ((InfoStorer) phaseImage).getInfoList();
            // check the manufacturer
            for (InfoItem item : infoList)
                if (item.getName().startsWith("<0x0019, 0x0010>")) { // private creator ID attribute
                    if (item.getValue().equalsIgnoreCase("GEMS_ACQU_01")) {
                        isGE = true;
                        break;
                    }
                }

            // if it is from GE, look for the VENC scaling factor and the VAS flags
            if (isGE) {
                Float vencScale = null;
                boolean velocityInPlane = false;
                for (InfoItem item : infoList) {
                    if (item.getName().startsWith("<0x0019, 0x10e2>")) // VENC attribute
                    {
                        try {
                            vencScale = Float.parseFloat(item.getValue());
                            // A zero or negative VENC scale is rejected, since the phase is
                            // divided by it.
                            if (vencScale <= 0.0f)
                                throw new InvalidArgumentException("bad VENC scale for GE image: " + vencScale);
                        } catch (NumberFormatException e) {
                            throw new InvalidArgumentException("could not parse VENC scale from GE image");
                        }
                    }

                    if (item.getName().startsWith("<0x0043, 0x1032>")) // VAS flags attribute
                    {
                        try {
                            final int flags = Integer.parseInt(item.getValue());
                            // Only bit 0x0002 of the VAS flags is used; it makes a magnitude image
                            // compulsory.
                            if ((flags & 0x0002) != 0)
                                velocityInPlane = true;
                        } catch (NumberFormatException e) {
                            throw new InvalidArgumentException("could not parse VAS flags from GE image");
                        }
                    }
                }
                // Without a VENC scale a GE image is handled exactly like any other phase image.
                if (vencScale == null) // no VENC scaling factor - so just treat this like a normal image
                    return PhaseImage.getPhase(phaseImage.getPix(true), pixelDataType, nCols, nRows, pixelXSize, pixelYSize, stationaryTissueRois);
                else {
                    if (velocityInPlane && magnitudeImage == null)
                        throw new InvalidArgumentException("a magnitude image must be supplied to create a velocity map for GE images");
                    final PixelDataType mgPDT = magnitudeImage.getPixelDataType();

                    // scale the phase image by the velocity encode value, to get velocity information
                    final float[] velocityInfo = new float[nCols * nRows * totalNSlices];
                    for (int s = 0; s < totalNSlices; s++) {
                        final int sIndex = s * nPixelsPerSlice;
                        // first convert both phase and magnitude images to float arrays
                        final float[] phaseArray = pixelDataType.getPixelsAsFloat(phaseImage.getSlice(s));
                        final float[] mgArray = mgPDT.getPixelsAsFloat(magnitudeImage.getSlice(s));
                        for (int p = 0; p < nPixelsPerSlice; p++) {
                            // Velocity is phase divided by the VENC scale, then by the magnitude.
                            // Where the magnitude is zero the pixel keeps the VENC-scaled phase
                            // rather than dividing by zero.
                            velocityInfo[sIndex + p] = phaseArray[p] / vencScale;
                            // divide by the magnitude where it is non-zero
                            if (mgArray[p] != 0.0f) {
                                velocityInfo[sIndex + p] /= mgArray[p];
                            }
                        } // for (p) all pixels
                    }

                    // With ROIs the velocities are passed on as FLOAT, so they are taken as
                    // radians, offset-corrected and wrapped. Without ROIs they are returned
                    // unwrapped.
                    if (stationaryTissueRois != null)
                        // if we have a stationary tissue ROI list, do the stationary tissue calibration now
                        return PhaseImage.getPhase(velocityInfo, PixelDataType.FLOAT, nCols, nRows, pixelXSize, pixelYSize, stationaryTissueRois);
                    else // no stationary tissue calibration requested - just return the velocity info
                        return velocityInfo;
                }
            } // if (isGE)
        } // if (phaseImage instanceof InfoStorer) check for GE
        return PhaseImage.getPhase(phaseImage.getPix(true), pixelDataType, nCols, nRows, pixelXSize, pixelYSize, stationaryTissueRois);
    } // getPhase ReadableImage, ReadableImage and ROI's method

    /**
     * Returns a float array containing the phase angles in radians, with the same number of pixels as
     * the supplied pixel array, optionally after correcting for phase errors using stationary tissue ROIs.
     * Integer pixel values are mapped to phase angles using a range derived from the histogram; floating-point
     * values are taken to be phase angles in radians already.
     *
     * @param pixelArray              a pixel array containing a phase image.
     * @param pixelDataType           the type of the pixelArray buffer.
     * @param ncol                    the number of columns in the image buffer.
     * @param nrow                    the number of rows in the image buffer.
     * @param pixelXSize              the distance between each column (only used with stationaryTissueRois).
     * @param pixelYSize              the distance between each row (only used with stationaryTissueRois).
     * @param stationaryTissueRois    a list of {@link ROI ROIs} used to correct errors in the phase image, or <code>null</code>.
     *                                If present, then the mean of one ROI, or the area-weighted global mean of several ROIs,
     *                                is subtracted from the whole image.
     * @return the phase angle array, wrapped into the range -&pi; to &pi;.
     * @throws InvalidImageException   if there is a problem with the pixel data.
     * @throws InvalidArgumentException if the intensities are out of the expected range, or the ROI list contains no ROIs.
     */
    private static float[] getPhase(final Object pixelArray,
                                    final PixelDataType pixelDataType,
                                    final int ncol,
                                    final int nrow,
                                    final float pixelXSize,
                                    final float pixelYSize,
                                    final List<ROI> stationaryTissueRois)
            throws InvalidImageException,
            InvalidArgumentException {
        final int npix = pixelDataType.getNPixels(pixelArray);
        // check for integer buffers
        final float[] phaseArray = new float[npix];
        if (pixelDataType.isIntegerType()) {
            int range = 1;
            double offSet;

            final Histogram histogram = new Histogram(pixelArray, pixelDataType);
            // work out the minimum of the histogram
            final double histoMin = histogram.getHistoMin();
            // work out the max of the histogram
            final double histoMax = histogram.getHistoMax(pixelDataType);
            // Integer intensities beyond plus or minus 16384 are refused rather than mapped.
            if (histoMax > 16384.0)
                throw new InvalidArgumentException("unexpected mapping from intensity to phase angle");

            if (histoMin < -16384.0)
                throw new InvalidArgumentException("unexpected mapping from intensity to phase angle");

            // For example a maximum of 4095 gives range 4096 and offset 2048, so 2048 maps to 0
            // and 4095 to just under pi.
            if (histoMin >= 0.0) { // only positive values: range is the next power of 2, centred on half of it
                // The range starts at 1, so an all-zero image keeps range 1 and offset 0 and every
                // pixel maps to 0.
                while (range < Math.abs(histoMax))
                    range *= 2;
                offSet = range / 2;
            } else {
                // Chosen when the minimum is above -3242 and the maximum above 3042.
                if (((-3142 - histoMin) < 100.0) && ((3142 - histoMax) < 100.0)) { // close to -3142 to +3142
                    range = 2 * 3142;
                } else { // bipolar: twice the power of 2 that covers both limits
                    // For example a minimum of -1000 and maximum of 900 stop at 1024, then double
                    // to 2048, so -1000 maps to about -3.07 radians.
                    while (Math.abs(histoMax) > range || Math.abs(histoMin) > range)
                        range *= 2;
                    range *= 2;
                }
                offSet = 0.0;
            }

            for (int i = 0; i < npix; i++)
                phaseArray[i] = (float) (2.0 * Math.PI * (pixelDataType.getDoubleValue(pixelArray, i) - offSet)) /
                        (float) range;
        } else if (pixelDataType == PixelDataType.FLOAT) {
            // Float pixels are taken as radians already and are copied unchanged.
            for (int i = 0; i < npix; i++)
                phaseArray[i] = ((float[]) pixelArray)[i];
        }

        if (stationaryTissueRois != null) {// we have a stationary tissue ROI list - calibrate the phase to stationary tissue
            // Go through the list of ROIs, and calculate the mean of each ROI as well as the total area
            double meansSum = 0.0;
            double areasSum = 0.0;
            double areaWeightedMeansSum = 0.0;
            int nROIs = 0;
            for (ROI roi : stationaryTissueRois) {
                if (!roi.isDeleted()) {
                    nROIs++;
                    // The ROI's slice picks the offset into the whole multi-slice array, so
                    // phaseArray must hold every slice the ROIs refer to.
                    final int offset = roi.getSlice() * ncol * nrow;
                    final ROIStats stats = roi.getStats(phaseArray, PixelDataType.FLOAT, ncol, nrow, offset, pixelXSize, pixelYSize, (ComplexMode) null);
                    // An ROI with no statistics still counts in nROIs but adds nothing to the
                    // sums.
                    if (stats != null) {
                        meansSum += stats.mean;
                        areasSum += stats.area;
                        areaWeightedMeansSum += stats.mean * stats.area;
                    }
                } // !roi.isDeleted()
            } // for all ROIs

            // Deleted ROIs are skipped, so a list holding only deleted ROIs is refused here.
            if (nROIs == 0)
                throw new InvalidArgumentException("stationary tissue ROI file does not contain any ROIs");

            float stationaryTissuePhaseOffset = 0.0f;
            // For example means 0.2 and 0.5 with areas 10 and 30 give (2 + 15) / 40 = 0.425. If
            // every area is zero, the plain mean of the means is used.
            if (areasSum > 0.0) // at least one ROI has a well-defined area
                stationaryTissuePhaseOffset = (float) (areaWeightedMeansSum / areasSum);
            else
                stationaryTissuePhaseOffset = (float) (meansSum / nROIs);

            // The offset is subtracted before wrapping, so corrected values are brought back into
            // -pi to pi.
            for (int i = 0; i < phaseArray.length; i++)
                phaseArray[i] -= stationaryTissuePhaseOffset;
        }

        // wrap the values so they are between -PI and PI
        for (int i = 0; i < npix; i++) {
            // Loops rather than subtracting once, so values several turns out still wrap; for
            // example 7.0 becomes about 0.717.
            while (phaseArray[i] > Math.PI)
                phaseArray[i] -= 2.0 * Math.PI;
            while (phaseArray[i] < -Math.PI)
                phaseArray[i] += 2.0 * Math.PI;
        }

        return phaseArray;
    } // getPhase(Object, PixelDataType, ...) method
} // PhaseImage class
