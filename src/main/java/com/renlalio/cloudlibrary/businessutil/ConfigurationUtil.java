/*
 * Copies app settings into the default SharedPreferences, either from a JSON file under the data
 * root or from built-in string resources. checkUpdateConfig chooses the source and compares
 * versions. putConfig sends a JSON object to initConfigForJson and a null one to initConfig. Each
 * writer fills one editor and commits once at the end, so a failure partway through leaves nothing
 * written by that run.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.dao.DataPathManager;
import com.renlalio.common.YFConfig;
import com.renlalio.common.utils.FileUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新配置文件
 */
public class ConfigurationUtil {
	
	/**
	 * Built once at class load by plain string concatenation with no separator added, so the form
	 * of the root path decides the final location; the field is public and non-final.
	 */
	public static String configJsonFile = DataPathManager.getRootPath() + "config_json.txt" ;
	            
	public static void checkUpdateConfig(Context ctx){
		YFConfig config = YFConfig.instance();
		File file = new File(configJsonFile);
		// The JSON file is used only when it exists and StringValueUtil.isYf is true; otherwise
		// the resources are used, even if the file is present.
		if (file.exists() && StringValueUtil.isYf(ctx) ) {
			String bdjson = FileUtil.readTextFromInput(configJsonFile);
			JSONObject json;
			try {
				json = new JSONObject(bdjson);
				JSONArray array = json.getJSONArray("string");
				// Stays null when no entry is named CONFIG_VERSION; "".equals(null) and any stored
				// version compared with null are false, so the JSON is then reapplied on every
				// call.
				String jsonVersion = null ;
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					// Entries without a name read as "" and never match; the break makes the first
					// CONFIG_VERSION entry win.
					if ( obj.optString("name", "").equals("CONFIG_VERSION") ) {
						jsonVersion = obj.getString("content") ;
						break ;
					}
				}
				String configVersion = config.get(ConfigKeys.configVersion, "");
				// Example: stored "" (never set) against JSON "3" differs, so the whole JSON is
				// applied; stored "3" against "3" writes nothing.
				if (!configVersion.equals(jsonVersion)){
					putConfig(ctx,json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			String oldVersion = config.get(ConfigKeys.configVersion, "");
			String newVersion = ctx.getResources().getString(R.string.CONFIG_VERSION);
			// An empty stored version forces a write even when the resource version is also empty,
			// since equals alone would treat "" and "" as current.
			if (TextUtils.isEmpty(oldVersion)  || !oldVersion.equals(newVersion) ) {
				putConfig(ctx,null);
			}
		}
		
	}
	
	/**
	 * With a JSON object only its entries are written, with no resource defaults merged in, so
	 * keys absent from the JSON keep whatever value was stored before.
	 */
	public static void putConfig(Context ctx,JSONObject json) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor mEditor= preferences.edit();

		if( json != null ) {
			initConfigForJson(ctx, mEditor, json);
		} else {
			initConfig(ctx, mEditor);
		}
	}

	private static void initConfigForJson(Context ctx,SharedPreferences.Editor mEditor,JSONObject json){

		try
		{
			JSONArray strs = json.getJSONArray("string");
			for ( int i = 0; i < strs.length(); i++ )
			{
				JSONObject obj = strs.getJSONObject(i);
				// An entry with no name is stored under the key "null", and one with no content
				// gets the string value "null".
				String name = obj.optString("name", "null");
				// The remembered-name and remembered-password flags and the two order URL keys are
				// never taken from the JSON, so their stored values survive a JSON update.
				if ( "USER_REMNAME".equals(name) || "USER_REMPASSWORD".equals(name) )
					continue ;
				if ( "key_url_order".equals(name) || "key_url_order_comment".equals(name) )
					continue ;
				
				String value = obj.optString("content", "null");

				// Only the exact lowercase strings become booleans; "True" or "TRUE" fails equals
				// and is stored as a string.
				if ( "true".equals(value) || "false".equals(value) )
				{
					boolean bValue = Boolean.parseBoolean(value);
					mEditor.putBoolean(name, bValue);
					continue;
				}

				// Only these keys, the ones initConfig writes as int, are stored as int.
				if ( "CLIENT_STAGE".equals(name) ||
						"TEMPCLIENT_MAXCNT".equals(name) || "TEMPCLIENT_MERGEMODE".equals(name) ||
						"NEWROOM_OPTION".equals(name) || "AVALIBLE_WORKMODE".equals(name) ||
						"AVALIBLE_CONTINUEDRAW".equals(name) )
				{
					// Non-numeric content is skipped, so the stored value for that key stays as it is.
					try {
						// Example: content "5" stores int 5.
						mEditor.putInt(name, Integer.parseInt(value));
					} catch (NumberFormatException e) {
					}
					continue ;
				}

				// All other content stays a string, including digits under any key not listed
				// above, so readers must fetch those keys with getString.
				mEditor.putString(name, value);
			}
			// Commit runs only after the whole loop; a JSONException partway through skips it and
			// drops every put made so far.
			mEditor.commit();
		} catch (JSONException e){
			e.printStackTrace();
		}

	}

	/**
	 * Writes a fixed set of defaults from resources. Integer.parseInt throws NumberFormatException
	 * on a non-numeric int resource, which ends the method before commit, so nothing from this run
	 * is saved.
	 */
	private static void initConfig(Context ctx,SharedPreferences.Editor mEditor){
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other resource
		// text stores false.
		mEditor.putBoolean( "SETTING_PUSH",						Boolean.parseBoolean(ctx.getResources().getString(R.string.SETTING_PUSH)) ) ;
		// 用户临时登录状态
		mEditor.putBoolean( ConfigKeys.userTempLogin,				Boolean.parseBoolean(ctx.getResources().getString(R.string.USER_TEMP_LOGIN)) ) ;
		mEditor.putBoolean( "USER_REMPASS",						Boolean.parseBoolean(ctx.getResources().getString(R.string.USER_REMPASS)) ) ;
		mEditor.putBoolean( "SHARE_LOCATION",						Boolean.parseBoolean(ctx.getResources().getString(R.string.SHARE_LOCATION)) ) ;
		mEditor.putBoolean( "BACK_DOOR",					Boolean.parseBoolean(ctx.getResources().getString(R.string.BACK_DOOR)) ) ;
		mEditor.putBoolean( "WEB_LOGIN",					Boolean.parseBoolean(ctx.getResources().getString(R.string.WEB_LOGIN)) ) ;
		mEditor.putBoolean( "BLUE_TOOTH",				Boolean.parseBoolean(ctx.getResources().getString(R.string.BLUE_TOOTH)) ) ;
		mEditor.putBoolean( "KEY_BLUE_LIST_SHOW",			Boolean.parseBoolean(ctx.getResources().getString(R.string.KEY_BLUE_LIST_SHOW)) ) ;
		mEditor.putBoolean( "CUSTOMER_BLUE",						Boolean.parseBoolean(ctx.getResources().getString(R.string.CUSTOMER_BLUE)) ) ;
		mEditor.putBoolean( "CONTINUOUS_LABEL_MODE",				Boolean.parseBoolean(ctx.getResources().getString(R.string.CONTINUOUS_LABEL_MODE)) ) ;

		// 失效归档提示框
		mEditor.putBoolean( "INVALIDCUSTOM_DIALOG",			Boolean.parseBoolean(ctx.getResources().getString(R.string.INVALIDCUSTOM_DIALOG)) ) ;
		// 不同场景下的提示和引导快速开关
		mEditor.putBoolean( "SETTING_BURST",								Boolean.parseBoolean(ctx.getResources().getString(R.string.SETTING_BURST)) ) ;
		// The preference keys are literal names while the resources carry a key_ prefix; these
		// lines are what pair them.
		mEditor.putBoolean( "drawroom_show_tooltip1",	Boolean.parseBoolean(ctx.getResources().getString(R.string.key_drawroom_show_tooltip1)) ) ;
		mEditor.putBoolean( "drawroom_show_tooltip2",	Boolean.parseBoolean(ctx.getResources().getString(R.string.key_drawroom_show_tooltip2)) ) ;
		mEditor.putBoolean( "drawroom_show_tooltip3",	Boolean.parseBoolean(ctx.getResources().getString(R.string.key_drawroom_show_tooltip3)) ) ;
		mEditor.putBoolean( "drawroom_show_tooltip4",	Boolean.parseBoolean(ctx.getResources().getString(R.string.key_drawroom_show_tooltip4)) ) ;
		// 使用自定义相机
		mEditor.putBoolean( "SETTING_USERCAM",							Boolean.parseBoolean(ctx.getResources().getString(R.string.SETTING_USERCAM)) ) ;
		// 是否拍摄高质量图片
		mEditor.putBoolean( "SETTING_HIGHQUALITY",					Boolean.parseBoolean(ctx.getResources().getString(R.string.SETTING_HIGHQUALITY)) ) ;
		// 图片尺寸模式
		mEditor.putBoolean( "SETTING_PICMODE",							Boolean.parseBoolean(ctx.getResources().getString(R.string.SETTING_PICMODE)) ) ;
		// 弹出键盘
		mEditor.putBoolean( "SETTING_KEYBOARD",						Boolean.parseBoolean(ctx.getResources().getString(R.string.SETTING_KEYBOARD)) ) ;
		// 直接进入指导标注模式
		mEditor.putBoolean( "SHOW_HELPDLG_INDIM",					Boolean.parseBoolean(ctx.getResources().getString(R.string.SHOW_HELPDLG_INDIM)) ) ;
		// 同步通讯录
		mEditor.putBoolean( "AUTOCONTACTS",									Boolean.parseBoolean(ctx.getResources().getString(R.string.AUTOCONTACTS)) ) ;
		// 使用默认的文件上传方案 UIUPLOAD_TEMP
		
		mEditor.putBoolean( "UIUPLOAD_TEMP",								Boolean.parseBoolean(ctx.getResources().getString(R.string.UIUPLOAD_TEMP)) ) ;
		// 仅在wifi下可上传
		mEditor.putBoolean( "WIFI_UPLOAD",									Boolean.parseBoolean(ctx.getResources().getString(R.string.WIFI_UPLOAD)) ) ;
		// 默认的户型阶段
		mEditor.putInt( "CLIENT_STAGE", Integer.parseInt(ctx.getResources().getString(R.string.CLIENT_STAGE)));
		// 联系人极限值
		mEditor.putInt( "TEMPCLIENT_MAXCNT", Integer.parseInt(ctx.getResources().getString(R.string.TEMPCLIENT_MAXCNT)));
		// 不自动归档的出现模式
		mEditor.putInt( "TEMPCLIENT_MERGEMODE", Integer.parseInt(ctx.getResources().getString(R.string.TEMPCLIENT_MERGEMODE)));
		// 服务器提供移动端的客户并到服务器合并/失效，还是到bs强制归档
		mEditor.putBoolean( "TEMPCLIENT_FROMSERVER", Boolean.parseBoolean(ctx.getResources().getString(R.string.TEMPCLIENT_FROMSERVER)));
		// 户型的地图位置
		mEditor.putBoolean( "USEMAP", Boolean.parseBoolean(ctx.getResources().getString(R.string.USEMAP)));
		// 群发短信
		mEditor.putBoolean( "MULTISMS", Boolean.parseBoolean(ctx.getResources().getString(R.string.MULTISMS)));
		// 客户详情
		mEditor.putBoolean( "CLIENT_DETAIL", Boolean.parseBoolean(ctx.getResources().getString(R.string.CLIENT_DETAIL)));
		// 发送功能
		mEditor.putBoolean("CLIENT_SEND", Boolean.parseBoolean(ctx.getResources().getString(R.string.CLIENT_SEND)));
		// MD5文件
		mEditor.putBoolean("MD5FILE", Boolean.parseBoolean(ctx.getResources().getString(R.string.CLIENT_MD5FILE)));
		// 户型标签
		mEditor.putBoolean( "CLIENT_LABEL", Boolean.parseBoolean(ctx.getResources().getString(R.string.CLIENT_LABEL)));
		// 指引
		mEditor.putBoolean( "CLIENT_REFRENCE", Boolean.parseBoolean(ctx.getResources().getString(R.string.CLIENT_REFRENCE)));
		// 定制合约
		mEditor.putBoolean("CLIENT_BOOKIN", Boolean.parseBoolean(ctx.getResources().getString(R.string.CLIENT_BOOKIN)));
		// 测量澄清功能
		mEditor.putBoolean("MEASURE_CLARIFICATION", Boolean.parseBoolean(ctx.getResources().getString(R.string.MEASURE_CLARIFICATION)));
		// 会员中心
		mEditor.putBoolean( "BLE_MEMBERCENTER", Boolean.parseBoolean(ctx.getResources().getString(R.string.AVALIBLE_MEMBERCENTER)));
		// 新建的户型默认数据转移
		mEditor.putInt( "NEWROOM_OPTION", Integer.parseInt(ctx.getResources().getString(R.string.NEWROOM_OPTION)));



		// 客户列表上的画图按钮
		mEditor.putBoolean( "DRAWINGBTN_ONLIST", Boolean.parseBoolean(ctx.getResources().getString(R.string.DRAWINGBTN_ONLIST)));
		// 画图标注功能
		mEditor.putBoolean("DRAWROOM_ENABLE", Boolean.parseBoolean(ctx.getResources().getString(R.string.DRAWROOM_ENABLE)));
		// 作业模式
		mEditor.putInt( "AVALIBLE_WORKMODE", Integer.parseInt(ctx.getResources().getString(R.string.AVALIBLE_WORKMODE)));
		// 效果图
		mEditor.putBoolean( "USEFURN", Boolean.parseBoolean(ctx.getResources().getString(R.string.USEFURN)));
		// 智能匹配
		mEditor.putBoolean( "USEMATCH", Boolean.parseBoolean(ctx.getResources().getString(R.string.USEMATCH)));
		// 云规划
		mEditor.putBoolean( "USECLOUDPLAN", Boolean.parseBoolean(ctx.getResources().getString(R.string.USECLOUDPLAN)));
		// 云装饰
		mEditor.putBoolean( "USEARRANGE", Boolean.parseBoolean(ctx.getResources().getString(R.string.USEARRANGE)));
		// 图片贴在墙面
		mEditor.putBoolean( "PICONWALL", Boolean.parseBoolean(ctx.getResources().getString(R.string.PICONWALL)));
		// 是否enable云装饰图片
		mEditor.putBoolean( "SPARRANGE", Boolean.parseBoolean(ctx.getResources().getString(R.string.SPARRANGE)));
		// 是否允许继续画图
		mEditor.putInt( "AVALIBLE_CONTINUEDRAW", Integer.parseInt(ctx.getResources().getString(R.string.AVALIBLE_CONTINUEDRAW)));
		
		// From here on the values are URL strings copied as-is from resources, keyed mostly by
		// ConfigKeys constants.
		mEditor.putString(ConfigKeys.urlMyRecruit,							ctx.getString(R.string.key_url_wdzp));
		mEditor.putString(ConfigKeys.urlUploadImage,				ctx.getString(R.string.key_url_upload_image));
		mEditor.putString(ConfigKeys.urlUploadImage2,			ctx.getString(R.string.key_url_upload_image2));
		mEditor.putString(ConfigKeys.urlUploadXtd,					ctx.getString(R.string.key_url_upload_xtd));
		mEditor.putString(ConfigKeys.urlUploadHead,				ctx.getString(R.string.key_url_upload_head));
		mEditor.putString(ConfigKeys.urlRequestHead,				ctx.getString(R.string.key_url_requst_head));
		mEditor.putString(ConfigKeys.urlApplyPrivate,			ctx.getString(R.string.key_url_apply_private));
		mEditor.putString(ConfigKeys.urlApplyPrivatePar,	ctx.getString(R.string.key_url_apply_private_par));
		mEditor.putString(ConfigKeys.urlDeleteResrc,				ctx.getString(R.string.key_url_deleteresrc));
		mEditor.putString(ConfigKeys.urlDeleteResrcPar,		ctx.getString(R.string.key_url_deleteresrc_par));
		mEditor.putString(ConfigKeys.urlDeleteResrcBat,			ctx.getString(R.string.key_url_deleteresrcbat));
		mEditor.putString(ConfigKeys.urlDeleteResrcBatPar,ctx.getString(R.string.key_url_deleteresrcbat_par));
		mEditor.putString(ConfigKeys.urlReqDeleteRoom,			ctx.getString(R.string.key_url_reqdeleteroom));
		mEditor.putString(ConfigKeys.urlReqDeleteRoomPar,	ctx.getString(R.string.key_url_reqdeleteroom_par));
		// These keys are literal strings with no ConfigKeys constant, so readers must use the same
		// literals.
		mEditor.putString("key_url_delete_customer",	ctx.getString(R.string.key_url_delete_customer));
		mEditor.putString("key_url_customer_info",	ctx.getString(R.string.key_url_customer_info));
		mEditor.putString("key_url_match",			ctx.getString(R.string.key_url_match));
		
		mEditor.putString("key_url_cloudplan",			ctx.getString(R.string.key_url_cloudplan));
		mEditor.putString("key_url_arrange",ctx.getString(R.string.key_url_arrange));
		
		mEditor.putString(ConfigKeys.urlAsync,					ctx.getString(R.string.key_url_async));
		
		mEditor.putString(ConfigKeys.urlUploadCrashes,	ctx.getString(R.string.key_url_upload_crashs));
		mEditor.putString(ConfigKeys.urlOrder,							ctx.getString(R.string.key_url_order));
		mEditor.putString(ConfigKeys.urlCustomer,						ctx.getString(R.string.key_url_customer));
		mEditor.putString(ConfigKeys.urlRecommendGallery,				ctx.getString(R.string.key_url_recommend_gallery));
		mEditor.putString(ConfigKeys.urlRecommendGalleryPar,			ctx.getString(R.string.key_url_recommend_gallery_par));
		mEditor.putString(ConfigKeys.urlRecommendDetail,						ctx.getString(R.string.key_url_recommend_detail));
		mEditor.putString(ConfigKeys.urlOrderComment,		ctx.getString(R.string.key_url_order_comment));
		mEditor.putString(ConfigKeys.urlHelp,							ctx.getString(R.string.key_url_help));
		mEditor.putString(ConfigKeys.urlFeedback,						ctx.getString(R.string.key_url_feedback));
		mEditor.putString(ConfigKeys.urlPoints,							ctx.getString(R.string.key_url_jifen));
		mEditor.putString(ConfigKeys.urlBackendRefresh,						ctx.getString(R.string.key_url_backen_refresh));
		
		mEditor.putString(ConfigKeys.urlResults,								ctx.getString(R.string.key_url_xiaoguo));
		mEditor.putString(ConfigKeys.urlAddTempYf,				ctx.getString(R.string.key_url_addtemp_yf));
		
		mEditor.putString(ConfigKeys.urlShare,				ctx.getString(R.string.key_url_share1));
		mEditor.putString(ConfigKeys.urlUploadCustomer,				ctx.getString(R.string.key_url_upload_customer));
		mEditor.putString(ConfigKeys.urlUploadRoomLabel,				ctx.getString(R.string.key_url_upload_room_label));
		mEditor.putString(ConfigKeys.urlPushMeCustomer,						ctx.getString(R.string.key_url_push_me_customer));
		mEditor.putString(ConfigKeys.urlHomeTribeActivity,	ctx.getString(R.string.key_url_home_tribe_activity));
		mEditor.putString(ConfigKeys.urlQrcode,								ctx.getString(R.string.key_url_qrcode));
		
		mEditor.putString(ConfigKeys.urlSjsxy,								ctx.getString(R.string.key_url_sjsxy));
		mEditor.putString(ConfigKeys.urlGood, ctx.getString(R.string.key_url_good));
		mEditor.putString(ConfigKeys.urlLcck,						ctx.getString(R.string.key_url_lcck));
		mEditor.putString(ConfigKeys.urlAttache,						ctx.getString(R.string.key_url_attache));
		mEditor.putString(ConfigKeys.urlLcdj,						ctx.getString(R.string.key_url_lcdj));
		
		mEditor.putString("url_yf_login",		ctx.getString(R.string.url_yf_login));
		
		// The version is stored last, just before commit, so if any earlier step throws, the old
		// version remains and the next checkUpdateConfig tries again.
		mEditor.putString(ConfigKeys.configVersion, ctx.getResources().getString(R.string.CONFIG_VERSION));
		// commit writes synchronously and its boolean result is ignored.
		mEditor.commit();
	}
	
}
