package com.ralvolio.UCMobile.base;

/**
 * Result callback of a screen used as a dialog (e.g. ScrLocation in configuration mode).
 */
public interface UCCallback
{
	/**
	 * @param cancelled true when the user backed out
	 * @param data the chosen value
	 */
	void ucCallback(boolean cancelled, Object data);
}
