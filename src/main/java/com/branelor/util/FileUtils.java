/*
 * Turns a file into a content Uri under the authority "package name + .fileprovider", which
 * CheckInTest expects as com.branelor.fileprovider; getUriForFile throws IllegalArgumentException
 * for a file outside the provider's configured roots.
 */
package com.branelor.util;

import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.branelor.App;

import java.io.File;

public class FileUtils {
    /**
     * A content Uri of the file from the app's FileProvider, which another app (the camera) may
     * be let to write.
     */
    public static Uri toUri(File file) {
        return FileProvider.getUriForFile(App.getContext(), App.getContext().getPackageName() + ".fileprovider", file);
    }
}
