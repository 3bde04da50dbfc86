/*
 * Collects feed post fields into one Bundle under the keys description, picture, caption, link,
 * message and name. Both build methods skip null arguments and return the same Bundle this object
 * holds. Values from earlier calls stay unless a later call overwrites them.
 */
package melnevex.lib.v3.ui.share;

import android.os.Bundle;

public class FeedDialogParams {

    /**
     * One Bundle per instance, handed out as is by both build methods.
     */
    private Bundle params = new Bundle();

    public Bundle buildParams(String description, String caption, String link, String message, String picture) {

        if (description != null) {
            setDescription(description);
        }
        if (picture != null) {
            setPicture(picture);
        }
        if (caption != null) {
            setCaption(caption);
        }

        if (link != null) {
            setLink(link);
        }

        if (message != null) {
            setMessage(message);
        }

        return params;
    }

    /**
     * Same as buildParams, and also sets name when it is not null.
     */
    public Bundle buildParamsWithName(String description, String caption, String link, String message, String picture, String name) {

        if (description != null) {
            setDescription(description);
        }
        if (picture != null) {
            setPicture(picture);
        }
        if (caption != null) {
            setCaption(caption);
        }

        if (link != null) {
            setLink(link);
        }

        if (message != null) {
            setMessage(message);
        }
        if (name != null) {
            setName(name);
        }

        return params;
    }

    public void setDescription(String description) {
        params.putString("description", description);
    }

    public void setPicture(String picture) {
        params.putString("picture", picture);
    }

    public void setCaption(String caption) {
        params.putString("caption", caption);
    }

    public void setLink(String link) {
        params.putString("link", link);
    }


    public void setMessage(String message) {
        params.putString("message", message);
    }

    public void setName(String name) {
        params.putString("name", name);
    }

}
