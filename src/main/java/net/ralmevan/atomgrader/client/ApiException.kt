package net.ralmevan.atomgrader.client

// An API error carrying the HTTP status and the server's error code.
class ApiException(val status: Int, val code: String) : Exception("API $status: $code")
