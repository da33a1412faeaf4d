/*
 * Reads text files and property files without throwing. Before properties are loaded, the file
 * must exist and be under a size limit counted in whole megabytes. Every I/O failure is logged as
 * a warning instead of thrown, so callers always get back a list or a Properties object, which may
 * be empty or partial. Line reading does not apply the size check.
 */
package com.beldatra.base.framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtil {
    /**
     * The limit is in megabytes. A file passes only when its size, truncated to whole megabytes,
     * is strictly below this value.
     */
    public static final long READ_FILE_MAX_SIZE = 10; // unit:M
    private static Log log = LogFactory.getLog(FileUtil.class);

    private static boolean checkReadFileSize(File file, long size) {
        // Integer division truncates the size. A 10.9 MB file gives 10, which fails a limit of 10,
        // while a 9.9 MB file gives 9 and passes.
        long length = file.length() / 1024 / 1024;
        boolean result = length < size;
        if (!result && log.isInfoEnabled()) {
            log.info(String.format("checkReadFileSize:%s size(%sM) bigger than %sM.", file.getAbsolutePath(), length, size));
        }
        return result;
    }

    public static boolean checkReadFile(String fileName) {
        if (fileName != null) {
            return checkReadFile(new File(fileName), READ_FILE_MAX_SIZE);
        }
        return false;
    }
    
    public static boolean checkReadFile(File file) {
        if (file != null) {
            return checkReadFile(file, READ_FILE_MAX_SIZE);
        }
        return false;
    }

    private static boolean checkReadFile(File file, long size) {
        String fileName = file.getAbsolutePath();
        if (!file.exists()) {
            if (log.isInfoEnabled()) {
                log.info(String.format("checkReadFile:%s is not existed.", fileName));
            }
            return false;
        }
        if (!checkReadFileSize(file, size)) {
            return false;
        }
        return true;
    }

    public static List<String> readLines(String fileName) {
        return readLines(fileName, true);
    }

    /**
     * A null name gives an empty list. On a read error, the lines read so far are kept and
     * returned. With isConvert true, leading and trailing whitespace is trimmed from each line.
     */
    public static List<String> readLines(String fileName, boolean isConvert) {
        List<String> lines = new Vector<String>();
        if (fileName == null) {
            return lines;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fileName));
            String line = null;
            while ((line = reader.readLine()) != null) {
                lines.add(isConvert ? line.trim() : line);
            }
        } catch (Exception e) {
            log.warn(e);
        } finally {
            // Runs on both success and failure, so the reader is closed either way. Errors from
            // closing are only logged.
            close(reader);
        }
        return lines;
    }

    private static void close(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                log.warn(e);
            }
            reader = null;
        }
    }

    public static Properties loadProperties(String fileName) {
    	if (fileName != null) {
    		return loadProperties(new File(fileName));
    	}	
    	return new Properties();
    }
    
    public static Properties loadProperties(File file) {
        Properties properties = new Properties();
        // A missing or oversized file gives an empty Properties object, and the file is never
        // opened.
        if (checkReadFile(file)) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                properties.load(stream);
            } catch (Exception e) {
                log.warn(e);
            } finally {
                close(stream);
            }
        }
        return properties;
    }

    private static void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                log.warn(e);
            }
            stream = null;
        }
    }
}
