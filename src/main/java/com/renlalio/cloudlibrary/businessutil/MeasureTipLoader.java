/*
 * Fetches the measurement tip list over HTTP and stores it in CustomerCache. The URL comes from
 * the "key_url_measure_tips" preference, with the string resource as the fallback. Only a response
 * with retcode 0 is parsed, so errors and other codes leave the cache unchanged.
 */
package com.renlalio.cloudlibrary.businessutil;

import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.entity.MeasureTipContent;
import com.renlalio.cloudlibrary.http.HttpUtil;
import com.renlalio.cloudlibrary.http.JsonCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeasureTipLoader {
	public static void fetchMeasureTips(){
		HttpUtil.getJson(com.renlalio.common.PreferenceStore.get().getString("key_url_measure_tips", com.renlalio.cloudlibrary.YfApplication.getInstance().getString(com.renlalio.cloudlibrary.R.string.url_measure_tips)), new JsonCallback() {
			
			@Override
			public void onFinish() {
				
			}
			
			@Override
			public void onError(Exception e) {
				
			}
			
			@Override
			public void onSuccess(JSONObject json) {
				try{
					int retcode = json.getInt("retcode");
					if (retcode == 0){
						List<MeasureTipContent> result = new ArrayList<MeasureTipContent>();
						
						MeasureTipContent item = null;
						JSONArray retdata = json.getJSONArray("retdata");
						
						// A missing field or wrong type throws into the catch below, so the cache
						// is set only when every item parses; one bad item drops the whole list.
						for (int i = 0; i < retdata.length(); i++){
							JSONObject jsonItem = retdata.getJSONObject(i);
							int id = jsonItem.getInt("id");
							String catalog = jsonItem.getString("catalog");
							String url = jsonItem.getString("url");
							int status = jsonItem.getInt("status");
							
							item = new MeasureTipContent(id, catalog, url, status);
							
							result.add(item);
							item = null;
						}
						
						CustomerCache.getInstance().setMeasureTipContents(result);
					}
				}catch(Exception e){
					return;
				}
			}
		});
	}
}
