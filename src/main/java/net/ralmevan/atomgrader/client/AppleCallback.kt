package net.ralmevan.atomgrader.client

// The signed-in half of the sheet callback: the Apple id_token plus the
// display name Apple supplied, if any.
data class AppleCallback(val idToken: String, val fullName: String?)
