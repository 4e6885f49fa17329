/*
 * Reruns the image-readiness check with the session, WebView and callback held by its
 * ScriptResultCallback.
 */
package com.sky.switcher;

class ScriptRetry implements Runnable {
        final ScriptResultCallback owner;

        ScriptRetry(ScriptResultCallback owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            PageFrameCapture.checkImagesReady(owner.session, owner.view, owner.callback);
        }
    }
