/*
 * Expands include markers in a proxied response body through ScriptWriter, resolving included
 * files against the target URL, and returns the expanded script.
 */
package com.sap.ui2.srvc.utils;

import com.sap.ui2.srvc.proxy.ResponseFilter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

public class ScriptWriterFilter implements ResponseFilter
{
    @Override
    public String processResponse( final HttpServletRequest request, final String response, final URL targetUrl ) throws IOException
    {
        StringWriter writer = new StringWriter();

        // The replacement "$1" is a regex group reference, so an include path "${foo}/a.js"
        // becomes "foo/a.js".
        new ScriptWriter().write( targetUrl, "$1", new StringReader( response ), writer );

        return writer.toString();
    }
}
