package com.renlalio.cloudlibrary.drawing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.renlalio.cloudlibrary.R;
import com.renlalio.common.Node;
import com.renlalio.common.NodeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Provides access to specific application data.
 */
public class AppData implements DrawingHost {
	/**
	 * context must be set before getLabel, openStream asset fallback and the root-file helpers
	 * run. rootPath must be set before any path is resolved.
	 */
	private Context context = null;
	private String rootPath = null;
	private String helpUrl = "http://app.example/help";
	private String phoneUrl = "http://app.example/phone";
	/* xml assets */
	private HashMap<String, XmlResourceReader> stores = new HashMap<String, XmlResourceReader>();
	/* version mode */
	private int mode = 0;
	/* unused method's temporary name */
	private String unusedName = null;
	/* time stamp of launch time, (in milliseconds) */
	private Date startDate = null;
	
	/* boolean methods */
	/**
	 * Read debug mode from ".debug" file
	 */
	private void loadDebugMode(String spath) {
		try {
			// The path "." resolves to rootPath. No asset name is given, so a missing .debug file
			// throws here and mode stays 0.
			Node node = NodeFactory.read(
					openStream(".", "/.debug", null));
			node = node.getChild("com.renlalio.debug");
			mode = Integer.parseInt(node.getValue("mode"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Update version information of existing root file 
	 */
	private boolean updateRootFile(String spath) throws Exception {
		// read the root file
		Node root = NodeFactory.read(
				openStream(".", "/.root", null));
		// Throws when .root is missing or malformed. makeRoot then falls back to createRootFile.
		Node node = root.getChild("com.renlalio.cloudlib");
		// set access time
		node.putValue("access", Utils.formatTimestamp(new Date()));
		// set version
		node.putValue("version", getLabel(R.string.version_name));
		// A null path resolves to rootPath, so this writes rootPath joined with "/.root".
		NodeFactory.write(root, createOutputStream(null, "/.root"));
		return true;
	}
	
	/**
	 * Update version information of empty root file
	 */
	private boolean createRootFile(String spath) throws Exception {
		// read the root file
		Node root = NodeFactory.read(
				openStream(".", null, "root.xml"));
		// root.xml is read only from package assets, because the file name is null, and serves as
		// the template for a new .root.
		Node node = root.getChild("com.renlalio.cloudlib");
		// set create, access time
		String smoment = Utils.formatTimestamp(new Date());
		// A fresh root file gets the same timestamp for creation and access.
		node.putValue("create", smoment);
		node.putValue("access", smoment);
		// set version
		node.putValue("version", getLabel(R.string.version_name));
		NodeFactory.write(root, createOutputStream(null, "/.root"));
		return true;
	}
	
	/**
	 * Store the context
	 */
	private boolean setContext(Context context) {
		this.context = context;
		return true;
	}
	
	/**
	 * Create application's root folder and its .root file
	 */
	private boolean makeRoot(String spath) {
		boolean status = false;
		try {
			// construct root path name
			spath = Environment.getExternalStorageDirectory().getPath()
					+ spath;
			// Assigned before the root file is written, because createRootFile and updateRootFile
			// resolve files against rootPath.
			rootPath = spath;
			// initialize folder content of root path
			File path = new File(spath);
			// A new folder always gets a fresh .root from the template. An existing folder keeps
			// its .root and updates it, or gets a fresh one if updating fails.
			if (!path.isDirectory()) {
				path.mkdirs();
				status = createRootFile(spath);
			} else {
				try {
					status = updateRootFile(spath);
				} catch (Exception e) {
					status = createRootFile(spath);
				}
			}
			if (!status) {
				throw new Exception("AppData.makeRoot.checkLog failed");
			}
			status = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	public AppData(Context context) throws Exception {
		boolean status = setContext(context);
		if (!status) {
			throw new Exception("cannot initialize AppData");
		}
		// The root is the app's yfcloud folder on external storage. A root that cannot be written
		// is only printed, and files are then read from the package assets.
		makeRoot(File.separator + "yfcloud");
		loadDebugMode(rootPath);
	}
	
	/* methods for application */
	/**
	 * Open the help webpage
	 */
	@Override
	public void showMessage(Activity activity, String message) {
		// open help webpage
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(com.renlalio.common.PreferenceStore.get().getString(com.renlalio.cloudlibrary.ConfigKeys.urlHelp, activity.getString(R.string.url_help))));
		activity.startActivity(intent);
	}
	
	@Override
	public String getResourceName(int id) {
		return unusedName;
	}
	
	/**
	 * Get the debug mode read from the ".debug" file
	 */
	@Override
	public int getVersion() {
		// Returns 0 unless a .debug file under the root supplied a numeric mode.
		return mode;
	}
	
	@Override
	public String getAppName() {
		return unusedName;
	}
	
	/* methods to access application package */
	/**
	 * Get the current context
	 */
	@Override
	public Context getContext() {
		return context;
	}
	
	/**
	 * Get label by id from resources
	 */
	@Override
	public String getLabel(int id) {
		return context.getResources().getString(id);
	}
	
	@Override
	public String findPathById(int id, boolean create) throws Exception {
		return findPath(getLabel(id), create);
	}
	
	/**
	 * Open a file in the folder named by a string resource, falling back to a package asset
	 */
	@Override
	public InputStream openAsset(int id, String folder, String asset) throws Exception {
		String name = getLabel(id);
		return openStream(name, folder, asset);
	}
	
	/* methods to access absolute or relative path */
	/**
	 * Create an output stream for a file in an existing folder under the root path
	 */
	@Override
	public OutputStream createOutputStream(String path, String fileName) throws Exception {
		Utils.checkExternalStorage();
		if (Utils.isEmptyString(fileName)) {
			throw new Exception("AppData.saveFile wrong name");
		}
		// The folder must already exist; passing false means it is not created. A null, empty or
		// "." path means the root itself.
		path = findPath(path, false);
		return new FileOutputStream(Utils.joinPath(path, fileName));
	}
	
	/**
	 * Create an output stream in the folder named by a string resource
	 * @param id Identifier in resources
	 */
	@Override
	public OutputStream createOutputStreamById(int id, String fileName) throws Exception {
		String path = getLabel(id);
		return createOutputStream(path, fileName);
	}

	/**
	 * Join an existing folder under the root path with <code>fileName</code>
	 */
	@Override
	public String resolvePath(String path, String fileName) throws Exception {
		Utils.checkExternalStorage();
		if (Utils.isEmptyString(fileName)) {
			throw new Exception("AppData.findFile : fileName cannot be empty");
		}
		return Utils.joinPath(findPath(path, false), fileName);
	}
	
	@Override
	public String resolveName(int id, String fileName)
		throws Exception {
		String path = getLabel(id);
		return resolvePath(path, fileName);
	}
	
	@Override
	public String findPath(String sfile, boolean create) throws Exception {
		final String path = rootPath;
		Utils.checkExternalStorage();
		// Empty or "." means rootPath. Other paths are joined to rootPath unless they already
		// start with it. For example, root "/sdcard/lib" and "app" give "/sdcard/lib/app".
		if (!(Utils.isEmptyString(sfile) || sfile.equalsIgnoreCase("."))) {
			if (sfile.indexOf(path) != 0) {
				sfile = Utils.joinPath(path, sfile);
			}
			File file = new File(sfile);
			if (!file.isDirectory()) {
				// A missing folder is an error when create is false and is created when it
				// is true.
				if (!create) {
					String error = "AppData.findPath : unexisted path = " + sfile;
					throw new FileNotFoundException(error);
				}
				if (!new File(sfile).mkdirs()) {
					String error = "AppData.findPath : cannot create path = " + sfile;
					throw new FileNotFoundException(error);
				}
			}
		} else {
			sfile = path;
		}
		return sfile;
	}
	
	@Override
	public void refresh() {
		
	}
	
	@Override
	public DrawingHost.ResourceParser parse(CharSequence sres) throws Exception {
		// Each resource name is read once and then served from the cache.
		if (stores.containsKey(sres)) {
			return stores.get(sres);
		}
		// sres must be a String; any other CharSequence throws ClassCastException here.
		String resource = (String) sres;
		String name = resource + ".xml";
		// Looks for "<name>.xml" in the "app" folder under the root first, then the package asset
		// with the same name.
		XmlResourceReader reader = new XmlResourceReader(
			openStream("app", name, name));
		stores.put(resource, reader);
		return reader;
	}
	
	@Override
	public InputStream openStream(String path, String fileName, String assetName)
			throws Exception {
		// try loading module with internal storage first
		InputStream result = null;
		Utils.checkExternalStorage();
		// Any failure opening the file, including a missing file or folder, is swallowed so the
		// package asset can be tried. A null path means fileName is used as given.
		if (!Utils.isEmptyString(fileName)) {
			if (path != null) {
				try {
					path = findPath(path, true);
					result = new FileInputStream(Utils.joinPath(path, fileName));
				} catch (Exception e) {
					// fall back to the package asset
				}
			} else {
				try {
					result = new FileInputStream(fileName);
				} catch (Exception e) {
					// fall back to the package asset
				}
			}
		}
		// try loading from package asset
		if (result == null) {
			if (!Utils.isEmptyString(assetName)) {
				// AssetManager.open throws IOException for a missing asset. The exception below is
				// therefore reached only when assetName is empty.
				result = context.getAssets().open(assetName);
			}
			if (result == null) {
				throw new Exception("AppData.openFile failed");
			}
		}
		return result;
	}
}
