/*
 * Command-line demo: it reads the signature and certificate files as Base64 text and prints the
 * certificate's subject, issuer, serial and end date. It then prints the status code from checking
 * the certificate against the intermediate, trusted-CA and CRL directories, and the code from
 * checking the document's signature.
 */
import com.tortelor.pki.server.CertProperties;
import com.tortelor.pki.server.DigitalSignatureUtils;

// Example DOC SIGNATURE_FILE CERT_FILE INTERMEDIATES_DIR TRUSTED_CA_DIR CRL_DIR
public class Example {

	public static void main(String[] args) throws Exception {
		String sig = DigitalSignatureUtils.getFileContentAsBase64(args[1]);
		String cert = DigitalSignatureUtils.getFileContentAsBase64(args[2]);
		CertProperties props = DigitalSignatureUtils.getCertificateProperties(cert);
		System.out.println("subject: " + props.subject + ", issuer: " + props.issuerName
				+ ", serial: " + props.serialNumber + ", valid until: " + props.notAfter);
		System.out.println("verifyCertificate status: " + DigitalSignatureUtils
				.verifyCertificate(args[3], args[4], args[5], cert).status);
		// The final true also checks the certificate; the tests show that false lets a self-signed
		// signer return 0.
		System.out.println("verifyDocumentSignature: " + DigitalSignatureUtils
				.verifyDocumentSignature(args[0], args[3], args[4], args[5], sig, cert, true));
	}
}
