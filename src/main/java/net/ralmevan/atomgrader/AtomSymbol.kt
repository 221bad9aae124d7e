/*
 * Lists the named symbols that screens pass to rows and actions.
 */
package net.ralmevan.atomgrader

enum class AtomSymbol { Account, Folder, Back, Forward, Add, Scan, Mail, Document, Print }
