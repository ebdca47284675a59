package com.lanvino.common.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.datatypes.MessageListItemData;

import java.util.regex.Matcher;

public class LinkifyUtils {
	private static final String TAG = "LinkifyUtils";
	
	public static final String[] DefaultPrefixes = {
	        "http://", "https://", "rtsp://"};
	
	/**
	 * Normalizes the scheme prefix of matched web URLs
	 */
	private static final Linkify.TransformFilter mWebUrlTransformFilter = new Linkify.TransformFilter() {
        // Delegates so matched web URLs get the same scheme handling as direct calls.
        public final String transformUrl(final Matcher match, String url) {
            return LinkifyUtils.transformUrl(url);
        }
    };
	
	public static String transformUrl(final String url) {
        return transformUrl(url, DefaultPrefixes);
    }

    public static String transformUrl(String url, String[] defaultScheme) {
        boolean hasPrefix = false;
        for (String prefix : defaultScheme) {
            if (url.regionMatches(true, 0, prefix, 0, prefix.length())) {
                hasPrefix = true;
                // Rebuilds the string only when the case differs, so an already correct prefix
                // keeps the original object.
                if (!url.regionMatches(false, 0, prefix, 0, prefix.length())) {
                    url = prefix + url.substring(prefix.length());
                }
                break;
            }
        }
        if (!hasPrefix && defaultScheme.length > 0) {
            url = defaultScheme[0] + url;
        }
        return url;
    }

    /**
     * Return whether linkification subsystem is enabled
     * for the {@link InstantMessage.EInstantMessageType im message type}
     */
    public static boolean isLinksSupportedFor(@NonNull Context context, @NonNull InstantMessage.EInstantMessageType type) {
        return type != InstantMessage.EInstantMessageType.Local &&
                type != InstantMessage.EInstantMessageType.TimeStamp &&
                !(Utils.Build.isGoodDynamicsBuild(context) && MdmUtils.isDataLeakagePolicyEnforced()); // Disabled for Good Dynamics builds if data leakage policy enforced
    }

	/**
	 * Return whether linkification subsystem is enabled
	 * for the given chat message type
	 */
	public static boolean isLinksSupportedFor(@NonNull Context context, int chatMessageType) {
		// A local message never gets links; beyond that, links are off only when a Good Dynamics build also
		// enforces the data leakage policy.
		return chatMessageType != MessageListItemData.TYPE_LOCAL &&
				!(Utils.Build.isGoodDynamicsBuild(context) &&
						MdmUtils.isDataLeakagePolicyEnforced());
	}
	
	/**
	 * Add links for the app-wide calling schemes and for the
	 * system-provided {@link Patterns} (web URLs, phone numbers, e-mail addresses) to the view
	 * 
	 * @param view TextView to add links to.
	 * @see Linkify
	 * @see TextView
	 * @see Patterns
	 */
	public static void addLinks(@NonNull TextView view) {
		// Calling schemes run first so that their spans are set before the generic web, phone and
		// e-mail patterns run.
		Linkify.addLinks(view, BriaGraph.INSTANCE.getCpcCallingSchemesPattern(), null);
		Linkify.addLinks(view, Patterns.WEB_URL, null, Linkify.sUrlMatchFilter, mWebUrlTransformFilter);
		// Phone matches get the "tel:" scheme and are filtered and normalized by the platform's
		// phone filters.
		Linkify.addLinks(view, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
		Linkify.addLinks(view, Patterns.EMAIL_ADDRESS, "mailto:");
	}
}
