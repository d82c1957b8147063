package com.esna.extra;

/**
 * Mutable string holder, for a method to hand a second result (e.g. error text) back through a
 * parameter.
 */
public class StringRef
{
	public String val;
}
