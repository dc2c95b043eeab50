package app.model

class CodeNameImage(val name: String, val code: String,  id:String,  image:String,  parent:String)
