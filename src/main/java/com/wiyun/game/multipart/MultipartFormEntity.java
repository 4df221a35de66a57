/*
 * Writes a boundary line before each part and ends with the closing boundary. The body is rebuilt
 * from the parts on every write, so it can be sent more than once and never streams.
 */
package com.wiyun.game.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data request body made of the given parts.
 */
public class MultipartFormEntity extends AbstractHttpEntity {
	private static final String BOUNDARY = "----WiGameFormBoundary7d93b1";
	private FormPart[] parts;

	public MultipartFormEntity(FormPart[] parts) {
		this.parts = parts;
		setContentType("multipart/form-data; boundary=" + BOUNDARY);
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		// Must match writeTo byte for byte: one opening line plus the part's length for each part,
		// then the closing line once.
		long length = FormPart.toBytes("--" + BOUNDARY + "--\r\n").length;
		for (FormPart part : parts) {
			length += FormPart.toBytes("--" + BOUNDARY + "\r\n").length + part.getLength();
		}
		return length;
	}

	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Buffers the whole body in memory before handing it out.
		writeTo(out);
		return new java.io.ByteArrayInputStream(out.toByteArray());
	}

	public void writeTo(OutputStream out) throws IOException {
		for (FormPart part : parts) {
			out.write(FormPart.toBytes("--" + BOUNDARY + "\r\n"));
			part.writeTo(out);
		}
		out.write(FormPart.toBytes("--" + BOUNDARY + "--\r\n"));
		out.flush();
	}

	public boolean isStreaming() {
		return false;
	}
}
