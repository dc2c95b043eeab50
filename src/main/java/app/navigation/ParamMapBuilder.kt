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
        val paramMap = HashMap<String, String>()
        for (i in name.indices) {
            paramMap[name[i]] = param[i]
        }

        // Written last, so these override caller keys of the same name.
        paramMap["version"] = Auth.getVersion().toString()
        paramMap["fcm_token"] = Auth.getFcmToken()
        // only the keys are logged, the values may hold tokens or credentials
        Log.w("POST", paramMap.keys.toString())
        return paramMap
    }
}
