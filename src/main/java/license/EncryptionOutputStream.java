package license;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what is written with AES in counter mode, keyed by a long. EncryptionInputStream with
 * the same key reads it back.
 */
public class EncryptionOutputStream extends CipherOutputStream{

    public EncryptionOutputStream(OutputStream out, long key){
        super(out, cipher(Cipher.ENCRYPT_MODE, key));
    }

    /**
     * The SHA-256 digest of the key gives the AES key (first half) and the counter (second half).
     */
    static Cipher cipher(int mode, long key){
        try{
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(ByteBuffer.allocate(8).putLong(key).array());
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
            return cipher;
        }
        catch(GeneralSecurityException ex){
            throw new IllegalStateException(ex);
        }
    }
}
