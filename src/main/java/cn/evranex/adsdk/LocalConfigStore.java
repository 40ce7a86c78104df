/*
 * Keeps request bookkeeping in a properties file in the Android folder of external storage, and
 * from it decides whether a request may run now. The file holds the last requesting package name
 * and times. Every method is static and synchronized on the class. Each operation reloads the
 * file, edits it and writes it back whole, so decisions use the last saved state rather than a
 * cached copy. Unmounted storage, a missing file or any I/O error give empty properties and the
 * supplied defaults instead of an exception.
 */
package cn.evranex.adsdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

final class LocalConfigStore {

    /**
     * Held only in memory and starts at 0, so within a process the first check measures from the
     * epoch.
     */
    private static long lastCheckTime;

    // ── Storage path ──

    static String getStorageDirectory() {
        // Returns null when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }

    // ── Property I/O ──

    private static synchronized String getPropertyOrDefault(Properties props, String key, String defaultVal) {
        try {
            String val = props.getProperty(key);
            // Only null reliably falls back to the default, because != compares references. An
            // empty stored value can come back empty, and parseLongOrZero then turns it into 0.
            return (val != null && val != "") ? val : defaultVal;
        } catch (Exception ignored) {
            return defaultVal;
        }
    }

    private static synchronized Properties loadProperties(String filename) {
        Properties props = new Properties();
        String storagePath = getStorageDirectory();
        FileInputStream fis = null;
        try {
            File dir = new File(storagePath + "/Android");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(storagePath + "/Android", filename);
            fis = new FileInputStream(file);
            props.load(fis);
        } catch (Exception ignored) {
            props = new Properties();
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException ignored) { }
            }
        }
        return props;
    }

    private static synchronized void saveProperties(Properties props, String filename) {
        FileOutputStream fos = null;
        String storagePath = getStorageDirectory();
        // Every save also stamps save_time_ with the current date's string form.
        props.put("save_time_", "" + new Date(System.currentTimeMillis()));
        try {
            File dir = new File(storagePath + "/Android");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(storagePath + "/Android", filename);
            fos = new FileOutputStream(file);
            // Properties.save does not report I/O errors, and the empty catch drops everything
            // else, so a failed write is silent to the caller.
            props.save(fos, null);
        } catch (Exception ignored) {
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) { }
            }
        }
    }

    // ── Public store API ──

    static synchronized boolean refreshIfStale(Context ctx) {
        // If this package holds the record, or none exists (the stored package then defaults to
        // this one), the state is rewritten and true returned at once. Another package's record
        // blocks this one until the interval has passed. For example, with fastRetry on, a record
        // 8000 ms old gives false and one 12000 ms old gives true and takes the record over. A
        // missing LSerMT defaults to 1 ms after the epoch, so it counts as long past.
        Properties props = loadProperties("goleesac.dll");
        long lastRequestTime = parseLongOrZero(getPropertyOrDefault(props, "LSerMT", "1"));
        long now = System.currentTimeMillis();
        String pkgName = ctx.getPackageName();
        String storedPkg = getPropertyOrDefault(props, "LReqP", pkgName);
        boolean shouldFetch = true;
        if (pkgName.equals(storedPkg)) {
            saveRequestState(ctx);
        } else {
            long interval = AdConstants.fastRetry ? 10000L : AdConstants.fetchInterval;
            if (now - lastRequestTime > interval) {
                saveRequestState(ctx);
            } else {
                shouldFetch = false;
            }
        }
        return shouldFetch;
    }

    private static synchronized long parseLongOrZero(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Stores the time under requestTag, the key isRequestDue compares against. This is separate
     * from LSerMT, which saveRequestState writes.
     */
    static synchronized void saveCurrentTime() {
        Properties props = loadProperties("goleesac.dll");
        long now = System.currentTimeMillis();
        props.put(AdConstants.requestTag, String.valueOf(now));
        saveProperties(props, "goleesac.dll");
    }

    /**
     * True only when this package holds the record (or none exists) and more than the interval has
     * passed since the requestTag time. Another package's record always gives false, and a missing
     * time defaults to 1, so the request is due at once.
     */
    static synchronized boolean isRequestDue(Context ctx) {
        Properties props = loadProperties("goleesac.dll");
        String tagVal = getPropertyOrDefault(props, AdConstants.requestTag, "1");
        long lastSaved = parseLongOrZero(tagVal);
        long now = System.currentTimeMillis();
        String pkgName = ctx.getPackageName();
        String storedPkg = getPropertyOrDefault(props, "LReqP", pkgName);
        boolean due = false;
        if (pkgName.equals(storedPkg)) {
            long interval = AdConstants.fastRetry ? 10000L : AdConstants.requestInterval;
            if (now - lastSaved > interval) {
                due = true;
            }
        }
        return due;
    }

    static synchronized void refreshPeriodically(Context ctx) {
        long now = System.currentTimeMillis();
        // Limits writes from this path to one per unitMillis per process. The time is read again
        // after the write.
        if (now - lastCheckTime > AdConstants.unitMillis) {
            saveRequestState(ctx);
            lastCheckTime = System.currentTimeMillis();
        }
    }

    /**
     * Writes LSerMT and LReqP together, claiming the record for this package; other keys already
     * in the file are kept.
     */
    private static synchronized void saveRequestState(Context ctx) {
        Properties props = loadProperties("goleesac.dll");
        long now = System.currentTimeMillis();
        String pkgName = ctx.getPackageName();
        props.put("LSerMT", String.valueOf(now));
        props.put("LReqP", pkgName);
        saveProperties(props, "goleesac.dll");
    }
}
