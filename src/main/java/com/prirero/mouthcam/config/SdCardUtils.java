package com.prirero.mouthcam.config;

import android.os.Environment;

import java.io.File;

/**
 * Storage roots for nativelibs.PathConfig: the first is the primary shared storage, the second a
 * removable card when one is mounted.
 */
public class SdCardUtils {

    /**
     * The primary external storage directory. It is always given, so PathConfig's built-in choice
     * has a root even before the storage is mounted.
     */
    public static String getFirstExternPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The first other mounted volume under /storage (a removable SD card), or null when there is
     * none. "emulated" and "self" are views of the primary storage, so they are skipped.
     */
    public static String getSecondExternPath() {
        // listFiles returns null when /storage cannot be read. That case is treated as no card.
        File[] volumes = new File("/storage").listFiles();
        if (volumes == null) {
            return null;
        }
        String first = getFirstExternPath();
        for (File volume : volumes) {
            String name = volume.getName();
            // Plain files under /storage are skipped along with the primary-storage views.
            if (name.equals("emulated") || name.equals("self") || !volume.isDirectory()) {
                continue;
            }
            // This skips the primary storage itself when it is mounted directly under /storage.
            if (volume.getAbsolutePath().equals(first)) {
                continue;
            }
            // Volumes that exist but are not mounted, such as an ejected card, are skipped.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(volume))) {
                return volume.getAbsolutePath();
            }
        }
        return null;
    }
}
