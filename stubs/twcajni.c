/* Stand-in for libtwcajniV10140U20180601.so, the native half of com.welnotix.crypto.twcalib,
 * which can't be had: a small working replacement on OpenSSL's libcrypto, not the real library. */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509v3.h>

#define GENKEY 32769
#define CREATECSR 32770
#define OTHER 36866
#define F(type, name, ...) JNIEXPORT type JNICALL \
	Java_com_welnotix_crypto_twcalib_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

static int hashType = 256;
static unsigned char secret[32], session[32];
static EVP_PKEY *key;           /* opened by LoadRSAKey */
static X509 *keyCert, *current; /* the opened key set's certificate; the one the getters read */
static char *csr, *keySet, *signature, *p7Signature, *sessionKey, *sessionData;
static unsigned char *plain, *sessionPlain;
static int plainLength, sessionPlainLength;

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
	RAND_bytes(secret, sizeof secret); /* the token issuer's secret is not ours */
	return JNI_VERSION_1_6;
}

static void keep(char **slot, char *value) {
	free(*slot);
	*slot = value;
}

static const EVP_MD *sha(int bits) {
	return bits == 160 ? EVP_sha1() : bits == 224 ? EVP_sha224() : bits == 256 ? EVP_sha256()
		: bits == 384 ? EVP_sha384() : bits == 512 ? EVP_sha512() : NULL;
}

static char *text(JNIEnv *env, jstring s) {
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static unsigned char *bytes(JNIEnv *env, jbyteArray a, int *n) {
	*n = (*env)->GetArrayLength(env, a);
	unsigned char *p = malloc(*n + 1);
	(*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *)p);
	return p;
}

static jbyteArray array(JNIEnv *env, const unsigned char *p, int n) {
	if (!p) return NULL;
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
	return a;
}

static jstring give(JNIEnv *env, char *s) {
	jstring j = s ? (*env)->NewStringUTF(env, s) : NULL;
	free(s);
	return j;
}

static char *base64(const unsigned char *p, int n) {
	char *s = malloc(4 * ((n + 2) / 3) + 1);
	EVP_EncodeBlock((unsigned char *)s, p, n);
	return s;
}

/* Base64 with or without line breaks; NULL where it isn't Base64 */
static unsigned char *unbase64(const char *chars, int *n) {
	int length = strlen(chars), last = 0;
	unsigned char *p = malloc(length + 1);
	EVP_ENCODE_CTX *ctx = EVP_ENCODE_CTX_new();
	EVP_DecodeInit(ctx);
	int ok = EVP_DecodeUpdate(ctx, p, n, (unsigned char *)chars, length) >= 0
		&& EVP_DecodeFinal(ctx, p + *n, &last) >= 0;
	EVP_ENCODE_CTX_free(ctx);
	*n = ok ? *n + last : 0;
	if (ok) return p;
	free(p);
	return NULL;
}

static unsigned char *decoded(JNIEnv *env, jstring s, int *n) {
	char *chars = text(env, s);
	unsigned char *p = unbase64(chars, n);
	free(chars);
	return p;
}

static char *der64(unsigned char *der, int n) {
	char *s = n > 0 ? base64(der, n) : NULL;
	OPENSSL_free(der);
	return s;
}

static char *drain(BIO *b, int *n) {
	char *data;
	long length = BIO_get_mem_data(b, &data);
	char *s = malloc(length + 1);
	memcpy(s, data, length);
	s[length] = 0;
	if (n) *n = length;
	BIO_free(b);
	return s;
}

static X509 *certificate(JNIEnv *env, jstring s) {
	int n;
	unsigned char *der = decoded(env, s, &n);
	const unsigned char *p = der;
	X509 *c = der ? d2i_X509(NULL, &p, n) : NULL;
	free(der);
	return c;
}

/* A key set is PEM: the key under the PIN, then any certificate; each read by its name, so no
 * pass phrase is asked for. */
static EVP_PKEY *openSet(const char *set, const char *pin, X509 **cert) {
	BIO *keyBio = BIO_new_mem_buf(set, -1), *certBio = BIO_new_mem_buf(set, -1);
	EVP_PKEY *k = pin ? PEM_read_bio_PrivateKey(keyBio, NULL, NULL, (void *)pin) : NULL;
	*cert = PEM_read_bio_X509(certBio, NULL, NULL, NULL);
	BIO_free(keyBio);
	BIO_free(certBio);
	return k;
}

static char *writeSet(EVP_PKEY *k, const char *pin, X509 *c) {
	BIO *b = BIO_new(BIO_s_mem());
	PEM_write_bio_PKCS8PrivateKey(b, k, EVP_aes_256_cbc(), NULL, 0, NULL, (void *)pin);
	if (c) PEM_write_bio_X509(b, c);
	return drain(b, NULL);
}

/* an RSA key from its parts: n, e, then for a private key d, p, q, dp, dq, qinv */
static RSA *rsaKey(BIGNUM **part, int count) {
	RSA *rsa = RSA_new();
	RSA_set0_key(rsa, part[0], part[1], count > 2 ? part[2] : NULL);
	if (count > 2) {
		RSA_set0_factors(rsa, part[3], part[4]);
		RSA_set0_crt_params(rsa, part[5], part[6], part[7]);
	}
	return rsa;
}

/* a key as generateTwcaKeyPair writes it: its parts in Base64, joined by ':' */
static RSA *textKey(JNIEnv *env, jstring s, int count) {
	char *copy = text(env, s), *rest;
	BIGNUM *part[8];
	int i, n, ok = 1;
	for (i = 0; i < count; i++) {
		char *field = strtok_r(i ? NULL : copy, ":", &rest);
		unsigned char *bin = field ? unbase64(field, &n) : NULL;
		part[i] = bin ? BN_bin2bn(bin, n, NULL) : NULL;
		ok &= part[i] != NULL;
		free(bin);
	}
	free(copy);
	if (ok) return rsaKey(part, count);
	while (i--) BN_free(part[i]);
	return NULL;
}

static jint request(JNIEnv *env, EVP_PKEY *k, jstring cnText, jstring pinText) {
	char *cn = text(env, cnText), *pin = text(env, pinText);
	X509_REQ *req = X509_REQ_new();
	unsigned char *der = NULL;
	int n = 0;
	int ok = X509_NAME_add_entry_by_txt(X509_REQ_get_subject_name(req), "CN", MBSTRING_UTF8,
			(unsigned char *)cn, -1, -1, 0)
		&& X509_REQ_set_pubkey(req, k) && X509_REQ_sign(req, k, sha(hashType)) > 0
		&& (n = i2d_X509_REQ(req, &der)) > 0;
	if (ok) {
		keep(&csr, der64(der, n));
		keep(&keySet, writeSet(k, pin, NULL));
	}
	X509_REQ_free(req);
	EVP_PKEY_free(k);
	free(cn);
	free(pin);
	return ok ? 0 : CREATECSR;
}

F(jstring, getVersion) {
	return (*env)->NewStringUTF(env, "twcajni stand-in 1.0");
}

F(jint, getHashType) {
	return hashType;
}

F(jint, setHashType, jint bits) {
	if (bits == 224 || !sha(bits)) return OTHER;
	hashType = bits;
	return 0;
}

F(jint, authentication, jstring deviceKey) {
	return OTHER; /* the stand-in holds no device key */
}

F(jint, MakeCSRc, jint bits, jstring cn, jstring pin) {
	EVP_PKEY *k = EVP_RSA_gen(bits);
	return k ? request(env, k, cn, pin) : GENKEY;
}

F(jint, MakePKCS10, jbyteArray n, jbyteArray e, jbyteArray d, jbyteArray p, jbyteArray q,
		jbyteArray dp, jbyteArray dq, jbyteArray qinv, jint bits, jstring cn, jstring pin) {
	jbyteArray given[8] = {n, e, d, p, q, dp, dq, qinv};
	BIGNUM *part[8];
	EVP_PKEY *k = EVP_PKEY_new();
	for (int i = 0, length; i < 8; i++) {
		unsigned char *b = bytes(env, given[i], &length);
		part[i] = BN_bin2bn(b, length, NULL);
		free(b);
	}
	EVP_PKEY_assign_RSA(k, rsaKey(part, 8));
	return request(env, k, cn, pin);
}

static void makeCurrent(X509 *c) {
	X509_free(current);
	current = c;
}

F(jint, ParseX509Cert, jstring certText) {
	X509 *c = certificate(env, certText);
	if (c) makeCurrent(c);
	return c ? 0 : OTHER;
}

F(jint, ImportCert, jstring certText, jstring caText, jstring setText, jint purpose) {
	X509 *c = certificate(env, certText), *ca = certificate(env, caText);
	int ok = c && ca && X509_verify(c, X509_get0_pubkey(ca)) == 1
		&& (X509_get_key_usage(c) & purpose) == (uint32_t)purpose;
	if (ok) {
		char *set = text(env, setText), *end = strstr(set, "-----BEGIN CERTIFICATE");
		BIO *b = BIO_new(BIO_s_mem());
		BIO_write(b, set, end ? end - set : (int)strlen(set));
		PEM_write_bio_X509(b, c);
		keep(&keySet, drain(b, NULL));
		free(set);
		makeCurrent(c);
		c = NULL;
	}
	X509_free(c);
	X509_free(ca);
	return ok ? 0 : OTHER;
}

F(jint, ResetKey) {
	EVP_PKEY_free(key);
	X509_free(keyCert);
	key = NULL;
	keyCert = NULL;
	return 0;
}

F(jint, LoadRSAKey, jstring setText, jstring pinText) {
	char *set = text(env, setText), *pin = text(env, pinText);
	X509 *c;
	EVP_PKEY *k = openSet(set, pin, &c);
	if (k) {
		Java_com_welnotix_crypto_twcalib_ResetKey(env, self);
		key = k;
		keyCert = c;
	} else {
		X509_free(c);
	}
	free(set);
	free(pin);
	return k ? 0 : OTHER;
}

F(jint, ChangePIN, jstring oldText, jstring newText, jstring setText) {
	char *old = text(env, oldText), *pin = text(env, newText), *set = text(env, setText);
	X509 *c;
	EVP_PKEY *k = openSet(set, old, &c);
	if (k) keep(&keySet, writeSet(k, pin, c));
	EVP_PKEY_free(k);
	X509_free(c);
	free(old);
	free(pin);
	free(set);
	return k ? 0 : OTHER;
}

static char *certText(void) {
	unsigned char *der = NULL;
	int n = i2d_X509(current, &der);
	return der64(der, n);
}

static char *commonName(void) {
	char *s = malloc(256);
	if (X509_NAME_get_text_by_NID(X509_get_subject_name(current), NID_commonName, s, 256) >= 0) return s;
	free(s);
	return NULL;
}

static char *serial(int hex) {
	BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(current), NULL);
	char *s = hex ? BN_bn2hex(bn) : BN_bn2dec(bn), *copy = strdup(s);
	OPENSSL_free(s);
	BN_free(bn);
	return copy;
}

static char *nameText(const X509_NAME *name) {
	BIO *b = BIO_new(BIO_s_mem());
	X509_NAME_print_ex(b, name, 0, XN_FLAG_RFC2253);
	return drain(b, NULL);
}

static char *timeText(const ASN1_TIME *t) {
	struct tm tm;
	char *s = malloc(15);
	ASN1_TIME_to_tm(t, &tm);
	strftime(s, 15, "%Y%m%d%H%M%S", &tm);
	return s;
}

static char *policyOid(void) {
	CERTIFICATEPOLICIES *policies = X509_get_ext_d2i(current, NID_certificate_policies, NULL, NULL);
	char *s = NULL;
	if (sk_POLICYINFO_num(policies) > 0) {
		s = malloc(100);
		OBJ_obj2txt(s, 100, sk_POLICYINFO_value(policies, 0)->policyid, 1);
	}
	CERTIFICATEPOLICIES_free(policies);
	return s;
}

static char *keyUsage(void) {
	char *s = malloc(12);
	sprintf(s, "%u", X509_get_key_usage(current));
	return s;
}

#define CERT_GETTER(name, value) F(jstring, name) { return give(env, current ? value : NULL); }
CERT_GETTER(getCert, certText())
CERT_GETTER(getCN, commonName())
CERT_GETTER(getSN, serial(0))
CERT_GETTER(getHexSN, serial(1))
CERT_GETTER(getSubject, nameText(X509_get_subject_name(current)))
CERT_GETTER(getIssuer, nameText(X509_get_issuer_name(current)))
CERT_GETTER(getNotbefore, timeText(X509_get0_notBefore(current)))
CERT_GETTER(getNotafter, timeText(X509_get0_notAfter(current)))
CERT_GETTER(getCertPolicyOID, policyOid())
CERT_GETTER(getKeyUsage, keyUsage())

#define GETTER(name, slot) F(jstring, name) { return slot ? (*env)->NewStringUTF(env, slot) : NULL; }
GETTER(getCSR, csr)
GETTER(getKeySet, keySet)
GETTER(getSignature, signature)
GETTER(getP7Signature, p7Signature)
GETTER(getSessionKey, sessionKey)
GETTER(getSessionEncryptData, sessionData)

static jbyteArray digest(JNIEnv *env, const EVP_MD *md, jbyteArray data) {
	unsigned char h[EVP_MAX_MD_SIZE];
	unsigned int length;
	int n;
	if (!md) return NULL;
	unsigned char *d = bytes(env, data, &n);
	EVP_Digest(d, n, h, &length, md, NULL);
	free(d);
	return array(env, h, length);
}

F(jint, PKCS1SignFromHash, jbyteArray binHash) {
	const EVP_MD *md = sha(hashType);
	int n;
	unsigned char *hash = bytes(env, binHash, &n), sig[2048];
	unsigned int length;
	int ok = key && n == EVP_MD_get_size(md)
		&& RSA_sign(EVP_MD_get_type(md), hash, n, sig, &length, (RSA *)EVP_PKEY_get0_RSA(key));
	if (ok) keep(&signature, base64(sig, length));
	free(hash);
	return ok ? 0 : OTHER;
}

F(jint, PKCS1Sign, jbyteArray data) {
	return Java_com_welnotix_crypto_twcalib_PKCS1SignFromHash(env, self, digest(env, sha(hashType), data));
}

F(jint, PKCS1Verify, jbyteArray data, jstring signatureText, jstring certText) {
	int n, length;
	unsigned char *d = bytes(env, data, &n), *s = decoded(env, signatureText, &length);
	X509 *c = certificate(env, certText);
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	int ok = s && c && EVP_DigestVerifyInit(ctx, NULL, sha(hashType), NULL, X509_get0_pubkey(c)) > 0
		&& EVP_DigestVerify(ctx, s, length, d, n) == 1;
	EVP_MD_CTX_free(ctx);
	X509_free(c);
	free(d);
	free(s);
	return ok ? 0 : OTHER;
}

F(jint, PKCS7Sign, jbyteArray data, jint detached) {
	int n, flags = PKCS7_BINARY | (detached ? PKCS7_DETACHED : 0);
	unsigned char *d = bytes(env, data, &n), *der = NULL;
	BIO *in = BIO_new_mem_buf(d, n);
	PKCS7 *p7 = key && keyCert ? PKCS7_sign(NULL, NULL, NULL, NULL, flags | PKCS7_PARTIAL) : NULL;
	int ok = p7 && PKCS7_sign_add_signer(p7, keyCert, key, sha(hashType), flags)
		&& PKCS7_final(p7, in, flags) && (n = i2d_PKCS7(p7, &der)) > 0;
	if (ok) keep(&p7Signature, der64(der, n));
	PKCS7_free(p7);
	BIO_free(in);
	free(d);
	return ok ? 0 : OTHER;
}

F(jint, PKCS7VerifyAndDecrypt, jbyteArray envelope, jstring setText) {
	int n;
	unsigned char *der = bytes(env, envelope, &n);
	const unsigned char *p = der;
	char *set = text(env, setText);
	PKCS7 *p7 = d2i_PKCS7(NULL, &p, n);
	X509 *c;
	openSet(set, NULL, &c);
	BIO *out = BIO_new(BIO_s_mem());
	int ok = p7 && c && key && PKCS7_decrypt(p7, key, c, out, 0);
	if (ok) {
		free(plain);
		plain = (unsigned char *)drain(out, &plainLength);
	} else {
		BIO_free(out);
	}
	PKCS7_free(p7);
	X509_free(c);
	free(set);
	free(der);
	return ok ? 0 : OTHER;
}

F(jbyteArray, getDecryptedPlain) {
	return array(env, plain, plainLength);
}

F(jint, generateSessionKey, jstring publicKey) {
	unsigned char fresh[sizeof session], out[2048];
	RSA *rsa = textKey(env, publicKey, 2);
	int length = rsa && RAND_bytes(fresh, sizeof fresh) > 0
		? RSA_public_encrypt(sizeof fresh, fresh, out, rsa, RSA_PKCS1_OAEP_PADDING) : -1;
	if (length > 0) {
		memcpy(session, fresh, sizeof session);
		keep(&sessionKey, base64(out, length));
	}
	RSA_free(rsa);
	return length > 0 ? 0 : OTHER;
}

F(jint, importSessionKey, jstring keyText, jstring privateKey) {
	int n;
	unsigned char *in = decoded(env, keyText, &n), out[2048];
	RSA *rsa = in ? textKey(env, privateKey, 8) : NULL;
	int ok = rsa && RSA_private_decrypt(n, in, out, rsa, RSA_PKCS1_OAEP_PADDING) == sizeof session;
	if (ok) memcpy(session, out, sizeof session);
	RSA_free(rsa);
	free(in);
	return ok ? 0 : OTHER;
}

/* AES-256-CBC under the session key; -1 on failure */
static int cbc(int encrypt, const unsigned char *iv, const unsigned char *in, int n, unsigned char *out) {
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int length = 0, last = 0;
	int ok = EVP_CipherInit_ex(ctx, EVP_aes_256_cbc(), NULL, session, iv, encrypt)
		&& EVP_CipherUpdate(ctx, out, &length, in, n) && EVP_CipherFinal_ex(ctx, out + length, &last);
	EVP_CIPHER_CTX_free(ctx);
	return ok ? length + last : -1;
}

/* the data crosses as Base64 of the random IV, then the cipher text */
F(jint, sessionEncrypt, jbyteArray data) {
	int n;
	unsigned char *d = bytes(env, data, &n), *out = malloc(n + 48);
	int length = RAND_bytes(out, 16) > 0 ? cbc(1, out, d, n, out + 16) : -1;
	if (length >= 0) keep(&sessionData, base64(out, length + 16));
	free(d);
	free(out);
	return length >= 0 ? 0 : OTHER;
}

F(jint, sessionDecrypt, jstring dataText) {
	int n;
	unsigned char *d = decoded(env, dataText, &n), *out = malloc(n + 16);
	int length = n >= 32 ? cbc(0, d, d + 16, n - 16, out) : -1;
	if (length >= 0) {
		free(sessionPlain);
		sessionPlain = out;
		sessionPlainLength = length;
	} else {
		free(out);
	}
	free(d);
	return length >= 0 ? 0 : OTHER;
}

F(jbyteArray, getSessionDecryptData) {
	return array(env, sessionPlain, sessionPlainLength);
}

F(jbyteArray, md5, jbyteArray data) {
	return digest(env, EVP_md5(), data);
}

F(jbyteArray, sha1, jbyteArray data) {
	return digest(env, EVP_sha1(), data);
}

F(jbyteArray, sha2, jbyteArray data, jint bits) {
	return digest(env, bits == 160 ? NULL : sha(bits), data);
}

/* the triple-DES key of a token: HMAC-SHA256 of the seed under the secret, cut to 24 bytes */
F(jbyteArray, genM2Key, jbyteArray seed) {
	unsigned char mac[EVP_MAX_MD_SIZE];
	unsigned int length;
	int n;
	unsigned char *s = bytes(env, seed, &n);
	HMAC(EVP_sha256(), secret, sizeof secret, s, n, mac, &length);
	free(s);
	return array(env, mac, 24);
}
