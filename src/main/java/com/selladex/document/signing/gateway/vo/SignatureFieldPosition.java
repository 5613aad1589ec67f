/*
 * Four floats bound to the JSON keys x, y, width and height; a key that is missing leaves its
 * value at 0. The test sends x 100, y 200, width 150 and height 50 as sig_field_position and reads
 * back exactly that widget rectangle.
 */
package com.selladex.document.signing.gateway.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Rectangle of the visible signature in PDF points from the page's lower-left corner.
 */
public class SignatureFieldPosition {

	@JsonProperty("x")
	private float x;
	@JsonProperty("y")
	private float y;
	@JsonProperty("width")
	private float width;
	@JsonProperty("height")
	private float height;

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

	@JsonProperty("x")
	public void setX(float x) {
		this.x = x;
	}

	@JsonProperty("y")
	public void setY(float y) {
		this.y = y;
	}

	@JsonProperty("width")
	public void setWidth(float width) {
		this.width = width;
	}

	@JsonProperty("height")
	public void setHeight(float height) {
		this.height = height;
	}

}
