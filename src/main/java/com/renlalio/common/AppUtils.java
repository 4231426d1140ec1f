/*
 * Static helpers for path strings, file deletion and naming, dates, device and network queries,
 * reflective dialog state and a timestamped log file on external storage. joinPath builds on
 * trimLeading and trimTrailing, nextAvailableName builds on joinPath, and buildVersionInfo builds
 * on getDeviceId. The only shared state is logWriter, opened lazily, and dateFormat, used for log
 * timestamps. Most helpers signal failure with false, null or a fallback value instead of
 * throwing.
 */
package com.renlalio.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import com.renlalio.common.utils.IOstreamUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {

	protected static PrintWriter logWriter;
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Strips slashes where the parts meet and puts exactly one between them, e.g. "a//" and "/b"
	 * give "a" + "/" + "b" = "a/b", while a prefix of "/" trims to "" and yields "/b". A null or
	 * empty prefix, or an empty suffix, returns the prefix as given.
	 */
	public static final String joinPath(String prefix, String suffix) {

		if (isNullOrEmpty(prefix)) {
			return prefix;
		}

		if (isNullOrEmpty(suffix)) {
			return prefix;
		}

		String p = trimTrailing(prefix, '/');
		p = p + "/";
		String s = trimLeading(suffix, '/');
		return p + s;
	}

	/**
	 * Fills a string resource with the version name and a device line (uuid, newline,
	 * manufacturer, space, model); the template must take two string arguments. If the package
	 * lookup fails, the version stays null and String.format renders it as "null".
	 */
	public static String buildVersionInfo(Context context, int id) {

		String deviceInfo = getDeviceId(context);
		String versionInfo = null;

		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionInfo = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {
			deviceInfo = deviceInfo + "\n";
			deviceInfo = deviceInfo + Build.MANUFACTURER;
			deviceInfo = deviceInfo + " ";
			deviceInfo = deviceInfo + Build.MODEL;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String template = context.getResources().getString(id);
		String result = String.format(template, versionInfo, deviceInfo);
		return result;
	}

	public static void checkError(Node tree) throws Exception {
		Node errNode = tree.getChild("error");
		if (errNode != null) {
            String errorMsg = "Error=" + errNode.getValue("msg");
            throw new Exception(errorMsg);
		}
	}

	public static String formatDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	public static String formatDateTime(Context ctx, Date date) {
		String dateTime = "";
		dateTime += DateFormat.getMediumDateFormat(ctx).format(date);
		dateTime += " ";
		dateTime += DateFormat.getTimeFormat(ctx).format(date);
		return dateTime;
	}

	/**
	 * Deletes depth-first, because a directory can only be removed once it is empty. It stops at
	 * the first failure, which can leave a partly deleted tree, and a directory whose list()
	 * returns null fails at once.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {

		if (fileOrDirectory.isDirectory()) {
			String[] names = fileOrDirectory.list();
			if (names == null) {
				return false;
			}
			for (int i = 0; i < names.length; i++) {
				File f = new File(fileOrDirectory, names[i]);
				if (deleteRecursive(f) == false) {
					return false;
				}
			}
		}

		return fileOrDirectory.delete();
	}

	public static boolean deletePath(String path) {
		return deleteRecursive(new File(path));
	}

	public static final boolean isFileLargerThan(String fileName, int nLength) {
		try {
			File file = new File(fileName);
			if (!file.isFile())
				return false;
			return file.length() > nLength;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getDeviceId(Context context) {
        DeviceUuidFactory mUuid = new DeviceUuidFactory(context);
        return mUuid.getDeviceUuid().toString();
	}

	/**
	 * Returns the text after the last '/': "a/b.txt" gives "b.txt", a path without a slash gives
	 * the whole string (index -1 + 1 = 0), and a trailing slash gives "".
	 */
	public static final String getFileName(String filePath) {

		if (isNullOrEmpty(filePath)) {
			return filePath;
		}

		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	/**
	 * Runs cat on the interface's address file in a child process and returns the first output
	 * line trimmed, or null when there is no output or the read fails. The finally block closes
	 * the reader and destroys any started process.
	 */
	public static String readMacAddress(String inf) {

		String macSerial = null;
		String str = "";
		Process pp = null;
		LineNumberReader input = null;

		try {
			pp = Runtime.getRuntime().exec("cat /sys/class/net/" + inf + "/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());

			input = new LineNumberReader(ir);
			for (; null != str;) {
				str = input.readLine();
				if (str != null) {
					macSerial = str.trim();// 去空格
					break;
				}
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			IOstreamUtil.closeIOStream(input);
			if (pp != null) {
				pp.destroy();
			}
		}

		return macSerial;
	}

    /**
     * Tries prefix0, prefix1, and so on, returning the first name with no directory of that name
     * under dir. A regular file with that name does not block the name.
     */
    public static final String nextAvailableName(String dir, String prefix) {
        for (int i = 0; ; i++) {
            String name = prefix + Integer.toString(i);
            String path = joinPath(dir, name);
            File file = new File(path);
            if (!file.isDirectory()) {
                return name;
            }
        }
    }

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null && cm.getActiveNetworkInfo() != null;
	}

	public static boolean isWifiConnected(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {

            NetworkInfo netInfo = cm.getActiveNetworkInfo();

			if (netInfo != null && netInfo.getTypeName().equals("WIFI") && netInfo.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The writer is opened once in append mode and kept in logWriter for later calls. If opening
	 * fails it stays null, so the println below throws a NullPointerException, which is caught and
	 * printed, and the next call tries to open the file again.
	 */
	public static void logToFile(String log) {

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}

		String preUri = Environment.getExternalStorageDirectory().getPath();
		String file = preUri + "/yf_log.txt";

		if (null == logWriter) {

			try {

				FileWriter fstream = null;
				File fFile = new File(file);
				if (!fFile.exists())
					fFile.createNewFile();
				fstream = new FileWriter(fFile, true);

				logWriter = new PrintWriter(fstream);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Date now = new Date();
		String timestamp = dateFormat.format(now);

		try {
			logWriter.println("[" + timestamp + "] " + log);
			logWriter.flush();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return;
	}

	/**
	 * Looks for mShowing only on the direct superclass of the dialog's runtime class. If the field
	 * is declared elsewhere or access is refused, the exception is swallowed and nothing changes.
	 */
	public static void setDialogShowing(DialogInterface dialog, boolean showing) {

		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			// 通过反射修改mShowing变量的值
			field.set(dialog, showing);
		} catch (Exception e) {
		}
	}

	public static final boolean isDirectory2(String dir) {
		try {
			File f = new File(dir);
			if (f.isDirectory()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean renameFile(String srcFile, String destFile) throws Exception {
		File file = new File(srcFile);
		File file2 = new File(destFile);
		return file.renameTo(file2);
	}

	/**
	 * Keeps the low 16 bits: -1 becomes 65535 and 0x12345 becomes 0x2345.
	 */
	public static int toUnsignedShort(int signedShort) {
		return signedShort & 0x0000FFFF;
	}

	/**
	 * Never returns null: a null string or text in any other pattern yields the current time
	 * instead.
	 */
	public static Date parseDate(String dateString) {
		Date date = null;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = df.parse(dateString);
		} catch (Exception ex) {
			date = new Date();
		}
		return date;
	}

	public static final boolean isNullOrEmpty(String value) {
		if (value == null) {
			return true;
		}
		return value.length() == 0;
	}

	/**
	 * Encodes with the platform default charset, then decodes strictly as US-ASCII. The fresh
	 * decoder reports malformed input, so any byte above 0x7F raises CharacterCodingException and
	 * the method returns false.
	 */
	public static boolean isAscii(String v) {
		byte bytearray[] = v.getBytes();
		CharsetDecoder d = Charset.forName("US-ASCII").newDecoder();
		try {
			CharBuffer r = d.decode(ByteBuffer.wrap(bytearray));
			r.toString();
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	public static final String trimLeading(String src, int pat) {

		if (src == null) {
			return "";
		}

		if (src.length() < 1) {
			return "";
		}

		while (src.length() > 0 && src.charAt(0) == pat) {
			src = src.substring(1);
		}

		return src;
	}

	/**
	 * Removes every trailing occurrence of pat, e.g. "a//" with '/' gives "a" and "///" gives "";
	 * null and empty input both give "".
	 */
	public static final String trimTrailing(String src, int pat) {

		if (src == null) {
			return "";
		}

		int pos = src.length();

		if (pos < 1) {
			return "";
		}

		while (pos > 0 && src.charAt(pos - 1) == pat) {
			src = src.substring(0, pos - 1);
			pos--;
		}

		return src;
	}

	public static void checkStorage() throws Exception {

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new Exception("没有 sdcard 读写权限");
		}
	}
}
