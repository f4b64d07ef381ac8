/*
 * Checks ScriptWriterFilter as a proxy filter by serving files from a temporary folder through two
 * local HTTP servers on free ports. Includes resolved against the first server, which also serves
 * the main script's URL, must expand. An include aimed at the second server, which differs only in
 * port, must be refused with an origin error.
 */
package com.sap.ui2.srvc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the proxy filter job of {@link ScriptWriterFilter} against local HTTP servers.
 */
public class ScriptWriterFilterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fetchesIncludesFromTargetAndKeepsItsOrigin() throws IOException
    {
        File include = new File( folder.newFolder( "core" ), "a.js" );
        // Only the line between the begin and end markers is expected in the output; the leading
        // "skipped" line is dropped.
        Files.write( include.toPath(), "skipped\n/// @begin\nsection\n/// @end\n".getBytes( StandardCharsets.UTF_8 ) );
        HttpServer server = serve();
        HttpServer other = serve();

        try
        {
            URL url = new URL( "http://127.0.0.1:" + server.getAddress().getPort() + "/main.js" );
            // The request is passed as null because only the body text and the URL are used here;
            // the test expects ${core} to resolve against the URL's server.
            String result = new ScriptWriterFilter().processResponse( null, "/// @include \"${core}/a.js\"\nmain\n", url );
            // The %n form expects platform line separators in the output, even though the inputs
            // use plain \n.
            assertEquals( String.format( "section%nmain%n" ), result );

            // Same host and scheme as the main URL but another port, so the origin check must
            // compare ports too.
            String foreign = "/// @include \"http://127.0.0.1:" + other.getAddress().getPort() + "/core/a.js\"";
            try
            {
                new ScriptWriterFilter().processResponse( null, foreign, url );
                fail( "include from another port not refused" );
            }
            catch ( IOException e )
            {
                assertTrue( e.getMessage().startsWith( "Include does not share the origin" ) );
            }
        }
        finally
        {
            // Stopping in finally, with no delay, frees both ports even when an assertion fails.
            server.stop( 0 );
            other.stop( 0 );
        }
    }

    private HttpServer serve() throws IOException
    {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/", exchange ->
        {
            // The request path maps straight onto the temporary folder, so /core/a.js reads the
            // file created above.
            byte[] body = Files.readAllBytes( new File( folder.getRoot(), exchange.getRequestURI().getPath() ).toPath() );
            exchange.sendResponseHeaders( 200, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        server.start();
        return server;
    }
}
