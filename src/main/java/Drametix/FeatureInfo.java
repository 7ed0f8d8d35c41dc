package Drametix;

/**
 * Wrapper class for feature information.
 */
public class FeatureInfo {
    /** Feature identifier. */
    public long featureId = 0;

    /** Feature size. */
    public long featureSize = 0;

    /** Feature counter. */
    public long featureCounter = 0;

    /** Feature type. */
    public byte featureType = 0;

    /** Feature flags. */
    public byte featureFlags = 0;

    /** Feature state. */
    public byte featureState = 0;

    /** Time control. */
    public TimeControl timeControl = new TimeControl();

    /** Feature expiry. */
    public long featureExpiry = 0;
}
