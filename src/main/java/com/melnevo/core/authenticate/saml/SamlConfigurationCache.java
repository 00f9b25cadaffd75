package com.melnevo.core.authenticate.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.service.authentication.NotAuthenticatedException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Validates SAML 2.0 responses against the configured identity providers, whose metadata (entity
 * id and signing key) it fetches once per metadata URL and keeps.
 */
public class SamlConfigurationCache {

	/** The SAML assertion namespace. */
	private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	/** The SAML protocol namespace. */
	private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";

	/** The SAML metadata namespace. */
	private static final String METADATA_NS = "urn:oasis:names:tc:SAML:2.0:metadata";

	/** The status code of a successful response. */
	private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	/** The single instance. */
	private static final SamlConfigurationCache INSTANCE = new SamlConfigurationCache();

	/** The metadata of the identity providers by metadata URL. */
	private final Map<String, IdpMetadata> metadataByUrl = new HashMap<>();

	/** Returns the single instance. */
	public static SamlConfigurationCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the user of the SAML response (URL-encoded Base64 as posted), which must be signed by
	 * one of the configured identity providers, be successful, be still valid and be meant for this server.
	 */
	public SamlUser getUserFromResponse(String samlResponse, List<SamlAuthenticationOption> samlServers)
			throws ServiceException {
		Element response = parse(samlResponse).getDocumentElement();
		if (!PROTOCOL_NS.equals(response.getNamespaceURI()) || !"Response".equals(response.getLocalName())) {
			throw new BadRequestException("Invalid SAML response: the root element is no SAML Response.");
		}
		String issuer = getText(response, ASSERTION_NS, "Issuer");
		for (SamlAuthenticationOption samlServer : samlServers) {
			IdpMetadata metadata = getMetadata(samlServer.idpMetadataUrl);
			if (metadata.entityId.equals(issuer)) {
				checkSignature(response, metadata.signingKey);
				checkStatusAndValidity(response, samlServer.serviceProviderEntityId);
				return createUser(response, samlServer);
			}
		}
		throw new NotAuthenticatedException("The SAML response comes from an unknown identity provider: " + issuer);
	}

	/** Decodes and parses the response. */
	private static Document parse(String samlResponse) throws BadRequestException {
		try {
			byte[] xml = Base64.getMimeDecoder().decode(URLDecoder.decode(samlResponse, StandardCharsets.UTF_8));
			return parseXml(xml);
		} catch (IllegalArgumentException | IOException | SAXException e) {
			throw new BadRequestException("Invalid SAML response: " + e.getMessage(), e);
		}
	}

	/** Parses XML without document type declarations. */
	private static Document parseXml(byte[] xml) throws IOException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("The XML parser cannot be configured", e);
		}
	}

	/** Checks that the response carries a valid signature of the key over the whole response. */
	private static void checkSignature(Element response, PublicKey signingKey) throws ServiceException {
		NodeList signatures = response.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0 || signatures.item(0).getParentNode() != response) {
			throw new NotAuthenticatedException("The SAML response is not signed.");
		}
		response.setIdAttributeNS(null, "ID", true);
		DOMValidateContext context = new DOMValidateContext(signingKey, signatures.item(0));
		try {
			XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
			List<?> references = signature.getSignedInfo().getReferences();
			if (references.size() != 1
					|| !("#" + response.getAttribute("ID")).equals(((Reference) references.get(0)).getURI())
					|| !signature.validate(context)) {
				throw new NotAuthenticatedException("The signature of the SAML response is not valid.");
			}
		} catch (MarshalException | XMLSignatureException e) {
			throw new NotAuthenticatedException("The signature of the SAML response is not valid: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Checks that the response reports success and that its assertion has not expired and names this service provider
	 * as its audience.
	 */
	private static void checkStatusAndValidity(Element response, String serviceProviderEntityId)
			throws ServiceException {
		Element statusCode = getElement(response, PROTOCOL_NS, "StatusCode");
		if (statusCode == null || !SUCCESS.equals(statusCode.getAttribute("Value"))) {
			throw new NotAuthenticatedException("The identity provider did not log the user in.");
		}
		Element conditions = getElement(response, ASSERTION_NS, "Conditions");
		if (conditions == null) {
			throw new BadRequestException("Invalid SAML response: the assertion has no conditions.");
		}
		NodeList audiences = conditions.getElementsByTagNameNS(ASSERTION_NS, "Audience");
		boolean forThisServer = false;
		for (int i = 0; i < audiences.getLength(); i++) {
			forThisServer |= audiences.item(i).getTextContent().trim().equals(serviceProviderEntityId);
		}
		if (!forThisServer) {
			throw new NotAuthenticatedException("The SAML response is meant for another service provider.");
		}
		try {
			Instant now = Instant.now();
			String notBefore = conditions.getAttribute("NotBefore");
			if ((!notBefore.isEmpty() && now.isBefore(Instant.parse(notBefore).minusSeconds(60)))
					|| !now.isBefore(Instant.parse(conditions.getAttribute("NotOnOrAfter")))) {
				throw new NotAuthenticatedException("The SAML response is not valid at this time.");
			}
		} catch (DateTimeParseException e) {
			throw new BadRequestException("Invalid SAML response: " + e.getMessage(), e);
		}
	}

	/** Creates the user from the subject and the attributes of the assertion. */
	private static SamlUser createUser(Element response, SamlAuthenticationOption samlServer)
			throws BadRequestException {
		Map<String, String> attributes = new HashMap<>();
		NodeList attributeElements = response.getElementsByTagNameNS(ASSERTION_NS, "Attribute");
		for (int i = 0; i < attributeElements.getLength(); i++) {
			Element attribute = (Element) attributeElements.item(i);
			String value = getText(attribute, ASSERTION_NS, "AttributeValue");
			if (value != null) {
				attributes.put(attribute.getAttribute("Name"), value);
			}
		}
		String userName = getText(response, ASSERTION_NS, "NameID");
		if (samlServer.userNameAttribute != null) {
			userName = attributes.get(samlServer.userNameAttribute);
		}
		if (userName == null || userName.isEmpty()) {
			throw new BadRequestException("The SAML response names no user.");
		}
		return new SamlUser(userName, samlServer, attributes);
	}

	/** Returns the metadata from the URL, fetching it on first use. */
	private synchronized IdpMetadata getMetadata(String metadataUrl) throws InternalServiceException {
		IdpMetadata metadata = metadataByUrl.get(metadataUrl);
		if (metadata == null) {
			metadata = fetchMetadata(metadataUrl);
			metadataByUrl.put(metadataUrl, metadata);
		}
		return metadata;
	}

	/** Fetches and reads the entity id and the RSA signing key of the identity provider. */
	private static IdpMetadata fetchMetadata(String metadataUrl) throws InternalServiceException {
		try {
			HttpResponse<byte[]> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
					.send(HttpRequest.newBuilder(URI.create(metadataUrl)).build(),
							HttpResponse.BodyHandlers.ofByteArray());
			if (response.statusCode() != 200) {
				throw new IOException("HTTP status " + response.statusCode());
			}
			Element descriptor = parseXml(response.body()).getDocumentElement();
			if (!METADATA_NS.equals(descriptor.getNamespaceURI())) {
				throw new IOException("no SAML metadata");
			}
			Element keyDescriptor = descriptor;
			NodeList keyDescriptors = descriptor.getElementsByTagNameNS(METADATA_NS, "KeyDescriptor");
			for (int i = 0; i < keyDescriptors.getLength(); i++) {
				String use = ((Element) keyDescriptors.item(i)).getAttribute("use");
				if (use.isEmpty() || "signing".equals(use)) {
					keyDescriptor = (Element) keyDescriptors.item(i);
					break;
				}
			}
			BigInteger modulus = new BigInteger(1, Base64.getMimeDecoder()
					.decode(getText(keyDescriptor, XMLSignature.XMLNS, "Modulus")));
			BigInteger exponent = new BigInteger(1, Base64.getMimeDecoder()
					.decode(getText(keyDescriptor, XMLSignature.XMLNS, "Exponent")));
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
			return new IdpMetadata(descriptor.getAttribute("entityID"), key);
		} catch (IOException | SAXException | GeneralSecurityException | IllegalArgumentException
				| NullPointerException e) {
			throw new InternalServiceException(
					"Could not read the identity provider's metadata from " + metadataUrl + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InternalServiceException("Interrupted while reading " + metadataUrl, e);
		}
	}

	/** Returns the first descendant element of that name, or null. */
	private static Element getElement(Element parent, String namespace, String localName) {
		NodeList elements = parent.getElementsByTagNameNS(namespace, localName);
		if (elements.getLength() == 0) {
			return null;
		}
		return (Element) elements.item(0);
	}

	/** Returns the trimmed text of the first descendant element of that name, or null. */
	private static String getText(Element parent, String namespace, String localName) {
		Element element = getElement(parent, namespace, localName);
		if (element == null) {
			return null;
		}
		return element.getTextContent().trim();
	}

	/** What the metadata of an identity provider says. */
	private static class IdpMetadata {

		/** The entity id, which responses name as issuer. */
		private final String entityId;

		/** The key that signs the responses. */
		private final PublicKey signingKey;

		/** Constructor. */
		private IdpMetadata(String entityId, PublicKey signingKey) {
			this.entityId = entityId;
			this.signingKey = signingKey;
		}
	}
}
