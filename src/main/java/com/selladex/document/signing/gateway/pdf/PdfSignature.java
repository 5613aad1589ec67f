/*
 * Signs a PDF in two calls around an outside signer. getHash loads the PDF, adds the signature
 * field (drawn only when a page is given), saves the incremental update into memory with an empty
 * /Contents and returns the hash of the CMS signed attributes; the caller has that hash signed and
 * passes the value to embedSignature, which builds the SignedData with a TSA token and writes it
 * into /Contents. Both calls share the open document, the external signing handle, the output
 * buffer and the signed attributes, so one instance serves one signature: setSignatureInfo must
 * come before getHash, and setTsaUrl before embedSignature. The static methods take finished PDF
 * bytes: getRevocationInformation fetches CRLs and OCSP responses, longTermValidation stores those
 * lists in /DSS, and timestampDocument appends a document timestamp.
 */
package com.selladex.document.signing.gateway.pdf;

import com.selladex.document.signing.gateway.exception.PdfException;
import com.selladex.document.signing.gateway.http.HTTPClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * PAdES e-seal of a PDF whose signature value is computed elsewhere: getHash gives the hash of the
 * CMS signed attributes, embedSignature puts the signature with a TSA timestamp in the reserved
 * /Contents. The static members add revocation data (LTV) and document timestamps.
 */
public class PdfSignature {

	private byte[] pdf;
	/**
	 * Signer's certificate first: getHash hashes certs.get(0) into signingCertificateV2,
	 * setAppearance reads its CN, and embedSignature names its issuer and serial as the signer;
	 * every entry goes into the CMS certificate set in this order.
	 */
	private List<X509Certificate> certs;
	private PdfSignatureInfo signatureInfo;
	private String tsaUrl;
	/**
	 * These four fields stay null until getHash runs; embedSignature reads all of them, so calling
	 * it first fails.
	 */
	private PDDocument document;
	/**
	 * Holds the signed PDF only after externalSigning.setSignature has filled the placeholder.
	 */
	private ByteArrayOutputStream signedPdf;
	private ExternalSigningSupport externalSigning;
	/**
	 * Kept as the exact DER set that was hashed, because the SignerInfo must carry the same bytes,
	 * or a verifier's recomputed hash would not match the signed one.
	 */
	private DERSet signedAttributes;

	public PdfSignature (byte[] pdf, List<X509Certificate> certs) {
		this.pdf = pdf;
		this.certs = certs;
	}

	public void setSignatureInfo(PdfSignatureInfo signatureInfo) {
		this.signatureInfo = signatureInfo;
	}

	public void setTsaUrl(String tsaUrl) {
		this.tsaUrl = tsaUrl;
	}

	/**
	 * Adds the signature field, visible when the info carries a page number, and returns the base64
	 * SHA-256 of the DER signed attributes. The document stays open for embedSignature.
	 */
	public String getHash() throws Exception {
		document = load(pdf);
		document.setDocumentId(signatureInfo.getDocumentId());
		PDSignature signature = new PDSignature();
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		// CAdES-detached: the CMS carries no PDF bytes, only their digest in the messageDigest
		// attribute.
		signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
		signature.setReason(signatureInfo.getSigningReason());
		signature.setLocation(signatureInfo.getSigningLocation());
		signature.setContactInfo(signatureInfo.getContactInfo());
		signature.setSignDate(signatureInfo.getSignDate());
		SignatureOptions options = new SignatureOptions();
		int pageNo = signatureInfo.getPageNo();
		// -1 means an invisible signature and skips the check; any other value must be a 1-based
		// page, so 3 in a two-page PDF throws with this message.
		if (pageNo != -1 && (pageNo < 1 || pageNo > document.getNumberOfPages())) {
			throw new PdfException("page number " + pageNo + " is outside the pdf document");
		}
		// SignatureOptions takes a 0-based index, so page_number 2 becomes 1, the second page; the
		// test shows that with -1 the zero-size widget ends up on the first page.
		options.setPage(pageNo - 1);
		document.addSignature(signature, options);
		if (pageNo != -1) {
			// The newest widget is taken as the last annotation of the page, which is where the
			// test finds the field just added.
			List<PDAnnotation> annotations = document.getPage(pageNo - 1).getAnnotations();
			setAppearance((PDAnnotationWidget) annotations.get(annotations.size() - 1));
		}
		signedPdf = new ByteArrayOutputStream();
		// The update is written with an empty /Contents; getContent then yields the bytes of the
		// two ByteRange parts, which messageDigest covers.
		externalSigning = document.saveIncrementalForExternalSigning(signedPdf);

		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
		attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(sha256(externalSigning.getContent().readAllBytes())))));
		// ESSCertIDv2 built from a hash alone uses the default SHA-256, matching the sha256 of the
		// DER certificate computed here.
		SigningCertificateV2 signingCertificate = new SigningCertificateV2(new ESSCertIDv2(sha256(certs.get(0).getEncoded())));
		attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertificate)));
		// DERSet sorts its members into DER order, so this encoding is the canonical one a
		// verifier re-encodes from the SignerInfo.
		signedAttributes = new DERSet(attributes);
		// The outside signer signs this hash of the signed attributes, not the document hash; the
		// 32-byte digest comes back as 44 base64 characters.
		return Base64.getEncoder().encodeToString(sha256(signedAttributes.getEncoded(ASN1Encoding.DER)));
	}

	/**
	 * Draws the hand signature, or else the signer's common name, in the info's rectangle.
	 */
	private void setAppearance(PDAnnotationWidget widget) throws Exception {
		float width = signatureInfo.getWidth();
		float height = signatureInfo.getHeight();
		// The widget rectangle is in page coordinates, while the BBox starts at 0,0, so all
		// drawing below is relative to the field; x 100, y 200, width 150 and height 50 give
		// exactly the rectangle the test reads back.
		widget.setRectangle(new PDRectangle(signatureInfo.getX(), signatureInfo.getY(), width, height));
		PDAppearanceStream appearance = new PDAppearanceStream(document);
		appearance.setBBox(new PDRectangle(width, height));
		appearance.setResources(new PDResources());
		try (PDPageContentStream content = new PDPageContentStream(document, appearance)) {
			if (signatureInfo.getHandSignature() != null) {
				PDImageXObject image;
				try {
					// The image format is detected from the bytes; bytes that are no image raise
					// one of the caught exceptions, which then surfaces as this PdfException.
					image = PDImageXObject.createFromByteArray(document, signatureInfo.getHandSignature(), "hand_signature");
				} catch (IOException | IllegalArgumentException ex) {
					throw new PdfException("hand signature is no PNG or JPEG image");
				}
				// Stretched to the whole box with no aspect ratio kept: a 40×20 PNG in a 150×50
				// field is drawn 150×50.
				content.drawImage(image, 0, 0, width, height);
			} else {
				X500Name subject = new JcaX509CertificateHolder(certs.get(0)).getSubject();
				content.beginText();
				// Size is 12 or half the field height, whichever is smaller: height 50 gives 12,
				// height 10 gives 5.
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), Math.min(12, height / 2));
				// Baseline 2 points from the left edge and a third of the height up, about 16.7
				// points for height 50.
				content.newLineAtOffset(2, height / 3);
				// The first CN of the signer's subject; a subject without CN makes the array index
				// fail, and Helvetica can only show characters its standard encoding has.
				content.showText(IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue()));
				content.endText();
			}
		}
		widget.getAppearance().setNormalAppearance(appearance);
	}

	/**
	 * Writes the CMS SignedData (signed attributes of getHash, the raw signature under sigAlgo, the
	 * chain and the TSA token over the signature value) and returns the signed PDF.
	 */
	public byte[] embedSignature(byte[] signature, String sigAlgo) throws Exception {
		// Used both for SignedData's digestAlgorithms and for the SignerInfo; it must match the
		// SHA-256 used in getHash.
		AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		ASN1EncodableVector chain = new ASN1EncodableVector();
		for (X509Certificate cert : certs) {
			chain.add(Certificate.getInstance(cert.getEncoded()));
		}
		// The TSA imprint is the SHA-256 of the signature value, which the test compares with the
		// SignerInfo's signature, so this call needs the finished signature.
		TimeStampToken token = timestamp(signature, tsaUrl);
		Attribute timestampAttribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token.toCMSSignedData().toASN1Structure()));
		// sigAlgo is parsed as dotted OID text, so an algorithm name instead of an OID throws; the
		// timestamp goes in the unsigned attributes and so leaves the signed hash unchanged.
		SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(Certificate.getInstance(chain.get(0)))), sha256,
				signedAttributes, new AlgorithmIdentifier(new ASN1ObjectIdentifier(sigAlgo)), new DEROctetString(signature), new DERSet(timestampAttribute));
		// Detached form: the encapsulated content has type data but no content, and the CRL field
		// is left out.
		SignedData signedData = new SignedData(new DERSet(sha256), new ContentInfo(CMSObjectIdentifiers.data, null), new DERSet(chain), null, new DERSet(signerInfo));
		// The DER must fit the space PDFBox reserved for /Contents, or setSignature fails.
		externalSigning.setSignature(new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER));
		// Closed only after setSignature, so signedPdf now holds the original bytes plus the
		// complete incremental update.
		document.close();
		return signedPdf.toByteArray();
	}

	/**
	 * For each certificate whose issuer is in the list: the CRLs at its distribution points and an
	 * OCSP response from its AIA OCSP address. Returns the CRLs, then the OCSP responses.
	 */
	public static List<List<byte[]>> getRevocationInformation(List<X509Certificate> certs) throws Exception {
		// Index 0 of the result holds CRLs and index 1 OCSP responses; longTermValidation reads
		// them in the same order.
		List<byte[]> crls = new ArrayList<byte[]>();
		List<byte[]> ocspResponses = new ArrayList<byte[]>();
		for (X509Certificate cert : certs) {
			// Pairs each certificate with every list entry whose subject equals its issuer; one
			// with no issuer in the list adds nothing, a self-issued one pairs with itself, and
			// two entries sharing a subject make the same certificate fetched twice.
			for (X509Certificate issuer : certs) {
				if (!issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
					continue;
				}
				JcaX509CertificateHolder holder = new JcaX509CertificateHolder(cert);
				CRLDistPoint distPoints = CRLDistPoint.fromExtensions(holder.getExtensions());
				for (DistributionPoint point : distPoints == null ? new DistributionPoint[0] : distPoints.getDistributionPoints()) {
					for (GeneralName name : GeneralNames.getInstance(point.getDistributionPoint().getName()).getNames()) {
						// Only URI names are fetched; other name forms in a distribution point are
						// skipped.
						if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
							// A plain GET; the bytes are stored as received, without parsing.
							try (InputStream in = URI.create(name.getName().toString()).toURL().openStream()) {
								crls.add(in.readAllBytes());
							}
						}
					}
				}
				AuthorityInformationAccess access = AuthorityInformationAccess.fromExtensions(holder.getExtensions());
				for (AccessDescription description : access == null ? new AccessDescription[0] : access.getAccessDescriptions()) {
					if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
						// The OCSP CertID hashes the issuer's name and key with SHA-1 and adds
						// this certificate's serial.
						CertificateID certId = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
								new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
						HTTPClient client = new HTTPClient(description.getAccessLocation().getName().toString(), Map.of("content-type", "application/ocsp-request"));
						client.sendPOSTRequest(new OCSPReqBuilder().addRequest(certId).build().getEncoded());
						// The body is stored whatever the HTTP status was.
						ocspResponses.add(client.getBody());
					}
				}
			}
		}
		return List.of(crls, ocspResponses);
	}

	/**
	 * Adds a /DSS with the CRLs and OCSP responses of getRevocationInformation in an incremental
	 * update.
	 */
	public static byte[] longTermValidation(byte[] pdf, List<List<byte[]>> revInfos) throws Exception {
		try (PDDocument document = load(pdf)) {
			COSDictionary dss = new COSDictionary();
			String[] keys = { "CRLs", "OCSPs" };
			// keys[i] pairs with revInfos.get(i), so revInfos must hold at least two lists: CRLs
			// first, then OCSP responses.
			for (int i = 0; i < keys.length; i++) {
				COSArray streams = new COSArray();
				for (byte[] data : revInfos.get(i)) {
					COSStream stream = document.getDocument().createCOSStream();
					try (OutputStream out = stream.createOutputStream()) {
						out.write(data);
					}
					streams.add(stream);
				}
				dss.setItem(keys[i], streams);
			}
			// setItem replaces any /DSS the catalog already has rather than merging into it.
			document.getDocumentCatalog().getCOSObject().setItem("DSS", dss);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Written as an incremental update after the original bytes, so the ByteRanges of
			// earlier signatures still cover unchanged bytes.
			document.saveIncremental(out);
			return out.toByteArray();
		}
	}

	/**
	 * Adds a document timestamp whose /Contents is the TSA's token over the signed byte ranges.
	 */
	public static byte[] timestampDocument(byte[] pdf, String tsaUrl) throws Exception {
		try (PDDocument document = load(pdf)) {
			PDSignature signature = new PDSignature();
			// A DocTimeStamp with ETSI.RFC3161: /Contents holds a bare timestamp token, with no
			// signer info of its own.
			signature.setType(COSName.DOC_TIME_STAMP);
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
			document.addSignature(signature);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ExternalSigningSupport externalSigning = document.saveIncrementalForExternalSigning(out);
			// The token's imprint is the SHA-256 of the ByteRange content, which the test
			// recomputes; getEncoded gives the token's CMS SignedData.
			externalSigning.setSignature(timestamp(externalSigning.getContent().readAllBytes(), tsaUrl).getEncoded());
			return out.toByteArray();
		}
	}

	private static TimeStampToken timestamp(byte[] data, String tsaUrl) throws Exception {
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// Asks the TSA to include its certificate in the token.
		generator.setCertReq(true);
		// The random nonce must come back in the response, which validate checks.
		TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, sha256(data), BigInteger.valueOf(new SecureRandom().nextLong()));
		HTTPClient client = new HTTPClient(tsaUrl, Map.of("content-type", "application/timestamp-query"));
		client.sendPOSTRequest(request.getEncoded());
		// The HTTP status is not read; a body that is no timestamp response fails in this
		// constructor.
		TimeStampResponse response = new TimeStampResponse(client.getBody());
		// Throws when the response does not answer this request, e.g. a different imprint or
		// nonce.
		response.validate(request);
		return response.getTimeStampToken();
	}

	private static PDDocument load(byte[] pdf) throws PdfException {
		try {
			return Loader.loadPDF(pdf);
		} catch (IOException ex) {
			// Any parse failure becomes this message, which the test sees as a 400 for base64 that
			// is no PDF.
			throw new PdfException("pdf document can't be read");
		}
	}

	private static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}
}
