package com.wiyun.game.multipart;

/**
 * Binary data sent as a file of the given name.
 */
public class BlobPart extends FormPart {
	private String fileName;
	private byte[] data;

	public BlobPart(String fileName, byte[] data) {
		this.fileName = fileName;
		this.data = data;
	}

	/**
	 * The file name also serves as the form field name, unless a NamedPart wraps this part.
	 */
	@Override
	public String getName() {
		return fileName;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public byte[] getData() {
		// The array as given, not a copy.
		return data;
	}
}
