/*
 * Describes one account record read from JSON by Gson: each @SerializedName gives the JSON key for
 * its property, and the class is Serializable so a whole record can be put into an Intent or
 * Bundle.
 */
package com.galrelix.bigo.auth.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every property is a String with a default, so Kotlin also generates a no-argument constructor
 * and a key missing from the JSON leaves that property at its default. The token property reads
 * the key "tocken", and status is the only var, so it is the only field that can change after
 * construction.
 */
data class User(

    @SerializedName("role") val role : String = "",
    @SerializedName("brand_parent") val brandParent : String = "",
    @SerializedName("created_at") val createdAt : String= "",
    @SerializedName("threshold") val threshold : String= "",
    @SerializedName("password") val password : String= "",
    @SerializedName("activation_key") val activationKey : String = "",
    @SerializedName("pin") val pin : String= "",
    @SerializedName("balance") val balance : String= "",
    @SerializedName("updated_at") val updatedAt : String= "",
    @SerializedName("id") val id : String= "",
    @SerializedName("api") val api : String= "",
    @SerializedName("remember_token") val rememberToken : String= "",
    @SerializedName("brand") val brand : String= "",
    @SerializedName("email") val email : String= "",
    @SerializedName("image") val image : String= "",
    @SerializedName("address") val address : String= "",
    @SerializedName("package") val jsonMemberPackage : String= "",
    @SerializedName("security_pin") val securityPin : String= "",
    @SerializedName("mobile") val mobile : String= "",
    @SerializedName("otp") val otp : String= "",
    @SerializedName("shop_name") val shopName : String= "",
    @SerializedName("created_by") val createdBy : String= "",
    @SerializedName("tocken") val token : String= "",
    @SerializedName("social_id") val socialId : String= "",
    @SerializedName("isnewpassword") val isnewpassword : String= "",
    @SerializedName("name") val name : String= "",
    @SerializedName("verification_code") val verificationCode : String= "",
    @SerializedName("username") val username : String= "",
    @SerializedName("status") var status : String= "") : Serializable {
}
