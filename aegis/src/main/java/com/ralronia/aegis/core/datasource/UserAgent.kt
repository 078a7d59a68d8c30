/*
 * Builds the user agent string from product info and device build fields, shaped like
 * "<name>/<version> (Linux; U; Android <release>; <locale>; <model>; Build/<id>; Aegis/1.29.11)".
 */
package com.ralronia.aegis.core.datasource

import android.os.Build
import java.util.Locale

abstract class UserAgent {

    companion object {

        private fun appendAppVersion(builder: StringBuilder) {
            builder.append(" Aegis/1.29.11")
        }

        fun buildUserAgent(modesBool: Boolean): String {
            val info = SdkStarter.getProductInfo()
            val builder = StringBuilder()
            builder.append(info.getName()).append('/').append(info.getVersion())
            builder.append(" (Linux; U; Android ")
                .append(Build.VERSION.RELEASE)
                .append("; ")
                .append(Locale.getDefault().toString())
            val model = Build.MODEL
            // The model and build id segments are left out when the platform reports them as
            // empty.
            if (model.isNotEmpty()) {
                builder.append("; ").append(model)
            }
            val id = Build.ID
            if (id.isNotEmpty()) {
                builder.append("; Build/").append(id)
            }
            try {
                // The separator is appended before the version call, so it stays in the string
                // even if that call throws.
                builder.append(";")
                appendAppVersion(builder)
            } catch (ignored: Throwable) {
            }
            builder.append(')')
            return builder.toString()
        }
    }
}
