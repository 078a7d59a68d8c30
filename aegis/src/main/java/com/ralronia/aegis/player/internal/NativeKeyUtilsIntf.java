/*
 * A non-final class with no members; it defines no behavior of its own.
 */
package com.ralronia.aegis.player.internal;

public class NativeKeyUtilsIntf {

}
