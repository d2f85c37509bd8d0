package com.zalrira.watcher3d;

import java.util.regex.Pattern;

/** Form rules of the sign-in screen; each matches the message AuthActivity shows for it. */
final class AuthValidation {
    /** An 11-digit mainland mobile number: 1, then 3 to 9, then nine digits. */
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    private AuthValidation() {}

    static boolean isPhone(String value) {
        return value != null && PHONE.matcher(value).matches();
    }

    static boolean isEmail(String value) {
        return value != null && value.length() <= 254 && EMAIL.matcher(value).matches();
    }

    /** 8 to 32 characters with at least one letter and one digit, as auth_invalid_password says. */
    static boolean isPassword(String value) {
        return value != null && value.length() >= 8 && value.length() <= 32
                && value.matches(".*[A-Za-z].*") && value.matches(".*\\d.*");
    }
}
