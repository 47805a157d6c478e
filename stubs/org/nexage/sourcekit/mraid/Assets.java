/*
 * Stand-in for the MRAID renderer's asset helper (a renderer, not rebuilt).
 */
package org.nexage.sourcekit.mraid;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Assets {

    /** Writes the decoded file into the folder, unless it exists and overwrite is false. */
    public static File getFileFromBase64(String dir, String name, String base64, boolean overwrite) {
        File file = new File(dir, name);
        if (file.exists() && !overwrite) {
            return file;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
