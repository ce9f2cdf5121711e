/*
 * Masks password text by wrapping it in a CharSequence that reports the source's length but
 * answers '*' for every character, so "abc" displays as "***".
 */
package com.lanmeno.android.externals;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

import java.util.Arrays;

/**
 * Masks a password with asterisks instead of the platform's dots.
 */
public class AsteriskPasswordTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new AsteriskCharSequence(source);
    }

    private static class AsteriskCharSequence implements CharSequence {
        /**
         * Only the length of the source is ever read; its characters are not.
         */
        private final CharSequence source;

        AsteriskCharSequence(CharSequence source) {
            this.source = source;
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Wrapping the slice keeps substrings masked: subSequence(1, 3) of "abcd" is a
            // two-character sequence of stars.
            return new AsteriskCharSequence(source.subSequence(start, end));
        }

        @Override
        public String toString() {
            char[] stars = new char[length()];
            Arrays.fill(stars, '*');
            return new String(stars);
        }
    }
}
