package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.messages.MessageConversationAdded;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

import java.util.Vector;

/**
 * Finds the conversation of a mailbox, a group or the broadcast in rt.conversations, or creates
 * it there and announces it with MessageConversationAdded.
 */
public abstract class ConversationFactory {

	private ConversationFactory() {

	}

	/**
	 * Mailboxes match by number; the conversation then keeps the given (current) mailbox object.
	 * @return null when there is none and createIfNeed is false
	 */
	public static Conversation get(Rt rt, UCContactRuntime mbx, boolean createIfNeed) {
		Vector<Conversation> conversations = rt.conversations;
		Conversation conv = null;
		synchronized (conversations) {
			for (int i = 0; i < conversations.size(); i++) {
				Conversation c = conversations.get(i);
				if (c.dest instanceof ConversationDestinationMailbox) {
					ConversationDestinationMailbox d = (ConversationDestinationMailbox) c.dest;
					if (mbx.Mailbox.equals(d.mbx.Mailbox)) {
						d.mbx = mbx;
						return c;
					}
				}
			}
			if (!createIfNeed)
				return null;
			conv = new Conversation(new ConversationDestinationMailbox(rt, mbx));
			conversations.add(conv);
		}
		return added(rt, conv);
	}

	public static Conversation get(Rt rt, UCGroup grp) {
		Vector<Conversation> conversations = rt.conversations;
		Conversation conv = null;
		synchronized (conversations) {
			for (int i = 0; i < conversations.size(); i++) {
				Conversation c = conversations.get(i);
				if (c.dest instanceof ConversationDestinationGroup) {
					ConversationDestinationGroup d = (ConversationDestinationGroup) c.dest;
					if (d.group.Id == grp.Id) {
						d.group = grp;
						return c;
					}
				}
			}
			conv = new Conversation(new ConversationDestinationGroup(rt, grp));
			conversations.add(conv);
		}
		return added(rt, conv);
	}

	public static Conversation getBroadcast(Rt rt) {
		Vector<Conversation> conversations = rt.conversations;
		Conversation conv = null;
		synchronized (conversations) {
			for (int i = 0; i < conversations.size(); i++) {
				Conversation c = conversations.get(i);
				if (c.dest instanceof ConversationDestinationBroadcast)
					return c;
			}
			conv = new Conversation(ConversationDestinationBroadcast.create(rt));
			conversations.add(conv);
		}
		return added(rt, conv);
	}

	/**
	 * True when some conversation has messages not yet seen on its screen.
	 */
	public static boolean hasUnread(Rt rt) {
		Vector<Conversation> conversations = rt.conversations;
		for (int i = 0; i < conversations.size(); i++) {
			if (conversations.get(i).unread > 0)
				return true;
		}
		return false;
	}

	private static Conversation added(Rt rt, Conversation conv) {
		MessageConversationAdded msg = new MessageConversationAdded();
		msg.conversation = conv;
		rt.uiStackSendMessage(msg);
		return conv;
	}
}
