/*
 * Collects start-up facts and check outcomes in one eagerly created singleton and renders them as
 * a tab-aligned text report. The two-argument record stores a plain parameter, and the record with
 * a success flag stores a check that passed or failed. Both kinds go into concurrent maps, so
 * threads can keep recording while toString builds the report. printInfo writes that report to the
 * error log. Entries appear in the maps' iteration order, not in the order they were recorded.
 */
package com.beldatra.base.framework;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FrameInformationManager {
    private static Log log = LogFactory.getLog(FrameInformationManager.class);
    private static FrameInformationManager instance = new FrameInformationManager();
    /**
     * Keyed by name, so a later record with the same key replaces the earlier value.
     */
    private Map<String, Object> parameterMap = new ConcurrentHashMap<String, Object>();
    private Map<String, CheckResult> checkResultMap = new ConcurrentHashMap<String, CheckResult>();

    private FrameInformationManager() {
    }

    public static FrameInformationManager getInstance() {
        return instance;
    }

    public static void printInfo() {
        log.error(getInstance().toString());
        log.error("\n\n\n");
    }

    public void record(String key, Object value) {
        // Null keys and values are dropped here, because ConcurrentHashMap would throw on them.
        if (key == null || value == null) {
            return;
        }
        parameterMap.put(key, value);
    }

    public void record(String key, Object value, boolean isSuccess) {
        if (key == null || value == null) {
            return;
        }
        CheckResult result = new CheckResult(isSuccess, value);
        checkResultMap.put(key, result);
    }

    private static String getStartTime() {
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        return new Date(runtimeMXBean.getStartTime()).toString();
    }

    public String toString() {
        return getInformation(parameterMap, checkResultMap);
    }
    
    String getInformation(Map<String, Object> parameterMap, Map<String, CheckResult> checkResultMap) {
        String info = "\n";
        info = info + "[======================DS Start Information======================] " + getStartTime() + "\n";

        for (Iterator<String> iterator = parameterMap.keySet().iterator(); iterator.hasNext();) {
            String name = iterator.next();

            String value = parameterMap.get(name).toString();

            info = info + name + getSeparetor(name) + value + "\n";
        }
        info = info + "[----------------------check item information--------------------]\n";
        // When no checks have been recorded, the report shows one passed line for all check items
        // instead of an empty section.
        if (checkResultMap.isEmpty()) {
            String all = "All check item";
            info = info + all + getSeparetor(all) + "------------------Passed\n";
        } else {
            for (Iterator<String> iterator = checkResultMap.keySet().iterator(); iterator.hasNext();) {
                String name = iterator.next();
                String value = checkResultMap.get(name).toString();
                info = info + "[" + name + "]" + getSeparetor(name) + value + "\n";
            }
        }
        info = info + "[======================DS End Information=========================]";
        return info;
    }

    private String getSeparetor(String name) {
        String sp = "";
        // Uses one tab fewer for every 8 characters of name, so the values roughly line up. A
        // 12-character name gives 5 - 1 = 4 tabs. Names of 40 characters or more get no tabs,
        // because j is then zero or negative.
        int j = 5 - name.length() / 8;

        for (int i = 0; i < j; i++) {
            sp = sp + "\t";
        }

        return sp;
    }

    void clear() {
        // Puts fresh maps in place instead of emptying the old ones.
        parameterMap = new ConcurrentHashMap<String, Object>();
        checkResultMap = new ConcurrentHashMap<String, CheckResult>();
    }

    private static class CheckResult {
        protected boolean ok  = false;
        protected Object  desc = null;

        private CheckResult() {
            this.ok = true;
            this.desc = "--";
        }

        private CheckResult(boolean ok, Object desc) {
            this.ok = ok;
            this.desc = desc;
        }

        public String toString() {
            return desc.toString() + "------------------"
                    + (ok ? "Passed" : "Failed");
        }
    }
}
