/*
 * Base for chat messages: text, time, sender, direction, optional coordinates and a chain of
 * follow-up messages. Coordinates travel as a map link padded with two spaces before and three
 * after. getGeoMessage builds this form, and parseGeoMessage turns it back into coordinates plus
 * localized text.
 */
package com.ralvolio.UCMobile.chats;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;

import java.util.ArrayList;
import java.util.Date;
import com.ralvolio.UCMobile.UCMobileRCBase;

public abstract class ConversationMessage {

	protected Rt rt;
	
	/**
	 * Each new message takes the next value of the shared static seed, so ids start at 1 in
	 * construction order.
	 */
	public long id = ++seed;
	
	private static volatile long seed = 0;
	
	public String text = "";
	public boolean hasGeo = false;
	public double lat = 0;
	public double lon = 0;
	public Date time = new Date();
	public String otherParty = "";
	public boolean outgoing = false;
	
	/**
	 * Next message in a singly linked chain; null ends the chain.
	 */
	private ConversationMessage chain = null;
	
	public boolean isChained() {
		return chain != null;
	}
	
	public void addChainLink(ConversationMessage m) {
		// The added message's own chain is cleared first, so it joins as one link at the end,
		// reached by walking link by link.
		m.resetChain();
		if (chain == null) {
			chain = m;
		} else {
			chain.addChainLink(m);
		}
	}
	
	public void resetChain() {
		// Clears from the tail back, so every former link is also left unchained.
		if (chain != null) {
			chain.resetChain();
			chain = null;
		}
	}
	
	public ArrayList<ConversationMessage> getChain() {
		ArrayList<ConversationMessage> link = new ArrayList<ConversationMessage>();
		buildChain(link);
		return link;
	}
	
	private void buildChain(ArrayList<ConversationMessage> link) {
		// The result always starts with this message, then each linked one in order.
		link.add(this);
		if (chain != null)
			chain.buildChain(link);
	}
	
	public void setGeo(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
		hasGeo = true;
	}
	
	public String getGeoUri() {
		if (!hasGeo)
			return null;
		else
			return getGeoPrefix() + String.valueOf(lat) + "," + String.valueOf(lon);
	}
	
	public boolean parseGeoMessage() {
		// Treats the message as incoming.
		return parseGeoMessage(true);
	}
	
	/**
	 * Replaces a geo link message with its coordinates and a localized text.
	 */
	public boolean parseGeoMessage(boolean isIncoming) {
		try {
			String spaces = preSpaces();
			String geoPrefix = spaces + getGeoPrefix();
			int index = text.indexOf(geoPrefix);
			if (index >= 0) {
				index += geoPrefix.length();
				
				// The first run of three spaces after the coordinates must be the very end of the
				// text, so a link followed by more text is not parsed.
				int lastIndex = text.indexOf(afterSpaces(), index + 1);
				if (lastIndex == (text.length() - afterSpaces().length())) { // Есть пробелы в конце
					String coords = text.substring(index, lastIndex);
					int comma = coords.indexOf(',');
					if (comma > 0) {
						String slat = coords.substring(0, comma);
						String slon = coords.substring(comma + 1);
						// Both numbers are parsed before setGeo runs, so a parse error leaves the
						// message unchanged and false is returned.
						setGeo(Double.valueOf(slat), Double.valueOf(slon));
						text = isIncoming? rt.rc.str(UCMobileRCBase.IDS_GEO_RECEIVED) : rt.rc.str(UCMobileRCBase.IDS_GEO_SENT);
						return true;
					}
				}
			} 
		} catch (Exception ex) {
			
		}
		return false;
	}
	
	public String toSendingString() {
		// Geo messages are sent in exactly the padded form that parseGeoMessage accepts.
		if (hasGeo)
			return getGeoMessage();
		else
			return text;
	}
	
	public String getGeoMessage() {
		return preSpaces() + getGeoUri() + afterSpaces();
	}
	
	public String afterSpaces() {
		return "   ";
	}
	
	public String preSpaces() {
		return "  ";
	}
	
	private String getGeoPrefix() {
		return "https://maps.google.com/maps?q=";
	}
	
	protected Drawable getGeoImage(Context ctx) {
		if (this.hasGeo)
			return Rt.image(ctx, R.drawable.nw_map32);
		else
			return null;
	}
	
	/**
	 * The base class shows only the map image, or no image for plain text.
	 */
	public Drawable getImage(Context ctx) {
		Drawable geo = getGeoImage(ctx);
		if (geo != null)
			return geo;
		
		return null;
	}
	
	public ConversationMessage(Rt rt) {
		this.rt = rt;
	}
	
	public String timestamp() {
		return Rt.formatDate(rt.rc, time);
	}
	
	public String toString() {
		return text;
	}
}
