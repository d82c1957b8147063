/*
 * Opens chat screens from recent items, groups, the broadcast destination or contacts. Each path
 * gets a Conversation from ConversationFactory, then sends a lookup through the UI stack. A screen
 * that answers is pushed again; otherwise a new ScrNwChat is pushed.
 */
package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.MessageConversationUiLookup;
import com.ralvolio.UCMobile.screens.ScrNwChat;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.umst.Umst;

import java.util.Vector;

public abstract class ConversationUiFactory {
	
	private ConversationUiFactory() {
		
	}
	
	/**
	 * Tries the stored mailbox id, then broadcast, then group, then mailbox number; any path that
	 * cannot show a chat shows the error toast.
	 */
	public static void tryToShow(Cfg.RecentItem ri, final Rt rt) {
		if (ri.mbxId != 0) {
			final UCContactRuntime c = rt.getMailboxById(ri.mbxId);
			if (c != null) {
				// A failure here is not reported; control falls through to the other recovery
				// kinds.
				if (tryToShow(c, rt, true, false)) {
					return;
				}
			}
		}
		
		if (ConversationDestinationBroadcast.recover(ri)) {
			showBroadcast(rt);
			return;
		}

		{
			// A group item whose group is no longer in rt.groups shows the error and stops,
			// without trying the mailbox number.
			long groupId = ConversationDestinationGroup.recover(ri);
			if (groupId != 0) {
				Vector<UCGroup> groups = rt.groups;
				if (groups != null) {
					for (int i = 0; i < groups.size(); ++i) {
						if (groups.get(i).Id == groupId) {
							show(groups.get(i), rt);
							return;
						}
					}
				}
				
				showErr(rt);
				return;
			}
		}
		
		final String mbx = ConversationDestinationMailbox.recover(ri);
		if (mbx != null) {
			final UCContactRuntime c = rt.getMailboxByNumber(mbx);
			if (c == null) {
				// Unknown mailbox: the lookup is asynchronous and this returns at once. Only a
				// single result is shown. No result or several results show the error.
				rt.umst.UCGetMailbox(mbx, new Umst.IUCSearchMailbox() {
					@Override
					public void onSearchMailbox(
							Vector<UCContactRuntime> mbxs, Object tag) {
						if (mbxs != null && mbxs.size() == 1) {
							if (!tryToShow(mbxs.get(0), rt, true, false)) {
								showErr(rt);
							}
						} else {
							showErr(rt);
						}
					}
				}, null);
				return;
			} else {
				if (tryToShow(c, rt, true, false)) {
					return;
				}
			}
		}
		
		// Reached when nothing matched, or a known mailbox could not be shown.
		showErr(rt);
	}
	
	private static final void showErr(Rt rt) {
		rt.ntf().showToast(false, rt.rc.str(437),
				Rt.image(rt, R.drawable.nw_delete32)); 
	}
	
	public static void tryToShow(Conversation conv, Rt rt) {
		final MessageConversationUiLookup req = 
				MessageConversationUiLookup.create(conv);
		// Any screen on the stack that already shows this conversation is expected to set
		// req.screen in answer to this message.
		rt.uiStackSendMessage(req);
		
		
		if (req.screen == null) {
			// New screens are pushed with true, existing ones with false.
			rt.uiStackPush(new ScrNwChat(rt, conv), true);
		} else {
			rt.uiStackPush(req.screen, false);
		}
	}
	
	public static boolean isOnTop(Conversation conv, Rt rt) {
		final MessageConversationUiLookup req = 
				MessageConversationUiLookup.create(conv);
		rt.uiStackSendMessage(req);
		
		UCScreen screen = req.screen;
		if (screen != null) {
			// True only when the screen found for the conversation is the top of the stack.
			return rt.uiStackPeek() == req.screen;
		}
		
		return false;
	}
	
	public static void show(UCGroup grp, Rt rt) {
		final Conversation conv = ConversationFactory.get(rt, grp);
		tryToShow(conv, rt);
	}
	
	public static void showBroadcast(Rt rt) {
		final Conversation conv = ConversationFactory.getBroadcast(rt);
		tryToShow(conv, rt);
	}
	
	/**
	 * Prepare Conversation and show it. 
	 * @return false if no conversation could be obtained
	 */
	public static boolean tryToShow(UCContactRuntime ucd, Rt rt, boolean createIfNeed, boolean showError) {
		Conversation conv = ConversationFactory.get(rt, ucd, 
				createIfNeed || ucd.LoggedIn || ucd.SMS);
		if (conv != null) {
			final MessageConversationUiLookup req = 
					MessageConversationUiLookup.create(ucd.Mailbox);
			rt.uiStackSendMessage(req);
			
			if (req.screen == null) {
				rt.uiStackPush(new ScrNwChat(rt, conv), true);
			} else {
				rt.uiStackPush(req.screen, false);
			}
			return true;
		} else {
			if (showError) {
				rt.ntf().showToast(false, rt.rc.str(437),
						Rt.image(rt, R.drawable.nw_delete32)); 
			}
			return false;
		}
	}
}
