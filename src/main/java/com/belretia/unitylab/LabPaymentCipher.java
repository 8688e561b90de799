package com.belretia.unitylab;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals an admission envelope with AES/GCM and a 128-bit tag. The admission name is the additional
 * authenticated data, so an envelope opens only under the name it was sealed for. Sealed bytes are
 * the 12-byte IV followed by the ciphertext.
 */
final class LabPaymentCipher {
	private static final int IV = 12;

	private LabPaymentCipher() {}

	static byte[] seal(SecretKey key, String name, String envelope) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The Keystore key requires randomized encryption, so the cipher picks the IV.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
		byte[] iv = cipher.getIV();
		byte[] body = cipher.doFinal(envelope.getBytes(StandardCharsets.UTF_8));
		byte[] sealed = Arrays.copyOf(iv, iv.length + body.length);
		System.arraycopy(body, 0, sealed, iv.length, body.length);
		return sealed;
	}

	/**
	 * Throws on a short input, a changed byte or another name.
	 */
	static String open(SecretKey key, String name, byte[] sealed) throws Exception {
		if (sealed == null || sealed.length < IV + 16) {
			throw new GeneralSecurityException("Admission envelope invalid");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, IV));
		cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
		return new String(cipher.doFinal(sealed, IV, sealed.length - IV), StandardCharsets.UTF_8);
	}
}
