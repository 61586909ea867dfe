package com.biz.app.common.digester;

import com.biz.app.common.util.BizResourceUtil;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.log4j.Logger;

/**
 * <b>{@link org.apache.commons.digester.Digester}의 loader를 1개의 DigesterLoader loader에 모아놓는다.</b>
 * 
 */
public class BizDigesterLoader {
    private static final Logger LOG = Logger.getLogger(BizDigesterLoader.class);

    /**
     * Only a static factory, so no instances.
     */
    private BizDigesterLoader() {
    }

    /**
     * <b>주어진 rule에 따라 {@link Digester}를 생성하여 반환한다.</b>
     * 
     * @param ruleFile
     * @return
     */
    public static Digester getLoader(String ruleFile) {
        LOG.debug("Load Digester from " + ruleFile);
        return DigesterLoader.createDigester(BizResourceUtil.getInputSource(ruleFile));
    }

}
