package com.google.mediapipe.framework;

/** Stand-in: reads the values of packets. A packet of another type raises MediaPipeException. */
public final class PacketGetter {
    public static byte[] getProtoBytes(Packet packet) {
        if (packet.value instanceof AndroidPacketCreator.SerializedProto) {
            return ((AndroidPacketCreator.SerializedProto) packet.value).bytes.clone();
        }
        throw new MediaPipeException("packet holds no proto");
    }

    public static float[] getFloat32Vector(Packet packet) {
        if (packet.value instanceof float[]) {
            return ((float[]) packet.value).clone();
        }
        throw new MediaPipeException("packet holds no float vector");
    }
}
