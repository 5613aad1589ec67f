/*
 * Calls a CSC v0 remote signing service over HTTP with JSON bodies, one method per endpoint. Each
 * call sends the stored access token as the Authorization header, posts to the stored base URL
 * plus the endpoint path and parses the reply as a JSON object. When the status is not the
 * expected one, it throws CscApiException holding that JSON. Signing needs the calls in order:
 * getCredentialInfo for certificates and algorithm, getCredentialsAuthorize for a SAD bound to the
 * hashes, then signHash with that SAD and the same hashes. The object holds no other state, and
 * the controller builds a new one per request.
 */
package com.selladex.document.signing.gateway.csc;

import com.selladex.document.signing.gateway.exception.CscApiException;
import com.selladex.document.signing.gateway.http.HTTPClient;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class CscApi {

	private String accessToken;
	/**
	 * Base URL to which every method appends its /csc/v0/... path.
	 */
	private String cscEndpoint;

	public CscApi (String accessToken, String cscEndpoint) {
		this.accessToken = accessToken;
		this.cscEndpoint = cscEndpoint;
	}
	
	/**
	 * Lists the credential IDs available to the token, sending certificateType as clientData.
	 */
	public String[] getCredentialIDs (String certificateType) throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", MediaType.APPLICATION_JSON_VALUE);
		reqHeaders.put(HttpHeaders.AUTHORIZATION, accessToken);
		
		JSONObject body = new JSONObject();
		body.put("clientData", certificateType);
		
		HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/credentials/list", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());
		JSONParser responseParser = new JSONParser();
		// The body is parsed before the status is checked, here and in every method below except
		// sendOtp. An error reply that is not a JSON object therefore fails in the parser or the
		// cast instead of raising CscApiException.
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));
		if (client.getHttpStatus() != 200) {
			if (responseJson.get("error_description") != null) {
				String errorDesc = (String) responseJson.get("error_description");
				// This one service error is treated as having no credentials, so the caller gets
				// an empty array rather than an exception. Any other error description, or none at
				// all, throws.
				if (errorDesc.contains("Signing credentials not configured. Make sure certificate is issued before signing")) {
					return new String[0];
				} else {
					throw new CscApiException(responseJson.toJSONString());
				}
			} else {
				throw new CscApiException(responseJson.toJSONString());
			}
		}
		JSONArray credentialIdsArr = (JSONArray) responseJson.get("credentialIDs");
		String[] credentialIds = new String[credentialIdsArr.size()];
		credentialIdsArr.toArray(credentialIds);
		return credentialIds;
	}
	
	public CredentialInfo getCredentialInfo (String credentialId) throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", MediaType.APPLICATION_JSON_VALUE);
		reqHeaders.put(HttpHeaders.AUTHORIZATION, accessToken);
		
		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		// Asks the service for the certificate chain. Each base64 entry below is decoded and
		// parsed as an X.509 certificate, and the entries are added in the order they are listed.
		body.put("certificates", "chain");
		
		HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/credentials/info", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());
		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));
		if (client.getHttpStatus() != 200) {
			throw new CscApiException(responseJson.toJSONString());
		}
		JSONObject cert = (JSONObject) responseJson.get("cert");
		JSONArray certArr = (JSONArray) cert.get("certificates");
		List<X509Certificate> certsList = new ArrayList<X509Certificate>();
		for (Iterator it = certArr.iterator(); it.hasNext();) {
			String certificateBase64 = (String) it.next();
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			byte[] decodedCert = Base64.getDecoder().decode(certificateBase64);
			X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(decodedCert));
			certsList.add(certificate);
		}

		JSONObject key = (JSONObject) responseJson.get("key");
		JSONArray algo = (JSONArray) key.get("algo");
		// Only the first algorithm listed for the key is kept; the controller uses it for both
		// signHash and embedding.
		String sigAlgo = (String) algo.get(0);

		CredentialInfo credentialInfo = new CredentialInfo();
		credentialInfo.setCerts(certsList);
		credentialInfo.setSignatureAlgorithm(sigAlgo);
		
		return credentialInfo;
	}
	
	/**
	 * Returns the SAD that authorizes numOfSignatures signatures over the given hashes, which keep
	 * their array order. OTP is added to the body only when otp is non-null.
	 */
	public String getCredentialsAuthorize (String credentialId, int numOfSignatures, String[] hashes, String otp) throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", MediaType.APPLICATION_JSON_VALUE);
		reqHeaders.put(HttpHeaders.AUTHORIZATION, accessToken);
		
		JSONArray hashesArr = new JSONArray();
		for (String hash : hashes) {
			hashesArr.add(hash);
		}
		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		body.put("numSignatures", numOfSignatures);
		body.put("hash", hashesArr);
		if (otp != null) {
			body.put("OTP", otp);
		}
		
		HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/credentials/authorize", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());
		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));
		if (client.getHttpStatus() != 200) {
			throw new CscApiException(responseJson.toJSONString());
		}
		String sad = (String) responseJson.get("SAD");
		return sad;
	}
	
	/**
	 * Signs the hashes with the credential, using the SAD that getCredentialsAuthorize returned
	 * for those hashes. It returns the signatures in the order of the response's signatures array.
	 */
	public String[] signHash (String credentialId, String sad, String[] hashes, String sigAlgo) throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", MediaType.APPLICATION_JSON_VALUE);
		reqHeaders.put(HttpHeaders.AUTHORIZATION, accessToken);
		
		JSONArray hashesArr = new JSONArray();
		for (String hash : hashes) {
			hashesArr.add(hash);
		}
		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		body.put("SAD", sad);
		body.put("hash", hashesArr);
		body.put("signAlgo", sigAlgo);
		
		HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/signatures/signHash", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());
		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));
		if (client.getHttpStatus() != 200) {
			throw new CscApiException(responseJson.toJSONString());
		}
		JSONArray signaturesArr = (JSONArray) responseJson.get("signatures");
		String[] signatures = new String[signaturesArr.size()];
		signaturesArr.toArray(signatures);
		return signatures;
	}
	
	/**
	 * Returns true only when the credential's authMode is explicit and its OTP type is online;
	 * sending authInfo true asks the info endpoint for these authentication details.
	 */
	public boolean isOtpTypeOnline (String credentialId) throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", MediaType.APPLICATION_JSON_VALUE);
		reqHeaders.put(HttpHeaders.AUTHORIZATION, accessToken);
		
		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		body.put("authInfo", true);
		
		HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/credentials/info", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());
		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));
		if (client.getHttpStatus() != 200) {
			throw new CscApiException(responseJson.toJSONString());
		}
		String authMode = (String) responseJson.get("authMode");
		// With implicit authMode the OTP object is never read. For example, explicit mode with OTP
		// type offline returns false, and so does any authMode other than explicit.
		if (authMode.equals("implicit")) {
			return false;
		} else {
			JSONObject otp = (JSONObject) responseJson.get("OTP");
			String otpType = (String) otp.get("type");
			if (authMode.equals("explicit") && otpType.equals("online")) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Asks the service to send an OTP for the credential. Success is status 204, and the body is
	 * parsed only on failure, since a 204 reply carries none.
	 */
	public void sendOtp (String credentialId) throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", MediaType.APPLICATION_JSON_VALUE);
		reqHeaders.put(HttpHeaders.AUTHORIZATION, accessToken);
		
		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		
		HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/credentials/sendOTP", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());
		if (client.getHttpStatus() != 204) {
			JSONParser responseParser = new JSONParser();
			JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));
			throw new CscApiException(responseJson.toJSONString());
		}
	}
}
