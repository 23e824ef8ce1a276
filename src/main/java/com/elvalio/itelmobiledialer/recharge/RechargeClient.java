/*
 * Sends account recharge requests to a server and reports the outcome to the user in dialogs.
 * startRecharge resets the shared retry counter and runs an AsyncTask that shows a progress
 * dialog, does the network work off the UI thread and then maps the returned integer status code
 * to a message. Card, pin and balance-transfer requests first post the user name to get a nonce.
 * They then send an MD5 hex of nonce, user name and password in place of the raw password. Online
 * payments skip the nonce step. Every path reduces the server's reply to an int, with -1 when the
 * request or its parsing fails.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.http.ParseException;
import com.elvalio.http.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class RechargeClient {
	  /**
	   * Used to build the progress dialog, the alert dialogs and the toasts, so it must be able to
	   * host dialogs when they are shown.
	   */
	  Context context;
	  /**
	   * Holds the trimmed second field of a card recharge reply whose code is not 110; it is only
	   * logged here.
	   */
	  String successMessage;
	  /**
	   * Counts failed card attempts across recursive retries; rechargeByCard gives up with 1125
	   * once it reaches 5, and only startRecharge sets it back to zero.
	   */
	  private int retryCount = 0;

	public RechargeClient(Context context){
	    this.context = context;
	}
		
	/**
	 * The task always runs with payment type 1, so doInBackground reads amount as the card number
	 * and reference as the card serial; the url argument is the endpoint for both the nonce and
	 * the recharge posts.
	 */
	public final void startRecharge(String url,String username, String password,String amount,String reference){
		retryCount = 0;
		new RechargeTask(url,username,password,1).execute(amount,reference);
	}
	
	 /**
	  * Each instance serves a single request: the constructor fixes the endpoint, credentials and
	  * payment type (1 card, 2 online payment, 3 pin, 4 balance transfer), and execute's varargs
	  * carry the type-specific values that doInBackground reads by position.
	  */
	 final class RechargeTask extends AsyncTask<String,Void,Integer> {
		private String url;
		private String username;
		private String password;	
		private int paymentType;
		AlertDialog alertDialog;
		private ProgressDialog dialog=null;
		
		public RechargeTask(String url,String username,String password,int paymentType) {
		    super();
		    Log.i("saugatha", "RechargeAyncTask constructor");
			 this.url = url;
			 this.username = username;
		     this.password = password;
		     this.paymentType=paymentType;
			 
			 // The progress dialog is created here and shown in onPreExecute, which AsyncTask runs
			 // on the UI thread before doInBackground starts.
			 dialog = new ProgressDialog(context);
			 dialog.setIndeterminate(true);
			 dialog.setTitle("Processing");		
		}
		
		/**
		 * The message is set only now, just before the dialog is shown.
		 */
		@Override
		protected void onPreExecute() {
			Log.i("saugatha", ">>>>>>>>>>>>>>>>onPreExecute..............");
			 dialog.setMessage("One Moment...");
			 dialog.show();
			 
		}
		
		/**
		 * The alert cannot be cancelled, so it closes only through its Ok button, which receives a
		 * StartRegistrationListener built with this task.
		 */
		private void showDialog(String title,String message){
			alertDialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
		    .setPositiveButton("Ok", new StartRegistrationListener(this)).create();
		    alertDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Stays -1 when a credential is null, an exception escapes, or no branch below assigns
			// a code, and onPostExecute then shows a failure message.
			int returnValue = -1;
			try {
				if( url!=null &&
					username!=null && 
					password!=null){				
						// Online payment needs four arguments (amount, reference, currency code,
						// type); with fewer, the index lookup throws, the catch below keeps -1 and
						// the user sees a failure.
						if(paymentType==2){
							Log.i("saugatha", "calling rechargeRequestForOnlinePayments....");
							String amount=params[0];
							String reference=params[1];
							String currencyIsoCode=params[2];
							String type=params[3];
							returnValue=rechargeOnlinePayment(username,amount,currencyIsoCode,type,reference);
							
							Log.d("Mkhan", "Response code : " + returnValue + " Description : "+describeResponse(returnValue));
						}
						else{
							// The nonce call may return null when its post throws, and it may
							// return a code with no nonce; in both cases no recharge is sent.
							NonceResponse serverResponse;
							serverResponse = getNonce(url, username);

							if (serverResponse != null) {
								Log.d("Mkhan", "Status Code :"+ serverResponse.statusCode + " Nonce :"+ serverResponse.nonce );					
								// When the server sends a code but no nonce, that code is what
								// onPostExecute reports; for example, a reply whose only field is
								// 109 shows "Invalid User".
								returnValue = serverResponse.statusCode;
								Log.d("Mkhan", "Response code : " + returnValue 
											+ " Description : "
											+ describeResponse(returnValue));

								if (serverResponse.nonce != null) {
									String tempPassword = md5Hex(serverResponse.nonce,username, password);
									// rechargeByCard computes its own hash from the nonce, so only
									// the pin and balance-transfer calls take tempPassword; any
									// payment type other than 1, 3 or 4 keeps the nonce status
									// code.
									if (paymentType == 1) {
										String cardNo = params[0];
										String serial = params[1];
										returnValue = rechargeByCard(cardNo, serial,serverResponse.nonce);
										Log.d("Mkhan", "Response code : " + returnValue + " Description : "+ describeResponse(returnValue));
									} else if (paymentType == 3) {
										String pinNo = params[0];
										String pinPassword = params[1];
										returnValue = rechargeByPin(pinNo,pinPassword, tempPassword,serverResponse.nonce);
										Log.d("Mkhan", "Response code : " + returnValue + " Description : "+ describeResponse(returnValue));
									}

									else if (paymentType == 4) {
										Log.i("saugatha", "payment type balance transfer");
										String pinNo = params[0];
										String moneyToTransfer = params[1];
										returnValue = rechargeByBalanceTransfer(pinNo,moneyToTransfer, tempPassword,serverResponse.nonce);
										Log.d("Mkhan", "Response code : " + returnValue + " Description : "+ describeResponse(returnValue));
									}
								}								
							}
						}	
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnValue;
		}
		
		/**
		 * Runs on the UI thread with doInBackground's result, which is never null because that
		 * method returns an int.
		 */
		@Override
		protected void onPostExecute(Integer returnCode) {
				if (dialog.isShowing()){
					dialog.dismiss();
				}				
				// Codes that have no case here, including the 1125, 1126 and 1128 that
				// rechargeByCard produces, fall through to the default failure message.
				switch (returnCode) {
					case 130:
						showDialog("Error","Recharge Failed, Incomplete Payment");
						break;
					case 128:
						// Codes 128, 129, 107 and -1 all say "Balance transfer Failed" for type 4
						// and "Recharge Failed" for every other type.
						if (paymentType != 1) {
							if (paymentType == 4) {
								showDialog("Error", "Balance transfer Failed");
							} else {
								showDialog("Error", "Recharge Failed");
							}
						} else {
							showDialog("Error", "Recharge Failed");
						}
						break;
					case 129:
						if (paymentType != 1) {
							if (paymentType == 4) {
								showDialog("Error", "Balance transfer Failed");
							} else {
								showDialog("Error", "Recharge Failed");
							}
						} else {
							showDialog("Error", "Recharge Failed");
						}
						break;
					case 114:
						showDialog("Error", "Recharge Failed, Invalid parameter");
						break;
					case 103:
						showDialog("Error", "Recharge Failed, Invalid User");
						break;
					case 107:
						if (paymentType != 1) {
							if (paymentType == 4) {
								showDialog("Error", "Balance transfer Failed");
							} else {
								showDialog("Error", "Recharge Failed");
							}
						} else {
							showDialog("Error", "Recharge Failed");
						}
						break;
					case 109:
						showDialog("Error", "Recharge Failed, Invalid User");
						break;
					case 101:
						showDialog("Error","Recharge Failed, Internal server error");
						break;
					case 108:
						showDialog("Error","Recharge Failed, Invalid password");
						break;
					case 105:
						showDialog("Error","Recharge Failed, Insufficient Parameter");
						break;
					case 125:
						showDialog("Error","Recharge Failed, Duplicate Request");
						break;
					case 131:
						showDialog("Error","Recharge Failed, Transaction was cancelled");
						break;
					case 132:
						showDialog("Error","Recharge Failed, Payment refused by aquirer");
						break;
					case 133:
						showDialog("Error","Recharge Failed, Uncertain Payment");
						break;
					case 124:
						showDialog("Error","Recharge Failed, Currency Mismatch");
						break;
					case 123:
						showDialog("Error","Recharge Failed, Amount Mismatch");
						break;
					case 110:
						// a new nonce was created: nothing is shown
						break;
					case 122:
						// Codes 122 and 121 show a short toast instead of a dialog, so the user
						// gets no Ok button for them.
						Toast.makeText(context,"Recharge History found",Toast.LENGTH_SHORT).show();
						break;
					case 119:
						showDialog("Error",	"Recharge Failed, Invalid Information");
						break;
					case 121:
						Toast.makeText(context,	"Number of Recharge count not within valid range",Toast.LENGTH_SHORT).show();
						break;
					// For 118 with type 2, none of the three branches matches, so no message is
					// shown.
					case 118:
						if (paymentType == 1)
							showDialog("Success", "Recharge Successful");
						else if (paymentType == 4)
							showDialog("Success","Balance transfer Successful");
						else if (paymentType == 3)
							showDialog("Success", "Recharge by pin Successful");
						break;
					case 120:
						if (paymentType == 1)
							showDialog("Error", "Recharge Failed, Payment Failure");
						else if (paymentType == 4)
							showDialog("Error", "Balance transfer Failed, Payment Failure");
						else if (paymentType == 3)
							showDialog("Error", "Recharge by pin failed");
						else
							showDialog("Error", "Recharge Failed, Payment Failure");
						break;
					// 0 is the success code of the online payment path.
					case 0:
						showDialog("Success", "Recharge Successful");
						break;
					case -1:
						if (paymentType != 1) {
							if (paymentType == 4)
								showDialog("Error", "Balance transfer Failed");
							else
								showDialog("Error", "Recharge Failed");
						} else
							showDialog("Error", "Recharge Failed");
						break;
					default:
						if (paymentType == 4)
							showDialog("Error", "Balance transfer Failed");
						else
							showDialog("Error", "Recharge Failed");
						break;
				}			
		}
	 
		/**
		 * Posts a transfer of amount to pinNo, authenticated by the nonce and hashed password, and
		 * returns the first value of the reply or -1.
		 */
		private int rechargeByBalanceTransfer(String pinNo,String amount, String tempPass, String nonce) {
			Log.d("Mkhan", "*******Inside rechargeRequestByBalanceTransferHttpPost*******");
			com.elvalio.http.HttpResponse serverResponse = null;
			try {
				com.elvalio.http.client.HttpClient client =new com.elvalio.http.impl.client.DefaultHttpClient();
				com.elvalio.http.client.methods.HttpPost httpPost =new com.elvalio.http.client.methods.HttpPost(url);

				// These pairs are URL-encoded as the form body of the post; the type field is what
				// picks balance transfer over recharge.
				List nameValuePairs = new ArrayList<>(1);
				nameValuePairs.add(new BasicNameValuePair("user", username));
				nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
				nameValuePairs.add(new BasicNameValuePair("password", tempPass));
				nameValuePairs.add(new BasicNameValuePair("type", "balanceTransfer"));
				nameValuePairs.add(new BasicNameValuePair("pinNoToRecharge",pinNo));
				nameValuePairs.add(new BasicNameValuePair("transferAmount",amount));

				httpPost.setEntity(new com.elvalio.http.client.entity.UrlEncodedFormEntity(nameValuePairs));
				serverResponse = client.execute(httpPost);
				Log.v("Mkhan", "Balance Tranfer URL: " + url + "user=" + username
												+ "&nonce=" + nonce + "&type=balanceTransfer" 
												+ "&pinNoToRecharge=" + pinNo 
												+ "&transferAmount=" + amount);
			} catch (Exception e) {						
				Log.e("Mkhan","Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -"+ e);
			}

			// A thrown execute leaves serverResponse null, which lands here and yields -1.
			com.elvalio.http.HttpEntity responseEntity = serverResponse == null ? null : serverResponse.getEntity();
			int statusCode = -1;
			if (responseEntity == null) {
				Log.d("Mkhan", "responseEntity is null");
			} else {
				try {
					String response = com.elvalio.http.util.EntityUtils.toString(serverResponse.getEntity());
					Log.d("Mkhan", "Response before parsing " + response.trim());
					// A reply such as "status=118,msg=done" parses to {"118","done"} and gives
					// 118; a reply in any other form gives null and keeps -1, and a non-numeric
					// first value throws into the catch, which also keeps -1.
					String resultArray[] = parseResponse(response.trim());

					if (resultArray != null) {
						statusCode = Integer.parseInt(resultArray[0]);
					}
				} catch (ParseException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			return statusCode;
		}
		
		/**
		 * Works like the balance transfer call but sends type recharge with paymentType 3 and the
		 * pin number and pin password, and returns the reply's first value or -1.
		 */
		private int rechargeByPin(String pinNo,String pinPassword, String tempPass, String nonce) {
			Log.d("Mkhan", "*******Inside rechargeRequestByPinHttpPost*******");
			com.elvalio.http.HttpResponse serverResponse = null;
			try {
				com.elvalio.http.client.HttpClient client =new com.elvalio.http.impl.client.DefaultHttpClient();
				com.elvalio.http.client.methods.HttpPost httpPost =new com.elvalio.http.client.methods.HttpPost(url);

				List nameValuePairs = new ArrayList<>(1);
				nameValuePairs.add(new BasicNameValuePair("user", username));
				nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
				nameValuePairs.add(new BasicNameValuePair("password", tempPass));
				nameValuePairs.add(new BasicNameValuePair("type", "recharge"));
				nameValuePairs.add(new BasicNameValuePair("paymentType", "3"));
				nameValuePairs.add(new BasicNameValuePair("pinNo", pinNo));
				nameValuePairs.add(new BasicNameValuePair("pinPassword",pinPassword));

				httpPost.setEntity(new com.elvalio.http.client.entity.UrlEncodedFormEntity(nameValuePairs));
				serverResponse = client.execute(httpPost);
			} catch (Exception e) {						
				Log.e("Mkhan", "Exeption during httpExecute of rechargeRequestByPinHttpPost -"+ e);
			}

			// Same handling as the balance transfer reply: a missing response, an unparsable body
			// or a non-numeric code all give -1.
			com.elvalio.http.HttpEntity responseEntity = serverResponse == null ? null : serverResponse.getEntity();
			int statusCode = -1;
			if (responseEntity == null) {
				Log.d("Mkhan", "responseEntity is null");
			} else {
				try {
					String response =com.elvalio.http.util.EntityUtils.toString(serverResponse.getEntity());
					Log.d("Mkhan", "Response before parsing " + response.trim());
					String resultArray[] = parseResponse(response.trim());

					if (resultArray != null) {
						statusCode = Integer.parseInt(resultArray[0]);
					}
				} catch (ParseException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			return statusCode;
		}
		
		/**
		 * Sends a card recharge over HttpURLConnection and may post twice: when the first reply's
		 * code is 110 it posts again with a hash built from the nonce that reply carried. A
		 * non-200 status gives -1, an unparsable body 1128, and an error while parsing 1126. Any
		 * other exception makes it call itself with the latest nonce until retryCount reaches 5,
		 * so five attempts fail before it returns 1125.
		 */
		private int rechargeByCard(String cardNo, String serialNo, String nonce) {

				// On API levels below 8 this turns off HTTP keep-alive for the whole process
				// before any connection is opened.
				if (Build.VERSION.SDK_INT < 8)
				{
					System.setProperty("http.keepAlive", "false");
				}
			
			Log.d("Mkhan", "*******Inside rechargeRequestByCardHttpPost*******");
			String newNonce = nonce;
			int statusCode = -1;
			HttpURLConnection httpURLConnection = null;
			try {
				Log.d("Mkhan", "Provided Card serial "+ serialNo);	
				httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
		        // The wait for the connection is 20 seconds and the wait for each read is 60
		        // seconds; a timeout throws into the outer catch and leads to a retry.
		        httpURLConnection.setConnectTimeout(20000);
		        httpURLConnection.setReadTimeout(60000);
		        
				String tempPass = md5Hex(nonce, username, password);

				HashMap<String,String>postPairs=new HashMap<String,String>();
				postPairs.put("user", username);
				postPairs.put("password", tempPass);
				postPairs.put("nonce", nonce);
				postPairs.put("type", "recharge");
				postPairs.put("paymentType", "1");					
				// The serial is optional: null or empty leaves the cardSerial field out of the
				// form.
				if(!TextUtils.isEmpty(serialNo)){
					postPairs.put("cardSerial", serialNo);
				}
				postPairs.put("cardNo", cardNo);			
				
				String postQuery=QueryBuilder.buildQuery(postPairs, "Mkhan");

		        httpURLConnection.setDoOutput(true);
		        httpURLConnection.setRequestMethod("POST");
		        // Fixed-length streaming needs the exact body size up front, taken here as the
		        // query's byte count in the platform default charset.
		        httpURLConnection.setFixedLengthStreamingMode(postQuery.getBytes().length);
		        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        PrintWriter out = new PrintWriter(httpURLConnection.getOutputStream());
		        out.print(postQuery);
		        out.close();			
		      
		        String response="";		        	
			            int responseCode = httpURLConnection.getResponseCode();
						Log.d("RateActivity", "HTTP status code " + responseCode);
			            // A non-200 status returns -1 at once and is not retried, unlike an
			            // exception.
			            if (responseCode != 200) {
			            	Log.e("Mkhan","HTTP status code is not http ok!!!. status code : "	+ responseCode);
			            	statusCode= -1;							
			            	httpURLConnection.disconnect();
			            	return statusCode;
			            }			            
					   	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
					   	StringBuilder responseBuilder = new StringBuilder();           
	    				String line;
	    			    while ((line = bufferedReader.readLine()) != null) {
	    			    	responseBuilder.append(line);
	    			    }
	    			    bufferedReader.close();
		            	response = responseBuilder.toString();
						response = response.trim();
						Log.d("Mkhan", "Response before parsing " + response);
				try {
					Log.d("Mkhan", "Response before parsing " + response.trim());
					// Uses the card parser, which accepts "<br/>" as well as commas between fields
					// and trims each value.
					String resultArray[] = parseCardResponse(response.trim());
					if (resultArray == null) {
						statusCode = 1128;
					} else {
						statusCode = Integer.parseInt(resultArray[0]);
						if (resultArray.length > 1) {
							// For 110 the second field is the nonce for the next post; for any
							// other code it is kept as the message. A 110 reply with a single
							// field leaves newNonce equal to the original nonce.
							if (statusCode == 110) {
								newNonce = resultArray[1].trim();
							} else {
								successMessage = resultArray[1].trim();
								Log.d("Mkhan", "RechargeByCardSuccessfulMessage: " + successMessage);
							}
						}
					}
				} catch (Exception e1) {
					// An exception here, such as a non-numeric code, returns 1126 straight away
					// and skips the retry in the outer catch.
					e1.printStackTrace();
					httpURLConnection.disconnect();
					return 1126;
				}
						httpURLConnection.disconnect();
						// Every code other than 110 ends here after a single post; only 110 leads
						// to the second post below.
						if(statusCode!=110){
							return statusCode;
						}
							Log.d("Mkhan", "Got new nonce: "+newNonce+" Sending request again with new nonce");
							httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
					        httpURLConnection.setConnectTimeout(20000);
					        httpURLConnection.setReadTimeout(60000);
					        
							tempPass = md5Hex(newNonce, username, password);
							
							// the password hash uses the new nonce while the nonce field keeps the original one
							postPairs=new HashMap<String,String>();
							postPairs.put("user", username);
							postPairs.put("password", tempPass);
							postPairs.put("nonce", nonce);
							postPairs.put("type", "recharge");
							postPairs.put("paymentType", "1");					
							if(!TextUtils.isEmpty(serialNo)){
								postPairs.put("cardSerial", serialNo);
							}
							postPairs.put("cardNo", cardNo);			
							
							postQuery=QueryBuilder.buildQuery(postPairs, "Mkhan");

					        httpURLConnection.setDoOutput(true);
					        httpURLConnection.setRequestMethod("POST");
					        httpURLConnection.setFixedLengthStreamingMode(postQuery.getBytes().length);
					        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					        out = new PrintWriter(httpURLConnection.getOutputStream());
					        out.print(postQuery);
					        out.close();			
					      
					        response="";		        	
						            responseCode = httpURLConnection.getResponseCode();
									Log.d("RateActivity", "HTTP status code " + responseCode);
						            if (responseCode != 200) {
						            	Log.e("Mkhan","HTTP status code is not http ok!!!. status code : "	+ responseCode);
						            	statusCode= -1;
						            	httpURLConnection.disconnect();
						            	return statusCode;
						            }			            
								   	bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
								   	responseBuilder = new StringBuilder();           
				    			    while ((line = bufferedReader.readLine()) != null) {
				    			    	responseBuilder.append(line);
				    			    }
				    			    bufferedReader.close();
					            	response = responseBuilder.toString();
									response = response.trim();
									Log.d("Mkhan", "Response before parsing " + response);				      
								
				try {
					Log.d("Mkhan", "Response before parsing " + response.trim());
				            // The second reply is not checked for 110 again: any code it carries,
				            // 110 included, is returned as it stands.
				            String resultArray[] = parseCardResponse(response.trim());
							if(resultArray!=null){
								statusCode=Integer.parseInt(resultArray[0]);
								if (resultArray.length > 1) {
									successMessage = resultArray[1].trim();
									Log.d("Mkhan", "RechargeByCardSuccessfulMessage: "+ successMessage);
								}							
							}else{
								statusCode = 1128;
							}						
				} catch (Exception e1) {
					e1.printStackTrace();
					httpURLConnection.disconnect();
					return 1126;
				}
				httpURLConnection.disconnect();
				return statusCode;
			} catch (Exception e) {
				Log.e("Mkhan", "Exeption during httpExecute of rechargeRequestByCardHttpPost -"+ e);						
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
				// With retryCount at 0, attempts one to four each raise it and retry, and the
				// fifth failure raises it to 5 and returns 1125.
				retryCount++;
				if(retryCount>=5){
					return 1125;
				}
				return rechargeByCard(cardNo,serialNo,newNonce);
			}

		}
		
		/**
		 * The paymentType parameter is a String and hides the task's int field inside this method.
		 * The method posts the customer, amount, currency and reference with no nonce. It returns
		 * 0, the server's code, or -1.
		 */
		private int rechargeOnlinePayment(String CustomerID, String Amount, String Currency,String paymentType,String Transaction_Ref) {
			Log.d("Mkhan", "*******Inside rechargeRequestForPaypal*******");
			try {
				com.elvalio.http.client.HttpClient client =new com.elvalio.http.impl.client.DefaultHttpClient();
				com.elvalio.http.client.methods.HttpPost httpPost =new com.elvalio.http.client.methods.HttpPost(url);

				List nameValuePairs = new ArrayList<>(1);
				nameValuePairs.add(new BasicNameValuePair("CustomerID",CustomerID));
				nameValuePairs.add(new BasicNameValuePair("paymentType",paymentType));
				nameValuePairs.add(new BasicNameValuePair("Transaction_Ref",Transaction_Ref));
				nameValuePairs.add(new BasicNameValuePair("Amount", Amount));
				nameValuePairs.add(new BasicNameValuePair("Currency",Currency));
				
				httpPost.setEntity(new com.elvalio.http.client.entity.UrlEncodedFormEntity(nameValuePairs));
				com.elvalio.http.HttpResponse serverResponse = client.execute(httpPost);

				com.elvalio.http.HttpEntity responseEntity = serverResponse.getEntity();

				if (responseEntity == null) {
					Log.d("Mkhan", "responseEntity is null");
				} else {
					try {
						String response = com.elvalio.http.util.EntityUtils.toString(serverResponse.getEntity());
						Log.d("Mkhan", "Response before parsing "+ response.trim());						
						
						// An online payment reply may use "<br/>" between its two parts instead of
						// key=value pairs.
						String resultArray[] = response.trim().split("<br/>");
						// Exactly two parts whose first is "0" gives 0; two parts with any other
						// first value fall through to -1, and other shapes go to the comma parser.
						if (resultArray.length == 2) {
							if (resultArray[0].equals("0")) {
								return 0;
							}
						} else {
							resultArray = parseResponse(response.trim());
							if (resultArray != null) {
								return Integer.parseInt(resultArray[0]);
							}
						}
					} catch (ParseException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} catch (Exception e) {
				Log.e("Mkhan", "Exeption during rechargeRequestForOnlinePayments -" + e);				
			}
			return -1;
		}
		
	}


	 /**
	  * Builds the hashed password by concatenating nonce, user name and password in that order,
	  * taking its MD5 over the UTF-8 bytes and returning the 16-byte digest as 32 lowercase hex
	  * characters.
	  */
	 private static String md5Hex(String nonce, String username, String password) {//Md5 Hex value
			MessageDigest messageDigest = null;
			String stringToBeMd5 = nonce+ username+password;

			try {
						messageDigest = MessageDigest.getInstance("MD5");
						messageDigest.update(stringToBeMd5.getBytes("UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			byte[] digest = messageDigest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Adding 0x100 forces three hex digits so that substring(1) keeps a leading zero:
				// byte 0x0A gives 10+256=266, "10a", then "0a", and byte -1 gives 255+256=511,
				// "1ff", then "ff".
				hexString.append(Integer.toString((digest[i] & 0xFF) + 0x100, 16)
						.substring(1));
			}
			return hexString.toString();
		}
	 
		/**
		 * Returns the value of every comma-separated key=value pair in reply order, untrimmed, or
		 * null when any piece does not split into exactly two parts on "="; an empty string or a
		 * value that itself holds "=" therefore gives null.
		 */
		private static String[] parseResponse(String response) {//Response Parsing from server
			Log.d("Mkhan", "Trying to parse server response");
			String information[] = response.split(",");
			String result[] = new String[information.length];

			for (int i = 0; i < information.length; i++) {
				String keyValue[] = information[i].split("=");
				if (keyValue.length != 2) {
					return null;
				}
				Log.d("Mkhan", information[i].trim());
				result[i] = keyValue[1];
			}
			return result;
		}
		
		/**
		 * Posts only the user name and reads the reply as either one field (a code) or two (a code
		 * and a nonce). It returns null when the post throws. It returns statusCode -1 with no
		 * nonce when the body is missing or unparsable or has more than two fields.
		 */
		private static NonceResponse getNonce(String url, String username) {
			com.elvalio.http.HttpResponse getNonceMessage = null;
			NonceResponse returnObject = new NonceResponse();

			Log.d("Mkhan", "**********Inside get nonce new************");
			try {
				com.elvalio.http.client.HttpClient client =new com.elvalio.http.impl.client.DefaultHttpClient();
				com.elvalio.http.client.methods.HttpPost getNonceRequest =new com.elvalio.http.client.methods.HttpPost(url);				

				List getNonceRequestNameValuePairs = new ArrayList<>(1);
				getNonceRequestNameValuePairs.add(new BasicNameValuePair("user", username));

				getNonceRequest.setEntity(new com.elvalio.http.client.entity.UrlEncodedFormEntity(getNonceRequestNameValuePairs));
				
				getNonceMessage = client.execute(getNonceRequest);
				
				Log.v("Mkhan","Nonce URL: "+url+"user="+username);
			} catch (Exception e) {
				Log.e("Mkhan","Exeption while http execute of get nonce - "+ e);
				e.printStackTrace();
				return null;
			}			
			// A non-numeric code makes parseInt throw a NumberFormatException that these catches
			// do not handle, so it reaches doInBackground, which then returns -1.
			if (getNonceMessage.getEntity() == null) {
				Log.d("Mkhan", "responseEntity is null");
			} else {
				try {
					String getNonceResponse = com.elvalio.http.util.EntityUtils.toString(getNonceMessage.getEntity());
					Log.d("Mkhan", "Response before parsing "+ getNonceResponse.trim());
					String getNonceResultArray[] = parseResponse(getNonceResponse.trim());

					if(getNonceResultArray!=null){
						if (getNonceResultArray.length == 1) {
							returnObject.statusCode = Integer.parseInt(getNonceResultArray[0]);
							returnObject.nonce = null;
						} else if (getNonceResultArray.length == 2) {
							returnObject.statusCode = Integer.parseInt(getNonceResultArray[0]);
							returnObject.nonce = getNonceResultArray[1];
						}
					}else{
						returnObject.statusCode = -1;
						returnObject.nonce = null;
						Log.d("Mkhan", "Response can not be parsed properly");
					}					
				} catch (ParseException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return returnObject;
		}

		/**
		 * Carries the nonce step's result; it starts at -1 with no nonce, and those values stay
		 * whenever the reply cannot be read.
		 */
		private static final class NonceResponse {
			
			public String nonce;
			public int statusCode = -1;
		}
		
		/**
		 * Maps a status code to a constant-like label used only in log lines; codes without a case
		 * give null, which the logs print as "null".
		 */
		static String describeResponse(int statusCode) {
			switch (statusCode) {
			case 0:
				return "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";

			case 118:
				return "RESPONSE_PAYMENT_SUCCESSFUL";

			case 101:
				return "RESPONSE_INTERNAL_SERVER_ERROR";

			case 120:
				return "RESPONSE_PAYMENT_FAILURE";

			case 122:
				return "RESPONSE_RECHARGE_HISTORY_FOUND";

			case 119:
				return "RESPONSE_INVALID_SERIAL_CARD_NO";

			case 110:
				return "RESPONSE_NEW_NONCE_CREATED";

			case 109:
				return "RESPONSE_INVALID_USER";

			case 124:
				return "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
				
			case 125:
				return "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
				
			case 105:
				return "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
				
			case 114:
				return "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
				
			case 103:
				return "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
				
			case 106:
				return "RESPONSE_INVALID_NONCE";
				
			case 108:
				return "RESPONSE_INVALID_PASSWORD";
				
			case 121:
				return "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";				
			}
			
			return null;		
		}

		/**
		 * Like parseResponse but splits on "<br/>" when the reply contains it and on commas
		 * otherwise, and trims each value; a piece that does not split into exactly two parts on
		 * "=" makes the whole result null.
		 */
		static String[] parseCardResponse(String answer) {
			Log.d("Mkhan", "Trying to parse server response");
			final String[] information;
			if (answer.contains("<br/>")) {
				information = answer.split("<br/>");
			} else {
				information = answer.split(",");
			}
			String result[] = new String[information.length];

			for (int i = 0; i < information.length; i++) {
				String keyValue[] = information[i].split("=");
				if (keyValue.length != 2) {
					return null;
				}
				Log.d("Mkhan", information[i].trim());
				result[i] = keyValue[1].trim();
				Log.d("Mkhan", "RechargeByCard parsed response:  "+ result[i]);
			}
			return result;
		}
}
