/*
 * Process-wide source of two random ids. sessionId is a fixed short id made once, when the
 * singleton is created. generatedId is a 32-character id that generateId replaces on every call
 * and getGeneratedId creates on first use.
 */
package com.ralronia.aegis.core.session;

import java.util.Random;
import java.util.UUID;

public final class SessionIdGenerator {

    private static volatile SessionIdGenerator instance;

    /**
     * Fixed for the life of the instance.
     */
    private final String sessionId;
    private String generatedId;

    private SessionIdGenerator() {
        this.sessionId = createSessionId();
    }

    public static SessionIdGenerator getInstance() {
        if (instance == null) {
            synchronized (SessionIdGenerator.class) {
                if (instance == null) {
                    instance = new SessionIdGenerator();
                }
            }
        }
        return instance;
    }

    private String createSessionId() {
        // Called from the constructor while sessionId is still null, so this branch is not taken
        // there.
        if (sessionId != null) {
            return sessionId;
        }
        final String id = UUID.randomUUID().toString();
        // A UUID string is 36 characters with hyphens at indexes 8, 13, 18 and 23. substring(18)
        // keeps the last 18 characters, which start with a hyphen, and removing the two hyphens
        // leaves 16 hex digits.
        return id.substring(id.length() / 2).replace("-", "");
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Synchronized with generateId, so a caller never sees a half-set id and two first calls do
     * not both generate.
     */
    public synchronized String getGeneratedId() {
        if (generatedId != null) {
            return generatedId;
        } else {
            generateId();
            return generatedId;
        }
    }

    public synchronized void generateId() {
        final StringBuilder uuid = new StringBuilder(UUID.randomUUID().toString());
        StringBuilder generatedUuid = new StringBuilder(uuid.toString().replace("-", ""));
        // A UUID with its hyphens removed is exactly 32 hex digits, so the else branch keeps it
        // whole. The digit padding applies only to shorter input.
        if (generatedUuid.length() < 32) {
            while (generatedUuid.length() < 32) {
                generatedUuid.append(new Random().nextInt(10));
            }
        } else {
            generatedUuid = new StringBuilder(generatedUuid.substring(0, 32));
        }
        this.generatedId = generatedUuid.toString();
    }
}
