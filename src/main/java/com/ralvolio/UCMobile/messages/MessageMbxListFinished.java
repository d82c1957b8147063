package com.ralvolio.UCMobile.messages;

// A mailbox list transfer has finished; carries nothing.
public class MessageMbxListFinished extends Message {
}
