package com.callalin.core.requestpostman.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.util.NXCrypto.NXCrypto;

/**
 * A request to the platform server's Bolt API: the JSON body goes encrypted, and the answer
 * comes back encrypted, both with the current session's npsn.
 */
public class NXToyBoltRequest extends NXToyRequest {
	private NXToyCryptoType encryptType = NXToyCryptoType.NPSN;
	private NXToyCryptoType decryptType = NXToyCryptoType.NPSN;

	public NXToyBoltRequest() {
		super();
		setMethod(NXToyRequestMethod.POST);
	}

	public void setEncryptType(NXToyCryptoType encryptType) {
		this.encryptType = encryptType;
	}

	public void setDecryptType(NXToyCryptoType decryptType) {
		this.decryptType = decryptType;
	}

	public NXToyCryptoType getDecryptType() {
		return decryptType;
	}

	@Override
	public byte[] getMessageBody() {
		long npsn = NXToySessionManager.getInstance().getSession().getNpsn();
		return new NXCrypto().encrypt(super.getMessageBody(), encryptType, npsn);
	}
}
