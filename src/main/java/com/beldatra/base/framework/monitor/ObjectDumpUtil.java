/*
 * Writes one object to the stream with Java serialization, flushing but not closing it, and
 * returns success or the IOException text, including the one raised for a non-serializable object.
 */
package com.beldatra.base.framework.monitor;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ObjectDumpUtil
{
    public static String dumpData(OutputStream os, Object object)
    {
        try
        {
            ObjectOutputStream oo = new ObjectOutputStream(os);
            oo.writeObject(object);
            oo.flush();
            return "success";
        } catch (IOException e)
        {
            return e.toString();
        }
    }
}
