/*
 * Keeps the shared purchase list from the web service in the same way ItemsManager keeps items: a
 * fetch, listeners, and a search filter, here on vendor. After a fetch, each purchase item is
 * labelled with its item's name and plu from ItemsManager. If items are not loaded yet, this class
 * registers as an item listener so the labels are filled in later. It also holds one pending
 * purchase, with a screen listener and an edited flag, set by storePurchase. createPurchase and
 * updatePurchase send that purchase and clear it on success, so storePurchase must come first.
 */
package com.selvoto.meezan.android.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.models.Item;
import com.selvoto.meezan.android.models.Purchase;
import com.selvoto.meezan.android.models.PurchaseItem;
import com.selvoto.meezan.android.webservice.RetrofitManager;
import com.selvoto.meezan.android.webservice.responsemodel.PurchaseResponseModel;
import com.selvoto.meezan.android.webservice.responsemodel.PurchasesResponseModel;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PurchaseManager implements ItemsManager.ItemListChanged {

	/**
	 * Created lazily by the first getInstance call and then reused.
	 */
	private static PurchaseManager ourInstance;
	private List<PurchaseListener> listeners;
	private Context context;
	/**
	 * Guards only refreshPurchaseListIfEmpty against starting a second fetch while one is pending.
	 */
	private Boolean refreshing;
	private String searchKey;
	/**
	 * Null means not loaded or cleared; a loaded empty list is not "empty" to isEmpty.
	 */
	private List<Purchase> purchaseList;
	/**
	 * The purchase being created or edited. It is the request body for createPurchase and
	 * updatePurchase and is set to null after a successful response.
	 */
	private Purchase storedPurchase;
	/**
	 * An extra listener told of a successful create or update, in addition to the listener passed
	 * to those calls. It may be null.
	 */
	private PurchaseListener purchaseActivity;
	/**
	 * Null until storePurchase is first called; isEditedPurchase returns it as it is.
	 */
	private Boolean editedPurchase;

	public static PurchaseManager getInstance(Context context) {
		if(ourInstance == null) {
			ourInstance = new PurchaseManager();
		}
		// The context is replaced on every call, and later dialogs and callbacks use the most
		// recent one.
		ourInstance.context = context;
		return ourInstance;
	}

	private PurchaseManager() {
		listeners = new ArrayList<>();
		refreshing = false;
	}

	public void refreshPurchaseList() {
		fetchPurchasesList();
	}

	public void refreshPurchaseListIfEmpty() {
		if(isEmpty() && !refreshing) {
			fetchPurchasesList();
		}
	}

	/**
	 * A duplicate registration is ignored. A new listener is notified at once if purchases are
	 * loaded.
	 */
	public void addPurchasesListChangedListeners(PurchaseListener listener) {
		if(listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
		// notify immediately if purchases aren't empty
		if(!isEmpty()) {
			notifyListener(listener);
		}
	}

	public void removePurchasesListChangedListener(PurchaseListener listener) {
		listeners.remove(listener);
	}

	/**
	 * As in ItemsManager: when nothing is loaded, the caller's list becomes the store with no
	 * notification. Otherwise purchases are appended at the end and listeners are told.
	 */
	public void appendToPurchaseList(List<Purchase> purchaseList) {
		if(isEmpty()) {
			this.purchaseList = purchaseList;
		} else {
			for(Purchase purchase: purchaseList) {
				this.purchaseList.add(purchase);
			}
			notifyAllListeners();
		}
	}

	/**
	 * When loaded, new purchases go to the front at index 0. When not loaded, a one-element list
	 * is created and no listener is notified.
	 */
	public void appendToPurchaseList(Purchase purchase) {
		if(isEmpty()) {
			this.purchaseList = new ArrayList<>();
			this.purchaseList.add(purchase);
		} else {
			this.purchaseList.add(0, purchase);
			notifyAllListeners();
		}
    }

	public Boolean isEmpty() {
		return purchaseList == null;
	}

	private void fetchPurchasesList() {
		ProgressDialogManager.getInstance(context).setProgressMessage("Fetching purchases...").show();
		refreshing = true;
		//noinspection NullableProblems
		RetrofitManager.getInstance(context).getPurchases(new Callback<PurchasesResponseModel>() {

			@Override
			public void success(PurchasesResponseModel purchasesResponseModel, Response response) {
				if(RetrofitManager.isApiSuccessfull(purchasesResponseModel)) {
					ProgressDialogManager.getInstance(context).dismiss();
					refreshing = false;
					purchaseList = purchasesResponseModel.getData();
					// Labels are set before listeners are told, so they see names. If items are
					// not loaded, this only starts an item fetch; listeners first get unlabelled
					// purchases, and itemListChanged notifies them again once items arrive.
					getItemNames();
					notifyAllListeners();
				} else {
					ProgressDialogManager.getInstance(context).dismiss();
					refreshing = false;
					//	failed to load purchases list
					new AlertDialog.Builder(context)
							.setTitle(Constants.HTTP_ERROR_TITLE)
							.setMessage(purchasesResponseModel.getMessage())
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.create().show();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				ProgressDialogManager.getInstance(context).dismiss();
				refreshing = false;
				// A 401 goes to token handling; any other failure, including one with no response,
				// shows the generic alert.
				if(error.getResponse() != null && error.getResponse().getStatus() == 401) {
					//	invalid token detected
					SharedPreferenceManager.getInstance(context).invalidTokenDetected();
				} else {
					//	failed to load purchases list
					new AlertDialog.Builder(context)
							.setTitle(Constants.HTTP_ERROR_TITLE)
							.setMessage(Constants.HTTP_ERROR_MESSAGE)
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.create().show();
				}
			}
		});
	}

	/**
	 * Linear search by id that returns null when nothing matches. The purchase list must be
	 * loaded.
	 */
	public Purchase getPurchase(int id) {
		for(Purchase purchase: purchaseList) {
			if(purchase.getId() == id) {
				return purchase;
			}
		}
		return null;
	}

	/**
	 * Inserts at the old index, removes the old object, then returns at once so the iterator is
	 * not advanced after the change. Returns false if no id matches.
	 */
	public Boolean editPurchaseList(Purchase purchase) {
		for(Purchase purchase1: purchaseList) {
			if(purchase1.getId() == purchase.getId()) {
				purchaseList.add(purchaseList.indexOf(purchase1), purchase);
				purchaseList.remove(purchase1);
				notifyAllListeners();
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the list to "not loaded" without notifying listeners. itemListChanged then skips
	 * labelling until purchases are fetched again.
	 */
	public void clearPurchases() {
		purchaseList = null;
	}

	/**
	 * Removes the first purchase with a matching id and returns before iterating further.
	 */
	public Boolean removePurchase(Purchase purchase) {
		for(Purchase purchase1: purchaseList) {
			if(purchase1.getId() == purchase.getId()) {
				purchaseList.remove(purchase1);
				notifyAllListeners();
				return true;
			}
		}
		return false;
	}

	public void setSearchKey(String key) {
		searchKey = key;
		notifyAllListeners();
	}

	/**
	 * When items are not loaded, this registers as an item listener and starts a fetch;
	 * itemListChanged then calls back here. Each label joins name and plu, e.g. name "Rice" and
	 * plu 12 give "Rice (plu: 12)". A purchase item whose id is not in the item list, such as a
	 * removed item, keeps its label as it is.
	 */
	private void getItemNames() {
		ItemsManager itemsManager = ItemsManager.getInstance(context);
		if(itemsManager.getItemList() == null) {
			itemsManager.addItemsListChangedListeners(this);
			itemsManager.refreshItemListIfEmpty();
		} else {
			for(Purchase purchase: purchaseList) {
				for(PurchaseItem item: purchase.getItems()) {
					// Each getItem call is a separate linear scan of the item list, and the loop
					// makes up to three of them per purchase item.
					if(itemsManager.getItem(item.getItem()) == null) continue;
					item.setItemName(itemsManager.getItem(item.getItem()).getName() +
					" (plu: " + itemsManager.getItem(item.getItem()).getPlu() +")");
				}
			}
		}
	}

	/**
	 * Labels a single purchase in the same way getItemNames labels all of them. It is used on the
	 * server's copy after a create or an update.
	 */
	private void getItemName(Purchase purchase) {
		ItemsManager itemsManager = ItemsManager.getInstance(context);
		if(itemsManager.getItemList() == null) {
			itemsManager.addItemsListChangedListeners(this);
			itemsManager.refreshItemListIfEmpty();
		} else {
			for(PurchaseItem item: purchase.getItems()) {
				if(itemsManager.getItem(item.getItem()) == null) continue;
				item.setItemName(itemsManager.getItem(item.getItem()).getName() +
						" (plu: " + itemsManager.getItem(item.getItem()).getPlu() +")");
			}
		}
	}


	private void notifyAllListeners() {
		for(PurchaseListener listener: listeners) {
			listener.purchaseListChanged(applySearchKey(purchaseList, searchKey));
		}
	}

	private void notifyListener(PurchaseListener listener) {
		listener.purchaseListChanged(applySearchKey(purchaseList, searchKey));
	}

	/**
	 * A null or "" key returns the list unfiltered, possibly null. Otherwise vendors are matched
	 * case-insensitively: key "ali" keeps vendor "Ali Traders".
	 */
	private List<Purchase> applySearchKey(List<Purchase> list, String key) {
		if(key == null || key.equals("")) {
			return list;
		}
		else {
			List<Purchase> filteredList = new ArrayList<>();
			if(list != null) {
				for(Purchase purchase: list) {
					if(purchase.getVendor().toLowerCase().contains(key.toLowerCase())) {
						filteredList.add(purchase);
					}
				}
			}
			return filteredList;
		}
	}

	/**
	 * Sets the pending purchase, its screen listener and the edited flag together. A later call
	 * replaces all three.
	 */
	public void storePurchase(Purchase purchase, PurchaseListener purchaseActivity, Boolean isEditedPurchase) {
		this.storedPurchase = purchase;
		this.purchaseActivity = purchaseActivity;
		this.editedPurchase = isEditedPurchase;
	}

	public Purchase getStoredPurchase() {
		return storedPurchase;
	}

	/**
	 * Replaces only the purchase; the screen listener and the edited flag keep their values.
	 */
	public void setStoredPurchase(Purchase storedPurchase) {
		this.storedPurchase = storedPurchase;
	}

	/**
	 * Sends storedPurchase as it stands. On success the new purchase is appended and labelled at
	 * once, but both listeners are told only when the user taps OK, with purchaseActivity first
	 * and the passed listener second.
	 */
	public void createPurchase(final PurchaseListener listener) {
		ProgressDialogManager.getInstance(context).setProgressMessage("Creating purchase...").show();
		RetrofitManager.getInstance(context).createPurchase(storedPurchase, new Callback<PurchaseResponseModel>() {
			@Override
			public void success(final PurchaseResponseModel purchaseResponseModel, Response response) {
				// The progress dialog is closed before the result is checked, so it closes on both
				// success and API failure.
				ProgressDialogManager.getInstance(context).dismiss();
				if(RetrofitManager.isApiSuccessfull(purchaseResponseModel)) {
					new AlertDialog.Builder(context)
							.setTitle(Constants.HTTP_SUCCESS_TITLE)
							.setMessage(purchaseResponseModel.getMessage())
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									if(purchaseActivity != null) {
										purchaseActivity.purchaseCreatedSuccessfully();
									}
									listener.purchaseCreatedSuccessfully();
								}
							})
							.create().show();
					// Appending notifies listeners before getItemName labels the server's copy.
					// The label is then set on that same object, which is already in the list.
					appendToPurchaseList(purchaseResponseModel.getData());
					getItemName(purchaseResponseModel.getData());
					storedPurchase = null;
				} else {
					//	failed to create purchase
					new AlertDialog.Builder(context)
							.setTitle(Constants.HTTP_ERROR_TITLE)
							.setMessage(purchaseResponseModel.getMessage())
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.create().show();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				ProgressDialogManager.getInstance(context).dismiss();
				// A 401 goes to token handling; anything else shows the generic alert and leaves
				// storedPurchase in place for a retry.
				if(error.getResponse() != null && error.getResponse().getStatus() == 401) {
					//	invalid token detected
					SharedPreferenceManager.getInstance(context).invalidTokenDetected();
				} else {
					//	failed to create purchase
					new AlertDialog.Builder(context)
							.setTitle(Constants.HTTP_ERROR_TITLE)
							.setMessage(Constants.HTTP_ERROR_MESSAGE)
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.create().show();
				}
			}
		});
	}

	/**
	 * Requires storePurchase to have been called first: storedPurchase.getId() is read before the
	 * request, so a null pending purchase throws NullPointerException.
	 */
	public void updatePurchase(final PurchaseListener listener) {
		ProgressDialogManager.getInstance(context).setProgressMessage("Updating purchase...").show();
		RetrofitManager.getInstance(context).updatePurchase(storedPurchase.getId(), storedPurchase, new Callback<PurchaseResponseModel>() {
			@Override
			public void success(final PurchaseResponseModel purchaseResponseModel, Response response) {
				ProgressDialogManager.getInstance(context).dismiss();
				if(RetrofitManager.isApiSuccessfull(purchaseResponseModel)) {
					new AlertDialog.Builder(context)
							.setTitle(Constants.HTTP_SUCCESS_TITLE)
							.setMessage(purchaseResponseModel.getMessage())
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									// Here the list changes only when the user taps OK, while
									// storedPurchase is cleared at once. The server's copy is
									// labelled first, as a created purchase is.
									getItemName(purchaseResponseModel.getData());
									editPurchase(purchaseResponseModel.getData());
									if(purchaseActivity != null) {
										purchaseActivity.purchaseUpdatedSuccessfully();
									}
									listener.purchaseUpdatedSuccessfully();
								}
							})
							.create().show();
					storedPurchase = null;
				} else {
					//	failed to update purchase
					new AlertDialog.Builder(context)
							.setTitle(Constants.HTTP_ERROR_TITLE)
							.setMessage(purchaseResponseModel.getMessage())
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.create().show();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				ProgressDialogManager.getInstance(context).dismiss();
				if(error.getResponse() != null && error.getResponse().getStatus() == 401) {
					//	invalid token detected
					SharedPreferenceManager.getInstance(context).invalidTokenDetected();
				} else {
					//	failed to update purchase
					new AlertDialog.Builder(context)
							.setTitle(Constants.HTTP_ERROR_TITLE)
							.setMessage(Constants.HTTP_ERROR_MESSAGE)
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.create().show();
				}
			}
		});
	}

	/**
	 * Uses set, so the list size never changes and the loop runs on to the end, replacing every
	 * purchase with a matching id. It notifies and returns true even when nothing matched.
	 */
	public Boolean editPurchase(Purchase purchase) {
		for(Purchase purchase1: purchaseList) {
			if(purchase1.getId() == purchase.getId()) {
				purchaseList.set(purchaseList.indexOf(purchase1), purchase);
			}
		}
		notifyAllListeners();
		return true;
	}

	/**
	 * Returns null until storePurchase has been called.
	 */
	public Boolean isEditedPurchase() {
		return editedPurchase;
	}

	@Override
	public void itemListChanged(List<Item> itemList) {
		// No purchases to label once they are cleared, as after an expired sign-in.
		if(!isEmpty()) {
			getItemNames();
			notifyAllListeners();
		}
	}

	/**
	 * Listeners get the vendor-filtered list on each change, plus separate calls for a successful
	 * create and a successful update.
	 */
	public interface PurchaseListener {
		void purchaseListChanged(List<Purchase> purchaseList);
		void purchaseCreatedSuccessfully();
		void purchaseUpdatedSuccessfully();
	}
}
