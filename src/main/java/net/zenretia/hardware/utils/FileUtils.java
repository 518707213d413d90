/*
 * Saves objects as Gson JSON and reads them back, with getFile building the path for both; saves
 * always go under external storage, while reads may take an absolute folder.
 */
package net.zenretia.hardware.utils;

import android.os.Environment;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * 以 JSON 保存和读取对象，文件位于外部存储的 folder 目录下
 */
public class FileUtils {

    public static File getFile(String folder, String fileName, boolean inExternalStorage) {
        String root = inExternalStorage ? Environment.getExternalStorageDirectory().getAbsolutePath() : "";
        // Root and folder are joined without a separator, so the folder needs a leading slash:
        // "/device" gives the external root followed by /device.
        return new File(root + folder, fileName);
    }

    /**
     * 读取文件内容并转换为 clazz 对象，文件不存在时返回 null
     *
     * @param inExternalStorage true 时 folder 在外部存储下，否则 folder 是绝对路径
     */
    public static <T> T getFileContentUseClass(String folder, String fileName, boolean inExternalStorage, Class<T> clazz) throws IOException {
        File file = getFile(folder, fileName, inExternalStorage);
        // A missing file yields null rather than an exception; a file holding broken JSON still
        // fails inside Gson.
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, clazz);
        }
    }

    /**
     * 把对象以 JSON 保存到外部存储的 folder 目录下
     */
    public static void saveContentToFileByUseClass(String folder, String fileName, Object content) {
        File file = getFile(folder, fileName, true);
        // Missing folders are created first and an existing folder is fine; an IOException during
        // the write is printed and swallowed, so this method never reports failure to its caller.
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(content, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
