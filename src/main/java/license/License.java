package license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;

/**
 * A licence, stored as JSON through the encryption streams.
 */
public class License{
    public String productName;
    public String productSKU;
    public String language;
    public int count;
    /**
     * yyyy-MM-dd, or null for a licence that never expires.
     */
    public String expirationDate;

    /**
     * True once the expiration date has passed.
     */
    @JsonIgnore
    public boolean isExpired(){
        return expirationDate != null && LocalDate.parse(expirationDate).isBefore(LocalDate.now());
    }

    /**
     * Null when the data is not a licence encrypted with this seed.
     */
    public static License read(InputStream in, long seed){
        try{
            return new ObjectMapper().readValue(new EncryptionInputStream(in, seed), License.class);
        }
        catch(IOException ex){
            return null;
        }
    }

    public void write(OutputStream out, long seed) throws IOException{
        new ObjectMapper().writeValue(new EncryptionOutputStream(out, seed), this);
    }

    /**
     * The licence file for the product on the drive, "<product name>.license", keyed to the drive.
     */
    public static License read(USBFlashDrive drive, String productName){
        File file = new File(drive.getRoot(), productName + ".license");
        if(!file.isFile()){
            return null;
        }
        try(InputStream in = new FileInputStream(file)){
            License license = read(in, drive.getSeed());
            return license != null && productName.equals(license.productName) ? license : null;
        }
        catch(IOException ex){
            return null;
        }
    }
}
