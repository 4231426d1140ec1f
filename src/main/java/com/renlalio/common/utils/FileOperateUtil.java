/*
 * Static helpers that create, delete, clear, copy and move files and directory trees, and copy
 * Android asset trees onto disk. Directories are handled by recursion: deleteDirOrFile, both
 * copyFile forms and both copyAssets forms call themselves on each child and stop at the first
 * child that fails. Byte copying and optional charset transcoding are handed to IOstreamUtil.
 * Failures are usually reported by a false return and a console message, while
 * copyFileContent2DestFile lets its exceptions propagate. moveFile chains copyFile and then
 * deleteDirOrFile, whereas move does a single rename.
 */
package com.renlalio.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileOperateUtil {
	/**
	 * Returns true only when a new file was made, so a path that already exists yields false. A
	 * name ending in the separator is refused as a directory path. Missing parent directories are
	 * created first, and a null parent means a bare relative name with nothing to create.
	 */
	public static boolean createFile(String filename) {
		boolean flag = false;
		File file = new File(filename);
		if (!file.exists()) {
			if (filename.endsWith(File.separator)) {
				return flag;
			}
			if (file.getParentFile() == null || file.getParentFile().exists() || file.getParentFile().mkdirs()) {
				try {
					if (file.createNewFile()) {
						flag = true;
					} else {
						System.out.println(filename + "文件创建失败!");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println(filename + "文件创建失败!");
				}

			} else {
				System.out.println("创建文件所在的目录失败!");
			}
		}
		return flag;
	}
	
	/**
	 * 删除指定的文件或文件夹
	 * @param filename
	 */
	public static boolean deleteDirOrFile(String filename){
		// A null path counts as success and a missing path as failure. Directories are emptied
		// depth-first before their own delete, because deleting a non-empty directory fails.
		if(filename==null){
			return true;
		}
		File file = new File(filename);
		if(!file.exists()){
			System.out.println("删除文件失败"+filename+"不存在!");
			return false;
		}
		boolean flag = true;
		if (file.isFile()) {
			return file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null)
				return false;
			for (File f : files) {
				flag = deleteDirOrFile(f.getAbsolutePath());
				if (!flag)
					return flag;
			}
			if (file.delete())
				return true;
			System.out.println("删除目录" + file.getName() + "失败!");
			return false;
		}
		// Reached only for a path that exists but is neither a regular file nor a directory; it
		// reports true without deleting.
		return flag;
	}

	/**
	 * Deletes the children but keeps the folder itself; a missing path or a plain file returns
	 * true with nothing removed.
	 */
	public static boolean clearFolder(String path) {
		boolean flag = true;
		File file = new File(path);
		if (!file.exists())
			return flag;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null)
				return false;
			for (File f : files) {
				flag = deleteDirOrFile(f.getAbsolutePath());
				if (!flag)
					return flag;
			}
			return flag;
		}
		return flag;
	}

	/**
	 * Looks only at direct children and keys each .txt file by its name without the suffix, so
	 * "notes.txt" maps under "notes". Returns null rather than an empty map when the directory is
	 * empty or cannot be listed.
	 */
	public static Map<String, File> getTxtFiles(String dirPath) {
		Map<String, File> txtFile = null;
		File file = new File(dirPath);
		File[] allFile = file.listFiles();
		if (allFile == null || allFile.length == 0)
			return null;
		txtFile = new HashMap<String, File>();
		for (File f : allFile) {
			if (f.getName().endsWith(".txt")) {
				String prefixName = getFileName(f.getName(), false);
				txtFile.put(prefixName, f);
			}
		}
		return txtFile;
	}

	/**
	 * AssetManager.list returns an empty array for a file asset, so a non-empty listing is treated
	 * as a folder and walked recursively, and an empty one is opened as a file. The full asset
	 * path is mirrored under desDir: "fonts/a.ttf" with desDir "/x" becomes "/x/fonts/a.ttf".
	 */
	public static boolean copyAssets(Context context, String assetsSrc,
			String desDir) {
		boolean flag = true;
		File desDirFile = new File(desDir);
		if (!desDirFile.exists()) {
			if (!desDirFile.mkdirs()) {
				System.out.println("创建目标文件夹失败!");
				return false;
			}
		}
		try {
			String[] files = context.getAssets().list(assetsSrc);
			if (files.length > 0) {
				for (String f : files) {
					flag = copyAssets(context, assetsSrc + File.separator + f,
							desDir);
					if (!flag)
						return flag;
				}
			} else {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = context.getAssets().open(assetsSrc);
					File file = new File(desDirFile + File.separator
							+ assetsSrc);
					if (!file.getParentFile().exists()) {
						if (!file.getParentFile().mkdirs()) {
							in.close();
							System.out.println("创建目标文件夹失败!");
							return false;
						}
					}
					out = new FileOutputStream(desDirFile + File.separator
							+ assetsSrc);
					IOstreamUtil.writeBinaryDataIntoOutput(in, out);
				} catch (IOException e) {
					e.printStackTrace();
					flag = false;
				}
			}
		} catch (IOException e1) {
			flag = false;

		}
		return flag;
	}

	/**
	 * Copies like the other copyAssets but swaps the oriName prefix for newName. With oriName
	 * "data/maps" and newName "m", asset "data/maps/a/b.bin" gives suffix "/a/b.bin" and target
	 * "m/a/b.bin". With newName null, the last segment of oriName is kept, giving "maps/a/b.bin".
	 */
	public static boolean copyAssets(Context context, String assets,
			String desDir, String oriName, String newName) {
		boolean flag = true;
		String[] files;
		String[] tempArray;
		InputStream in = null;
		OutputStream out = null;
		try {
			files = context.getAssets().list(assets);
		} catch (IOException e1) {
			return false;
		}
		if (files.length > 0) {
			for (String f : files) {
				flag = copyAssets(context, assets + File.separator + f,
						desDir, oriName, newName);
				if (!flag)
					return flag;
			}
		} else {
			try {
				in = context.getAssets().open(assets);
				String fileName = "";
				tempArray = oriName.split("/");
				// When the asset is oriName itself, it is a single file, and it is stored as
				// newName or under its own last path segment.
				if (assets.equals(oriName)) {
					if (newName != null) {
						fileName = newName;
					} else {
						fileName = tempArray[tempArray.length - 1];
					}
				} else {
					String oriDirName = tempArray[tempArray.length - 1];
					String assetsDiff = assets.substring(oriName.length());
					if (newName != null) {
						fileName = newName + assetsDiff;
					} else {
						fileName = oriDirName + assetsDiff;
					}
				}
				File desFile = new File(desDir + File.separator
						+ fileName);
				if (!desFile.getParentFile().exists()) {
					if (!desFile.getParentFile().mkdirs()) {
						System.out.println("创建目标文件夹失败!");
						return false;
					}
				}
				out = new FileOutputStream(desFile);
				byte[] buffer = new byte[1024];
				int read = 0;
				// The loop copies in 1024-byte chunks until read returns -1 at end of stream; the
				// finally block closes both streams on every path.
				while ((read = in.read(buffer, 0, 1024)) >= 0) {
					out.write(buffer, 0, read);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				flag = false;
			} catch (IOException e) {
				e.printStackTrace();
				flag = false;
			} finally {
				if (out != null)
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		return flag;
	}

	/**
	 * 复制源文件到目标地址
	 * 
	 * @param srcFileName
	 *            源文件
	 * 
	 * @param descFileName
	 *            要复制到的目标文件
	 */
	public static boolean copyFile(String srcFileName,
			String descFileName, boolean isCover) {
		// Copies only when isCover is true and otherwise returns false untouched. The second
		// argument is used as a target directory, not a file name.
		boolean flag = false;
		if (isCover)
			flag = copyFile(srcFileName, descFileName);
		return flag;
	}

	/**
	 * 将源文件拷贝到某一个文件夹中,同文件名文件会被覆盖
	 * 
	 * @param srcFileName
	 *            文件的绝对路径或者是文件夹的绝对路径
	 * 
	 * @param desDir
	 *            要复制到的目标文件夹
	 * @return
	 */
	public static boolean copyFile(String srcFileName, String desDir) {
		// Plain binary copy with no transcoding, so the charset arguments are null.
		return copyFile(srcFileName, desDir, false, null, null);
	}

	/**
	 * 将源文件拷贝到某一个文件夹中,同文件名文件会被覆盖
	 * 
	 * @param srcFileName
	 *            文件的绝对路径或者是文件夹的绝对路径
	 * @param desDir
	 *            要复制到的目标文件夹
	 * @param srcCharset
	 *            源文件的字写编码 &nbsp;如果传 null 则以默认编码形式读取文件
	 * @param desCharset
	 *            要复制到的目标文件的编码格式 如果传 null 表示默认编码
	 * @return
	 */
	public static boolean copyFile(String srcFileName, String desDir,
			boolean isTranscoding, String srcCharset, String desCharset) {
		boolean flag = true;
		File file = new File(srcFileName);
		if (!file.exists()) {
			System.out.println("复制文件失败，源文件" + file.getAbsolutePath()
					+ "不存在!");
			return false;
		}
		File desDirFile = new File(desDir);
		if (!desDirFile.exists()) {
			if (!desDirFile.mkdirs()) {
				System.out.println("创建目标文件夹失败!");
				return false;
			}
		}
		// A directory source is recreated as a subfolder of desDir: "/a/docs" holding "x.txt"
		// copied to "/b" yields "/b/docs/x.txt".
		if (!file.isFile()) {
			File[] files = file.listFiles();
			if (files == null)
				return false;
			for (File f : files) {
				flag = copyFile(f.getPath(), desDir + File.separator
						+ file.getName(), isTranscoding, srcCharset, desCharset);
				if (!flag)
					return flag;
			}
		} else {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(file);
				out = new FileOutputStream(desDirFile + File.separator
						+ file.getName());
				if (isTranscoding)
					IOstreamUtil.writeDataIntoOutputWithTranscoding(in, out,
							srcCharset, desCharset);
				else
					IOstreamUtil.writeBinaryDataIntoOutput(in, out);
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}
		}
		// The result reflects a missing source, a failed mkdirs or an error while copying a
		// single file, which is also printed.
		return flag;
	}

	/**
	 * Unlike copyFile, the second argument is the exact destination file. Its parent directories
	 * are not created, and errors from opening either stream are thrown to the caller.
	 */
	public static boolean copyFileContent2DestFile(String srcFileName,
			String descFileName) throws FileNotFoundException, IOException {
		boolean flag = true;
		File file = new File(srcFileName);
		if (!file.exists()) {
			System.out.println("复制文件失败，源文件" + srcFileName
					+ "不存在!");
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		in = new FileInputStream(file);
		out = new FileOutputStream(descFileName);
		flag = IOstreamUtil.writeBinaryDataIntoOutput(in, out);
		return flag;
	}

	/**
	 * 将文件移动到某一个文件夹中
	 * 
	 * @param srcFileName
	 *            文件的绝对路径或者是文件夹的绝对路径
	 * @param desDir
	 *            要复制到的目标文件夹
	 */
	public static void moveFile(String srcFileName, String desDir) {
		// The source is deleted only after copyFile reports success, so a failed copy leaves the
		// original in place.
		if (copyFile(srcFileName, desDir))
			deleteDirOrFile(srcFileName);
	}

	public static boolean move(String srcFile, String desDir) {
		File oldFile = new File(srcFile);
		File destDir = new File(desDir);
		// Keeps the file name and places it inside desDir in a single renameTo; the result is
		// false when the rename does not happen.
		return oldFile.renameTo(new File(destDir, oldFile.getName()));
	}

	/**
	 * 将源文件转码到某一个文件夹中
	 * 
	 * @param srcFileName
	 *            文件的绝对路径或者是文件夹的绝对路径
	 * @param desDir
	 *            要复制到的目标文件夹
	 * @param srcCharset
	 *            &nbsp; 如果不想转码则设置为 null 即可
	 * @param desCharset
	 */
	public static void transcoding(String srcFileName, String desDir,
			String srcCharset, String desCharset) {
		// Same tree walk as copyFile, with each file passed through IOstreamUtil's transcoding
		// writer.
		copyFile(srcFileName, desDir, true, srcCharset, desCharset);
	}

	/**
	 * 获得文件名 如:/dir/sub/test.txt 则返回 文件是否包含后缀名 如true则返回 test.txt,false则返回test
	 * 
	 * @param filepath
	 *            文件的路径
	 * @param contain_suffix
	 *            输出的文件名称中是否包含后缀名
	 * @return
	 */
	public static String getFileName(String filepath, boolean contain_suffix) {
		String filename = null;
		// The regex needs at least one character, a dot and word characters up to the end, so
		// "/x/y.tar.gz" with false gives "y.tar", and a path with no suffix gives null.
		if (filepath != null && filepath.matches(".+\\.\\w+")) {
			File file = new File(filepath);
			filename = file.getName();
			if (!contain_suffix) {
				int index = filename.lastIndexOf(".");
				filename = filename.substring(0, index);
			}
		}
		return filename;
	}

	/*
	 * 
	 * 为空或者以分隔符结尾时返回 true
	 */
	public static boolean notEmptyAndEndWithFileSeparate(String filepath) {
		// Checks both the platform separator and "/", so forward-slash paths are recognised on any
		// platform.
		return filepath == null || "".equals(filepath)
				|| filepath.endsWith(File.separator) || filepath.endsWith("/");
	}

	public static void main(String[] args) {
		// Prints null, since "wefs" has no dot suffix for getFileName to accept.
		System.out.println(getFileName("/sfsf/sfsf/wefs", true));
	}
}
