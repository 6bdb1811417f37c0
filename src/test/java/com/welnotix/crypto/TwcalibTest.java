/*
 * Exercises twcalib end to end against a throwaway RSA certificate authority built with
 * BouncyCastle. Each test has the library make a request, key set or key pair, has the CA sign a
 * certificate for that request, and then checks the library's output with BouncyCastle or the JDK.
 * The CA key and certificate are static and created once, on the first load, then reused by every
 * test, while lib, receiver and issued are fresh for each test. Load must succeed before any other
 * call, and enrol makes a signing key usable by running request, issue, import and open in that
 * order.
 */
package com.welnotix.crypto;

import static org.bouncycastle.asn1.x509.KeyUsage.*;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.*;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.*;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every job of twcalib, through its own calls, with one test CA on BouncyCastle. */
@RunWith(RobolectricTestRunner.class)
public class TwcalibTest {
	/**
	 * Written into every certificate that sign makes, and read back by getCertPolicyOID.
	 */
	private static final String POLICY = "1.3.6.1.4.1.99999.1";
	private static final X500Name CA_NAME = new X500Name("CN=Test CA,O=Welnotix");
	/**
	 * Null until the first load, which fills caKeys and caCert together so the costly 2048-bit key
	 * is generated only once.
	 */
	private static KeyPair caKeys;
	private static X509Certificate caCert;
	/**
	 * receiver serves only as the second party whose key pair wraps the session key.
	 */
	private final twcalib lib = new twcalib(), receiver = new twcalib();
	private final byte[] data = "pay 100 to Bob".getBytes();
	/**
	 * Set only by enrol, so it stays null in tests that never call it.
	 */
	private X509Certificate issued;

	@Before
	public void load() throws Exception {
		// Load has to return 0 first, because the CA setup and every test call depend on a loaded
		// library.
		assertEquals(0, lib.Load(RuntimeEnvironment.getApplication()));
		if (caKeys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			caKeys = generator.generateKeyPair();
			// The CA certificate is self-signed, since sign always names CA_NAME as issuer and
			// signs with caKeys.
			caCert = sign(CA_NAME, caKeys.getPublic(), keyCertSign);
		}
	}

	/**
	 * Needs caKeys already set, since the CA private key signs every certificate.
	 */
	private static X509Certificate sign(X500Name subject, PublicKey key, int usage) throws Exception {
		long now = System.currentTimeMillis();
		// The serial is 62 random bits with bit 62 set, so it always has exactly 63 bits and is
		// positive. Validity runs from one minute ago to 86,400,000 ms (one day) ahead, so the
		// certificate is valid as soon as it is made.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA_NAME,
				new BigInteger(62, new SecureRandom()).setBit(62), new Date(now - 60_000), new Date(now + 86_400_000), subject, key);
		// The key usage extension is critical, and usage is a bitmask of KeyUsage flags such as
		// digitalSignature | keyEncipherment.
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		builder.addExtension(Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(POLICY))));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	private JcaPKCS10CertificationRequest request() throws Exception {
		// The MIME decoder skips line breaks in the CSR text, and the request is parsed again on
		// each call, so it always reflects lib's latest request.
		return new JcaPKCS10CertificationRequest(Base64.getMimeDecoder().decode(lib.getCSR()));
	}

	/** the CA's certificate for lib's last request */
	private X509Certificate issue(int usage) throws Exception {
		return sign(request().getSubject(), request().getPublicKey(), usage);
	}

	/** a new key set, opened with PIN 1234, that holds its issued certificate */
	private String enrol() throws Exception {
		assertEquals(0, lib.MakeCSRc(2048, "Signer", "1234"));
		issued = issue(digitalSignature | keyEncipherment);
		// The import only succeeds when the CA certificate matches, and it must come before
		// LoadRSAKey so the opened key set holds the certificate.
		assertEquals(0, lib.ImportCert(base64(issued), base64(caCert), lib.getKeySet(), 0));
		assertEquals(0, lib.LoadRSAKey(lib.getKeySet(), "1234"));
		return lib.getKeySet();
	}

	private static String base64(X509Certificate certificate) throws Exception {
		return Base64.getEncoder().encodeToString(certificate.getEncoded());
	}

	@Test
	public void loadFindsTheLibraryByItsNameOnly() {
		// Clearing fLoad makes Load try the named native library, and the missing name must then
		// produce TWCA_ERROR_LOADJNI.
		twcalib.fLoad = false;
		lib.setLibName("twcajniMissing");
		assertEquals(lib.TWCA_ERROR_LOADJNI, lib.Load(RuntimeEnvironment.getApplication()));
		twcalib.fLoad = true;
	}

	@Test
	public void hashTypeTakesKnownSizesOnly() {
		assertNotNull(lib.getVersion());
		// After the loop the type is back at 256, and the rejected 224 must leave it there,
		// showing that a failed set keeps the previous value.
		for (int bits : new int[] {384, 512, 160, 256}) {
			assertEquals(0, lib.setHashType(bits));
			assertEquals(bits, lib.getHashType());
		}
		assertNotEquals(0, lib.setHashType(224));
		assertEquals(256, lib.getHashType());
	}

	@Test
	public void authenticationRefusesADeviceKey() {
		assertNotEquals(0, lib.authentication("device key"));
	}

	@Test
	public void requestsNameTheCnAndAreSignedByTheirKey() throws Exception {
		// Pass 0 uses MakeCSRc and pass 1 uses MakeCSR, and each must give a CSR for CN=Alice that
		// verifies with its own public key and a key set that opens with its PIN.
		for (int javaKey = 0; javaKey <= 1; javaKey++) {
			assertEquals(0, javaKey == 1 ? lib.MakeCSR(2048, "Alice", "1234") : lib.MakeCSRc(2048, "Alice", "1234"));
			assertEquals("CN=Alice", request().getSubject().toString());
			assertTrue(request().isSignatureValid(new JcaContentVerifierProviderBuilder().build(request().getPublicKey())));
			assertEquals(0, lib.LoadRSAKey(lib.getKeySet(), "1234"));
		}
	}

	@Test
	public void importTakesTheCasCertificateWithTheAskedUsage() throws Exception {
		assertEquals(0, lib.MakeCSR(2048, "Carol", "1234"));
		String set = lib.getKeySet(), cert = base64(issue(digitalSignature));
		// Refused when the certificate is given as its own CA, then when more usage is asked than
		// it carries, and accepted only with the exact usage, after which the key set text embeds
		// the certificate.
		assertNotEquals(0, lib.ImportCert(cert, cert, set, 0));
		assertNotEquals(0, lib.ImportCert(cert, base64(caCert), set, digitalSignature | keyEncipherment));
		assertEquals(0, lib.ImportCert(cert, base64(caCert), set, digitalSignature));
		assertTrue(lib.getKeySet().contains(cert.substring(0, 64)));
	}

	@Test
	public void keySetOpensWithItsPinOnly() {
		assertEquals(0, lib.MakeCSRc(2048, "Dave", "1234"));
		assertNotEquals(0, lib.LoadRSAKey(lib.getKeySet(), "4321"));
		assertEquals(0, lib.LoadRSAKey(lib.getKeySet(), "1234"));
	}

	@Test
	public void gettersReadTheParsedCertificate() throws Exception {
		assertEquals(0, lib.MakeCSRc(2048, "Erin", "1234"));
		X509Certificate cert = issue(digitalSignature | nonRepudiation);
		// Text that decodes but is not a certificate must be refused.
		assertNotEquals(0, lib.ParseX509Cert("bm90IGEgY2VydA=="));
		assertEquals(0, lib.ParseX509Cert(base64(cert)));
		assertEquals(base64(cert), lib.getCert());
		assertEquals("Erin", lib.getCN());
		assertEquals(cert.getSerialNumber().toString(), lib.getSN());
		// BigInteger.toString(16) gives the hex serial with no leading zeros, upper-cased here to
		// match.
		assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), lib.getHexSN());
		assertEquals(cert.getSubjectX500Principal().getName(), lib.getSubject());
		assertEquals(cert.getIssuerX500Principal().getName(), lib.getIssuer());
		assertEquals(POLICY, lib.getCertPolicyOID());
		// The key usage comes back as the decimal string of the bitmask.
		assertEquals(String.valueOf(digitalSignature | nonRepudiation), lib.getKeyUsage());
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Dates are yyyyMMddHHmmss in GMT, and the local-time getter takes an hour offset, so 8
		// gives GMT+8 and an out-of-range 30 gives an empty string.
		assertEquals(format.format(cert.getNotBefore()), lib.getNotbefore());
		assertEquals(format.format(cert.getNotAfter()), lib.getNotafter());
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		assertEquals(format.format(cert.getNotBefore()), lib.getNotbeforeLocalTime(8));
		assertEquals("", lib.getNotafterLocalTime(30));
	}

	@Test
	public void pkcs1SignatureVerifiesForItsDataOnly() throws Exception {
		enrol();
		String cert = base64(issued);
		// The hash size set here decides the algorithm, which the JDK check below confirms as
		// SHA384withRSA.
		assertEquals(0, lib.setHashType(384));
		assertEquals(0, lib.PKCS1Sign(data));
		String signature = lib.getSignature();
		assertEquals(0, lib.PKCS1Sign(new String(data)));
		// Signing the bytes, the same text and the precomputed SHA-384 hash must all give one
		// identical signature, since PKCS#1 v1.5 signing is deterministic.
		assertEquals(signature, lib.getSignature());
		assertEquals(0, lib.PKCS1SignFromHash(lib.sha2(data, 384)));
		assertEquals(signature, lib.getSignature());
		assertNotEquals(0, lib.PKCS1SignFromHash("not a hash"));
		assertEquals(0, lib.PKCS1Verify(data, signature, cert));
		assertNotEquals(0, lib.PKCS1Verify("pay 900 to Bob".getBytes(), signature, cert));
		Signature jdk = Signature.getInstance("SHA384withRSA");
		jdk.initVerify(issued);
		jdk.update(data);
		assertTrue(jdk.verify(Base64.getMimeDecoder().decode(signature)));
		// After ResetKey the key is no longer loaded, so signing must fail, and the hash type is
		// then returned to 256.
		assertEquals(0, lib.ResetKey());
		assertNotEquals(0, lib.PKCS1Sign(data));
		lib.setHashType(256);
	}

	@Test
	public void pkcs7SignedDataVerifiesAttachedAndDetached() throws Exception {
		enrol();
		for (int detached = 0; detached <= 1; detached++) {
			assertEquals(0, lib.PKCS7Sign(data, detached));
			byte[] der = Base64.getMimeDecoder().decode(lib.getP7Signature());
			// Pass 0 embeds the content and pass 1 leaves it out, so getSignedContent is null only
			// when detached.
			assertEquals(detached == 1, new CMSSignedData(der).getSignedContent() == null);
			// The data is supplied from outside, so one check verifies both the attached and the
			// detached forms.
			SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(data), der).getSignerInfos().iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(issued)));
		}
	}

	@Test
	public void changedPinOpensTheKeySetAndTheOldOneNoLonger() throws Exception {
		String set = enrol(), cert = base64(issued);
		assertNotEquals(0, lib.ChangePIN("0000", "5678", set));
		assertEquals(0, lib.ChangePIN("1234", "5678", set));
		String changed = lib.getKeySet();
		// The re-encrypted key set still carries the certificate, and only the new PIN opens it.
		assertTrue(changed.contains(cert.substring(0, 64)));
		assertNotEquals(0, lib.LoadRSAKey(changed, "1234"));
		assertEquals(0, lib.LoadRSAKey(changed, "5678"));
	}

	@Test
	public void envelopeOpensForTheKeySetsCertificateOnly() throws Exception {
		String set = enrol();
		assertEquals(0, lib.PKCS7VerifyAndDecrypt(envelope(issued), set));
		assertArrayEquals(data, lib.getDecryptedPlain());
		// Data sealed to the CA certificate must fail, since the key set holds only the private
		// key for issued.
		assertNotEquals(0, lib.PKCS7VerifyAndDecrypt(envelope(caCert), set));
	}

	private byte[] envelope(X509Certificate recipient) throws Exception {
		// Builds a CMS envelope whose AES-128-CBC content key is wrapped to the recipient
		// certificate's RSA key.
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
		return generator.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
	}

	@Test
	public void keyPairPartsRebuildAWorkingKey() {
		assertEquals(0, lib.generateTwcaKeyPair(2048));
		// Key text is colon-separated Base64 parts, read here as modulus pub[0], public exponent
		// pub[1] and private exponent pri[2]. Raising a number to e and then to d mod n must
		// return it unchanged.
		String[] pub = lib.getTwcaPublicKey().split(":"), pri = lib.getTwcaPrivateKey().split(":");
		BigInteger n = part(pub[0]), message = BigInteger.valueOf(123456789);
		assertEquals(2048, n.bitLength());
		assertEquals(message, message.modPow(part(pub[1]), n).modPow(part(pri[2]), n));
	}

	private static BigInteger part(String base64) {
		// Reads bytes as big-endian two's complement, so a leading zero byte keeps the modulus
		// positive.
		return new BigInteger(Base64.getMimeDecoder().decode(base64));
	}

	@Test
	public void importedSessionKeyDecryptsWhatItEncrypted() {
		assertEquals(0, lib.generateTwcaKeyPair(2048));
		assertEquals(0, receiver.generateTwcaKeyPair(2048));
		assertEquals(0, lib.generateSessionKey(receiver.getTwcaPublicKey()));
		String sessionKey = lib.getSessionKey();
		String[] messages = {"first message", "a second, of two blocks"}, sealed = new String[2];
		for (int i = 0; i < 2; i++) {
			assertEquals(0, lib.sessionEncrypt(messages[i].getBytes()));
			sealed[i] = lib.getSessionEncryptData();
		}
		// A fresh session key replaces the one that sealed the messages, so decrypting works only
		// after importing the old key. The import fails with lib's own private key and succeeds
		// with the receiver's, which the key was wrapped for.
		assertEquals(0, lib.generateSessionKey(receiver.getTwcaPublicKey()));
		assertNotEquals(0, lib.importSessionKey(sessionKey, lib.getTwcaPrivateKey()));
		assertEquals(0, lib.importSessionKey(sessionKey, receiver.getTwcaPrivateKey()));
		for (int i = 0; i < 2; i++) {
			assertEquals(0, lib.sessionDecrypt(sealed[i]));
			assertEquals(messages[i], new String(lib.getSessionDecryptData()));
		}
		// Forty zero bytes are not a valid sealed message and must be refused.
		assertNotEquals(0, lib.sessionDecrypt(Base64.getEncoder().encodeToString(new byte[40])));
	}

	@Test
	public void digestsMatchTheJdk() throws Exception {
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), lib.md5(data));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), lib.md5(new String(data)));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), lib.sha1(data));
		for (int bits : new int[] {224, 256, 384, 512}) {
			assertArrayEquals(MessageDigest.getInstance("SHA-" + bits).digest(data), lib.sha2(data, bits));
		}
		// 160 is not a SHA-2 size, so sha2 returns null.
		assertNull(lib.sha2(data, 160));
	}

	@Test
	public void tokenIsRefusedWithItsCodeUnlessVerified() throws Exception {
		assertRefused("", "1501");
		assertRefused("0102", "1502");
		// This token may be refused with either of two codes.
		assertRefused("3132333435363738" + "A1B2C3D4E5F60718" + "3837363534333231", "1503", "1505");
		twcalib.setVerified(true);
		try {
			assertEquals("", twcalib.verifyToken(""));
		} finally {
			// The verified flag is static, so the finally block resets it even when the assertion
			// fails, keeping later tests unaffected.
			twcalib.setVerified(false);
		}
	}

	private static void assertRefused(String token, String... codes) {
		try {
			// Reads the static verifyTokenCode that verifyToken sets. fail throws AssertionError,
			// an Error rather than an Exception, so an accepted token escapes the catch and fails
			// the test.
			twcalib.verifyToken(token);
			fail("accepted " + token);
		} catch (Exception e) {
			assertTrue(twcalib.verifyTokenCode, Arrays.asList(codes).contains(twcalib.verifyTokenCode));
		}
	}
}
