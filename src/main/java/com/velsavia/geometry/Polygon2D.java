package com.velsavia.geometry;

import com.velsavia.fourier.FitException;
import com.velsavia.fourier.SeriesDb;
import com.velsavia.platform.ExitStatus;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector2f;

/**
 * Utility class for working with polygons in two dimensions.
 */
public class Polygon2D
{
    // instance variables
    private final Point2f vertices[];

    /**
     * Cached per-vertex results. Null means not yet computed or stale; getRadii and getNormals
     * fill both arrays together.
     */
    float radii[] = null;

    Vector2f normals[] = null;

    /**
     * Construct a trivial regular polygon.
     * <p>
     * The polygon is centred on the centre parameter, and inscribed in a circle of radius, radius.
     * The vertices are evenly distributed around this circle, starting from an angle of zero, going anticlockwise.
     *
     * @param radius    the radius.
     * @param centre    the centre.
     * @param nVertices the number of vertices.
     */
    public Polygon2D(float radius, Point2f centre, int nVertices)
    {
        // Example: radius 1, centre (0,0), nVertices 4 gives about (1,0), (0,1), (-1,0), (0,-1).
        // Zero vertices gives an empty polygon; a negative count throws.
        this.vertices = new Point2f[nVertices];
        for (int i = 0; i < nVertices; i++)
            this.vertices[i] = new Point2f(centre.x + radius * (float) StrictMath.cos(StrictMath.PI * 2 * i / nVertices),
                centre.y + radius * (float) StrictMath.sin(StrictMath.PI * 2 * i / nVertices));
    } // constructor

    /**
     * Get the number of vertices.
     */
    public int getNVertices()
    {
        return this.vertices.length;
    } // getNVertices() method

    /**
     * Get a vertex, given its index.
     *
     * @param i the vertex index.
     */
    public Point2f getVertex(int i)
    {
        // Returns the stored point, not a copy. Changing it does not clear the cached radii and
        // normals, unlike setVertices.
        return this.vertices[i];
    }

    /**
     * Set all the vertices.
     *
     * @param vertices the new vertices, which must be no more than getNVertices()
     */
    public void setVertices(Point2f vertices[])
    {
        // Each point is copied, so the caller may reuse its array. A longer array throws
        // ArrayIndexOutOfBoundsException; a shorter one leaves the trailing vertices unchanged.
        for (int i = 0; i < vertices.length; i++)
            this.vertices[i] = new Point2f(vertices[i]);
        this.radii = null; // NB we have to recompute this
        this.normals = null; // NB we have to recompute this
    } // setVertices() method

    /**
     * Get the radii of each vertex (i.e. the radius of the circle fitted to the vertex and its two neighbours).
     * <p>
     * The values are only calculated once.
     *
     * @return the radii. If no radius can be computed at a vertex (i.e. if a linear fit occurs because
     * the two neighbour vertices are along a straight line), then the radius is set to Float.MAX_VALUE.
     */
    public float[] getRadii()
    {
        if (this.radii == null)
            this.computeRadiiAndNormals();
        // The same cached array is returned on every call until the vertices are set again.
        return this.radii;
    } // getRadii() method

    /**
     * Get the normals of each vertex (i.e. the normal to the circle fitted to the vertex and its two neighbours).
     * <p>
     * The values are only calculated once.
     *
     * @return the normals. If no radius can be computed at a vertex (i.e. if a linear fit occurs because
     * the two neighbour vertices are along a straight line), then the normal is normal to the line
     * joining the three vertices.
     */
    public Vector2f[] getNormals()
    {
        if (this.normals == null)
            this.computeRadiiAndNormals();
        return this.normals;
    } // getNormals() method

    /**
     * Compute the radii and normals.
     */
    private void computeRadiiAndNormals()
    {
        int nVertices = this.vertices.length;
        this.radii = new float[nVertices];
        this.normals = new Vector2f[nVertices];

        Point2f centroid = new Point2f(); // centroid of the polygon
        for (int i = 0; i < nVertices; i++)
            centroid.add(this.vertices[i]);
        // This is the mean of the vertices, not the area centroid. It is used only to choose the
        // normal's sign.
        centroid.scale(1 / (float) nVertices);

        Vector2f radial = new Vector2f();

        for (int i = 0; i < nVertices; i++)
        {
            Point2f p1; // the previous vertex
            // Indices wrap, so the first and last vertices are each other's neighbours.
            if (i == 0)
                p1 = this.vertices[nVertices - 1];
            else
                p1 = this.vertices[i - 1];

            Point2f p2 = this.vertices[i]; // this vertex

            Point2f p3; // the next vertex
            if (i == (nVertices - 1))
                p3 = this.vertices[0];
            else
                p3 = this.vertices[i + 1];

            try
            {
                Circle circle = circumcircle(p1, p2, p3); // fit a circle to the three vertices
                this.radii[i] = circle.getRadius();
                Point2f circleCentre = circle.getCentre();
                this.normals[i] = new Vector2f(p2);
                this.normals[i].sub(circleCentre);
                this.normals[i].normalize();
                radial.set(p2);
                radial.sub(centroid);
                // The fitted-circle direction points inward or outward depending on local
                // concavity. Flipping against the vertex mean makes the normal point away from it.
                if (this.normals[i].dot(radial) < 0)
                    this.normals[i].scale(-1);
            }
            catch (FitException e)
            {
                // Float.MAX_VALUE marks a straight run of three vertices, as documented on
                // getRadii.
                this.radii[i] = Float.MAX_VALUE;
                // compute normal to line through all three vertices ...
                Vector2f edge = new Vector2f(p2.x, p2.y);
                edge.sub(p1);
                // The perpendicular of edge (ex, ey) is (1, -ex/ey), since their dot product is ex
                // - ex = 0. A horizontal edge gets a vertical normal. This normal is not oriented
                // against the mean point.
                if (edge.y != 0)
                    this.normals[i] = new Vector2f(1, -edge.x / edge.y);
                else
                    this.normals[i] = new Vector2f(0, 1);
                this.normals[i].normalize();

            }

        } // for each vertex

    } // computeRadiiAndNormals() method

    /**
     * Get the circumcircle through 3 points.
     *
     * @param p1 a point in 2-dimensional space.
     * @param p2 a point in 2-dimensional space.
     * @param p3 a point in 2-dimensional space.
     * @throws FitException if the 3 points are in a straight line.
     */
    public static Circle circumcircle(Point2f p1,
                                      Point2f p2,
                                      Point2f p3)
        throws FitException
    {
        /* Construct a vector bisecting p1 and p2 */
        Vector2d vector1 = new Vector2d(); // a vector bisecting p1 and p2
        // The midpoint of p1 and p2 is p1 + 0.5*(p2 - p1). Double precision is used from here on
        // to limit rounding in the solve.
        Vector2d edge1 = new Vector2d(p2.x, p2.y);
        edge1.sub(new Point2d(p1.x, p1.y));
        Point2d midPoint1 = new Point2d(p1);
        vector1.scale(0.5, edge1);
        midPoint1.add(vector1);

        // This is the direction of the perpendicular bisector of p1-p2. A horizontal edge (y == 0)
        // would divide by zero, so it takes the vertical direction instead.
        if (edge1.y != 0)
            vector1 = new Vector2d(1, -edge1.x / edge1.y); // a unit vector perpendicular to edge1
        else
            vector1 = new Vector2d(0, 1);
        vector1.normalize();

        /* Construct a vector bisecting p1 and p3 */
        Vector2d vector2 = new Vector2d(); // a vector bisecting p1 and p3
        Vector2d edge2 = new Vector2d(p3.x, p3.y);
        edge2.sub(new Point2d(p1.x, p1.y));
        Point2d midPoint2 = new Point2d(p1);
        vector2.scale(0.5, edge2);
        midPoint2.add(vector2);

        if (edge2.y != 0)
            vector2 = new Vector2d(1, -edge2.x / edge2.y); // a unit vector perpendicular to edge2
        else
            vector2 = new Vector2d(0, 1);
        vector2.normalize();

        /*
            Solve for the scale factors, f1 and f2, such that
            f1*vector1+midPoint1 = f2*vector2+midPoint2.

            So f1*vector1 = (midPoint2-midpoint1)+f2*vector2
            OK, f1*vector1.x = (midPoint2.x-midpoint1.x)+f2*vector2.x
            and f1*vector1.y = (midPoint2.y-midpoint1.y)+f2*vector2.y.
            ie:
            vector1.x -vector2.x f1   midPoint2.x-midpoint1.x
                                  * =
            vector1.y -vector2.y f2   midpoint2.y-midpoint1.y

          */
        Vector2d diff = new Vector2d(midPoint2);
        diff.sub(midPoint1);
        // The columns are the two bisector directions. The matrix is singular when the bisectors
        // are parallel, i.e. the three points are collinear.
        double a[][] = {{vector1.x, -vector2.x}, {vector1.y, -vector2.y}};
        double f[];
        try
        {
            // invert the matrix in place, then solve for f1, f2
            SeriesDb.invert(a);
            // f = inverse(a) * diff; only f[0] is needed to locate the centre.
            f = new double[]{a[0][0] * diff.x + a[0][1] * diff.y, a[1][0] * diff.x + a[1][1] * diff.y};
        }
        catch (FitException e)
        {
            // Any failure to invert is reported as collinear points.
            throw new FitException("3 points are in a straight line");
        }

        /* The circle centre is at midPoint1+f1*vector1 */
        Point2d centre = new Point2d(midPoint1);
        vector1.scale(f[0]);
        centre.add(vector1);
        Vector2d radiusVec = new Vector2d(centre);
        radiusVec.sub(new Point2d(p1.x, p1.y));
        // Measured to p1; by construction it equals the distance to p2 and p3 up to rounding.
        // Example: (1,0), (0,1), (-1,0) give midPoint1 (0.5,0.5) and f1 = -0.5*sqrt(2), so the
        // centre is (0,0) and the radius is 1.
        float radius = (float) radiusVec.length();
        return new Circle((float) centre.x, (float) centre.y, radius);
    } // circumcircle() method

    /**
     * Tests the Polygon2D class.
     *
     * @param args the command line arguments - ignored.
     */
    public static void selfTest(String[] args)
    {
        System.out.print("Testing Polygon2D: ");

        /* Test the circumcircle() method. */

        Point2f centre = new Point2f(0.0f, 0.0f);
        float testRadius = 1.0f;
        Point2f p1 = new Point2f(centre);
        // The angles are random, so each run tests different points on the unit circle.
        // Near-coincident points can make the fit fail or miss the 1e-5 tolerance.
        double angle = Math.random() * Math.PI * 2.0;
        Vector2f diff = new Vector2f((float) Math.cos(angle) * testRadius, (float) Math.sin(angle) * testRadius);
        p1.add(diff);
        Point2f p2 = new Point2f(centre);
        angle = Math.random() * Math.PI * 2.0;
        diff = new Vector2f((float) Math.cos(angle) * testRadius, (float) Math.sin(angle) * testRadius);
        p2.add(diff);
        Point2f p3 = new Point2f(centre);
        angle = Math.random() * Math.PI * 2.0;
        diff = new Vector2f((float) Math.cos(angle) * testRadius, (float) Math.sin(angle) * testRadius);
        p3.add(diff);

        FitException fitException = null;
        try
        {
            Circle result = Polygon2D.circumcircle(p1, p2, p3);
            float error = Math.abs(result.getRadius() - testRadius);
            if (error > 1e-5)
            {
                System.err.println("FAILED: error in calculated radius of curvature.");
                // A failure terminates the JVM with the unit-test failure status.
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
        catch (FitException e)
        {
            System.err.println("FAILED: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println("PASSED.");
    } // selfTest() method

} // Polygon2D class
