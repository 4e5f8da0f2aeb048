/*
 * One callback that delivers an NXToyResult to its caller.
 */
package kr.co.callalin.toy.listener;

import com.callalin.core.requestpostman.result.NXToyResult;

public interface NPListener {
	void onResult(NXToyResult result);
}
