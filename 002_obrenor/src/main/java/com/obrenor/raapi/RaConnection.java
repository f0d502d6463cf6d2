package com.obrenor.raapi;

import com.obrenor.raapi.info.PipeInteger;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

/**
 * One connection to an RA (ICA) service; see RaConnectionImpl for the URL form.
 */
public interface RaConnection {

	/**
	 * Sends the fields of in and fills out from the reply.
	 * @return the reply status, 0 for success
	 */
	long request(Properties in, Properties out) throws IOException;

	/**
	 * Sends a query whose reply holds several records. in must hold NEXT_RESULT_TAG (the field
	 * that opens a record) and TOTAL_TAG (the field that closes it); each record is added to out
	 * as a Properties, total receives the record count and sqlOut the SQL_* statistics.
	 * @return the reply status, 0 for success
	 */
	long request(Properties in, Collection out, PipeInteger total, Properties sqlOut) throws IOException;

	/**
	 * Closes the connection.
	 */
	void close();
}
