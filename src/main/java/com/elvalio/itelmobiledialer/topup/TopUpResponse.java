/*
 * Holds the status and transaction fields parsed from a top-up reply.
 */
package com.elvalio.itelmobiledialer.topup;

final class TopUpResponse {
	public String statusCode = "";
	public String statusMessage = "";
	public String statusType = "";
	public String transactionId = "";
	public String timestamp = "";
}
