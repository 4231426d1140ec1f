/*
 * Keeps the signed-in user's id, token, brand, display name, shop, privilege, phone and
 * push-notification id and channel in memory. init must run first: it sets the context and loads
 * these fields from the "CloudUserState" preferences. A "WEB_LOGIN" flag in PreferenceStore (true
 * when absent) chooses between two modes. In web mode the fields are saved to both stores and
 * login is judged by the in-memory token. In the other mode login is judged by the token held in
 * PreferenceStore. A login response or new notification info registers the notification id with
 * the server on a background thread, and logout unregisters it first.
 */
package com.renlalio.cloudlibrary.clouduser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.common.Node;
import com.renlalio.common.PreferenceStore;

import java.net.URLEncoder;

public class CloudUserManager {

    /**
     * Stays null until init runs, so every method that reads preferences, resources or the package
     * manager depends on init having been called.
     */
    private Context context = null;

    private String userName = "";

    private String userToken = "";

    private String userBrand = "";

    private String userDisplayName = "";


    private String shopName = "";

    private String tel = "";

    private String priv = "";

    private String notiUserId = "";

    private String notiUserChannel = "";

    /**
     * {@hide}
     * @return  context
     */
    static Context getContext(CloudUserManager man) { return man.context; }

    /**
     * initialize the user manager
     * @param context  context
     * @return  true if succeeded
     */
    public boolean init(Context context) {
        this.context = context;

        if (!XmlFileCache.create(context, false).ensureCacheDir()) {
            return false;
        }

        if (!loadPrefs()) {
            return false;
        }

        return true;
    }

    /**
     * load the ID/token from the preference
     * @return
     */
    private boolean loadPrefs() {
        // A missing key reads as "", so after loading no field is null. The display name is kept
        // under the key "usernm".
        SharedPreferences sp = context.getSharedPreferences("CloudUserState", Context.MODE_PRIVATE);
        userName = sp.getString("userName", "");
        userToken = sp.getString("userToken", "");
        userBrand = sp.getString("userBrand", "");
        userDisplayName = sp.getString("usernm", "");
        shopName = sp.getString("shopName", "");
        priv = sp.getString("priv", "");
        tel = sp.getString("tel", "");
        notiUserId = sp.getString("notiUserID","");
        notiUserChannel = sp.getString("notiUserChannel","");
        return true;
    }



    private boolean savePrefs() {

        // When WEB_LOGIN is false, nothing is saved here and the method still returns true.
        if (PreferenceStore.get().getBoolean("WEB_LOGIN", true)) {
            SharedPreferences sp = context.getSharedPreferences("CloudUserState", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("userName", userName);
            editor.putString("userToken", userToken);
            editor.putString("userBrand", userBrand);
            editor.putString("usernm", userDisplayName);
            editor.putString("shopName", shopName);
            editor.putString("priv", priv);
            editor.putString("tel", tel);
            editor.putString("notiUserID", notiUserId);
            editor.putString("notiUserChannel", notiUserChannel);
            editor.commit();
            PreferenceStore ps = PreferenceStore.get();
            // The same values are mirrored into PreferenceStore, which is where isLoggedIn reads
            // the token when WEB_LOGIN is false.
            ps.putStringAndLog("userName",userName);
            ps.putStringAndLog("userToken",userToken);
            ps.putStringAndLog("userBrand",userBrand);
            ps.putStringAndLog("usernm",userDisplayName);
            ps.putStringAndLog("shopName",shopName);
            ps.putStringAndLog("priv",priv);
            ps.putStringAndLog("tel",tel);
            ps.putStringAndLog("notiUserID",notiUserId);
            ps.putStringAndLog("notiUserChannel",notiUserChannel);
        }

        return true;
    }

    /**
     * test if it's logged in
     * @return  true if logged in
     */
    public boolean isLoggedIn() {
        if (PreferenceStore.get().getBoolean("WEB_LOGIN", true)) {
            return !TextUtils.isEmpty(userToken);
        } else {
            // A non-empty token counts as logged in. As a side effect, a token equal to the
            // preset_user_token resource sets YfApplication.ready.
            String sToken = PreferenceStore.get().getStringValue("userToken", "");
            if (!TextUtils.isEmpty(sToken) && sToken.compareTo(context.getString(R.string.preset_user_token)) == 0) {
                YfApplication.ready = true;
            }
            return !TextUtils.isEmpty(sToken);
        }
    }

    /**
     * logout
     */
    public void logout() {

        // The unregister request must be built before notiUserId is cleared below, because
        // sendUserNotify puts the current userName and notiUserId into its URL.
        if (!TextUtils.isEmpty(notiUserId)) {
            sendUserNotify();
        }

        // Only the token and notification fields are cleared. The user name, brand, display name,
        // shop, privilege and phone stay in memory.
        userToken  = "";
        notiUserId = "";
        notiUserChannel = "";

        if (!PreferenceStore.get().getBoolean("WEB_LOGIN", true)) {
            PreferenceStore ps = PreferenceStore.get();
            ps.putStringAndLog("userToken", userToken);
            ps.putStringAndLog("notiUserID", notiUserId);
            ps.putStringAndLog("notiUserChannel", notiUserChannel);

        } else  {
            savePrefs();
        }
    }

    /**
     * handle the login response
     * @param src   xml response
     * @return  true if logged in
     */
    public boolean handleLoginResponse(String src) {
        // The response must hold a "body" element with "cid", "tk" and "brd" children. The "nm",
        // "shopname", "priv" and "tel" children are optional and default to "".
        Node node = XmlFileCache.create(context, false).parseXml(src);
        if (node == null) {
            return false;
        }

        node = node.getChild("body");
        if (node == null) {
            return false;
        }

        Node tmpNodeCid = node.getChild("cid");
        Node tmpNodeNm  = node.getChild("nm");
        Node tmpNodeTk  = node.getChild("tk");
        Node tmpNodeBrd = node.getChild("brd");
        Node tmpNodeShopName = node.getChild("shopname");
        Node tmpNodePriv = node.getChild("priv");
        Node tmpNodeTel  = node.getChild("tel");

        // If any required child is missing, the method returns false and leaves every field
        // unchanged.
        if ((tmpNodeCid == null) || (tmpNodeTk == null) || (tmpNodeBrd == null) ) {
            return false;
        }

        userName = tmpNodeCid.getValue(null);
        userToken = tmpNodeTk.getValue(null);
        userBrand = tmpNodeBrd.getValue(null);
        userDisplayName = (tmpNodeNm != null) ? tmpNodeNm.getValue(null) : "";
        shopName = (tmpNodeShopName != null) ? tmpNodeShopName.getValue(null) : "";
        priv = (tmpNodePriv != null) ? tmpNodePriv.getValue(null) : "";
        tel = (tmpNodeTel != null) ? tmpNodeTel.getValue(null) : "";


        // The fields are saved before the login check. In web mode an empty "tk" is therefore
        // stored and then reported as not logged in.
        savePrefs();

        if (!isLoggedIn()) {
            return false;
        }
        // The user is registered only if a notification id is already known. Otherwise
        // updateNotiInfo sends the registration once that id arrives.
        if (!TextUtils.isEmpty(notiUserId)) {
            sendUserInfo();
        }
        return true;
    }

    /**
     * update the notifictaion user id/channel
     *
     * @param userId
     * @param channelId
     */
    public void updateNotiInfo(String userId, String channelId) {
        // The id and channel are stored even when no user is logged in, so a later successful
        // login can send them.
        notiUserId = userId;
        notiUserChannel = channelId;
        savePrefs();
        if (isLoggedIn()) sendUserInfo();
    }

    /**
     * send user notification registeration URL to server
     */
    private void sendUserInfo() {
        String fmt = context.getString(R.string.user_info_url);
        // This fallback version is used when the package lookup fails.
        String appVersion = "1.0";
        try {
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex)
        {

        }

        try {
            // Each value is URL-encoded as UTF-8 so that spaces or '&' cannot break the query. A
            // null field makes URLEncoder.encode throw; the catch below swallows it and no request
            // is sent.
            String usernm = URLEncoder.encode(userDisplayName, "utf-8");
            String brd = URLEncoder.encode(userBrand, "utf-8");
            String cid = URLEncoder.encode(userName, "utf-8");
            String tk = URLEncoder.encode(userToken, "utf-8");
            String userId = URLEncoder.encode(notiUserId, "utf-8");
            String chn = URLEncoder.encode(notiUserChannel, "utf-8");
            String av = URLEncoder.encode(appVersion, "utf-8");
            String dbrand = URLEncoder.encode(Build.MANUFACTURER, "utf-8");
            String dmodel = URLEncoder.encode(Build.MODEL, "utf-8");
            boolean isHues = false;
            String sController = URLEncoder.encode("0", "utf-8");
            if (!TextUtils.isEmpty(sController) && sController.equals("33")) isHues = true;
            if (isHues) sController = URLEncoder.encode("1", "utf-8");
            // The format string from the resources is filled with ten values, in this order.
            String url = String.format(fmt, usernm, brd, cid, tk, userId, chn, av, dbrand, dmodel,sController);
            sendRequestAsync(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * send user notification unregisteration URL to server
     */
    private void sendUserNotify() {
        String fmt = context.getString(R.string.user_notify_url);
        try {
            String url = String.format(fmt, URLEncoder.encode(userName, "utf-8"), URLEncoder.encode(notiUserId, "utf-8"));
            sendRequestAsync(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * send the HTTP query in background thread
     * @param query  URL
     */
    private void sendRequestAsync(final String query) {

        // The query runs on a new thread so the caller never waits for the network. Its result is
        // discarded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cache is created with caching enabled because queryValue returns "[error]"
                // without querying when caching is off.
                XmlFileCache.create(CloudUserManager.getContext(CloudUserManager.this), true).queryValue(query);
            }
        }).start();
    }
}
