/*
 * Independent static helpers for trimming characters and joining path segments, checking
 * whitespace and numbers, formatting sizes and durations, mapping picture angles, producing UUID
 * and MD5 strings, converting bytes and charsets, opening sockets, matching suffixes and testing
 * CJK characters. Only appendFileName builds on other members, using stringRtrim and stringLtrim,
 * and no state is shared. Most methods absorb errors and return null, false or a fallback value
 * instead of throwing.
 */
package com.renlalio.common.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.UUID;

public class FunctionLibrary {
	/**
	 * Removes every leading occurrence of character code s; null or empty input becomes "".
	 */
	public static final String stringLtrim(String value, int s) {
		if (value == null) {
			value = "";
		} else {
			if (value.length() <= 0) {
				value = "";
			} else {
				while (value.length() > 0 && value.charAt(0) == s) {
					value = value.substring(1);
				}
			}
		}
		return value;
	}

	public static final String stringRtrim(String value, int s) {
		if (value == null) {
			value = "";
		} else {
			int len = value.length();
			if (len <= 0) {
				value = "";
			} else {
				// The predecrement tests the last character of the shortened string on each pass:
				// "ab//" becomes "ab/", then "ab", and stops at 'b'.
				while (len > 0 && value.charAt(--len) == s) {
					value = value.substring(0, len);
				}
			}
		}
		return value;
	}

	public static final String appendFileName(String fileName, String addFilename) {
		// Joins with exactly one slash by stripping trailing slashes from the first part and
		// leading slashes from the second: "a/b//" plus "/c" gives "a/b/c". If either part is
		// empty or null, fileName comes back unchanged.
		if (!(TextUtils.isEmpty(fileName) || TextUtils.isEmpty(addFilename))) {
			fileName = stringRtrim(fileName, 0x2f);
			fileName = fileName + "/";
			fileName = fileName + stringLtrim(addFilename, 0x2f);
		}
		return fileName;
	}

	/**
	 * @param input
	 *            string to be check
	 * @return true is all char in this string is null space char;else false
	 */
	public static boolean isEmpty(String input) {
		if (input == null || "".equals(input))
			return true;

		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// Only space, tab, CR and LF count as blank; any other character, including other
			// Unicode spaces, makes the string non-empty.
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 将文件大小转换为KM数值
	 * 
	 * @param length
	 * @return
	 */
	public static String getFileSize(int length) {
		String result = null;
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		if (length == 0) {
			result = "0B";
		} else if (length > 1024) {
			if (length > 1024 * 1024) {
				float mSize = (float) length / (1024 * 1024);
				result = decimalFormat.format(mSize) + "M";
			} else {
				float kSize = (float) length / 1024;
				result = decimalFormat.format(kSize) + "K";
			}
		} else {
			result = length + "B";
		}
		return result;
	}

	/**
	 * resource id只保留低两位
	 * 切掉高16位
	 * 
	 * @param resourceID
	 * @return
	 */
	public static int shortForResID(int resourceID) {
		// Keeps the low 16 bits: 0x12345678 becomes 0x5678.
		return resourceID & 0xFFFF;
	}

	/**
	 * 判断是否是数字
	 * 
	 * @param number
	 * @return
	 */
	public static boolean isNumber(String number) {
		boolean result = false;
		try {
			// Double.parseDouble also accepts forms such as "1e3", "NaN" and surrounding
			// whitespace; null or unparsable input returns false after printing the stack trace.
			Double.parseDouble(number);
			result = true;
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 设定图片旋转度数
	 * 
	 * @param roateNumber
	 */
	public static int getRotateForPicture(double roateNumber) {
		int result = 0;
		// Worked ranges: below 45 gives 90, and 45–90 gives 0. Above 135 up to 180 gives -90,
		// otherwise 0. Above 180 and below 225 gives -90, and 225–270 gives 180. Above 315 up to
		// 360 gives 90, and 270–315 gives 180. Values above 360 give 0.
		if (roateNumber <= 90) {
			if (roateNumber < 45) {
				result = 90;
			}
		} else if ((roateNumber > 90) && (roateNumber <= 180)) {
			if (180 - roateNumber < 45) {
				result = -90;
			}
		} else if ((roateNumber > 180) && (roateNumber <= 270)) {
			if (roateNumber - 180 < 45) {
				result = -90;
			} else {
				result = 180;
			}
		} else if ((roateNumber > 270) && (roateNumber <= 360)) {
			if (360 - roateNumber < 45) {
				result = 90;
			} else {
				result = 180;
			}
		}
		return result;
	}

	/**
	 * 检测当前包名所代表的应用是否已经安装
	 * 
	 * @param packageName
	 * @return
	 */
	public static boolean isInstallApp(String packageName) {
		// Decides purely on whether the package's directory under /data/data exists.
		return new File("/data/data/" + packageName).exists();
	}

	/**
	 * 获取UUID
	 * 
	 * @return
	 */
	public static String getUUID() {

		String result = null;

		UUID uuid = UUID.randomUUID();

		// Dropping the hyphens leaves the 32 hex digits of the random UUID.
		result = uuid.toString().replaceAll("-", "");

		return result;
	}

	public static String getMD5(String orginalStr) {
		String md5Psw = null;
		if (orginalStr != null) {
			StringBuffer sb = new StringBuffer("");
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				// Hashes the platform-default byte encoding of the string and renders it as 32
				// uppercase hex digits; if hashing fails, the result is an empty string rather
				// than null.
				md5.update(orginalStr.getBytes());
				for (byte b : md5.digest()) {
					sb.append(String.format("%02X", b));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			md5Psw = sb.toString();
		}
		return md5Psw;
	}

	public static byte[] getText(String text) {
		byte[] send = null;
		if (text == null) {
			text = "";
		}
		try {
			// GBK is tried first, and the platform default charset is used only if GBK is
			// unsupported.
			send = text.getBytes("GBK");
		} catch (UnsupportedEncodingException e1) {
			send = text.getBytes();
		}
		return send;
	}

	/**
	 * 合并两个字节数组
	 * @param byte_1
	 * @param byte_2
	 * @return
	 */
	public static byte[] mergerBytes(byte[] byte_1, byte[] byte_2) {
		byte[] byte_3 = new byte[byte_1.length + byte_2.length];
		System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
		System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
		return byte_3;
	}

	/**
	 * 字节数组转字符串
	 * @param bytes_data
	 * @param encode
	 * @return
	 */
	public static String bytes2String(byte[] bytes_data, String encode) {
		String result = null;
		try {
			result = new String(bytes_data, encode);
		} catch (UnsupportedEncodingException e) {
			result = null;
            e.printStackTrace();
		}
		return result;
	}

	/**
	 * url must not be null, because its host is read unconditionally. Port 80 is used when the URL
	 * has no explicit port, with a 16-second connect timeout and a 60-second read timeout.
	 */
	public static Socket getSocket(URL url) throws IOException {
		Socket socket = null;
		int port = 80;
		if (url != null) {
			if (-1 == url.getPort()) {
				port = 80;
			} else {
				port = url.getPort();
			}
		}
		socket = new Socket();
		SocketAddress endPoint = new InetSocketAddress(
				InetAddress.getByName(url.getHost()), port);
		socket.connect(endPoint, 16000);
		socket.setSoTimeout(60000);
		return socket;
	}

	/**
	 * 判断给予的字符串是否以数组中任一字符串结尾
	 * @param string
	 * @param array
	 * @return
	 */
	public static boolean isFileEndWithInArray(String string, String[] array) {
		boolean result = false;
		if (string != null && array != null) {
			for (String arrayItem : array) {
				// Stops at the first suffix that matches; a null string or array gives false.
				if (string.endsWith(arrayItem)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * @param textStr
	 * @param charset
	 */
	public static byte[] getBytesWithCharset(String textStr, String charset) {
		byte[] bytes = null;
		try {
			bytes = textStr.getBytes(charset);
		} catch (UnsupportedEncodingException e1) {
			bytes = textStr.getBytes();
		}
		return bytes;
	}

	/**
	 * 将毫秒转为"小时，分钟，秒，毫秒"，为零的部分不显示
	 * 
	 * @param millisecond
	 * @return
	 */
	public static String formatMillisecond(long millisecond) {
		String result = "";
		if (millisecond >= 1000) {
			// Example: 3723456 ms gives 456 ms and 3723 s, which splits into 3 s, 2 min and 1 h,
			// printed as "1小时2分钟3秒456毫秒"; zero parts are skipped.
			long lastMillisecond = millisecond % 1000;
			long temp = millisecond / 1000;
			long second = temp % 60;
			long minute = (temp - second) / 60 % 60;
			long hour = (temp - minute * 60 - second) / 3600;
			result += (hour == 0) ? "" : hour + "小时";
			result += (minute == 0) ? "" : minute + "分钟";
			result += (second == 0) ? "" : second + "秒";
			result += (lastMillisecond == 0) ? "" : lastMillisecond + "毫秒";
		} else {
			result = millisecond + "毫秒";
		}
		return result;
	}

	/**
	 * 判断给予的 字符 是否属于 中文字符
	 * @param a_char
	 * @return
	 */
	public static boolean isChinese(char a_char) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(a_char);
		// Besides ideographs, CJK punctuation, full-width forms and general punctuation also
		// count, so a full-width comma returns true.
		return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION;
	}

	public static void main(String[] args) {
	}
}
