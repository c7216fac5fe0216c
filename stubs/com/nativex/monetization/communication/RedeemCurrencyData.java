// Stand-in for the ad SDK's RedeemCurrencyData (an ad service, not rebuilt here): currency earned from a placement.
package com.nativex.monetization.communication;

import android.app.Activity;
import android.app.AlertDialog;

public class RedeemCurrencyData {
	private final String placement;
	private final int amount;

	public RedeemCurrencyData(String placement, int amount) {
		this.placement = placement;
		this.amount = amount;
	}

	/** A plain dialog saying what was earned. */
	public void showAlert(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage("You earned " + amount + " from " + placement)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
