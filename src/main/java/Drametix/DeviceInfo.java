package Drametix;

/**
 * Wrapper class for device information.
 */
public class DeviceInfo {
    /** Serial number of the dongle. */
    public long serialNumber = 0;

    /** Total counter. */
    public long totalCounter = 0;

    /** Flags. */
    public long flags = 0;

    /** Total memory size. */
    public long memorySize = 0;

    /** Available free memory. */
    public long freeMemory = 0;

    /** Firmware version. */
    public long firmwareVersion = 0;

    /** Stop time. */
    public StopTime stopTime = new StopTime();

    /** Maximum features. */
    public long maxFeatures = 0;

    /** Used features. */
    public long usedFeatures = 0;

    /** Reserved. */
    public long reserved = 0;
}
