package com.velsavia.multisliceimage.roi;

import com.velsavia.io.Input;
import com.velsavia.platform.ExitStatus;

import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Construct ROIs from an ImageJ file, .roi or .zip archive of ROI files.
 */
class ImageJROI
{
    /**
     * ROI type codes, as stored in the byte at TYPE_OFFSET.
     */
    private static final int POLYGON   = 0;
    private static final int RECT      = 1;
    private static final int OVAL      = 2;
    private static final int LINE      = 3;
    private static final int FREELINE  = 4;
    private static final int POLYLINE  = 5;
    private static final int NO_ROI    = 6;
    private static final int FREEHAND  = 7;
    private static final int TRACED    = 8;
    private static final int ANGLE     = 9;
    private static final int POINT     = 10;

    /**
     * Byte offsets into the 64-byte header. Multi-byte values are big-endian, as getShort and
     * getInt read them.
     */
    private static final int VERSION_OFFSET = 4;
    private static final int TYPE_OFFSET = 6;
    private static final int TOP_OFFSET = 8;
    private static final int LEFT_OFFSET = 10;
    private static final int BOTTOM_OFFSET = 12;
    private static final int RIGHT_OFFSET = 14;
    private static final int N_COORDINATES_OFFSET = 16;
    private static final int X1_OFFSET = 18;
    private static final int Y1_OFFSET = 22;
    private static final int X2_OFFSET = 26;
    private static final int Y2_OFFSET = 30;
    private static final int STROKE_WIDTH_OFFSET = 34;
    private static final int SHAPE_ROI_SIZE_OFFSET = 36;
    private static final int STROKE_COLOR_OFFSET = 40;
    private static final int FILL_COLOR_OFFSET = 44;
    private static final int SUBTYPE_OFFSET = 48;
    private static final int OPTIONS_OFFSET = 50;
    private static final int ARROW_STYLE_OFFSET = 52;
    private static final int ARROW_HEAD_SIZE_OFFSET = 53;
    private static final int ROUNDED_RECT_ARC_SIZE_OFFSET = 54;
    private static final int HEADER_SIZE          =  64;

    /**
     * TEXT and ARROW are compared with the subtype short. SPLINE_FIT and DOUBLE_HEADED are option
     * flags.
     */
    private static final int TEXT                  =  1;
    private static final int ARROW                 =  2;
    private static final int SPLINE_FIT            =  1;
    private static final int DOUBLE_HEADED         =  2;

    /**
     * Get a list of region of interest from a ZIP file archive of ImageJ ROIs.
     * @param file the ZIP file from which to get the ROI files.
     * @param xDim_mm the x dimension of pixels in mm.
     * @param yDim_mm the y dimension of pixels in mm.
     * @param xSize size of image along x axis in pixels.
     * @param ySize size of image along y axis in pixels.
     * @return a List of ROIs.
     * @throws IOException if there is a problem reading the file.
     */
    static List<ROI> getFromZip(File file,
                                final float xDim_mm,
                                final float yDim_mm,
                                final int xSize,
                                final int ySize) throws IOException
    {
        List<ROI> ret = new LinkedList<>();
        try (ZipInputStream inStream = new ZipInputStream(new FileInputStream(file)))
        {
            byte[] buf = new byte[1024];
            int len;
            // Walks every entry; entries whose names do not end in ".roi" are skipped.
            ZipEntry zipEntry = inStream.getNextEntry();
            int n = 0;
            while (zipEntry != null)
            {
                String fileName = zipEntry.getName();

                // get an array with the contents of the zip entry
                if (fileName.endsWith(".roi"))
                {
                    // n counts .roi entries whether or not they convert. This tells "no .roi
                    // files" apart from "none converted".
                    n++;
                    try (ByteArrayOutputStream arrayStream = new ByteArrayOutputStream())
                    {
                        // read returns -1 at the end of the current entry, so only this entry's
                        // bytes are collected.
                        while ((len = inStream.read(buf)) > 0)
                        {
                            arrayStream.write(buf, 0, len);
                        }
                        // Only ROIException is caught here, so a non-convertible entry is skipped.
                        // An IOException (short file, bad ID, unknown type) ends the whole archive
                        // read.
                        try
                        {
                            final List<ROI> roiList =
                                ImageJROI.getROIs(arrayStream.toByteArray(),
                                                  xDim_mm,
                                                  yDim_mm,
                                                  xSize,
                                                  ySize);
                            // see if we can get a slice number from the name
                            int sliceNum = ImageJROI.getSliceNumber(fileName);
                            // getSliceNumber counts from 1 and setSlice from 0. When no number is
                            // found, the slice stays at the 0 set by getROIs.
                            for (ROI roi : roiList)
                            {
                                // set the slice of the ROI (zero indexed)
                                if (sliceNum != -1)
                                    roi.setSlice(sliceNum - 1);

                                // set an annotation (except on Text ROIs, which already have annotation)
                                if (roi instanceof Text)
                                {
                                } // don't annotate
                                else
                                {
                                    // Drops the 4-character ".roi" suffix: "0012-0034-0056.roi"
                                    // becomes "0012-0034-0056".
                                    roi.setAnnotation(fileName.substring(0, fileName.length() - 4));
                                } // annotate with the ROI file's name
                            }
                            // add the ROIs to the List
                            ret.addAll(roiList);
                        }
                        catch (ROIException e)
                        {
                            // no valid ROI found
                        }
                    }
                }
                zipEntry = inStream.getNextEntry();
            }
            // The exception is thrown inside the try, so the stream is still closed.
            if (n == 0)
                throw new IOException("ZIP archive does not contain \".roi\" files");
            else
            {
                if (ret.size() == 0)
                    throw new IOException("ZIP archive does not contain ROIs that can be converted to Jim ROIs");
            }
        }

        return ret;

    } // end of getFromZip() method

    /**
     * Gets a List of ROIs corresponding to the ROI specified in an ImageJ ROI file.
     * @param file the file from which to get the ROIs.
     * @param xDim_mm the size of a pixel along the x dimension in mm.
     * @param yDim_mm the size of a pixel along the y dimension in mm.
     * @param xSize size of the image along x axis in pixels.
     * @param ySize size of the image along the y axis in pixels.
     * @return a List of ROIs.
     * @throws ROIException if the ImageJ ROI is not supported.
     * @throws IOException if there is a problem reading the ROI.
     */
    static List<ROI> getROIs(final File file,
                             final float xDim_mm,
                             final float yDim_mm,
                             final int xSize,
                             final int ySize)
            throws ROIException, IOException
    {
        // Files over 500000 bytes are rejected, which also keeps the int cast below in range.
        long size = file.length();
        if (size > 500000) {
            throw new IOException("not an ImageJ ROI file (file too long)");
        }
        try (RandomAccessFile raFile = new RandomAccessFile(file, "r")) {
            return getROIs(Input.ByteArray(raFile, (int) size),  xDim_mm, yDim_mm, xSize, ySize);
        }
    } // end of getROIs() method

    /**
     * Gets a List of ROIs corresponding to the ROI specified in a byte array.
     * @param bytes the byte array.
     * @param xDim_mm the size of a pixel along the x dimension in mm.
     * @param yDim_mm the size of a pixel along the y dimension in mm.
     * @param xSize size of the image along x axis in pixels.
     * @param ySize size of the image along the y axis in pixels.
     * @return a List of ROIs.
     * @throws ROIException if the ImageJ ROI is not supported.
     * @throws IOException if there is a problem reading the ROI.
     */
    private static List<ROI> getROIs(final byte[] bytes,
                                     final float xDim_mm,
                                     final float yDim_mm,
                                     final int xSize,
                                     final int ySize)
            throws ROIException, IOException
    {
        // Every header read below reaches at most byte 63, so this check covers all of them.
        if (bytes.length < HEADER_SIZE) {
            throw new IOException("not an ImageJ ROI (file too short)");
        }

        // check the ImageJ ROI ID
        if ((getByte(bytes, 0) != 73) || (getByte(bytes, 1) != 111)) {
            throw new IOException("not an ImageJ ROI (recognition code not found)");
        }

        // get the version number
        int roiVersion = getShort(bytes, VERSION_OFFSET);

        // get the type of ROI
        int type = getByte(bytes, TYPE_OFFSET);

        // test for text and arrow
        int subtype = getShort(bytes, SUBTYPE_OFFSET);

        // get the ROI coordinates
        double top = getShort(bytes, TOP_OFFSET);
        double left = getShort(bytes, LEFT_OFFSET);
        double bottom = getShort(bytes, BOTTOM_OFFSET);
        double right = getShort(bytes, RIGHT_OFFSET);
        // Width and height are in pixels, taken from the header bounds; for example, left 10 and
        // right 30 give width 20.
        double width = right- left;
        double height = bottom - top;
        final int nCoordinates = getShort(bytes, N_COORDINATES_OFFSET);

        // get the options used to compile the ROI
        int options = getShort(bytes, OPTIONS_OFFSET);

        // see if this is a significant ROI shape of arbitrary geometry.
        boolean shapeROI = getInt(bytes, SHAPE_ROI_SIZE_OFFSET) > 0;

        // convert to Jim ROIs, if possible
        List<ROI> jimROIs = new LinkedList<>();

        // handle the "shape" geometry, which ImageJ defines itself
        if (shapeROI)
        {
            // Shape ROIs return straight away. They skip the type switch, the text conversion and
            // the setSlice(0) pass below.
            jimROIs.addAll(getShapeROIs(bytes,
                                        xDim_mm,
                                        yDim_mm,
                                        xSize,
                                        ySize));
            return jimROIs;
        }

        // else handle regular, basic geometries
        switch (type)
        {
            case FREEHAND:
            case TRACED:
            case POLYLINE:
            case FREELINE:
            case POLYGON:
            case POINT:
            case ANGLE:
                {
                    // Zero coordinates give an empty list, not an error.
                    if (nCoordinates == 0) {
                        break;
                    }
                    // Long arithmetic avoids int overflow. Each point needs 4 bytes: 10 points
                    // need 64 + 40 = 104 bytes.
                    if (nCoordinates < 0 || HEADER_SIZE + 4L * nCoordinates > bytes.length) {
                        throw new ROIException("invalid number of ImageJ ROI coordinates: " + nCoordinates);
                    }
                    double[] x = new double[nCoordinates];
                    double[] y = new double[nCoordinates];
                    int base = HEADER_SIZE;
                    int xBase = base;
                    // All x values come first, then all y values, as shorts. For 10 points, x is
                    // at bytes 64 to 83 and y at 84 to 103.
                    int yBase = xBase +2*nCoordinates;
                    for (int i=0; i<nCoordinates; i++)
                    {
                        double xp = getShort(bytes, xBase+i*2);
                        double yp = getShort(bytes, yBase+i*2);
                        // Point offsets are relative to the bounding box's left and top. Negative
                        // offsets are clamped to that corner.
                        if (xp < 0) xp = 0;
                        if (yp < 0) yp = 0;
                        x[i] = ROI.pixPosToMm(left+xp, xSize, xDim_mm);
                        y[i] = ROI.pixPosToMm(top+yp, ySize, yDim_mm);
                    }
                    // Every point becomes its own Marker.
                    if (type == POINT) {
                        for (int i = 0; i < nCoordinates; i++) {
                            jimROIs.add(new Marker(x[i], y[i]));
                        }
                    }
                    else if (type != POLYLINE && type != FREELINE && type != ANGLE) {
                        jimROIs.add(new IrregularROI(x, y, nCoordinates, ROIState.NORMAL));
                    }
                    else {
                        jimROIs.add(new CurvedLineROI(x, y, nCoordinates, ROIState.NORMAL));
                    }
                    break;
                }

            case RECT:
                // rounded corners are not supported
                boolean arcsize = getShort(bytes, ROUNDED_RECT_ARC_SIZE_OFFSET) > 0;
                // Only the corner is converted as a position; width and height are just scaled.
                // For example, 20 pixels at 0.5 mm gives 10 mm.
                jimROIs.add(new RectangularROI(ROI.pixPosToMm(left, xSize, xDim_mm),
                                            ROI.pixPosToMm(top, ySize, yDim_mm),
                                            width*xDim_mm,
                                            height*yDim_mm));
                break;

            case OVAL:
                // The centre is the midpoint of the bounds and the semi-axes are half the width
                // and height. For example, left 10 and right 30 give centre x 20 and semi-axis 10
                // pixels.
                jimROIs.add(new EllipticalROI(new Point2D.Double(ROI.pixPosToMm((left + right) / 2, xSize, xDim_mm),
                                              ROI.pixPosToMm((top + bottom) / 2, ySize, yDim_mm)),
                                              (width / 2 * xDim_mm),
                                              (height / 2 * yDim_mm),
                                              0.0));
                break;

            case LINE:
                // Line endpoints are absolute float pixel positions, not offsets from left and
                // top.
                double x1 = ROI.pixPosToMm(getFloat(bytes, X1_OFFSET), xSize, xDim_mm);
                double y1 = ROI.pixPosToMm(getFloat(bytes, Y1_OFFSET), ySize, yDim_mm);
                double x2 = ROI.pixPosToMm(getFloat(bytes, X2_OFFSET), xSize, xDim_mm);
                double y2 = ROI.pixPosToMm(getFloat(bytes, Y2_OFFSET), ySize, yDim_mm);
                if (subtype == ARROW) {
                    throw new ROIException("cannot handle ImageJ arrow ROIs");
                }
                jimROIs.add(new LineROI(x1, y1, x2, y2));
                break;

            // NO_ROI and unknown codes end up here. Because this is an IOException, it aborts a
            // whole ZIP read.
            default:
                throw new IOException("unrecognized ImageJ ROI type: " + type);
        } // end of switch(type) block

        // Text ROIs are recognised only from version 218 onward.
        if (roiVersion >= 218)
        {
            if (subtype==TEXT) {
                // The text block follows the 64-byte header. The string offset is read at 72 and
                // the length at 76. Characters start at byte 80 + 2 * offset, two bytes each:
                // offset 0 and length 5 need 90 bytes.
                final int textROICoordinatesLength = 64;
                if (bytes.length < textROICoordinatesLength + 16) {
                    throw new ROIException("invalid ImageJ text ROI");
                }
                final int stringOffset = getInt(bytes, textROICoordinatesLength + 8);
                final int stringLength = getInt(bytes, textROICoordinatesLength + 12);
                if (stringOffset < 0 || stringLength < 0 ||
                    textROICoordinatesLength + 16L + 2L * stringOffset + 2L * stringLength > bytes.length) {
                    throw new ROIException("invalid ImageJ text ROI");
                }
                // convert to a Jim Text ROI
                List<ROI> textROIs = new LinkedList<>();
                // Every converted ROI is replaced by a Text placed at the centre of its bounds, so
                // the original geometry is lost.
                for (ROI roi: jimROIs)
                {
                    textROIs.add(toTextROI(roi,
                                           bytes,
                                           xDim_mm,
                                           yDim_mm,
                                           xSize,
                                           ySize));
                }
                jimROIs = textROIs;
            } // end of Text part
        } // end of test on roiVersion >= 218

        // Set the ROI slice so that it is visible on slice 0
        for (ROI roi : jimROIs)
        {
            // Slice 0 is the default here; getFromZip may override it from the file name.
            roi.setSlice(0);
        }

        // done
        return jimROIs;

    } // end of private getROIs() method

    /**
     * Gets a List of ROIs corresponding to a shape ROI.
     * @param bytes the byte array.
     * @param xDim_mm the size of a pixel along the x dimension in mm.
     * @param yDim_mm the size of a pixel along the y dimension in mm.
     * @param xSize size of the image along x axis in pixels.
     * @param ySize size of the image along the y axis in pixels.
     * @return a List of ROIs.
     * @throws ROIException if the ImageJ ROI is not supported.
     */
    private static List<ROI> getShapeROIs(final byte[] bytes,
                                          final float xDim_mm,
                                          final float yDim_mm,
                                          final int xSize,
                                          final int ySize)
            throws ROIException
    {
        // A composite ROI must carry the RECT type code (1) in its type byte.
        if (getByte(bytes,TYPE_OFFSET)!= 1)
        {
            throw new ROIException("invalid composite ImageJ ROI type");
        }

        int shapeArraySize = getInt(bytes, SHAPE_ROI_SIZE_OFFSET);
        // Each shape element is a 4-byte float stored after the header; long arithmetic avoids
        // overflow.
        if (shapeArraySize < 0 || HEADER_SIZE + 4L * shapeArraySize > bytes.length)
        {
            throw new ROIException("invalid composite ImageJ ROI size: " + shapeArraySize);
        }
        float[] shapeArray = new float[shapeArraySize];
        int index = HEADER_SIZE;
        for (int i=0; i<shapeArraySize; i++) {
            shapeArray[i] = getFloat(bytes, index);
            index += 4;
        }

        // handle the shape list
        return getShapeROIs(shapeArray,
                            xDim_mm,
                            yDim_mm,
                            xSize,
                            ySize);

    } // end of getShapeROIs() method

    /**
     * Gets a List of ROIs from a shape list.
     * <p>
     * Each path segment in the shape array consists of a one element type identifier
     * that is equal to one of SEG_MOVETO, SEG_LINETO, SEG_QUADTO, SEG_CUBICTO or SEG_CLOSE,
     * followed by the coordinates that the segment type uses:
     * <pre>
     * SEG_MOVETO: x0, y0
     * SEG_LINETO: x0, y0
     * SEG_QUADTO: x0, y0, x1, y1
     * SEG_CUBICTO: x0, y0, x1, y1, x2, y2
     * SEG_CLOSE: (no coordinates)
     * </pre>
     * Only the first coordinate pair of each segment is used.
     *
     * @param coords The shape list to be converted to ROIS.
     * @param xDim_mm the size of a pixel along the x dimension in mm.
     * @param yDim_mm the size of a pixel along the y dimension in mm.
     * @param xSize size of the image along x axis in pixels.
     * @param ySize size of the image along the y axis in pixels.
     *
     * @return List of ROIs
     */
    private static List<ROI> getShapeROIs(final float[] coords,
                                          final float xDim_mm,
                                          final float yDim_mm,
                                          final int xSize,
                                          final int ySize)
    {
        List<ROI> ret = new LinkedList<>();

        if (coords == null)
            return ret;

        List<Point2D.Double> snippet = new LinkedList<>();
        int index = 0;
        // Seven slots hold the segment type plus up to six coordinates for SEG_CUBICTO.
        float[] shape = new float[7];
        int vec;

        // Stops at the end of the array, on a truncated segment, or on an unknown segment type.
        // Points still pending after the last segment without SEG_CLOSE are dropped.
        while ((vec = getSegmentLength(coords, shape, index)) >= 0) {
            index += vec;
            switch ((int) shape[0]) {
                case PathIterator.SEG_MOVETO:
                    // A move emits the pending points only when there are more than two. Otherwise
                    // the new start point is appended to them.
                    if (snippet.size()>2)
                    {
                        ret.add(new IrregularROI(snippet, ROIState.NORMAL));
                        snippet.clear();
                    }
                    snippet.add(new Point2D.Double(ROI.pixPosToMm(shape[1], xSize, xDim_mm),
                                                   ROI.pixPosToMm(shape[2], ySize, yDim_mm)));
                    break;
                case PathIterator.SEG_LINETO:
                case PathIterator.SEG_QUADTO:
                case PathIterator.SEG_CUBICTO:
                    snippet.add(new Point2D.Double(ROI.pixPosToMm(shape[1], xSize, xDim_mm),
                                                   ROI.pixPosToMm(shape[2], ySize, yDim_mm)));
                    break;
                case PathIterator.SEG_CLOSE:
                    // A close emits the pending points whatever their count.
                    ret.add(new IrregularROI(snippet, ROIState.NORMAL));
                    snippet.clear();
                    break;
            }
        }

        return ret;
    } // end of getShapeROIs(float[] coords) method

    /**
     * Get the length of the next segment in the shape list.
     * Fill the parameter passedShape with that segment.
     * @param coords The array of coordinates
     * @param passedShape The array for storing the segment
     * @param index Starting position of the segment
     * @return number of element read, or -1 if no more segment can be read
     */
    private static int getSegmentLength(final float[] coords,
                                        final float[] passedShape,
                                        final int index)
    {
        final int count = coords.length;
        int vec = index;

        if ((vec)>=count) {
            return -1;
        }

        // Returns the number of floats used: 3 for move and line, 5 for quad, 7 for cubic, 1 for
        // close.
        passedShape[0] = coords[vec++];
        switch ((int) passedShape[0]) {
            case PathIterator.SEG_MOVETO:
            case PathIterator.SEG_LINETO:
                if (vec>=count) {
                    return -1;
                }
                passedShape[1] = coords[vec++];
                if (vec>=count) {
                    return -1;
                }
                passedShape[2] = coords[vec++];
                return vec-index;
            case PathIterator.SEG_QUADTO:
                for (int i=1; i<=4; i++) {
                    if (vec>=count) {
                        return -1;
                    }
                    passedShape[i] = coords[vec++];
                }
                return vec-index;
            case PathIterator.SEG_CUBICTO:
                for (int i=1; i<=6; i++) {
                    if (vec>=count) {
                        return -1;
                    }
                    passedShape[i] = coords[vec++];
                }
                return vec-index;
            case PathIterator.SEG_CLOSE:
                return 1;
        }

        // An unknown segment type ends parsing, like a truncated array does.
        return -1;
    } // end of getSegmentLength() method

    /**
     * Convert a Jim ROI to a Text ROI, given its definition and the text attributes from an Image J ROI binary file.
     * @param roi the Jim ROI to convert.
     * @param bytes the byte array that makes up the ImageJ ROI file.
     * @param xDim_mm the pixel x dimension in mm.
     * @param yDim_mm the pixel y dimension in mm.
     * @param xSize the image size along the x axis in pixels.
     * @param ySize the image size along the y axis in pixels.
     * @return the converted ROI.
     */
    @SuppressWarnings("ConstantConditions")
    private static Text toTextROI(final ROI roi,
                                  final byte[] bytes,
                                  final float xDim_mm,
                                  final float yDim_mm,
                                  final int xSize,
                                  final int ySize)
    {
        // The bounds are treated as pixel positions, since their centre is then passed to
        // pixPosToMm.
        final Rectangle2D PixelBBox = roi.getBoundingRectangle(xSize, ySize, xDim_mm, yDim_mm);
        final int textROICoordinatesLength = 64;
        final int stringOffset = getInt(bytes, textROICoordinatesLength + 8);
        final int stringLength = getInt(bytes, textROICoordinatesLength + 12);
        // The string offset and length were range-checked by the caller before this is reached.
        char[] c = new char[stringLength];
        for (int i = 0; i < stringLength; i++) {
            // Every character is a big-endian 16-bit value taken as one UTF-16 code unit.
            c[i] = (char) getShort(bytes, textROICoordinatesLength + 16 + (stringOffset*2 + i*2));
        }
        String annotation = new String(c);
        final double x_mm = ROI.pixPosToMm(PixelBBox.getX() + (PixelBBox.getWidth() / 2), xSize, xDim_mm);
        final double y_mm = ROI.pixPosToMm(PixelBBox.getY() + (PixelBBox.getHeight() / 2), ySize, yDim_mm);
        Text newTextROI = new Text(x_mm, y_mm);

        newTextROI.setAnnotation(annotation);
        return newTextROI;
    } // end of toTextROI() method

    /**
     * Gets a slice number from an ROI file name, as ImageJ generates, or -1 if can't see one, indexed from 1.
     * Recognised formats are:
     * <pre>
     *     9999-9999-9999.roi
     *     99999-99999-99999.roi
     *     999999-999999-999999.roi
     * </pre>
     * The 'slice number' returned is the first four-, five- or six-digit number in the name.
     * @param fileName the ROI file's name.
     * @return the slice number or -1 if none is found.
     */
    private static int getSliceNumber(final String fileName)
    {
        int sliceNum = -1;
        try
        {
            // The dashes are found at fixed positions, and the shortest pattern is tested first.
            // For example, "0012-0034-0056.roi" gives 12.
            if (fileName.length() >= 14 && fileName.charAt(4) == '-' && fileName.charAt(9) == '-')
            {
                final String sliceNumberString = fileName.substring(0, 4);
                sliceNum = (int) Double.parseDouble(sliceNumberString);
            } else if (fileName.length() >= 17 && fileName.charAt(5) == '-' && fileName.charAt(11) == '-')
            {
                final String sliceNumberString = fileName.substring(0, 5);
                sliceNum = (int) Double.parseDouble(sliceNumberString);
            } else if (fileName.length() >= 20 && fileName.charAt(6) == '-' && fileName.charAt(13) == '-')
            {
                final String sliceNumberString = fileName.substring(0, 6);
                sliceNum = (int) Double.parseDouble(sliceNumberString);
            }
        } catch (NumberFormatException e)
        {
            // not a number
        }
        // A prefix that does not parse leaves -1.
        return sliceNum;
    } // end of getSliceNumber() block

    private static int getByte(byte[] buffer, int base) {
        // The mask gives an unsigned value from 0 to 255.
        return buffer[base]&0xff;
    }

    private static int getShort(byte[] buffer, int base) {
        int b0 = buffer[base]&0xff;
        int b1 = buffer[base+1]&0xff;
        // Read as a signed big-endian short. Values below -5000 are reread as unsigned: bytes 0x80
        // 0x00 give 32768, while 0xFF 0x38 stays -200.
        int n = (short)((b0<<8) + b1);
        if (n<-5000)
            n = (b0<<8) + b1;
        return n;
    }

    private static int getInt(byte[] buffer, int base) {
        int b0 = buffer[base]&0xff;
        int b1 = buffer[base+1]&0xff;
        int b2 = buffer[base+2]&0xff;
        int b3 = buffer[base+3]&0xff;
        // Big-endian 32-bit value; the top byte's shift sets the sign.
        return (b0<<24) + (b1<<16) + (b2<<8) + b3;
    }

    private static float getFloat(byte[] buffer, int base) {
        // Reinterprets the 32 bits as an IEEE 754 float.
        return Float.intBitsToFloat(getInt(buffer, base));
    }

    /**
     * Tests the ImageJROI class.
     * Parses a ZIP archive of ImageJ ROI files.
     * @param args the ZIP file to load.
     */
    public static void main(final String[] args)
    {
        System.out.println("Testing "+ImageJROI.class.getName());
        // The test uses 1 mm square pixels on a 512 by 512 image.
        final float xDim_mm = 1.0F;
        final float yDim_mm = 1.0F;
        final int xSize = 512;
        final int ySize = 512;

        try
        {
            List<ROI> allRois = ImageJROI.getFromZip(new File(args[0]), xDim_mm, yDim_mm, xSize, ySize);
            for (ROI roi : allRois)
                System.out.println("  Got "+roi);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A read failure exits with the unit-test failure status before the PASSED line.
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.out.println(ImageJROI.class.getName()+": *** PASSED ***");

        System.exit(ExitStatus.NORMAL.getStatus());

    } // end of main() method

} // end of ImageJROI class
