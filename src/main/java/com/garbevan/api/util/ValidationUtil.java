package com.garbevan.api.util;

import com.garbevan.GarbevanError;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client-side checks that return a GarbevanError, or null when the input passes.
 */
public class ValidationUtil {

	/**
	 * Source URI stamped on every error built here, marking it as produced locally and not by the
	 * server.
	 */
	public static final URI uri;
	static {
		URI tmp = null;
		// The literal is fixed, so the syntax exception cannot occur in practice and the catch is
		// left empty.
		try {
			tmp = new URI("file:///localvalidation");
		} catch (URISyntaxException e) {
		}
		uri = tmp;
	}

	/**
	 * Validate the Garbevan-ID (USERNAME) without using the server.
	 * 
	 * Warning:
	 * If you change the "invalid username" condition, you should consider to modify
	 * the server code which validates usernames.
	 * 
	 * @param name
	 *            The username to validate.
	 * @return the error, or null if the username is valid.
	 */
	public static GarbevanError validatesGarbevanUsername(final String name) {

		// A null name throws NullPointerException here. The length test runs first, so a
		// 16-character name reports too_long rather than illegal_chars.
		if (name.length() > 15) {
			return new GarbevanError(uri, 0, "invalid_parameter", "too_long", "too long parameter");
		}

		{
			// Reserved prefixes are reported as already_exists, the same code a taken name would
			// get. The check is case-sensitive, so "Test1" passes it.
			if (name.startsWith("test") || name.startsWith("guest")) {
				return new GarbevanError(uri, 0, "already_exists", "username", "that username can't be used");
			}
			// Allows 1 to 15 characters from letters, digits, '-', '_' and '.'; the empty string
			// fails here with illegal_chars.
			Pattern pat = Pattern.compile("^([a-zA-Z0-9]|-|_|\\.){1,15}$");
			Matcher matcher = pat.matcher(name);
			if (matcher.matches() == false) {
				return new GarbevanError(uri, 0, "invalid_parameter", "illegal_chars", "ValidationUtil.validatesGarbevanUsername rejected");
			}
		}
		return null;
	}

	/**
	 * Validate the e-mail without using the server.
	 * 
	 * @param email
	 *            The e-mail to validate.
	 * @return the error, or null if the e-mail is valid.
	 */
	public static GarbevanError validatesEmail(final String email) {
		// Requires exactly one '@' with at least one non-'@' character on each side, so "a@b"
		// passes and "a@b@c" fails. A null email throws.
		Pattern pat = Pattern.compile("[^@]+@[^@]+");
		Matcher matcher = pat.matcher(email);
		if (matcher.matches() == false) {
			return new GarbevanError(uri, 0, "invalid_parameter", "illegal_email", "ValidationUtil.validatesGarbevanUsername rejected");
		}
		return null;
	}

	/**
	 * Validate the presence of specified strings.
	 * 
	 * @param strings
	 *            The strings which must be non-null and non-empty.
	 * @return the error, or null if all strings are present.
	 */
	public static GarbevanError validatesPresenceOf(final String... strings) {
		// Stops at the first null or empty string. Calling it with no arguments returns null.
		for (String value : strings) {
			if (value == null || value.length() == 0) {
				return new GarbevanError(uri, 0, "missing_parameter", "missing parameter", "ValidationUtil.validatesPresenceOf rajected");
			}
		}
		return null;
	}

	/**
	 * Validate the confirmation patterns. E.g. are the specified password and password confirmation same?
	 * 
	 * @param string
	 *            The value.
	 * @param string_confirm
	 *            The confirmation of the value.
	 * @return the error, or null if both are equal.
	 */
	public static GarbevanError validatesConfirmationOf(final String string, final String string_confirm) {
		// Throws when string is null; a null string_confirm simply fails the comparison and
		// returns password_mismatch.
		if (string.equals(string_confirm)) {
			return null;
		}
		return new GarbevanError(uri, 0, "invalid_parameter", "password_mismatch", "ValidationUtil.validatesGarbevanUsername rejected");
	}

	/**
	 * Validate the presence of the specified parameters and notify the listener on failure.
	 * 
	 * @param listener
	 *            The listener to notify, may be null.
	 * @param strings
	 *            The parameters to check.
	 * @return true if any parameter is missing.
	 */
	public static boolean hasInvalidParams(ManagerListener listener, final String... strings) {
		// Checks the presence of string
		for (String str : strings) {
			// Checks one value at a time so the scan stops at the first missing parameter.
			GarbevanError error = ValidationUtil.validatesPresenceOf(str);
			if (error != null) {
				if (listener != null) {
					// On failure onFailure is always called before onComplete.
					notifyFailureAndCompletion(listener, error);
				}
				// Returns true even when listener is null; the listener is only skipped, not
				// required.
				return true;
			}
		}
		return false;
	}

	/**
	 * Error处理
	 * @param listener
	 *            The listener to notify.
	 * @param error
	 *            The error to pass.
	 */
	private static void notifyFailureAndCompletion(ManagerListener listener, GarbevanError error) {
		listener.onFailure(error);
		listener.onComplete();
	}

	/**
	 * Check whether the given username can be used or not by Garbevan.
	 * 
	 * @param username
	 *            The username need to be checked.
	 * @return true if the given username cannot be used. false if the given username is valid.
	 */
	public static boolean hasInvalidUserName(final String username) {
		GarbevanError validationError = ValidationUtil.validatesGarbevanUsername(username);
		if (validationError != null) {
			// Logs with a warning, so PNLog writes this line even though MISC is disabled.
			PNLog.w(LogFilter.MISC, "" + validationError.message);
		}
		return validationError != null;
	}

}
