/*
 * Carries what the sealing flow needs about one credential: its certificate list and its signature
 * algorithm, both filled by CscApi.getCredentialInfo.
 */
package com.selladex.document.signing.gateway.csc;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Fields that are null are left out when Jackson serializes this object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CredentialInfo {

    private List<X509Certificate> certs;
    private String signatureAlgorithm;

    public List<X509Certificate> getCerts() {
        return certs;
    }
    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
    public void setCerts(final List<X509Certificate> certs) {
        this.certs = certs;
    }
    public void setSignatureAlgorithm(final String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }
}
