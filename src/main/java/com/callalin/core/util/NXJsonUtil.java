/*
 * Shares one Gson instance for all conversions. The Type overload handles generic targets such as
 * List<Integer>, which a Class cannot express.
 */
package com.callalin.core.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON conversion with Gson.
 */
public class NXJsonUtil {

	private static final Gson gson = new Gson();

	public static <T> T fromObject(String json, Class<T> cls) {
		return gson.fromJson(json, cls);
	}

	public static <T> T fromObject(String json, Type type) {
		return gson.fromJson(json, type);
	}

	public static String toJsonString(Object object) {
		return gson.toJson(object);
	}
}
