package com.obrenor.raapi;

import com.obrenor.raapi.implement.RaConnectionImpl;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Opens RA connections.
 */
public class RaFactory {

	/**
	 * Connects to the service named by an URL of the form "ica://{host}:{port}[/{properties}]".
	 */
	public static RaConnection getConnection(String icaUrl) throws UnknownHostException, IOException {
		return new RaConnectionImpl(icaUrl);
	}
}
