package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.Cfg;

// A GPS location definition was saved or deleted.
public class MessageLocationDefinitionUpdate extends Message {

	public MessageLocationDefinitionUpdate(Cfg.LocationDefinition loc, boolean delete) {
	}
}
