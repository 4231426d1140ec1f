/*
 * Stand-in for the QQ open SDK's error value (com.tencent.tauth, not served).
 */
package com.tencent.tauth;

public class UiError {
    private final String message;

    public UiError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
