package com.lorritec.launcher.cloud.model;

import app.lib.io.PacketReader;
import app.lib.io.PacketWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One item of a cloud request: written as its type and its payload with a length ahead, read
 * back from the answer section of the same type.
 */
public abstract class UpdateProtocol {

    public abstract int getType();

    protected abstract void writePayload(PacketWriter out) throws IOException;

    public abstract void onReceive(PacketReader in) throws IOException;

    public boolean isBlocked() {
        return false;
    }

    public void writeTo(OutputStream os) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writePayload(new PacketWriter(payload));
        PacketWriter out = new PacketWriter(os);
        out.writeInt(getType());
        out.writeByteArray(payload.toByteArray());
    }
}
