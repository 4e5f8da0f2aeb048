/*
 * Checks the crypto helpers against the JDK. It covers a fixed HMAC-SHA256 hex digest, RSA
 * encryption built from a hex exponent and modulus that a PKCS#1 cipher holding the private key
 * must reverse, and an AES-128 round trip.
 */
package kr.co.callalin.mdev.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

public class NXCryptoTest {

	@Test
	public void hmacSha256Hex() {
		// The expected hex is compared as a whole string, so the output must be lowercase and a
		// full 64 characters.
		assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
				NXCrypto.encodeHmacSha256ToHexString("key", "The quick brown fox jumps over the lazy dog"));
	}

	@Test
	public void rsaEncryptsForThePrivateKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
		// The exponent and modulus are passed as base-16 strings exactly as
		// BigInteger.toString(16) produces them, with no leading zeros.
		String hex = NXCrypto.encryptWithRSAToHexString(publicKey.getPublicExponent().toString(16), publicKey.getModulus().toString(16), "secret");
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		byte[] encrypted = new BigInteger(hex, 16).toByteArray();
		// BigInteger.toByteArray adds a zero sign byte when the top bit is set, which gives 129
		// bytes for a 1024-bit value, so only the last 128 bytes (the modulus length) are kept; a
		// shorter array is passed through unchanged.
		encrypted = encrypted.length > 128 ? Arrays.copyOfRange(encrypted, encrypted.length - 128, encrypted.length) : encrypted;
		assertEquals("secret", new String(cipher.doFinal(encrypted)));
	}

	@Test
	public void aes128ThereAndBack() throws Exception {
		byte[] plain = "{\"id\":\"user\"}".getBytes("UTF-8");
		// The key is longer than 16 bytes, and decryption with the same string must give the plain
		// bytes back.
		byte[] encrypted = NXCrypto.encryptWithAES128("a key longer than sixteen bytes", plain);
		assertFalse(Arrays.equals(plain, encrypted));
		assertArrayEquals(plain, NXCrypto.decryptWithAES128("a key longer than sixteen bytes", encrypted));
	}
}
