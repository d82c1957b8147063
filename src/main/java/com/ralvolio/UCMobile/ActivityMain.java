/*
 * Hosts the app's screens: a bound service object `rt` owns a stack of UCScreen objects, and this
 * activity displays whichever one is current. onStart binds the service and onServiceConnected
 * keeps it in `rt`; onStop cancels the timer, drops `rt` and unbinds. Screens tied to a bottom-bar
 * action call setContentViewBound, which builds the main layout once and uses recharge to load a
 * pager with the left neighbour, the current screen and the right neighbour, ordered by
 * `actionOrder`. Dialogs are created lazily: acquireIdd registers a creator under a new id and
 * onCreateDialog uses it up. A timer posts a task that makes unread-chat, active-call and
 * voicemail indicators blink.
 */
package com.ralvolio.UCMobile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.chats.ConversationFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageNewMetrics;
import com.ralvolio.UCMobile.screens.ScrNwCalls;
import com.ralvolio.UCMobile.screens.ScrNwChats;
import com.ralvolio.UCMobile.screens.ScrNwLocation;
import com.ralvolio.UCMobile.screens.ScrNwLocationMain;
import com.ralvolio.UCMobile.screens.ScrNwMail;
import com.ralvolio.UCMobile.screens.ScrNwPeople;
import com.ralvolio.UCMobile.screens.ScrNwTimeline;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;
import com.ralvolio.UCMobile.sys.VersionVerification;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ui.Ui;
import com.ralvolio.UCMobile.ui.UiRef;
import com.ralvolio.UCMobile.ui.ViewPager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ActivityMain extends AppCompatActivity implements ServiceConnection, UCScreen.ISearchMatch {
	/**
	 * Null until onServiceConnected, and reset to null on disconnect and in onStop. Several
	 * handlers below dereference it directly, so they rely on the service being connected while
	 * the activity is started.
	 */
	public Rt rt=null;
	/**
	 * Log tag. It is made unique per instance by the hex identity hash, so messages from different
	 * activity instances can be told apart.
	 */
	private final String strIdentity="UC.ActivityMain@"+Integer.toHexString(hashCode());

	/**
	 * Captured once, when the instance is constructed, and lower-cased.
	 */
	public final String DEFAULT_LANGUAGE=Locale.getDefault().getLanguage().toLowerCase();

	/**
	 * Three states: null means not checked yet; onResume sets it once per instance from the Play
	 * services availability check.
	 */
	private volatile Boolean canGooglePlay=null;

	/**
	 * Reports false both while unchecked and after a failed check.
	 */
	public boolean canGooglePlay(){
		return(canGooglePlay!=null && canGooglePlay);
	}

/**
 * Left-to-right order of the bottom-bar actions, which the pager follows for neighbours. For
 * example, "chat" has "people" on its left and "call" on its right.
 */
private static final Vector<String> actionOrder=new Vector<>(Arrays.asList(
	"people",
	"chat",
	"call",
	"mail",
	"timeline",
	"location"
));

	/**
	 * Static, so ids increase across every instance in the process and are never handed out twice;
	 * each acquireIdd takes the current value and increments it.
	 */
	private static int iddValue=0x7F000000;
	/**
	 * Guards both maps below, which are always updated together under this lock.
	 */
	private Object dialogWorksMutex=new Object();
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer,IDialogCreator> dialogCreators=new HashMap<>();
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer,String> dialogAnnotations=new HashMap<>();

	/**
	 * Registers a creator and a log annotation under a fresh id; onCreateDialog removes both
	 * entries, so each id serves one creation. The first call in a process returns 0x7F000000 and
	 * the next returns 0x7F000001.
	 */
	public int acquireIdd(String annotation, IDialogCreator dialogCreator){
		int value;
		synchronized(dialogWorksMutex){
			value=iddValue;
			iddValue++;
			dialogAnnotations.put(value, annotation);
			dialogCreators.put(value, dialogCreator);
		}
		UcLog.d(strIdentity,"acquireIdd "+Integer.toString(value)+": "+annotation);
		return(value);
	}
	public interface IDialogCreator{
		Dialog dialogCreatorCreate(int idd);
	}

	/**
	 * Finds the action to the right of the nearest bound screen on the stack, without wrapping.
	 * For example, a nearest bound "timeline" gives "location", and "location" gives null.
	 */
	private String getNextAction(){
		UCScreen scr=getNearestBound();
		if(scr!=null){
			String b=scr.boundButton();
			if(b!=null && b.length()>0){
				return(getNextAction(b,false));
			}
		}
		return(null);
	}
	private boolean canGoRight(){
		String next=getNextAction();
		if(next!=null){
			return(true);
		}
		return(false);
	}
	/**
	 * Walks from the top of the stack down and returns the first screen whose bound button is
	 * non-empty, or null if no screen on the stack is bound.
	 */
	private UCScreen getNearestBound(){
		for(int i=rt.uiStackSize()-1;i>=0;i--){
			UCScreen scr=rt.uiStackSwitchingToScreen(this,i);
			String bound=scr.boundButton();
			if(bound!=null && bound.length()>0){
				return(scr);
			}
		}
		return(null);
	}
	/**
	 * Unknown, null or empty actions give null. For the last entry, "location", the index becomes
	 * 6: with looped it maps to 6-6=0, which is "people"; without looped it gives null.
	 */
	private String getNextAction(String current, boolean looped){
		String next=null;
		if(current==null) return(null);
		if(current.length()==0) return(null);
		int i=actionOrder.indexOf(current);
		if(i>=0){
			i++;
			if(i>=actionOrder.size()){
				if(looped){
					next=actionOrder.get(i-actionOrder.size());
				}
			}else{
				next=actionOrder.get(i);
			}
		}
		return(next);
	}
	/**
	 * Mirror of getNextAction. For "people" with looped, the index -1 becomes -1+6=5, which is
	 * "location"; without looped it gives null.
	 */
	private String getPrevAction(String current, boolean looped){
		String prev=null;
		if(current==null) return(null);
		if(current.length()==0) return(null);
		int i=actionOrder.indexOf(current);
		if(i>=0){
			i--;
			if(i<0){
				if(looped){
					prev=actionOrder.get(i+actionOrder.size());
				}
			}else{
				prev=actionOrder.get(i);
			}
		}
		return(prev);
	}

	/**
	 * Resolves each action in three steps: take a single matching screen from the stack, else one
	 * the pager already holds, else a new one. "location" is served only when
	 * rt.umst.changeStatusAllowed is set; otherwise it, like any unknown action, yields null.
	 */
	private UCScreen getScreenForAction(String action){
		UCScreen screen=null;
		if(action==null) return(null);
		if("location".equals(action)&&rt.umst.changeStatusAllowed){
			screen=rt.uiStackPullSingle(ScrNwLocation.class,null);
			if(screen==null) screen=reuse(action,freeField.getScreens());
			if(screen==null) screen=new ScrNwLocationMain(rt);
		}else if("timeline".equals(action)){
			screen=rt.uiStackPullSingle(ScrNwTimeline.class,null);
			if(screen==null) screen=reuse(action,freeField.getScreens());
			if(screen==null) screen=new ScrNwTimeline(rt);
		}else if("people".equals(action)){
			screen=rt.uiStackPullSingle(ScrNwPeople.class,null);
			if(screen==null) screen=reuse(action,freeField.getScreens());
			if(screen==null) screen=new ScrNwPeople(rt);
		}else if("call".equals(action)){
			screen=rt.uiStackPullSingle(ScrNwCalls.class,null);
			if(screen==null) screen=reuse(action,freeField.getScreens());
			if(screen==null) screen=new ScrNwCalls(rt);
		}else if("mail".equals(action)){
			screen=rt.uiStackPullSingle(ScrNwMail.class,null);
			if(screen==null) screen=reuse(action,freeField.getScreens());
			if(screen==null) screen=new ScrNwMail(rt);
		}else if("chat".equals(action)){
			screen=rt.uiStackPullSingle(ScrNwChats.class,null);
			if(screen==null) screen=reuse(action,freeField.getScreens());
			if(screen==null) screen=new ScrNwChats(rt);
		}
		return(screen);
	}
	/**
	 * Called by bottom-bar button clicks with the button's action tag.
	 */
	private void onAction(View view, String action){
		if(action==null) return;
		UCScreen screen=getScreenForAction(action);
		if(screen!=null){
			// uiStackFallTo returns false when the screen is not on the stack; in that case the
			// screen is pushed instead.
			if(!rt.uiStackFallTo(screen)) rt.uiStackPush(screen);
		}else{
			// Removes ScrNwLocation screens from the stack and pushes a fresh ScrNwLocationMain
			// through the push at the end of this branch.
			if("location".equals(action)){
				rt.uiStackPop(ScrNwLocation.class,null);
				screen=new ScrNwLocationMain(rt);
			}else if("timeline".equals(action)){
				screen=rt.uiStackPullSingle(ScrNwTimeline.class,this);
				if(screen==null) screen=new ScrNwTimeline(rt);
			}else if("people".equals(action)){
				screen=rt.uiStackFallTo(ScrNwPeople.class,null);
				if(screen==null){
					rt.uiStackPush(new ScrNwPeople(rt),false);
				}else{
					screen=null;
				}
			}else if("call".equals(action)){
				screen=rt.uiStackPullSingle(ScrNwCalls.class,null);
				if(screen==null) screen=new ScrNwCalls(rt);
			}else if("mail".equals(action)){
				screen=rt.uiStackPullSingle(ScrNwMail.class,null);
				if(screen==null) screen=new ScrNwMail(rt);
			}else if("chat".equals(action)){
				screen=rt.uiStackPullSingle(ScrNwChats.class,null);
				if(screen==null) screen=new ScrNwChats(rt);
			}
			if(screen!=null) rt.uiStackPush(screen,false);
		}
	}

	/**
	 * Display objects and metrics are filled by getMetrics, in onCreate and after each
	 * configuration change; screenWidth and screenHeight are in pixels.
	 */
	private WindowManager windowManager=null;
	private Display display=null;
	private DisplayMetrics metrics=new DisplayMetrics();
	public int screenWidth;
	public int screenHeight;

	/**
	 * Also copies the title into the custom action-bar text view, which exists only once onCreate
	 * has run.
	 */
	@Override
	public void setTitle(CharSequence title){
		super.setTitle(title);
		if(textViewTitle!=null) textViewTitle.setText(title);
	}
	/**
	 * Posts to the UI thread, so screens can call it from any thread to refresh the location
	 * icons.
	 */
	public void setLocation(){
		if(runnableReflectLocation!=null) runOnUiThread(runnableReflectLocation);
	}

	/**
	 * Skips the root already shown. A root that still has a parent is detached first, because
	 * Android refuses to attach a view that already has one. The exception thrown and caught below
	 * only logs the caller's stack.
	 */
	@Override
	public void setContentView(View root){
		if(root==lastContentView) return;
		lastContentView=root;
		UcLog.i(strIdentity,"setContentView() "+root.toString());
		ViewParent parent=root.getParent();
		if(parent instanceof ViewGroup){
			UcLog.w(strIdentity,"setContentView() Removing from current parent: "+parent.toString());
			ViewGroup vg=(ViewGroup)parent;
			vg.removeView(root);
			// logs the caller's stack trace
			try{
				throw new Exception("Fake: Stack trace");
			}catch(Exception e){
				UcLog.ex(e);
			}
		}
		super.setContentView(root);
	}

	/**
	 * True only when width exceeds height, height is above 320 dp in pixels, and the API level is
	 * at least 13. At density 2.0, 1280x720 qualifies (720 > 640) but 800x480 does not.
	 */
	public boolean landscape(){
		DisplayMetrics dm=getResources().getDisplayMetrics();
		return(dm.widthPixels>dm.heightPixels&&dm.heightPixels>(320.0f*dm.density)&&VersionVerification.apiLevel()>=13);
	}
	public float density(){
		DisplayMetrics dm=getResources().getDisplayMetrics();
		return(dm.density);
	}

	/**
	 * A screen that pushed itself through a pager swipe matches scrPushed; the flag is cleared and
	 * the pager is not recharged again. A null boundButton, or a caller whose own boundButton() is
	 * null, gets a plain content view. Otherwise the main layout is built once and the pager is
	 * reloaded around the top of the stack.
	 */
	public void setContentViewBound(UCScreen callerScreen, View root, String boundButton){
		if(callerScreen==scrPushed){
			scrPushed=null;
		}else if(boundButton==null){
			setContentView(root);
			return;
		}else if(callerScreen!=null&&callerScreen.boundButton()==null){
			UcLog.e(strIdentity,"setContentViewBound() bound value ["+boundButton+"] is wrong for "+callerScreen.toString());
			setContentView(root);
			return;
		}else{
			if(mainField==null){
				// The orientation variant is chosen only on this first build; later configuration
				// changes keep the same mainField.
				mainField=(ViewGroup)LayoutInflater.from(this).inflate(landscape()?R.layout.layout_main_h:R.layout.layout_main,null,false);
				unreadMessagesIndicator=mainField.findViewById(R.id.main_image_chat_unread);
				callmanIndicator=mainField.findViewById(R.id.main_image_callman);
				voicemailIndicator=mainField.findViewById(R.id.main_image_voicemail);
				ArrayList<View>buttons=Ui.getViewsByTag(mainField,"button");
				// Reads the "act" tag first and falls back to "action"; buttons with neither do
				// nothing.
				View.OnClickListener listener=new View.OnClickListener(){
					@Override
					public void onClick(View v){
						String action=Ui.getTagValue(v,"act");
						if(action==null) action=Ui.getTagValue(v,"action");
						if(action!=null) onAction(v,action);
					}
				};
				for(int i=0;i<buttons.size();i++){
					buttons.get(i).setOnClickListener(listener);
				}
				ViewGroup ff=(ViewGroup)mainField.findViewById(R.id.free_field);
				// After each swipe, the pager is recharged around the newly current screen. Its
				// own screens serve as the reuse pool, and the stack is updated to match.
				freeField=new ViewPager(this,new ViewPager.Callback(){
					@Override
					public void afterScroll(ViewPager vp, int pos, UCScreen current){
						recharge(current,vp.getScreens(),true);
					}
				});
				ff.addView(freeField,-1,-1);
			}
			recharge(rt.uiStackPeek(),null,false);
		}
		runnableReflectLocation.run();
		UiRef.hideKeyboard(freeField);
		setContentView(mainField);
		// Chat entries show only when rt.allowLantalk is set; location entries follow the same
		// changeStatusAllowed rule as getScreenForAction.
		View viewChat=mainField.findViewById(R.id.main_section_chat);
		viewChat.setVisibility(rt.allowLantalk?View.VISIBLE:View.GONE);
		mainField.findViewById(R.id.main_sep1_chat).setVisibility(rt.allowLantalk?View.VISIBLE:View.GONE);
		mainField.findViewById(R.id.main_sep2_chat).setVisibility(rt.allowLantalk?View.VISIBLE:View.GONE);
		boolean locationSectionsVisible=rt!=null&&rt.umst!=null&&rt.umst.changeStatusAllowed;
		mainField.findViewById(R.id.main_section_location).setVisibility(locationSectionsVisible?View.VISIBLE:View.GONE);
		mainField.findViewById(R.id.main_sep1_location).setVisibility(locationSectionsVisible?View.VISIBLE:View.GONE);
		mainField.findViewById(R.id.main_sep2_location).setVisibility(locationSectionsVisible?View.VISIBLE:View.GONE);
		// Highlights the button whose "act" tag equals the bound action and makes all others
		// transparent.
		ArrayList<View> buttons=Ui.getViewsByTag(mainField,"button");
		for(int i=0;i<buttons.size();i++){
			View btn=buttons.get(i);
			String act=Ui.getTagValue(btn,"act");
			btn.setBackgroundResource(boundButton.equals(act)?(landscape()?R.drawable.background_title_gra_rev_h:R.drawable.background_title_gra_rev):android.R.color.transparent);
		}
		// Created once per start: onStop clears both timerTask and timer, so the next bound
		// content view schedules them again.
		if(timerTask==null){
			timerTask=new Runnable(){
				@Override
				public void run(){
					// Flips on each tick, so every indicator shows only on alternate ticks while
					// its condition holds and blinks every 900 ms. Visibility is set only when it
					// actually changes.
					timerTaskOdd=!timerTaskOdd;
					Rt tsk_rt=rt;
					if(tsk_rt==null) return;
					View unreadMessagesIndicator_=unreadMessagesIndicator;
					if(unreadMessagesIndicator_!=null){
						int old=unreadMessagesIndicator_.getVisibility();
						int v=timerTaskOdd&&ConversationFactory.hasUnread(tsk_rt)?View.VISIBLE:View.GONE;
						if(old!=v) unreadMessagesIndicator_.setVisibility(v);
					}
					View callmanIndicator_=callmanIndicator;
					if(callmanIndicator_!=null){
						int old=callmanIndicator_.getVisibility();
						CallMan callman=tsk_rt.callman;
						int v=timerTaskOdd&&callman!=null&&callman.callsGetCount()>0?View.VISIBLE:View.GONE;
						if(old!=v) callmanIndicator_.setVisibility(v);
					}
					View voicemailIndicator_=voicemailIndicator;
					if(voicemailIndicator_!=null){
						int old=voicemailIndicator_.getVisibility();
						int v=timerTaskOdd&&tsk_rt.newVoice>0?View.VISIBLE:View.GONE;
						if(old!=v) voicemailIndicator_.setVisibility(v);
					}
				}
			};
			try{
				if(timer==null) timer=new Timer();
				// Runs on the timer's thread after a 2000 ms delay, then every 900 ms. It posts
				// the work to the UI thread only once the indicators and rt.callman exist.
				timer.schedule(new TimerTask(){
					@Override
					public void run(){
						if(unreadMessagesIndicator==null) return;
						if(rt==null) return;
						if(rt.callman==null) return;
						runOnUiThread(timerTask);
					}
				},2000,900);
			}catch(Exception e){
				UcLog.ex(e);
			}
		}
	}
	/**
	 * Returns the first pool screen whose bound button exactly equals the action. It returns null
	 * for a null pool or an empty action.
	 */
	private UCScreen reuse(String action, UCScreen[] screensBusy){
		if(action==null) return(null);
		if(action.length()==0) return(null);
		if(screensBusy==null||action==null||action.length()<=0) return(null);
		for(int i=0;i<screensBusy.length;i++){
			if(screensBusy[i]!=null&&action.equals(screensBusy[i].boundButton())) return(screensBusy[i]);
		}
		return(null);
	}
	/**
	 * Moves focus to a dummy view, if the current layout has one, so no real input field holds
	 * focus.
	 */
	private void fixFocus(){
		View v=findViewById(R.id.dummy_focus);
		if(v!=null) v.requestFocus();
	}
	/**
	 * Set by recharge when a swipe pushes a screen, so the setContentViewBound that the push
	 * triggers skips a second recharge.
	 */
	private UCScreen scrPushed=null;
	/**
	 * When the screen was switched by a swipe, it is first made the stack top: pushed if absent,
	 * else the stack falls back to it. Bound screens get their actionOrder neighbours without
	 * wrapping, each found on the stack, then in the pool, then created. Unbound screens get the
	 * screen beneath them on the left and, on the right, the action after the nearest bound
	 * screen.
	 */
	private void recharge(UCScreen scr, UCScreen[] screensBusy, boolean screenSwitched){
		if(screenSwitched){
			scrPushed=scr;
			if(rt.uiStackIndexOf(scrPushed)<0) rt.uiStackPush(scrPushed,true); else rt.uiStackFallTo(scrPushed);
		}
		UCScreen scrOne=null;
		UCScreen scrTwo=null;
		String bound=scr.boundButtonStripped();
		if(bound!=null){
			// With "timeline" and location not allowed, the left side is "mail" and the right side
			// resolves to null, leaving that side of the pager empty.
			String prev=getPrevAction(bound,false);
			String next=getNextAction(bound,false);
			if(prev!=null){
				List<UCScreen> screens=rt.uiStackEnum(prev);
				if(screens.size()>0){
					scrOne=screens.get(0);
				}else{
					scrOne=reuse(prev,screensBusy);
				}
				if(scrOne==null){
					scrOne=getScreenForAction(prev);
				}
			}
			if(next!=null){
				List<UCScreen> screens=rt.uiStackEnum(next);
				if(screens.size()>0){
					scrTwo=screens.get(0);
				}else{
					scrTwo=reuse(next,screensBusy);
				}
				if(scrTwo==null){
					scrTwo=getScreenForAction(next);
				}
			}
		}else{
			// Example: stack [people, detail] with detail unbound. The left side is the people
			// screen; the nearest bound screen is people, so the right side is "chat".
			UCScreen scrPrev=null;
			if(rt.uiStackSize()>1){
				scrPrev=rt.uiStackSwitchingToScreen(this,rt.uiStackSize()-2);
			}
			String next=getNextAction();
			// Drops the right neighbour when it would be the same action as the left one.
			if(next!=null&&scrPrev!=null&&next.equals(scrPrev.boundButton())) next=null;
			if(next!=null){
				List<UCScreen> screens=rt.uiStackEnum(next);
				if(screens.size()>0){
					scrTwo=screens.get(0);
				}else{
					scrTwo=reuse(next,screensBusy);
				}
				if(scrTwo==null){
					scrTwo=getScreenForAction(next);
				}
			}
			scrOne=scrPrev;
		}
		freeField.recharge(scrOne,scr,scrTwo);
	}
	/**
	 * Removes the registration made by acquireIdd, so a second creation for the same id finds no
	 * creator. A missing creator, a creator that throws, or a null dialog all raise
	 * RuntimeException. The missing-creator message includes this instance's hash and the current
	 * activity's hash held by rt.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Integer idd=id;
		IDialogCreator dc;
		String annotation;
		synchronized(dialogWorksMutex){
			dc=dialogCreators.remove(idd);
			annotation=dialogAnnotations.remove(idd);
		}
		if(annotation==null) annotation="";
		UcLog.d(strIdentity,"onCreateDialog "+idd.toString()+": "+annotation);
		if(dc==null){
			String current=Integer.toHexString(hashCode());
			String previous=(rt.currentActivityGet()!=null)?Integer.toHexString(rt.currentActivityGet().hashCode()):"null";
			throw new RuntimeException(annotation+"/No creator for id "+idd.toString()+"; this:"+current+"; Rt.g:"+previous);
		}
		Dialog d=null;
		try{
			d=dc.dialogCreatorCreate(id);
		}catch(Exception e){
			throw new RuntimeException(annotation+" | "+e.toString());
		}
		if(d==null) throw new RuntimeException(annotation+" | No dialog created for id "+idd.toString());
		return(d);
	}

	/**
	 * requestWindowFeature has to come before super.onCreate and before any content is set. A
	 * custom action-bar view supplies back and menu buttons, with the menu button hidden by tag.
	 * The toolbar's padding and insets are zeroed so the custom view spans the full width.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		UcLog.init(this,"iLinkPro");
		UcLog.d(strIdentity,"onCreate");
		dumpIntent(strIdentity,getIntent());
		UncaughtExHandler.set(this);
		getMetrics();
		ActionBar ab=getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_title_gra));
		getSupportActionBar().setCustomView(R.layout.layout_title_part);
		titlePart=getSupportActionBar().getCustomView();
		textViewTitle=(TextView)titlePart.findViewById(R.id.title_text);
		titlePart.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					onBackPressed();
				}
			});
		Ui.setVisibilityByTag(titlePart,"menuButton",View.GONE);
		titlePart.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					onMenuPressed();
				}
			});
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		Toolbar parent=(Toolbar)ab.getCustomView().getParent();
		parent.setPadding(0,0,0,0);
		parent.setContentInsetsAbsolute(0,0);
	}
	/**
	 * Ignores binders of any other type. Otherwise it registers this activity as the current one
	 * and hides the service's notification.
	 */
	@Override
	public void onServiceConnected(ComponentName cn, IBinder bndr){
		UcLog.l(strIdentity,"onServiceConnected");
		if(!(bndr instanceof Rt.LocalBinder)) return;
		rt=((Rt.LocalBinder)bndr).getService();
		rt.startOnBoot=false;
		rt.currentActivitySet(this);
		rt.ntfHide();
		fixFocus();
	}
	@Override
	public void onServiceDisconnected(ComponentName cn){
		UcLog.l(strIdentity,"onServiceDisconnected");
		rt=null;
	}
	/**
	 * Binding starts before super.onStart; the busy spinner is cleared every time.
	 */
	@Override
	protected void onStart(){
		UcLog.l(strIdentity,"onStart");
		Rt.serviceBind(this,this);
		super.onStart();
		showBusy(false);
	}
	@Override
	protected void onRestart(){
		UcLog.l(strIdentity,"onRestart");
		super.onRestart();
	}
	/**
	 * The Play services check runs only on the first resume of an instance; a failure shows the
	 * library's error dialog. The timer task runs once immediately so the indicators are correct
	 * without waiting for a tick.
	 */
	@Override
	protected void onResume(){
		UcLog.l(strIdentity,"onResume");
		UCMobileRC.setLanguage(getResources());
		setLocation();
		if(canGooglePlay==null){
			int errCode=GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			canGooglePlay=(errCode==ConnectionResult.SUCCESS);
			if(!canGooglePlay){
				Dialog error=GooglePlayServicesUtil.getErrorDialog(errCode,this,0);
				error.show();
			}
		}
		_inBackground=false;
		super.onResume();
		if(rt!=null){
			rt.ntfHide();
			rt.checkExternalActions();
		}
		fixFocus();
		if(timerTask!=null) timerTask.run();
	}
	/**
	 * Marks the activity as background for isForeground, then lets the stack remove screens
	 * flagged for that.
	 */
	@Override
	protected void onPause(){
		UcLog.l(strIdentity,"onPause");
		_inBackground=true;
		if(rt!=null) rt.uiStackCheckAutoremove();
		super.onPause();
	}
	/**
	 * A cancelled Timer cannot schedule again, so it is set to null and rebuilt later. rt is
	 * released and the service unbound on every stop.
	 */
	@Override
	protected void onStop(){
		UcLog.l(strIdentity,"onStop");
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		timerTask=null;
		if(rt!=null){
			rt.currentActivityReset(this);
			rt=null;
		}
		unbindService(this);
		super.onStop();
	}
	@Override
	protected void onDestroy(){
		UcLog.l(strIdentity,"onDestroy");
		super.onDestroy();
	}
	private TextView textViewTitle=null;
	private View titlePart=null;
	public View getTitlePart(){
		return(titlePart);
	}

	/**
	 * Converts dp to pixels with the stored metrics: 10 at density 1.5 gives 15.
	 */
	public int getSize(int measure){
		return((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,measure,metrics));
	}

	/**
	 * In onCreate rt is still null, so no metrics message is sent; after a configuration change,
	 * connected screens are told.
	 */
	private void getMetrics(){
		windowManager=getWindowManager();
		display=windowManager.getDefaultDisplay();
		display.getMetrics(metrics);
		screenWidth=display.getWidth();
		screenHeight=display.getHeight();
		if(rt!=null){
			rt.uiStackSendMessage(new MessageNewMetrics());
		}
	}

	/**
	 * Logs action, data and each extra; any exception while reading is logged and swallowed.
	 */
	static public void dumpIntent(String identity, Intent i){
		try{
			if(i==null){
				UcLog.i(identity,"dumpIntent() intent == null");
				return;
			}
			UcLog.i(identity,"dumpIntent() action: "+i.getAction());
			UcLog.i(identity,"dumpIntent() data: "+i.getDataString());
			Bundle bundle=i.getExtras();
			if(bundle==null){
				UcLog.i(identity,"dumpIntent() bundle == null");
				return;
			}
			Set<String>keys=bundle.keySet();
			for(String k:keys){
				UcLog.i(identity,"["+k+"]"+bundle.get(k));
			}
		}catch(Exception e){
			UcLog.e(identity,e.toString());
		}
	}

	public void onMenuPressed(){
		openOptionsMenu();
	}

	/**
	 * If no screen consumes Back, the task moves behind others instead of finishing this activity.
	 */
	@Override
	public void onBackPressed(){
		if(!rt.uiStackBackPressed()) moveTaskToBack(true);
	}

	private boolean _inBackground=true;

	/**
	 * Back is routed to onBackPressed only while the service is connected; otherwise default
	 * handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg){
		if((rt!=null)&&(keyCode==KeyEvent.KEYCODE_BACK)){
			onBackPressed();
			return(true);
		}
		return(super.onKeyDown(keyCode,msg));
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu,v,menuInfo);
		if(rt==null) return;
		rt.uiStackContextMenu(menu,v,menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item){
		if(rt.uiStackContextMenuItem(item)) return(true);
		return(super.onContextItemSelected(item));
	}
	/**
	 * Rebuilds the whole menu each time it opens, so its items always reflect the current stack.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		if(!rt.uiStackOptionMenuCanShow()) return(false);
		return(onCreateOptionsMenu(menu));
	}
	/**
	 * Screens fill the cleared menu; an empty result gets one disabled placeholder item. Items
	 * with a numeric shortcut have it cleared, and the rest get
	 * SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		if(rt==null) return(false);
		menu.clear();
		rt.uiStackOptionMenu(menu);
		if(menu.size()==0){
			menu.add(rt.rc.str(UCMobileRCBase.IDS_NO_ACTIONS)).setEnabled(false);
		}
		for(int i=0;i<menu.size();i++){
			MenuItem mi=menu.getItem(i);
			char ns=mi.getNumericShortcut();
			if(ns!=0){
				mi.setNumericShortcut((char)0);
			}else{
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
		}
		return(true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The home item behaves like Back but never moves the task behind others.
		if(item.getItemId()==android.R.id.home){
			rt.uiStackBackPressed();
			return(true);
		}
		if(rt.uiStackOptionMenuItem(item)) return(true);
		return(super.onOptionsItemSelected(item));
	}
	public boolean isForeground(){
		return(!_inBackground);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		UcLog.l(strIdentity,"onConfigurationChanged");
		getMetrics();
	}
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	/**
	 * The bundle is emptied before super sees it, so no saved view state is restored; screens come
	 * from the service's stack.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		UcLog.l(strIdentity,"onRestoreInstanceState");
		savedInstanceState.clear();
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Matches only timeline screens whose sameFilter(null) is true.
	 */
	@Override
	public boolean ucScreenMatch(UCScreen scr){
		if(scr instanceof ScrNwTimeline){
			return(((ScrNwTimeline)scr).sameFilter(null));
		}
		return(false);
	}
	public void showBusy(boolean busy){
		setProgressBarIndeterminateVisibility(busy);
	}

	@Override
	public void onLowMemory(){
		UcLog.w(strIdentity,"MEMORY LOW!!!");
		UcLog.flush();
		if(rt!=null)
			rt.uiStackSendMessage(Message.messageLowMemory);
		super.onLowMemory();
	}
	/**
	 * heat is fixed at construction; stackPosition starts at -1 and invalid at false.
	 */
	public static class UiStackItem{
		final public int heat;
		public View view=null;
		public int stackPosition=-1;
		public boolean invalid=false;
		public UCScreen screen=null;
		public UiStackItem(int _heat){
			heat=_heat;
		}
	}

	private View lastContentView=null;
	private View unreadMessagesIndicator=null;
	private View callmanIndicator=null;
	private View voicemailIndicator=null;
	private ViewGroup mainField=null;
	private ViewPager freeField=null;
	/**
	 * Copies fields into locals before use and stops at the first missing layout, service,
	 * location or view, so partial state causes no update.
	 */
	private Runnable runnableReflectLocation=new Runnable(){
		@Override
		public void run(){
			ViewGroup vg=mainField;
			if(vg==null) return;
			Rt rt_=rt;
			if(rt_==null) return;
			UCCurrentLocation loc=rt_.currentLocation;
			if(loc==null) return;
			int imageId=Rt.newImageIdForLocationType(loc.LocationType);
			ImageButton ib=(ImageButton)vg.findViewById(R.id.main_image_location);
			if(ib==null) return;
			ib.setImageResource(imageId);
			ImageView ib2=(ImageView)vg.findViewById(R.id.main_image_availability);
			if(ib2==null) return;
			ib2.setImageResource(loc.Available?R.drawable.nw_locations_available16:R.drawable.nw_locations_unavailable16);
		}
	};
	private Timer timer=null;
	private Runnable timerTask=null;
	private boolean timerTaskOdd=false;
	protected void runOnPermission(String permission, App.IPermissionCallbackSimple callback){
		runOnPermissions(new String[]{permission},callback);
	}
	private Hashtable<Integer,App.IPermissionCallbackSimple>pendingPermissionRequests=new Hashtable<>();
	/**
	 * A null callback does nothing. If every permission is already granted, the callback runs at
	 * once with true; otherwise it is stored under a new request code until the result arrives.
	 */
	protected void runOnPermissions(String[] permissions, App.IPermissionCallbackSimple callback){
		if(callback==null) return;
		if(App.checkPermissionsGranted(this,permissions)){
			callback.onPermissionResult(true);
		}else{
			int requestCode=App.getPermissionRequestCode();
			synchronized(pendingPermissionRequests){
				pendingPermissionRequests.put(requestCode,callback);
			}
			App.requestPermissions(this,permissions,requestCode);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		App.onRequestPermissionsResult(new App.IPermissionRequest(){
			@Override
			public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
				App.IPermissionCallbackSimple callback;
				synchronized(pendingPermissionRequests){
					callback=pendingPermissionRequests.remove(requestCode);
				}
				if(callback!=null){
					callback.onPermissionResult(App.arePermissionResultsAllGranted(grantResults));
				}
			}
		},requestCode,permissions,grantResults);
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}
}
