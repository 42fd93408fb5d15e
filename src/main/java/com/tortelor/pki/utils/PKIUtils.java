/*
 * Loads X.509 certificates from Base64 text or from directories, checks a document signature
 * against a signer certificate, and validates a certificate. Validation covers its dates,
 * revocation by CRL files in a directory, a PKIX path to trusted CAs, and revocation of the
 * certificates on that path. The methods are static and share no state. verifyCertificate reports
 * failure only by throwing, so a normal return means every check passed.
 */
package com.tortelor.pki.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PKIUtils {

	public static byte[] readFileInByteArray(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	// certBase64: the Base64 of a certificate file, DER or PEM
	public static X509Certificate loadCertificateFromBase64String(
			String certBase64) throws GeneralSecurityException {
		byte[] data;
		// A Base64 error becomes a CertificateException, so every kind of bad certificate input
		// reaches callers as a GeneralSecurityException.
		try {
			data = Base64Utils.base64Decode(certBase64);
		} catch (IllegalArgumentException e) {
			throw new CertificateException("invalid Base64", e);
		}
		// generateCertificate accepts both DER bytes and PEM text, so the decoded file may be in
		// either form.
		return (X509Certificate) CertificateFactory.getInstance(
				PKIConsts.X509_CERTIFICATE_TYPE).generateCertificate(
				new ByteArrayInputStream(data));
	}

	// files that are not certificates are skipped
	public static X509Certificate[] loadX509CertificatesFromDir(String dir) {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		// A missing or unreadable directory yields no files, so the result is an empty array, not
		// an error.
		for (File file : listFiles(dir)) {
			try (InputStream in = new FileInputStream(file)) {
				// One file may hold several certificates, and all of them are collected.
				for (Certificate cert : CertificateFactory.getInstance(
						PKIConsts.X509_CERTIFICATE_TYPE).generateCertificates(in)) {
					certs.add((X509Certificate) cert);
				}
			} catch (IOException | GeneralSecurityException e) {
				// not a certificate
			}
		}
		return certs.toArray(new X509Certificate[0]);
	}

	/**
	 * Returns false when the signature does not match the data. A malformed signature or an
	 * unsuitable key throws instead.
	 */
	public static boolean verifyDocumentSignature(byte[] data,
			X509Certificate signerCert, byte[] signature)
			throws GeneralSecurityException {
		Signature sig = Signature
				.getInstance(PKIConsts.DIGITAL_SIGNATURE_ALGORITHM_NAME);
		sig.initVerify(signerCert);
		sig.update(data);
		return sig.verify(signature);
	}

	public static void verifyCertificate(X509Certificate cert,
			X509Certificate[] intermediateCerts,
			X509Certificate[] trustedCACerts, String crlDir)
			throws GeneralSecurityException {
		// Throws if the current time is outside the certificate's validity window, before any CRL
		// file is read.
		cert.checkValidity();

		// revocation, by every CRL in crlDir
		CertificateFactory factory = CertificateFactory
				.getInstance(PKIConsts.X509_CERTIFICATE_TYPE);
		File[] crlFiles = new File(crlDir).listFiles();
		// Unlike the certificate folders, a CRL directory that cannot be listed fails the whole
		// check.
		if (crlFiles == null) {
			throw new CertificateException("cannot list CRL directory " + crlDir);
		}
		List<CRL> crls = new ArrayList<CRL>();
		for (File file : crlFiles) {
			// Every file must parse as CRLs. A parse failure is a GeneralSecurityException that
			// propagates out, and read errors are rewrapped.
			try (InputStream in = new FileInputStream(file)) {
				for (CRL crl : factory.generateCRLs(in)) {
					// The CRLs are kept for the second pass over the built path, because only the
					// target certificate is checked here.
					crls.add(crl);
					if (crl.isRevoked(cert)) {
						throw new CertificateRevokedException(
								"certificate revoked", cert, crl);
					}
				}
			} catch (IOException e) {
				throw new CertificateException(e);
			}
		}

		// chain from the certificate to a trusted CA
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		for (X509Certificate ca : trustedCACerts) {
			// The null argument means the anchor has no name constraints.
			anchors.add(new TrustAnchor(ca, null));
		}
		X509CertSelector target = new X509CertSelector();
		// Pins the builder's target to this exact certificate.
		target.setCertificate(cert);
		PKIXBuilderParameters params = new PKIXBuilderParameters(anchors,
				target);
		// Revocation is handled by the CRL loops around the build, so the builder's own revocation
		// check is switched off.
		params.setRevocationEnabled(false);
		List<X509Certificate> certs = new ArrayList<X509Certificate>(
				Arrays.asList(intermediateCerts));
		// The target goes into the store with the intermediates, so the builder can find it
		// through the selector.
		certs.add(cert);
		params.addCertStore(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(certs)));
		// Throws when no chain from the target to one of the anchors can be built; the returned
		// path does not include the anchor itself.
		CertPath path = CertPathBuilder.getInstance(
				PKIConsts.CERT_CHAIN_VALIDATION_ALGORITHM).build(params)
				.getCertPath();

		// revocation of the CAs in the chain (the path starts with cert itself)
		for (Certificate ca : path.getCertificates()) {
			// Each certificate on the path is matched against each CRL collected above.
			for (CRL crl : crls) {
				if (crl.isRevoked(ca)) {
					throw new CertificateRevokedException(
							"CA certificate revoked", ca, crl);
				}
			}
		}
	}

	private static File[] listFiles(String dir) {
		// listFiles returns null for a path that is missing or is not a directory.
		File[] files = new File(dir).listFiles();
		return files == null ? new File[0] : files;
	}
}
