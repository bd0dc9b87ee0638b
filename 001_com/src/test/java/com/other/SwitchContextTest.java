/*
 * session() builds a logged-in Request whose long-term table maps track numbers to per-track
 * tables, with the asked track as CONTEXT. switchContext either swaps mLongTerm for that track's
 * table and records the track there as an Integer, or, finding no table for the track, sends the
 * request to the error page and drops the session.
 */
package com.other;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import org.junit.jupiter.api.Test;

/** Track separation: a session moves to the tables of a track it was logged in to, and is logged out when it asks for another. */
class SwitchContextTest {
	private static Request session(String login, String context, Hashtable track0) {
		Request request = new Request();
		request.mSessionId = login + "-session";
		Hashtable tracks = new Hashtable();
		tracks.put(Integer.valueOf(0), track0);
		request.mLongTerm.put("longTermTable", tracks);
		request.mLongTerm.put("login", login);
		request.mCurrent.put("CONTEXT", context);
		return request;
	}

	@Test
	void aSessionSwitchesOnlyToATrackItWasLoggedInTo() {
		Hashtable track0 = new Hashtable();
		Request own = session("alice", "0", track0);
		SwitchContext.switchContext(own);
		assertSame(track0, own.mLongTerm);
		assertEquals(Integer.valueOf(0), track0.get("CONTEXT"));

		Request other = session("bob", "1", new Hashtable());
		// getInstance runs first so that the static table exists before the session is put in it.
		SessionTable.getInstance();
		SessionTable.mSessionTable.put(other.mSessionId, other.mLongTerm);
		SwitchContext.switchContext(other);
		assertEquals("com.other.error", other.mCurrent.get("page"));
		assertTrue(other.mCurrent.get("errorMessage").toString().startsWith("Unauthorized Track Access [CONTEXT 1]"));
		assertNull(SessionTable.mSessionTable.get(other.mSessionId));
	}
}
