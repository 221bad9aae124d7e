/*
 * Holds a login result as a token and a user id.
 */
package net.ralmevan.atomgrader.client

data class Login(val token: String, val userId: String)
