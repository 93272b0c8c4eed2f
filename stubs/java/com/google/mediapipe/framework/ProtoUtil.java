package com.google.mediapipe.framework;

import com.google.protobuf.MessageLite;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in: the registry of protobuf type names that proto packets are made under. */
public final class ProtoUtil {
    private static final Map<String, Class<? extends MessageLite>> TYPES = new ConcurrentHashMap<>();

    public static void registerTypeName(Class<? extends MessageLite> clazz, String typeName) {
        TYPES.put(typeName, clazz);
    }

    static boolean isRegistered(String typeName) {
        return TYPES.containsKey(typeName);
    }

    static String getTypeName(Class<?> clazz) {
        for (Map.Entry<String, Class<? extends MessageLite>> e : TYPES.entrySet()) {
            if (e.getValue() == clazz) {
                return e.getKey();
            }
        }
        throw new MediaPipeException("unregistered proto class " + clazz.getName());
    }
}
