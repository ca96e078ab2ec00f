package org.caltatia.hmcl.modpack;

/** A modpack's name and version. */
public record Modpack(String name, String version) {
}
