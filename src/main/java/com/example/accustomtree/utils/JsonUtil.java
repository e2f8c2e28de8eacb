/*
 * Hands every caller one shared Gson, created on first use; synchronized so two threads never
 * create two.
 */
package com.example.accustomtree.utils;

import com.google.gson.Gson;

/**
 * The one Gson that turns replies into the bean classes.
 */
public class JsonUtil {

	private static Gson gson;

	public static synchronized Gson instance() {
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}
}
