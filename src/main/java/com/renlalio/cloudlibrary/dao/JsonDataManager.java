/*
 * Keeps small key/value stores as JSON files, one for magazine data and one for app data, at paths
 * from DataPathManager. Every read parses the whole file into a Map with Gson, and every write
 * serializes a map and writes the whole file, so nothing is cached between calls. The magazine and
 * app methods are thin wrappers over the path-based methods at the end.
 */
package com.renlalio.cloudlibrary.dao;

import com.google.gson.reflect.TypeToken;
import com.renlalio.common.utils.FileUtil;
import com.renlalio.common.utils.json.GsonUtil;

import java.util.HashMap;
import java.util.Map;

/***
 * Json 数据存储管理
 * 需要json数据存储的，用此类管理操作
 */
public class JsonDataManager {

    public static Map<String,Object> getMagazineMap(){
        String magazinJsonPath = DataPathManager.getMagazineJsonPath();
        return getMapData(magazinJsonPath);
    }


    public static void updateMagazineValue(String key,Object value){
        updateValue(DataPathManager.getMagazineJsonPath(),key,value);
    }

    public static void putMagazineValue(String key,Object value){
        putValue(DataPathManager.getMagazineJsonPath(), key, value);
    }

    public static void putMagazineValue(Map<String,Object> map){
        putValue(DataPathManager.getMagazineJsonPath(),map);
    }

    public static Object getMagazineValue(String key){
        Map<String, Object> magazineMap = getMagazineMap();
        return magazineMap.get(key);
    }

    public static boolean isMagazineDownloaded(){
        Map<String, Object> magazineMap = getMagazineMap();
        return isDownloadComplete(magazineMap);
    }

    /**
     * Gson reads JSON numbers into an Object map as Double, hence the casts; if either key is
     * missing the result is false, and otherwise the two values must be exactly equal, e.g. 1024.0
     * and 1024.0 give true, 1024.0 and 512.0 give false.
     */
    public static boolean isDownloadComplete(Map<String,Object> downloadMap){
            Double filesize = (Double) downloadMap.get("filesize");
            Double downloadsize = (Double) downloadMap.get("downloadsize");
            boolean isComplete = !(filesize == null || downloadsize == null) && filesize.doubleValue() == downloadsize.doubleValue();
            return isComplete;
    }

    public static Map<String,Object> getAppMap(){
        String magazinJsonPath = DataPathManager.getAppJsonPath();
        return getMapData(magazinJsonPath);
    }

    public static void updateAppValue(String key,Object value){
        updateValue(DataPathManager.getAppJsonPath(),key,value);
    }

    public static void putAppValue(String key,Object value){
        putValue(DataPathManager.getAppJsonPath(), key, value);
    }

    public static void putAppValue(Map<String,Object> map){
        putValue(DataPathManager.getAppJsonPath(),map);
    }

    public static Object getAppValue(String key){
        Map<String, Object> magazineMap = getAppMap();
        return magazineMap.get(key);
    }

    /**
     * Never returns null: an unreadable file or a null Gson result gives a new empty HashMap, so
     * callers can use get and put directly.
     */
    public static Map<String,Object> getMapData(String path){
        Map<String, Object> retMap ;
        String json = FileUtil.readTextFromInput(path);
        if(json != null){
            Map<String,Object> map = GsonUtil.fromJson(json, new TypeToken<Map<String, Object>>() {
            });
            if(map != null)
                retMap = map;
            else
                retMap = new HashMap<String,Object>();
        }else
            retMap = new HashMap<String,Object>();
        return retMap;
    }

    /**
     * Read-modify-write: other keys in the file are kept and only this key is set or replaced.
     */
    public static void putValue(String path,String key,Object value){
        Map<String, Object> map = getMapData(path);
        map.put(key,value);
        String s = GsonUtil.toJson(map);
        FileUtil.writeTextIntoOutput(s,path);
    }



    /**
     * Unlike putValue, the existing content is discarded: a file holding {"a":1,"b":2} holds only
     * {"a":3} after updateValue(path,"a",3).
     */
    public static void updateValue(String path,String key,Object value){
        Map<String, Object> mapData = new HashMap<String,Object>();
        mapData.put(key,value);
        String s = GsonUtil.toJson(mapData);
        FileUtil.writeTextIntoOutput(s,path);
    }

    /**
     * Keys in updateValueMap overwrite matching keys; all other stored keys are kept.
     */
    public static void putValue(String path, Map<String,Object> updateValueMap){
        Map<String, Object> mapData = getMapData(path);
        mapData.putAll(updateValueMap);
        String s = GsonUtil.toJson(mapData);
        FileUtil.writeTextIntoOutput(s,path);
    }

    public static Object getValue(String path,String key){
        Map<String, Object> mapData = getMapData(path);
        return mapData.get(key);
    }
}
