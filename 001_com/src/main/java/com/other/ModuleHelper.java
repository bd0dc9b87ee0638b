package com.other;

public class ModuleHelper {
   /**
     * Returns true if the module passed in exists
     *
     * @param feature
     */
    public static boolean check(String feature) {
        FeatureRegistry registry = FeatureRegistry.getInstance();
        return registry.getFeature(feature) != null;
    }
}
