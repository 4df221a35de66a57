/*
 * Replaces a gzip-encoded response entity with a wrapper that unpacks its bytes as they are read;
 * any other response passes through unchanged.
 */
package com.wiyun.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

/**
 * Unpacks gzip bodies, which the requests ask for (Accept-Encoding).
 */
class ResponseInterceptor implements HttpResponseInterceptor {
	public void process(HttpResponse response, HttpContext context) {
		HttpEntity entity = response.getEntity();
		Header encoding = entity == null ? null : entity.getContentEncoding();
		// equalsIgnoreCase also matches "GZIP", and a missing entity or encoding header skips the
		// wrap.
		if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
			response.setEntity(new HttpEntityWrapper(entity) {
				@Override
				public InputStream getContent() throws IOException {
					return new GZIPInputStream(wrappedEntity.getContent());
				}

				@Override
				public long getContentLength() {
					// -1 marks the length as unknown, because the header's length counts the
					// packed bytes, not the unpacked stream.
					return -1;
				}
			});
		}
	}
}
