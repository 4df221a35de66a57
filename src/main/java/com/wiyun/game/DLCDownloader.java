/*
 * Fetches each id in the "dlc_ids" extra from the service's shop endpoint on a background thread.
 * Each download is written to a file of that name in the app's files directory, and the bar
 * advances by one per id. Once every id has been tried, the UI thread shows a toast if any failed
 * and closes the screen.
 */
package com.wiyun.game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Downloads the attachments (extra "dlc_ids") of bought items (extra "alias_array") into the
 * app's files, one file named by each id, and closes when they are in.
 */
public class DLCDownloader extends Activity {
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getLayout("wy_activity_dlc_downloader"));
		progressBar = (ProgressBar) findViewById(ResourceHelper.getId("wy_pb_download"));
		final String[] ids = getIntent().getStringArrayExtra("dlc_ids");
		// The max is the id count, so with 3 ids the bar reads 1, 2, 3 as each attempt ends,
		// whether or not it succeeded.
		progressBar.setMax(ids.length);
		new Thread("WiGame DLC thread") {
			@Override
			public void run() {
				boolean ok = true;
				for (int i = 0; i < ids.length; i++) {
					// The &= keeps trying the remaining ids after a failure, and ok stays false
					// once any download has returned false.
					ok &= download(ids[i]);
					progressBar.setProgress(i + 1);
				}
				final boolean done = ok;
				runOnUiThread(new Runnable() {
					public void run() {
						if (!done) {
							Toast.makeText(DLCDownloader.this, ResourceHelper.getStringId("wy_toast_failed_to_download_dlc"), Toast.LENGTH_SHORT).show();
						}
						finish();
					}
				});
			}
		}.start();
	}

	private boolean download(String id) {
		File file = new File(getFilesDir(), id);
		try {
			InputStream in = new URL(ApiClient.getHttpBaseUrl() + "/shop/dlc?id=" + URLEncoder.encode(id, "UTF-8")).openStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			// A partial file would look like a finished download under the same name, so it is
			// removed on any error.
			file.delete();
			return false;
		}
	}
}
