package com.ralvolio.UCMobile.messages;

import java.util.ArrayList;
import java.util.Date;

// The positions of the members of one group, collected until the server's list is finished.
public class MessageGeoGroup extends Message {
	// The position of one member; error is set when the server gave no coordinates.
	public static class Mbx {
		public final long mailboxId;
		public final boolean error;
		public final double latitude;
		public final double longitude;
		public final float accuracy;
		public final Date timestamp;

		Mbx(long mailboxId, Double latitude, Double longitude, Float accuracy, Date timestamp) {
			this.mailboxId = mailboxId;
			this.error = latitude == null || longitude == null;
			this.latitude = latitude != null ? latitude : 0;
			this.longitude = longitude != null ? longitude : 0;
			this.accuracy = accuracy != null ? accuracy : 0;
			this.timestamp = timestamp;
		}
	}

	public final long groupId;
	public final ArrayList<Mbx> mailboxes = new ArrayList<Mbx>();

	public MessageGeoGroup(long groupId) {
		this.groupId = groupId;
	}

	public void add(long mailboxId, Double latitude, Double longitude, Float accuracy, Date timestamp) {
		mailboxes.add(new Mbx(mailboxId, latitude, longitude, accuracy, timestamp));
	}
}
