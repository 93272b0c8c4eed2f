package com.google.mediapipe.framework;

import com.google.protobuf.MessageLite;

/**
 * Stand-in: makes packets, with no timestamp yet, for a stand-in graph. createProto(String, byte[]),
 * which wraps a message already serialized, is the project's own addition.
 */
public class AndroidPacketCreator {
    /** A serialized protobuf message and its registered type name. */
    static final class SerializedProto {
        final String typeName;
        final byte[] bytes;

        SerializedProto(String typeName, byte[] bytes) {
            this.typeName = typeName;
            this.bytes = bytes;
        }
    }

    public AndroidPacketCreator(Graph graph) {
    }

    public Packet createInt32(int value) {
        return new Packet(value, Long.MIN_VALUE);
    }

    public Packet createInt64(long value) {
        return new Packet(value, Long.MIN_VALUE);
    }

    public Packet createString(String value) {
        return new Packet(value, Long.MIN_VALUE);
    }

    public Packet createFloat32Vector(float[] values) {
        return new Packet(values.clone(), Long.MIN_VALUE);
    }

    public Packet createProto(MessageLite message) {
        return createProto(ProtoUtil.getTypeName(message.getClass()), message.toByteArray());
    }

    /** Wraps already serialized bytes of a message whose type name was registered. */
    public Packet createProto(String typeName, byte[] bytes) {
        if (!ProtoUtil.isRegistered(typeName)) {
            throw new MediaPipeException("unregistered proto type " + typeName);
        }
        return new Packet(new SerializedProto(typeName, bytes), Long.MIN_VALUE);
    }

    /** An image packet: a camera frame or a CPU bitmap, as the frame processor adds it. */
    public Packet createImage(Object image) {
        return new Packet(image, Long.MIN_VALUE);
    }
}
