// Stand-in for the uni-app host's UniJSCallback (io.dcloud.feature.uniapp), which no registry
// serves: the host hands a module method one to answer the JavaScript caller.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
	void invoke(Object data);
}
