package com.lanvino.common.util.sip

/**
 * A SIP contact split into its parts. It is read from `"Display Name" <sip:user@domain;params>`
 * or any shorter form of it; a missing part is empty.
 */
data class SipUri(val userName: String, val domain: String, val displayName: String) {

    companion object {
        @JvmStatic
        fun parseSipContact(contact: String?): SipUri {
            val text = contact.orEmpty().trim()
            val open = text.indexOf('<')
            // When '<' is the first character there is no display name. The quotes are removed
            // only when there is one at each end.
            val displayName = if (open > 0) text.substring(0, open).trim().removeSurrounding("\"") else ""
            val address = (if (open >= 0) text.substring(open + 1).substringBefore('>') else text)
                    .substringBefore(';')
                    .removePrefix("sips:")
                    .removePrefix("sip:")
            // A missing '@' gives an empty domain. A port stays in the domain:
            // "sip:user@host:5060" gives "host:5060".
            return SipUri(address.substringBefore('@'), address.substringAfter('@', ""), displayName)
        }
    }
}
