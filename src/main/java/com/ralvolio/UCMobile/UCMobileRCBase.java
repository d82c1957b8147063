package com.ralvolio.UCMobile;

/**
 * Every field is public static final with a literal value, so each one is a compile-time constant
 * that javac copies into any class reading it. A changed value reaches those classes only after
 * they are recompiled as well.
 */
public class UCMobileRCBase
{
	/**
	 * No two constants in this class share a value. Keep new values distinct too, because two
	 * equal constants can't both be case labels in one switch.
	 */
	public static final int	IDS_LANGNAME_NATIVE					= 5;
	public static final int	IDS_APP_NAME_J2ME							= 6;
	public static final int	IDS_APP_BUILD     						= 10;
	/**
	 * The parentheses around some values change nothing; (193) and 193 are the same constant.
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
	public static final int	IDS_LOCT_INOFFICE                     	= (51);
	public static final int	IDS_LOCT_LUNCH                        	= (52);
	public static final int	IDS_LOCT_HOME                         	= (53);
	public static final int	IDS_LOCT_AWAYONBUSINESS               	= (55);
	/**
	 * Declaration order doesn't follow numeric order here: 54 is declared after 55. Anything
	 * spanning 51 to 59 has to be worked out from the values, not from the listing.
	 */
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
	public static final int	ERR_ACCOUNT_MISSED					= (1048);
	public static final int	ERR_AUTH_ERROR						= (1047);
	public static final int	ERR_DISCOVERY							= (1058);
	public static final int IDS_AA =(756);
	public static final int IDS_AA_NUMBER =(755);
	public static final int IDS_ACTIONS = (695);

	// Call actions
	public static final int	ANDROID_STR_SELF_CALLBACK							= (397);
	public static final int	ANDROID_STR_SPECIFY   						= (396);
	public static final int	ANDROID_STR_CALL_REQUESTED 				= (395);

	public static final int	ANDROID_STR_USE_REGISTERED_EXT                = (400);
	/**
	 * 1031 lies far outside the 395 to 401 block around it, so a range check over that block would
	 * not include it.
	 */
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
	/**
	 * 425 is declared here but falls numerically between 424 and 426, in the blocks above.
	 */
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

	public static final int	ANDROID_SHOW_STATUS_BAR_ICON					= (841);	
	public static final int	ANDROID_STR_SETTINGS_NTF_TIP			= (736);
	public static final int	ANDROID_STR_SETTINGS_NTF_LANTALK		= (737);
	public static final int	ANDROID_STR_SETTINGS_NTF_NEWCALL		= (738);
	/**
	 * 735 to 738 are declared starting at 736, and 840 sits apart from the rest of this group.
	 */
	public static final int	ANDROID_STR_SETTINGS_NTF				= (735);
	public static final int	ANDROID_STR_SETTINGS_NTF_MWI			= (840);
	
	/**
	 * 903 to 908 run without gaps. 902 is used by no constant here, and 900 and 901 belong to
	 * IDS_LOCT_MOBILE and IDS_LOCT_REMOTE below.
	 */
	public static final int	ANDROID_STR_SSO_ERR_ABORT						= (903);
	public static final int	ANDROID_STR_SSO_ERR_NO_REMOTE_ACC				= (904);
	public static final int	ANDROID_STR_SSO_ERR_WITH_CODE					= (905);
	public static final int	ANDROID_STR_SSO_ERR_NETWORK						= (906);
	public static final int	ANDROID_STR_SSO_SELECT_ACCOUNT_LABEL			= (907);
	public static final int	ANDROID_STR_SSO_ACCOUNT_LEGACY					= (908);
	
	
	public static final int	IDS_LOCT_MOBILE						= 900;
	public static final int	IDS_LOCT_REMOTE						= 901;
	public static final int	IDS_CANT_CONNECT_EXP				= 739;
	public static final int	IDS_DISCONNECTED_NETWORK_ERROR		= 741;
	/**
	 * 1090 sits outside the 739 to 746 block around it. 745 is used by no constant in this class.
	 */
	public static final int	IDS_DISCONNECTED_NETWORK_SSL= 1090;
	public static final int	IDS_DISCONNECTED_PROTO				= 743;
	public static final int	IDS_DISCONNECTED_TIMEOUT			= 740;
	public static final int	IDS_DISCONNECTED_GENERIC			= 742;
	public static final int	IDS_DISCONNECTED_SERVER_INVALIDPARAMS	= 744;	
	public static final int	IDS_DISCONNECTED_SERVER_CREDENTIALS	= 746;
	
	public static final int	IDS_CFG_SECTION_TELEPHONY				= (732);
	public static final int	IDS_CFG_TELEPHONY_OWNNUMBER				= (733);
	
	public static final int	IDS_GPS_POSITIONING			= 809;
	public static final int	IDS_GPS_POSITIONING_ENABLE	= 810;
	public static final int	IDS_GPS_DISTANCE_M			= 822;
	public static final int	IDS_GPS_DISTANCE_KM			= 823;
	/**
	 * 824 is skipped between the kilometre and mile values.
	 */
	public static final int	IDS_GPS_DISTANCE_MI			= 825;
	
	public static final int	IDS_CALLMAN_TITLE			= 696;
	/**
	 * 696 to 730 are used without a gap, and the states and actions below continue the same run.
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
	/**
	 * 734 follows 730. 731 is used by no constant here, and 732, 733 and 735 belong to other
	 * groups.
	 */
	public static final int	IDS_CALLMAN_NEW_CALL					= 734;
	
	// Call action buttons
	public static final int IDS_ACT_VIDEO_CHAT 		= 1066;
	/**
	 * 1066 to 1069 are declared with the last three in reverse. 1084 stands apart from them.
	 */
	public static final int IDS_ACT_ANSWER 			= 1069;
	public static final int IDS_ACT_HANGUP 			= 1068;
	public static final int IDS_ACT_REJECT 			= 1067;
	public static final int IDS_ACT_COPY 			= 1084;

	/**
	 * This block and ERR_EXCEPTION below fill 1049 to 1056, declared out of order. 1047 and 1048
	 * are declared earlier, 1057 is used by no constant, and 1058 to 1060 belong to ERR_DISCOVERY
	 * and the A_NEWUSERNAME pair.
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
	 * 1082 and 1083 sit next to IDS_ACT_COPY at 1084.
	 */
	public static final int ERR_CANNOT_DISCOVER_SERVER								  = (1082);	
	public static final int	ERR_NOT_AVAILBLE_FOR_VIDEO									= (1083);
	
	
	public static final int IDS_BRIEF	  = (842);
	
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
	
	/**
	 * 3 is below every other value in this class, and the prefix differs from the IDS_CFG_ group
	 * at 21 to 30.
	 */
	public static final int CFG_SHORT_TIME_FORMAT =  3;
}
