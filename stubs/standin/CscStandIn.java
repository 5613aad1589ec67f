/*
 * Stand-in, for tests and local tries only, for the outside servers of the gateway: the remote
 * signing service (CSC API v0), an RFC 3161 time-stamping authority and the CA's CRL distribution
 * point and OCSP responder. It makes its own CA, signer and TSA keys at start and listens on
 * loopback only. Usage: CscStandIn [port, default 8090] [access token, default standin-token].
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CscStandIn {

	public static final String SEAL_CREDENTIAL = "seal-implicit";
	public static final String OTP_CREDENTIAL = "sign-explicit-otp";
	private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
	private static final long DAY = 86400000L;

	/** Base URL, http://localhost:port; the TSA is at url + "/tsa". */
	public final String url;
	private final String authorization;
	private final Map<String, String> authModes = Map.of(SEAL_CREDENTIAL, "implicit", OTP_CREDENTIAL, "explicit");
	private final Map<String, String> sads = new ConcurrentHashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private final KeyPair caKey;
	private final KeyPair signerKey;
	private final X509CertificateHolder caCert;
	private final X509CertificateHolder signerCert;
	private final TimeStampResponseGenerator timestamps;

	public CscStandIn (int port, String token) throws Exception {
		authorization = "Bearer " + token;
		caKey = newKey();
		signerKey = newKey();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		url = "http://localhost:" + server.getAddress().getPort();
		X500Name ca = new X500Name("CN=Stand-in CA");
		caCert = issue(ca, caKey.getPublic(), ca, new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
				new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign).getEncoded()));
		GeneralName crl = new GeneralName(GeneralName.uniformResourceIdentifier, url + "/crl");
		GeneralName ocsp = new GeneralName(GeneralName.uniformResourceIdentifier, url + "/ocsp");
		signerCert = issue(new X500Name("CN=Stand-in Seal"), signerKey.getPublic(), ca,
				new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation).getEncoded()),
				new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
						new DistributionPoint(new DistributionPointName(new GeneralNames(crl)), null, null) }).getEncoded()),
				new Extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp, ocsp).getEncoded()));
		KeyPair tsaKey = newKey();
		X509CertificateHolder tsaCert = issue(new X500Name("CN=Stand-in TSA"), tsaKey.getPublic(), ca,
				new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey.getPrivate(), tsaCert),
				digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier("1.2.3.4.1"));
		tokens.addCertificates(new CollectionStore<X509CertificateHolder>(List.of(tsaCert, caCert)));
		timestamps = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

		server.createContext("/csc/v0/", this::csc);
		server.createContext("/tsa", exchange -> binary(exchange, "application/timestamp-reply",
				body -> timestamps.generate(new TimeStampRequest(body), new BigInteger(63, random), new Date()).getEncoded()));
		server.createContext("/crl", exchange -> binary(exchange, "application/pkix-crl", body -> {
			// This CRL lists no revoked certificates, whereas a real CA's CRL names the ones it
			// has revoked.
			X509v2CRLBuilder builder = new X509v2CRLBuilder(ca, new Date());
			builder.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
			return builder.build(signer(caKey.getPrivate())).getEncoded();
		}));
		server.createContext("/ocsp", exchange -> binary(exchange, "application/ocsp-response", body -> {
			BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(ca));
			for (Req request : new OCSPReq(body).getRequestList()) {
				// Answers GOOD for any serial under this CA without a status lookup, unlike a real
				// responder, which reports revoked certificates as revoked.
				builder.addResponse(request.getCertID(), request.getCertID().matchesIssuer(caCert, digests) ? CertificateStatus.GOOD : new UnknownStatus());
			}
			return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
					builder.build(signer(caKey.getPrivate()), new X509CertificateHolder[] { caCert }, new Date())).getEncoded();
		}));
		server.start();
	}

	public static void main(String[] args) throws Exception {
		CscStandIn standIn = new CscStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : "standin-token");
		System.out.println("stand-in listening on " + standIn.url + "; Authorization: " + standIn.authorization
				+ "; credentials: " + SEAL_CREDENTIAL + " (implicit), " + OTP_CREDENTIAL + " (explicit, online OTP)");
	}

	/**
	 * The CSC v0 calls: credentials/list, info, authorize, sendOTP and signatures/signHash.
	 */
	@SuppressWarnings("unchecked")
	private void csc(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject response = new JSONObject();
		try {
			JSONObject request = (JSONObject) new JSONParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String credentialId = (String) request.get("credentialID");
			String path = exchange.getRequestURI().getPath();
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				response = error("invalid_token", "Invalid access token");
			} else if (path.endsWith("/credentials/list")) {
				JSONArray ids = new JSONArray();
				ids.addAll(authModes.keySet());
				response.put("credentialIDs", ids);
			} else if (!authModes.containsKey(credentialId)) {
				status = 400;
				response = error("invalid_request", "Invalid parameter credentialID");
			} else if (path.endsWith("/credentials/info")) {
				JSONArray algo = new JSONArray();
				algo.add(SHA256_WITH_RSA);
				JSONArray certificates = new JSONArray();
				certificates.add(Base64.getEncoder().encodeToString(signerCert.getEncoded()));
				certificates.add(Base64.getEncoder().encodeToString(caCert.getEncoded()));
				response.put("key", new JSONObject(Map.of("algo", algo)));
				response.put("cert", new JSONObject(Map.of("certificates", certificates)));
				if (Boolean.TRUE.equals(request.get("authInfo"))) {
					response.put("authMode", authModes.get(credentialId));
					if (authModes.get(credentialId).equals("explicit")) {
						response.put("OTP", new JSONObject(Map.of("type", "online")));
					}
				}
			} else if (path.endsWith("/credentials/authorize")) {
				// Issues a SAD without checking any PIN or OTP, even for the explicit credential,
				// unlike a real CSC service, which checks them first.
				String sad = UUID.randomUUID().toString();
				sads.put(sad, credentialId + request.get("hash"));
				response.put("SAD", sad);
			} else if (path.endsWith("/signatures/signHash")) {
				if (!(credentialId + request.get("hash")).equals(sads.remove(String.valueOf(request.get("SAD"))))) {
					status = 400;
					response = error("invalid_request", "Invalid parameter SAD");
				} else if (!SHA256_WITH_RSA.equals(request.get("signAlgo"))) {
					status = 400;
					response = error("invalid_request", "Invalid parameter signAlgo");
				} else {
					JSONArray signatures = new JSONArray();
					for (Object hash : (JSONArray) request.get("hash")) {
						Signature rsa = Signature.getInstance("NONEwithRSA");
						rsa.initSign(signerKey.getPrivate());
						rsa.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
								Base64.getDecoder().decode((String) hash)).getEncoded());
						signatures.add(Base64.getEncoder().encodeToString(rsa.sign()));
					}
					response.put("signatures", signatures);
				}
			} else if (path.endsWith("/credentials/sendOTP")) {
				// Returns 204 without sending anything, whereas a real CSC service delivers a
				// one-time password to the user here.
				status = 204;
			} else {
				status = 404;
				response = error("invalid_request", "Unknown endpoint " + path);
			}
		} catch (Exception ex) {
			status = 400;
			response = error("invalid_request", ex.toString());
		}
		reply(exchange, status, "application/json", status == 204 ? null : response.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	private static JSONObject error(String error, String description) {
		JSONObject json = new JSONObject();
		json.put("error", error);
		json.put("error_description", description);
		return json;
	}

	private interface Answer {
		byte[] to(byte[] request) throws Exception;
	}

	/** Answers a DER request with a DER response, or 400 with the fault as text. */
	private static void binary(HttpExchange exchange, String type, Answer answer) throws IOException {
		try {
			byte[] response = answer.to(exchange.getRequestBody().readAllBytes());
			reply(exchange, 200, type, response);
		} catch (Exception ex) {
			reply(exchange, 400, "text/plain", ex.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private X509CertificateHolder issue(X500Name subject, PublicKey key, X500Name issuer, Extension... extensions) throws Exception {
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, random),
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY), subject, key);
		for (Extension extension : extensions) {
			builder.addExtension(extension);
		}
		return builder.build(signer(caKey.getPrivate()));
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}

	private static KeyPair newKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}
}
