/*
 * Keys live only in process memory as plain SecretKeySpec objects, and install() wipes them. A
 * device's Android Keystore keeps keys across restarts and never exposes their bytes. Listing,
 * counting and deleting entries throw here, where the real store supports them.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android Keystore, which Robolectric lacks. Android installs its provider
 * when the process starts; the tests and the start call install() instead. Keys are kept in memory
 * under the alias of the KeyGenParameterSpec they were made with, at the spec's size. Only the
 * members that the admission vault reaches work.
 */
public final class AndroidKeyStore extends Provider {
	static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	private AndroidKeyStore() {
		super("AndroidKeyStore", "1.0", "Stand-in for the device's Android Keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/** Starts with an empty store, as on a new device. */
	public static void install() {
		KEYS.clear();
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new AndroidKeyStore());
	}

	public static final class Store extends KeyStoreSpi {
		@Override public void engineLoad(InputStream stream, char[] password) {}
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		// Not reached by the vault.
		@Override public int engineSize() { throw new UnsupportedOperationException(); }
		@Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
		@Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
		@Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
		@Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
		@Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
		@Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
		@Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
	}

	public static final class Generator extends KeyGeneratorSpi {
		private KeyGenParameterSpec spec;

		@Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
		@Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
		@Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException(); }

		/**
		 * Only the spec's size and alias are used; the real Keystore also enforces the spec's
		 * purposes, block modes and randomized-encryption rule.
		 */
		@Override protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[spec.getKeySize() / 8];
			new SecureRandom().nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(spec.getKeystoreAlias(), key);
			return key;
		}
	}
}
