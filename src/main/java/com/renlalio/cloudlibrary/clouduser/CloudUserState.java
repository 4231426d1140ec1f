/*
 * Holds the signed-in user's name, token, brand, shop and push IDs in memory and mirrors them to a
 * private SharedPreferences file and to YFConfig, but only when the WEB_LOGIN config flag is on
 * (default true). init must run first, since it stores the Context every other method uses and
 * reloads the saved fields. setLoginHtml fills the fields from a login reply and setPushParam
 * records push IDs; both register with the push server on a background thread once logged in.
 * logout unregisters and clears the token and push fields, and isLogin's answer also depends on
 * WEB_LOGIN.
 */
package com.renlalio.cloudlibrary.clouduser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.common.IDataContext;
import com.renlalio.common.YFConfig;

import java.net.URLEncoder;

// 用户登录状态数据
public class CloudUserState 
{
	/**
	 * Fields start as empty strings rather than null so URL encoding and the emptiness checks work
	 * before any login; context_ stays null until init.
	 */
	public CloudUserState()
	{
		context_ = null;
		userName_ = "";
		userToken_ = "";
		userBrand_ = "";
        usernm_ = "";
        shopName = "";
        tel = "";
		notiUserID_ = "";
		notiUserChannel_ = "";
	}
	
	//保存登录状态到本地
	private boolean savePreferences()
	{
		// When WEB_LOGIN is false nothing is written to either store, yet the method still returns
		// true.
		if (YFConfig.instance().getBoolean("WEB_LOGIN", true))
		{
			SharedPreferences userState = context_.getSharedPreferences("CloudUserState", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = userState.edit();
			editor.putString("userName", userName_);
			editor.putString("userToken", userToken_);
			editor.putString("userBrand", userBrand_);
            editor.putString("usernm", usernm_);
            editor.putString("shopName", shopName);
            editor.putString("tel", tel);
			editor.putString("notiUserID", notiUserID_);
			editor.putString("notiUserChannel", notiUserChannel_);
			editor.commit();
			// The same eight keys are mirrored into YFConfig under identical names.
			YFConfig config = YFConfig.instance();
			config.putString("userName", userName_);
			config.putString("userToken", userToken_);
			config.putString("userBrand", userBrand_);
            config.putString("usernm", usernm_);
            config.putString("shopName", shopName);
            config.putString("tel", tel);
			config.putString("notiUserID", notiUserID_);
			config.putString("notiUserChannel", notiUserChannel_);
		}
		
		return true;
	}
	
	//从本地读取登录状态
	private boolean loadPreferences()
	{
		// Reads the file whatever WEB_LOGIN says; missing keys fall back to empty strings, so a
		// first run leaves the token empty and the user logged out.
		SharedPreferences userState = context_.getSharedPreferences("CloudUserState", Context.MODE_PRIVATE);
		userName_ = userState.getString("userName", "");
		userToken_ = userState.getString("userToken", "");
		userBrand_ = userState.getString("userBrand", "");
        usernm_ = userState.getString("usernm", "");
        shopName = userState.getString("shopName", "");
        tel = userState.getString("tel", "");
		notiUserID_ = userState.getString("notiUserID", "");
		notiUserChannel_ = userState.getString("notiUserChannel", "");
		
		return true;
	}
	
	/**
	 * Must be called before any other method because it sets context_; prepare as shown always
	 * succeeds, so this returns true.
	 */
	public boolean init(Context context)
	{
		context_ = context;
		// false means this helper will not make network requests; only the storage directory is
		// needed here.
		CloudUserXml data = CloudUserXml.create(context, false);
		if (!data.prepare())
			return false;
		
		return loadPreferences();
	}
	
	/**
	 * A helper created with networking enabled sends the request off the calling thread, and the
	 * server's reply is discarded.
	 */
	private void threadPostX(final String url)
	{
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				CloudUserXml data = CloudUserXml.create(context_, true);
				data.postX(url);
			}
		}).start();
	}
	
	private void addPushToCloud()
	{
		// The resource format receives nine values in this order: display name, brand, user name,
		// token, push user ID, push channel, app version, manufacturer, model.
		String fmt = context_.getString(R.string.url_push_regist);
        // Kept as the version when the package lookup fails.
        String sVersionName = "1.0";
        try {
               PackageManager manager = context_.getPackageManager();
               PackageInfo info = manager.getPackageInfo(context_.getPackageName(), 0);
               sVersionName = info.versionName;
            
        } 
        catch (PackageManager.NameNotFoundException e) {
           
        }
        
		// Each value is UTF-8 URL-encoded so spaces or Chinese text survive in the query string;
		// any encoding or formatting error is printed and no request is sent.
		try 
		{
			String uusernm_ = URLEncoder.encode(usernm_, "utf-8");
			String uuserBrand_ = URLEncoder.encode(userBrand_, "utf-8");
			String uuserName_ = URLEncoder.encode(userName_, "utf-8");
			String uuserToken_ = URLEncoder.encode(userToken_, "utf-8");
			String unotiUserID_ = URLEncoder.encode(notiUserID_, "utf-8");
			String unotiUserChannel_ = URLEncoder.encode(notiUserChannel_, "utf-8");
            String usVersionName = URLEncoder.encode(sVersionName, "utf-8");

            String umanufacturer = URLEncoder.encode(Build.MANUFACTURER, "utf-8");

            String umodel = URLEncoder.encode(Build.MODEL, "utf-8");

            String url = String.format(fmt, uusernm_, uuserBrand_, uuserName_, uuserToken_, unotiUserID_, unotiUserChannel_,usVersionName,umanufacturer,umodel);
			threadPostX(url);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void removePushFromCloud()
	{
		String fmt = context_.getString(R.string.web_notice_unregister_ip1);
		// userName_ and notiUserID_ are UTF-8 URL-encoded before they go into fmt.
		String url;
		try 
		{
			url = String.format(fmt, URLEncoder.encode(userName_, "utf-8"), URLEncoder.encode(notiUserID_, "utf-8"));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// A formatting failure returns early without posting anything.
			return;
		}
		threadPostX(url);
	}
	
	/**
	 * With WEB_LOGIN on, the in-memory token decides; otherwise the token stored in YFConfig
	 * decides.
	 */
	public boolean isLogin()
	{
        if (YFConfig.instance().getBoolean("WEB_LOGIN", true))
		    return (!TextUtils.isEmpty(userToken_));
        else
        {
            String sToken = YFConfig.instance().getString("userToken", "");
            // A token equal to this literal also sets YfApplication.isTemCLient, and it still
            // counts as logged in because it is non-empty.
            if (!TextUtils.isEmpty(sToken) && sToken.compareTo("游客") == 0 )
            {
                YfApplication.isTemCLient = true;
            }
            return (!TextUtils.isEmpty(sToken));
        }

	}
	
	/**
	 * Parses the reply as XML and reads child tags of body; returns true only when cid, tk and brd
	 * all exist and isLogin then passes. Example: a body with cid and brd but no tk changes no
	 * field and returns false.
	 */
	public boolean setLoginHtml(String html)
	{
		CloudUserXml data = CloudUserXml.create(context_, false);
		IDataContext dc = data.parseLoginHtml(html);
		if (dc != null)
		{
			IDataContext body = dc.getChild("body");
			if (body != null)
			{
				IDataContext cid = body.getChild("cid");//cid标签为userName_
				IDataContext nm = body.getChild("nm");//nm标签为usernm_
				IDataContext tk = body.getChild("tk");//tk标签为userToken_
				IDataContext brd = body.getChild("brd");//brd标签为userBrand_
                IDataContext sn = body.getChild("shopname");//店铺名称
                IDataContext tl = body.getChild("tel");//电话号码
				
				if (cid != null && tk != null && brd != null)
				{
					userName_ = cid.getValue(null);
					userToken_ = tk.getValue(null);
					userBrand_ = brd.getValue(null);
                    // The optional tags nm, shopname and tel become empty strings when absent.
                    usernm_ =  (nm != null) ? nm.getValue(null) : "";
                    shopName = (sn != null) ? sn.getValue(null) : "";
                    tel =   (tl != null) ? tl.getValue(null) : "";
					// Saved before the login check, so a reply whose tk value is empty is still
					// persisted.
					savePreferences();
					
					// When WEB_LOGIN is off, this checks the YFConfig token rather than the one
					// just parsed, and savePreferences wrote nothing.
					if (isLogin()) 
					{
						// Registers only if a push user ID already arrived through setPushParam;
						// otherwise setPushParam registers later.
						if (!TextUtils.isEmpty(notiUserID_))
							addPushToCloud();
						
						return true;	
					}
				 }
			}
		}

		return false;
	}
	
	/**
	 * May be called before or after login; the IDs are saved either way, but the server is
	 * contacted only when isLogin is true.
	 */
	public void setPushParam(String userId, String channelId)
	{
		notiUserID_ = userId;
		notiUserChannel_ = channelId;
		savePreferences();
		
		if (isLogin())
			addPushToCloud();
	}
	
	public void logout()
	{

		// Unregistering uses the current user name and push ID, so it must run before those are
		// cleared below.
		if (!TextUtils.isEmpty(notiUserID_))
			removePushFromCloud();
		
		// User name, brand, display name, shop and phone are kept; only the token and push fields
		// are cleared.
		userToken_ = "";
		notiUserID_ = "";
		notiUserChannel_ = "";
        // Without WEB_LOGIN only the three cleared keys go to YFConfig, because savePreferences
        // writes nothing in that mode.
        if (!YFConfig.instance().getBoolean("WEB_LOGIN", true))
        {
            YFConfig config = YFConfig.instance();
            config.putString("userToken", userToken_);
            config.putString("notiUserID", notiUserID_);
            config.putString("notiUserChannel", notiUserChannel_);
        }
        else
        {
            savePreferences();
        }
	}
	
	private Context context_;
	private String userName_;
	private String userToken_;
	private String userBrand_;
    private String usernm_;
    private String shopName;
    private String tel;
	private String notiUserID_;
	private String notiUserChannel_;
}
