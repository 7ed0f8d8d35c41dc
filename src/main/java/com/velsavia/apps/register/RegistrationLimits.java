package com.velsavia.apps.register;

import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.vecmath.Vector3d;

/**
 * A class to handle the limits on how far registration may move the affine parameters from a reference set.<br>
 * The distance from the reference affine parameters is given by:<br>
 * d() = sum<sub>i</sub> ( (p<sub>i</sub> - q<sub>i</sub>) / E<sub>i</sub> )<sup>EXPONENT</sup>, where:<br>
 * p = current affine parameters<br>
 * q = reference affine parameters<br>
 * E = tolerance in each affine parameter, taken from the preferences<br>
 * <p>
 * Translation differences are measured in voxels of the reference image, and rotation differences are wrapped
 * into the range -pi to pi. A term in the sum is not included if its tolerance or reference parameter is null,
 * or, for the shear terms, if the current parameter is null.
 */
class RegistrationLimits
{
    /**
     * A very large exponent for the distance formula.
     */
    private static final double EXPONENT = 40.0;

    /**
     * Preference keys stored under the user node opened in the constructor. Renaming a key loses
     * the value a user has already saved.
     */
    private static final String IS_TRANS_X_LIMIT_KEY = "isTransXLimit";
    private static final String IS_TRANS_Y_LIMIT_KEY = "isTransYLimit";
    private static final String IS_TRANS_Z_LIMIT_KEY = "isTransZLimit";
    private static final String IS_ROT_X_LIMIT_KEY = "isRotXLimit";
    private static final String IS_ROT_Y_LIMIT_KEY = "isRotYLimit";
    private static final String IS_ROT_Z_LIMIT_KEY = "isRotZLimit";
    private static final String IS_SCALE_X_LIMIT_KEY = "isScaleXLimit";
    private static final String IS_SCALE_Y_LIMIT_KEY = "isScaleYLimit";
    private static final String IS_SCALE_Z_LIMIT_KEY = "isScaleZLimit";
    private static final String IS_SHEAR_LIMIT_KEY = "isShearLimit";

    /**
     * Every limit is off unless its flag has been stored as true. The stored value is read only
     * while the flag is on.
     */
    private static final boolean DEFAULT_FLAG = false;

    private static final String TRANS_X_LIMIT_KEY = "transXLimit";
    private static final String TRANS_Y_LIMIT_KEY = "transYLimit";
    private static final String TRANS_Z_LIMIT_KEY = "transZLimit";
    private static final String ROT_X_LIMIT_KEY = "rotXLimit";
    private static final String ROT_Y_LIMIT_KEY = "rotYLimit";
    private static final String ROT_Z_LIMIT_KEY = "rotZLimit";
    private static final String SCALE_X_LIMIT_KEY = "scaleXLimit";
    private static final String SCALE_Y_LIMIT_KEY = "scaleYLimit";
    private static final String SCALE_Z_LIMIT_KEY = "scaleZLimit";
    private static final String SHEAR_LIMIT_KEY = "shearLimit";

    /**
     * Translation, scale and shear limits are percentages, and the rotation limit is in degrees.
     * For example, 20 becomes a tolerance of 0.20 and 30 degrees becomes 0.5236 radians.
     */
    private static final int DEFAULT_TRANS_LIMIT = 20;
    private static final int DEFAULT_ROT_LIMIT = 30;
    private static final int DEFAULT_SCALE_LIMIT = 20;
    private static final int DEFAULT_SHEAR_LIMIT = 10;

    private static final int TRANS_TOLERANCE = 5;
    private static final int TRANS_MAX = 80;

    private static final int ROT_TOLERANCE = 5;
    private static final int ROT_MAX = 180;

    private static final int SCALE_TOLERANCE = 5;
    private static final int SCALE_MAX = 200;

    private static final int ITERATION_STEP = 1;
    private static final int MAX_ITERATIONS = 50;

    // each getter returns the stored limit, or null if that limit is switched off
    private static Integer getTransXLimit(Preferences prefs)
    {
        if (prefs.getBoolean(IS_TRANS_X_LIMIT_KEY, DEFAULT_FLAG))
            return prefs.getInt(TRANS_X_LIMIT_KEY, DEFAULT_TRANS_LIMIT);
        return null;
    }

    // each setter switches the limit off when given null
    static void setTransXLimit(Preferences prefs,
                               Integer limit)
    {
        prefs.putBoolean(IS_TRANS_X_LIMIT_KEY, limit != null);
        if (limit != null)
            prefs.putInt(TRANS_X_LIMIT_KEY, limit);
    }

    private static Integer getTransYLimit(Preferences prefs)
    {
        if (prefs.getBoolean(IS_TRANS_Y_LIMIT_KEY, DEFAULT_FLAG))
            return prefs.getInt(TRANS_Y_LIMIT_KEY, DEFAULT_TRANS_LIMIT);
        return null;
    }

    static void setTransYLimit(Preferences prefs,
                               Integer limit)
    {
        prefs.putBoolean(IS_TRANS_Y_LIMIT_KEY, limit != null);
        if (limit != null)
            prefs.putInt(TRANS_Y_LIMIT_KEY, limit);
    }

    private static Integer getTransZLimit(Preferences prefs)
    {
        if (prefs.getBoolean(IS_TRANS_Z_LIMIT_KEY, DEFAULT_FLAG))
            return prefs.getInt(TRANS_Z_LIMIT_KEY, DEFAULT_TRANS_LIMIT);
        return null;
    }

    static void setTransZLimit(Preferences prefs,
                               Integer limit)
    {
        prefs.putBoolean(IS_TRANS_Z_LIMIT_KEY, limit != null);
        if (limit != null)
            prefs.putInt(TRANS_Z_LIMIT_KEY, limit);
    }

    private static Integer getRotXLimit(Preferences prefs)
    {
        if (prefs.getBoolean(IS_ROT_X_LIMIT_KEY, DEFAULT_FLAG))
            return prefs.getInt(ROT_X_LIMIT_KEY, DEFAULT_ROT_LIMIT);
        return null;
    }

    static void setRotXLimit(Preferences prefs,
                             Integer limit)
    {
        prefs.putBoolean(IS_ROT_X_LIMIT_KEY, limit != null);
        if (limit != null)
            prefs.putInt(ROT_X_LIMIT_KEY, limit);
    }

    private static Integer getRotYLimit(Preferences prefs)
    {
        if (prefs.getBoolean(IS_ROT_Y_LIMIT_KEY, DEFAULT_FLAG))
            return prefs.getInt(ROT_Y_LIMIT_KEY, DEFAULT_ROT_LIMIT);
        return null;
    }

    static void setRotYLimit(Preferences prefs,
                             Integer limit)
    {
        prefs.putBoolean(IS_ROT_Y_LIMIT_KEY, limit != null);
        if (limit != null)
            prefs.putInt(ROT_Y_LIMIT_KEY, limit);
    }

    private static Integer getRotZLimit(Preferences prefs)
    {
        if (prefs.getBoolean(IS_ROT_Z_LIMIT_KEY, DEFAULT_FLAG))
            return prefs.getInt(ROT_Z_LIMIT_KEY, DEFAULT_ROT_LIMIT);
        return null;
    }

    static void setRotZLimit(Preferences prefs,
                             Integer limit)
    {
        prefs.putBoolean(IS_ROT_Z_LIMIT_KEY, limit != null);
        if (limit != null)
            prefs.putInt(ROT_Z_LIMIT_KEY, limit);
    }

    private static Integer getScaleXLimit(Preferences prefs)
    {
        if (prefs.getBoolean(IS_SCALE_X_LIMIT_KEY, DEFAULT_FLAG))
            return prefs.getInt(SCALE_X_LIMIT_KEY, DEFAULT_SCALE_LIMIT);
        return null;
    }

    static void setScaleXLimit(Preferences prefs,
                               Integer limit)
    {
        prefs.putBoolean(IS_SCALE_X_LIMIT_KEY, limit != null);
        if (limit != null)
            prefs.putInt(SCALE_X_LIMIT_KEY, limit);
    }

    private static Integer getScaleYLimit(Preferences prefs)
    {
        if (prefs.getBoolean(IS_SCALE_Y_LIMIT_KEY, DEFAULT_FLAG))
            return prefs.getInt(SCALE_Y_LIMIT_KEY, DEFAULT_SCALE_LIMIT);
        return null;
    }

    static void setScaleYLimit(Preferences prefs,
                               Integer limit)
    {
        prefs.putBoolean(IS_SCALE_Y_LIMIT_KEY, limit != null);
        if (limit != null)
            prefs.putInt(SCALE_Y_LIMIT_KEY, limit);
    }

    private static Integer getScaleZLimit(Preferences prefs)
    {
        if (prefs.getBoolean(IS_SCALE_Z_LIMIT_KEY, DEFAULT_FLAG))
            return prefs.getInt(SCALE_Z_LIMIT_KEY, DEFAULT_SCALE_LIMIT);
        return null;
    }

    static void setScaleZLimit(Preferences prefs,
                               Integer limit)
    {
        prefs.putBoolean(IS_SCALE_Z_LIMIT_KEY, limit != null);
        if (limit != null)
            prefs.putInt(SCALE_Z_LIMIT_KEY, limit);
    }

    private Integer getShearLimit(Preferences prefs)
    {
        if (prefs.getBoolean(IS_SHEAR_LIMIT_KEY, DEFAULT_FLAG))
            return prefs.getInt(SHEAR_LIMIT_KEY, DEFAULT_SHEAR_LIMIT);
        return null;
    }

    static void setShearLimit(Preferences prefs,
                              Integer limit)
    {
        prefs.putBoolean(IS_SHEAR_LIMIT_KEY, limit != null);
        if (limit != null)
            prefs.putInt(SHEAR_LIMIT_KEY, limit);
    }

    /**
     * The reference affine parameters.
     */
    private final AffineParameters reference;

    /**
     * The size of the voxels of the reference image.
     */
    private final Vector3d voxelSizes;

    /**
     * The tolerance on the translation in the x-direction, or null if not limited.
     */
    final Double transXTolerance;

    /**
     * The tolerance on the translation in the y-direction, or null if not limited.
     */
    final Double transYTolerance;

    /**
     * The tolerance on the translation in the z-direction, or null if not limited.
     */
    final Double transZTolerance;

    /**
     * The tolerance on the rotation angle around the x axis, in radians, or null if not limited.
     */
    final Double rotXTolerance;

    /**
     * The tolerance on the rotation angle around the y axis, in radians, or null if not limited.
     */
    final Double rotYTolerance;

    /**
     * The tolerance on the rotation angle around the z axis, in radians, or null if not limited.
     */
    final Double rotZTolerance;

    /**
     * The tolerance on the x scale, or null if not limited.
     */
    final Double scaleXTolerance;

    /**
     * The tolerance on the y scale, or null if not limited.
     */
    final Double scaleYTolerance;

    /**
     * The tolerance on the z scale, or null if not limited.
     */
    final Double scaleZTolerance;

    /**
     * The tolerance on the shear parameters, or null if not limited.
     */
    final Double shearTolerance;

    /**
     * Constructor.
     *
     * @param reference the reference affine parameters to which to try to get.
     * @param voxelSizes the size of the voxels of the reference image.
     */
    RegistrationLimits(AffineParameters reference,
                       Vector3d voxelSizes)
    {
        // The reference parameters are copied, but voxelSizes is kept as given, so changing that
        // vector later changes the distances this object reports.
        this.reference = new AffineParameters(reference); // take a copy
        this.voxelSizes = voxelSizes;

        // initialise from the preferences
        Preferences prefs = Preferences.userRoot().node("com/velsavia/apps/register");

        // A translation tolerance is a fraction of a voxel. With a limit of 20 and a 2 mm voxel, a
        // 0.4 mm shift is 0.2 voxels, which gives a ratio of exactly 1.
        if (getTransXLimit(prefs) != null)
            this.transXTolerance = getTransXLimit(prefs).doubleValue() / 100.0;
        else
            this.transXTolerance = null;

        if (getTransYLimit(prefs) != null)
            this.transYTolerance = getTransYLimit(prefs).doubleValue() / 100.0;
        else
            this.transYTolerance = null;

        if (getTransZLimit(prefs) != null)
            this.transZTolerance = getTransZLimit(prefs).doubleValue() / 100.0;
        else
            this.transZTolerance = null;

        // Degrees are converted to radians to match the wrapped angle differences in distance().
        if (getRotXLimit(prefs) != null)
            this.rotXTolerance = getRotXLimit(prefs).doubleValue() * Math.PI / 180.0;
        else
            this.rotXTolerance = null;

        if (getRotYLimit(prefs) != null)
            this.rotYTolerance = getRotYLimit(prefs).doubleValue() * Math.PI / 180.0;
        else
            this.rotYTolerance = null;

        if (getRotZLimit(prefs) != null)
            this.rotZTolerance = getRotZLimit(prefs).doubleValue() * Math.PI / 180.0;
        else
            this.rotZTolerance = null;

        if (getScaleXLimit(prefs) != null)
            this.scaleXTolerance = getScaleXLimit(prefs).doubleValue() / 100.0;
        else
            this.scaleXTolerance = null;

        if (getScaleYLimit(prefs) != null)
            this.scaleYTolerance = getScaleYLimit(prefs).doubleValue() / 100.0;
        else
            this.scaleYTolerance = null;

        if (getScaleZLimit(prefs) != null)
            this.scaleZTolerance = getScaleZLimit(prefs).doubleValue() / 100.0;
        else
            this.scaleZTolerance = null;

        if (this.getShearLimit(prefs) != null)
            this.shearTolerance = this.getShearLimit(prefs).doubleValue() / 100.0;
        else
            this.shearTolerance = null;
    }

    /**
     * Ask how far we are from the limits.
     *
     * @param currentParams  the current affine parameters for the image.
     * @return a measure of the distance from the limits defined by this reference set of parameters.
     */
    float distance(AffineParameters currentParams)
    {
        // The exponent of 40 keeps each term near 0 inside its tolerance and makes it grow very
        // fast beyond it. A ratio of 0.9 gives about 0.015, and a ratio of 1.1 gives about 45.
        // Because the exponent is an even integer, negative differences count the same as positive
        // ones. A non-integer exponent would turn negative differences into NaN.
        double limit = 0.0;

        double xDiff;

        // When this term is active, currentParams.transX must not be null, or unboxing throws
        // NullPointerException. The same holds for every term except the shear terms.
        if ((this.transXTolerance != null) && (this.reference.transX != null))
        {
            xDiff = currentParams.transX - this.reference.transX;
            limit += StrictMath.pow(((xDiff / this.voxelSizes.x) / this.transXTolerance), EXPONENT);
        }

        if ((this.transYTolerance != null) && (this.reference.transY != null))
        {
            double yDiff = currentParams.transY - this.reference.transY;
            limit += StrictMath.pow(((yDiff / this.voxelSizes.y) / this.transYTolerance), EXPONENT);
        }

        if ((this.transZTolerance != null) && (this.reference.transZ != null))
        {
            double zDiff = currentParams.transZ - this.reference.transZ;
            limit += StrictMath.pow(((zDiff / this.voxelSizes.z) / this.transZTolerance), EXPONENT);
        }

        if ((this.rotXTolerance != null) && (this.reference.rotX != null))
        {
            double xAng = currentParams.rotX - this.reference.rotX;
            // Wraps the difference into the range -pi to pi, so 350 degrees against 10 degrees
            // counts as 20 degrees, not 340. The loops also handle differences of several turns.
            while (xAng > Math.PI)
                xAng -= (2.0 * Math.PI);
            while (xAng < 0.0 - Math.PI)
                xAng += (2.0 * Math.PI);
            limit += StrictMath.pow((xAng / this.rotXTolerance), EXPONENT);
        }

        if ((this.rotYTolerance != null) && (this.reference.rotY != null))
        {
            double yAng = currentParams.rotY - this.reference.rotY;
            while (yAng > Math.PI)
                yAng -= (2.0 * Math.PI);
            while (yAng < 0.0 - Math.PI)
                yAng += (2.0 * Math.PI);
            limit += StrictMath.pow((yAng / this.rotYTolerance), EXPONENT);
        }

        if ((this.rotZTolerance != null) && (this.reference.rotZ != null))
        {
            double zAng = currentParams.rotZ - this.reference.rotZ;
            while (zAng > Math.PI)
                zAng -= (2.0 * Math.PI);
            while (zAng < 0.0 - Math.PI)
                zAng += (2.0 * Math.PI);
            limit += StrictMath.pow((zAng / this.rotZTolerance), EXPONENT);
        }

        if ((this.scaleXTolerance != null) && (this.reference.scaleX != null))
        {
            double xScale = currentParams.scaleX - this.reference.scaleX;
            limit += StrictMath.pow((xScale / this.scaleXTolerance), EXPONENT);
        }

        if ((this.scaleYTolerance != null) && (this.reference.scaleY != null))
        {
            double yScale = currentParams.scaleY - this.reference.scaleY;
            limit += StrictMath.pow((yScale / this.scaleYTolerance), EXPONENT);
        }

        if ((this.scaleZTolerance != null) && (this.reference.scaleZ != null))
        {
            double zScale = currentParams.scaleZ - this.reference.scaleZ;
            limit += StrictMath.pow((zScale / this.scaleZTolerance), EXPONENT);
        }

        // The shear terms also skip a null current parameter, and all six shear terms share one
        // tolerance.
        if ((this.shearTolerance != null) && (this.reference.shearXY != null) && (currentParams.shearXY != null))
        {
            double jShear = currentParams.shearXY - this.reference.shearXY;
            limit += StrictMath.pow((jShear / this.shearTolerance), EXPONENT);
        }

        if ((this.shearTolerance != null) && (this.reference.shearXZ != null) && (currentParams.shearXZ != null))
        {
            double kShear = currentParams.shearXZ - this.reference.shearXZ;
            limit += StrictMath.pow((kShear / this.shearTolerance), EXPONENT);
        }

        if ((this.shearTolerance != null) && (this.reference.shearYX != null) && (currentParams.shearYX != null))
        {
            double lShear = currentParams.shearYX - this.reference.shearYX;
            limit += StrictMath.pow((lShear / this.shearTolerance), EXPONENT);
        }

        if ((this.shearTolerance != null) && (this.reference.shearYZ != null) && (currentParams.shearYZ != null))
        {
            double mShear = currentParams.shearYZ - this.reference.shearYZ;
            limit += StrictMath.pow((mShear / this.shearTolerance), EXPONENT);
        }

        if ((this.shearTolerance != null) && (this.reference.shearZX != null) && (currentParams.shearZX != null))
        {
            double nShear = currentParams.shearZX - this.reference.shearZX;
            limit += StrictMath.pow((nShear / this.shearTolerance), EXPONENT);
        }

        if ((this.shearTolerance != null) && (this.reference.shearZY != null) && (currentParams.shearZY != null))
        {
            double oShear = currentParams.shearZY - this.reference.shearZY;
            limit += StrictMath.pow((oShear / this.shearTolerance), EXPONENT);
        }

        // Narrowing to float turns large totals into Infinity. A single term with ratio 10 is
        // 1e40, which is above the float maximum of about 3.4e38.
        return (float) limit;
    }

    /**
     * The label, spinner and units label are enabled exactly when the checkbox is ticked.
     */
    static void setLimitControlsEnabled(JCheckBox checkBox,
                                JLabel label, JSpinner spinner, JLabel unitsLabel)
	{
        label.setEnabled(checkBox.isSelected());
		spinner.setEnabled(checkBox.isSelected());
		unitsLabel.setEnabled(checkBox.isSelected());
	}

    static int getSpinnerValue(JSpinner spinner)
    {
        // The spinner must use an Integer model, or this cast throws ClassCastException.
        return (Integer)spinner.getValue();
    }
}
