package com.pelvador.zhike.widget.emoji;

import android.content.Context;
import android.text.SpannableString;

/**
 * Text with emoji names such as [微笑] would get those names drawn as images. The app has no emoji
 * images, so the text is returned as it is (null becomes empty text).
 */
public class EmojiUtils {

    private EmojiUtils() {
    }

    public static CharSequence getEmojiText(Context context, String text) {
        return new SpannableString(text == null ? "" : text);
    }
}
