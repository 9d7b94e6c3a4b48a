/*
 * Stores a list of node IP strings under one key in private SharedPreferences, joining them with
 * newlines on save and splitting them on load.
 */
package dk.mo2.commissioner.model

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed list of node IPs, stored as newline-separated text.
 */
class NodeStorage(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("commissioner", Context.MODE_PRIVATE)

    fun load(): List<String> {
        val raw = prefs.getString(KEY, "").orEmpty()
        // Blank lines are dropped, so blank entries passed to save are gone after a load.
        return if (raw.isEmpty()) emptyList() else raw.split("\n").filter { it.isNotBlank() }
    }

    fun save(ips: List<String>) {
        prefs.edit().putString(KEY, ips.joinToString("\n")).apply()
    }

    companion object {
        private const val KEY = "commissioner.nodeIPs"
    }
}
