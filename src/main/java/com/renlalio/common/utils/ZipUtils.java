/*
 * Extracts zip archives into directories and packs files or folder trees into zip archives. It has
 * two back ends: java.util.zip (ZipFile, ZipOutputStream), and Commons Compress where the
 * entry-name charset can be chosen. Each extraction path passes every entry name through
 * resolveEntry, which refuses names whose canonical path leaves the target directory, and then
 * makes a directory or writes the file. Packing walks the tree recursively in addToZip or
 * addToArchive, building each entry name from a base path plus file names with separators turned
 * into '/', and a ZipEntryFilter can drop files. The wrappers that take a path open the output,
 * delegate, close it in a finally block and return an absolute path.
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

public class ZipUtils {
    /**
     * Copy buffer of 1024 * 1024 = 1,048,576 bytes. It is used when streaming entry data in
     * extractStream, addToZip and addToArchive, and for the buffered output of the zipFiles
     * methods; extractZip copies in 1024-byte steps instead.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    /**
     * Demo entry point: packs a folder relative to the working directory into a zip beside it,
     * with GBK entry names and basePath "", then prints the zip's absolute path.
     */
    public static void main(String[] args) throws IOException {
        String zipFilePath = compressArchive(new File("解压测试"),"解压测试.zip","", "GBK");
        System.out.println(zipFilePath);
    }

    /*en-us
    * extract a zip stream
      zh-cn
    * 解压zip文件流
    * */
    public static String extractStream(InputStream instream,String targetDir, String charSet) throws IOException {
        // A null or blank target becomes "", which resolveEntry treats as the working directory.
        if (targetDir == null || "".equals(targetDir.trim())) {
            targetDir = "";
        }

        // Entry paths are formed by plain concatenation of targetDir and the name, here and in
        // resolveEntry, so a separator is appended when isDirPath does not accept the target as it
        // is.
        if (!FileUtils.isDirPath(targetDir)) {
            targetDir += File.separator;
        }

        ZipArchiveInputStream zipIns = null;
        try {
            // The false flag turns off Unicode extra fields, so entry names are decoded with
            // charSet alone.
            zipIns = new ZipArchiveInputStream(instream, charSet, false);
            ArchiveEntry zipEntry;
            // Entries are handled in stream order and getNextEntry returns null after the last
            // one. Reads on zipIns stop at the end of the current entry, so each copy below takes
            // only that entry's bytes.
            while ((zipEntry = zipIns.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                // A name that escapes the target throws here and aborts the whole run, leaving
                // entries already written on disk.
                File entryFile = resolveEntry(targetDir, fileName);
                // is directory
                if (zipEntry.isDirectory()) {
                    File dir = entryFile;
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    continue;
                }
                // is file
                File outFile = entryFile;
                if (!outFile.exists()) {
                    FileUtils.createFile(outFile.getAbsolutePath());
                }
                // A new FileOutputStream per entry truncates any existing file of that name, so a
                // later entry with the same name overwrites an earlier one.
                FileOutputStream fos = new FileOutputStream(outFile);
                IOstreamUtil.writeBinaryDataIntoOutput(zipIns, fos, BUFFER_SIZE, false, true);
            }
        } finally {
            // Closing the archive stream also closes the wrapped instream, including the
            // FileInputStream opened by extractZipFromPath.
            IOstreamUtil.closeIOStream(zipIns);
        }
        return  new File(targetDir).getAbsolutePath();
    }

    /*en-us
     * extract  Zip
     * @param zipPath
     *            file to extract
     * @param targetDir
     *            target path.
     *            if null, a folder named after the zip beside it is used.
     *            if "", the zip's folder is used.
     */
    public static String extractZip(String zipPath, String targetDir) throws IOException {
        // With null, the target is a folder under the zip's parent, named by getFileName(zipPath,
        // false). With blank, entries land directly in the zip's parent.
        if (targetDir == null) {
            String zipName = FileUtils.getFileName(zipPath, false);
            targetDir = new File(zipPath).getParent() + File.separator + zipName;
        }else if("".equals(targetDir.trim())){
            targetDir = new File(zipPath).getParent();
        }

        if (!FileUtils.isDirPath(targetDir)) {
            targetDir += File.separator;
        }

        // unzip the package
        ZipFile zipFile = new ZipFile(zipPath);
        try {
        for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String zipEntryName = entry.getName();
            // Files are written to this concatenated path; the File that resolveEntry returns is
            // used only as a check.
            zipEntryName = targetDir+zipEntryName;
            try {
                // For an escaping name the archive is closed before rethrowing, and then closed
                // again by the finally block, which the Closeable contract allows.
                resolveEntry(targetDir, entry.getName());
            } catch (IOException e) {
                zipFile.close();
                throw e;
            }
            if (entry.isDirectory()) {
                File dir = new File(zipEntryName);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                continue;
            }
            String outPath = zipEntryName;
            File outFile = new File(outPath);
            if (!outFile.exists()) {
                FileUtils.createFile(outFile.getAbsolutePath());
            }
            // Each entry gets its own buffered pair of streams, copied in 1024-byte steps.
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outPath));
            InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
            IOstreamUtil.writeBinaryDataIntoOutput(in, out, 1024, true, true);
        }
        } finally {
            zipFile.close();
        }
        return  new File(targetDir).getAbsolutePath();
    }

    /*en-us
     * extract  Zip
     * @param zipPath
     *            file to extract
     * @param targetDir
     *            target path.
     *            can be null, then the zip's file name is used as target path.
     * @param charSet
     *            encoding of the entry names
     */
    public static String extractZipFromPath(String zipPath, String targetDir,String charSet) throws IOException {
        // Unlike extractZip, a null target becomes just the bare name from getFileName, so it
        // resolves against the working directory rather than the zip's folder.
        if (targetDir == null) {
            targetDir = FileUtils.getFileName(zipPath, false);
        } else if ("".equals(targetDir.trim())) {
            targetDir = "";
        }
        // This FileInputStream is closed by extractStream when it closes the archive stream.
        return extractStream(new FileInputStream(zipPath), targetDir, charSet);
    }

    /*en-us
     * zip a folder
     * @param file
     *            file to zip
     */
    public static String compress(File file, String zipPath, String basePath) throws IOException {
        // Same as zipFile with no filter, so every file is kept.
        return zipFile(file, zipPath, basePath, null);
    }

    /*en-us
     * zip a folder
     * @param file
     *            file to zip
     */
    public static String compressArchive(File file, String zipPath, String basePath, String charset) throws IOException {
        return zipFileArchive(file, zipPath, basePath, charset, null);
    }

    /*en-us
     * add file to zip stream
     * */
    public static void compressToStream(File file, ZipOutputStream zipOut, String basePath) throws IOException {
        // The caller owns zipOut: nothing here closes or finishes it, so more files can be added
        // before the caller closes it.
        addToZip(file, zipOut, basePath, null);
    }

    /*en-us
     * add file to zip stream
     * */
    public static void compressToArchiveStream(File file, ZipArchiveOutputStream zipOut, String basePath, String charSet) throws IOException {
        addToArchive(file, zipOut, basePath, charSet, null);
    }

    /*en-us
     * zip a folder
     * @param file
     *            file to zip
     */
    public static String zipFile(File file, String zipPath, String basePath, ZipEntryFilter filter) throws IOException {
        // getParentFile is null for a bare file name; then the zip goes in the working directory
        // and no folder is created.
        File zipFile = new File(zipPath);
        if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists()) {
            zipFile.getParentFile().mkdirs();
        }

        // FileOutputStream truncates an existing zip. Closing zipOut in finally writes the central
        // directory, without which the archive has no entry index.
        ZipOutputStream zipOut = new ZipOutputStream(
                new FileOutputStream(zipPath));
        try {
            addToZip(file, zipOut, basePath, filter);
        } finally {
            zipOut.close();
        }
        return zipFile.getAbsolutePath();
    }

    public static String zipFileArchive(File file, String zipPath, String basePath, String charset, ZipEntryFilter filter) throws IOException {
        File zipFile = new File(zipPath);
        if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists()) {
            zipFile.getParentFile().mkdirs();
        }

        // Unlike zipFile, the Commons Compress stream is given the File itself rather than an
        // output stream.
        ZipArchiveOutputStream zipOut = new ZipArchiveOutputStream(
                new File(zipPath));
        try {
            addToArchive(file, zipOut, basePath, charset, filter);
        } finally {
            zipOut.close();
        }
        return zipFile.getAbsolutePath();
    }

    /*en-us
     * add file to zip stream
     * */
    public static void addToZip(File file, ZipOutputStream zipOut, String basePath, ZipEntryFilter filter) throws IOException {
        // A null or blank base means entries start at the archive root.
        if (basePath == null || "".equals(basePath.trim())) {
            basePath = "";
        }

        if (!FileUtils.isDirPath(basePath)) {
            basePath += File.separator;
        }
        // Paths are built with File.separator, and entry names turn it into "/", so they are the
        // same on every platform.
        String entryPath = basePath + file.getName();

        // Directories recurse with entryPath as the new base, so names build up level by level.
        // With basePath "x/" and a folder a holding b.txt, the folder gives x/a, and the child
        // call, once a separator is appended, writes x/a/b.txt.
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles.length > 0) {
                for (File f : listFiles) {
                    addToZip(f, zipOut, entryPath, filter);
                }
            } else {
                // An empty folder gets its own entry whose name ends in '/', which marks it as a
                // directory in the zip. It is skipped at the archive root (basePath ""), and the
                // filter never sees directory entries.
                if(!"".equals(basePath)) {
                    zipOut.putNextEntry(new ZipEntry((entryPath + File.separator).replace(File.separatorChar, '/')));
                    zipOut.closeEntry();
                }
            }
        } else {
            // The filter sees the platform path with File.separator, before conversion to '/'; a
            // true result drops the file.
            if (filter != null && filter.accept(entryPath)) {
                // entries the filter accepts are left out
            } else {
                // java.util.zip rejects a second entry with the same name with a ZipException,
                // which ends the whole pack.
                zipOut.putNextEntry(new ZipEntry(entryPath.replace(File.separatorChar, '/')));
                IOstreamUtil.writeBinaryDataIntoOutput(new FileInputStream(file), zipOut, BUFFER_SIZE, true, false);
                zipOut.flush();
                zipOut.closeEntry();
            }
        }
    }

    /*en-us
     * add file to zip stream
     * */
    public static void addToArchive(File file, ZipArchiveOutputStream zipOut, String basePath, String charset, ZipEntryFilter filter) throws IOException {
        // The encoding is set again on each recursive call with the same value, and before
        // putArchiveEntry, so names are written with it.
        zipOut.setEncoding(charset);
        if (basePath == null || "".equals(basePath.trim())) {
            basePath = "";
        }

        if (!FileUtils.isDirPath(basePath)) {
            basePath = basePath + File.separator;
        }
        // Name building, recursion, empty-folder entries and filtering match addToZip step for
        // step.
        String entryPath = basePath + file.getName();
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles.length > 0) {
                for (File f: listFiles) {
                    addToArchive(f, zipOut, entryPath, charset, filter);
                }
            } else {
                if(!"".equals(basePath)) {
                    zipOut.putArchiveEntry(new ZipArchiveEntry((entryPath + File.separator).replace(File.separatorChar, '/')));
                    zipOut.closeArchiveEntry();
                }
            }
        } else {
            if (filter != null && filter.accept(entryPath)) {
                // entries the filter accepts are left out
            } else {
                zipOut.putArchiveEntry(new ZipArchiveEntry(entryPath.replace(File.separatorChar, '/')));
                IOstreamUtil.writeBinaryDataIntoOutput(new FileInputStream(file), zipOut, BUFFER_SIZE, true, false);
                zipOut.flush();
                zipOut.closeArchiveEntry();
            }
        }
    }

    /*en-us
     * zip a list of files
     * @param fileList
     *            files to zip
     */
    public static String zipFiles(Collection<File> fileList, File zipFile) throws IOException {
        return zipFilesFiltered(fileList, zipFile, null);
    }


    /*en-us
     * zip a list of files and set the zip comment
     * @param fileList
     *            files to zip
     */
    public static String zipFilesWithComment(Collection<File> fileList, File zipFile, String comment) throws IOException {
        return zipFilesWithCommentFiltered(fileList, zipFile, comment, null);
    }

    /*en-us
     * zip a list of files
     * @param fileList
     *            files to zip
     */
    public static String zipFilesFiltered(Collection<File> fileList, File zipFile, ZipEntryFilter filter) throws IOException {
        if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists()) {
            zipFile.getParentFile().mkdirs();
        }

        // The file output is buffered with BUFFER_SIZE, unlike zipFile.
        ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
        try {
            // Each listed item is added at the archive root under its own name. Two items with the
            // same name, for example a.txt from two different folders, make ZipOutputStream throw.
            for(File file : fileList) {
                addToZip(file, zipOut, "", filter);
            }
        } finally {
            zipOut.close();
        }
        return zipFile.getAbsolutePath();
    }

    public static String zipFilesWithCommentFiltered(Collection<File> fileList, File zipFile, String comment, ZipEntryFilter filter) throws IOException {
        if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists()) {
            zipFile.getParentFile().mkdirs();
        }

        ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
        try {
            for(File file : fileList) {
                addToZip(file, zipOut, "", filter);
            }
            // The comment is set before close, which writes it into the end record;
            // ZipOutputStream refuses comments over 65535 bytes.
            zipOut.setComment(comment);
        } finally {
            zipOut.close();
        }
        return zipFile.getAbsolutePath();
    }

    /**
     * Checks that an entry stays inside the target: both the base and the concatenated path are
     * made canonical, which resolves '..' and existing symbolic links.
     */
    private static File resolveEntry(String targetDir, String entryName) throws IOException {
        // An empty target means the working directory, hence ".".
        File base = new File(targetDir.isEmpty() ? "." : targetDir).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator stops a sibling that shares a prefix from passing, for example
        // /tmp/out2/x against base /tmp/out.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        File out = new File(targetDir + entryName);
        String outPath = out.getCanonicalPath();
        // With targetDir "/tmp/out/", entry "../evil.txt" gives /tmp/evil.txt, which neither
        // equals /tmp/out nor starts with /tmp/out/, so it throws. "sub/a.txt" gives
        // /tmp/out/sub/a.txt and passes, and a name resolving to the base itself also passes.
        if (!outPath.equals(base.getPath()) && !outPath.startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        // The returned File keeps the non-canonical concatenated path.
        return out;
    }

    /**
     * Called with the platform-separator entry path of each file; true means the file is left out
     * of the archive.
     */
    public interface ZipEntryFilter {
        boolean accept(String name);
    }

}
