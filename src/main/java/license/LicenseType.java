/*
 * Names the four kinds of licence, USB, LOCAL, GLOBAL and OFFLINE.
 */
package license;

public enum LicenseType{
    USB,
    LOCAL,
    GLOBAL,
    OFFLINE
}
