package com.other;

import java.io.File;

/** A track on a data folder of the test's own, set up as a start does, and its managers dropped again. */
public class TestTrack {
	public static BugManager start(File dir) {
		return start(dir, 0);
	}

	public static BugManager start(File dir, int contextId) {
		// The folder property is set before init, so the rebuilt managers open this folder.
		BugTrack.setGlobalProperty("BugTrack.bugdir", dir.getPath());
		dropManagers();
		Context context = ContextManager.getInstance().getContext(contextId);
		context.init();
		return context.mBugManager;
	}

	public static void forget() {
		BugTrack.getGlobalPropertiesX().remove("BugTrack.bugdir");
		dropManagers();
	}

	private static void dropManagers() {
		// All three are reset together. A single stale manager would still hold the tables of the
		// previous test.
		ContextManager.reset();
		BugManager.reset();
		ConfigInfo.reset();
	}
}
