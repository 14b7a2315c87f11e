/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/** An in-memory output stream. */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {
}
