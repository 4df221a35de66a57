package com.wiyun.game.multipart;

/**
 * Sends another part under the given form field name.
 */
public class NamedPart extends FormPart {
	private String name;
	private FormPart part;

	public NamedPart(String name, FormPart part) {
		this.name = name;
		this.part = part;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The file name and data come from the wrapped part. Progress tracking is this wrapper's own
	 * setting.
	 */
	@Override
	public String getFileName() {
		return part.getFileName();
	}

	@Override
	public byte[] getData() {
		return part.getData();
	}
}
