/*
 * Abstract base for the SAML providers: OpenSAML is set up once when the class loads, and each
 * construction rebuilds a single static Velocity engine that reads templates such as the POST
 * template from the configured home directory. The constants are shared session keys, template
 * parameter names and subject markers for the subclasses. The error message and error code are
 * kept per thread, so a provider instance shared across request threads does not mix up their
 * errors.
 */
package com.nortenor.provider;

import com.nortenor.config.SSOConfig;
import com.nortenor.exception.SSOException;

import org.apache.velocity.app.VelocityEngine;
import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;

public abstract class CommonProvider {
    public static final String SESSION_AUTHNREQUEST = "AuthnRequest";
    public static final String SESSION_SSOUSER = "SSOUser";
    public static final String SESSION_AUTHSESSION = "AuthnSession";
    public static final String SESSION_TOKEN = "_TOKEN";

    public static final String TEMPLETE_PARAM_SAMLREQUEST = "SAMLRequest";
    public static final String TEMPLETE_PARAM_SAMLRESPONSE = "SAMLResponse";
    public static final String TEMPLETE_PARAM_ACTION = "action";
    public static final String TEMPLETE_PARAM_RELAYSTATE = "RelayState";
    public static final String TEMPLETE_FILE = "template/SamlPostTemplate.vm";

    public static final String DELIM = "@@@";

    public static final String SUBJECT_NAME_ID = "__NAME_ID";
    public static final String SUBJECT_EMPTY_ID = "__EMPTY_ID";

    static {
        // Bootstrap failures are only printed, so the class still loads and later OpenSAML calls
        // run without the set-up.
        try {
            DefaultBootstrap.bootstrap();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected String providerName;
    protected static VelocityEngine velocityEngine;

    /**
     * Every new provider replaces the static engine, so all instances use whichever engine was
     * built last.
     */
    protected CommonProvider() throws Exception {
        initVelocityEngine();
    }
    
    public static void initVelocityEngine() throws Exception {
        velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("input.encoding", "UTF-8");
        velocityEngine.setProperty("output.encoding", "UTF-8");
        // Template names such as TEMPLETE_FILE are resolved relative to this home directory.
        velocityEngine.setProperty("file.resource.loader.path", SSOConfig.getInstance().getHomeDir());
        velocityEngine.init();
        

    }

    /**
     * Values stay on a thread until they are overwritten there, so a pooled thread can still read
     * an earlier request's error.
     */
    protected static ThreadLocal errMsg = new ThreadLocal();
    protected static ThreadLocal errCode = new ThreadLocal();

    /**
     * The code is taken from an SSOException only when no code is passed; for any other exception
     * a null code is stored as null.
     */
    protected void setErrMsg(Exception e, String code) {
        if(code == null && e instanceof SSOException) {
            errCode.set(Integer.toString(((SSOException)e).getErrorCode()));
        } else {
            errCode.set(code);
        }
        errMsg.set(e.getMessage());
    }

    public String getErrorMsg() {
        return (String)errMsg.get();
    }

    protected void setErrorMsg(String msg) {
        errMsg.set(msg);
    }

    public String getErrorCode() {
        return (String)errCode.get();
    }

    protected void setErrorCode(String code) {
        errCode.set(code);
    }

    public VelocityEngine getVelocityEngine() throws Exception {
        return velocityEngine;
    }

}
