/*
 * Resolves and manages files under a "zhukao" folder inside the app's private files directory, and
 * also under plain filesystem paths. Name-based methods prefix the name with the root folder
 * through appendBase and resolve it against getFilesDir(). Route-based methods do the same only
 * when the path starts with the root name, and otherwise treat it as a plain path. The static
 * block creates the root folder when the class first loads, so the name-based methods can create
 * files directly inside it. Copies stream in 512-byte chunks, and unZip extracts GBK-named
 * entries, rejecting any entry that resolves outside the destination.
 */
package com.zl.ksassist.util;

import android.text.TextUtils;
import android.util.Log;

import com.zl.ksassist.MainApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileUtil {
    /**
     * Name of the single folder under getFilesDir() that the "virtual folder" methods use as their
     * base; getFileByRoute also checks for it as a path prefix.
     */
    private static final String FILE_ROOT_DIR = "zhukao";

    static {
        // Runs once when the class is initialised, so MainApplication's context must already be
        // available when any FileUtil method is first touched.
        initDir(FILE_ROOT_DIR);
    }

    /**
     * 创建目录
     *
     * @param dirName 目录名称
     */
    public static void initDir(String dirName) {
        // mkdir creates only the last path component, so a dirName whose parent folder is missing
        // leaves the folder absent without any error.
        File dirFile = new File(MainApplication.getContext().getFilesDir(), dirName);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
    }

    /**
     * 根目录
     */
    public static File rootFile() {
        return new File(MainApplication.getContext().getFilesDir(), FILE_ROOT_DIR);
    }

    /**
     * 通过文件名获取文件，从虚拟文件夹中
     *
     * @param fileName 文件名称
     */
    public static File getFileByName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        // For example, "a.txt" resolves to <filesDir>/zhukao/a.txt, and a name may carry further
        // "/" segments; the returned file need not exist.
        return new File(MainApplication.getContext().getFilesDir(), appendBase(fileName));
    }

    /**
     * 字符串拼接
     */
    public static String appendBase(String s) {
        // For example, appendBase("img/a.png") gives "zhukao/img/a.png", which is a path relative
        // to getFilesDir() and not an absolute one.
        StringBuffer buffer = new StringBuffer(FILE_ROOT_DIR);
        return buffer.append("/").append(s).toString();
    }

    /**
     * 根据文件路径获取文件名称
     */
    public static String getFileNameByRoute(String path) {
        // Only "/" counts as a separator, so "zhukao/img/a.png" gives "a.png", and a path with no
        // slash is returned unchanged.
        int index = path.lastIndexOf("/");
        return -1 == index ? path : path.substring(index + 1);
    }

    /**
     * 直接从路径获取文件
     *
     * @param path 文件路径，以根目录名开头时相对于应用文件目录
     */
    public static File getFileByRoute(String path) {

        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Paths that begin with the root folder name are taken as relative to getFilesDir();
        // anything else, such as an absolute path, is used exactly as given.
        if (path.indexOf(FILE_ROOT_DIR) == 0) {
            return new File(MainApplication.getContext().getFilesDir(), path);
        }
        return new File(path);
    }

    /**
     * 在虚拟文件夹中新建文件，已存在则先删除
     *
     * @param fileName 文件名称
     */
    public static File newFileByName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        // The parent directory must already exist, or createNewFile throws; that IOException is
        // logged and the method returns null.
        File file = new File(MainApplication.getContext().getFilesDir(), appendBase(fileName));
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.i(FileUtil.class.getSimpleName(), e.getMessage());
                file = null;
            }
        }else{
            // Deleting and then recreating leaves an empty file, so earlier contents are lost;
            // because of this, each Loger.log2File call leaves log.txt holding only its latest
            // entry.
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.i(FileUtil.class.getSimpleName(), e.getMessage());
                file = null;
            }
        }
        return file;
    }

    /**
     * 从路径新建文件，不存在时创建
     *
     * @param path 相对于应用文件目录的路径
     */
    public static File newFileByRoute(String path) {

        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Unlike getFileByName, no root prefix is added, so the path is taken relative to
        // getFilesDir() as given; an existing file is returned with its contents kept.
        File file = new File(MainApplication.getContext().getFilesDir(), path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.i(FileUtil.class.getSimpleName(), e.getMessage());
                file = null;
            }
        }
        return file;
    }

    /**
     * 更改虚拟文件夹中的文件名称
     */
    public static void renameFile(String from, String to) {
        File fromFile = FileUtil.getFileByName(from);
        if (null != fromFile && fromFile.exists()) {
            // newFileByName creates or empties the target path before renameTo moves the source
            // onto it.
            File toFile = FileUtil.newFileByName(to);
            fromFile.renameTo(toFile);
        }
    }

    /**
     * 复制文件，从虚拟文件夹中到虚拟文件夹中
     */
    public static void copyFile(String from, String to) {
        File fromFile = FileUtil.getFileByName(from);

        if (null == fromFile || !fromFile.exists()) {
            return;
        }
        FileInputStream is = null;
        FileOutputStream os = null;
        // The destination is created or emptied before copying, so copying onto an existing name
        // replaces its contents.
        File toFile = FileUtil.newFileByName(to);
        try {
            is = new FileInputStream(fromFile);
            os = new FileOutputStream(toFile);
            // Only len bytes of each read are written, so the last partial chunk is not padded;
            // for example, a 1300-byte file is read as 512, 512 and 276 bytes.
            byte[] bytes = new byte[512];
            int len;
            while ((len = is.read(bytes)) != -1) {
                os.write(bytes, 0, len);
            }
        } catch (IOException e) {
            // IO errors are only printed, so the caller gets no signal, and the destination may
            // hold a partial copy.
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 复制文件，从一个路径到另一个路径
     */
    public static void copyFileByRoute(String from, String to) {
        // Both arguments are plain filesystem paths, not paths relative to getFilesDir(); the
        // destination's parent must exist, and FileOutputStream truncates an existing destination.
        File fromFile = new File(from);
        if (!fromFile.exists()) {
            return;
        }
        FileInputStream is = null;
        FileOutputStream os = null;
        File toFile = new File(to);
        try {
            is = new FileInputStream(fromFile);
            os = new FileOutputStream(toFile);
            byte[] bytes = new byte[512];
            int len;
            while ((len = is.read(bytes)) != -1) {
                os.write(bytes, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 复制文件夹
     */
    public static void copyDirectiory(String sourcePath, String newPath) {
        // mkdirs creates any missing parents of newPath. listFiles returns null when sourcePath is
        // missing or is not a directory, and the method then returns after only creating the
        // target.
        new File(newPath).mkdirs(); // 如果文件夹不存在 则建立新文件夹
        File[] files = new File(sourcePath).listFiles();
        if (files == null) {
            return;
        }

        // The copy is depth-first: files go through copyFileByRoute, and each subdirectory
        // recurses with both paths extended by the child's name, for example src/a/b to dst/a/b.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                File sourceFile = files[i];
                File targetFile = new File(new File(newPath).getAbsolutePath() + File.separator + files[i].getName());
                FileUtil.copyFileByRoute(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
            }
            if (files[i].isDirectory()) { // 如果是文件夹
                String sourceDir = sourcePath + "/" + files[i].getName();
                String targetDir = newPath + "/" + files[i].getName();
                FileUtil.copyDirectiory(sourceDir, targetDir);
            }
        }
    }

    /**
     * 复制图片文件（空实现）
     */
    public static void copyImage(String from, String to) {

    }

    /**
     * 判断虚拟文件夹中是否存在文件
     */
    public static boolean exist(String fileName) {
        File file = FileUtil.getFileByName(fileName);
        return null != file && file.exists();
    }

    /**
     * 判断虚拟文件夹中是否已存在临时文件，临时文件以.tmp结尾
     */
    public static boolean tmpExist(String fileName) {
        // For example, tmpExist("lesson.zip") checks for zhukao/lesson.zip.tmp.
        File file = FileUtil.getFileByName(fileName + ".tmp");
        return null != file && file.exists();
    }

    /**
     * 在虚拟文件夹中创建目录
     *
     * @param fileName 目录名称
     */
    public static void makeDir(final String fileName) {
        // Only the last level is created, so for "a/b" the folder zhukao/a must already exist.
        File dir = FileUtil.getFileByName(fileName);
        if (!dir.exists())
            dir.mkdir();
    }

    /**
     * 解压zip文件
     *
     * @throws Exception
     */
    public static void unZip(String zipFile, String dstFile) throws Exception {
        // Entry names are decoded as GBK. The outer finally closes the archive even when an entry
        // fails partway through.
        ZipFile zFile = new ZipFile(zipFile, "GBK");
        Enumeration files = zFile.getEntries();
        ZipEntry zipEntry = null;
        File file = null;
        BufferedInputStream zIn = null;
        BufferedOutputStream fOut = null;
        String filePath = "";
        try {
            while (files.hasMoreElements()) {
                zipEntry = (ZipEntry) files.nextElement();
                // Backslashes become "/" so that entries stored with Windows separators still
                // create subfolders; for example, "img\a.png" becomes dst/img/a.png.
                filePath = dstFile + "/" + zipEntry.getName();
                // 替换分隔符为/
                filePath = filePath.replace("\\", "/");
                // The check runs before anything is created for the entry, so a name such as
                // "../x" aborts the whole extraction with an IOException; entries written before
                // it remain on disk.
                checkInsideDir(new File(dstFile), filePath);
                // A .nomedia file is added only to directories that this call newly creates, which
                // tells Android's media scanner not to index what is extracted there.
                if (zipEntry.isDirectory()) {
                    file = new File(filePath);
                    if (!file.exists()) {
                        file.mkdirs();
                        // 添加nomedia
                        File nomedia = new File(filePath + "/.nomedia");
                        if (!nomedia.exists()) {
                            nomedia.createNewFile();
                        }
                    }
                } else {
                    // This splits off the parent folder at the last "/". filePath always contains
                    // the "/" added after dstFile, so i is never -1.
                    int i = filePath.lastIndexOf("/");
                    String path = filePath.substring(0, i);
                    // 创建目录
                    file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                        // 添加nomedia
                        File nomedia = new File(path + "/.nomedia");
                        if (!nomedia.exists()) {
                            nomedia.createNewFile();
                        }
                    }
                    // An existing file at filePath is overwritten, and the inner finally closes
                    // fOut even if reading the entry fails.
                    fOut = new BufferedOutputStream(new FileOutputStream(filePath));
                    try {
                        zIn = new BufferedInputStream(zFile.getInputStream(zipEntry));
                        byte b[] = new byte[1024];
                        for (int length = zIn.read(b); length != -1; length = zIn.read(b)) {
                            fOut.write(b, 0, length);
                        }
                        zIn.close();
                    } finally {
                        fOut.close();
                    }
                }
            }
        } finally {
            zFile.close();
        }
    }

    /**
     * 确认路径位于目标目录内
     */
    private static void checkInsideDir(File dir, String path) throws IOException {
        // Both paths are canonicalised so that "..", "." and symlinks are resolved before
        // comparing. The trailing separator keeps a sibling folder such as /data/out2 from passing
        // as inside /data/out, while the directory itself is still allowed.
        String base = dir.getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + path);
        }
    }

    /**
     * 根据文件路径删除文件
     */
    public static void deleteFileByRoute(final String filePathLike) {
        // This accepts either a root-relative path or a plain path, as getFileByRoute resolves it;
        // File.delete does not remove a non-empty directory.
        File f = FileUtil.getFileByRoute(filePathLike);
        if (null != f && f.exists()) {
            f.delete();
        }
    }

    /**
     * 根据文件名删除文件
     */
    public static void deleteFileByName(final String fileName) {
        File f = FileUtil.getFileByName(fileName);
        if (null != f && f.exists()) {
            f.delete();
        }
    }

    /**
     * 判断虚拟文件夹中是否存在文件
     */
    public static boolean isExists(String fileName) {
        // This gives the same result as exist(): an empty name returns false, and otherwise the
        // file zhukao/<name> under getFilesDir() is tested.
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(MainApplication.getContext().getFilesDir(), FileUtil.appendBase(fileName));
        if (!file.exists()) {
            return false;
        }
        return true;
    }
}
