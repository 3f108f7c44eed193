/*
 * Defines the one-way binder callback through which a provider answers a surface request, in the
 * same generated form as IIslandProvider. The host implements Stub and passes it with
 * IIslandProvider.requestSurface; the provider calls onSurface once with a Bundle that holds the
 * SurfacePackage under "package" (null when it declines).
 */
package com.qualario.island.sdk;

import android.os.IInterface;

/** Callback that carries a provider's surface back to the host. */
public interface ISurfaceCallback extends IInterface {
    /** Interface token that every Proxy call writes first and that onTransact checks. */
    java.lang.String DESCRIPTOR = "com.qualario.island.sdk.ISurfaceCallback";

    /** Base class the host extends to receive the answer. */
    public static abstract class Stub extends android.os.Binder implements com.qualario.island.sdk.ISurfaceCallback {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /** The local object in the same process, otherwise a Proxy; null for a null binder. */
        public static com.qualario.island.sdk.ISurfaceCallback asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof com.qualario.island.sdk.ISurfaceCallback)
                return (com.qualario.island.sdk.ISurfaceCallback) iin;
            return new com.qualario.island.sdk.ISurfaceCallback.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder() { return this; }

        static final int TRANSACTION_onSurface = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) { reply.writeString(descriptor); return true; }
            switch (code) {
                case TRANSACTION_onSurface: {
                    android.os.Bundle _arg0 = (0 != data.readInt()) ? android.os.Bundle.CREATOR.createFromParcel(data) : null;
                    this.onSurface(_arg0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements com.qualario.island.sdk.ISurfaceCallback {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public java.lang.String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override public void onSurface(android.os.Bundle result) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag first, so a null result arrives as null.
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onSurface, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }
    /** No-op implementation; asBinder returns null. */
    class Default implements com.qualario.island.sdk.ISurfaceCallback {
        @Override public void onSurface(android.os.Bundle result) throws android.os.RemoteException {}
        @Override public android.os.IBinder asBinder() { return null; }
    }

    /** One-way: the provider's answer, holding the SurfacePackage under "package". */
    void onSurface(android.os.Bundle result) throws android.os.RemoteException;
}
