/*
 * A plain form field whose value is sent as UTF-8 bytes. It has no file name, so it gets the
 * text/plain header.
 */
package com.wiyun.game.multipart;

public class TextPart extends FormPart {
	private String name;
	private String value;

	public TextPart(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public byte[] getData() {
		return toBytes(value);
	}
}
