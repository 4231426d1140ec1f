/*
 * Holds the fully qualified class name of each screen as a string constant, each field named after
 * the simple name of the class it points to. The values are plain text, so the compiler does not
 * check them. Renaming or moving one of these classes leaves its string unchanged, and the
 * constant must be edited by hand to match.
 */
package com.renlalio.cloudlibrary;

/**
 * 此类用于存放所有activity名称
 */
public class ActivityNameConstant {
	
	/**
	 * Values are the package path plus the class name; all but one entry sit in the activity
	 * subpackage.
	 */
	public static final String HomepageActivity = "com.renlalio.cloudlibrary.activity.HomepageActivity";
	public static final String MagazineActivity = "com.renlalio.cloudlibrary.activity.MagazineActivity";
	public static final String DataCenterActivity = "com.renlalio.cloudlibrary.activity.DataCenterActivity";
	public static final String GoutongbaoActivity = "com.renlalio.cloudlibrary.activity.GoutongbaoActivity";
	public static final String SettingActivity = "com.renlalio.cloudlibrary.activity.SettingActivity";
	public static final String GoutongbaoSeedActivity = "com.renlalio.cloudlibrary.activity.GoutongbaoSeedActivity";
	public static final String PushMessageListActivity = "com.renlalio.cloudlibrary.activity.PushMessageListActivity";
	public static final String RoomListActivity = "com.renlalio.cloudlibrary.activity.RoomListActivity";
	/**
	 * The value repeats the field name's spelling exactly; any string here must match the declared
	 * class name character for character.
	 */
	public static final String IntroduceActrivity = "com.renlalio.cloudlibrary.activity.IntroduceActrivity";
	public static final String OrderManageActivity = "com.renlalio.cloudlibrary.activity.OrderManageActivity";
	public static final String OrderAttachmentActivity = "com.renlalio.cloudlibrary.activity.OrderAttachmentActivity";
	public static final String MeasureReportActivity = "com.renlalio.cloudlibrary.activity.MeasureReportActivity";
	/**
	 * Unlike the other entries, this class lives in the drawing subpackage rather than activity,
	 * so its path breaks the pattern above.
	 */
	public static final String DrawRoomActivity = "com.renlalio.cloudlibrary.drawing.DrawRoomActivity";
	public static final String OrderCommentActivity = "com.renlalio.cloudlibrary.activity.OrderCommentActivity";
	public static final String CloudPlanActivity = "com.renlalio.cloudlibrary.activity.CloudPlanActivity";
	public static final String LocalAlbumActivity = "com.renlalio.cloudlibrary.activity.LocalAlbumActivity";
	/**
	 * Each field is a public static final String, so its value is inlined into calling classes at
	 * compile time; changing a value needs those callers recompiled.
	 */
	public static final String LoginActivity = "com.renlalio.cloudlibrary.activity.LoginActivity";
	public static final String CloudPlanDetailActivity = "com.renlalio.cloudlibrary.activity.CloudPlanDetailActivity";
	public static final String CustomerDetailActivity = "com.renlalio.cloudlibrary.activity.CustomerDetailActivity";
	public static final String CaptureActivity = "com.renlalio.cloudlibrary.activity.CaptureActivity";
	public static final String DesignIslandActivity = "com.renlalio.cloudlibrary.activity.DesignIslandActivity";
	public static final String RoomTagActivity = "com.renlalio.cloudlibrary.activity.RoomTagActivity";
	public static final String TeamProductActivity = "com.renlalio.cloudlibrary.activity.TeamProductActivity";
	public static final String CustomerInfoActivity = "com.renlalio.cloudlibrary.activity.CustomerInfoActivity";
	public static final String OrderPackageActivity = "com.renlalio.cloudlibrary.activity.OrderPackageActivity";
	/**
	 * Naming a screen through this string needs no import of the screen class itself, unlike a
	 * Class literal.
	 */
	public static final String WebviewActivity = "com.renlalio.cloudlibrary.activity.WebviewActivity";
	public static final String PushMessageDetailActivity = "com.renlalio.cloudlibrary.activity.PushMessageDetailActivity";
	public static final String LocalAlbumDetailActivity = "com.renlalio.cloudlibrary.activity.LocalAlbumDetailActivity";
	public static final String AboutmeActivity = "com.renlalio.cloudlibrary.activity.AboutmeActivity";
	public static final String FeedbackActivity = "com.renlalio.cloudlibrary.activity.FeedbackActivity";
	public static final String UsageHelpActivity = "com.renlalio.cloudlibrary.activity.UsageHelpActivity";
	public static final String AutoupdateActivity = "com.renlalio.cloudlibrary.activity.AutoupdateActivity";
	public static final String DataRecoveryActivity = "com.renlalio.cloudlibrary.activity.DataRecoveryActivity";
	public static final String ShareToFriendActivity = "com.renlalio.cloudlibrary.activity.ShareToFriendActivity";
	public static final String ModifyPhotoActivity = "com.renlalio.cloudlibrary.activity.ModifyPhotoActivity";
	public static final String MatchActivity = "com.renlalio.cloudlibrary.activity.MatchActivity";
	public static final String PhotoWallActivity = "com.renlalio.cloudlibrary.activity.PhotoWallActivity";
	public static final String SelectPhotoActivity = "com.renlalio.cloudlibrary.activity.SelectPhotoActivity";
	public static final String MapActivity = "com.renlalio.cloudlibrary.activity.MapActivity";
	public static final String MeasurereferenceActivity = "com.renlalio.cloudlibrary.activity.MeasurereferenceActivity";
	public static final String TempCustomerActivity = "com.renlalio.cloudlibrary.activity.TempCustomerActivity";
	public static final String SMStemplateActivity = "com.renlalio.cloudlibrary.activity.SMStemplateActivity";
	/**
	 * Field order has no effect; each constant stands alone, and nothing in the class iterates
	 * over them.
	 */
	public static final String ImageBrowserActivity = "com.renlalio.cloudlibrary.activity.ImageBrowserActivity";
	
}
