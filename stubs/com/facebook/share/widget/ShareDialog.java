// Stand-in for the Facebook sharing SDK's ShareDialog (not usable here: the served SDK needs the
// maker's app id, client token and a login): hands the quote and the link on as a plain text
// share, through the system chooser.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    // show(content)
    public void g(ShareLinkContent content) {
        StringBuilder text = new StringBuilder();
        if (content.getQuote() != null)
            text.append(content.getQuote());
        if (content.getContentUrl() != null)
            text.append(text.length() > 0 ? "\n" : "").append(content.getContentUrl());

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(send, null));
    }
}
