/*
 * Holds a named parameter whose value ValueConvertor turns into a string once, at construction;
 * DataTable stores its parameters as these.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.ValueConvertor;

public class NameValuePair implements RpcParameter{
    private String name;
    private String value;
    
    public NameValuePair(String name, Object value){
        this.name = name;
        this.value = ValueConvertor.valueToString(value);
    }
    
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
