package com.smart.mobile.lin.util;

/** Preference keys of the digit photos: keys[d] holds the path of digit d's photo file. */
public class PinKeys {
    public static final String[] keys = new String[]{
            "key_photo_0", "key_photo_1", "key_photo_2", "key_photo_3", "key_photo_4",
            "key_photo_5", "key_photo_6", "key_photo_7", "key_photo_8", "key_photo_9"
    };
}
