package com.sap.ui2.srvc.proxy;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for filters that process the server's response in order to
 * serve the content in a different manner.
 */
public interface ResponseFilter
{
    /**
     * Processes the server's response.
     *
     * @param request the request causing the server's response
     * @param response the server's response
     * @param url the URL of the requested service
     * @return the processed response
     * @throws IOException if processing fails
     */
    String processResponse(HttpServletRequest request,
                           String response,
                           URL url) throws IOException;
}
