/*
 * Shows the saved positioning locations as a list, plus an entry for adding a new location and a
 * catch-all entry for positions that match no saved location. Ui acts as its own list adapter and
 * click listener. It builds CellLocation rows from rt.cfg.locations and keeps them, so later GPS
 * messages can recolor or annotate rows without rebuilding the list. Match messages move the
 * highlight and new fixes refresh the detail lines. Definition updates and the verbosity switch
 * rebuild the list by setting the adapter again, and the option menu opens the map, settings, add,
 * verbosity and, with testing extensions, log screens.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.location.Location;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGpsLocationControl;
import com.ralvolio.UCMobile.messages.MessageGpsMatch;
import com.ralvolio.UCMobile.messages.MessageGpsNewFix;
import com.ralvolio.UCMobile.messages.MessageLocationDefinitionUpdate;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.screens.ScrNwMap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Main location services view. A list of current locations and option to add new location.
 */
public class ScrLocationServices extends UCScreen {

	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	public String title() {
		return rt.rc.str(440);
	}

	public ScrLocationServices(Rt rt) {
		super(rt);
	}

	/**
	 * Serves as list view, adapter and click handler at once, so row building and click handling
	 * both rely on the position mapping in getView.
	 */
	class Ui extends ScrListView implements ListAdapter, AdapterView.OnItemClickListener {
		
		public Ui(final ActivityMain activity) {
			super(activity);

			setOnItemClickListener(this);
			// Setting the adapter is what populates the rows through getView; the same call is
			// repeated later to force a full rebuild.
			setAdapter(this);
			
		}

		
		/**
		 * Cached rows for the add entry and the catch-all entry, built lazily in getView and
		 * reused on every later rebuild, unlike saved-location rows.
		 */
		private CellLocation cellAddLocation = null;
		private CellLocation cellLocationOther = null;
		
		/**
		 * Maps each saved definition to the row most recently built for it; getView overwrites the
		 * entry on every rebuild, and rows not yet built are simply absent.
		 */
		private Hashtable<Cfg.LocationDefinition, CellLocation> cells = new Hashtable<Cfg.LocationDefinition, ScrLocationServices.CellLocation>();
		
		
		/**
		 * Creates a definition from a fresh position fix and opens the editor on it. When refresh
		 * yields no fix, a toast is shown and nothing is added.
		 */
		private void addLocation()
		{
			Location loc = rt.positioningServices.refresh();
			if (loc == null) {
				rt.ntf().showToast(false, rt.rc.str(445), R.drawable.nw_delete32);
				return;
			}
			
			final Cfg.LocationDefinition def = new Cfg.LocationDefinition(loc);
			// The default name numbers the new entry after the existing ones: with 2 saved
			// locations, the %s in the template becomes 3.
			def.name = rt.rc.str(446).replace("%s", Integer.toString(rt.cfg.locations.size()+1));
			// Appended before the editor opens, so the editor works on the stored instance.
			rt.cfg.locations.add(def);
			rt.uiStackPush(new ScrLocationServicesEdit(rt, def), true);			
		}
		
		
		
		/**
		 * Recolors the row for a definition, with the undefined definition mapped to the catch-all
		 * row. A row never built is skipped, and a null definition, for which Hashtable.get
		 * throws, is absorbed by the catch.
		 */
		private void highlightCell(boolean value, final Cfg.LocationDefinition loc) 
		{
			try {
				final CellLocation cell;
				if (loc == rt.cfg.locationUndefined) {
					cell = cellLocationOther;
				} else {
					cell = cells.get(loc);
				}
				
				if (cell != null) {
					cell.highlight(value);
				}
				
			} catch (Exception e) {
			}
		}
		

		@SuppressWarnings("unchecked")
		@Override
		public void onMessage(Message m) {
			// The base class sees the message first; if it marks it handled, this screen ignores
			// it.
			super.onMessage(m);
			if (m.handled) return;
			
			if (m instanceof MessageGpsMatch) {
				final MessageGpsMatch m2 = (MessageGpsMatch)m;
				// Row colors change on the UI thread. Clearing the previous match before setting
				// the current one leaves the row highlighted when both are the same definition.
				activity.runOnUiThread(	new Runnable() {
					public void run() {
						highlightCell(false, m2.previous);
						highlightCell(true, m2.current);
					}
				});
				
			} else if (m instanceof MessageScreenShown) {
				// Warns about pairs of overlapping definitions each time the screen is shown; a
				// pair that fails while being formatted is left out instead of cancelling the
				// whole message.
				final Vector<Cfg.LocationDefinition[]> intersections = rt.cfg.getLocationIntersections("network");
				if (intersections != null && intersections.size() > 0) {
					final String not = rt.rc.str(UCMobileRCBase.IDS_POSITIONING_INTERSECTION_AND);
					final StringBuilder stx = new StringBuilder();
					stx.append(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_INTERSECTIONS_LIST));
					stx.append('\n');
					for (final Cfg.LocationDefinition[] pair : intersections) {
						try {
							stx.append(" \"");
							stx.append(pair[0].name);
							stx.append("\" ");
							stx.append(not);
							stx.append(" \"");
							stx.append(pair[1].name);
							stx.append("\"\n");
						} catch (Exception e) {}
					}
					stx.append(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_INTERSECTIONS_FIX_REQ));

					
					rt.ntf().showToast(false, stx.toString(), R.drawable.nw_events32);
				}
				
			} else if (m instanceof MessageLocationDefinitionUpdate) {
				// Re-setting the adapter is how this list refreshes, because the data set observer
				// methods below ignore their observers.
				setAdapter(this);
				
			} else if (m instanceof MessageGpsNewFix) {
				updateGpsVerboseInfo();
				
			} else if (m instanceof MessageGpsLocationControl) {
				// Leaves the screen once GPS is turned off in the configuration.
				if (rt.cfg.gps == false) {
					rt.uiStackPop(ScrLocationServices.this);
				}
				
			} else if (m instanceof MessageOptionMenu) {
				final MessageOptionMenu m2 = (MessageOptionMenu)m;
				
				// Offered only when the activity reports Google Play and at least one location
				// exists. Each definition's coordinates, accuracy, distance and name are copied
				// into map items in list order.
				if (activity.canGooglePlay() && rt.cfg.locations.size() > 0) {
					m2.menu.add(rt.rc.str(984)).setIcon(R.drawable.nw_map32).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							final ArrayList<ScrNwMap.Item> map = new ArrayList<ScrNwMap.Item>(rt.cfg.locations.size());
							
							for (int i=0; i<rt.cfg.locations.size(); i++) {
								final Cfg.LocationDefinition loc = rt.cfg.locations.get(i);
								final ScrNwMap.Item mapItem = new ScrNwMap.Item();
								mapItem.latitude = loc.latitude;
								mapItem.longitude = loc.longitude;
								mapItem.accuracy = loc.accuracy;
								mapItem.distance = loc.distance;
								mapItem.title = loc.name;
								mapItem.picList = R.drawable.nw_map32;
								map.add(mapItem);
							}
							
							rt.uiStackPush(new ScrNwMap(rt, map, ScrLocationServices.this.title()));							
							return true;
						}
					});
				}


				m2.menu.add(rt.rc.str(UCMobileRCBase.IDS_SETTINGS)).setIcon(R.drawable.compass).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						showPositioningCfg();
						return true;
					}
				});
				
				m2.menu.add(rt.rc.str(UCMobileRCBase.IDS_POSITIONING_ADD_LOCATION)).setIcon(R.drawable.environment_add).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						addLocation();
						return true;
					}
				});

				// Label and icon show the mode the entry switches to, read from the setting when
				// the menu is built.
				m2.menu.add(rt.rc.str(rt.cfg.gpsVerbose ? UCMobileRCBase.IDS_BRIEF : UCMobileRCBase.IDS_VERBOSE)).setIcon(rt.cfg.gpsVerbose ? R.drawable.earth : R.drawable.earth_view).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switchGpsVerbosity();
						return true;
					}
				});
				
				
				if (rt.cfg.testingExtensions()) {
					m2.menu.add("Logs").setIcon(R.drawable.scroll).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							showLogs();
							return true;
						}
					});
				}
			}
		}
		
		private void showPositioningCfg()
		{
			rt.uiStackPush(new ScrSettings(rt, ScrSettings.SettingsSet.Flag_Positioning), true);
		}
		
		
		private void showLogs()
		{
			rt.uiStackPush(new ScrLocationServicesLog(rt), true);
		}

		
		/**
		 * Flips and persists the verbose setting, then rebuilds the list so every row adds or
		 * removes its detail line to match.
		 */
		private void switchGpsVerbosity()
		{
			rt.cfg.gpsVerbose = !rt.cfg.gpsVerbose;
			rt.cfg.save();
			
			setAdapter(this);
		}
		

		/**
		 * Two fixed rows plus one per saved location. For example, 3 saved locations give 5 rows:
		 * positions 0 to 2 are the saved locations, 3 is the add row and 4 is the catch-all row,
		 * as getView maps them.
		 */
		public int getCount() {
			return 1 + 1 + rt.cfg.locations.size(); // 1: "Add location"    1: "Other"    rt.cfg.locations.size(): saved locations
		}

		/**
		 * Items are not exposed by position; onItemClick reads the definition from the row's tag
		 * instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}


		/**
		 * Refreshes detail lines from the last reported fix without rebuilding rows, and only in
		 * verbose mode. If fetching the fix throws, descriptions are built with a null location. A
		 * failing row is skipped, and a missing add row ends the update through the outer catch.
		 */
		private void updateGpsVerboseInfo()
		{
			try {
				if (!rt.cfg.gpsVerbose) return;
				Location loc = null;
				try {
					loc = rt.positioningServices.getLastReported();
				} catch (Exception e) {}
				
				for (int i=0; i<rt.cfg.locations.size(); i++) {
					try {
						final Cfg.LocationDefinition def = rt.cfg.locations.elementAt(i);
						final CellLocation cell = cells.get(def);
						if (cell != null) {
							cell.setDetails(def.locationDescription(loc));
						}
					} catch (Exception e) {}
				}
				cellAddLocation.setDetails(Cfg.LocationDefinition.fixDescription(loc));
				
			} catch (Exception e) {}
		}
		
		
		/**
		 * Saved-location rows are built anew on each call, ignoring convertView, and registered in
		 * cells with their highlight taken from the last GPS match. The two special rows are
		 * reused, and switchDebug aligns their detail line with the current verbosity.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < rt.cfg.locations.size()) {
				final Cfg.LocationDefinition def = rt.cfg.locations.elementAt(position);
				final CellLocation cell = new CellLocation(activity, R.drawable.nw_map32, def.name, def);
				cell.highlight(def == rt.gpsLastMatch());
				cells.put(def, cell);
				
				if (rt.cfg.gpsVerbose) {
					final Location loc = rt.positioningServices.getLastReported();
					cell.setDetails(def.locationDescription(loc));
				}
				return cell;
				
			} else if (position-rt.cfg.locations.size() == 0) {
				
				if (cellAddLocation == null) {
					cellAddLocation = new CellLocation(activity, R.drawable.nw_map32, rt.rc.str(UCMobileRCBase.IDS_POSITIONING_ADD_LOCATION), null);
				}
				cellAddLocation.switchDebug();
				
				if (rt.cfg.gpsVerbose) {
					final Location loc = rt.positioningServices.getLastReported();
					cellAddLocation.setDetails(Cfg.LocationDefinition.fixDescription(loc));
				}
				
				return cellAddLocation;
				
			} else { // catch-all cell
				
				if (cellLocationOther == null) {
					cellLocationOther = new CellLocation(activity, R.drawable.nw_map32, rt.rc.str(UCMobileRCBase.IDS_GPS_LOC_OUTSIDE), rt.cfg.locationUndefined);
				}
				cellLocationOther.highlight(rt.cfg.locationUndefined == rt.gpsLastMatch());
				cellLocationOther.switchDebug();				
				
				return cellLocationOther;
			}
		}

		public int getItemViewType(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Never empty, because the two fixed rows always exist.
		 */
		public boolean isEmpty() {
			return false;
		}

		/**
		 * Observers are ignored, so change notifications have no effect; callers rebuild by
		 * calling setAdapter again.
		 */
		public void registerDataSetObserver(DataSetObserver observer) {}
		public void unregisterDataSetObserver(DataSetObserver observer) {}
		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * The add row is recognised by identity. Any other row opens the editor for its tagged
		 * definition, which for the catch-all row is rt.cfg.locationUndefined.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			rememberPressed(view);
			
			if (view == cellAddLocation) {
				addLocation();
			} else {
				final Cfg.LocationDefinition loc = (Cfg.LocationDefinition)view.getTag();
				rt.uiStackPush(new ScrLocationServicesEdit(rt, loc), true);
			}
		}
	}


	
	
	/**
	 * One list row: an icon on the left and, on the right, a title with a detail line shown only
	 * in verbose mode. The tag holds the row's definition, which is null for the add row.
	 */
	class CellLocation extends LinearLayout {
		private ActivityMain activity;
		private ImageViewExt imageview;
		private TextView textview;
		/**
		 * The layout params the title received when first added, restored whenever the detail line
		 * is shown.
		 */
		private ViewGroup.LayoutParams paramsInitial;
		private TextView textviewSecondary = null;
		private LinearLayout layoutRight;
		/**
		 * Zero means the title's own color has not been captured yet.
		 */
		private int textColorDefault = 0;

		public CellLocation(ActivityMain activity, int icid, String text, Cfg.LocationDefinition location) {
			super(activity);
			this.activity = activity;
			setTag(location);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			
			// Minimum heights in pixels: 55 without the detail line and 68 with it, kept in step
			// by switchDebugInt.
			setMinimumHeight(55);
			
			imageview = new ImageViewExt(this.activity);
			addView(imageview);
			imageview.setImageResource(icid);
			imageview.setPadding(20, 20, 20, 20);
			
			layoutRight = new LinearLayout(this.activity);
			addView(layoutRight);
			layoutRight.setOrientation(LinearLayout.VERTICAL);
			layoutRight.setPadding(10, 0, 0, 0);
			layoutRight.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			textview = new TextView(this.activity);
			layoutRight.addView(textview);
			textview.setText(text);
			textview.setTextSize(18);
			textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);			
			paramsInitial = textview.getLayoutParams();
			
			textviewSecondary = new TextView(this.activity);
			textviewSecondary.setTextSize(14);
			
			// Forced, so the title's layout params are set for the current mode even when the
			// detail line needs no adding or removing.
			switchDebugInt(true);
		}
		
		public Cfg.LocationDefinition getLocation()
		{
			return (Cfg.LocationDefinition)getTag();
		}

		/**
		 * Saves the title's own color on the first highlight and restores it on unhighlight; a row
		 * never highlighted is left untouched when cleared.
		 */
		public void highlight(boolean value)
		{
			if (value) {
				if (textColorDefault == 0) {
					textColorDefault = textview.getCurrentTextColor();
				}
				textview.setTextColor(0xff1111ff);
			} else {
				if (textColorDefault != 0) {
					textview.setTextColor(textColorDefault);
				}
			}
		}


		public void switchDebug()
		{
			switchDebugInt(false);
		}
		
		/**
		 * Adds or removes the detail line to match rt.cfg.gpsVerbose. The title's layout params
		 * are replaced only when the line moved or a rebuild is forced: with the captured initial
		 * params when the line is present, or with fill-parent params when the title stands alone.
		 */
		private void switchDebugInt(boolean forceRebuildLayout)
		{
			if (rt.cfg.gpsVerbose) {
				boolean layout = forceRebuildLayout;
				if (layoutRight.indexOfChild(textviewSecondary) == -1) {
					layoutRight.addView(textviewSecondary);
					layout = true;
				}
				if (layout) textview.setLayoutParams(paramsInitial);
				setMinimumHeight(68);
			} else {
				boolean layout = forceRebuildLayout;
				if (layoutRight.indexOfChild(textviewSecondary) != -1) {
					layoutRight.removeView(textviewSecondary);
					layout = true;
				}
				if (layout) textview.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				setMinimumHeight(55);
			}
		}


		public void setText(String value)
		{
			textview.setText(value);
		}
		
		/**
		 * Text is set even while the line is detached, so it appears once verbose mode attaches
		 * it.
		 */
		public void setDetails(String value)
		{
			textviewSecondary.setText(value);
		}
	}
}
