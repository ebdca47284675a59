package com.lanvino.common.controller.collaboration.utils.matcher

/**
 * Names one participant that a match was asked for: its remote address.
 */
data class MatcherKey(val address: String)
