package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play in-app billing service interface (billing service), with only the calls
 * the app makes. Its Stub serves a binder in the same process, as a bound stand-in store is.
 */
public interface IInAppBillingService extends IInterface {
  String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
      throws RemoteException;

  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
      throws RemoteException;

  int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

  abstract class Stub extends Binder implements IInAppBillingService {
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IInAppBillingService asInterface(IBinder binder) {
      // A binder from another process gives null here; the generated AIDL stub wraps such a binder
      // in a proxy instead.
      return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
    }

    public IBinder asBinder() {
      return this;
    }
  }
}
