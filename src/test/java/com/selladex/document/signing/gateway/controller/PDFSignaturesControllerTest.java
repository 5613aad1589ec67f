/*
 * Boots the whole application on a random port with csc.url and tsa.url pointed at a CscStandIn
 * created before the context starts, then drives /v1/pdf/eseal and /v1/pdf/timestamp over HTTP.
 * Successes are checked by reopening the returned PDF and verifying the CMS signature, the
 * timestamp imprint, the /DSS arrays and the widget rectangle. Failures must be 400 with error
 * invalid_request and a description containing a given text. The helpers post, signedPdf and
 * assertError wrap each request and its expected outcome.
 */
package com.selladex.document.signing.gateway.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.CscStandIn;

/**
 * Both endpoints on a random port against the stand-in of the CSC service, TSA, CRL and OCSP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PDFSignaturesControllerTest {

	/**
	 * CscStandIn compares the whole header with "Bearer " plus the token given in standInUrls, so
	 * these two must agree.
	 */
	private static final String TOKEN = "Bearer token";
	private static final MediaType JSON = MediaType.APPLICATION_JSON;
	private static final MediaType JSON_UTF8 = new MediaType(JSON, StandardCharsets.UTF_8);
	private static CscStandIn standIn;

	@Autowired
	private TestRestTemplate rest;

	@DynamicPropertySource
	static void standInUrls(DynamicPropertyRegistry registry) throws Exception {
		// Port 0 lets the system pick a free port; CscStandIn's url then carries the real one.
		standIn = new CscStandIn(0, "token");
		registry.add("csc.url", () -> standIn.url);
		registry.add("tsa.url", () -> standIn.url + "/tsa");
	}

	@Test
	void esealSignsVisiblyWithTimestampAndRevocationData() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40×20 PNG is enough as hand signature; it is stretched to the 150×50 field.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] signedPdf = signedPdf(post("eseal", TOKEN, JSON, Map.of("credential_id", CscStandIn.SEAL_CREDENTIAL, "pdf", twoPagePdf(),
				"page_number", 2, "hand_signature", Base64.getEncoder().encodeToString(png.toByteArray()),
				"sig_field_position", Map.of("x", 100, "y", 200, "width", 150, "height", 50))));
		try (PDDocument document = Loader.loadPDF(signedPdf)) {
			// Exactly one signature dictionary, so the eseal result carries no document timestamp,
			// which would also count here.
			assertEquals(1, document.getSignatureDictionaries().size());
			PDSignature signature = document.getLastSignatureDictionary();
			// Detached CMS: the ByteRange bytes are passed as the signed content, so verify can
			// recompute messageDigest from them.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signedPdf)), new ByteArrayInputStream(signature.getContents(signedPdf)));
			SignerInformation signer = cms.getSignerInfos().iterator().next();
			X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
			// Passes only if the messageDigest matches the PDF bytes and the RSA value matches the
			// signed attributes, i.e. getHash's hash and the CSC signature fit together.
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
			// The token is read from the unsigned attributes, so it was added after signing
			// without changing the signed hash.
			TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
					.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
			// The imprint covers the signature value, not the document.
			assertArrayEquals(sha256(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
			COSDictionary dss = document.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.getPDFName("DSS"));
			// One each, since in CscStandIn's chain only the seal certificate has a distribution
			// point and an OCSP address.
			assertEquals(1, dss.getCOSArray(COSName.getPDFName("CRLs")).size());
			assertEquals(1, dss.getCOSArray(COSName.getPDFName("OCSPs")).size());
			// Page index 1 is page_number 2; the new widget is that page's first annotation.
			PDRectangle rectangle = document.getPage(1).getAnnotations().get(0).getRectangle();
			assertEquals(List.of(100f, 200f, 150f, 50f), List.of(rectangle.getLowerLeftX(), rectangle.getLowerLeftY(), rectangle.getWidth(), rectangle.getHeight()));
		}
	}

	@Test
	void esealWithoutPositionIsInvisibleAndFaultsOfPdfOrCscAnswer400() throws Exception {
		String pdf = twoPagePdf();
		// Without page_number the signature is invisible: a zero-width widget on the first page.
		try (PDDocument document = Loader.loadPDF(signedPdf(post("eseal", TOKEN, JSON, Map.of("credential_id", CscStandIn.SEAL_CREDENTIAL, "pdf", pdf))))) {
			assertEquals(0, document.getPage(0).getAnnotations().get(0).getRectangle().getWidth());
		}
		// A valid position, so that in the next cases only the PDF, page or image causes the
		// error.
		Map<String, Object> position = Map.of("x", 1, "y", 1, "width", 10, "height", 10);
		assertError(post("eseal", TOKEN, JSON, Map.of("credential_id", CscStandIn.SEAL_CREDENTIAL, "pdf", "bm8gcGRm")), "pdf document can't be read");
		assertError(post("eseal", TOKEN, JSON, Map.of("credential_id", CscStandIn.SEAL_CREDENTIAL, "pdf", pdf, "page_number", 3,
				"sig_field_position", position)), "page number 3 is outside the pdf document");
		assertError(post("eseal", TOKEN, JSON, Map.of("credential_id", CscStandIn.SEAL_CREDENTIAL, "pdf", pdf, "page_number", 1,
				"sig_field_position", position, "hand_signature", "bm8gaW1hZ2U=")), "hand signature is no PNG or JPEG image");
		// These two messages are CscStandIn's own, so CSC errors, a 401 for the wrong token
		// included, reach the caller as 400 with the CSC text.
		assertError(post("eseal", TOKEN, JSON, Map.of("credential_id", "unknown", "pdf", pdf)), "Invalid parameter credentialID");
		assertError(post("eseal", "Bearer wrong", JSON, Map.of("credential_id", CscStandIn.SEAL_CREDENTIAL, "pdf", pdf)), "invalid_token");
	}

	@Test
	void esealChecksTheRequest() {
		// No Authorization header at all is refused with its own message.
		assertError(post("eseal", null, JSON, Map.of("credential_id", CscStandIn.SEAL_CREDENTIAL, "pdf", "JVBERi0=")), "access token not present in request");
		// A non-JSON content type gets 415, not the 400 of the missing fields.
		assertEquals(415, post("eseal", TOKEN, MediaType.TEXT_PLAIN, "{}").getStatusCode().value());
		assertError(post("eseal", TOKEN, JSON, Map.of("pdf", "JVBERi0=")), "credential_id not present in request body");
		// JSON with a UTF-8 charset is taken as JSON too and reaches the same field check.
		assertError(post("eseal", TOKEN, JSON_UTF8, Map.of("pdf", "JVBERi0=")), "credential_id not present in request body");
		assertError(post("eseal", TOKEN, JSON, Map.of("credential_id", CscStandIn.SEAL_CREDENTIAL)), "pdf document not present in request body");
		assertError(post("eseal", TOKEN, JSON, Map.of("credential_id", CscStandIn.SEAL_CREDENTIAL, "pdf", "%%")), "invalid base64 encoding of PDF document");
		assertError(post("eseal", TOKEN, JSON, Map.of("credential_id", CscStandIn.SEAL_CREDENTIAL, "pdf", "JVBERi0=", "hand_signature", "%%")),
				"invalid base64 encoding of hand signature format");
	}

	@Test
	void timestampCoversTheByteRangesAfterTheTokenCheck() throws Exception {
		String pdf = twoPagePdf();
		byte[] timestampedPdf = signedPdf(post("timestamp", TOKEN, JSON, Map.of("pdf", pdf)));
		try (PDDocument document = Loader.loadPDF(timestampedPdf)) {
			PDSignature signature = document.getLastSignatureDictionary();
			assertEquals("ETSI.RFC3161", signature.getSubFilter());
			TimeStampToken token = new TimeStampToken(new CMSSignedData(new ByteArrayInputStream(signature.getContents(timestampedPdf))));
			// The token's imprint equals the SHA-256 of the ByteRange content, so it covers the
			// whole file except /Contents.
			assertArrayEquals(sha256(signature.getSignedContent(timestampedPdf)), token.getTimeStampInfo().getMessageImprintDigest());
		}
		// A wrong token is refused for timestamps as well.
		assertError(post("timestamp", "Bearer wrong", JSON, Map.of("pdf", pdf)), "invalid_token");
		assertError(post("timestamp", TOKEN, JSON, Map.of()), "pdf document not present in request body");
		assertError(post("timestamp", TOKEN, JSON_UTF8, Map.of()), "pdf document not present in request body");
	}

	@SuppressWarnings("rawtypes")
	private ResponseEntity<Map> post(String endpoint, String token, MediaType contentType, Object body) {
		HttpHeaders headers = new HttpHeaders();
		if (token != null) {
			headers.set(HttpHeaders.AUTHORIZATION, token);
		}
		headers.setContentType(contentType);
		return rest.postForEntity("/v1/pdf/" + endpoint, new HttpEntity<Object>(body, headers), Map.class);
	}

	@SuppressWarnings("rawtypes")
	private static byte[] signedPdf(ResponseEntity<Map> response) {
		assertEquals(200, response.getStatusCode().value());
		// Both endpoints return the PDF as base64 under signed_pdf.
		return Base64.getDecoder().decode((String) response.getBody().get("signed_pdf"));
	}

	@SuppressWarnings("rawtypes")
	private static void assertError(ResponseEntity<Map> response, String description) {
		assertEquals(400, response.getStatusCode().value());
		assertEquals("invalid_request", response.getBody().get("error"));
		// Only containment is required, so the endpoint may wrap the text; the actual description
		// is shown when the check fails.
		assertTrue(((String) response.getBody().get("error_description")).contains(description), (String) response.getBody().get("error_description"));
	}

	private static String twoPagePdf() throws Exception {
		try (PDDocument document = new PDDocument()) {
			// Two default-size pages, so page 2 is valid and page 3 is out of range.
			document.addPage(new PDPage());
			document.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		}
	}

	private static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}
}
