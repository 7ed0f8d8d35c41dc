package Drametix;

/**
 * Wrapper class for the stop time of a dongle's licence or device.
 */
public class StopTime {
}
