/*
 * Carries a non-fatal error from native code, replacing the Java stack trace with a code frame
 * plus one frame per line of the newline-separated native trace.
 */
package com.bradaza.tools;

class NonFatalException extends Exception {
	private final StackTraceElement[] mStackTrace;

	public NonFatalException(String error_type, int error_code, String native_stack_trace) {
		super(error_type);

		String[] split_native_stack_trace = native_stack_trace.split("\n");

		mStackTrace = new StackTraceElement[split_native_stack_trace.length + 1];

		// The first frame carries the error code in place of the method name
		mStackTrace[0] = new StackTraceElement("Non-fatal, code", String.valueOf(error_code), error_type, 0);

		for (int i = 0; i < split_native_stack_trace.length; i++) {
			// Each line is split at its first two spaces and the rest becomes the method: "a b c
			// d" gives "c d"; lines with fewer than three parts give "Unknown".
			String[] split_stack_string1 = split_native_stack_trace[i].split(" ", 2);

			String method = "Unknown";
			String file   = "";

			if (split_stack_string1.length > 1) {
				String[] split_stack_string2 = split_stack_string1[1].split(" ", 2);
				if (split_stack_string2.length > 1) {
					method = split_stack_string2[1];
				}
			}

			mStackTrace[i + 1] = new StackTraceElement(file, method, "", 0);
		}
	}

	@Override
	public StackTraceElement[] getStackTrace() {
		return mStackTrace;
	}
}
