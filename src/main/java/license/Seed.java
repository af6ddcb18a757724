/*
 * Derives a long tied to this machine and caches it for the life of the JVM. On macOS the input is
 * the platform UUID string, read through IOKit and CoreFoundation. Elsewhere it is the hardware
 * addresses of the network interfaces, joined into one byte array. Either input is turned into a
 * name-based UUID, and its high 64 bits become the seed. Licence files written with this seed can
 * only be read back on the machine that produced the same bytes.
 */
package license;

import com.sun.jna.Memory;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import license.macos.CoreFoundation;
import license.macos.IOKit;

/**
 * A number bound to this machine: the platform UUID on macOS, the network hardware addresses
 * elsewhere.
 */
public class Seed{
    private Seed(){}

    /**
     * Null until the first get; written only inside the synchronized get.
     */
    private static Long seed;

    public static synchronized long get(){
        // The lock on get keeps two threads from both building the seed, so every caller sees the
        // same value.
        if(seed == null){
            byte[] id = Platform.isMac() ? platformUUID() : hardwareAddresses();
            // The same bytes always give the same UUID and so the same seed. An empty array, from
            // a machine with no usable interfaces, still gives a seed, but every such machine gets
            // the same one.
            seed = UUID.nameUUIDFromBytes(id).getMostSignificantBits();
        }
        return seed;
    }

    private static byte[] hardwareAddresses(){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try{
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Sorting by name makes the joined bytes independent of the order the platform lists
            // its interfaces in.
            interfaces.sort(Comparator.comparing(NetworkInterface::getName));
            for(NetworkInterface ni: interfaces){
                // Loopback and virtual interfaces are left out. getHardwareAddress can still
                // return null, for example for an interface with no MAC, which the next check
                // skips.
                byte[] address = ni.isLoopback() || ni.isVirtual() ? null : ni.getHardwareAddress();
                if(address != null){
                    out.write(address, 0, address.length);
                }
            }
        }
        catch(SocketException ex){
            // no interfaces: the seed comes from nothing
        }
        return out.toByteArray();
    }

    private static byte[] platformUUID(){
        // Looks up the device that carries the platform UUID property; the key is built as a
        // CFString because the registry lookup takes one.
        int service = IOKit.IO.IOServiceGetMatchingService(0, IOKit.IO.IOServiceMatching("IOPlatformExpertDevice"));
        Pointer key = CoreFoundation.CF.CFStringCreateWithCString(null, IOKit.kIOPlatformUUIDKey,
                CoreFoundation.kCFStringEncodingUTF8);
        Pointer value = IOKit.IO.IORegistryEntryCreateCFProperty(service, key, null, 0);
        // Large enough for a 36-character UUID and its terminating zero.
        Memory buffer = new Memory(64);
        // Stays empty when the property is missing or cannot be converted, so the seed then comes
        // from an empty array.
        String uuid = "";
        if(value != null && CoreFoundation.CF.CFStringGetCString(value, buffer, buffer.size(),
                CoreFoundation.kCFStringEncodingUTF8)){
            uuid = buffer.getString(0);
        }
        // Releases the objects that the create calls returned, and then the service, so repeated
        // calls leak no native objects.
        if(value != null){
            CoreFoundation.CF.CFRelease(value);
        }
        CoreFoundation.CF.CFRelease(key);
        IOKit.IO.IOObjectRelease(service);
        return uuid.getBytes(StandardCharsets.UTF_8);
    }
}
