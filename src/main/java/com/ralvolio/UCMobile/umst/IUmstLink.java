package com.ralvolio.UCMobile.umst;

/**
 * What Umst needs from the service that owns it: a place for its log lines.
 */
public interface IUmstLink
{
	void umstLog(boolean isError, String msg);
}
