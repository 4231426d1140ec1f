/*
 * Static helpers for files and folders: deleting trees, copying bundled assets out of the app,
 * copying files or whole folders with optional text transcoding, hashing, extracting names,
 * listing by extension, and renaming or moving. The recursive methods walk depth-first and return
 * false at the first failing entry. They leave whatever was already copied or deleted in place.
 * Byte copying goes through IOstreamUtil, and nothing here keeps state between calls.
 */
package com.renlalio.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件工具类，包含一些和文件相关的静态方法
 */
@SuppressWarnings(
{"unchecked", "rawtypes", "null"})
public class FileUtils
{
    /**  
     * 清空一个文件夹  
     */
    public static boolean clearDirectory(String folderPath)
    {
        // Returns true when the path is missing or is not a folder, false when the listing fails,
        // and otherwise deletes each child until one fails; the folder itself is kept.
        boolean isSuccess = true;
        File destFile = new File(folderPath);
        if (destFile.exists() && destFile.isDirectory())
        {
            File[] files = destFile.listFiles();
            if (files == null)
            {
                return false;
            }
            else
            {
                for (File file : files)
                {
                    isSuccess = deleteRecursively(file.getAbsolutePath());
                    if (!isSuccess)
                    {
                        return isSuccess;
                    }
                }
            }
        }
        return isSuccess;
    }
    
    /**
     * apk内部文件复制到外部文件夹
     */
    public static boolean copyAssetDir(Context context, String fromPath, String toPath)
    {
        boolean isSuccess = true;
        File file = new File(toPath);
        if (!file.exists())
        {
            if (!file.mkdirs())
            {
                System.out.println("创建目标文件夹失败!");
                return false;
            }
        }
        
        try
        {
            String[] fileNames = context.getAssets().list(fromPath);
            // An empty listing is taken to mean `fromPath` is a file, so it is copied; a non-empty
            // listing is recursed into.
            if (fileNames.length > 0)
            {
                for (String zipName : fileNames)
                {
                    isSuccess = FileUtils.copyAssetDir(context, fromPath + File.separator + zipName, toPath);
                    if (!isSuccess)
                    {
                        return isSuccess;
                    }
                }
            }
            else
            {
                try
                {
                    InputStream in;
                    in = context.getAssets().open(fromPath);
                    File targetDir = new File(file + File.separator + fromPath);
                    if (!targetDir.getParentFile().exists() && !targetDir.getParentFile().mkdirs())
                    {
                        in.close();
                        System.out.println("创建目标文件夹失败!");
                        return false;
                    }
                    FileOutputStream out = new FileOutputStream(file + File.separator + fromPath);
                    IOstreamUtil.writeBinaryDataIntoOutput(in, out);
                    // Success here means the copy call finished without throwing.
                    return true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
            
        }
        catch (IOException e)
        {
            // A failure to list the asset path makes the whole copy report false.
            isSuccess = false;
        }
        return isSuccess;
    }
    
    // Copies an asset file or tree, replacing the `cutPath` prefix of each asset path with the
    // last segment of `cutPath`, or with `newRoot` when given. Each file's path must start with
    // `cutPath`, which holds when the first call passes `cutPath` as `fromPath`.
    public static boolean copyAssetFile(Context context, String fromPath, String toPath, String cutPath, String newRoot)
    {
        String[] fileNames = null;
        try
        {
            fileNames = context.getAssets().list(fromPath);
        }
        catch (IOException e1)
        {
            return false;
        }
        
        if (fileNames.length > 0)
        {
            for (String zipName : fileNames)
            {
                boolean isSuccess = FileUtils.copyAssetFile(context, fromPath + File.separator + zipName, toPath,
                    cutPath, newRoot);
                if (!isSuccess)
                {
                    return isSuccess;
                }
            }
            return true;
        }
        else
        {
            InputStream in = null;
            FileOutputStream fileout = null;
            try
            {
                in = context.getAssets().open(fromPath);
                String curRoot = "";
                
                // For example, cutPath "web/site" and file "web/site/css/a.css" under "/data/out"
                // give "/data/out/site/css/a.css", or "/data/out/www/css/a.css" when `newRoot` is
                // "www".
                String[] roots = cutPath.split("/");
                if (fromPath.equals(cutPath))
                {
                    // When the file itself is `cutPath`, only the new name applies; cutPath
                    // "web/a.txt" gives "/data/out/a.txt".
                    if (newRoot != null)
                    {
                        curRoot = newRoot;
                    }
                    else
                    {
                        curRoot = roots[roots.length - 1];
                    }
                }
                else
                {
                    String rootPath = roots[roots.length - 1];
                    String cutPathString = fromPath.substring(cutPath.length());
                    if (newRoot != null)
                    {
                        curRoot = newRoot + cutPathString;
                    }
                    else
                    {
                        curRoot = rootPath + cutPathString;
                    }
                    
                }
                
                File targetDir = new File(toPath + File.separator + curRoot);
                if (!targetDir.getParentFile().exists() && !targetDir.getParentFile().mkdirs())
                {
                    System.out.println("创建目标文件夹失败!");
                    return false;
                }
                File out = new File(toPath + File.separator + curRoot);
                fileout = new FileOutputStream(out);
                byte[] buf = new byte[1024];
                int len = -1; // 读取流的长度
                // Copies until `read` returns -1; the `finally` block closes both streams after
                // the return value is chosen.
                while ((len = in.read(buf, 0, buf.length)) >= 0)
                {
                    fileout.write(buf, 0, len);
                }
                return true;
                
            }
            catch (FileNotFoundException fex)
            {
                fex.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (fileout != null)
                {
                    try
                    {
                        fileout.close();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            
        }
        // Reached only when opening, creating or copying threw.
        return false;
    }
    
    /** 
    * 复制文件或文件夹到目标目录 
    * @param srcFileName 待复制的文件名 
    * @param descFileName 目标目录 
    * @return 如果复制成功返回true，否则返回false 
    */
    public static boolean copyFile(String srcFileName, String descFileName)
    {
        // `descFileName` is a target folder, not a file name; the copy keeps the source name
        // inside it.
        return copyFileOrDir(srcFileName, descFileName, false, null, null);
    }
    
    /**  
     * 按条件复制文件或文件夹到目标目录  
     * @param srcFileName 待复制的文件名  
     * @param descFileName 目标目录  
     * @param copyIfTrue 复制的条件 
     * @return 如果复制成功返回true，否则返回false  
     */
    public static boolean copyFileIf(String srcFileName, String descFileName, boolean copyIfTrue)
    {
        if (copyIfTrue)
        {
            return copyFile(srcFileName, descFileName);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * 复制一个文件或文件夹，注意，此复制是将文件夹也完完整整复制过去，而不仅仅是其中文件和目录
     * 
     * @param srcFileName 源文件或文件夹
     * @param descFileName 目标目录
     * @param transferEncoding 是否转换文本编码
     * @param charsetFrom 源编码
     * @param charsetTo 目标编码
     * @return 是否成功
     */
    public static boolean copyFileOrDir(String srcFileName, String descFileName, boolean transferEncoding,
        String charsetFrom, String charsetTo)
    {
        File srcDir = new File(srcFileName);
        if (!srcDir.exists())
        { // 判断文件是否存在
            System.out.println("复制文件失败，源文件" + srcDir.getAbsolutePath() + "不存在!");
            return false;
        }
        
        // 创建目标文件夹
        File destDir = new File(descFileName);
        // The target folder is created even when the source is a single file.
        if (!destDir.exists())
        {
            if (!destDir.mkdirs())
            {
                System.out.println("创建目标文件夹失败!");
                return false;
            }
        }
        
        boolean isSuccess = true;
        if (srcDir.isFile())
        {
            try
            {
                FileInputStream in = new FileInputStream(srcDir);
                FileOutputStream out = new FileOutputStream(destDir + File.separator + srcDir.getName());
                // 目标文件
                if (transferEncoding)
                {
                    IOstreamUtil.writeDataIntoOutputWithTranscoding(in, out, charsetFrom, charsetTo);
                }
                else
                {
                    IOstreamUtil.writeBinaryDataIntoOutput(in, out);
                }
                // Reports true once the copy call returns without throwing.
                return true;
            }
            catch (Exception e)
            {
                isSuccess = false;
                e.printStackTrace();
            }
        }
        else
        {
            // 存在于source文件夹下的目录
            File[] fileArray = srcDir.listFiles();
            // A null listing means the folder could not be read.
            if (fileArray == null)
            {
                return false;
            }
            
            for (File srcFile : fileArray)
            {
                isSuccess = FileUtils.copyFileOrDir(srcFile.getPath(), descFileName + File.separator
                    + srcDir.getName(), transferEncoding, charsetFrom, charsetTo);
                if (!isSuccess)
                {
                    return isSuccess;
                }
            }
        }
        return isSuccess;
    }
    
    /** 
    * 复制单个文件  
    * @param srcFileName 待复制的文件名 
    * @param descFileName 目标文件名 
    * @return 如果复制成功返回true，否则返回false 
    * @throws IOException 
    */
    public static boolean copyFileDirect(String srcFileName, String descFileName)
        throws FileNotFoundException, IOException
    {
        File srcFile = new File(srcFileName);
        
        // 判断源文件是否存在  
        if (!srcFile.exists())
        {
            System.out.println("复制文件失败，源文件" + srcFileName + "不存在!");
            return false;
        }
        
        // 复制文件
        return IOstreamUtil.writeBinaryDataIntoOutput(new FileInputStream(srcFileName), new FileOutputStream(descFileName));
    }
    
    /**
     * 新建文件
     * 
     * @param filePath(包含文件名) 文件的绝对路径
     * @return 是否创建成功，成功则返回true
     */
    public static boolean createFile(String filePath)
    {
        // Refuses paths that already exist or end with a separator. The parent check guards
        // against a bare name, whose parent is null.
        File file = new File(filePath);
        if (file.exists())
        {
            return false;
        }
        if (filePath.endsWith(File.separator))
        {
            return false;
        }
        // 判断目标文件所在的目录是否存在  
        if (file.getParentFile() != null && !file.getParentFile().exists())
        {
            // 如果目标文件所在的目录不存在，则创建父目录  
            if (!file.getParentFile().mkdirs())
            {
                System.out.println("创建文件所在的目录失败!");
                return false;
            }
        }
        
        // 创建目标文件  
        try
        {
            if (file.createNewFile())
            {
                return true;
            }
            else
            {
                System.out.println(filePath + "文件创建失败!");
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println(filePath + "文件创建失败!");
            return false;
        }
    }
    
    /**
     * 删除一个文件或目录
     */
    public static boolean deleteRecursively(String filePath)
    {
        // A null path counts as success, and a missing path as failure. Folders are emptied
        // depth-first before being removed.
        File file;
        if (filePath != null)
        {
            file = new File(filePath);
            if (!file.exists())
            {
                System.out.println("删除文件失败" + filePath + "不存在!");
                return false;
            }
            
            if (file.isFile())
            {
                return file.delete();
            }
            else if (file.isDirectory())
            {
                // 先删除子文件夹及其中文件的内容
                File[] files = file.listFiles();
                // When a folder cannot be listed, its children are skipped and its own delete is
                // attempted, which fails if it is not empty.
                if (files != null)
                {
                    for (File subFile : files)
                    {
                        boolean isSuccess = deleteRecursively(subFile.getAbsolutePath());
                        if (!isSuccess)
                        {
                            return isSuccess;
                        }
                    }
                }
                // 删除当前目录
                if (file.delete())
                {
                    return true;
                }
                else
                {
                    System.out.println("删除目录" + file.getName() + "失败!");
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * 计算文件的md5
     */
    public static String fileMd5(String filePath)
    {
        MessageDigest md5 = null;
        try
        {
            byte buffer[] = new byte[8192];
            int len;
            
            md5 = MessageDigest.getInstance("MD5");
            File f = new File(filePath);
            FileInputStream fis = new FileInputStream(f);
            try
            {
                while ((len = fis.read(buffer)) != -1)
                {
                    md5.update(buffer, 0, len);
                }
            }
            finally
            {
                fis.close();
            }
            
            byte[] b = md5.digest();
            
            // Hex from BigInteger carries no leading zeros, so a digest whose first byte is below
            // 0x10 yields fewer than 32 characters.
            BigInteger bigInt = new BigInteger(1, b);
            return bigInt.toString(16);// 以16进制显示
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached when MD5 is unavailable or the file cannot be read.
        return null;
    }
    
    /** 从包含全路径的文件名中获取文件名 */
    public static String getFileName(String content, boolean extensionConcerned)
    {
        // Requires a dot followed by word characters at the end of the whole string: "/a/b.txt"
        // passes, while "/sfsf/sfsf/wefs" and ".txt" give null.
        if (content == null || !content.matches(".+\\.\\w+"))
        {
            return null;
        }
        
        String full_file_name = new File(content).getName();
        if (extensionConcerned)
        {
            return full_file_name;
        }
        else
        {
            int indexDot = full_file_name.lastIndexOf(".");
            // Cuts at the last dot only, so "x.tar.gz" becomes "x.tar".
            return full_file_name.substring(0, indexDot);
        }
    }
    
    /**
     * 获取某个目录中所有符合后缀名要求的文件列表，
     * 
     * @param path 将要搜索的目录的路径
     * @param extensions 文件后缀名要求
     * @return 如果目录不存在、为空或者是文件，则返回null，否则返回文件列表
     */
    public static List<File> listFilesByExt(String path, String... extensions)
    {
        // Recurses into subfolders. A missing or empty folder gives null, which the caller is
        // expected to check. Matching is case-sensitive, and a file matching two extensions (for
        // example "txt" and ".txt") is added twice.
        List<File> files = null;
        
        File dir = new File(path);
        File[] list = dir.listFiles();
        if (list == null || list.length == 0)
        {
            return null;
        }
        else
        {
            files = new ArrayList<File>();
            for (File file : list)
            {
                if (file.isDirectory())
                {
                    List<File> dirFiles = listFilesByExt(file.getAbsolutePath(), extensions);
                    if (dirFiles != null)
                    {
                        files.addAll(dirFiles);
                    }
                }
                else
                {
                    for (String item : extensions)
                    {
                        if (file.getName().endsWith(item))
                        {
                            files.add(file);
                        }
                    }
                }
            }
        }
        
        return files;
    }
    
    /**
     * 获取某个目录中所有的txt文件名和文件的映射表，key为文件名
     * 
     * @param path 将要搜索的目录的路径
     * @return 如果目录不存在、为空或者是文件，则返回null，否则返回文件映射表
     */
    public static Map<String, File> mapTxtFiles(String path)
    {
        // Not recursive; keys are names without ".txt". A file named just ".txt" fails
        // `getFileName` and is stored under a null key.
        Map<String, File> fileMap = null;
        
        File dir = new File(path);
        File[] list = dir.listFiles();
        if (list == null || list.length == 0)
        {
            return null;
        }
        else
        {
            fileMap = new HashMap<String, File>();
            for (File file : list)
            {
                String fileName = file.getName();
                if (fileName.endsWith(".txt"))
                {
                    fileMap.put(FileUtils.getFileName(file.getName(), false), file);
                }
            }
        }
        
        return fileMap;
    }
    
    public static void printFileNameDemo(String[] args)
    {
        String a = "/sfsf/sfsf/wefs";
        // Prints null, because the sample path has no extension.
        System.out.println(FileUtils.getFileName(a, true));
    }
    
    /**
     * 修改一个文件名或者文件夹名。注意路径，就文件名来说，两个路径在文件夹的由分隔符/分隔开的前缀部分应该相同
     * 
     * @param path 原路径
     * @param newPath 新路径
     * @return 是否成功
     */
    public static boolean renameFile(String path, String newPath)
    {
        File originFile = new File(path);
        File newFile = new File(newPath);
        // Reports failure only through the returned boolean.
        return originFile.renameTo(newFile);
    }
    
    public static void moveFile(String srcFileName, String descFileName)
    {
        // Copies into the folder descFileName, then deletes the source if the copy succeeded.
        if (FileUtils.copyFile(srcFileName, descFileName))
        {
            FileUtils.deleteRecursively(srcFileName);
        }
    }
    
    public static boolean moveFileToDir(String sourceFilePath, String moveDirPath)
    {
        File f = new File(sourceFilePath);
        File moveDirFiles = new File(moveDirPath);
        // Keeps the source name; the target folder is not created here.
        return f.renameTo(new File(moveDirFiles, f.getName()));
    }
    
    /**
     * 判断路径表示的是否是一个文件夹目录
     */
    public static boolean isDirPath(String path)
    {
        // Treats null and empty as folder paths, and checks both the platform separator and "/".
        return (path == null) || ("".equals(path)) || path.endsWith(File.separator) || path.endsWith("/");
    }
    
    /**
     * 复制一个文件或文件夹并转换文本编码，注意，此复制是将文件夹也完完整整复制过去，而不仅仅是其中文件和目录
     * 
     * @param srcFileName 源文件或文件夹
     * @param descFileName 目标目录
     * @param part1 源编码
     * @param part2 目标编码
     */
    public static void copyFileTransformed(String srcFileName, String descFileName, String part1, String part2)
    {
        // Delegates with transcoding on; the success flag is discarded.
        FileUtils.copyFileOrDir(srcFileName, descFileName, true, part1, part2);
    }
    
}
