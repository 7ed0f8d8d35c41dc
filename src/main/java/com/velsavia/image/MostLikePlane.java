/*
 * Classifies image slices as axial, coronal or sagittal according to which patient axis the slice
 * normal lies most nearly along, and converts between planes and their names. The normal comes
 * either from an explicit slice vector or from the cross product of the row and column vectors.
 * Each constant except UNKNOWN also holds a standard row, column and normal vector set, which is
 * handed out only as copies so the shared constants cannot be altered.
 */
package com.velsavia.image;

import com.velsavia.util.InvalidArgumentException;

import javax.vecmath.Vector3f;

/**
 * The anatomical plane that an image's slices lie most nearly in, judged from the slice normal in
 * patient (LPS) coordinates.
 */
public enum MostLikePlane {
    /**
     * Axial (transverse) slices: the normal lies nearest the z (superior) axis.
     */
    AXIAL("axial", new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, 1.0f, 0.0f), new Vector3f(0.0f, 0.0f, 1.0f)),
    /**
     * Coronal slices: the normal lies nearest the y (posterior) axis.
     */
    CORONAL("coronal", new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, 0.0f, -1.0f), new Vector3f(0.0f, 1.0f, 0.0f)),
    /**
     * Sagittal slices: the normal lies nearest the x (left) axis.
     */
    SAGITTAL("sagittal", new Vector3f(0.0f, 1.0f, 0.0f), new Vector3f(0.0f, 0.0f, -1.0f), new Vector3f(1.0f, 0.0f, 0.0f)),
    /**
     * The plane is not known.
     */
    UNKNOWN("unknown", null, null, null);

    /**
     * Lower-case label used both by toString and by the name lookup, so the toString output of a
     * constant always parses back to that same constant.
     */
    private final String name;
    /**
     * Row, column and normal vectors in that order; null only for UNKNOWN.
     */
    private final Vector3f[] orientation;

    private MostLikePlane(final String name, final Vector3f row, final Vector3f col, final Vector3f normal) {
        this.name = name;
        // A null row marks UNKNOWN, so the other two arguments are not looked at.
        this.orientation = row == null ? null : new Vector3f[]{row, col, normal};
    }

    /**
     * Finds the plane from the image orientation vectors (row, column and, optionally, slice direction).
     *
     * @param orientation the orientation vectors; may be null.
     * @return the most-like plane, or UNKNOWN if the orientation is not given.
     */
    public static MostLikePlane getInstance(final Vector3f[] orientation) {
        if (orientation == null || orientation.length < 2 || orientation[0] == null || orientation[1] == null)
            return UNKNOWN;
        final Vector3f normal = new Vector3f();
        // An explicit slice direction wins; otherwise the normal is row × column, which is the
        // zero vector when the two vectors are parallel.
        if (orientation.length > 2 && orientation[2] != null)
            normal.set(orientation[2]);
        else
            normal.cross(orientation[0], orientation[1]);
        // Only the size of each component matters, so a normal of (0, 0, -1) classifies the same
        // as (0, 0, 1).
        final float x = Math.abs(normal.x);
        final float y = Math.abs(normal.y);
        final float z = Math.abs(normal.z);
        if (x == 0.0f && y == 0.0f && z == 0.0f)
            return UNKNOWN;
        // Ties go to the earlier test: (0.5, 0.5, 0.5) is AXIAL, and (0.6, 0.6, 0.5) is CORONAL
        // because y only has to equal x.
        if (z >= x && z >= y)
            return AXIAL;
        if (y >= x)
            return CORONAL;
        return SAGITTAL;
    }

    /**
     * Finds the plane from its name (case is ignored).
     *
     * @param name the plane's name, such as "axial".
     * @return the plane.
     * @throws InvalidArgumentException if the name is not that of a plane.
     */
    public static MostLikePlane getInstance(final String name) throws InvalidArgumentException {
        if (name != null)
            for (MostLikePlane plane : values())
                if (plane.name.equalsIgnoreCase(name.trim()))
                    return plane;
        throw new InvalidArgumentException("unknown scan plane: " + name);
    }

    /**
     * Returns the usual orientation vectors (row, column, slice) for this plane.
     *
     * @return a copy of the three vectors, or null for UNKNOWN.
     */
    public Vector3f[] getImageOrientationPatient() {
        if (this.orientation == null)
            return null;
        // New vectors are made on every call because Vector3f is mutable and the stored ones are
        // shared by all users of the constant.
        return new Vector3f[]{new Vector3f(this.orientation[0]), new Vector3f(this.orientation[1]),
                              new Vector3f(this.orientation[2])};
    }

    @Override
    public String toString() {
        return this.name;
    }
}
