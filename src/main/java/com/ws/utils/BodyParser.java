/*
 * Takes the text after the first "body=" in a string and URL-decodes it, which reverses the query
 * form that GET and DELETE request URLs carry; returns null for null input or a missing key.
 */
package com.ws.utils;


import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BodyParser {

    private static final String TAG = BodyParser.class.getSimpleName();

    public static final String BODY_KEY = "body=";

    public static String extractBody(String in) {
        if (in == null) {
            return null;
        }
        String bodyString = null;
        int index = in.indexOf(BODY_KEY);
        if (index >= 0) {
            try {
                // Everything after the key is decoded, including any later parameters; e.g.
                // "x?body=%7B%7D" yields "{}".
                bodyString = URLDecoder.decode(in.substring(index + BODY_KEY.length()), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return bodyString;
    }
}
