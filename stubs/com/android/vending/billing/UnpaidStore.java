package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the device's store (billing service): it owns no purchases for anyone. A buy starts
 * the store's purchase screen, which pays nothing; consuming anything answers "item not owned".
 */
public class UnpaidStore extends IInAppBillingService.Stub {
  static final int BILLING_RESPONSE_RESULT_OK = 0;
  static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
  static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
  private final Context mContext;

  public UnpaidStore(Context context) {
    mContext = context;
  }

  /**
   * apiVersion and packageName are not checked here, while the Play billing service answers an
   * unsupported version with a billing-unavailable code.
   */
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    Bundle bundle = new Bundle();
    if (!"inapp".equals(type) && !"subs".equals(type)) {
      bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
    } else if (sku == null || sku.isEmpty()) {
      bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
    } else {
      Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
          .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type)
          .putExtra("developerPayload", developerPayload);
      bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
      bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    return bundle;
  }

  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
    return bundle;
  }

  public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
  }
}
