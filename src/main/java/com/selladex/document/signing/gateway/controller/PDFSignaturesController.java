/*
 * Serves two JSON POST endpoints that take a base64 PDF and return it base64 again, either sealed
 * with a remote signing credential or only timestamped. Both endpoints check the Authorization
 * header, the content type and the PDF before making any remote call. The header value is passed
 * unchanged to CscApi, which sends it on every call to the signing service. Sealing runs a fixed
 * chain: credential info, a hash from PdfSignature, authorization for that one hash, signHash,
 * embedding, then revocation data. CscApiException and PdfException become 400 responses carrying
 * the exception message, and any other exception becomes an empty 500.
 */
package com.selladex.document.signing.gateway.controller;

import com.selladex.document.signing.gateway.csc.CredentialInfo;
import com.selladex.document.signing.gateway.csc.CscApi;
import com.selladex.document.signing.gateway.exception.CscApiException;
import com.selladex.document.signing.gateway.exception.PdfException;
import com.selladex.document.signing.gateway.pdf.PdfSignature;
import com.selladex.document.signing.gateway.pdf.PdfSignatureInfo;
import com.selladex.document.signing.gateway.vo.ErrorResponse;
import com.selladex.document.signing.gateway.vo.EsealPdfRequest;
import com.selladex.document.signing.gateway.vo.EsealPdfResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PDFSignaturesController {

	/**
	 * Base URL of the signing service; CscApi appends its /csc/v0/... endpoint paths to this
	 * value.
	 */
	@Value("${csc.url}")
	private String cscUrl;

	/**
	 * Timestamp service URL that both endpoints hand to PdfSignature.
	 */
	@Value("${tsa.url}")
	private String tsaUrl;
	
	private static final Logger logger = LogManager.getLogger(PDFSignaturesController.class);
	
	/**
	 * Seals the PDF with the credential named in the body. Every early return is a 400 with error
	 * invalid_request, and success returns the base64 of the final document inside
	 * EsealPdfResponse.
	 */
	@RequestMapping(value = "/v1/pdf/eseal", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity esealPdf (@RequestBody EsealPdfRequest pdfRequest, HttpServletRequest request) throws Exception {
		try {
			// -1 marks an absent position; these values go to PdfSignatureInfo unchanged unless
			// the request has both a field position and a page number.
			float x = -1;
			float y = -1;
			float width = -1;
			float height = -1;
			int pageNumber = -1;
			byte[] handSigBytes = null;
			byte[] pdfDocBytes = null;
			
			// obtain access token from request header
			String accessToken = request.getHeader(HttpHeaders.AUTHORIZATION);
			// The header value is not inspected further; it is forwarded as-is, including any
			// scheme prefix, as the Authorization header of each CSC call.
			if (accessToken == null || accessToken.isEmpty()) {
				logger.info("access token not present in request");
				return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", "access token not present in request"));
			}
			
			// check for correct content-type
			if (request.getContentType() == null || !MediaType.APPLICATION_JSON.equalsTypeAndSubtype(MediaType.parseMediaType(request.getContentType()))) {
				// equalsTypeAndSubtype ignores parameters, so application/json;charset=UTF-8
				// passes the check above. A header that parseMediaType cannot read throws there
				// and ends in the generic 500 branch.
				logger.info("request content type must be " + MediaType.APPLICATION_JSON_VALUE);
				return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", "request content type must be " + MediaType.APPLICATION_JSON_VALUE));
			}
			
			// obtain credential ID from request body
			String credentialId = pdfRequest.getCredentialId();
			if (credentialId == null || credentialId.isEmpty()) {
				logger.info("credential_id not present in request body");
				return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", "credential_id not present in request body"));
			}
			
			// obtain base64 PDF from request body
			String pdf = pdfRequest.getPdf();
			if (pdf == null || pdf.isEmpty()) {
				logger.info("pdf document not present in request body");
				return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", "pdf document not present in request body"));
			}
			// The basic base64 decoder throws IllegalArgumentException on URL-safe characters or
			// line breaks; catching it here reports a 400 instead of the generic 500.
			try {
				pdfDocBytes = Base64.getDecoder().decode(pdfRequest.getPdf());
			} catch(Exception ex) {
				logger.error("", ex);
				return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", "invalid base64 encoding of PDF document"));
			}
			
			// obtain signature field position from request body
			if (pdfRequest.getSignatureFieldPosition() != null && pdfRequest.getPageNumber() != null) {
				// Position is copied only when both the field position and the page number are
				// present; if either is missing, all five values stay -1.
				x = pdfRequest.getSignatureFieldPosition().getX();
				y = pdfRequest.getSignatureFieldPosition().getY();
				width = pdfRequest.getSignatureFieldPosition().getWidth();
				height = pdfRequest.getSignatureFieldPosition().getHeight();
				pageNumber = pdfRequest.getPageNumber();
			}
			
			// obtain hand signature from request body
			if (pdfRequest.getHandSignature() != null) {
				// The hand signature is optional; when it is absent, handSigBytes stays null and
				// null is stored in the signature info.
				try {
					handSigBytes = Base64.getDecoder().decode(pdfRequest.getHandSignature());
				} catch(Exception ex) {
					logger.error("", ex);
					return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", "invalid base64 encoding of hand signature format"));
				}
			}
			
			// initialize CSC Api
			CscApi cscAPI = new CscApi(accessToken, cscUrl);
			
			// get credentials information from CSC using credential ID
			CredentialInfo credentialInfo = cscAPI.getCredentialInfo(credentialId);
			// Certificates keep the order in which the CSC response lists them; the first entry is
			// the one logged as the signer.
			List<X509Certificate> certsList = credentialInfo.getCerts();
			logger.info("signer certificate subject DN: " + certsList.get(0).getSubjectDN());
			
			// random document id and current date for signature information
			long pdfDocId = new Random().nextLong();
			// The signing date is the server's current time in its default time zone when the
			// request is handled.
			Calendar signDate = Calendar.getInstance();
			
			// set signature information
			PdfSignatureInfo signatureInfo = new PdfSignatureInfo();
			signatureInfo.setDocumentId(pdfDocId);
			signatureInfo.setX(x);
			signatureInfo.setY(y);
			signatureInfo.setWidth(width);
			signatureInfo.setHeight(height);
			signatureInfo.setPageNo(pageNumber);
			signatureInfo.setSigningReason(pdfRequest.getSigningReason());
			signatureInfo.setSigningLocation(pdfRequest.getSigningLocation());
			signatureInfo.setContactInfo(pdfRequest.getContactInfo());
			signatureInfo.setSignDate(signDate);
			signatureInfo.setCredentialId(credentialId);
			signatureInfo.setHandSignature(handSigBytes);
			
			// initialize pdf signature library
			PdfSignature pdfSig = new PdfSignature(pdfDocBytes, certsList);
			pdfSig.setSignatureInfo(signatureInfo);
			pdfSig.setTsaUrl(tsaUrl);
			
			// obtain pdf signature digest and pass to CSC for signing
			String hash = pdfSig.getHash();
			logger.info("computed pdf hash: " + hash);
			// This authorizes exactly one signature over exactly this hash. signHash below sends
			// the same hash with the returned SAD, and the null argument leaves OTP out of the
			// authorize body.
			String sad = cscAPI.getCredentialsAuthorize(signatureInfo.getCredentialId(), 1, new String[] { hash }, null);
			// signHash returns one signature per submitted hash, in response order; with one hash
			// sent, index 0 is the only one. The credential's first listed algorithm is used both
			// here and when embedding.
			String signature = cscAPI.signHash(signatureInfo.getCredentialId(), sad, new String[] { hash}, credentialInfo.getSignatureAlgorithm())[0];
			
			// embed signature and obtain timestamped PDF document
			byte[] signedTimestampedPdf = pdfSig.embedSignature(Base64.getDecoder().decode(signature), credentialInfo.getSignatureAlgorithm());
			logger.info("pdf successfully signed and timestamped");
			
			// get revocation information (crl and ocsp responses) for pdf signer
			List<List<byte[]>> revInfos = PdfSignature.getRevocationInformation(certsList);
			
			// add revocation information in order to make the pdf signature LTV enabled
			byte[] signedDocument = PdfSignature.longTermValidation(signedTimestampedPdf, revInfos);
			logger.info("revocation information embedded in order to make it LTV");
			
			EsealPdfResponse response = new EsealPdfResponse();
			response.setSignedPdf(Base64.getEncoder().encodeToString(signedDocument));
			return ResponseEntity.ok().body(response);
		} catch(CscApiException | PdfException ex) {
			// For CscApiException the message is the CSC error reply serialized as JSON, so the
			// client sees the service's own error object as its description.
			logger.error("", ex);
			return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", ex.getMessage()));
		} catch(Exception ex) {
			// Any other failure is logged with its stack trace and answered with a 500 that has no
			// body.
			logger.error("", ex);
			return ResponseEntity.internalServerError().build();
		}
	}
	
	/**
	 * Timestamps the PDF without signing it; of the request body only pdf is read, while
	 * credential_id, position and hand signature are ignored.
	 */
	@RequestMapping(value = "/v1/pdf/timestamp", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity timestampPdf (@RequestBody EsealPdfRequest pdfRequest, HttpServletRequest request) throws Exception {
		try {
			byte[] pdfDocBytes = null;
			
			// obtain access token from request header
			String accessToken = request.getHeader(HttpHeaders.AUTHORIZATION);
			if (accessToken == null || accessToken.isEmpty()) {
				logger.info("access token not present in request");
				return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", "access token not present in request"));
			}
			
			// check for correct content-type
			if (request.getContentType() == null || !MediaType.APPLICATION_JSON.equalsTypeAndSubtype(MediaType.parseMediaType(request.getContentType()))) {
				logger.info("request content type must be " + MediaType.APPLICATION_JSON_VALUE);
				return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", "request content type must be " + MediaType.APPLICATION_JSON_VALUE));
			}
			
			// obtain base64 PDF from request body
			String pdf = pdfRequest.getPdf();
			if (pdf == null || pdf.isEmpty()) {
				logger.info("pdf document not present in request body");
				return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", "pdf document not present in request body"));
			}
			
			try {
				pdfDocBytes = Base64.getDecoder().decode(pdfRequest.getPdf());
			} catch(Exception ex) {
				logger.error("", ex);
				return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", "invalid base64 encoding of PDF document"));
			}
			
			// initialize CSC Api
			CscApi cscAPI = new CscApi(accessToken, cscUrl);
			
			// verify access token
			cscAPI.getCredentialIDs("DS");
			// The list result above is discarded; the call exists only so that a rejected token
			// raises CscApiException before any timestamping. A service error containing the
			// not-configured text returns an empty array instead, so that case also proceeds.
			logger.info("access token is valid");
			
			// timestamp PDF document
			byte[] timestampDocument = PdfSignature.timestampDocument(pdfDocBytes, tsaUrl);
			logger.info("pdf successfully timestamped");
			
			EsealPdfResponse response = new EsealPdfResponse();
			response.setSignedPdf(Base64.getEncoder().encodeToString(timestampDocument));
			return ResponseEntity.ok().body(response);
		} catch(CscApiException | PdfException ex) {
			logger.error("", ex);
			return ResponseEntity.badRequest().body(buildErrorResponse("invalid_request", ex.getMessage()));
		} catch(Exception ex) {
			logger.error("", ex);
			return ResponseEntity.internalServerError().build();
		}
	}
	
	/**
	 * Builds the JSON error body used by every 400 response of both endpoints.
	 */
	private ErrorResponse buildErrorResponse (String error, String errorDescription) {
		ErrorResponse response = new ErrorResponse();
		response.setError(error);
		response.setErrorDescription(errorDescription);
		return response;
	}
}
