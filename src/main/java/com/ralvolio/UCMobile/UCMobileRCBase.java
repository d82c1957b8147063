/*
 * Maps named integer text ids to display strings in one of several languages, read from a UTF-8
 * resource named strings.txt next to this class. The int constants are the ids callers pass in.
 * str(id, lang) first rewrites an id found as the first element of a pair in Texts.R_IDS, then
 * tries a per-language entry and falls back to a language-neutral one, returning an empty string
 * when both are absent. The resource is parsed into one HashMap when the nested Texts class is
 * initialised, on the first call to str(id, lang), and the shown code only reads that map
 * afterwards. The instance overload str(id) supplies the shared static langDetected as the
 * language.
 */
package com.ralvolio.UCMobile;

import com.esna.log.UcLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Instances hold no state of their own: str(int) is the only instance member, and it reads the
 * static langDetected, so every instance resolves an id the same way at a given moment.
 */
public class UCMobileRCBase
{
	/**
	 * Each id is a compile-time constant, so Java copies its value into the classes that use it;
	 * changing a number here means recompiling those classes too. str(id, lang) takes the bare
	 * int, so ids under different prefixes (IDS_, ANDROID_STR_, ERR_, STR_, A_, IPHONE_) share one
	 * key space, and declaration order does not follow numeric order. Search for a value before
	 * reusing it.
	 */
	public static final int	IDS_LANGNAME_NATIVE					= 5;
	public static final int	IDS_APP_NAME_J2ME							= 6;
	public static final int	IDS_APP_BUILD     						= 10;
	/**
	 * Parenthesised values such as (193) are plain int literals; the brackets change nothing. The
	 * IDS_LOC_ texts here take 193 to 196 in declaration order.
	 */
	public static final int	IDS_LOC_WILLBE								= (193);
	public static final int	IDS_LOC_UNTILCHANGE						= (194);
	public static final int	IDS_LOC_UNTILSCHED						= (195);
	public static final int	IDS_LOC_TILLTIME							= (196);
	public static final int	IDS_ERR_SETLOCATFAILED                     	= (197);
	public static final int	IDS_ERR_WRONGPASSWORD						= (199);
	public static final int	IDS_ERR_NOMAILBOX							= (200);
	public static final int	IDS_ERR_INVALIDVER							= (201);
	public static final int	IDS_ERR_WITHSTATUS						= (202);
	public static final int	IDS_ERR_CANTPARSE							= (204);
	public static final int	IDS_ERR_CONNINTERRUPTED                    	= (207);
	public static final int	IDS_ERR_SEARCH_FAILED             		= (213);
	public static final int	IDS_AUTOLOGIN								= (229);
	public static final int	IDS_COMPANY									= (317);	
	public static final int	IDS_CHANGE								= (164);
	public static final int	IDS_ME									= (171);
	public static final int	IDS_DISMISS								= (270);
	public static final int	IDS_MISSED								= (168);
	public static final int	IDS_ANSWERED								= (167);
	public static final int	IDS_MAILBOX									= (141);	
	public static final int	IDS_LAP									= (149);	
	public static final int	IDS_MNU_ABOUT							= (63);
	public static final int	IDS_LOC_USECALENDAR                   	= (186);
	/**
	 * The location types from in-office to temporary take 51 to 59, but MEETING (54) is declared
	 * after AWAYONBUSINESS (55), so declaration order is not id order here.
	 */
	public static final int	IDS_LOCT_INOFFICE                     	= (51);
	public static final int	IDS_LOCT_LUNCH                        	= (52);
	public static final int	IDS_LOCT_HOME                         	= (53);
	public static final int	IDS_LOCT_AWAYONBUSINESS               	= (55);
	public static final int	IDS_LOCT_MEETING                      	= (54);
	public static final int	IDS_LOCT_OUTOFTOWN                    	= (56);
	public static final int	IDS_LOCT_VACATION                     	= (57);
	public static final int	IDS_LOCT_EXTABSENCE                   	= (58);
	public static final int	IDS_LOCT_TEMPORARY                    	= (59);
	public static final int	IDS_LOCATION                          	= (174);
	public static final int	IDS_LOCATION_SHORTCUT                 	= (919);
	public static final int	IDS_LANTALK                           	= (176);
	public static final int	IDS_AVAILABILITY                      	= (175);
	public static final int	IDS_DIAL                              	= (117);		
	/**
	 * The configuration field ids lie between 21 and 30 and are declared out of numeric order (29,
	 * 30, 24, 22, 21).
	 */
	public static final int	IDS_CFG_MAILBOX                      	=  29;
	public static final int	IDS_CFG_PASSWORD                         =  30;
	public static final int	IDS_CFG_UPLOADCALLS 					=  24;
	public static final int	IDS_CFG_PORT 						=  22;
	public static final int	IDS_CFG_SERVER 						=  21;
	public static final int IDS_CANT_ADD_WORKGROUP						= 368;	
	public static final int	IDS_DEL_FROM_WORKGROUP				= (344);
	public static final int	IDS_GRP_DELETE_CONFIRM                = (155);	
	public static final int	IDS_AVAILABLE           				= (151);
	public static final int	IDS_LANGUAGE							= (365);
	public static final int	IDS_CAP_OK								= (300);
	public static final int	IDS_DELETE							= (311);	
	public static final int	IDS_CONTACT                		= (346);
	public static final int	IDS_DIAL_OPTIONS							= (363);
	public static final int	IDS_CANT_CHANGE_PASSWORD				= (752);
	public static final int	IDS_DETAILS =237;
	public static final int	IDS_CONTACTS =266;
	public static final int	IDS_AA_ASK_PASSWORD                  = (779);
	public static final int	IDS_LOCSVC_ON_QUESTION				= (782);
	public static final int	IDS_DIAL_DESTINATION					= (766);
	public static final int	IDS_AA_ASK_PASSWORD_NOTES            = (780);
	public static final int	IDS_CREATE                  = (781);
	public static final int	IDS_EXTENSION_EDIT_QUESTION           = (783);
	public static final int	IDS_EXTENSION_EDIT_ANSWER_SET         = (784);
	public static final int	IDS_EXTENSION_EDIT_ANSWER_EDIT        = (785);
	public static final int	IDS_EXTENSION_TOO_SHORT               = (786);
	public static final int	IDS_LANTALK_SEARCH_RESULTS=(770);
	public static final int	IDS_CONTACT_WITH_NO_NUMBER			= (687);
	public static final int	IDS_CALL_WITH							= (772);	
	public static final int	IDS_ANDROID_START_SCREEN_TIP		= (793);
	/**
	 * ERR_AUTH_ERROR (1047) and ERR_ACCOUNT_MISSED (1048) start the ERR_ range that continues with
	 * the ERR_HTTP_ ids further down.
	 */
	public static final int	ERR_ACCOUNT_MISSED					= (1048);
	public static final int	ERR_AUTH_ERROR						= (1047);
	public static final int	ERR_DISCOVERY							= (1058);
	public static final int IDS_AA =(756);
	public static final int IDS_AA_NUMBER =(755);
	public static final int IDS_ACTIONS = (695);

	// Call actions
	public static final int	ANDROID_STR_SELF_CALLBACK							= (397);
	/**
	 * These call-action ids occupy 395 to 401, with ANDROID_STR_USE_CURRENT_EXT placed apart at
	 * 1031. Several are also targets in R_IDS, so changing one of these values changes what str
	 * returns for the paired R_IDS entry as well.
	 */
	public static final int	ANDROID_STR_SPECIFY   						= (396);
	public static final int	ANDROID_STR_CALL_REQUESTED 				= (395);

	public static final int	ANDROID_STR_USE_REGISTERED_EXT                = (400);
	public static final int	ANDROID_STR_USE_CURRENT_EXT                   = (1031);
	public static final int	ANDROID_STR_DIAL_FROM                         = (401);
	public static final int	ANDROID_STR_DIRECT_CALL                       = (398);
	public static final int	ANDROID_STR_DIRECT_CALL_DESC                  = (399);
	public static final int	ANDROID_STR_MWI_IS_ON                         = (421);
	public static final int	ANDROID_STR_MWI_IS_OFF                        = (422);
	public static final int	ANDROID_STR_IS_TYPING                         = (423);
	public static final int	ANDROID_STR_HANGUP_REPORTED                   = (424);
	
	// Contact actions
	public static final int	ANDROID_STR_ADDRESSBOOK                   = (403);	
	public static final int	ANDROID_STR_FOLLOW_CALENDAR                   = (407);	
	public static final int	ANDROID_STR_CREATE_NEW                   = (408);	
	public static final int	ANDROID_STR_NEW_CONVERSATION                  = (409);
	public static final int	ANDROID_STR_NAV_QUICK                         = (410);
	public static final int	ANDROID_STR_NAV_FULL                          = (411);
	
	// Location items
	public static final int	ANDROID_STR_LOADING                           = (412);
	/**
	 * The duration ids are 413 to 416 but are declared as 413, 416, 414, 415; the numbers, not the
	 * order here, define the keys.
	 */
	public static final int	ANDROID_STR_FOR_NEXT_X_MIN                    = (413);
	public static final int	ANDROID_STR_TILL_TOMORROW                     = (416);
	public static final int	ANDROID_STR_FOR_NEXT_1_HOUR                   = (414);
	public static final int	ANDROID_STR_FOR_NEXT_X_HOURS                  = (415);
	
	public static final int	ANDROID_STR_TOMORROW                          = (418);
	public static final int	ANDROID_STR_YESTERDAY                         = (419);
	
	public static final int	ANDROID_STR_CONVERSATIONS                     = (420);	
	
	public static final int	ANDROID_STR_ADD_MAILBOX                         = (426);
	
	public static final int	ANDROID_STR_NO_MAILBOXES_FOUND                = (427);
	public static final int	ANDROID_STR_TOO_MANY_MAILBOXES_FOUND          = (428);
	public static final int	ANDROID_STR_CANT_ADD_MAILBOX                  = (429);
	
	public static final int	ANDROID_STR_ON_THE_PHONE_BUSY                 = (430);
	public static final int	ANDROID_STR_ON_THE_PHONE                      = (431);
	public static final int	ANDROID_STR_OFF_THE_PHONE                     = (432);
	
	public static final int	ANDROID_STR_CANT_CREATE_CONVERSATION          = (437);
	
	public static final int	ANDROID_STR_SELECT_CALLS_INOUT_BOTH          = (438);
	
	public static final int	ANDROID_STR_LOCATION_SVC                      = (440);
	public static final int	ANDROID_STR_CANT_RENAME_GROUP		          = (425);
	
	public static final int	ANDROID_STR_LOCATION_EDIT                     = (443);
	public static final int	ANDROID_STR_LOCATION_FAILURE                  = (444);
	public static final int	ANDROID_STR_LOCATION_FAILURE_EXT              = (445);
	
	public static final int	ANDROID_STR_LOCATION_NO                       = (446);
	public static final int	ANDROID_STR_LOCATION_NAME                     = (447);
	public static final int	ANDROID_STR_LOCATION_SIZE                     = (448);
	public static final int	ANDROID_STR_LOCATION_SIZE_HOUSE               = (449);
	public static final int	ANDROID_STR_LOCATION_SIZE_CAMPUS              = (450);
	public static final int	ANDROID_STR_LOCATION_SIZE_TOWN                = (451);
	
	public static final int	ANDROID_STR_LOCATION_TO_SET                   = (452);
	public static final int	ANDROID_STR_LOCATION_NONE         			  = (453);
	public static final int	ANDROID_STR_LOCATION_GPSCHANGED           	  = (454);

	/**
	 * Notification setting ids sit in two separate ranges: 735 to 738, and 840 to 841.
	 */
	public static final int	ANDROID_SHOW_STATUS_BAR_ICON					= (841);	
	public static final int	ANDROID_STR_SETTINGS_NTF_TIP			= (736);
	public static final int	ANDROID_STR_SETTINGS_NTF_LANTALK		= (737);
	public static final int	ANDROID_STR_SETTINGS_NTF_NEWCALL		= (738);
	public static final int	ANDROID_STR_SETTINGS_NTF				= (735);
	public static final int	ANDROID_STR_SETTINGS_NTF_MWI			= (840);
	
	/**
	 * Single sign-on messages take 903 to 908 consecutively; SINGLE_SIGNON further down takes the
	 * next value, 909.
	 */
	public static final int	ANDROID_STR_SSO_ERR_ABORT						= (903);
	public static final int	ANDROID_STR_SSO_ERR_NO_REMOTE_ACC				= (904);
	public static final int	ANDROID_STR_SSO_ERR_WITH_CODE					= (905);
	public static final int	ANDROID_STR_SSO_ERR_NETWORK						= (906);
	public static final int	ANDROID_STR_SSO_SELECT_ACCOUNT_LABEL			= (907);
	public static final int	ANDROID_STR_SSO_ACCOUNT_LEGACY					= (908);
	
	
	/**
	 * These two extend the IDS_LOCT_ location-type family, whose other members sit at 51 to 59,
	 * into 900 and 901.
	 */
	public static final int	IDS_LOCT_MOBILE						= 900;
	public static final int	IDS_LOCT_REMOTE						= 901;
	public static final int	IDS_CANT_CONNECT_EXP				= 739;
	/**
	 * Disconnect reason ids mostly sit between 739 and 746, but the SSL case is placed far off at
	 * 1090.
	 */
	public static final int	IDS_DISCONNECTED_NETWORK_ERROR		= 741;
	public static final int	IDS_DISCONNECTED_NETWORK_SSL= 1090;
	public static final int	IDS_DISCONNECTED_PROTO				= 743;
	public static final int	IDS_DISCONNECTED_TIMEOUT			= 740;
	public static final int	IDS_DISCONNECTED_GENERIC			= 742;
	public static final int	IDS_DISCONNECTED_SERVER_INVALIDPARAMS	= 744;	
	public static final int	IDS_DISCONNECTED_SERVER_CREDENTIALS	= 746;
	
	public static final int	IDS_CFG_SECTION_TELEPHONY				= (732);
	public static final int	IDS_CFG_TELEPHONY_OWNNUMBER				= (733);
	
	/**
	 * The two GPS positioning ids (809, 810) are apart from the distance-unit ids 822, 823 and 825
	 * below.
	 */
	public static final int	IDS_GPS_POSITIONING			= 809;
	public static final int	IDS_GPS_POSITIONING_ENABLE	= 810;
	public static final int	IDS_GPS_DISTANCE_M			= 822;
	public static final int	IDS_GPS_DISTANCE_KM			= 823;
	public static final int	IDS_GPS_DISTANCE_MI			= 825;
	
	public static final int	IDS_CALLMAN_TITLE			= 696;
	/**
	 * The call-manager ids are consecutive in declaration order: recording states 697 to 700, call
	 * states 701 to 711, actions 712 to 726, then 727 to 730. IDS_CALLMAN_NEW_CALL jumps to 734.
	 */
	public static final int	IDS_CALLMAN_RECSTATE_IDLE				= 697;
	public static final int	IDS_CALLMAN_RECSTATE_PAUSED				= 698;
	public static final int	IDS_CALLMAN_RECSTATE_RECORDING			= 699;
	public static final int	IDS_CALLMAN_RECSTATE_UNKNOWN			= 700;
	
	public static final int	IDS_CALLMAN_STATE_CALLING				= 701;
	public static final int	IDS_CALLMAN_STATE_DIALING				= 702;
	public static final int	IDS_CALLMAN_STATE_CONNECTED				= 703;
	public static final int	IDS_CALLMAN_STATE_ONHOLD				= 704;
	public static final int	IDS_CALLMAN_STATE_PLAYINGPROMPT			= 705;
	public static final int	IDS_CALLMAN_STATE_LEAVINGMESSAGE		= 706;
	public static final int	IDS_CALLMAN_STATE_FINISHED				= 707;
	public static final int	IDS_CALLMAN_STATE_ANSWERED				= 708;
	public static final int	IDS_CALLMAN_STATE_MISSED				= 709;
	public static final int	IDS_CALLMAN_STATE_DIALED				= 710;
	public static final int	IDS_CALLMAN_STATE_UNKNOWN				= 711;
	
	public static final int	IDS_CALLMAN_ACT_ANSWER					= 712;
	public static final int	IDS_CALLMAN_ACT_ANSWERNREC				= 713;
	public static final int	IDS_CALLMAN_ACT_CALLBACK				= 714;
	public static final int	IDS_CALLMAN_ACT_HANDOVER				= 715;
	public static final int	IDS_CALLMAN_ACT_HANGUP					= 716;
	public static final int	IDS_CALLMAN_ACT_HOLD					= 717;
	public static final int	IDS_CALLMAN_ACT_RECALL					= 718;
	public static final int	IDS_CALLMAN_ACT_RECCONTINUE				= 719;
	public static final int	IDS_CALLMAN_ACT_RECPAUSE				= 720;
	public static final int	IDS_CALLMAN_ACT_RECSTART				= 721;
	public static final int	IDS_CALLMAN_ACT_RECSTOP					= 722;
	public static final int	IDS_CALLMAN_ACT_REMOVE					= 723;
	public static final int	IDS_CALLMAN_ACT_STOPHOLD				= 724;
	public static final int	IDS_CALLMAN_ACT_TAKEMSG					= 725;
	public static final int	IDS_CALLMAN_ACT_TRANSFER				= 726;
	public static final int	IDS_CALLMAN_USE_DEFAULT					= 727;
	public static final int	IDS_CALLMAN_THIS_DEVICE_NUMBER			= 728;
	public static final int	IDS_CALLMAN_ANSWERNREC_AT_TITLE			= 729;
	public static final int	IDS_CALLMAN_ANSWER_AT_TITLE				= 730;
	public static final int	IDS_CALLMAN_NEW_CALL					= 734;
	
	// Call action buttons
	public static final int IDS_ACT_VIDEO_CHAT 		= 1066;
	/**
	 * These button ids are declared out of order; by value they run VIDEO_CHAT 1066, REJECT 1067,
	 * HANGUP 1068, ANSWER 1069, with COPY apart at 1084.
	 */
	public static final int IDS_ACT_ANSWER 			= 1069;
	public static final int IDS_ACT_HANGUP 			= 1068;
	public static final int IDS_ACT_REJECT 			= 1067;
	public static final int IDS_ACT_COPY 			= 1084;

	/**
	 * Apart from the two at 1082 and 1083 below, the ERR_ ids lie between 1047 and 1058. This
	 * block's members are declared in mixed numeric order.
	 */
	public static final int ERR_NO_TOKEN 													= (1050);
	public static final int ERR_HTTP_WRONG_REPLY 					=	(1052);
	public static final int ERR_USER_BREAK 												= (1051);
	public static final int ERR_HTTP_LOAD													=	(1054);
	public static final int ERR_HTTP_REQUEST_EXCEPTION 						=	(1055);
	public static final int ERR_HTTP_ERROR																= (1053);
	public static final int ERR_HTTP_NO_DATA															= (1056);

	public static final int	ERR_EXCEPTION														= (1049);
	
	/**
	 * These two take 1082 and 1083, directly before IDS_ACT_COPY at 1084.
	 */
	public static final int ERR_CANNOT_DISCOVER_SERVER								  = (1082);	
	public static final int	ERR_NOT_AVAILBLE_FOR_VIDEO									= (1083);
	
	
	public static final int IDS_BRIEF	  = (842);
	
	/**
	 * Geo sharing and pin ids run consecutively from 887 to 898 in declaration order.
	 */
	public static final int IDS_GEO_SHARE = 887;
	public static final int IDS_GEO_DETECT_ERR = 888;
	public static final int IDS_GEO_DETECT_ERR_DETAILS = 889;
	public static final int IDS_GEO_SHARE_TITLE = 890;
	public static final int IDS_GEO_SHARE_CONFIRM = 891;
	public static final int IDS_GEO_RECEIVED = 892;
	public static final int IDS_GEO_SENT = 893;
	public static final int IDS_GEO_DETECTING = 894;
	public static final int IDS_GEO_USE_NETWORK = 895;
	public static final int IDS_GEO_NETWORK_READY = 896;
	public static final int IDS_GEN_PIN = 897;
	public static final int IDS_GEN_PINNED = 898;	

	// Call saved state names
	public static final int A_STA_FINISHED_FAX_SUCCESS			  				= (862);
	/**
	 * The fax state ids span 861 to 865 but are declared in the order 862, 865, 861, 863, 864.
	 */
	public static final int A_STA_FINISHED_FAX_SUCCESS_PAGES 	  				= (865);
	public static final int A_STA_FINISHED_FAX_FAILURE			  				= (861);
	public static final int A_STA_RECEIVING_FAX					  				= (863);
	public static final int A_STA_RECEIVING_FAX_PAGE			  				= (864);
	
	public static final int A_NEWUSERNAME_NOTES = 1059;
	public static final int A_NEWUSERNAME_INTRO = 1060;

	public static final int IDS_GPS_LOC_OUTSIDE 										= (833);
	public static final int IDS_GPS_LOC_OUTSIDE_DESC 										= (834);
	// Callback service
	public static final int IDS_CALLBACK_SRV_NUM										= (836);
	public static final int IDS_CALLBACK_AA												= (835);	
	public static final int IDS_CALLBACK_SRV_NUM_DESC						= (837);
	public static final int IDS_CALLBACK_BANNER_TEXT						= (838);	
	
	public static final int IDS_DIALER_MSG_NEED_CONNECTION										= (831);
	
	public static final int CFG_SHORT_TIME_FORMAT =  3;
    /**
     * IDS_OK (332) is a different id from IDS_CAP_OK (300) declared above, so the two can hold
     * different texts.
     */
    public static final int IDS_OK                 = 332;
    public static final int IDS_STR_R_U_SURE       = 307;

    public  static final int IDS_NO                 = 170;
    public  static final int IDS_OPT_NET            = 49;
    public  static final int IDS_OPT_UI             = 48;

    /**
     * The menu ids lie between 63 and 96, interleaved with the IDS_MNU_ constants declared
     * elsewhere in this class.
     */
    public  static final int IDS_MNU_CANCEL         = 71 ;
    public  static final int IDS_MNU_CLOSE          = 69 ;
    public  static final int IDS_MNU_GRP_ADD        = 76 ;
    public  static final int IDS_MNU_GRP_DELETE     = 78 ;
    public  static final int IDS_MNU_LOGIN          = 79 ;
    public  static final int IDS_MNU_LOGOUT         = 80 ;
    public  static final int IDS_MNU_ACCEPT         = 82 ;
    public  static final int IDS_MNU_APPLY          = 83 ;
    public  static final int IDS_MNU_HIST_OUTGO     = 89 ;
    public  static final int IDS_MNU_HIST_MISSE     = 90 ;
    public  static final int IDS_MNU_HIST_ANSWE     = 91 ;
    public  static final int IDS_MNU_FILTER         = 96 ;
    public  static final int IDS_MNU_ITM_DETAILS    = 95 ;

    public  static final int    IDS_RECONNECT           = 268;

    public  static final int    IDS_MNU_BACK            = 70;
    public  static final int    IDS_MNU_CLEARHISTORY    = 67;
    public  static final int    IDS_MNU_ITM_DELETE      = 94;
    public  static final int    IDS_MNU_LOG             = 64;
    public  static final int    IDS_MNU_LOGCLEAR        = 66;
    public  static final int    IDS_MSG_USER_UNREACHABLE = 1075;
    public  static final int    IDS_MWI_NOTES           = 754;
    public  static final int    IDS_NAME                = 173;
    public  static final int    IDS_NAME_OR_MAILBOXNO_HINT = 771;
    public  static final int    IDS_NOTIFICATION        = 132;
    public  static final int    IDS_NO_ACTIONS          = 731;
    public  static final int    IDS_NTFS                = 692;
    public  static final int    IDS_NTFS_GLOBALLY_DISABLED = 691;
    public  static final int    IDS_NTF_LOCATION        = 133;
    public  static final int    IDS_NTF_OFFHOOK         = 331;
    public  static final int    IDS_NTF_ONHOOK          = 330;
    public  static final int    IDS_NTF_POPUP           = 683;
    public  static final int    IDS_NUMBER_OR_MAILBOX_HINT = 769;
    public  static final int    IDS_OPT_START_ON_BOOT   = 879;
    public  static final int    IDS_OUTBOUND_CALL_CONTROL = 832;
    public  static final int    IDS_OUTGOING            = 166;
    public  static final int    IDS_PAGE                = 134;
    public  static final int    IDS_PASSWORD_CHANGE_NOTES = 748;
    public  static final int    IDS_PASSWORD_CHANGE_REQUIRED = 747;
    public  static final int    IDS_PASSWORD_NEW        = 750;
    public  static final int    IDS_PASSWORD_OLD        = 749;
    public  static final int    IDS_PHONENUMBER         = 260;
    /**
     * IDS_POSITIONING_ ids are listed alphabetically here; by value the positioning options fill
     * 844 to 860, with IDS_POSITIONING_SETTINGS at 790 and IDS_POSITIONING_ADD_LOCATION at 792
     * outside that block.
     */
    public  static final int    IDS_POSITIONING         = 851;
    public  static final int    IDS_POSITIONING_ACCURACY = 852;
    public  static final int    IDS_POSITIONING_ACCURACY_NOTES = 853;
    public  static final int    IDS_POSITIONING_ACCURACY_UNLIMITED = 854;
    public  static final int    IDS_POSITIONING_ADD_LOCATION = 792;
    public  static final int    IDS_POSITIONING_GPS_POLL_PERIOD = 858;
    public  static final int    IDS_POSITIONING_INTERSECTIONS_FIX_REQ = 857;
    public  static final int    IDS_POSITIONING_INTERSECTIONS_LIST = 855;
    public  static final int    IDS_POSITIONING_INTERSECTION_AND = 856;
    public  static final int    IDS_POSITIONING_MODE    = 844;
    public  static final int    IDS_POSITIONING_MODESIMPLE_MIXED = 860;
    public  static final int    IDS_POSITIONING_MODESIMPLE_NETWORK = 859;
    public  static final int    IDS_POSITIONING_MODE_GPS = 847;
    public  static final int    IDS_POSITIONING_MODE_GPS_DESC = 848;
    public  static final int    IDS_POSITIONING_MODE_MIXED = 849;
    public  static final int    IDS_POSITIONING_MODE_MIXED_DESC = 850;
    public  static final int    IDS_POSITIONING_MODE_NETWORK = 845;
    public  static final int    IDS_POSITIONING_MODE_NETWORK_DESC = 846;
    public  static final int    IDS_POSITIONING_SETTINGS = 790;
    public  static final int    IDS_QUICK_SEARCH        = 686;
    public  static final int    IDS_RECENT              = 764;
    public  static final int    IDS_REMFROMGROUP        = 131;
    public  static final int    IDS_SAVE                = 234;
    public  static final int    IDS_SCHEDULE            = 257;
    public  static final int    IDS_SCR_CALLHISTORY     = 121;
    public  static final int    IDS_SCR_CALLHISTORY_DTL = 122;
    public  static final int    IDS_SCR_DIALNO          = 128;
    public  static final int    IDS_SCR_DIRECTORY       = 119;
    public  static final int    IDS_SCR_MBOXSEARCH      = 126;
    public  static final int    IDS_SCR_WORKGROUP       = 127;
    public  static final int    IDS_SEARCH              = 224;
    public  static final int    IDS_SEARCHING           = 165;
    public  static final int    IDS_SELECT              = 226;
    public  static final int    IDS_SELECT_ITEM         = 768;
    public  static final int    IDS_SETTINGS            = 236;
    public  static final int    IDS_SET_AVAILABLE       = 774;
    public  static final int    IDS_SET_UNAVAILABLE     = 775;
    public  static final int    IDS_SHOW_AA_SETTINGS_NOTES = 778;
    public  static final int    IDS_SHOW_PASSWORD       = 751;
    public  static final int    IDS_SHOW_SETTINGS       = 777;
    /**
     * The hour, minute and second signs are consecutive at 60, 61 and 62.
     */
    public  static final int    IDS_SIGN_HOUR           = 60;
    public  static final int    IDS_SIGN_MINUTE         = 61;
    public  static final int    IDS_SIGN_SECOND         = 62;
    public  static final int    IDS_SMS                 = 148;
    public  static final int    IDS_SPATIALTRACKING_NOTICE = 880;
    public  static final int    IDS_SPATIALTRACKING_OPTION = 881;
    public  static final int    IDS_SPATIALTRACKING_OPTION_NOTES = 882;
    public  static final int    IDS_SPATIALTRACKING_TITLE = 883;
    public  static final int    IDS_SPEED_DIAL          = 767;
    /**
     * Connection states use 100 to 111, call outcomes use 1070 to 1074, and IDS_STA_INITIALIZING
     * is 773, so this prefix spans three ranges.
     */
    public  static final int    IDS_STA_CALLING         = 1070;
    public  static final int    IDS_STA_CNT_OFFLINE     = 111;
    public  static final int    IDS_STA_CONNECTED       = 101;
    public  static final int    IDS_STA_CONNECTING      = 100;
    public  static final int    IDS_STA_DISCONNECTED    = 103;
    public  static final int    IDS_STA_FINISHED        = 1071;
    public  static final int    IDS_STA_INITIALIZING    = 773;
    public  static final int    IDS_STA_LOGGEDIN        = 105;
    public  static final int    IDS_STA_LOGGEDOUT       = 106;
    public  static final int    IDS_STA_LOGGINGIN       = 104;
    public  static final int    IDS_STA_NOT_ANSWERED    = 1073;
    public  static final int    IDS_STA_REJECTED        = 1074;
    public  static final int    IDS_STR_INCOMING        = 292;
    public  static final int    IDS_SUPPORT_SESSION_ID  = 839;
    public  static final int    IDS_SWITCH_NTF          = 688;
    public  static final int    IDS_SWITCH_NTF_OFF      = 690;
    public  static final int    IDS_SWITCH_NTF_ON       = 689;
    public  static final int    IDS_SWITCH_WIDGET       = 870;
    public  static final int    IDS_SWITCH_WIDGET_HELP  = 871;
    public  static final int    IDS_TAP_TO_CONFIGURE    = 918;
    public  static final int    IDS_TEMP_LOC_NUMBER_EDIT_ACT_APPLY = 789;
    public  static final int    IDS_TEMP_LOC_NUMBER_EDIT_ACT_SAVE = 788;
    public  static final int    IDS_TEMP_LOC_NUMBER_EDIT_TITLE = 787;
    public  static final int    IDS_TILLTIME            = 256;
    public  static final int    IDS_UNAVAILABLE         = 152;
    public  static final int    IDS_VERBOSE             = 843;
    public  static final int    IDS_WELINK_CONF         = 1061;
    public  static final int    IDS_WELINK_CONF_CONFIRM = 1062;
    /**
     * Widget ids fall in two blocks: 866 to 874 (the IDS_SWITCH_WIDGET pair at 870 and 871
     * included) and 920 to 924.
     */
    public  static final int    IDS_WIDGET_ERROR        = 873;
    public  static final int    IDS_WIDGET_HELP_ACT_SHOW_GROUPS = 869;
    public  static final int    IDS_WIDGET_HELP_CONTACTS = 868;
    public  static final int    IDS_WIDGET_HELP_CONTACTS_HEADER = 867;
    public  static final int    IDS_WIDGET_INVALID_LOCATION = 922;
    public  static final int    IDS_WIDGET_LAST_UPDATE  = 872;
    public  static final int    IDS_WIDGET_LOC_NOT_SET  = 923;
    public  static final int    IDS_WIDGET_LOC_SET      = 921;
    public  static final int    IDS_WIDGET_LOC_SHORTCUT_DESC = 920;
    public  static final int    IDS_WIDGET_MSG_NEED_CONNECTION = 924;
    public  static final int    IDS_WIDGET_NOT_CONFIGURED = 866;
    public  static final int    IDS_WIDGET_UPDATING     = 874;
    public  static final int    IDS_WORKGROUP           = 154;
    public  static final int    IDS_WORKGROUP_ADD       = 308;
    public  static final int    IDS_WORKGROUP_MODIFY    = 310;

    public static final int SINGLE_SIGNON = 909;

    /**
     * The STR_ ids from here are listed alphabetically by name, not by value. They span 925 to
     * 1096, with ids of other prefixes such as ERR_ falling inside that range.
     */
    public static final int STR_APRIL = 943;
    public static final int STR_AUGUST = 947;
    public static final int STR_BROADCAST = 990;
    public static final int STR_CALLMAN_ACTIVE = 1012;
    public static final int STR_CALLMAN_AND_DIRECT_TEMPLATE = 1030;
    public static final int STR_CALLMAN_CALLS = 1029;
    public static final int STR_CALLMAN_DIAL_S = 1014;
    public static final int STR_CALLMAN_READY = 1027;
    public static final int STR_CALLMAN_RECENT = 1013;
    public static final int STR_CALLMAN_SEARCHING = 1028;
    public static final int STR_CALLS = 992;
    public static final int STR_CALL_USING = 981;
    public static final int STR_CHATS = 987;
    public static final int STR_CHAT_FROM = 1016;
    public static final int STR_CHAT_MSG_TITLE_TEMPLATE = 993;
    public static final int STR_CHAT_TO = 1017;
    public static final int STR_CURR_EXTENSION = 980;
    public static final int STR_DEBUG_OPTIONS = 1037;
    public static final int STR_DEBUG_REPORT_ERR_COMPRESS = 1046;
    public static final int STR_DEBUG_REPORT_ERR_NO_LOGS = 1045;
    public static final int STR_DEBUG_REPORT_FAILED_INTRO = 1042;
    public static final int STR_DEBUG_REPORT_IN_PROGRESS = 1043;
    public static final int STR_DEBUG_REPORT_STARTED = 1044;
    public static final int STR_DEBUG_SEND_EMAIL = 1040;
    public static final int STR_DEBUG_SUBJ_REPORT = 1041;
    public static final int STR_DECEMBER = 951;
    public static final int STR_DETAILS_NEW_MESSAGE = 997;
    public static final int STR_DETAILS_URG_MESSAGE = 998;
    public static final int STR_DISCOVER = 1057;
    public static final int STR_EXT_CUSTOM = 1032;
    public static final int STR_FEBRUARY = 941;
    public static final int STR_FILTER_TIMELINE = 1001;
    public static final int STR_FILTER_TIMELINESHOW = 1002;
    public static final int STR_FILTER_TIMELINE_CALLS = 1007;
    public static final int STR_FILTER_TIMELINE_CHATS = 1006;
    public static final int STR_FILTER_TIMELINE_LOCATION = 1003;
    public static final int STR_FILTER_TIMELINE_MESSAGES = 1008;
    public static final int STR_FILTER_TIMELINE_ONLINE = 1004;
    public static final int STR_FILTER_TIMELINE_PHONE = 1005;
    public static final int STR_FRIDAY = 931;
    public static final int STR_GEO_DETECTING_LOC = 1011;
    public static final int STR_GROUP_MEMBERSHIP = 982;
    public static final int STR_INCOMING_CALL = 1033;
    public static final int STR_INCOMING_CALL_FROM = 1034;
    /**
     * The month ids are consecutive, January 940 to December 951, so month m (1 to 12) has id 939
     * + m; for example STR_MARCH is 942.
     */
    public static final int STR_JANUARY = 940;
    public static final int STR_JULY = 946;
    public static final int STR_JUNE = 945;
    public static final int STR_LOCATION_INTERVAL = 1019;
    public static final int STR_MANAGE_GROUPS = 1000;
    public static final int STR_MARCH = 942;
    public static final int STR_MAY = 944;
    public static final int STR_MBX_GEO_ERR = 1009;
    public static final int STR_MONDAY = 927;
    public static final int STR_MSG_UNREAD = 973;
    public static final int STR_MSG_UNREAD_FAX = 976;
    public static final int STR_MSG_UNREAD_TEXT = 974;
    public static final int STR_MSG_UNREAD_VOICE = 975;
    public static final int STR_MY_LOCATION = 971;
    public static final int STR_NEW_LOC_PREFIX = 968;
    /**
     * The next-interval ids grow with the duration: 5, 10, 15 and 30 minutes are 1020 to 1023,
     * then 1, 2 and 4 hours are 1024 to 1026, directly after STR_LOCATION_INTERVAL at 1019.
     */
    public static final int STR_NEXT_10_MIN = 1021;
    public static final int STR_NEXT_15_MIN = 1022;
    public static final int STR_NEXT_1_HOUR = 1024;
    public static final int STR_NEXT_2_HOURS = 1025;
    public static final int STR_NEXT_30_MIN = 1023;
    public static final int STR_NEXT_4_HOURS = 1026;
    public static final int STR_NEXT_5_MIN = 1020;
    public static final int STR_NOVEMBER = 950;
    public static final int STR_N_MEMBERS = 986;
    public static final int STR_OAUTH_BUTTON_RESTART = 1095;
    public static final int STR_OAUTH_TITLE = 1096;
    public static final int STR_OCTOBER = 949;
    public static final int STR_OUTGOING_CALL = 1035;
    public static final int STR_OUTGOING_CALL_TO = 1036;
    public static final int STR_PEOPLE = 970;
    public static final int STR_PHONES = 972;
    public static final int STR_PHONE_NUM_TO_DIAL = 979;
    public static final int STR_PIN_TO_TOP = 983;
    public static final int STR_RECENT_CHATS = 989;
    public static final int STR_RENAME = 1010;
    public static final int STR_SATURDAY = 932;
    public static final int STR_SEARCH_FOR_MBX = 977;
    public static final int STR_SEARCH_OR_DIAL = 978;
    public static final int STR_SEND_LOGS = 1039;
    public static final int STR_SEPTEMBER = 948;
    public static final int STR_SHOW_ON_MAP = 984;
    /**
     * The weekday ids run from Sunday 926 to Saturday 932, one apart, directly after STR_TODAY at
     * 925; Wednesday is 926 + 3 = 929.
     */
    public static final int STR_SUNDAY = 926;
    public static final int STR_TEXT_COPIED_CLIPBOARD = 999;
    public static final int STR_THURSDAY = 930;
    public static final int STR_TIMELINE = 969;
    public static final int STR_TODAY = 925;
    public static final int STR_TTL_UNREAD_MESSAGES = 991;
    public static final int STR_TUESDAY = 928;
    public static final int STR_TYPE_INST_MSG_HERE = 988;
    public static final int STR_WEDNESDAY = 929;
    public static final int STR_WENT_OFFLINE = 967;
    public static final int STR_WENT_ONLINE = 966;
    public static final int STR_WRITE_LOGS = 1038;

    /**
     * str(id, lang) does not compare lang with this count; a lang that no line of strings.txt
     * uses, such as -1, matches no "id:lang" key and gets the language-neutral text.
     */
    public static final int langCount = 11;
    /**
     * This is a mutable static shared by every instance. str(int) reads it on each call while no
     * language is chosen (UCMobileRC.langCurrent -1). It starts at 0.
     */
    public static int langDetected = 0;

    // Looks up the string in the detected language.
    public String str(int id)
    {
        // Because langDetected is static, storing a new value switches the next lookup of every
        // instance; with the starting value 0, str(197) tries the key "197:0" and then "197".
        return str(id, langDetected);
    }

    // Looks up the string in the given language. A language without a text of its own gets the
    // English one (language 0), and an id with no text gives "".
    public static String str(int id, int lang)
    {
        // Each of the 11 pairs maps a first element to the string id in its second element. The
        // loop does not stop at a match, so a rewritten id is compared with the later pairs too,
        // and if two pairs shared a first element the later would win. Any int equal to a first
        // element is rewritten, even when the caller meant it as a string id. Example: the entry
        // paired with IPHONE_STR007 becomes 461 before the lookup.
        for (int[] alias : Texts.R_IDS)
            if (alias[0] == id)
                id = alias[1];
        // Per-language keys are the decimal id, a colon and the language number, so id 201 in
        // language 2 is looked up as "201:2"; a line in strings.txt must use exactly that form,
        // with no spaces.
        String s = Texts.table.get(id + ":" + lang);
        // The fallback key is the bare decimal id, stored from lines whose key has no colon part;
        // str(201, 2) therefore tries "201:2" and then "201".
        if (s == null)
            s = Texts.table.get(Integer.toString(id));
        // load() stores only non-null substrings, so a null here means no entry, including after
        // strings.txt failed to load; the caller gets "" and never null.
        return s == null ? "" : s;
    }

    // The texts: strings.txt beside this class, "id<TAB>text" lines in English and
    // "id:lang<TAB>text" lines for one language, read on first use.
    private static final class Texts
    {
        /**
         * Built by load() while the JVM initialises Texts, which it does once, on the first access
         * from str(id, lang); a second thread arriving during that first access waits for
         * initialisation to finish. A failed load is not retried: the map stays as load() returned
         * it for the life of the class.
         */
        static final HashMap<String, String> table = load();

        // Dialer passes R.id values to str(); each pair points one at the id holding its text.
        static final int[][] R_IDS = {
            { R.id.DIAL_DESTINATION, IDS_DIAL_DESTINATION },
            { R.id.CFG_CALLBACK_SHOW_EACH_TIME, IPHONE_STR007 },
            { R.id.DIAL_DIRECTLY, ANDROID_STR_DIRECT_CALL },
            { R.id.DIAL_CURRENT, ANDROID_STR_USE_CURRENT_EXT },
            { R.id.CALLBACK_REGISTERED, ANDROID_STR_USE_REGISTERED_EXT },
            { R.id.ENTER_MANUALLY, ANDROID_STR_SPECIFY },
            { R.id.OWN_PHONE_NUMBER, ANDROID_STR_SELF_CALLBACK },
            { R.id.DIAL_DIRECT_INFO, ANDROID_STR_DIRECT_CALL_DESC },
            { R.id.PHONE_NUMBER, IDS_PHONENUMBER },
            { R.id.MBX_DLG_DIAL, IDS_DIAL },
            { R.id.CALLBACK_REQUESTING, ANDROID_STR_CALL_REQUESTED },
        };

        /**
         * Only Exception is caught, so an Error thrown while reading would make initialisation of
         * Texts fail, and later str(id, lang) calls would then fail as well instead of returning
         * "".
         */
        private static HashMap<String, String> load()
        {
            HashMap<String, String> t = new HashMap<String, String>();
            // getResourceAsStream with a relative name resolves against this class's package, so
            // the file is looked up as com/ralvolio/UCMobile/strings.txt on the class path. The
            // bytes are decoded as UTF-8 whatever the platform default is, and try-with-resources
            // closes the reader on normal and exceptional exit once it has been created.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    UCMobileRCBase.class.getResourceAsStream("strings.txt"), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = r.readLine()) != null)
                {
                    int tab = line.indexOf('\t');
                    // Keys and texts are not trimmed, and a later line with the same key replaces
                    // the earlier one, so the last occurrence in the file wins.
                    if (tab > 0)
                        t.put(line.substring(0, tab), line.substring(tab + 1));
                }
            }
            catch (Exception e)
            {
                // Reached when the resource cannot be opened (getResourceAsStream returns null for
                // an absent file and the reader constructor then throws) or when a read fails; the
                // error is only logged, nothing is rethrown.
                UcLog.e("UC.RC", "strings.txt not read: " + e);
            }
            // After a failure this holds whatever lines were read before it, possibly none, and
            // str(id, lang) returns "" for every id whose line was not reached.
            return t;
        }
    }

    /**
     * The IPHONE_STR chain starts at hex 1C8, which is 456. Each later constant adds the
     * difference of the numeric suffixes to the one before, so IPHONE_STRnnn equals 454 + nnn:
     * IPHONE_STR007 is 461 and IPHONE_STR167 is 621.
     */
    public static final int IPHONE_STR002 = 0x1C8;
    /**
     * IPHONE_STR007 (461) is the target of an R_IDS pair, so changing the base above or this
     * offset changes which text that pair resolves to.
     */
    public static final int IPHONE_STR007 = IPHONE_STR002+5;

    public static final int IPHONE_STR009 = IPHONE_STR007+2;

    public static final int IPHONE_STR011 = IPHONE_STR009+2;

    public static final int IPHONE_STR018 = IPHONE_STR011+7;

    public static final int IPHONE_STR022 = IPHONE_STR018+4;

    public static final int IPHONE_STR025 = IPHONE_STR022+3;
    public static final int IPHONE_STR026 = IPHONE_STR025+1;
    public static final int IPHONE_STR027 = IPHONE_STR026+1;

    /**
     * Each link depends on the one before it, so editing any offset moves every constant after it:
     * IPHONE_STR040 is 481 + 13 = 494, and a change to IPHONE_STR027 would shift it too.
     */
    public static final int IPHONE_STR040 = IPHONE_STR027+13;

    public static final int IPHONE_STR046 = IPHONE_STR040+6;

    public static final int IPHONE_STR067 = IPHONE_STR046+21;
    public static final int IPHONE_STR068 = IPHONE_STR067+1;

    public static final int IPHONE_STR093 = IPHONE_STR068+25;

    public static final int IPHONE_STR104 = IPHONE_STR093+11;
    public static final int IPHONE_STR106 = IPHONE_STR104+2;
    public static final int IPHONE_STR107 = IPHONE_STR106+1;

    public static final int IPHONE_STR143 = IPHONE_STR107+36;

    public static final int IPHONE_STR167 = IPHONE_STR143+24;

    /**
     * IPHONE_FOLLOW_CALENDAR is 621 + 19 = 640, the last value derived from the chain.
     */
    public static final int IPHONE_FOLLOW_CALENDAR = IPHONE_STR167+19;

    /**
     * The chain stops here: 645 is a literal, so changes above do not move it or the two constants
     * derived from it.
     */
    public static final int IPHONE_EMPTY_LIST_PLACEHOLDER = 645;

    /**
     * IPHONE_NEGATIVE1 is 645 + 2 = 647 and IPHONE_POSITIVE1 is 647 + 3 = 650.
     */
    public static final int IPHONE_NEGATIVE1 = IPHONE_EMPTY_LIST_PLACEHOLDER+2;
    public static final int IPHONE_POSITIVE1 = IPHONE_NEGATIVE1+3;
}
