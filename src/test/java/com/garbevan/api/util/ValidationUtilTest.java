/*
 * Feeds the SDK's local validators with inputs on both sides of each rule: username length,
 * characters and reserved names, email shape, presence and confirmation. Every error is checked as
 * code/detail through one helper. A listener-driven check confirms that a missing parameter
 * reports missing_parameter and then completes. Valid input gives null or false and no callback.
 */
package com.garbevan.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbevan.GarbevanError;
import com.garbevan.api.manager.ManagerListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J20: the SDK's input checks, made without the server, answer a GarbevanError or null.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationUtilTest {

    @Test
    public void userNamesAreCheckedLocally() {
        // Letters, digits, underscore, dot and hyphen are all accepted.
        assertNull(ValidationUtil.validatesGarbevanUsername("Bomber_1.x-y"));
        // 15 characters pass, while the 16 in the next line are too long.
        assertNull(ValidationUtil.validatesGarbevanUsername("a23456789012345"));
        GarbevanError tooLong = ValidationUtil.validatesGarbevanUsername("a234567890123456");
        assertError("invalid_parameter/too_long", tooLong);
        // Local errors carry this file URI, not a server address.
        assertEquals("file:///localvalidation", tooLong.uri.toString());
        // guest7 and test are both refused as existing names without any server call.
        assertError("already_exists/username", ValidationUtil.validatesGarbevanUsername("guest7"));
        assertError("already_exists/username", ValidationUtil.validatesGarbevanUsername("test"));
        assertError("invalid_parameter/illegal_chars", ValidationUtil.validatesGarbevanUsername("bomb er"));
        // An empty name fails as illegal characters, not as missing.
        assertError("invalid_parameter/illegal_chars", ValidationUtil.validatesGarbevanUsername(""));
        // Boolean form of the character check.
        assertTrue(ValidationUtil.hasInvalidUserName("bomb!"));
        assertFalse(ValidationUtil.hasInvalidUserName("bomber"));
    }

    @Test
    public void emailPresenceAndConfirmation() {
        // No dot is needed after the @. A second @, or nothing before it, is refused.
        assertNull(ValidationUtil.validatesEmail("a@b"));
        assertError("invalid_parameter/illegal_email", ValidationUtil.validatesEmail("a@b@c"));
        assertError("invalid_parameter/illegal_email", ValidationUtil.validatesEmail("@b"));
        assertNull(ValidationUtil.validatesPresenceOf("a", "b"));
        // Presence fails when any value is empty or null, whatever its position.
        assertError("missing_parameter/missing parameter", ValidationUtil.validatesPresenceOf("a", ""));
        assertError("missing_parameter/missing parameter", ValidationUtil.validatesPresenceOf(null, "b"));
        assertNull(ValidationUtil.validatesConfirmationOf("secret", "secret"));
        // The confirmation comparison is case-sensitive.
        assertError("invalid_parameter/password_mismatch", ValidationUtil.validatesConfirmationOf("secret", "Secret"));
    }

    @Test
    public void aMissingParameterEndsTheRequestWithFailureThenCompletion() {
        final List<String> heard = new ArrayList<String>();
        ManagerListener listener = new ManagerListener() {
            public void onFailure(GarbevanError error) {
                heard.add(error.code);
            }

            public void onException(Exception exn) {
                heard.add("exception");
            }

            public void onComplete() {
                heard.add("complete");
            }
        };
        // All values present: false, and the listener hears nothing.
        assertFalse(ValidationUtil.hasInvalidParams(listener, "room", "7"));
        // The null triggers onFailure with missing_parameter and then onComplete, in that order.
        assertTrue(ValidationUtil.hasInvalidParams(listener, "room", null, ""));
        assertEquals("[missing_parameter, complete]", heard.toString());
        // A null listener still gets true, and nothing is called back.
        assertTrue(ValidationUtil.hasInvalidParams(null, ""));
    }

    /**
     * Joins code and detail so that each expectation is a single string.
     */
    private static void assertError(String codeAndDetail, GarbevanError error) {
        assertEquals(codeAndDetail, error.code + "/" + error.detail);
    }
}
