/*
 * Plain holder for a certificate's issuer, subject, serial number and validity dates, plus a
 * status code.
 */
package com.tortelor.pki.server;

import java.util.Date;

public class CertProperties {

	public String subjectCN; // Subject CN
	public String issuerName;
	public String issuerDNBase64;
	public String issuerDN;
	public String serialNumber;
	public Date notAfter;
	public Date notBefore;
	public String subject;
	public int status;
}
