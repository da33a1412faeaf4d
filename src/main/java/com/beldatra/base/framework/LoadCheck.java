/*
 * Default load check that accepts every bundle symbolic name.
 */
package com.beldatra.base.framework;

public class LoadCheck {
    public boolean check(String symbolicName) {
        return true;
    }

}
