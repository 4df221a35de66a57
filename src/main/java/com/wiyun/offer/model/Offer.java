/*
 * Models one offer that can be built from a server JSON object or a database row, and written back
 * as database values or as JSON-like text. fromJson rejects entries lacking required fields and
 * keeps every unrecognised key as a string extra. Equality and hashing use the id alone. Icons are
 * Bitmaps held in public fields, and recycleIcon frees only the main one.
 */
package com.wiyun.offer.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.wiyun.offer.model.parser.OfferParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer {

    private String id;
    private String name;
    private String description;

    /**
     * type and objective hold codes from OfferParser; fromJson treats -1 as invalid.
     */
    private int type;
    private int objective;
    private String url;
    private String packageName;
    private int bonus;
    /**
     * Set only by fromJson, so it stays null for offers built by fromCursor.
     */
    private Map<String, String> extras;

    private String iconUrl;
    /**
     * Public and also settable through setIcon; recycleIcon releases it.
     */
    public Bitmap icon;

    public String completeEvent;
    public Bitmap downIcon;
    public String downIconUrl;

    /**
     * status and pending come only from the database; putValues writes 0 and false for a new row.
     */
    private int status;
    private boolean pending;
    private boolean completed; //whether or not the offer has been completed
    public int adType;


    /**
     * Returns null when a required field is unusable; otherwise it copies the fields and collects
     * extras. The passed JSONObject is modified and loses its known keys.
     */
    public static Offer fromJson(JSONObject dict) {
        Offer o = new Offer();
        String id = dict.optString("uuid");
        String name = dict.optString("name");
        int type = OfferParser.parseType(dict.optString("type"));
        int obj = OfferParser.parseObjective(dict.optString("complete_event"));
        String url = dict.optString("url");
        int bonus = dict.optInt("bonus");
        String pkg = dict.optString("package_name");
        // optString gives an empty string for a missing key, so an absent uuid, name, url or
        // package_name fails this check, as does a type or complete_event that parses to -1.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)
                || TextUtils.isEmpty(url) || TextUtils.isEmpty(pkg)
                || type == -1 || obj == -1 || bonus == Double.NaN) {
            return null;
        } else {
            o.setDescription(dict.optString("description"));
            o.setIconUrl(dict.optString("icon"));
            // Removing the consumed keys leaves only unknown ones to become extras.
            dict.remove("uuid");
            dict.remove("name");
            dict.remove("type");
            dict.remove("complete_event");
            dict.remove("url");
            dict.remove("bonus");
            dict.remove("package_name");
            dict.remove("description");
            dict.remove("icon");
            // remaining keys are kept as extras
            Map<String, String> extras = new HashMap<String, String>();
            for (Iterator<String> i = dict.keys(); i.hasNext(); ) {
                String key = i.next();
                try {
                    // A value that cannot be read as a string is logged and left out of extras.
                    extras.put(key, dict.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            o.setId(id);
            o.setName(name);
            o.setUrl(url);
            o.setBonus(bonus);
            o.setType(type);
            o.setObjective(obj);
            o.setPackageName(pkg);
            o.setExtras(extras);
            return o;
        }
    }

    /**
     * Each offer is followed by a comma and newline, and the two deletes drop the last pair. Two
     * offers give [\n{...},\n{...}], and an empty list gives [\n].
     */
    public static String toJsonArray(List<Offer> offers) {
        StringBuilder sb = new StringBuilder();
        sb.append("[\n");
        for (Offer o : offers) {
            sb.append(o.toJson()).append(',').append('\n');
        }
        if (!offers.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Reads the cursor's current row. A null cursor gives null, and a missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException, which also gives null.
     */
    public static Offer fromCursor(Cursor c) {
        Offer o = null;
        if (c != null) {
            try {
                o = new Offer();
                o.setId(c.getString(c.getColumnIndexOrThrow("oid")));
                o.setName(c.getString(c.getColumnIndexOrThrow("name")));
                o.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                o.setPackageName(c.getString(c.getColumnIndexOrThrow("pkg")));
                o.setBonus(c.getInt(c.getColumnIndexOrThrow("bonus")));
                o.setType(c.getInt(c.getColumnIndexOrThrow("type")));
                o.setObjective(c.getInt(c.getColumnIndexOrThrow("obj")));
                o.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
                // pending is stored as an integer, with 1 meaning true.
                o.setPending(c.getInt(c.getColumnIndexOrThrow("pending")) == 1);
            } catch (IllegalArgumentException e) {
                o = null;
            }
        }
        return o;
    }

    private void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    private void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDownIconUrl(String downIconURL) {
        this.downIconUrl = downIconURL;
    }

    public void setIconUrl(String icon) {
        this.iconUrl = icon;
    }

    public void setPackageName(String pkg) {
        this.packageName = pkg;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setObjective(int obj) {
        this.objective = obj;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setDownIcon(Bitmap downIcon) {
        this.downIcon = downIcon;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setCompleteEvent(String completeEvent) {
        this.completeEvent = completeEvent;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownIconUrl() {
        return downIconUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getObjective() {
        return objective;
    }

    public int getBonus() {
        return bonus;
    }

    public int getStatus() {
        return status;
    }

    public int getAdType() {
        return adType;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCompleteEvent() {
        return completeEvent;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Bitmap getDownIcon() {
        return downIcon;
    }

    public boolean isPending() {
        return pending;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Writes key : "value" lines with unquoted keys and unescaped values; bonus and complete are
     * written bare. Each extra ends with a comma because complete always follows as the final
     * line. extras must be non-null.
     */
    public String toJson() {
        StringBuilder extrasJson = new StringBuilder();
        for (String key : extras.keySet()) {
            extrasJson.append("\t").append(key).append(" : \"").append(extras.get(key)).append('\"').append(",\n");
        }

        StringBuilder json = new StringBuilder();
        json.append("{\n")
                .append("\t").append("uuid").append(" : \"").append(id).append('\"').append(",\n")
                .append("\t").append("name").append(" : \"").append(name).append('\"').append(",\n")
                .append("\t").append("description").append(" : \"").append(description).append('\"').append(",\n")
                .append("\t").append("url").append(" : \"").append(url).append('\"').append(",\n")
                .append("\t").append("icon").append(" : \"").append(iconUrl).append('\"').append(",\n")
                .append("\t").append("type").append(" : \"").append(OfferParser.formatType(type)).append('\"').append(",\n")
                .append("\t").append("complete_event").append(" : \"").append(OfferParser.formatObjective(objective)).append('\"').append(",\n")
                .append("\t").append("bonus").append(" : ").append(bonus).append(",\n")
                .append("\t").append("package_name").append(" : \"").append(packageName).append('\"').append(",\n")
                .append(extrasJson)
                .append("\t").append("complete").append(" : ").append(completed).append('\n')
                .append("}");
        return json.toString();
    }

    public void putValues(ContentValues values) {
        values.put("oid", id);
        values.put("name", name);
        values.put("url", url);
        values.put("type", type);
        values.put("obj", objective);
        values.put("bonus", bonus);
        values.put("pkg", packageName);
        // A new row starts at status 0 and not pending; fromCursor reads pending back as an int
        // compared with 1.
        values.put("status", 0);
        values.put("pending", false);
    }

    /**
     * Leaves oid, status and pending out, so an update keeps the row's key and its status and
     * pending values.
     */
    public void putUpdateValues(ContentValues values) {
        values.put("name", name);
        values.put("url", url);
        values.put("type", type);
        values.put("obj", objective);
        values.put("bonus", bonus);
        values.put("pkg", packageName);
    }

    @Override
    public boolean equals(Object o) {
        // Two offers are equal when their ids are equal, consistent with hashCode.
        if (o instanceof Offer) {
            Offer other = (Offer) o;
            return other.getId().equals(getId());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return getId() == null ? 0 : getId().hashCode();
    }

    public void recycleIcon() {
        // The isRecycled check avoids recycling twice; the reference is cleared either way, and
        // downIcon is left alone.
        if (icon != null && !icon.isRecycled()) {
            icon.recycle();
        }
        this.icon = null;
    }
}
