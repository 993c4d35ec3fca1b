/*
 * Outcome of an EchoFit request, where only SUCCESS reports success().
 */
package com.ralrevio.connector.capabilities;

public enum EchoFitResult {
	
	SUCCESS,
	INVALID_PARAMETER,
	FAILED,
	;
	
	public boolean success() {
		return this == SUCCESS;
	}
}
