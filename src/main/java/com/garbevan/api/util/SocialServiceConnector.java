package com.garbevan.api.util;

/**
 * Holder for the social service links kept by ManagerPool; it has no state of its own.
 */
public class SocialServiceConnector {
}
