/*
 * Sink for the typed values Packer and SerializeMapped emit; a null value goes out as write(null,
 * 0, 0), and write((Metadata) null) ends the metadata section that commit writes before the data.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public interface Serializer {

    void write(short value) throws IOException;

    void write(int value) throws IOException;

    void write(long value) throws IOException;

    void write(double value) throws IOException;

    void write(Date value) throws IOException;

    void write(String value) throws IOException;

    void write(byte value) throws IOException;

    void write(byte[] value, int ofs, int len) throws IOException;

    void write(InputStream value) throws IOException;

    void write(Metadata value) throws IOException;

}
