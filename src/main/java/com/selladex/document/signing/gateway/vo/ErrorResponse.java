/*
 * JSON error body with error and error_description members; Jackson binds both through the
 * annotated fields and setters, and a member left null is omitted, so an error without description
 * serializes with the error member alone.
 */
package com.selladex.document.signing.gateway.vo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error body of the endpoints; null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse {

	@JsonProperty("error")
	private String error;
	@JsonProperty("error_description")
	private String errorDescription;

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	@JsonProperty("error")
	public void setError(String error) {
		this.error = error;
	}

	@JsonProperty("error_description")
	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

}
