/*
 * Supplies StringRes with a stream opened on an Android raw resource, so that tryLoad parses that
 * resource's CSV of ID and text records.
 */
package com.veldenia.zpossharedlib.resource;

import android.content.Context;

import java.io.InputStream;

public class StringRawRes extends StringRes {
    private InputStream stream_;

    @Override
    protected InputStream getInputStream() {
        return stream_;
    }

    public StringRawRes(Context context, int resourceID) throws Exception
    {
        super();

        // Opened once here and only read when tryLoad runs.
        stream_ = context.getResources().openRawResource(resourceID);
        if (stream_ == null)
            throw new IllegalStateException("Could not find object config file with id " + resourceID);
    }
}
