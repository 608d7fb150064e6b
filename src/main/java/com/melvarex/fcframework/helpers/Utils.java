package com.melvarex.fcframework.helpers;

/**
 * Outils du framework FC.
 */
public class Utils
{
	public static boolean isEmptyString(String s)
	{
		// Whitespace-only text counts as empty, the same as null.
		return s == null || s.trim().isEmpty();
	}
}
