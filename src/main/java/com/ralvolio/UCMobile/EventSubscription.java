package com.ralvolio.UCMobile;

import java.util.concurrent.CopyOnWriteArrayList;

// The subscribers of one event source: onEvent passes each event, with the source as sender,
// to every subscriber in the order they subscribed.
public class EventSubscription {
	private final Object sender;
	private final CopyOnWriteArrayList<IEventSubscriber> subscribers = new CopyOnWriteArrayList<IEventSubscriber>();

	public EventSubscription(Object sender) {
		this.sender = sender;
	}

	// A subscriber is added once, however often it subscribes.
	public void subscribe(IEventSubscriber subscriber) {
		subscribers.addIfAbsent(subscriber);
	}

	public void onEvent(String eventClass, Object eventData) {
		for (IEventSubscriber subscriber : subscribers)
			subscriber.onEvent(sender, eventClass, eventData);
	}
}
