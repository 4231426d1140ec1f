/*
 * Gathers shared constants: broadcast action and key strings, codes kept as short numeric strings
 * for resource type, local record state and room deletion, and integer flags for network results
 * and refresh requests. The integer flags are not all distinct: 8 names both the formal-customer
 * refresh value and the channel sync request.
 */
package com.renlalio.cloudlibrary;

public class YfConstant {
	//文件存放的缓存目录
	public static final String CACHEDIR = "";
	
	//服务器返回登录失败
	public static final int FLAG_LOGIN_AGAIN = 1;
	
	/**
	 * Broadcast action strings are the lowercase form of their field names; senders and receivers
	 * must use the same constant.
	 */
	public static final String BROADCAST_TAKE_PTICTURE = "broadcast_take_pticture";
	public static final String BROADCAST_ONEKEYUPLOAD = "broadcast_onekeyupload";
	
	//双广播的值, 用来判断index
	public static final String BROADCAST_REFRESH_VIEWPAGER_SELECTED_ITEM = "broadcast_refresh_viewpager_selected_item";
	
	public static final String LOCAL_FOLDER_NAME = "local_folder_name";
	
	/**
	 * Type codes are strings, so a stored value matches only when its text is exactly "4" or "1",
	 * compared with equals rather than ==.
	 */
	public static final String RESOURCEFILE_TYPE_PHOTO = "4";
	public static final String RESOURCEFILE_TYPE_XTD = "1";
	
	/**
	 * Local record states run from "0" to "5", one distinct code per state, so each stored value
	 * maps to exactly one of these.
	 */
	public static final String PS_FIRST = "0";//本地数据第一次添加
	public static final String PS_MUTIPLE = "1";//本地数据多次添加
	public static final String PS_SERVER_DELETE = "2";//服务器端删除已上传的数据
	public static final String PS_UNUPLOAD = "3";//还没上传的数据
	public static final String PS_UNUPLOAD_DELETE = "4";//还没上传的数据被删除
	public static final String PS_UPLOAD_DELETE = "5";//表示已经上传的数据被删除
	

	//空间的逻辑删除
	public static final String ROOM_STATUS_NORMAL = "0";//正常状态
	/**
	 * A room marked "1" stays stored but counts as deleted; "0" is the normal state.
	 */
	public static final String ROOM_STATUS_DELETE = "1";//被逻辑删除
	
	//=================网络请求标志=======================
	//用户访问权限不足
	public static final int FLAG_USER_TONKEN_UNAUTHORIZED = 0;
	
	//正式客户访问服务器成功
	public static final int FLAG_FORMAL_CUSTOMER_REQUEST_SUCCESS = 3;
	//临时客户访问服务器成功
	public static final int FLAG_TEMP_CUSTOMER_REQUEST_SUCCESS = 2;
	//正式客户服务器返回数据不正确
	public static final int FLAG_FORMAL_CUSTOMER_SERVER_DATA_ERROR = -1;
	//正式客户无法访问服务器
	public static final int FLAG_FORMAL_CUSTOMER_ACCESS_SERVER_ERROR = -2;
	//临时客户服务器返回数据不正确
	public static final int FLAG_TEMP_CUSTOMER_SERVER_DATA_ERROR = -3;
	//临时客户无法访问服务器
	public static final int FLAG_TEMP_CUSTOMER_ACCESS_SERVER_ERROR = -4;
	
	//点击强制刷新按钮后刷新临时客服, value 值作用于请求网络时传输的值
	public static final int FLAG_FORCE_REFRESH_TEMP_CUSTOMER_VALUE = 5;
	//点击强制刷新按钮后刷新正式客户, value 值作用于请求网络时传输的值
	public static final int FLAG_FORCE_REFRESH_FORMAL_CUSTOMER_VALUE = 6;
	//点击刷新按钮后刷新临时客服, value 值作用于请求网络时传输的值
	public static final int FLAG_REFRESH_TEMP_CUSTOMER_VALUE= 7;
	//点击刷新按钮后刷新正式客户, value 值作用于请求网络时传输的值
	public static final int FLAG_REFRESH_FORMAL_CUSTOMER_VALUE= 8;
	
	//强制刷新网络请求值, 进入正式客户页面时刷新的值
	public static final int FLAG_REFRESH_CUSTOMER = 4;
	
	//渠道同步 请求的网络请求值
	public static final int FLAG_SYNC_DATA_UPDATE = 8;
	
	//数据同步 完成同步
	public static final int FLAG_SYNC_DATA__FINISH = 9;
	//数据同步 预加载
	public static final int FLAG_SYNC_DATA__PREPARE = 10;
	//数据同步 无WiFi
	public static final int FLAG_SYNC_DATA__NO_WIFI = 11;
	
	
	
	//=============强制刷新相关============================
	
	public static final String PRAM_FORCE_REFRESH_CUSTOMER = "pram_force_refresh_customer";
	/**
	 * The value is the lowercase field name, following the same pattern as the other broadcast
	 * actions.
	 */
	public static final String BROADCAST_FORCE_REFRESH_CUSTOMER = "broadcast_force_refresh_customer";
}
