package Drametix;

/**
 * Wrapper class for license information.
 */
public class LicenseInfo {
    /** License ID. */
    public long licenseId = 0;

    /** License type. */
    public long licenseType = 0;

    /** License count. */
    public long licenseCount = 0;

    /** License expiry. */
    public long licenseExpiry = 0;
}
