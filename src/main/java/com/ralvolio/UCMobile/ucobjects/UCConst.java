package com.ralvolio.UCMobile.ucobjects;

/**
 * Constants of server requests.
 */
public class UCConst
{
	/** Sort order of mailbox lists; sent by name in the SORTBY tag. */
	public enum SortBy
	{
		MailboxNumber
	}
}
