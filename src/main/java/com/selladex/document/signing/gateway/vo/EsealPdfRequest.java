/*
 * Jackson-mapped JSON body for an e-seal PDF request, using snake_case keys through JsonProperty
 * on fields and setters. NON_NULL drops every unset field from the written JSON. The pdf and
 * hand_signature content travel as strings, and the signature box is a nested
 * SignatureFieldPosition object.
 */
package com.selladex.document.signing.gateway.vo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EsealPdfRequest {

	@JsonProperty("credential_id")
	private String credentialId;
	@JsonProperty("signing_reason")
	private String signingReason;
	@JsonProperty("signing_location")
	private String signingLocation;
	@JsonProperty("contact_Info")
	private String contactInfo;
	/**
	 * Boxed so that leaving it null omits page_number entirely instead of sending 0.
	 */
	@JsonProperty("page_number")
	private Integer pageNumber;
	@JsonProperty("hand_signature")
	private String handSignature;
	/**
	 * Has no access modifier, so classes in this package can assign it directly without going
	 * through the setter.
	 */
	@JsonProperty("sig_field_position")
	SignatureFieldPosition signatureFieldPosition;
	@JsonProperty("pdf")
	private String pdf;

	public String getCredentialId() {
		return credentialId;
	}

	public String getSigningReason() {
		return signingReason;
	}

	public String getSigningLocation() {
		return signingLocation;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public String getHandSignature() {
		return handSignature;
	}

	public SignatureFieldPosition getSignatureFieldPosition() {
		return signatureFieldPosition;
	}

	public String getPdf() {
		return pdf;
	}

	/**
	 * Each setter repeats its field's key, so deserialization reads the same snake_case names that
	 * serialization writes.
	 */
	@JsonProperty("credential_id")
	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}

	@JsonProperty("signing_reason")
	public void setSigningReason(String signingReason) {
		this.signingReason = signingReason;
	}

	@JsonProperty("signing_location")
	public void setSigningLocation(String signingLocation) {
		this.signingLocation = signingLocation;
	}

	@JsonProperty("contact_Info")
	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	@JsonProperty("page_number")
	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	@JsonProperty("hand_signature")
	public void setHandSignature(String handSignature) {
		this.handSignature = handSignature;
	}

	@JsonProperty("sig_field_position")
	public void setSignatureFieldPosition(SignatureFieldPosition signatureFieldPosition) {
		this.signatureFieldPosition = signatureFieldPosition;
	}

	@JsonProperty("pdf")
	public void setPdf(String pdf) {
		this.pdf = pdf;
	}

}
