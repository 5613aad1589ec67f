/*
 * Starts the Spring Boot application that hosts this gateway's PDF sealing and timestamping REST
 * endpoints.
 */
package com.selladex.document.signing.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DocumentSigningGatewayApplication {

	public static void main(String[] args) {
		SpringApplication.run(DocumentSigningGatewayApplication.class, args);
	}

}
