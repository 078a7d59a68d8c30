package com.ralronia.aegis.core.network

/** Chooses the order in which a request's own host and its fallback hosts are tried. */
fun interface HostSelector {
    fun order(hosts: List<String>): List<String>
}
