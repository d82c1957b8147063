/*
 * Turns a dial target (a recent item, a phone, a mailbox contact, a search hit or a formatted
 * number) into a callback request sent through rt.umst. Each entry point builds a DialDest and
 * sometimes runs its extension through the asynchronous phone formatter first. It then reaches
 * showDialFrom(DialDest), which stores the target in the shared dest field. tryBatchDial tries to
 * finish using only the saved callback settings; if it cannot, DialogFrom asks the user and saves
 * the choice. Both paths end in reqDial, which may format the callback number, records the
 * recent-dial entry and issues a voice mail or call request; dest must be set before tryBatchDial,
 * DialogFrom or reqDial run, since all three read it.
 */
package com.ralvolio.UCMobile;

import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvolio.UCMobile.messages.MessageRecentDialsUpdate;
import com.ralvolio.UCMobile.screens.ScrNwDialog;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.umst.PhoneFormatter;

import java.util.Vector;

/**
 * Acts as a mailbox-search caller, where the first hit is dialed at once, and as a phone
 * formatter, where a formatted number becomes a new dial target.
 */
public class Dialer
    implements MbxSearch.ICaller , PhoneFormatter
{
//------------------------------------------------------------------------------
  public static class DialDest
  {
//........................................
    public DialDest( String s )
    {
      // The type is derived from the string at once, so a number whose parsed form has seven or
      // more characters becomes external and a shorter one internal, per the static extTypeDetect.
      ext = s;
      
      extTypeDetect();
    }
    
//........................................
    public DialDest()
    {
    }
    
    /**
     * Records what reqDial writes into the recent-dials list. With bReplace false the values are
     * taken only when no recent data is set yet, so a caller that already chose its own entry (a
     * recent item or a contact) keeps it when showDialFrom later offers ext and title as a
     * default.
     */
    public void auxSet( String strAuxRecentData
                      , String strAuxRecentTitle
                      , long   lAuxRecentMbx
                      , boolean bReplace ) 
    {
      if ( bReplace || auxRecentData == null )
      {
        auxRecentData  = strAuxRecentData;
        auxRecentTitle = strAuxRecentTitle;
        auxRecentMbx   = lAuxRecentMbx;
      }
    }
    
    /**
     * Falls back to ext when title is null or empty; DialogFrom uses this as its window title.
     */
    public String toString()
    {
      if ( ( title != null ) && ( title.length() > 0 ) ) return title; else return ext;
    }
    
    /**
     * Used when placing a direct call, so the number as the user typed it wins over the formatted
     * one. Never returns null: when both values are null or empty an empty string comes back.
     */
    public String getWithUserInputPreferable()
    {
      // user input is preferred (if any)
      
      if ( extUserInput != null && extUserInput.length() > 0 ) return extUserInput;
      
      if ( ext != null && ext.length() > 0 ) return ext;
      
      return "";      
    }
    
    /**
     * Mirror of the previous method: the internal extension wins, the typed text is the fallback,
     * and an empty string comes back when both are null or empty.
     */
    public String getWithInternalValuePreferable()
    {
      // internal value is preferred (if any)
      
      if ( ext != null && ext.length() > 0 ) return ext;

      if ( extUserInput != null && extUserInput.length() > 0 ) return extUserInput;
      
      return "";
    }
    
    /**
     * Must be called again after ext changes, since extType is not kept in step with ext on its
     * own.
     */
    public void extTypeDetect()
    {
      extType = Dialer.extTypeDetect( ext );
    }
    
    /**
     * Initialised to empty strings so toString and the getters never meet null unless a caller
     * assigns one.
     */
    public String        title          = "";
    public String        ext            = "";
    public String        extUserInput   = "";
    /**
     * Defaults to external, so a DialDest built with the no-argument constructor counts as
     * external until a caller or extTypeDetect sets it.
     */
    public int           extType        = CallMan.Phone.EXTTYPE_EXTERNAL;
    public String        pbxNodeId      = "";
    /**
     * Null means reqDial updates no recent-dials entry; auxSet also treats null as unset.
     */
    public String        auxRecentData  = null;
    public String        auxRecentTitle = null;
    public long          auxRecentMbx   = 0;
  }
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  private Rt          rt;

//........................................
  private DialDest dest;

//........................................
  private ActivityMain getActivity()
  {
    // Prefers the activity given at construction and otherwise asks rt for the current one, which
    // may be null when none is shown.
    if ( activity != null ) return activity;
        
    return rt.currentActivityGet();
  }

  private ActivityMain activity = null;
//------------------------------------------------------------------------------
  
//------------------------------------------------------------------------------
  public static int extTypeDetect( String s )
  {
    // Classifies by the length of the parsed number, not the raw text, so characters dropped by
    // parsePhoneNo do not count. A null, empty or unparsable input gives EXTTYPE_NONE.
    if ( s == null ) return CallMan.Phone.EXTTYPE_NONE;
    
    if ( s.length() == 0 ) return CallMan.Phone.EXTTYPE_NONE;
    
    //------------------------
    s = ScrDial.parsePhoneNo( s, false, false );
    if ( s == null ) return CallMan.Phone.EXTTYPE_NONE;
    // A parsed result of exactly six characters is still internal; seven or more is external.
    if ( s.length() == 0 ) return CallMan.Phone.EXTTYPE_NONE;
    //------------------------
  
    return s.length() > 6 ? CallMan.Phone.EXTTYPE_EXTERNAL : CallMan.Phone.EXTTYPE_INTERNAL; // long numbers are type 2, short ones type 1
  }
//------------------------------------------------------------------------------
  
//------------------------------------------------------------------------------
  public Dialer( Rt rt, ActivityMain activity )
  {
    // The activity may be null; getActivity then falls back to rt's current activity.
    this.rt       = rt;
    this.activity = activity;
  }
//------------------------------------------------------------------------------


//------------------------------------------------------------------------------
  public void showDial()
  {
    // Same as showDial(false): the pushed screen is not marked for autoremove.
    showDial( false );
  }
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  public void showDial( boolean autoremoveObsolete )
  {
    ScrDial scr = new ScrDial( rt, null );
    rt.uiStackPush( scr, true );
    if ( autoremoveObsolete ) scr.autoremove = true;
  }
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  private boolean tryBatchDial()
  {
    // Tries to complete the request without UI, from the saved callback settings and the shared
    // dest. Returns true once a call was placed or reqDial was started, and false whenever the
    // dialog is needed: show-each-time is on, the configured source yields no destination, a check
    // fails or anything throws.
    try
    {
      boolean bTelephony = rt.tel.canPlaceAndReceiveCalls();
    
      // Checked before every other rule, so the setting to always see the dialog overrides even
      // direct dialing.
      if ( rt.cfg.callBackShowEachTime ) 
        return false;
    
      //------------------------
      // Try to dial directly (only for destination type 2)
      //------------------------
      if ( rt.cfg.callBackAllowDirect && dest.extType == CallMan.Phone.EXTTYPE_EXTERNAL && bTelephony )
      {
        // A direct call bypasses reqDial, so this path makes no recent-dials update and shows no
        // callback toast.
        rt.tel.placeCall( dest.getWithUserInputPreferable() );
        
        return true;
      }
      //------------------------
      
      //------------------------
      // Detect destination
      //------------------------
      String strDestination = "";
      int    extTypeDestination = CallMan.Phone.EXTTYPE_EXTERNAL;
      String strPbxNodeId = "";
      boolean bNeedsFormat = true;
      boolean bShowCallbackBanner = false;
      
      // callBackKind 3 (direct) has no case here: when direct dialing was not possible above,
      // strDestination stays empty and the method returns false, so the dialog is shown.
      switch ( rt.cfg.callBackKind )
      {
        case 1: // specified number
        {
          // The configured number is only validated here; its unparsed text is what gets used as
          // the destination.
          if ( ScrDial.parsePhoneNo( rt.cfg.callBackSpecified ) == null ) return false;   
          
          strDestination   = rt.cfg.callBackSpecified;
          extTypeDestination = Dialer.extTypeDetect( rt.cfg.callBackSpecified );
        }
        break;
                  
        case 2: // own phone
        {
          // Own-phone callback needs a device that can take calls; without one the dialog is shown
          // instead.
          if ( !bTelephony ) return false;
          
          // An empty formatted copy means the own number has not been formatted yet (doDialogDial
          // clears it when the number changes), so the raw configured number is used and
          // formatting stays on.
          if ( rt.ownPhoneNumberFormatted.length() == 0 )
          {
            if ( ScrDial.parsePhoneNo( rt.cfg.ownPhone ) == null ) return false;   

            strDestination = rt.cfg.ownPhone;
          }
          else
          {
            bNeedsFormat = false;
            strDestination = rt.ownPhoneNumberFormatted;
          }
                
          extTypeDestination = Dialer.extTypeDetect( strDestination );
          bShowCallbackBanner = true;
        }
        break;
                  
        case 0: // registered extension
        {
          // Looks up the registered phone by PhoneAddrID; if none matches, strDestination stays
          // empty and the dialog is shown.
          long lPhoneId = rt.cfg.callBackRegistered;

          for ( int i = 0; i < rt.phones.size(); i++ )
          {
            UCLocationPhone ucp = rt.phones.elementAt( i );   

            if ( ucp.PhoneAddrID == lPhoneId )
            {
              strDestination = ucp.Extension;
              extTypeDestination = ucp.ExtType;
              strPbxNodeId = ucp.PBXNodeID;
              break;
            }
          }
        }     
        break;
      
        case 4: // current location
        {
          // Ext may be null here, which the null check below turns into a false result.
          strDestination = rt.currentLocation.Ext;
          extTypeDestination = rt.currentLocation.ExtType;
        }          
        break;
      }
      //------------------------
      
      //------------------------
      // Destination not found?
      //------------------------
      if ( strDestination == null ) return false;
      if ( strDestination.length() == 0 ) return false;
      //------------------------
      
      if ( bShowCallbackBanner )
      {
        // On this path only the own-phone source shows the banner, before the request is sent.
        rt.showCallBackBanner();
      }
            
      // Formatting is asked for only for external destinations not already formatted; an own
      // number with a cached formatted copy, or an internal registered extension, is passed on
      // unchanged with its PBX node id.
      reqDial( bNeedsFormat && ( extTypeDestination == CallMan.Phone.EXTTYPE_EXTERNAL ), strDestination, extTypeDestination, strPbxNodeId );
      
      return true;
    }
    catch ( Exception e )
    {
      // Any failure ends in false so the user still gets the dialog.
      Log.e( strIdentity, "tryBatchDial() " + e.toString() );
      
      return false;
    }
  } 
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  public void showDialFromWithDestFormat( final DialDest dest )
  {
    // Formats dest.ext asynchronously and only then goes on to showDialFrom; this method returns
    // before the dial starts.
    Log.d( strIdentity, "showDialFromWithDestFormat()" );
    
    PhoneFormatter pf = new PhoneFormatter()
    {
      public void PhoneFormatResult( String extOriginal, String title, String extFormatted, boolean bSucceeded, Object tag )
      {
        // The formatted value replaces dest.ext; the original text is not copied into extUserInput
        // on this path.
        Log.d( strIdentity, 
               "showDialFromWithDestFormat() Got result" );
        
        //------------------------
        // Use the formatted value instead of the original input
        //------------------------
        dest.ext = extFormatted;
        
        //------------------------
        // Continue on the UI thread
        //------------------------
        getActivity().runOnUiThread
        (
          new Runnable()
          {
            public void run()
            {
              Log.d( strIdentity, 
                     "showDialFromWithDestFormat() Starting showDialFrom()" );
              
              // Run through runOnUiThread because showDialFrom may build and push a dialog, which
              // Android requires on the UI thread.
              showDialFrom( dest );
            }
          }
        );
        //------------------------
      }
    };
    
    // The extra arguments are null; the result comes back only through pf.
    rt.umst.PhoneFormat( pf, dest.ext, null, null );
  }
//------------------------------------------------------------------------------
  
//------------------------------------------------------------------------------
  public void showDialFrom( Cfg.RecentItem ri )
  {
    // The recent entry is fixed here, before formatting changes ext, so the list is later updated
    // with the item's own data, title and mailbox id rather than the formatted number.
    DialDest dest = new DialDest();
    dest.title = ri.title;
    dest.ext   = ri.data;
    dest.auxSet( ri.data, ri.title, ri.mbxId, true ); 
    
    showDialFromWithDestFormat( dest );
  }
//------------------------------------------------------------------------------
  
//------------------------------------------------------------------------------
  public void showDialFrom( UCPhoneBase phone )
  {
    // Type and node come from the phone. Only a phone whose type is NONE is formatted first; any
    // other goes straight on.
    DialDest dest = new DialDest();
    dest.title     = phone.getTitle();
    dest.ext       = phone.Extension;
    dest.extType   = phone.ExtType;
    dest.pbxNodeId = phone.PBXNodeID;

    if ( phone.ExtType == CallMan.Phone.EXTTYPE_NONE )
    {
      showDialFromWithDestFormat( dest );
    }
    else
    {
      showDialFrom( dest );
    }    
  }
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  public void showDialFrom( DialDest dest )
  {
    // Every path to a dial passes here. The extension and title are offered as the recent entry,
    // with mailbox 0, only when the caller set none.
    Log.d( strIdentity, "showDialFrom()" );
    
    dest.auxSet( dest.ext, dest.title, 0, false );
    // Must be stored before tryBatchDial, which reads it; it stays the target for the dialog and
    // reqDial until the next call replaces it.
    this.dest = dest;
    
    if ( tryBatchDial() ) return;
    
    Log.d( strIdentity, "showDialFrom() Starting UI" );

    //------------------------
    // UI needed
    //------------------------
    ActivityMain am = getActivity();
    // Without an activity no dialog can be built, so the request ends here with nothing shown.
    if ( am == null ) return;
    
    rt.uiStackPush( new DialogFrom( rt, getActivity() ) );
  }
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  public void showDialFrom( UCContactRuntime contact )
  {
    // The target is the contact's mailbox with mailbox type; the recent entry, replacing any
    // default, is the mailbox followed by a colon, with the mailbox id.
    DialDest dest = new DialDest();
    dest.title = contact.toString();
    dest.ext = contact.Mailbox;
    dest.extType = CallMan.Phone.EXTTYPE_MAILBOX;   
    dest.auxSet( contact.Mailbox + ":", contact.toString(), contact.MailboxID, true );
    
    showDialFrom( dest );
  }
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  class DialogFrom extends ScrNwDialog
  {
    /**
     * Option fields stay null when the option is not offered: radioDirect and textDirect need
     * telephony and an external target, radioSelf and textSelf need telephony.
     */
    private ButtonExt     btnDial      = null;
    private CheckBox      chkShow      = null;
    private RadioGroup    group        = null;
    private RadioButton   radioDirect  = null;
    private RadioButton   radioCurrent = null;
    private RadioButton   radioRegistered = null;
    private RadioButton   radioSelf = null;
    private RadioButton   radioManual = null;
    private LinearLayout  layoutWorkArea = null;
    private EditText      textDirect = null;
    private Spinner       extensions = null;
    private UcEditText    textSelf = null;
    private UcEditText    textManual = null;
    private UcEditText    textCurrent = null;

  //........................................
    private void checkEnableDial()
    {
      // Enables Dial only when the checked option has something to dial: a spinner selection, a
      // typed number that parses to a non-empty string, or the current-location or direct option,
      // which need no input. Each branch returns on success; every other case, an exception
      // included, falls through to disabling.
      try
      {
        // Only one radio in the group can be checked, so a registered option without a spinner
        // selection fails every later test and ends disabled.
        if ( radioRegistered != null && radioRegistered.isChecked() )
        {
          if ( extensions.getSelectedItem() != null )
          {
            btnDial.setEnabled( true );
            return;
          }
        }
  
        if ( radioCurrent != null && radioCurrent.isChecked() )
        {
          btnDial.setEnabled( true );
          return;
        }
  
        if ( radioSelf != null && radioSelf.isChecked() )
        {
          // The typed text is trimmed before parsing, and Dial is enabled only when parsePhoneNo
          // returns a non-empty string.
          String strNumber = textSelf.getText().toString().trim();
  
          strNumber = ScrDial.parsePhoneNo( strNumber  );
          if ( strNumber != null )
          {
            if ( strNumber.length() > 0 )
            {  
              btnDial.setEnabled( true );
              return;
            }
          }
        }
  
        if ( radioDirect != null && radioDirect.isChecked() )
        {
          btnDial.setEnabled( true );
          return;
        }
  
        if ( radioManual != null && radioManual.isChecked() )
        {
          String strNumber = textManual.getText().toString().trim();
  
          strNumber = ScrDial.parsePhoneNo( strNumber  );
          if ( strNumber != null )
          {
            if ( strNumber.length() > 0 )
            {  
              btnDial.setEnabled( true );
              return;
            }
          }
        }
      }
      catch ( Exception e )
      {
        Log.e( strIdentity, "checkEnableDial() " + e.toString() );
      }

  
      btnDial.setEnabled( false );
    }
  //......................................
    public DialogFrom( Rt rt, ActivityMain am )
    {
      // Builds the whole dialog in code and reads the outer dest, so showDialFrom must have stored
      // it first.
      super( rt );
  
      setTitle( dest.toString() );
  
      // Starts from the saved callback kind; below it may become 3 so the direct option is
      // preselected.
      int iCallBackKind = rt.cfg.callBackKind;
  
     
      LinearLayout layout = new LinearLayout( am );
      layout.setOrientation( LinearLayout.VERTICAL );
      // Side padding is a twentieth of the screen width and the minimum width four fifths; on a
      // 1080-pixel-wide screen that is 54 pixels per side and at least 864 pixels.
      layout.setPadding( am.screenWidth / 20, 8, am.screenWidth / 20, 8 );
      layout.setMinimumWidth( am.screenWidth * 4 / 5 );
      
      ScrollView sv = new ScrollView( am );
      sv.addView( layout );
      
      setContentView( sv );
      
      TextView text = new TextView( am );
      text.setTextSize( 16.0F );
      text.setText( rt.rc.str( R.id.DIAL_DESTINATION ) );
      text.setGravity( Gravity.CENTER );
      layout.addView( text );
  
      chkShow = new CheckBox( am );
      chkShow.setText( rt.rc.str( R.id.CFG_CALLBACK_SHOW_EACH_TIME ) );
      // Shows the stored setting; it is written back only when Dial is pressed.
      chkShow.setChecked( rt.cfg.callBackShowEachTime );
      layout.addView( chkShow );
  
      group = new RadioGroup( am );
      layout.addView( group );
  
      if ( rt.tel.canPlaceAndReceiveCalls() ) 
      {
        // Direct dialing is offered only for an external target on a device that can place calls,
        // the same rule tryBatchDial uses.
        if ( dest.extType == CallMan.Phone.EXTTYPE_EXTERNAL )
        {
          if ( rt.cfg.callBackAllowDirect )
          {
            // When direct dialing is already allowed it becomes the preselected option, even if
            // another callback kind is saved.
            iCallBackKind = 3; // direct
          }
  
          radioDirect = new RadioButton( am );
          radioDirect.setText( rt.rc.str( R.id.DIAL_DIRECTLY ) );
          group.addView( radioDirect );
        }
      }
  
      radioCurrent = new RadioButton( am );
      radioCurrent.setText( rt.rc.str( R.id.DIAL_CURRENT ) );
      group.addView( radioCurrent );
  
      radioRegistered = new RadioButton( am );
      radioRegistered.setText( rt.rc.str( R.id.CALLBACK_REGISTERED ) );
      group.addView( radioRegistered );
  
      radioManual = new RadioButton( am );
      radioManual.setText( rt.rc.str( R.id.ENTER_MANUALLY ) );
      group.addView( radioManual );
  
      // Own-phone callback is offered only on a device that can take calls.
      if ( rt.tel.canPlaceAndReceiveCalls() )
      {
        radioSelf = new RadioButton( am );
        radioSelf.setText( rt.rc.str( R.id.OWN_PHONE_NUMBER ) );
        group.addView( radioSelf );
      }
  
      layoutWorkArea = new LinearLayout( am );
      layoutWorkArea.setOrientation( LinearLayout.VERTICAL );
      layout.addView( layoutWorkArea );
      
      if ( radioDirect != null )
      {
        textDirect = new EditText( am );
        // Disabled: it only shows an info text about direct dialing.
        textDirect.setEnabled( false );
        textDirect.setText( rt.rc.str( R.id.DIAL_DIRECT_INFO ) );
      }
  
      extensions = new Spinner( am );
  
      // The spinner lists rt.phones in order, so its positions match the indexes in the loop
      // below.
      ArrayAdapter<Object> spinnerAdapter = new ArrayAdapter<Object>( am, android.R.layout.simple_spinner_item, rt.phones.toArray() );
      spinnerAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
  
      extensions.setAdapter( spinnerAdapter );
  
      try
      {
        long lPhoneId = rt.cfg.callBackRegistered;
        // Preselects the saved registered phone by PhoneAddrID; with no match the spinner keeps
        // its default selection.
        for ( int i = 0; i < rt.phones.size(); i++ )
        {
          UCLocationPhone ucp = rt.phones.elementAt( i );
  
          if ( ucp.PhoneAddrID == lPhoneId )
          {
            extensions.setSelection( i );
            break;
          }
        }
      }
      catch ( Exception ex )
      {
        Log.e( strIdentity, "createDialogDialFrom() Selecting a registered extension: " + ex.toString() );
      }
  
      // Selection changes re-run the enable check, since the registered option depends on a
      // spinner selection.
      extensions.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
        {
          public void onItemSelected( AdapterView<?> parent, View view,
              int position, long id )
          {
            checkEnableDial();
          }
  
          public void onNothingSelected( AdapterView<?> parent )
          {
            checkEnableDial();
          }
        } );
  
      if ( radioSelf != null )
      {
        textSelf = new UcEditText( am );
        textSelf.setInputType( InputType.TYPE_CLASS_PHONE );
        // Prefilled with the saved own number; doDialogDial compares against it to decide whether
        // the cached formatted copy is still valid.
        textSelf.setText( rt.cfg.ownPhone );
        textSelf.setHint( rt.rc.str( R.id.PHONE_NUMBER ) );
        // Returning false lets the key event go on to the field; the listener only re-checks the
        // Dial button.
        textSelf.setOnKeyListener( new View.OnKeyListener()
        { 
          public boolean onKey( View v, int keyCode, KeyEvent event ) 
          { 
            checkEnableDial();
            return false;
          } 
        } );
      }
  
      textManual = new UcEditText( am );
      textManual.setInputType( InputType.TYPE_CLASS_PHONE );
      textManual.setHint( rt.rc.str( R.id.PHONE_NUMBER ) );
      // Prefilled with the last specified callback number.
      textManual.setText( rt.cfg.callBackSpecified );
      textManual.setOnKeyListener( new View.OnKeyListener()
      { 
        public boolean onKey( View v, int keyCode, KeyEvent event ) 
        { 
         checkEnableDial();
          return false;
        } 
      } );
  
      textCurrent = new UcEditText( am );
      textCurrent.setInputType( InputType.TYPE_CLASS_PHONE );
      // Read-only display of the current location's extension, filled in each time that option is
      // checked.
      textCurrent.setFocusable( false );
      textCurrent.setEnabled( false );
  
      btnDial = new ButtonExt( am );
      btnDial.setText( rt.rc.str( R.id.MBX_DLG_DIAL ) );
      // Stays disabled until checkEnableDial finds a usable option.
      btnDial.setEnabled( false );
      btnDial.setOnClickListener( new View.OnClickListener()
      {
        public void onClick( View v )
        {
          doDialogDial();
        }
      } );
      
      layout.addView( btnDial );
  
      //------------------------
      // Select preferable behavior
      //------------------------
      group.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
      {
        // Rebuilds the work area on each change so only the widget of the checked option is shown,
        // then refreshes the Dial button.
        public void onCheckedChanged( RadioGroup group, int checkedId )
        {
          layoutWorkArea.removeAllViews();
  
          if ( radioRegistered != null )
          {
            if ( radioRegistered.isChecked() )
            {
              layoutWorkArea.addView( extensions );
            }
          }
  
          if ( radioCurrent != null )
          {
            if ( radioCurrent.isChecked() )
            {
              layoutWorkArea.addView( textCurrent );
              // Re-read on every selection, so a location change after the dialog opened is shown.
              textCurrent.setText( rt.currentLocation.Ext );
            }
          }
  
          if ( radioSelf != null )
          {
            if ( radioSelf.isChecked() )
            {
              layoutWorkArea.addView( textSelf );
            }
          } 
          
          if ( radioDirect != null )
          {
            if ( radioDirect.isChecked() )
            {
              layoutWorkArea.addView( textDirect );
            }
          } 
  
          if ( radioManual != null )
          {
            if ( radioManual.isChecked() )
            {
              layoutWorkArea.addView( textManual );
            }
          }
          
          checkEnableDial();
        }
      } );
  
      // The listener is registered before this preselection, so checking a radio here already
      // fills the work area and sets the Dial button. If the kind matches no offered option,
      // nothing is checked, the work area stays empty and Dial stays disabled.
      switch ( iCallBackKind )
      {
        case 4: // current location
        {
          if ( radioCurrent != null )
            radioCurrent.setChecked( true );
        }
        break;
      
        case 0: // registered extension
        {
          if ( radioRegistered != null )
            radioRegistered.setChecked( true );
        }
        break;
      
        case 2: // own phone
        {
          if ( radioSelf != null )
            radioSelf.setChecked( true );
        }
        break;
  
        case 3: // direct
        {
          if ( radioDirect != null )
            radioDirect.setChecked( true );
        }
        break;
  
        case 1: // specified number
        {
          if ( radioManual != null )
            radioManual.setChecked( true );
        }
        break;
      }
      //------------------------
    }
  //......................................
    private void doDialogDial()
    {
      // Turns the checked option into a callback number, saves it as the new callback setting and
      // sends the request; a validation failure logs a warning and leaves the dialog open.
      try
      {
        String str = "";
        String pbxNode = "";
        int extType = CallMan.Phone.EXTTYPE_EXTERNAL;
        boolean bNeedsFormatting = true;
    
        // Only stored in memory here; it is saved by the cfg.save call of the chosen branch.
        if ( chkShow != null )
          rt.cfg.callBackShowEachTime = chkShow.isChecked();
    
        if ( radioRegistered != null && radioRegistered.isChecked() )
        {
          // A null selection returns before any save, leaving the dialog open.
          UCLocationPhone ucp = (UCLocationPhone) extensions.getSelectedItem();
          if ( ucp == null )
          {
            Log.w( strIdentity, "doDialogDial() No extension selected" );
            return;
          }
    
          // Saving kind 0 with the phone id lets tryBatchDial reuse this choice next time without
          // the dialog, unless show-each-time is on.
          rt.cfg.callBackKind = 0;
          rt.cfg.callBackRegistered = ucp.PhoneAddrID;
    
          rt.cfg.save();
          
          str        = ucp.Extension;
          extType    = ucp.ExtType;
          pbxNode    = ucp.PBXNodeID;
        }
        else
        {
          if ( radioCurrent != null && radioCurrent.isChecked() )
          {
            rt.cfg.callBackKind = 4;
            rt.cfg.save();
            
            str        = rt.currentLocation.Ext;
            extType    = rt.currentLocation.ExtType;
          }
          else
          {
            if ( radioSelf != null && radioSelf.isChecked() )
            {
              // Validated with parsePhoneNo but stored as typed and trimmed, unlike the manual
              // branch, which stores the parsed form.
              str = textSelf.getText().toString().trim();
              
              if ( ScrDial.parsePhoneNo( str  ) == null )
              {
                Log.w( strIdentity, "doDialogDial() Can not parse own number" );
                return;                
              }
            
              // A changed own number drops the cached formatted copy, so it is formatted again
              // before use.
              if ( !str.equals( rt.cfg.ownPhone ) )
              {
                rt.cfg.ownPhone = str;
                
                //------------------------
                // we'll be formatting again if selected
                //------------------------
                rt.ownPhoneNumberFormatted = "";
              }
      
              rt.cfg.callBackKind = 2;
              rt.cfg.save();
  
              //------------------------
              // can use last formatted number
              //------------------------
              if ( ( rt.ownPhoneNumberFormatted.length() == 0 ) && ( rt.cfg.ownPhone.length() > 0 ) )
              {
                // Right after a number change the cache is empty, so the raw number is sent with
                // formatting on; with a cached copy that copy is sent unformatted.
                bNeedsFormatting = true;
                str              = rt.cfg.ownPhone;
                extType          = Dialer.extTypeDetect( str );
              }
              else
              {
                bNeedsFormatting = false;
                str              = rt.ownPhoneNumberFormatted;
                extType          = Dialer.extTypeDetect( str );
              }
              
              // The banner appears only when the own number is external.
              if ( extType == CallMan.Phone.EXTTYPE_EXTERNAL ) rt.showCallBackBanner();
            }
            else
            {
              if ( radioDirect != null && radioDirect.isChecked() )
              {
                // Persisted, so later external targets on this device are dialed directly by
                // tryBatchDial without the dialog.
                rt.cfg.callBackAllowDirect = true;
  
                rt.cfg.save();
    
                // Like tryBatchDial's direct path this skips reqDial: no recent-dials update and
                // no toast.
                rt.tel.placeCall( dest.getWithUserInputPreferable() );
  
                dismiss();
                
                return;
              }
    
              if ( radioManual != null && radioManual.isChecked() )
              {
                str = textManual.getText().toString().trim();

                // Stores and dials the parsed form, so the saved callBackSpecified is what
                // parsePhoneNo returned.
                str = ScrDial.parsePhoneNo( str  );
                if ( str == null )
                {
                  Log.w( strIdentity, "doDialogDial() Can not parse specified number" );
                  return;
                }
                
                rt.cfg.callBackKind = 1;
                rt.cfg.callBackSpecified = str;
      
                rt.cfg.save();
                
                extType = Dialer.extTypeDetect( str );
              }
            }
          }
        }
    
        //------------------------
        // Only type 2 destinations get formatted
        //------------------------
        if ( extType != CallMan.Phone.EXTTYPE_EXTERNAL ) bNeedsFormatting = false;
        
        // Closed first; with formatting, reqDial only continues once the formatter answers.
        dismiss();
    
        reqDial( bNeedsFormatting, str, extType, pbxNode );
      }
      catch ( Exception ex )
      {
        // Any exception is only logged.
        Log.e( strIdentity, "doDialogDial() " + ex.toString() );
      }
    }
  }
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  private void reqDial( boolean bNeedsPreformatting, String strExt, int extType, String strPbxNodeId )
  {
    // When formatting is needed the request continues in the formatter's callback with the
    // formatted number and an empty PBX node id; otherwise it goes straight on with the given node
    // id.
    if ( bNeedsPreformatting )
    {
      PhoneFormatter pf = new PhoneFormatter()
      {
        public void PhoneFormatResult( String ext, String title, String extFormatted, boolean bSucceeded, Object tag )
        {
          // The extType passed in is kept; only the extension text is replaced by its formatted
          // form.
          reqDial( extFormatted, extType, "" );
        }
      };
      
      rt.umst.PhoneFormat( pf, strExt, null, null );
    }
    else
    {
      reqDial( strExt, extType, strPbxNodeId );
    }  
  }
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  private void reqDial( String strExt, int extType, String strPbxNodeId )
  {
    // The entry is updated, the list re-sorted and saved, and a message sent through the UI stack
    // so screens can refresh.
    if ( dest.auxRecentData != null )
    {
      rt.cfg.recentDials.updateRecentItem( dest.auxRecentData, dest.auxRecentTitle, dest.auxRecentMbx );
      rt.cfg.recentDials.sortRecentItems();
      rt.cfg.save();
      rt.uiStackSendMessage( new MessageRecentDialsUpdate() );
    }
    
    // The request kind follows the type of the dial target in dest, not of the callback number;
    // the inline value marks voice mail.
    if ( dest.extType == 99 ) // voice mail
    {
      // The last argument is the negation of aaAskPassword, so it is true when the password prompt
      // is turned off.
      rt.umst.UCVoiceMail( strExt, extType, strPbxNodeId, ! rt.cfg.aaAskPassword );  
    }
    else
    {
      // Sends the callback number with its type and node first, then dest's extension, type and
      // node, with false as the final flag.
      rt.umst.UCCall( strExt, extType, strPbxNodeId, dest.ext, dest.extType, dest.pbxNodeId, false );
    }
    
    // Shown for both voice mail and call requests.
    rt.ntf().showToast( false, rt.rc.str( R.id.CALLBACK_REQUESTING ), R.drawable.nw_actions_answer );
  }
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  //------------------------------------------------------
  public void mailboxSearchResult( Vector<UCContactRuntime> vc, MbxSearch m, Object tag, long lTotal, int iChunkSize )
  //------------------------------------------------------
  {
    // Dials the first contact of the result; the total and chunk size are not used.
    showDialFrom( vc.get( 0 ) );
  }
  //------------------------------------------------------
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  //------------------------------------------------------
  public String mailboxSearchValidate( Vector<UCContactRuntime> vc, MbxSearch m, Object tag, long lTotal, int iChunkSize )
  //------------------------------------------------------
  {
    // Returns null for every result set.
    return null;
  }
  //------------------------------------------------------

  //------------------------------------------------------
  public void PhoneFormatResult( String extOriginal, String title, String extFormatted, boolean bSucceeded, Object tag )
  //------------------------------------------------------
  {
    // Builds a fresh target rather than reusing dest; the title falls back to the formatted number
    // when null or empty.
    DialDest dest = new DialDest();
    
    dest.title          = title;
    
    if ( ( title == null ) || ( title.length() <= 0 ) )
    {
      dest.title = extFormatted;
    }
    
    //------------------------
    // assigning this way also in case (title != null)
    //------------------------
    dest.ext            = extFormatted;
    // Keeping the original text lets a direct call use what the user typed, while reqDial's call
    // request sends the formatted ext.
    dest.extUserInput   = extOriginal;
    // The type is detected from the formatted number, so ext must be assigned before this call.
    dest.extTypeDetect();
    //------------------------
    
    showDialFrom( dest );
  }
  //------------------------------------------------------
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  private final static String strIdentity = "UC.Dialer";
//------------------------------------------------------------------------------
}
