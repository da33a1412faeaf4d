/*
 * RpcMessage holds one RPC message: a type string, named parameters and named data tables,
 * optional binary attachments, and a message id, session id and XSLT attribute that sit outside
 * the parameter list. Parameters and tables share one sorted, name-keyed map for lookup, while two
 * lists keep parameter order and table order; the add methods update the map and the lists
 * together. Typed getters read a parameter's string value from that map and convert it.
 * getErrorMessage and toException turn a Throwable into an exception-type message and back, and
 * XmlHelper or BinHelper write the whole message out.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.BinHelper;
import com.beldatra.base.rpc.ValueConvertor;
import com.beldatra.base.rpc.XmlHelper;
import com.beldatra.external.dsf.base.framework.AppError;
import com.beldatra.external.dsf.base.rpc.mdp.MDPError;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcMessage
{
    private static Log log = LogFactory.getLog(RpcMessage.class);
    public static final String EVENT = "event";
    public static final String EXCEPTION = "exception";
    public static final String REQUEST = "request";
    public static final String RESPONSE = "response";
    public static final String UNKNOWN_TYPE = "unknown";

    /**
     * Reserved incoming names that setInternalParameter turns into the message id, session id and
     * XSLT attributes instead of parameters.
     */
    public static final String ATTR_NAME_MID = "_mid";
    public static final String ATTR_NAME_SID = "_sid";
    public static final String ATTR_NAME_XSLT = "_xslt";

    private String messageType;
    /**
     * Sorted by name and holding both NameValuePair items and DataTables, so a table added under a
     * parameter's name takes that map entry while the parameter stays in the parameters list.
     */
    Map<String, RpcParameter> parameterMap = new TreeMap<String, RpcParameter>();
    /**
     * Parameters in insertion order; addParameter replaces a re-added name in place, so that name
     * keeps its first position.
     */
    List<RpcParameter> parameters = new ArrayList<RpcParameter>();
    List<DataTable> tables = new ArrayList<DataTable>();

    /**
     * Created lazily by getAttachments and null until then; the has and get methods treat null as
     * empty.
     */
    public Map<String, byte[]> attachments;

    /**
     * Zero until set, and hasMessageId counts only positive ids.
     */
    int messageId;
    String sessionId;
    String xslt;
    Object extData;

    public RpcMessage()
    {
        messageType = UNKNOWN_TYPE;
    }

    public RpcMessage(String type)
    {
        messageType = type;
    }

    /**
     * Builds an EXCEPTION message that toException can rebuild. An AppError sends only its name as
     * class, plus a detail table of id/msg rows when it has detail. Any other throwable is flagged
     * sys=1 with its class name and message, and an RpcError or MDPError also adds a code, with
     * the MDP code offset by RpcErrorCode.MDP_BASE. A null argument is reported as a
     * NullPointerException.
     */
    public static RpcMessage getErrorMessage(Throwable ex)
    {
        Throwable e = ex;
        if (e == null)
            e = new NullPointerException();

        RpcMessage msg = new RpcMessage(EXCEPTION);
        if (e instanceof AppError)
        {
            AppError error = (AppError) e;
            msg.addParameter("class", error.getName());

            if (error.hasDetail())
            {
                DataTable detail = new DataTable("detail");
                detail.setColumns("id", "msg");
                for (AppError.Info info : error.getDetail())
                    detail.add(info.id, info.message);

                msg.addTable(detail);
            }
        }
        else
        {
            msg.addParameter("sys", "1");
            msg.addParameter("class", e.getClass().getName());
            msg.addParameter("message", e.getMessage());
            if (e instanceof RpcError)
                msg.addParameter("code", ((RpcError) e).getErrorCode());
            else if (e instanceof MDPError)
                msg.addParameter("code", ((MDPError) e).getErrorCode()
                        + RpcErrorCode.MDP_BASE);
        }

        return msg;
    }

    /**
     * Reverses getErrorMessage: sys=1 rebuilds a system exception by class name, otherwise an
     * AppError with its detail rows. In both cases an optional stack table of
     * class/method/file/line rows becomes the stack trace.
     */
    @SuppressWarnings("unchecked")
    public Exception toException()
    {
        Exception error = null;

        if (getBoolean("sys"))
        {
            try
            {
                // The class is loaded without being initialized and is checked against RpcError
                // and MDPError before any constructor runs, so a peer's class name can only yield
                // those types; the ClassCastException falls through to the generic path below.
                Class cls = Class.forName(getString("class"), false,
                        RpcMessage.class.getClassLoader());
                if (!RpcError.class.isAssignableFrom(cls)
                        && !MDPError.class.isAssignableFrom(cls))
                    throw new ClassCastException(cls.getName());
                try
                {
                    // A single-String constructor is preferred so the peer's message is kept; a
                    // class without one is made with its no-arg constructor.
                    Constructor creator = cls
                            .getConstructor(new Class[] { String.class });
                    error = (Exception) creator.newInstance(getString("message"));
                }
                catch (NoSuchMethodException e)
                {
                    // e.g. RpcErrorTimeout, whose message is its own
                    error = (Exception) cls.newInstance();
                }
                // An MDPError is wrapped in an RpcError, and the code read back, which already
                // includes MDP_BASE, is set on that wrapper.
                if (error instanceof MDPError)
                {
                    RpcError e = new RpcError(error);
                    e.setErrorCode(getInt("code"));
                    error = e;
                }
                else if (error instanceof RpcError)
                    ((RpcError) error).setErrorCode(getInt("code"));
            }
            catch (Exception e)
            {
                // Only RpcError and MDPError types are made; any other or unknown
                // class, or one that can't be made, comes back as a plain RpcError
                // with the peer's message and code.
                RpcError generic = new RpcError(getString("message"));
                // getInt throws on a missing name, so the code is set only when present; otherwise
                // it stays as the RpcError constructor left it.
                if (hasParameter("code"))
                    generic.setErrorCode(getInt("code"));
                error = generic;
            }
        }
        else
        {
            error = new AppError(getString("class"));
            DataTable detail = getTable("detail");
            if (detail != null)
            {
                // Column 0 is the id and column 1 the message, matching the detail table built by
                // getErrorMessage.
                for (DataRecord record : detail)
                    ((AppError) error).addDetail(record.get(0), record.get(1));
            }
        }

        DataTable stacks = getTable("stack");
        if (stacks != null)
        {
            // Sized from the table, so each record fills one frame in order.
            StackTraceElement[] stackTrace = new StackTraceElement[stacks
                    .size()];

            int i = 0;
            for (DataRecord record : stacks)
            {
                // Each record must carry class, method, file and line columns, and line is read as
                // an int.
                stackTrace[i++] = new StackTraceElement(record.get("class"),
                        record.get("method"), record.get("file"), record
                                .getInt("line"));
            }

            error.setStackTrace(stackTrace);
        }

        return error;
    }

    /**
     * Keeps only the first value of each String array, so every array needs at least one element.
     * The _mid, _sid and _xslt names set attributes instead of becoming parameters. Unlike
     * addParameter, a name already present gets a new map entry while the old item also stays in
     * the list.
     */
    public void setParameters(Map parameterMap) throws Exception
    {
        String name = null;
        String[] value = null;

        for (Object entry : parameterMap.entrySet())
        {
            name = ((Map.Entry<String, String[]>) entry).getKey();
            value = ((Map.Entry<String, String[]>) entry).getValue();

            if (!setInternalParameter(name, value[0]))
            {
                NameValuePair item = new NameValuePair(name, value[0]);
                this.parameterMap.put(item.getName(), item);
                parameters.add(item);
            }
        }
    }

    /**
     * Returns true when the name was one of the three attribute names and was consumed; a _mid
     * value that isn't an integer throws NumberFormatException.
     */
    public boolean setInternalParameter(String name, String value)
    {
        if (name.equals(ATTR_NAME_MID))
            setMessageId(Integer.valueOf(value));
        else if (name.equals(ATTR_NAME_SID))
            setSessionId(value);
        else if (name.equals(ATTR_NAME_XSLT))
            setXSLT(value);
        else
            return false;

        return true;
    }

    /**
     * Replacing a name swaps the item at its old index: adding a, b, then a again leaves the order
     * a, b, with the new value for a.
     */
    public void addParameter(String name, Object value)
    {
        NameValuePair item = new NameValuePair(name,value);
        RpcParameter existed = parameterMap.put(name, item);

        if (existed != null)
            parameters.set(parameters.indexOf(existed), item);
        else
            parameters.add(item);
    }

    public void addTable(DataTable table)
    {
        // A null table is ignored. A table with the same name as an earlier one replaces it in the
        // map, but both stay in the tables list.
        if (table == null)
            return;

        parameterMap.put(table.getName(), table);
        tables.add(table);
    }

    /**
     * The live map and lists are returned, not copies, so changes made through them skip the
     * paired updates the add methods do.
     */
    public Map<String, RpcParameter> getParameterMap()
    {
        return parameterMap;
    }

    public Collection<RpcParameter> getParameters()
    {
        return parameters;
    }

    public Collection<DataTable> getTables()
    {
        return tables;
    }

    public void setType(String type)
    {
        messageType = type;
    }

    public String getType()
    {
        return messageType;
    }

    public Set<String> getParameterNames()
    {
        return parameterMap.keySet();
    }

    public boolean hasParameter(String paraName)
    {
        return parameterMap.containsKey(paraName);
    }

    public boolean hasTable(String tableName)
    {
        RpcParameter para = parameterMap.get(tableName);

        return (para != null && para instanceof DataTable);
    }

    public boolean containsTable()
    {
        return !tables.isEmpty();
    }

    public DataTable getTable(String name)
    {
        RpcParameter para = parameterMap.get(name);
        if (para instanceof DataTable)
            return (DataTable) para;
        else
            return null;
    }

    public List<DataTable> tables()
    {
        return tables;
    }

    /**
     * Returns null for a missing name; table names resolve through the same map, so a table's
     * getValue is returned for them.
     */
    public String getString(String name)
    {
        RpcParameter para = parameterMap.get(name);
        if (para != null)
        {
            return para.getValue();
        }

        return null;
    }

    /**
     * Unlike getString, the numeric getters throw NullPointerException naming the missing
     * parameter, and a present value that doesn't parse throws NumberFormatException.
     */
    public double getDouble(String name)
    {
        RpcParameter para = parameterMap.get(name);
        if (para == null)
            throw new NullPointerException(name + " not found");

        return Double.valueOf(para.getValue());
    }

    /**
     * Any failure, including a missing name or an unparseable value, yields null instead of an
     * exception.
     */
    public Date getDate(String name)
    {
        try
        {
            RpcParameter para = parameterMap.get(name);
            return ValueConvertor.parseDate(para.getValue());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public int getInt(String name)
    {
        RpcParameter para = parameterMap.get(name);
        if (para == null)
            throw new NullPointerException(name + " not found");

        return Integer.valueOf(para.getValue());
    }

    public long getLong(String name)
    {
        RpcParameter para = parameterMap.get(name);
        if (para == null)
            throw new NullPointerException(name + " not found");

        return Long.valueOf(para.getValue());
    }

    /**
     * Only the exact string 1 is true; a missing parameter or any other value, for example true,
     * gives false.
     */
    public boolean getBoolean(String name)
    {
        RpcParameter para = parameterMap.get(name);
        if (para != null)
            return para.getValue().equals("1");

        return false;
    }

    /**
     * The array getters return null for a missing name and leave parsing to ValueConvertor.
     */
    public int[] getIntArray(String name)
    {
        RpcParameter para = parameterMap.get(name);
        if (para != null)
            return ValueConvertor.getIntArray(para.getValue());

        return null;
    }

    public byte[] getByteArray(String name)
    {
        RpcParameter para = parameterMap.get(name);
        if (para != null)
            return ValueConvertor.getByteArray(para.getValue());

        return null;
    }

    public char[] getCharArray(String name)
    {
        RpcParameter para = parameterMap.get(name);
        if (para != null)
            return ValueConvertor.getCharArray(para.getValue());

        return null;
    }

    public String[] getStringArray(String name)
    {
        RpcParameter para = parameterMap.get(name);
        if (para != null)
            return ValueConvertor.getStringArray(para.getValue());

        return null;
    }

    public void setMessageId(int mid)
    {
        messageId = mid;
    }

    public int getMessageId()
    {
        return messageId;
    }

    public boolean hasMessageId()
    {
        return messageId > 0;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public boolean hasSessionId()
    {
        return sessionId != null;
    }

    public String getXSLT()
    {
        return xslt;
    }

    public void setXSLT(String url)
    {
        xslt = url;
    }

    /**
     * Type, ids, XSLT, attachments and extData are left untouched.
     */
    public void clear()
    {
        parameters.clear();
        tables.clear();
        parameterMap.clear();
    }

    /**
     * Renders the message as UTF-8 XML; on failure it logs and returns the exception text rather
     * than throwing.
     */
    public String toString()
    {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        try
        {
            XmlHelper.writeMessage(ba, this, null);
            return ba.toString("UTF-8");
        }
        catch (Exception e)
        {
            log.error("convert message to string failed!", e);

            return e.toString();
        }
    }

    public static RpcMessage parse(String xml) throws Exception
    {
        return XmlHelper.parseMessage(xml, "UTF-8");
    }

    /**
     * On a write failure the error is logged and whatever bytes were written so far are returned,
     * possibly none.
     */
    public byte[] toByteArray()
    {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        try
        {
            BinHelper.writeMessage(ba, this);
        }
        catch (Exception e)
        {
            log.error("convert message to byte array failed!", e);
        }

        return ba.toByteArray();
    }

    /**
     * Shallow copy: only the containers are new, while parameter and table objects, attachment
     * byte arrays and extData are shared, so changing a shared DataTable shows in both messages.
     */
    public RpcMessage clone()
    {
        RpcMessage copy = new RpcMessage(messageType);
        copy.messageId = messageId;
        copy.sessionId = sessionId;
        copy.xslt = xslt;

        for (Map.Entry<String, RpcParameter> entry : parameterMap.entrySet())
            copy.parameterMap.put(entry.getKey(), entry.getValue());

        copy.parameters.addAll(parameters);
        for (DataTable table : tables)
            copy.tables.add(table);

        // The copy's attachment map is created only when the source has entries, so an empty
        // source leaves it null.
        if (hasAttachments())
            copy.getAttachments().putAll(attachments);

        copy.extData = extData;
        return copy;
    }

    /**
     * Adds each public field, inherited ones included, as a parameter named after the field; a
     * field whose read fails is logged and skipped.
     */
    public void addObjectParameter(Object obj)
    {
        Field[] fields = obj.getClass().getFields();
        for (Field field : fields)
        {
            try
            {
                Object value = field.get(obj);
                addParameter(field.getName(), value);
            }
            catch (Exception e)
            {
                log.error("get field failed", e);
            }
        }
    }

    /**
     * Inverse of addObjectParameter: each public field with a same-named parameter is set from its
     * string through ValueConvertor.convert, fields without one keep their value, and failures are
     * logged field by field.
     */
    public void copyParamterTo(Object obj)
    {
        Field[] fields = obj.getClass().getFields();
        for (Field field : fields)
        {
            try
            {
                String value = getString(field.getName());
                if (value != null)
                    field.set(obj, ValueConvertor.convert(value, field
                            .getType()));
            }
            catch (Exception e)
            {
                log.error("set field failed", e);
            }
        }
    }

    /**
     * Creates the map on first call, so merely reading through it leaves hasAttachments false
     * until something is put.
     */
    public Map<String, byte[]> getAttachments()
    {
        if (attachments == null)
            attachments = new HashMap<String, byte[]>();

        return attachments;
    }

    public boolean hasAttachments()
    {
        return attachments != null && !attachments.isEmpty();
    }

    public boolean hasAttachment(String name)
    {
        return attachments != null && attachments.containsKey(name);
    }

    /**
     * Gives an empty array rather than null when there are no attachments.
     */
    public String[] getAttachmentNames()
    {
        if (hasAttachments())
        {
            String[] names = new String[attachments.size()];
            attachments.keySet().toArray(names);

            return names;
        }

        return new String[0];
    }

    public byte[] getAttachment(String name)
    {
        if (attachments != null)
            return attachments.get(name);

        return null;
    }

    /**
     * A null payload is ignored and does not create the map.
     */
    public void addAttachment(String name, byte[] data)
    {
        if (data == null)
            return;

        getAttachments().put(name, data);
    }

    public void setExtData(Object data)
    {
        extData = data;
    }

    public Object getExtData()
    {
        return extData;
    }
}
