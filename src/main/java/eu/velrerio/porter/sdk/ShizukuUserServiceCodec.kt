/*
 * Copies UserServiceArgs fields into Android Bundles under fixed string keys; both bundles name a
 * service by the same component and tag keys.
 */
package eu.velrerio.porter.sdk

import android.os.Bundle

/**
 * Builds the argument bundles used to bind and to remove a user service.
 * These helpers are stateless.
 */
internal object ShizukuUserServiceCodec {

    fun encodeUserService(args: UserServiceArgs, noCreate: Boolean): Bundle = Bundle().apply {
        putParcelable("shizuku:user-service-arg-component", args.componentName)
        putBoolean("shizuku:user-service-arg-debuggable", args.debuggable)
        putInt("shizuku:user-service-arg-version-code", args.version)
        putBoolean("shizuku:user-service-arg-daemon", args.daemon)
        // The 32-bit flag is always written as false, whatever the args hold.
        putBoolean("shizuku:user-service-arg-use-32-bit-app-process", false)
        putString("shizuku:user-service-arg-process-name", args.processNameSuffix)
        // Tag and no-create are left out, not written as null or false, so noCreate false yields
        // no no-create key.
        if (args.tag != null) putString("shizuku:user-service-arg-tag", args.tag)
        if (noCreate) putBoolean("shizuku:user-service-arg-no-create", true)
    }

    /**
     * Only component and tag identify the service here; the remove flag is written even when
     * false.
     */
    fun encodeUserServiceRemoval(args: UserServiceArgs, remove: Boolean): Bundle = Bundle().apply {
        putParcelable("shizuku:user-service-arg-component", args.componentName)
        if (args.tag != null) putString("shizuku:user-service-arg-tag", args.tag)
        putBoolean("shizuku:user-service-remove", remove)
    }
}
