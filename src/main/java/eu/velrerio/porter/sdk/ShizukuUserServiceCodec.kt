/*
 * Copies UserServiceArgs fields into Android Bundles under fixed string keys; both bundles name a
 * service by the same component and tag keys.
 * decodeUserService reads the args back from either, and refuses a bundle of another form.
 */
package eu.velrerio.porter.sdk

import android.content.ComponentName
import android.os.Bundle
import androidx.core.os.BundleCompat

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

    /**
     * Reads the args back from a bind or a removal bundle (a removal names only component and
     * tag, so the rest keep their defaults); null for a bundle without this form's component key,
     * such as one in the other form.
     */
    fun decodeUserService(bundle: Bundle): UserServiceArgs? {
        val component = BundleCompat.getParcelable(
            bundle,
            "shizuku:user-service-arg-component",
            ComponentName::class.java,
        ) ?: return null
        return UserServiceArgs(
            componentName = component,
            tag = bundle.getString("shizuku:user-service-arg-tag"),
            debuggable = bundle.getBoolean("shizuku:user-service-arg-debuggable"),
            version = bundle.getInt("shizuku:user-service-arg-version-code"),
            daemon = bundle.getBoolean("shizuku:user-service-arg-daemon", true),
            processNameSuffix = bundle.getString("shizuku:user-service-arg-process-name"),
        )
    }
}
