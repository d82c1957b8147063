package com.ralvolio.UCMobile.messages;

// The department list has been received; carries nothing.
public class MessageDepartmentsFinished extends Message {
}
