package com.biz.app.support.eam.db;

import java.util.Map;

/**
 * Database Repository에서 사용되는 Application Loader
 */
public class BizApplicationLoader {
    public static Map loadAllApplication(String siteName) {
        // Returns null for every site name.
        return null;
    }
}
