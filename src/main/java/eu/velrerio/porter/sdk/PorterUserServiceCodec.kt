/*
 * Builds the Bundle for a bind request and the Bundle for a removal request from one
 * UserServiceArgs. Both carry the same component key and the tag key only when a tag is set.
 * decodeUserService reads the args back from either, and refuses a bundle of another form.
 */
package eu.velrerio.porter.sdk

import android.content.ComponentName
import android.os.Bundle
import androidx.core.os.BundleCompat

/** Encodes user-service bind/remove requests into bundles. */
internal object PorterUserServiceCodec {

    fun encodeUserService(args: UserServiceArgs, noCreate: Boolean): Bundle = Bundle().apply {
        putParcelable("porter:user-service-component", args.componentName)
        putBoolean("porter:user-service-debuggable", args.debuggable)
        putInt("porter:user-service-version-code", args.version)
        putBoolean("porter:user-service-daemon", args.daemon)
        putBoolean("porter:user-service-use-32-bit", false)
        putString("porter:user-service-process-name-suffix", args.processNameSuffix)
        // A null tag is left out entirely rather than stored as a null string.
        if (args.tag != null) {
            putString("porter:user-service-tag", args.tag)
        }
        // The key is written only when true, so Bundle.getBoolean's default of false covers its
        // absence.
        if (noCreate) putBoolean("porter:user-service-no-create", true)
    }

    fun encodeUserServiceRemoval(args: UserServiceArgs, remove: Boolean): Bundle = Bundle().apply {
        putParcelable("porter:user-service-component", args.componentName)
        if (args.tag != null) {
            putString("porter:user-service-tag", args.tag)
        }
        // Written on every call, whether true or false.
        putBoolean("porter:user-service-remove", remove)
    }

    /**
     * Reads the args back from a bind or a removal bundle (a removal names only component and
     * tag, so the rest keep their defaults); null for a bundle without this form's component key,
     * such as one in the other form.
     */
    fun decodeUserService(bundle: Bundle): UserServiceArgs? {
        val component = BundleCompat.getParcelable(
            bundle,
            "porter:user-service-component",
            ComponentName::class.java,
        ) ?: return null
        return UserServiceArgs(
            componentName = component,
            tag = bundle.getString("porter:user-service-tag"),
            debuggable = bundle.getBoolean("porter:user-service-debuggable"),
            version = bundle.getInt("porter:user-service-version-code"),
            daemon = bundle.getBoolean("porter:user-service-daemon", true),
            processNameSuffix = bundle.getString("porter:user-service-process-name-suffix"),
        )
    }
}
