package com.ralvolio.UCMobile.ucobjects;

/**
 * A phone the server knows by its address id (callback and location extensions).
 */
public class UCPhone extends UCPhoneBase
{
	public long PhoneAddrID;
}
