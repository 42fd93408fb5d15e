/*
 * Shared names for Java security lookups: X.509 certificate type, PkiPath chain encoding,
 * SHA1withRSA signatures, PKIX validation, PKCS12 keystores.
 */
package com.tortelor.pki.utils;

public class PKIConsts {
	public static final String CERT_SEPARATOR = ",";
	public static final String X509_CERTIFICATE_TYPE = "X.509";
	public static final String CERT_CHAIN_ENCODING = "PkiPath";
	public static final String DIGITAL_SIGNATURE_ALGORITHM_NAME = "SHA1withRSA";
	public static final String CERT_CHAIN_VALIDATION_ALGORITHM = "PKIX";
	public static final String PKCS12_KEYSTORE_TYPE = "PKCS12";

}
