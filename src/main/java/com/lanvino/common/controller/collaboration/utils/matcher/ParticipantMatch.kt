package com.lanvino.common.controller.collaboration.utils.matcher

import android.graphics.Bitmap

/**
 * What was found for a participant: the name and photo to show for it.
 */
class ParticipantMatch(val key: MatcherKey, val displayName: String, val photo: Bitmap?)
