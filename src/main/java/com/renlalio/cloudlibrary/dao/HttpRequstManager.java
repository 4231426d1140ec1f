/*
 * Static helpers that exchange data with the configured server through HttpClient. Two methods
 * post room tag files and customer XML as UTF-8 "text/xml" bodies, three fetch customer lists, one
 * posts a crash log and one fetches the order list. Endpoint URLs come from YFConfig through
 * ConfigKeys entries, and the user name and token are read from the same config. Replies are XML,
 * turned into JSON with XmlUtil and handed to CustomerManager or written to a file. Outcomes reach
 * callers as Handler messages, or as a refresh broadcast from sendRefreshCustomerBroadcast.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.YfConstant;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.businessutil.StringValueUtil;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.YFConfig;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.FileUtil;
import com.renlalio.common.utils.LogUtil;
import com.renlalio.common.utils.XmlUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequstManager {

	
	/**
	 * 上传标签xml
	 * @param houseCode
	 */
	public static void postRoomTag(String houseCode,boolean isTemp)
	{
		// The room list comes from a RoomManager built for this house and temp flag; a null or
		// empty list means nothing is posted.
		RoomManager roomManager=new RoomManager(houseCode,isTemp);
		List<RoomBean>  list=roomManager.getHouse().getRoomList();
		if(list!=null&&list.size()>0)
		{
			for(RoomBean roomBean:list)
			{
				StringBuffer sb;
				// The temp flag selects the root directory: the temp root path, or the current
				// user's room path.
				if(isTemp)
					sb=new StringBuffer(DataPathManager.getTempRootPath());
				else
					sb=new StringBuffer(DataPathManager.getCurrentUserRoomPath());
				// Example: house "H1" and room "7" give <root>/H1/7/7tag.xml, so the room id is
				// used both as the folder and as the file name prefix.
				String path=sb.append("/").append(houseCode).append("/").append(roomBean.room_id).append("/")
				.append(roomBean.room_id).append("tag.xml").toString();
				File file=new File(path);
				// Rooms with no tag file, or with an empty one, are skipped; each remaining room
				// gets its own client and its own POST.
				if(file.exists())
				{
					String labelJsonStr=FileUtil.readTextFromInput(path);
					if(!TextUtils.isEmpty(labelJsonStr))
					{
						HttpClient client=new HttpClient();
						HttpEntity entity=null;
						try
						{
							// If the charset exception is caught, entity stays null and the post
							// below is still made.
							entity= new StringEntity(labelJsonStr, "UTF-8");
						} catch (java.nio.charset.UnsupportedCharsetException e)
						{
						}
						// The response handler is null, so whether the upload succeeded is never
						// observed; the URL defaults to "" when it is not configured.
						client.post("RoomController", 
								YFConfig.instance().get(ConfigKeys.urlUploadRoomLabel,""), entity, "text/xml;charset=utf-8",null);
					}
				}
			}
		}
	}
	
	
	/**
	 * 上传客户信息XML
	 * @param houseCode
	 */
	public static void postCustomer(String houseCode,boolean bIsTemp)
	{
		HttpClient client = new HttpClient();
		// A null or empty XML string from CustomerManager means no request is sent.
		String xmlStr=CustomerManager.createCustomerXML(houseCode,bIsTemp);
    	if(!TextUtils.isEmpty(xmlStr))
    	{
     		HttpEntity entity=null;
			try
			{
				entity= new StringEntity(xmlStr, "UTF-8");
			} catch (java.nio.charset.UnsupportedCharsetException e)
			{
			}
        	// Same request shape as postRoomTag but aimed at urlUploadCustomer; the result is not
        	// observed.
        	client.post("RoomController", 
        			YFConfig.instance().get(ConfigKeys.urlUploadCustomer,""), entity, "text/xml;charset=utf-8",null);
    	}
	}
	
	/**
	 * 请求正式客户列表
	 */
	public static void requestFormalCustomer(final Context context,final Handler handler)
	{
		HttpClient client=new HttpClient();
		RequestParams params = new RequestParams();
		// Query parameters are encoded as GBK, unlike the UTF-8 bodies of the uploads above.
		params.setEncoding("GBK");
		YFConfig config=YFConfig.instance();
		String userName=config.get("userName", "");
		String p=config.get("userToken", "");
		params.put("n",userName);
        // The same stored token is sent under "auth_token" when isYf(context) is true, and under
        // "p" otherwise.
        if(StringValueUtil.isYf(context))
        {
		   params.put("auth_token", p);
        }else
        {
		   params.put("p", p);
        }
		params.put("fn", "cuslist");
		params.put("from", "yd");
		String url=config.getString(ConfigKeys.urlCustomer, "");
		client.get(url, params, new StringMessageHandler(){
			@Override
			public void onSuccess(String content)
			{
				super.onSuccess(content);
				// If the XML cannot be converted and obj is null, the handler gets no message at
				// all.
				JSONObject obj = XmlUtil.xml2JSON(content);
				if (obj != null)
				{
					try
					{
						JSONObject objRoot=obj.getJSONObject("root");
						int retcode=objRoot.getInt("retcode");
						// retcode 3 sends FLAG_LOGIN_AGAIN with retmsg as the message object, 0
						// parses the list, and any other value sends nothing.
						if(retcode==3)
						{
							if(handler!=null)
								handler.obtainMessage(YfConstant.FLAG_LOGIN_AGAIN, 0, 0, objRoot.getString("retmsg")).sendToTarget();
						}
						else if(retcode==0)
	                    {
	                          CustomerManager.parseFormalCustomer(context,objRoot);
	                          // With a handler, only the handler is told; with none, a
	                          // formal-customer refresh broadcast is sent instead.
	                          if(handler!=null)
	                    	  {
	                        	  handler.sendEmptyMessage(YfConstant.FLAG_FORMAL_CUSTOMER_REQUEST_SUCCESS);
	                    	  }    
	                          else
	                          {
	                        	 sendRefreshCustomerBroadcast(context,YfConstant.FLAG_REFRESH_FORMAL_CUSTOMER_VALUE);
	                          }
	                    }
					}catch (Exception e)
					{
						// Any exception, such as a missing "root" or "retcode" or a failure inside
						// parseFormalCustomer, becomes a data-error message when a handler exists.
						LogUtil.e("requestFormalCustomer", e.getMessage());
						if(handler!=null)
						   handler.sendEmptyMessage(YfConstant.FLAG_FORMAL_CUSTOMER_SERVER_DATA_ERROR);
					}
				}
			}
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				// A failure whose message is exactly "Unauthorized" is reported as a token error;
				// any other failure, including a null error, is reported as a server access error.
				if(error!=null&&"Unauthorized".equals(error.getLocalizedMessage()))
				{
					 if(handler!=null)
                         handler.sendEmptyMessage(YfConstant.FLAG_USER_TONKEN_UNAUTHORIZED); 
				}
				else
				{
					if(handler!=null)
						handler.sendEmptyMessage(YfConstant.FLAG_FORMAL_CUSTOMER_ACCESS_SERVER_ERROR);
				}
			}
		});
	}
	
	
	/**
	 * 从服务器请求临时客户
	 * @param context
	 * @param handler
	 */
	public static  void requestTempCustomer(final Context context,final Handler handler)
	{
		// When YfApplication.isTemCLient is set or TEMPCLIENT_FROMSERVER is false (it defaults to
		// true), no request is made and the handler gets the success flag at once, with no
		// broadcast.
		boolean bGetTemp=YFConfig.instance().getBoolean("TEMPCLIENT_FROMSERVER", true);
		if(YfApplication.isTemCLient||!bGetTemp)
		{
			if(handler!=null)
		        	handler.sendEmptyMessage(YfConstant.FLAG_TEMP_CUSTOMER_REQUEST_SUCCESS);
			return;
	    }
		YFConfig config=YFConfig.instance();
		String username=config.getString("userName", "");
		String url=config.getString(ConfigKeys.urlPushMeCustomer, "");
		// The configured URL is a format string that receives the user name, e.g. "...?u=%s" with
		// "bob" gives "...?u=bob".
		url=String.format(url, username);
		HttpClient client=new HttpClient();
		client.get(url, new StringMessageHandler(){
			@Override
			public void onSuccess(String content)
			{
				super.onSuccess(content);
				try
				{
					// A null conversion result or a missing "mobileapi" element throws here and
					// ends in the data-error message below.
					JSONObject obj = XmlUtil.xml2JSON(content);
					obj=obj.getJSONObject("mobileapi");
					if(obj!=null)
					{
						 List<Customer> rankingList =new ArrayList<Customer>();
						 // Here retcode is compared as the string "SUCCESS", not as the integer
						 // used for formal customers.
						 if("SUCCESS".equals(obj.getString("retcode")))
						 {
							 if(obj.has("interface"))
							 {
						          // "data" may be an array, which becomes a list through fastjson,
						          // or a single object, which becomes a one-item list; any other
						          // type leaves the list empty.
						          Object data=obj.getJSONObject("interface").get("data");
						          if(data instanceof JSONArray)
						          {
						        	   JSONArray array=obj.getJSONObject("interface").getJSONArray("data");
						        	   rankingList =com.alibaba.fastjson.JSONArray.parseArray(array.toString(),Customer.class);
						              
						          }
						          else if(data instanceof JSONObject)
						          {
						        	  JSONObject objCustomer=obj.getJSONObject("interface").getJSONObject("data"); 
						        	  Customer base=com.alibaba.fastjson.JSONObject.parseObject(objCustomer.toString(),Customer.class);
						        	  rankingList.add(base);
						          }
							 }
						 }
				          // Only a non-empty list is synced, but success is still reported when
				          // the list is empty or retcode is not "SUCCESS".
				          if(rankingList.size()>0)
				         	  CustomerManager.synTemplData(context,rankingList);
			              if(handler!=null)
		                	handler.sendEmptyMessage(YfConstant.FLAG_TEMP_CUSTOMER_REQUEST_SUCCESS);  
			              else
			              {
			            	 sendRefreshCustomerBroadcast(context,YfConstant.FLAG_REFRESH_TEMP_CUSTOMER_VALUE);
			              }
					}
				}catch (Exception e)
				{
					if(handler!=null)
						handler.sendEmptyMessage(YfConstant.FLAG_TEMP_CUSTOMER_SERVER_DATA_ERROR);
				}
			}
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				// Failures are mapped the same way as in requestFormalCustomer.
				if(error!=null&&"Unauthorized".equals(error.getLocalizedMessage()))
				{
					if(handler!=null)
                        handler.sendEmptyMessage(YfConstant.FLAG_USER_TONKEN_UNAUTHORIZED); 
				}
				else
				{
					if(handler!=null)
						handler.sendEmptyMessage(YfConstant.FLAG_TEMP_CUSTOMER_ACCESS_SERVER_ERROR);
				}
			}
			
		});
		
	}
	
	
	/**
	 * 从服务器请求临时客户
	 * 这个方法获取临时用户无需判断是否支持请求
	 * @param context
	 * @param url
	 */
	public static  void requestCustomerByUrl(final Context context,String url)
	{
		// No config check and no handler: the result reaches other code only through the
		// temp-customer broadcast.
		HttpClient client=new HttpClient();
		client.get(url, new StringMessageHandler(){
			@Override
			public void onSuccess(String content)
			{
				super.onSuccess(content);
				try
				{
					JSONObject obj = XmlUtil.xml2JSON(content);
					obj=obj.getJSONObject("mobileapi");
					if(obj!=null)
					{
						 List<Customer> rankingList =new ArrayList<Customer>();
						 if("SUCCESS".equals(obj.getString("retcode")))
						 {
							 // Customers are kept only if they belong to the logged-in user; for
							 // an array, only the first element's username is checked, and on a
							 // match the whole array is taken.
							 String username=YFConfig.instance().getString("userName", "");
							 if(obj.has("interface"))
							 {
								  Object data=obj.getJSONObject("interface").get("data");
								  if(data instanceof JSONArray)
								  {
									  JSONArray array=obj.getJSONObject("interface").getJSONArray("data");
									  // An empty array throws here; the exception is only printed,
									  // so no broadcast is sent.
									  String u=array.getJSONObject(0).getString("username");
					                  if(u.equals(username))
					                  {
							        	  rankingList =com.alibaba.fastjson.JSONArray.parseArray(array.toString(),Customer.class);
					                  }
								  }
								  else if(data instanceof JSONObject)
								  {
									  JSONObject objCustomer=obj.getJSONObject("interface").getJSONObject("data"); 
									  String u=objCustomer.getString("username");
									  if(u.equals(username))
						              {
									     Customer base=com.alibaba.fastjson.JSONObject.parseObject(objCustomer.toString(),Customer.class);
									     rankingList.add(base);
						              }
								  }
							 }
						 }
				          if(rankingList.size()>0)
				          {
				         	  CustomerManager.synTemplData(context,rankingList);
				          }
				          // The broadcast goes out whenever "mobileapi" exists, even when nothing
				          // matched and nothing was synced.
				          sendRefreshCustomerBroadcast(context,YfConstant.FLAG_REFRESH_TEMP_CUSTOMER_VALUE);
					}
				}catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
		});
		
	}
	
	
	/**
	 * The int type rides as the PRAM_FORCE_REFRESH_CUSTOMER extra; callers pass the formal or temp
	 * refresh value so receivers can tell the two apart.
	 */
	public static void sendRefreshCustomerBroadcast(Context context,int type)
	{
        Intent refreshFormalCustomerIntent=new Intent(YfConstant.BROADCAST_FORCE_REFRESH_CUSTOMER);
        refreshFormalCustomerIntent.putExtra(YfConstant.PRAM_FORCE_REFRESH_CUSTOMER, type);
        BusinessUtil.sendBroadcastWithPermission(context, refreshFormalCustomerIntent);
	}
	
	/**
	 * 上传日志(上传完判断返回结果成功才修改文件名字)
	 * @param file
	 * @param ver
	 * @param sys
	 * @param log
	 */
	public static  void postLog(final File file,String ver,String sys,String log)
	{
		HttpClient client=new HttpClient();
		RequestParams params = new RequestParams();
		YFConfig config=YFConfig.instance();
		String userName=config.get("userName", "");
		params.put("u", userName);
        params.put("ver",ver);//版本号
        params.put("sys", sys);//系统版本
        params.put("log", log);
        // "cb" is always "0".
        params.put("cb", "0");
        String url=config.getString(ConfigKeys.urlUploadCrashes, "");
		client.post(url, params, new StringMessageHandler(){
			@Override
			public void onSuccess(String content)
			{
				super.onSuccess(content);
				// Success is judged by "SUCCESS" appearing anywhere in the body; on failure or any
				// other reply the file keeps its name.
				if(content.contains("SUCCESS"))
				{
					// replace acts on every "txt" in the absolute path, e.g. /logs/crash.txt
					// becomes /logs/crash.txt_ud.
					String updateName=file.getAbsolutePath().replace("txt", "txt_ud");
					// The boolean result of renameTo is ignored.
					file.renameTo(new File(updateName));
				}
			}
		});
		
		
	}
	
	
	/**
	 * 获取订单信息并存储
	 */
	public static void getOrderList()
	{
		HttpClient client=new HttpClient();
		RequestParams params = new RequestParams();
		params.setEncoding("GBK");
		YFConfig config=YFConfig.instance();
		String userName=config.get("userName", "");
		String userToken=config.get("userToken", "");
		params.put("n",userName);
	    // Unlike requestFormalCustomer, the token is always sent under "p", whatever isYf returns.
	    params.put("p", userToken);
		params.put("fn", "l");
		params.put("from", "yd");
		String url=config.getString(ConfigKeys.urlOrder, "");
		client.get(url, params, new StringMessageHandler(){
			@Override
			public void onSuccess(String content)
			{
				super.onSuccess(content);
				JSONObject obj = XmlUtil.xml2JSON(content);
				if(obj!=null)
				{
					String path=DataPathManager.getCurrentUserOrderPath();
					String fileName="order_list.json";
					try
					{
						// A reply with a top-level "err" key is ignored; otherwise its "list"
						// element goes to order_list.json in the current user's order directory,
						// and a missing "list" only prints the JSONException.
						if(!obj.has("err"))
						{
							JSONObject objRoot=obj.getJSONObject("list");
							FileUtil.writeTextIntoOutput(objRoot.toString(),path,fileName,null);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				// A failure is only printed, and no file is written, so any earlier
				// order_list.json stays as it was.
				System.out.println("请求发生异常"+error.getLocalizedMessage());
			}
		});
	}
	

}
