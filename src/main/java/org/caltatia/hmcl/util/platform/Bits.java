/*
 * The two word sizes an architecture or a JVM can report.
 */
package org.caltatia.hmcl.util.platform;

public enum Bits {
    BIT_32,
    BIT_64
}
