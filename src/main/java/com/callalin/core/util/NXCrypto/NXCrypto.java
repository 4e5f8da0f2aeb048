package com.callalin.core.util.NXCrypto;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;

/**
 * Bolt body crypto. NPSN: AES-128 (kr.co.callalin.mdev.crypt.NXCrypto) with a key made from the
 * npsn by HMAC-SHA256.
 */
public class NXCrypto {

	public byte[] encrypt(byte[] data, NXToyCryptoType type, long npsn) {
		return kr.co.callalin.mdev.crypt.NXCrypto.encryptWithAES128(key(type, npsn), data);
	}

	public byte[] decrypt(byte[] data, NXToyCryptoType type, long npsn) {
		return kr.co.callalin.mdev.crypt.NXCrypto.decryptWithAES128(key(type, npsn), data);
	}

	private static byte[] key(NXToyCryptoType type, long npsn) {
		return kr.co.callalin.mdev.crypt.NXCrypto.encodeHmacSha256(type.name(), String.valueOf(npsn));
	}
}
