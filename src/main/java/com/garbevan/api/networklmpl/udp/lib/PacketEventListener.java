/*
 * Receives an IOException; PacketHandler keeps one as its listener field.
 */
package com.garbevan.api.networklmpl.udp.lib;

import java.io.IOException;

public interface PacketEventListener {

	public void handleIOException(IOException e);
}
