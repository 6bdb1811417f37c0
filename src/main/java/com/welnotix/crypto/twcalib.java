/*
 * Wraps a native signing library behind Java helpers, and Load must succeed before any native
 * method is called, because it loads the shared library named by libName and records success in
 * the static fLoad flag. MakeCSR and generateTwcaKeyPair build RSA keys with the platform
 * KeyPairGenerator. The first passes the CRT components to the native MakePKCS10; the second keeps
 * Base64 text forms in fields read by the getters. verifyToken is a static challenge-response
 * check: it decrypts a hex token with a Triple DES key from the native genM2Key, rejects trade
 * numbers already seen that day, and returns a token carrying the next number. Static state
 * (verifyTokenCode, verified, tradeHistory, today) is shared by every instance.
 */
package com.welnotix.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class twcalib {

	private HashMap<String, String> p7VerifyInfo;
	/**
	 * Passed to System.loadLibrary by Load; because fLoad is static, changing it through
	 * setLibName has no effect after any instance has loaded successfully.
	 */
	private String libName = "twcajniV10140U20180601";
	/**
	 * Static, so one successful Load marks the library as loaded for all instances and later calls
	 * return 0 at once.
	 */
	public static boolean fLoad = false;
    /**
     * Result code of the latest verifyToken call: empty on success or when already verified,
     * otherwise one of 1501 to 1505, set before the exception is thrown.
     */
    public static String verifyTokenCode;
    /**
     * Day reference for tradeHistory; verifyToken replaces it when the day of month differs from
     * the current date.
     */
    private static Date today = new Date();
    /**
     * Trade numbers accepted since the day last changed, used to refuse a token whose number was
     * already seen.
     */
    private static List<String> tradeHistory = new ArrayList<>();
    /**
     * When true, verifyToken returns an empty string without checking the token.
     */
    private static boolean verified = false;
    /**
     * Separator between the Base64 pieces of the keys built in format 1.
     */
    private String delimiter = ":";
    private String twcaPublicKey = "";
    private String twcaPrivateKey = "";
	
	/**
	 * Sentinel accepted by formatTimeToTimeZone to mean the device default time zone instead of a
	 * fixed GMT offset.
	 */
	public final int TWCASystemTimeZone = 99 ;
	
	/**
	 * Codes returned by the Java-side methods below on failure; 0 means success.
	 */
	public int TWCA_ERROR_GENKEY					= 32769;
	public int TWCA_ERROR_CREATECSR					= 32770;
	public int TWCA_ERROR_NOASSETSFILE				= 36865;
	public int TWCA_ERROR_OTHER						= 36866;
	public int TWCA_ERROR_WRITEFILE					= 36867;
	public int TWCA_ERROR_LOADJNI					= 36868;

	public native String getVersion();
	public native int getHashType();
    public native int setHashType(int iHashType);
	private native void setDeviceKey(String DeviceKey);
	public native int authentication(String DeviceKey);
	public native int MakeCSRc(int KeySize, String CN, String UserPin);
	private native int MakePKCS10(byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] primeP, byte[] primeQ, byte[] exponentP, byte[] exponentQ, byte[] crtCoefficient,int KeySize, String CN, String UserPin);
	public native String getCSR();
	public native String getKeySet();
	public native int ImportCert(String Cert, String CA, String KeySet, int ReliedOnPurpose);
	public native int LoadRSAKey(String KeySet, String UserPin);
	public native String getCN();
	public native String getSN();
	public native String getHexSN();
    public native int ResetKey();
	public native String getNotbefore();
	public native String getNotafter();
	public native String getCert();
    public native String getSubject();
    public native String getIssuer();
    public native String getCertPolicyOID();
    public native String getKeyUsage();

	public native int PKCS1SignFromHash(byte[] binHash);
	public native int PKCS1Sign(byte[] binData);
	public native String getSignature();
	public native int PKCS7Sign(byte[] binData, int detached);
	public native String getP7Signature();
	public native int PKCS1Verify(byte[] binData, String p7Signature, String certificate);
    public native int ParseX509Cert(String certificate);  
    public native int ChangePIN(String oldPin, String newPin, String keySet);
    public native int PKCS7VerifyAndDecrypt(byte[] encryptedEnvelop, String keySet);
    public native byte[] getDecryptedPlain();

    public native int generateSessionKey(String N);
    public native String getSessionKey();
    public native int importSessionKey(String SessionKey, String myN);  
    public native int sessionEncrypt(byte[] binData);
    public native String getSessionEncryptData();
    public native int sessionDecrypt(String encryptedData);
    public native byte[] getSessionDecryptData();

    public native byte[] md5(byte[] binData);
    public native byte[] sha1(byte[] binData);
    public native byte[] sha2(byte[] binData,int hashLength);

    private static native byte[] genM2Key(byte[] seed);
      
    /**
     * Catches UnsatisfiedLinkError as well as Exception, so a missing or incompatible library
     * yields TWCA_ERROR_LOADJNI instead of an uncaught error.
     */
    public int Load(Context context) {
    	if (fLoad) {   
    		return 0;   	
    	}
		try {        
		  	System.loadLibrary(libName); 		   	
		} catch(Exception | UnsatisfiedLinkError e) {
			Log.d("TWCA", "load Exception," + e.getMessage());
			return TWCA_ERROR_LOADJNI;
		}
  		fLoad = true;
  		
		return 0;
    }

    /**
     * The string's bytes in the platform default charset are hashed, not a hex decoding of it.
     */
    public byte[] md5(String binData) {
		return md5(binData.getBytes());
    }

    /**
     * Passes the string's own bytes in the default charset; the text is not hex-decoded into a
     * hash first.
     */
    public int PKCS1SignFromHash(String binHash) {
		return PKCS1SignFromHash(binHash.getBytes());
    }

    public int PKCS1Sign(String binData) {
		return PKCS1Sign(binData.getBytes());
	}
		
    /**
     * Key generation failures return TWCA_ERROR_GENKEY, other Java-side failures return
     * TWCA_ERROR_CREATECSR, and otherwise the native MakePKCS10 result is returned unchanged.
     */
    public int MakeCSR(int KeySize, String CN, String UserPIN) {
		try {
			RSAPrivateCrtKey priKey = null;
			try {
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				keyGen.initialize(KeySize);
				
				boolean retryLimitFlag = false;
				// Retries until the modulus has exactly KeySize bits, e.g. a 2048 request must
				// give bitLength 2048; after ten misses it fails with TWCA_ERROR_GENKEY.
				for (int i = 0 ; i < 10 ; i++) {
					KeyPair keyPair = keyGen.generateKeyPair();
					priKey = (RSAPrivateCrtKey)keyPair.getPrivate();
					RSAPublicKey rsapk = (RSAPublicKey)keyPair.getPublic();
					
					int key_length = rsapk.getModulus().bitLength();
					if(key_length == KeySize) {
						retryLimitFlag = true; 
						break;
					}
				}
				if(retryLimitFlag == false) {
					throw new Exception("Genkey retrys more than ten times");
				}
			}
			catch (Exception e)
			{
				Log.d("TWCA", "MakeCSR Exception," + e.getMessage());
				return TWCA_ERROR_GENKEY;
			}
			
			// BigInteger.toByteArray gives big-endian two's complement, so a value whose top bit
			// is set gains a leading zero byte.
			byte[] modulus = priKey.getModulus().toByteArray();
			byte[] PublicExponent = priKey.getPublicExponent().toByteArray();
			byte[] PrivateExponent = priKey.getPrivateExponent().toByteArray();
			byte[] PrimeP = priKey.getPrimeP().toByteArray();
			byte[] PrimeQ = priKey.getPrimeQ().toByteArray();
			byte[] ExponentP = priKey.getPrimeExponentP().toByteArray();
			byte[] ExponentQ = priKey.getPrimeExponentQ().toByteArray();
			byte[] CrtCoefficient = priKey.getCrtCoefficient().toByteArray();
			
			return MakePKCS10(modulus,PublicExponent,PrivateExponent,PrimeP,PrimeQ,ExponentP,ExponentQ, CrtCoefficient, KeySize, CN, UserPIN);
		}
		catch (Exception ex)
		{
			Log.d("TWCA", "MakeCSR Exception," + ex.getMessage());
		}
		
		return TWCA_ERROR_CREATECSR;
	}
    
    /**
     * Uses format 1 for both keys, so the stored strings are colon-joined Base64 components, not
     * encoded key structures; an empty result from either builder is treated as failure.
     */
    public int generateTwcaKeyPair(int keySize) {
		try {	
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(keySize);

			KeyPair keyPair = keyGen.generateKeyPair();
			RSAPublicKey pubKey = (RSAPublicKey)keyPair.getPublic();
			RSAPrivateCrtKey priKey = (RSAPrivateCrtKey)keyPair.getPrivate();

			this.twcaPublicKey = makePublicKey(pubKey, 1);
			if("".equals(this.twcaPublicKey)) {
				Log.d("TWCA", "makePublicKey Fail");
				return TWCA_ERROR_GENKEY;
			}
			this.twcaPrivateKey = makePrivateKey(priKey, 1);
			if("".equals(this.twcaPrivateKey)) {
				Log.d("TWCA", "makePrivateKey Fail");
				return TWCA_ERROR_GENKEY;
			}
			
			return 0;
		}
		catch (Exception ex) {
			Log.e("TWCA", "generateTwcaKeyPair Exception", ex);
		}
		
		return TWCA_ERROR_GENKEY;
	}
    
    /**
     * Format 0 encodes the whole encoded public key; any other format joins Base64 of modulus and
     * public exponent as N:E, and an empty piece makes the method return "".
     */
    private String makePublicKey(RSAPublicKey pubKey, int keyFormat) throws Exception {
		String base64PubKey = "";
		
		if(keyFormat == 0) {
			base64PubKey = new String(Base64.encode(pubKey.getEncoded(), Base64.DEFAULT), "UTF-8").trim();
		} 
		else {

			byte[] N = pubKey.getModulus().toByteArray();
			byte[] E = pubKey.getPublicExponent().toByteArray();
			String base64N = new String(Base64.encode(N, Base64.DEFAULT), "UTF-8").trim();
			if(base64N == null || "".equals(base64N)) {
				return "";
			}
			
			String base64E = new String(Base64.encode(E, Base64.DEFAULT), "UTF-8").trim();
			if(base64E == null || "".equals(base64E)) {
				return "";
			}
			
			base64PubKey = base64N + delimiter + base64E;
		}
	
		return base64PubKey;
	}
	
    /**
     * Format 0 encodes the whole encoded private key; otherwise all eight CRT components are
     * Base64-encoded, and any empty piece makes the method return "".
     */
    private String makePrivateKey(RSAPrivateCrtKey priKey, int keyFormat) throws Exception {
		String base64PriKey = "";
		
		if(keyFormat == 0) {
			base64PriKey = new String(Base64.encode(priKey.getEncoded(), Base64.DEFAULT), "UTF-8").trim();
		} 
		else {
			byte[] N = priKey.getModulus().toByteArray();
			byte[] E = priKey.getPublicExponent().toByteArray();
			byte[] D = priKey.getPrivateExponent().toByteArray();
			byte[] P = priKey.getPrimeP().toByteArray();
			byte[] Q = priKey.getPrimeQ().toByteArray();
			byte[] DP = priKey.getPrimeExponentP().toByteArray();
			byte[] DQ = priKey.getPrimeExponentQ().toByteArray();
			byte[] QP = priKey.getCrtCoefficient().toByteArray();
			
			String base64N = new String(Base64.encode(N, Base64.DEFAULT), "UTF-8");
			if(base64N == null || "".equals(base64N)) {
				return "";
			}
			String base64E = new String(Base64.encode(E, Base64.DEFAULT), "UTF-8");
			if(base64E == null || "".equals(base64E)) {
				return "";
			}
			String base64D = new String(Base64.encode(D, Base64.DEFAULT), "UTF-8");
			if(base64D == null || "".equals(base64D)) {
				return "";
			}
			String base64P = new String(Base64.encode(P, Base64.DEFAULT), "UTF-8");
			if(base64P == null || "".equals(base64P)) {
				return "";
			}
			String base64Q = new String(Base64.encode(Q, Base64.DEFAULT), "UTF-8");
			if(base64Q == null || "".equals(base64Q)) {
				return "";
			}
			String base64DP = new String(Base64.encode(DP, Base64.DEFAULT), "UTF-8");
			if(base64DP == null || "".equals(base64DP)) {
				return "";
			}
			String base64DQ = new String(Base64.encode(DQ, Base64.DEFAULT), "UTF-8");
			if(base64DQ == null || "".equals(base64DQ)) {
				return "";
			}
			String base64QP = new String(Base64.encode(QP, Base64.DEFAULT), "UTF-8");
			if(base64QP == null || "".equals(base64QP)) {
				return "";
			}
			
			// Order is N:E:D:P:Q:DP:DQ:QP, so a reader must split on the delimiter in this order.
			base64PriKey = base64N + delimiter + base64E + delimiter + base64D + delimiter + base64P + delimiter + base64Q + delimiter + base64DP + delimiter + base64DQ + delimiter + base64QP;
		}
		
		return base64PriKey;
	}
 
    public static void setVerified(boolean verified) {
		twcalib.verified = verified;
	}

	public static boolean isVerified() {
		return verified;
	}
	
	/**
	 * Needs the native library loaded, because genM2Key is native; every failure sets
	 * verifyTokenCode before rethrowing.
	 */
	public static String verifyToken(String token) throws Exception{
        verifyTokenCode = "";
        try {
            if (isVerified()) return "";

            if (token == null || "".equals(token.trim())) {
                verifyTokenCode = "1501";
                throw new Exception("授權失敗，未提供驗證資訊");
            }

            // A 48-character hex token gives 24 bytes; a one-character token gives null, which
            // then fails on length and is reported as 1505.
            byte[] byte_token = hexString2Bytes(token);

            // 驗證資訊長度不等於 24
            if (byte_token.length != 24) {
                verifyTokenCode = "1502";
                throw new Exception("授權失敗，驗證資訊格式不符");
            }

            // Bytes 0 to 15 are the ciphertext and bytes 16 to 23 are the unit that also seeds the
            // key.
            byte[] byte_enc = new byte[16];
            byte[] byte_unit = new byte[8];
            System.arraycopy(byte_token, 0, byte_enc, 0, 16);
            System.arraycopy(byte_token, 16, byte_unit, 0, 8);

            String unit = new String(byte_unit);
            // Repeating the 8-byte unit three times gives the 24-byte seed handed to genM2Key.
            String unit3 = unit + unit + unit;

            byte[] byte_m2key = genM2Key(unit3.getBytes());
            byte[] byte_content = DecryptTripleDES(byte_m2key, byte_enc);
            String content = new String(byte_content);

            // The decrypted block holds the trade number in characters 0 to 7 and must repeat the
            // unit in characters 8 to 15.
            String dec_unit = content.substring(8, 16);
            // 驗證資訊內解密後的保護訊息與原來不符
            if (!dec_unit.equals(unit)) {
                verifyTokenCode = "1503";
                throw new Exception("授權失敗，代碼錯誤");
            }

            String tradeNumber = content.substring(0, 8);
            Date now = new Date();
            // Compares only the day of month, so the history resets whenever that number changes.
            if (today.getDate() != now.getDate()) {
                tradeHistory.clear();
                today = now;
            }

            // 交易序號重複
            if (tradeHistory.contains(tradeNumber)) {
                verifyTokenCode = "1504";
                throw new Exception("授權失敗，交易碼錯誤");
            }
            // The number is recorded before it is parsed, so a non-numeric number is still stored
            // even though parseInt then fails with 1505.
            tradeHistory.add(tradeNumber);
            // E.g. "00000041" parses to 41, becomes "42", and is left-padded to "00000042";
            // "99999999" becomes nine digits, gets no padding, and makes the 17-byte input fail
            // under NoPadding.
            String tradeNumberAddOne = String.valueOf(Integer.parseInt(tradeNumber) + 1);
            int prefixCount = 8-tradeNumberAddOne.length();
            for (int i = 1; i <= prefixCount; i++)
                tradeNumberAddOne = "0" + tradeNumberAddOne;

            // Sixteen ASCII characters, exactly two DES blocks, so NoPadding accepts it.
            String content2 = tradeNumberAddOne + unit;
            byte[] byte_enc2 = finalTripleDES(byte_m2key, content2.getBytes());

            byte[] byte_token2 = new byte[24];

            // The reply keeps the caller's unit in bytes 16 to 23, so the other side can derive
            // the same key.
            System.arraycopy(byte_enc2, 0, byte_token2, 0, 16);
            System.arraycopy(byte_unit, 0, byte_token2, 16, 8);

            return bytes2HexString(byte_token2);

        } catch (Exception e) {
            // Keeps a specific code set earlier in the block; anything else, such as a decrypt or
            // parse failure, is reported as 1505.
            if (!"".equals(verifyTokenCode)) {
                throw e;
            }

            verifyTokenCode = "1505";
            throw e;
        }
    }
	
	/**
	 * Clears only the trade numbers; today is left unchanged.
	 */
	public static void resetHistory() {  
		tradeHistory.clear();
	}
	
	/**
	 * Uses CBC with a fixed all-zero-byte IV and no padding, so the input length must be a
	 * multiple of 8 and the key must be a valid DESede key length.
	 */
	public static byte[] DecryptTripleDES(byte[] key, byte[] dataByte) throws Exception {
	  SecretKey jKey = new SecretKeySpec(key,"DESede");
	  Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
	  byte[] iv = {0,0,0,0,0,0,0,0};
	  IvParameterSpec spec = new IvParameterSpec(iv);
	  cipher.init(Cipher.DECRYPT_MODE, jKey, spec);
	  return cipher.doFinal(dataByte);
    }
	
	/**
	 * Uses the same mode and IV as DecryptTripleDES, so data it encrypts decrypts there with the
	 * same key.
	 */
	public static byte[] finalTripleDES(byte[] key, byte[] dataByte) throws Exception {
	  SecretKey jKey = new SecretKeySpec(key,"DESede");
	  Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
	  byte[] iv = {0,0,0,0,0,0,0,0};
	  IvParameterSpec spec = new IvParameterSpec(iv);
	  cipher.init(Cipher.ENCRYPT_MODE, jKey, spec);
	  return cipher.doFinal(dataByte);
    }
	
	/**
	 * Returns null for null or empty input; otherwise two uppercase digits per byte, e.g. -1 gives
	 * "FF" and 5 gives "05".
	 */
	public static String bytes2HexString(byte[] bytes) throws Exception {
	    String hs = null;
	    if (bytes != null) {
	      int size = bytes.length;
	      if (size > 0) {
	        StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < size; i++) {
	          String tmp = Integer.toHexString(bytes[i] & 0xFF);
	          if (tmp.length() == 1) {
	        	  sb.append("0" + tmp);
	          } else {
	        	  sb.append(tmp);
	          }
	        }
	        hs = sb.toString().toUpperCase();
	      }
	    }
	    return hs;
    }
	
	/**
	 * Uses length / 2 pairs, so an odd trailing character is dropped ("ABC" gives one byte 0xAB),
	 * and strings shorter than two characters give null.
	 */
	public static byte[] hexString2Bytes(String hs) throws Exception {
 	    byte[] bytes = null;
	    if (hs != null) {
	      int size = hs.length() / 2;
	      if (size > 0) {
	        bytes = new byte[size];
	        for (int i = 0; i < size; i++) {
	          String hsByte = hs.substring(i * 2, i * 2 + 2);
	          byte b = 0;
	          try {
	            b = (byte)Integer.parseInt(hsByte, 16);
	          }
	          catch (NumberFormatException e) {
	            // invalid hex pairs become 0
	            b = 0;
	          }
	          bytes[i] = b;
	        }
	      }
	    }
	    return bytes;
    }
	
	public String getLibName() {
		return libName;
	}

	public void setLibName(String libName) {
		this.libName = libName;
	}
	
	public String getTwcaPublicKey() {
		return twcaPublicKey;
	}

	public String getTwcaPrivateKey() {
		return twcaPrivateKey;
	}
	
	public String getNotbeforeLocalTime(int timeZone) {
		return formatTimeToTimeZone(getNotbefore(), timeZone);						
	}
	
	public String getNotafterLocalTime(int timeZone) {
		return formatTimeToTimeZone(getNotafter(), timeZone);						
	}
	
	/**
	 * Parses a yyyyMMddHHmmss string as GMT and re-formats it in the target zone, e.g. hour 00
	 * with timeZone 8 becomes hour 08; any failure logs and returns "".
	 */
	@SuppressLint("SimpleDateFormat")
	private String formatTimeToTimeZone(String timeString, int timeZone) {
		String ret = "";
		SimpleDateFormat sdf = null;
		Date d = null;
		
		try {
			// Offsets from -24 to 24 and the 99 sentinel are accepted; for example 30 throws and
			// ends in the empty return.
			if (Math.abs(timeZone) > 24 && timeZone != TWCASystemTimeZone) {
				throw new Exception("Time Zone out of bounds");
			}

			sdf = new SimpleDateFormat ("yyyyMMddHHmmss");
			// The native validity strings are read as GMT times.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			d = sdf.parse(timeString);
			
			sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			if (timeZone == TWCASystemTimeZone) {
				sdf.setTimeZone(TimeZone.getDefault());
			} else {				
				// A sign is added only for non-negative offsets because a negative number already
				// carries its minus, e.g. 8 gives "GMT+8" and -5 gives "GMT-5".
				sdf.setTimeZone(TimeZone.getTimeZone((timeZone>=0) ? "GMT+"+timeZone : "GMT"+timeZone));
			}
			ret = sdf.format(d);
			
		} catch (Exception e) {
			Log.e("TWCA", "getLocalTime Exception", e);
			return "";
		}

		return ret;
		
	}

	
}
