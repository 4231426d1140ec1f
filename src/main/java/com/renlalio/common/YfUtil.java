/*
 * Static helpers used across the app: string trimming and path joining, file and directory checks,
 * recursive deletion, date formatting, network and storage checks, device and version info, and an
 * append-only log file on external storage. The path helpers build on one another: appendFileName
 * uses the trim helpers and stringIsEmpty, and getNewPath uses appendFileName to probe candidate
 * directory names. The log writer is opened once and kept in the static pw field for later calls,
 * with formatter shared for its timestamps. Many methods swallow failures and return false, null
 * or a fallback value, while checkServerResult and useExternalStorage report problems by throwing.
 */
package com.renlalio.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.text.format.DateFormat;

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

public class YfUtil {
    /**
     * Writer for the log file. The first log call opens it while storage is mounted, every later
     * call reuses it, and it is not closed anywhere in this class.
     */
    protected static PrintWriter pw = null;

    /**
     * Shared timestamp pattern for log lines, using the 24-hour HH; string2Date and date2String
     * use the same pattern, so their outputs round-trip.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * 判断字符串引用是否为空，或者为0长
     */
    public static final boolean stringIsEmpty(String s) {
        return ((s == null) || (s.length() == 0));
    }

    /**
     * Appends one line, "[timestamp] text", to yf_log.txt at the external storage root and flushes
     * after each line so the file stays current. When storage is not mounted the call does
     * nothing.
     */
    public static void log(String text) {

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            final String LOG_FILE_PATH = Environment.getExternalStorageDirectory()
                    + "/yf_log.txt";
            // The file is opened in append mode only while pw is null. If opening fails, pw stays
            // null, the println below throws and the catch absorbs it, so the line is dropped and
            // opening is tried again on the next call.
            if (pw == null) {
                try {

                    File file = new File(LOG_FILE_PATH);

                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileWriter fos;
                    fos = new FileWriter(file, true);

                    pw = new PrintWriter(fos);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Date currentTime = new Date();
            String time = formatter.format(currentTime);
            try {
                pw.println("[" + time + "] " + text);
                pw.flush();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 检查是否有网络可用
     *
     * @param context
     * @return
     */
    public static boolean isValidNetwork(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            // Any active network counts as usable, without asking whether it is connected, unlike
            // isWifiActive.
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            return (info != null);
        }
        return false;
    }

    /**
     * 检查wifi网络是否可用
     *
     * @param context
     * @return
     */
    public static boolean isWifiActive(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            // The active network's type name must be exactly "WIFI" and it must be connected; a
            // mobile or absent network gives false.
            return (info != null && info.getTypeName().equals("WIFI")
                    && info.isConnected());
        }
        return false;
    }

    /**
     * 查看字符串是否为纯ASCii字符
     *
     * @param value
     * @return
     */
    public static boolean stringIsPureAscii(String value) {
        // Encodes with the platform default charset (UTF-8 on Android), then decodes strictly as
        // US-ASCII. A fresh decoder reports malformed input, so any byte above 0x7F throws and
        // gives false: "abc" gives true, "é" gives false.
        byte bytearray[] = value.getBytes();
        CharsetDecoder d = Charset.forName("US-ASCII").newDecoder();
        try {
            CharBuffer r = d.decode(ByteBuffer.wrap(bytearray));
            r.toString();
        } catch (CharacterCodingException e) {
            return false;
        }

        return true;
    }

    /**
     * 去掉字符串左侧 特定的个字符
     *
     * @param str        原始字符串
     * @param charToTrim 被清除的字符
     * @return
     */
    public static final String stringLtrim(String str, int charToTrim) {
        if (str == null) {
            return "";
        }

        if (str.length() < 1) {
            return "";
        }

        // Strips every leading occurrence, not just one: ("//a/b", '/') gives "a/b", and a string
        // made only of that char becomes empty. Null or empty input returns "".
        while (str.length() > 0 && str.charAt(0) == charToTrim) {
            str = str.substring(1);
        }

        return str;

    }

    /**
     * 去掉字符串右侧 特定的若干字符
     *
     * @param str
     * @param charToTrim
     * @return
     */
    public static final String stringRtrim(String str, int charToTrim) {
        if (str == null) {
            return "";
        }

        int length = str.length();
        if (length < 1) {
            return "";
        }

        // Walks back from the end while the last char matches: ("/a/b//", '/') gives "/a/b".
        while (length > 0 && str.charAt(length - 1) == charToTrim) {
            str = str.substring(0, length - 1);
            --length;
        }

        return str;

    }

    /**
     * 向一个目录字符串加上一个文件名，中间自动加上一个/ 符号
     *
     * @param path     要追加的目录名
     * @param fileName 需要追加的文件名
     * @return
     */
    public static final String appendFileName(String path, String fileName) {
        // A null or empty path or file name returns path unchanged, so a null path stays null.
        if (stringIsEmpty(path) || stringIsEmpty(fileName)) {
            return path;
        }
        // Exactly one separator ends up between the parts. For ("/a/b/", "/c.txt"), the path trims
        // to "/a/b", gets "/" added, then "c.txt" is appended, giving "/a/b/c.txt". A path made
        // only of slashes trims to "" and yields "/c.txt".
        path = stringRtrim(path, '/');

        path += '/';

        path += stringLtrim(fileName, '/');

        return path;

    }

    /**
     * 从完整路径文件名中获取文件名
     *
     * @param pathFile 完整路径文件名。包含文件名
     * @return 文件名称， 不包括路径
     */
    public static final String getFileName(String pathFile) {
        if (stringIsEmpty(pathFile)) {
            return pathFile;
        }

        // Keeps what follows the last '/': "/a/b/c.txt" gives "c.txt". With no slash, lastIndexOf
        // is -1, so the whole string is returned.
        return pathFile.substring(pathFile.lastIndexOf('/') + 1);
    }

    /**
     * 判断指定的文件路径是否存在
     *
     * @param path
     * @return 如果存在返回true
     */
    public static final boolean pathExists(String path) {
        try {
            File f = new File(path);

            // True only for an existing directory; a regular file at the path gives false.
            if (f.isDirectory()) {
                return true;
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * 判断指定的文件是否存在
     *
     * @param filePath
     * @param minSize
     * @return
     */
    public static final boolean fileExists(String filePath, int minSize) {
        try {
            File f = new File(filePath);

            // The size must be strictly greater than minSize, so minSize 0 means the file exists
            // and is non-empty.
            if (f.isFile() && f.length() > minSize) {
                return true;
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * 在指定目录下, 根据名是否被占用，获取一个可用的新文件夹名. 前缀后面自动追加数字0-N.用改函数
     * 检查保证可以获得一个未重复的目录名。 校验是不重复， 仅校验重复时使用 prefix + value 这样的规则
     *
     * @param path           根目录全路径
     * @param prefix         生成的文件前缀
     * @return
     */
    public static final String getNewPath(String path, String prefix) {

        int seq = 0;
        String chk;

        // Tries prefix0, prefix1 and so on under path, and returns the first name (not the full
        // path) that is not an existing directory; a plain file with that name does not count as
        // taken. With dir0 and dir1 present, prefix "dir" yields "dir2".
        while (true) {
            String name = prefix;

            name = name + Integer.toString(seq);

            chk = appendFileName(path, name);

            File f = new File(chk);

            if (!f.isDirectory()) {
                return name;
            }

            seq++;
        }

    }

    /**
     * 检查服务器的Result, 如果有异常 则直接抛出异常
     *
     * @param res
     * @throws Exception
     */
    public static void checkServerResult(IDataContext res) throws Exception {
        String msg;

        msg = "Error=";
        // When res has an "error" child, throws with the message "Error=" plus that child's "msg"
        // value; otherwise returns normally.
        IDataContext err = res.getChild("error");
        if (err != null) {
            msg += err.getValue("msg");
            throw new Exception(msg);
        }

        return;
    }

    /**
     * 删除指定目录文件夹下的所有子文件
     *
     * @param dir 该目录文件对象
     * @return 是否删除成功
     */
    public static boolean deleteDir(File dir) {
        // Depth first: children are deleted before the directory itself. The first failure stops
        // the walk and returns false, leaving the remaining entries in place. An unreadable
        // listing (null) also returns false, and a plain file is simply deleted.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children == null) {
                return false;
            }
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * 删除指定目录文件夹下的所有子文件
     *
     * @param path
     * @return
     */
    public static boolean deleteDir(String path) {
        return deleteDir(new File(path));
    }

    /**
     * 将格式化后的时间字符串 转换为 Date
     *
     * @param string
     * @return
     */
    public static Date string2Date(String string) {
        Date res;
        try {
            // Parses the same pattern that date2String writes. Any failure, including a null or
            // malformed string, falls back to the current time rather than null.
            res = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(string);
        } catch (Exception e) {
            res = new Date();
        }
        return res;
    }

    public static String date2String(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String date2StringL(Context context, Date date) {
        String res = "";
        // Follows the device's locale and 12/24-hour settings, so the output varies between
        // devices, unlike date2String.
        res += DateFormat.getMediumDateFormat(context).format(date);
        res += " ";
        res += DateFormat.getTimeFormat(context).format(date);
        return res;
    }

    public static boolean renamePath(String oldPath, String newPath)
            throws Exception {
        File fOld = new File(oldPath);
        File fNew = new File(newPath);

        return fOld.renameTo(fNew);
    }

    /**
     * 确认 external Storage 可用，如果不可用 抛出异常
     *
     * @throws Exception
     */
    public static void useExternalStorage() throws Exception {
        String state = Environment.getExternalStorageState();
        // Only the read-write mounted state passes; read-only or removed storage throws.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            throw new Exception("没有 sdcard 读写权限");
        }
    }

    /**
     * 设置Dialog是否可以被dismiss
     */
    public static void makeDialogDismissable(DialogInterface dialog,
                                             boolean canDismiss) {
        try {
            // Looks up mShowing on the dialog's direct superclass. If that class lacks the field
            // or access fails, the exception is ignored and the dialog is left as it was.
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            // 将mShowing变量设为canDismiss
            field.set(dialog, canDismiss);
        } catch (Exception e) {

        }
    }

    /**
     * 获取本设备的UID
     *
     * @param context context of the caller
     * @return UID in String format
     */
    public static String getDeviceUID(Context context) {
        // A new factory is created on every call, and its UUID is returned in string form.
        final DeviceUuidFactory factory = new DeviceUuidFactory(context);
        String uid = factory.getDeviceUuid().toString();

        return uid;
    }

    /**
     * 执行 震动
     *
     * @param activity activity for being given the vibrator service
     * @param level    level of vibrate
     */
    public static void doVibrator(Activity activity, int level) {
        Vibrator vibrator = (Vibrator) activity
                .getSystemService(Context.VIBRATOR_SERVICE);
        // With repeat index -1 the pattern plays once: wait 100 ms, vibrate 200 ms, wait 100 ms,
        // vibrate 300 ms, about 700 ms in all.
        long[] pattern = {100, 200, 100, 300}; // OFF/ON/OFF/ON...
        vibrator.vibrate(pattern, -1);
    }

    /**
     * 往界面上详细描述的资源
     *
     * @param context
     * @param descFmt STRING resource on UI
     * @return
     */
    public static String buildAppDesc(Context context, int descFmt) {
        String sid = YfUtil.getDeviceUID(context);

        // Stays null if the package lookup fails, so the first format argument may be null.
        String sVersionName = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packinfo = pm.getPackageInfo(context.getPackageName(),
                    0);
            sVersionName = packinfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {

        }
        try {
            sid += '\n';
            sid += Build.MANUFACTURER;
            sid += ' ';
            sid += Build.MODEL;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The resource string is used as a format: the version name fills the first argument, and
        // the device UID followed by a newline, the manufacturer and the model fills the second.
        String res = String.format(context.getResources().getString(descFmt),
                sVersionName, sid);
        return res;
    }

    /**
     * read the MAC-address
     *
     * @param nicName network interface name
     * @return the mac address
     */
    public static String getMacSerial(String nicName) {
        try {
            String command = "cat /sys/class/net/" + nicName + "/address ";
            Process pp = Runtime.getRuntime().exec(command);

            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            try {
                String macLine = null;
                String str = "";
                // Returns the first line of the command output, trimmed, or null when there is no
                // output; an IOException also yields null. In both cases the process is destroyed
                // and the reader closed.
                for (; null != str; ) {
                    str = input.readLine();
                    if (str != null) {
                        macLine = str.trim();
                        break;
                    }
                }
                return macLine;
            } finally {
                pp.destroy();
                input.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 取资源ID的低16位
     *
     * @param resID
     * @return int.
     */
    public static int shortForResID(int resID) {
        // the short integer for the last 16-bits
        // of a 32-bits integer
        return 0xffff & resID;
    }

}
