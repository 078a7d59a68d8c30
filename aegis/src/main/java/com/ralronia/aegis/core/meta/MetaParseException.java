package com.ralronia.aegis.core.meta;

/**
 * The meta is not JSON, or lacks what a reader asked for. Unchecked, like the JSON errors it
 * wraps are to most callers.
 */
public class MetaParseException extends RuntimeException {

    public MetaParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
