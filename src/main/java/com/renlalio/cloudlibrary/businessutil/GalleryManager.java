/*
 * Keeps a process-wide index of the device's images, grouped into albums by folder name, and
 * tracks pictures the app takes or attaches. init must run before getInstance, which otherwise
 * returns null. loadImages queries MediaStore for images outside the app's cloud root, resolves a
 * thumbnail URI for each, and fills both the flat list and the album map; cancelScan ends a
 * running scan by clearing the shared scanning flag. createPictureFile and clearPostPictures work
 * under the disk cache directory, and the getters return the live collections themselves.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.FunctionLibrary;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryManager {

	//相册的实例
	private static GalleryManager instance;
	//发布申请图片的引用
	private final List<GalleryImage> postPictures=new ArrayList<GalleryImage>();
	//手机上的图片的引用
	private final List<GalleryImage> images=new ArrayList<GalleryImage>();
	//手机上的相册引用
	private final Map<String,List<GalleryImage>> albums=new HashMap<String,List<GalleryImage>>();
	//标识图片的路径
	private String lastPicturePath;
	
	private Context context;
	
	private boolean enabled;
	
	/**
	 * Blocks re-entry into loadImages and lets cancelScan end its loop early.
	 */
	private boolean scanning=false;
	
	
	private GalleryManager(Context context)
	{
		this.context=context;
	}

	public void clearPostPictures(){
		postPictures.clear();
		// Also removes the files under the cache's PostPicture folder.
		String cacheDir = AppUtils.getDiskCacheDir(context);
		
		String pictureDir = cacheDir + "/PostPicture/";
		
		File pictureFile = new File(pictureDir);
		if (pictureFile.exists()){
			this.deleteRecursively(pictureFile);
		}
	}
	
    /**
     * 删除文件夹里面的文件
     * @param rFile
     */
    public void deleteRecursively(File rFile) {
        // A missing path is ignored; directories are walked and each file found is deleted, while
        // the directories themselves are left in place.
        if (rFile.exists()) {
            if (rFile.isFile()) {
            	rFile.delete();
            } else if (rFile.isDirectory()) {
                File files[] = rFile.listFiles();
                for (int i = 0; i < files.length; i++) {
                    this.deleteRecursively(files[i]);
                }
            }
        }
    }
    
	public String getLastPicturePath() {
		return lastPicturePath;
	}

	public List<GalleryImage> getPostPictures() {
		return postPictures;
	}

	
	//扫描手机上的图片
	private Cursor queryImages() {
		String[] PROJECTION = new String[] { Images.Media._ID,
				Images.Media.DATA, Images.Media.ORIENTATION };
		
		// LIKE prefix match: the argument is the cloud root followed by %, so every image whose
		// path starts with it is left out.
		String SELECTION = "_data not like ? ";
		final String CLOUD_ROOT = LocalPaths.getCloudRoot();
        
        String[] selectionArgs = { CLOUD_ROOT + "%" };
		
		ContentResolver cr = context.getContentResolver();
		// Newest first by date taken, so the flat list and each album keep that order.
		String order = Images.Media.DATE_TAKEN + " DESC";
		Cursor c = cr.query(Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
				SELECTION,
				selectionArgs, order);
		return c;
	}

	
	//获取相册
	public List<GalleryImage> getAlbum(String albumName) {
		return albums.get(albumName);
	}
	
	//获取相册
	public Map<String, List<GalleryImage>> getAlbums() {
		return albums;
	}
	
	//加载图片
	public void loadImages() {
		if (scanning)
			return;
		Cursor cursor = queryImages();
		if(cursor==null)
			return;
		
		// Skips the rescan when the MediaStore row count equals the cached list's size; any other
		// count clears and rebuilds everything.
		int count=cursor.getCount();
		int sumImages=images.size();
		if(count==sumImages){
			cursor.close();
			return;
		}
		
		images.clear();
		albums.clear();
		GalleryImage gImage;
		
		scanning=true;
		while (cursor.moveToNext()&&scanning) {

			// 获得图片文件的绝对路径
			int id = cursor.getInt(0);
			String path = cursor.getString(1);
			File file = new File(path);
			// A row whose file is gone from disk is skipped and lands in no album.
			if (!file.exists())
				continue;
			
			String thumb = getThumbnailPath(id);
			
			
			String imgPath = Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
					.appendPath(Integer.toString(id)).build().toString();

			if (FunctionLibrary.isEmpty(imgPath))
				continue;
			// Without a MediaStore thumbnail, the full image URI serves as the thumbnail.
			if (FunctionLibrary.isEmpty(thumb))
				thumb = imgPath;

			// Albums are keyed by the parent folder's name only, so same-named folders at
			// different paths share one album.
			String albumName = file.getParentFile().getName();
			gImage = new GalleryImage();
			gImage.setPath(path);
			gImage.setUri(imgPath);
			gImage.setThumbnailUri(thumb);
			
			int orientation = cursor.getInt(2);
			
			// The stored orientation works out as: 0 gives 360, 90 gives 90, 180 gives 180, 270
			// gives -90.
			if(orientation%180!=0){
				orientation+=180;
			}
			
			gImage.setOrientation(360-orientation);
			
			images.add(gImage);
			
			if (albums.containsKey(albumName)) {
				List<GalleryImage> album = albums.get(albumName);
				album.add(gImage);
			} else {
				List<GalleryImage> newAlbum = new ArrayList<GalleryImage>();
				newAlbum.add(gImage);
				albums.put(albumName, newAlbum);
			}
		}
		String lastAlbum=context.getString(R.string.all_photos);
		// The all-photos entry is the images list object itself, so it changes whenever images
		// does.
		albums.put(lastAlbum, images);
		cursor.close();
		scanning=false;
		
	}
	
	//获取图片的缩略图
	private String getThumbnailPath(int _id) {

		String[] thumbColumns = new String[] { Thumbnails._ID, Thumbnails.DATA };
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
				Thumbnails.IMAGE_ID + " = ?", new String[] { "" + _id }, null);

		// Only the first matching thumbnail row is used; null makes the caller fall back to the
		// image URI.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			int id = cursor.getInt(0);
			String original = Thumbnails.EXTERNAL_CONTENT_URI.buildUpon()
					.appendPath(Integer.toString(id)).build().toString();

			cursor.close();
			return original;
		} else {
			cursor.close();
			return null;
		}
	}

	public static GalleryManager getInstance() {
		return instance;
	}

	public static void init(Context context) {
		instance = new GalleryManager(context);

	}
	
	//图片的封装
	public static class GalleryImage {
		private String path;

		private String uri;
		
		private int orientation;
		
		private String thumbnailUri;


		private void setPath(String path) {
			this.path = path;
		}
		public String getPath(){
			return path;
		}
		public int getOrientation() {
			return orientation;
		}

		public String getUri() {
			return uri;
		}

		public String getThumbnailUri() {
			return thumbnailUri;
		}
		
		public void setOrientation(int orientation) {
			this.orientation = orientation;
		}
		
		public void setUri(String uri) {
			this.uri = uri;
		}

		public void setThumbnailUri(String thumbnailUri) {
			this.thumbnailUri = thumbnailUri;
		}
	}


	/**
	 * 是否有图片，如果有返回true，否则返回false
	 */
	public boolean hasImages() {
		return images.size()>0;
	}
	public boolean getEnabled() {
		
		return enabled;
	}

	public String createPictureFile() {
		final String APP_NAME="picture";
		
		String cacheDir = AppUtils.getDiskCacheDir(context);

		String pictureDir = cacheDir+"/"+APP_NAME+"/";
		

		File pFile = new File(pictureDir);
		if (!pFile.exists()) {
			pFile.mkdirs();
		}
		
		String picturePath;
		
		// Names have second precision (yyyyMMddHHmmss.jpg), so two calls within the same second
		// return the same path. Only the directory is created here, not the file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeStamp = sdf.format(new Date());
		String name = timeStamp + ".jpg";
		picturePath = pictureDir + name;
		
		lastPicturePath=picturePath;
		
		return picturePath;
	}
	public void setEnabled(boolean enabled) {
		this.enabled=enabled;
		
	}
	public void cancelScan() {
		scanning=false;
		
	}


}
