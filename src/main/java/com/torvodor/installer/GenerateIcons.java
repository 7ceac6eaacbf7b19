/*
 * Renders PNG icons from SVG sources as listed in a table file. main reads IconTable.txt from the
 * source directory and sets the static sourceDir and destDir, which generateIcon reads, so both
 * must be set before any icon is generated. Each "[location/name]" header line picks a source
 * file, and each later "OUT...=size,state" line renders that source once. getModifiedInputStream
 * rewrites the SVG text with the opacities for the state, and Batik's PNGTranscoder renders that
 * text at the given height. A PNG is only rebuilt when it is not newer than its source.
 */
package com.torvodor.installer;

import com.torvodor.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

public class GenerateIcons implements InstallConstants
{
	private static String sourceDir;
	private static String destDir;

	private static final String OPACITY_PROPERTY = "opacity:";

	/**
	 * Maps an upper-cased state code from the table's format value to the three opacity strings,
	 * which are pasted into the SVG text exactly as written.
	 */
	private static class IconOpacities
	{
		public static HashMap<String, IconOpacities> opacities = new HashMap<>();
		static
		{
			opacities.put("N",  new IconOpacities("0.8","0.2","0.7"));
			opacities.put("R",  new IconOpacities("0.9","0.3","0.9"));
			opacities.put("S",  new IconOpacities("1.0","0.5","1.0"));
			opacities.put("RS", new IconOpacities("1.0","0.6","1.0"));
			opacities.put("P",  new IconOpacities("0.7","0.1","0.9"));
			opacities.put("D",  new IconOpacities("0.2","0.1","0.5"));
			opacities.put("DS", new IconOpacities("0.1","0.0","0.45"));
		}
		public final String iconOpacity;
		public final String backgroundOpacity;
		public final String borderOpacity;
		private IconOpacities(String iconOp, String backOp, String borderOp)
		{
			this.iconOpacity = iconOp;
			this.backgroundOpacity = backOp;
			this.borderOpacity = borderOp;
		}
	}
	private static void generateIcon(String location, String sourceName, String destFormat) throws Exception {
		// The format is "size,state". For example, "32, rs" gives iconSize 32 and state "RS", and
		// the output is destDir/location/name-RS-32.png. No comma, or a comma at position 0, is
		// rejected.
		int pos = destFormat.indexOf(',');
		if (pos <= 0)
			throw new Exception("Unknown icon format for " + sourceName + " - " + destFormat);

		int iconSize = Integer.parseInt(destFormat.substring(0, pos));
		String iconStateString = destFormat.substring(pos + 1).trim().toUpperCase();

		File srcFile = new File(sourceDir + "/" + location + "/" + sourceName);

		StringBuilder sb = new StringBuilder(destDir);
		sb.append("/");
		sb.append(location);
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append("/");
		sb.append(sourceName);
		sb.append("-");
		sb.append(iconStateString);
		sb.append('-');
		sb.append(iconSize);
		sb.append(".png");

		File outFile = new File(sb.toString());
		// A PNG that does not exist has lastModified 0, so it is always generated. This check runs
		// before the state lookup, so an unknown state only throws when the icon is out of date.
		if(srcFile.lastModified() < outFile.lastModified()) {
			return;
		}

		IconOpacities opacity = IconOpacities.opacities.get(iconStateString);
		if (opacity == null)
			throw new Exception("Unknown icon state: " + iconStateString);

		String modifiedContent = getModifiedInputStream(srcFile, opacity);

		StringReader src = null;
		OutputStream ostream = null;
		ostream = new BufferedOutputStream(new FileOutputStream(outFile), 8192);
		try
		{
			// Create a PNG transcoder.
	        PNGTranscoder t = new PNGTranscoder();

			src = new StringReader(modifiedContent);
	        TranscoderInput input_svg_image = new TranscoderInput(src);
    	    TranscoderOutput output_png_image = new TranscoderOutput(ostream);
	        // Only the height is set, so the transcoder derives the width from the SVG's own
	        // proportions.
	        t.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, new Float(iconSize));
	        t.transcode(input_svg_image, output_png_image);

			ostream.flush();
		}
		finally
		{
			if(src != null)
				src.close();
			ostream.close();
		}
	}
	private static String getModifiedInputStream(File srcFile, IconOpacities opacity) throws Exception
	{
    	String line = null;
		InputStreamReader srcStream = new InputStreamReader(new FileInputStream(srcFile));
		BufferedReader reader = new BufferedReader(srcStream);

		InputStreamReader secondSrcStream = null;
		BufferedReader secondReader = null;

		StringBuilder processedContent = new StringBuilder();
		try
		{
			// First try to locate placeholders like ${backgroundOpacity}
			 boolean opacityPlaceholderFound = false;
			 // The first pass appends lines without separators, so the rewritten SVG ends up as
			 // one line of text.
			 while((line = reader.readLine()) != null)
			 {
				// The match is exact, including the two spaces. Everything from this line on is
				// dropped and the document is closed by hand.
				if(line.startsWith("<i:pgf  id=\"adobe_illustrator_pgf\">"))
				{
					// Illustrator private data follows: close the svg and skip the rest
					 processedContent.append("</svg>");
					 break;
				}
				if(line.contains("${backgroundOpacity}"))
				{
					line = StringUtils.replace(line, "${backgroundOpacity}", opacity.backgroundOpacity);
					opacityPlaceholderFound = true;
				}
				if(line.contains("${borderOpacity}"))
				{
					line = StringUtils.replace(line, "${borderOpacity}", opacity.borderOpacity);
					opacityPlaceholderFound = true;
				}
				if(line.contains("${iconOpacity}"))
				{
					line = StringUtils.replace(line, "${iconOpacity}", opacity.iconOpacity);
					opacityPlaceholderFound = true;
				}
				processedContent.append(line);
			}
			// The second pass rereads the file from the start and discards the first pass's
			// output. It keeps every line, including any Illustrator data, and adds line
			// separators back.
			if(!opacityPlaceholderFound)
			{
				// could not locate any placeholder, try to locate default opacity property
				processedContent = new StringBuilder();

				secondSrcStream = new InputStreamReader(new FileInputStream(srcFile));
				secondReader = new BufferedReader(secondSrcStream);

				String newLine = System.lineSeparator();
				while((line = secondReader.readLine()) != null)
				{
					// Because of else-if, only one style class is rewritten per line. st0 gets the
					// border opacity, st1 the background and st2 the icon opacity.
					if(line.contains(".st0{"))
					{
						line = replaceOpacityValue(line, ".st0{", opacity.borderOpacity);
					}
					else if(line.contains(".st1{"))
					{
						line = replaceOpacityValue(line, ".st1{", opacity.backgroundOpacity);
					}
					else if(line.contains(".st2{"))
					{
						line = replaceOpacityValue(line, ".st2{", opacity.iconOpacity);
					}
					processedContent.append(line).append(newLine);
				}
			}
		}
		finally
		{
			reader.close();
			srcStream.close();
			if(secondReader != null)
				secondReader.close();
			if(secondSrcStream != null)
				secondSrcStream.close();
		}
		return processedContent.toString();
	}
	private static String replaceOpacityValue(String line, String stylePrefix, String opacityReplacement)
	{
		if(line.contains(stylePrefix) && line.contains(OPACITY_PROPERTY))
		{
			// Finds the first "opacity:" on the line and takes the text up to the next ';'. Every
			// copy of that text on the line is then replaced. For example,
			// ".st0{fill:#FFF;opacity:0.5;}" with "0.8" becomes ".st0{fill:#FFF;opacity:0.8;}". An
			// "opacity:" at the very start of the line is left untouched.
			int startOpacityIndex = line.indexOf(OPACITY_PROPERTY);
			if(startOpacityIndex > 0)
			{
				String subStr = line.substring(startOpacityIndex);
				int endOpacityIndex = subStr.indexOf(";");
				if(endOpacityIndex > 0)
				{
					String opacityValue = subStr.substring(OPACITY_PROPERTY.length(), endOpacityIndex);
					line = line.replace(opacityValue, opacityReplacement);
				}
			}
		}
		return line;
	}
	/**
	 * args[0] is the source directory holding IconTable.txt and the SVGs, and args[1] is the
	 * output root.
	 */
	public static void main(String args[])
	{
		if (args.length < 2)
		{
			System.out.println("java GenerateIcons <SourceDirectory> <DestinationDirectory>");
			System.exit(1);
		}

    	InputStreamReader iconListStream = null;
    	BufferedReader iconTableReader = null;
    	try
    	{
    		destDir = args[1];
    		sourceDir = args[0];

    		File outDir = new File(destDir);
    		if(!outDir.exists())
    			outDir.mkdirs();

    		iconListStream = new InputStreamReader(new FileInputStream(sourceDir + "/IconTable.txt"));
    		iconTableReader = new BufferedReader(iconListStream);

			String line;
			String sourceIconName = null;
			String sourceLocation = null;
			int pos = 0;
			while ((line = iconTableReader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;

				if (line.startsWith("[")) {
					// grab source icon - including path location
					pos = line.indexOf('\\');
					if (pos < 0)
						pos = line.indexOf('/');
					if (pos < 2) {
						sourceLocation = "";
						if (pos < 0)
							pos = 0;
					} else {
						sourceLocation = line.substring(1, pos);
					}
					sourceIconName = line.substring(pos + 1, line.length() - 1);
					continue;
				}

				// Lines before the first header, and lines not starting with OUT, are skipped.
				// Only the text after the first '=' is passed on as the format.
				if (sourceIconName == null || !line.startsWith("OUT"))
					continue;

				pos = line.indexOf('=');
				if (pos > 0)
					generateIcon(sourceLocation, sourceIconName, line.substring(pos + 1));
			}
    	}
    	catch (Exception e)
    	{
			// Any failure ends the whole run with status 1. Icons already written stay on disk.
			e.printStackTrace();
			System.exit(1); // something went wrong
    	}
		finally
		{
			try
			{
				if(iconListStream != null)
					iconListStream.close();
				if(iconTableReader != null)
					iconTableReader.close();
			}
			catch(Exception e)
			{
				// ignore errors on close
			}
		}
	}

}
