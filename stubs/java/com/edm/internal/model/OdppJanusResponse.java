// Stand-in for the platform library's Janus API response (com.edm.internal, not served): the answer's data, a JSON text.
package com.edm.internal.model;

public class OdppJanusResponse {

	private final String data;

	public OdppJanusResponse(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
