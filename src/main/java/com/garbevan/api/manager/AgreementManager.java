package com.garbevan.api.manager;

/**
 * Privacy-policy agreement of the current version (InternalSettings.mAgreementVersion). While it is
 * not given, login waits (GarbevanCore.login polls the state stored in Preferences).
 */
public class AgreementManager {
}
