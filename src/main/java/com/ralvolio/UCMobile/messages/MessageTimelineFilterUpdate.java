package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.Timeline;

// A timeline filter was edited; carries the filter object that changed.
public class MessageTimelineFilterUpdate extends Message {
	public final Timeline.Filter filter;

	public MessageTimelineFilterUpdate(Timeline.Filter filter) {
		this.filter = filter;
	}
}
