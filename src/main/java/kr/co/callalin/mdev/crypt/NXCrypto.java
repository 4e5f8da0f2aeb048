/*
 * Provides static helpers that compute HMAC-SHA256 digests, encrypt with an RSA public key given
 * as hex exponent and modulus, and run AES with a 16-byte key in ECB mode with PKCS5 padding, plus
 * hex-string variants built on NXByteUtil.bytesToHexString. Each public method delegates to one
 * worker, and the String-key AES overloads first encode the key as UTF-8. Checked exceptions from
 * the JCA calls reach the caller unchanged through sneakyThrow, without any throws clause. The
 * HMAC and RSA workers reject null arguments with IllegalArgumentException, while the byte-array
 * AES worker returns null instead. No state is shared, and every call builds a fresh Mac or
 * Cipher.
 */
package kr.co.callalin.mdev.crypt;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import kr.co.callalin.mdev.util.NXByteUtil;

public class NXCrypto {

	private static final String ALGORITHM_HMAC_SHA_256 = "HmacSHA256";
	private static final String CHARSET_UTF_8 = "UTF-8";
	private static final String ALGORITHM_RSA = "RSA";
	private static final String CIPHER_TRANSFORMATION_RSA = "RSA/ECB/PKCS1Padding";
	private static final String ALGORITHM_AES = "AES";
	/**
	 * Sixteen bytes gives a 128-bit AES key, and the worker fits every supplied key to exactly
	 * this length.
	 */
	private static final int AES_KEY_SIZE = 16;
	private static final String CIPHER_TRANSFORMATION_AES = "AES/ECB/PKCS5Padding";

	/**
	 * Only these two mode values are acted on by cipherWithAES128; any other mode makes it return
	 * null.
	 */
	public static final int CIPHER_ENCRYPT_MODE = Cipher.ENCRYPT_MODE;
	public static final int CIPHER_DECRYPT_MODE = Cipher.DECRYPT_MODE;

	/**
	 * Both key parts are parsed as base-16 text, so an exponent of "10001" becomes 65537.
	 */
	private static final int RSA_MODULUS_RADIX = 16;
	private static final int RSA_EXPONENT_RADIX = 16;

	public static String encodeHmacSha256ToHexString(String key, String message) {
		return NXByteUtil.bytesToHexString(encodeHmacSha256(key, message));
	}

	public static byte[] encodeHmacSha256(String key, String message) {
		try {
			// This check sits inside the outer try, so the IllegalArgumentException leaves through
			// sneakyThrow unchanged.
			if (key == null || message == null) {
				throw new IllegalArgumentException();
			}

			try {
				final SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(CHARSET_UTF_8), ALGORITHM_HMAC_SHA_256);
				final Mac mac = Mac.getInstance(ALGORITHM_HMAC_SHA_256);
				mac.init(skeySpec);

				// HmacSHA256 always yields a 32-byte MAC, whatever the message length.
				return mac.doFinal(message.getBytes(CHARSET_UTF_8));
			} catch (final NoSuchAlgorithmException e) {
				throw e;
			} catch (final UnsupportedEncodingException e) {
				throw e;
			} catch (final InvalidKeyException e) {
				throw e;
			} catch (final Exception e) {
				throw e;
			}
		} catch (final Throwable t) {
			// The original exception object is rethrown, so callers can still catch the specific
			// checked type.
			throw sneakyThrow(t);
		}
	}

	public static String encryptWithRSAToHexString(String hexStrPublicKeyExponent, String hexStrPublicKeyModulus, String plainText) {
		return NXByteUtil.bytesToHexString(encryptWithRSA(hexStrPublicKeyExponent, hexStrPublicKeyModulus, plainText));
	}

	public static byte[] encryptWithRSA(String hexStrPublicKeyExponent, String hexStrPublicKeyModulus, String plainText) {
		try {
			if (hexStrPublicKeyExponent == null || hexStrPublicKeyModulus == null || plainText == null) {
				throw new IllegalArgumentException();
			}

			try {
				// Text that is not valid hex throws NumberFormatException here, which propagates
				// unchecked.
				final BigInteger publicKeyModulus = new BigInteger(hexStrPublicKeyModulus, RSA_MODULUS_RADIX);
				final BigInteger publicKeyExponent = new BigInteger(hexStrPublicKeyExponent, RSA_EXPONENT_RADIX);
				final KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
				final RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(publicKeyModulus, publicKeyExponent));
				final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION_RSA);

				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
				// PKCS#1 v1.5 padding allows at most the modulus size minus 11 bytes of UTF-8
				// input, for example 245 bytes with a 2048-bit modulus. Longer input fails with
				// IllegalBlockSizeException.
				return cipher.doFinal(plainText.getBytes(CHARSET_UTF_8));
			} catch (final NoSuchAlgorithmException e) {
				throw e;
			} catch (final InvalidKeySpecException e) {
				throw e;
			} catch (final NoSuchPaddingException e) {
				throw e;
			} catch (final InvalidKeyException e) {
				throw e;
			} catch (final IllegalBlockSizeException e) {
				throw e;
			} catch (final BadPaddingException e) {
				throw e;
			} catch (final Exception e) {
				throw e;
			}
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static byte[] encryptWithAES128(String secretKey, byte[] paramBytes) throws UnsupportedEncodingException {
		return cipherWithAES128(secretKey, paramBytes, CIPHER_ENCRYPT_MODE);
	}

	public static byte[] encryptWithAES128(byte[] secretKey, byte[] paramBytes) {
		return cipherWithAES128(secretKey, paramBytes, CIPHER_ENCRYPT_MODE);
	}

	public static String encryptWithAES128ToHex(String secretKey, byte[] paramBytes) throws UnsupportedEncodingException {
		return NXByteUtil.bytesToHexString(cipherWithAES128(secretKey, paramBytes, CIPHER_ENCRYPT_MODE));
	}

	public static String encryptWithAES128ToHex(byte[] secretKey, byte[] paramBytes) {
		return NXByteUtil.bytesToHexString(cipherWithAES128(secretKey, paramBytes, CIPHER_ENCRYPT_MODE));
	}

	public static byte[] decryptWithAES128(String secretKey, byte[] paramBytes) throws UnsupportedEncodingException {
		return cipherWithAES128(secretKey, paramBytes, CIPHER_DECRYPT_MODE);
	}

	public static byte[] decryptWithAES128(byte[] secretKey, byte[] paramBytes) {
		return cipherWithAES128(secretKey, paramBytes, CIPHER_DECRYPT_MODE);
	}

	public static String decryptWithAES128ToHex(String secretKey, byte[] paramBytes) throws UnsupportedEncodingException {
		return NXByteUtil.bytesToHexString(cipherWithAES128(secretKey, paramBytes, CIPHER_DECRYPT_MODE));
	}

	public static String decryptWithAES128ToHex(byte[] secretKey, byte[] paramBytes) {
		return NXByteUtil.bytesToHexString(cipherWithAES128(secretKey, paramBytes, CIPHER_DECRYPT_MODE));
	}

	/**
	 * The key's UTF-8 byte count, not its character count, is what gets fitted to 16 bytes, so
	 * multi-byte characters use up the key length faster.
	 */
	private static byte[] cipherWithAES128(String secretKey, byte[] paramBytes, int encryptMode) throws UnsupportedEncodingException {
		return cipherWithAES128(secretKey.getBytes(CHARSET_UTF_8), paramBytes, encryptMode);
	}

	private static byte[] cipherWithAES128(byte[] secretKey, byte[] paramBytes, int encryptMode) {
		try {
			// This stays null when the key or input is null or the mode is unsupported, so those
			// cases return null rather than throwing.
			byte[] encData = null;

			if (secretKey != null) {
				if (paramBytes != null) {
					if (encryptMode == CIPHER_ENCRYPT_MODE || encryptMode == CIPHER_DECRYPT_MODE) {
						try {
							final byte[] keyBytes = new byte[AES_KEY_SIZE];
							// Short keys are padded with zero bytes and long keys are cut. A
							// 5-byte key becomes those 5 bytes plus 11 zeros, and a 20-byte key
							// keeps only its first 16.
							System.arraycopy(secretKey, 0, keyBytes, 0, Math.min(secretKey.length, AES_KEY_SIZE));

							final SecretKeySpec aesKeySpec = new SecretKeySpec(keyBytes, ALGORITHM_AES);
							final Cipher aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION_AES);

							aesCipher.init(encryptMode, aesKeySpec);
							// With PKCS5 padding, encryption rounds up to the next full 16-byte
							// block, so 20 bytes of input give 32 and exactly 16 bytes also give
							// 32. Decryption needs a multiple of 16 bytes or throws
							// IllegalBlockSizeException.
							encData = aesCipher.doFinal(paramBytes);
						} catch (final NoSuchAlgorithmException e) {
							throw e;
						} catch (final NoSuchPaddingException e) {
							throw e;
						} catch (final InvalidKeyException e) {
							throw e;
						} catch (final IllegalBlockSizeException e) {
							throw e;
						} catch (final BadPaddingException e) {
							throw e;
						}
					}
				}
			}

			return encData;
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// 검사 예외를 선언하지 않고 그대로 다시 던진다.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// T is inferred as an unchecked type at each call site, so no throws clause is needed. The
		// RuntimeException return type only lets callers write "throw sneakyThrow(t)", since this
		// method never returns.
		throw (T) thrown;
	}
}
