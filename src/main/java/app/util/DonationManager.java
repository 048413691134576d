/*
 * Wraps a Play Billing client around a DonationCallback. A purchase update, handled only when
 * active, reports the first purchase's products with true and then acknowledges it. A successful
 * acknowledgement reports them again with false and closes the connection. restorePurchases
 * connects, queries in-app purchases, acknowledges unacknowledged ones and reports the first
 * acknowledged purchase, or null if it finds none. The donate action opens a dialog whose OK
 * button grants access as "FREE".
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.flasher.IdRes;
import app.flasher.LayoutRes;
import app.flasher.StringRes;
import util.DonationCallback;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

/**
 * Billing client wrapper that reports purchases to the DonationCallback and acknowledges them.
 */
public class DonationManager implements PurchasesUpdatedListener {
	private final Activity activity;
	private final BillingClient billingClient;
	/**
	 * Gates only onPurchasesUpdated; restorePurchases and the dialog ignore it.
	 */
	private final boolean active;
	private final DonationCallback donationStore;

	public DonationManager(Activity activity, boolean active, DonationCallback store) {

		this.activity = activity;
		this.donationStore = store;
		this.billingClient = BillingClient
                .newBuilder(activity)
				.enablePendingPurchases().setListener(this).build();
		this.active = active;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void acknowledgePurchase(final Purchase purchase) {
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken()).build();
				
		final AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				// Products are reported only on OK, but the connection ends whatever the result,
				// so each acknowledgement closes the client.
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    for (String i : purchase.getProducts())
                        donationStore.onDonationResult(i, false);
                }
				billingClient.endConnection();
			}
		};
		
		billingClient.acknowledgePurchase(params, listener);
	}
	
	public static boolean isSupported(Context context) {
		return true;
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (!active)
			return;

		if (billingResult.getResponseCode() == BillingResponseCode.OK &&
				purchases != null && purchases.isEmpty() == false) {
			Toast.makeText(activity, StringRes.thanks_for_donation, 
				Toast.LENGTH_SHORT).show();
			// Only the first purchase in the list is reported and acknowledged here.
			final Purchase purchase = (Purchase) purchases.get(0);
            for (String i : purchase.getProducts())
                donationStore.onDonationResult(i, true);
			acknowledgePurchase(purchase);
		}  else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
			Toast.makeText(activity, "Already Donated! Thank you :)",
				   Toast.LENGTH_SHORT).show();
		}
	}

    public void restorePurchases() {
		final BillingClientStateListener stateListener = new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// A failed setup closes the connection and reports nothing, so the callback gets
				// no null result.
				if (billingResult.getResponseCode() != BillingResponseCode.OK) {
					billingClient.endConnection();
					return;
				}

				QueryPurchasesParams p = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
		    	billingClient.queryPurchasesAsync(p, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() != BillingResponseCode.OK)
                            return;

                        // allAcknowledged turns false once any acknowledgePurchase starts, since
                        // each of those closes the connection by itself.
                        boolean allAcknowledged = true;
                        boolean ownedFound = false;
                        for (final Purchase i : list) {
                            if (i.isAcknowledged() == false) {
								acknowledgePurchase(i);
								allAcknowledged = false;
								continue;
							} else {
								for (String j : i.getProducts())
                                    donationStore.onDonationResult(j, false);
								ownedFound = true;
                                break;
							}
						}
                        // A null product tells the callback that no acknowledged purchase turned
                        // up. Purchases being acknowledged are reported later by the
                        // acknowledgement callback.
                        if (!ownedFound)
							donationStore.onDonationResult(null, false);

						// acknowledgePurchase() ends the connection by itself
						if (allAcknowledged)
							billingClient.endConnection();
					}
				});
			}
		};

		billingClient.startConnection(stateListener);
	}

	/**
	 * No purchase flow is started; the donate action only shows the unavailable dialog.
	 */
	public void onDonateClicked() {
		showUnavailableDialog();
	}

	public void showUnavailableDialog() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(LayoutRes.dlg_message, null);

		TextView textView = (TextView) dialogView
			.findViewById(IdRes.text);
		// From API 24 the flags overload of fromHtml is used, and the single-argument form before
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			textView.setText(Html
				.fromHtml(activity.getString(StringRes.donation_unavailable),
						Html.FROM_HTML_MODE_COMPACT));
		} else {
			textView
					.setText(Html.fromHtml(activity
						.getString(StringRes.donation_unavailable)));
		}
		textView.setClickable(true);
		// LinkMovementMethod makes the links in the HTML text clickable.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(StringRes.app_name);
        builder.setView(dialogView);
        // The dialog cannot be cancelled, so it closes only through OK, which always grants
        // access.
        builder.setCancelable(false);

		builder.setPositiveButton(StringRes.ok,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// "FREE" is reported with false, as an existing purchase rather than a new
						// one.
						donationStore.onDonationResult("FREE", false);
						Toast.makeText(activity, StringRes.donation_access_open, 
								Toast.LENGTH_SHORT).show();

					}
				});
		
		builder.show();
	}
}
