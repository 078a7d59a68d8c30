/*
 * A final class with no members, so it has no behavior of its own.
 */
package com.ralronia.aegis.player.internal;

public final class NativeCryptUtilsIntf {

}
