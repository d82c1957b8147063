package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.Cfg;

// A GPS location definition was saved or deleted; carries the definition and whether it was deleted.
public class MessageLocationDefinitionUpdate extends Message {
	public final Cfg.LocationDefinition loc;
	public final boolean delete;

	public MessageLocationDefinitionUpdate(Cfg.LocationDefinition loc, boolean delete) {
		this.loc = loc;
		this.delete = delete;
	}
}
