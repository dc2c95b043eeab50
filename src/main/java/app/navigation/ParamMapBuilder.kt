package app.navigation

import android.util.Log
import com.galrelix.bigo.auth.Auth
import java.util.HashMap

object ParamMapBuilder {
    /**
     * Pairs name[i] with param[i]; param shorter than name throws, and a repeated name keeps its
     * last value.
     */
    fun buildParamMap(name: java.util.ArrayList<String>, param: java.util.ArrayList<String>): HashMap<String, String> {
        val paramList = HashMap<String, String>()
        for (i in name.indices) {
            paramList[name[i]] = param[i]
        }

        // Written last, so these override caller keys of the same name.
        paramList["version"] = Auth.getVersion().toString()
        paramList["fcm_token"] = Auth.getFcmToken()
        // only the keys are logged, the values may hold tokens or credentials
        Log.w("POST", paramList.keys.toString())
        return paramList
    }
}
