/*
 * Declares a final class that has no fields, methods or constructors of its own.
 */
package org.amnezia.awg.backend;

public final class Backport0 {
}
