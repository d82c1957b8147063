package com.ralvolio.UCMobile.messages;

// Asks the progress screen to show the login banner found at the given URL.
public class MessageBannerCheck extends Message {
	private final String url;

	public MessageBannerCheck(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
