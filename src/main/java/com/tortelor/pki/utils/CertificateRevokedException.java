/*
 * Security exception for a revoked certificate that can carry the certificate and a CRL. Because
 * it extends GeneralSecurityException, handlers must catch it before that general type.
 */
package com.tortelor.pki.utils;

import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.Certificate;

public class CertificateRevokedException extends GeneralSecurityException {

	private static final long serialVersionUID = -1611670618922993076L;
	/**
	 * Both stay null unless the three-argument constructor is used.
	 */
	Certificate certificate;
	CRL crl;
	
	public CertificateRevokedException() {
		super();
	}
	
    /**
     * aMessage: the detailed error message
     */
    public CertificateRevokedException(String aMessage) {
        super(aMessage);
    }

	public CertificateRevokedException(String message, Certificate cert, CRL crl) {
		super(message);
		this.certificate = cert;
		this.crl = crl;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public CRL getCrl() {
		return crl;
	}

}
