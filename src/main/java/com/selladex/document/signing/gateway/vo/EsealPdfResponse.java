/*
 * Jackson-mapped JSON reply carrying the signed PDF as a string under signed_pdf; a null value is
 * left out when written.
 */
package com.selladex.document.signing.gateway.vo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EsealPdfResponse {

	@JsonProperty("signed_pdf")
	private String signedPdf;

	public String getSignedPdf() {
		return signedPdf;
	}

	@JsonProperty("signed_pdf")
	public void setSignedPdf(String signedPdf) {
		this.signedPdf = signedPdf;
	}

}
