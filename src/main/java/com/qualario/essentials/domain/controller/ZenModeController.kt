/*
 * Reads and changes the active state of automatic zen rules by calling hidden manager interfaces
 * reflectively over Shizuku-wrapped binders. Every public call first fetches the rule map through
 * modeRules, which parses the getAutomaticZenRules result and drops implicit ids. setActive
 * resolves a rule by id or unique name, builds a Condition and pushes it. The vararg invoke tries
 * the contextual_mode service first, and the binder-level invoke matches methods by exact
 * parameter types.
 */
package com.qualario.essentials.domain.controller

import android.app.AutomaticZenRule
import android.os.IBinder
import android.service.notification.Condition
import java.lang.reflect.InvocationTargetException
import rikka.shizuku.ShizukuBinderWrapper
import rikka.shizuku.SystemServiceHelper

/**
 * Inspects & toggles effective state of Do-Not-Disturb modes (automatic zen rules)
 * via hidden system APIs over Shizuku.
 *
 * Calls go through IContextualModeManager (contextual_mode service) when it is available,
 * otherwise through INotificationManager.
 */
object ZenModeController {

    private const val MANAGER = "android.app.INotificationManager"
    private const val MODES_MANAGER = "android.app.modes.IContextualModeManager"
    private const val MODES_SERVICE = "contextual_mode"
    /**
     * Rules whose id starts with this prefix never reach getModes, activeModes or setActive
     * lookups.
     */
    private const val IMPLICIT_RULE_PREFIX = "implicit_"

    data class Mode(
        val id: String,
        val name: String,
        val isEnabled: Boolean,
        val type: Int = -1
    )

    /** All user-visible DND modes (implicit rules excluded), sorted by name. */
    fun getModes(): List<Mode> = modeRules()
        .map { Mode(it.key, it.value.name ?: "", it.value.isEnabled, it.value.type) }
        .sortedBy { it.name.lowercase() }

    /** Only currently-activated modes. */
    fun activeModes(): List<Mode> = modeRules()
        .filter { (id, rule) ->
            rule.isEnabled &&
                (invoke("getAutomaticZenRuleState", arrayOf(String::class.java), id)
                    ?.let { it is Int && it == 1 } ?: false)
        }
        .map { Mode(it.key, it.value.name ?: "", it.value.isEnabled, it.value.type) }

    /**
     * Activates or deactivates a mode. [modeId] is the zen rule id; if no rule has that id,
     * the single rule named [modeName] is used instead. The condition is built from the
     * rule's conditionId.
     */
    fun setActive(modeId: String, modeName: String, active: Boolean): Result {
        val rules = modeRules()
        // An id match wins; otherwise the name must belong to exactly one rule, so two rules both
        // named "Work" give NOT_FOUND because singleOrNull returns null.
        val named = rules.entries.firstOrNull { it.key == modeId }
            ?: rules.entries.singleOrNull { it.value.name?.toString() == modeName }
            ?: return Result.NOT_FOUND
        val (realId, rule) = named
        // A rule without a conditionId returns NO_CONDITION before any service call is made.
        val conditionId = rule.conditionId ?: return Result.NO_CONDITION
        val condition = Condition(
            conditionId,
            rule.name?.toString() ?: "",
            if (active) Condition.STATE_TRUE else Condition.STATE_FALSE,
            Condition.SOURCE_USER_ACTION
        )
        // The return value is ignored, and exceptions thrown here reach the caller instead of
        // becoming a Result.
        invoke(
            "setAutomaticZenRuleState",
            arrayOf(String::class.java, Condition::class.java),
            realId, condition
        )
        // DONE only means the call returned without throwing; the new state is not read back.
        return Result.DONE
    }

    enum class Result { DONE, NOT_FOUND, NO_CONDITION }

    private fun modeRules(): Map<String, AutomaticZenRule> =
        parseZenRules<AutomaticZenRule>(invoke("getAutomaticZenRules", emptyArray()))
            .filterKeys { !it.startsWith(IMPLICIT_RULE_PREFIX) }

    /** Calls via IContextualModeManager if available, else INotificationManager. */
    @Suppress("DiscouragedPrivateApi")
    private fun invoke(methodName: String, signature: Array<Class<*>>, vararg args: Any?): Any? {
        // A null binder skips straight to the notification service.
        SystemServiceHelper.getSystemService(MODES_SERVICE)?.let { binder ->
            try {
                // Only IllegalStateException triggers the fallback. Because the inner invoke
                // rethrows the target's cause, an IllegalStateException raised by the remote
                // method also falls back, while a NoSuchMethodException propagates.
                return invoke(binder, MODES_MANAGER, methodName, signature, args)
            } catch (_: IllegalStateException) {
                // fall back to INotificationManager below
            }
        }
        val binder = SystemServiceHelper.getSystemService("notification")
            ?: throw IllegalArgumentException("notification unavailable")
        return invoke(binder, MANAGER, methodName, signature, args)
    }

    @Suppress("DiscouragedPrivateApi")
    private fun invoke(
        binder: IBinder,
        managerName: String,
        methodName: String,
        signature: Array<Class<*>>,
        args: Array<out Any?>
    ): Any? {
        // Wrapping the binder in ShizukuBinderWrapper before Stub.asInterface routes every
        // transaction through Shizuku.
        val service = Class.forName("$managerName\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, ShizukuBinderWrapper(binder))!!

        val serviceClass = Class.forName(managerName)
        // Parameter types must match the signature array exactly; on a miss, the message lists
        // every overload with that name.
        val method = serviceClass.methods.firstOrNull {
            it.name == methodName && it.parameterTypes.contentEquals(signature)
        } ?: throw NoSuchMethodException(
            "$managerName.$methodName(${signature.joinToString { it.simpleName }}) not found, " +
                "available: ${serviceClass.methods.filter { it.name == methodName }
                    .joinToString { "(${it.parameterTypes.joinToString { p -> p.simpleName }})" }}"
        )
        try {
            return method.invoke(service, *args)
        } catch (e: InvocationTargetException) {
            // Unwrapping the reflective wrapper lets callers, including the fallback catch, see
            // the service's own exception; a cause that is not an Exception rethrows the wrapper
            // itself.
            throw e.cause as? Exception ?: e
        }
    }
}
