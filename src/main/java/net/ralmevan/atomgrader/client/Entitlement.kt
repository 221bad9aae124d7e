/*
 * Holds access flags and an optional expiry; locked defaults to null.
 */
package net.ralmevan.atomgrader.client

data class Entitlement(
    val active: Boolean,
    val lifetime: Boolean,
    val paidUntil: Long?,
    val locked: Boolean? = null,
)
