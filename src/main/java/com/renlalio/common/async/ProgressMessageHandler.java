package com.renlalio.common.async;

/**
 * A response handler whose subclasses post progress messages (ProgressValue) while they read the
 * body.
 */
public class ProgressMessageHandler extends AsyncAbsHttpResponseHandler {
}
