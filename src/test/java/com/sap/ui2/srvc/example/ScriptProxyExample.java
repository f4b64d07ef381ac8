package com.sap.ui2.srvc.example;

import com.sap.ui2.srvc.proxy.ResponseFilter;
import com.sap.ui2.srvc.utils.ScriptWriterFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example that stands in for the proxy host: a servlet that fetches each requested path from a
 * target server and hands the response to a {@link ScriptWriterFilter}, served with embedded Jetty.
 *
 * Usage:
 *     ScriptProxyExample port target
 */
public class ScriptProxyExample extends HttpServlet
{
    private final ResponseFilter filter = new ScriptWriterFilter();
    private final String target;

    /**
     * Creates the proxy servlet.
     *
     * @param target the base URL of the target server
     */
    public ScriptProxyExample( final String target )
    {
        this.target = target;
    }

    @Override
    protected void doGet( final HttpServletRequest request, final HttpServletResponse response ) throws IOException
    {
        // The path info keeps its leading slash, so target is given without a trailing one.
        URL url = new URL( target + request.getPathInfo() );
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = url.openStream();

        try
        {
            byte[] buffer = new byte[4096];
            for ( int n; ( n = in.read( buffer ) ) != -1; )
            {
                body.write( buffer, 0, n );
            }
        }
        finally
        {
            // Closing in finally releases the connection even when a read fails.
            in.close();
        }

        // The body is always decoded as UTF-8, and url is passed so includes can be checked
        // against its origin.
        String result = filter.processResponse( request, body.toString( "UTF-8" ), url );

        // The charset must be set before getWriter is called, or the writer would not encode as
        // UTF-8.
        response.setContentType( "application/javascript;charset=UTF-8" );
        response.getWriter().write( result );
    }

    /**
     * Serves the proxy until the process ends.
     *
     * @param args the port to listen on and the base URL of the target server
     *
     * @throws Exception if the server fails to start
     */
    public static void main( final String[] args ) throws Exception
    {
        Server server = new Server( Integer.parseInt( args[0] ) );
        ServletContextHandler context = new ServletContextHandler();

        context.addServlet( new ServletHolder( new ScriptProxyExample( args[1] ) ), "/*" );
        server.setHandler( context );
        server.start();
        server.join();
    }
}
