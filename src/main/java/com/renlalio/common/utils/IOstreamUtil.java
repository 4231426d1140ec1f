package com.renlalio.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * <p>
 * IO流工具類
 * </p>
 */
public class IOstreamUtil {

    /**
     * 將接收到的文件保存
     *
     * @param input   輸入流
     * @param tempdir 臨時目錄
     * @return 文件路徑
     * @throws FileNotFoundException 文件找不到
     * @throws IOException           IO異常
     */
    public static String saveFileFromInputStreamByBuffer(InputStream input, String tempdir) throws FileNotFoundException, IOException {
        // A fresh UUID name means each call writes a new file and never overwrites an earlier one.
        // The ".zip" suffix is added whatever the content is. The tempdir folder must already
        // exist, or opening the file throws FileNotFoundException.
        String filePath = tempdir + File.separator + FunctionLibrary.getUUID() + ".zip";
        try {
            // The default overload closes both streams itself. The finally still matters when the
            // FileOutputStream cannot be opened: the caller's input is then closed before the
            // exception leaves.
            writeBinaryDataIntoOutput(input, new FileOutputStream(filePath));
        } finally {
            closeIOStream(input);
        }
        return filePath;
    }

    /**
     * 解壓文件到臨時目錄，並返回解壓後的目錄
     *
     * @param input   輸入流
     * @param tempdir 臨時目錄
     * @param charset 字符編碼
     * @return
     * @throws IOException
     */
    public static String unzipFromInputStream(InputStream input, String tempdir, String charset) throws IOException {
        // Each call unpacks into its own UUID-named subfolder, so calls sharing one tempdir do not
        // mix their entries.
        String filedir = tempdir + File.separator + FunctionLibrary.getUUID();
        return ZipUtil.unZip(input, filedir, charset);
    }

    /**
     * 将输入流按默认1024缓冲流写入输出流
     *
     * @param input
     * @param output
     * @return
     */
    public static boolean writeBinaryDataIntoOutput(InputStream input, OutputStream output) throws IOException {
        // Both streams are closed on return or failure, so the caller cannot reuse either of them.
        return writeBinaryDataIntoOutput(input, output, 1024, true, true);
    }

    /**
     * 将字节数组数据写入输出流
     *
     * @param data
     * @param output
     * @return
     */
    public static boolean writeBinaryDataIntoOutput(byte[] data, OutputStream output) throws IOException {
        try {
            output.write(data);
            output.flush();
        } finally {
            // The output is closed even on success.
            closeIOStream(output);
        }
        return true;
    }

    /**
     * 将输入流按指定长度缓冲流写入输出流
     *
     * @param input
     * @param output
     * @param bufferSize
     * @return
     */
    public static boolean writeBinaryDataIntoOutput(InputStream input, OutputStream output, int bufferSize,
                                                    boolean closeInput, boolean closeOutput) throws IOException {
        OutputStream bufferedOutput = null;
        InputStream bufferedInput = null;
        try {
            bufferedInput = new BufferedInputStream(input);
            bufferedOutput = new BufferedOutputStream(output);
            // bufferSize must be at least 1. With a zero-length buffer, read returns 0 instead of
            // -1, so the loop would never end. A negative size throws NegativeArraySizeException.
            byte[] buffer = new byte[bufferSize];
            int length;
            while ((length = bufferedInput.read(buffer)) != -1) {
                bufferedOutput.write(buffer, 0, length);

            }
            // This flush is needed when closeOutput is false. The BufferedOutputStream wrapper
            // holds bytes in its own buffer, and without it they would never reach output.
            bufferedOutput.flush();
        } finally {
            // Closing a buffered wrapper also closes the stream it wraps, so these flags decide
            // whether the caller's streams stay open.
            if (closeInput) {
                closeIOStream(bufferedInput);
            }
            if (closeOutput) {
                closeIOStream(bufferedOutput);
            }
        }
        // Always true; a failed copy surfaces as an IOException instead.
        return true;
    }

    /**
     * 将指定字符串写入输出流
     *
     * @param data    源字符串
     * @param outtput 输出流
     * @param charset 字符编码
     * @return 字符串写入输出流成功则返回true
     */
    public static boolean writeTextIntoOutput(String data, OutputStream outtput, String charset) throws IOException {
        Writer output = null;
        try {
            // A null charset means UTF-8. An unknown name throws UnsupportedEncodingException
            // before anything is written.
            if (charset == null) {
                charset = "UTF-8";
            }
            output = new BufferedWriter(new OutputStreamWriter(outtput, charset));
            output.write(data);
            output.flush();
        } finally {
            // Closing the writer also closes the caller's stream.
            closeIOStream(output);
        }
        return true;
    }

    /**
     * 将指定字符串写入指定文件
     *
     * @param data     源字符串
     * @param filepath 指定文件完整路径
     * @param charset  字符编码
     * @return
     * @throws IOException
     */
    public static boolean writeTextIntoOutput(String data, String filepath, String charset) throws IOException {
        // FileOutputStream replaces the content of an existing file, and the parent folder must
        // already exist.
        return writeTextIntoOutput(data, new FileOutputStream(filepath), charset);
    }

    /**
     * 将指定字符串写入指定文件
     *
     * @param data     源字符串
     * @param filepath 指定文件完整路径
     * @return
     * @throws IOException
     */
    public static boolean writeTextIntoOutput(String data, String filepath) throws IOException {
        return writeTextIntoOutput(data, new FileOutputStream(filepath), null);
    }

    /**
     * 将指定字符串写入指定文件
     *
     * @param data       源字符串
     * @param parentpath 父目录
     * @param filename   文件名
     * @param charset    字符编码
     * @return
     * @throws IOException
     */
    public static boolean writeTextIntoOutput(String data, String parentpath, String filename, String charset) throws IOException {
        return writeTextIntoOutput(data, new FileOutputStream(new File(parentpath, filename)), charset);
    }

    /**
     * 字符集转码保存并输出，成功则返回true
     *
     * @param inputStream 输入流
     * @param outpputOut  输出流
     * @param srcCharset  源字符集
     * @param desCharset  目标字符集
     * @return true 成功
     * @throws IOException
     */
    public static boolean writeDataIntoOutputWithTranscoding(InputStream inputStream, OutputStream outpputOut, String srcCharset, String desCharset) throws IOException {
        BufferedReader br = null;
        Writer writer = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream, srcCharset));
            writer = new BufferedWriter(new OutputStreamWriter(outpputOut, desCharset));// 指定字符集
            String line = null;
            // Every line, including the last, is written with "\r\n", whatever ending it had. For
            // example, "a\nb" becomes "a\r\nb\r\n", and empty input gives empty output.
            while ((line = br.readLine()) != null) {
                writer.write(line);
                writer.write("\r\n");// 换行符
            }
            writer.flush();
        } finally {
            closeIOStream(br, writer);
        }
        return true;
    }

    /**
     * 读取文件的第一行
     *
     * @param pathName 文件路径
     * @return
     */
    public static String readFirstLine(String pathName) throws IOException {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(pathName));
            // Returns null for an empty file. FileReader decodes with the platform default
            // charset.
            return br.readLine();
        } finally {
            closeIOStream(br);
        }
    }

    /**
     * 从缓冲流读取字符串
     *
     * @param input
     * @return
     */
    public static String readTextFromInput(InputStream input, String charset) throws IOException {
        BufferedReader buffered = null;
        try {
            if (charset == null) {
                charset = "UTF-8";
            }
            Reader reader = null;
            reader = new InputStreamReader(input, charset);
            buffered = new BufferedReader(reader);
            StringBuffer buffer = new StringBuffer();
            String line = null;
            // This follows the same line rule as the transcoding copy: "x\ny" is returned as
            // "x\r\ny\r\n". The whole text is held in memory.
            while ((line = buffered.readLine()) != null) {
                buffer.append(line);
                buffer.append("\r\n");
            }
            return buffer.toString();
        } finally {
            closeIOStream(buffered);
        }
    }

    /**
     * 从缓冲流读取字符串
     *
     * @param input
     * @return
     */
    public static String readTextFromInput(InputStream input) throws IOException {
        return readTextFromInput(input, null);
    }

    /**
     * 将文件读入并以指定的字符编码转为字符串
     *
     * @param parentPath 父目录
     * @param fileName   文件名
     * @param charset    字符编码
     * @return
     * @throws IOException
     */
    public static String readTextFromInput(String parentPath, String fileName, String charset) throws IOException {
        return readTextFromInput(new FileInputStream(new File(parentPath, fileName)), charset);
    }

    /**
     * 将文件读入并以指定的字符编码转为字符串
     *
     * @param filepath 文件路径
     * @param charset  字符编码
     * @return
     * @throws IOException
     */
    public static String readTextFromInput(String filepath, String charset) throws IOException {
        return readTextFromInput(new FileInputStream(new File(filepath)), charset);
    }

    /**
     * 將文件读入并以默认编码转为字符串
     *
     * @param filepath 文件路径
     * @return 默认编码字符串
     * @throws IOException
     */
    public static String readTextFromInput(String filepath) throws IOException {
        // The null charset becomes UTF-8 in the overload called.
        return readTextFromInput(new FileInputStream(new File(filepath)), null);
    }

    /**
     * 将数据读入ByteArrayOutputStream再读取成字符串
     *
     * @param input   输入流
     * @param charset 字符编码
     * @return 字符串
     * @throws IOException
     */
    public static String readTextFromInputByteArrayOutputStream(InputStream input, String charset) throws IOException {
        return FunctionLibrary.bytes2String(readBytesFromInputByteArrayOutputStream(input), charset);
    }

    /**
     * 将数据读入ByteArrayOutputStream再读取成字节数组
     *
     * @param input 输入流
     * @return 字节数组
     * @throws IOException
     */
    public static byte[] readBytesFromInputByteArrayOutputStream(InputStream input) throws IOException {
        return readBytesFromInputByteArrayOutputStream(input, 1024);
    }

    /**
     * 将数据读入ByteArrayOutputStream再读取成字节数组
     *
     * @param input      输入流
     * @param bufferSize 缓冲区大小
     * @return
     * @throws IOException
     */
    public static byte[] readBytesFromInputByteArrayOutputStream(InputStream input, int bufferSize) throws IOException {
        ByteArrayOutputStream bytout = null;
        BufferedInputStream buffered = null;
        try {
            buffered = new BufferedInputStream(input);
            byte[] buffer = new byte[bufferSize];
            int length = 0;
            bytout = new ByteArrayOutputStream();
            // This reads until end of stream, so the whole content is held in memory. toByteArray
            // runs before the finally, and closing a ByteArrayOutputStream has no effect on the
            // returned array.
            while ((length = buffered.read(buffer)) != -1) {
                bytout.write(buffer, 0, length);
            }
            return bytout.toByteArray();
        } finally {
            closeIOStream(bytout, buffered);
        }
    }

    /**
     * 从输入流中取出所有字节
     *
     * @param input
     * @return
     */
    public static byte[] readBytesFromInput(InputStream input) throws IOException {
        return readBytesFromInputByteArrayOutputStream(input);
    }

    /**
     * 将blob转化为字节数据
     *
     * @param blob blob类型数据
     * @return 字节数组
     */
    public static byte[] blobToByteArray(Blob blob) throws IOException, SQLException {
        return readBytesFromInputByteArrayOutputStream(blob.getBinaryStream());
    }

    /**
     * Writes the object to the output stream with an ObjectOutputStream and
     * closes the stream afterwards. Exceptions are printed, not thrown.
     *
     * @param outputStream
     * @param saveObject
     */
    public final static void writeObject(OutputStream outputStream, Object saveObject) {

        ObjectOutputStream oos = null;

        try {
            // The ObjectOutputStream constructor writes the stream header at once, so failures can
            // come from here as well as from writeObject. Every IOException is only printed, and
            // the caller gets no signal.
            oos = new ObjectOutputStream(outputStream);
            oos.writeObject(saveObject);
        } catch (final FileNotFoundException exception) {

            exception.printStackTrace();
        } catch (final IOException exception) {

            exception.printStackTrace();
        } finally {

            closeIOStream(outputStream, oos);
        }
    }

    /**
     * Writes the object to the file at the given path with an
     * ObjectOutputStream. Exceptions are printed, not thrown.
     *
     * @param path
     * @param saveObject
     */
    public final static void writeObject(String path, Object saveObject) {

        // Writting the object to the path provided as parameter
        try {
            // If the file cannot be opened, nothing is written and only the stack trace is
            // printed.
            writeObject(new FileOutputStream(path), saveObject);
        } catch (final FileNotFoundException exception) {

            exception.printStackTrace();
        }
    }

    /**
     * Reads a serialized object from the file at the given path.
     *
     * @param path
     * @return the object, or null on failure
     */
    public final static Object readObject(String path) {

        Object result = null;
        // Reading object from the path provided
        try {
            // Null comes back both on failure and when the stored object was null, so callers
            // cannot tell these apart.
            result = readObject(new FileInputStream(path));
        } catch (final FileNotFoundException exception) {

            exception.printStackTrace();
        }

        return result;
    }

    /**
     * Reads a serialized object from the input stream and closes the stream.
     *
     * @param inputStream
     * @return the object, or null on failure
     */
    public final static Object readObject(InputStream inputStream) {

        Object result = null;

        ObjectInputStream ois = null;
        try {
            // The constructor reads and checks the stream header, so a stream not written by
            // ObjectOutputStream fails here with an IOException. Closing ois also closes
            // inputStream.
            ois = new ObjectInputStream(inputStream);
            result = ois.readObject();
        } catch (final FileNotFoundException exception) {

            exception.printStackTrace();
        } catch (final IOException exception) {

            exception.printStackTrace();

        } catch (final ClassNotFoundException exception) {

            exception.printStackTrace();

        } finally {

            closeIOStream(ois);
        }

        return result;
    }

    /**
     * <p>
     * 安静关闭
     * </p>
     *
     * @param closeable 输入输出流接口
     * @return true 全部成功， false 有异常
     */
    public static boolean closeIOStream(Closeable... closeable) {
        boolean closeStatus = true;
        try {
            // Streams close in argument order, and a null array or null entries are skipped. The
            // first IOException ends the loop and returns false, so the streams after it are not
            // closed.
            if (closeable != null) {
                for (Closeable close : closeable) {
                    {
                        if (close != null) {
                            close.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            closeStatus = false;
        }
        return closeStatus;
    }

    public static void main(String[] args) throws FileNotFoundException, IOException {
    }

}
