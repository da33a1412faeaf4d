package com.beldatra.external.dsf.base.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates that this is an RPC service.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Rpc {
    /**
     * The name of the service method on the server.
     */
    String name() default "";
    
    /**
     * The argument names of the service method on the server.
     */
    String[] args() default {};
    
    /**
     * Indicate if this method is RPC exported or not. default no export
     */
    boolean export() default false;
}
