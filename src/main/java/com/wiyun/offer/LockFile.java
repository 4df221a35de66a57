/*
 * Provides a lock shared across processes as a file on external storage that holds the owner's id
 * as UTF-8. acquire succeeds when the file is absent, when it already holds the same id
 * (refreshing its timestamp), or when it holds another id but was last modified more than ten
 * minutes ago. release deletes the file only while it still holds the given id.
 */
package com.wiyun.offer;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LockFile {
    /**
     * The path is built lazily on the first acquire; release before any acquire does nothing.
     */
    private static File lockFile;

    public static boolean acquire(String id) {
        FileOutputStream fos = null;
        boolean ret = false;
        try {
            if (lockFile == null) {
                lockFile = new File(Environment.getExternalStorageDirectory(),
                                          ".wiyun/winotice/lock");
            }
            if (!lockFile.getParentFile().exists()) {
                lockFile.getParentFile().mkdirs();
            }
            if (!lockFile.exists()) {
                lockFile.createNewFile();

                fos = new FileOutputStream(lockFile);
                fos.write(OfferUtils.getUtf8Bytes(String.valueOf(id)));
                fos.flush();
                ret = true;
            } else {
                byte[] bs = OfferUtils.readFileBytes(lockFile);
                String s = OfferUtils.toUtf8String(bs);
                if (id.equals(s)) {
                    // Re-acquiring by the same owner refreshes the timestamp, which keeps others
                    // from taking the lock over.
                    lockFile.setLastModified(System.currentTimeMillis());
                    ret = true;
                } else {
                    long fileTime = lockFile.lastModified();
                    long curTime = System.currentTimeMillis();
                    // a lock held by another id is taken over once it is older than ten minutes
                    ret = curTime - fileTime > 10 * 60 * 1000;
                    if (ret) {
                        fos = new FileOutputStream(lockFile);
                        fos.write(OfferUtils.getUtf8Bytes(String.valueOf(id)));
                        fos.flush();
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O failure, such as unavailable storage, reports the lock as not acquired.
            ret = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return ret;
    }

    public static void release(String id) {
        if (lockFile != null) {
            // The whole file content is compared with id, so a lock another owner has taken over
            // is left in place.
            byte[] bs = OfferUtils.readFileBytes(lockFile);
            String s = OfferUtils.toUtf8String(bs);
            if (id.equals(s)) {
                lockFile.delete();
            }
        }
    }
}
