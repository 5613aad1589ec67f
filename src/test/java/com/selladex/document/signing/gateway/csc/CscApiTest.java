/*
 * Runs CscApi directly, without Spring, against a fresh CscStandIn on a free port. isOtpTypeOnline
 * must be true for the explicit-OTP credential and false for the seal; sendOtp must succeed for a
 * known credential and throw CscApiException for an unknown one.
 */
package com.selladex.document.signing.gateway.csc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.document.signing.gateway.exception.CscApiException;

import org.junit.jupiter.api.Test;

import standin.CscStandIn;

/**
 * The OTP calls of the CSC client against the stand-in.
 */
class CscApiTest {

	@Test
	void otpCallsFollowTheCredentialsAuthMode() throws Exception {
		CscStandIn standIn = new CscStandIn(0, "token");
		CscApi cscApi = new CscApi("Bearer token", standIn.url);
		assertTrue(cscApi.isOtpTypeOnline(CscStandIn.OTP_CREDENTIAL));
		assertFalse(cscApi.isOtpTypeOnline(CscStandIn.SEAL_CREDENTIAL));
		cscApi.sendOtp(CscStandIn.OTP_CREDENTIAL);
		assertThrows(CscApiException.class, () -> cscApi.sendOtp("unknown"));
	}
}
