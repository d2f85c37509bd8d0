/*
 * Declares a public final class with no members of its own.
 */
package com.zalrira.watcher3d;

public final class QuotationActivity$$ExternalSyntheticBackportWithForwarding0 {

}
