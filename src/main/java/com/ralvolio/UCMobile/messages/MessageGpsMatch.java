package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.Cfg;

// GPS location matching result: the location definition matched before and the one matched now (either may be null).
public class MessageGpsMatch extends Message {
	public final Cfg.LocationDefinition previous;
	public final Cfg.LocationDefinition current;

	public MessageGpsMatch(Cfg.LocationDefinition previous, Cfg.LocationDefinition current) {
		this.previous = previous;
		this.current = current;
	}
}
