/*
 * Holds the string keys under which the app stores and looks up settings, user details and server
 * URLs, so every reader and writer of a value uses the same key. The first block is all final and
 * covers feature switches, user and screen fields, reminder flags, and dialog or device settings.
 * The second block mostly names URL entries. There are no methods and no state besides these
 * values; AboutmeActivity, for example, reads usernameKey, userNameKey and shopNameKey as strings
 * and webLogin as a boolean through PreferenceStore.
 */
package com.renlalio.cloudlibrary;

public class ConfigKeys {
	/**
	 * The string value, not the field name, is the stored key, so renaming a field is harmless but
	 * editing a value makes anything saved under the old text unreachable.
	 */
	public static final String wifiUpload = "WIFI_UPLOAD";
	public static final String clientStage = "CLIENT_STAGE";
	public static final String tempClientMaxCount = "TEMPCLIENT_MAXCNT";
	public static final String tempClientMergeMode = "TEMPCLIENT_MERGEMODE";
	public static final String tempClientFromServer = "TEMPCLIENT_FROMSERVER";
	public static final String useMap = "USEMAP";
	public static final String multiSms = "MULTISMS";
	public static final String clientDetail = "CLIENT_DETAIL";
	public static final String clientSend = "CLIENT_SEND";
	public static final String clientLabel = "CLIENT_LABEL";
	/**
	 * Values such as "CLIENT_REFRENCE" here and "AVALIBLE_WORKMODE" below must stay exactly as
	 * written, since lookups match the text character for character.
	 */
	public static final String clientReference = "CLIENT_REFRENCE";
	public static final String clientBookIn = "CLIENT_BOOKIN";
	public static final String bleMemberCenter = "BLE_MEMBERCENTER";
	public static final String migratedDone = "MIGRATED_DONE";
	public static final String newRoomOption = "NEWROOM_OPTION";
	public static final String drawingBtnOnList = "DRAWINGBTN_ONLIST";
	public static final String drawRoomEnable = "DRAWROOM_ENABLE";
	public static final String md5File = "MD5FILE";
	public static final String availableWorkMode = "AVALIBLE_WORKMODE";
	/**
	 * Keys are case-sensitive, so the lower-case screen keys and the upper-case feature keys are
	 * separate entries even where their words overlap.
	 */
	public static final String screenWidth = "screen_width";
	public static final String useFurn = "USEFURN";
	public static final String screenHeight = "screen_height";
	public static final String useMatch = "USEMATCH";
	public static final String screenDensityDpi = "screen_density_dpi";
	public static final String useCloudPlan = "USECLOUDPLAN";
	/**
	 * userNameKey ("userName") and usernameKey ("usernm") are two distinct keys; AboutmeActivity
	 * shows the first in tv_user_name and the second in tv_name.
	 */
	public static final String userNameKey = "userName";
	public static final String useArrange = "USEARRANGE";
	public static final String userTokenKey = "userToken";
	public static final String picOnWall = "PICONWALL";
	public static final String userBrandKey = "userBrand";
	public static final String spArrange = "SPARRANGE";
	public static final String usernameKey = "usernm";
	public static final String availableContinueDraw = "AVALIBLE_CONTINUEDRAW";
	public static final String shopNameKey = "shopName";
	public static final String privKey = "priv";
	public static final String telKey = "tel";
	public static final String notiUserIdKey = "notiUserID";
	public static final String notiUserChannelKey = "notiUserChannel";
	/**
	 * The three remind_ keys differ only in their suffix, so each is its own independent entry.
	 */
	public static final String remindDdgl = "remind_ddgl";
	public static final String remindKhgl = "remind_khgl";
	public static final String remindXxtz = "remind_xxtz";
	/**
	 * userRemPassword and userRemPass have different text, so they are separate keys, not aliases
	 * of one setting.
	 */
	public static final String userRemPassword = "USER_REMPASSWORD";
	public static final String userRemName = "USER_REMNAME";
	public static final String userRemPass = "USER_REMPASS";
	public static final String measureClarification = "MEASURE_CLARIFICATION";
	public static final String settingPush = "SETTING_PUSH";
	public static final String backDoor = "BACK_DOOR";
	public static final String shareLocation = "SHARE_LOCATION";
	/**
	 * AboutmeActivity reads this key with getBoolean, defaulting to false, when deciding whether
	 * to run the brand check after login.
	 */
	public static final String webLogin = "WEB_LOGIN";
	public static final String blueTooth = "BLUE_TOOTH";
	/**
	 * The four tooltip keys are numbered 1 to 4 and each holds its own value.
	 */
	public static final String drawroomShowTooltip1 = "drawroom_show_tooltip1";
	public static final String drawroomShowTooltip2 = "drawroom_show_tooltip2";
	public static final String drawroomShowTooltip3 = "drawroom_show_tooltip3";
	public static final String drawroomShowTooltip4 = "drawroom_show_tooltip4";
	public static final String blueListShow = "KEY_BLUE_LIST_SHOW";
	public static final String blueContinuousLabelShow = "KEY_BLUE_CONTINUOUS_LABEL_SHOW";
	public static final String customerBlue = "CUSTOMER_BLUE";
	public static final String saveDevice = "KEY_SAVE_DEVICE";
	public static final String saveLink = "KEY_SAVE_LINK";
	public static final String continuousLabelMode = "CONTINUOUS_LABEL_MODE";
	public static final String invalidCustomDialog = "INVALIDCUSTOM_DIALOG";
	public static final String settingHighQuality = "SETTING_HIGHQUALITY";
	public static final String settingPicMode = "SETTING_PICMODE";
	public static final String settingKeyboard = "SETTING_KEYBOARD";
	public static final String settingBurst = "SETTING_BURST";
	public static final String settingUserCam = "SETTING_USERCAM";
	public static final String showHelpDialogInDim = "SHOW_HELPDLG_INDIM";
	public static final String autoContacts = "AUTOCONTACTS";
	public static final String uiUploadTemp = "UIUPLOAD_TEMP";
	
	/**
	 * From here on most fields lack final, so they are not compile-time constants: other classes
	 * read the current field value at run time instead of having the text inlined, and any
	 * reassignment is seen by every later reader.
	 */
	public static String urlHelp = "key_url_help";
	public static String urlFeedback = "key_url_feedback";
	public static String urlPoints = "key_url_jifen";
	public static String urlBackendRefresh = "key_url_backen_refresh";
	public static String urlResults = "key_url_xiaoguo";
	public static String urlMyRecruit = "key_url_wdzp";
	public static String urlAddTempYf = "key_url_addtemp_yf";
	public static String urlShare = "key_url_share1";
	public static String urlUploadCustomer = "key_url_upload_customer";
	public static String urlUploadRoomLabel = "key_url_upload_room_label";
	public static String urlPushMeCustomer = "key_url_push_me_customer";
	public static String urlHomeTribeActivity = "key_url_home_tribe_activity";
	public static String urlQrcode = "key_url_qrcode";
	public static String urlSjsxy = "key_url_sjsxy";
	public static String urlGood = "key_url_good";
	public static String urlLcck= "key_url_lcck";
	public static String urlAttache = "key_url_attache";
	public static String urlLcdj = "key_url_lcdj";
	/**
	 * configVersion and userTempLogin sit among the URL keys but do not use the key_url_ prefix.
	 */
	public static String configVersion = "CONFIG_VERSION";
	public static String urlUploadImage = "key_url_upload_image";
	public static String userTempLogin = "USER_TEMP_LOGIN";
	public static String urlUploadImage2 = "key_url_upload_image2";
	public static String urlUploadXtd = "key_url_upload_xtd";
	public static String urlUploadHead = "key_url_upload_head";
	public static String urlRequestHead = "key_url_requst_head";
	public static String urlApplyPrivate = "key_url_apply_private";
	/**
	 * Each _par key shares its stem with the key just above it, but it is stored as a separate
	 * entry.
	 */
	public static String urlApplyPrivatePar = "key_url_apply_private_par";
	public static String urlDeleteResrc = "key_url_deleteresrc";
	public static String urlDeleteResrcPar = "key_url_deleteresrc_par";
	public static String urlDeleteResrcBat = "key_url_deleteresrcbat";
	public static String urlDeleteResrcBatPar = "key_url_deleteresrcbat_par";
	public static String urlReqDeleteRoom = "key_url_reqdeleteroom";
	public static String urlReqDeleteRoomPar = "key_url_reqdeleteroom_par";
	/**
	 * urlYfLogin is final, and its value has no key_ prefix, unlike its neighbours.
	 */
	public static final String urlYfLogin = "url_yf_login";
	public static final String urlDeleteCustomer = "key_url_delete_customer";
	public static final String urlCustomerInfo = "key_url_customer_info";
	public static final String urlMatch = "key_url_match";
	public static final String urlCloudPlan = "key_url_cloudplan";
	public static final String urlArrange = "key_url_arrange";
	public static String urlAsync = "key_url_async";
	public static String urlUploadCrashes = "key_url_upload_crashs";
	public static String urlOrder = "key_url_order";
	public static String urlCustomer = "key_url_customer";
	public static String urlRecommendGallery = "key_url_recommend_gallery";
	public static String urlRecommendGalleryPar = "key_url_recommend_gallery_par";
	public static String urlRecommendDetail = "key_url_recommend_detail";
	public static String urlOrderComment = "key_url_order_comment";
}
