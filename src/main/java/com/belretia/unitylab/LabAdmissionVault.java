/*
 * Stores and loads short string envelopes as sealed files in the no-backup files directory, with
 * one file per admission name and one AES key held in the Android keystore under a fixed alias.
 * Both public methods first check the package and the name shape through file, then pass the bytes
 * through LabPaymentCipher with that key. write creates the key on first use, but read refuses to
 * create one. Both methods synchronize on the class, so within this class a read never overlaps a
 * write, and AtomicFile replaces a file whole.
 */
package com.belretia.unitylab;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class LabAdmissionVault {
	/**
	 * Every admission file is sealed with this one keystore entry.
	 */
	private static final String ALIAS = "hokm.unity.local.admission.v1";
	private static final String PACKAGE = "com.belretia.app";

	private LabAdmissionVault() {}

	/**
	 * The name must be "admission-v1-" followed by exactly 64 lowercase hex digits, so uppercase
	 * or extra characters fail; a valid name maps to "<name>.v1" under getNoBackupFilesDir.
	 */
	private static AtomicFile file(Context context, String name) throws GeneralSecurityException {
		// Storage is reachable only from the expected package with a well-formed admission name.
		if (context == null || !PACKAGE.equals(context.getPackageName()) || name == null || !name.matches("admission-v1-[0-9a-f]{64}")) {
			throw new GeneralSecurityException("Admission owner required");
		}
		return new AtomicFile(new File(context.getNoBackupFilesDir(), name + ".v1"));
	}

	/**
	 * read passes false, so a missing key surfaces as an exception; generating a fresh key there
	 * would not match files sealed before.
	 */
	private static SecretKey key(boolean create) throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		// An AndroidKeyStore instance must be loaded with null before any alias lookup.
		store.load(null);
		if (store.containsAlias(ALIAS)) {
			return (SecretKey) store.getKey(ALIAS, null);
		}
		if (!create) {
			throw new GeneralSecurityException("Admission key unavailable");
		}
		KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
		// With GCM, no padding and randomized encryption required, the keystore picks a fresh IV
		// for each encryption, and callers cannot supply their own.
		KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setKeySize(256)
			.setRandomizedEncryptionRequired(true)
			.build();
		generator.init(spec);
		return generator.generateKey();
	}

	public static synchronized String read(Context context, String name) throws Exception {
		AtomicFile file = file(context, name);
		byte[] sealed;
		try {
			// A missing file returns null, meaning nothing was ever written; other IO errors
			// propagate.
			sealed = file.readFully();
		} catch (FileNotFoundException ex) {
			return null;
		}
		// If the file exists but the key is gone, key(false) throws instead of returning null.
		return LabPaymentCipher.open(key(false), name, sealed);
	}

	public static synchronized void write(Context context, String name, String envelope) throws Exception {
		AtomicFile file = file(context, name);
		// The length limit counts UTF-16 chars, not bytes.
		if (envelope == null || envelope.length() > 8192) {
			throw new GeneralSecurityException("Admission envelope invalid");
		}
		// The first successful write is what creates the key.
		byte[] sealed = LabPaymentCipher.seal(key(true), name, envelope);
		FileOutputStream stream = null;
		try {
			stream = file.startWrite();
			stream.write(sealed);
			file.finishWrite(stream);
		} catch (IOException ex) {
			// failWrite discards the partial write and keeps the previous contents; the rethrown
			// exception carries only a generic message.
			if (stream != null) file.failWrite(stream);
			throw new IOException("Admission save unavailable");
		}
	}
}
