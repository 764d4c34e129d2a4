/*
 * Pairs a store response code with a readable message; toString gives, for example, "Purchased
 * (response 0)".
 */
package eu.obsalin.transportlocator.billing.util;

/** The store's answer: response 0 is success. */
public final class BillingResult {
	private final int response;
	private final String message;

	BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public String toString() {
		return message + " (response " + response + ")";
	}
}
