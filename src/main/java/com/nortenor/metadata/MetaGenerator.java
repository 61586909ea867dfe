/*
 * Builds SAML 2 metadata with OpenSAML: an outer EntitiesDescriptor holding one IdP
 * EntityDescriptor and a nested EntitiesDescriptor of SP EntityDescriptors. Callers pass untyped
 * maps keyed by the string constants below; generateDescriptor feeds the IdP map to
 * generateIdPDescriptor and each SP map to generateSPDescriptor, then nests the results. The
 * static block bootstraps OpenSAML when the class loads, before any builder or the global security
 * configuration is used. main assembles sample maps, builds the tree, marshals it and prints the
 * XML.
 */
package com.nortenor.metadata;

import com.nortenor.SAMLUtil;
import com.nortenor.Util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoGenerator;

public class MetaGenerator {

    /**
     * The value stored under this key becomes the entityID of the generated EntityDescriptor, in
     * both IdP and SP maps.
     */
    public static final String SITE_NAME = "PROPERTY_SITE_NAME";
    
    /**
     * Read only from the IdP map; an SP map uses ACS_LOCATION instead, while SLS_LOCATION is read
     * from both.
     */
    public static final String SSO_LOCATION = "SSO_LOCATION";
    public static final String SLS_LOCATION = "SLS_LOCATION";
    /**
     * The value under this key is cast to an OpenSAML Credential, so storing a raw X509Certificate
     * here fails with ClassCastException.
     */
    public static final String CREDENTIAL = "CERT";
    public static final String ACS_LOCATION = "ACS_LOCATION";
    static {
        try {
            // Registers OpenSAML's builders, marshallers and global security configuration once
            // per class load; getKeyInfoGenerator below reads that configuration.
            DefaultBootstrap.bootstrap();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one SP EntityDescriptor: an SPSSODescriptor that declares signed AuthnRequests, one
     * default AssertionConsumerService at acsLocation, one SingleLogoutService at
     * slsLocation, and signing and encryption KeyDescriptors made from the same credential.
     */
    public static EntityDescriptor generateSPDescriptor(String entityId, String acsLocation, String slsLocation, Credential credential) {

        EntityDescriptor descriptor = (EntityDescriptor) SAMLUtil.buildXMLObject(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        descriptor.setEntityID(entityId);

        SPSSODescriptor desc = (SPSSODescriptor) SAMLUtil.buildXMLObject(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        desc.setAuthnRequestsSigned(true);
        desc.setWantAssertionsSigned(true); // SP, Assertion Signed
        KeyDescriptor signingDescriptor = (KeyDescriptor) SAMLUtil.buildXMLObject(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        signingDescriptor.setUse(UsageType.SIGNING);
        // Both key uses carry the same credential, so the SP publishes one key for both signing
        // and encryption.
        KeyDescriptor encryptionDescriptor = (KeyDescriptor) SAMLUtil.buildXMLObject(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        encryptionDescriptor.setUse(UsageType.ENCRYPTION);

        try {
            // The generator comes from the global security configuration set up by the bootstrap,
            // with no generator name given.
            KeyInfoGenerator gen = SecurityHelper.getKeyInfoGenerator(credential, Configuration.getGlobalSecurityConfiguration(), null);

            // generate is called once per KeyDescriptor because an OpenSAML XMLObject can have
            // only one parent; attaching the same KeyInfo to both descriptors would be rejected.
            signingDescriptor.setKeyInfo(gen.generate(credential));
            encryptionDescriptor.setKeyInfo(gen.generate(credential));
        } catch (org.opensaml.xml.security.SecurityException e) {
            // no metadata without its key
            throw new IllegalStateException(e);
        }
        desc.getKeyDescriptors().add(signingDescriptor);
        desc.getKeyDescriptors().add(encryptionDescriptor);

        AssertionConsumerService acs = (AssertionConsumerService) SAMLUtil.buildXMLObject(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        acs.setIsDefault(true);
        acs.setLocation(acsLocation);

        desc.getAssertionConsumerServices().add(acs);

        SingleLogoutService slo = (SingleLogoutService) SAMLUtil.buildXMLObject(SingleLogoutService.DEFAULT_ELEMENT_NAME);
        slo.setLocation(slsLocation);

        desc.getSingleLogoutServices().add(slo);

        descriptor.getRoleDescriptors().add(desc);

        return descriptor;
    }

    /**
     * Builds the IdP EntityDescriptor the same way as the SP one, but with an IDPSSODescriptor
     * holding a SingleSignOnService at ssoLocation and a SingleLogoutService at slsLocation; no
     * signing flags are set on this role.
     */
    public static EntityDescriptor generateIdPDescriptor(String entityId, String ssoLocation, String slsLocation,
            Credential credential) {

        EntityDescriptor descriptor = (EntityDescriptor) SAMLUtil.buildXMLObject(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        descriptor.setEntityID(entityId);

        IDPSSODescriptor desc = (IDPSSODescriptor) SAMLUtil.buildXMLObject(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);

        KeyDescriptor signingDescriptor = (KeyDescriptor) SAMLUtil.buildXMLObject(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        signingDescriptor.setUse(UsageType.SIGNING);
        KeyDescriptor encryptionDescriptor = (KeyDescriptor) SAMLUtil.buildXMLObject(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        encryptionDescriptor.setUse(UsageType.ENCRYPTION);

        try {
            KeyInfoGenerator gen = SecurityHelper.getKeyInfoGenerator(credential, Configuration.getGlobalSecurityConfiguration(), null);

            signingDescriptor.setKeyInfo(gen.generate(credential));
            encryptionDescriptor.setKeyInfo(gen.generate(credential));
        } catch (org.opensaml.xml.security.SecurityException e) {
            // no metadata without its key
            throw new IllegalStateException(e);
        }
        desc.getKeyDescriptors().add(signingDescriptor);
        desc.getKeyDescriptors().add(encryptionDescriptor);

        SingleSignOnService sso = (SingleSignOnService) SAMLUtil.buildXMLObject(SingleSignOnService.DEFAULT_ELEMENT_NAME);
        sso.setLocation(ssoLocation);
        desc.getSingleSignOnServices().add(sso);

        SingleLogoutService slo = (SingleLogoutService) SAMLUtil.buildXMLObject(SingleLogoutService.DEFAULT_ELEMENT_NAME);
        slo.setLocation(slsLocation);
        desc.getSingleLogoutServices().add(slo);

        descriptor.getRoleDescriptors().add(desc);

        return descriptor;
    }

    /**
     * SP가 여러개인 조직인 경우도 가능하도록 하여야 한다.
     * @param compcode(organization), idpEntity(IdP meta data), spEntities(SP meta data list)
     * @return IdP descriptor and nested SP descriptors
     */
    public static EntitiesDescriptor generateDescriptor(String compcode, Map idpEntity, List spEntities) {
        
        // Outer container: it carries the ID, expiry and organisation name, and holds the IdP
        // descriptor directly.
        EntitiesDescriptor parentDesc = (EntitiesDescriptor) SAMLUtil.buildXMLObject(EntitiesDescriptor.DEFAULT_ELEMENT_NAME);
        parentDesc.setID(Util.createID());
        // Expiry is computed at call time, so metadata generated now stays valid for exactly one
        // year from this moment.
        parentDesc.setValidUntil(new DateTime().plusYears(1)); // 유효기간
        parentDesc.setName(compcode); // idp 소속 조직 코드 
        
        //IDP 
        String siteNm = (String)idpEntity.get(SITE_NAME);
        // A map lookup returns null for a missing key, and that null is passed on into the
        // descriptor unchanged.
        String ssoLocation = (String)idpEntity.get(SSO_LOCATION);
        String slsLocation = (String)idpEntity.get(SLS_LOCATION);
        Credential credential = (Credential)idpEntity.get(CREDENTIAL);
        EntityDescriptor idpDescriptor = generateIdPDescriptor(siteNm, ssoLocation, slsLocation, credential);
        parentDesc.getEntityDescriptors().add(idpDescriptor);
        
        //SP
        EntitiesDescriptor spDescs = (EntitiesDescriptor)SAMLUtil.buildXMLObject(EntitiesDescriptor.DEFAULT_ELEMENT_NAME);
        
        // SP maps are turned into descriptors in list order inside a second EntitiesDescriptor;
        // with an empty list that container is still added, just empty. For the two SP maps in
        // main it holds two EntityDescriptors.
        for(int i = 0; i < spEntities.size(); i++)
        {
        	Map spEntity = (Map)spEntities.get(i);
	        siteNm = (String)spEntity.get(SITE_NAME);
	        String acsLocation = (String)spEntity.get(ACS_LOCATION);
	        slsLocation = (String)spEntity.get(SLS_LOCATION);
	        credential = (Credential)spEntity.get(CREDENTIAL);
	        EntityDescriptor spDescriptor = generateSPDescriptor(siteNm, acsLocation, slsLocation, credential);
	        spDescs.getEntityDescriptors().add(spDescriptor);
        }
        // The nested SP container is added after the IdP EntityDescriptor, so the IdP entry comes
        // first in the tree.
        parentDesc.getEntitiesDescriptors().add(spDescs);

        return parentDesc;
    }

    /**
     * Builds one IdP map and two SP maps from DER certificates, generates the metadata tree for
     * organisation POLICE and prints it as XML.
     */
    public static void main(String[] args) {
        
    	String keysDIR = "d:/work/saml/cert/";
    	
        //IDP
        String certFilePath = keysDIR + "signCert.der";
        X509Certificate cert = Util.getCert(certFilePath);        
        CredentialRepository.getPrivateKey(keysDIR+"signPri.key", "<PRIVATE_KEY_PASSWORD>");       
        
        Map idpEntity = new HashMap();
        String siteNm = "TEST_IDP";
        String ssoLocation = "http://203.0.113.10:9001/IDP/sso/Request.jsp";
        String slsLocation = "http://203.0.113.10:9001/IDP/sso/IDPLogout.jsp";
        Credential credential = CredentialRepository.createCredential(siteNm, cert);
        idpEntity.put(SITE_NAME, siteNm);
        idpEntity.put(SSO_LOCATION, ssoLocation);
        idpEntity.put(SLS_LOCATION, slsLocation);
        idpEntity.put(CREDENTIAL, credential);
        
        
        List spEntities = new ArrayList();

        //SP1
        Map spEntity = new HashMap();
        // The map is added before it is filled; the list keeps a reference to the same map, so the
        // puts below still reach it.
        spEntities.add(spEntity);

        siteNm = "TEST_SP";
        String acsLocation = "http://203.0.113.10:9000/SP/sso/Response.jsp";
        slsLocation = "http://203.0.113.10:9000/SP/sso/SPLogout.jsp";
        certFilePath = keysDIR + "kmCert.der";
        cert = Util.getCert(certFilePath);        
        credential = CredentialRepository.createCredential(siteNm, cert);
        
        spEntity.put(SITE_NAME, siteNm);
        spEntity.put(ACS_LOCATION, acsLocation);
        spEntity.put(SLS_LOCATION, slsLocation);
        spEntity.put(CREDENTIAL, credential);
        
        //SP2 
        spEntity = new HashMap();
        spEntities.add(spEntity);

        siteNm = "TEST_SP2";
        acsLocation = "http://203.0.113.10:9010/SP2/sso/Response.jsp";
        slsLocation = "http://203.0.113.10:9010/SP2/sso/SPLogout.jsp";
        // Both SPs load the same certificate file, so their KeyDescriptors are built from the same
        // certificate.
        certFilePath = keysDIR + "kmCert.der";
        cert = Util.getCert(certFilePath);        
        credential = CredentialRepository.createCredential(siteNm, cert);
        
        spEntity.put(SITE_NAME, siteNm);
        spEntity.put(ACS_LOCATION, acsLocation);
        spEntity.put(SLS_LOCATION, slsLocation);
        spEntity.put(CREDENTIAL, credential);
    	
    	EntitiesDescriptor descriptor = generateDescriptor("POLICE", idpEntity, spEntities);
      
        try {
            // Marshalling must happen first, because getDOM() returns null for an object that has
            // never been marshalled.
            SAMLUtil.checkAndMarshall(descriptor);
            
            String s = Util.domToStr(descriptor.getDOM().getOwnerDocument(), true);
            System.out.println(s);
        } catch (MarshallingException e) {
            e.printStackTrace();
        }
    }
}
