package com.torvodor.viewer.util;

import com.torvodor.util.SimpleTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Utility methods for loading and saving files.
 */
public class FileUtils
{
    private static final Logger itsLogger = Logger.getLogger(FileUtils.class);
    
    /**
     * copy file or folder
     * 
     * @param theSource source path
     * @param theDestination target path
     * @return {@code true} if successfully copied
     * @throws IOException 
     */
    public static boolean copy(String theSource, String theDestination) throws IOException
    {
        boolean aResult = false;

        File aSource = new File(theSource);
        File aDestination = new File(theDestination);

        // Any Exception from the File overload is printed and turned into false, so none escapes
        // this overload despite its throws clause.
        try
        {
            aResult = copy(aSource, aDestination);
        }
        catch (Exception  e)
        {
            e.printStackTrace();
        }

        return aResult;

    }

    /**
     * copy file or folder
     * 
     * @param theSource source file/folder
     * @param theDestination target file/folder
     * @return {@code true} if successfully copied
     * @throws IOException 
     */
    public static boolean copy(File theSource, File theDestination) throws IOException
    {
        boolean aResult = false;

        // Directories are copied recursively: the destination directory is created first, then
        // each child is copied under its own name.
        if (theSource.isDirectory())
        {
            if (!theDestination.exists())
            {
                // If the destination directory cannot be created, the copy returns false before
                // any child is touched.
                if (!theDestination.mkdirs())
                {
                    return aResult;
                }
            }

            File[] aChilds = theSource.listFiles();
            aResult = true;

            // A child that throws is printed, and the loop goes on with the next child.
            for (int i = 0; i < aChilds.length; i++)
            {
                try
                {
                    // make target file path
                    String aFilePath = theDestination.getAbsolutePath() + File.separatorChar + aChilds[i].getName();

                    // make target File object
                    File aDestination = new File(aFilePath);

                    aResult = copy(aChilds[i], aDestination) && aResult;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    aResult = false;
                }
            }
        }
        else
        {
            // A missing source file is thrown rather than returned as false. The String overload
            // turns it into false.
            if (!theSource.exists())
            {
                throw new FileNotFoundException(theSource.toString());
            }

            try
            {
                String aParentDirPath = theDestination.getParent();
                File aParentDirFile = new File(aParentDirPath);
                // Missing parent folders are created so that a copy into a new nested path works;
                // a folder that another copy made in the meantime is no failure.
                if (!aParentDirFile.exists())
                {
                    aResult = aParentDirFile.mkdirs();
                    if(!aResult && !aParentDirFile.isDirectory())
                    {
                        throw new IOException("Folder creation error: Failed to create folder "+aParentDirPath);
                    }
                }
                // Without a copy option, Files.copy fails when the destination already exists.
                // That exception is caught below and gives false, so existing files are never
                // overwritten.
                Files.copy(theSource.toPath(), theDestination.toPath());
                aResult = true;
            }
            catch (Exception e)
            {
                e.printStackTrace(System.err);
                aResult = false;
            }
        }

        return aResult;

    }
    
    /**
     * move file or folder
     * 
     * @param theSource source path
     * @param theDestination target path
     * @return {@code true} if successfully moved
     * @throws IOException 
     */
    public static boolean move(String theSource, String theDestination) throws IOException
    {
        boolean aResult = false;

        File aSource = new File(theSource);
        File aDestination = new File(theDestination);

        try
        {
            aResult = move(aSource, aDestination);
        }
        catch (Exception  e)
        {
            e.printStackTrace();
        }

        return aResult;

    }

    /**
     * move file or folder
     * 
     * @param theSource source file/folder
     * @param theDestination target file/folder
     * @return {@code true} if successfully moved
     * @throws IOException 
     */
    public static boolean move(File theSource, File theDestination) throws IOException
    {
        boolean aResult = false;
        
        try
        {
            aResult = copy(theSource, theDestination);

            // The source is deleted only after copy reports success, so a failed copy leaves the
            // original in place.
            if (aResult)
            {
                // remove source file or folder 
                aResult = delete(theSource);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
        }

        return aResult;

    }
    
    /**
     * delete file or folder
     * 
     * @param thePath target path to delete
     * @return {@code true} if successfully deleted
     * @throws IOException 
     */
    public static boolean delete(String thePath) throws IOException
    {
        boolean aResult = false;

        File aPath = new File(thePath);

        try
        {
            aResult = delete(aPath);
        }
        catch (Exception  e)
        {
            e.printStackTrace();
        }
        return aResult;
    }

    /**
     * delete file or folder
     * 
     * @param thePath target file/folder to delete
     * @return {@code true} if successfully deleted
     * @throws IOException 
     */
    public static boolean delete(File thePath) throws IOException
    {
        boolean aResult = false;
    
        // delete recursively if the path is Directory
        if ( thePath.isDirectory() )
        {
            // Children are deleted first because File.delete refuses a non-empty directory. A
            // child that throws does not stop the loop.
            File[] aChilds = thePath.listFiles();
        
            for ( int i = 0; i < aChilds.length; i++)
            {
                try
                {
                    aResult = delete(aChilds[i]);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
    
        try
        {
            // The result is that of deleting this path itself, so it is false while any child that
            // could not be removed is still inside.
            aResult = thePath.delete();
        }
        catch (Exception  e)
        {
            e.printStackTrace();
        }

        return aResult;

    }
    
    /**
     * Exceptions from the File overload are printed, and the size counts as 0.
     */
    public static long size(String thePath) throws IOException
    {
        long aSize = 0;

        File aPath = new File(thePath);
        
        try
        {
            aSize+=size(aPath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return aSize;
    }


    /**
     * Returns a file's length, or the recursive sum of a directory's files. Directories add
     * nothing themselves, and a path that does not exist yields 0.
     */
    public static long size(File thePath) throws IOException
    {
        long aSize = 0;
    
        // recursively get size if the path is Directory
        if ( thePath.isDirectory() )
        {
            File[] aChilds = thePath.listFiles();
        
            for ( int i = 0; i < aChilds.length; i++)
            {
                try
                {
                    aSize+=size(aChilds[i]);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
        else
        {
            try
            {
                aSize = thePath.length();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
        }

        return aSize;
    }
    
	/**
	 * If the given file represents a JPEG file, then the {@code boolean}
	 * will be {@code true}.  Otherwise, it will be {@code false}.
	 * 
	 * @param inFile the file to check
	 * @return {@code true} if the file starts with a JPEG signature
	 */
	public static boolean isJPEG (final File inFile)
	{
		// Only the first three bytes are compared; the fourth is read but not checked. A file
		// shorter than three bytes leaves zeros in the array and reports false. Any error is
		// logged, not thrown.
		boolean isJPEG = false;
		final byte[] ba = new byte[4];
		
		try
		{
			final FileInputStream fis = new FileInputStream(inFile);
			fis.read(ba, 0, 4);
			fis.close();
			
			isJPEG = 
				 intToHex(ba[0]).equals("FF") &&
				 intToHex(ba[1]).equals("D8") &&
				 intToHex(ba[2]).equals("FF");
		} catch (Throwable t)
		{
			itsLogger.error("Could not determine if the file at " +
				inFile.getAbsolutePath() + " is a JPEG file.", t);
		}
		
		return isJPEG;
	}
	
	/**
     * If the given file represents a JPEG 2000 file, then the {@code boolean}
     * will be {@code true}.  Otherwise, it will be {@code false}.
     * 
     * @param inFile a {@code File} from which the results will be calculated
     * 
     * @return {@code true} if the given {@code File} contains JPEG 2000
     *     image data.  Otherwise, it returns {@code false}.
     */  
    public static boolean isJP2 (final File inFile)
    {
        boolean isJP2 = false;
        // All eight leading bytes must match. intToHex drops leading zeros, which is why the
        // expected strings include "0" and "C" rather than two-digit forms.
        final byte[] ba = new byte[8];
        
        try
        {
            final FileInputStream fis = new FileInputStream(inFile);
            fis.read(ba, 0, 8);
            fis.close();
            
            isJP2 = 
                    intToHex(ba[0]).equals("0") &&
                    intToHex(ba[1]).equals("0") &&
                    intToHex(ba[2]).equals("0") &&
                    intToHex(ba[3]).equals("C") &&
                    intToHex(ba[4]).equals("6A") &&
                    intToHex(ba[5]).equals("50") &&
                    intToHex(ba[6]).equals("20") &&
                    intToHex(ba[7]).equals("20");
        }
        catch (Throwable t)
        {
            itsLogger.error("Could not determine if the file at " +
                inFile.getAbsolutePath() + " is a JPEG 2000 file.", t);
        }
        
        return isJP2;
    }
	
	/**
	 * Masking with 0xff maps negative bytes to 0..255, and the result is uppercase hex without
	 * padding. For example, (byte) -1 gives "FF" and 12 gives "C".
	 */
	private static String intToHex (final byte signedInt)
	{
		return Integer.toHexString(signedInt & 0xff).toUpperCase();
	}
	
	/**
	 * If the given file represents a DICOM Part-10 (P10) file, then the
	 * {@code boolean} will be {@code true}.  Otherwise, it will be
	 * {@code false}.
	 * 
	 * @param inFile the file to check
	 * @return {@code true} if the file has the "DICM" prefix after the preamble
	 */
	public static boolean isP10File (final File inFile)
	{
		final long len = inFile.length();
		// Files under 10 bytes are rejected without being opened.
		if (len < 10)
		{
			return false;
		}
		
		final byte[] ba = new byte[136];
		
		try
		{
			final FileInputStream fis = new FileInputStream(inFile);
			// Reads at most 136 bytes, enough to cover the 128-byte preamble and the bytes checked
			// at offsets 128 to 133.
			fis.read(ba, 0, (len < 136)? (int) len : 136);
			fis.close();
		} catch (final Throwable th)
		{
			// Any read failure, including a missing file, counts as not P10.
			return false;
		}
		
		if (len > 136)		// long enough to hold the "DICM" prefix after the 128-byte preamble
		{
			// Six bytes after the preamble must match: the four prefix bytes and two further fixed
			// values.
			return ba[128] == 68 && ba[129] == 73 && ba[130] == 67 && ba[131] == 77 &&
					ba[132] == 2 && ba[133] == 0;
		}
		
		return false;
	}
	
	/**
	 * Writes a local file to the output channel.  The file contents are
	 * streamed to the given {@code theOutputChannel}.
	 * 
	 * @param theSourceFile a {@link File} containing the source image data
	 * @param theOutputChannel a {@link WritableByteChannel}
	 * @param theFileOffset offset of the file
	 * @param bufferSizeKB size of the buffer in kilobytes to use for reading
	 *    the file
	 * 
	 * @throws Exception if an unexpected exception occurs while streaming the
	 *    data from the file into the {@code OutputStream}
	 */
	public static void writeFileToWritableByteChannel (
		final File theSourceFile,
		final WritableByteChannel theOutputChannel,
		final long theFileOffset,
		final int bufferSizeKB) throws Exception
    {
        // An offset equal to or beyond the file length writes nothing and returns normally. Only a
        // negative offset is an error.
        if (theFileOffset < 0L)
        {
            throw new Exception("File offset should be positive integer! aFileOffset:" + theFileOffset);
        }
        
        if (theSourceFile.length() > theFileOffset)
        {
            try (FileInputStream aFileInputStream = new FileInputStream(theSourceFile))
            {
                // skip may stop short. If it does, the transfer aborts instead of sending data
                // from the wrong position.
                if (aFileInputStream.skip(theFileOffset) != theFileOffset)
                {
                    throw new Exception("Failed to skip to offset");
                }
                
                // bufferSizeKB is in kilobytes, so 64 gives a 65536-byte buffer. Each read is sent
                // as one ByteBuffer holding exactly the bytes read.
                final byte[] aByteArray = new byte[1024 * bufferSizeKB];
                int aReadBytes;
                
                 SimpleTimer timer = new SimpleTimer();
                 // The loop ends when read returns -1 at end of file. A bufferSizeKB of 0 makes
                 // read return 0 at once, so nothing is written.
                 while ((aReadBytes = aFileInputStream.read(aByteArray)) > 0)
                 {
                     long startTime = timer.getElapsedSeconds();
                     ByteBuffer aByteBuff = ByteBuffer.wrap(aByteArray, 0, aReadBytes);
                     theOutputChannel.write(aByteBuff);
                     long endTime = timer.getElapsedSeconds();
                     
                     // only log slow writes unless debug logging is on
                     if (!itsLogger.isDebugEnabled() && (endTime - startTime) <= 1 && endTime <= 30)
                     {
                         // The log is skipped only when debug is off, this write took at most 1
                         // timer unit, and the total is at most 30. With debug on, every chunk is
                         // logged.
                         continue;
                     }
                     
                     itsLogger.info("Wrote " + aReadBytes + " bytes to target in " + (endTime - startTime)
                             + " ms, total transferring time " + endTime + "ms.");
                 }
            }
        }
    }
}
