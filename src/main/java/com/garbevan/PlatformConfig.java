/*
 * Reads on/off switches from integer resources, where only the value 1 counts as on, and caches
 * three of them in one lazily built instance.
 */
package com.garbevan;

import android.content.Context;

/**
 * Platform switches from the integer resources (1 = on).
 */
public class PlatformConfig {
    private static PlatformConfig instance;

    private final boolean usePrivacyPolicy;
    private final boolean useFullName;
    private final int forceUpdateType;

    private PlatformConfig(Context context) {
        usePrivacyPolicy = context.getResources().getInteger(R.integer.IS_USE_PRIVACY_POLICY) == 1;
        useFullName = context.getResources().getInteger(R.integer.IS_USE_FULLNAME) == 1;
        forceUpdateType = context.getResources().getInteger(R.integer.FORCE_UPDATE_TYPE);
    }

    /**
     * Not cached: the resource is read again on each call through the caller's context rather than
     * the controller's.
     */
    public static boolean isUseFeatureStore(Context context) {
        return context.getResources().getInteger(R.integer.IS_USE_FEATURE_STORE) == 1;
    }

    /**
     * Reads the resources through the controller's app context on first use.
     */
    public static synchronized PlatformConfig getInstance() {
        // Synchronized so that two first calls build only one instance; the controller must
        // already hold an app context.
        if (instance == null) {
            instance = new PlatformConfig(GarbevanController.getInstance().getAppContext());
        }
        return instance;
    }

    public boolean isUsePrivacyPolicy() {
        return usePrivacyPolicy;
    }

    public boolean isUseFullName() {
        return useFullName;
    }

    public int getForceUpdateType() {
        return forceUpdateType;
    }
}
