/*
 * Builds, signs and sends HTTP calls to the game service on background threads, then reports each
 * result as an ApiResponse dispatched through EventCenter. Each public helper picks an event id,
 * path, method and key/value arguments, and passes them to sendAsync, sendBlobAsync,
 * multipartAsync or performRequestAsync. Those start a worker thread that runs
 * performCachedRequest, performMultipart or performRequest. These in turn use buildRequest or the
 * multipart builder, a signing routine, createClient and readEntity, and GET bodies may be served
 * from or stored in ResponseCache. Failed calls are parked in the shared pendingRequests map by
 * event id before dispatch. retryPending, retryFailedRequests and failUnauthorized later replay or
 * close them and record them in completedRequests.
 */
package com.wiyun.game;

import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.wiyun.game.codec.ByteEncoder;
import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.ResponseNotifier;
import com.wiyun.game.multipart.BlobPart;
import com.wiyun.game.multipart.FormPart;
import com.wiyun.game.multipart.MultipartFormEntity;
import com.wiyun.game.multipart.NamedPart;
import com.wiyun.game.multipart.TextPart;
import com.wiyun.game.net.DeviceIdentifier;
import com.wiyun.game.net.ResponseCache;
import com.wiyun.game.net.TlsSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

class ApiClient {
    /**
     * Failed requests keyed by event id, so a later failure with the same id replaces the earlier
     * entry. Every read and write synchronizes on this map itself, because worker threads add
     * entries while retry and cleanup calls remove them.
     */
    private static Map<Integer, PendingRequest> pendingRequests = new HashMap<Integer, PendingRequest>();
    /**
     * Scratch copy of pendingRequests, refilled by failUnauthorized and retryFailedRequests so
     * they can loop without holding the pendingRequests lock while removePending and retryPending
     * change the live map. Both methods are static synchronized, so they never refill this shared
     * copy at the same time.
     */
    private static Map<Integer, PendingRequest> snapshot = new HashMap<Integer, PendingRequest>();
    /**
     * Event ids whose pending entry was replayed by retryPending or closed by failUnauthorized,
     * queried through isCompleted and cleared through removeCompleted. Guarded by its own monitor;
     * when both locks are held, pendingRequests is always taken first.
     */
    private static Map<Integer, PendingRequest> completedRequests = new HashMap<Integer, PendingRequest>();

    /**
     * One interceptor instance is shared by every client that createClient builds.
     */
    private static HttpResponseInterceptor cookieInterceptor = new ResponseInterceptor();

    /**
     * The built-in host gets "/m/", while any host set through WiGame.host gets "/wigame/".
     */
    static String getWebBasePath() {
        return "nimbus.example".equals(WiGame.host) ? "/m/" : "/wigame/";
    }

    /**
     * Appended right after the port by getHttpBaseUrl and getHttpsBaseUrl. It is empty for the
     * built-in host, so paths such as "/score" follow the port directly.
     */
    static String getApiBasePath() {
        return "nimbus.example".equals(WiGame.host) ? "" : "/wiapi";
    }

    /**
     * For the built-in host, sandbox mode wins over abroad-only, and the plain game subdomain is
     * the fallback. Any other host is returned unchanged, so sandbox and abroad flags have no
     * effect on it.
     */
    static String getGameHost() {
        return "nimbus.example".equals(WiGame.host)
                ? (WiGame.isSandboxMode()
                    ? "game.sandbox.nimbus.example"
                    : WiGame.isAbroadOnly()
                        ? "game.os.nimbus.example"
                        : "game.nimbus.example")
                : WiGame.host;
    }

    /**
     * Same choice as getGameHost but for API subdomains. Both base URLs are built from this value.
     */
    static String getApiHost() {
        return "nimbus.example".equals(WiGame.host)
                ? (WiGame.isSandboxMode()
                    ? "api.sandbox.nimbus.example"
                    : WiGame.isAbroadOnly()
                        ? "api.os.nimbus.example"
                        : "api.nimbus.example")
                : WiGame.host;
    }

    /**
     * A custom host uses WiGame.port for both http and https, while the built-in host uses 80 here
     * and 443 for https.
     */
    static String getHttpPort() {
        return "nimbus.example".equals(WiGame.host) ? "80" : WiGame.port;
    }

    static String getHttpsPort() {
        return "nimbus.example".equals(WiGame.host) ? "443" : WiGame.port;
    }

    static String getHttpsBaseUrl() {
        return "nimbus.example".equals(WiGame.host)
                ? "https://" + getApiHost() + ":" + getHttpsPort() + getApiBasePath()
                : getHttpBaseUrl();
    }

    static String getHttpBaseUrl() {
        return "http://" + getApiHost() + ":" + getHttpPort() + getApiBasePath();
    }

    /**
     * The isLoggingIn flag is set before the worker thread starts, so a second call made while the
     * flag is still set sends nothing. Event 6 makes buildRequest add the device fields, and the
     * explicit false selects the http base URL.
     */
    static void login(final String loginInfo, final boolean guest) {
        if (!WiGame.isLoggingIn()) {
            WiGame.setLoggingIn(true);
            // Because a boolean overload exists, the literal false binds to the secure parameter
            // rather than starting the key/value list.
            sendAsync(6, 200, "EV_LOGIN", "/device/login", "POST", false,
                    "platform", "android",
                    "brand", WiGame.getDeviceBrand(),
                    "guest", String.valueOf(guest),
                    "user_id", loginInfo);
        }
    }

    /**
     * Uses the six-argument overload, so the request is marked secure; coordinates are sent in
     * their String.valueOf form.
     */
    static void updateLocation(double lat, double lon) {
        sendAsync(21, 200, "EV_UPDATE_MY_LOCATION", "/user/info", "POST", "lat", String.valueOf(lat), "lon", String.valueOf(lon));
    }

    static void loginWithUserId(final String userId) {
        login(userId, false);
    }

    /**
     * The importGenderPortrait flag is sent under the name "guest", and the call goes through the
     * http base URL.
     */
    static void bindByUsername(String username, String gender, boolean importGenderPortrait) {
        sendAsync(1, 200, "EV_BIND_BY_USERNAME", "/device/bind", "POST", false,
                "username", username, "gender", gender, "guest", String.valueOf(importGenderPortrait),
                "unique_id", DeviceInfo.getUniqueId());
    }

    static void bindByEmailMobilePassword(String email, String mobile, String password) {
        sendAsync(5, 200, "EV_BIND_BY_EMAIL_MOBILE_PASSWORD", "/device/bind", "POST",
                "email", email, "mobile", mobile, "password", password);
    }

    /**
     * The email argument is sent under the name "user_id" with the DELETE method, so it travels in
     * the query string.
     */
    static void unbindAccount(String email) {
        sendAsync(2, 200, "EV_UNBIND_ACCOUNT", "/device/bind", "DELETE", "user_id", email);
    }

    /**
     * The call id is the current time in milliseconds. It is sent as "call_id" and later parsed
     * back into ApiResponse.callId, so the caller can match the dispatched response to this return
     * value. Two calls in the same millisecond get the same id.
     */
    static long getBoundUsers() {
        long callId = System.currentTimeMillis();
        sendAsync(3, 200, "EV_GET_BOUND_USERS_new", "/device/bind", "GET", false, "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Same path and method as getBoundUsers but with event 4 and the secure overload. The two
     * therefore occupy separate pending slots.
     */
    static long checkBoundUsers() {
        long callId = System.currentTimeMillis();
        sendAsync(4, 200, "EV_CHECK_BOUND_USERS", "/device/bind", "GET", "call_id", String.valueOf(callId));
        return callId;
    }

    static void enableAccountRetrieval(String email, String mobile, String oldPassword, String newPassword) {
        sendAsync(25, 200, "EV_ENABLE_ACCOUNT_RETRIEVAL", "/user/info", "POST",
                "email", email, "mobile", mobile, "old_password", oldPassword, "new_password", newPassword);
    }

    /**
     * The three my-score variants share the EV_GET_MY_SCORE label but use events 15, 13 and 14, so
     * a failure of one does not replace another's pending entry.
     */
    static long getMyScoreNear(String appId, String leaderboardId, String timeTab, double lat, double lon) {
        long callId = System.currentTimeMillis();
        sendAsync(15, 200, "EV_GET_MY_SCORE", "/score", "GET", "app_id", appId, "leaderboard_id",
                leaderboardId, "time_tab", timeTab, "me", "true",
                "lat", String.valueOf(lat), "lon", String.valueOf(lon),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getMyScoreSimple(String appId, String leaderboardId, String timeTab) {
        long callId = System.currentTimeMillis();
        sendAsync(13, 200, "EV_GET_MY_SCORE", "/score", "GET", "app_id", appId, "leaderboard_id",
                leaderboardId, "time_tab", timeTab, "me", "true",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getMyScoreFriends(String appId, String leaderboardId, String timeTab) {
        long callId = System.currentTimeMillis();
        sendAsync(14, 200, "EV_GET_MY_SCORE", "/score", "GET", "app_id", appId, "leaderboard_id",
                leaderboardId, "time_tab", timeTab, "me", "true", "friend_only", "true",
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * The near, global and friend score lists all use event 10. In pendingRequests and
     * completedRequests they therefore share one slot, and a later failure replaces an earlier
     * one.
     */
    static long getScoresNear(String appId, String leaderboardId, String timeTab,
            double lat, double lon, int start, int count) {
        long callId = System.currentTimeMillis();
        sendAsync(10, 200, "EV_GET_SCORES_near", "/score", "GET", "app_id", appId,
                "leaderboard_id", leaderboardId, "lat", String.valueOf(lat), "lon", String.valueOf(lon),
                "start", String.valueOf(start), "count", String.valueOf(count), "time_tab", timeTab,
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Same event 10 as the other score lists; only the argument set differs.
     */
    static long getGlobalScores(String appId, String leaderboardId, String timeTab, int start, int count) {
        long callId = System.currentTimeMillis();
        sendAsync(10, 200, "EV_GET_SCORES_global", "/score", "GET", "app_id", appId,
                "leaderboard_id", leaderboardId, "time_tab", timeTab,
                "start", String.valueOf(start), "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * The "friend_only" flag is the only argument that sets this list apart from getGlobalScores
     * on the server side.
     */
    static long getFriendScores(String appId, String leaderboardId, String timeTab, int start, int count) {
        long callId = System.currentTimeMillis();
        sendAsync(10, 200, "EV_GET_SCORES_friend", "/score", "GET", "app_id", appId,
                "leaderboard_id", leaderboardId,
                "start", String.valueOf(start), "count", String.valueOf(count),
                "time_tab", timeTab, "friend_only", "true",
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getFriends(String userId, int start, int count) {
        long callId = System.currentTimeMillis();
        sendAsync(28, 200, "EV_GET_FRIENDS", "/friends", "GET", "user_id", userId,
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Coordinates, paging and call id go to "/user/range" in the query string, since this is a
     * GET.
     */
    static long getNeighbors(double lat, double lon, int start, int count) {
        long callId = System.currentTimeMillis();
        sendAsync(26, 200, "EV_GET_NEIGHBORS", "/user/range", "GET",
                "lat", String.valueOf(lat),
                "lon", String.valueOf(lon),
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getUserInfo(String userId) {
        long callId = System.currentTimeMillis();
        sendAsync(19, 200, "EV_GET_USER_INFO", "/user/info", "GET", "user_id", userId, "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Query-string GET, so a success without a "no-cache" header is stored in ResponseCache and
     * served again for the same path and arguments.
     */
    static long getLeaderboards(String appId, int start, int count) {
        long callId = System.currentTimeMillis();
        sendAsync(9, 200, "EV_GET_LEADERBOARDS", "/score/leaderboard", "GET",
                "app_id", appId, "start", String.valueOf(start),
                "count", String.valueOf(count), "call_id", String.valueOf(callId));
        return callId;
    }

    static long getBestCompetitor(String leaderboardId, int score) {
        long callId = System.currentTimeMillis();
        sendAsync(27, 200, "EV_GET_BEST_COMPETITOR", "/score/range", "GET",
                "leaderboard_id", leaderboardId, "score", String.valueOf(score),
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * A coordinate of exactly 0.0 becomes null, and performMultipart drops null or empty values,
     * so it is not sent at all. The blob goes as a binary part named "blob", and the upload uses
     * the http base URL through buildBaseUrl.
     */
    static long submitScore(String leaderboardId, int score, byte[] blob, String extValue, double lat, double lon) {
        long callId = System.currentTimeMillis();
        sendBlobAsync(17, 401, "EV_SUBMIT_SCORE", "/score", "blob", blob,
                "ext_value", extValue, "leaderboard_id", leaderboardId, "score", String.valueOf(score),
                "lat", lat == 0.0 ? null : String.valueOf(lat),
                "lon", lon == 0.0 ? null : String.valueOf(lon),
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Same upload as submitScore but under event 18, without "ext_value" or a call id. No callId
     * can be matched on its response.
     */
    static void submitCachedScore(String leaderboardId, int score, byte[] blob, double lat, double lon) {
        sendBlobAsync(18, 200, "EV_SUBMIT_CACHED_SCORE", "/score", "blob", blob,
                "leaderboard_id", leaderboardId, "score", String.valueOf(score),
                "lat", lat == 0.0 ? null : String.valueOf(lat),
                "lon", lon == 0.0 ? null : String.valueOf(lon));
    }

    /**
     * keyValues must alternate keys and values; an odd length throws
     * ArrayIndexOutOfBoundsException at i + 1. Null entries become the text "null". Example:
     * {"level","3","hp","10"} gives {"level":"3","hp":"10"}, which is sent as one form field.
     */
    static long checkpoint(String[] keyValues) {
        // flatten the key/value pairs into a JSON object string
        StringBuilder json = new StringBuilder();
        json.append('{');
        for (int i = 0; i < keyValues.length; i += 2) {
            json.append(JSONObject.quote(String.valueOf(keyValues[i]))).append(':')
                    .append(JSONObject.quote(String.valueOf(keyValues[i + 1]))).append(',');
        }
        // Length above 1 means at least one pair was written, so the trailing comma is dropped. An
        // empty array yields "{}".
        if (json.length() > 1) {
            json.deleteCharAt(json.length() - 1);
        }
        json.append('}');
        long callId = System.currentTimeMillis();
        sendAsync(97, 200, "EV_CHECKPOINT", "/venture/check_point", "POST",
                "key_value_pair", json.toString(),
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Event 8 is special-cased in performCachedRequest, which never caches its response even on
     * success.
     */
    static void getAppConfig(String appId) {
        sendAsync(8, 200, "EV_GET_APP_CONFIG", "/app/config", "GET", "offline", "true", "app_id", appId);
    }

    /**
     * Uses the stored user id; if it is null or empty, buildQueryString leaves the argument out of
     * the URL.
     */
    static void heartBeat() {
        sendAsync(7, 200, "EV_HEART_BEAT", "/ping", "GET", "user_id", WiGame.getMyId());
    }

    static long getAchievements(String appId, int start, int count) {
        long callId = System.currentTimeMillis();
        sendAsync(43, 200, "EV_GET_ACHIEVEMENTS", "/achievement", "GET", "app_id", appId,
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    static void unlockAchievement(String achievementId) {
        sendAsync(46, 200, "EV_UNLOCK_ACHIEVEMENT", "/achievement", "POST", "achievement_id", achievementId);
    }

    static void unlockCachedAchievement(String achievementId) {
        sendAsync(47, 200, "EV_UNLOCK_CACHED_ACHIEVEMENT", "/achievement", "POST", "achievement_id", achievementId);
    }

    /**
     * A null image is skipped by performMultipart, so the topic is then sent with text fields
     * only.
     */
    static void postTopic(String appId, String title, String content, byte[] image) {
        sendBlobAsync(63, 200, "EV_POST_TOPIC", "/topics", "pic", image, "app_id", appId, "title", title, "content", content);
    }

    static void postActivity(String content, byte[] image) {
        sendBlobAsync(60, 200, "EV_POST_ACTIVITY", "/feeds", "pic", image, "content", content);
    }

    /**
     * The reply goes to "/replys" with the same optional "pic" part as postTopic.
     */
    static void replyTopic(String appId, String topicId, String content, byte[] image) {
        sendBlobAsync(65, 200, "EV_REPLY_TOPIC", "/replys", "pic", image, "app_id", appId, "topic_id", topicId, "content", content);
    }

    static long addFriend(String userId, String alias) {
        long callId = System.currentTimeMillis();
        sendAsync(30, 200, "EV_ADD_FRIEND", "/friends", "POST", "user_id", userId, "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * The extValue bytes travel as a binary part named "blob", not as a text field, so they are
     * left out of the signature.
     */
    static void submitChallengeResult(String userId, int result, int score, byte[] extValue) {
        sendBlobAsync(58, 200, "EV_SUBMIT_CHALLENGE_RESULT", "/challenge/result", "blob", extValue, "challenge_to_user_id", userId,
                "score", String.valueOf(score),
                "result", String.valueOf(result));
    }

    /**
     * The image bytes are sent under the part name "blob"; toUserIds is passed as one preformatted
     * string.
     */
    static void sendChallenge(String challengeDefinitionId, String message, String toUserIds, int score,
            int bidPoint, byte[] image) {
        sendBlobAsync(56, 200, "EV_SEND_CHALLENGE", "/challenge", "blob", image, "challenge_definition_id", challengeDefinitionId,
                "message", message, "to_user_ids", toUserIds, "score", String.valueOf(score), "bid_point", String.valueOf(bidPoint));
    }

    static void submitCachedChallengeResult(String userId, int result, int score, byte[] extValue) {
        sendBlobAsync(59, 200, "EV_SUBMIT_CACHED_CHALLENGE_RESULT", "/challenge/result", "blob", extValue,
                "challenge_to_user_id", userId, "score", String.valueOf(score), "result", String.valueOf(result));
    }

    /**
     * POST with form fields under event 49; no call id is sent.
     */
    static void acceptChallenge(String userId) {
        sendAsync(49, 200, "EV_ACCEPT_CHALLENGE", "/challenge/pending", "POST", "challenge_to_user_id", userId);
    }

    static void getChallengeDefinition(String challengeDefinitionId) {
        sendAsync(55, 200, "EV_GET_CHALLENGE_DEFINITION", "/challenge/define", "GET", "challenge_definition_id", challengeDefinitionId);
    }

    static void updateUserSettings(boolean locationSetting, boolean statusSetting) {
        sendAsync(20, 200, "EV_UPDATE_USER_SETTINGS", "/user/info", "POST",
                "share_location", String.valueOf(locationSetting),
                "share_status", String.valueOf(statusSetting));
    }

    /**
     * Shares event 23 with updatePortraitUrl, so a failure of either occupies the same pending
     * slot.
     */
    static void updatePortrait(byte[] image) {
        sendBlobAsync(23, 200, "EV_UPDATE_MY_PORTRAIT", "/user/info", "avatar", image);
    }

    /**
     * Sends the URL as a form field named "portrait" instead of uploading bytes.
     */
    static void updatePortraitUrl(String url) {
        sendAsync(23, 200, "EV_UPDATE_MY_PORTRAIT", "/user/info", "POST", "portrait", url);
    }

    static long getItemInfo(String appId, String itemAlias) {
        long callId = System.currentTimeMillis();
        sendAsync(89, 200, "EV_GET_ITEM_INFO", "/shop", "GET",
                "app_id", appId,
                "item_alias", itemAlias,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getMyItems(String appId) {
        long callId = System.currentTimeMillis();
        sendAsync(91, 200, "EV_GET_MY_ITEMS", "/shop/me", "GET",
                "app_id", appId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getStoreItems(String appId, int start, int count) {
        long callId = System.currentTimeMillis();
        sendAsync(90, 200, "EV_GET_STORE_ITEMS", "/shop", "GET",
                "app_id", appId,
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * POST clears ResponseCache before sending, so cached shop listings are not served after a
     * purchase.
     */
    static long payOrder(String order) {
        long callId = System.currentTimeMillis();
        sendAsync(92, 200, "EV_PAY", "/shop/buy", "POST",
                "order", order,
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * The order argument is sent under the name "items".
     */
    static long useItems(String order) {
        long callId = System.currentTimeMillis();
        sendAsync(93, 200, "EV_USE_ITEMS", "/shop/use", "POST",
                "items", order,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long deleteGameSlot(String saveId) {
        long callId = System.currentTimeMillis();
        sendAsync(80, 200, "EV_DELETE_GAME_SLOT", "/savecard", "DELETE",
                "save_id", saveId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * The userId argument is sent under the name "app_id".
     */
    static long getGameSlots(String userId, int start, int count) {
        long callId = System.currentTimeMillis();
        sendAsync(79, 200, "EV_GET_GAME_SLOTS", "/savecard", "GET",
                "app_id", userId,
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Uses the progress path, so every part reports upload progress keyed by the "name" value,
     * which is the title. Either byte array may be null and is then omitted. saveId is sent as
     * "app_id".
     */
    static long saveGameSlot(String saveId, String title, String description, byte[] blob, byte[] image) {
        long callId = System.currentTimeMillis();
        multipartAsync(true, 81, 200, "EV_SAVE_GAME_SLOT", "/savecard",
                new String[] {"blob", "image"}, new byte[][] {blob, image},
                "app_id", saveId,
                "name", title,
                "description", description,
                "call_id", String.valueOf(callId));
        return callId;
    }

    static long getSnsChannels() {
        long callId = System.currentTimeMillis();
        sendAsync(95, 200, "EV_GET_SNS_CHANNELS", "/sns/list", "GET",
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Event 96 is the only event for which performCachedRequest copies the first Set-Cookie header
     * into the WebView CookieManager.
     */
    static long getSnsAuthUrl(String channel, boolean login) {
        long callId = System.currentTimeMillis();
        sendAsync(96, 200, "EV_GET_SNS_AUTH_URL", "/sns/auth", "GET",
                "type", channel, "login", Boolean.toString(login),
                "call_id", String.valueOf(callId));
        return callId;
    }

    /**
     * Appends "call_id" and "path" after the caller's pairs. For example {"a","1"} becomes
     * {"a","1","call_id",id,"path",path}, and null params give just those four entries. The
     * request runs through performRequest with event 94, and tag comes back on ApiResponse.tag.
     */
    static long sendWithPath(String path, String httpMethod, String tag, boolean secure, String... params) {
        long callId = System.currentTimeMillis();
        String[] p = new String[params == null ? 4 : params.length + 4];
        int i = 0;
        if (params != null) {
            for (; i < params.length; i++) {
                p[i] = params[i];
            }
        }
        p[i++] = "call_id";
        p[i++] = String.valueOf(callId);
        p[i++] = "path";
        p[i] = path;
        performRequestAsync(path, httpMethod, tag, secure, p);
        return callId;
    }

    /**
     * For GET and DELETE, the arguments go into a HashMap: null or empty values are dropped, and a
     * repeated key keeps its last value. Common fields are added, a "sig" entry is computed over
     * the whole map, and everything is appended as an encoded query string. For other methods only
     * the bare URL is returned, and buildRequest puts the arguments in the body.
     */
    static String buildQueryString(boolean secure, String action, String httpMethod, String... params) throws UnsupportedEncodingException {
        StringBuilder baseUrl = new StringBuilder(buildUrl(action, secure));
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String language = locale.getLanguage();
        if ("GET".equalsIgnoreCase(httpMethod) || "DELETE".equalsIgnoreCase(httpMethod)) {
            Map<String, String> params_ = new HashMap<String, String>();
            // Pairs are read two at a time, so an odd-length array throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0, n = params.length; i < n; i += 2) {
                if (!TextUtils.isEmpty(params[i + 1])) {
                    params_.put(params[i], params[i + 1]);
                }
            }
            params_.put("app_key", DeviceInfo.getAppKey());
            params_.put("device_id", DeviceInfo.getDeviceId());
            params_.put("device_uuid", DeviceInfo.getDeviceUuid());
            if (WiGame.hasChannel()) {
                params_.put("channel", WiGame.getChannel());
            }
            if (!TextUtils.isEmpty(country)) {
                params_.put("country", country);
            }
            if (!TextUtils.isEmpty(language)) {
                params_.put("language", language);
            }
            if (!TextUtils.isEmpty(WiGame.getSessionKey())) {
                params_.put("session_key", WiGame.getSessionKey());
            }
            // signMap adds "sig" to this same map, so the loop below writes it into the URL along
            // with everything else.
            signMap(params_, httpMethod, action);
            boolean first = true;
            // HashMap iteration order is arbitrary, so argument order in the URL can vary between
            // runs. The signature does not depend on it, because signMap sorts keys itself.
            for (Map.Entry<String, String> param : params_.entrySet()) {
                // The first written entry is prefixed with '?' and the rest with '&'. The builder
                // always already holds the base URL.
                if (first) {
                    first = false;
                    appendParam(baseUrl, param.getKey(), param.getValue());
                } else {
                    appendQueryParam(baseUrl, param.getKey(), param.getValue());
                }
            }
        }
        return baseUrl.toString();
    }

    /**
     * Runs synchronously on the caller's thread with event -1 and the secure URL. Any exception,
     * including a failure to build the request, returns null. The caller owns the client and must
     * check for null.
     */
    static HttpResponse executeRequest(DefaultHttpClient client, String path, String httpMethod, String... keyValues) {
        HttpResponse response = null;
        try {
            response = client.execute(buildRequest(-1, path, httpMethod, true, keyValues));
        } catch (Exception ignored) {
        }
        return response;
    }

    /**
     * Query-string methods get their whole request from buildQueryString. POST and PUT build a
     * form list with the same common fields, add device details for event 6, sign it, and send it
     * as UTF-8 url-encoded form data. Unlike the map path, the list keeps duplicate names.
     */
    static HttpUriRequest buildRequest(int event, String action, String method, boolean secure, String... params) throws UnsupportedEncodingException {
        HttpUriRequest request;
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String language = locale.getLanguage();
        String baseUrl = buildQueryString(secure, action, method, params);
        // Only POST and PUT reach the body branch; GET and DELETE already carry their arguments in
        // baseUrl.
        if (!"GET".equalsIgnoreCase(method) && !"DELETE".equalsIgnoreCase(method)) {
            List<NameValuePair> params_ = new ArrayList<NameValuePair>();
            for (int i = 0, n = params.length; i < n; i += 2) {
                if (!TextUtils.isEmpty(params[i + 1])) {
                    params_.add(new BasicNameValuePair(params[i], params[i + 1]));
                }
            }
            params_.add(new BasicNameValuePair("app_key", DeviceInfo.getAppKey()));
            params_.add(new BasicNameValuePair("device_id", DeviceInfo.getDeviceId()));
            params_.add(new BasicNameValuePair("device_uuid", DeviceInfo.getDeviceUuid()));
            if (WiGame.hasChannel()) {
                params_.add(new BasicNameValuePair("channel", WiGame.getChannel()));
            }
            if (!TextUtils.isEmpty(country)) {
                params_.add(new BasicNameValuePair("country", country));
            }
            if (!TextUtils.isEmpty(language)) {
                params_.add(new BasicNameValuePair("language", language));
            }
            if (!TextUtils.isEmpty(WiGame.getSessionKey())) {
                params_.add(new BasicNameValuePair("session_key", WiGame.getSessionKey()));
            }
            // login also reports device details
            if (event == 6) {
                // Emulator detection changes only this "o" value. The "cv" field repeats the SDK
                // version sent in the headers.
                params_.add(new BasicNameValuePair("o", DeviceInfo.isEmulator() ? "Android Emulator" : "Android"));
                params_.add(new BasicNameValuePair("v", Build.VERSION.RELEASE));
                params_.add(new BasicNameValuePair("b", Build.BRAND));
                params_.add(new BasicNameValuePair("m", Build.MODEL));
                String carrier = DeviceInfo.getCarrier();
                params_.add(new BasicNameValuePair("c", carrier));
                params_.add(new BasicNameValuePair("cv", "3.1"));
            }
            // Sorting happens in place on params_, so the body goes out in case-insensitive name
            // order with "sig" appended last.
            signRequestParams(params_, method, action);
            if ("POST".equalsIgnoreCase(method)) {
                HttpPost post = new HttpPost(baseUrl);
                post.setEntity(new UrlEncodedFormEntity(params_, "utf-8"));
                request = post;
            } else if ("PUT".equalsIgnoreCase(method)) {
                HttpPut put = new HttpPut(baseUrl);
                put.setEntity(new UrlEncodedFormEntity(params_, "utf-8"));
                request = put;
            } else {
                request = null;
            }
        } else if ("GET".equalsIgnoreCase(method)) {
            HttpGet get = new HttpGet(baseUrl);
            request = get;
        } else if ("DELETE".equalsIgnoreCase(method)) {
            HttpDelete delete = new HttpDelete(baseUrl);
            request = delete;
        } else {
            request = null;
        }
        applyHeaders(request);
        return request;
    }

    /**
     * Sends fixed SDK and API version headers plus device details on every request. The HiDpi flag
     * is "2" from 240 dpi upward and "1" below, so 320 gives "2" and 160 gives "1". Unlike the
     * request fields, the channel header is set even when hasChannel is false.
     */
    static void applyHeaders(HttpUriRequest request) {
        String language = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(language)) {
            request.setHeader("Accept-Language", language);
        }
        request.setHeader("Accept-Encoding", "gzip,deflate");
        request.setHeader("Nimbus-SDK-Version", "3.1");
        request.setHeader("Nimbus-Api-Version", "3.0");
        request.setHeader("Nimbus-App-Version", WiGame.appVersion);
        request.setHeader("Nimbus-Platform", "android");
        request.setHeader("Nimbus-Brand", WiGame.getDeviceBrand());
        request.setHeader("Nimbus-Model", WiGame.getDeviceModel());
        request.setHeader("Nimbus-HiDpi", WiGame.getDpi() >= 240 ? "2" : "1");
        request.setHeader("Nimbus-Dpi", String.valueOf(WiGame.getDpi()));
        request.setHeader("Nimbus-Channel", WiGame.getChannel());
    }

    /**
     * A new client and connection manager are made for each request, and the perform methods shut
     * the manager down in finally. Connect and read timeouts are 30 s on Wi-Fi and 90 s otherwise.
     * If TlsSocketFactory construction throws, no https scheme is registered, and a later https
     * request then fails inside execute.
     */
    static DefaultHttpClient createClient() {
        boolean isWifi = DeviceIdentifier.isWifi();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));
        } catch (Exception ignored) {
        }
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // With expect-continue off, request bodies are sent at once instead of waiting for a 100
        // Continue reply.
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpClientParams.setCookiePolicy(params, "compatibility");
        HttpConnectionParams.setConnectionTimeout(params, isWifi ? 30000 : 90000);
        HttpConnectionParams.setSoTimeout(params, isWifi ? 30000 : 90000);
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(manager, params);
        client.addResponseInterceptor(cookieInterceptor);
        // The system proxy is applied only off Wi-Fi, and only when DeviceIdentifier reports one
        // and returns a host.
        if (!isWifi && DeviceIdentifier.isProxy()) {
            HttpHost proxy = DeviceIdentifier.getProxy();
            if (proxy != null) {
                client.getParams().setParameter("http.route.default-proxy", proxy);
            }
        }
        return client;
    }

    private static String buildUrl(String path, boolean https) {
        // secure requests always use https, also when routed through a mobile proxy
        StringBuilder request = new StringBuilder(!https ? getHttpBaseUrl() : getHttpsBaseUrl());
        // The path is appended as given, so callers pass it with a leading slash, such as
        // "/score".
        request.append(path);
        return request.toString();
    }

    /**
     * Only text parts are signed; binary uploads are left out. Text parts are sorted
     * case-insensitively by name, and the signed string is method + action + name=value pairs +
     * secret. That string is digested, passed through ByteEncoder, and written as lowercase hex.
     * Example: POST "/score" with score=5 and leaderboard_id=7 signs
     * "POST/scoreleaderboard_id=7score=5" followed by the secret.
     */
    private static void signParts(final List<FormPart> parts, final String httpMethod, final String action) {
        StringBuilder sigval = new StringBuilder();
        sigval.append(httpMethod).append(action);
        List<TextPart> sorted = new ArrayList<TextPart>();
        for (FormPart part : parts) {
            if (part instanceof TextPart) {
                sorted.add((TextPart) part);
            }
        }
        // Collections.sort is stable, so names that differ only in case keep their insertion
        // order.
        Collections.sort(sorted, new Comparator<TextPart>() {
            @Override
            public int compare(TextPart a, TextPart b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (TextPart part : sorted) {
            sigval.append(part.getName()).append('=').append(part.getValue());
        }

        sigval.append(DeviceInfo.getSecret());

        byte[] hash = CodecUtil.digest(sigval.toString());
        byte[] encoded = ByteEncoder.encode(hash);

        // The builder is reused to hold the hex output once the hash input is no longer needed.
        sigval.setLength(0);
        for (int i = 0, n = encoded.length; i < n; i++) {
            // Masking maps each signed byte to 0–255, so every byte prints as exactly two hex
            // digits, for example -1 gives "ff" and 10 gives "0a". The hex string is twice as long
            // as the encoded array.
            sigval.append(String.format("%02x", encoded[i]&0xff));
        }

        // The signature is added after hashing, so it is never part of its own input.
        parts.add(new TextPart("sig", sigval.toString()));
    }

    /**
     * Same scheme as signParts, but it sorts the caller's list in place, which also fixes the
     * order of the form body built from it.
     */
    private static void signRequestParams(final List<NameValuePair> params, final String httpMethod, final String action) {
        StringBuilder sigval = new StringBuilder();
        sigval.append(httpMethod).append(action);
        Collections.sort(params, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair a, NameValuePair b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (NameValuePair pair : params) {
            sigval.append(pair.getName()).append('=').append(pair.getValue());
        }

        sigval.append(DeviceInfo.getSecret());

        byte[] hash = CodecUtil.digest(sigval.toString());
        byte[] encoded = ByteEncoder.encode(hash);

        sigval.setLength(0);
        for (int i = 0, n = encoded.length; i < n; i++) {
            sigval.append(String.format("%02x", encoded[i]&0xff));
        }

        params.add(new BasicNameValuePair("sig", sigval.toString()));
    }

    private static void signMap(final Map<String, String> params, final String httpMethod, final String action) {
        StringBuilder sigval = new StringBuilder();
        sigval.append(httpMethod).append(action);
        List<String> keys = new ArrayList<String>(params.keySet());
        // Unlike the other two signers, keys here are sorted case-sensitively in natural String
        // order. An upper-case key such as "B" therefore sorts before "a" here, but after it in
        // signParts and signRequestParams.
        Collections.sort(keys);
        for (String key : keys) {
            sigval.append(key).append('=').append(params.get(key));
        }

        sigval.append(DeviceInfo.getSecret());

        byte[] hash = CodecUtil.digest(sigval.toString());
        byte[] encoded = ByteEncoder.encode(hash);

        sigval.setLength(0);
        for (int i = 0, n = encoded.length; i < n; i++) {
            sigval.append(String.format("%02x", encoded[i]&0xff));
        }

        // Added to the same map, so buildQueryString writes it into the URL alongside the signed
        // fields.
        params.put("sig", sigval.toString());
    }

    /**
     * Skips null or empty values, and prefixes '?' when the builder already holds text. Only the
     * value is URL-encoded; the name is written as is.
     */
    private static void appendParam(StringBuilder baseUrl, String name, String value) throws UnsupportedEncodingException {
        if (value != null && value.length() > 0) {
            if (baseUrl.length() > 0) {
                baseUrl.append('?');
            }
            baseUrl.append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    /**
     * Same as appendParam but joins with '&'. It is used for every entry after the first.
     */
    private static void appendQueryParam(StringBuilder baseUrl, String name, String value) throws UnsupportedEncodingException {
        if (value != null && value.length() > 0) {
            if (baseUrl.length() > 0) {
                baseUrl.append('&');
            }
            baseUrl.append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    /**
     * Always the plain http base URL. performMultipart uses it, so uploads never go through the
     * https base URL.
     */
    private static String buildBaseUrl(String path) {
        return buildUrl(path, false);
    }

    /**
     * Defaults secure to true. A call whose first argument after the method is a string key binds
     * here, while a literal boolean in that position selects the other overload.
     */
    static void sendAsync(int eventId, int statusCode, String testAsset, String path,
            String httpMethod, String... keyValues) {
        sendAsync(eventId, statusCode, testAsset, path, httpMethod, true, keyValues);
    }

    /**
     * Each call starts its own minimum-priority thread, with no pool or queue, and returns at
     * once. The outcome reaches listeners only through EventCenter dispatch on that worker thread.
     */
    static void sendAsync(final int event, final int successCode, final String successJson, final String action,
            final String httpMethod, final boolean secure, final String... params) {
        Thread t = new Thread() {
            @Override
            public void run() {
                performCachedRequest(action, httpMethod, secure, event, params);
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("WiGame HTTP thread");
        t.start();
    }

    /**
     * Wraps one binary part into the multipart path with progress reporting off.
     */
    static void sendBlobAsync(int eventId, int statusCode, String testAsset, String path,
            String partName, byte[] partData, String... keyValues) {
        multipartAsync(false, eventId, statusCode, testAsset, path, new String[] {partName}, new byte[][] {partData}, keyValues);
    }

    /**
     * Every request sent this way carries event 94, so pending entries from sendWithPath calls
     * share one slot.
     */
    static void performRequestAsync(final String path, final String httpMethod, final String tag, final boolean secure, final String... params) {
        Thread t = new Thread() {
            @Override
            public void run() {
                performRequest(path, httpMethod, 94, tag, secure, params);
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("WiGame HTTP thread");
        t.start();
    }

    /**
     * Clears ResponseCache, builds binary and text parts, adds common fields and signs them as a
     * POST. With progress on, it tags every part and announces the summed length, then posts to
     * the http base URL. Transport errors give status 501 with a connection-problem message; any
     * other exception gives 500. Failures are parked with their parts so a retry can resend the
     * same bytes.
     */
    static void performMultipart(boolean progress, String action, int event, String[] names, byte[][] datas, String... params) {
        DefaultHttpClient client = createClient();
        String responseBody = null;
        ApiResponse response = null;
        try {
            // Any upload invalidates every cached GET body, so later reads go back to the network.
            ResponseCache.clear();
            StringBuilder url = new StringBuilder(buildBaseUrl(action));
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            String language = locale.getLanguage();
            List<FormPart> parts = new ArrayList<FormPart>();
            if (datas != null && names != null) {
                for (int i = 0, n = names.length; i < n; i++) {
                    // An entry with an empty name or null data is skipped. Each kept entry wraps
                    // its bytes in a BlobPart named "blob" under the caller's part name.
                    if (!TextUtils.isEmpty(names[i]) && datas[i] != null) {
                        parts.add(new NamedPart(names[i], new BlobPart("blob", datas[i])));
                    }
                }
            }
            // Same pair rule as elsewhere: null or empty values are dropped, and an odd-length
            // array throws.
            for (int i = 0, n = params.length; i < n; i += 2) {
                if (!TextUtils.isEmpty(params[i + 1])) {
                    parts.add(new TextPart(params[i], params[i + 1]));
                }
            }
            parts.add(new TextPart("app_key", DeviceInfo.getAppKey()));
            parts.add(new TextPart("device_id", DeviceInfo.getDeviceId()));
            parts.add(new TextPart("device_uuid", DeviceInfo.getDeviceUuid()));
            if (WiGame.hasChannel()) {
                parts.add(new TextPart("channel", WiGame.getChannel()));
            }
            if (!TextUtils.isEmpty(country)) {
                parts.add(new TextPart("country", country));
            }
            if (!TextUtils.isEmpty(language)) {
                parts.add(new TextPart("language", language));
            }
            if (!TextUtils.isEmpty(WiGame.getSessionKey())) {
                parts.add(new TextPart("session_key", WiGame.getSessionKey()));
            }
            // Signing comes after every text part is added, so the common fields are covered, and
            // the sig part itself joins the list.
            signParts(parts, "POST", action);
            // The "name" argument becomes the progress key; it is null when there is no such
            // argument.
            String name = findValue(params, "name");
            int length = 0;
            if (progress) {
                // Runs after signing, so the sig part is also tracked and counted. Without
                // progress, length stays 0 and no message is sent.
                for (FormPart p : parts) {
                    p.setTrackProgress(true);
                    p.setProgressKey(name);
                    length += p.getLength();
                }
            }
            HttpPost method = new HttpPost(url.toString());
            method.setEntity(new MultipartFormEntity(parts.toArray(new FormPart[parts.size()])));
            applyHeaders(method);
            if (progress) {
                // announce the total upload size to the progress handler
                Message msg = WiGame.getHandler().obtainMessage(1003, length, 0, name);
                WiGame.getHandler().sendMessage(msg);
            }
            HttpResponse r = client.execute(method);
            // The status code is stored as received; a server error status does not set failed
            // here.
            int statusCode = r.getStatusLine().getStatusCode();
            HttpEntity entity = r.getEntity();
            responseBody = readEntity(entity);

            response = new ApiResponse();
            response.statusCode = statusCode;
            response.eventId = event;
            response.args = params;
            response.post = true;
        } catch (SocketException e) {
            responseBody = ResourceHelper.getString("wy_label_connection_problem");
            response = new ApiResponse();
            response.eventId = event;
            response.statusCode = 501;
            response.failed = true;
            response.args = params;
            response.post = true;
        } catch (SocketTimeoutException e) {
            responseBody = ResourceHelper.getString("wy_label_connection_problem");
            response = new ApiResponse();
            response.eventId = event;
            response.statusCode = 501;
            response.failed = true;
            response.args = params;
            response.post = true;
        } catch (UnknownHostException e) {
            responseBody = ResourceHelper.getString("wy_label_connection_problem");
            response = new ApiResponse();
            response.eventId = event;
            response.statusCode = 501;
            response.failed = true;
            response.args = params;
            response.post = true;
        } catch (Exception e) {
            // responseBody is usually still null here, since it is set only after a full read.
            Log.w("Nimbus", "failed opearation body: " + responseBody);
            response = new ApiResponse();
            response.eventId = event;
            response.statusCode = 500;
            response.failed = true;
            response.args = params;
            response.post = true;
        } finally {
            if (client != null) {
                // Shutting down the per-call manager releases its sockets, whether the call
                // succeeded or failed.
                client.getConnectionManager().shutdown();
            }
        }

        // The body is handed over separately, since this method never sets response.body. The
        // failed check below runs after the notifier has seen the response.
        ResponseNotifier.notifyResponse(responseBody, response);
        // The call id is read back from the original arguments. A missing or non-numeric value
        // leaves callId at its default.
        String callId = response.getParam("call_id");
        if (!TextUtils.isEmpty(callId)) {
            try {
                response.callId = Long.parseLong(callId);
            } catch (NumberFormatException ignored) {
            }
        }
        // partNames and partData are stored so retryPending can choose performMultipart and resend
        // the same bytes. An entry with the same event id is replaced.
        if (response.failed) {
            PendingRequest p = new PendingRequest();
            p.multipart = progress;
            p.path = action;
            p.statusCode = response.statusCode;
            p.response = response;
            p.partNames = names;
            p.partData = datas;
            synchronized (pendingRequests) {
                pendingRequests.put(event, p);
            }
        }
        // Dispatch comes after the pending entry is stored, so a listener reacting to the failure
        // can already retry or remove it.
        EventCenter.getInstance().dispatch(response);
    }

    /**
     * Starts a minimum-priority worker thread that calls performMultipart with the progress flag,
     * path, event, parts and arguments.
     */
    static void multipartAsync(final boolean progress, final int event, final int successCode,
            final String successJson, final String action, final String[] names, final byte[][] datas, final String... params) {
        Thread t = new Thread() {
            @Override
            public void run() {
                performMultipart(progress, action, event, names, datas, params);
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("WiGame HTTP thread");
        t.start();
    }

    /**
     * Serves sendWithPath. A GET with a non-empty cached body returns status 200 without touching
     * the network, and other methods clear the cache. A status of 300 or more replaces the body
     * with the JSON "msg" field; a non-JSON error body throws there and the call ends as a 500
     * failure. Failures are parked, and a null body or a 500 gets the generic server-error text.
     */
    static void performRequest(String path, String httpMethod, int event, String tag, boolean secure, String... params) {
        String body = null;
        ApiResponse response = null;
        DefaultHttpClient client = null;
        try {
            if ("GET".equalsIgnoreCase(httpMethod)) {
                body = ResponseCache.get(path, params);
            } else {
                ResponseCache.clear();
            }
            // An empty cached string counts as a miss, so an empty body is fetched again.
            boolean cached = !TextUtils.isEmpty(body);
            if (!cached) {
                client = createClient();
            }
            int statusCode;
            // Event -1 is passed, so the login device fields are never added on this path.
            HttpResponse r = cached ? null : client.execute(buildRequest(-1, path, httpMethod, secure, params));
            if (cached) {
                statusCode = 200;
            } else {
                statusCode = r.getStatusLine().getStatusCode();
            }
            if (!cached) {
                body = readEntity(r.getEntity());
                // Only successful GETs are stored. A missing header caches, "no-cache" does not,
                // and "no-cache, no-store" is not equal to "no-cache", so it is still cached.
                if (statusCode < 300 && "GET".equalsIgnoreCase(httpMethod)) {
                    Header dontCache = r.getFirstHeader("Cache-Control");
                    if (dontCache == null || !"no-cache".equalsIgnoreCase(dontCache.getValue())) {
                        ResponseCache.put(body, path, params);
                    }
                }
            }

            response = new ApiResponse();
            response.statusCode = statusCode;
            response.eventId = event;
            if (statusCode >= 300) {
                // optString returns "" when the JSON has no "msg" field.
                response.body = new JSONObject(body).optString("msg");
            } else {
                response.body = body;
            }
            response.tag = tag;
            response.args = params;
            response.post = "POST".equalsIgnoreCase(httpMethod);
            if (r != null) {
                Header[] cookies = r.getAllHeaders();
                if (cookies != null) {
                    for (Header h : cookies) {
                        if ("Set-Cookie".equalsIgnoreCase(h.getName())) {
                            CookieManager.getInstance().setCookie("http://" + WiGame.host, String.format("%s;domain=%s", h.getValue(), WiGame.host));
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            response = new ApiResponse();
            response.body = ResourceHelper.getString("wy_label_connection_problem");
            response.eventId = event;
            response.statusCode = 501;
            response.failed = true;
            response.args = params;
            response.post = "POST".equalsIgnoreCase(httpMethod);
        } catch (SocketTimeoutException e) {
            response = new ApiResponse();
            response.body = ResourceHelper.getString("wy_label_connection_problem");
            response.eventId = event;
            response.statusCode = 501;
            response.failed = true;
            response.args = params;
            response.post = "POST".equalsIgnoreCase(httpMethod);
        } catch (UnknownHostException e) {
            response = new ApiResponse();
            response.body = ResourceHelper.getString("wy_label_connection_problem");
            response.eventId = event;
            response.statusCode = 501;
            response.failed = true;
            response.args = params;
            response.post = "POST".equalsIgnoreCase(httpMethod);
        } catch (Exception e) {
            Log.w("Nimbus", "failed opearation body: " + body);
            response = new ApiResponse();
            response.eventId = event;
            response.statusCode = 500;
            response.failed = true;
            response.args = params;
            response.post = "POST".equalsIgnoreCase(httpMethod);
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        String callId = response.getParam("call_id");
        if (!TextUtils.isEmpty(callId)) {
            try {
                response.callId = Long.parseLong(callId);
            } catch (NumberFormatException ignored) {
            }
        }
        if (response.failed) {
            PendingRequest p = new PendingRequest();
            p.path = path;
            p.httpMethod = httpMethod;
            p.statusCode = response.statusCode;
            p.response = response;
            synchronized (pendingRequests) {
                pendingRequests.put(event, p);
            }
            // A 501 keeps its connection-problem text, while a 500 or a missing body shows the
            // generic server-error message.
            if (response.body == null || response.statusCode == 500) {
                response.body = ResourceHelper.getString("wy_toast_server_error");
            }
        }
        EventCenter.getInstance().dispatch(response);
    }

    /**
     * Main path for sendAsync and for retries. It works like performRequest, but passes the real
     * event to buildRequest, never caches event 8, copies cookies only for event 96, and leaves
     * response.body to ResponseNotifier. The session key is read before sending so a 401 can be
     * compared with the key current when it fails.
     */
    static void performCachedRequest(String path, String httpMethod, boolean secure, int event, String... params) {
        String session = WiGame.getSessionKey();
        String body = null;
        ApiResponse response = null;
        DefaultHttpClient client = null;
        try {
            if ("GET".equalsIgnoreCase(httpMethod)) {
                body = ResponseCache.get(path, params);
            } else {
                ResponseCache.clear();
            }
            boolean cached = !TextUtils.isEmpty(body);
            if (!cached) {
                client = createClient();
            }
            // Passing the real event lets buildRequest add device details for login, event 6.
            HttpResponse r = cached ? null : client.execute(buildRequest(event, path, httpMethod, secure, params));
            int statusCode;
            if (cached) {
                statusCode = 200;
            } else {
                statusCode = r.getStatusLine().getStatusCode();
            }
            if (!cached) {
                body = readEntity(r.getEntity());
                if (statusCode < 300 && "GET".equalsIgnoreCase(httpMethod)) {
                    // Taken together, the body is cached only for a successful GET that lacks a
                    // "no-cache" header and is not event 8.
                    boolean ok = true;
                    Header dontCache = r.getFirstHeader("Cache-Control");
                    if (dontCache != null) {
                        ok = !"no-cache".equalsIgnoreCase(dontCache.getValue());
                    }
                    if (ok) {
                        // the offline app config is never cached
                        if (event == 8) {
                            ok = false;
                        }
                    } else {
                        ok = false;
                    }
                    if (ok) {
                        ResponseCache.put(body, path, params);
                    }
                }
            }

            response = new ApiResponse();
            response.statusCode = statusCode;
            response.eventId = event;
            response.args = params;
            response.post = "POST".equalsIgnoreCase(httpMethod);
            // r is null when the body came from the cache, so cookies are copied only after a real
            // event-96 exchange.
            if (event == 96 && r != null) {
                Header[] cookies = r.getAllHeaders();
                if (cookies != null) {
                    for (Header h : cookies) {
                        if ("Set-Cookie".equalsIgnoreCase(h.getName())) {
                            CookieManager.getInstance().setCookie("http://" + WiGame.host, String.format("%s;domain=%s", h.getValue(), WiGame.host));
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            body = ResourceHelper.getString("wy_label_connection_problem");
            response = new ApiResponse();
            response.eventId = event;
            response.statusCode = 501;
            response.failed = true;
            response.args = params;
            response.post = "POST".equalsIgnoreCase(httpMethod);
        } catch (SocketTimeoutException e) {
            body = ResourceHelper.getString("wy_label_connection_problem");
            response = new ApiResponse();
            response.eventId = event;
            response.statusCode = 501;
            response.failed = true;
            response.args = params;
            response.post = "POST".equalsIgnoreCase(httpMethod);
        } catch (UnknownHostException e) {
            body = ResourceHelper.getString("wy_label_connection_problem");
            response = new ApiResponse();
            response.eventId = event;
            response.statusCode = 501;
            response.failed = true;
            response.args = params;
            response.post = "POST".equalsIgnoreCase(httpMethod);
        } catch (Exception e) {
            Log.w("Nimbus", "failed opearation body: " + body);
            response = new ApiResponse();
            response.eventId = event;
            response.statusCode = 500;
            response.failed = true;
            response.args = params;
            response.post = "POST".equalsIgnoreCase(httpMethod);
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        ResponseNotifier.notifyResponse(body, response);
        String callId = response.getParam("call_id");
        if (!TextUtils.isEmpty(callId)) {
            try {
                response.callId = Long.parseLong(callId);
            } catch (NumberFormatException ignored) {
            }
        }
        if (response.failed) {
            PendingRequest p = new PendingRequest();
            p.path = path;
            p.httpMethod = httpMethod;
            p.statusCode = response.statusCode;
            p.response = response;
            // retryPending locks pendingRequests again from this same thread; Java monitors are
            // reentrant, so this does not deadlock.
            synchronized (pendingRequests) {
                pendingRequests.put(event, p);
                // a 401 that arrives after the sign-in's retry pass goes out again with the session
                if (p.statusCode == 401 && WiGame.isLoggedIn() && !WiGame.getSessionKey().equals(session)) {
                    retryPending(event);
                }
            }
        }
        EventCenter.getInstance().dispatch(response);
    }

    /**
     * Does nothing if no entry is parked for the id. Otherwise it moves the entry to
     * completedRequests and replays it on a new minimum-priority thread. Entries with part names
     * go through performMultipart; all others, including those parked by performRequest, go
     * through performCachedRequest with the stored https flag, which is true unless set.
     */
    static void retryPending(int eventId) {
        synchronized (pendingRequests) {
            final PendingRequest pendingRequest = pendingRequests.remove(eventId);
            if (pendingRequest != null) {
                // Nested lock order is pendingRequests then completedRequests. No method in this
                // class takes them the other way round.
                synchronized (completedRequests) {
                    completedRequests.put(pendingRequest.response.eventId, pendingRequest);
                }
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        if (pendingRequest.partNames == null) {
                            performCachedRequest(pendingRequest.path, pendingRequest.httpMethod, pendingRequest.https,
                                    pendingRequest.response.eventId, pendingRequest.response.args);
                        } else {
                            performMultipart(pendingRequest.multipart, pendingRequest.path, pendingRequest.response.eventId, pendingRequest.partNames,
                                    pendingRequest.partData, pendingRequest.response.args);
                        }
                    }
                };
                t.setPriority(Thread.MIN_PRIORITY);
                t.setName("WiGame HTTP thread");
                t.start();
            }
        }
    }

    /**
     * Closes every parked 401 instead of retrying it. Each one is removed, flagged unauthorized,
     * recorded as completed, and dispatched again with its stored response. The loop runs over the
     * snapshot copy, so removePending can change the live map safely during iteration.
     */
    static synchronized void failUnauthorized() {
        synchronized (pendingRequests) {
            snapshot.clear();
            snapshot.putAll(pendingRequests);
        }
        for (Map.Entry<Integer, PendingRequest> request : snapshot.entrySet()) {
            PendingRequest pendingRequest = request.getValue();
            if (pendingRequest.statusCode == 401) {
                removePending(request.getKey());
                pendingRequest.response.unauthorized = true;
                synchronized (completedRequests) {
                    completedRequests.put(pendingRequest.response.eventId, pendingRequest);
                }
                EventCenter.getInstance().dispatch(pendingRequest.response);
            }
        }
    }

    /**
     * Replays every parked 401 through retryPending. The entry's response.eventId equals its map
     * key, since both come from the same event.
     */
    static synchronized void retryFailedRequests() {
        synchronized (pendingRequests) {
            snapshot.clear();
            snapshot.putAll(pendingRequests);
        }
        for (Map.Entry<Integer, PendingRequest> request : snapshot.entrySet()) {
            PendingRequest pendingRequest = request.getValue();
            if (pendingRequest.statusCode == 401) {
                retryPending(pendingRequest.response.eventId);
            }
        }
    }

    static void removePending(int eventId) {
        synchronized (pendingRequests) {
            pendingRequests.remove(eventId);
        }
    }

    static void removeCompleted(int eventId) {
        synchronized (completedRequests) {
            completedRequests.remove(eventId);
        }
    }

    /**
     * True once retryPending or failUnauthorized has handled the event, until removeCompleted
     * clears it.
     */
    static boolean isCompleted(int eventId) {
        synchronized (completedRequests) {
            return completedRequests.containsKey(eventId);
        }
    }

    /**
     * Reads the entity fully in 2048-byte chunks and converts the bytes through CodecUtil.toText.
     * A null entity or any read or decode error yields "" rather than an exception.
     */
    static String readEntity(HttpEntity entity) {
        String body = "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] temp = new byte[2048];
            InputStream input = entity.getContent();
            int length = 0;
            // Each pass writes the previous chunk before reading the next, so the first write is 0
            // bytes and the final -1 is never written.
            while (length != -1) {
                bytes.write(temp, 0, length);
                length = input.read(temp);
            }
            body = CodecUtil.toText(bytes.toByteArray());
        } catch (Exception ignored) {
        }
        return body;
    }

    /**
     * Scans only even indexes and stops at n - 1, so a dangling last key is ignored, and the first
     * match wins. A null key entry throws NullPointerException, while a null keyValues array
     * returns null.
     */
    private static String findValue(String[] keyValues, String key) {
        String value = null;
        if (keyValues != null) {
            for (int i = 0, n = keyValues.length; i < n - 1; i += 2) {
                if (keyValues[i].equals(key)) {
                    value = keyValues[i + 1];
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Holds what a replay needs: the path, method, https flag, failing status, the response with
     * its original arguments, and any binary parts. A non-null partNames marks a multipart
     * request, while multipart holds the progress flag passed to performMultipart.
     */
    static final class PendingRequest {
        String path;
        String httpMethod;
        boolean https = true;
        int statusCode;
        ApiResponse response;
        String[] partNames;
        byte[][] partData;
        boolean multipart;
    }
}
