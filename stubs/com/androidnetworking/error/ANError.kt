// Stand-in for Fast Android Networking (com.androidnetworking.error.ANError): a failed request's reply body and cause.
package com.androidnetworking.error

class ANError(val errorBody: String?, val errorDetail: String)
