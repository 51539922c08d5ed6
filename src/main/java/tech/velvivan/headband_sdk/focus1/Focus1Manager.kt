package tech.velvivan.headband_sdk.focus1

import android.annotation.SuppressLint

@SuppressLint("StaticFieldLeak")
class Focus1Manager {
    companion object {
        private var instance: Focus1Manager? = null
            get() {
                if (field == null) {
                    field = Focus1Manager()
                }
                return field
            }

        /**
         * Read once when the companion is initialised, so shared always names the same instance
         * and the lazy getter never runs again.
         */
        val shared = instance!!
    }

    var delegate: Focus1HeadbandDelegate? = null

    var headband: Focus1Headband? = null

    fun bind(mac: String, name: String, ip:String) {
        // Binding again to the same mac and ip keeps the current headband; a change of either
        // disconnects the old one and replaces it.
        if (headband?.mac == mac && headband?.ip == ip) return
        headband?.disconnect()
        // Throws if no delegate is set, so the plugin must have attached to the engine before bind
        // is called.
        headband = Focus1Headband(mac, name,ip,delegate!!)
    }

    fun unbind() {
        headband?.disconnect()
        headband = null
    }
}
