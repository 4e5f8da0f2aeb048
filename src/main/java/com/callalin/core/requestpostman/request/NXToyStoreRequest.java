package com.callalin.core.requestpostman.request;

/**
 * A request to the store backend: plain JSON both ways, errors named error_code/error/error_description.
 */
public class NXToyStoreRequest extends NXToyRequest {
}
