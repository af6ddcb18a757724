/*
 * JNA binding to macOS IOKit for looking up a platform service and reading registry properties
 * such as its serial number or UUID.
 */
package license.macos;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface IOKit extends Library {

    IOKit IO = (IOKit) Native.loadLibrary("IOKit", IOKit.class);

    String kIOPlatformSerialNumberKey = "IOPlatformSerialNumber";
    String kIOPlatformUUIDKey = "IOPlatformUUID";

    Pointer IOServiceMatching(String name);

    /**
     * Returns an io_object_t handle as an int, with zero meaning no match.
     */
    int IOServiceGetMatchingService(int masterPort, Pointer matching);

    /**
     * The returned CF object must be released with CFRelease.
     */
    Pointer IORegistryEntryCreateCFProperty(int entry, Pointer key,
                                            Pointer allocator, int options);

    int IOObjectRelease(int object);
}
