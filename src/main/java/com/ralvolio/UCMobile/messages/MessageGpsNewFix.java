package com.ralvolio.UCMobile.messages;

// A new GPS fix (or its loss) was processed; carries nothing.
public class MessageGpsNewFix extends Message {
}
