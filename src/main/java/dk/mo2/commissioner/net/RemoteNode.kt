/*
 * Holds one remote node's IP address, display name and online flag.
 */
package dk.mo2.commissioner.net

data class RemoteNode(val ip: String, val name: String, val online: Boolean)
