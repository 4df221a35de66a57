/*
 * Hosts the offer wall: an activity whose WebView shows the server's offer page and whose public
 * methods are exposed to that page's script under the name wioffer. onCreate builds the views,
 * then init registers a broadcast receiver and an event listener and reads the app and secret keys
 * from the intent. The page loads once WiOffer settings exist, either at once or when a settings
 * event arrives. The page drives the work through calls such as click_offer, show_dialog and
 * is_app_installed. Answers go back by loading a javascript: URL that calls wioffer_response.
 */
package com.wiyun.offer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.offer.event.Event;
import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.EventListener;
import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;
import com.wiyun.offer.model.parser.OfferParser;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Events arrive through onWYEvent and page calls through the wioffer bridge. Both may run off the
 * UI thread, so every view or toast change is posted with runOnUiThread.
 */
public class OfferList extends Activity implements View.OnClickListener, EventListener {
    private static final int ID_BACK = 1000;
    private static final int ID_CANCEL = 1001;

    WebView webView;
    LinearLayout topBar;
    TextView titleView;
    private ProgressBar progressBar;
    private TextView coinsView;
    private String appKey;
    private String secretKey;
    private boolean sandbox;
    /**
     * Set only at the end of init, so the calls made during init do not count as page requests in
     * offers().
     */
    private boolean initialized;

    /**
     * The offer being downloaded directly. While it is non-null, click_offer refuses to start
     * another non-market download.
     */
    Offer offer;

    /**
     * Registered in init before the key check and unregistered in onDestroy. Registration and
     * unregistration stay paired even when init finishes early.
     */
    private BroadcastReceiver receiver = new OfferListReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, which buildLayout calls next.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        buildLayout();

        init();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Tracker.isSandbox()) {
            Toast.makeText(this, "Currently running in sandbox mode", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Adopts the download thread's current offer when there is one. A null result does not
        // clear an offer already held.
        final Offer offer = DownloadThread.getCurrentOffer();
        if (offer != null) {
            this.offer = offer;
        }
    }

    private void init() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_START");
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_FAILED");
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS");
        filter.addAction("com.wiyun.offer.ACTION_RELOAD");
        filter.addAction("com.wiyun.offer.ACTION_SETTINGS_GOT");
        this.registerReceiver(receiver, filter);

        final Intent intent = getIntent();
        appKey = intent.getStringExtra("app_key");
        secretKey = intent.getStringExtra("secret_key");
        sandbox = intent.getBooleanExtra("sandbox", false);

        // Without both keys the activity closes. The receiver is already registered at this point,
        // and onDestroy undoes it.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
            finish();
            return;
        }

        EventDispatcher.getInstance().addListener(this);

        // With settings already present the page loads now. Otherwise loading waits for the
        // settings event handled in onWYEvent.
        if (WiOffer.getSettings() != null) {
            loadUrl(buildOfferUrl());
            // Coins are fetched here only when no user id is required.
            if (!WiOffer.isUserIdRequired()) {
                WiOffer.getCoins();
            }
        }

        offer = DownloadThread.getCurrentOffer();
        // WiOffer is initialised with the intent's keys only when DeviceInfo holds no app key yet.
        if (TextUtils.isEmpty(DeviceInfo.getAppKey())) {
            WiOffer.init(getApplicationContext(), appKey, secretKey);
            WiOffer.setSandboxMode(sandbox);
        }

        // Call each page-facing method once; the null arguments make them return early.
        show_dialog(null, null, null, null);
        // The five-argument overload also returns at once on a null title.
        show_dialog(null, null, null, null, null);
        show_info(null);
        click_offer(null, null, null, null, null, 0, null);
        offer_complete(null, null, 0);
        // Because initialized is still false, this call records no tracking.
        offers();

        initialized = true;
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Builds a call to the page's wioffer_response. For example, ("is_app_installed", 200, "true",
     * false) gives javascript:wioffer_response('is_app_installed',200,'true'). With asJson set,
     * arg goes in unquoted so the page receives a JSON value. The load is posted to the UI thread,
     * because bridge calls and events may come from other threads.
     */
    private void respondToPage(final String callback, final int status, final String arg, final boolean asJson) {
        final StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("wioffer_response('");
        sb.append(callback).append("',");
        sb.append(status).append(",").append(asJson ? "" : "'").append(arg).append(asJson ? "" : "'").append(")");
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(sb.toString());
            }
        });
    }

    /**
     * Produces serverUrl/offer/page?app_key=…&device_id=…&device_uuid=…, with the values appended
     * as they are.
     */
    private String buildOfferUrl() {
        final StringBuilder sb = new StringBuilder();
        sb.append(Tracker.serverUrl);
        sb.append("/offer/page?");
        sb.append("app_key=").append(appKey);
        sb.append("&device_id=").append(DeviceInfo.getDeviceId());
        sb.append("&device_uuid=").append(DeviceInfo.getDeviceUuid());
        return sb.toString();
    }

    /**
     * Lays out a vertical root with a top bar above the WebView. The bar holds the back button, a
     * title that takes the spare width, and a frame in which the coins text and the progress
     * spinner overlap at the centre.
     */
    private void buildLayout() {
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);

        topBar = new LinearLayout(this);
        topBar.setBackgroundColor(0xFF345579);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(topBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        topBar.setPadding(5, 5, 5, 2);
        final Button back = new Button(this);
        back.setText(SdkResources.getString("back"));
        back.setOnClickListener(this);
        back.setId(ID_BACK);
        topBar.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(this);
        titleView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        titleView.setText(WiOffer.getTitle());
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.leftMargin = (int) OfferUtils.dipToPx(5.0F);
        topBar.addView(titleView, lp);

        FrameLayout mainBarContent = new FrameLayout(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) OfferUtils.dipToPx(17.0F);
        topBar.addView(mainBarContent, lp);

        coinsView = new TextView(this);
        coinsView.setTextAppearance(this, android.R.style.TextAppearance_Small);
        // The coins text stays hidden until a page finishes loading and WiOffer allows coins to be
        // shown.
        coinsView.setVisibility(View.INVISIBLE);
        coinsView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        mainBarContent.addView(coinsView, flp);

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        flp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        mainBarContent.addView(progressBar, flp);

        progressBar.setVisibility(View.VISIBLE);

        webView = new WebView(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        // Weight 1 lets the WebView take all height left below the top bar.
        lp.weight = 1;
        root.addView(webView, lp);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setMapTrackballToArrowKeys(false); // use trackball directly
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);

        // setDomStorageEnabled is looked up by reflection on versions above ECLAIR_0_1. Any
        // failure just leaves DOM storage off.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_0_1) {
            try {
                Method setDomStorageEnabled = settings.getClass().getMethod("setDomStorageEnabled", boolean.class);
                if (setDomStorageEnabled != null) {
                    setDomStorageEnabled.invoke(settings, true);
                }
            } catch (Throwable ignored) {
            }
        }

        webView.setWebViewClient(new PageClient());
        // Exposes this activity's public methods to page script as window.wioffer. The page calls
        // click_offer, show_dialog and the rest through this bridge.
        webView.addJavascriptInterface(this, "wioffer");
    }

    private void stopLoading() {
        webView.stopLoading();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        // Removing the listener keeps events from reaching this activity after it is destroyed.
        EventDispatcher.getInstance().removeListener(this);

        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_BACK:
                // Back steps through the WebView history first and closes the activity only when
                // no history is left.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
            case ID_CANCEL:
                // The cancel button id is handled here, though buildLayout creates no view with
                // that id.
                DownloadThread.cancelCurrent();
                break;
        }
    }

    public void click_offer(final String offerId, final String adName,
            final String url, final String typeString,
            final String objective, final int bonus,
            final String packageName) {
        // A null id returns at once; init's warm-up call depends on this.
        if (offerId == null) {
            return;
        }

        // A limit of 0 or below means no limit. With a limit of 3 and 3 downloads recorded, the
        // user sees the limit toast and nothing starts.
        final int maxOffers = WiOffer.getMaxOffers();
        if (maxOffers > 0 && OfferDatabase.getDownloadCount() >= maxOffers) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(OfferList.this, SdkResources.getString("exceed_limit"), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        final Offer offer = new Offer();
        offer.setId(offerId);
        offer.setName(adName);
        offer.setPackageName(packageName);
        offer.setUrl(url);
        offer.setType(OfferParser.parseType(typeString));
        offer.setObjective(OfferParser.parseObjective(objective));
        offer.setBonus(bonus);

        // Store links open the store app only when the objective parses above 0. The offer is then
        // kept as pending until a check event removes it by offer_id, saved with state 1 and
        // recorded as a download.
        if (url.startsWith("market")) {
            if (OfferParser.parseObjective(objective) > 0) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                WiOffer.addPendingOffer(offer);
                OfferDatabase.save(offerId, 1);
                Tracker.record(offerId, "download");
            }
        } else {
            // Any other URL is downloaded by DownloadThread. Only one direct download may run at a
            // time.
            if (this.offer != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(OfferList.this, SdkResources.getString("already_downloading_one"),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The idle check, the save, the enqueue and the assignment to this.offer
                        // all run together on the UI thread.
                        if (DownloadThread.isIdle()) {
                            OfferDatabase.save(offer);
                            DownloadThread.enqueue(offer);
                            OfferList.this.offer = offer;
                            Toast.makeText(WiOffer.getContext(),
                                    SdkResources.getString("downloading_in_notification") + offer.getName(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the URL with whatever app handles it. A failure, such as no app for the URL, is
     * ignored.
     */
    public void download(final String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void is_app_installed(final String packageName) {
        // The answer is sent as the quoted string 'true' or 'false', not as a JSON boolean.
        respondToPage("is_app_installed", 200, WiOffer.isAppInstalled(packageName) ? "true" : "false", false);
    }

    public void offer_complete(final String offerId, final String adName, final int bonus) {
        if (offerId == null) {
            return;
        }

        final Context context = WiOffer.getContext();
        // The completion is announced only when WiOffer's context is an Activity, and it runs on
        // that activity's UI thread.
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    WiOffer.notifyOfferCompleted(offerId, adName, bonus);
                }
            });
        }
    }

    public void offers() {
        if (initialized) {
            Tracker.track("offers");
        }
    }

    @Override
    public void onWYEvent(final Event event) {
        switch (event.action) {
            // On success the offers become a JSON array passed unquoted to the page's "offers"
            // callback. A failed event and a failed conversion both end in the same toast and
            // finish.
            case 1:
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(OfferList.this, SdkResources.getString("failed_get_offers"),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    try {
                        @SuppressWarnings("unchecked")
                        final List<Offer> offers = (List<Offer>) event.result;
                        final String offersJsonStr = Offer.toJsonArray(offers);
                        respondToPage("offers", 200, offersJsonStr, true);
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(OfferList.this, SdkResources.getString("failed_get_offers"),
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }
                break;
            case 3:
                if (!event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Fills the my_coins format with the coin name and the event's coin
                            // count.
                            coinsView.setText(String.format(SdkResources.getString("my_coins"),
                                    WiOffer.getCoinName(), event.coins));
                        }
                    });
                }
                break;
            case 6:
                // A failed settings request closes the activity. A success loads the page the same
                // way init does when settings were already present.
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(OfferList.this, SdkResources.getString("failed_init"),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    loadUrl(buildOfferUrl());
                    if (!WiOffer.isUserIdRequired()) {
                        WiOffer.getCoins();
                    }
                }
                break;
        }
    }

    public void show_dialog(final String title, final String msg, final String ok, final String cancel) {
        if (title == null) {
            return;
        }

        // The page's own calls through this overload get their OK reply under the tag
        // "show_dialog".
        show_dialog(title, msg, ok, cancel, "show_dialog");
    }

    public void show_dialog(final String title, final String msg, final String ok, final String cancel, final String tag) {
        if (title == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @SuppressWarnings("boxing")
            public void run() {
                // The cancel button has no listener and only dismisses the dialog. The OK button
                // is added only for a non-empty label, and tapping it answers the page with status
                // 200 and an empty argument under the given tag.
                final AlertDialog.Builder b = new AlertDialog.Builder(OfferList.this).setTitle(title).setMessage(msg)
                        .setNegativeButton(cancel, null);

                if (!TextUtils.isEmpty(ok)) {
                    b.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            respondToPage(tag, 200, "", false);
                        }
                    });
                }
                b.show();
            }
        });
    }

    public void show_info(final String info) {
        if (info == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @SuppressWarnings("boxing")
            public void run() {
                Toast.makeText(OfferList.this, info, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void start_app(final String packageName) {
        try {
            // A package that cannot be launched is ignored without any notice to the page.
            WiOffer.launchApp(packageName);
        } catch (final ActivityNotFoundException e) {
        }
    }

    private final class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // When a page finishes, the spinner hides and the coins text shows, but only if
            // WiOffer allows coins to be shown. onPageStarted reverses both.
            progressBar.setVisibility(View.INVISIBLE);
            if (WiOffer.isCoinsVisible()) {
                coinsView.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            coinsView.setVisibility(View.INVISIBLE);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The current load is stopped before the URL is judged. A URL equal to serverUrl with
            // no trailing slash also goes to download(). Returning true keeps the WebView from
            // loading the URL; super lets the WebView load server pages itself.
            stopLoading();
            // Only the offer server's pages load here, where their script reaches this activity;
            // any other link is handed to the system.
            if (!url.startsWith(Tracker.serverUrl + "/")) {
                download(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
