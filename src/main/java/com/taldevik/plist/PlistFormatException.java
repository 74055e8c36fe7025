package com.taldevik.plist;

/**
 * A property list that can't be read, or a value that has no property list form.
 */
public class PlistFormatException extends Exception {

    public PlistFormatException(String message) {
        super(message);
    }
}
