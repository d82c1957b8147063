/*
 * Shows one mailbox's status and actions as a list whose rows are its own cells. ScrMailbox keeps
 * the mailbox, the optional group and the widget flag, and createView builds a Ui that is both the
 * ListView and its adapter. The Ui constructor builds the cells, calculateRows gives each visible
 * cell a position, and setState fills the status cells from the mailbox. getView and onItemClick
 * map positions and clicked views back to cells by identity. A MessageMailboxChanged for the same
 * mailbox ID repeats both steps and rebinds the adapter, while the two switch rows change the
 * stored config and save it at once.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

import java.util.ArrayList;

/**
 * Details screen for one mailbox. The group may be null; in that case there is no remove action,
 * and the notification and widget actions are created only when the mailbox already has
 * notifications or widget use switched on.
 */
public class ScrMailbox extends UCScreen {

    /**
     * Row fields hold list positions, and -1 means the cell has no row. getView returns the cached
     * cell for a position instead of inflating or reusing views, so each cell object appears at
     * most once in the list.
     */
    class Ui extends ScrListView implements ListAdapter, AdapterView.OnItemClickListener {
        /**
         * Positions start at 0 and have no gaps, so rowCount is one more than the last assigned
         * row.
         */
        private int rowCount = 0, rowDetails=-1, rowActions=-1, rowName=-1, rowLocation=-1, rowAvailability=-1, rowPhoneStatus=-1, rowOnlineStatus=-1, rowLantalk=-1, rowCall=-1, rowRemove=-1, rowSwitchNtf=-1, rowSwitchWidget=-1;
        ArrayList<LinearLayoutCell> items = new ArrayList<>();
        LinearLayoutCell cellDetails;
        LinearLayoutCell cellName;
        LinearLayoutCell cellLocation;
        LinearLayoutCell cellAvailability;
        LinearLayoutCell cellPhoneStatus;
        LinearLayoutCell cellOnlineStatus;
        LinearLayoutCell cellActions;
        LinearLayoutCell cellLantalk;
        LinearLayoutCell cellCall;
        LinearLayoutCell cellRemove;
        LinearLayoutCell cellSwitchNtf;
        LinearLayoutCell cellSwitchWdgt;
        ListView lst;

        public Ui(ActivityMain activity_) {
            super(activity_);
            // Set before any cell is built, because the widget cell below is created only when a
            // group is given or this flag is true.
            usedByWidget = rt.cfg.mailboxCanWorkWithWidget(mailbox.MailboxID);

            this.setPadding(10, 10, 10, 10);
            lst = this;
            lst.setAdapter(this);
            lst.setOnItemClickListener(this);
            lst.setDividerHeight(1);
            lst.setDivider(Rt.image(activity_, R.drawable.empty_dot));

            cellDetails = LinearLayoutCell.createHeaderCell(activity_, rt.rc.str(UCMobileRCBase.IDS_DETAILS));

            cellName = new LinearLayoutCell(activity_, R.drawable.empty, mailbox.getFullName(), null);
            cellName.setMinimumHeight(32);
            cellLocation = new LinearLayoutCell(activity_, 0, null, null);
            cellLocation.setMinimumHeight(32);
            cellAvailability = new LinearLayoutCell(activity_, 0, null, null);
            cellAvailability.setMinimumHeight(32);
            cellPhoneStatus = new LinearLayoutCell(activity_, 0, null, null);
            cellPhoneStatus.setMinimumHeight(32);
            cellOnlineStatus = new LinearLayoutCell(activity_, 0, null, null);
            cellOnlineStatus.setMinimumHeight(32);

            cellActions = LinearLayoutCell.createHeaderCell(activity_, rt.rc.str(UCMobileRCBase.IDS_ACTIONS));

            // Action cells get an Object as their last argument, while the status cells get null.
            // isEnabled treats a row as clickable only when its cell carries a tag.
            cellLantalk = new LinearLayoutCell(activity_, R.drawable.messages_50, 176, new Object());
            cellCall = new LinearLayoutCell(activity_, R.drawable.dial_50, 117, new Object());

            // The remove and notification cells exist only under this condition, the remove cell
            // only with a group to remove from. calculateRows gives a row only to cells that are
            // non-null, so the cells must be built before it runs.
            if (group != null || rt.cfg.mailboxShouldNotify(mailbox.MailboxID)) {
                cellRemove = group != null ? new LinearLayoutCell(activity_, R.drawable.user1_delete_50, 131, new Object()) : null;
                cellSwitchNtf = new LinearLayoutCell(activity_, 0, 688, new Object());
                // The icon is chosen from the stored notification setting right after creation, so
                // it matches the config before the first click.
                buttonSwitchNtfSetImage();
            }
            if (group != null || usedByWidget) {
                cellSwitchWdgt = new LinearLayoutCell(activity_, 0, 870, new Object());
                buttonSwitchWdgtSetImage();
            }
            // Rows must exist before the list asks getCount. setState only fills the cells and
            // never changes which rows are visible.
            calculateRows();
            setState();
        }

        /**
         * Hands out positions in display order and skips hidden cells. For example, with
         * extensions not set up, PhoneStatus 2, the mailbox logged in and a group given, the rows
         * are: location 0, availability 1, phone 2, online 3, actions header 4, lantalk 5, call 6,
         * remove 7, notification 8 and widget 9, so rowCount is 10.
         */
        private void calculateRows() {
            int rc = 0;
            rowCount = 0;

            rowDetails = -1;
            // A status row is hidden only when extensions are set up and its switch is off, so
            // without extension setup every status row is shown. The availability row follows the
            // location switch as well.
            if (rt.protoMobileExtensionsSetup && !rt.cfg.protoMobileExtensions.ntfLocation.value) {
                rowLocation = -1;
            } else {
                rowLocation = rc++;
            }
            if (rt.protoMobileExtensionsSetup && !rt.cfg.protoMobileExtensions.ntfLocation.value) {
                rowAvailability = -1;
            } else {
                rowAvailability = rc++;
            }
            // Phone status also needs PhoneStatus to be 2 or 3, so any other value hides the row
            // even without extensions.
            if ((rt.protoMobileExtensionsSetup && !rt.cfg.protoMobileExtensions.ntfPhone.value)
                    || (mailbox.PhoneStatus != 2
                    && mailbox.PhoneStatus != 3)) {
                rowPhoneStatus = -1;
            } else {
                rowPhoneStatus = rc++;
            }
            if (rt.protoMobileExtensionsSetup && !rt.cfg.protoMobileExtensions.ntfOnline.value) {
                rowOnlineStatus = -1;
            } else {
                rowOnlineStatus = rc++;
            }

            // The actions header always gets a row.
            rowActions = rc++;
            if (cellLantalk != null) {
                // Messaging is offered only when the mailbox is logged in or takes SMS, and this
                // is checked again on every mailbox change.
                if (mailbox.LoggedIn || mailbox.SMS) {
                    rowLantalk = rc++;
                } else {
                    rowLantalk = -1;
                }
            }

            // Whether the optional action cells exist was fixed in the constructor, so these rows
            // depend on which cells were built, not on the current config.
            rowCall = cellCall != null ? rc++ : -1;
            rowRemove = cellRemove != null ? rc++ : -1;
            rowSwitchNtf = cellSwitchNtf != null ? rc++ : -1;
            rowSwitchWidget = cellSwitchWdgt != null ? rc++ : -1;

            rowCount = rc;
        }


        /**
         * Returns early when the cell was not built. Otherwise it shows the coloured alarm when
         * notifications are on and the gray one when they are off.
         */
        private void buttonSwitchNtfSetImage() {
            if (cellSwitchNtf == null) return;
            int imageId = rt.cfg.mailboxShouldNotify(mailbox.MailboxID) ? R.drawable.alarm_50 : R.drawable.alarm_gray_50;
            cellSwitchNtf.imageview.setImageResource(imageId);
        }

        private void buttonSwitchWdgtSetImage() {
            if (cellSwitchWdgt == null) return;
            int imageId = rt.cfg.mailboxCanWorkWithWidget(mailbox.MailboxID) ? R.drawable.trafficlight_green_50 : R.drawable.trafficlight_red_50;
            cellSwitchWdgt.imageview.setImageResource(imageId);
        }


        /**
         * Asks for confirmation before deleting the mailbox from the group. This is reached only
         * through cellRemove, which exists only with a non-null group, so group.Id is available
         * here. Confirming sends the delete and pops this screen, and cancelling just closes the
         * dialog.
         */
        private void removeMailbox() {
            AlertDialog.Builder d = new AlertDialog.Builder(activity);
            d
                    .setTitle(rt.rc.str(UCMobileRCBase.IDS_DEL_FROM_WORKGROUP))
                    .setIcon(Rt.image(activity, R.drawable.delete))
                    .setMessage(rt.rc.str(UCMobileRCBase.IDS_STR_R_U_SURE))
                    .setPositiveButton(rt.rc.str(UCMobileRCBase.IDS_DELETE), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dlgActive = null;
                            rt.umst.UCDelContact(group.Id, mailbox.MailboxID);
                            rt.uiStackPop(ScrMailbox.this);
                        }
                    })
                    .setNegativeButton(rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL), null);
            // The shown dialog is kept in dlgActive while it is open, and its dismissal is
            // reported back to this Ui.
            dlgActive = d.show();
            dlgActive.setOnDismissListener(this);
            rt.uiDialogRegister(dlgActive);
        }

        /**
         * Refreshes the text and icons of the four status cells from the mailbox fields, including
         * cells whose rows are hidden. PhoneStatus 3 and 2 pick resource strings 430 and 431, and
         * any other value picks 432.
         */
        private void setState() {
            String strPhoneStatus = mailbox.PhoneStatus == 3 ? rt.rc.str(430) :
                    mailbox.PhoneStatus == 2 ? rt.rc.str(431) : rt.rc.str(432);
            cellLocation.imageview.setImageResource(Rt.imageIdForLocationType32(mailbox.LocationType));
            cellLocation.textview.setText(mailbox.LocationName);
            cellAvailability.imageview.setImageResource(Rt.imageIdForAvailability32(mailbox.Availability));
            cellAvailability.textview.setText(mailbox.Availability ? rt.rc.str(UCMobileRCBase.IDS_AVAILABLE) : rt.rc.str(UCMobileRCBase.IDS_UNAVAILABLE));
            cellPhoneStatus.imageview.setImageResource(Rt.imageIdForPhoneStatus32(mailbox.PhoneStatus));
            cellPhoneStatus.textview.setText(strPhoneStatus);
            cellOnlineStatus.imageview.setImageResource(Rt.imageIdForOnlineStatus32(mailbox.LoggedIn));
            cellOnlineStatus.textview.setText(mailbox.LoggedIn ? rt.rc.str(UCMobileRCBase.IDS_STA_LOGGEDIN) : rt.rc.str(UCMobileRCBase.IDS_STA_LOGGEDOUT));
        }

        @Override
        public int getCount() {
            return rowCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Checks each row field in turn. Hidden cells hold -1, which never equals a real position,
         * so the match is the one cell shown at that position. convertView is ignored because each
         * row always shows the same cell.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == rowDetails) return cellDetails;
            if (position == rowActions) return cellActions;
            if (position == rowName) return cellName;
            if (position == rowLocation) return cellLocation;
            if (position == rowAvailability) return cellAvailability;
            if (position == rowPhoneStatus) return cellPhoneStatus;
            if (position == rowOnlineStatus) return cellOnlineStatus;
            if (position == rowLantalk) return cellLantalk;
            if (position == rowCall) return cellCall;
            if (position == rowRemove) return cellRemove;
            if (position == rowSwitchNtf) return cellSwitchNtf;
            if (position == rowSwitchWidget) return cellSwitchWdgt;
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }


        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onMessage(Message msg) {
            super.onMessage(msg);
            // Only mailbox-change messages for this screen's mailbox ID go past the base handling.
            if (!(msg instanceof MessageMailboxChanged)) return;
            UCContactRuntime m = ((MessageMailboxChanged) msg).mailbox;
            if (m.MailboxID != mailbox.MailboxID) return;
            // Rows are recomputed on the UI thread, where the list reads rowCount and getView. The
            // adapter is set again because registerDataSetObserver keeps no observer, so handing
            // the adapter over again is how the list rereads the count and views.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    calculateRows();
                    setState();
                    lst.setAdapter(Ui.this);
                }
            });
        }

        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header rows are not clickable, so not every item is enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // getView returns a cell for every counted position, and only cells carrying a tag
            // count as selectable.
            return getView(position, null, null).getTag() != null;
        }

        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
            // Views are compared by identity, which works because getView hands out the cells
            // themselves.
            if (v == cellLantalk) {
                ConversationUiFactory.tryToShow(mailbox, rt, false, true);
            } else if (v == cellCall) {
                rt.dialer(activity).showDialFrom(mailbox);
            } else if (v == cellRemove) {
                removeMailbox();
            } else if (v == cellSwitchNtf) {
                // The switch call's result is taken as the new state and chooses both the toast
                // text and its icon. The config is saved before the icon is read back from it.
                boolean ntfIsOn = rt.cfg.mailboxSwitchNotifications(mailbox.MailboxID);
                rt.cfg.save();
                buttonSwitchNtfSetImage();
                String msg = rt.rc.str(ntfIsOn ? UCMobileRCBase.IDS_SWITCH_NTF_ON : UCMobileRCBase.IDS_SWITCH_NTF_OFF);
                rt.ntf().showToast(true, msg, ntfIsOn ? R.drawable.alarm_50 : R.drawable.alarm_gray_50);
            } else if (v == cellSwitchWdgt) {
                // The result of the widget switch is not kept. The icon and toast image read the
                // new state back from the config after saving.
                rt.cfg.mailboxSwitchWidget(mailbox.MailboxID);

                rt.cfg.save();
                buttonSwitchWdgtSetImage();
                String msg = rt.rc.str(UCMobileRCBase.IDS_SWITCH_WIDGET_HELP);
                rt.ntf().showToast(true, msg, rt.cfg.mailboxCanWorkWithWidget(mailbox.MailboxID) ? R.drawable.trafficlight_green_50 : R.drawable.trafficlight_red_50);
            }
        }

    }

    /**
     * Set from config when the Ui is built and used there to decide whether the widget switch row
     * exists.
     */
    boolean usedByWidget;
    UCGroup group;
    UCContactRuntime mailbox;

    /**
     * mailbox_ must be non-null, since the title and every Ui method read its fields.
     */
    public ScrMailbox(Rt rt_, UCContactRuntime mailbox_, UCGroup group_) {
        super(rt_);
        group = group_;
        mailbox = mailbox_;
    }

    @Override
    public String title() {
        return mailbox.toString();
    }

    @Override
    protected IView createView(ActivityMain activity) {
        return new Ui(activity);
    }

}
