package com.other;

import java.util.StringTokenizer;

/**
 * Answers which optional modules (features) are active. The active modules are
 * the space separated names of the global property "ActiveModules", the list
 * BugTrack.initializeModules loads.
 */
public class FeatureRegistry
{
	private static FeatureRegistry mInstance = null;

	public static synchronized FeatureRegistry getInstance()
	{
		if (mInstance == null)
			mInstance = new FeatureRegistry();
		return mInstance;
	}

	/**
	 * @param feature a module name, e.g. "enterprise"
	 * @return the name of the active module, or null when it is not active
	 */
	public Object getFeature(String feature)
	{
		// Read on every call, so a change to ActiveModules shows at once.
		Object modules = ContextManager.getGlobalProperties(0).get("ActiveModules");
		if (modules == null)
			return null;
		StringTokenizer st = new StringTokenizer(modules.toString());
		while (st.hasMoreTokens())
		{
			String module = st.nextToken();
			// Whole names only, case-sensitive: "enter" does not match "enterprise".
			if (module.equals(feature))
				return module;
		}
		return null;
	}
}
