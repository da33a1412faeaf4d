/*
 * Writes an agent's collected data to a new timestamped file on request. dump looks the agent up
 * in AgentManager and creates the file under a directory built from the imap.home and imap.config
 * properties when the singleton is made. It then hands the stream to the agent and returns a
 * status text instead of throwing.
 */
package com.beldatra.base.framework.monitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataDump
{
    private static Log log = LogFactory.getLog(DataDump.class);
    private String outputDir;
    /**
     * Declared after log, so log is already set when this constructor runs initOutputDir.
     */
    private static DataDump instance = new DataDump();
    AgentManager am = AgentManager.getInstance();

    private DataDump()
    {
        initOutputDir();
    }

    public static DataDump getInstance()
    {
        return instance;
    }

    private String getFilename(String fieldName)
    {
        // A new formatter per call keeps concurrent dumps from sharing a SimpleDateFormat, which
        // is not thread-safe; names take the form fieldName_yyyyMMddHHmmssSSSZ.dat.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSSZ");

        return outputDir + File.separatorChar + fieldName + "_" + format.format(new Date()) + ".dat";
    }

    /**
     * Path is imap.home/var/com.beldatra.base.framework.monitor/dump/imap.config; an unset property
     * appears as "null" in the path. A failed mkdirs is only logged, and later file creation then
     * fails.
     */
    private void initOutputDir()
    {
        String home = System.getProperty("imap.home");
        // This local holds the imap.config value and shadows the singleton field of the same name.
        String instance = System.getProperty("imap.config");
        outputDir = home + File.separatorChar + "var" + File.separatorChar + "com.beldatra.base.framework.monitor"
                + File.separatorChar + "dump" + File.separatorChar + instance;
        File dir = new File(outputDir);
        if (!dir.exists())
        {
            boolean result = dir.mkdirs();
            if (!result)
            {
                log.fatal("debug dump diretory create failed");
            }
        }

    }

    public static File createNewFile(String fileName) throws IOException
    {
        File file = new File(fileName);

        // An existing regular file is returned as is; if the path is a directory, createNewFile
        // returns false and the IOException below is thrown.
        if(file.exists() &&
                file.isFile())
        {
            return file;
        }

        if (file.createNewFile() == false)
        {
            log.error("createNewFile failed.");
            throw new IOException("can't create new file, fileName: " + fileName);
        }
        return file;
    }

    public String dump(String fieldName, String agent)
    {
        DataCollectAgent ddAgent = am.getDataCollectAgent(agent);
        if (ddAgent == null)
        {
            return agent + " not Exist";
        }

        String fileName = getFilename(fieldName);
        OutputStream os = null;
        try
        {
            createNewFile(fileName);
            // Opening the stream without append truncates a file that already existed, so the
            // agent writes into an empty file.
            os = new FileOutputStream(fileName);
            String result = ddAgent.dump(os);
            os.flush();
            return "Dump data " + agent + " to file" + fileName + " result:" + result;
        } catch (FileNotFoundException e)
        {
            return e.toString();
        } catch (IOException e)
        {
            return e.toString();
        } finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                } catch (IOException e)
                {
                    log.error("", e);
                }
            }
        }
    }

}
