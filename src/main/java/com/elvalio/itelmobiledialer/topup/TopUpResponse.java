package com.elvalio.itelmobiledialer.topup;

final class TopUpResponse {
	public String statusCode = "";
	public String message = "";
	public String transactionId = "";
	public String timestamp = "";
}
