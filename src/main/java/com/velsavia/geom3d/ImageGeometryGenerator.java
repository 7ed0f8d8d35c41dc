package com.velsavia.geom3d;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancellableThread.Flag;

import java.util.List;

import javax.media.j3d.Geometry;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import lombok.SneakyThrows;

/**
 * An abstract class that allows a 3-D image to be turned into Java3D geometry.
 */
abstract class ImageGeometryGenerator implements GeometryGenerator
{
    /**
     * Voxel size in x-direction in mm: set to 1.0 mm initially.
     */
    protected float pixelXSize = 1.0F;

    /**
     * Voxel size in y-direction in mm: set to 1.0 mm initially.
     */
    protected float pixelYSize = 1.0F;

    /**
     * Voxel size in z-direction in mm: set to 1.0 mm initially.
     */
    protected float pixelZSize = 1.0F;

    /**
     * The number of columns in the image.
     */
    protected final int nCols;

    /**
     * The number of rows in the image.
     */
    protected final int nRows;

    /**
     * The number of slices in the image.
     */
    protected final int nSlices;

    /**
     * The pixel data type of the image.
     */
    protected final PixelDataType dataType;

    /**
     * The orientation vectors, indicating the orientation of the column and row axes.
     */
    private final Vector3f[] orientation;

    /**
     * Constructor for image-based geometry generator.
     *
     * @param imageFromSource the image to create the geometry from.
     */
    @SneakyThrows
    protected ImageGeometryGenerator(ReadableImage imageFromSource)
    {
        super();

        // check the image is the right type
        if (imageFromSource.getNDim() != 3)
            throw new InvalidImageException("can only create Image Geometry for a 3-D image");

        // set the image size and resolution.
        try
        {
            // Each size is read in its own try so that a missing X size does not stop Y and Z
            // being read. Any size that is not set stays at 1.0 mm.
            this.pixelXSize = imageFromSource.getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
            // do nothing - default value will be used
        }
        try
        {
            this.pixelYSize = imageFromSource.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
            // do nothing - default value will be used
        }
        try
        {
            this.pixelZSize = imageFromSource.getPixelZSize();
        }
        catch (ParameterNotSetException e)
        {
            // do nothing - default value will be used
        }
        this.nCols = imageFromSource.getNCols();
        this.nRows = imageFromSource.getNRows();
        this.nSlices = imageFromSource.getNSlices();
        this.dataType = imageFromSource.getPixelDataType();

        // get the image orientation
        this.orientation = imageFromSource.getImageOrientationPatient();
        // Only used to pick the flip rule below. Orientation vectors are left unchanged when the
        // plane is UNKNOWN or there is no orientation.
        MostLikePlane mostLikePlane = imageFromSource.getMostLikePlane();

        // Flip the row and column orientation vectors, depending on the plane the image is most like,
        // so that they point in a consistent direction.
        if (this.orientation != null && (mostLikePlane != MostLikePlane.UNKNOWN))
        {
            // These are the same objects as the array elements, not copies. Each test reads a
            // vector before it is scaled, so the test sees the original direction.
            Vector3f rows = this.orientation[0];
            Vector3f cols = this.orientation[1];
            Vector3f x = new Vector3f(1.0F, 0.0F, 0.0F);
            Vector3f y = new Vector3f(0.0F, 1.0F, 0.0F);
            Vector3f z = new Vector3f(0.0F, 0.0F, 1.0F);

            switch (mostLikePlane)
            {
                // Axial: the first vector is made to point towards +x and the second towards +y. A
                // dot product of exactly zero causes no flip.
                case AXIAL:
                    if (rows.dot(x) < 0.0F)
                        this.orientation[0].scale(-1.0F);
                    if (cols.dot(y) < 0.0F)
                        this.orientation[1].scale(-1.0F);
                    break;
                // Coronal: the first vector points towards +x, and the second is flipped so its z
                // component is never positive.
                case CORONAL:
                    if (rows.dot(x) < 0.0F)
                        this.orientation[0].scale(-1.0F);
                    if (cols.dot(z) > 0.0F)
                        this.orientation[1].scale(-1.0F);
                    break;
                // Sagittal: the first vector points towards +y, and the second is flipped so its z
                // component is never positive.
                case SAGITTAL:
                    if (rows.dot(y) < 0.0F)
                        this.orientation[0].scale(-1.0F);
                    if (cols.dot(z) > 0.0F)
                        this.orientation[1].scale(-1.0F);
                    break;
                default:
                    // do nothing
            }
        }
    }

    /**
     * Generates the Java3D Geometry for this image.
     *
     * @param level   the point used when generating the geometry.
     * @param polys   the type of cut-out to apply.
     * @param canflag if non-null, then if some other object sets canflag, generation is abandoned.
     * @return a list of Java3D Geometry objects.
     */
    @Override
    public abstract List<Geometry> getGeometry(Point3f level, CutOutType polys, Flag canflag);

    /**
     * Returns the way that the Coordinate system is handed, relative to the image orientation.
     *
     * @return LEFT_HANDED if the orientation vectors form a left-handed system, otherwise RIGHT_HANDED.
     */
    @Override
    public CoordinateHandedness getCoordinateHandedness()
    {
        // A third vector is needed to give the slice direction. With no orientation, or fewer than
        // three vectors, RIGHT_HANDED is returned.
        if (this.orientation != null && this.orientation.length > 2)
        {
            Vector3f rowOrientation = new Vector3f(this.orientation[0]);
            Vector3f columnOrientation = new Vector3f(this.orientation[1]);
            Vector3f sliceOrientation = new Vector3f(this.orientation[2]);

            Vector3f crossProduct = new Vector3f();
            // Example: row (1,0,0) crossed with column (0,1,0) gives (0,0,1). A slice vector of
            // (0,0,-1) gives a dot product of -1, so the result is LEFT_HANDED.
            crossProduct.cross(rowOrientation, columnOrientation);

            if (crossProduct.dot(sliceOrientation) < 0.0f)
                return CoordinateHandedness.LEFT_HANDED;
        }

        return CoordinateHandedness.RIGHT_HANDED;
    }

    /**
     * Get the x field-of-view of the image in mm.
     *
     * @return the x field-of-view in mm.
     */
    @Override
    public float getFoVX()
    {
        // Example: 256 columns of 0.9375 mm give 240 mm.
        return this.nCols * this.pixelXSize;
    }

    /**
     * Get the y field-of-view of the image in mm.
     *
     * @return the y field-of-view in mm.
     */
    @Override
    public float getFoVY()
    {
        return this.nRows * this.pixelYSize;
    }

    /**
     * Get the z field-of-view of the image in mm.
     *
     * @return the z field-of-view in mm.
     */
    @Override
    public float getFoVZ()
    {
        return this.nSlices * this.pixelZSize;
    }
}
