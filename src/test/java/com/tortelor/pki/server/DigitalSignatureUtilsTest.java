/*
 * JUnit tests that build a small PKI at class setup by running the JDK's keytool against one
 * keystore file in a temporary folder. It holds a root CA, two intermediates, signer, revoked and
 * expired leaves under the first, a leaf under the second, and a self-signed certificate. CRLs
 * revoke one leaf and the second intermediate. Tests sign the document with keys from that
 * keystore and assert the integer codes and certificate fields that DigitalSignatureUtils returns.
 */
package com.tortelor.pki.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tortelor.pki.utils.Base64Utils;
import com.tortelor.pki.utils.PKIConsts;

import java.io.FileInputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// certificates, a CRL and signatures made at test time with keytool
public class DigitalSignatureUtilsTest {

	private static final char[] PASS = "secret".toCharArray();
	private static final String NOT_BASE64 = "not base64!";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static String dir, inter, trusted, crls, other, doc;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		dir = tmp.getRoot().getPath();
		inter = tmp.newFolder("inter").getPath();
		trusted = tmp.newFolder("trusted").getPath();
		crls = tmp.newFolder("crls").getPath();
		other = tmp.newFolder("other").getPath();
		doc = dir + "/doc.txt";
		Files.write(Paths.get(doc), "hello".getBytes());
		// A non-certificate file in the intermediates folder, which must not break chain building.
		Files.write(Paths.get(inter, "notes.txt"), "not a certificate".getBytes());

		// bc:c marks the key's certificate as a CA, which PKIX path building requires of every
		// issuer.
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "root", "-dname", "CN=Root", "-ext", "bc:c");
		keytool("-exportcert", "-alias", "root", "-file", trusted + "/root.cer");
		// A copy of the root among the intermediates lets verifyCertificateStatuses show that a CA
		// found only there does not make a chain trusted.
		Files.copy(Paths.get(trusted, "root.cer"), Paths.get(inter, "root.cer"));
		issue("Inter", "root", "inter/inter", "-ext", "bc:c");
		issue("signer", "Inter", "signer");
		issue("revoked", "Inter", "revoked");
		// The certificate is valid from three days ago for one day, so it expired two days before
		// the test runs.
		issue("expired", "Inter", "expired", "-startdate", "-3d", "-validity", "1");
		// This certificate has no CN, which the issuer-name fallback test needs.
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "self", "-dname", "O=Self,C=US");
		keytool("-exportcert", "-alias", "self", "-file", other + "/self.cer");
		issue("Inter2", "root", "inter/inter2", "-ext", "bc:c");
		issue("leaf", "Inter2", "leaf");
		// Revocation runs after all issuing. It writes crls/Inter.crl and crls/root.crl; the
		// second revokes the intermediate above leaf.
		revoke("Inter", "revoked");
		revoke("root", "inter/inter2");
	}

	// a CRL from issuer, in crls/issuer.crl, that lists dir/file.cer
	private static void revoke(String issuer, String file) throws Exception {
		// serialNumber is hex text, so it is parsed base 16 and passed to -id in decimal; for
		// example, "1a" becomes "26".
		keytool("-gencrl", "-alias", issuer, "-file", crls + "/" + issuer + ".crl", "-id",
				new java.math.BigInteger(DigitalSignatureUtils
						.getCertificateProperties(cert(file)).serialNumber, 16).toString());
	}

	private static void keytool(String... args) throws Exception {
		// Uses the keytool of the running JDK, with a store password equal to PASS, so sign can
		// open the same keystore.
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home")
				+ "/bin/keytool", "-keystore", dir + "/ks.p12", "-storepass", "secret"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(Redirect.INHERIT).start();
		// Closing stdin makes any keytool prompt hit end of input instead of waiting forever.
		p.getOutputStream().close();
		// A nonzero exit fails setup at once, so later tests never run against a half-built PKI.
		assertEquals(0, p.waitFor());
	}

	// a key pair with CN=alias, and its certificate from issuer in dir/file.cer
	private static void issue(String alias, String issuer, String file, String... ext)
			throws Exception {
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", alias, "-dname", "CN=" + alias);
		// Every call reuses dir/req, so issue calls must run one after another.
		keytool("-certreq", "-alias", alias, "-file", dir + "/req");
		List<String> args = new ArrayList<String>(List.of("-gencert", "-alias", issuer,
				"-infile", dir + "/req", "-outfile", dir + "/" + file + ".cer"));
		args.addAll(List.of(ext));
		keytool(args.toArray(new String[0]));
	}

	private static String cert(String file) throws Exception {
		return DigitalSignatureUtils.getFileContentAsBase64(dir + "/" + file + ".cer");
	}

	private static String sign(String alias) throws Exception {
		KeyStore ks = KeyStore.getInstance(PKIConsts.PKCS12_KEYSTORE_TYPE);
		ks.load(new FileInputStream(dir + "/ks.p12"), PASS);
		Signature sig = Signature.getInstance(PKIConsts.DIGITAL_SIGNATURE_ALGORITHM_NAME);
		sig.initSign((PrivateKey) ks.getKey(alias, PASS));
		sig.update(Files.readAllBytes(Paths.get(doc)));
		return Base64Utils.base64Encode(sig.sign());
	}

	private static int verifyDoc(String sig, String cert, boolean check) {
		return DigitalSignatureUtils.verifyDocumentSignature(doc, inter, trusted, crls, sig,
				cert, check);
	}

	private static int verifyCert(String trustedDir, String cert) {
		return DigitalSignatureUtils.verifyCertificate(inter, trustedDir, crls, cert).status;
	}

	@Test
	public void verifyDocumentSignatureAcceptsSignerOfTrustedChain() throws Exception {
		assertEquals(0, verifyDoc(sign("signer"), cert("signer"), true));
	}

	@Test
	public void verifyDocumentSignatureReturnCodes() throws Exception {
		// Codes: 1 missing document, 2 signature not Base64, 3 certificate not Base64, 4 signature
		// does not match, 5 expired, 6 no trusted chain, 7 revoked. With check false, the
		// certificate checks are skipped.
		assertEquals(1, DigitalSignatureUtils.verifyDocumentSignature(dir + "/missing", inter,
				trusted, crls, sign("signer"), cert("signer"), true));
		assertEquals(2, verifyDoc(NOT_BASE64, cert("signer"), true));
		assertEquals(3, verifyDoc(sign("signer"), NOT_BASE64, true));
		// The revoked key signed, but the signer's certificate is given, so the mismatch gives 4,
		// not 7.
		assertEquals(4, verifyDoc(sign("revoked"), cert("signer"), true));
		assertEquals(5, verifyDoc(sign("expired"), cert("expired"), true));
		assertEquals(6, verifyDoc(sign("self"), cert("other/self"), true));
		assertEquals(7, verifyDoc(sign("revoked"), cert("revoked"), true));
		assertEquals(0, verifyDoc(sign("self"), cert("other/self"), false));
	}

	@Test
	public void verifyCertificateAcceptsChainToTrustedCA() throws Exception {
		CertProperties props = DigitalSignatureUtils.verifyCertificate(inter, trusted, crls,
				cert("signer"));
		assertEquals(0, props.status);
		assertEquals("signer", props.subjectCN);
	}

	@Test
	public void verifyCertificateStatuses() throws Exception {
		assertEquals(3, verifyCert(trusted, NOT_BASE64));
		assertEquals(5, verifyCert(trusted, cert("expired")));
		assertEquals(7, verifyCert(trusted, cert("revoked")));
		// its intermediate CA is revoked
		assertEquals(7, verifyCert(trusted, cert("leaf")));
		// An unreadable CRL directory gives the same code as an untrusted chain.
		assertEquals(6, DigitalSignatureUtils.verifyCertificate(inter, trusted, dir + "/missing",
				cert("signer")).status);
		// the chain ends at a CA that stands only in the intermediates folder
		assertEquals(6, verifyCert(other, cert("signer")));
	}

	@Test
	public void getCertificatePropertiesReadsCertificate() throws Exception {
		CertProperties props = DigitalSignatureUtils.getCertificateProperties(cert("signer"));
		// The subject and issuer hold full DNs, while subjectCN and issuerName hold only the CN
		// value.
		assertEquals("CN=signer", props.subject);
		assertEquals("signer", props.subjectCN);
		assertEquals("CN=Inter", props.issuerDN);
		assertEquals("Inter", props.issuerName);
		assertEquals(0, props.status);
		assertEquals(3, DigitalSignatureUtils.getCertificateProperties(NOT_BASE64).status);
	}

	@Test
	public void issuerNameFallsBackToOrganization() throws Exception {
		CertProperties props = DigitalSignatureUtils.getCertificateProperties(cert("other/self"));
		// The certificate is self-signed, so its issuer is O=Self,C=US; with no CN present,
		// issuerName falls back to the O value.
		assertEquals(null, props.subjectCN);
		assertEquals("Self", props.issuerName);
	}

	@Test
	public void fileContentTravelsAsBase64() throws Exception {
		String content = DigitalSignatureUtils.getFileContentAsBase64(doc);
		// The five bytes of "hello" encode to eight Base64 characters, ending in one padding '='.
		assertEquals("aGVsbG8=", content);
		DigitalSignatureUtils.saveFileFromBase64(content, dir + "/copy.txt");
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(Paths.get(dir, "copy.txt")));
	}
}
