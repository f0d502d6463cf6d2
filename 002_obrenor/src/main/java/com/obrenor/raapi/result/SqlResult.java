/*
 * Adds three SQL statistics to the code and success flag of OperationResult, each kept as the
 * string it was set to and never parsed. QueryResult and RaAdminLoginResult extend it to carry
 * these next to their own fields.
 */
package com.obrenor.raapi.result;

/**
 * Outcome of a server-side SQL template: the SQL_* statistics as sent.
 */
public class SqlResult extends OperationResult {
	private String sqlRecordsCount;
	private String sqlRecordsIndex;
	private String sqlScriptRuntime;

	public String getSqlRecordsCount() {
		return sqlRecordsCount;
	}

	public void setSqlRecordsCount(String sqlRecordsCount) {
		this.sqlRecordsCount = sqlRecordsCount;
	}

	public String getSqlRecordsIndex() {
		return sqlRecordsIndex;
	}

	public void setSqlRecordsIndex(String sqlRecordsIndex) {
		this.sqlRecordsIndex = sqlRecordsIndex;
	}

	public String getSqlScriptRuntime() {
		return sqlScriptRuntime;
	}

	public void setSqlScriptRuntime(String sqlScriptRuntime) {
		this.sqlScriptRuntime = sqlScriptRuntime;
	}
}
