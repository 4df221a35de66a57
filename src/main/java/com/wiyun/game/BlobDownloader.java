/*
 * Downloads one URL on a daemon thread into a fixed file in the app cache directory. run builds an
 * HTTP client, issues a GET, reads the total size from Content-Length and streams the body through
 * saveResponse. When mode is 1, each stage posts a message to the game handler carrying the name:
 * 1046 before the request, 1047 for progress with total and done, 1045 with the saved path on
 * success, 1048 on any failure. Other modes download without sending any message.
 */
package com.wiyun.game;

import android.os.Message;

import com.wiyun.game.net.DeviceIdentifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class BlobDownloader extends Thread {
	private int mode;
	private String name;
	private String url;
	/**
	 * Stays 0 when the response has no Content-Length header, so progress messages then report a
	 * total of 0.
	 */
	private int total;
	/**
	 * Running count of bytes written, sent as the second argument of each progress message.
	 */
	private int done;
	
	public BlobDownloader(int mode, String name, String url) {
		this.mode = mode;
		this.name = name;
		this.url = url;
		// A daemon thread does not keep the process alive if a download is still running.
		setDaemon(true);
	}
	
	private DefaultHttpClient createClient() {
		HttpParams params = new BasicHttpParams();
		// HTTP/1.0, no Expect: 100-continue handshake, and 20-second limits for both connecting
		// and waiting on socket reads.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		DefaultHttpClient client = new DefaultHttpClient(params);
		// A proxy is set only when the device is off Wi-Fi, reports a proxy, and returns a
		// non-null host.
		if (!DeviceIdentifier.isWifi() && DeviceIdentifier.isProxy()) {
	    	HttpHost p = DeviceIdentifier.getProxy();
	    	if (p != null) {
	    		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, p);
	    	}
	    }
		return client;
	}
	
	/**
	 * Returns true only when the stream reaches its end; a null content stream or any exception
	 * while reading or writing gives false and may leave a partly written file. With a null file
	 * the body is read and progress reported, but nothing is stored.
	 */
	private boolean saveResponse(HttpResponse response, File file) throws IOException {
		byte[] b = new byte[4 * 1024];
		int read;
		HttpEntity entity = response.getEntity();
        InputStream is = entity.getContent();
        if (is == null) return false;
        FileOutputStream fos = null;
        try {
            if (file != null) {
            	// FileOutputStream fails when the parent directory is missing, so the directories
            	// are made first.
            	if (!file.getParentFile().exists()) {
            		file.getParentFile().mkdirs();
            	}
            	
            	fos = new FileOutputStream(file);
            }
            
            // the first pass reports progress before anything has been read
            read = 0;
            for (;;) {
            	if (read == -1) {
            		break;
            	}
            	
            	if (fos != null) {
            		fos.write(b, 0, read);
            	}
            	
            	done += read;
            	
            	switch (mode) {
				case 1:
					Message m = WiGame.getHandler().obtainMessage(1047,
							total, done, name);
    		    	WiGame.getHandler().sendMessage(m);
					break;
				}
            	
            	// At end of stream read returns -1; the check at the top of the loop stops it
            	// before that value is written or added to done.
            	read = is.read(b);
            }
            
            return true;
        } catch (Exception e) {
        } finally {
        	if (fos != null) try { fos.close(); } catch (Exception e2) { }
        }
        
        return false;
	}
	
	private void notifyFailed() {
		switch (mode) {
		case 1:
			Message msg = WiGame.getHandler().obtainMessage(1048,
    				name);
	    	WiGame.getHandler().sendMessage(msg);
			break;
		}
	}
	
	@Override
	public void run() {
		DefaultHttpClient httpclient = createClient();
		try {
			
		switch (mode) {
		case 1:
			Message m = WiGame.getHandler().obtainMessage(1046,
    				name);
	    	WiGame.getHandler().sendMessage(m);
			break;
		}
		
        HttpGet httpget = new HttpGet(CodecUtil.escapeUrl(url));
        HttpResponse response = httpclient.execute(httpget);
        // Any status below 300 is treated as a body to save; 3xx and above go straight to failure.
        if (response.getStatusLine().getStatusCode() < 300) {
        	Header h = response.getFirstHeader("Content-Length");
        	if (h != null) {
        		total = CodecUtil.toInt(h.getValue());
        	}
        	// Each download writes the same file name, so it replaces the previous download's
        	// file.
        	File f = new File(WiGame.getContext().getCacheDir(), "wy_tmp_blob");
        	if (saveResponse(response, f)) {
        		switch (mode) {
        		case 1:
        			Message msg = WiGame.getHandler().obtainMessage(1045,
        					new String[] { name,  f.getAbsolutePath() });
        	    	WiGame.getHandler().sendMessage(msg);
        			break;
        		}
        	} else {
        		notifyFailed();
        	}
        } else {
        	notifyFailed();
        }
        
		} catch (Exception e) {
			notifyFailed();
		} finally {
			// Releases the client's connections on every path, including failures.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
