package com.ralvolio.UCMobile.messages;

// GPS location matching was switched on or off in the settings; carries nothing.
public class MessageGpsLocationControl extends Message {
}
