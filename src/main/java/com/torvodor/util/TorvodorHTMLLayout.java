/*
 * Formats log4j events as HTML table rows for a log file, replacing the base layout's header and
 * row markup. getHeader supplies the page start, styles and column headings; format then fills one
 * reused buffer per event with time, thread, level, logger and message cells, and adds a second
 * row for any throwable. The stack trace reaches that row through the inner ExceptionWriter, which
 * appends straight into the same buffer, so resetLines must run before each trace is printed.
 */
package com.torvodor.util;

import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.HTMLLayout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class TorvodorHTMLLayout extends HTMLLayout {
	private final SimpleDateFormat itsDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	// initial capacity of 5K characters
    private final StringBuilder entryBuffer = new StringBuilder(5 * 1024);
    
	private final ExceptionWriter exceptionWriter = new ExceptionWriter();

	public TorvodorHTMLLayout() {
	}
	
	/**
	 * The session start time is taken when the header is requested and printed in Date's default
	 * string form.
	 */
	public String getHeader() {
		return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
		    + "\"http://www.w3.org/TR/html4/loose.dtd\">\n" 
		    + "<html>\n<head>\n<title>Log Messages</title>\n" 
		    + "<style type=\"text/css\"><!--\n"
		    + "body, table {background-color:#FFFFFF "
		    + "font-family:arial,sans-serif;font-size:small;}\n"
		    + "th {background: #336699; color: #FFFFFF; text-align:left;}\n"
		    + ".warn {background-color:#FFFAC7; text-align:left;}\n"
		    + ".error {background-color:#FFD9D9; text-align:left;}\n"
		    + ".throwable {background-color:#FFD9D9; text-align:left;}\n"
		    + ".throwablefont {font-size:small}\n"
		    + ".ndc {background-color:#FFEEEE; text-align:left;}\n"
		    + ".ndcfont {color:#606060; font-size:small}\n"
		    + ".boldfont {font-weight:bold;}\n"
		    + ".debugfont {color:#339933;}\n" 
		    + "--></style>\n" 
		    + "</head>\n<body topmargin=\"6\" leftmargin=\"6\">\n<hr size=\"1\" noshade>\n"
		    + "Log session start time " + new java.util.Date()
		    + "<br/><br/>\n<table cellspacing=\"0\" cellpadding=\"4\" border=\"1\" "
		    + "bordercolor=\"#224466\" width=\"100%\">\n"
		    + "<tr>\n<th>Time</th>\n<th>Thread</th\n>" 
		    + "<th>Level</th>\n<th>Category</th>\n" 
		    + "<th>Message</th>\n</tr>\n";
	}
	
	public String format(LoggingEvent theEvent) {
		entryBuffer.setLength(0);
		// Only exact ERROR and WARN levels get a coloured row; FATAL gets a plain row, though its
		// level cell is still bold through the isGreaterOrEqual check below.
		if (theEvent.getLevel().equals(Level.ERROR)) {
			entryBuffer.append("\n<tr class=\"error\">\n");
		} else if (theEvent.getLevel().equals(Level.WARN)) {
			entryBuffer.append("\n<tr class=\"warn\">\n");
		} else {
			entryBuffer.append("\n<tr>\n");
		}
		entryBuffer.append("<td nowrap>");
		entryBuffer.append(itsDateFormatter.format(new Date(theEvent.timeStamp)));
		entryBuffer.append("</td>\n");
		entryBuffer.append("<td nowrap >");
		// Thread and logger names are escaped but keep their whitespace, unlike the message cell.
		escapeAndAppend(theEvent.getThreadName());
		entryBuffer.append("</td>\n");
		entryBuffer.append("<td >");
		if (theEvent.getLevel().equals(Level.DEBUG)) {
			entryBuffer.append("<span class=\"debugfont\">");
			entryBuffer.append(theEvent.getLevel());
			entryBuffer.append("</span>");
		} else if (theEvent.getLevel().isGreaterOrEqual(Level.WARN)) {
			entryBuffer.append("<span class=\"boldfont\">");
			entryBuffer.append(theEvent.getLevel());
			entryBuffer.append("</span>");
		} else {
			entryBuffer.append(theEvent.getLevel());
		}
		entryBuffer.append("</td>\n");
		entryBuffer.append("<td >");
		escapeAndAppend(theEvent.getLoggerName());
		entryBuffer.append("</td>\n");
		entryBuffer.append("<td style=\"word-wrap: break-word;\">");
		// The message keeps its layout: spaces become &nbsp;, a tab becomes four of them, and a
		// newline becomes <br/>.
		append(theEvent.getRenderedMessage(), true);
		entryBuffer.append("</td></tr>\n");

		ThrowableInformation ti = theEvent.getThrowableInformation();
		if (ti != null && ti.getThrowable() != null) {
			entryBuffer.append("<tr class=\"throwable\"><td colspan=\"6\"><span class=\"throwablefont\">");
			// The flag must be reset before printing so that the trace's first chunk, the
			// exception line, is written plainly while later frames get the whitespace conversion.
			exceptionWriter.resetLines();
			// printStackTrace writes through the PrintWriter into ExceptionWriter, which appends
			// into entryBuffer, so the trace lands inside the span opened above.
			ti.getThrowable().printStackTrace(new PrintWriter(exceptionWriter));
			entryBuffer.append("</td></tr>\n");
		}
		return entryBuffer.toString();
	}
	
	private void escapeAndAppend(String value) {
		append(value, false);
	}
	
	/**
	 * Escapes < > & and " in both modes. With replaceFormatting, whitespace is turned into HTML,
	 * so "a<b\tc" becomes "a&lt;b&nbsp;&nbsp;&nbsp;&nbsp;c". Without it, whitespace is kept as is.
	 * A null value is written as the text null.
	 */
	private void append(String value, boolean replaceFormatting) {
		// With replaceFormatting, "x\r\ny" becomes "x<br/>y" because the carriage return is
		// dropped.
		if (value == null) {
			entryBuffer.append("null");
			return;
		}
		StringBuilder sb = entryBuffer;
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case ' ':
					if (replaceFormatting) {
						sb.append("&nbsp;");
					} else {
						sb.append(ch);
					}
					break;
					
				case '\t':
					if (replaceFormatting) {
						sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
					} else {
						sb.append(ch);
					}
					break;
				
				case '<':
					sb.append("&lt;");
					break;
					
				case '>':
					sb.append("&gt;");
					break;
					
				case '&':
					sb.append("&amp;");
					break;
					
				case '"':
					sb.append("&quot;");
					break;
					
				case '\n':
					if (replaceFormatting) {
						sb.append("<br/>");
					} else {
						sb.append(ch);
					}
					break;
					
				case '\r':
					if (replaceFormatting) {
						// dropped when formatting is replaced
					} else {
						sb.append(ch);
					}
					break;
					
				default:
					sb.append(ch);
					break;			
			}
		}
	}
	
	/**
	 * Non-static so it can append to the enclosing layout's entryBuffer. Each chunk passed to
	 * write is handled as one line and followed by a newline; close and flush do nothing because
	 * no output is held here.
	 */
	private class ExceptionWriter extends Writer {
		private static final String CAUSED_BY = "Caused by:";
		
		private boolean firstLine = true;
		
		public void resetLines() {
			this.firstLine = true;
		}
		
		private void addLine(String line) {
			if (firstLine) {
				firstLine = false;
				escapeAndAppend(line);
			} else {
				// A "Caused by:" chunk starts a visually separate block: a <br/> goes before it,
				// and like the first line it is escaped without whitespace conversion.
				if (line != null && line.startsWith(CAUSED_BY)) {
					entryBuffer.append("<br/>");
					escapeAndAppend(line);
				} else {
					TorvodorHTMLLayout.this.append(line, true);
				}
			}
			entryBuffer.append("\n");
		}
		
		@Override
		public void close() {	
			// not needed
		}

		@Override
		public void flush() {
			// not needed
		}

		@Override
		public void write(char[] cbuf, int off, int len) {
			addLine(new String(cbuf, off, len));
		}
	}
}
