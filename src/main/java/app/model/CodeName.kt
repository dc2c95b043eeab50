/*
 * Holds a name paired with a code, both as read-only strings.
 */
package app.model

class CodeName(val name: String, val code: String)
