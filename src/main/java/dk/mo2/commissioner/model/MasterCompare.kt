/*
 * Five comparison states as an enum; UNKNOWN comes first, so its ordinal is zero.
 */
package dk.mo2.commissioner.model

enum class MasterCompare { UNKNOWN, MATCH, DRIFT, NEW, MISSING }
