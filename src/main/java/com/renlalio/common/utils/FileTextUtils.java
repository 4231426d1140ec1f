package com.renlalio.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 对文件或者文件夹以文本为内容的操作的封装类
 * 
 */
public class FileTextUtils
{
    /**
     * 获取文本文件第一行的内容，一般用于获取存放在文本文件中的md5值
     * 
     * @param filepath 文本文件路径
     * @return 第一行内容，若拋出异常则返回空值
     */
    public static String fileMd5Quiet(String filepath)
    {
        try
        {
            // Returns null rather than throwing; a missing file is an IOException too.
            return IOstreamUtil.readFirstLine(filepath);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }  
    
    /**
     * 将输入流中数据读取为文本
     * 
     * @param stream 可读流
     * @return 读取的文本
     */
    public static String readStreamText(InputStream stream)
    {
        try
        {
            // The null charset is passed through unchanged for IOstreamUtil to resolve.
            return IOstreamUtil.readTextFromInput(stream, null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 以指定编码将输入流中数据读取为文本
     * 
     * @param stream 可读流
     * @param charset 指定编码
     * @return 读取的文本
     */
    public static String readStreamTextCharset(InputStream stream, String charset)
    {
        try
        {
            return IOstreamUtil.readTextFromInput(stream, charset);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 将文件中数据读取为文本
     * @param filepath 文件路径（包括文件名）
     * @return 读取的文本
     */
    public static String readFileText( String filepath)
    {
        try
        {
            // FileNotFoundException is an IOException, so a missing file also yields null.
            return IOstreamUtil.readTextFromInput(new FileInputStream(new File(filepath)), null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 以指定编码将文件中数据读取为文本
     * 
     * @param filepath 文件路径（包括文件名）
     * @param charset 指定编码
     * @return 读取的文本
     */
    public static String readFileTextCharset(String filepath, String charset)
    {
        try
        {
            return IOstreamUtil.readTextFromInput(new FileInputStream(new File(filepath)), charset);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    public static String readFileTextInDir(String filedir,String filename, String charset)
    {
        try
        {
            return IOstreamUtil.readTextFromInput(new FileInputStream(new File(filedir,filename)), charset);
        }
        catch (IOException e)
        {
            // Every IOException, not only a missing file, is logged with this message and returns
            // null.
            LogUtil.i("dbg readTextFromInput", "no such file");
            return null;
        }
    }
    
    /**
     * 将数据从输入流复制到输出流
     * @param fis 数据源
     * @param fos 目的地
     * @return 是否复制成功，若出现异常，那么必然不成功
     */
    public static boolean copyStreamQuiet(InputStream fis, OutputStream fos)
    {
        try
        {
            // Failures show up as false whether IOstreamUtil reports them by return value or by
            // exception.
            return IOstreamUtil.writeBinaryDataIntoOutput(fis, fos);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 将数据将byte数组写入输出流
     * @param data byte数组 数据源
     * @param fos 目的地
     * @return 是否写入成功，若出现异常，那么必然不成功
     */
    public static boolean writeBytesQuiet(byte[] data, OutputStream fos)
    {
        try
        {
            return IOstreamUtil.writeBinaryDataIntoOutput(data, fos);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 将文本以默认编码输入到指定文件，若已存在，则覆盖原文件
     * @param text 文本内容
     * @param filepath 文件路径（包含文件名）
     * @return 是否成功
     */
    public static boolean writeTextFile(String text, String filepath)
    {
        try
        {
            // FileOutputStream truncates an existing file before writing. Unlike the charset
            // variants, the exception is not printed.
            return IOstreamUtil.writeTextIntoOutput(text, new FileOutputStream(filepath), null);
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    /**
     * 将文本以指定编码输出到指定文件，若已存在，则覆盖原文件
     * @param text 文本内容
     * @param filepath 文件路径（包含文件名）
     * @param charset 指定编码
     * @return 是否成功
     */
    public static boolean writeTextFileCharset(String text, String filepath, String charset)
    {
        try
        {
            return IOstreamUtil.writeTextIntoOutput(text, new FileOutputStream(filepath), charset);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 将文本以指定编码输出到指定文件，若已存在，则覆盖原文件
     * @param text 文本内容
     * @param filedir 文件目录
     * @param filename 文件名
     * @param charset 指定编码
     * @return 是否成功
     */
    public static boolean writeTextFileInDir(String text, String filedir, String filename, String charset)
    {
        try
        {
            // filename is resolved against filedir, which must already exist; no folder is
            // created.
            return IOstreamUtil.writeTextIntoOutput(text, new FileOutputStream(new File(filedir,filename)), charset);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }    
}
