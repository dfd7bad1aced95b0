// Stand-in for Fabric's Kit: the base type of the tools (such as Crashlytics) that
// Fabric.with starts.
package io.fabric.sdk.android;

/**
 * Empty here, unlike Fabric's Kit, which declares abstract methods.
 */
public abstract class Kit {
}
