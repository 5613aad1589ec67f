/*
 * Serializable holder for one PDF signature: its placement (page plus an x, y, width, height box),
 * the reason, location and contact text, the sign date, a credential id, a hash string and
 * hand-signature bytes. It only stores values and checks or derives nothing, so any range rules
 * belong to the code that fills and reads it.
 */
package com.selladex.document.signing.gateway.pdf;

import java.io.Serializable;
import java.util.Calendar;

public class PdfSignatureInfo implements Serializable {

	/**
	 * Fixed at 1 so that Java serialization accepts instances across builds; an incompatible field
	 * change would make older serialized copies fail to load.
	 */
	private static final long serialVersionUID = 1L;

	private long documentId;
	private float x;
	private float y;
	private float width;
	private float height;
	/**
	 * This is primitive, like documentId and the coordinates, so an unset value reads as 0 rather
	 * than null.
	 */
	private int pageNo;
	private String signingReason;
	private String signingLocation;
	private String contactInfo;
	private Calendar signDate;
	private String credentialId;
	private String hash;
	private byte[] handSignature;

	public long getDocumentId() {
		return documentId;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public int getPageNo() {
		return pageNo;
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

	public Calendar getSignDate() {
		return signDate;
	}

	public String getCredentialId() {
		return credentialId;
	}

	public String getHash() {
		return hash;
	}

	/**
	 * Returns the stored array itself, so caller changes show up here; setHandSignature likewise
	 * keeps the passed reference.
	 */
	public byte[] getHandSignature() {
		return handSignature;
	}

	public void setDocumentId(long documentId) {
		this.documentId = documentId;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setSigningReason(String signingReason) {
		this.signingReason = signingReason;
	}

	public void setSigningLocation(String signingLocation) {
		this.signingLocation = signingLocation;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	public void setSignDate(Calendar signDate) {
		this.signDate = signDate;
	}

	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setHandSignature(byte[] handSignature) {
		this.handSignature = handSignature;
	}

}
