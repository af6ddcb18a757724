package license;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Decrypts what EncryptionOutputStream wrote with the same key.
 */
public class EncryptionInputStream extends CipherInputStream{

    public EncryptionInputStream(InputStream in, long key){
        super(in, EncryptionOutputStream.cipher(Cipher.DECRYPT_MODE, key));
    }
}
