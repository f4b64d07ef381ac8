package com.sap.ui2.srvc.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Script writing tool processing include markers.
 *
 * Usage:
 *     java ScriptWriter [-p projectPath] source target
 */
public class ScriptWriter
{
    // ensure that line contains @include followed by optional "all" and a file
    // with the "///" marker at the beginning as comment in JavaScript Language.
    private static final Pattern INCLUDE = Pattern.compile("\\s*///\\s*@include(|all)\\s*\"(.*?)\"");

    // ensure that line contains the @begin marker
    // with the "///" marker at the beginning as comment in JavaScript Language.
    private static final Pattern BEGIN = Pattern.compile("\\s*///\\s*@begin");

    // ensure that line contains the @end marker
    // with the "///" marker at the beginning as comment in JavaScript Language.
    private static final Pattern END = Pattern.compile("\\s*///\\s*@end");

    // ensure that line contains ${foo} for project name foo
    private static final Pattern PROJECT = Pattern.compile("\\$\\{([\\w-]+)}");
	
    /**
     * Executes the marker logic on a given file.
     *
     * @param args optional "-p projectPath", followed by source and target file
     *
     * @throws IOException if operation fails
     */
    public static void main( final String[] args ) throws IOException
    {
        int argp = 0;

        // Default include root; "$1" is the regex group reference, so replaceFirst in PROJECT
        // substitutes the name captured from ${name}, e.g. "${core}/x.js" becomes
        // "../../../core/src/main/webapp/x.js".
        String projectPath = "../../../$1/src/main/webapp";

        // The -p option is only recognised as the first argument; anything else is treated as
        // source and target.
        if ( args.length >= 2 && args[0].equals( "-p" ) )
        {
            projectPath = args[1];
            argp = 2;
        }

        // Exactly two positional arguments must remain after the optional "-p path" pair, so "-p
        // dir a b" and "a b" are both accepted.
        if ( args.length - argp != 2 )
        {
            throw new IllegalArgumentException( "Two arguments expected: source target" );
        }

        ScriptWriter writer = new ScriptWriter();

        writer.write( new File( args[argp] ), new File( args[argp + 1] ), projectPath );
    }
    private URL base;
    private String projectPath;

    /**
     * Executes the marker logic on a given file.
     *
     * @param source source file
     * @param target target file
     * @param projectPath the replacement for the ${project} pattern in include paths
     *
     * @throws IOException if operation fails
     */
    private void write( final File source, final File target, final String projectPath ) throws IOException
    {
        InputStream in = new FileInputStream( source );

        try
        {
            // The parent is null when the target is a bare file name; mkdirs failures are not
            // checked and surface when the output stream is opened.
            File parent = target.getParentFile();
            if ( parent != null )
            {
                parent.mkdirs();
            }

            OutputStream out = new FileOutputStream( target );

            try
            {
                // The source file's URL becomes the base, so relative include paths resolve
                // against the including file's directory.
                write( source.toURI().toURL(), projectPath, createReader( in ), new OutputStreamWriter( out, "UTF-8" ) );
            }
            finally
            {
                // The writer has been flushed by the line-copying loop before this close, so
                // closing the raw stream loses no buffered text.
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Execute the marker logic on a given reader writing to a given writer.
     *
     * @param base
     *            base URL that will be used to resolve imported files
     * @param projectPath the replacement for the ${project} pattern in include paths
     * @param reader the input source
     * @param writer the output target
     *
     * @throws IOException
     *             if operation fails
     */
    public void write( final URL base, final String projectPath, final Reader reader, final Writer writer ) throws IOException
    {
        this.base = base;
        this.projectPath = projectPath;

        write( new BufferedReader( reader ), new PrintWriter( writer ) );
    }

    /**
     * Create a UTF-8 reader on the given input stream.
     *
     * @param in
     *            input stream
     * @return the reader
     *
     * @throws UnsupportedEncodingException
     *             if the UTF-8 encoding is not available
     */
    private Reader createReader( final InputStream in ) throws UnsupportedEncodingException
    {
        return new InputStreamReader( in, "UTF-8" );
    }

    /**
     * Copy the source content to the writer, replacing each include marker
     * with the content of the referenced file.
     *
     * @param reader
     *            the source content
     * @param writer
     *            target writer
     * @throws IOException
     *             if operation fails
     */
    private void write( final BufferedReader reader, final PrintWriter writer ) throws IOException
    {
        String line; // for reading one single line at one time

        while ( ( line = reader.readLine() ) != null ) // read the content line by line
        {
            // try if single line applies
            // to one of the patterns
            Matcher matcher = INCLUDE.matcher( line );

            if ( matcher.matches() ) // include pattern found
            {
                String include = matcher.group( 2 );
				
				// Only the first ${name} is replaced, and projectPath is a regex replacement
				// string, so "$" and "\" in it act as group references and escapes.
				include = PROJECT.matcher( include ).replaceFirst( projectPath );

                // An absolute include path ignores the base, which is why the origin check below
                // is needed.
                URL url = new URL( base, include );

                // Includes must share protocol, host and effective port with the base, so a file:
                // base cannot pull http: content and vice versa.
                if ( !isSameOrigin( url ) )
                {
                    throw new IOException( "Include does not share the origin of the including file: " + include );
                }

                InputStream in = url.openStream();

                try
                {
                    // "@include" starts with output off and copies only @begin/@end sections;
                    // "@includeall" starts with output on and copies everything outside
                    // @end/@begin pairs.
                    include( new BufferedReader( createReader( in ) ), writer, matcher.group( 1 ).equalsIgnoreCase( "all" ) );
                }
                finally
                {
                    in.close();
                }
            }
            else
            {
                writer.println( line );
            }
        }

        // PrintWriter buffers and swallows errors, so this flush is required before the caller
        // closes the underlying stream or reads a StringWriter, and the error it records is checked.
        writer.flush();
        if ( writer.checkError() )
        {
            throw new IOException( "Writing the script failed" );
        }
    }

    // checks that the URL has the protocol, host and port of the base URL
    private boolean isSameOrigin( final URL url )
    {
        // An explicit default port such as 80 counts as equal to an omitted one; ports of 80 and
        // 443 differ even on the same host.
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();

        return url.getProtocol().equalsIgnoreCase( base.getProtocol() )
            && url.getHost().equalsIgnoreCase( base.getHost() )
            && port == basePort;
    }

    // writes the lines of an included file; @begin and @end toggle output
    private void include( final BufferedReader reader, final PrintWriter writer, boolean write ) throws IOException
    {
        String line; // for reading one single line at one time

        while ( ( line = reader.readLine() ) != null ) // read the content line by line
        {
            if ( BEGIN.matcher( line ).matches() ) // start of section
            {
                // Marker lines themselves are never copied, and nesting is not tracked: a second
                // @begin has no extra effect and the first @end stops output.
                write = true;
            }
            else
                if ( END.matcher( line ).matches() ) // end of section
                {
                    write = false;
                }
                else
                    if ( write )
                    {
                        writer.println( line );
                    }
        }
    }
}
