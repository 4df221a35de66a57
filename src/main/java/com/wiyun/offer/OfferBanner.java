package com.wiyun.offer;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.EventListener;
import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The view for showing Offer ads.
 */
public class OfferBanner extends FrameLayout implements View.OnClickListener {
    private boolean fetching;
    private boolean transitioning;
    private Timer refreshTimer;
    private int transitionType;
    private int backgroundColor = Color.TRANSPARENT;
    private int textColor = Color.TRANSPARENT;
    private int refreshInterval;
    private boolean goneIfFail;
    public Offer currentOffer;
    String offersJson = null;
    private AdContainer currentContainer;
    private String appKey;
    private String secretKey;
    private boolean hidePoints;
    private boolean hideDownIcon;

    private EventListener adListener = new BannerEventListener(this);

    public OfferBanner(Context context) {
        this(context, null, 0);
    }

    /**
     * Constructor for when the view is inflated in from an XML file (as fragment).
     */
    public OfferBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OfferBanner(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs,defStyle);

        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClickable(true);

        // This is the same directory where downloaded icons are cached below.
        File cacheDir = new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer/");

        // Drop cached files older than a day.
        File[] files = cacheDir.listFiles();
        // listFiles() returns null when the cache directory does not exist yet or cannot be read,
        // so a first run skips the cleanup.
        if (files != null) {
            long t = System.currentTimeMillis();
            for (File f : files) {
                // A day is 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int. Any
                // cached file last modified more than that long ago is deleted before the banner
                // loads anything.
                if (t - f.lastModified() > 24 * 60 * 60 * 1000) {
                    f.delete();
                }
            }
        }

        // With attributes, this was inflated from xml. Check for attributes.
        if (attrs != null) {
            // Custom attributes are read from the namespace of the host app's own package.
            final String xmlns = "http://schemas.android.com/apk/res/" + context.getPackageName();
            // Try setting text and background color.
            int textColor = attrs.getAttributeUnsignedIntValue(xmlns, "textColor", 0);
            int bgColor = attrs.getAttributeUnsignedIntValue(xmlns, "backgroundColor", 0);

            String xmlAppKey = attrs.getAttributeValue(xmlns, "appKey");
            String xmlSecretKey = attrs.getAttributeValue(xmlns, "secretKey");

            // Attribute colors of 0 are ignored, so the unset default of 0 is kept.
            if (textColor != 0) {
                setTextColor(textColor);
            }
            if (bgColor != 0) {
                setBackgroundColor(bgColor);
            }
            // Passing the attribute through setRefreshInterval applies the same clamping and
            // warning rules as a call from code.
            int refreshInterval = attrs.getAttributeIntValue(xmlns, "refreshInterval", 0);
            setRefreshInterval(refreshInterval);
            setGoneIfFail(attrs.getAttributeBooleanValue(xmlns, "goneIfFail", isGoneIfFail()));

            // When no transition attribute is given, type 1, a flip, is used.
            transitionType = attrs.getAttributeIntValue(xmlns, "transition", 1);

            appKey = xmlAppKey;
            secretKey = xmlSecretKey;
            hidePoints = attrs.getAttributeBooleanValue(xmlns, "hidePoints", false);
            // The down icon is hidden by default, while points are shown by default.
            hideDownIcon = attrs.getAttributeBooleanValue(xmlns, "hideDownIcon", true);

            initAdView(context, appKey, secretKey);
        }
    }

    /**
     * Use this constructor in your Activity or Fragment if you are programatically creating an
     * OfferBanner.
     * 
     * @param context
     *            the context this will be added into.
     * @param appKey
     *            the app key passed to WiOffer.
     * @param secretKey
     *            the secret key passed to WiOffer.
     */
    public OfferBanner(Context context, String appKey, String secretKey) {
        this(context);

        // The listener is registered here and on attach (the dispatcher keeps it once). Detaching
        // the view removes it.
        EventDispatcher.getInstance().addListener(adListener);
        WiOffer.init(context, appKey, secretKey);
        initOffers();
    }

    /**
     * Places the {@link AdContainer} view into OfferBanner. Must be run on the UI thread.
     */
    private void placeAd() {
        if (currentContainer != null) {
            currentContainer.setVisibility(VISIBLE);
        }

        if (currentOffer != null) { // If it's a real ad.

            synchronized (this) {
                boolean first = currentContainer == null;

                AdContainer newAd = new AdContainer(getContext(), currentOffer);

                newAd.setBanner(this);

                // Fetch default color scheme.
                int finalBackgroundColor = getBackgroundColor();
                int finalTextColor = getTextColor();
                // Set up the classic OfferBanner look if not backgroundColor and textColor set.
                finalBackgroundColor = (finalBackgroundColor == 0) ? Color.BLACK : finalBackgroundColor;
                finalTextColor = (finalTextColor == 0) ? Color.WHITE : finalTextColor;
                newAd.setBackgroundColor(finalBackgroundColor);
                newAd.setTextColor(finalTextColor);

                // super.getVisibility() is used because the overridden getVisibility reports GONE
                // while there is no ad, which would hide the first ad for good.
                int parentVisibility = super.getVisibility();
                newAd.setVisibility(parentVisibility);

                try {
                    addView(newAd);

                    // Animations only run when the banner is visible. A hidden banner swaps
                    // containers directly and frees the old icon at once.
                    if (parentVisibility == VISIBLE) {
                        // Transition to the new ad.
                        if (first) {
                            // The very first ad has no outgoing container to animate, so it fades
                            // in instead of playing a transition.
                            fadeIn(newAd);
                        } else {
                            playTransition(newAd);
                        }
                    } else {
                        if (currentContainer != null) {
                            removeView(currentContainer);
                        }
                        if (currentContainer != null && currentContainer.getAd() != null) {
                            currentContainer.getAd().recycleIcon();
                        }
                        currentContainer = newAd;
                    }
                } catch (Exception e) {
                    Log.e("WiYun", "Unhandled exception placing AdContainer into OfferBanner.",
                            e);
                }
            }
        } else if (currentContainer != null && currentContainer.getParent() == null) {
            addView(currentContainer);
        }
        // fetching is cleared on every path through placeAd, including when placing fails, so
        // later refreshes are not blocked.
        fetching = false;
    }

    private void fadeIn(AdContainer newAd) {
        currentContainer = newAd;
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(350L);

        anim.startNow();
        anim.setFillAfter(true);

        anim.setInterpolator(new AccelerateInterpolator());

        startAnimation(anim);
    }

    private void slideTransition(final AdContainer newAd, final int transitionType) {
        TranslateAnimation outAnimation = null;
        TranslateAnimation inAnimation = null;

        switch (transitionType) {
            case 3:
                outAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                        1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                inAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF,
                        0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                break;
            case 4:
                outAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                        -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                inAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF,
                        0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                break;
            case 5:
                outAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                        0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
                inAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                        0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                break;
            case 6:
                outAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                        0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
                inAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                        0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                break;
        }

        // Only types 3 to 6 reach this method. Any other type would leave both animations null.
        outAnimation.setDuration(700L);
        outAnimation.setFillAfter(true);
        outAnimation.setInterpolator(new DecelerateInterpolator());
        inAnimation.setDuration(700L);
        inAnimation.setFillAfter(true);
        inAnimation.setInterpolator(new DecelerateInterpolator());

        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Cleanup runs when the incoming animation ends. The old container is removed and
                // its icon recycled, then transitioning is cleared so refreshes can resume.
                currentContainer.clearAnimation();
                removeView(currentContainer);
                if (currentContainer.getAd() != null) {
                    currentContainer.getAd().recycleIcon();
                }
                currentContainer = newAd;
                transitioning = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Both animations start together with the same 700 ms duration, so the old ad leaves while
        // the new one enters.
        currentContainer.startAnimation(outAnimation);
        newAd.startAnimation(inAnimation);

    }

    /**
     * Called on a background thread to pick an offer from the given response, load its icons and
     * then place it on the UI thread.
     */
    private void loadOffers(String response) {
        try {
            DefaultHttpClient client = null;

            Offer ad;
            List<Offer> offers = OfferUtils.parseOffers(response);
            String pointsName = WiOffer.getSettings() != null && !TextUtils.isEmpty(WiOffer.getSettings().getPointsName()) ?
                    WiOffer.getSettings().getPointsName() : "";
            if (offers.size() > 0) {
                // Math.random() is below 1, so the index is always between 0 and size - 1. For
                // example, with 3 offers, 0.9 * 3 = 2.7 truncates to 2.
                ad = offers.get((int) (Math.random() * offers.size()));
                // The redraw loop only runs when there is more than one offer. With a single offer
                // it would keep drawing the same id and never end.
                if (offers.size() > 1) {
                    // Avoid showing the same offer again.
                    while (currentContainer != null
                            && ad.getId().equals(currentContainer.getAd().getId())) {
                        ad = offers.get((int) (Math.random() * offers.size()));
                    }
                }

                // A new Offer is built rather than reusing the parsed one. This gives the banner
                // its own copy with its icons, ad type 2 and a completion text of the form
                // "activate + earn + bonus + points name".
                currentOffer = new Offer();
                currentOffer.setAdType(2);
                currentOffer.setUrl(ad.getUrl());
                currentOffer.setIcon(null);

                currentOffer.setIconUrl(ad.getIconUrl());
                currentOffer.setDescription(ad.getDescription());
                currentOffer.setName(ad.getName());
                currentOffer.setCompleteEvent(SdkResources.getString("activate") + SdkResources.getString("earn") + ad.getBonus() + pointsName);
                // The down icon URL is always set to empty here, so the down-icon download block
                // below is skipped for banner offers.
                currentOffer.setDownIconUrl("");
                currentOffer.setId(ad.getId());
                currentOffer.setType(ad.getType());
                currentOffer.setObjective(ad.getObjective());
                currentOffer.setBonus(ad.getBonus());
                currentOffer.setPackageName(ad.getPackageName());
                // Download and store (set) the Icon for this ad.
                if (!TextUtils.isEmpty(currentOffer.getIconUrl())) {
                    File iconFile = new File(
                            Environment.getExternalStorageDirectory(),
                            ".wiyun/wioffer/" + OfferUtils.hashUrl(OfferUtils.hashUrl(currentOffer.getIconUrl()))
                    );
                    byte[] iconData = OfferUtils.readFileBytes(iconFile);
                    if (iconData != null) {
                        currentOffer.setIcon(
                                OfferUtils.decodeBitmap(iconData, 0, iconData.length));
                    }
                    try {
                        if (currentOffer.getIcon() == null) {
                            client = OfferUtils.createHttpClient();
                            final HttpGet iconRequest = new HttpGet(OfferUtils.escapeUrl(currentOffer.getIconUrl()));
                            final HttpResponse iconResponse = client.execute(iconRequest);
                            // Any status below 300 is treated as success. Redirects and errors
                            // leave the icon unset, and the offer is still placed without it.
                            if (iconResponse.getStatusLine().getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES) {
                                byte[] data = OfferUtils.readResponseBytes(iconResponse);
                                currentOffer.setIcon(
                                        OfferUtils.decodeBitmap(data, 0, data.length));
                                // Bytes are only written to the cache when they decoded into a
                                // bitmap, so data that cannot be decoded is never reused.
                                if (currentOffer.getIcon() != null) {
                                    OfferUtils.writeBytesToFile(new File(Environment.getExternalStorageDirectory(),
                                            ".wiyun/wioffer/" + OfferUtils.hashUrl(OfferUtils.hashUrl(currentOffer.getIconUrl()))), data);
                                }
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        Log.e("WiYun", "Exception getting a new icon from server.", e);
                    } catch (Exception e) {
                        Log.e("WiYun", "Exception getting a new icon from server.", e);
                    } finally {
                        // Each download creates its own client and shuts it down in finally. A
                        // failure therefore does not keep connections open, and the later block
                        // gets a client of its own.
                        if (client != null) {
                            client.getConnectionManager().shutdown();
                        }
                    }
                }
                // Download and store (set) the Down Icon for this ad.
                if (!TextUtils.isEmpty(currentOffer.getDownIconUrl())) {
                    File iconFile = new File(
                            Environment.getExternalStorageDirectory(),
                            ".wiyun/wioffer/" + OfferUtils.hashUrl(OfferUtils.hashUrl(currentOffer.getDownIconUrl()))
                    );
                    byte[] downIconData = OfferUtils.readFileBytes(iconFile);
                    if (downIconData != null) {
                        currentOffer.setDownIcon(
                                OfferUtils.decodeBitmap(downIconData, 0, downIconData.length));
                    }
                    try {
                        if (currentOffer.getDownIcon() == null) {
                            client = OfferUtils.createHttpClient();
                            final HttpGet iconRequest = new HttpGet(OfferUtils.escapeUrl(currentOffer.getDownIconUrl()));
                            final HttpResponse iconResponse = client.execute(iconRequest);
                            if (iconResponse.getStatusLine().getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES) {
                                byte[] data = OfferUtils.readResponseBytes(iconResponse);
                                currentOffer.setDownIcon(
                                        OfferUtils.decodeBitmap(data, 0, data.length));
                                if (currentOffer.getDownIcon() != null) {
                                    OfferUtils.writeBytesToFile(new File(Environment.getExternalStorageDirectory(),
                                            ".wiyun/wioffer/" + OfferUtils.hashUrl(OfferUtils.hashUrl(currentOffer.getDownIconUrl()))), data);
                                }
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        Log.e("WiYun", "Exception getting a new down icon from server.", e);
                    } catch (Exception e) {
                        Log.e("WiYun", "Exception getting a new down icon from server.", e);
                    } finally {
                        if (client != null) {
                            client.getConnectionManager().shutdown();
                        }
                    }
                }
                // Place the ad on the UI thread.
                new Thread() {
                    public void run() {
                        try {
                            // Block until this View is attached to a Window.
                            Handler handler = null;
                            // getHandler() returns null until the view is attached to a window.
                            // The thread polls every 100 ms and only posts to the UI thread once
                            // it can.
                            while ((handler = getHandler()) == null) {
                                Thread.sleep(100L);
                            }

                            handler.post(new Runnable() {
                                public void run() {
                                    placeAd();
                                }
                            });
                        } catch (Exception e) {
                            Log.e("WiYun", "Unhandled exception requesting a fresh ad.", e);
                        }
                    }
                }.start();
            } else {
                // No offers were left after filtering, so placeAd will not run. fetching must be
                // cleared here, or later requests would be ignored.
                fetching = false;
            }
        } catch (Exception ex) {
            Log.e("WiYun", "Unhandled exception getting a offer.", ex);
        }
    }

    private void playTransition(AdContainer newAd) {
        if (!transitioning) {
            transitioning = true;

            int animationType = transitionType;

            // 0 picks one of the transitions at random.
            if (animationType == 0) {
                int seconds = (int) (SystemClock.uptimeMillis() / 1000L);
                // A type of 0 picks a transition from the uptime in whole seconds, giving a value
                // from 1 to 7. For example, an uptime of 125,000 ms is 125 s, 125 % 7 = 6, and 6 +
                // 1 = 7, which is the cross-fade.
                animationType = (Math.abs(seconds) % 7) + 1;
            }
            // Types 3 to 6 slide, 7 cross-fades, and every other value, including 1, 2 and any
            // out-of-range number, falls through to the flip.
            switch (animationType) {
                case 3:
                case 4:
                case 5:
                case 6:
                    slideTransition(newAd, animationType);
                    break;
                case 7:
                    crossFade(newAd);
                    break;
                default:
                    flipTransition(newAd, animationType);
                    break;
            }
        }
    }

    private void flipTransition(AdContainer newAd, int transitionType) {
        // The new ad stays hidden during the first half of the flip. AdFlipper shows it once the
        // old one has turned 90 degrees, edge-on.
        newAd.setVisibility(GONE);
        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;
        // The depth is 40% of the flip axis length. For example, a 320 px wide banner gives -0.4 *
        // 320 = -128. Type 2 uses the height and turns about the other axis.
        final float depthZ = -0.4f * ((transitionType == 2) ?
                getHeight() : getWidth());

        FlipAnimation rotation = new FlipAnimation(0, -90, centerX,
                centerY, depthZ, true, transitionType != 2);
        rotation.setDuration(700L);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());

        rotation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The second half is posted rather than started inside the callback, so it begins
                // after the first animation has fully finished.
                post(new AdFlipper(newAd, transitionType));
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(rotation);
    }

    private void crossFade(AdContainer newAd) {
        AlphaAnimation outAnimation = new AlphaAnimation(1f, 0f);
        outAnimation.setDuration(700L);
        outAnimation.setFillAfter(true);
        outAnimation.setInterpolator(new AccelerateInterpolator());

        AlphaAnimation inAnimation = new AlphaAnimation(0f, 1f);
        inAnimation.setDuration(700L);
        inAnimation.setFillAfter(true);
        inAnimation.setInterpolator(new AccelerateInterpolator());
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                currentContainer.clearAnimation();
                removeView(currentContainer);
                if (currentContainer.getAd() != null) {
                    currentContainer.getAd().recycleIcon();
                }
                currentContainer = newAd;
                transitioning = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        currentContainer.startAnimation(outAnimation);
        newAd.startAnimation(inAnimation);
    }

    /**
     * Creates and/or ends the refresh timer based on setting changes.
     * 
     * @param enabled
     *            whether or not the timer should be created or not based on the refresh interval.
     */
    protected void updateRefreshTimer(boolean enabled) {
        synchronized (this) {
            // The timer is cancelled when refresh is turned off or the banner is detached. A new
            // timer is only created when none exists.
            if (!enabled || refreshInterval <= 0) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            } else if (refreshTimer == null) {
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread only posts the work. initOffers then runs on the UI
                        // thread, where views may be touched.
                        post(new Runnable() {
                            public void run() {
                                initOffers();
                            }
                        });
                    }
                }, refreshInterval * 1000, refreshInterval * 1000);
            }
        }
    }

    /**
     * Gets the background color of this OfferBanner.
     * 
     * @return an ARGB color in the range <code>0x00000000</code> to <code>0xFFFFFFFF</code>. In the
     *         case of #00000000, the backgroundColor has not been programmatically set and the
     *         default OfferBanner background will be used. Otherwise this color will be used as the
     *         background.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @see #setRefreshInterval(int)
     * @return a number in seconds representing how often a OfferBanner is refreshed.
     */
    public int getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Gets the banner text color.
     * 
     * @return an ARGB color in the range <code>0x00000000</code> to <code>0xFFFFFFFF</code>. In the
     *         case of #00000000, the textColor has not been programmatically set and the default
     *         OfferBanner color (white) will be used. Otherwise this color will be used as the
     *         font color.
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * @return an integer identifying the type of transition animation being used on this OfferBanner.
     */
    public int getTransitionType() {
        return transitionType;
    }

    /**
     * The banner is gone if there isn't an ad view.
     */
    @Override
    public int getVisibility() {
        // Without an ad and with goneIfFail set, the banner reports GONE even though its real
        // visibility is unchanged.
        if (!hasAd() && isGoneIfFail()) {
            return GONE;
        } else {
            return super.getVisibility();
        }
    }

    /**
     * Returns whether or not a offer fetched from WiOffer is currently being displayed.
     * 
     * @return a boolean representing whether or not a offer fetched from WiOffer is currently being
     *         displayed.
     */
    public boolean hasAd() {
        return currentContainer != null;
    }

    public void initAdView(Context context, String appKey, String secretKey) {
        EventDispatcher.getInstance().addListener(adListener);
        WiOffer.init(context, appKey, secretKey);
        initOffers();
    }

    public synchronized void initOffers() {
        if (WiOffer.getSettings() == null) return;
        // A request made while a fetch or transition is running is dropped. It also clears
        // fetching, so the next call goes ahead even if the earlier load has not finished.
        if (fetching || transitioning) {
            fetching = false;
            return;
        }

        // currentOffer is cleared before loading, so placeAd only builds a new container once
        // loadOffers has assigned a fresh offer.
        currentOffer = null;

        fetching = true;
        try {
            if (WiOffer.offersCacheFile.exists()) {
                byte[] data = OfferUtils.readFileBytes(WiOffer.offersCacheFile);
                if (data != null) {
                    String response = OfferUtils.toUtf8String(data);

                    if (!TextUtils.isEmpty(response)) {
                        // Parse the response for information needed to create an Ad.
                        List<Offer> offers = OfferUtils.parseOffers(response);

                        int size = offers.size();

                        Context context = WiOffer.getContext();
                        String pkg = context.getPackageName();

                        // The list is walked from the end so that remove(i) only shifts entries
                        // that have already been checked.
                        for (int i = size - 1; i >= 0; --i) {
                            Offer offer = offers.get(i);

                            // Offers for this app's own package are always removed, so the banner
                            // never advertises the host app.
                            if (pkg.equals(offer.getPackageName())) {
                                offers.remove(i);
                            } else if (OfferDatabase.contains(offer.getId())) {
                                offers.remove(i);
                            } else if (offer.getObjective() <= 2
                                    && WiOffer.isAppInstalled(offer.getPackageName())) {
                                offers.remove(i);
                            }
                        }

                        String tempBody = Offer.toJsonArray(offers);
                        // The cache file is only rewritten when the filtered list serialises to a
                        // non-empty string. An empty result leaves the previous file on disk.
                        if (tempBody != null && !"".equals(tempBody)) {
                            OfferUtils.writeStringToFile(WiOffer.offersCacheFile, tempBody);
                        }

                        offersJson = tempBody;

                        // Load the chosen offer and its icons on a separate thread.
                        new Thread() {
                            public void run() {
                                loadOffers(offersJson);
                            }
                        }.start();

                        // Returning here skips the tracking call below, which is only reached when
                        // the cache file does not exist.
                        return;
                    }
                }
            } else {
                Tracker.track("offers");
            }
        } catch (Exception e) {
            Log.e("WiYun", SdkResources.getString("failed_get_offers"));
        }
    }

    /**
     * If we fail to request an ad, should the OfferBanner be hidden?
     * 
     * @return a boolean representing whether or not the OfferBanner will hide if no ad is shown.
     */
    public boolean isGoneIfFail() {
        return goneIfFail;
    }

    public boolean isHideDownIcon() {
        return hideDownIcon;
    }

    public boolean isHidePoints() {
        return hidePoints;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventDispatcher.getInstance().addListener(adListener);
        NetworkState.init(getContext(), null);
        updateRefreshTimer(true);
        initOffers();
    }

    public void onClick(View v) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // The network state is released before the listener is removed, which mirrors the order
        // used on attach. The refresh timer stops until the banner is attached again.
        NetworkState.release();
        EventDispatcher.getInstance().removeListener(adListener);
        updateRefreshTimer(false);
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    }

    /**
     * Sets the background color for the OfferBanner. Also applies the changes immediately.
     * 
     * @param color
     *            an ARGB color in the range <code>0x00000000</code> to <code>0xFFFFFFFF</code>. In
     *            the case of #00000000, the backgroundColor has not been programmatically set and
     *            the default OfferBanner background will be used. Otherwise this color will be used
     *            as the background.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundColor = color;
        if (currentContainer != null) {
            currentContainer.setBackgroundColor(color);
        }
        invalidate();
    }

    /**
     * Sets whether or not "gone" this view if a banner ad fails to load.
     * <p>
     * NOTE: Will be <code>false</code> by default.
     * 
     * @param goneIfFail
     *            whether or not the OfferBanner will "go gone", if we fail to load it with a new ad.
     */
    public void setGoneIfFail(boolean goneIfFail) {
        this.goneIfFail = goneIfFail;
    }

    public void setHideDownIcon(boolean hideDownIcon) {
        this.hideDownIcon = hideDownIcon;
    }

    public void setHidePoints(boolean hidePoints) {
        this.hidePoints = hidePoints;
    }

    /**
     * Sets how often, if ever, to refresh the ad, every X seconds according to the
     * <code> refreshInterval</code> argument passed in.
     * <p>
     * NOTE: If you set the <code>refreshInterval</code> to less than 60, we print a warning. You may
     * set the <code>refreshInterval</code> to 0 to disable refresh entirely.
     * 
     * @param refreshInterval
     *            in seconds. 0 indicates that no refresh interval should be set. The minimum
     *            advised refresh interval, if not 0, is 60 seconds.
     */
    public void setRefreshInterval(int refreshInterval) {
        // Zero or any negative interval is stored as 0, which disables refresh.
        if (refreshInterval <= 0) {
            refreshInterval = 0;
        } else if (refreshInterval < 60) {
            // An interval below 60 seconds only triggers a warning and is still used as given.
            Tracker.warn("OfferBanner.setRefreshInterval(" + refreshInterval + ") seconds must be >= 60");
        }
        this.refreshInterval = refreshInterval;
        if (refreshInterval == 0) {
            updateRefreshTimer(false);
        } else {
            // A running timer is replaced, so that the new interval takes effect.
            updateRefreshTimer(false);
            updateRefreshTimer(true);
        }
    }

    /**
     * Sets the banner text color. Also applies the changes immediately.
     * 
     * @param color
     *            an ARGB color in the range <code>0x00000000</code> to <code>0xFFFFFFFF</code>. In
     *            the case of #00000000, the textColor has not been programmatically set and the
     *            default OfferBanner color (white) will be used. Otherwise this color will be used as
     *            the font color.
     */
    public void setTextColor(int color) {
        this.textColor = color;
        if (currentContainer != null) {
            currentContainer.setTextColor(color);
        }
        invalidate();
    }

    /**
     * Sets the transition effect for when a new ad is shown. 0 picks a random transition each time.
     * 
     * @param transitionType
     *            an integer identifying the transition.
     */
    public void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    @Override
    public void setVisibility(int visibility) {
        int originalVisibility = super.getVisibility();
        // A call with no change returns early, so children are not needlessly reset.
        if (originalVisibility == visibility) {
            return;
        }

        synchronized (this) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                // Children take the same visibility as the banner, so an ad container never stays
                // visible inside a hidden banner.
                child.setVisibility(visibility);
            }
            super.setVisibility(visibility);
        }
    }

    private final class AdFlipper implements Runnable {
        private AdContainer container;
        private int type;

        public AdFlipper(AdContainer newAd, int transitionType) {
            container = newAd;
            type = transitionType;
        }

        public void run() {
            currentContainer.setVisibility(GONE);
            container.setVisibility(VISIBLE);

            final float centerX = getWidth() / 2.0f;
            final float centerY = getHeight() / 2.0f;
            final float depthZ = -0.4f * ((type == 2) ?
                    getHeight() : getWidth());

            FlipAnimation rotation = new FlipAnimation(90, 0, centerX,
                    centerY, depthZ, false, type != 2);
            rotation.setDuration(700L);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            rotation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    currentContainer.clearAnimation();
                    removeView(currentContainer);
                    if (currentContainer.getAd() != null) {
                        currentContainer.getAd().recycleIcon();
                    }
                    currentContainer = container;
                    transitioning = false;
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });

            startAnimation(rotation);
        }
    }

}
