package com.ralvolio.UCMobile.messages;

// A mailbox list transfer started: company, department id, chunk size and total size.
public class MessageMbxListStarted extends Message {
	public int company;
	public long depId;
	public int chunkSiz;
	public int totalSiz;
}
