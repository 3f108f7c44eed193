/*
 * The binder contract of Porter's shell user service, in the form the AIDL compiler emits. A
 * caller wraps the service's binder with Stub.asInterface: in the same process this returns the
 * local object, otherwise a Proxy over the remote binder. The callers so far only bind the
 * service and compare binders, so the interface declares no calls yet; the framework's own codes
 * (such as the descriptor query) are answered by Binder itself.
 */
package eu.velrerio.porter.sdk.extras.internal;

import android.os.IInterface;

/** Binder interface of Porter's shell user service. */
public interface IPorterShellService extends IInterface {
    /**
     * Interface token under which the service registers itself and which a descriptor query
     * returns.
     */
    java.lang.String DESCRIPTOR = "eu.velrerio.porter.sdk.extras.internal.IPorterShellService";

    /** Base class the shell service extends. */
    public static abstract class Stub extends android.os.Binder implements eu.velrerio.porter.sdk.extras.internal.IPorterShellService {
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, so a caller
            // in the same process gets it back from asInterface instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder, the object itself for a local service, otherwise a Proxy
         * that forwards across processes.
         */
        public static eu.velrerio.porter.sdk.extras.internal.IPorterShellService asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof eu.velrerio.porter.sdk.extras.internal.IPorterShellService)
                return (eu.velrerio.porter.sdk.extras.internal.IPorterShellService) iin;
            return new eu.velrerio.porter.sdk.extras.internal.IPorterShellService.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder() { return this; }

        private static class Proxy implements eu.velrerio.porter.sdk.extras.internal.IPorterShellService {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
        }
    }
}
