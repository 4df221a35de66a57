/*
 * Downloads one offer's APK at a time on a single low-priority daemon thread and hands the file to
 * the system package installer. Callers start the thread with startInstance and give it work with
 * enqueue, which accepts an offer only while none is current; run waits on instanceLock until
 * currentOffer is set. For each offer, run launches an already noticed package, reuses a complete
 * cached APK on external storage, or streams the response into that file while updating an ongoing
 * notification. Results are reported by toast, by cancelling the notification keyed on the offer's
 * hash code, and by a broadcast to registered receivers. run then clears currentOffer so the next
 * enqueue is accepted.
 */
package com.wiyun.offer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.RemoteViews;

import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadThread extends Thread {
    /**
     * The single worker, set by startInstance and reset to null by clearInstance when run exits.
     */
    private static DownloadThread instance;
    /**
     * Monitor shared by enqueue, cancelCurrent, the static accessors and the waiting run loop.
     */
    private static Object instanceLock = new Object();
    /**
     * Offer being processed. Null means idle, which is the only state in which enqueue accepts a
     * new offer, and run sets it back to null after each attempt.
     */
    private Offer currentOffer;
    /**
     * Set by cancelCurrent from another thread and read by the download loop, hence volatile. run
     * resets it to false before each request.
     */
    private volatile boolean cancelled;
    /**
     * Expected size taken from Content-Length, or 1000000 when the header is absent. It is used as
     * the progress bar maximum.
     */
    private int totalBytes;
    /**
     * Bytes written so far for the current offer, reset to 0 after each attempt.
     */
    private int downloadedBytes;
    /**
     * Byte count at the last progress update. A new notification is posted only after more than
     * 100000 further bytes.
     */
    private int lastNotifiedBytes = 0;
    /**
     * Resource id of the notification layout, looked up by name in the host package.
     * WiOffer.getContext() must be non-null when the instance is constructed.
     */
    private int layoutId = WiOffer.getContext().getResources().getIdentifier("wy_offer_notification", "layout",
            WiOffer.getContext().getPackageName());
    /**
     * Checked by run between offers and by saveResponse on every chunk. When true, the thread
     * stops and clears the instance.
     */
    private boolean stopRequested = false;

    /**
     * Private, so the only instance comes from startInstance.
     */
    private DownloadThread() {}

    /**
     * Creates and starts the worker only if none exists. As a daemon, the thread does not keep the
     * process alive.
     */
    public static void startInstance() {
        if (instance == null) {
            instance = new DownloadThread();
            instance.setDaemon(true);
            instance.start();
        }
    }

    /**
     * An offer arriving while a download is running, or before startInstance, is dropped rather
     * than queued. notify wakes run, which waits on the same lock.
     */
    public static void enqueue(Offer offer) {
        synchronized (instanceLock) {
            if (instance != null && instance.currentOffer == null) {
                instance.currentOffer = offer;
                instanceLock.notify();
            }
        }
    }

    /**
     * Completes a downloaded offer. If the package is already noticed it is launched instead.
     * Otherwise the offer is checked, its status is set to 1, a "download" event is recorded, and
     * the package installer is opened on the file.
     */
    private void installApk(File apk) {
        if (tryLaunchExisting()) {
            return;
        }
        WiOffer.checkOffer(currentOffer);
        OfferDatabase.updateStatus(currentOffer.getId(), 1);
        Tracker.record(currentOffer.getId(), "download");

        Context context = WiOffer.getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk),
                              "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            apk.delete();
            showFailure();
            return;
        }
        NotificationManager nm = (NotificationManager) WiOffer.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notifications are keyed by the offer's hash code, the same id showProgress posts with.
        nm.cancel(currentOffer.hashCode());

        {
            Intent i = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS");
            // Only receivers registered at runtime get this broadcast; receivers declared in the
            // manifest are not started for it.
            i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            context.sendBroadcast(i);
        }
    }

    /**
     * Posts or replaces the ongoing progress notification for the current offer. It is built from
     * the custom layout with the image and event panels hidden.
     */
    private void showProgress(String appName) {
        String title = SdkResources.getString("downloading") + " \"" + appName + "\"...";
        Intent intent = new Intent(WiOffer.getContext(), OfferList.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Resources resources = WiOffer.getContext().getResources();
        String packageName = WiOffer.getContext().getPackageName();

        Notification notification = new Notification();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.icon = resources.getIdentifier("icon", "drawable", packageName);
        notification.tickerText = title;
        notification.contentIntent = PendingIntent.getActivity(WiOffer.getContext(), 0, intent,
                                                               0);

        RemoteViews views = new RemoteViews(packageName, layoutId);
        views.setViewVisibility(ResourceIds.getViewId("panel_image"), View.GONE);
        views.setViewVisibility(ResourceIds.getViewId("panel_event"), View.GONE);
        views.setProgressBar(
                ResourceIds.getViewId("down_progress_bar"),
                getTotalBytes(), getDownloadedBytes(), false);
        views.setTextViewText(ResourceIds.getViewId("down_title"), title);
        // The percentage uses long arithmetic so bytes times 100 cannot overflow an int. For
        // example, 250000 of 1000000 shows "250000/1000000 (25%)", and a total of 0 shows 0%.
        views.setTextViewText(
                ResourceIds.getViewId("down_progress_info"),
                String.format("%d/%d (%d%%)", getDownloadedBytes(), getTotalBytes(),
                              getTotalBytes() != 0 ? (int) (getDownloadedBytes() * 100L / getTotalBytes())
                                      : 0));
        views.setImageViewResource(ResourceIds.getViewId("image"),
                                   ResourceIds.getDrawableId("icon"));
        notification.contentView = views;
        NotificationManager nm = (NotificationManager) WiOffer.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Reusing the same id replaces the earlier progress notification instead of adding
        // another.
        nm.notify(currentOffer.hashCode(), notification);
    }

    /**
     * Streams the response body into out in 4096-byte chunks and returns true only when the stream
     * reached end of data. A stop or cancel leaves len other than -1, so the partial file is
     * closed and deleted; any exception also deletes it.
     */
    private boolean saveResponse(HttpResponse response, File out)
            throws IOException {
        byte[] buf = new byte[4096];
        boolean success = false;
        InputStream is = response.getEntity().getContent();
        if (is != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(out);
                // the first pass writes nothing and only checks for a stop request
                int len = 0;
                while (len != -1) {
                    fos.write(buf, 0, len);
                    if (stopRequested || cancelled) {
                        break;
                    }
                    downloadedBytes += len;
                    if (WiOffer.getContext() != null) {
                        // Throttles updates: with full 4096-byte reads, a notification is posted
                        // about every 25 chunks, since 25 × 4096 = 102400 is the first count above
                        // 100000.
                        if (downloadedBytes - lastNotifiedBytes > 100000) {
                            showProgress(currentOffer.getName());
                            lastNotifiedBytes = downloadedBytes;
                        }
                    }
                    len = is.read(buf);
                }
                // When the loop ended by break, the stream is closed before the delete and fos is
                // nulled so finally does not close it again.
                if (len != -1) {
                    fos.flush();
                    fos.close();
                    fos = null;
                    out.delete();
                } else {
                    success = true;
                }
            } catch (Exception e) {
                out.delete();
            } finally {
                // Reached with an open stream after a complete read or after an exception; closing
                // here finishes the written file.
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        return success;
    }

    /**
     * Returns the offer being processed, or null when the worker is idle or does not exist.
     */
    public static Offer getCurrentOffer() {
        synchronized (instanceLock) {
            return instance != null ? instance.currentOffer : null;
        }
    }

    /**
     * Asks the running download to stop. The loop sees the flag after its next write, and the
     * partial file is then deleted without a failure toast.
     */
    public static void cancelCurrent() {
        synchronized (instanceLock) {
            if (instance != null) {
                instance.cancelled = true;
                instanceLock.notify();
            }
        }
    }

    /**
     * True only when a worker exists and has no current offer, which is exactly when enqueue would
     * accept.
     */
    public static boolean isIdle() {
        synchronized (instanceLock) {
            return instance != null && instance.currentOffer == null;
        }
    }

    /**
     * Without a worker these return 1000000 and 0, so a progress bar built from them shows empty.
     */
    public static int getTotalBytes() {
        return instance != null ? instance.totalBytes : 1000000;
    }

    public static int getDownloadedBytes() {
        return instance != null ? instance.downloadedBytes : 0;
    }

    /**
     * Called as run ends, so a later startInstance creates a fresh thread.
     */
    private void clearInstance() {
        instance = null;
    }

    /**
     * Applies to offers with objective above 1 whose package WiOffer reports as noticed: it marks
     * the package, checks the offer, sets status 3 and records a "launch" event. It returns true
     * once that path is entered, even if a later step throws, and the caller then skips the
     * download.
     */
    private boolean tryLaunchExisting() {
        boolean launched = false;
        if (currentOffer.getObjective() > 1) {
            if (WiOffer.isNoticed(currentOffer.getPackageName())) {
                try {
                    WiOffer.markNoticed(currentOffer.getPackageName());
                    launched = true;
                    WiOffer.checkOffer(currentOffer);
                    OfferDatabase.updateStatus(currentOffer.getId(), 3);
                    Tracker.record(currentOffer.getId(), "launch");
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return launched;
    }

    /**
     * Shows the failure toast, then cancels the offer's notification and broadcasts failure; the
     * cancel and broadcast are skipped when there is no context.
     */
    private void showFailure() {
        WiOffer.showToast(SdkResources.getString("failed_download_file"));
        Context context = WiOffer.getContext();
        if (context != null) {
            NotificationManager nm = (NotificationManager) WiOffer.getContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            nm.cancel(currentOffer.hashCode());

            {
                Intent i = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_FAILED");
                i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                context.sendBroadcast(i);
            }
        }
    }

    /**
     * Waits for an offer, handles it, resets per-offer state and repeats until stopRequested is
     * set.
     */
    @Override
    public void run() {
        // Lowest priority, so downloading yields to the app's other threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        while (!stopRequested) {
            synchronized (instanceLock) {
                // The loop re-waits after a wake-up that brings no offer, such as the notify from
                // cancelCurrent.
                while (currentOffer == null) {
                    try {
                        instanceLock.wait();
                        if (stopRequested) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            if (stopRequested)
                break;

            // An already noticed package needs no download and is reported as a success.
            if (tryLaunchExisting()) {
                currentOffer = null;
                downloadedBytes = 0;

                Context context = WiOffer.getContext();
                if (context != null) {
                    Intent i = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS");
                    i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    context.sendBroadcast(i);
                }
                continue;
            }

            String apkFilename = "";
            HttpResponse response = null;
            DefaultHttpClient client = null;
            try {
                // The cache file name comes from the offer URL, so the same URL maps to the same
                // file and an earlier finished download can be reused.
                apkFilename = OfferUtils.hashUrl(currentOffer.getUrl());
                File apkFile = new File(Environment.getExternalStorageDirectory().getPath(),
                                        ".wiyun/wioffer/" + apkFilename + ".apk");
                apkFile.getParentFile().mkdirs();
                cancelled = false;
                client = Tracker.newClient();
                response = client.execute(new HttpGet(currentOffer.getUrl()));
                // Any status below 300 counts as success. Redirects and errors go to showFailure.
                if (response.getStatusLine().getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES) {
                    Header contentLength = response.getFirstHeader("Content-Length");
                    boolean isExist = false;
                    // Fallback maximum used when the server sends no Content-Length.
                    totalBytes = 1000 * 1000;
                    if (contentLength != null) {
                        totalBytes = OfferUtils.parseDecimal(contentLength.getValue());
                        // A cached file is reused only when its size equals Content-Length and it
                        // opens as a zip archive, which an APK is. A truncated or corrupt file
                        // fails one of these checks and is downloaded again, overwriting it.
                        if (apkFile.exists() && apkFile.length() == totalBytes) {
                            ZipFile zp = null;
                            try {
                                zp = new ZipFile(apkFile);
                                if (zp != null) {
                                    isExist = true;
                                }
                            } catch (Exception e) {
                                // ignore
                            } finally {
                                if (zp != null) {
                                    try {
                                        zp.close();
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }
                    Context context = WiOffer.getContext();
                    if (isExist) {
                        installApk(apkFile);
                    } else {
                        if (context != null) {
                            showProgress(currentOffer.getName());
                        }
                        // On a cache hit the entity is never read; either way, the connection
                        // manager shutdown in finally releases the connection.
                        boolean success = saveResponse(response, apkFile);
                        if (success) {
                            // install apk
                            installApk(apkFile);
                        } else {
                            apkFile.delete();
                            // A user cancel stays silent, and only other failures show the toast.
                            if (!cancelled) {
                                WiOffer.showToast(SdkResources.getString("failed_download_file"));
                            }
                            if (context != null) {
                                NotificationManager nm = (NotificationManager) WiOffer.getContext()
                                                                                      .getSystemService(
                                                                                              Context.NOTIFICATION_SERVICE);
                                nm.cancel(currentOffer.hashCode());

                                {
                                    Intent i = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_FAILED");
                                    i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                    context.sendBroadcast(i);
                                }
                            }
                        }
                    }
                } else {
                    showFailure();
                }
            } catch (Exception e) {
                // Network, file or parsing errors anywhere above end as a reported failure.
                showFailure();
            } finally {
                if (client != null) {
                    try {
                        // Each offer uses a new client from Tracker.newClient, so its connections
                        // are closed after every attempt.
                        client.getConnectionManager().shutdown();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // Clearing currentOffer makes the worker idle again, so enqueue accepts the next
                // offer.
                currentOffer = null;
                downloadedBytes = 0;
            }
        }
        clearInstance();
    }
}
