/*
 * Checks a detached signature over a file and validates X.509 certificates against directories of
 * intermediate and trusted CA certificates and a CRL directory. It reports outcomes as integer
 * codes instead of exceptions. verifyDocumentSignature reads the file, decodes the Base64
 * signature and signer certificate, and checks the signature. It can then check the certificate
 * chain, and the first step that fails decides the code, with 0 meaning success. verifyCertificate
 * and getCertificateProperties return a CertProperties whose status carries the same codes; the
 * private overload fills it and picks a display issuer name. Two helpers convert files to and from
 * Base64.
 */
package com.tortelor.pki.server;

import com.tortelor.pki.utils.Base64Utils;
import com.tortelor.pki.utils.CertificateRevokedException;
import com.tortelor.pki.utils.PKIUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class DigitalSignatureUtils {

	// return codes
	private static final int ERR_READING_DOC = 1;
	private static final int ERR_INVALID_BASE64_SIG = 2;
	private static final int ERR_INVALID_CERT = 3;
	private static final int ERR_SIG_MISMATCH = 4;
	private static final int ERR_CERT_INVALID_TIME = 5;
	private static final int ERR_UNTRUSTED_CERT = 6;
	private static final int ERR_REVOKED_CERT = 7;

	/**
	 * Returns 0 when every step passes, else the code of the first failing step, checked in this
	 * order: reading the document (1), signature Base64 (2), signer certificate (3), signature
	 * match (4), then, only if verifyCertificate is true, chain validity (5 to 7). E.g. a readable
	 * file with malformed signature Base64 returns 2 before the certificate is parsed.
	 */
	public static int verifyDocumentSignature(String docPath,
			String intermediateCertsDir, String trustedCACertsDir,
			String crlDir, String digSignBase64, String signerCertBase64,
			Boolean verifyCertificate) {
		byte[] fileData = null;
		byte[] digSign = null;
		X509Certificate signerCert = null;
		X509Certificate[] intermediateCerts = null;
		X509Certificate[] trustedCACerts = null;

		// Trust material is loaded only when chain checking is requested; otherwise both arrays
		// stay null and are never read.
		if (verifyCertificate) {
			intermediateCerts = PKIUtils
					.loadX509CertificatesFromDir(intermediateCertsDir);
			trustedCACerts = PKIUtils.loadX509CertificatesFromDir(trustedCACertsDir);

		}

		// load the document
		try {
			fileData = PKIUtils.readFileInByteArray(docPath);
		} catch (IOException e) {
			return ERR_READING_DOC;
		}

		// decode the signature
		try {
			digSign = Base64Utils.base64Decode(digSignBase64);

		} catch (Exception e) {
			return ERR_INVALID_BASE64_SIG;
		}

		// load the signer certificate from its Base64 form
		try {
			signerCert = PKIUtils.loadCertificateFromBase64String(signerCertBase64);
		} catch (Exception e) {
			e.printStackTrace();

			return ERR_INVALID_CERT;
		}

		// verify the signature
		try {
			// A false result and a security exception from the check are both reported as a
			// mismatch.
			if (!PKIUtils.verifyDocumentSignature(fileData, signerCert,
					digSign)) {
				return ERR_SIG_MISMATCH;
			}
		} catch (GeneralSecurityException e) {
			return ERR_SIG_MISMATCH;
		}

		// verify the certificate
		if (verifyCertificate) {
			try {
				// Catch order matters: the expiry, not-yet-valid and revoked exceptions are all
				// GeneralSecurityException subtypes, so they must come first; any other chain
				// failure then falls to the general catch as untrusted.
				PKIUtils.verifyCertificate(signerCert, intermediateCerts,
						trustedCACerts, crlDir);
			} catch (CertificateExpiredException e) {
				return ERR_CERT_INVALID_TIME;
			} catch (CertificateNotYetValidException e) {
				return ERR_CERT_INVALID_TIME;
			} catch (CertificateRevokedException e) {
				return ERR_REVOKED_CERT;
			} catch (GeneralSecurityException e) {
				return ERR_UNTRUSTED_CERT;
			}
		}

		return 0;
	}

	/**
	 * Always checks the chain. An unparseable certificate yields an otherwise empty result with
	 * status 3.
	 */
	public static CertProperties verifyCertificate(String intermediateCertsDir,
			String trustedCACertsDir, String crlDir,
			String certBase64) {
		CertProperties res = new CertProperties();

		// load the certificate
		X509Certificate cert = null;
		try {
			cert = PKIUtils.loadCertificateFromBase64String(certBase64);
		} catch (GeneralSecurityException e) {
			res.status = ERR_INVALID_CERT;
			return res;
		}
		// Properties are filled before validation, so a caller gets subject, issuer and dates even
		// with a nonzero status; later failures overwrite only status.
		res = getCertificateProperties(cert);

		// load intermediate certificates
		X509Certificate[] intermediateCerts = PKIUtils
				.loadX509CertificatesFromDir(intermediateCertsDir);

		// load trusted certificates
		X509Certificate[] trustedCerts = PKIUtils
				.loadX509CertificatesFromDir(trustedCACertsDir);

		// validate the certificate
		try {
			PKIUtils.verifyCertificate(cert, intermediateCerts, trustedCerts,
					crlDir);
		} catch (CertificateExpiredException e) {
			res.status = ERR_CERT_INVALID_TIME;
			return res;

		} catch (CertificateNotYetValidException e) {
			res.status = ERR_CERT_INVALID_TIME;
			return res;
		} catch (CertificateRevokedException e) {
			res.status = ERR_REVOKED_CERT;
			return res;
		} catch (GeneralSecurityException e) {
			res.status = ERR_UNTRUSTED_CERT;
			return res;
		}

		return res;
	}

	public static String getFileContentAsBase64(String filePath)
			throws IOException {
		byte[] data = PKIUtils.readFileInByteArray(filePath);
		return Base64Utils.base64Encode(data);
	}

	/**
	 * Writes the decoded bytes to filePath, replacing any existing content.
	 */
	public static void saveFileFromBase64(String contentBase64, String filePath)
			throws IOException {
		byte[] data = Base64Utils.base64Decode(contentBase64);
		FileOutputStream out = new FileOutputStream(filePath);
		out.write(data);
		out.close();
	}

	/**
	 * Parses without any trust check: status is 3 if parsing fails, otherwise 0.
	 */
	public static CertProperties getCertificateProperties(String certBase64) {
		X509Certificate cert = null;
		CertProperties res = new CertProperties();
		// load the certificate
		try {
			cert = PKIUtils.loadCertificateFromBase64String(certBase64);
		} catch (GeneralSecurityException e) {
			res.status = ERR_INVALID_CERT;
			return res;
		}
		return getCertificateProperties(cert);
	}

	private static CertProperties getCertificateProperties(
			X509Certificate cert) {
		CertProperties res = new CertProperties();

		// DER encoding of the issuer, Base64-encoded, giving an exact binary form beside the
		// readable issuerDN string.
		res.issuerDNBase64 = Base64Utils.base64Encode(cert
				.getIssuerX500Principal().getEncoded());
		res.issuerDN = cert.getIssuerX500Principal().getName();
		// Serial as uppercase hex without leading zeros, e.g. serial 255 gives FF.
		res.serialNumber = cert.getSerialNumber().toString(16).toUpperCase();
		res.notAfter = cert.getNotAfter();
		res.notBefore = cert.getNotBefore();
		res.subject = cert.getSubjectX500Principal().getName();
		res.status = 0;
		X500PrincipalParser parser = new X500PrincipalParser(res.subject);
		res.subjectCN = parser.CN;
		parser = new X500PrincipalParser(cert.getIssuerX500Principal()
				.getName());
		// Display name falls back from CN to OU, O, then C, e.g. issuer "O=Example Org,C=US"
		// yields Example Org; with none of these it is an empty string.
		if (parser.CN != null) {
			res.issuerName = parser.CN;
		} else if (parser.OU != null) {
			res.issuerName = parser.OU;
		} else if (parser.O != null) {
			res.issuerName = parser.O;
		} else if (parser.C != null) {
			res.issuerName = parser.C;
		} else {
			res.issuerName = "";
		}

		return res;
	}

}
