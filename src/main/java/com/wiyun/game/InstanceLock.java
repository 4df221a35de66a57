package com.wiyun.game;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The lock is one file on external storage shared by every app that uses this class; the file
 * content is the encoded id of the holder.
 */
public class InstanceLock {
    private static File lockFile;

    // Claims the shared lock file for the given id. A lock held by another id
    // is taken over once it has not been touched for ten minutes.
    public static boolean acquire(String id) {
        FileOutputStream fos = null;
        try {
            if (lockFile == null) {
                lockFile = new File(Environment.getExternalStorageDirectory(), ".wiyun/winotice/lock");
            }
            if (!lockFile.getParentFile().exists()) {
                lockFile.getParentFile().mkdirs();
            }

            if (!lockFile.exists()) {
                lockFile.createNewFile();
                fos = new FileOutputStream(lockFile);
                byte[] b = CodecUtil.encode(String.valueOf(id));
                fos.write(b);
                fos.flush();
                return true;
            }

            byte[] b = CodecUtil.readFile(lockFile);
            String lockedId = CodecUtil.decode(b);
            if (id.equals(lockedId)) {
                // refresh the lock so it does not look stale to others
                lockFile.setLastModified(System.currentTimeMillis());
                return true;
            }

            long lastModified = lockFile.lastModified();
            long now = System.currentTimeMillis();
            // Ten minutes is 600000 ms; a holder that keeps calling acquire refreshes the
            // timestamp and is never taken over.
            if (now - lastModified > 10 * 60 * 1000) {
                // Opening the stream truncates the old holder's id before the new one is written.
                fos = new FileOutputStream(lockFile);
                b = CodecUtil.encode(String.valueOf(id));
                fos.write(b);
                fos.flush();
                return true;
            }

            return false;
        } catch (IOException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        // Any IO failure, including failure to create the file, counts as not acquired.
        return false;
    }

    // Deletes the lock file, but only if the given id holds it.
    public static void release(String id) {
        // lockFile is only set by acquire, so release before any acquire does nothing.
        if (lockFile != null) {
            byte[] b = CodecUtil.readFile(lockFile);
            String lockedId = CodecUtil.decode(b);
            if (id.equals(lockedId)) {
                lockFile.delete();
            }
        }
    }
}
