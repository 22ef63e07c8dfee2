package com.garbevan.api.manager;

import android.content.Context;

import com.garbevan.InternalSettings;
import com.garbevan.api.util.Preferences;

/**
 * Privacy-policy agreement of the current version (InternalSettings.mAgreementVersion). While it is
 * not given, login waits (GarbevanCore.login polls the stored state).
 */
public class AgreementManager {

    public static boolean isAgreed(Context context) {
        return Preferences.getStateOfAgreement(context, InternalSettings.mAgreementVersion);
    }

    /**
     * Called when the user accepts the policy; the next login tick proceeds.
     */
    public static void agree(Context context) {
        Preferences.saveStateOfAgreement(context, InternalSettings.mAgreementVersion, true);
    }
}
