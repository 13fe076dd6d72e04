/*
 * Keeps one shared, in-memory item list loaded from the web service and pushes every change to
 * registered listeners. fetchItemsList shows a progress dialog and calls RetrofitManager.getItems.
 * On success it replaces the list and notifies listeners. An API-level failure shows the server's
 * message, and a transport failure either hands a 401 to SharedPreferenceManager or shows a
 * generic alert. Listeners always receive the list filtered by the current search key, so they may
 * see a subset of what getItemList returns. A null list means "not loaded" and is kept apart from
 * a loaded but empty list.
 */
package com.selvoto.meezan.android.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.models.Item;
import com.selvoto.meezan.android.webservice.RetrofitManager;
import com.selvoto.meezan.android.webservice.responsemodel.ItemsResponseModel;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ItemsManager {

	/**
	 * Created lazily by the first getInstance call and then reused for the life of the process.
	 */
	private static ItemsManager ourInstance;
	private List<ItemListChanged> listeners;
	private Context context;
	/**
	 * True from the start of a fetch until its callback runs. Only refreshItemListIfEmpty checks
	 * it, so refreshItemList can start a second fetch while one is still pending.
	 */
	private Boolean refreshing;
	private String searchKey;
	/**
	 * Null until a fetch or an append fills it, and null again after clearItems. isEmpty tests for
	 * null, not for size, so a loaded list with no items is not "empty".
	 */
	private List<Item> itemList;

	public static ItemsManager getInstance(Context context) {
		if(ourInstance == null) {
			ourInstance = new ItemsManager();
		}
		// The context is replaced on every call, so dialogs raised by a pending fetch use
		// whichever context called getInstance most recently.
		ourInstance.context = context;
		return ourInstance;
	}

	private ItemsManager() {
		listeners = new ArrayList<>();
		refreshing = false;
	}

	public void refreshItemList() {
		fetchItemsList();
	}

	public void refreshItemListIfEmpty() {
		if(isEmpty() && !refreshing) {
			fetchItemsList();
		}
	}

	/**
	 * A listener that is already registered is ignored. A new listener gets the current filtered
	 * list at once, so it need not wait for the next change.
	 */
	public void addItemsListChangedListeners(ItemListChanged listener) {
		if(listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
		// notify immediately if items aren't empty
		if(!isEmpty()) {
			notifyListener(listener);
		}
	}

	public void removeItemsListChangedListener(ItemListChanged listener) {
		listeners.remove(listener);
	}

	/**
	 * When nothing is loaded, the caller's list object becomes the store itself and no listener is
	 * notified. Otherwise its items are copied in and all listeners are told.
	 */
	public void appendToItemList(List<Item> itemList) {
		if(isEmpty()) {
			this.itemList = itemList;
		} else {
			for(Item item: itemList) {
				this.itemList.add(item);
			}
			notifyAllListeners();
		}
	}

	/**
	 * Unlike the list overload, this one notifies listeners in both branches.
	 */
	public void appendToItemList(Item item) {
		if(isEmpty()) {
			this.itemList = new ArrayList<>();
			this.itemList.add(item);
		} else {
			this.itemList.add(item);
		}
		notifyAllListeners();
	}

	public Boolean isEmpty() {
		return itemList == null;
	}

	/**
	 * Sets refreshing before the request, and every callback path resets it and dismisses the
	 * dialog, so refreshItemListIfEmpty can fetch again after a failure.
	 */
	private void fetchItemsList() {
		ProgressDialogManager.getInstance(context).setProgressMessage("Fetching items...").show();
		refreshing = true;
		//noinspection NullableProblems
		RetrofitManager.getInstance(context).getItems(new Callback<ItemsResponseModel>() {

			@Override
			public void success(ItemsResponseModel itemsResponseModel, Response response) {
				// The request itself succeeded, but the response body can still report failure. In
				// that case the server's own message is shown and the list is left unchanged.
				if(RetrofitManager.isApiSuccessfull(itemsResponseModel)) {
					ProgressDialogManager.getInstance(context).dismiss();
					refreshing = false;
					itemList = itemsResponseModel.getData();
					notifyAllListeners();
				} else {
					ProgressDialogManager.getInstance(context).dismiss();
					refreshing = false;
					//	failed to load items list
					new AlertDialog.Builder(context)
							.setTitle(Constants.HTTP_ERROR_TITLE)
							.setMessage(itemsResponseModel.getMessage())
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
				// A 401 hands off to token handling with no dialog. A failure without a response,
				// such as a network error, has a null getResponse() and falls through to the
				// generic alert.
				if(error.getResponse() != null && error.getResponse().getStatus() == 401) {
					//	invalid token detected
					SharedPreferenceManager.getInstance(context).invalidTokenDetected();
				} else {
					//	failed to load items list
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
	 * Does a linear search by id and returns null when nothing matches. It needs a loaded list,
	 * because iterating a null itemList throws NullPointerException.
	 */
	public Item getItem(int id) {
		for(Item item: itemList) {
			if(item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Inserts the new item at the old one's index and then removes the old object. It returns
	 * right after changing the list, so the for-each iterator is never advanced over the modified
	 * list. Returns false when no id matches.
	 */
	public Boolean editItem(Item item) {
		for(Item item1: itemList) {
			if(item1.getId() == item.getId()) {
				itemList.add(itemList.indexOf(item1), item);
				itemList.remove(item1);
				notifyAllListeners();
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets to "not loaded" without notifying listeners, so the next refreshItemListIfEmpty will
	 * fetch again.
	 */
	public void clearItems() {
		itemList = null;
	}

	/**
	 * Removes the first item with a matching id and stops at once, for the same iterator reason as
	 * editItem.
	 */
	public Boolean removeItem(Item item) {
		for(Item item1: itemList) {
			if(item1.getId() == item.getId()) {
				itemList.remove(item1);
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

	private void notifyAllListeners() {
		for(ItemListChanged listener: listeners) {
			listener.itemListChanged(applySearchKey(itemList, searchKey));
		}
	}

	private void notifyListener(ItemListChanged listener) {
		listener.itemListChanged(applySearchKey(itemList, searchKey));
	}

	/**
	 * A null or "" key returns the same list object unfiltered, which may be null. Any other key
	 * builds a new list, which is empty when the list is not loaded. Example: key "ric" keeps
	 * "Rice" and "Brown RICE", because both sides are lower-cased before contains.
	 */
	private List<Item> applySearchKey(List<Item> list, String key) {
		if(key == null || key.equals("")) {
			return list;
		}
		else {
			List<Item> filteredList = new ArrayList<>();
			if(list != null) {
				for(Item item: list) {
					if(item.getName().toLowerCase().contains(key.toLowerCase())) {
						filteredList.add(item);
					}
				}
			}
			return filteredList;
		}
	}

	public List<Item> getItemList() {
		return itemList;
	}

	public interface ItemListChanged {
		void itemListChanged(List<Item> itemList);
    }
}
