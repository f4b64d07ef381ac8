/*
 * Runs ScriptWriter.main as a command line against files in a temporary folder. One test checks
 * that @include and @includeall are expanded through a -p path pattern into a target whose folders
 * don't yet exist. The other checks that a wrong argument count, an include from a foreign origin
 * and a failed write each end in an exception.
 */
package com.sap.ui2.srvc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the command-line job of {@link ScriptWriter}.
 */
public class ScriptWriterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void expandsIncludesIntoNewFolder() throws IOException
    {
        write( "lib/core/a.js", "skipped\n/// @begin\nsection\n/// @end\nskipped too\n" );
        write( "b.js", "all\n/// @end\nhidden\n/// @begin\nrest\n" );
        // The second include has extra spaces around the marker. The expected output shows that
        // @includeall keeps "all" before any marker and drops "hidden" between @end and @begin,
        // while @include keeps only the begin–end section.
        File source = write( "src.js", "first\n/// @include \"${core}/a.js\"\n  ///  @includeall \"b.js\"\nlast\n" );
        // The folders out/sub don't exist yet, so the writer is expected to create them.
        File target = new File( folder.getRoot(), "out/sub/target.js" );

        // With the pattern lib/$1, ${core}/a.js is expected to read the file written at
        // lib/core/a.js.
        ScriptWriter.main( new String[] { "-p", "lib/$1", source.getPath(), target.getPath() } );

        String expected = String.format( "first%nsection%nall%nrest%nlast%n" );
        assertEquals( expected, new String( Files.readAllBytes( target.toPath() ), StandardCharsets.UTF_8 ) );
    }

    @Test
    public void rejectsWrongArgumentsForeignOriginsAndFailedWrites() throws IOException
    {
        try
        {
            // An option and its value plus a single file is one path short, which must raise
            // IllegalArgumentException.
            ScriptWriter.main( new String[] { "-p", "lib", "only.js" } );
            fail( "argument count not checked" );
        }
        catch ( IllegalArgumentException e )
        {
            // expected
        }

        // A local source that includes an absolute http URL has a different origin and must be
        // refused.
        File source = write( "src.js", "/// @include \"http://localhost/x.js\"\n" );
        try
        {
            ScriptWriter.main( new String[] { source.getPath(), new File( folder.getRoot(), "t.js" ).getPath() } );
            fail( "foreign origin not refused" );
        }
        catch ( IOException e )
        {
            assertTrue( e.getMessage().startsWith( "Include does not share the origin" ) );
        }

        // a full disk: the failed write must not end as a normal run
        try
        {
            // On Linux, /dev/full opens normally but every write fails for lack of space, so the
            // exception must come from writing or flushing.
            ScriptWriter.main( new String[] { write( "ok.js", "text\n" ).getPath(), "/dev/full" } );
            fail( "write error not reported" );
        }
        catch ( IOException e )
        {
            // expected
        }
    }

    private File write( final String name, final String text ) throws IOException
    {
        File file = new File( folder.getRoot(), name );
        // Creates nested folders such as lib/core before writing; the return value is ignored.
        file.getParentFile().mkdirs();
        Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
        return file;
    }
}
