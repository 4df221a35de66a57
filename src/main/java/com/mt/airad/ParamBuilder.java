/*
 * Holds one value and renders it as "se=" followed by the value, or as an empty string when the
 * value is null or empty.
 */
package com.mt.airad;

class ParamBuilder {
	private String value;

	protected ParamBuilder() {

	}

	private String appendParam(String result, String key, String value) {
		String ret;
		ret = result;
		if (value != null && !value.equals("")) {
			if (ret.equals("")) {
				ret += key + "=" + value;
			} else {
				ret += new String(new char[] { '\05' }) + key + "=" + value;
			}
		}
		return ret;

	}

	protected String toParamString() {
		return appendParam("", "se", value);
	}

	protected void setValue(String value) {
		this.value = value;
	}
}
