package license;

import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A mounted USB flash drive. Its licence files are keyed to the drive's volume name.
 */
public class USBFlashDrive{

    private final File root;
    private final String name;

    USBFlashDrive(File root, String name){
        this.root = root;
        this.name = name;
    }

    public File getRoot(){
        return root;
    }

    public long getSeed(){
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
    }

    /**
     * The drives mounted now: removable drives on Windows, the volumes under /Volumes on macOS,
     * and the folders where Linux desktops mount them.
     */
    public static List<USBFlashDrive> getAll(){
        List<USBFlashDrive> drives = new ArrayList<>();
        if(Platform.isWindows()){
            for(File root: File.listRoots()){
                try{
                    FileStore store = Files.getFileStore(root.toPath());
                    if(Boolean.TRUE.equals(store.getAttribute("volume:isRemovable"))){
                        drives.add(new USBFlashDrive(root, store.name()));
                    }
                }
                catch(IOException | UnsupportedOperationException ex){
                    // not ready, such as an empty card reader
                }
            }
            return drives;
        }
        List<File> parents = new ArrayList<>();
        if(Platform.isMac()){
            parents.add(new File("/Volumes"));
        }
        else{
            String user = System.getProperty("user.name");
            parents.add(new File("/media", user));
            parents.add(new File("/run/media", user));
        }
        for(File parent: parents){
            File[] folders = parent.listFiles(File::isDirectory);
            if(folders != null){
                for(File folder: folders){
                    // On macOS the start-up disk is a link in /Volumes.
                    if(!Files.isSymbolicLink(folder.toPath())){
                        drives.add(new USBFlashDrive(folder, folder.getName()));
                    }
                }
            }
        }
        return drives;
    }
}
