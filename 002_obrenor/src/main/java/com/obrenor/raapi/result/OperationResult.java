package com.obrenor.raapi.result;

/**
 * Outcome of an RA/ICA operation. The return code is the reply status: 0 for success, 1 when the
 * request failed on the connection, otherwise a 16-bit server code that arrives sign-extended
 * (0xA119 as -24295) and is shown as four hex digits ("A119"). Client-side checks set the code
 * as text ("A002": a required parameter is missing).
 */
public class OperationResult {
	private long returnCode = 0;
	private String hexCode = "0000";
	private boolean success = false;
	private String extMessage;

	/**
	 * Sets the code as the reply status gives it; success follows (code 0), and a caller may
	 * still mark another code as success with setSuccess.
	 */
	public void setReturnCode(long returnCode) {
		this.returnCode = returnCode;
		this.hexCode = toHex(returnCode);
		this.success = returnCode == 0;
	}

	/**
	 * Sets the code from its four hex digits, e.g. "A002"; it counts as a failure unless it is
	 * "0000".
	 */
	public void setReturnCode(String hexCode) {
		this.returnCode = (short) Integer.parseInt(hexCode, 16);
		this.hexCode = hexCode;
		this.success = returnCode == 0;
	}

	/**
	 * The low 16 bits of the code as four upper-case hex digits: -24295 gives "A119".
	 */
	public String getHexCode() {
		return hexCode;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * Extra text on the outcome, e.g. which parameter is missing.
	 */
	public void setExtMessage(String extMessage) {
		this.extMessage = extMessage;
	}

	/**
	 * A line for the log: result type, success, code (with its meaning where known) and the
	 * extra text.
	 */
	public String getMessage() {
		StringBuffer message = new StringBuffer(getClass().getSimpleName());
		message.append(success ? "：成功" : "：失败");
		message.append("，返回码=[").append(hexCode).append("]");
		String meaning = describe(hexCode);
		if (meaning != null) {
			message.append("（").append(meaning).append("）");
		}
		if (extMessage != null) {
			message.append("，").append(extMessage);
		}
		return message.toString();
	}

	private static String toHex(long code) {
		String hex = Integer.toHexString((int) (code & 0xFFFF)).toUpperCase();
		return "0000".substring(hex.length()) + hex;
	}

	private static String describe(String hexCode) {
		if ("0000".equals(hexCode)) {
			return "处理成功";
		} else if ("0001".equals(hexCode)) {
			return "与服务通信失败";
		} else if ("A002".equals(hexCode)) {
			return "缺少必要参数";
		} else if ("A115".equals(hexCode)) {
			return "请求已受理，等待审批";
		} else if ("A119".equals(hexCode)) {
			return "证书已签发";
		}
		return null;
	}
}
