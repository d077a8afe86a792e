package com.telrevo.spacexnow.util;

import android.content.Context;

import com.telrevo.spacexnow.R;

/**
 * Builds the API url of an endpoint ("upcoming", "past", "history" or "stats") on the base url
 * kept in the api_url string resource.
 */
public class urlBuilder {
    public String getURL(Context context, String endpoint) {
        return context.getString(R.string.api_url) + endpoint;
    }
}
