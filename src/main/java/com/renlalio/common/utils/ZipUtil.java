/*
 * Packs files and folder trees into ZIP archives and unpacks them, through two parallel stacks:
 * java.util.zip streams, and Apache Commons Compress streams whose entry names use a chosen
 * charset. The methods that build an archive at a path create missing parent folders, open the
 * output, hand off to a recursive method that takes the open stream, and close the stream in a
 * finally block. The recursion builds each entry name from its parent's name. It consults the
 * optional ExcludeFileCallback for files only, and writes an entry for a folder only when that
 * folder is empty. Extraction passes every target path through resolveEntryFile, which throws when
 * a path would land outside the destination folder.
 */
package com.renlalio.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * 压缩ZIP文件的工具类
 * 
 */
public class ZipUtil
{
    /**
     * 缓存大小
     */
    private static final int BUFF_SIZE = 1024 * 1024;

    /**
     * 压缩文件或文件夹到指定的压缩文件。如果为文件夹，都会将子文件（夹）按原来目录层级进行压缩
     * 
     * @param srcFile
     *            文件或文件夹
     * @param zip_file_folder_file_store_dir
     *            压缩文件的存储地址
     * @param rootpath
     *            存储在压缩文件中的根目录名
     * @return 压缩文件的存储地址
     * @throws IOException
     */
    public static String zipFile(File srcFile, String zip_file_folder_file_store_dir, String rootpath) throws IOException
    {
        return zipFileExcludeFile(srcFile, zip_file_folder_file_store_dir, rootpath, null);
    }
    
    /**
     * 压缩文件或文件夹到指定的压缩文件。如果为文件夹，都会将子文件（夹）按原来目录层级进行压缩,排除掉某些文件（夹）
     * 
     * @param srcFile
     *            文件或文件夹
     * @param zip_file_folder_file_store_dir
     *            压缩文件的存储地址
     * @param rootpath
     *            存储在压缩文件中的根目录名
     * @param excludeFileCallback
     *            排除文件回调
     * @return 压缩文件的存储地址
     * @throws IOException
     */
    public static String zipFileExcludeFile(File srcFile, String zip_file_folder_file_store_dir, String rootpath, ExcludeFileCallback excludeFileCallback)
            throws IOException
    {
    	
    	// Creating the parent folder first lets a store path such as out/a.zip succeed when out
    	// does not exist yet. The returned path is absolute, so a relative argument comes back
    	// resolved against the working directory.
    	File zipFile=new File( zip_file_folder_file_store_dir);
    	if(zipFile.getParentFile()!=null&&!zipFile.getParentFile().exists())
    		zipFile.getParentFile().mkdirs();
        ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(zip_file_folder_file_store_dir));
        try
        {
            zipFileExcludeFile(srcFile, zipout, rootpath, excludeFileCallback);
        }
        finally
        {
            zipout.close();
        }
        return zipFile.getAbsolutePath();
    }

    /**
     * 递归压缩文件或文件夹
     * 
     * @param srcFile
     *            压缩文件或文件夹
     * @param zipout
     *            ZipOutputStream对象
     * @param rootpath
     *            压缩的根路径
     * @throws IOException
     */
    public static void zipFile(File srcFile, ZipOutputStream zipout, String rootpath) throws IOException
    {
        zipFileExcludeFile(srcFile, zipout, rootpath, null);
    }

    /**
     * 递归压缩文件或文件夹,排除掉某些文件（夹）
     * 
     * @param srcFile
     *            压缩文件或文件夹
     * @param zipout
     *            ZipOutputStream对象
     * @param rootpath
     *            压缩的根路径
     * @param excludeFileCallback
     *            排除文件回调
     * @throws IOException
     */
    public static void zipFileExcludeFile(File srcFile, ZipOutputStream zipout, String rootpath, ExcludeFileCallback excludeFileCallback)
            throws IOException
    {
        // A null root, or one of whitespace only, becomes the empty string before the separator
        // check.
        if (rootpath == null || ("").equals(rootpath.trim()))
        {
            rootpath = "";
        }
        if (!FileOperateUtil.notEmptyAndEndWithFileSeparate(rootpath))
        {
            rootpath = rootpath + File.separator;
        }
        // Each level passes its own entry name down as the next root, so names mirror the tree.
        // Root "a" with folder "b" holding "c.txt" gives "a/b/c.txt" where File.separator is "/";
        // entry names are stored with '/' in place of the platform separator.
        String ZipEntryName = rootpath + srcFile.getName();
        if (srcFile.isDirectory())
        {
            // Only an empty folder gets its own entry, and only when the normalised rootpath is
            // not empty. A non-empty folder exists in the archive only through its children's
            // names.
            File[] files = srcFile.listFiles();
            if (files.length > 0)
            {
                for (File file : files)
                {
                    zipFileExcludeFile(file, zipout, ZipEntryName, excludeFileCallback);
                }
            }
            else
            {
                if (!("").equals(rootpath))
                {
                    zipout.putNextEntry(new ZipEntry((ZipEntryName + File.separator).replace(File.separatorChar, '/')));
                    zipout.closeEntry();
                }
            }
        }
        else
        {
            // The callback is asked about files only. It sees the entry name with the platform
            // separator, before the '/' rewrite. Returning true drops just this file and leaves no
            // entry, so dropping a whole folder means matching the prefix of its files' names.
            if (excludeFileCallback != null&&excludeFileCallback.excludeFile(ZipEntryName))
            {
                return;// 排除文件
            }
            // The ZIP format uses '/' in entry names, so the platform separator is rewritten here.
            // The Commons Compress branch below does not do this.
            zipout.putNextEntry(new ZipEntry(ZipEntryName.replace(File.separatorChar, '/')));
            // The file's bytes go into the entry just opened, and closeEntry ends it so that the
            // next sibling or collection item begins its own entry.
            IOstreamUtil.writeBinaryDataIntoOutput(new FileInputStream(srcFile), zipout, BUFF_SIZE, true, false);
            zipout.flush();
            zipout.closeEntry();
        }
    }
    /**
     * 压缩文件或文件夹到指定的压缩文件。如果为文件夹，都会将子文件（夹）按原来目录层级进行压缩
     * 使用Apache commons componets 进行压缩功能更强大，支持文件名中文,可以指定压缩文件的编码方式（charset）,以免中文文件名乱码
     * @param srcFile
     *            文件或文件夹
     * @param zip_file_folder_file_store_dir
     *            压缩文件的存储地址
     * @param rootpath
     *            存储在压缩文件中的根目录名
     * @param charset
     *             压缩编码如  gbk
     * @return 压缩文件的存储地址
     * @throws IOException
     */
    public static String zipFile(File srcFile, String zip_file_folder_file_store_dir, String rootpath, String charset) throws IOException
    {
        return zipFileExcludeFile(srcFile, zip_file_folder_file_store_dir, rootpath, charset, null);
    }
    /**
     * 压缩文件或文件夹到指定的压缩文件,并排除掉某些文件（夹）。如果为文件夹，都会将子文件（夹）按原来目录层级进行压缩,
     * 使用Apache commons componets 进行压缩功能更强大，支持文件名中文,可以指定压缩文件的编码方式（charset）,以免中文文件名乱码
     * @param srcFile
     *            文件或文件夹
     * @param zip_file_folder_file_store_dir
     *            压缩文件的存储路径
     * @param rootpath
     *            存储在压缩文件中的根目录名
     * @param charset
     *             压缩编码如  gbk
     * @param excludeFileCallback
     *             排除文件回调  可以为null，表示不排除文件
     * @return 压缩文件的存储路径
     * @throws IOException
     */
    public static String zipFileExcludeFile(File srcFile, String zip_file_folder_file_store_dir, String rootpath, String charset,
            ExcludeFileCallback excludeFileCallback) throws IOException
    {
    	// As in the java.util.zip variant, the parent folder is created first and the stream is
    	// closed even when the recursion throws.
    	File zipFile=new File( zip_file_folder_file_store_dir);
    	if(zipFile.getParentFile()!=null&&!zipFile.getParentFile().exists())
    		zipFile.getParentFile().mkdirs();
        ZipArchiveOutputStream out = new ZipArchiveOutputStream(new File(zip_file_folder_file_store_dir));
        try
        {
            zipFileExcludeFile(srcFile, out, rootpath, charset, excludeFileCallback);
        }
        finally
        {
            out.close();
        }
        return zipFile.getAbsolutePath();
    }
    /**
     * 递归压缩文件或文件夹
     * 使用Apache commons componets 进行压缩功能更强大，支持文件名中文,可以指定压缩文件的编码方式（charset）,以免中文文件名乱码
     * @param srcFile
     *            压缩文件或文件夹
     * @param zipout
     *            ZipArchiveOutputStream对象
     * @param rootpath
     *            压缩的根路径
     * @param charset
     *             压缩编码如  gbk
     * @throws IOException
     */
    public static void zipFile(File srcFile, ZipArchiveOutputStream zipout, String rootpath, String charset) throws IOException
    {
        zipFileExcludeFile(srcFile, zipout, rootpath, charset, null);
    }

    /**
     * 递归压缩文件或文件夹，排除掉某些文件（夹）
     * 使用Apache commons componets 进行压缩功能更强大，支持文件名中文,可以指定压缩文件的编码方式（charset）,以免中文文件名乱码
     * @param srcFile
     *            压缩文件或文件夹
     * @param zipout
     *            ZipArchiveOutputStream对象
     * @param rootpath
     *            压缩的根路径
     * @param charset
     *             压缩编码如  gbk
     * @param excludeFileCallback
     *             排除文件回调  可以为null，表示不排除文件
     * @throws IOException
     */
    public static void zipFileExcludeFile(File srcFile, ZipArchiveOutputStream zipout, String rootpath, String charset,
            ExcludeFileCallback excludeFileCallback) throws IOException
    {
    	// Sets the charset used to encode entry names, such as GBK for Chinese names. Each
    	// recursion level sets it again to the same value.
    	zipout.setEncoding(charset);
        if (rootpath == null || ("").equals(rootpath.trim()))
        {
            rootpath = "";
        }
        if (!FileOperateUtil.notEmptyAndEndWithFileSeparate(rootpath))
        {
            rootpath = rootpath + File.separator;
        }
        String ZipEntryName = rootpath + srcFile.getName();
        if (srcFile.isDirectory())
        {
            File[] files = srcFile.listFiles();
            if (files.length > 0)
            {
                for (File file : files)
                {
                	 zipFileExcludeFile(file, zipout, ZipEntryName, charset, excludeFileCallback);
                }
            }
            else
            {
                if (!("").equals(rootpath))
                {
                    // Names in this branch keep File.separator as is, so on a system whose
                    // separator is a backslash, the entries carry backslashes.
                    zipout.putArchiveEntry(new ZipArchiveEntry(ZipEntryName + File.separator));
                    zipout.closeArchiveEntry();
                }
            }
        }
        else
        {
            // As in the java.util.zip branch, the check runs before putArchiveEntry, so an
            // excluded file leaves no entry behind.
            if (excludeFileCallback != null&&excludeFileCallback.excludeFile(ZipEntryName))
            {
                return;// 排除文件
            }
            zipout.putArchiveEntry(new ZipArchiveEntry(ZipEntryName));
            IOstreamUtil.writeBinaryDataIntoOutput(new FileInputStream(srcFile), zipout, BUFF_SIZE, true, false);
            zipout.flush();
            zipout.closeArchiveEntry();
        }
    }
    /**
     * 压缩文件集合的所有文件到指定的压缩文件。
     * 
     * @param srcFileColection
     *            文件集合
     * @param zipFile
     *            压缩文件
     * @return 压缩文件的存储地址
     * @throws IOException
     */
    public static String zipFiles(Collection<File> srcFileColection, File zipFile) throws IOException
    {
        return zipFilesExcludeFile(srcFileColection, zipFile, null);
    }
    
    /**
     * 压缩文件集合的所有文件到指定的压缩文件,并排除一些文件。如果为文件夹，都会将子文件（夹）按原来目录层级进行压缩
     * 
     * @param srcFileColection
     *            文件集合
     * @param zipFile
     *            压缩文件
     * @param excludeFileCallback
     *            排除文件回调
     * @return 压缩文件的存储地址
     * @throws IOException
     */
    public static String zipFilesExcludeFile(Collection<File> srcFileColection, File zipFile, ExcludeFileCallback excludeFileCallback) throws IOException
    {
		if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists())
			zipFile.getParentFile().mkdirs();
		ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFF_SIZE));
        try
        {
            // Each collection item is zipped at the archive root with an empty rootpath. Two items
            // with the same name from different folders therefore produce duplicate entry names,
            // which ZipOutputStream rejects with a ZipException.
            for(File file:srcFileColection){
            	zipFileExcludeFile(file, zipout, "", excludeFileCallback);
            }
        }
        finally
        {
            zipout.close();
        }
        return zipFile.getAbsolutePath();
    }
    
    /**
     * 压缩文件集合的所有文件到指定的压缩文件。
     * 
     * @param srcFileColection
     *            文件集合
     * @param zipFile
     *            压缩文件
     * @param comment
     *            注释信息
     * @return 压缩文件的存储地址
     * @throws IOException
     */
    public static String zipFiles(Collection<File> srcFileColection, File zipFile,String comment) throws IOException
    {
    	return zipFilesExcludeFile(srcFileColection, zipFile,comment, null);
    }
    
    /**
     * 压缩文件集合的所有文件到指定的压缩文件,并排除一些文件。如果为文件夹，都会将子文件（夹）按原来目录层级进行压缩
     * 
     * @param srcFileColection
     *            文件集合
     * @param zipFile
     *            压缩文件
     * @param comment
     *            注释信息
     * @param excludeFileCallback
     *            排除文件回调
     * @return 压缩文件的存储地址
     * @throws IOException
     */
    public static String zipFilesExcludeFile(Collection<File> srcFileColection, File zipFile, String comment,ExcludeFileCallback excludeFileCallback) throws IOException
    {
    	if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists())
			zipFile.getParentFile().mkdirs();
        ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFF_SIZE));
        try
        {
            for(File file:srcFileColection){
            	zipFileExcludeFile(file, zipout, "", excludeFileCallback);
            }
            // ZipOutputStream writes the archive comment with the central directory when the
            // stream finishes, so setting it after the entries still takes effect.
            zipout.setComment(comment);
        }
        finally
        {
            zipout.close();
        }
        return zipFile.getAbsolutePath();
    }
    
    /**
     * 解压文件到指定目录
     * 
     * @param zipfilePath
     *            压缩文件路径
     * @param decompressDir
     *            解压目录 ，如果为null,则根据压缩文件的名称确定
     * @return 解压目录的绝对地址
     * @throws IOException
     */
    @SuppressWarnings("rawtypes")
	public static String unZip(String zipfilePath, String decompressDir) throws IOException
    {
        // A blank target collapses to the empty string before the separator check.
        if (decompressDir == null)
        {
            decompressDir = FileOperateUtil.getFileName(zipfilePath, false);// 默认为压缩文件的名称
        }
        else if (("").equals(decompressDir.trim()))
        {
            decompressDir = "";
        }
        if (!FileOperateUtil.notEmptyAndEndWithFileSeparate(decompressDir))
        {
            decompressDir = decompressDir + File.separator;
        }
        // ZipFile visits entries in the order of the central directory, so a file entry may come
        // before the entry of its folder.
        ZipFile zf = new ZipFile(zipfilePath);
        try
        {
        for (Enumeration e = zf.entries(); e.hasMoreElements();)
        {
            ZipEntry zipEntry = (ZipEntry) e.nextElement();
            String entryName = zipEntry.getName();
            String path = decompressDir + entryName;
            if (zipEntry.isDirectory())
            {
                // Directory and file targets both pass through resolveEntryFile before anything is
                // created. An entry such as ../x throws and aborts the rest of the extraction, and
                // entries already written stay on disk.
                File decompressDirFile = resolveEntryFile(decompressDir, path);
                if (!decompressDirFile.exists())
                {
                    decompressDirFile.mkdirs();
                }
            }
            else
            {
                String entryFilePath = decompressDir + entryName;
                File entryFile = resolveEntryFile(decompressDir, entryFilePath);
                if (!entryFile.exists())
                {
                    FileOperateUtil.createFile(entryFile.getAbsolutePath());
                }
                // The output is opened by the same path string that resolveEntryFile checked. The
                // copy buffer here is BUFF_SIZE/1024, which is 1024 bytes.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryFilePath));
                IOstreamUtil.writeBinaryDataIntoOutput(new BufferedInputStream(zf.getInputStream(zipEntry)), bos,BUFF_SIZE/ 1024, true, true);// 写入文件
            }
        }
        }
        finally
        {
            // Closing in finally releases the archive also when an entry is rejected or a write
            // fails.
            zf.close();
        }
        // The result comes from the normalised target, so it is absolute even for a relative or
        // default folder.
        return new File(decompressDir).getAbsolutePath();
    }
    /**
     * 解压ZIP文件到指定目录
     * 
     * @param zipfilePath
     *            压缩文件路径
     * @param decompressDir
     *            解压目录 ，如果为null,则根据压缩文件的名称确定
     *@param charset
     *             压缩编码如  gbk,如果带有中文路径，会有乱码
     * @return 解压目录的绝对地址
     * @throws IOException
     */
    public static String unZip(String zipfilePath, String decompressDir, String charset) throws IOException
    {
    	 // Runs the same null and blank handling as the ZipFile variant. The stream method then
    	 // repeats the blank check and adds the separator.
    	 if (decompressDir == null)
         {
             decompressDir = FileOperateUtil.getFileName(zipfilePath, false);// 默认为压缩文件的名称
         }
         else if (("").equals(decompressDir.trim()))
         {
             decompressDir = "";
         }
    	 // The FileInputStream opened here is closed when the stream method closes the
    	 // ZipArchiveInputStream that wraps it.
    	 return unZip(new FileInputStream(zipfilePath), decompressDir,charset);
    }
    
    /**
     * 从ZIP文件的输入流中解压到压缩文件到指定目录
     * 
     * @param zipfileInputStream
     *            压缩文件输入流
     * @param decompressDir
     *            解压目录 ，如果为null,则当前目录
     * @param charset
     *             压缩编码如  gbk,如果带有中文路径，会有乱码
     * @return 解压目录的绝对地址
     * @throws IOException
     */
    public static String unZip(InputStream zipfileInputStream, String decompressDir,String charset) throws IOException{
    	// Unlike the path variants, a null target here means the empty string, not the archive's
    	// name.
    	if (decompressDir == null || ("").equals(decompressDir.trim()))
        {
            decompressDir = "";
        }
        if (!FileOperateUtil.notEmptyAndEndWithFileSeparate(decompressDir))
        {
        	decompressDir = decompressDir + File.separator;
        }
        ZipArchiveInputStream zipIn=null;
        try
        {
        	// The false flag turns off Unicode extra fields, so entry names are decoded with
        	// charset alone.
        	zipIn=new ZipArchiveInputStream(zipfileInputStream,charset,false);
        	ArchiveEntry archiveEntry;
        	// Entries are read one at a time, in stream order from their local headers.
        	// getNextEntry skips any unread bytes of the previous entry.
        	while((archiveEntry=zipIn.getNextEntry())!=null){
        		String entryFileName = archiveEntry.getName();
        		 String path = decompressDir + entryFileName;
                 if (archiveEntry.isDirectory())
                 {
                     File decompressDirFile = resolveEntryFile(decompressDir, path);
                     if (!decompressDirFile.exists())
                     {
                         decompressDirFile.mkdirs();
                     }
                 }
                 else
                 {
                     String entryFilePath = decompressDir + entryFileName;
                     File entryFile = resolveEntryFile(decompressDir, entryFilePath);
                     if (!entryFile.exists())
                     {
                         FileOperateUtil.createFile(entryFile.getAbsolutePath());
                     }
                     FileOutputStream fo = new FileOutputStream(entryFile);
                     // zipIn itself is the source. It yields only the current entry's bytes, stops
                     // at the entry boundary, and moves on at the next getNextEntry call.
                     IOstreamUtil.writeBinaryDataIntoOutput(zipIn, fo, BUFF_SIZE, false, true);// 写入文件
                 }
        	}
        }finally
        {
        	IOstreamUtil.closeIOStream(zipIn);
        }
        return new File(decompressDir).getAbsolutePath();
    }

    /**
     * 得到解压条目对应的文件，条目必须位于解压目录之内
     */
    private static File resolveEntryFile(String decompressDir, String entryPath) throws IOException
    {
        // Canonical paths resolve '..' and symbolic links before the comparison. With a base of
        // /data/out, the entry ../x resolves to /data/x and is rejected. The entry ../outside/x
        // gives /data/outside/x, which shares the text prefix /data/out but fails against
        // /data/out/ once the separator is appended, so it is rejected too. A path equal to the
        // base, such as a directory entry for the target itself, is allowed.
        String basePath = new File(decompressDir).getCanonicalPath();
        File entryFile = new File(entryPath);
        String canonicalEntryPath = entryFile.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!canonicalEntryPath.equals(basePath) && !canonicalEntryPath.startsWith(basePrefix))
        {
            throw new IOException("Zip entry is outside of the target directory: " + entryPath);
        }
        return entryFile;
    }

    /**
     * Zips the folder 解压测试, relative to the working directory, into 解压测试.zip with GBK entry names
     * and an empty root, and prints the archive's absolute path.
     */
    public static void main(String[] args) throws IOException
    {
        System.out.println(ZipUtil.zipFile(new File("解压测试"), "解压测试.zip", "","GBK"));
    }
    /**
     * 排除文件回调接口
     *
     */
    public interface ExcludeFileCallback
    {
    	/**
    	 * 是否排除该文件或文件夹
    	 * @param filePathName
    	 * @return
    	 */
    	boolean excludeFile(String filePathName);
    }
}
