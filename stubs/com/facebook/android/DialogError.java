/*
 * Stand-in for the Facebook SDK's DialogError: a failure of the login dialog itself.
 */
package com.facebook.android;

public class DialogError extends Throwable {

    /**
     * Takes only a message, unlike the SDK's, which also takes an error code and a failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
