package com.esna.extra;

/**
 * Mutable boolean holder, for a method to hand a second result back through a parameter.
 */
public class BoolRef
{
	public boolean val;

	public BoolRef(boolean val)
	{
		this.val = val;
	}
}
