/*
 * Receives the server's code after an impression is sent, or 2005 when the request got no answer.
 */
package com.mt.airad;

interface ImpressionCallback {
	void impressionResponsedCallback(int code);
}
