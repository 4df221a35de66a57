package com.wiyun.game.net;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Sockets for https requests, checked against the platform's trusted certificates.
 */
public class TlsSocketFactory extends SSLSocketFactory {
	public TlsSocketFactory() throws Exception {
		// The cast picks the truststore constructor.
		super((KeyStore) null);
	}
}
