// Stand-in for a SAML 2.0 identity provider (the company's single sign-on server). It serves its
// metadata and logs in the users of a small configured user file: for a right password it issues
// a SAML response signed with its own RSA key (XML signature), as a form that posts it to the
// server's SAML login. Nothing is fetched from outside this machine.
package com.melnevo.core.authenticate.saml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves from configuration: "saml.port", "saml.users" (a file with one user a line,
 * "name:password:firstName:lastName:mail"), "saml.key-file" (the key pair, made on first start),
 * "saml.acs-url" (where responses are posted), "saml.sp-entity-id" (the server's entity id, the
 * audience of the responses) and optionally "saml.entity-id". GET /metadata gives the metadata;
 * POST /sso with the form fields user and password logs a user in.
 */
public class SamlIdentityProviderStandIn {

	/** The SAML assertion namespace. */
	private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	/** The SAML protocol namespace. */
	private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";

	/** The users: name to password, first name, last name and mail. */
	private final Map<String, String[]> users = new HashMap<>();

	/** The signing key pair. */
	private final KeyPair keyPair;

	/** The entity id. */
	private final String entityId;

	/** Where responses are posted. */
	private final String acsUrl;

	/** The entity id of the service provider, the audience of the responses. */
	private final String serviceProviderEntityId;

	/** The HTTP server. */
	private final HttpServer server;

	/** Starts the identity provider as configured; {@link #stop()} ends it. */
	public SamlIdentityProviderStandIn(Properties properties) throws IOException, GeneralSecurityException {
		int port = Integer.parseInt(properties.getProperty("saml.port"));
		entityId = properties.getProperty("saml.entity-id", "http://127.0.0.1:" + port + "/idp");
		acsUrl = properties.getProperty("saml.acs-url");
		serviceProviderEntityId = properties.getProperty("saml.sp-entity-id");
		for (String line : Files.readAllLines(new File(properties.getProperty("saml.users")).toPath())) {
			String[] parts = line.split(":", 5);
			if (parts.length == 5) {
				users.put(parts[0], parts);
			}
		}
		keyPair = loadOrCreateKeyPair(new File(properties.getProperty("saml.key-file")));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/metadata", exchange -> respond(exchange, 200, "application/samlmetadata+xml",
				createMetadata()));
		server.createContext("/sso", this::handleLogin);
		server.start();
	}

	/** Stops the server. */
	public void stop() {
		server.stop(0);
	}

	/** Reads the key pair from the file (two Base64 lines: private, public), or makes and writes it. */
	private static KeyPair loadOrCreateKeyPair(File file) throws IOException, GeneralSecurityException {
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		if (file.exists()) {
			List<String> lines = Files.readAllLines(file.toPath());
			return new KeyPair(
					keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(lines.get(1)))),
					keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines.get(0)))));
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		Files.writeString(file.toPath(), Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()) + "\n"
				+ Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()) + "\n");
		return keyPair;
	}

	/** Returns the metadata: entity id, signing key and login URL. */
	private String createMetadata() {
		RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
		return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + entityId
				+ "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"" + PROTOCOL_NS + "\">"
				+ "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ "<ds:KeyValue><ds:RSAKeyValue><ds:Modulus>" + toBase64(key.getModulus().toByteArray())
				+ "</ds:Modulus><ds:Exponent>" + toBase64(key.getPublicExponent().toByteArray())
				+ "</ds:Exponent></ds:RSAKeyValue></ds:KeyValue></ds:KeyInfo></md:KeyDescriptor>"
				+ "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\""
				+ entityId.replaceFirst("/idp$", "/sso") + "\"/></md:IDPSSODescriptor></md:EntityDescriptor>";
	}

	/** Checks the posted user and password and answers with the form that posts the signed response. */
	private void handleLogin(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
		}
		String[] user = users.get(form.get("user"));
		if (user == null || !user[1].equals(form.get("password"))) {
			respond(exchange, 401, "text/plain", "Wrong user name or password.");
			return;
		}
		String samlResponse;
		try {
			samlResponse = Base64.getEncoder().encodeToString(createSignedResponse(user)
					.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException | javax.xml.crypto.MarshalException
				| javax.xml.crypto.dsig.XMLSignatureException | javax.xml.parsers.ParserConfigurationException
				| javax.xml.transform.TransformerException e) {
			throw new IOException("Could not sign the response", e);
		}
		respond(exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" "
				+ "action=\"" + acsUrl + "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + samlResponse
				+ "\"/></form></body></html>");
	}

	/** Creates the response for the user, signed over the whole response. */
	private String createSignedResponse(String[] user) throws GeneralSecurityException,
			javax.xml.crypto.MarshalException, javax.xml.crypto.dsig.XMLSignatureException,
			javax.xml.parsers.ParserConfigurationException, javax.xml.transform.TransformerException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().newDocument();
		Instant now = Instant.now();
		String id = "_" + UUID.randomUUID();
		Element response = document.createElementNS(PROTOCOL_NS, "samlp:Response");
		response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", PROTOCOL_NS);
		response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", ASSERTION_NS);
		response.setAttribute("ID", id);
		response.setAttribute("Version", "2.0");
		response.setAttribute("IssueInstant", now.toString());
		response.setAttribute("Destination", acsUrl);
		document.appendChild(response);
		Element issuer = appendElement(response, ASSERTION_NS, "saml:Issuer", entityId);
		Element status = appendElement(response, PROTOCOL_NS, "samlp:Status", null);
		appendElement(status, PROTOCOL_NS, "samlp:StatusCode", null).setAttribute("Value",
				"urn:oasis:names:tc:SAML:2.0:status:Success");
		Element assertion = appendElement(response, ASSERTION_NS, "saml:Assertion", null);
		assertion.setAttribute("ID", "_" + UUID.randomUUID());
		assertion.setAttribute("Version", "2.0");
		assertion.setAttribute("IssueInstant", now.toString());
		appendElement(assertion, ASSERTION_NS, "saml:Issuer", entityId);
		Element subject = appendElement(assertion, ASSERTION_NS, "saml:Subject", null);
		appendElement(subject, ASSERTION_NS, "saml:NameID", user[0]);
		Element conditions = appendElement(assertion, ASSERTION_NS, "saml:Conditions", null);
		conditions.setAttribute("NotBefore", now.toString());
		conditions.setAttribute("NotOnOrAfter", now.plusSeconds(300).toString());
		appendElement(appendElement(conditions, ASSERTION_NS, "saml:AudienceRestriction", null), ASSERTION_NS,
				"saml:Audience", serviceProviderEntityId);
		Element attributes = appendElement(assertion, ASSERTION_NS, "saml:AttributeStatement", null);
		String[] names = { "givenName", "sn", "mail" };
		for (int i = 0; i < names.length; i++) {
			Element attribute = appendElement(attributes, ASSERTION_NS, "saml:Attribute", null);
			attribute.setAttribute("Name", names[i]);
			appendElement(attribute, ASSERTION_NS, "saml:AttributeValue", user[i + 2]);
		}

		response.setIdAttributeNS(null, "ID", true);
		XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
		Reference reference = signatureFactory.newReference("#" + id,
				signatureFactory.newDigestMethod(DigestMethod.SHA256, null),
				List.of(signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						signatureFactory.newTransform(CanonicalizationMethod.EXCLUSIVE,
								(TransformParameterSpec) null)),
				null, null);
		SignedInfo signedInfo = signatureFactory.newSignedInfo(
				signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
						(C14NMethodParameterSpec) null),
				signatureFactory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				List.of(reference));
		KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
		signatureFactory.newXMLSignature(signedInfo,
				keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newKeyValue(keyPair.getPublic()))))
				.sign(new DOMSignContext(keyPair.getPrivate(), response, issuer.getNextSibling()));

		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/** Appends a child element with the text (if not null) and returns it. */
	private static Element appendElement(Element parent, String namespace, String qualifiedName, String text) {
		Element element = parent.getOwnerDocument().createElementNS(namespace, qualifiedName);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}

	/** Returns the bytes in Base64. */
	private static String toBase64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** Sends the answer. */
	private static void respond(HttpExchange exchange, int status, String contentType, String body)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

	/** Starts the identity provider with the properties file given as the only argument. */
	public static void main(String[] args) throws IOException, GeneralSecurityException {
		Properties properties = new Properties();
		try (InputStream input = new FileInputStream(args[0])) {
			properties.load(input);
		}
		new SamlIdentityProviderStandIn(properties);
		System.out.println("SAML identity provider stand-in listening on port " + properties.getProperty("saml.port"));
	}
}
