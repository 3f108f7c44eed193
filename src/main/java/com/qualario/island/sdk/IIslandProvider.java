/*
 * Defines the binder contract through which a host drives an island provider, with both ends of
 * the wire. A host wraps the provider's binder with Stub.asInterface. In the same process this
 * returns the local object; otherwise it returns a Proxy. Each Proxy method writes the interface
 * token and its arguments to a Parcel and transacts with a numbered code. On the provider side,
 * Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * matching abstract method. Only the three query methods wait for a reply; every other call is
 * one-way and returns once it is queued.
 */
package com.qualario.island.sdk;

import android.os.IInterface;

/**
 * Binder interface through which a host drives an island provider.
 * {@link #attach} hands over the host's callback binder.
 */
public interface IIslandProvider extends IInterface {
    /**
     * Interface token that every Proxy call writes first and that onTransact checks. Both sides
     * must use the same string, or enforceInterface rejects the call with a SecurityException.
     */
    java.lang.String DESCRIPTOR = "com.qualario.island.sdk.IIslandProvider";

    /**
     * Base class a provider extends to receive calls. It supplies only the unmarshalling and
     * dispatch, leaving all twelve interface methods abstract for the subclass.
     */
    public static abstract class Stub extends android.os.Binder implements com.qualario.island.sdk.IIslandProvider {
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so a
            // same-process caller of asInterface gets this object back instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder. If the binder lives in this process and implements this
         * interface, it returns the object itself and calls skip parcels entirely. Otherwise it
         * returns a Proxy that forwards each call across processes.
         */
        public static com.qualario.island.sdk.IIslandProvider asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof com.qualario.island.sdk.IIslandProvider)
                return (com.qualario.island.sdk.IIslandProvider) iin;
            return new com.qualario.island.sdk.IIslandProvider.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder() { return this; }

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION in declaration order, and
         * Proxy and onTransact must agree on them. Inserting a method before attach, for example,
         * would move attach from offset 4 to 5 on both sides.
         */
        static final int TRANSACTION_getSchemaVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isHostAuthorized = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_grantHost = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_revokeHost = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_attach = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_detach = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onHostInfoChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onAction = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_requestSurface = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_resizeSurface = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_releaseSurface = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_onSurfaceTouch = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);

        /**
         * Unpacks one incoming call on a binder thread and dispatches it to the provider method
         * that matches code.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only codes in the user call range carry the interface token, so framework codes such
            // as INTERFACE_TRANSACTION skip this check.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // Answers the framework's descriptor query, which lets a caller ask a remote binder
            // which interface it implements.
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) { reply.writeString(descriptor); return true; }
            switch (code) {
                case TRANSACTION_getSchemaVersion: {
                    int _result = this.getSchemaVersion();
                    // The reply holds a no-exception marker before the result, matching
                    // readException in Proxy. Booleans below travel as int 1 or 0.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isHostAuthorized: {
                    boolean _result = this.isHostAuthorized();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_grantHost: {
                    boolean _result = this.grantHost();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_revokeHost: {
                    // No reply is written because Proxy sends this call with FLAG_ONEWAY and no
                    // reply parcel. The same holds for every case after it.
                    this.revokeHost();
                    return true;
                }
                case TRANSACTION_attach: {
                    // The host binder is rebuilt as a local IIslandHost or a proxy, and the Bundle
                    // is read with the presence flag from _Parcel, so a null hostInfo arrives as
                    // null.
                    com.qualario.island.sdk.IIslandHost _arg0 =
                            com.qualario.island.sdk.IIslandHost.Stub.asInterface(data.readStrongBinder());
                    android.os.Bundle _arg1 =
                            com.qualario.island.sdk.IIslandProvider._Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
                    this.attach(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_detach: {
                    this.detach();
                    return true;
                }
                case TRANSACTION_onHostInfoChanged: {
                    android.os.Bundle _arg0 =
                            com.qualario.island.sdk.IIslandProvider._Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
                    this.onHostInfoChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onAction: {
                    // Strings must be read in the order Proxy wrote them, itemKey then actionId.
                    // Swapping either side would silently swap the two values.
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    this.onAction(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_requestSurface: {
                    java.lang.String _arg0 = data.readString();
                    android.os.Bundle _arg1 =
                            com.qualario.island.sdk.IIslandProvider._Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
                    // The callback binder follows the request bundle in the stream, so it can only
                    // be read after the bundle's flag and contents.
                    com.qualario.island.sdk.ISurfaceCallback _arg2 =
                            com.qualario.island.sdk.ISurfaceCallback.Stub.asInterface(data.readStrongBinder());
                    this.requestSurface(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_resizeSurface: {
                    java.lang.String _arg0 = data.readString();
                    // Width then height, read as two raw ints. No range check happens here; any
                    // limits are left to the provider's resizeSurface.
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.resizeSurface(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_releaseSurface: {
                    java.lang.String _arg0 = data.readString();
                    this.releaseSurface(_arg0);
                    return true;
                }
                case TRANSACTION_onSurfaceTouch: {
                    java.lang.String _arg0 = data.readString();
                    android.view.MotionEvent _arg1 =
                            com.qualario.island.sdk.IIslandProvider._Parcel.readTypedObject(data, android.view.MotionEvent.CREATOR);
                    this.onSurfaceTouch(_arg0, _arg1);
                    return true;
                }
                default:
                    // Unknown codes go to Binder, which handles the framework's own codes and
                    // returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements com.qualario.island.sdk.IIslandProvider {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public java.lang.String getInterfaceDescriptor() { return DESCRIPTOR; }

            /**
             * A blocking call: transact waits for the provider's reply, readException rethrows any
             * exception the provider reported, and only then is the int read. Both parcels are
             * recycled in finally, so they return to the pool even on a RemoteException.
             */
            @Override public int getSchemaVersion() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSchemaVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally { _reply.recycle(); _data.recycle(); }
                return _result;
            }
            @Override public boolean isHostAuthorized() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isHostAuthorized, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, which matches the 1 or 0 that onTransact
                    // writes.
                    _result = (0 != _reply.readInt());
                } finally { _reply.recycle(); _data.recycle(); }
                return _result;
            }
            @Override public boolean grantHost() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_grantHost, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally { _reply.recycle(); _data.recycle(); }
                return _result;
            }
            @Override public void revokeHost() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY makes transact return without waiting, and no reply parcel is
                    // passed. The provider's outcome and any exception it throws never reach this
                    // caller.
                    mRemote.transact(TRANSACTION_revokeHost, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
            @Override public void attach(com.qualario.island.sdk.IIslandHost host, android.os.Bundle hostInfo) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the host's binder so the provider can call back. writeStrongInterface
                    // writes a null binder when host is null.
                    _data.writeStrongInterface(host);
                    // hostInfo may be null. _Parcel prefixes a 0 or 1 flag so onTransact can
                    // restore a null value.
                    com.qualario.island.sdk.IIslandProvider._Parcel.writeTypedObject(_data, hostInfo, 0);
                    mRemote.transact(TRANSACTION_attach, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
            @Override public void detach() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_detach, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
            @Override public void onHostInfoChanged(android.os.Bundle hostInfo) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    com.qualario.island.sdk.IIslandProvider._Parcel.writeTypedObject(_data, hostInfo, 0);
                    mRemote.transact(TRANSACTION_onHostInfoChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
            @Override public void onAction(java.lang.String itemKey, java.lang.String actionId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(itemKey);
                    _data.writeString(actionId);
                    mRemote.transact(TRANSACTION_onAction, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
            @Override public void requestSurface(java.lang.String itemKey, android.os.Bundle request, com.qualario.island.sdk.ISurfaceCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(itemKey);
                    // The stream order is itemKey, the flagged request bundle, then the callback
                    // binder, and the requestSurface case in onTransact mirrors it exactly.
                    com.qualario.island.sdk.IIslandProvider._Parcel.writeTypedObject(_data, request, 0);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_requestSurface, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
            @Override public void resizeSurface(java.lang.String itemKey, int widthPx, int heightPx) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(itemKey);
                    // Sent as raw ints with no range check, so zero or negative sizes reach the
                    // provider unchanged.
                    _data.writeInt(widthPx);
                    _data.writeInt(heightPx);
                    mRemote.transact(TRANSACTION_resizeSurface, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
            @Override public void releaseSurface(java.lang.String itemKey) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(itemKey);
                    mRemote.transact(TRANSACTION_releaseSurface, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
            @Override public void onSurfaceTouch(java.lang.String itemKey, android.view.MotionEvent event) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(itemKey);
                    // event may be null; _Parcel then writes only a 0 flag, and the provider
                    // receives null.
                    com.qualario.island.sdk.IIslandProvider._Parcel.writeTypedObject(_data, event, 0);
                    mRemote.transact(TRANSACTION_onSurfaceTouch, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }

    /** Nullable Parcelable helpers: a leading int flags whether a value follows. */
    class _Parcel {
        /**
         * Reads the presence flag first. A 0 yields null without reading further; any other value
         * hands the following bytes to the creator. For example, a null Bundle written as flag 0
         * comes back as null.
         */
        private static <T> T readTypedObject(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) {
            return (0 != parcel.readInt()) ? c.createFromParcel(parcel) : null;
        }
        /**
         * Writes 1 followed by the object's own flattening, or just 0 for null. readTypedObject
         * must consume exactly this layout, so the two methods must change together.
         */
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
    /**
     * No-op implementation: the queries return 0 or false and every other call does nothing.
     * asBinder returns null, so there is no binder to hand to another process.
     */
    class Default implements com.qualario.island.sdk.IIslandProvider {
        @Override public int getSchemaVersion() throws android.os.RemoteException { return 0; }
        @Override public boolean isHostAuthorized() throws android.os.RemoteException { return false; }
        @Override public boolean grantHost() throws android.os.RemoteException { return false; }
        @Override public void revokeHost() throws android.os.RemoteException {}
        @Override public void attach(com.qualario.island.sdk.IIslandHost host, android.os.Bundle hostInfo) throws android.os.RemoteException {}
        @Override public void detach() throws android.os.RemoteException {}
        @Override public void onHostInfoChanged(android.os.Bundle hostInfo) throws android.os.RemoteException {}
        @Override public void onAction(java.lang.String itemKey, java.lang.String actionId) throws android.os.RemoteException {}
        @Override public void requestSurface(java.lang.String itemKey, android.os.Bundle request, com.qualario.island.sdk.ISurfaceCallback callback) throws android.os.RemoteException {}
        @Override public void resizeSurface(java.lang.String itemKey, int widthPx, int heightPx) throws android.os.RemoteException {}
        @Override public void releaseSurface(java.lang.String itemKey) throws android.os.RemoteException {}
        @Override public void onSurfaceTouch(java.lang.String itemKey, android.view.MotionEvent event) throws android.os.RemoteException {}
        @Override public android.os.IBinder asBinder() { return null; }
    }

    /**
     * A blocking call whose int comes back in the reply parcel; the Default implementation answers
     * 0.
     */
    int getSchemaVersion() throws android.os.RemoteException;

    /**
     * A blocking call; the answer crosses the wire as an int, 1 for true.
     */
    boolean isHostAuthorized() throws android.os.RemoteException;

    /**
     * A blocking call like isHostAuthorized; its boolean travels as int 1 or 0 in the reply.
     */
    boolean grantHost() throws android.os.RemoteException;

    /**
     * One-way, like every method after it: callers get neither a result nor the provider's
     * exceptions.
     */
    void revokeHost() throws android.os.RemoteException;

    /**
     * hostInfo is sent with a presence flag, so null is allowed and reaches the provider as null.
     */
    void attach(com.qualario.island.sdk.IIslandHost host, android.os.Bundle hostInfo) throws android.os.RemoteException;

    void detach() throws android.os.RemoteException;

    /**
     * Sent one-way with the same null-flag encoding as attach.
     */
    void onHostInfoChanged(android.os.Bundle hostInfo) throws android.os.RemoteException;

    /**
     * Both strings are written with writeString, so either may be null on arrival.
     */
    void onAction(java.lang.String itemKey, java.lang.String actionId) throws android.os.RemoteException;

    /**
     * Because this call returns nothing, callback is the only argument through which the provider
     * can reply to this request directly.
     */
    void requestSurface(java.lang.String itemKey, android.os.Bundle request, com.qualario.island.sdk.ISurfaceCallback callback) throws android.os.RemoteException;

    void resizeSurface(java.lang.String itemKey, int widthPx, int heightPx) throws android.os.RemoteException;

    /**
     * Carries only itemKey; nothing in this interface checks that a surface was ever requested for
     * that key.
     */
    void releaseSurface(java.lang.String itemKey) throws android.os.RemoteException;

    /**
     * The event travels with a presence flag, so a null MotionEvent reaches the provider as null.
     */
    void onSurfaceTouch(java.lang.String itemKey, android.view.MotionEvent event) throws android.os.RemoteException;
}
