package com.dorvovan.common;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Moves every entry of srcDir into destDir (created when missing), merging into folders that
     * already exist there, then removes srcDir.
     */
    public static void moveDir(String srcDir, String destDir) {
        File dest = new File(destDir);
        dest.mkdirs();
        File[] children = new File(srcDir).listFiles();
        if (children != null) {
            for (File child : children) {
                File target = new File(dest, child.getName());
                if (child.isDirectory()) {
                    moveDir(child.getPath(), target.getPath());
                } else {
                    target.delete();
                    child.renameTo(target);
                }
            }
        }
        new File(srcDir).delete();
    }
}
