package com.wiyun.game.model.impl;

import com.wiyun.game.model.Item;

/**
 * A store item with the values the SDK keeps of it in its cache.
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

	public void setConsumable(int consumable) {
		this.consumable = consumable != 0;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
