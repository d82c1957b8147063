package com.ralvolio.UCMobile.messages;

import java.util.Date;

// The position of one mailbox; error is set when the server gave no coordinates.
public class MessageGeoMailbox extends Message {
	public final long mailboxId;
	public final boolean error;
	public final double latitude;
	public final double longitude;
	public final float accuracy;
	public final Date timestamp;

	public MessageGeoMailbox(long mailboxId, Double latitude, Double longitude, Float accuracy, Date timestamp) {
		this.mailboxId = mailboxId;
		this.error = latitude == null || longitude == null;
		this.latitude = latitude != null ? latitude : 0;
		this.longitude = longitude != null ? longitude : 0;
		this.accuracy = accuracy != null ? accuracy : 0;
		this.timestamp = timestamp;
	}
}
