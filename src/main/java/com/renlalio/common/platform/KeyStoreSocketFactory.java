package com.renlalio.common.platform;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of XmlDomContext's queries, over the trust store it is given.
 */
public class KeyStoreSocketFactory extends SSLSocketFactory {

	public KeyStoreSocketFactory(KeyStore truststore) throws Exception {
		super(truststore);
	}
}
