package com.brivador;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileUtils {

    public FileUtils() {
    }

    public static String zeroPad = "";

    static {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; ++i) {
            sb.append("0");
        }
        zeroPad = sb.toString();
    }

    /**
     * get file md5
     */
    public static String fileMd5(File file) {
        String md5 = "";
        if (!file.isFile()) {
            return md5;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            md5 = streamMd5Padded(fis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    public static String bytesMd5(byte[] b) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(b, 0, b.length);
            BigInteger bi = new BigInteger(1, digest.digest());
            md5 = padMd5To32(bi.toString(16));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return md5;
    }


    public static void deleteFile(String path) {
        try {
            File file = new File(path);
            file.delete();
        } catch (Exception e) {
        }
    }

    public static void copyFile(String src, String dst) {
        try {
            File fsrc = new File(src);
            deleteFile(dst);
            if (fsrc.exists()) {
                try (FileInputStream fis = new FileInputStream(src); FileOutputStream fos = new FileOutputStream(dst)) {
                    copyStream(fis, fos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean copyStream(InputStream is, OutputStream os) {
        try {
            byte[] buffer = new byte[10240];
            while (true) {
                int len = is.read(buffer);
                if (len > 0) {
                    os.write(buffer, 0, len);
                } else {
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public static boolean writeFile(byte[] bytes, String dstDir, String fn) {

        try {
            makeDirs(dstDir);
            dstDir = dstDir.replace("\\", "/");
            if (dstDir.endsWith("/")) {
                dstDir = dstDir.substring(0, dstDir.length() - 1);
            }
            String fpath = dstDir + "/" + fn;
            File file = new File(fpath);
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static byte[] readAsset(Context context, String path) {
        byte[] r = null;
        try {
            InputStream is = context.getAssets().open(path);
            r = readStreamBytes(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return r;
    }


    public static byte[] readStreamBytes(InputStream is) {
        byte[] r = null;
        try {
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            copyStream(is, writer);
            is.close();
            r = writer.toByteArray();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }
    public static String streamMd5(InputStream is) {
        byte[] buffer = new byte[10240];
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");

            DataInputStream dis = new DataInputStream(is);
            int numRead = 0;

            while ((numRead = dis.read(buffer, 0, buffer.length)) > 0) {
                md5.update(buffer, 0, numRead);
            }
            dis.close();

        } catch (Exception e) {
            return null;
        }
        BigInteger bi = new BigInteger(1, md5.digest());
        return bi.toString(16);
    }
    public static void makeDirs(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String streamMd5Padded(InputStream is) {
        return padMd5To32(streamMd5(is));
    }

    public static byte[] readFileBytes(String fpath) {
        byte[] r = null;
        try {
            FileInputStream fis = new FileInputStream(fpath);
            r = readStreamBytes(fis);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    private static String padMd5To32(String s) {
        if (s != null) {
            if (s.length() != 32) {
                String padded = zeroPad + s;
                s = padded.substring(padded.length() - 32, padded.length());
            }
        }
        return s;
    }

}
