/*
 * Loads the SAML metadata file once into an EntitiesDescriptor and answers role lookups on it: the
 * IdP descriptor, an SP descriptor by entity ID, whether this site is the IdP, and the company
 * code. A load failure does not throw; it leaves metadata null and keeps the error, and
 * getMetadata attaches that error as the cause of the SSOException raised on each later lookup.
 * getInstance builds a new repository whenever the cached one has no metadata, so a failed load is
 * retried on the next call.
 */
package com.nortenor.metadata;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.parse.BasicParserPool;
import org.w3c.dom.Element;

import com.nortenor.config.SSOConfig;
import com.nortenor.exception.SSOException;

/**
 * The metadata file named by <code>metadata.path</code> (home relative), in MetaGenerator's shape:
 * EntitiesDescriptor Name=company code, the IdP EntityDescriptor, a nested EntitiesDescriptor of SPs.
 */
public class MetadataRepository {
	private final static Logger log = Logger.getLogger(MetadataRepository.class);

	public static final String METADATA_PATH = "metadata.path";

	private static MetadataRepository instance = null;

	static {
		try {
			// Bootstraps OpenSAML only when no EntityDescriptor builder exists yet; that bootstrap
			// also fills the unmarshaller factory used below.
			if (Configuration.getBuilderFactory().getBuilder(EntityDescriptor.DEFAULT_ELEMENT_NAME) == null) {
				DefaultBootstrap.bootstrap();
			}
		} catch (ConfigurationException e) {
			log.error("OpenSAML bootstrap failed", e);
		}
	}

	private EntitiesDescriptor metadata = null;
	private Exception loadError = null;

	private MetadataRepository() {
		String path = SSOConfig.getInstance().getHomeDirPath(METADATA_PATH);
		try {
			if (path == null) throw new SSOException(METADATA_PATH + " is not set");
			BasicParserPool parser = new BasicParserPool();
			// The unmarshaller is looked up by the root element's namespaced QName, so the parser
			// keeps namespaces.
			parser.setNamespaceAware(true);
			InputStream in = new FileInputStream(path);
			try {
				Element root = parser.parse(in).getDocumentElement();
				// The cast requires the root to be an EntitiesDescriptor; a bare EntityDescriptor
				// root fails here and is kept as loadError.
				metadata = (EntitiesDescriptor) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
			} finally {
				in.close();
			}
			log.info("metadata loaded: " + path);
		} catch (Exception e) {
			log.error("cannot load metadata " + path, e);
			loadError = e;
		}
	}

	public static synchronized MetadataRepository getInstance() {
		// A failed load is retried: the file is read again on each call until it loads.
		if (instance == null || instance.metadata == null) {
			instance = new MetadataRepository();
		}
		return instance;
	}

	/**
	 * A freshly read repository, not cached.
	 */
	public static MetadataRepository getInstanceTest() {
		return new MetadataRepository();
	}

	/**
	 * Whether this site is the IdP of the metadata.
	 */
	public boolean isIDP() {
		try {
			// Missing metadata or a missing IdP both count as not the IdP.
			return ((EntityDescriptor) getIDPDescriptor().getParent()).getEntityID().equals(SSOConfig.getSiteName());
		} catch (SSOException e) {
			return false;
		}
	}

	public IDPSSODescriptor getIDPDescriptor() throws SSOException {
		RoleDescriptor role = findRole(getMetadata(), null, IDPSSODescriptor.class);
		if (role == null) throw new SSOException("no IdP in the metadata");
		return (IDPSSODescriptor) role;
	}

	public SPSSODescriptor getSPDescriptor(String entityId) throws SSOException {
		RoleDescriptor role = findRole(getMetadata(), entityId, SPSSODescriptor.class);
		if (role == null) throw new SSOException("unknown SP: " + entityId);
		return (SPSSODescriptor) role;
	}

	/**
	 * The company code: Name of the outer EntitiesDescriptor.
	 */
	public String getCompCode() {
		return metadata == null ? null : metadata.getName();
	}

	private EntitiesDescriptor getMetadata() throws SSOException {
		if (metadata == null) throw new SSOException("no metadata", loadError);
		return metadata;
	}

	/**
	 * The first role of that type (of that entity, when given), nested descriptors included.
	 */
	private static RoleDescriptor findRole(EntitiesDescriptor entities, String entityId, Class type) {
		for (Iterator it = entities.getEntityDescriptors().iterator(); it.hasNext();) {
			EntityDescriptor entity = (EntityDescriptor) it.next();
			// A null entityId matches every entity, so the IdP lookup returns the first IdP role
			// found anywhere.
			if (entityId != null && !entityId.equals(entity.getEntityID())) continue;
			for (Iterator roles = entity.getRoleDescriptors().iterator(); roles.hasNext();) {
				RoleDescriptor role = (RoleDescriptor) roles.next();
				if (type.isInstance(role)) return role;
			}
		}
		// Entities at this level are searched before nested descriptors, depth first; for an SP
		// ID, the outer IdP entity is skipped by its ID and the nested SP group is searched next.
		for (Iterator it = entities.getEntitiesDescriptors().iterator(); it.hasNext();) {
			RoleDescriptor role = findRole((EntitiesDescriptor) it.next(), entityId, type);
			if (role != null) return role;
		}
		return null;
	}
}
