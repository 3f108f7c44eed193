/*
 * Names the server behind a PorterConnection. Both speak Shizuku's server interface; they differ in
 * the keys of their user-service bundles, so the backend picks the codec a connection writes with.
 */
package eu.velrerio.porter.sdk

/** The server that a [PorterConnection] talks to. */
enum class PorterBackend {
    /** Porter's own server: user-service bundles in the `porter:` key form. */
    PORTER,

    /** Shizuku's server: user-service bundles in the `shizuku:` key form. */
    SHIZUKU,
}
