/*
 * Holds an affine registration transform as nullable Floats, where a non-null value means the
 * optimiser varies that parameter. The private all() array fixes one order of fifteen parameters,
 * and every flat view follows it: initial values, setValues, step sizes, names and descriptions.
 * setAll writes that array back. The optimiser reads getInitialValues and getParameterScales and
 * passes new values to setValues. getTransform then builds the 4x4 matrix from the current values,
 * using identity values for any null parameter. The centre of rotation is outside that order and
 * is never varied.
 */
package com.velsavia.apps.register;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.util.InvalidArgumentException;

/**
 * The parameters of an affine registration transform: rotations (radians), translations (mm), scales and shears.
 * <p>
 * A parameter that is non-null is varied during registration, starting from its value; a null parameter is not
 * varied, and takes its identity value (0 for rotations, translations and shears, 1 for scales). The centre of
 * rotation (mm) defaults to the origin of the image coordinates.
 */
public class AffineParameters
{
	/** Rotations about the x, y and z axes (radians), or null if not varied. */
	Float rotX, rotY, rotZ;

	/** Translations along the x, y and z axes (mm), or null if not varied. */
	Float transX, transY, transZ;

	/** Shears, or null if not varied. */
	Float shearXY, shearXZ, shearYX, shearYZ, shearZX, shearZY;

	/** Scales along the x, y and z axes, or null if not varied. */
	Float scaleX, scaleY, scaleZ;

	/** The centre of rotation (mm), or null for the origin. */
	Float centreX, centreY, centreZ;

	/**
	 * Constructor with each parameter given: a non-null value is varied, starting from that value.
	 *
	 * @param rotX    rotation about x (radians), or null.
	 * @param rotY    rotation about y (radians), or null.
	 * @param rotZ    rotation about z (radians), or null.
	 * @param transX  translation along x (mm), or null.
	 * @param transY  translation along y (mm), or null.
	 * @param transZ  translation along z (mm), or null.
	 * @param shearXY the xy shear, or null.
	 * @param shearXZ the xz shear, or null.
	 * @param shearYZ the yz shear, or null.
	 * @param scaleX  the x scale, or null.
	 * @param scaleY  the y scale, or null.
	 * @param scaleZ  the z scale, or null.
	 * @param centreX the x coordinate of the centre of rotation (mm), or null.
	 * @param centreY the y coordinate of the centre of rotation (mm), or null.
	 * @param centreZ the z coordinate of the centre of rotation (mm), or null.
	 */
	public AffineParameters(Float rotX, Float rotY, Float rotZ,
							Float transX, Float transY, Float transZ,
							Float shearXY, Float shearXZ, Float shearYZ,
							Float scaleX, Float scaleY, Float scaleZ,
							Float centreX, Float centreY, Float centreZ)
	{
		this.rotX = rotX;
		this.rotY = rotY;
		this.rotZ = rotZ;
		this.transX = transX;
		this.transY = transY;
		this.transZ = transZ;
		this.shearXY = shearXY;
		this.shearXZ = shearXZ;
		this.shearYZ = shearYZ;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.scaleZ = scaleZ;
		this.centreX = centreX;
		this.centreY = centreY;
		this.centreZ = centreZ;
	}

	/**
	 * Constructor from the degrees of freedom, starting at the identity transform.
	 *
	 * @param dof letters that say which parameters are varied: T (translations), R (rotations), S (scales) and
	 *            A (full affine: translations, rotations, scales and shears).
	 * @throws IllegalArgumentException if the letters are not recognised.
	 */
	public AffineParameters(final String dof)
	{
		// Letters are matched without regard to case, and repeats are allowed. For example, "tr"
		// varies the three translations and three rotations and leaves scales, shears and centre
		// null.
		final String d = dof.toUpperCase();
		if (d.isEmpty() || !d.matches("[TRSA]+"))
			throw new IllegalArgumentException("bad degrees of freedom \"" + dof + "\": use letters from T, R, S and A");
		final boolean all = d.indexOf('A') >= 0;
		final Float zero = 0.0f;
		final Float one = 1.0f;
		if (all || d.indexOf('T') >= 0)
			this.transX = this.transY = this.transZ = zero;
		if (all || d.indexOf('R') >= 0)
			this.rotX = this.rotY = this.rotZ = zero;
		if (all || d.indexOf('S') >= 0)
			this.scaleX = this.scaleY = this.scaleZ = one;
		// Only shearXY, shearXZ and shearYZ are set, so "A" varies twelve parameters and shearYX,
		// shearZX and shearZY stay null.
		if (all)
			this.shearXY = this.shearXZ = this.shearYZ = zero;
	}

	/**
	 * Copy constructor.
	 *
	 * @param p the parameters to copy.
	 */
	public AffineParameters(final AffineParameters p)
	{
		// The fifteen-argument constructor takes only three shears, so the other three are copied
		// separately after it.
		this(p.rotX, p.rotY, p.rotZ, p.transX, p.transY, p.transZ, p.shearXY, p.shearXZ, p.shearYZ,
			 p.scaleX, p.scaleY, p.scaleZ, p.centreX, p.centreY, p.centreZ);
		this.shearYX = p.shearYX;
		this.shearZX = p.shearZX;
		this.shearZY = p.shearZY;
	}

	/** @return all the parameters, in a fixed order. */
	private Float[] all()
	{
		// This order (rotations, translations, scales, then shears) differs from the
		// fifteen-argument constructor's, which puts shears before scales. NAMES, setAll and the
		// step array in getParameterScales must all keep this exact order.
		return new Float[]{this.rotX, this.rotY, this.rotZ, this.transX, this.transY, this.transZ,
						   this.scaleX, this.scaleY, this.scaleZ,
						   this.shearXY, this.shearXZ, this.shearYX, this.shearYZ, this.shearZX, this.shearZY};
	}

	/** Names of the parameters in the order of {@link #all()}. */
	private static final String[] NAMES = {"rotX", "rotY", "rotZ", "transX", "transY", "transZ",
										   "scaleX", "scaleY", "scaleZ",
										   "shearXY", "shearXZ", "shearYX", "shearYZ", "shearZX", "shearZY"};

	/** Sets the parameters from an array in the order of {@link #all()}. */
	private void setAll(final Float[] v)
	{
		// The indices must match the positions in all(); a mismatch would silently swap
		// parameters.
		this.rotX = v[0];
		this.rotY = v[1];
		this.rotZ = v[2];
		this.transX = v[3];
		this.transY = v[4];
		this.transZ = v[5];
		this.scaleX = v[6];
		this.scaleY = v[7];
		this.scaleZ = v[8];
		this.shearXY = v[9];
		this.shearXZ = v[10];
		this.shearYX = v[11];
		this.shearYZ = v[12];
		this.shearZX = v[13];
		this.shearZY = v[14];
	}

	/**
	 * @return the number of parameters that are varied.
	 */
	public int getNVars()
	{
		int n = 0;
		for (final Float f : all())
			if (f != null)
				n++;
		return n;
	}

	/**
	 * @return the number of parameters that are varied.
	 */
	public int getNFreeParameters()
	{
		return getNVars();
	}

	/**
	 * @return the current values of the varied parameters.
	 */
	public float[] getInitialValues()
	{
		// The values are packed in all() order with nulls skipped. For example, "TR" gives six
		// zeros, with the rotations before the translations.
		final float[] v = new float[getNVars()];
		int i = 0;
		for (final Float f : all())
			if (f != null)
				v[i++] = f;
		return v;
	}

	/**
	 * Sets the values of the varied parameters.
	 *
	 * @param values the values, in the order of {@link #getInitialValues()}.
	 * @throws InvalidArgumentException if there is not one value for each varied parameter.
	 */
	public void setValues(final float[] values)
		throws InvalidArgumentException
	{
		// This check comes before any field is touched, so a wrong-length array leaves the
		// parameters unchanged.
		if (values.length != getNVars())
			throw new InvalidArgumentException(values.length + " values given for " + getNVars() + " parameters");
		final Float[] a = all();
		int i = 0;
		// Only non-null slots are replaced, in order, so values[0] goes to the first varied
		// parameter in all() order and unvaried parameters stay null.
		for (int k = 0; k < a.length; k++)
			if (a[k] != null)
				a[k] = values[i++];
		setAll(a);
	}

	/**
	 * Stops the parameters that move out of the x-y plane from being varied.
	 */
	public void restrictToTwoD()
	{
		// What remains variable is the in-plane set: rotZ, transX, transY, scaleX, scaleY, shearXY
		// and shearYX, for each of them that was varied before.
		this.rotX = this.rotY = null;
		this.transZ = null;
		this.scaleZ = null;
		this.shearXZ = this.shearYZ = this.shearZX = this.shearZY = null;
	}

	/**
	 * Sets up these parameters for registration of sub-sampled images: the shears are not varied.
	 */
	void initForSubSampling()
	{
		// Rotations, translations, scales and the centre keep their values and whether they are
		// varied.
		this.shearXY = this.shearXZ = this.shearYX = this.shearYZ = this.shearZX = this.shearZY = null;
	}

	/**
	 * Takes the choice of varied parameters from other parameters, keeping the current values of those varied in
	 * both.
	 *
	 * @param settings the parameters whose choice of varied parameters is taken.
	 */
	void copySettingsFrom(final AffineParameters settings)
	{
		final Float[] a = all();
		final Float[] s = settings.all();
		// Each slot is decided separately. A null in settings clears it. A value in settings fills
		// a slot that is null here. A slot varied in both keeps its own value. For example, if
		// this instance has rotZ=0.1 and settings have rotZ=0 and transX=2, then rotZ stays 0.1
		// and transX starts at 2.
		for (int k = 0; k < a.length; k++)
			if (s[k] == null)
				a[k] = null;
			else if (a[k] == null)
				a[k] = s[k];
		setAll(a);
		// The centre is copied as is, even when it is null, so the settings' centre always
		// replaces this one.
		this.centreX = settings.centreX;
		this.centreY = settings.centreY;
		this.centreZ = settings.centreZ;
	}

	/**
	 * Works out the initial step of each varied parameter for the optimiser: one voxel for translations, and for
	 * the other parameters the change that moves the edge of the image by about one voxel.
	 *
	 * @param voxX    the voxel size in x (mm).
	 * @param voxY    the voxel size in y (mm).
	 * @param voxZ    the voxel size in z (mm).
	 * @param nCols   the number of columns.
	 * @param nRows   the number of rows.
	 * @param nSlices the number of slices.
	 * @param limits  the registration limits, or null; a step is kept within half the tolerance of its parameter
	 *                (translation tolerances are fractions of the field of view).
	 * @return the steps, in the order of {@link #getInitialValues()}.
	 */
	float[] getParameterScales(final float voxX, final float voxY, final float voxZ,
							   final int nCols, final int nRows, final int nSlices,
							   final RegistrationLimits limits)
	{
		// Each half-extent is at least one voxel, so a single-slice image still gives a non-zero
		// size to divide by in the steps below.
		final float halfX = Math.max(nCols * voxX / 2.0f, voxX);
		final float halfY = Math.max(nRows * voxY / 2.0f, voxY);
		final float halfZ = Math.max(nSlices * voxZ / 2.0f, voxZ);
		final float maxHalf = Math.max(halfX, Math.max(halfY, halfZ));
		final float minVox = Math.min(voxX, Math.min(voxY, voxZ));
		// This is the rotation that moves the farthest edge by the smallest voxel. For example,
		// 256 x 256 voxels of 1 mm with 20 slices of 5 mm give halves of 128, 128 and 50, so the
		// angle is atan2(1, 128), about 0.0078 rad.
		final float angle = (float) Math.atan2(minVox, maxHalf);
		// The entries are in all() order. A scale step of vox/half changes the extent by one
		// voxel. shearXY steps by voxX/halfY because it moves x in proportion to y, so at y =
		// halfY it shifts x by one voxel.
		final float[] steps = {angle, angle, angle, voxX, voxY, voxZ,
							   voxX / halfX, voxY / halfY, voxZ / halfZ,
							   voxX / halfY, voxX / halfZ, voxY / halfX, voxY / halfZ, voxZ / halfX, voxZ / halfY};
		if (limits != null)
		{
			// Translation tolerances are turned from field-of-view fractions into mm by
			// multiplying by 2 x half. For example, 0.01 of a 256 mm field is 2.56 mm, which caps
			// the step at 1.28 mm. One shear tolerance covers all six shears.
			final Double[] tol = {limits.rotXTolerance, limits.rotYTolerance, limits.rotZTolerance,
								  limits.transXTolerance == null ? null : limits.transXTolerance * 2.0 * halfX,
								  limits.transYTolerance == null ? null : limits.transYTolerance * 2.0 * halfY,
								  limits.transZTolerance == null ? null : limits.transZTolerance * 2.0 * halfZ,
								  limits.scaleXTolerance, limits.scaleYTolerance, limits.scaleZTolerance,
								  limits.shearTolerance, limits.shearTolerance, limits.shearTolerance,
								  limits.shearTolerance, limits.shearTolerance, limits.shearTolerance};
			// A step is only ever made smaller here; a null tolerance leaves the step as derived.
			for (int k = 0; k < steps.length; k++)
				if (tol[k] != null)
					steps[k] = (float) Math.min(steps[k], tol[k] / 2.0);
		}
		// Steps of unvaried parameters are dropped, leaving one step for each entry of
		// getInitialValues.
		final Float[] a = all();
		final float[] result = new float[getNVars()];
		int i = 0;
		for (int k = 0; k < a.length; k++)
			if (a[k] != null)
				result[i++] = steps[k];
		return result;
	}

	/**
	 * Works out the transform given by these parameters: scale, then shear, then rotate (about x, then y, then z)
	 * about the centre of rotation, then translate.
	 *
	 * @return the transform.
	 */
	public AffineTransform3D getTransform()
	{
		final double ax = val(this.rotX, 0.0f), ay = val(this.rotY, 0.0f), az = val(this.rotZ, 0.0f);
		final double cx = Math.cos(ax), sx = Math.sin(ax);
		final double cy = Math.cos(ay), sy = Math.sin(ay);
		final double cz = Math.cos(az), sz = Math.sin(az);
		final double[][] rx = {{1, 0, 0}, {0, cx, -sx}, {0, sx, cx}};
		final double[][] ry = {{cy, 0, sy}, {0, 1, 0}, {-sy, 0, cy}};
		final double[][] rz = {{cz, -sz, 0}, {sz, cz, 0}, {0, 0, 1}};
		final double[][] shear = {{1, val(this.shearXY, 0.0f), val(this.shearXZ, 0.0f)},
								  {val(this.shearYX, 0.0f), 1, val(this.shearYZ, 0.0f)},
								  {val(this.shearZX, 0.0f), val(this.shearZY, 0.0f), 1}};
		final double[][] scale = {{val(this.scaleX, 1.0f), 0, 0}, {0, val(this.scaleY, 1.0f), 0}, {0, 0, val(this.scaleZ, 1.0f)}};
		// The matrix is m = Rz·Ry·Rx·Shear·Scale, so a column vector is scaled first and rotated
		// about z last.
		final double[][] m = mul(rz, mul(ry, mul(rx, mul(shear, scale))));
		final double[] c = {val(this.centreX, 0.0f), val(this.centreY, 0.0f), val(this.centreZ, 0.0f)};
		final double[] t = {val(this.transX, 0.0f), val(this.transY, 0.0f), val(this.transZ, 0.0f)};
		final float[] e = new float[16];
		for (int r = 0; r < 3; r++)
		{
			// Each row's offset is c + t − M·c, giving p' = M(p − c) + c + t, so the centre maps
			// to itself plus the translation. With no rotation, shear or scale, the offset is
			// simply t.
			double offset = c[r] + t[r];
			for (int k = 0; k < 3; k++)
			{
				// The matrix is filled row by row with the offset in the fourth column. Elements
				// 12 to 14 stay zero and element 15 is set to one, giving a bottom row of 0 0 0 1.
				e[r * 4 + k] = (float) m[r][k];
				offset -= m[r][k] * c[k];
			}
			e[r * 4 + 3] = (float) offset;
		}
		e[15] = 1.0f;
		return new AffineTransform3D(e);
	}

	/** @return the value, or the default if null. */
	private static double val(final Float f, final float dflt)
	{
		return (f == null) ? dflt : f;
	}

	/** @return the product of two 3x3 matrices. */
	private static double[][] mul(final double[][] a, final double[][] b)
	{
		// New Java arrays start at zero, so the += below builds each sum without an explicit
		// clear.
		final double[][] p = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < 3; k++)
					p[i][j] += a[i][k] * b[k][j];
		return p;
	}

	/**
	 * @return the names of the varied parameters, separated by spaces.
	 */
	public String getNamesString()
	{
		final StringBuilder sb = new StringBuilder();
		final Float[] a = all();
		// Names follow all() order and cover only varied parameters, so they line up with
		// getValuesString and getInitialValues. With nothing varied, the result is the empty
		// string.
		for (int k = 0; k < a.length; k++)
			if (a[k] != null)
				sb.append(sb.length() == 0 ? "" : " ").append(NAMES[k]);
		return sb.toString();
	}

	/**
	 * @return the values of the varied parameters, separated by spaces.
	 */
	public String getValuesString()
	{
		final StringBuilder sb = new StringBuilder();
		for (final Float f : all())
			if (f != null)
				sb.append(sb.length() == 0 ? "" : " ").append(f);
		return sb.toString();
	}

	/**
	 * @return the varied parameters as name=value pairs.
	 */
	public String getDescription()
	{
		final StringBuilder sb = new StringBuilder();
		final Float[] a = all();
		for (int k = 0; k < a.length; k++)
			if (a[k] != null)
				sb.append(sb.length() == 0 ? "" : " ").append(NAMES[k]).append('=').append(a[k]);
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return getDescription();
	}
}
