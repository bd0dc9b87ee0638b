/*
 * Tests AnonSubmit's two checks for users without a login, with the settings held in a plain
 * Hashtable: the ENTRYADDRESSLIST of admitted addresses, and a password stored under a key the
 * caller names.
 */
package com.other;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import org.junit.jupiter.api.Test;

/** Who may enter or query without a login (AnonSubmit, AnonQuery). */
class AnonymousAccessTest {
	@Test
	void theEntryListAdmitsOnlyItsAddressesIgnoringCase() {
		Hashtable anon = new Hashtable();
		assertFalse(AnonSubmit.isAddressNotInEntryList("any@example.org", anon));
		anon.put("ENTRYADDRESSLIST", " ");
		// An absent or blank list refuses no address.
		assertFalse(AnonSubmit.isAddressNotInEntryList("any@example.org", anon));
		anon.put("ENTRYADDRESSLIST", "ann@example.org,Bob@Example.org");
		assertFalse(AnonSubmit.isAddressNotInEntryList("bob@example.ORG", anon));
		// An address must match a listed one whole, so one that only starts with a listed address
		// is refused.
		assertTrue(AnonSubmit.isAddressNotInEntryList("bob@example.org.evil", anon));
		assertTrue(AnonSubmit.isAddressNotInEntryList("carl@example.org", anon));
	}

	@Test
	void aPasswordOnceSetMustMatchExactly() {
		Hashtable anon = new Hashtable();
		// Without a stored password any value, even null, passes, but once one is set the
		// comparison is case-sensitive.
		assertTrue(AnonSubmit.isEntryPasswordValid(null, anon, "entrypassword"));
		anon.put("entrypassword", "Secret");
		assertTrue(AnonSubmit.isEntryPasswordValid("Secret", anon, "entrypassword"));
		assertFalse(AnonSubmit.isEntryPasswordValid("secret", anon, "entrypassword"));
		assertFalse(AnonSubmit.isEntryPasswordValid(null, anon, "entrypassword"));
		// the query password is a setting of its own
		assertTrue(AnonSubmit.isEntryPasswordValid(null, anon, "querypassword"));
	}
}
