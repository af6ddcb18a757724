package jp.co.seltavik.plans.launcher.util;

import java.io.File;

public class FileUtils{
    private FileUtils(){}

    /**
     * Deletes a file, or a folder with everything below it. A missing file is left as it is.
     */
    public static void delete(File file){
        File[] children = file.listFiles();
        if(children != null){
            for(File child: children){
                delete(child);
            }
        }
        file.delete();
    }
}
