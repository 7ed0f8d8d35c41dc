package com.velsavia.geom3d;

import com.velsavia.fourier.FitException;
import com.velsavia.fourier.Objective;
import com.velsavia.fourier.Optimiser;
import com.velsavia.fourier.SeriesDb;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageMoments;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.util.InvalidArgumentException;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import lombok.SneakyThrows;

/**
 * A plane held as a point on it plus two unit in-plane vectors and their unit normal. All are
 * copies, so later changes to the caller's objects do not move the plane.
 */
public class Plane3D {

    public final Point3f p;
    public final Vector3f v0;
    public final Vector3f v1;
    public final Vector3f normal;
    /**
     * The matrix has columns v0, v1 and normal, taken from the constructor arguments. Multiplying
     * its inverse by an offset from p gives that offset's coefficients along those three
     * directions.
     */
    private final double[][] invV;  // stores the inverse of a matrix used to solve for coordinates in the plane.

    // fields used for optimisation
    private static final float FTOL = 0.001f;
    private static final int MAX_ITERATIONS = 500;

    /**
     * Constructor.
     *
     * @param p  a point in the plane.
     * @param v0 a vector in the plane.
     * @param v1 a vector in the plane, not collinear with v0.
     */
    public Plane3D(final Point3f p,
                   final Vector3f v0,
                   final Vector3f v1) {
        this.p = new Point3f(p);

        // Checked before normalising, because a zero vector cannot be scaled to unit length.
        if (v0.length() == 0 || v1.length() == 0)
            throw new IllegalArgumentException("in-plane vector is zero length");

        this.v0 = new Vector3f(v0);
        this.v0.normalize();
        this.v1 = new Vector3f(v1);
        this.v1.normalize();

        // compute plane normal
        this.normal = new Vector3f();
        // The cross product is exactly zero only for collinear vectors. Nearly collinear vectors
        // pass this check and give a normal built from a very short cross product.
        this.normal.cross(v0, v1);
        if (this.normal.length() == 0)
            throw new IllegalArgumentException("collinear vectors");
        this.normal.normalize();

        // compute the inv matrix for point-plane distance work
        this.invV = new double[][]{
                {v0.x, v1.x, this.normal.x},
                {v0.y, v1.y, this.normal.y},
                {v0.z, v1.z, this.normal.z}};

        // The normal is perpendicular to both non-collinear in-plane vectors, so the matrix is
        // non-singular here. A failure to invert is therefore treated as an internal error.
        try {
            SeriesDb.invert(this.invV);
        } catch (FitException fe) {
            throw new InternalError(fe.getMessage(), fe);
        }
    }

    /**
     * Compute the minimum distance from a point to a plane.
     *
     * @param point the point.
     * @return the distance, in the same units as the coordinates of the Point3f object.
     */
    public float pointPlaneDistance(final Point3f point) {
        // Since the normal is a unit vector perpendicular to both in-plane vectors, the third
        // coefficient equals the offset dotted with the normal. Whatever v0 and v1 are, it is a
        // signed distance. Example: with p=(0,0,0) and normal (0,0,1), point (3,4,5) gives 5 and
        // (1,1,-2) gives -2.
        double[] pvec = new double[]{point.x - this.p.x, point.y - this.p.y, point.z - this.p.z};
        double pp[] = SeriesDb.multiply(this.invV, pvec);

        return (float) pp[2];
    } // pointPlaneDistance()


    /**
     * Gets the most-likely plane of symmetry.
     *
     * @param image     the 3D image.
     * @param threshold the threshold for defining the object in the image. If <code>null</code>, uses Otsu thresholding.
     * @param fast      if <code>true</code> finds fastest method available, otherwise gets the most accurate.
     * @param optimise  if <code>true</code> optimises the plane parameters to get closer to the overall best.
     *                  This is slow; should primarily be used for externally rotated scans.
     * @param plane     if specified, use the principal axes to find the plane made of the two most similar
     *                  axes to the specified plane.
     * @return the plane.
     * @throws FitException             if minimisation (used in finding the plane of symmetry) fails.
     */
    @SneakyThrows
    public static Plane3D getPlaneOfSymmetry(final ReadableImage image,
                                             final Double threshold,
                                             final boolean fast,
                                             final boolean optimise,
                                             final MostLikePlane plane) {

        // get the pixels representing the volume
        Double thresh = threshold;
        // A null threshold means one is derived from the image histogram by Otsu's method.
        if (thresh == null)
            thresh = Histogram.newInstance(image).otsuThreshold();
        // The thresholding loop below writes into this array.
        Object pix = image.getPix(fast);
        PixelDataType dt = image.getPixelDataType();
        final int nx = image.getNCols();
        final int ny = image.getNRows();
        final int nz = image.getTotalNSlices();
        // A pixel size that is not set is taken as 1, so distances are then in pixel units.
        float pixelXSize = 1.0f;
        try {
            pixelXSize = image.getPixelXSize();
        } catch (ParameterNotSetException pnse) {
            // do nothing
        }
        float pixelYSize = 1.0f;
        try {
            pixelYSize = image.getPixelYSize();
        } catch (ParameterNotSetException pnse) {
            // do nothing
        }
        float pixelZSize = 1.0f;
        try {
            pixelZSize = image.getPixelZSize();
        } catch (ParameterNotSetException pnse) {
            // do nothing
        }
        final int nVoxels = nx * ny * nz;

        // threshold the image
        for (int i = 0; i < nVoxels; i++)
            if (dt.getDoubleValue(pix, i) < thresh)
                dt.setValue(pix, i, 0.0D);

        // set up the volume interpolator
        VolumeInterpolator interpolator = null;
        try {
            // FIXED boundary with value 0 makes samples outside the volume read as 0. getSymmetry
            // then ignores sample pairs where both values are 0.
            interpolator = VolumeInterpolator.getInstance(pix,
                    dt,
                    nx,
                    ny,
                    nz,
                    pixelXSize,
                    pixelYSize,
                    pixelZSize,
                    BoundaryCondition.FIXED,
                    0.0f,
                    InterpolationType.LINEAR);
        } catch (InstantiationException ie) {
            throw new InternalError(ie.getMessage(), ie);
        }

        // get the three principal axes of the image, using them to define three planes
        final Point3f centreOfMass = ImageMoments.getCentreOfMass(image, // Note: pix set to 0 above, so this should be the same as the thresholded image
                pix,
                dt);
        final Vector3f[] axes = ImageMoments.getPrincipalAxes(image,
                centreOfMass,
                thresh,
                false,
                fast);
        // Each plane is spanned by two principal axes, so planes[i] has its normal along axes[i].
        Plane3D[] planes = new Plane3D[3];
        planes[0] = new Plane3D(centreOfMass, axes[1], axes[2]);
        planes[1] = new Plane3D(centreOfMass, axes[0], axes[2]);
        planes[2] = new Plane3D(centreOfMass, axes[0], axes[1]);

        Plane3D initialPlane = null;

        // When a plane is requested, the start plane is chosen by orientation alone, and no
        // symmetry is computed.
        if (plane != null) {
            // get the most-like plane
            MostLikePlane mostLikePlane = image.getMostLikePlane();
            if (mostLikePlane == null || mostLikePlane == MostLikePlane.UNKNOWN)
                // can't do anything about this, assume axial
                mostLikePlane = MostLikePlane.AXIAL;

            Vector3f desiredNormal = null;
            // The requested plane is matched in the image's own axes. The acquired plane's normal
            // is the slice direction z, and the other two planes map to x or y depending on how
            // the image was acquired.
            if (plane == mostLikePlane) {
                desiredNormal = new Vector3f(0.0f, 0.0f, 1.0f);   // original (acquired) plane, axial normal
            } else if (plane == MostLikePlane.AXIAL) {
                desiredNormal = new Vector3f(0.0f, 1.0f, 0.0f);
            } else if (plane == MostLikePlane.SAGITTAL) {
                desiredNormal = new Vector3f(1.0f, 0.0f, 0.0f);
            } else if (plane == MostLikePlane.CORONAL) {
                if (mostLikePlane == MostLikePlane.AXIAL)
                    desiredNormal = new Vector3f(0.0f, 1.0f, 0.0f);
                else if (mostLikePlane == MostLikePlane.SAGITTAL)
                    desiredNormal = new Vector3f(1.0f, 0.0f, 0.0f);
            }

            // find the closest principal plane to the desired orientation
            float maxDot = -Float.MAX_VALUE;
            // The absolute dot product is used so the sign of a principal axis does not matter. On
            // a tie the earlier plane is kept.
            for (Plane3D p : planes) {
                if (Math.abs(p.normal.dot(desiredNormal)) > maxDot) {
                    initialPlane = p;
                    maxDot = Math.abs(p.normal.dot(desiredNormal));
                }
            }

        } else {
            // get the best symmetry value by using the 3 principal axes
            float maxS = -Float.MAX_VALUE;
            // The first plane with a strictly higher symmetry wins.
            for (Plane3D p : planes) {
                float s = p.getSymmetry(image, interpolator);
                if (s > maxS) {
                    initialPlane = p;
                    maxS = s;
                }
            }

        }

        if (!optimise)
            return initialPlane;

        // Now optimise the plane (rotate), using the best plane from the 3 principal axes as the starting guess
        SymmetryEvaluator se = new SymmetryEvaluator(image, interpolator, initialPlane);
        // All-zero parameters reproduce initialPlane itself.
        float[] start = {0.0f, 0.0f, 0.0f};
        float[] d = new float[3];
        // The first step is 1 unit along the normal (mm when pixel sizes are set), and 1 degree,
        // in radians, for each rotation.
        d[0] = 1.0f; // dN - step in movement along normal
        d[1] = 1.0f * (float) Math.PI / 180.0f;    // rX
        d[2] = 1.0f * (float) Math.PI / 180.0f;    // rY

        try {
            // The optimiser minimises, and eval returns negated symmetry, so this finds the most
            // symmetric plane near the start.
            return se.getPlane(new Optimiser(se, start, d, FTOL, MAX_ITERATIONS).findMinimum());
        } catch (InvalidArgumentException iae) {
            throw new FitException(iae.getMessage());
        }
    } // getPlaneOfSymmetry()

    /**
     * Get the reflection symmetry about a plane.
     *
     * @param image        the image.
     * @param interpolator the interpolator to use if necessary, which must be set up with the image.
     * @return the reflection symmetry.
     */
    final float getSymmetry(final ReadableImage image,
                            final VolumeInterpolator interpolator) {

        final int nx, ny, nz;
        nx = image.getNCols();
        ny = image.getNRows();
        nz = image.getTotalNSlices();
        float pixelXSize = 1.0f;
        try {
            pixelXSize = image.getPixelXSize();
        } catch (ParameterNotSetException pnse) {
            // do nothing
        }
        float pixelYSize = 1.0f;
        try {
            pixelYSize = image.getPixelYSize();
        } catch (ParameterNotSetException pnse) {
            // do nothing
        }
        float pixelZSize = 1.0f;
        try {
            pixelZSize = image.getPixelZSize();
        } catch (ParameterNotSetException pnse) {
            // do nothing
        }

        // The sampling step is the mean pixel size in every direction.
        final float meanPixelSize = (pixelXSize + pixelYSize + pixelZSize) / 3;
        final float xSize = nx * pixelXSize;
        final float ySize = ny * pixelYSize;
        final float zSize = nz * pixelZSize;
        float maxSize = xSize;
        if (ySize > maxSize)
            maxSize = ySize;
        if (zSize > maxSize)
            maxSize = zSize;

        // allocate space for intermediate values calculations
        Point3f point = new Point3f();
        Vector3f v0off = new Vector3f();
        Vector3f v1off = new Vector3f();
        Vector3f normalOff = new Vector3f();
        // i and j each take 1 + floor(maxSize/step) values, and k takes floor(maxSize/2/step).
        // Example: maxSize 256 with step 1 gives 257 * 257 * 128 points.
        final int nPoints = (1 + (int) (maxSize / meanPixelSize)) * (1 + (int) (maxSize / meanPixelSize)) * (int) (maxSize / 2 / meanPixelSize);
        float[] x = new float[nPoints * 3];   // for semi-infinite slab
        float[] y = new float[nPoints * 3];   // mirror image
        float[] sx = new float[nPoints];
        float[] sy = new float[nPoints];
        double S = 0.0D;

        int counter = 0;
        for (int ii = 0; ii <= (int) (maxSize / meanPixelSize); ii++) {
            final float i = -maxSize / 2.0f + ii * meanPixelSize;
            v0off.set(v0);
            v0off.scale(i);
            for (int jj = 0; jj <= (int) (maxSize / meanPixelSize); jj++) {
                final float j = -maxSize / 2.0f + jj * meanPixelSize;
                v1off.set(v1);
                v1off.scale(j);
                // k starts at one step rather than 0, because a point on the plane would be its
                // own mirror.
                for (int kk = 1; kk <= (int) (maxSize / 2 / meanPixelSize); kk++) {
                    final float k = kk * meanPixelSize;
                    normalOff.set(normal);
                    normalOff.scale(k);
                    point.set(p);
                    point.add(v0off);
                    point.add(v1off);
                    point.add(normalOff);
                    x[3 * counter + 0] = point.x;
                    x[3 * counter + 1] = point.y;
                    x[3 * counter + 2] = point.z;
                    // Subtracting the normal offset twice gives p + i*v0 + j*v1 - k*normal, the
                    // reflection of the point just stored.
                    point.sub(normalOff);
                    point.sub(normalOff);
                    y[3 * counter + 0] = point.x;
                    y[3 * counter + 1] = point.y;
                    y[3 * counter + 2] = point.z;
                    counter++;
                } // k (mirror planes)
            } // j
        } // i

        // do interpolation of both semi-infinite slab and mirror image, at the same time
        interpolator.interpolate(x, sx);
        interpolator.interpolate(y, sy);
        int nc = 0;
        for (int i = 0; i < sx.length; i++) {
            // Pairs that are both 0 (background or outside the volume) are skipped so they do not
            // dilute the mean.
            if (sx[i] != 0.0f || sy[i] != 0.0f) {
                S += sx[i] * sy[i];
                nc++;
            }
        }

        // If every pair is 0, nc is 0 and the result is NaN.
        return (float) (S / (double) nc);
    } // getSymmetry

    /**
     * Generates a string representation of the Plane3D.
     *
     * @return a String.
     */
    @Override
    public String toString() {
        return "Plane3D, p=" + this.p + " normal=" + this.normal;
    }

    /**
     * Objective for the optimiser: a plane expressed as a shift and two rotations relative to a
     * fixed start plane.
     */
    static class SymmetryEvaluator implements Objective {

        private final ReadableImage image;
        private final VolumeInterpolator interpolator;
        private final Plane3D startPlane;

        SymmetryEvaluator(final ReadableImage image,
                          final VolumeInterpolator interpolator,
                          final Plane3D initialPlane) {
            this.image = image;
            this.interpolator = interpolator;
            this.startPlane = initialPlane;
        }

        /**
         * Gets the number of variables to be optimised.
         */
        @Override
        public int getNVars() {
            return 3;
        }

        /**
         * Gets the value of the objective function being optimised.
         *
         * @param params  an array of 3 parameters, describing: (0) translation along the normal of the starting plane, dN;
         *                (1) rotation about the x axis, in radians, rX; and
         *                (2) rotation about the y axis, rY.
         * @param verbose if set to <code>true</code>, prints details of the evaluation process and optimisation progress.
         */
        @Override
        public float eval(final float params[],
                          final boolean verbose) {

            float symmetryVal = 0.0f;
            try {
                Plane3D plane = this.getPlane(params);
                symmetryVal = plane.getSymmetry(this.image, this.interpolator);
                if (verbose) {
                    new Exception().printStackTrace();
                    System.out.println("dN=" + params[0] +
                            " rX=" + params[1] * 180.0f / Math.PI +
                            " rY=" + params[2] * 180.0f / Math.PI +
                            " symmetry=" + symmetryVal);
                }
            } catch (InvalidImageException e) {
                // eval cannot declare checked exceptions, so the failure is rethrown unchecked.
                throw new IllegalArgumentException(e.getMessage(), e);
            }

            // Negated because the optimiser minimises, so higher symmetry gives a lower cost.
            float costVal = -symmetryVal;

            return costVal;
        } // eval

        /**
         * Gets the plane determined by the parameters.
         *
         * @param params the parameters.
         * @return the plane.
         */
        Plane3D getPlane(final float params[]) {
            final float dN = params[0];
            final float rX = params[1];
            final float rY = params[2];

            // shift the plane along the normal to the plane, by an amount dN
            Point3f point = new Point3f(this.startPlane.p);
            Vector3f normalOff = new Vector3f(this.startPlane.normal);  // amount along normal to shift plane
            normalOff.scale(dN);
            point.add(normalOff);

            // rotate plane about x, then y
            Transform3D rotateX = new Transform3D();
            rotateX.rotX(rX);
            Transform3D rotateY = new Transform3D();
            rotateY.rotY(rY);
            Vector3f newV0 = new Vector3f(this.startPlane.v0);
            rotateX.transform(newV0);
            rotateY.transform(newV0);
            Vector3f newV1 = new Vector3f(this.startPlane.v1);
            rotateX.transform(newV1);
            rotateY.transform(newV1);

            // Rotation keeps v0 and v1 non-collinear, so the constructor checks still pass.
            return new Plane3D(point, newV0, newV1);
        }

    } // class SymmetryEvaluator

} // class Plane3D
