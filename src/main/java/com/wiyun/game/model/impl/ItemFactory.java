/*
 * Builds items from the store's JSON, either one object or a whole array, and exposes every field
 * through getters. Most fields also have setters, so an item can be filled field by field, but
 * coins, honor and the maximum purchase count are set only from JSON.
 */
package com.wiyun.game.model.impl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.wiyun.game.model.Item;

/**
 * A store item with the values the SDK keeps of it in its cache, read from there or from the
 * game service's JSON; coins and honor are the price of one, count how many are bought or held.
 */
public class ItemFactory implements Item {
	private String id;
	private String name;
	private String alias;
	private String description;
	private String iconUrl;
	private String attachmentId;
	private String price;
	private boolean consumable;
	private int count;
	private int coins;
	private int honor;
	private int maxPurchaseCount;

	/**
	 * Missing keys give defaults: an empty string for text, 0 for numbers and false for
	 * consumable. json must not be null, since every field is read from it directly.
	 */
	public static ItemFactory fromJSON(JSONObject json) {
		ItemFactory i = new ItemFactory();
		i.id = json.optString("id");
		i.name = json.optString("name");
		i.alias = json.optString("alias");
		i.description = json.optString("description");
		// The icon URL and attachment id default to null, not empty, which lets a caller test for
		// absence.
		i.iconUrl = json.optString("icon_url", null);
		i.attachmentId = json.optString("attachment_id", null);
		i.price = json.optString("price");
		i.consumable = json.optBoolean("consumable");
		i.count = json.optInt("count");
		i.coins = json.optInt("coins");
		i.honor = json.optInt("honor");
		i.maxPurchaseCount = json.optInt("max_purchase_count");
		return i;
	}

	public static List<ItemFactory> fromJSON(JSONArray array) {
		List<ItemFactory> items = new ArrayList<ItemFactory>();
		// A null array gives an empty list. Each entry must be a JSON object, because
		// optJSONObject returns null otherwise and the single-object overload reads from it.
		for (int i = 0; array != null && i < array.length(); i++) {
			items.add(fromJSON(array.optJSONObject(i)));
		}
		return items;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isConsumable() {
		return consumable;
	}

	/**
	 * Any non-zero int means consumable: 1 or -1 give true, and only 0 gives false.
	 */
	public void setConsumable(int consumable) {
		this.consumable = consumable != 0;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCoins() {
		return coins;
	}

	public int getHonor() {
		return honor;
	}

	public int getMaxPurchaseCount() {
		return maxPurchaseCount;
	}
}
