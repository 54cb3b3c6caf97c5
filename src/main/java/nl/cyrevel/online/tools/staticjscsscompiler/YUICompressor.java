/*
 * Minifies one file with the YUI Compressor library, choosing the CSS or JavaScript compressor
 * from the source path's suffix and reading and writing UTF-8 text.
 */
package nl.cyrevel.online.tools.staticjscsscompiler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

public class YUICompressor {

	// Compresses source into target with the YUI Compressor library: .css files as CSS, all others
	// as JavaScript. A source that does not parse throws, and target is then left untouched.
	public static void main(String source, String target) throws IOException {
		// Try-with-resources closes the reader on both branches, also when a compressor throws.
		try (Reader in = new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8)) {
			if (source.endsWith(".css")) {
				CssCompressor compressor = new CssCompressor(in);
				try (Writer out = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
					// A line-break position of -1 keeps the whole output on one line.
					compressor.compress(out, -1);
				}
			} else {
				JavaScriptCompressor compressor = new JavaScriptCompressor(in, new ErrorReporter() {
						@Override
						public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
							// Messages name the path given to main rather than sourceName, because
							// the compressor is built without a source name.
							System.err.println("[WARNING] " + source + ":" + line + ":" + lineOffset + " " + message);
						}

						@Override
						public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
							System.err.println("[ERROR] " + source + ":" + line + ":" + lineOffset + " " + message);
						}

						@Override
						public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
							// error only prints; the exception returned here is the one the parser
							// throws, so a bad source ends main with an unchecked
							// EvaluatorException.
							return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
						}
					});
				try (Writer out = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
					// Munging is on, which renames locals such as add's parameters to b and a;
					// verbose output, keeping all semicolons and disabling optimizations are off.
					compressor.compress(out, -1, true, false, false, false);
				}
			}
		}
	}
}
