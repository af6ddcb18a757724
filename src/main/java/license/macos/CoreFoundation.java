/*
 * JNA binding to macOS CoreFoundation for building CFStrings from Java strings, reading them back
 * into native memory, and releasing them.
 */
package license.macos;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface CoreFoundation extends Library {

    CoreFoundation CF = (CoreFoundation) Native.loadLibrary("CoreFoundation", CoreFoundation.class);

    int kCFStringEncodingUTF8 = 0x08000100;

    Pointer CFStringCreateWithCString(Pointer alloc, String cStr, int encoding);

    /**
     * Returns false when the buffer is too small to hold the converted string plus its terminating
     * NUL.
     */
    boolean CFStringGetCString(Pointer theString, Memory buffer, long bufferSize, int encoding);

    void CFRelease(Pointer cf);
}
