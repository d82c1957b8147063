package com.ralvolio.UCMobile.messages;

// Spatial tracking notifications were switched on or off; carries nothing.
public class MessageSpatialTrackingNotificationsControl extends Message {
}
