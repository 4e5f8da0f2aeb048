package com.callalin.core.session.model;

/**
 * A user in a friends list.
 */
public class NXToyUserInfo {
}
