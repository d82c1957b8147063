package com.ralvolio.UCMobile;

// Receives the events an EventSubscription raises for its sender.
public interface IEventSubscriber {
	public void onEvent(Object sender, String eventClass, Object eventData);
}
