/*
 * Static helpers for whole-file work. They read a file or stream into a String, and write strings,
 * bytes, serialized objects or gzip data after creating the parent directory. They also split
 * names into an extension and a parent path. Every stream-based method closes its stream in
 * finally and rethrows failures unchanged, and the writers return true or throw. main is a
 * standalone job that averages the second column of a comma-separated file per two-character key
 * of the first column and appends the results to a CSV.
 */
package com.ixtavan.wedo.common.util;

import com.beust.jcommander.internal.Maps;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;

public class FileUtil {
    public static boolean mkdir(String f) throws Exception {
        try {
            File file = new File(f);
            // Creates only the last path segment; returns false if it already exists or its parent
            // is missing.
            return file.mkdir();
        } catch (Exception e) {
            throw e;
        }
    }

    public static boolean delete(String f) throws Exception {
        try {
            File file = new File(f);
            // Returns false instead of throwing when the path is absent or is a non-empty
            // directory.
            return file.delete();
        } catch (Exception e) {
            throw e;
        }
    }

    public static String read(String file) throws Exception {
        // Decodes with the charset named by the file.encoding system property.
        return read(file, System.getProperty("file.encoding"));
    }

    public static String read(InputStream in) throws Exception {
        return read(in, System.getProperty("file.encoding"));
    }

    public static String read(InputStream in, String encoding) throws Exception {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            // Closing br at the end also closes in, so the caller's stream is consumed and closed.
            br = new BufferedReader(new InputStreamReader(in, encoding));
            char[] cont = new char[1024];
            int conlen;
            // Reads characters, not lines, so line breaks stay as in the file-based read.
            while ((conlen = br.read(cont)) >= 0) {
                sb.append(cont, 0, conlen);
            }
            return sb.toString();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                throw e;
            }
        }
    }

    /**
     * All bytes are gathered before decoding, so a multi-byte character split across two 1024-byte
     * chunks still decodes correctly; a null encoding falls back to the platform default charset.
     */
    public static String read(String file, String encoding) throws Exception {
        BufferedInputStream result = null;
        try {
            result = new BufferedInputStream(new FileInputStream(file));

            byte[] cont = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int conlen;
            while ((conlen = result.read(cont)) >= 0) {
                baos.write(cont, 0, conlen);
            }
            if (encoding != null) {
                return new String(baos.toByteArray(), encoding);
            }

            return new String(baos.toByteArray());

        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (result != null) {
                    result.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    public static boolean write(String f, String s, boolean append) throws Exception {
        // s.getBytes() encodes with the platform default charset, not one chosen by the caller.
        return write(f, s.getBytes(), append);
    }

    public static boolean write(String f, String s) throws Exception {
        return write(f, s.getBytes(), false);
    }

    public static boolean write(String f, byte[] b) throws Exception {
        return write(f, b, false);
    }

    public static boolean write(String f, byte[] b, boolean append) throws Exception {
        FileOutputStream fos = null;
        try {
            // The parent is taken up to the last File.separator; a path without one uses the
            // current directory.
            File file = new File(getPath(f));
            // With "/" as the separator, "logs/2/a.txt" creates "logs/2" if it is absent; the
            // mkdirs result is ignored, so a failure to create it shows up as an exception from
            // FileOutputStream.
            if (!file.exists()) {
                file.mkdirs();
            }
            // With append true the bytes go to the end of an existing file; with false the file is
            // truncated first.
            fos = new FileOutputStream(f, append);
            fos.write(b);
            return true;
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    public static Object readObject(String file) throws Exception {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            // Returns only the first serialized object in the file, and the caller casts it.
            return ois.readObject();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    public static boolean writeObject(String f, Object o) throws Exception {
        ObjectOutputStream oos = null;
        try {
            File file = new File(getPath(f));
            if (!file.exists()) {
                file.mkdirs();
            }
            // The file is always truncated, because this method has no append mode.
            oos = new ObjectOutputStream(new FileOutputStream(f));
            oos.writeObject(o);
            return true;
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    public static boolean writeGZIPFile(String f, String s) throws Exception {
        return writeGZIPFile(f, s.getBytes());
    }

    public static boolean writeGZIPFile(String f, byte[] b) throws Exception {
        GZIPOutputStream fos = null;
        try {
            File file = new File(getPath(f));
            if (!file.exists()) {
                file.mkdirs();
            }
            fos = new GZIPOutputStream(new FileOutputStream(f));
            // The gzip trailer is written when close runs in finally, so the file is complete only
            // once the method returns.
            fos.write(b);
            return true;
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    public static String getExtension(String file) {
        String extName = "";

        // idx > 0 treats a leading dot as no extension: ".bashrc" gives "" and "a.tar.gz" gives
        // "gz". A dot in a directory name is ignored: "d.v2/f" gives "".
        int idx = file.lastIndexOf(".");
        if (idx > 0 && idx > file.lastIndexOf(File.separator)) {
            extName = new String(file.substring(idx + 1));
        }

        return extName.trim();
    }

    public static String getFormatedExtension(String file) {
        return getExtension(file).toLowerCase();
    }

    private static String getPath(String f) {
        int idx = f.lastIndexOf(File.separator);
        // A name with no separator gives ".", so new File resolves to the working directory;
        // getFilePath returns "" for the same input.
        return idx < 0 ? "." : f.substring(0, idx);
    }

    public static byte[] readBytes(InputStream in) throws Exception {
        ByteArrayOutputStream baos = null;
        byte[] b = new byte[1024];
        try {
            baos = new ByteArrayOutputStream();
            int len1;
            // read blocks until at least one byte arrives and returns -1 at the end, so the > 0
            // test ends the loop only at end of stream; in is left open for the caller.
            while ((len1 = in.read(b)) > 0) {
                baos.write(b, 0, len1);
            }
            return baos.toByteArray();
        } catch (Exception readEx) {
            throw readEx;
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException closeEx) {
                throw closeEx;
            }
        }
    }

    /**
     * getLowercaseExt:(获取扩展名（统一小写）). <br/>
     * 
     * @param file
     * @return
     */
    public static String getLowercaseExt(String file) {
        return getExt(file).toLowerCase();
    }

    /**
     * getExt:(获取扩展名（原始）). <br/>
     * 
     * @param file
     * @return
     */
    public static String getExt(String file) {
        // Applies the same dot and separator rule as getExtension, so the two methods return
        // identical results.
        String ext = "";

        int idx = file.lastIndexOf(".");
        if (idx > 0 && idx > file.lastIndexOf(File.separator)) {
            ext = new String(file.substring(idx + 1)).trim();
        }

        return ext;
    }

    /**
     * getFilePath:(获取文件路径). <br/>
     * 
     * @param f
     * @return
     */
    public static String getFilePath(String f) {
        String path = "";

        int idx = f.lastIndexOf(File.separator);// 取当前系统的分割符
        // Because the test is idx > 0, both "a.txt" and "/a.txt" give "", while "d/a.txt" gives
        // "d".
        if (idx > 0) {
            path = new String(f.substring(0, idx)).trim();
        }

        return path;
    }

    public static boolean exists(String f) {
        File file = new File(f);
        return file.exists();
    }


    /**
     * Standalone batch job, run from the command line, with fixed input and output paths.
     */
    public static void main(String[] args) throws Exception {
        String file = "/Users/sampleuser/Desktop/xmind/look_new.txt";
        StringBuffer buffer = new StringBuffer("");
        FileReader reader = new FileReader(file);
        BufferedReader br = new BufferedReader(reader);
        String row = null;
        // Maps each two-character key to running totals stored under "time" and "count".
        Map<String, Map<String, Integer>> minCache = Maps.newHashMap();
        while ((row = br.readLine()) != null) {
            // Each row needs at least two comma-separated fields and a first field of two or more
            // characters.
            String[] arr = row.split(",");
            String min = arr[0].substring(0, 2);

            // Rows whose second field is empty or contains "-" are skipped.
            if (!arr[1].contains("-") && !StringUtils.isEmpty(arr[1])) {
                // Seconds become truncated milliseconds: "1.2345" gives 1234.
                Integer time = (int) (Double.parseDouble(arr[1]) * 1000);
                if (minCache.containsKey(min)) {
                    // sub is the same map already stored under min, so putting it back afterwards
                    // only re-stores that same object.
                    Map<String, Integer> sub = minCache.get(min);
                    Integer old = minCache.get(min).get("time") + time;
                    int count = minCache.get(min).get("count") + 1;
                    sub.put("time", old);
                    sub.put("count", count);
                    minCache.put(min, sub);
                } else {
                    Map<String, Integer> sub = Maps.newHashMap();
                    sub.put("time", time);
                    sub.put("count", 1);
                    minCache.put(min, sub);
                }
            }
        }
        String f = "/Users/sampleuser/Desktop/xmind/houly_time.csv";
        for (String key : minCache.keySet()) {
            Map<String, Integer> sub = minCache.get(key);
            int count = sub.get("count");
            int t = sub.get("time");
            // Integer average: totals of 1500 and 2000 under key "09" give 3500/2, which writes
            // "09,1750".
            String line = key + "," + t / count + "\n";
            // Keys come out in HashMap order, and because each line is appended, a rerun adds more
            // lines to an existing output file.
            FileUtil.write(f, line, true);
        }
        br.close();
        reader.close();
    }
}
