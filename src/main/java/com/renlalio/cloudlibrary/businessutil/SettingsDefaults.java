/*
 * Seeds the app's default SharedPreferences with built-in values read from string resources, and
 * separately overlays settings sent by a server. ensureDefaults compares the version read through
 * PreferenceStore with the resource version; when none is stored or the two differ, writeDefaults
 * rewrites every flag, integer and URL key and records the new version in the same commit.
 * applyServerSettings walks a JSON array of name/content pairs and stores each entry as a boolean,
 * an int or a string in the default preferences. It skips a few protected keys and any empty
 * value.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.common.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责打包内置配置默认值到 SharedPreferences.
 *
 * 只在记录的配置版本号为空或与资源中的版本号不同时重写全部 defaults.
 *
 * 服务端 settings 由 applyServerSettings() 单独应用.
 */
public class SettingsDefaults {

    /** 主入口: 检查版本号, 若变了就重新写入全部 defaults. */
    public static void ensureDefaults(Context ctx){
        // An empty default marks "never recorded". The version is read through PreferenceStore,
        // while writeDefaults stores it in the default SharedPreferences.
        String cached = PreferenceStore.get().getString(ConfigKeys.configVersion, "");
        String current = ctx.getResources().getString(R.string.config_version);
        // Example: cached "3" and resource "4" triggers a rewrite, while cached "4" and resource
        // "4" skips it. A missing or empty cached value always triggers one.
        if (TextUtils.isEmpty(cached) || !cached.equals(current)) {
            // Rewriting replaces every listed key, including values applyServerSettings stored
            // earlier under the same names.
            writeDefaults(ctx);
        }
    }

    /**
     * Each default comes from a string resource and is parsed here. Integer.parseInt throws
     * NumberFormatException on non-integer text, and it is not caught, so one malformed int
     * resource ends the method before commit and nothing is written.
     */
    private static void writeDefaults(Context ctx){
        // All puts go into one editor, so no new value becomes visible until the commit at the
        // end.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();

        // Boolean.parseBoolean yields true only for "true" in any letter case; "TRUE" gives true,
        // while "yes", "1" or an empty string give false.
        edit.putBoolean("SETTING_PUSH", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_setting_push)));
        edit.putBoolean(ConfigKeys.userTempLogin, Boolean.parseBoolean(ctx.getResources().getString(R.string.default_user_temp_login)));
        edit.putBoolean("USER_REMPASS", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_user_rempass)));
        edit.putBoolean("SHARE_LOCATION", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_share_location)));
        edit.putBoolean("BACK_DOOR", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_back_door)));
        edit.putBoolean("WEB_LOGIN", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_web_login)));

        edit.putBoolean("BLUE_TOOTH", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_blue_tooth)));
        edit.putBoolean("KEY_BLUE_LIST_SHOW", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_key_blue_list_show)));
        edit.putBoolean("CUSTOMER_BLUE", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_customer_blue)));
        edit.putBoolean("CONTINUOUS_LABEL_MODE", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_continuous_label_mode)));
        edit.putBoolean("INVALIDCUSTOM_DIALOG", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_invalidcustom_dialog)));

        edit.putBoolean("SETTING_BURST", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_setting_burst)));

        edit.putBoolean("drawroom_show_tooltip1", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_drawroom_show_tooltip1)));
        edit.putBoolean("drawroom_show_tooltip2", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_drawroom_show_tooltip2)));
        edit.putBoolean("drawroom_show_tooltip3", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_drawroom_show_tooltip3)));
        edit.putBoolean("drawroom_show_tooltip4", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_drawroom_show_tooltip4)));

        edit.putBoolean("SETTING_USERCAM", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_setting_usercam)));
        edit.putBoolean("SETTING_HIGHQUALITY", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_setting_highquality)));
        edit.putBoolean("SETTING_PICMODE", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_setting_picmode)));
        edit.putBoolean("SETTING_KEYBOARD", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_setting_keyboard)));
        edit.putBoolean("SHOW_HELPDLG_INDIM", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_show_helpdlg_indim)));

        edit.putBoolean("AUTOCONTACTS", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_autocontacts)));
        edit.putBoolean("UIUPLOAD_TEMP", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_uiupload_temp)));

        edit.putBoolean("WIFI_UPLOAD", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_wifi_upload)));
        // CLIENT_STAGE is stored as an int. The same name sits in the int list of
        // applyServerSettings, and keeping both lists in step keeps the stored type consistent,
        // because SharedPreferences.getInt throws ClassCastException when the stored value has
        // another type.
        edit.putInt("CLIENT_STAGE", Integer.parseInt(ctx.getResources().getString(R.string.default_client_stage)));

        edit.putInt("TEMPCLIENT_MAXCNT", Integer.parseInt(ctx.getResources().getString(R.string.default_tempclient_maxcnt)));
        edit.putInt("TEMPCLIENT_MERGEMODE", Integer.parseInt(ctx.getResources().getString(R.string.default_tempclient_mergemode)));
        edit.putBoolean("TEMPCLIENT_FROMSERVER", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_tempclient_fromserver)));
        edit.putBoolean("USEMAP", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_usemap)));

        edit.putBoolean("MULTISMS", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_multisms)));

        edit.putBoolean("CLIENT_DETAIL", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_client_detail)));
        edit.putBoolean("CLIENT_SEND", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_client_send)));
        edit.putBoolean("MD5FILE", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_md5file)));
        edit.putBoolean("CLIENT_LABEL", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_client_label)));
        edit.putBoolean("CLIENT_REFRENCE", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_client_refrence)));
        edit.putBoolean("CLIENT_BOOKIN", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_client_bookin)));

        edit.putBoolean("MEASURE_CLARIFICATION", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_measure_clarification)));
        edit.putBoolean("BLE_MEMBERCENTER", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_ble_membercenter)));

        edit.putInt("NEWROOM_OPTION", Integer.parseInt(ctx.getResources().getString(R.string.default_newroom_option)));
        edit.putBoolean("DRAWINGBTN_ONLIST", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_drawingbtn_onlist)));
        edit.putBoolean("DRAWROOM_ENABLE", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_drawroom_enable)));
        edit.putInt("AVALIBLE_WORKMODE", Integer.parseInt(ctx.getResources().getString(R.string.default_avalible_workmode)));

        edit.putBoolean("USEFURN", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_usefurn)));
        edit.putBoolean("USEMATCH", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_usematch)));
        edit.putBoolean("USECLOUDPLAN", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_usecloudplan)));
        edit.putBoolean("USEARRANGE", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_usearrange)));
        edit.putBoolean("PICONWALL", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_piconwall)));
        edit.putBoolean("SPARRANGE", Boolean.parseBoolean(ctx.getResources().getString(R.string.default_sparrange)));

        // Like the other five int keys, this one must also be named in the int branch of
        // applyServerSettings.
        edit.putInt("AVALIBLE_CONTINUEDRAW", Integer.parseInt(ctx.getResources().getString(R.string.default_avalible_continuedraw)));

        // ---- URL ----
        edit.putString(ConfigKeys.urlMyRecruit, ctx.getResources().getString(R.string.url_my_recruit));
        // URL values are copied as raw strings with no parsing or validation.
        edit.putString(ConfigKeys.urlUploadImage, ctx.getResources().getString(R.string.url_upload_image));
        edit.putString(ConfigKeys.urlUploadImage2, ctx.getResources().getString(R.string.url_upload_image2));
        edit.putString(ConfigKeys.urlUploadXtd, ctx.getResources().getString(R.string.url_upload_xtd));
        edit.putString(ConfigKeys.urlUploadHead, ctx.getResources().getString(R.string.url_upload_head));
        edit.putString(ConfigKeys.urlRequestHead, ctx.getResources().getString(R.string.url_request_head));
        edit.putString(ConfigKeys.urlApplyPrivate, ctx.getResources().getString(R.string.url_apply_private));
        edit.putString(ConfigKeys.urlApplyPrivatePar, ctx.getResources().getString(R.string.url_apply_private_par));
        edit.putString(ConfigKeys.urlDeleteResrc, ctx.getResources().getString(R.string.url_delete_resrc));
        edit.putString(ConfigKeys.urlDeleteResrcPar, ctx.getResources().getString(R.string.url_delete_resrc_par));
        edit.putString(ConfigKeys.urlDeleteResrcBat, ctx.getResources().getString(R.string.url_delete_resrc_bat));
        edit.putString(ConfigKeys.urlDeleteResrcBatPar, ctx.getResources().getString(R.string.url_delete_resrc_bat_par));
        edit.putString(ConfigKeys.urlReqDeleteRoom, ctx.getResources().getString(R.string.url_req_delete_room));
        edit.putString(ConfigKeys.urlReqDeleteRoomPar, ctx.getResources().getString(R.string.url_req_delete_room_par));
        // This key, and the few after it, are written by literal name rather than through
        // ConfigKeys.
        edit.putString("key_url_delete_customer", ctx.getResources().getString(R.string.url_delete_customer));
        edit.putString("key_url_customer_info", ctx.getResources().getString(R.string.url_customer_info));
        edit.putString("key_url_match", ctx.getResources().getString(R.string.url_match));
        edit.putString("key_url_cloudplan", ctx.getResources().getString(R.string.url_cloudplan));
        edit.putString("key_url_arrange", ctx.getResources().getString(R.string.url_arrange));
        edit.putString(ConfigKeys.urlAsync, ctx.getResources().getString(R.string.url_async));
        edit.putString(ConfigKeys.urlUploadCrashes, ctx.getResources().getString(R.string.url_upload_crashes));
        edit.putString(ConfigKeys.urlOrder, ctx.getResources().getString(R.string.url_order));
        edit.putString(ConfigKeys.urlCustomer, ctx.getResources().getString(R.string.url_customer));
        edit.putString(ConfigKeys.urlRecommendGallery, ctx.getResources().getString(R.string.url_recommend_gallery));
        edit.putString(ConfigKeys.urlRecommendGalleryPar, ctx.getResources().getString(R.string.url_recommend_gallery_par));
        edit.putString(ConfigKeys.urlRecommendDetail, ctx.getResources().getString(R.string.url_recommend_detail));
        edit.putString(ConfigKeys.urlOrderComment, ctx.getResources().getString(R.string.url_order_comment));
        edit.putString(ConfigKeys.urlHelp, ctx.getResources().getString(R.string.url_help));
        edit.putString(ConfigKeys.urlFeedback, ctx.getResources().getString(R.string.url_feedback));
        edit.putString(ConfigKeys.urlPoints, ctx.getResources().getString(R.string.url_points));
        edit.putString(ConfigKeys.urlBackendRefresh, ctx.getResources().getString(R.string.url_backend_refresh));
        edit.putString(ConfigKeys.urlResults, ctx.getResources().getString(R.string.url_results));
        edit.putString(ConfigKeys.urlAddTempYf, ctx.getResources().getString(R.string.url_add_temp_yf));
        edit.putString(ConfigKeys.urlShare, ctx.getResources().getString(R.string.url_share));
        edit.putString(ConfigKeys.urlUploadCustomer, ctx.getResources().getString(R.string.url_upload_customer));
        edit.putString(ConfigKeys.urlUploadRoomLabel, ctx.getResources().getString(R.string.url_upload_room_label));
        edit.putString(ConfigKeys.urlPushMeCustomer, ctx.getResources().getString(R.string.url_push_me_customer));
        edit.putString(ConfigKeys.urlHomeTribeActivity, ctx.getResources().getString(R.string.url_home_tribe_activity));
        edit.putString(ConfigKeys.urlQrcode, ctx.getResources().getString(R.string.url_qrcode));
        edit.putString(ConfigKeys.urlSjsxy, ctx.getResources().getString(R.string.url_sjsxy));
        edit.putString(ConfigKeys.urlGood, ctx.getResources().getString(R.string.url_good));
        edit.putString(ConfigKeys.urlLcck, ctx.getResources().getString(R.string.url_lcck));
        edit.putString(ConfigKeys.urlAttache, ctx.getResources().getString(R.string.url_attache));
        edit.putString(ConfigKeys.urlLcdj, ctx.getResources().getString(R.string.url_lcdj));
        // This is the last default. Any new default key belongs above the version line so it is
        // committed together with it.
        edit.putString("url_yf_login", ctx.getResources().getString(R.string.url_yf_login));

        // ---- 记录当前版本号 ----
        edit.putString(ConfigKeys.configVersion, ctx.getResources().getString(R.string.config_version));

        // commit writes synchronously, and its boolean result is ignored. The version is written
        // in the same batch, so it is recorded only together with the whole set of defaults.
        edit.commit();
    }

    /**
     * 应用服务端下发的 settings JSON.
     */
    public static void applyServerSettings(Context ctx, JSONObject results){
        // A null argument leaves the preferences untouched.
        if (results == null) return;
        try {
            // Nothing staged on this editor is saved unless the loop finishes and reaches the
            // commit below.
            SharedPreferences.Editor editContent = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            // getJSONArray throws JSONException when "string" is missing or is not an array, so
            // the whole update is skipped.
            JSONArray stringarry = results.getJSONArray("string");
            for(int i = 0; i < stringarry.length(); ++i) {
                JSONObject stringobject = stringarry.getJSONObject(i);
                // An entry without "name" falls back to the literal key "null" and is stored under
                // that key if its content is usable.
                String name = stringobject.optString("name", "null");
                // 这些 key 不被服务端覆盖
                if ("USER_REMNAME".equals(name) || "USER_REMPASSWORD".equals(name)
                        || "key_url_order".equals(name) || "key_url_order_comment".equals(name)) {
                    // These four names are skipped before their content is read, so their local
                    // values survive any server update.
                    continue;
                }
                // A missing "content" becomes the text "null" and is treated like an empty value.
                String content = stringobject.optString("content", "null");
                // Empty or "null" content is dropped rather than removing the key, so the existing
                // local value stays in place.
                if("".equals(content) || "null".equals(content)){
                    // 空值不写入
                } else if (("true".equals(content)) || ("false".equals(content))) {
                    // Only the exact lowercase words "true" and "false" become booleans. This test
                    // runs before the name checks, so "true" sent for CLIENT_STAGE is stored as a
                    // boolean, while "TRUE" falls through to the later branches.
                    editContent.putBoolean(name, Boolean.parseBoolean(content));
                } else if ("CLIENT_STAGE".equals(name) || "TEMPCLIENT_MAXCNT".equals(name)
                        || "TEMPCLIENT_MERGEMODE".equals(name) || "NEWROOM_OPTION".equals(name)
                        || "AVALIBLE_WORKMODE".equals(name) || "AVALIBLE_CONTINUEDRAW".equals(name)) {
                    // Example: content "3" for NEWROOM_OPTION is stored as int 3. Content "3.5"
                    // throws, the exception is logged, that key keeps its old value, and the loop
                    // goes on.
                    try {
                        editContent.putInt(name, Integer.parseInt(content));
                    } catch(NumberFormatException e0) {
                        e0.printStackTrace();
                    }
                } else {
                    // Every other name is stored as text, even numeric content. For example, "5"
                    // for an unlisted key is saved as the string "5".
                    editContent.putString(name, content);
                }
            }
            // One commit applies all accepted entries together.
            editContent.commit();
        } catch(JSONException e) {
            // getJSONObject(i) throws for an element that is not an object. That abandons the
            // entire batch, including entries before it, because the commit is never reached.
            e.printStackTrace();
        }
    }
}
