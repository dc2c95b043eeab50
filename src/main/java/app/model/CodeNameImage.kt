/*
 * Holds a name, code, id, image and parent, all as read-only strings.
 */
package app.model

class CodeNameImage(val name: String, val code: String, val id:String, val image:String, val parent:String)
