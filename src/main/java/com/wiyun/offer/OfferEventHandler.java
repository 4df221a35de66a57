/*
 * Turns finished background events into app-side effects, picking the work by the event's action
 * code and its failed flag. A list of offers is pruned and reordered in place. An offer check
 * updates the stored offer status, and may broadcast a reload and post message 1006. Count and
 * coin results become messages on the shared WiOffer handler. The first settings result is stored,
 * starts the worker and is announced by broadcast. The shared state lives in WiOffer statics
 * (context, handler, pendingOffers, settings) and in OfferDatabase.
 */
package com.wiyun.offer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.wiyun.offer.event.Event;
import com.wiyun.offer.event.EventHandler;
import com.wiyun.offer.model.Campaign;
import com.wiyun.offer.model.CheckResponse;
import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;
import com.wiyun.offer.model.parser.OfferParser;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * event.result holds a different type for each action: a List of Offer, a CheckResponse or a
 * Campaign on success. On failure it is shown as a String in a toast or passed on as a message's
 * obj.
 */
class OfferEventHandler implements EventHandler {
    @Override
    public void handle(final Event event) {
        switch (event.action) {
            case 1:
                // A failed event leaves the list untouched. Otherwise the list object carried by
                // the event is changed in place, not copied.
                if (!event.failed) {
                    try {
                        String packageName = WiOffer.context.getPackageName();
                        @SuppressWarnings("unchecked") List<Offer> offers = (List<Offer>) event.result;
                        // Walking from the end means remove(i) only shifts items already visited.
                        // For example, with three offers, removing index 2 leaves indexes 0 and 1
                        // to be checked as they were.
                        for (int i = offers.size() - 1; i >= 0; --i) {
                            Offer o = offers.get(i);
                            // The host app's own offer is dropped from the list.
                            if (packageName.equals(o.getPackageName())) {
                                offers.remove(i);
                            } else {
                                // A completion stored in the database wins. Otherwise an offer
                                // whose objective is 2 or less counts as completed as soon as its
                                // package is installed.
                                if (OfferDatabase.isCompleted(o.getId())) {
                                    o.setCompleted(true);
                                } else {
                                    int objective = o.getObjective();
                                    if (objective <= 2 && WiOffer.isAppInstalled(o.getPackageName())) {
                                        o.setCompleted(true);
                                    }
                                }
                            }
                        }

                        // Completed offers move to the end. Collections.sort is stable, so each
                        // group keeps its order: [A done, B, C done, D] becomes [B, D, A, C].
                        Collections.sort(offers, new Comparator<Offer>() {
                            @Override
                            public int compare(Offer lhs, Offer rhs) {
                                boolean leftDone = lhs.isCompleted();
                                boolean rightDone = rhs.isCompleted();
                                return leftDone == rightDone ? 0 : (leftDone ? 1 : -1);
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 2:
                String offerId = event.getParam("offer_id");
                if (!TextUtils.isEmpty(offerId)) {
                    // Removing the pending entry means a check result is applied at most once per
                    // offer. Unknown or already handled ids are ignored.
                    final Offer offer = WiOffer.pendingOffers.remove(offerId);
                    if (offer != null) {
                        if (event.failed) {
                            final Context context = WiOffer.getContext();
                            // The toast needs an Activity, because runOnUiThread is an Activity
                            // method. With any other context, or none, the failure passes
                            // silently.
                            if (context != null && context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, (String) event.result, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            CheckResponse r = (CheckResponse) event.result;
                            if (!r.isInvalid()) {
                                boolean changedStatus = true;
                                // Message 1006 carries the offer with the bonus from the response.
                                // It is sent even when WiOffer.context is null, which skips only
                                // the reload broadcast.
                                if (r.isRewarded()) {
                                    if (WiOffer.context != null) {
                                        Intent intent = new Intent("com.wiyun.offer.ACTION_RELOAD");
                                        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                        WiOffer.context.sendBroadcast(intent);
                                    }
                                    offer.setBonus(r.getBonus());
                                    Message msg = Message.obtain(WiOffer.handler, 1006, offer);
                                    WiOffer.handler.sendMessage(msg);
                                    // After a reward, the status is written only when
                                    // WiOffer.context exists. A check that is not rewarded always
                                    // writes its status.
                                    changedStatus = WiOffer.context != null;
                                }

                                if (changedStatus) {
                                    String label = event.getParam("event");
                                    // A reward stores status 5. Otherwise the status is parsed
                                    // from the event's "event" parameter by OfferParser.
                                    int status = r.isRewarded() ? 5 : OfferParser.parseStatus(label);
                                    OfferDatabase.updateStatus(offer.getId(), status);
                                    OfferDatabase.commit();
                                }
                            } else if (WiOffer.context != null) {
                                if (offer.getStatus() != 5) {
                                    OfferDatabase.updateStatus(offer.getId(), 5);
                                }
                                final Intent intent = new Intent("com.wiyun.offer.ACTION_RELOAD");
                                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                WiOffer.context.sendBroadcast(intent);
                            }
                        }
                    }
                }
                break;
            case 3:
                if (event.failed) {
                    // A failure passes the result as obj of message 1001. A success passes the
                    // coin count as arg1 of message 1000.
                    Message msg = Message.obtain(WiOffer.handler, 1001, event.result);
                    WiOffer.handler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain(WiOffer.handler, 1000, event.coins, 0);
                    WiOffer.handler.sendMessage(msg);
                }
                break;
            case 4:
                if (event.failed) {
                    Message msg = Message.obtain(WiOffer.handler, 1003, event.result);
                    WiOffer.handler.sendMessage(msg);
                } else {
                    // The parsed count is negated here, so a count of "30" arrives as arg1 -30 in
                    // message 1002. Action 5 sends the same count unnegated in message 1004.
                    Message msg = Message.obtain(WiOffer.handler, 1002, -OfferUtils.parseDecimal(event
                            .getParam("count")), 0);
                    WiOffer.handler.sendMessage(msg);
                }
                break;
            case 5:
                if (event.failed) {
                    Message msg = Message.obtain(WiOffer.handler, 1005, event.result);
                    WiOffer.handler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain(WiOffer.handler, 1004, OfferUtils
                            .parseDecimal(event.getParam("count")), 0);
                    WiOffer.handler.sendMessage(msg);
                }
                break;
            case 6:
                if (event.failed) {
                    final Context context = WiOffer.getContext();
                    if (context != null && context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, (String) event.result, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else if (WiOffer.settings == null) {
                    WiOffer.setSettings((Campaign) event.result);
                    // The worker starts when no user id is required, or when one is already set.
                    // Otherwise it is not started from here.
                    if (WiOffer.isUserIdRequired()) {
                        if (!TextUtils.isEmpty(WiOffer.getUserId())) {
                            OfferWorker.startWorker();
                        }
                    } else {
                        OfferWorker.startWorker();
                    }
                    // The broadcast follows setSettings, so receivers reading the settings see the
                    // new Campaign.
                    final Intent intent = new Intent("com.wiyun.offer.ACTION_SETTINGS_GOT");
                    intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    WiOffer.context.sendBroadcast(intent);
                }
                break;
        }
    }
}
