package net.ralmevan.atomgrader

// Reads the signed-in account's login provider so deletion can match the
// method used to sign in.
fun MainActivity.fetchAccountProvider(): String = api.accountProvider()
