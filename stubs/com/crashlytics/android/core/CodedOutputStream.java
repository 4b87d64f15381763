// Stand-in for the crash-report SDK's CodedOutputStream (not served): the short names that
// unnamed.ProtobufReportWriter calls, each handing on to protobuf-java's CodedOutputStream.
package com.crashlytics.android.core;

import java.io.IOException;
import java.io.OutputStream;

import unnamed.ProtoString;

public final class CodedOutputStream {
    private final com.google.protobuf.CodedOutputStream out;

    public CodedOutputStream(OutputStream stream) {
        out = com.google.protobuf.CodedOutputStream.newInstance(stream);
    }

    /** Writes what is buffered to the underlying stream. */
    public void flush() throws IOException {
        out.flush();
    }

    public void a(int field, ProtoString value) throws IOException {
        out.writeBytes(field, value.bytes);
    }

    public void a(int field, long value) throws IOException {
        out.writeUInt64(field, value);
    }

    public void a(int field, boolean value) throws IOException {
        out.writeBool(field, value);
    }

    public void a(int field, int value) throws IOException {
        out.writeUInt32(field, value);
    }

    public void a(int field, float value) throws IOException {
        out.writeFloat(field, value);
    }

    public void b(int field, int value) throws IOException {
        out.writeEnum(field, value);
    }

    public void c(int field, int value) throws IOException {
        out.writeSInt32(field, value);
    }

    public void g(int field, int wireType) throws IOException {
        out.writeTag(field, wireType);
    }

    public void k(int value) throws IOException {
        out.writeUInt32NoTag(value);
    }

    public static int b(int field, ProtoString value) {
        return com.google.protobuf.CodedOutputStream.computeBytesSize(field, value.bytes);
    }

    public static int b(int field, long value) {
        return com.google.protobuf.CodedOutputStream.computeUInt64Size(field, value);
    }

    public static int b(int field, boolean value) {
        return com.google.protobuf.CodedOutputStream.computeBoolSize(field, value);
    }

    public static int b(int field, float value) {
        return com.google.protobuf.CodedOutputStream.computeFloatSize(field, value);
    }

    public static int d(int field, int value) {
        return com.google.protobuf.CodedOutputStream.computeUInt32Size(field, value);
    }

    public static int e(int field, int value) {
        return com.google.protobuf.CodedOutputStream.computeEnumSize(field, value);
    }

    public static int f(int field, int value) {
        return com.google.protobuf.CodedOutputStream.computeSInt32Size(field, value);
    }

    public static int j(int field) {
        return com.google.protobuf.CodedOutputStream.computeTagSize(field);
    }

    public static int l(int value) {
        return com.google.protobuf.CodedOutputStream.computeUInt32SizeNoTag(value);
    }
}
