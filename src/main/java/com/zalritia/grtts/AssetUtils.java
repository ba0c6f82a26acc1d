/*
 * Recursively copies an asset path into the file system: a path whose asset listing is empty is
 * copied as a single file, and any other path is recreated as a directory and each child is copied
 * the same way.
 */
package com.zalritia.grtts;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtils {

    /**
     * The destination mirrors the asset layout. For example, assetFolder "voices" holding
     * "a/b.bin" ends up as destFolder/a/b.bin. A null listing is reported as an IOException
     * instead of being copied.
     */
    public static void copyFolderFromAssets(AssetManager assetManager, String assetFolder, String destFolder) throws IOException {
        String[] assetNames = assetManager.list(assetFolder);
        if (assetNames == null) {
            throw new IOException("No asset found at path: " + assetFolder);
        }

        // An empty listing means the path is a file, not a folder
        if (assetNames.length == 0) {
            copyFileFromAssets(assetManager, assetFolder, destFolder);
        } else {
            File destDir = new File(destFolder);
            if (!destDir.exists()) {
                // Parent directories are created before any child file is opened, because
                // FileOutputStream fails when the parent directory is missing.
                destDir.mkdirs();
            }

            for (String assetName : assetNames) {
                String subAssetPath = assetFolder + "/" + assetName;
                String destPath = destFolder + "/" + assetName;
                copyFolderFromAssets(assetManager, subAssetPath, destPath);
            }
        }
    }

    private static void copyFileFromAssets(AssetManager assetManager, String assetFile, String destFile) throws IOException {
        try (InputStream in = assetManager.open(assetFile);
             OutputStream out = new FileOutputStream(destFile)) {
            // Copies in 1 KB chunks, writing only the bytes actually read so the last partial
            // chunk is not padded. An existing destination file is overwritten.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
