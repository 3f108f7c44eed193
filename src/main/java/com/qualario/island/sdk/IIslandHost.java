/*
 * Defines the binder contract through which an island provider calls back into its host, with
 * both ends of the wire, in the same generated form as IIslandProvider. The host implements Stub
 * and hands it over in IIslandProvider.attach; the provider wraps the binder it receives with
 * Stub.asInterface (a Proxy across processes, the host's own object in the same process). Every
 * call is one-way: the Proxy writes the interface token and the arguments and returns once the
 * call is queued, and onTransact reads them back in the same order.
 */
package com.qualario.island.sdk;

import android.os.IInterface;

/**
 * Binder interface through which a provider publishes its items to the host and asks it to peek,
 * expand, collapse and the like.
 */
public interface IIslandHost extends IInterface {
    /** Interface token that every Proxy call writes first and that onTransact checks. */
    java.lang.String DESCRIPTOR = "com.qualario.island.sdk.IIslandHost";

    /** Base class the host extends to receive calls; the three methods stay abstract. */
    public static abstract class Stub extends android.os.Binder implements com.qualario.island.sdk.IIslandHost {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a Proxy that forwards each call across processes.
         */
        public static com.qualario.island.sdk.IIslandHost asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof com.qualario.island.sdk.IIslandHost)
                return (com.qualario.island.sdk.IIslandHost) iin;
            return new com.qualario.island.sdk.IIslandHost.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder() { return this; }

        /** Consecutive offsets from FIRST_CALL_TRANSACTION in declaration order. */
        static final int TRANSACTION_publish = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_snapshot = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_request = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        /** Unpacks one incoming call on a binder thread and dispatches it by code. */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) { reply.writeString(descriptor); return true; }
            switch (code) {
                case TRANSACTION_publish: {
                    // Schema, JSON text, then the flagged asset Bundle, as Proxy wrote them.
                    int _arg0 = data.readInt();
                    java.lang.String _arg1 = data.readString();
                    android.os.Bundle _arg2 =
                            com.qualario.island.sdk.IIslandHost._Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
                    this.publish(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_snapshot: {
                    java.lang.String _arg0 = data.readString();
                    android.graphics.Bitmap _arg1 =
                            com.qualario.island.sdk.IIslandHost._Parcel.readTypedObject(data, android.graphics.Bitmap.CREATOR);
                    this.snapshot(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_request: {
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    android.os.Bundle _arg2 =
                            com.qualario.island.sdk.IIslandHost._Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
                    this.request(_arg0, _arg1, _arg2);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements com.qualario.island.sdk.IIslandHost {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public java.lang.String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override public void publish(int schema, java.lang.String json, android.os.Bundle assets) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(schema);
                    _data.writeString(json);
                    com.qualario.island.sdk.IIslandHost._Parcel.writeTypedObject(_data, assets, 0);
                    mRemote.transact(TRANSACTION_publish, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
            @Override public void snapshot(java.lang.String itemKey, android.graphics.Bitmap bitmap) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(itemKey);
                    com.qualario.island.sdk.IIslandHost._Parcel.writeTypedObject(_data, bitmap, 0);
                    mRemote.transact(TRANSACTION_snapshot, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
            @Override public void request(java.lang.String itemKey, java.lang.String type, android.os.Bundle args) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(itemKey);
                    _data.writeString(type);
                    com.qualario.island.sdk.IIslandHost._Parcel.writeTypedObject(_data, args, 0);
                    mRemote.transact(TRANSACTION_request, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }

    /** Nullable Parcelable helpers: a leading int flags whether a value follows. */
    class _Parcel {
        private static <T> T readTypedObject(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) {
            return (0 != parcel.readInt()) ? c.createFromParcel(parcel) : null;
        }
        private static <T extends android.os.Parcelable> void writeTypedObject(
            android.os.Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
    /** No-op implementation; asBinder returns null. */
    class Default implements com.qualario.island.sdk.IIslandHost {
        @Override public void publish(int schema, java.lang.String json, android.os.Bundle assets) throws android.os.RemoteException {}
        @Override public void snapshot(java.lang.String itemKey, android.graphics.Bitmap bitmap) throws android.os.RemoteException {}
        @Override public void request(java.lang.String itemKey, java.lang.String type, android.os.Bundle args) throws android.os.RemoteException {}
        @Override public android.os.IBinder asBinder() { return null; }
    }

    /** One-way: the provider's encoded payload (schema, JSON) and its bitmaps keyed by asset id. */
    void publish(int schema, java.lang.String json, android.os.Bundle assets) throws android.os.RemoteException;

    /** One-way: a still frame of the item's live surface, shown until the surface arrives. */
    void snapshot(java.lang.String itemKey, android.graphics.Bitmap bitmap) throws android.os.RemoteException;

    /** One-way: peek, expand, collapse, dismiss, open_app, keep_alive, resize or text_input. */
    void request(java.lang.String itemKey, java.lang.String type, android.os.Bundle args) throws android.os.RemoteException;
}
