package Drametix;

/**
 * Wrapper class for enum server info.
 */
public class EnumServerInfo {
    /** Server name. */
    public String serverName;

    /** Server status. */
    public byte serverStatus;
}
