/*
 * Shows the runtime's group list and lets the user open, create, rename and delete groups. The
 * inner Ui view is its own ListAdapter and reads rt.groups directly on every adapter call. It
 * redraws the list by setting itself as the adapter again whenever a group creation, removal or
 * rename message arrives, and it posts that step to the UI thread. The create and rename dialogs
 * use the activity's dialog ids: an id is acquired together with dlgCreator, showDialog is called,
 * and the activity then calls createDlg, which builds whichever dialog matches that id. The field
 * group is shared: the context menu sets it from the long-pressed cell, and the rename and delete
 * actions read it afterwards.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGroupCreation;
import com.ralvolio.UCMobile.messages.MessageGroupRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

class ScrGroups  extends UCScreen  {
    public String title() {
        // The title is looked up in the resource string table by its numeric index.
        return rt.rc.str(494);
    }

    public ScrGroups(Rt run) {
        super(run);
    }

    @Override
    protected IView createView(ActivityMain activity) {
        return new Ui(activity);
    }

    /**
     * Serves as the list view, its adapter and its item click handler, so all list behaviour lives
     * in one object.
     */
    class Ui extends ScrListView implements ListAdapter, AdapterView.OnItemClickListener {
        /**
         * Set by the context-menu listener from the pressed cell's tag and read later by the
         * rename dialog and the delete confirmation, so those act on the cell that opened the
         * menu.
         */
        UCGroup group;
        /**
         * Nonzero only while a rename dialog id has been acquired but the dialog is not yet built.
         * Zero lets a new rename request through.
         */
        int iddGroupRename = 0;
        View pressed = null;
        /**
         * Same role as iddGroupRename, but for the create-group dialog.
         */
        int iddGroupCreate = 0;

        /**
         * Passed to acquireIdd so that the activity's dialog creation for these ids is routed back
         * to createDlg.
         */
        final ActivityMain.IDialogCreator dlgCreator = new ActivityMain.IDialogCreator() {
            @Override
            public Dialog dialogCreatorCreate(int id) {
                return createDlg(id);
            }
        };

        UcListView list = this;

        public Ui(ActivityMain activity) {
            super(activity);
            // The adapter is this view itself. Setting it again elsewhere is how the list is
            // refreshed.
            list.setAdapter(this);
            list.setOnItemClickListener(this);
            list.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    // Without adapter menu info or a target view there is no cell to act on, so no
                    // menu items are added.
                    if (info == null || info.targetView == null)
                        return;

                    // The cell's tag is cast to UCGroup and kept in the shared field. A cell with
                    // no tag gets no menu.
                    group = (UCGroup) info.targetView.getTag();
                    if (group == null)
                        return;

                    createContextMenuForCell(menu, v);
                }
            });
        }

        /**
         * Returns null when id is not the pending rename id, so that createDlg can try the create
         * dialog next.
         */
        public Dialog createDlgRename(int id) {
            Dialog dlg;

            if (id == iddGroupRename) {
                Context ctx = getContext();
                // Cleared as soon as the dialog is built, so a later rename from the context menu
                // can acquire a fresh id.
                iddGroupRename = 0;
                // Kept in dlgActive so the Save button can cancel it. The dismiss listener is this
                // view.
                dlgActive = dlg = new Dialog(ctx);
                dlg.setOnDismissListener(this);
                dlg.setTitle(rt.rc.str(UCMobileRCBase.IDS_WORKGROUP_MODIFY));
                rt.uiDialogRegister(dlg);

                LinearLayout layout = new LinearLayout(ctx);
                layout.setOrientation(LinearLayout.VERTICAL);

                // Side padding is a twentieth of the screen width; for example, a 720 px wide
                // screen gives 36 px on each side.
                layout.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);

                TextView info = new TextView(ctx);
                info.setText(rt.rc.str(UCMobileRCBase.IDS_NAME));
                layout.addView(info);

                final UcEditText text = new UcEditText(ctx);
                // Prefilled with the name of the group chosen from the context menu.
                text.setText(group.Name);
                // Minimum width is four fifths of the screen, so 576 px on a 720 px screen.
                text.setMinimumWidth(activity.screenWidth * 4 / 5);
                layout.addView(text);

                // An empty text view with a minimum height, used only as vertical space before the
                // button.
                info = new TextView(ctx);
                info.setMinimumHeight(20);
                layout.addView(info);

                final ButtonExt bok = new ButtonExt(ctx);
                bok.setText(rt.rc.str(UCMobileRCBase.IDS_SAVE));
                bok.setCompoundDrawablesWithIntrinsicBounds(Rt.image(ctx, R.drawable.check2), null, null, null);
                bok.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is trimmed, so input made only of spaces counts as empty.
                        String name = text.getText().toString().trim();

                        // The dialog closes whether or not the name is usable. An empty name just
                        // sends nothing.
                        dlgActive.cancel();
                        dlgActive = null;

                        if (name.length() > 0) {
                            // Only the rename request is sent here. The list refreshes when a
                            // MessageGroupRenamed reaches onMessage.
                            rt.umst.UCGroupChangeName(group.Id, name);
                        }
                    }
                });
                layout.addView(bok);

                // Wrapping the layout in a ScrollView keeps the button reachable when the screen
                // is short.
                ScrollView scroll = new ScrollView(ctx);
                scroll.addView(layout);

                dlg.setContentView(scroll);

                return dlg;
            }

            return null;
        }

        /**
         * Called by the activity through dlgCreator. It tries the rename dialog first, then the
         * create dialog, and returns null if id matches neither.
         */
        public Dialog createDlg(int id) {
            Dialog dlg = createDlgRename(id);

            if (dlg != null)
                return dlg;

            if (id == iddGroupCreate) {
                Context ctx = getContext();
                // Reset so that the options menu or an empty list can ask for another create
                // dialog later.
                iddGroupCreate = 0;
                dlgActive = dlg = new Dialog(ctx);
                dlg.setTitle(rt.rc.str(UCMobileRCBase.IDS_WORKGROUP_ADD));
                dlg.setOnDismissListener(this);
                rt.uiDialogRegister(dlg);

                LinearLayout layout = new LinearLayout(ctx);
                layout.setOrientation(LinearLayout.VERTICAL);

                layout.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);

                TextView info = new TextView(ctx);
                info.setText(rt.rc.str(UCMobileRCBase.IDS_NAME));
                layout.addView(info);

                final UcEditText text = new UcEditText(ctx);
                text.setMinimumWidth(activity.screenWidth * 4 / 5);
                layout.addView(text);

                info = new TextView(ctx);
                info.setMinimumHeight(20);
                layout.addView(info);

                final ButtonExt bok = new ButtonExt(ctx);
                bok.setText(rt.rc.str(UCMobileRCBase.IDS_CREATE));
                bok.setCompoundDrawablesWithIntrinsicBounds(Rt.image(activity, R.drawable.check2), null, null, null);
                bok.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = text.getText().toString().trim();

                        dlgActive.cancel();
                        dlgActive = null;

                        if (name.length() > 0) {
                            // The new group's number comes from rt.acquireGroupNumber(). Success
                            // or failure is reported later as a MessageGroupCreation, handled in
                            // creationResult.
                            rt.umst.UCGroupAdd(rt.acquireGroupNumber(), name, true);
                        }
                    }
                });
                layout.addView(bok);

                ScrollView scroll = new ScrollView(ctx);
                scroll.addView(layout);

                dlg.setContentView(scroll);

                return dlg;
            }

            return null;
        }

        public boolean isEnabled(int pos) {
            return true;
        }

        public int getCount() {
            // Any exception while reading the runtime list, for example a null list, is treated as
            // zero rows.
            try {
                return rt.groups.size();
            } catch (Exception ex) {
            }

            return 0;
        }

        public Object getItem(int pos) {
            // Returns null when the position is out of range or the lookup fails.
            try {
                return rt.groups.get(pos);
            } catch (Exception ex) {
            }

            return null;
        }

        public long getItemId(int pos) {
            // The item id is the group's Id, or 0 for a null entry or a failed lookup.
            // hasStableIds reports these ids as stable.
            try {
                UCGroup group = rt.groups.get(pos);
                if (group == null)
                    return 0;

                return group.Id;
            } catch (Exception ex) {
            }

            return 0;
        }

        public boolean isEmpty() {
            return getCount() == 0;
        }

        /**
         * Observers are not kept, so data changes do not reach the list this way. Refreshes happen
         * by setting the adapter again.
         */
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Builds a new cell on every call and ignores convertView. The group is passed to the
         * cell, and taps and long presses later read it back from the view tag.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            try {
                UCGroup group = rt.groups.get(pos);
                return new LinearLayoutCell(activity, R.drawable.users2_50, group.Name, group);
            } catch (Exception ex) {
            }

            // If the lookup fails, an empty view is returned so the list still gets a view for
            // that position.
            return new View(activity);
        }

        public int getItemViewType(int pos) {
            return 0;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean hasStableIds () {
            return true;
        }

        /**
         * A null group means creation failed and an alert is shown. Otherwise the adapter is set
         * again so the new row appears. Both run on the UI thread because they touch views.
         */
        void creationResult(final UCGroup group) {
            Runnable uiOp = new Runnable() {
                @Override
                public void run() {
                    if (group == null) {
                        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                        bld.setMessage(rt.rc.str(UCMobileRCBase.IDS_CANT_ADD_WORKGROUP))
                                .setPositiveButton(rt.rc.str(UCMobileRCBase.IDS_OK), null);

                        // The alert becomes dlgActive and is registered with the runtime, like the
                        // other dialogs on this screen.
                        dlgActive = bld.show();
                        dlgActive.setOnDismissListener(Ui.this);
                        rt.uiDialogRegister(dlgActive);
                    } else
                        list.setAdapter(Ui.this);
                }
            };
            activity.runOnUiThread(uiOp);
        }


        private void createGroup() {
            // A create dialog is already pending, so a second one is not requested.
            if (iddGroupCreate != 0)
                return;

            // Acquiring the id before showDialog matters: the activity's callback reaches
            // createDlg, which builds the dialog only when the id equals iddGroupCreate.
            iddGroupCreate = activity.acquireIdd("ScrGroups.createGroup", dlgCreator);
            activity.showDialog(iddGroupCreate);
        }

        /**
         * Adds the rename and delete items. Both act on the group field set just before this call.
         */
        private void createContextMenuForCell(ContextMenu menu, View v) {
            MenuItem mi;

            mi = menu.add(rt.rc.str(UCMobileRCBase.IDS_SCR_WORKGROUP));
            mi.setIcon(R.drawable.users4_edit);
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // A rename dialog is already pending, so the click is consumed without opening
                    // another one.
                    if (iddGroupRename != 0)
                        return true;

                    iddGroupRename = activity.acquireIdd("ScrGroups.editGroup", dlgCreator);
                    activity.showDialog(iddGroupRename);
                    return true;
                }
            });

            mi = menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_GRP_DELETE));
            mi.setIcon(R.drawable.users4_delete);
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Deletion asks for confirmation first, and the dialog title is the group's
                    // name.
                    AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                    bld.setTitle(group.Name)
                            .setIcon(Rt.image(activity, R.drawable.delete_50))
                            .setMessage(rt.rc.str(UCMobileRCBase.IDS_STR_R_U_SURE))
                            .setPositiveButton(rt.rc.str(UCMobileRCBase.IDS_DELETE), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The group is removed locally first, then MessageGroupRemoved
                                    // is broadcast on the UI stack so listening screens refresh,
                                    // and only then is the delete request sent.
                                    dlgActive = null;
                                    rt.groups.remove(group);
                                    rt.uiStackSendMessage(new MessageGroupRemoved(group.Id));

                                    rt.umst.UCGroupDelete(group.Id);
                                }
                            })
                            .setNegativeButton(rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL), null);
                    dlgActive = bld.show();
                    dlgActive.setOnDismissListener(Ui.this);
                    rt.uiDialogRegister(dlgActive);
                    return true;
                }
            });
        }

        @Override
        public void onMessage(Message msg) {
            // The base class sees every message first. A message it marks as handled is not
            // processed here.
            super.onMessage(msg);
            if (msg.handled)
                return;

            if (msg instanceof MessageScreenShown) {
                // Showing the screen with no groups at all opens the create dialog straight away.
                if (rt.groups.size() == 0) {
                    createGroup();
                }
            } else if (msg instanceof MessageOptionMenu) {
                // Adds an options-menu entry that goes through the same guarded createGroup path.
                MenuItem mi = ((MessageOptionMenu) msg).menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_GRP_ADD));
                mi.setIcon(R.drawable.users4_add);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem mi) {
                        createGroup();
                        return true;
                    }
                });
            } else if (msg instanceof MessageGroupCreation) {
                MessageGroupCreation m = (MessageGroupCreation) msg;
                creationResult(m.group);
            } else if (msg instanceof MessageGroupRemoved || msg instanceof MessageGroupRenamed) {
                // Removal and rename only need a redraw, which is done by setting the adapter
                // again on the UI thread.
                Runnable uiOp = new Runnable() {
                    @Override
                    public void run() {
                        list.setAdapter(Ui.this);
                    }
                };
                activity.runOnUiThread(uiOp);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            // The pressed cell is remembered before the next screen is pushed.
            list.rememberPressed(v);

            // The cell's tag is read as the tapped group, and a contacts screen for that group is
            // pushed onto the UI stack.
            UCGroup group = (UCGroup) v.getTag();
            rt.uiStackPush(new ScrGroupContacts(rt, group), true);
        }
    }
}
