/*
 * Fills an Event from an HTTP response body according to its action code, 1 to 6, setting result
 * or coins. Status 300 or above, any exception, or a campaign that fails to parse marks the event
 * failed. A failed event's result then becomes the body's msg field or a localized network error.
 * Bodies that are top-level arrays are wrapped so every parser starts from a JSONObject.
 */
package com.wiyun.offer.event;

import com.wiyun.offer.SdkResources;
import com.wiyun.offer.model.Campaign;
import com.wiyun.offer.model.CheckResponse;
import com.wiyun.offer.model.Offer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    // a top-level JSON array is wrapped as {"items": [...]}
    private static JSONObject parseObject(String body) throws JSONException {
        final JSONObject obj;
        // Example: [{...}] becomes {"items":[{...}]}, which parseOffers reads back under items.
        if (body.startsWith("[")) {
            final StringBuilder buf = new StringBuilder();
            buf.append("{\"").append("items").append("\":");
            buf.append(body);
            buf.append('}');
            obj = new JSONObject(buf.toString());
        } else {
            obj = new JSONObject(body);
        }
        return obj;
    }

    public static void parse(String str, Event e) {
        try {
            // The raw body is kept as result so the failure step below can look for msg.
            if (e.statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                e.result = str;
                e.failed = true;
            } else {
                // An unknown action leaves the event unchanged and not failed.
                switch (e.action) {
                    case 1:
                        parseOffers(str, e);
                        break;
                    case 2:
                        parseReward(str, e);
                        break;
                    case 3:
                        parseCoinsGain(str, e);
                        break;
                    case 4:
                        parseCoinsBalance(str, e);
                        break;
                    case 5:
                        parseCoinsTotal(str, e);
                        break;
                    case 6:
                        parseCampaign(str, e);
                        break;
                }
            }
        } catch (Exception ex) {
            e.failed = true;
        }
        if (e.failed) {
            // Status 500, or a failure that set no result, gives network_error; otherwise, for
            // example 404 with body {"msg":"x"}, result becomes x.
            if (e.result != null && e.statusCode != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                try {
                    // optString yields an empty string when msg is absent; a body that is not JSON
                    // keeps the earlier result.
                    e.result = parseObject(str).optString("msg");
                } catch (JSONException e1) {
                    //ignore
                }
            } else {
                e.result = SdkResources.getString("network_error");
            }
        }
    }

    private static void parseCoinsBalance(String str, Event e) throws JSONException {
        JSONObject root = parseObject(str);
        // Missing coins reads as 0.
        e.coins = root.optInt("coins");
    }

    private static void parseCoinsTotal(String str, Event e) throws JSONException {
        JSONObject root = parseObject(str);
        e.coins = root.optInt("coins");
    }

    private static void parseOffers(String str, Event e) throws JSONException {
        final JSONObject root = parseObject(str);
        final JSONArray arr = root.optJSONArray("items");
        final List<Offer> offers = new ArrayList<Offer>();
        // A missing items array yields an empty list, not a failure; entries Offer.fromJson
        // rejects are dropped, but an element that is not an object throws and fails the event.
        if (arr != null) {
            for (int i = 0, size = arr.length(); i < size; i++) {
                final JSONObject dict = arr.getJSONObject(i);
                final Offer offer = Offer.fromJson(dict);
                if (offer != null) {
                    offers.add(offer);
                }
            }
        }

        e.result = offers;
    }

    private static void parseCoinsGain(String str, Event e) throws JSONException {
        JSONObject root = parseObject(str);
        e.coins = root.optInt("coins");
    }

    private static void parseCampaign(String str, Event e) throws JSONException {
        JSONObject root = parseObject(str);
        Campaign campaign = Campaign.fromJson(root);
        if (campaign == null) {
            e.failed = true;
        } else {
            e.result = campaign;
        }
    }

    private static void parseReward(String str, Event e) throws JSONException {
        JSONObject root = parseObject(str);
        // Result is whatever CheckResponse.fromJson returns, without a null check.
        e.result = CheckResponse.fromJson(root);
    }

}
