package license;

/**
 * Sent as JSON when the launcher registers itself with a licence server.
 */
public class Client{
    public String launcherVersion;
}
