/*
 * Holds an int flag word together with a StopTime; FeatureInfo embeds one.
 */
package Drametix;

public class TimeControl {
    public int timeFlags = 0;
    public StopTime stopTime = new StopTime();
}
