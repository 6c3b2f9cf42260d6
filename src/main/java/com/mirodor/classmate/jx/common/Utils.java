package com.mirodor.classmate.jx.common;

public class Utils {

	public static boolean stringEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean stringNotEmpty(String s) {
		return !stringEmpty(s);
	}
}
