package com.renlalio.common.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件类 | 输出 文本, 二进制数据, 从输入流map 到 输出流map 中 读取(二进制数据,文本数据), 首行, 返回 boolean 是否成功
 */
public class FileUtil {
    /**
     * 写二进制数据到输出流中
     * binary 二进制
     *
     * @param inputStream
     * @param outputStream
     * @return
     */
    public static boolean writeBinaryDataIntoOutput(InputStream inputStream, OutputStream outputStream) {
        // These wrappers turn any IOException into false or null, so callers get no detail about
        // the failure.
        boolean flag = false;
        try {
            flag = IOstreamUtil.writeBinaryDataIntoOutput(inputStream, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * 写二进制数据到输出流中
     * binary 二进制
     *
     * @param data
     * @param outputStream
     * @return
     */
    public static boolean writeBinaryDataIntoOutput(byte[] data, OutputStream outputStream) {
        boolean flag = false;
        try {
            flag = IOstreamUtil.writeBinaryDataIntoOutput(data, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * 将字符串写入文件
     * text 文本
     *
     * @param text
     * @param filepath
     * @param encoding
     * @return
     */
    public static boolean writeTextIntoOutput(String text, String filepath, String encoding) {
        boolean flag = false;
        try {
            // FileOutputStream truncates an existing file; a path that cannot be opened also ends
            // as false.
            flag = IOstreamUtil.writeTextIntoOutput(text, new FileOutputStream(filepath), encoding);
        } catch (IOException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * @param text     need write to file's text
     * @param pathName path of the file to write
     * @return is write successfully
     */
    public static boolean writeTextIntoOutput(String text, String pathName) {
        boolean flag;
        try {
            // A null encoding is passed through; this overload prints nothing on failure.
            flag = IOstreamUtil.writeTextIntoOutput(text, new FileOutputStream(pathName), null);
        } catch (IOException e) {
            flag = false;
        }
        return flag;
    }

    /**
     * 将字符串写入输出流
     * text 文本
     *
     * @param text
     * @param encoding
     * @param parentpath 即FILE 所生成的父路径
     * @param filename FILE对象 所生成的 文件名
     * @return
     */
    public static boolean writeTextIntoOutput(String text, String parentpath, String filename, String encoding) {
        boolean flag = false;
        try {
            // A null parentpath makes the file resolve from filename alone.
            flag = IOstreamUtil.writeTextIntoOutput(text, new FileOutputStream(new File(parentpath, filename)), encoding);
        } catch (IOException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * 读取文件 首行数据
     *
     * @param pathName
     * @return
     */
    public static String readFirstLine(String pathName) {
        String result = null;
        try {
            // Null here means the read failed.
            result = IOstreamUtil.readFirstLine(pathName);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * 读取文件 数据
     *
     * @param parentPath
     * @param filename
     * @param encoding
     * @return
     */
    public static String readTextFromInput(String parentPath, String filename, String encoding) {
        String result = null;
        try {
            result = IOstreamUtil.readTextFromInput(new FileInputStream(new File(parentPath, filename)), encoding);
        } catch (IOException e) {
            result = null;
            // Logged through Log under this tag instead of printing the stack trace.
            Log.e("dev readTextFromInput", e.getMessage());
        }
        return result;
    }

    /**
     * @param inputStream stream to read the text from, read with default encode type
     * @return the text read, or null on failure
     */
    public static String readTextFromInput(InputStream inputStream) {
        String result = null;
        try {
            // A null encoding is passed through as the default encoding.
            result = IOstreamUtil.readTextFromInput(inputStream, null);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * 读取文件 数据
     *
     * @param pathName
     * @param encoding
     * @return
     */
    public static String readTextFromInput(String pathName, String encoding) {
        String result = null;
        try {
            result = IOstreamUtil.readTextFromInput(new FileInputStream(new File(pathName)), encoding);
        } catch (IOException e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @param inputStream stream to read the text from
     * @param encoding    inputStream's encode type
     * @return the text read, or null on failure
     */
    public static String readTextFromInput(InputStream inputStream, String encoding) {
        String result = null;
        try {
            result = IOstreamUtil.readTextFromInput(inputStream, encoding);
        } catch (IOException e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 读取文件 数据
     *
     * @param pathName
     * @return
     */
    public static String readTextFromInput(String pathName) {
        String result = null;
        try {
            result = IOstreamUtil.readTextFromInput(new FileInputStream(new File(pathName)), null);
        } catch (IOException e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

}
