/*
 * Checks LabAdmissionVault against an empty in-memory keystore installed before each test. A write
 * followed by a read returns the newest envelope. Wrong owners, malformed names and bad envelopes
 * are refused with fixed messages before any key exists. A sealed file no longer opens once it is
 * copied under another name or has one bit flipped.
 */
package com.belretia.unitylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class LabAdmissionVaultTest {
	/**
	 * The prefix followed by 64 lowercase hex characters; the uppercase form of the same name is
	 * refused below.
	 */
	private static final String NAME = "admission-v1-" + "0123456789abcdef".repeat(4);
	private final Application app = RuntimeEnvironment.getApplication();

	@Before public void installKeystore() {
		AndroidKeyStore.install();
	}

	@Test public void writeThenReadGivesLatestEnvelope() throws Exception {
		// A name with nothing written reads as null rather than throwing, and so does the other
		// well-formed name at the end.
		assertNull(LabAdmissionVault.read(app, NAME));
		LabAdmissionVault.write(app, NAME, "first");
		LabAdmissionVault.write(app, NAME, "second");
		assertEquals("second", LabAdmissionVault.read(app, NAME));
		assertNull(LabAdmissionVault.read(app, "admission-v1-" + "f".repeat(64)));
	}

	@Test public void refusesOtherOwnersNamesAndEnvelopes() throws Exception {
		Context other = new ContextWrapper(app) {
			@Override public String getPackageName() {
				return "com.other.app";
			}
		};
		assertEquals("Admission owner required", assertThrows(Exception.class, () -> LabAdmissionVault.write(other, NAME, "x")).getMessage());
		assertEquals("Admission owner required", assertThrows(Exception.class, () -> LabAdmissionVault.read(app, NAME.toUpperCase())).getMessage());
		for (String envelope : new String[] {null, "x".repeat(8193)}) {
			assertEquals("Admission envelope invalid", assertThrows(Exception.class, () -> LabAdmissionVault.write(app, NAME, envelope)).getMessage());
		}
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		// None of the refusals created the vault's key, so these checks run before the keystore is
		// reached.
		assertFalse(store.containsAlias("hokm.unity.local.admission.v1"));
	}

	@Test public void changedOrMovedFileDoesNotOpen() throws Exception {
		LabAdmissionVault.write(app, NAME, "envelope");
		File saved = new File(app.getNoBackupFilesDir(), NAME + ".v1");
		byte[] sealed = Files.readAllBytes(saved.toPath());
		String moved = "admission-v1-" + "a".repeat(64);
		Files.write(new File(app.getNoBackupFilesDir(), moved + ".v1").toPath(), sealed);
		// The copied bytes were sealed with the original name as GCM associated data, so opening
		// them under another name fails authentication.
		assertThrows(Exception.class, () -> LabAdmissionVault.read(app, moved));
		// The GCM tag sits at the end of the sealed bytes, so flipping a bit there makes the read
		// throw instead of returning altered text.
		sealed[sealed.length - 1] ^= 1;
		Files.write(saved.toPath(), sealed);
		assertThrows(Exception.class, () -> LabAdmissionVault.read(app, NAME));
	}
}
