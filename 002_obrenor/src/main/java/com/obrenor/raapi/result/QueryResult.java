package com.obrenor.raapi.result;

import com.obrenor.raapi.info.CertInfo;

import java.util.Vector;

/**
 * Certificates found by a query: one (result) for a lookup by serial number or id, or one page
 * (results, a Vector of CertInfo) with the page size and the total count of matches.
 */
public class QueryResult extends SqlResult {
	private CertInfo result;
	private Vector results;
	private int total;
	private int pageSize;

	public CertInfo getResult() {
		return result;
	}

	public void setResult(CertInfo result) {
		this.result = result;
	}

	public Vector getResults() {
		return results;
	}

	public void setResults(Vector results) {
		this.results = results;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
