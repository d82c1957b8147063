package com.ralvolio.UCMobile.messages;

// The display size changed (e.g. rotation); carries nothing.
public class MessageNewMetrics extends Message {
}
