package Drametix;

/**
 * Wrapper class for server information.
 * 
 */
public class ServerInfo {
    /** Address. */
    public byte[] address = new byte[64];

    /** Port number. */
    public int port = 0;

    /** Server flags. */
    public int serverFlags = 0;

    /** Server timeout. */
    public int serverTimeout = 0;
}
