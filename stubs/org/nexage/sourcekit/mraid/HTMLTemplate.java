/*
 * Stand-in for the MRAID renderer's script template (a renderer, not rebuilt): a plain mraid
 * object whose open and close navigate to the mraid:// URLs that MRAIDView handles.
 */
package org.nexage.sourcekit.mraid;

public class HTMLTemplate {

    public static final String[] javascript_parts = {
            "window.mraid = window.mraid || {};\n",
            "mraid.getState = function() { return 'default'; };\n",
            "mraid.open = function(url) { window.location = 'mraid://open?url=' + encodeURIComponent(url); };\n",
            "mraid.close = function() { window.location = 'mraid://close'; };\n"
    };
}
